/*
 * Runs the first handshake with the computer on a worker thread, because ConexaoManager.conectar
 * blocks on sockets and Android forbids network calls on the main thread. It shows the progress
 * bar, turns conectar's -1/0/1 result into a toast, then hides the bar, posting each view change
 * through runOnUiThread.
 */
package selvevex.voice2pc.threads;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import selvevex.voice2pc.R;
import selvevex.voice2pc.utils.ConexaoManager;

public class ConectarThread extends Thread {
    private final Context context;
    private final ConexaoManager conexaoManager;
    private final String ip;
    private final String sampleRate;
    private ProgressBar pgBar;

    public ConectarThread(Context context, String ip, String sampleRate){
        this.context = context;
        this.ip = ip;
        this.sampleRate = sampleRate;
        conexaoManager = new ConexaoManager(context, (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // The context must be an Activity whose layout holds R.id.pgBar, because both the cast and
        // the lookup happen here.
        pgBar = ((Activity) context).findViewById(R.id.pgBar);
    }

    public void run(){
        ((Activity) context).runOnUiThread(() -> pgBar.setVisibility(View.VISIBLE));

        int result = conexaoManager.conectar(ip, sampleRate);
        // From conectar: 1 means the audio port socket opened, 0 means the reply was "nada" or
        // that port failed, and -1 means the handshake threw.
        switch (result){
            case 1:
                ((Activity)context).runOnUiThread(()-> Toast.makeText(context, "Conectado com sucesso na porta "+ ConexaoManager.getPorta(), Toast.LENGTH_LONG).show());
                break;
            case 0:
                ((Activity)context).runOnUiThread(()-> Toast.makeText(context, "Não existe nenhuma porta aberta!", Toast.LENGTH_LONG).show());
                break;
            case -1:
                ((Activity)context).runOnUiThread(()-> Toast.makeText(context, "Não foi possivel conectar", Toast.LENGTH_LONG).show());
                break;
        }

        ((Activity) context).runOnUiThread(() -> pgBar.setVisibility(View.GONE));
    }
}

/*
 * Restores a dropped audio connection on a worker thread by calling ConexaoManager.reconectar.
 * That call waits for Wi-Fi to return and then reopens the last port. On success a toast is shown
 * and the hosting activity closes; on failure an alert is shown whose dismissal closes it, so the
 * activity ends either way.
 */
package selvevex.voice2pc.threads;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import selvevex.voice2pc.R;
import selvevex.voice2pc.utils.ConexaoManager;

public class ReconectarThread extends Thread {
    private final Context context;
    private final ConexaoManager conexaoManager;
    private ProgressBar pgBar;

    public ReconectarThread(Context context){
        this.context = context;
        conexaoManager = new ConexaoManager(context, (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        pgBar = ((Activity) context).findViewById(R.id.pgBar);
    }

    public void run(){
        ((Activity)context).runOnUiThread(()->pgBar.setVisibility(View.VISIBLE));

        // reconectar only returns once Wi-Fi counts as connected, so the progress bar stays
        // visible for that whole wait.
        if(conexaoManager.reconectar()) {
            ((Activity)context).runOnUiThread(() -> {
                Toast.makeText(context, "Reconectou", Toast.LENGTH_LONG).show();
                ((Activity)context).finish();
            });
        } else {
            ((Activity)context).runOnUiThread(()->{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Ocorreu um erro!");
                builder.setMessage("Não foi possivel restabelecer a conexão!");
                builder.setNeutralButton("Ok", null);
                // The dismiss listener fires for the Ok button and for any other way the dialog
                // closes, so the activity finishes in every case.
                builder.setOnDismissListener(dialog -> {
                    ((Activity)context).finish();
                });
                builder.show();
            });
        }
        ((Activity)context).runOnUiThread(()->pgBar.setVisibility(View.GONE));
    }
}

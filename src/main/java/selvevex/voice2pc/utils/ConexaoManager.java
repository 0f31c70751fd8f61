/*
 * Talks to the desktop program over TCP. conectar sends the sample rate to a fixed control port
 * and reads a four-character reply, either "nada" or an audio port number. conectarPorta then
 * opens that port and broadcasts ACTION_CONECTADO within the app. Socket, port and IP are static,
 * so every instance shares one connection. getOutputStream needs an earlier successful
 * conectarPorta.
 */
package selvevex.voice2pc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

public class ConexaoManager {
    public String ACTION_CONECTADO = "selvevex.voice2pc.intent.ACTION_CONECTADO";
    public String ACTION_NAOENCONTRADO = "selvevex.voice2pc.intent.ACTION_NAOENCONTRADO";

    /**
     * Being static lets the instance in ReconectarThread reach the socket opened through
     * ConectarThread's instance.
     */
    private static Socket socket;
    private WifiManager wifiManager;
    private static int porta;
    private static String ip;
    private Context context;

    public ConexaoManager(Context context, WifiManager wifiManager){
        this.context = context;
        this.wifiManager = wifiManager;
    }

    private boolean conectarPorta(int porta){
        try {
            // The port is stored before the attempt, so a failed connect still leaves it as the
            // port that reconectar retries.
            ConexaoManager.porta = porta;
            socket = new Socket(ip, porta);
            Log.i("Teste","porta "+ porta);
            Intent intent = new Intent(ACTION_CONECTADO);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            return true;
        } catch(Exception ex){
            ex.printStackTrace();
            ((Activity)context).runOnUiThread(()-> Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show());
            return false;
        }
    }

    /**
     * Conecta via IP no programa do computador para abrir a porta para o microfone
     * @param IP IP do computador
     * @param sampleRate Sample Rate do audio
     * @return -1 -> não conectou, 0 -> conectou, mas não tem nenhuma porta aberta, 1 -> conectou e conectou a uma porta
     */
    public int conectar(String IP, String sampleRate){
        try {
            ip = IP;

            // This local socket shadows the static one; it serves only the handshake and is closed
            // below.
            Socket socket = new Socket(IP, 5200);
            Log.i("Teste","Conectando");
            InputStream receive = socket.getInputStream();
            OutputStream send = socket.getOutputStream();

            Log.i("Teste","socket não nulo");
            byte[] buffer = new byte[4];  // resposta do servidor
            String resultado = "";
            send.write(sampleRate.getBytes());
            // A single read of up to 4 bytes. Slots it does not fill stay zero and are still
            // appended as characters.
            receive.read(buffer);
            for (int i=0; i<4; i++) {
                resultado = resultado + String.valueOf((char)buffer[i]);
            }

            try{
                send.close();
                receive.close();
                socket.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }

            // For example, "5201" is parsed and connected on port 5201. Any other non-numeric
            // reply makes parseInt throw, which the outer catch returns as -1.
            if(resultado.equals("nada")){
                return 0;
            }else if(!resultado.isEmpty()){
                boolean result = conectarPorta(Integer.parseInt(resultado));
                if(result)
                    return 1;
                else return 0;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }
        return -1;
    }

    public String getIp(){
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            // Builds the string from the three lowest bytes of the int, lowest first, giving three
            // dotted parts.
            return String.format(Locale.getDefault(), "%d.%d.%d", (ip & 0xff),
                    (ip >> 8 & 0xff), (ip >> 16 & 0xff));
        }catch (Exception ex){
            ex.printStackTrace();
            return "0.0.0.0";
        }
    }

    public static OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public static int getPorta(){
        return porta;
    }

    public static void desconectar(){
        try {
            OutputStream send = getOutputStream();
            // Sends "parar" on the audio socket before closing it. Every failure, including having
            // no socket yet, is swallowed.
            send.write("parar".getBytes());
            try{
                send.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            try{
                socket.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }catch (Exception ignored){}
    }

    public boolean reconectar(){
        try{
            getOutputStream().close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            socket.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            // The pause here and the 1 s pause after Wi-Fi returns space out the reconnect.
            // conectarPorta then reuses the static ip and porta.
            Thread.sleep(3000);
        }catch (Exception ex){}

        ConnectivityManager conexao = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean conectado = false;
        // Polls without sleeping and leaves only when Wi-Fi is enabled and a Wi-Fi network counts
        // as connected.
        while(!conectado) {
            if (!wifiManager.isWifiEnabled())
                continue;

            NetworkInfo network;

            // From Lollipop the active network is used only if it is Wi-Fi; older releases ask
            // directly for the Wi-Fi network info.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                network = conexao.getActiveNetworkInfo();

                if (network != null && network.getType() != ConnectivityManager.TYPE_WIFI)
                    network = null;
            } else
                network = conexao.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (network != null)
                conectado = network.isConnected() || "0.0.0.0".equals(getIp());
        }

        try{
            Thread.sleep(1000);
        }catch (Exception ex){}

        return conectarPorta(porta);
    }
}

/*
 * Lets the user choose a sample rate and then either type a PC address or open CameraActivity to
 * scan one. The connection itself is started on a ConectarThread. The address field starts with
 * this device's prefix from ConexaoManager.getIp() plus a dot, so only the last part has to be
 * typed. The rate buttons are built at runtime, and their group listener keeps sampleRate up to
 * date. bdReceiver opens VoiceActivity with the chosen rate on ACTION_CONECTADO and shows an error
 * on ACTION_NAOENCONTRADO. The receiver stays registered until finish.
 */
package selvevex.voice2pc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import selvevex.voice2pc.threads.ConectarThread;
import selvevex.voice2pc.utils.ConexaoManager;

public class ConexaoActivity extends Activity {
    private EditText edTxt_ip;
    private RadioGroup radio_sampleRate;
    private Button bt_conectar, bt_scanqr;
    private ConexaoManager conexaoManager;
    /**
     * Holds the selected rate as text. The default matches one of the frequencias entries, so the
     * loop below pre-checks that button.
     */
    private String sampleRate = "16000";
    /**
     * One radio button is created for each entry, in this order.
     */
    private final String[] frequencias = new String[]{"8000", "16000", "44100"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conexao);
        conexaoManager = new ConexaoManager(this, (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE));

        edTxt_ip = findViewById(R.id.edTxt_ip);
        edTxt_ip.setText(conexaoManager.getIp()+".");

        radio_sampleRate = findViewById(R.id.radio_sampleRate);
        // The listener is attached before the buttons are added, so the check() call in the loop
        // also runs it.
        radio_sampleRate.setOnCheckedChangeListener((radioGroup, i) -> {
            RadioButton radioButton = findViewById(i);
            // For example, "8000" becomes "08000", while "16000" and "44100" stay unchanged.
            // Integer.parseInt in bdReceiver turns the padded text back into 8000.
            sampleRate = radioButton.getText().toString();
            // pad to five digits
            while (sampleRate.length() < 5)
                sampleRate = "0" + sampleRate;
        });
        for (String frequencia : frequencias) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(frequencia);
            radioButton.setTextColor(Color.WHITE);
            radioButton.setTextSize(18);
            radioButton.setGravity(Gravity.CENTER);
            // The transparent drawable hides the radio circle, so the background resource alone
            // shows which rate is selected.
            radioButton.setButtonDrawable(new ColorDrawable(0));
            radioButton.setBackgroundResource(R.drawable.style_bt_frequencia);
            // The button is 90 by 40 dp with a 15 dp top margin, converted to pixels for this
            // screen.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2Px(90), dp2Px(40));
            lp.setMargins(0, dp2Px(15), 0, 0);
            radioButton.setLayoutParams(lp);
            radio_sampleRate.addView(radioButton);
            // check runs after addView so that the button belongs to the group and has the id the
            // group gave it.
            if (sampleRate.equals(frequencia)) radio_sampleRate.check(radioButton.getId());
        }

        bt_conectar = findViewById(R.id.bt_ok);
        bt_conectar.setOnClickListener(view -> {
            String ip = edTxt_ip.getText().toString();
            // The text is sent exactly as typed, and the outcome arrives later as one of the two
            // broadcasts.
            new ConectarThread(this, ip, sampleRate).start();
        });

        bt_scanqr = findViewById(R.id.bt_scanqr);
        bt_scanqr.setOnClickListener(view -> {
            Intent intent = new Intent(ConexaoActivity.this, CameraActivity.class);
            // The rate is passed as text, possibly padded, and CameraActivity forwards it to
            // ConectarThread.
            intent.putExtra("rate", sampleRate);
            startActivity(intent);
        });

        // Both actions share the same receiver, and the registrations are not exported.
        IntentFilter filter = new IntentFilter(conexaoManager.ACTION_CONECTADO);
        ContextCompat.registerReceiver(this, bdReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(conexaoManager.ACTION_NAOENCONTRADO);
        ContextCompat.registerReceiver(this, bdReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void finish() {
        super.finish();
        try {
            unregisterReceiver(bdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int dp2Px(int value){
        float scale = getResources().getDisplayMetrics().density;
        // Truncates toward zero. For example, with density 2.75, 90 dp gives 247.5, which becomes
        // 247 px.
        return (int) (value * scale);
    }

    private final BroadcastReceiver bdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (conexaoManager.ACTION_CONECTADO.equals(intent.getAction())) {
                Intent intent1 = new Intent(ConexaoActivity.this, VoiceActivity.class);
                // VoiceActivity reads "rate" as an int, so the padded text is parsed here. For
                // example, "08000" gives 8000.
                intent1.putExtra("rate", Integer.parseInt(sampleRate));
                startActivity(intent1);

            } else if (conexaoManager.ACTION_NAOENCONTRADO.equals(intent.getAction())) {
                Toast.makeText(context, "Não foi possivel conectar a este ip!", Toast.LENGTH_LONG).show();
            }
        }
    };
}

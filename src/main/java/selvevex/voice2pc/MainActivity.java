/*
 * Home screen that asks for microphone access on launch and closes if it is denied. It opens
 * ConexaoActivity to stream to a PC, or VoiceActivity in local mode with "transmitirPc" false and
 * a fixed rate of 16000. The rating button and each resume go through AvaliacaoManager.
 */
package selvevex.voice2pc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import selvevex.voice2pc.utils.AvaliacaoManager;
import selvevex.voice2pc.utils.PermissoesManager;

public class MainActivity extends AppCompatActivity {
    private ConstraintLayout bt_conectar, bt_speaker;
    private ImageView bt_avaliar;
    private AvaliacaoManager avaliacaoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        avaliacaoManager = new AvaliacaoManager(this);

        // The result arrives in onRequestPermissionsResult with REQUEST_MICROPHONE.
        if (!PermissoesManager.podeUsarMicrofone(this))  PermissoesManager.solicitarMicrofone(this, "Por favor, permita que o aplicativo acesse seu microfone.\nNão se preocupe, o audio é transmitido apenas quando o app estiver em execução e é instantaneamente apagado!");

        bt_conectar = findViewById(R.id.bt_conectar);
        bt_speaker = findViewById(R.id.bt_speaker);
        bt_avaliar = findViewById(R.id.bt_avaliar);

        bt_conectar.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, ConexaoActivity.class)));

        bt_speaker.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, VoiceActivity.class);
            // With false, VoiceActivity skips the PC connection, hides the port label and turns
            // local playback on.
            intent.putExtra("transmitirPc", false);
            intent.putExtra("rate", 16000);
            startActivity(intent);
        });
        bt_avaliar.setOnClickListener(view -> avaliacaoManager.showDialog());

    }

    /**
     * Closing this screen is the only response to a denied microphone request.
     */
    private void microfoneNegado() {
        Toast.makeText(MainActivity.this, "O aplicativo não funciona sem acessar o microfone!\nAceite as permissões e tente novamente!", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only when it is first created.
        avaliacaoManager.showDialogWithInterval();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissoesManager.REQUEST_MICROPHONE) {
            // An empty result, which means the request was interrupted, does not close the screen.
            // Only an explicit denial does.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                microfoneNegado();
            }
        }
    }
}

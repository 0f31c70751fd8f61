/*
 * Scans QR codes through the camera preview and, when a code has the expected header and marker
 * text, starts a ConectarThread with the code line that begins with this device's address prefix
 * from ConexaoManager.getIp(). The CameraSource feeds preview frames to the BarcodeDetector, which
 * hands its results to receiveDetections, and the surface callbacks start and stop the camera as
 * the preview appears and disappears. The validando flag stops further detections from being
 * handled while one code is being checked. It is cleared when a code is invalid or when bdReceiver
 * gets ACTION_CONECTADO or ACTION_NAOENCONTRADO. If the camera permission is missing, it is
 * requested in onCreate and the camera is started in onRequestPermissionsResult instead of
 * surfaceCreated.
 */
package selvevex.voice2pc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import selvevex.voice2pc.threads.ConectarThread;
import selvevex.voice2pc.utils.ConexaoManager;
import selvevex.voice2pc.utils.PermissoesManager;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, Detector.Processor<Barcode> {

    private SurfaceView camView;
    private BarcodeDetector detector;
    /**
     * Sample rate text from the caller's "rate" extra, passed unchanged to ConectarThread.
     */
    private String samplerate;
    private CameraSource cameraSource;
    /**
     * True from the moment a detected code is taken up until it is rejected or a broadcast from
     * bdReceiver clears it; receiveDetections ignores everything while it is set.
     */
    private boolean validando = false;
    private ProgressBar pgBar;
    private ConexaoManager conexaoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Without permission surfaceCreated returns without starting the camera, so the grant
        // callback below has to start it.
        if (!PermissoesManager.podeUsarCamera(this)) {
            PermissoesManager.solicitarCamera(this);
        }

        try {
            samplerate = getIntent().getStringExtra("rate");
        } catch (Exception e) {
            samplerate = "16000";
        }

        camView = findViewById(R.id.cam_view);
        pgBar = findViewById(R.id.pgBar);
        conexaoManager = new ConexaoManager(this, (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE));
        detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // The detector only receives frames while this source is started, so scanning stops
        // whenever the surface is destroyed.
        cameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).setRequestedPreviewSize(640, 460).build();
        camView.getHolder().addCallback(this);
        // Routes every detector result to receiveDetections.
        detector.setProcessor(this);

        // Both actions go to the same receiver, and neither registration is exported, so
        // broadcasts from other apps do not reach it.
        IntentFilter filter = new IntentFilter(conexaoManager.ACTION_CONECTADO);
        ContextCompat.registerReceiver(this, bdReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(conexaoManager.ACTION_NAOENCONTRADO);
        ContextCompat.registerReceiver(this, bdReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void finish() {
        super.finish();
        // unregisterReceiver throws if the receiver is no longer registered, for example when
        // finish runs a second time, so the exception is ignored.
        try {
            unregisterReceiver(bdReceiver);
        } catch (Exception ignored) {
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }

    /**
     * Nothing is held by this processor, so there is nothing to free when the detector releases
     * it.
     */
    @Override
    public void release() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled here.
        if (requestCode == PermissoesManager.REQUEST_CAMERA) {
            // An empty result array means the request was interrupted, and that case is treated
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // surfaceCreated has already returned without starting the camera, so it is
                    // started here on the current holder.
                    cameraSource.start(camView.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Erro: Não foi possivel acessar a camera!", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(this, "Erro: Permissão negada para a camera!", Toast.LENGTH_LONG).show();
                finish();

            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        try {
            // The camera will be started by onRequestPermissionsResult once access is granted.
            if (!PermissoesManager.podeUsarCamera(this)) return;
            cameraSource.start(holder);
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                Toast.makeText(CameraActivity.this, "Erro: Não foi possivel acessar a camera!", Toast.LENGTH_LONG).show();
                finish();
            });
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // surfaceCreated starts the camera again when the screen comes back.
        cameraSource.stop();
    }

    @Override
    public void receiveDetections(@NonNull Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Only the first detected code is examined, and only when no earlier code is still being
        // handled.
        if (barcodes.size() != 0 && !validando) {
            String value = barcodes.valueAt(0).displayValue;
            String ip;
            runOnUiThread(() -> pgBar.setVisibility(View.VISIBLE));
            // Set before the checks so that later frames arriving during the address search are
            // skipped.
            validando = true;
            // A valid code starts with "Voice2PC" and contains "CONECTAR MIC". If no line starts
            // with getIp(), ACTION_NAOENCONTRADO is broadcast, and its receiver resets validando.
            if (value.startsWith("Voice2PC") && value.contains("CONECTAR MIC")) {
                ip = conexaoManager.getIp();
                // each line of the QR code holds an address; use the one on this device's network
                for (String linha : value.split("\n")) {
                    if (linha.trim().startsWith(ip)) {
                        // The untrimmed line is passed as the address, together with the rate
                        // received from the caller.
                        new ConectarThread(this, linha, samplerate).start();
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(300);
                        // finish also unregisters bdReceiver, so only receivers that are still
                        // registered, such as the one in ConexaoActivity, get the result of the
                        // connection attempt.
                        finish();
                        return;
                    }
                }
                // setPackage limits delivery to this app. ConexaoActivity's receiver, if
                // registered, also gets it and shows its error toast.
                sendBroadcast(new Intent(conexaoManager.ACTION_NAOENCONTRADO).setPackage(getPackageName()));
            } else {
                runOnUiThread(() -> Toast.makeText(this, "QR Code Invalido", Toast.LENGTH_SHORT).show());
                runOnUiThread(() -> pgBar.setVisibility(View.GONE));
                // A rejected code is cleared at once so the next frame can be checked.
                validando = false;
            }
        }
    }


    private final BroadcastReceiver bdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (conexaoManager.ACTION_CONECTADO.equals(intent.getAction()) || conexaoManager.ACTION_NAOENCONTRADO.equals(intent.getAction())) {
                // A successful connection and a failed search both end the current check and hide
                // the progress bar.
                validando = false;
                runOnUiThread(() -> pgBar.setVisibility(View.GONE));
            }
        }
    };
}

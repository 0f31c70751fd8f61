/*
 * Records 16-bit stereo PCM at the rate from the intent and, in PC mode, writes each block to the
 * socket stream from ConexaoManager, with optional local playback and a level meter. Three threads
 * share the latest block: falar reads into audioBuffer and advances cur_audio_session. ouvir and
 * voiceMeter act only when that counter differs from the last value they handled. gravando keeps
 * all three loops running. It is cleared by the exit dialog, by finish, or by a broken connection,
 * which also starts a ReconectarThread. A receiver closes the screen on shutdown and follows
 * headset plugging.
 */
package selvevex.voice2pc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.net.SocketException;

import selvevex.voice2pc.threads.ReconectarThread;
import selvevex.voice2pc.utils.ConexaoManager;

public class VoiceActivity extends AppCompatActivity {
    private RetornoMic view_retorno_mic;
    private TextView txt_porta;
    /**
     * Used if the intent has no extras, because the exception from the null bundle leaves this
     * default in place.
     */
    private int rate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Computed with the default rate when the object is built, then recomputed in onCreate for the
     * actual rate.
     */
    private int minBuffSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
    private String ACTION_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
    /**
     * The last buffer that falar has read, shared with ouvir and voiceMeter without locking. falar
     * reads each block into a new array and then puts it here, so a buffer is never overwritten
     * while another thread reads it. cur_audio_session tells when a new one is here.
     */
    private volatile byte[] audioBuffer = new byte[4096];
    private CheckBox ck_ouvir;
    /**
     * True while captured audio should be played locally. The check box and the headset receiver
     * change it, and ouvir sleeps while it is false.
     */
    private volatile boolean ouvindo = false;
    /**
     * 0 means nothing has been read yet. After that falar keeps it within 1..300, so the readers
     * can use > 0 to wait for the first block.
     */
    private volatile long cur_audio_session = 0;
    private static BufferedOutputStream outputStream;
    private volatile boolean gravando = false;
    /**
     * false means local-only mode: no socket stream is opened and nothing is written.
     */
    private boolean transmitirPc = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        view_retorno_mic = findViewById(R.id.view_retorno_mic);
        txt_porta = findViewById(R.id.txt_porta);
        ck_ouvir = findViewById(R.id.ck_ouvir);

        ck_ouvir.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ouvindo = isChecked;
            if(ouvindo) audioTrack.play();
            else audioTrack.pause();
        });

        try {
            Bundle bundle = getIntent().getExtras();

            // Bundle.getInt returns 0 if "rate" is absent. Both callers shown pass an int.
            rate = bundle.getInt("rate");
            transmitirPc = getIntent().getExtras().getBoolean("transmitirPc", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            minBuffSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
        } catch (Exception ignored) {
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, minBuffSize);
        try {
            // Playback uses the same rate, channel count and encoding as recording, so the
            // recorded bytes can be written to the track unchanged.
            audioTrack = new AudioTrack(AudioManager.USE_DEFAULT_STREAM_TYPE, rate, AudioFormat.CHANNEL_OUT_STEREO, audioFormat, minBuffSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (transmitirPc) {
            try {
                txt_porta.setText(String.valueOf(ConexaoManager.getPorta()));
                // Buffered, but falar flushes after every block, so no audio waits in the buffer.
                outputStream =  new BufferedOutputStream(ConexaoManager.getOutputStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            txt_porta.setVisibility(View.GONE);
            // Checking the box runs its listener, which sets ouvindo and starts playback.
            ck_ouvir.setChecked(true);
        }

        // Must be true before the threads start, because each loop exits as soon as it sees false.
        gravando = true;
        // falar, ouvir and voiceMeter are Thread objects used here only as Runnables: each new
        // Thread runs their code, and they are never started themselves.
        new Thread(falar).start();
        new Thread(ouvir).start();
        new Thread(voiceMeter).start();
        IntentFilter filter = new IntentFilter(ACTION_SHUTDOWN);
        // Exported so that system broadcasts reach it. The headset registration also delivers the
        // current sticky plug state at once.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        filter = new IntentFilter(ACTION_POWEROFF);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AlertDialog.Builder builder = new AlertDialog.Builder(VoiceActivity.this);
                builder.setMessage("Deseja realmente sair?");
                builder.setNegativeButton("Não", null);
                builder.setPositiveButton("Sim", (dialogInterface, i) -> {
                    // Stops all three loops before the recorder is stopped.
                    gravando = false;
                    try {
                        audioRecord.stop();
                    } catch (Exception c) {c.printStackTrace();}
                    if (transmitirPc) {
                        // The disconnect and the finish that follows run on a separate thread, off
                        // the UI thread.
                        new Thread(() -> {
                            ConexaoManager.desconectar();
                            finish();
                        }).start();

                    } else {
                        finish();
                    }
                });
                builder.show();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(callback);
    }

    private Thread falar = new Thread(() -> {
        Looper.prepare();
        audioRecord.startRecording();

        while (gravando) {
            try {
                // Its size is fixed by the initial 4096-byte array, and each read fills a fresh
                // array that then replaces the field.
                byte[] lido = new byte[audioBuffer.length];
                audioRecord.read(lido, 0, lido.length);
                audioBuffer = lido;
                // numbers each read (1..300) so the other threads can spot a new buffer
                if (cur_audio_session == 300) {
                    cur_audio_session = 1;
                } else {
                    cur_audio_session++;
                }

                if (transmitirPc) {
                    // Each block is pushed through to the socket right after it is recorded.
                    outputStream.write(audioBuffer, 0, audioBuffer.length);
                    outputStream.flush();
                }

            } catch (SocketException so) {
                // Only these two messages stop recording and start a reconnect. Other socket
                // errors are logged, and the loop keeps running.
                if ("Broken pipe".equals(so.getMessage()) || "Connection timed out".equals(so.getMessage())) {
                    gravando = false;
                    new ReconectarThread(VoiceActivity.this).start();
                }
                so.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    });

    private Thread ouvir = new Thread(() -> {
        long ultima_session = -1;
        while (gravando) {
            if (ouvindo) {
                // A block is played once. Comparing with the last counter value still works after
                // the wrap from 300 to 1.
                if(cur_audio_session != ultima_session && cur_audio_session > 0) {
                    audioTrack.write(audioBuffer, 0, audioBuffer.length);
                    ultima_session = cur_audio_session;
                }
            } else {
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {}
            }
        }
    });

    private Thread voiceMeter = new Thread(() -> {
        long ultima_session = -1;
        while (gravando) {
            try {
                if(cur_audio_session != ultima_session && cur_audio_session > 0) {
                    short maxValue = 0;
                    short value;
                    // A local copy, so the whole scan uses one block even if falar swaps in a new
                    // one midway.
                    byte[] audioBuffer = this.audioBuffer;
                    for (int i = 0; i < audioBuffer.length - 1; i += 2) {
                        // Builds a little-endian sample from the unsigned low byte and the signed
                        // high byte. For example, 0x10 and 0x27 give 10000. Left and right samples
                        // are interleaved, so both channels are scanned, and only positive peaks
                        // count.
                        value = (short) ((audioBuffer[i] & 0xff) + (audioBuffer[i + 1] << 8));
                        if (value > maxValue) maxValue = value;
                    }
                    // Scales the peak to RetornoMic's 0..200 range. For example, 12700 / 127 = 100
                    // is half height, and the maximum 32767 gives 258, which fills the view.
                    short amp = (short) (maxValue / 127);
                    runOnUiThread(() -> view_retorno_mic.setAmp(amp));
                    ultima_session = cur_audio_session;
                    try {
                        // Allows at most about 12 meter updates per second.
                        Thread.sleep(80);
                    } catch (Exception ignored) {}

                } else {
                    try {
                        Thread.sleep(120);
                    } catch (Exception ignored) {}
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });

    @Override
    public void finish() {
        super.finish();
        // Ends the three loops. Stopping and releasing the recorder and track is done in one try,
        // so a failure in any of them is only logged.
        gravando = false;
        try {
            audioRecord.stop();
            audioRecord.release();
            audioTrack.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SHUTDOWN.equals(action) || ACTION_POWEROFF.equals(action)) {
                // Shutting down the device closes the screen, which also stops recording.
                finish();

            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                try {
                    Bundle bundle = intent.getExtras();
                    int state = bundle.getInt("state");

                    // The "state" extra of ACTION_HEADSET_PLUG is 1 when plugged in. Plugging in
                    // turns playback on, unplugging pauses it, and the check box is then synced on
                    // the UI thread. The sticky broadcast delivered at registration is no unplug.
                    if (state == 1) {
                        ouvindo = true;
                        audioTrack.play();
                    } else if (!isInitialStickyBroadcast()) {
                        ouvindo = false;
                        audioTrack.pause();
                    }
                    runOnUiThread(() -> ck_ouvir.setChecked(ouvindo));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}

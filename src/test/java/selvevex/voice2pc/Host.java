package selvevex.voice2pc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Plays the host's part in the tests: starts the app and each screen that it asks for, runs its looper, and sets the device. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app through the manifest's launcher intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start(boolean microphoneGranted) {
        if (microphoneGranted) shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return (ActivityController<MainActivity>) open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The connection screen, reached from the app's start on a Wi-Fi network where this device is 127.0.0.5. */
    static ConexaoActivity connectionScreen() throws Exception {
        wifi("127.0.0.5");
        MainActivity main = start(true).get();
        main.findViewById(R.id.bt_conectar).performClick();
        return next(main, ConexaoActivity.class);
    }

    static void chooseRate(ConexaoActivity conexao, String rate) {
        RadioGroup rates = conexao.findViewById(R.id.radio_sampleRate);
        for (int i = 0; i < rates.getChildCount(); i++) {
            RadioButton button = (RadioButton) rates.getChildAt(i);
            if (button.getText().toString().equals(rate)) button.performClick();
        }
    }

    /** Waits until the given screen has asked to open one of the class, and takes that intent. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        waitFor(screen.getSimpleName(), () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            return intent != null && new ComponentName(app(), screen).equals(intent.getComponent());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the screen of the class that the given one has asked for. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        return screen.cast(open(started(from, screen)).get());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A connected Wi-Fi network in which this device has the given address. */
    private static void wifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The microphone hears a square wave of the given amplitude, in real time (16-bit stereo). */
    static void tone(int amplitude, int rate) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    int sample = (i / 4 / 20) % 2 == 0 ? amplitude : -amplitude;
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(size * 1000L / (rate * 4L));
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    /** The PC program's stand-in, started with the README's command; its printed lines are kept. */
    static final class Pc implements AutoCloseable {
        private final Process process;
        private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

        Pc() throws Exception {
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/pc/PcReceiver.java", "5201", "target/pc")
                    .redirectErrorStream(true).start();
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(printed::add));
            reader.setDaemon(true);
            reader.start();
            await("listening");
        }

        /** Waits for the next printed line that contains the text. */
        String await(String text) throws InterruptedException {
            for (String line; (line = printed.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(text)) return line;
            }
            throw new AssertionError("the PC side never printed: " + text);
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }
}

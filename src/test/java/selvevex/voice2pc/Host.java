package selvevex.voice2pc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** Plays the host's part in the tests: starts the app and each screen that it asks for, runs its looper, and sets the device. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app through the manifest's launcher intent. */
    static MainActivity start(boolean microphoneGranted) {
        if (microphoneGranted) shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return (MainActivity) open(launcher);
    }

    /** Opens the screen that the given one started last. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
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
    static void wifi(String address) throws Exception {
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
}

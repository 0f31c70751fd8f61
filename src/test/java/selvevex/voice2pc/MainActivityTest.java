/*
 * Checks the start screen: the microphone explanation and request, the buttons to the connection
 * and speaker screens, and the rating prompt. The prompt's timing is kept in the
 * selvevex.voice2pc-avaliacao.prefs preferences under timestamp. Each test starts the app with
 * Host.start, with or without RECORD_AUDIO granted. The prompt tests move the stored time ten
 * minutes back and then pause and resume the screen to make it check again.
 */
package selvevex.voice2pc;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void microphonePermissionIsExplainedThenRequested() {
        // Without the permission, an explanation shows first, and nothing is requested until it
        // closes.
        MainActivity main = Host.start(false).get();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertTrue(shadowOf(main).getLastRequestedPermission() == null);

        // The request follows the dismissal once the looper has run.
        explanation.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);

        // An empty result, as from a cancelled request, must not end the app; only a denial does.
        main.onRequestPermissionsResult(1, new String[]{RECORD_AUDIO}, new int[0]);
        assertFalse(main.isFinishing());
        main.onRequestPermissionsResult(1, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("O aplicativo não funciona sem acessar o microfone!"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void startScreenOpensTheConnectionAndSpeakerScreens() {
        MainActivity main = Host.start(true).get();
        main.findViewById(R.id.bt_conectar).performClick();
        Host.next(main, ConexaoActivity.class);

        main.findViewById(R.id.bt_speaker).performClick();
        // The speaker button opens the voice screen with transmitirPc false and a fixed rate of
        // 16000.
        Intent speaker = Host.started(main, VoiceActivity.class);
        assertFalse(speaker.getBooleanExtra("transmitirPc", true));
        assertEquals(16000, speaker.getIntExtra("rate", 0));
    }

    @Test
    public void ratingOpensTheStorePageAndStopsThePrompts() {
        // The controller is kept so the test can pause and resume the screen.
        ActivityController<MainActivity> start = Host.start(true);
        MainActivity main = start.get();
        main.findViewById(R.id.bt_avaliar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Seria ótimo", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=selvevex.voice2pc", store.getDataString());

        // Even after ten minutes no new dialog appears once the user has rated: the latest one is
        // still the same object.
        tenMinutesPass();
        start.pause().resume();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingPromptComesBackAfterTenMinutesUntilRefused() {
        ActivityController<MainActivity> start = Host.start(true);
        // The first start stores a timestamp and shows no prompt.
        assertTrue(prefs().contains("timestamp"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

        // Less than ten minutes have passed, so a resume shows nothing.
        start.pause().resume();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        tenMinutesPass();
        start.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Talvez mais tarde", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // The negative button refuses for good: ten more minutes bring no new dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tenMinutesPass();
        start.pause().resume();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("selvevex.voice2pc-avaliacao.prefs", Context.MODE_PRIVATE);
    }

    private static void tenMinutesPass() {
        // 600000 ms is ten minutes. commit writes synchronously, so the next resume reads the aged
        // value.
        prefs().edit().putLong("timestamp", System.currentTimeMillis() - 600000).commit();
    }
}

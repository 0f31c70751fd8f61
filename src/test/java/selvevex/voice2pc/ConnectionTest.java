/*
 * Checks the manual connection against a PC receiver process from Host.Pc. It covers connecting
 * with an address and a rate, the toasts for a failed or busy connection, streaming a tone until
 * the user leaves, and reconnecting after the receiver restarts. The connect helper types the
 * address, picks the rate and presses OK. Assertions then read toasts, the receiver's printed
 * lines and the WAV file it writes under target/pc. Native graphics mode lets bottomColour draw
 * the meter into a real bitmap.
 */
package selvevex.voice2pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;

/** The connection, streaming and reconnection jobs against the PC program's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest {

    /** Types the PC's address in the connection screen, chooses the rate and connects. */
    private static void connect(ConexaoActivity conexao, String rate) {
        ((EditText) conexao.findViewById(R.id.edTxt_ip)).setText("127.0.0.1");
        // chooseRate clicks the radio button whose text equals the rate; an unknown rate clicks
        // nothing.
        Host.chooseRate(conexao, rate);
        conexao.findViewById(R.id.bt_ok).performClick();
    }

    @Test
    public void manualConnectionOpensTheVoiceScreenWithTheChosenRate() throws Exception {
        try (Host.Pc pc = new Host.Pc()) {
            ConexaoActivity conexao = Host.connectionScreen();
            assertEquals("127.0.0.", ((EditText) conexao.findViewById(R.id.edTxt_ip)).getText().toString());
            connect(conexao, "8000");
            Host.waitFor("the connected toast", () -> ShadowToast.showedToast("Conectado com sucesso na porta 5201"));
            // The receiver prints the rate padded to five digits, so 8000 shows as 08000.
            pc.await("rate 08000, answered 5201");
            VoiceActivity voice = Host.next(conexao, VoiceActivity.class);
            assertEquals(8000, voice.getIntent().getIntExtra("rate", 0));
            // The voice screen shows the port that the PC answered with.
            assertEquals("5201", ((TextView) voice.findViewById(R.id.txt_porta)).getText().toString());
            voice.finish();
        }
    }

    @Test
    public void connectionErrorsAreToasted() throws Exception {
        // Nothing listens yet, so the attempt fails.
        ConexaoActivity conexao = Host.connectionScreen();
        connect(conexao, "16000");
        Host.waitFor("the failure toast", () -> ShadowToast.showedToast("Não foi possivel conectar"));

        // A second socket connects first, and its "phone connected" line is awaited, so the app's
        // own attempt gets the busy toast.
        try (Host.Pc pc = new Host.Pc(); Socket otherPhone = new Socket("127.0.0.1", 5201)) {
            pc.await("phone connected");
            connect(conexao, "16000");
            Host.waitFor("the busy toast", () -> ShadowToast.showedToast("Não existe nenhuma porta aberta!"));
        }
    }

    @Test
    public void streamsTheMicrophoneUntilTheUserLeaves() throws Exception {
        try (Host.Pc pc = new Host.Pc()) {
            ConexaoActivity conexao = Host.connectionScreen();
            connect(conexao, "16000");
            // The tone is set before the voice screen opens, so recording reads it from its first
            // buffer.
            Host.tone(12700, 16000);
            VoiceActivity voice = Host.next(conexao, VoiceActivity.class);
            RetornoMic meter = voice.findViewById(R.id.view_retorno_mic);
            // The meter's bottom pixel turns this green once sound reaches it.
            Host.waitFor("the meter to show the sound", () -> bottomColour(meter) == Color.parseColor("#00FF18"));

            // Back asks a question first; only its positive button leaves.
            voice.getOnBackPressedDispatcher().onBackPressed();
            Dialog question = ShadowDialog.getLatestDialog();
            assertTrue(question.isShowing());
            ((androidx.appcompat.app.AlertDialog) question).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Host.waitFor("the voice screen to close", voice::isFinishing);
            String received = pc.await("Hz");
            // The receiver's closing line gives the rate and the peak sample, and the peak must
            // equal the tone's amplitude.
            assertTrue(received, received.contains("16000 Hz") && received.contains("peak 12700, the phone left"));
        }
    }

    /**
     * Draws the meter into a bitmap of its own size and reads the middle pixel of the last row.
     * The view has to be laid out, because a zero size cannot make a bitmap.
     */
    private static int bottomColour(RetornoMic meter) {
        Bitmap picture = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(picture));
        return picture.getPixel(meter.getWidth() / 2, meter.getHeight() - 1);
    }

    /**
     * The first receiver is closed once the phone is connected, and a new one starts on the same
     * port. The app must reconnect, replace its voice screen and stream again. When that receiver
     * closes too, the app shows an error dialog.
     */
    @Test
    public void reconnectsWhenThePcSideRestartsAndGivesUpWhenItIsGone() throws Exception {
        ConexaoActivity conexao;
        VoiceActivity voice;
        try (Host.Pc pc = new Host.Pc()) {
            conexao = Host.connectionScreen();
            connect(conexao, "16000");
            Host.tone(12700, 16000);
            voice = Host.next(conexao, VoiceActivity.class);
            pc.await("phone connected");
        }
        try (Host.Pc restarted = new Host.Pc()) {
            restarted.await("phone connected");
            Host.waitFor("the reconnected toast", () -> ShadowToast.showedToast("Reconectou"));
            // The old voice screen finishes, and a new one is asked for.
            assertTrue(voice.isFinishing());
            voice = Host.next(conexao, VoiceActivity.class);
            File wav = new File("target/pc/mic-1.wav");
            // 44 bytes are the WAV header; more than 8192 bytes after it shows that sound flows
            // again.
            Host.waitFor("the sound again", () -> wav.length() > 44 + 8192);
        }
        Host.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Ocorreu um erro!", ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Dismissing the dialog ends the voice screen.
        error.dismiss();
        Host.waitFor("the voice screen to close", voice::isFinishing);
    }
}

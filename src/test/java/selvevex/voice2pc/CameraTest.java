/*
 * Drives the QR connection path from the connection screen's scan button through the camera
 * screen's permission request to a read code. The camera reads its frames from the picture file
 * that the camera.picture system property names. The show helper rewrites that one file in each
 * test, so every call changes what the camera sees next, and closeTheCamera deletes it afterwards.
 * Only the test that must connect starts a PC receiver with Host.Pc.
 */
package selvevex.voice2pc;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/** The QR connection: the camera stand-in looks at a picture of a QR code that the test makes. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String VALID = "Voice2PC - CONECTAR MIC\n127.1.0.9\n127.0.0.1";
    /** One picture a test, so that a camera left from another test stops when its picture is gone. */
    private File picture;

    /**
     * JUnit makes a new instance for each test, so picture is null here whenever the test never
     * called show.
     */
    @After
    public void closeTheCamera() {
        if (picture != null) picture.delete();
    }

    /** What the camera sees from now on. */
    private void show(String text) throws Exception {
        // The writer scales the code to fill the whole 240 by 240 matrix. Each set bit is painted
        // black (0) and every other pixel white, which gives the camera a plain picture to read.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
        }
        // Made only once per test, inside target, so later calls write to the same path that the
        // running camera already reads.
        if (picture == null) picture = File.createTempFile("camera", ".png", new File("target"));
        // The PNG is written beside the picture and then moved over it, so the watched path never
        // holds a file that ImageIO is still writing.
        File next = new File(picture.getPath() + ".tmp");
        ImageIO.write(image, "png", next);
        Files.move(next.toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // CameraSource.start reads this property and throws when no file is there. In these tests
        // show therefore runs before the permission is granted.
        System.setProperty("camera.picture", picture.getPath());
    }

    /** The camera screen that the connection screen's bt_scanqr opens; it asks for the camera. */
    private static CameraActivity cameraScreen(ConexaoActivity conexao) {
        // Host.next opens the screen that the click asked for. At once it must have asked for
        // CAMERA with request code 2, the code that grant answers with.
        conexao.findViewById(R.id.bt_scanqr).performClick();
        CameraActivity camera = Host.next(conexao, CameraActivity.class);
        assertEquals(CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(camera).getLastRequestedPermission().requestCode);
        return camera;
    }

    private static void grant(CameraActivity camera, int result) {
        // Granting through the application shadow comes before the callback, so a permission check
        // made inside the callback already sees the grant; a denial goes only through the
        // callback.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(Host.app()).grantPermissions(CAMERA);
        camera.onRequestPermissionsResult(2, new String[]{CAMERA}, new int[]{result});
    }

    @Test
    public void deniedCameraClosesTheScreen() throws Exception {
        // No picture is shown here, since a refused permission must end the screen with an error
        // toast.
        CameraActivity camera = cameraScreen(Host.connectionScreen());
        grant(camera, PackageManager.PERMISSION_DENIED);
        assertEquals("Erro: Permissão negada para a camera!", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void qrCodeConnectsToTheLineOfThisNetwork() throws Exception {
        try (Host.Pc pc = new Host.Pc()) {
            ConexaoActivity conexao = Host.connectionScreen();
            // The rate is picked before scanning; the same value reaches the PC and the voice
            // screen's intent.
            Host.chooseRate(conexao, "44100");
            CameraActivity camera = cameraScreen(conexao);
            show(VALID);
            grant(camera, PackageManager.PERMISSION_GRANTED);
            Host.waitFor("the camera screen to close", camera::isFinishing);
            // A read code makes the phone vibrate for 300 ms.
            assertEquals(300, shadowOf((Vibrator) camera.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            // The receiver prints the rate it got and the port it answered on.
            pc.await("rate 44100, answered 5201");
            // The voice screen itself can't open at 44100 here: Robolectric's AudioRecord gives a
            // minimum buffer of 22050 bytes, no whole number of stereo frames, and refuses it.
            assertEquals(44100, Host.started(conexao, VoiceActivity.class).getIntExtra("rate", 0));
        }
    }

    @Test
    public void otherCodesAreRefusedAndTheNextCodeIsRead() throws Exception {
        // No receiver runs in this test, so even a readable code cannot connect.
        ConexaoActivity conexao = Host.connectionScreen();
        CameraActivity camera = cameraScreen(conexao);
        // Fetched once, so that after each refused code the test can check that the progress bar
        // is hidden again.
        View bar = camera.findViewById(R.id.pgBar);
        // Only the first address line of VALID.
        show("Voice2PC - CONECTAR MIC\n127.1.0.9");
        grant(camera, PackageManager.PERMISSION_GRANTED);
        Host.waitFor("no line for this network", () -> ShadowToast.showedToast("Não foi possivel conectar a este ip!"));
        assertEquals(View.GONE, bar.getVisibility());

        // New content in the same file. The camera skips a frame whose bytes equal the last ones,
        // so only a changed picture is decoded again.
        show("some other text");
        Host.waitFor("the invalid code", () -> ShadowToast.showedToast("QR Code Invalido"));
        assertEquals(View.GONE, bar.getVisibility());
        // A refused code leaves the screen open for the next one.
        assertTrue(!camera.isFinishing());

        // Leaving the screen lets the camera go: a code shown afterwards is no longer read.
        camera.finish();
        // finish only marks the screen as finishing. Running onDestroy is what lets the camera go.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(camera);
        // The count is taken before the new code is shown.
        int toasts = ShadowToast.shownToastCount();
        show("a code after leaving");
        // 500 ms is five of the camera's 100 ms polls, and the idle that follows delivers any
        // toast the read would post; an unchanged count means nothing was read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}

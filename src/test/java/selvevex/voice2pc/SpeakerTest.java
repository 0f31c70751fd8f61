/*
 * Checks speaker mode: the start screen's speaker button opens the voice screen, which plays the
 * microphone on the phone. A Robolectric audio listener records the track and the loudest sample
 * written to it. The test then toggles the listen checkbox and sends a headset unplug, checking
 * the track's play state after each step.
 */
package selvevex.voice2pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioTrack;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {
    @Test
    public void speakerModePlaysTheMicrophoneOnThePhone() {
        AtomicReference<AudioTrack> track = new AtomicReference<>();
        AtomicInteger peak = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            track.set(audioTrack);
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Samples are little-endian 16-bit. The low byte is masked, and the high byte
                // keeps its sign: for 9000 the bytes 0x28, 0x23 give 0x28 | 0x2300 = 9000, and for
                // -9000 the bytes 0xD8, 0xDC give 216 - 9216 = -9000, so the peak is 9000.
                peak.accumulateAndGet(Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)), Math::max);
            }
        });
        Host.tone(9000, 16000);
        // No headset is plugged in: the system's sticky broadcast says so as the screen registers.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        MainActivity main = Host.start(true).get();
        main.findViewById(R.id.bt_speaker).performClick();
        VoiceActivity voice = Host.next(main, VoiceActivity.class);
        CheckBox ouvir = voice.findViewById(R.id.ck_ouvir);
        // Speaker mode starts with listening on and hides the port.
        assertTrue(ouvir.isChecked());
        assertEquals(View.GONE, voice.findViewById(R.id.txt_porta).getVisibility());
        // A peak of exactly 9000 means the samples reach the track unchanged.
        Host.waitFor("the sound on the speaker", () -> peak.get() == 9000);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.get().getPlayState());

        // Each click of the checkbox pauses the track or plays it again.
        ouvir.performClick();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.get().getPlayState());
        ouvir.performClick();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.get().getPlayState());

        // The sticky unplug at start left the checkbox checked; a new unplug broadcast unchecks it
        // and pauses playback.
        voice.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.waitFor("the headset unplug", () -> !ouvir.isChecked());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.get().getPlayState());
        voice.finish();
    }
}

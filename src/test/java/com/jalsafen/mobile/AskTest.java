/*
 * Checks that typed and spoken questions on the AR memorial screen are answered both on screen and
 * aloud. Before each question the test registers, with ShadowMediaPlayer, the answer audio file
 * the screen caches for that question's serial. It then waits for the answer text and for the
 * audio player to report playing. Speech input goes through the recognizer intent that the screen
 * starts for a result, and the test feeds it a recognized phrase.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AskTest {
    /**
     * Registers a 2000 ms clip for answer-<serial>.audio in the screen's graveside-ar cache
     * folder.
     */
    private static void expectAudio(GravesideArActivity screen, int serial) {
        Uri audio = Uri.fromFile(Host.cache(screen, "answer-" + serial + ".audio"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static boolean answerPlaying(GravesideArActivity screen) {
        MediaPlayer audio = Host.field(Host.field(screen, "player"), "audioPlayer");
        // A player that is still null counts as not playing.
        return audio != null && audio.isPlaying();
    }

    @Test
    public void typedAndVoiceQuestionsAreAnsweredAloud() {
        GravesideArActivity screen = ArMemorialTest.openAndTrack(new Host(), false);
        EditText field = Host.field(screen, "questionField");

        Host.click(screen, "Ask");
        assertEquals("an empty question sends nothing", 0, (int) Host.field(screen, "questionSerial"));

        expectAudio(screen, 1);
        field.setText("Where was Rosa born?");
        Host.click(screen, "Ask");
        Host.waitFor(() -> Host.texts(screen).contains("Rosa was born in Seville in 1921."));
        Host.waitFor(() -> answerPlaying(screen));

        Host.click(screen, "Speak");
        assertTrue(Host.texts(screen).contains("Listening\u2026"));
        ShadowActivity.IntentForResult recognizer = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        // The voice answer is expected under serial 3.
        expectAudio(screen, 3);
        shadowOf(screen).receiveResult(recognizer.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("What did she grow in her garden?"))));
        Host.waitFor(() -> Host.texts(screen).contains("She grew roses in her garden."));
        Host.waitFor(() -> answerPlaying(screen));
        // Seville appears only in the first answer, so its absence shows the second answer
        // replaced it on screen.
        assertFalse(Host.texts(screen).contains("Seville"));
    }
}

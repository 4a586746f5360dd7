/*
 * Checks the conversation and playback rules without Robolectric or a screen. It covers which
 * questions and listening starts ConversationState accepts in each phase, and which of audio and
 * video PlaybackState.resolve lets play.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalsafen.mobile.ConversationState.ConversationPhase;

import org.junit.Test;

public class ConversationRulesTest {
    @Test
    public void aTypedQuestionIsNeverReplacedAVoiceOneIs() {
        ConversationState typed = new ConversationState();
        // A blank question is refused. Once a typed question is accepted, neither another
        // question, typed or spoken, nor listening is accepted.
        assertFalse(typed.ask("  "));
        assertTrue(typed.ask("Where was she born?"));
        assertFalse(typed.ask("And her garden?"));
        assertFalse(typed.askByVoice("And her garden?"));
        assertFalse(typed.startListening());
        ConversationState voice = new ConversationState();
        // After a voice question, a typed one is still accepted.
        assertTrue(voice.askByVoice("Where was she born?"));
        assertTrue(voice.ask("And her garden?"));
    }

    @Test
    public void listeningBlocksASecondStartAndIdleResultsAreIgnored() {
        ConversationState state = new ConversationState();
        state.markAnswered();
        state.markError();
        assertEquals(ConversationPhase.IDLE, state.getPhase());
        assertTrue(state.startListening());
        assertFalse(state.startListening());
        // endListening(true) keeps the listening status; only endListening(false) returns to idle.
        state.endListening(true);
        assertEquals("Listening\u2026", state.getStatusText());
        state.endListening(false);
        assertEquals(ConversationPhase.IDLE, state.getPhase());
    }

    @Test
    public void audioLeadsAndALoneVideoNeedsPointing() {
        // Arguments are read by position. Third false gives audio alone, and third true adds
        // video. With the third, sixth and seventh all false, video stays off and a message is
        // set. With the third true and the sixth and seventh false, video still plays.
        PlaybackState audio = PlaybackState.resolve(true, true, false, true, true, true, true);
        assertTrue(audio.audioPlaying);
        assertFalse(audio.videoPlaying);
        PlaybackState face = PlaybackState.resolve(true, true, true, true, true, true, true);
        assertTrue(face.audioPlaying && face.videoPlaying);
        PlaybackState loneVideo = PlaybackState.resolve(true, true, false, true, true, false, false);
        assertFalse(loneVideo.videoPlaying);
        assertEquals("Point back at the marker to play the speaking face.", loneVideo.message);
        assertTrue(PlaybackState.resolve(true, true, true, true, true, false, false).videoPlaying);
        // A false first or second argument plays nothing and sets no message.
        for (PlaybackState idle : new PlaybackState[] {PlaybackState.resolve(false, true, true, true, true, true, true),
                PlaybackState.resolve(true, false, true, true, true, true, true)}) {
            assertFalse(idle.audioPlaying || idle.videoPlaying);
            assertNull(idle.message);
        }
    }
}

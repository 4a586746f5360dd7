/*
 * Turns tracking and media flags into an immutable decision of which player runs and what message
 * to show, where a null message means nothing to say.
 */
package com.jalsafen.mobile;

/** Resolves whether answer playback may continue for the current tracking state. */
final class PlaybackState {
    final boolean audioPlaying;
    final boolean videoPlaying;
    final String message;

    private PlaybackState(boolean audioPlaying, boolean videoPlaying, String message) {
        this.audioPlaying = audioPlaying;
        this.videoPlaying = videoPlaying;
        this.message = message;
    }

    static PlaybackState resolve(
            boolean playRequested,
            boolean markerVisible,
            boolean pointing,
            boolean hasVideo,
            boolean videoPrepared,
            boolean hasAudio,
            boolean audioPrepared
    ) {
        if (playRequested && markerVisible) {
            if (hasAudio) {
                if (!audioPrepared) return new PlaybackState(false, false, "Loading speaking media\u2026");
                // Audio keeps playing; the face is shown only while pointing at the marker.
                boolean visualReady = hasVideo && videoPrepared;
                boolean showFace = visualReady && pointing;
                // Example: audio prepared, video present and not pointing gives audio on, video
                // off and the point-at message; with no video at all the message is Speaking….
                String message = !hasVideo || pointing ? "Speaking\u2026" : "Point at the lapida to see the face.";
                return new PlaybackState(true, showFace, message);
            }
            // Video-only media needs the marker, preparation and pointing before the video plays;
            // with neither track nothing plays and no message is given.
            if (!hasVideo) return new PlaybackState(false, false, null);
            if (!videoPrepared) return new PlaybackState(false, false, "Loading speaking media\u2026");
            if (pointing) return new PlaybackState(false, true, "Speaking\u2026");
            return new PlaybackState(false, false, "Point back at the marker to play the speaking face.");
        }
        return new PlaybackState(false, false, null);
    }
}

/*
 * Drives up to two MediaPlayers, a video drawn onto a Surface and a separate audio track, from
 * tracking updates and a play/pause toggle. Changing media or surface releases and rebuilds the
 * players, whose asynchronous prepare callbacks set the prepared flags. Tracking setters,
 * togglePlayback and those callbacks end in applyPlayback, which asks PlaybackState.resolve what
 * should run, starts or pauses each prepared player, and reports to the listener. Errors release
 * both players, and a new toggle rebuilds them.
 */
package com.jalsafen.mobile;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

/** Plays the speaking video and reply audio while the marker is tracked. */
final class SpeakingPlayer {
    interface PlaybackListener {
        void showMessage(String message);
        void setSpeakingActive(boolean active);
    }

    private final Context context;
    private final PlaybackListener listener;
    private Uri videoUri;
    private Uri audioUri;
    private Surface surface;
    private MediaPlayer videoPlayer;
    private MediaPlayer audioPlayer;
    private boolean videoPrepared;
    private boolean audioPrepared;
    private boolean markerVisible;
    private boolean pointing;
    private boolean playRequested;
    /**
     * Last message from PlaybackState, used to skip repeats and to show the replay hint once after
     * a message clears.
     */
    private String lastStatus;

    SpeakingPlayer(Context context, PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void setMedia(Uri videoUri, Uri audioUri) {
        this.videoUri = videoUri;
        this.audioUri = audioUri;
        preparePlayers();
    }

    void setSurface(Surface surface) {
        // Players are released before the old surface, so no video is still drawing into a
        // released surface; this object releases the surface it replaces.
        resetPlayers();
        if (this.surface != null) this.surface.release();
        this.surface = surface;
        preparePlayers();
    }

    void clearSurface() {
        resetPlayers();
        // Nothing is re-prepared here, so even audio-only playback stops until setSurface or
        // togglePlayback.
        if (surface != null) { surface.release(); surface = null; }
    }

    void setPointing(boolean pointing) {
        this.pointing = pointing;
        applyPlayback();
    }

    void setMarkerVisible(boolean visible) {
        markerVisible = visible;
        // Losing the marker cancels the request, so playback needs a new tap once the marker is
        // visible again.
        if (!visible) playRequested = false;
        applyPlayback();
    }

    void togglePlayback() {
        if (videoUri == null && audioUri == null) {
            listener.showMessage("No speaking media is ready. Ask a question or return to the memorial page.");
            return;
        }
        if (playRequested) {
            // A tap while playback is requested stops and rewinds rather than pausing.
            restartPlayback();
        } else {
            // Rebuilding comes before setting playRequested because resetPlayers clears the
            // request.
            if (videoPlayer == null && audioPlayer == null) preparePlayers();
            playRequested = true;
            applyPlayback();
        }
    }

    private void preparePlayers() {
        resetPlayers();
        if ((videoUri != null && surface == null) || (videoUri == null && audioUri == null)) return;
        try {
            if (videoUri != null) {
                videoPlayer = new MediaPlayer();
                videoPlayer.setDataSource(context, videoUri);
                videoPlayer.setSurface(surface);
                // With separate audio the video loops silently, so the audio length decides when
                // playback ends; on its own, the video plays at full volume.
                videoPlayer.setLooping(audioUri != null);
                videoPlayer.setVolume(audioUri == null ? 1f : 0f, audioUri == null ? 1f : 0f);
                videoPlayer.setOnPreparedListener(this::onVideoPrepared);
                videoPlayer.setOnCompletionListener(this::onVideoCompleted);
                videoPlayer.setOnErrorListener(this::onVideoError);
                videoPlayer.prepareAsync();
            }
            if (audioUri != null) {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(context, audioUri);
                audioPlayer.setOnPreparedListener(this::onAudioPrepared);
                audioPlayer.setOnCompletionListener(this::onAudioCompleted);
                audioPlayer.setOnErrorListener(this::onAudioError);
                audioPlayer.prepareAsync();
            }
        } catch (Exception error) {
            // showError resets, releasing any player built before the failure.
            showError("Selected media could not load. Choose an approved local MP4 and audio file.");
        }
    }

    private void onVideoPrepared(MediaPlayer player) {
        // Callbacks from a player already released and replaced are ignored.
        if (player != videoPlayer) return;
        videoPrepared = true;
        applyPlayback();
    }

    private void onAudioPrepared(MediaPlayer player) {
        if (player != audioPlayer) return;
        audioPrepared = true;
        applyPlayback();
    }

    private void onVideoCompleted(MediaPlayer player) {
        // With audio present the video loops, so only a video-only completion restarts.
        if (audioUri == null) restartPlayback();
    }

    private void onAudioCompleted(MediaPlayer player) {
        restartPlayback();
    }

    private boolean onVideoError(MediaPlayer player, int what, int extra) {
        showError("Speaking video could not play. The still face remains visible.");
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    private boolean onAudioError(MediaPlayer player, int what, int extra) {
        showError("Reply audio could not play. The still face remains visible.");
        return true;
    }

    private void restartPlayback() {
        playRequested = false;
        // applyPlayback runs with the request cleared, pausing both players, before they are
        // rewound for the next tap.
        applyPlayback();
        if (videoPrepared && videoPlayer != null) videoPlayer.seekTo(0);
        if (audioPrepared && audioPlayer != null) audioPlayer.seekTo(0);
    }

    private void applyPlayback() {
        PlaybackState state = PlaybackState.resolve(
                playRequested, markerVisible, pointing, videoUri != null, videoPrepared, audioUri != null, audioPrepared);
        try {
            if (videoPrepared && videoPlayer != null) {
                if (state.videoPlaying && !videoPlayer.isPlaying()) videoPlayer.start();
                else if (!state.videoPlaying && videoPlayer.isPlaying()) videoPlayer.pause();
            }
            if (audioPrepared && audioPlayer != null) {
                if (state.audioPlaying && !audioPlayer.isPlaying()) audioPlayer.start();
                else if (!state.audioPlaying && audioPlayer.isPlaying()) audioPlayer.pause();
            }
            // After Speaking…, a restart gives a null state message with lastStatus set, so the
            // hint shows; lastStatus then becomes null, so the hint is not shown again.
            String message = state.message != null ? state.message :
                    (lastStatus != null ? "Tap Play / Pause to play it again." : null);
            if (message != null && !message.equals(lastStatus)) listener.showMessage(message);
            lastStatus = state.message;
            // Speaking is reported active only while the video plays, not for audio alone.
            listener.setSpeakingActive(state.videoPlaying);
        } catch (IllegalStateException error) {
            // Thrown by start, pause or isPlaying on a player in the wrong state.
            showError("Playback interrupted. The still face remains visible.");
        }
    }

    private void resetPlayers() {
        videoPrepared = false;
        audioPrepared = false;
        playRequested = false;
        lastStatus = null;
        listener.setSpeakingActive(false);
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    private void showError(String message) {
        resetPlayers();
        listener.showMessage(message);
    }
}

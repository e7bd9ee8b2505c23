/*
 * Plays one audio file with MediaPlayer and runs its ImageView's frame animation meanwhile. The
 * static isPlaying and currentPlayListener are shared by every instance: playVoice sets them after
 * a successful start, and stopPlayVoice clears them only on the playing instance. So a tap on
 * another voice first stops the one playing, then starts its own, and the end of playback calls
 * stopPlayVoice through the completion listener.
 */
package cn.norvemex.purchase.utils;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Plays one voice file; a second tap while it plays stops it. Only one voice plays at a time:
 * currentPlayListener is the one playing.
 */
public class VoicePlayClickListener implements View.OnClickListener {

    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    private String path;
    private ImageView animView;
    private MediaPlayer mediaPlayer;

    public VoicePlayClickListener(String path, ImageView animView) {
        this.path = path;
        this.animView = animView;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying && currentPlayListener != null) {
            // Checked before stopping, since stopPlayVoice clears currentPlayListener; a tap on
            // the playing voice is only a stop.
            boolean isSelf = currentPlayListener == this;
            currentPlayListener.stopPlayVoice();
            if (isSelf) {
                return;
            }
        }
        playVoice();
    }

    private void playVoice() {
        // A missing file is ignored and nothing changes.
        if (path == null || !new File(path).exists()) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        // Set only after start succeeded, so a failed play never marks this instance as playing.
        isPlaying = true;
        currentPlayListener = this;
        // Only an AnimationDrawable image is animated; other images stay still.
        if (animView != null && animView.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) animView.getDrawable()).start();
        }
    }

    public void stopPlayVoice() {
        // Null when never started or already stopped, so a second stop is harmless.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (animView != null && animView.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) animView.getDrawable()).stop();
        }
        // Guards the shared state: stopping an idle instance must not clear another instance's
        // playback.
        if (currentPlayListener == this) {
            isPlaying = false;
            currentPlayListener = null;
        }
    }
}

/*
 * Records microphone audio as AMR narrow-band into the file given at construction and, while
 * recording, polls the recorder's peak amplitude every 100 ms on the main thread to set the mic
 * image's level. startRecord and stopRecord share the recorder field, whose non-null value marks a
 * running recording and keeps the polling loop alive. Playback is handed to one
 * VoicePlayClickListener, kept while the same path is played again.
 */
package cn.norvemex.purchase.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Records AMR voice into one file, showing the loudness on the mic image's level, and plays a voice
 * file through VoicePlayClickListener.
 */
public class RecordManager {

    private File file;
    private ImageView micImage;
    private MediaRecorder recorder;
    private long startTime;
    private VoicePlayClickListener player;
    private String playPath;
    /**
     * Bound to the main looper so micUpdater may touch the ImageView even when startRecord runs
     * elsewhere.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable micUpdater = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                if (micImage != null) {
                    // getMaxAmplitude gives the peak since its last call, in 0..32767, so this
                    // maps the last 100 ms to a level of 0..9; for example 16384 * 10 / 32768 = 5.
                    micImage.setImageLevel(recorder.getMaxAmplitude() * 10 / 32768);
                }
                // Reschedules itself only while a recorder exists; stopRecord nulls the field and
                // removes the callback, which ends the loop.
                handler.postDelayed(this, 100);
            }
        }
    };

    public RecordManager(File file, ImageView micImage) {
        this.file = file;
        this.micImage = micImage;
    }

    public void startRecord() throws IOException {
        // A second start first ends the running recording, so only one MediaRecorder is ever held.
        if (recorder != null) {
            stopRecord();
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        MediaRecorder mr = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare, then
            // start.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            mr.start();
        } catch (IOException e) {
            // The half-set-up recorder is released and the error rethrown; recorder stays null, so
            // isRecording keeps returning false.
            mr.release();
            throw e;
        } catch (RuntimeException e) {
            mr.release();
            throw e;
        }
        recorder = mr;
        startTime = SystemClock.elapsedRealtime();
        handler.post(micUpdater);
    }

    /**
     * Returns the seconds recorded; 0 when nothing was recording or the recording failed.
     */
    public int stopRecord() {
        if (recorder == null) {
            return 0;
        }
        MediaRecorder mr = recorder;
        // Cleared before stop so that a throwing stop still leaves the manager idle.
        recorder = null;
        handler.removeCallbacks(micUpdater);
        try {
            mr.stop();
        } catch (RuntimeException e) {
            // stop throws when no audio was captured, as after a very short recording; the
            // unusable file is removed.
            file.delete();
            return 0;
        } finally {
            mr.release();
        }
        // Integer division truncates: 2.9 s of recording returns 2.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void playVoice(String path, ImageView animView) {
        // Reusing the listener for the same path lets a second tap stop playback, because its
        // onClick toggles.
        if (player == null || !path.equals(playPath)) {
            player = new VoicePlayClickListener(path, animView);
            playPath = path;
        }
        player.onClick(animView);
    }

    public void stopVoice() {
        if (player != null) {
            player.stopPlayVoice();
        }
    }
}

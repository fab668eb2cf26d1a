/*
 * Plays a generated sine tone through a static AudioTrack, either for a set time or until stopped.
 * It reports start, elapsed-time ticks and stop to an optional listener. The constructor builds
 * the samples and the track on a background thread, and start joins that thread before playing. A
 * handler ticker then runs about every 99 ms, restarts the track every 2 s and calls stop once the
 * duration has passed.
 */
package app.ui;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

public class TonePlayer {
    public interface PlaybackListener {
        void onStart();
        void onTick(long millis);
        void onStop();
    }

    /**
     * These arrays are static, so every instance's builder thread fills the same ones.
     */
    private static final double[] SINE_TABLE = new double[441000];
    /**
     * Each 16-bit sample takes two bytes. Read as four-byte stereo frames at 44100 Hz, the buffer
     * holds 220500 frames, about five seconds.
     */
    private static final byte[] PCM_BUFFER = new byte[441000*2];

    /**
     * Bound to the looper of the thread that constructs the player, so the ticker runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private final PlaybackListener listener;
    private boolean playing = false;
    private AudioTrack track;
    private final Thread builder;
    private long stopAtMillis, lastReportTime, startTime;
    private void log(String message) {
    }

    public TonePlayer(PlaybackListener listener) {
        this.listener = listener;

        // The table and track are built off the UI thread. track stays null until this thread
        // finishes; start waits for it.
        (builder = new Thread(new Runnable() {
            @Override
            public void run() {
                generateTone();
                track = new AudioTrack(AudioManager.STREAM_MUSIC,
                        44100, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        PCM_BUFFER.length,
                        AudioTrack.MODE_STATIC);
                track.write(PCM_BUFFER, 0, PCM_BUFFER.length);
            }
        })).start();
    }

    private void generateTone() {
        int index = 0;
        for (int i = 0; i < 441000; i++) {
            SINE_TABLE[i] = Math.sin(2 * Math.PI * i / (44100 / 20000.0));
        }
        //convert to 16 bit pcm sound array
        //assumes the sine_table is an array of doubles between -1.0 and +1.0
        for (final double dVal : SINE_TABLE) {
            // Scales the range -1.0 to 1.0 into -32767 to 32767.
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            PCM_BUFFER[index++] = (byte) (val & 0x00ff);
            PCM_BUFFER[index++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    private long getElapsedMillis() {
        return System.currentTimeMillis()-startTime;
    }

    private void restartPlayback() {
        log("MyTone > play()");
        track.stop();
        // The static track plays from its head position, so the head is reset to 0 before each
        // play.
        track.setPlaybackHeadPosition(0);
        track.play();
    }

    /**
     * Negative durations are rejected. 0 means play until stop is called. A call while already
     * playing is ignored.
     */
    public void start(long millis) {
        if(millis < 0)
            return;
        if(playing)
            return;
        playing = true;
        this.stopAtMillis = millis;
        try {
            // Blocks until the builder thread has created and filled the track, which
            // restartPlayback needs.
            builder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        restartPlayback();
        if(listener != null)
            listener.onStart();
        lastReportTime = 0;
        startTime = System.currentTimeMillis();
        handler.postDelayed(ticker, 0);
    }

    public void stop() {
        log("MyTone > stop()");
        if(!playing)
            return;
        handler.removeCallbacks(ticker);
        track.pause();
        track.stop();
        playing = false;
        if(listener != null)
            listener.onStop();
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            final long millis = getElapsedMillis();
            // Restarting from the start every 2000 ms keeps playback inside the roughly
            // five-second buffer, so the tone does not run out while the ticker keeps going.
            if(millis - lastReportTime >= 2000) {
                lastReportTime = millis;
                restartPlayback();
            }
            if(listener != null)
                listener.onTick(millis);
            // A stopAtMillis of 0 means no limit. Otherwise the first tick at or past the limit
            // calls stop, so stopping can lag by up to about 99 ms.
            if(stopAtMillis == 0 || millis < stopAtMillis)
                handler.postDelayed(this, 99);
            else
                stop();
        }
    };

}

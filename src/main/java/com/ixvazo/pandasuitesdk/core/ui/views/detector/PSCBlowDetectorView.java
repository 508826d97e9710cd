/*
 * Records 16-bit mono audio at 8000 Hz on a background thread, finds the peak amplitude of each
 * block it reads, and posts to the main thread the block's length in milliseconds and whether its
 * peak stayed below BLOW_LEVEL. The thread owns the AudioRecord. Stopping only clears the thread
 * field; the loop then sees that it is no longer the current thread, stops and releases the
 * recorder itself.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens to the microphone on its own thread and tells its IPSCBlowReceptor delegates, for each
 * block of sound read, how long it lasted and whether it was silent (a blow is a loud block).
 */
public class PSCBlowDetectorView extends PSCBaseDetectorView {
    private static final int SAMPLE_RATE = 8000;
    /** Peak amplitude (of 32767) above which a block counts as a blow. */
    static final int BLOW_LEVEL = 12000;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread thread = null;

    public PSCBlowDetectorView(Context context) {
        super(context);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected boolean onStartSensor() {
        // The size is in bytes and covers at least a tenth of a second. At 800 bytes the loop
        // reads 400 samples, reported as 400 * 1000 / 8000 = 50 ms.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
            return false;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        record.startRecording();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] buffer = new short[bufferSize / 2];
                // A restart assigns a new thread, so the old loop also ends, once its current
                // blocking read returns.
                while (thread == Thread.currentThread()) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        continue;
                    }
                    int peak = 0;
                    for (int i = 0; i < read; i++) {
                        peak = Math.max(peak, Math.abs((int) buffer[i]));
                    }
                    final long duration = read * 1000L / SAMPLE_RATE;
                    final boolean silence = peak < BLOW_LEVEL;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Delegates are looked up when the post runs on the main thread, not
                            // when the block was read.
                            for (IPSCBlowReceptor receptor : getDelegates(IPSCBlowReceptor.class)) {
                                receptor.onDeviceBlowed(duration, silence);
                            }
                        }
                    });
                }
                record.stop();
                record.release();
            }
        }, "PSCBlowDetector");
        thread.start();
        return true;
    }

    @Override
    protected void onStopSensor() {
        thread = null;
    }
}

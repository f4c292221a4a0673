/*
 * Singleton that records microphone audio on a background thread and reports, for each short
 * frame, the strongest tone between 17917 and 20000 Hz. The recording thread owns the AudioRecord
 * and acts on CMD_START and CMD_STOP, which wakeup and close put into the volatile command field
 * one at a time. Each read fills one of 16 rotating buffers and is posted to processThread, where
 * process cuts it into 512-sample frames, runs an FFT and passes the peak frequencies, or a
 * no-tone notice, to the SignalUpdateListener. When the recording thread fails, it calls onError,
 * releases its resources and starts a replacement through initThread.
 */
package co.elteria.core;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.badlogic.gdx.audio.analysis.KissFFT;

public class AppTagCore {

    /**
     * Rate of the recorder in use; findAudioRecord overwrites it, and process uses it to turn FFT
     * indices into Hz.
     */
    private int sampleRate = 44100;

    // message types
    private static final int CMD_STOP = 1;
    private static final int CMD_START = 2;

    private final double maxFrequency;
    private final double minFrequency;

    AudioRecord recorder;
    private int bufferSize;
    /**
     * Rates tried in order by findAudioRecord.
     */
    private static int[] mSampleRates = new int[] { 44100, 48000 };

    private Thread recordingThread = null;
    private LoopingThread processThread = null;
    /**
     * Written only by the recording thread when it handles a command or cleans up; other classes
     * read it as the recording state.
     */
    public volatile boolean shouldRecord = false;

    private volatile boolean stopped = false;
    /**
     * Starts true, so the first initThread call doesn't wait.
     */
    private volatile boolean disposed = true;
    /**
     * Pending command from wakeup or close; the recording thread resets it to 0 after acting, and
     * both callers wait for 0 before writing.
     */
    private volatile int command = 0;

    private static volatile AppTagCore instance;

    /**
     * Double-checked locking on the volatile field; the first call builds the core, whose
     * recording thread then idles until a CMD_START arrives.
     */
    public static AppTagCore getInstance() {

        AppTagCore localInstance = instance;
        if (localInstance == null) {
            synchronized (AppTagCore.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AppTagCore(17917., 20000.);
                }
            }
        }

        return localInstance;
    }

    private long bytesToMegabytes(long b) {
        return b / 1048576;
    }

    /**
     * Builds a fresh processThread and recording thread. It is called from the constructor and
     * again from the recording thread's finally block, so each failure ends the old thread and
     * starts a new one with a new recorder.
     */
    private void initThread() {

        while (!disposed) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        processThread = new LoopingThread();

        recordingThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        disposed = true;

                        // May be null; the first command then throws and the thread restarts
                        // through the finally block.
                        recorder = findAudioRecord();

                        try {
                            disableNoiseSuppression(recorder);
                        } catch (Exception ignored) {
                        }

                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                        int currentBufferIndex = 0;
                        // Sixteen rotating buffers are handed to the processing thread without
                        // copying, so each one must be processed before it is reused 16 reads
                        // later. Without a recorder, bufferSize may hold a negative error code.
                        short buffers[][] = new short[0x10][Math.max(bufferSize, 0)];
                        try {

                            while (true) {

                                if (stopped)
                                    break;

                                // Handle commands received from UI: CMD_STOP or CMD_START
                                if (command == CMD_STOP) {
                                    Log.e("core", "CMD_STOP");
                                    recorder.stop();
                                    shouldRecord = false;

                                    command = 0;
                                } else if (command == CMD_START) {
                                    Log.e("core", "CMD_START");
                                    recorder.startRecording();

                                    shouldRecord = true;

                                    command = 0;
                                }

                                if (shouldRecord) {
                                    frameCount = frameCount + 1;
                                    if (frameCount > 175)
                                        frameCount = 0;

                                    final short[] buffer = buffers[currentBufferIndex++ % buffers.length];
                                    // 0x100 is a multiple of 16, so wrapping the index to 0 keeps
                                    // the buffer order 0..15 unbroken.
                                    if (currentBufferIndex >= 0x100) currentBufferIndex = 0;

                                    // length counts the 16-bit samples actually read, at most one
                                    // buffer.
                                    final int length = recorder.read(buffer, 0, buffer.length);
                                    if (length > 0) {
                                        // The buffer and length are captured by the posted task,
                                        // so analysis runs on processThread and the next read can
                                        // start at once.
                                        processThread.getHandler().post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        process(buffer, length);
                                                    }
                                                }
                                        );
                                    } else {
                                        // A failed read sleeps, queues CMD_START unless close
                                        // queued CMD_STOP meanwhile, and throws. The finally block
                                        // then releases the recorder, and the thread built by
                                        // initThread picks up the command.
                                        Thread.sleep(200);
                                        if (command == 0)
                                            command = CMD_START;

                                        throw new Exception("");
                                    }
                                } else {
                                    // While not recording, the loop checks for commands every 200
                                    // ms, so wakeup and close can block for about that long.
                                    if (frameCount > 15500)
                                        frameCount = 0;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            // report the failure; cleanup and restart happen below
                            if (signalUpdateListener != null)
                                signalUpdateListener.onError();
                        } finally {
                            if (suppressor != null)
                                suppressor.release();
                            // Without a recorder nothing records and the pending command
                            // can't run, so it is dropped and the replacement waits for the
                            // next one.
                            if (recorder != null) {
                                recorder.stop();
                                recorder.release();
                            } else {
                                shouldRecord = false;
                                command = 0;
                            }
                            // The processing thread ends with the recorder; initThread gives the
                            // replacement recording thread its own.
                            processThread.quit();
                            // fft is dropped so that getFFT builds a new one on first use.
                            if (fft != null)
                                fft.dispose();
                            fft = null;
                            Log.e("core", "disposed");


                            disposed = true;

                            // Called on this ending thread, so the replacement starts before this
                            // one returns, and a new failure repeats the cycle.
                            initThread();
                        }
                    }
                });

        recordingThread.start();
    }

    /**
     * Starts the recording thread at once; it stays idle until wakeup queues CMD_START.
     */
    private AppTagCore(double minSignalValue, double maxSignalValue) {
        Log.w("core", "init");
        minFrequency = minSignalValue;
        maxFrequency = maxSignalValue;
        Log.w("core", "init Thread");
        initThread();
    }

    /**
     * Tries 44100 then 48000 Hz, 16-bit only as reads fill a short array, and camcorder before the
     * default source. The first recorder to reach STATE_INITIALIZED wins, and null is returned if
     * none does.
     */
    private AudioRecord findAudioRecord() {
        for (int rate: mSampleRates) {
            for (short audioFormat: new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
                for (short channelConfig: new short[] { AudioFormat.CHANNEL_IN_MONO }) {
                    int[] audioSources = {MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.DEFAULT};

                    for (int audioSource: audioSources) {
                        try {
                            Log.i("core", "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
                                    + channelConfig);
                            bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                            if (bufferSize > 0) {
                                // Rounded up to a power of two, so a minimum of 3000 becomes 4096;
                                // a full read of 4096 samples then splits into 4096 / 512 = 8 FFT
                                // frames.
                                int newBufferSize = 1;


                                while (newBufferSize < bufferSize)
                                    newBufferSize *= 2;

                                bufferSize = newBufferSize;

                            }

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
                                bufferSize *= 2;
                            }

                            Log.w("AppTag", "new bufferSize: " + bufferSize);

                            if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                                continue;
                            }

                            // The recorder gets bufferSize * 4 bytes, room for two reads of
                            // bufferSize 16-bit samples.
                            AudioRecord recorder = new AudioRecord(audioSource, rate, channelConfig, audioFormat,
                                    bufferSize * 4);

                            // Set before the state check, so a rejected attempt still changes it;
                            // the next successful attempt overwrites it.
                            this.sampleRate = rate;
                            String sources = recorder.getAudioSource() == MediaRecorder.AudioSource.CAMCORDER
                                    ? "camcorder" : "default";
                            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                                recorder.release();
                                continue;
                            }

                            Log.i("AppTag", "channelConfig: " + channelConfig + " audioFormat " + audioFormat +
                                    " mSampleRates " + rate + " \n/n Buffer : " + bufferSize + "Source: " + sources);

                            return recorder;
                        } catch (final Exception e) {
                            // Do nothing
                        }
                    }
                }
            }
        }

        // can't find one
        return null;
    }

    /**
     * Keeps the suppressor so the finally block can release it. NoiseSuppressor.create may return
     * null, and that failure, like any other, is caught and leaves the input unchanged.
     */
    @TargetApi(16)
    private void disableNoiseSuppression(AudioRecord recorder) {
        try {
            int audioSession = recorder.getAudioSessionId();
            suppressor = NoiseSuppressor.create(audioSession);
            boolean shouldDisable = suppressor.getEnabled();
            if (shouldDisable) {
                suppressor.setEnabled(false);
            }
        } catch (Throwable ignored) {
            // Do nothing
        }
    }

    private KissFFT fft;
    private NoiseSuppressor suppressor;
    private int frameCount = 0;
    /**
     * Peaks weaker than this are reported as no tone.
     */
    private final double minimumReliableMagnitude = 0.2f;
    private SignalUpdateListener signalUpdateListener;

    /**
     * sampleRate / 100 rounded up to a power of two, 441 to 512 at 44100 Hz. It runs during field
     * initialisation, before findAudioRecord can change sampleRate, and 48000 Hz would also give
     * 512 (480 to 512).
     */
    private int calculateBufferSize() {
        int idealValue = sampleRate / 100;
        int value = 1;

        while (value < idealValue)
            value *= 2;

        return value;
    }

    private final int bufferLength = calculateBufferSize();

    /**
     * Runs on processThread. Each whole 512-sample slice yields one entry of received, and a
     * trailing partial slice is ignored, so a 4096-sample read gives 8 entries.
     */
    private void process(short[] buffer, int length) {

        KissFFT fft = getFFT();

        int count = length / bufferLength;

        double[] received = new double[count];
        boolean isSomethingReceived = false;

        // Reallocated only when the read length changes; each slice overwrites only its first
        // bufferLength entries.
        if (bufferForFFT == null || bufferForFFT.length != length)
            bufferForFFT = new short[length];

        for (int i = 0; i < count; i++) {
            //FFT

            System.arraycopy(buffer, i * bufferLength, bufferForFFT, 0, bufferLength);

            fft.spectrum(bufferForFFT, spectrum);

            // Band limits as spectrum indices: at 44100 Hz, round(17917 * 2048 / 44100) = 832 and
            // round(20000 * 2048 / 44100) = 929.
            int freqFrom = (int) Math.round(minFrequency * 2048 / sampleRate);
            int freqTo = (int) Math.round(maxFrequency * 2048 / sampleRate);

            int freqResult = findMaxMagnitudeIndex(spectrum, freqFrom, freqTo);

            // Index back to Hz: 832 gives 44100 * 832 / 2048 ≈ 17915.6, nearest the 17917 key in
            // the connection's symbol map, while -1 gives a negative value that the connection
            // treats as silence.
            double m = sampleRate * freqResult / (double) 2048;

            frequency = m;

            received[i] = m;
            // One frame with a tone sends the whole array, negative entries included, to
            // onDataRecieved.
            isSomethingReceived |= m > 0;
        }

        if (signalUpdateListener != null) {
            if (isSomethingReceived) {
                signalUpdateListener.onDataRecieved(received);
            } else {
                signalUpdateListener.onVoidRecieved();
            }
        }
    }

    public void setSignalUpdateListener(SignalUpdateListener signalUpdateListener) {
        this.signalUpdateListener = signalUpdateListener;
    }

    short[] bufferForFFT = null;
    /**
     * Output of every FFT call; each slice reads it before the next slice overwrites it.
     */
    float[] spectrum = new float[4096];

    /**
     * Holds the last slice's value, written on processThread.
     */
    double frequency = 0;

    public double getFrequency() {
        return frequency;
    }

    /**
     * Created on first use on processThread and disposed by the recording thread's finally block.
     */
    private KissFFT getFFT() {
        return (fft == null) ? (fft = new KissFFT(2048)) : fft;
    }

    /**
     * Measures the length of each pair data[j], data[j+1] across the band and keeps the largest.
     * It returns -1 unless the peak reaches minimumReliableMagnitude and is at least 5 times the
     * average, with the sum divided by the integer (to - from) / 2, which is 48 for the 832..929
     * band.
     */
    private int findMaxMagnitudeIndex(float[] data, int from, int to) {
        double max = 0;
        int maxIndex = 0;
        double mid = 0;

        double magnitude = 0;
        for (int j = from; j <= to; j += 2) {
            magnitude = Math.sqrt(data[j] * data[j] + data[j + 1] * data[j + 1]);
            mid += magnitude;

            if (magnitude > max) {
                max = magnitude;
                maxIndex = j;
            }
        }

        mid /= (to - from) / 2;

        // A peak of 1.0 over an average of 0.15 gives a ratio of about 6.7 and is kept.
        if (max < minimumReliableMagnitude || (max / mid) < 5) {
            return -1;
        }

        return maxIndex;
    }

    /**
     * Locks the instance so wakeup and close don't race on command, then waits for the recording
     * thread to consume any pending command. CMD_START is queued only when not already recording,
     * and the call returns before recording begins.
     */
    public void wakeup() {
        Log.i("core", "###  Wake " + this);
        synchronized (this) {
            while (command != 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!shouldRecord) {
                command = CMD_START;
            }
        }
    }

    /**
     * Same handshake as wakeup: CMD_STOP is queued only while recording, and the recording thread
     * stops the recorder later.
     */
    public void close() {
        synchronized (this) {
            while (command != 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (shouldRecord) {
                command = CMD_STOP;
            }
        }
    }
}

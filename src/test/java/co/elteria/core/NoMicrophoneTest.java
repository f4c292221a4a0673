/*
 * Checks that when AppTagCore cannot set up a recorder, each wakeup ends in exactly one onError
 * and no uncaught exception on any thread, and that the core's thread still takes a second wakeup.
 * ShadowNoMicrophone makes AudioRecord's minimum buffer size query fail.
 */
package co.elteria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device on which no recorder can be set up. Runs in a JVM of its own (see the pom), as it
 * leaves the shared core without a recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoMicrophoneTest.ShadowNoMicrophone.class)
public class NoMicrophoneTest {

    /**
     * Replaces AudioRecord's native query, so getMinBufferSize returns ERROR_BAD_VALUE for every
     * sample rate and format.
     */
    @Implements(AudioRecord.class)
    public static class ShadowNoMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    public void eachCommandIsAnErrorAndNothingCrashes() throws Exception {
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects exceptions from every thread, the core's included, so a crash fails the
        // assertion below instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        final AtomicInteger errors = new AtomicInteger();
        AppTagCore core = AppTagCore.getInstance();
        core.setSignalUpdateListener(new SignalUpdateListener() {
            public void onDataRecieved(double[] data) {
            }
            public void onVoidRecieved() {
            }
            public void onError() {
                errors.incrementAndGet();
            }
        });

        core.wakeup();
        assertTrue(AppTagControlConnectionTest.await(() -> errors.get() == 1));
        assertEquals(Collections.emptyList(), crashes);
        // the restarted thread takes the next command
        core.wakeup();
        assertTrue(AppTagControlConnectionTest.await(() -> errors.get() == 2));
        // Even after two wakeups the core never starts recording.
        assertFalse(core.shouldRecord);
    }
}

/*
 * Checks AppTagCore without the connection: a run of 'A' tones played into the microphone must
 * reach onDataRecieved only as frequencies near 19125 Hz, followed by silence in onVoidRecieved,
 * and close must clear shouldRecord.
 */
package co.elteria.core;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTagCoreTest {

    /**
     * The HERTZ entry of 'A' in AppTagControlConnectionTest; the reported tones and getFrequency
     * must land within 43 Hz of it.
     */
    private static final double A_HERTZ = 19125;

    @After
    public void close() throws InterruptedException {
        AppTagControlConnectionTest.closeCore();
    }

    @Test
    public void reportsEachFrameToneThenSilenceAndCloses() throws Exception {
        final AppTagCore core = AppTagCore.getInstance();
        final List<Double> tones = new CopyOnWriteArrayList<>();
        final List<Double> current = new CopyOnWriteArrayList<>();
        // An array, so the anonymous listener can set it.
        final boolean[] silenceAfterTone = { false };
        core.setSignalUpdateListener(new SignalUpdateListener() {
            public void onDataRecieved(double[] data) {
                for (double frequency : data)
                    if (frequency > 0)
                        tones.add(frequency);
                current.add(core.getFrequency());
            }
            public void onVoidRecieved() {
                // Set only once a tone has been seen, so silence before the tone is not counted.
                silenceAfterTone[0] |= !tones.isEmpty();
            }
            public void onError() {
            }
        });
        // 26 symbols of A fill the first read of 32768 samples
        AppTagControlConnectionTest.play("AAAAAAAAAAAAAAAAAAAAAAAAAA");
        core.wakeup();

        assertTrue(AppTagControlConnectionTest.await(() -> silenceAfterTone[0]));
        for (double frequency : tones)
            assertTrue(frequency + " Hz", Math.abs(frequency - A_HERTZ) < 43);
        // getFrequency, read inside the first data callback, must already be the tone.
        assertTrue(current.toString(), Math.abs(current.get(0) - A_HERTZ) < 43);

        core.close();
        assertTrue(AppTagControlConnectionTest.await(() -> !core.shouldRecord));
    }
}

/*
 * Reads a raw PCM file named by the pcm system property into shorts, feeds it to the shadow
 * microphone through PcmSource, and starts an AppTagControlConnection whose listener prints every
 * callback, with ids in hex. It then waits, with no time limit, until PcmSource reports the whole
 * file and its trailing silence read, stops the connection, and prints isStarted before and after.
 */
package co.elteria.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Example of a caller, with Robolectric as its host: prints each callback of a connection that
 * hears the recording FILE (raw 16-bit signed little-endian mono PCM at 44100 Hz) through the
 * microphone. Run it with: mvn -q test -Dtest=Example -Dpcm=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Without -Dpcm, getProperty gives null and Paths.get throws a NullPointerException.
        byte[] bytes = Files.readAllBytes(Paths.get(System.getProperty("pcm")));
        // Two bytes per sample; an odd last byte is dropped.
        short[] pcm = new short[bytes.length / 2];
        // The order must be set, as a ByteBuffer reads big-endian by default.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        // Kept in a variable so the wait below can ask isHeard.
        PcmSource microphone = new PcmSource(pcm);
        ShadowAudioRecord.setSource(microphone);

        final AppTagControlConnection connection = new AppTagControlConnection();
        connection.setListener(new AppTagControlListener() {
            public void triggerStateChangedTo(boolean pressed, boolean outdoor) {
                System.out.println("triggerStateChangedTo " + pressed + " " + outdoor);
            }
            public void reloadStateChangedTo(boolean pressed) {
                System.out.println("reloadStateChangedTo " + pressed);
            }
            public void redButtonStateChangedTo(boolean pressed) {
                System.out.println("redButtonStateChangedTo " + pressed);
            }
            public void greenButtonStateChangedTo(boolean pressed) {
                System.out.println("greenButtonStateChangedTo " + pressed);
            }
            public void blueButtonStateChangedTo(boolean pressed) {
                System.out.println("blueButtonStateChangedTo " + pressed);
            }
            public void yellowButtonStateChangedTo(boolean pressed) {
                System.out.println("yellowButtonStateChangedTo " + pressed);
            }
            public void hitByAction(int playerId) {
                System.out.println("hitByAction " + Integer.toHexString(playerId));
            }
            public void appTagControlError() {
                System.out.println("appTagControlError");
            }
            public void setPlayerId(int playerId) {
                System.out.println("setPlayerId " + Integer.toHexString(playerId));
            }
        });

        connection.start();
        // the core starts and stops recording on its own thread, within a read of the microphone
        for (int i = 0; i < 40 && !connection.isStarted(); i++)
            Thread.sleep(50);
        // The wait above gives up after 40 × 50 ms = 2 s, so this may print false on a slow start.
        System.out.println("isStarted " + connection.isStarted());

        // No limit: if the microphone is never read to the end, the test runs forever.
        while (!microphone.isHeard())
            Thread.sleep(50);

        connection.stop();
        for (int i = 0; i < 40 && connection.isStarted(); i++)
            Thread.sleep(50);
        System.out.println("isStarted " + connection.isStarted());
    }
}

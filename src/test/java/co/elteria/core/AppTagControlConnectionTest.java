/*
 * Drives AppTagControlConnection end to end under Robolectric: play turns a string of symbols into
 * sine tones for the shadow microphone, the listener set in @Before logs each callback as a short
 * text in events, and awaitEvents compares the first of those, in order, with what a test expects.
 * AppTagCore is a singleton whose recording thread outlives each test, so @After stops it through
 * closeCore; AppTagCoreTest reuses closeCore, play and await.
 */
package co.elteria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays words from the connection's tone table into the microphone and checks the events that
 * come out of AppTagControlConnection, AppTagCore, LoopingThread and the FFT.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTagControlConnectionTest {

    // the connection's tone table; ' ' is one symbol's length of silence
    private static final String SYMBOLS = "0123456789ABCDEFGH*#";
    /**
     * HERTZ[i] is the tone of SYMBOLS.charAt(i), so both must keep the same length and order.
     */
    private static final double[] HERTZ = { 18079, 18182, 18286, 18391, 18497, 18605, 18713, 18824,
            18935, 19048, 19125, 19312, 19406, 19500, 19593, 19781, 17917, 17978, 19875, 19968 };
    /**
     * 2600 samples at 44100 Hz make each symbol about 59 ms long.
     */
    private static final int SYMBOL_SAMPLES = 2600;

    private final AppTagControlConnection connection = new AppTagControlConnection();
    /**
     * Callbacks arrive on another thread while the test thread sleeps in await, so the list must
     * be thread-safe.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    static void play(String symbols) {
        // A character not in SYMBOLS, such as ' ', gets index -1, skips the inner loop and stays
        // zero, so "*F# " ends in 2600 samples of silence; 8192 is a quarter of 16-bit full scale.
        short[] pcm = new short[symbols.length() * SYMBOL_SAMPLES];
        for (int s = 0; s < symbols.length(); s++) {
            int index = SYMBOLS.indexOf(symbols.charAt(s));
            for (int i = 0; index >= 0 && i < SYMBOL_SAMPLES; i++)
                pcm[s * SYMBOL_SAMPLES + i] = (short) (8192
                        * Math.sin(2 * Math.PI * HERTZ[index] * i / PcmSource.SAMPLE_RATE));
        }
        ShadowAudioRecord.setSource(new PcmSource(pcm));
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 polls 50 ms apart, about 15 s; the final check is returned for the caller to
        // assert.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        return condition.getAsBoolean();
    }

    /**
     * Stops the shared core, whose recording thread outlives the test.
     */
    static void closeCore() throws InterruptedException {
        // Silence first, then close again every 50 ms while shouldRecord stays true, for at most
        // about 15 s.
        play("");
        AppTagCore core = AppTagCore.getInstance();
        for (int i = 0; i < 300 && core.shouldRecord; i++) {
            core.close();
            Thread.sleep(50);
        }
    }

    private void awaitEvents(String... expected) throws InterruptedException {
        await(() -> events.size() >= expected.length);
        // Only the first expected.length events are compared, so later ones are ignored; after a
        // timeout the shorter list fails the assertion and shows what did arrive.
        assertEquals(Arrays.asList(expected),
                events.subList(0, Math.min(events.size(), expected.length)));
    }

    private void button(String name, boolean pressed, boolean state) {
        // Checks the getter inside the callback too: a mismatch turns "red true" into "red true,
        // but the getter says false", which fails the comparison.
        events.add(name + " " + pressed + (state == pressed ? "" : ", but the getter says " + state));
    }

    @Before
    public void listen() {
        connection.setListener(new AppTagControlListener() {
            public void triggerStateChangedTo(boolean pressed, boolean outdoor) {
                button("trigger", pressed, connection.isTriggerButtonPressed());
                events.add("outdoor " + outdoor);
            }
            public void reloadStateChangedTo(boolean pressed) {
                button("reload", pressed, connection.isReloadButtonPressed());
            }
            public void redButtonStateChangedTo(boolean pressed) {
                button("red", pressed, connection.isRedButtonPressed());
            }
            public void greenButtonStateChangedTo(boolean pressed) {
                button("green", pressed, connection.isGreenButtonPressed());
            }
            public void blueButtonStateChangedTo(boolean pressed) {
                button("blue", pressed, connection.isBlueButtonPressed());
            }
            public void yellowButtonStateChangedTo(boolean pressed) {
                button("yellow", pressed, connection.isYellowButtonPressed());
            }
            public void hitByAction(int playerId) {
                events.add("hit " + Integer.toHexString(playerId));
            }
            public void appTagControlError() {
                events.add("error");
            }
            public void setPlayerId(int playerId) {
                events.add("player " + Integer.toHexString(playerId));
            }
        });
    }

    @After
    public void close() throws InterruptedException {
        closeCore();
    }

    @Test
    public void startWakesTheCoreAndStopClosesIt() throws Exception {
        play("");
        connection.start();
        assertTrue(await(connection::isStarted));
        connection.stop();
        assertTrue(await(() -> !connection.isStarted()));
    }

    @Test
    public void buttonsArePressedByTheirCodeAndReleasedByTheNextWordOrSilence() throws Exception {
        // Expects F, E, D, C and B to press green, yellow, red, blue and reload, each released by
        // the next word or the silence.
        play("*F# *E# *D# *C# *B#");
        connection.start();
        awaitEvents("green true", "green false", "yellow true", "yellow false", "red true",
                "red false", "blue true", "blue false", "reload true", "reload false");
    }

    @Test
    public void triggerCarriesOutdoorAndSilenceReleasesIt() throws Exception {
        // G presses the trigger with outdoor true and H with outdoor false; each release reports
        // outdoor false.
        play("*G# *H#");
        connection.start();
        awaitEvents("trigger true", "outdoor true", "trigger false", "outdoor false",
                "trigger true", "outdoor false", "trigger false", "outdoor false");
    }

    @Test
    public void wordAbove16IsAHit() throws Exception {
        // The hex digits between * and # make 0x1A2, which toHexString logs as 1a2.
        play("*1A2#");
        connection.start();
        awaitEvents("hit 1a2");
    }

    @Test
    public void symbolsBeforeAStarRunThenCode0SetThePlayerId() throws Exception {
        play("*F#1A2*0#");
        connection.start();
        awaitEvents("green true", "green false", "player 1a2");
    }

    @Test
    public void failedReadsReachTheListenerAsAnError() throws Exception {
        // Every read fails, so one error is expected, after which the connection stops on its own.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        connection.start();
        awaitEvents("error");
        assertTrue(await(() -> !connection.isStarted()));
    }

    @Test
    public void repeatsCollapseAndControlCodesOrBadWordsPressNothing() throws Exception {
        // 0x10 is control code 16 and 0x11 the first hit; G and H only mean the trigger alone
        play("*GH# *5# *10# *# *11#");
        connection.start();
        awaitEvents("hit 11");
    }

    @Test
    public void playerIdOutside0x11To0x10000IsIgnored() throws Exception {
        // Player id 5 is below 0x11, so no player event comes between the green release and the
        // hit.
        play("*F#5*0# *11#");
        connection.start();
        awaitEvents("green true", "green false", "hit 11");
    }
}

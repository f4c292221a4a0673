/*
 * Turns the tone frequencies reported by the shared AppTagCore into controller events for one
 * AppTagControlListener. start registers a SignalUpdateListener on the core and queues recording.
 * Each frequency is snapped to the nearest symbol, and symbols collect in currentWord until a '#'
 * frame or a silent chunk hands the text to processReceivedWord. That method run-length decodes
 * the frames between '*' and '#' into a hex string and reports trigger, colour-button, reload,
 * player-ID or hit events. Button flags change only through setters that notify the listener on a
 * real change. A core error calls stop after 200 ms and then notifies the listener.
 */
package co.elteria.core;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public class AppTagControlConnection {
    private LoopingThread workingThread = null;
    /**
     * Static, so every connection shares it; start sets it and the core's onError callback sets it
     * back to null.
     */
    private static AppTagCore core = null;

    private double minFrequency = 17917;
    private double maxFrequency = 20000;

    /**
     * Symbols received since the last '*' or the last decode; onDataRecieved appends and trims it,
     * while '*' frames and processReceivedWord empty it.
     */
    private String currentWord = "";
    /**
     * Symbol of the previous frame, so only the first '*' of a repeated run saves previousWord.
     */
    char previousSymbol;
    /**
     * Frequency in Hz to symbol; mapSignalToChar picks the key nearest to a measured value, so
     * measurements need not match exactly.
     */
    private HashMap<Double, Character> signalToChar = new HashMap<Double, Character>();
    private AppTagControlListener listener;

    /**
     * Last state reported to the listener for each button; the setters compare against these, so
     * the listener hears each press and each release once.
     */
    private boolean triggerButtonPressed;
    private boolean reloadButtonPressed;
    private boolean greenButtonPressed;
    private boolean yellowButtonPressed;
    private boolean redButtonPressed;
    private boolean blueButtonPressed;

    private static boolean isSomeConnectionStarted = false;

    /**
     * Guards onError so one delayed stop-and-report thread runs at a time; that thread clears the
     * flag when it finishes.
     */
    boolean onErrorThreadLaunched = false;

    /**
     * Last control code (0..16) applied, so a repeated code skips the release step before being
     * applied again.
     */
    int previousValue = 0;

    static int _delay = 0;
    public AppTagControlConnection(){
        // init signalToChar map
        signalToChar.put(18079.0, '0');
        signalToChar.put(18182.0,  '1');
        signalToChar.put(18286.0,  '2');
        signalToChar.put(18391.0,  '3');
        signalToChar.put(18497.0,  '4');
        signalToChar.put(18605.0,  '5');
        signalToChar.put(18713.0,  '6');
        signalToChar.put(18824.0,  '7');
        signalToChar.put(18935.0,  '8');
        signalToChar.put(19048.0,  '9');

        // Letters A to F complete the digits needed to parse decoded words as base-16 numbers.
        signalToChar.put(19125.0,  'A');
        signalToChar.put(19312.0,  'B');
        signalToChar.put(19406.0,  'C');
        signalToChar.put(19500.0,  'D');
        signalToChar.put(19593.0,  'E');
        signalToChar.put(19781.0,  'F');

        // we use this position for special buttons
        signalToChar.put(17917.0,  'G');
        signalToChar.put(17978.0,  'H');

        // '*' opens and '#' closes a word in the symbol stream.
        signalToChar.put(19875.0,  '*');
        signalToChar.put(19968.0,  '#');
    }

    /**
     * Reads the core's recording flag, which becomes true only once the recording thread has
     * handled CMD_START, not when start returns.
     */
    public boolean isStarted(){
        return AppTagCore.getInstance().shouldRecord;
    }
    /**
     * Negative input is the core's no-tone marker and maps to '_'. Otherwise the key with the
     * smallest absolute difference wins: for 18100, 18079 is 21 away and 18182 is 82 away, giving
     * '0'. Ties keep the key met first in HashMap order, and 'X' comes back only when every key is
     * at least 20000 away.
     */
    private char mapSignalToChar(double signal) {
        if (signal < 0) {
            return '_';
        }
        double distance = 20000;
        char result = 'X';
        Set<Double> keys = signalToChar.keySet();
        for (double value: keys) {
            double currentDistance = Math.abs(value - signal);
            if (currentDistance < distance) {
                distance = currentDistance;
                result = signalToChar.get(value);
            }
        }
        return result;
    }

    /**
     * Delegates to processLongWord; callers parse its result as hex.
     */
    private String processWord(String s)
    {
        return processLongWord(s);
    }

    /**
     * Decodes the frames between the last '*' and the last '#' (or the end) by run length. '_'
     * frames extend the current run and count as gaps, and a run is flushed when a different
     * symbol arrives or the final frame is reached. Returns empty when the last '*' comes after
     * the last '#'.
     */
    private String processLongWord(String s)
    {
        String _result = "";
        int spacesCount = 0;

        int startAt = 0;
        int endAt = s.length();

        char symbol = 0;

        // Both checks keep the last match, so earlier '*' and '#' symbols are ignored.
        for (int i = 0; i < s.length(); i++)
        {
            symbol = s.charAt(i);
            if (symbol == '*')
                startAt = i + 1;

            if (symbol == '#')
            {
                endAt = i;
            }
        }

        if (startAt > endAt)
            return "";

        // runSymbol starts as '_', so frames before the first real symbol, gaps included, raise
        // counter without emitting anything, and that count carries into the first run.
        char runSymbol = '_';
        boolean isGap = false;
        int counter = 1;
        for (int i = startAt; i < endAt; i++)
        {
            char ch = s.charAt(i);
            isGap = false;
            if (ch == '_')
            {
                ch = runSymbol;
                isGap = true;
                spacesCount++;
            }
            // The final frame adds 2 when it continues the run, so a run that ends the word is
            // flushed here with that bonus; a different symbol arriving only at the final frame
            // flushes the run before it and is not emitted itself.
            if (i == endAt - 1)
            {
                if (ch == runSymbol)
                    counter += 2;
            }
            if (ch == runSymbol && i != endAt - 1)
            {
                counter++;
            }
            else
            {
                if (runSymbol != '_')
                {
                    // Runs that held a gap, or exactly 3 frames, are raised to 4 so they yield one
                    // copy; "*AAAB#" ends the A run at counter 3, raised to 4, and (4+1)/4.5 gives
                    // one "A".
                    if (spacesCount >= 1 && counter < 4) counter = 4;
                    if (counter == 3) counter = 4;
                    // Emits floor((counter+1)/4.5) copies, as the int cast truncates.
                    // For "*AAAA#" the counter ends at 5, and 6/4.5 = 1.33 gives one
                    // "A". A lone frame (counter 1) emits nothing, and 8 frames emit two copies.
                    for (int j = 0; j < (int) ((counter + 1) / 4.5); j++)
                        _result += runSymbol;
                    // A flush on a gap frame can only happen at the final frame; the gap count is
                    // kept in that case.
                    if (!isGap) spacesCount = 0;
                    counter = 1;
                }
            }

            if (ch != '_')
            {
                runSymbol = ch;
            }

        }

        return _result;
    }

    String myWord;
    String previousWord;
    /**
     * Consumes currentWord. myWord and previousWord are fields, so a word begun in an earlier
     * callback continues here. Each '*' restarts the word, and each '#' ends and decodes it.
     */
    private void processReceivedWord() {

        // Taking and clearing currentWord first means symbols that arrive later start a fresh
        // buffer even when decoding returns early.
        String word = currentWord;
        currentWord = "";

        // keeps the last decoded value when decoding fails
        String hex = null;

        // Consumes one character per pass by dropping the head, so each return below discards the
        // rest of this batch.
        for (; !TextUtils.isEmpty(word); word = word.substring(1)) {
            char c = word.charAt(0);
            if (c == '*') {
                myWord = "";
            } else if (c == '#') {
                myWord += '#';
                // A '#' with nothing before it, such as a repeated '#' frame after a word was
                // already decoded, ends processing.
                if (myWord.charAt(0) == '#') {
                    return;
                }
                try {
                    // myWord never holds '*', so processLongWord decodes from its start up to the
                    // last '#'.
                    hex = processWord(myWord);
                } catch (Exception ex) {
                }
                myWord = "";
                int value= 0;


                try{
                    // 'G' and 'H' press the trigger with outdoor set to true or false; while the
                    // trigger is already pressed the setter ignores the call, so the flag is not
                    // reported again.
                    if (hex.equals("G")) {
                        setTriggerPressed(true, true);
                        return;
                    }

                    if (hex.equals("H")) {
                        setTriggerPressed(true, false);
                        return;
                    }

                    // An empty decode, for example from runs too short to emit a symbol, throws
                    // here and releases all buttons.
                    value = Integer.parseInt(hex, 16);
                } catch (NumberFormatException ex) {
                    unpressAllButtons();
                    return;
                }

                if (value < 0 || value > 0xFFFF) {
                    unpressAllButtons();
                    return;
                }


                // Codes 0..16 are control codes and larger ones are hits; "1A" parses to 26 and
                // becomes hitByAction(26).
                if (value <= 16){

                    // A change of code releases whatever was held before the new code is applied.
                    if (value != previousValue){
                        unpressAllButtons();
                    }

                    switch (value) {
                        // Code 0 assigns the player ID, read from previousWord (the word captured
                        // just before the latest '*' run). Only 0x11..0x10000 is accepted. A
                        // non-hex ID returns without updating previousValue.
                        case 0:
                        {
                            try
                            {
                                // parse and get player ID
                                String playerIdHex = "";

                                try {
                                    playerIdHex = processWord(previousWord);
                                }catch (ArrayIndexOutOfBoundsException ex)
                                {
                                    playerIdHex = "";
                                }

                                int playerId = Integer.parseInt(playerIdHex, 16);

                                if (playerId < 0x11 || playerId > 0x10000)
                                    break;

                                //Set player ID here
                                setPlayerId(playerId);
                            }
                            catch (NumberFormatException ex)
                            {
                                return;
                            }
                            break;
                        }
                        // Codes 11..15 each press one button; 16 and 1..10 reach the default and
                        // release everything.
                        case 15:
                            setGreenPressed(true);
                            break;
                        case 14:
                            setYellowPressed(true);
                            break;
                        case 13:
                            setRedPressed(true);
                            break;
                        case 12:
                            setBluePressed(true);
                            break;
                        case 11:
                            setReloadPressed(true);
                            break;
                        default:
                            unpressAllButtons();
                            break;
                    }
                    // Stored before returning, and any text after this '#' in the batch is
                    // dropped.
                    previousValue = value;
                    return;
                }
                else {
                    // Every value reaching here lies in 0x11..0xFFFF and is reported as a hit; the
                    // loop then goes on, so one batch can report several hits.
                    if (value >= 0x11) {
                        setHitByPlayer(value);
                    }
                }

                continue;
            } else {
                // Symbols other than '*' and '#' build the word, '_' gaps included, for the
                // run-length decoder.
                myWord += c;
            }

        }
    }

    /**
     * Hit and player-ID events are dropped while no listener is set.
     */
    private void setHitByPlayer(int player) {
        if (listener != null) {
            listener.hitByAction(player);
        }
    }

    private void setPlayerId(int id) {
        if (listener != null) {
            listener.setPlayerId(id);
        }
    }

    public boolean isTriggerButtonPressed() {
        return triggerButtonPressed;
    }

    public boolean isReloadButtonPressed() {
        return reloadButtonPressed;
    }

    public boolean isGreenButtonPressed() {
        return greenButtonPressed;
    }

    public boolean isYellowButtonPressed() {
        return yellowButtonPressed;
    }

    public boolean isRedButtonPressed() {
        return redButtonPressed;
    }

    public boolean isBlueButtonPressed() {
        return blueButtonPressed;
    }

    /**
     * Each setter returns early when the state is unchanged, so the listener only sees
     * transitions.
     */
    private void setGreenPressed(boolean pressed) {
        if (pressed == greenButtonPressed) {
            return;
        }
        greenButtonPressed = pressed;

        if (listener != null) {
            listener.greenButtonStateChangedTo(pressed);
        }
    }

    private void setYellowPressed(boolean pressed) {
        if (pressed == yellowButtonPressed) {
            return;
        }
        yellowButtonPressed = pressed;

        if (listener != null) {
            listener.yellowButtonStateChangedTo(pressed);
        }
    }

    private void setRedPressed(boolean pressed) {
        if (pressed == redButtonPressed) {
            return;
        }
        redButtonPressed = pressed;

        if (listener != null) {
            listener.redButtonStateChangedTo(pressed);
        }
    }

    private void setBluePressed(boolean pressed) {
        if (pressed == blueButtonPressed) {
            return;
        }
        blueButtonPressed = pressed;

        if (listener != null) {
            listener.blueButtonStateChangedTo(pressed);
        }
    }

    private void setReloadPressed(boolean pressed) {
        if (pressed == reloadButtonPressed) {
            return;
        }
        reloadButtonPressed = pressed;

        if (listener != null) {
            listener.reloadStateChangedTo(pressed);
        }
    }

    /**
     * outdoor is passed along with a transition only; it is not stored.
     */
    private void setTriggerPressed(boolean pressed, boolean outdoor) {
        if (pressed == triggerButtonPressed) {
            return;
        }
        triggerButtonPressed = pressed;

        if (listener != null) {
            listener.triggerStateChangedTo(pressed, outdoor);
        }
    }

    /**
     * Callbacks read this field when each event occurs, so it can be set before or after start.
     */
    public void setListener(AppTagControlListener listener) {
        this.listener = listener;
    }

    /**
     * Reports a release only for the buttons that are currently pressed, trigger first.
     */
    private void unpressAllButtons() {
        setTriggerPressed(false, false);
        setReloadPressed(false);
        setRedPressed(false);
        setBluePressed(false);
        setGreenPressed(false);
        setYellowPressed(false);
    }

    /**
     * Shared by all connections; onError increments it and every received chunk resets it to 0.
     */
    static int errorCount = 0;

    /**
     * Locks on the class so that start and stop of any instance don't interleave. Replaces any
     * earlier listener on the singleton core, then wakeup queues CMD_START unless recording
     * already runs. The data callbacks run on the core's processing thread and onError on its
     * recording thread.
     */
    public void start() throws ConnectionStartedException {

        Log.d("core", "synchronized");
        synchronized (getClass()) {
            Log.d("core", "getInstance");
            core = AppTagCore.getInstance();

            Log.d("core", "setSignalUpdateListener");

            workingThread = new LoopingThread();

            core.setSignalUpdateListener(new SignalUpdateListener() {

                @Override
                public void onVoidRecieved() {

                    errorCount = 0;

                    if (!TextUtils.isEmpty(currentWord)) {
                        unpressAllButtons();
                        processReceivedWord();
                    } else {
                        unpressAllButtons();
                    }
                }

                @Override
                public void onDataRecieved(double[] data) {
                    // Each value is one analysed frame, and the whole array comes from one read.
                    errorCount = 0;
                    for (double f:data){
                        final char symbol = mapSignalToChar(f);

                        // On the first '*' of a run, the word so far is saved as previousWord, and
                        // control code 0 later reads the player ID from it.
                        if (symbol == '*' && previousSymbol != '*')
                        {
                            previousWord = currentWord;
                        }

                        // Every '*' frame releases the buttons and restarts the word, so a run of
                        // '*' leaves a single '*'.
                        if (symbol == '*')
                        {
                            unpressAllButtons();
                            currentWord = "";
                        }

                        // Past 40 characters, only the part after the last '*' is kept,
                        // or the word is cleared when there is none.
                        if (currentWord.length() > 40)
                        {
                            int wordStart = -1;
                            unpressAllButtons();
                            for (int i = 0; i < currentWord.length(); i++)
                            {
                                char ch = currentWord.charAt(i);
                                if (ch == '*') wordStart = i + 1;
                            }

                            if (wordStart > 0)
                                currentWord = currentWord.substring(wordStart);
                            else currentWord = "";
                        }

                        currentWord += symbol;

                        // Each '#' frame decodes at once, so a word is handled when it closes
                        // rather than at the next silent chunk.
                        if (symbol == '#')
                        {
                            processReceivedWord();
                        }

                        previousSymbol = symbol;
                    }
                }

                @Override
                public void onError() {
                    core = null;

                    if(!onErrorThreadLaunched)
                    {
                        onErrorThreadLaunched = true;
                        errorCount++;
                        // stop runs on a separate thread: close waits for command to return to 0,
                        // which only a recording thread does, and the replacement recording thread
                        // starts only after onError returns.
                        Thread onErrorThread = new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        stop();
                                        if(listener != null)
                                        {
                                            listener.appTagControlError();
                                        }
                                        onErrorThreadLaunched = false;
                                    }
                                }
                        );

                        onErrorThread.start();
                    }
                }
            });
            // Only queues CMD_START; shouldRecord changes later, when the recording thread picks
            // up the command.
            core.wakeup();
        }
    }

    /**
     * Queues CMD_STOP through close only while recording; the recorder itself is stopped later on
     * the recording thread, and exceptions are printed, not thrown.
     */
    public void stop() {
        Log.w("core", "sync");
        synchronized (getClass()) {
            Log.w("core", "stop");
            isSomeConnectionStarted = false;
            try {
                AppTagCore.getInstance().close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

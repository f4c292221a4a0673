/*
 * Runs a thread that is started inside the constructor, so handler is final and usable once
 * construction returns; calling start() again would throw IllegalThreadStateException.
 */
package co.elteria.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Starts its own Looper as soon as it is built. Runnables posted to getHandler() run in order on
 * this thread.
 */
public class LoopingThread extends HandlerThread {

    private final Handler handler;

    public LoopingThread() {
        super("LoopingThread");
        start();
        // getLooper blocks until the looper is ready, so no post is lost
        handler = new Handler(getLooper());
    }

    public Handler getHandler() {
        return handler;
    }
}

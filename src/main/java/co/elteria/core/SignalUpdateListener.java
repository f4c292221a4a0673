package co.elteria.core;

import java.util.EventListener;

/**
 * Extends the method-less EventListener marker, so implementers must supply all three signal
 * callbacks.
 */
public interface SignalUpdateListener extends EventListener{
    /**
     * handle each new package of signal data recieved
     * @param data yields a double array containinig new signal data from the source
     */
    public void onDataRecieved(double[] data);
    /**
     * handle each new void received
     */
    void onVoidRecieved();
    /**
     * implement error handling
     */
    void onError();
}

/*
 * Callbacks that AppTagControlConnection sends: button and trigger transitions, decoded hit and
 * player-ID codes, and a notice after the core has failed.
 */
package co.elteria.core;

import java.util.EventListener;

public interface AppTagControlListener extends EventListener {
    void triggerStateChangedTo(boolean pressed, boolean outdoor);
    void reloadStateChangedTo(boolean pressed);
    void redButtonStateChangedTo(boolean pressed);
    void greenButtonStateChangedTo(boolean pressed);
    void blueButtonStateChangedTo(boolean pressed);
    void yellowButtonStateChangedTo(boolean pressed);
    void hitByAction(int playerId);
    void appTagControlError();
    void setPlayerId(int playerId);
}

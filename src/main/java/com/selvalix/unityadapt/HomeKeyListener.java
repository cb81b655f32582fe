/*
 * Two callbacks, one for each kind of press, with no arguments and no result.
 */
package com.selvalix.unityadapt;

/**
 * Called by HomeKeyEventBroadCastReceiver: a home key press, or the recent-apps (long home) key.
 */
public interface HomeKeyListener {
    void onHomeKeyDown();
    void onLongHomeKeyDown();
}

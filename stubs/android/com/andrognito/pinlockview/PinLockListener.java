/*
 * Stand-in for the pinlockview library (no registry serves it): the listener PinLockView calls.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {

    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}

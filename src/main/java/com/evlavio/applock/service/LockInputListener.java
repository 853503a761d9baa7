package com.evlavio.applock.service;

/**
 * Receives the taps of the PIN keypad (NumberPadAdapter).
 */
public interface LockInputListener {

    /**
     * @param number position of the tapped cell: 0-8 are "1"-"9", 10 is "0" and 11 is delete
     *               (see KeypadItem.buildKeypad)
     */
    void onDigitPressed(int number);
}

package com.evlavio.applock.mode;

/**
 * An app the user trusts; MyApplication keeps the list of them.
 */
public class LockedApp {
}

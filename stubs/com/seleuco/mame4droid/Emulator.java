package com.seleuco.mame4droid;

/**
 * Stand-in for the Emulator class of MAME4droid, the arcade emulator program, which no registry
 * here serves: it tells whether a MAME4droid screen is up.
 */
public class Emulator {
    private static volatile boolean inMAME;

    static void setInMAME(boolean in) {
        inMAME = in;
    }

    public static boolean isInMAME() {
        return inMAME;
    }
}

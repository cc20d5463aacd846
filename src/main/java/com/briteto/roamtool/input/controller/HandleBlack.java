package com.briteto.roamtool.input.controller;

/**
 * A name keyword of input devices that are never taken for game controllers.
 */
public class HandleBlack {
    private String key_word;

    public String getKey_word() {
        return key_word;
    }
}

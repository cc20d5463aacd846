package com.briteto.roamtool.ui;

/**
 * The keyboard-mouse layout editor: the gamepad editor, whose new layouts are keyboard-mouse
 * ones. It answers with the same RESULT_CODE.
 */
public class CustomKeyMouseLayoutActivity extends CustomGamePadLayoutActivity {

    @Override
    protected boolean isGamePadLayout() {
        return false;
    }
}

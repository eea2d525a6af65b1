package com.cylenex.syncapp;

import android.widget.EditText;

/**
 * Receives the text field of the pattern dialog when the user taps OK.
 */
abstract class PatternInput {
    abstract void onPatternEntered(EditText editText);
}

/*
 * Receives the passcode typed into the prompt, or null when the prompt was cancelled or left
 * blank.
 */
package com.cylenex.syncapp;

interface PasscodeCallback {
    void onPasscodeEntered(String passcode);
}

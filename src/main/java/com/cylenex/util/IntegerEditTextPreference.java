/*
 * Stores an edit-text preference's text as an int. Saving parses the text with Integer.valueOf and
 * persists the number. Reading turns the stored int back into text, and gives "-1" when nothing is
 * stored.
 */
package com.cylenex.util;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntegerEditTextPreference extends EditTextPreference {

    public IntegerEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // Empty, non-numeric or out-of-int-range text is not stored.
        try {
            return persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

}

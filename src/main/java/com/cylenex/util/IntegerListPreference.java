/*
 * Keeps a list preference's selected value as a long in storage and converts it to and from text
 * for the list. Reading gives "-1" when nothing is stored. The summary is held in its own field
 * instead of the parent's. notifyChanged runs only when that text actually changes.
 */
package com.cylenex.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntegerListPreference extends ListPreference {

    private CharSequence summary;

    public IntegerListPreference(Context context) {
        super(context);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedLong(-1));
    }

    @Override
    protected boolean persistString(String value) {
        return persistLong(Long.valueOf(value));
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Setting null over null, or a value equal to the current one, leaves the field alone and
        // skips the refresh.
        if ((summary == null && this.summary != null) || (summary != null && !summary.equals(this.summary))) {
            this.summary = summary;
            notifyChanged();
        }
    }

    @Override
    public void setSummary(int summaryResId) {
        setSummary(getContext().getString(summaryResId));
    }

    @Override
    public CharSequence getSummary() {
        return summary;
    }

}

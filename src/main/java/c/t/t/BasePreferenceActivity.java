package c.t.t;

import android.preference.PreferenceActivity;

/**
 * Base of the app's settings screens.
 */
public class BasePreferenceActivity extends PreferenceActivity {
}

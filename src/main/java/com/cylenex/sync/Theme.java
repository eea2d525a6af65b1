/*
 * Two UI themes; AppSettings.getUiTheme maps the stored preference to one.
 */
package com.cylenex.sync;

public enum Theme {
    DARK_THEME, LIGHT_THEME;
}

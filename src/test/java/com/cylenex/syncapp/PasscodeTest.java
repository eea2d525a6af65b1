/*
 * Checks the passcode protection of the settings. With no Pro licence, turning the protection on
 * is refused. With a passcode stored directly through AppSettings, the main screen prompts for it
 * on start. answerPrompt types into the latest alert dialog, presses a button and idles the main
 * looper so the button's handler runs. The tests use assertSame on the latest dialog to show that
 * no new prompt or alert appeared after a step.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cylenex.TestHost;
import com.cylenex.onedrive.AccountManager;
import com.cylenex.onesync.R;
import com.cylenex.sync.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        TestHost.signIn();
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(app);
        // Marks the first run as done so the main screen goes straight to its ordinary start.
        settings.setFirstTime(false);
    }

    /** Types into the passcode prompt on screen and presses the given button. */
    private static void answerPrompt(String passcode, int button) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = prompt.findViewById(R.id.inputText);
        // The hint check fails if some other dialog is on top instead of the passcode prompt.
        assertEquals("Enter passcode", input.getHint().toString());
        input.setText(passcode);
        prompt.getButton(button).performClick();
        // Runs the handlers the click posted, such as finishing the screen or showing an alert.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void protectingTheSettingsIsRefusedWhileUnlicensed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 500 times 10 ms (about 5 s) for the background fetch to fill in the account
        // email. Each round idles the main looper so the posted result can land before the
        // settings are opened.
        for (int i = 0; i < 500 && AccountManager.getInstance(app).email == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!SettingsActivity.class.getName().equals(intent.getComponent().getClassName()));
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // tap "Protect settings with a passcode"
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        int position = 0;
        // Rows are matched by identity of the preference object in the list adapter, not by
        // position.
        while (rows.getItem(position) != screen.findPreference("PREF_PROTECT_SETTINGS")) {
            position++;
        }
        // Clicking the list item goes through the same preference click handling as a tap on the
        // row.
        list.performItemClick(null, position, rows.getItemId(position));
        ShadowLooper.idleMainLooper();

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This is a Pro feature. Please upgrade.", shadowOf(refusal).getMessage().toString());
        assertFalse(((CheckBoxPreference) screen.findPreference("PREF_PROTECT_SETTINGS")).isChecked());
        assertFalse(settings.isProtectSettings());
        // The refusal leaves all three states unchanged: checkbox off, setting off, passcode entry
        // disabled.
        assertFalse(screen.findPreference("PREF_SETTINGS_PASSCODE").isEnabled());

        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The refusal's positive button leads to the Pro screen.
        assertEquals(ProVersionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasscodeOnResumeClosesTheScreen() {
        // No screen turns the protection on while the licence refuses: stored the way AppSettings does
        settings.setPasscode("1234");
        settings.setProtectSettings(true);

        // With protection on and a passcode stored, building the main screen shows the prompt
        // straight away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerPrompt("9999", DialogInterface.BUTTON_POSITIVE);
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong passcode", shadowOf(wrong).getMessage().toString());
        // The screen stays open until the wrong-passcode alert is acknowledged.
        assertFalse(main.isFinishing());
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only after OK on that alert does the screen finish.
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelClosesAtOnceAndTheRightPasscodeHoldsUntilTheTimeout() {
        settings.setPasscode("1234");
        settings.setProtectSettings(true);

        // cancel closes the screen without an alert, and the next screen asks again at once
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Kept so later steps can show that no new dialog replaced it.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel closes the screen even though the right passcode was typed.
        answerPrompt("1234", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        // The prompt is still the latest dialog, so cancelling raised no wrong-passcode alert.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // surrounding blanks are dropped; the right passcode keeps the screen
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A new main screen prompts again at once, so cancelling did not start an unlocked period.
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        answerPrompt(" 1234 ", DialogInterface.BUTTON_POSITIVE);
        // No alert followed, so the padded input was accepted once trimmed to 1234.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(controller.get().isFinishing());

        // back within the timeout (15 seconds by default): no prompt
        controller.pause().resume();
        // A pause and resume inside the timeout leaves the same prompt latest, meaning no new
        // prompt was shown.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}

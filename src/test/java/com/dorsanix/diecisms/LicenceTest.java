/*
 * Tests the first-run and licence dialogs of the main screen: the welcome and then the new-user
 * prompt, the trial starting at the first login, an ended trial refusing to send, the report and
 * rating menu intents, and the functionalities dialog's checkbox. Each later launch is a new
 * MainActivity on the same preferences, so a dialog shown once can be checked as not shown again.
 * installedDaysAgo prepares a start that is not the first, with a trial begun some days back.
 */
package com.dorsanix.diecisms;

import static com.dorsanix.diecisms.Screens.status;
import static com.dorsanix.diecisms.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.dorsanix.RulesTest;
import com.dorsanix.stubs.PortalServer;
import com.dorsanix.utils.DialogTags;
import com.dorsanix.utils.SettingsKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SettingsKeys.giveMeContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Idles the main looper and runs pending fragment transactions so that a dialog just shown can
     * be found by its tag; it returns null when no fragment has that tag, which is how tests check
     * that a dialog did not show.
     */
    static AlertDialog dialog(MainActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static MainActivity nextStart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Not the first start; the date the trial began, as the app stores it at the first login. */
    void installedDaysAgo(long days) {
        prefs.edit().putBoolean(SettingsKeys.FIRST_TIME_WELCOME, true)
                .putLong(SettingsKeys.FIRSTTIMEINSTALLDATE, System.currentTimeMillis() - days * DAY).commit();
    }

    @Test
    public void aFreshInstallWelcomesThenAsksForTheFirstLogin() throws Exception {
        MainActivity first = Screens.startApp().get();
        // The first start shows the welcome; the new-user prompt waits for the next start.
        assertNotNull(dialog(first, DialogTags.WELCOMEMESSAGE));
        MainActivity next = nextStart();
        assertNotNull(dialog(next, DialogTags.NEWUSER));
        assertNull(dialog(next, DialogTags.WELCOMEMESSAGE));
    }

    @Test
    public void theFirstLoginStartsTheTrialAndSendingIsAllowed() throws Exception {
        PortalServer.start();
        Screens.setCredentials("mario.rossi", "segreta");
        MainActivity main = Screens.startApp().get();
        waitFor(() -> status(main).startsWith("SIM:"));
        // The first successful login starts the trial: its dialog shows, and the start date is
        // stored both in the preferences and in the trial file.
        assertNotNull(dialog(main, DialogTags.TRIALSTART));
        assertTrue(prefs.contains(SettingsKeys.FIRSTTIMEINSTALLDATE) && RulesTest.trialFile().exists());
        MainActivity next = nextStart();
        assertNull(dialog(next, DialogTags.TRIALSTART));

        waitFor(() -> status(next).startsWith("SIM:"));
        // During the trial, sending reaches the captcha step.
        next.sender.send("3471234567", "nella prova");
        assertNotNull(Screens.captchaDialog());
    }

    @Test
    public void anEndedTrialRefusesSendingAndTellsOnce() throws Exception {
        installedDaysAgo(16);
        MainActivity main = Screens.startApp().get();
        assertNotNull(dialog(main, DialogTags.TRIALEND));
        MainActivity next = nextStart();
        // The end notice shows at only one start, but a send attempt brings it back.
        assertNull(dialog(next, DialogTags.TRIALEND));

        next.sender.send("3471234567", "dopo la prova");
        assertNotNull(dialog(next, DialogTags.TRIALEND));
    }

    @Test
    public void reportAndRatingStartTheirIntents() throws Exception {
        installedDaysAgo(1);
        MainActivity main = Screens.startApp().get();
        shadowOf(main).clickMenuItem(R.id.menu_report);
        dialog(main, DialogTags.SENDREPORT).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The report goes through a chooser whose wrapped EXTRA_INTENT is the ACTION_SEND intent
        // carrying the report text.
        Intent report = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("RESET"));

        shadowOf(main).clickMenuItem(R.id.menu_rating);
        dialog(main, DialogTags.RATING).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The rating button opens the market details page for the app's own package.
        assertEquals("market://details?id=com.dorsanix.diecisms", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void untickingShowNextTimeStopsTheFunctionalities() throws Exception {
        installedDaysAgo(1);
        // With this flag set, the start is expected to show the functionalities dialog.
        prefs.edit().putBoolean(SettingsKeys.TRIALDIALOGSTART, true).commit();
        MainActivity main = Screens.startApp().get();
        ((CheckBox) dialog(main, DialogTags.FUNCTIONALITIES).findViewById(android.R.id.checkbox)).setChecked(false);
        // Unticking the checkbox keeps the dialog from showing at the next start.
        assertNull(dialog(nextStart(), DialogTags.FUNCTIONALITIES));
    }
}

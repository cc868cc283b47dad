/*
 * Checks the app's rules under Robolectric: the extractors and parser that read the portal's HTML,
 * phone number washing and message encoding, the legacy check on the history log, and the trial
 * rules that set the user type. Setup gives the settings keys the application context. It also
 * deletes the trial file, which lives in storage outside the preferences and could otherwise carry
 * a start date from one test into the next.
 */
package com.dorsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorsanix.diecismscore.ParsedLogInResponse;
import com.dorsanix.diecismscore.ParsedPrepareResponse;
import com.dorsanix.diecismscore.ParsedSendResponse;
import com.dorsanix.diecismscore.ResponseParser;
import com.dorsanix.diecismscore.UtilsCore;
import com.dorsanix.utils.Cypher;
import com.dorsanix.utils.LegacyUserChecker;
import com.dorsanix.utils.SettingsKeys;
import com.dorsanix.utils.TrialManager;
import com.dorsanix.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * A hidden JSF view-state input; SMS_PAGE fills it with a different value for each form, so
     * each test can tell which form an extractor read.
     */
    static final String VIEW_STATE = "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"%s\" autocomplete=\"off\" />";
    /**
     * A minimal portal page: two SIMs in the list, the current SIM repeated in its own block, a
     * daily allowance of 7, and three forms (login page, prepare, confirm), each with its own view
     * state.
     */
    static final String SMS_PAGE = "<ul><li><div class=\"loginOverlayerNumero\">3401111111</div></li>"
            + "<li><div class=\"loginOverlayerNumero\">3402222222</div></li></ul>"
            + "<div class=\"currentSim\"><div class=\"loginOverlayerNumero\">3402222222</div></div>"
            + "<form action=\"https://www.vodafone.it/area-utente/fai-da-te/Common/PaginaUnicadiLogin.html\">" + String.format(VIEW_STATE, "swap1") + "</form>"
            + "<p>Oggi hai ancora a disposizione <b>7</b> SMS</p>"
            + "<form action=\"v001_sendSMSView.jsp\">" + String.format(VIEW_STATE, "prep1") + "</form>"
            + "<form action=\"v002_confirmSendSMSView.jsp\">" + String.format(VIEW_STATE, "send1") + "</form>";

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsKeys.giveMeContext(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        trialFile().delete();
    }

    /** The file TrialManager keeps the trial's start in, under the storage root it took at load. */
    public static File trialFile() throws Exception {
        Field sdCard = TrialManager.class.getDeclaredField("_sdCard");
        sdCard.setAccessible(true);
        return new File((File) sdCard.get(null), ".syscore/.nomediadata");
    }

    @Test
    public void extractorsReadThePortalPage() throws Exception {
        // The raw extractor returns every number on the page, the current-SIM block included,
        // hence three entries with the second SIM twice.
        assertEquals(Arrays.asList("3401111111", "3402222222", "3402222222"), UtilsCore.extractSimList(SMS_PAGE));
        assertEquals("3402222222", UtilsCore.extractCurrentSim(SMS_PAGE));
        assertEquals("7", UtilsCore.extractSmsLeft(SMS_PAGE));
        assertEquals("swap1", UtilsCore.extractViewStateForSwap(SMS_PAGE));
        assertEquals("prep1", UtilsCore.extractViewStateForPrepare(SMS_PAGE));
        assertEquals("send1", UtilsCore.extractViewStateForSend(SMS_PAGE));
        // With no form named, the view state returned is the confirm form's, the last one on the
        // page.
        assertEquals("send1", UtilsCore.extractViewState(SMS_PAGE));
        assertEquals("P3203483451377885656822", UtilsCore.extractPageLabel("<a href=\"/area-utente/appmanager/"
                + "fai-da-te/Privati?_nfpb=true&amp;_pageLabel=P3203483451377885656822\">Invia SMS</a>"));
    }

    @Test
    public void parserReadsLoginPrepareSendAndSwap() throws Exception {
        ParsedLogInResponse login = ResponseParser.parseLogInResponse(SMS_PAGE, "7");
        assertTrue(login.iAmLoggedIn);
        // Parsing the login keeps each SIM only once, dropping the repeat from the current-SIM
        // block.
        assertEquals(Arrays.asList("3401111111", "3402222222"), login.simList);
        assertEquals("3402222222", login.currentSim);
        assertFalse(ResponseParser.parseLogInResponse("<p>Accedi</p>", "0").iAmLoggedIn);
        assertTrue(ResponseParser.parseLogInResponse("MANUTENZIONE", "0").maintenance);

        assertTrue(ResponseParser.validateSwap(SMS_PAGE, "3402222222"));
        // The swap counts as failed when the page's current SIM, 3402222222, is not the requested
        // 3401111111.
        assertFalse(ResponseParser.parseSwapSimResponse(SMS_PAGE, "3401111111", "#").swapOk);

        ParsedPrepareResponse prepared = ResponseParser.parsePrepareResponse("Verifica il tuo SMS", true, new byte[]{1});
        assertTrue(prepared.messagePrepared && !prepared.error);
        assertTrue(ResponseParser.parsePrepareResponse(ResponseParser.LIMIT_REACHED, true, null).limitReached);
        assertTrue(ResponseParser.parsePrepareResponse(ResponseParser.MUST_LOGIN, true, null).mustLogIn);
        ParsedPrepareResponse notVodafone = ResponseParser.parsePrepareResponse("", false, null);
        assertFalse(notVodafone.isVodafone || notVodafone.error);

        assertTrue(ResponseParser.parseSendResponse(ResponseParser.SENT, null).sent);
        ParsedSendResponse wrong = ResponseParser.parseSendResponse(ResponseParser.WRONG_CODE, new byte[]{1});
        assertTrue(wrong.wrongCode && !wrong.sent && !wrong.error);
        // A page matching none of the known answers is an error.
        assertTrue(ResponseParser.parseSendResponse("<html/>", null).error);
    }

    @Test
    public void numbersAndMessagesAreWashedAndEncoded() {
        assertEquals("3471234567", Utils.washPhoneNumber("+39 (347) 123-4567"));
        // Spaces, brackets, dashes and a leading +39 or 0039 are stripped, leaving the ten-digit
        // mobile number.
        assertEquals("3471234567", Utils.washPhoneNumber("00393471234567"));
        // Validity is judged after washing: nine digits after the prefix pass, while a number
        // starting with 0, one of eleven digits, or an empty string fail.
        assertTrue(Utils.numberIsValid("+39 347 123 456"));
        assertFalse(Utils.numberIsValid("0612345678"));
        assertFalse(Utils.numberIsValid("34712345678"));
        assertFalse(Utils.numberIsValid(""));
        // Newlines become spaces and the accented letter becomes a run of digits; a 400-character
        // text comes back cut to 359.
        assertEquals("ci vediamo alle 8195168", Utils.encodeMessage("ci vediamo\nalle 8è"));
        assertEquals(359, Utils.encodeMessage(new String(new char[400]).replace('\0', 'a')).length());
        assertEquals("a b c", Utils.removeNewLines("a\r\nb\nc"));
        // Encoding changes the text and decoding restores it exactly.
        assertEquals("1765843200000", Cypher.decode(Cypher.encode("1765843200000")));
        assertFalse("1765843200000".equals(Cypher.encode("1765843200000")));
    }

    @Test
    public void legacyIsReadFromTheFirstHistoryEntry() {
        // With no history log the install is not legacy. With the first log the install counts as
        // legacy, though isLegacyUser stays false for the stored user. Swapping the two entries
        // makes it not legacy.
        assertFalse(LegacyUserChecker.isLegacy(RuntimeEnvironment.getApplication()));
        prefs.edit().putString(SettingsKeys.HISTORYLOG, "alice;7|bob;12").putString(SettingsKeys.USERNAME, "bob").commit();
        assertTrue(LegacyUserChecker.isLegacy(RuntimeEnvironment.getApplication()));
        assertFalse(LegacyUserChecker.isLegacyUser(RuntimeEnvironment.getApplication()));
        prefs.edit().putString(SettingsKeys.HISTORYLOG, "bob;12|alice;7").commit();
        assertFalse(LegacyUserChecker.isLegacy(RuntimeEnvironment.getApplication()));
        assertEquals(Utils.USER_NEW, userType());
    }

    @Test
    public void trialLastsFifteenDaysAndTheFileComesFirst() throws Exception {
        assertEquals(Utils.USER_NEW, userType());
        // Fourteen days after the stored start is still the trial; sixteen days is past the
        // fifteen-day limit and gives a new user again.
        prefs.edit().putLong(SettingsKeys.FIRSTTIMEINSTALLDATE, System.currentTimeMillis() - 14 * DAY).commit();
        assertEquals(Utils.USER_TRIAL, userType());
        prefs.edit().putLong(SettingsKeys.FIRSTTIMEINSTALLDATE, System.currentTimeMillis() - 16 * DAY).commit();
        assertEquals(Utils.USER_NEW, userType());

        TrialManager.persistInstallDate(new Date());
        assertTrue(trialFile().exists());
        // The file now holds today's date and outranks the sixteen-day-old preference, so the user
        // is back in the trial.
        assertEquals(Utils.USER_TRIAL, userType());
        TrialManager.persistInstallDate(new Date(System.currentTimeMillis() - 30 * DAY));
        // Writing an older date leaves the trial running, so the date already in the file still
        // counts.
        assertTrue(TrialManager.isTrialPeriod(RuntimeEnvironment.getApplication()));

        prefs.edit().putString(SettingsKeys.HISTORYLOG, "alice;7").commit();
        // A legacy history entry wins over a running trial.
        assertEquals(Utils.USER_LEGACY, userType());
    }

    static int userType() {
        Application app = RuntimeEnvironment.getApplication();
        return Utils.getUserTypeId(app.getPackageManager(), app, "test");
    }
}

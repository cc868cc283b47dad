/*
 * Drives the portal client's static calls against a local stub portal: login and its failures,
 * preparing a message and sending it with the captcha code, captcha renewal, SIM swaps, re-login
 * after the portal drops its sessions, and number checks. Each test starts a fresh portal and sets
 * credentials, then logs in before any call that needs a session. The stub's outbox and latest
 * code let a test check what reached it.
 */
package com.dorsanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorsanix.diecismscore.ParsedLogInResponse;
import com.dorsanix.diecismscore.ParsedPrepareResponse;
import com.dorsanix.diecismscore.ParsedSendResponse;
import com.dorsanix.diecismscore.ParsedSwapSimResponse;
import com.dorsanix.diecismscore.VodafoneSMSService;
import com.dorsanix.stubs.PortalServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalServiceTest {
    /**
     * The account's first SIM, which a fresh login reports as current; MARIO_SIM_2 is the second,
     * chosen by index 1 in swaps.
     */
    static final String MARIO_SIM = "3401234567";
    static final String MARIO_SIM_2 = "3459876543";
    private PortalServer portal;

    @Before
    public void setUp() throws Exception {
        portal = PortalServer.start();
        // Sets the credentials later calls log in with; tests that need a session still call
        // logInAndFetchResponse first.
        VodafoneSMSService.initHttpClient("mario.rossi", "segreta");
    }

    @Test
    public void logInReadsSimsAndSmsLeft() throws Exception {
        ParsedLogInResponse login = VodafoneSMSService.logInAndFetchResponse();
        assertTrue(login.iAmLoggedIn);
        assertEquals(Arrays.asList(MARIO_SIM, MARIO_SIM_2), login.simList);
        assertEquals(MARIO_SIM, login.currentSim);
        assertEquals("10", login.smsLeft);
    }

    @Test
    public void wrongPasswordAndMaintenanceAreTold() throws Exception {
        VodafoneSMSService.initHttpClient("mario.rossi", "sbagliata");
        ParsedLogInResponse login = VodafoneSMSService.logInAndFetchResponse();
        // A refused password is reported as neither logged in nor maintenance; setting the stub's
        // maintenance flag makes the next login report maintenance instead.
        assertFalse(login.iAmLoggedIn || login.maintenance);
        portal.maintenance = true;
        assertTrue(VodafoneSMSService.logInAndFetchResponse().maintenance);
    }

    @Test
    public void sendWithTheRightCodeLandsInTheOutbox() throws Exception {
        VodafoneSMSService.logInAndFetchResponse();
        ParsedPrepareResponse prepared = VodafoneSMSService.prepareSend("3471234567", "Ciao Mario");
        assertTrue(prepared.messagePrepared);
        // The captcha comes back as image bytes whose first four are the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(prepared.captcha, 4));

        ParsedSendResponse wrong = VodafoneSMSService.sendSMS("sbagliato");
        // A wrong code does not send and returns a fresh captcha, so the user can retry without
        // preparing again.
        assertTrue(wrong.wrongCode && wrong.captcha.length > 0);
        assertTrue(VodafoneSMSService.sendSMS(portal.latestCode()).sent);
        // The stub outbox records number, sender SIM and text separated by bars; one send lowers
        // the allowance from 10 to 9.
        assertEquals(Collections.singletonList("3471234567|" + MARIO_SIM + "|Ciao Mario"), portal.outboxLines());
        assertEquals("9", VodafoneSMSService.logInAndFetchResponse().smsLeft);
    }

    @Test
    public void prepareRefusesOtherNetworksAndASpentAllowance() throws Exception {
        VodafoneSMSService.initHttpClient("anna.verdi", "password1");
        VodafoneSMSService.logInAndFetchResponse();
        // A number on another network is refused at prepare time.
        assertFalse(VodafoneSMSService.prepareSend("3281234567", "ciao").isVodafone);
        for (int i = 0; i < 10; i++) {
            VodafoneSMSService.prepareSend("3471234567", "sms " + i);
            assertTrue(VodafoneSMSService.sendSMS(portal.latestCode()).sent);
        }
        // After ten sends the allowance is spent: prepare reports the limit and prepares nothing,
        // and login reads 0 left.
        ParsedPrepareResponse spent = VodafoneSMSService.prepareSend("3471234567", "ancora");
        assertTrue(spent.limitReached && !spent.messagePrepared);
        assertEquals("0", VodafoneSMSService.logInAndFetchResponse().smsLeft);
    }

    @Test
    public void newImageAndAudioStandForTheSameChallenge() throws Exception {
        VodafoneSMSService.logInAndFetchResponse();
        VodafoneSMSService.prepareSend("3471234567", "Ciao");
        String first = portal.latestCode();
        assertNotNull(VodafoneSMSService.getNewCaptchaImage());
        // A new image replaces the challenge code; the audio, a WAV file starting with RIFF,
        // belongs to the latest challenge, so only the newest code sends and the first is refused.
        assertNotEquals(first, portal.latestCode());
        byte[] audio = VodafoneSMSService.listenToCaptcha();
        assertEquals("RIFF", new String(audio, 0, 4, "US-ASCII"));
        assertFalse(VodafoneSMSService.sendSMS(first).sent);
        assertTrue(VodafoneSMSService.sendSMS(portal.latestCode()).sent);
    }

    @Test
    public void swapSimChangesTheSenderSim() throws Exception {
        VodafoneSMSService.logInAndFetchResponse();
        // Index 1 picks the second SIM of the list, and the swap response carries that SIM's
        // allowance.
        ParsedSwapSimResponse swap = VodafoneSMSService.swapSim(MARIO_SIM_2, 1);
        assertTrue(swap.swapOk);
        assertEquals("10", swap.smsLeft);
        VodafoneSMSService.prepareSend("3471234567", "dalla seconda");
        VodafoneSMSService.sendSMS(portal.latestCode());
        assertEquals(Collections.singletonList("3471234567|" + MARIO_SIM_2 + "|dalla seconda"), portal.outboxLines());
    }

    @Test
    public void reLogInRestoresTheSessionForSwapAndPrepare() throws Exception {
        VodafoneSMSService.logInAndFetchResponse();
        // Drops every session on the stub, as if the portal had logged the client out.
        portal.dropSessions();
        ParsedSwapSimResponse swap = VodafoneSMSService.reLogInAndSwapSim("mario.rossi", "segreta", MARIO_SIM_2, 1);
        assertTrue(swap.swapOk && swap.swapDone);
        ParsedSwapSimResponse same = VodafoneSMSService.reLogInAndSwapSim("mario.rossi", "segreta", MARIO_SIM, 0);
        // swapDone tells whether the SIM actually changed; it is false here because a fresh login
        // already reports MARIO_SIM as current.
        assertTrue(same.swapOk && !same.swapDone);

        portal.dropSessions();
        // Without a session, prepare answers mustLogIn instead of failing; reLogInAndPrepare logs
        // in, selects the given SIM and prepares in one call.
        assertTrue(VodafoneSMSService.prepareSend("3471234567", "ciao").mustLogIn);
        ParsedPrepareResponse prepared = VodafoneSMSService.reLogInAndPrepare("3471234567", "ciao", MARIO_SIM_2, 1);
        assertTrue(prepared.messagePrepared);
        VodafoneSMSService.sendSMS(portal.latestCode());
        assertEquals(Collections.singletonList("3471234567|" + MARIO_SIM_2 + "|ciao"), portal.outboxLines());
    }

    @Test
    public void verifyNumberAnswersTrueFalseOrMustLogin() throws Exception {
        VodafoneSMSService.logInAndFetchResponse();
        // The check answers with strings, not booleans, so the lost-session case can be told
        // apart.
        assertEquals("true", VodafoneSMSService.verifyNumber("3471234567"));
        assertEquals("false", VodafoneSMSService.verifyNumber("3281234567"));
        portal.dropSessions();
        assertEquals("must_login", VodafoneSMSService.verifyNumber("3471234567"));
    }
}

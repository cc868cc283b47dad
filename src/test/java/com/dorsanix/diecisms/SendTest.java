/*
 * Drives the app through Robolectric against the local portal server: setUp resets the portal,
 * stores the login, opens the main screen and waits for the login to finish. Each test then sends
 * a reply or a new message, solves the captcha with the code the portal last drew, and checks the
 * portal's outbox lines, which read recipient|sending SIM|text.
 */
package com.dorsanix.diecisms;

import static com.dorsanix.diecisms.Screens.captchaDialog;
import static com.dorsanix.diecisms.Screens.enterCode;
import static com.dorsanix.diecisms.Screens.status;
import static com.dorsanix.diecisms.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorsanix.stubs.PortalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private PortalServer portal;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // start() clears sessions, daily allowances, captchas and the outbox, so every test begins
        // with an empty outbox and a full allowance.
        portal = PortalServer.start();
        Screens.setCredentials("mario.rossi", "segreta");
        main = Screens.startApp().get();
        // The status line begins with "SIM:" only after the login has read the current SIM;
        // sending before then would find no session.
        waitFor(() -> status(main).startsWith("SIM:"));
    }

    /**
     * Thread "1" is the conversation whose replies go to 3471234567; the activity is returned so
     * callers can read its message list and its sender.
     */
    private ChatActivity replyToMario(String text) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.THREAD_ID, "1")).setup().get();
        ((EditText) chat.findViewById(R.id.edt_reply)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        return chat;
    }

    private void newMessage(String number, String text) {
        shadowOf(main).clickMenuItem(R.id.menu_new_message);
        AlertDialog compose = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) compose.findViewById(R.id.edt_number)).setText(number);
        ((EditText) compose.findViewById(R.id.edt_text)).setText(text);
        // Idling the main looper lets the app's check of the number run, so its toast can be read
        // right after.
        compose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aReplyWithTheRightCodeIsSentAndShown() throws Exception {
        ChatActivity chat = replyToMario("Arrivo!");
        AlertDialog captcha = captchaDialog();
        ImageView image = (ImageView) captcha.findViewById(R.id.img_captcha);
        Drawable first = image.getDrawable();
        enterCode(captcha, "sbagliato");
        // A wrong code makes the app load a fresh picture; the check is on object identity, so any
        // new Drawable counts, and the toast is read only once it has arrived.
        waitFor(() -> image.getDrawable() != first);
        assertEquals("Codice errato, riprova", ShadowToast.getTextOfLatestToast());

        // latestCode is the code of the newest image challenge, which is the picture the dialog
        // now shows.
        enterCode(captcha, portal.latestCode());
        waitFor(() -> !captcha.isShowing());
        assertEquals(Collections.singletonList("3471234567|3401234567|Arrivo!"), portal.outboxLines());
        ListView messages = Screens.list(chat, R.id.list_chat);
        // The last row is the reply just sent, and its footer names the SIM it went from.
        assertEquals("inviato con 10 SMS +\nsim: 3401234567",
                Screens.rowText(messages, messages.getAdapter().getCount() - 1, R.id.txt_chat_row_sent_with_diecisms));
    }

    @Test
    public void newImageReplacesThePictureAndListenPlaysTheAudio() throws Exception {
        ChatActivity chat = replyToMario("Ciao");
        AlertDialog captcha = captchaDialog();
        ImageView image = (ImageView) captcha.findViewById(R.id.img_captcha);
        Drawable first = image.getDrawable();
        captcha.findViewById(R.id.btn_captcha_new).performClick();
        waitFor(() -> image.getDrawable() != first);

        File audio = new File(chat.getCacheDir(), "captcha.wav");
        // The path is registered as 2000 ms of media so the shadow player can prepare and play the
        // file the app saves.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        captcha.findViewById(R.id.btn_captcha_listen).performClick();
        waitFor(() -> chat.sender.player != null);
        assertTrue(chat.sender.player.isPlaying());
        // The saved file must begin with the WAV header the portal's audio answer carries.
        assertEquals("RIFF", new String(Arrays.copyOf(Files.readAllBytes(audio.toPath()), 4), "US-ASCII"));
    }

    @Test
    public void anInvalidNumberIsRefused() throws Exception {
        newMessage("0612345", "ciao");
        assertEquals("Numero non valido", ShadowToast.getTextOfLatestToast());
        // A refused number must never reach the portal's send step.
        assertTrue(portal.outboxLines().isEmpty());
    }

    @Test
    public void switchingSimChangesTheSimShownAndTheSender() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_switch_sim);
        // Item 1 is the account's second SIM; its allowance is counted apart from the first, hence
        // 10.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> status(main).equals("SIM: 3459876543 – SMS rimasti oggi: 10"));

        // Spaces and the +39 prefix are given here, yet the outbox must hold the bare ten digits.
        newMessage("+39 347 123 4567", "dalla seconda SIM");
        enterCode(captchaDialog(), portal.latestCode());
        waitFor(() -> status(main).endsWith("oggi: 9"));
        assertEquals(Collections.singletonList("3471234567|3459876543|dalla seconda SIM"), portal.outboxLines());
    }
}

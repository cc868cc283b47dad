package com.dorsanix.diecisms;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanix.RulesTest;
import com.dorsanix.stubs.SmsStoreProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app's screens over the stand-ins, as a person would, and reads them. */
class Screens {

    /** A fresh install's start: no trial file, the stand-in SMS store. */
    static ActivityController<MainActivity> startApp() throws Exception {
        RulesTest.trialFile().delete();
        SmsStoreProvider.register();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // the list is cached for the life of the process, which a test is not
        app.get().showChatList(true);
        return app;
    }

    static void setCredentials(String username, String password) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.credentials_username_key), username)
                .putString(app.getString(R.string.credentials_password_key), password).commit();
    }

    /** Lets the main thread and the app's background tasks run until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_status)).getText().toString();
    }

    /** The text of a view in the row the list shows at position. */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The captcha dialog, once the portal has sent its picture. */
    static AlertDialog captchaDialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.img_captcha) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void enterCode(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.edt_captcha)).setText(code);
        dialog.findViewById(R.id.btn_captcha_send).performClick();
    }

    static ListView list(android.app.Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }
}

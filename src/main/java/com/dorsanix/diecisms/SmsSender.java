/*
 * Carries one SMS from a screen to the portal. send checks the input and stores _number and _text,
 * then PrepareTask asks the portal to prepare the message and returns a captcha. showCaptcha shows
 * that captcha, SendTask submits the typed code, and NewImageTask and ListenTask fetch a new image
 * or an audio version. Every portal call is a PortalTask, which runs call off the UI thread and
 * either toasts the exception or passes the result to done. After a send succeeds, the message is
 * stored in the app database, the locally kept SMS count drops by one and the owner's onSent
 * callback runs.
 */
package com.dorsanix.diecisms;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorsanix.chat.ChatListProvider;
import com.dorsanix.diecismscore.ParsedLogInResponse;
import com.dorsanix.diecismscore.ParsedPrepareResponse;
import com.dorsanix.diecismscore.ParsedSendResponse;
import com.dorsanix.diecismscore.VodafoneSMSService;
import com.dorsanix.logging.Logger;
import com.dorsanix.sql.DieciSmsDbOperations;
import com.dorsanix.utils.DialogTags;
import com.dorsanix.utils.SettingsKeys;
import com.dorsanix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sends one SMS from a screen: the checks, the prepare, the captcha dialog, the send, and the
 * sent message stored in the app's database.
 */
class SmsSender {

    private final Activity _activity;
    private final Runnable _onSent;
    /**
     * Set by send and read by PrepareTask and SendTask. A new send before the earlier one finishes
     * replaces both fields.
     */
    private String _number;
    private String _text;
    /**
     * Set by showCaptcha. SendTask dismisses it and NewImageTask updates its image, so both rely
     * on showCaptcha having run.
     */
    private AlertDialog _captchaDialog;
    private ImageView _captchaImage;
    /**
     * Kept between plays so the previous player can be released before a new one starts.
     */
    MediaPlayer player;

    SmsSender(Activity activity, Runnable onSent) {
        _activity = activity;
        _onSent = onSent;
    }

    void send(String number, String text) {
        // The checks run in order: number, then text, then user type, then login. Only the first
        // one that fails is reported, and nothing is sent.
        if (!Utils.numberIsValid(number)) {
            tell(_activity.getString(R.string.msg_invalid_number));
        } else if (text.trim().isEmpty()) {
            tell(_activity.getString(R.string.msg_empty_text));
        } else if (Utils.getUserTypeId(_activity.getPackageManager(), _activity, "SmsSender") == Utils.USER_NEW) {
            boolean trialStarted = PreferenceManager.getDefaultSharedPreferences(_activity).contains(SettingsKeys.FIRSTTIMEINSTALLDATE);
            // Same dialog choice MainActivity makes for a new-type user: TRIALEND if the trial
            // date is stored, otherwise NEWUSER.
            InfoDialog.show(_activity, trialStarted ? DialogTags.TRIALEND : DialogTags.NEWUSER);
        } else if (MainActivity.login == null) {
            tell(_activity.getString(R.string.msg_not_logged_in));
        } else {
            // Only the validated raw number is checked. The washed form is the one stored, sent
            // and saved.
            _number = Utils.washPhoneNumber(number);
            _text = text;
            new PrepareTask().execute();
        }
    }

    private void tell(String message) {
        Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
    }

    private void tellError(Exception e) {
        Logger.add("SmsSender: " + e);
        // The exception's message fills the error text's placeholder, after the exception is
        // logged.
        tell(_activity.getString(R.string.msg_error, String.valueOf(e.getMessage())));
    }

    /** One call to the portal off the UI thread; a failure is told to the user. */
    private abstract class PortalTask extends AsyncTask<Void, Void, Object> {
        /**
         * Runs on the background thread and must not touch views.
         */
        abstract Object call() throws Exception;

        /**
         * Runs on the UI thread, and only with a result that is not an exception.
         */
        abstract void done(Object result);

        @Override
        protected Object doInBackground(Void... none) {
            try {
                return call();
            } catch (Exception e) {
                // Returned, not thrown, so onPostExecute on the UI thread can tell the user.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                tellError((Exception) result);
            } else {
                done(result);
            }
        }
    }

    private class PrepareTask extends PortalTask {
        Object call() throws Exception {
            ParsedPrepareResponse response = VodafoneSMSService.prepareSend(_number, _text);
            // The session is gone, so the task logs in again on the current SIM and prepares
            // again. The SIM's position is its index in MainActivity.login.simList.
            if (response.mustLogIn) {
                ParsedLogInResponse login = MainActivity.login;
                response = VodafoneSMSService.reLogInAndPrepare(_number, _text, login.currentSim,
                        login.simList.indexOf(login.currentSim));
            }
            return response;
        }

        void done(Object result) {
            ParsedPrepareResponse response = (ParsedPrepareResponse) result;
            // Checked in order. A prepared message wins, then the daily limit, then a generic
            // error for a Vodafone number or a parser error, and otherwise the number is reported
            // as not Vodafone.
            if (response.messagePrepared) {
                showCaptcha(response.captcha);
            } else if (response.limitReached) {
                tell(_activity.getString(R.string.msg_limit_reached));
            } else if (response.isVodafone || response.error) {
                // Empty detail: there is no exception message to show here.
                tell(_activity.getString(R.string.msg_error, ""));
            } else {
                tell(_activity.getString(R.string.msg_not_vodafone));
            }
        }
    }

    private void showCaptcha(byte[] captcha) {
        View view = _activity.getLayoutInflater().inflate(R.layout.dialog_captcha, null);
        _captchaImage = (ImageView) view.findViewById(R.id.img_captcha);
        final EditText code = (EditText) view.findViewById(R.id.edt_captcha);
        // The captcha bytes are decoded into a bitmap for the image view.
        _captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(captcha, 0, captcha.length));
        view.findViewById(R.id.btn_captcha_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed code is trimmed, and the field is cleared at once, so a wrong code
                // must be typed anew for the new image.
                new SendTask(code.getText().toString().trim()).execute();
                code.setText("");
            }
        });
        view.findViewById(R.id.btn_captcha_new).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new NewImageTask().execute();
            }
        });
        view.findViewById(R.id.btn_captcha_listen).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ListenTask().execute();
            }
        });
        // The dialog stays open across send attempts. Cancel closes it, and so does SendTask on
        // any outcome other than a wrong code.
        _captchaDialog = new AlertDialog.Builder(_activity).setTitle(R.string.captcha_title).setView(view)
                .setNegativeButton(R.string.cancel, null).show();
    }

    private class SendTask extends PortalTask {
        private final String _code;

        SendTask(String code) {
            _code = code;
        }

        Object call() throws Exception {
            return VodafoneSMSService.sendSMS(_code);
        }

        void done(Object result) {
            ParsedSendResponse response = (ParsedSendResponse) result;
            // Wrong code: the portal's new captcha replaces the image and the dialog stays open
            // for another try.
            if (response.wrongCode) {
                tell(_activity.getString(R.string.msg_wrong_code));
                _captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(response.captcha, 0, response.captcha.length));
                return;
            }
            // Any outcome other than a wrong code closes the captcha dialog.
            _captchaDialog.dismiss();
            if (response.sent) {
                ParsedLogInResponse login = MainActivity.login;
                // Stores the thread id looked up for the number, the contact name, the number, the
                // SIM used, the text and the send time as a millisecond string.
                DieciSmsDbOperations.insertRecord(MainActivity.dbHelper, ChatListProvider.lookupThreadId(_number),
                        ChatListProvider.getNameFromNumber(_number), _number, login.currentSim, _text,
                        String.valueOf(System.currentTimeMillis()));
                // Forced reload so that the new message appears in the conversation lists.
                ChatListProvider.getChatList(true);
                try {
                    // Example: "10" becomes "9". A count that is not a number is left as it is and
                    // logged.
                    login.smsLeft = String.valueOf(Integer.parseInt(login.smsLeft) - 1);
                } catch (NumberFormatException e) {
                    Logger.add("SmsSender: smsLeft " + login.smsLeft);
                }
                tell(_activity.getString(R.string.msg_sent));
                // Called after the message is stored and the count is updated, so the owner's
                // reload sees both.
                _onSent.run();
            } else if (response.limitReached) {
                tell(_activity.getString(R.string.msg_limit_reached));
            } else if (response.mustLogIn) {
                tell(_activity.getString(R.string.msg_session_gone));
            } else {
                tell(_activity.getString(R.string.msg_error, ""));
            }
        }
    }

    private class NewImageTask extends PortalTask {
        Object call() throws Exception {
            return VodafoneSMSService.getNewCaptchaImage();
        }

        void done(Object result) {
            // A null result leaves the current image in place.
            if (result != null) {
                _captchaImage.setImageBitmap((Bitmap) result);
            }
        }
    }

    private class ListenTask extends PortalTask {
        Object call() throws Exception {
            // The same cache file is overwritten on each listen.
            File audio = new File(_activity.getCacheDir(), "captcha.wav");
            FileOutputStream out = new FileOutputStream(audio);
            out.write(VodafoneSMSService.listenToCaptcha());
            out.close();
            return audio;
        }

        void done(Object result) {
            try {
                if (player != null) {
                    // Frees the previous playback before a new player takes its place.
                    player.release();
                }
                player = new MediaPlayer();
                player.setDataSource(((File) result).getAbsolutePath());
                // Prepares synchronously on the UI thread. Any failure while setting up or
                // starting is toasted through tellError.
                player.prepare();
                player.start();
            } catch (Exception e) {
                tellError(e);
            }
        }
    }
}

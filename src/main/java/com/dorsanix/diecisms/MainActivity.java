/*
 * Entry screen of the app. It shows the conversation list, logs into the portal when credentials
 * are set, shows at most one start dialog and hosts the options menu. The static login and
 * dbHelper are shared with ChatActivity and SmsSender. SmsSender refuses to send while login is
 * null, and it reads and updates login's current SIM and SMS count. onCreate clears login, so the
 * onResume that follows starts a LogInTask. A successful login stores the response, shows the
 * status and records the trial start date on the first success. The SIM switch menu item is
 * visible only when the account has at least two SIMs.
 */
package com.dorsanix.diecisms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsanix.chat.ChatListAdapter;
import com.dorsanix.chat.ChatListProvider;
import com.dorsanix.diecismscore.ParsedLogInResponse;
import com.dorsanix.diecismscore.ParsedSwapSimResponse;
import com.dorsanix.diecismscore.VodafoneSMSService;
import com.dorsanix.logging.Logger;
import com.dorsanix.receiver.SmsState;
import com.dorsanix.sql.DieciSmsDbHelper;
import com.dorsanix.utils.DialogTags;
import com.dorsanix.utils.SettingsKeys;
import com.dorsanix.utils.TrialManager;
import com.dorsanix.utils.Utils;

import java.util.Date;

/**
 * The app's start: the list of conversations, the login to the portal and the options menu.
 */
public class MainActivity extends Activity {

    /** The portal's answer to the last successful login: current SIM, SIM list, SMS left. */
    static ParsedLogInResponse login;
    /**
     * Created in onCreate and handed to ChatListProvider. SmsSender inserts sent messages through
     * it, and ChatActivity deletes them through it.
     */
    static DieciSmsDbHelper dbHelper;

    private TextView _status;
    private ListView _list;
    /**
     * Keeps a second LogInTask from starting while one is still running, for example when onResume
     * fires again before the first task ends.
     */
    private boolean _loggingIn;
    SmsSender sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SettingsKeys.giveMeContext(this);
        Logger.reset();
        // ChatListProvider gets its content resolver and database helper before the first
        // showChatList, which reads through the provider.
        dbHelper = new DieciSmsDbHelper(this);
        ChatListProvider.setContentResolver(getContentResolver());
        ChatListProvider.setDbHelper(dbHelper);
        // Cleared on every creation so the logIn called from onResume contacts the portal instead
        // of showing a stale status.
        login = null;

        _status = (TextView) findViewById(R.id.txt_status);
        _list = (ListView) findViewById(R.id.list_chats);
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The thread id comes from a hidden TextView inside the tapped row, not from the
                // adapter's data.
                String threadId = ((TextView) view.findViewById(R.id.hdn_thread_id)).getText().toString();
                startActivity(new Intent(MainActivity.this, ChatActivity.class).putExtra(ChatActivity.THREAD_ID, threadId));
            }
        });
        sender = new SmsSender(this, new Runnable() {
            public void run() {
                // SmsSender has already forced the provider reload, so this reloads without force.
                // showStatus then shows the SMS count that SmsSender decremented.
                showChatList(false);
                showStatus();
            }
        });
        showChatList(false);
        // Only on a fresh start. On a recreation, such as a rotation, savedInstanceState is
        // non-null and no start dialog is shown again.
        if (savedInstanceState == null) {
            showStartDialog();
        }
    }

    /** At most one dialog at start: the welcome, the one of the user's type, or the functionalities. */
    private void showStartDialog() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written before the dialog is shown, so the welcome appears on the first
        // launch only.
        if (!settings.getBoolean(SettingsKeys.FIRST_TIME_WELCOME, false)) {
            settings.edit().putBoolean(SettingsKeys.FIRST_TIME_WELCOME, true).commit();
            InfoDialog.show(this, DialogTags.WELCOMEMESSAGE);
        } else if (!showUserTypeDialog() && settings.getBoolean(SettingsKeys.INFODIALOGSHOWNEXTTIME, true)) {
            InfoDialog.show(this, DialogTags.FUNCTIONALITIES);
        }
    }

    /** Shows the dialog of the user's type when it has one to show now; the trial's show once. */
    private boolean showUserTypeDialog() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String tag = null;
        String onceKey = null;
        // A type id other than these three leaves tag null, so no dialog is shown and the method
        // returns false.
        switch (Utils.getUserTypeId(getPackageManager(), this, "MainActivity")) {
            case Utils.USER_LEGACY:
                tag = DialogTags.LEGACY;
                break;
            case Utils.USER_TRIAL:
                tag = DialogTags.TRIALSTART;
                onceKey = SettingsKeys.TRIALDIALOGSTART;
                break;
            case Utils.USER_NEW:
                // never logged in, or the trial is over
                boolean trialStarted = settings.contains(SettingsKeys.FIRSTTIMEINSTALLDATE);
                // FIRSTTIMEINSTALLDATE is written by startTrial at the first successful login. A
                // new-type user who has it gets TRIALEND once, guarded by TRIALDIALOGEND. A user
                // without it gets NEWUSER on every start, since onceKey stays null.
                tag = trialStarted ? DialogTags.TRIALEND : DialogTags.NEWUSER;
                onceKey = trialStarted ? SettingsKeys.TRIALDIALOGEND : null;
                break;
        }
        // Returns false both when there is no dialog and when a show-once dialog was already
        // shown, so showStartDialog falls through to the functionalities check.
        if (tag == null || (onceKey != null && settings.getBoolean(onceKey, false))) {
            return false;
        }
        if (onceKey != null) {
            // The flag is stored before showing, so the dialog counts as shown even if the
            // activity goes away first.
            settings.edit().putBoolean(onceKey, true).commit();
        }
        InfoDialog.show(this, tag);
        return true;
    }

    /** The trial starts at the first successful login. */
    private void startTrial() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the first successful login records the date. Later logins leave it alone.
        if (!settings.contains(SettingsKeys.FIRSTTIMEINSTALLDATE)) {
            Date now = new Date();
            TrialManager.persistInstallDate(now);
            settings.edit().putLong(SettingsKeys.FIRSTTIMEINSTALLDATE, now.getTime()).commit();
            // Checks the user type again now that the date is stored. For a trial user this shows
            // TRIALSTART once, guarded by TRIALDIALOGSTART.
            showUserTypeDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // an sms has arrived meanwhile: read the phone's store again
        showChatList(SmsState.getMustRefresh());
        // Cleared right after the forced reload so that later resumes do not force it again.
        SmsState.setMustRefresh(false);
        // Runs on every resume. It shows the no-credentials text, shows the existing status, or
        // starts a login.
        logIn();
    }

    void showChatList(boolean force) {
        _list.setAdapter(new ChatListAdapter(this, ChatListProvider.getChatList(force)));
    }

    void showStatus() {
        // login must be non-null here. invalidateOptionsMenu reruns onPrepareOptionsMenu so the
        // SIM switch item follows the SIM list.
        _status.setText(getString(R.string.status_logged_in, login.currentSim, login.smsLeft));
        invalidateOptionsMenu();
    }

    /** Logs in off the UI thread when the credentials are set and the app is not logged in. */
    private void logIn() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The username is trimmed but the password is not. If either one is empty, the
        // no-credentials text is shown and no task starts.
        String username = settings.getString(SettingsKeys.USERNAME, "").trim();
        String password = settings.getString(SettingsKeys.PASSWORD, "");
        if (Utils.isNullOrEmpty(username) || Utils.isNullOrEmpty(password)) {
            _status.setText(R.string.status_no_credentials);
        } else if (login != null) {
            showStatus();
        } else if (!_loggingIn) {
            _loggingIn = true;
            _status.setText(R.string.status_logging_in);
            // The task receives the credentials in order, username as [0] and password as [1].
            new LogInTask().execute(username, password);
        }
    }

    private class LogInTask extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... credentials) {
            try {
                // The HTTP client is set up with the credentials before the login request that
                // uses it.
                VodafoneSMSService.initHttpClient(credentials[0], credentials[1]);
                return VodafoneSMSService.logInAndFetchResponse();
            } catch (Exception e) {
                Logger.add("MainActivity.LogInTask: " + e);
                // The exception is returned as the result instead of being thrown, so
                // onPostExecute can show its message on the UI thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared before looking at the outcome, so any result allows a new attempt on the
            // next resume.
            _loggingIn = false;
            if (result instanceof Exception) {
                _status.setText(getString(R.string.status_error, ((Exception) result).getMessage()));
                return;
            }
            ParsedLogInResponse response = (ParsedLogInResponse) result;
            if (response.iAmLoggedIn) {
                login = response;
                showStatus();
                startTrial();
            } else {
                // With no login, the portal's maintenance flag chooses between the maintenance
                // text and the wrong-credentials text.
                _status.setText(response.maintenance ? R.string.status_maintenance : R.string.status_wrong_credentials);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Needs at least two entries in simList, which ResponseParser has already freed of
        // duplicates.
        menu.findItem(R.id.menu_switch_sim).setVisible(login != null && login.simList.size() > 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_new_message) {
            showNewMessage();
        } else if (id == R.id.menu_switch_sim) {
            // An index in this array is the same position as in login.simList, and it is passed to
            // the task as the SIM's position.
            final String[] sims = login.simList.toArray(new String[0]);
            new AlertDialog.Builder(this).setTitle(R.string.menu_switch_sim)
                    .setItems(sims, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // AsyncTask parameters here are Strings, so the position is sent as
                            // text and parsed back in doInBackground.
                            new SwapSimTask().execute(sims[which], String.valueOf(which));
                        }
                    }).show();
        } else if (id == R.id.menu_report) {
            InfoDialog.show(this, DialogTags.SENDREPORT);
        } else if (id == R.id.menu_rating) {
            InfoDialog.show(this, DialogTags.RATING);
        } else if (id == R.id.menu_functionalities) {
            InfoDialog.show(this, DialogTags.FUNCTIONALITIES);
        } else {
            // Items not handled above go to the default handling, whose boolean is returned as is.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showNewMessage() {
        // Inflated with no parent. The AlertDialog hosts the view via setView.
        final View view = getLayoutInflater().inflate(R.layout.dialog_new_message, null);
        new AlertDialog.Builder(this).setTitle(R.string.menu_new_message).setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // SmsSender checks the number and text. On success its callback reloads
                        // the list and the status.
                        sender.send(((EditText) view.findViewById(R.id.edt_number)).getText().toString(),
                                ((EditText) view.findViewById(R.id.edt_text)).getText().toString());
                    }
                }).show();
    }

    /** Switches to another SIM of the account, logging in again when the session is gone. */
    private class SwapSimTask extends AsyncTask<String, Void, Object> {
        private String _newSim;

        @Override
        protected Object doInBackground(String... simAndPosition) {
            _newSim = simAndPosition[0];
            // Parses back the String.valueOf(which) built in the menu handler.
            int position = Integer.parseInt(simAndPosition[1]);
            try {
                // A "must_login" answer means the session is gone. The task then logs in again
                // with the stored credentials and swaps in the same call.
                if (VodafoneSMSService.verifyNumber(_newSim).equals("must_login")) {
                    return VodafoneSMSService.reLogInAndSwapSim(VodafoneSMSService.getUsername(),
                            VodafoneSMSService.getPassword(), _newSim, position);
                }
                return VodafoneSMSService.swapSim(_newSim, position);
            } catch (Exception e) {
                Logger.add("MainActivity.SwapSimTask: " + e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // An exception, a different response type or a failed swap all end in the toast. login
            // is changed only on success.
            if (result instanceof ParsedSwapSimResponse && ((ParsedSwapSimResponse) result).swapOk) {
                login.currentSim = _newSim;
                login.smsLeft = ((ParsedSwapSimResponse) result).smsLeft;
                showStatus();
            } else {
                Toast.makeText(MainActivity.this, R.string.msg_sim_switch_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}

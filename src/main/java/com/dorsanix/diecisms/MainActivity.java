package com.dorsanix.diecisms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanix.chat.ChatListAdapter;
import com.dorsanix.chat.ChatListProvider;
import com.dorsanix.diecismscore.ParsedLogInResponse;
import com.dorsanix.diecismscore.VodafoneSMSService;
import com.dorsanix.logging.Logger;
import com.dorsanix.receiver.SmsState;
import com.dorsanix.sql.DieciSmsDbHelper;
import com.dorsanix.utils.SettingsKeys;
import com.dorsanix.utils.Utils;

/**
 * The app's start: the list of conversations, the login to the portal and the options menu.
 */
public class MainActivity extends Activity {

    /** The portal's answer to the last successful login: current SIM, SIM list, SMS left. */
    static ParsedLogInResponse login;
    static DieciSmsDbHelper dbHelper;

    private TextView _status;
    private ListView _list;
    private boolean _loggingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SettingsKeys.giveMeContext(this);
        Logger.reset();
        dbHelper = new DieciSmsDbHelper(this);
        ChatListProvider.setContentResolver(getContentResolver());
        ChatListProvider.setDbHelper(dbHelper);
        login = null;

        _status = (TextView) findViewById(R.id.txt_status);
        _list = (ListView) findViewById(R.id.list_chats);
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String threadId = ((TextView) view.findViewById(R.id.hdn_thread_id)).getText().toString();
                startActivity(new Intent(MainActivity.this, ChatActivity.class).putExtra(ChatActivity.THREAD_ID, threadId));
            }
        });
        showChatList(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // an sms has arrived meanwhile: read the phone's store again
        showChatList(SmsState.getMustRefresh());
        SmsState.setMustRefresh(false);
        logIn();
    }

    void showChatList(boolean force) {
        _list.setAdapter(new ChatListAdapter(this, ChatListProvider.getChatList(force)));
    }

    void showStatus() {
        _status.setText(getString(R.string.status_logged_in, login.currentSim, login.smsLeft));
        invalidateOptionsMenu();
    }

    /** Logs in off the UI thread when the credentials are set and the app is not logged in. */
    private void logIn() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String username = settings.getString(SettingsKeys.USERNAME, "").trim();
        String password = settings.getString(SettingsKeys.PASSWORD, "");
        if (Utils.isNullOrEmpty(username) || Utils.isNullOrEmpty(password)) {
            _status.setText(R.string.status_no_credentials);
        } else if (login == null && !_loggingIn) {
            _loggingIn = true;
            _status.setText(R.string.status_logging_in);
            new LogInTask().execute(username, password);
        }
    }

    private class LogInTask extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... credentials) {
            try {
                VodafoneSMSService.initHttpClient(credentials[0], credentials[1]);
                return VodafoneSMSService.logInAndFetchResponse();
            } catch (Exception e) {
                Logger.add("MainActivity.LogInTask: " + e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            _loggingIn = false;
            if (result instanceof Exception) {
                _status.setText(getString(R.string.status_error, ((Exception) result).getMessage()));
                return;
            }
            ParsedLogInResponse response = (ParsedLogInResponse) result;
            if (response.iAmLoggedIn) {
                login = response;
                showStatus();
            } else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

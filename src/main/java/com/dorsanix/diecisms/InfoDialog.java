/*
 * Builds the app's informational dialogs as a DialogFragment. The fragment tag given to show picks
 * the title, the message and the buttons. Every dialog starts with an OK button that only closes
 * it, and the report and rating dialogs replace it with an action. The functionalities dialog adds
 * a checkbox that writes INFODIALOGSHOWNEXTTIME, which MainActivity reads to decide whether to
 * show that dialog at start. A tag that matches no branch yields a dialog with only the OK button.
 */
package com.dorsanix.diecisms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorsanix.logging.Logger;
import com.dorsanix.utils.DialogTags;
import com.dorsanix.utils.SettingsKeys;
import com.dorsanix.utils.TrialManager;

/**
 * The app's dialogs, each shown under its DialogTags tag, which tells which one it is.
 */
public class InfoDialog extends DialogFragment {

    /**
     * commitAllowingStateLoss lets the transaction go through even after the activity has saved
     * its state, where commit would throw. The dialog may then be missing if the activity is
     * restored.
     */
    static void show(Activity activity, String tag) {
        // a login may end while another screen is in front
        activity.getFragmentManager().beginTransaction().add(new InfoDialog(), tag).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // OK with a null listener just dismisses. A later setPositiveButton call on the same
        // builder replaces it, as in the report and rating branches.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setPositiveButton(R.string.ok, null);
        // The tag is the one passed to show, and it selects exactly one of the branches below.
        String tag = getTag();
        if (tag.equals(DialogTags.WELCOMEMESSAGE)) {
            builder.setTitle(R.string.dlg_welcome_title).setMessage(R.string.dlg_welcome_text);
        } else if (tag.equals(DialogTags.NEWUSER)) {
            builder.setTitle(R.string.dlg_newuser_title).setMessage(R.string.dlg_newuser_text);
        } else if (tag.equals(DialogTags.LEGACY)) {
            builder.setTitle(R.string.dlg_legacy_title).setMessage(R.string.dlg_legacy_text);
        } else if (tag.equals(DialogTags.TRIALSTART)) {
            builder.setTitle(R.string.dlg_trialstart_title)
                    .setMessage(getString(R.string.dlg_trialstart_text, TrialManager.getLastValidDate(activity)));
        } else if (tag.equals(DialogTags.TRIALEND)) {
            builder.setTitle(R.string.dlg_trialend_title).setMessage(R.string.dlg_trialend_text);
        } else if (tag.equals(DialogTags.FUNCTIONALITIES)) {
            CheckBox showNextTime = new CheckBox(activity);
            showNextTime.setId(android.R.id.checkbox);
            showNextTime.setText(R.string.dlg_show_next_time);
            // Defaults to true, so the dialog keeps appearing at start until the user unchecks the
            // box.
            showNextTime.setChecked(settings.getBoolean(SettingsKeys.INFODIALOGSHOWNEXTTIME, true));
            showNextTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The choice is saved on every toggle rather than on dismiss, so it is kept
                    // however the dialog is closed.
                    settings.edit().putBoolean(SettingsKeys.INFODIALOGSHOWNEXTTIME, checked).commit();
                }
            });
            builder.setTitle(R.string.dlg_functionalities_title).setMessage(R.string.dlg_functionalities_text)
                    .setView(showNextTime);
        } else if (tag.equals(DialogTags.SENDREPORT)) {
            builder.setTitle(R.string.dlg_report_title).setMessage(R.string.dlg_report_text)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A plain-text share whose body is the Logger's log, then a blank
                            // line, then Logger's last page. The chooser lets the user pick the
                            // app that sends it.
                            Intent report = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " report")
                                    .putExtra(Intent.EXTRA_TEXT, Logger.getLog() + "\n\n" + Logger.getLastPage());
                            activity.startActivity(Intent.createChooser(report, getString(R.string.dlg_report_title)));
                        }
                    });
        } else if (tag.equals(DialogTags.RATING)) {
            builder.setTitle(R.string.dlg_rating_title).setMessage(R.string.dlg_rating_text)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.menu_rating, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A market: URI with this app's package name, which opens the app's
                            // page in a store app.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        }
                    });
        }
        // For an unknown tag, this builder has no title or message, only the OK button.
        return builder.create();
    }
}

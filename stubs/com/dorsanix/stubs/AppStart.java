/*
 * The start command's launcher (the host's part): starts the portal and SMS-store stand-ins,
 * saves the portal's first account as the app's credentials (what a user types in settings),
 * launches the app's launcher activity in Robolectric, lets the login finish, then saves PNG
 * screenshots of the conversation list and of one opened conversation under target/ and prints
 * the texts they show. Run with: mvn -B test -Dtest=AppStart
 */
package com.dorsanix.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsanix.diecisms.ChatActivity;
import com.dorsanix.diecisms.MainActivity;
import com.dorsanix.diecisms.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalServer.start();
        SmsStoreProvider.register();
        for (String line : Files.readAllLines(new File(SmsStoreProvider.dataDir(), "portal.txt").toPath())) {
            if (line.startsWith("account|")) {
                String[] account = line.split("\\|");
                android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString(app.getString(R.string.credentials_username_key), account[1])
                        .putString(app.getString(R.string.credentials_password_key), account[2]).commit();
                break;
            }
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) main.findViewById(R.id.txt_status);
        for (int i = 0; i < 500 && status.getText().toString().endsWith("…"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        show(main, "list");

        ListView chats = (ListView) main.findViewById(R.id.list_chats);
        chats.performItemClick(chats.getAdapter().getView(1, null, chats), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        show(Robolectric.buildActivity(ChatActivity.class, open).setup().get(), "chat");
    }

    private static void show(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getTitle() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Replays a file of battery broadcasts, one per line as semicolon-separated key=value pairs, from
 * the path in the broadcasts system property, and prints the notification after each line. The
 * level, style and color values become ints, badvolt a boolean, and cookie a long under the widget
 * app's key; any other key stays a string. After the last line, if a notification is still posted,
 * the run taps it and prints the resulting broadcast's action, package, hex flags and extras.
 */
package com.ellevo.batterywidgetplus.stylepack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the widget app and the status bar for the file named by -Dbroadcasts; see the README. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarRun {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // Every line gets a fresh intent, so extras never carry over from one line to the next.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("broadcasts")))) {
            Intent intent = new Intent("exampledev.intent.action.BATTERY_CHANGED");
            for (String pair : line.split(";")) {
                // A limit of 2 keeps any further '=' characters inside the value.
                String[] kv = pair.split("=", 2);
                switch (kv[0]) {
                case "level": case "style": case "color":
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    break;
                case "badvolt":
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    break;
                case "cookie":
                    intent.putExtra("com.exampledev.batterywidgetplus", Long.parseLong(kv[1]));
                    break;
                default:
                    intent.putExtra(kv[0], kv[1]);
                }
            }
            app.sendBroadcast(intent);
            // Draining the looper ensures the receiver has run before the notification is read.
            shadowOf(Looper.getMainLooper()).idle();
            // n keeps only the last line's result, so the tap below uses the final state, and a
            // final removal skips the tap entirely.
            n = shadowOf(nm).getNotification(11021);
            System.out.println(n == null ? "no notification" : "icon="
                + (n.icon == 0 ? "0" : app.getResources().getResourceEntryName(n.icon))
                + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " ongoing=" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + " noClear=" + ((n.flags & Notification.FLAG_NO_CLEAR) != 0));
        }
        if (n != null) {
            n.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The tap's broadcast is taken as the newest one recorded by the shadow application.
            Intent tap = sent.get(sent.size() - 1);
            System.out.print("tap: action=" + tap.getAction() + " package=" + tap.getPackage()
                + " flags=0x" + Integer.toHexString(tap.getFlags()));
            for (String key : tap.getExtras().keySet()) {
                System.out.print(" " + key + "=" + tap.getExtras().get(key));
            }
            System.out.println();
        }
    }
}

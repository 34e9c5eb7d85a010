/*
 * Turns a custom battery broadcast into one ongoing status-bar notification, or removes it.
 * onReceive accepts only the BATTERY_CHANGED action and hands the intent to updateNotification. If
 * the level or cookie extra is missing, updateNotification cancels the notification. Otherwise it
 * builds a status line, a tap action that broadcasts the cookie back to
 * com.exampledev.batterywidgetplus, and an icon chosen by getIconForLevel on top of getLevelIcon.
 * Posting and cancelling share one fixed id, so each broadcast replaces or removes the single
 * notification.
 */
package com.ellevo.batterywidgetplus.stylepack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BatteryChangedReceiver extends BroadcastReceiver {
    /**
     * Returns the level-zero drawable of a set. Style picks the set (101 to 106), and color 1, 2
     * or 3 picks the _r, _o or _g variant. Any other color falls to _b, and any other style leaves
     * res at 0.
     */
    private static int getLevelIcon(int style, int color) {
        int res = 0;

        if (style == 101) {
            switch (color) {
            case 1:
                res = R.drawable.levels101_r000;
                break;
            case 2:
                res = R.drawable.levels101_o000;
                break;
            case 3:
                res = R.drawable.levels101_g000;
                break;
            default:
                res = R.drawable.levels101_b000;
                break;
            }
        } else if (style == 102) {
            switch (color) {
            case 1:
                res = R.drawable.levels102_r000;
                break;
            case 2:
                res = R.drawable.levels102_o000;
                break;
            case 3:
                res = R.drawable.levels102_g000;
                break;
            default:
                res = R.drawable.levels102_b000;
                break;
            }
        } else if (style == 103) {
            switch (color) {
            case 1:
                res = R.drawable.levels103_r000;
                break;
            case 2:
                res = R.drawable.levels103_o000;
                break;
            case 3:
                res = R.drawable.levels103_g000;
                break;
            default:
                res = R.drawable.levels103_b000;
                break;
            }
        } else if (style == 104) {
            switch (color) {
            case 1:
                res = R.drawable.levels104_r000;
                break;
            case 2:
                res = R.drawable.levels104_o000;
                break;
            case 3:
                res = R.drawable.levels104_g000;
                break;
            default:
                res = R.drawable.levels104_b000;
                break;
            }
        } else if (style == 105) {
            switch (color) {
            case 1:
                res = R.drawable.levels105_r000;
                break;
            case 2:
                res = R.drawable.levels105_o000;
                break;
            case 3:
                res = R.drawable.levels105_g000;
                break;
            default:
                res = R.drawable.levels105_b000;
                break;
            }
        } else if (style == 106) {
            switch (color) {
            case 1:
                res = R.drawable.levels106_r000;
                break;
            case 2:
                res = R.drawable.levels106_o000;
                break;
            case 3:
                res = R.drawable.levels106_g000;
                break;
            default:
                res = R.drawable.levels106_b000;
                break;
            }
        }

        return res;
    }

    // Level drawables are consecutive resources starting at the "000" icon.
    private static int getIconForLevel(int style, int color, int level) {
        int base = getLevelIcon(style, color);
        // A zero base means the style was not recognised, so 0 is returned instead of adding the
        // level to it.
        if (base == 0) {
            return 0;
        }
        // Clamping keeps base + level within the set. For example, a level of 130 gives base + 100
        // and a level of -5 gives base itself.
        if (level < 0) {
            level = 0;
        } else if (level > 100) {
            level = 100;
        }
        return base + level;
    }

    private static void updateNotification(Context context, Intent bcastIntent) {
        // -1 and 0 are the values returned when the extras are absent, so the check below treats a
        // missing level or cookie as a request to remove the notification.
        int level = bcastIntent.getIntExtra("level", -1);
        long cookie = bcastIntent.getLongExtra(
            "com.exampledev.batterywidgetplus", 0);
        String statusText;

        if ((level == -1) || (cookie == 0)) {
            NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as notify below, so this removes the notification posted earlier.
            nm.cancel(11021);
            return;
        }

        String title = bcastIntent.getStringExtra("title");
        // Builds the line as status / temp, adding / voltage only when badvolt is false. For
        // example, "Charging", "30C" and "4.1V" give "Charging / 30C / 4.1V".
        StringBuilder statusBuffer = new StringBuilder(120);
        statusBuffer.append(bcastIntent.getStringExtra("status"));
        statusBuffer.append(" / ");
        statusBuffer.append(bcastIntent.getStringExtra("temp"));
        if (!bcastIntent.getBooleanExtra("badvolt", false)) {
            statusBuffer.append(" / ");
            statusBuffer.append(bcastIntent.getStringExtra("voltage"));
        }
        statusText = statusBuffer.toString();

        Intent showIntent = new Intent("exampledev.intent.action.SHOW_DIALOG");
        // The tap broadcast is limited to that one package and carries the cookie back under this
        // package's name. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the package even when it is
        // stopped.
        showIntent.setPackage("com.exampledev.batterywidgetplus");
        showIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        showIntent.putExtra("com.exampledev.batterywidgetplus.stylepack", cookie);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
        // delivers the latest cookie.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification();
        // These flags keep the notification from being swiped or cleared, so the cancel above is
        // what removes it.
        n.flags = Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;
        // Missing style and color extras default to 0, which gives no known style, so the icon is
        // 0.
        n.icon = getIconForLevel(bcastIntent.getIntExtra("style", 0),
            bcastIntent.getIntExtra("color", 0), level);
        n.when = System.currentTimeMillis();
        n.setLatestEventInfo(context, title, statusText, contentIntent);

        NotificationManager nm =
            (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Reusing the id replaces the previous notification instead of adding another.
        nm.notify(11021, n);
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant first means a null action simply fails the check, and
        // every other action is ignored.
        if ("exampledev.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
            Log.d("exampledev.battwidgetplus", "StylePack battery changed");
            updateNotification(context, intent);
        }
    }
}

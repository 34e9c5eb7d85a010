/*
 * Exercises the battery receiver under Robolectric by broadcasting battery-change intents and
 * reading back the notification it posts. Each test builds an intent with update, delivers it
 * through send, and then checks the posted notification. The checks cover the icon's resource
 * name, the title and text, the flags, or the broadcast fired when the notification is tapped. The
 * application and its posted notifications persist across sends within one test, and the removal
 * and tap tests depend on that.
 */
package com.ellevo.batterywidgetplus.stylepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryChangedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper is needed because sendBroadcast only queues delivery; without it the
     * lookup would see the state before this intent. Returns null when nothing is posted under
     * 11021.
     */
    private Notification send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(11021);
    }

    /**
     * The cookie is stored under the widget app's package key, and the tap test expects it echoed
     * back under the stylepack key.
     */
    private static Intent update(int level, long cookie, int style, int color) {
        return new Intent("exampledev.intent.action.BATTERY_CHANGED").putExtra("level", level)
            .putExtra("com.exampledev.batterywidgetplus", cookie).putExtra("style", style)
            .putExtra("color", color).putExtra("title", "Battery").putExtra("status", "Charging")
            .putExtra("temp", "31C").putExtra("voltage", "4.2V");
    }

    /**
     * A resource id of 0 means no icon was set, so it is reported as "0" instead of being passed
     * to getResourceEntryName.
     */
    private String icon(Notification n) {
        return n.icon == 0 ? "0" : app.getResources().getResourceEntryName(n.icon);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void updatePostsOngoingNotificationWithLevelIcon() {
        Notification n = send(update(57, 42, 103, 3));
        assertEquals("levels103_g057", icon(n));
        assertEquals("Battery", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Charging / 31C / 4.2V", text(n));
        int both = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        assertEquals(both, n.flags & both);
    }

    /**
     * Each removal check is preceded by a fresh post, so a null result proves the notification was
     * removed rather than never posted.
     */
    @Test public void zeroCookieOrMissingLevelRemovesNotification() {
        send(update(57, 42, 103, 3));
        assertNull(send(update(57, 0, 103, 3)));
        send(update(57, 42, 103, 3));
        Intent noLevel = update(57, 42, 103, 3);
        noLevel.removeExtra("level");
        assertNull(send(noLevel));
    }

    /**
     * The second update carries cookie 43, so finding 43 on the tap broadcast shows the latest
     * cookie wins over the first one, 42.
     */
    @Test public void tapBroadcastsShowDialogWithLatestCookie() throws Exception {
        send(update(57, 42, 103, 3));
        send(update(58, 43, 103, 3)).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent shown = sent.get(sent.size() - 1);
        assertEquals("exampledev.intent.action.SHOW_DIALOG", shown.getAction());
        assertEquals("com.exampledev.batterywidgetplus", shown.getPackage());
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES,
            shown.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        assertEquals(43L, shown.getLongExtra("com.exampledev.batterywidgetplus.stylepack", 0));
    }

    /**
     * The expected names show the level clamped to 0..100 and padded to three digits: -5 gives 000
     * and 150 gives 100. Colours 0, 1, 2 and 3 map to b, r, o and g, and the unknown style 99
     * yields no icon.
     */
    @Test public void iconFollowsStyleAndColourAndClampsLevel() {
        assertEquals("levels101_r000", icon(send(update(-5, 1, 101, 1))));
        assertEquals("levels102_o100", icon(send(update(150, 1, 102, 2))));
        assertEquals("levels103_b001", icon(send(update(1, 1, 103, 0))));
        assertEquals("levels104_g010", icon(send(update(10, 1, 104, 3))));
        assertEquals("levels105_r099", icon(send(update(99, 1, 105, 1))));
        assertEquals("levels106_o050", icon(send(update(50, 1, 106, 2))));
        assertEquals("0", icon(send(update(50, 1, 99, 3))));
    }

    /**
     * An intent with another action, addressed explicitly to the receiver class, must post
     * nothing. With badvolt set to true, the voltage segment is dropped from the text.
     */
    @Test public void badvoltDropsVoltageAndOtherActionsPostNothing() {
        assertNull(send(update(57, 42, 103, 3).setAction("exampledev.intent.action.OTHER")
            .setClass(app, BatteryChangedReceiver.class)));
        assertEquals("Charging / 31C", text(send(update(57, 42, 103, 3).putExtra("badvolt", true))));
    }
}

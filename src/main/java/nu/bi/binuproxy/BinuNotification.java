/*
 * Turns a server JSON message into a system notification, and keeps notification settings in the
 * "BINU_NOTIFICATION" shared preferences file. showNotification reads id, title, description, body
 * and uri from the message. It builds an intent whose action comes from the stored "target" key,
 * wraps it with its parent stack in a PendingIntent, and posts the notification on the DEFAULT
 * channel under the message id. The suspend helpers write, read and remove the "suspend" key,
 * which holds a comma-separated list of "start-end" ranges.
 */
package nu.bi.binuproxy;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import shared.text.util.helper.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A Manager class for creating push notifications.
 *
 * Built-in channels:
 * <ul>
 * <li>DEFAULT: "binu_main"</li>
 * <li>OTHER: "binu_other"</li>
 * </ul>
 *
 */
public class BinuNotification {

    /**
     * Each constant carries a channel id, name and description; showNotification in this class
     * uses only DEFAULT.
     */
    public enum BinuChannel {
        DEFAULT("binu_main", "main", "default channel"),
        OTHER("binu_other", "other", "other channel");

        public final String channelId;
        public final String channelName;
        public final String channelDescription;

        BinuChannel(@NonNull String id, @NonNull String name, @NonNull String desc) {
            channelId = id;
            channelName = name;
            channelDescription = desc;
        }
    }

    public static void showNotification(@NonNull Context context, @NonNull JSONObject msg) {
        int id = msg.optInt("id");
        // optInt gives 0 when "id" is absent or not numeric, so such messages return here. The id
        // doubles as the notification id, so a later message with the same id replaces the earlier
        // notification.
        if (id <= 0) return;

        String title = msg.optString("title", "<no title>");
        String desc = msg.optString("description", "");
        String text = msg.optString("body");

        String targetUri = msg.optString("uri");

        SharedPreferences prefs = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        // Without a stored "target", the action is the package name plus ".NOTIFICATION". The same
        // string becomes the group key at setGroup, so notifications that share a target action
        // are grouped together.
        String targetAction = prefs.getString("target", context.getPackageName() + ".NOTIFICATION");
        Intent targetActivity = new Intent(targetAction);
        String actionMessage = "createNotification: targetAction [" + targetAction + "]";
        // optString returns "" for a missing "uri", so data is attached only when the message
        // names a URI.
        if (!TextUtils.isEmpty(targetUri)) {
            Uri uri = Uri.parse(targetUri);
            targetActivity.setData(uri);
        }

        Logger.logd("createNotification: target activity [")
                .append(targetActivity.getAction()).append("] ").append(context).append("[").append(targetActivity.getPackage()).toString();
        String intentMessage = "createNotification: " + targetActivity.toString();

        PackageManager pm = context.getPackageManager();
        // The resolve result is only logged: the pending intent and the notification are still
        // built when no activity matches and info is null.
        ResolveInfo info = pm.resolveActivity(targetActivity, 0);
        Logger.logd("createNotification: info ").append((info == null) ? "null" : info.toString()).toString();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(targetActivity);
        // Request code 0 with FLAG_UPDATE_CURRENT means messages whose intents share action and
        // data reuse one PendingIntent, updated in place rather than created anew.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BinuChannel.DEFAULT.channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("msg #" + id + " Title: " + title)
                .setContentText("test #" + text)
                .setContentInfo(desc)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(resultPendingIntent)
                .setGroup(targetAction)
                .setAutoCancel(true);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.notify(id, notification);
    }


    /**
     * Only the "suspend" key is removed; the "target" action and any other keys in the file stay.
     */
    public static void clearSuspendTime(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        if (prefs.contains("suspend")) {
            prefs.edit().remove("suspend").apply();
        }
    }

    /**
     * Splits on "," and then on "-", so a stored "a-b,c-d" yields TimeRange("a","b") and
     * TimeRange("c","d"). An entry with no "-" throws at index 1, and parts after a second "-" are
     * dropped.
     */
    public static List<TimeRange> getSuspendTimes(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        List<TimeRange> result = new ArrayList<>();
        String suspendedTimes = prefs.getString("suspend", "");
        for (String periods : suspendedTimes.split(",")) {
            // nothing stored yields a single empty entry
            if (periods.isEmpty()) continue;
            String[] suspendPeriod = periods.split("-");
            result.add(new TimeRange(suspendPeriod[0], suspendPeriod[1]));
        }
        return result;
    }

    public static void suspendAt(@NonNull Context context, @NonNull List<TimeRange> suspendAt) {
        SharedPreferences prefs = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        // An empty list leaves the stored value as it was; clearSuspendTime is the way to remove
        // it. Each element is written through its toString, joined with commas.
        if (prefs != null && !suspendAt.isEmpty()) {
            prefs.edit().putString("suspend", TextUtils.join(",", suspendAt)).apply();
        }
    }

}

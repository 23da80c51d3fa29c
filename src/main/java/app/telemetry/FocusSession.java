/*
 * Tracks the focus segments of one session and a navigation counter kept across sessions. The
 * constructor seeds a zero-length foreground segment at the session start and loads nav_count from
 * the "BinuProxy" preferences. reset replaces all segments with one new segment and writes
 * navCount back. toString renders the session as JSON object fields without braces.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;

public class FocusSession {
    public final List<FocusPeriod> segments = new ArrayList<>();
    public final String deviceId;
    public long focusStart;
    public int navCount;
    public final UsageDatabase usageDb;
    public boolean dataTest;

    public FocusSession(Context context, ClientInfo clientInfo) {
        this.focusStart = clientInfo.sessionStart;
        this.deviceId = clientInfo.device.instanceId;
        segments.add(new FocusPeriod(focusStart, focusStart, true, false));
        usageDb = new UsageDatabase(context);
        SharedPreferences sharedPrefs = context.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE);
        this.navCount = sharedPrefs.getInt("nav_count", 0);
    }

    public void reset(Context context, long start, long end, boolean foreground, boolean paused) {
        for (FocusPeriod p : segments) {
            p.events.clear();
        }
        // Events are cleared before the list is dropped, so any other holder of an old FocusPeriod
        // also sees an empty event list.
        segments.clear();
        FocusPeriod firstNewPeriod = new FocusPeriod(start, end, foreground, paused);
        segments.add(firstNewPeriod);
        SharedPreferences sharedPrefs = context.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE);
        // focusStart is not changed here, so the focusStart reported by toString stays the value
        // set at construction.
        sharedPrefs.edit().putInt("nav_count", this.navCount).apply();
        String tag = "reset: nav=" + this.navCount;
    }

    @Override
    public String toString() {
        // The time field is read at the moment of formatting, and dataTest is written unquoted as
        // true or false.
        return String.format(Locale.US, "\"did\":%s,\"appId\":%s,\"time\":%d,\"focusStart\":%d,\"a\":%s,\"dataTest\":%s",
                Util.jsonEncode(deviceId),
                Util.jsonEncode(Integer.toString(BinuProxy.getBinuAppId())),
                System.currentTimeMillis(),
                focusStart,
                Util.jsonEncode(segments),
                dataTest);
    }
}

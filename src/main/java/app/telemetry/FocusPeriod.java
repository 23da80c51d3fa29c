/*
 * One timed segment of app focus with its flags and collected events. toString emits start,
 * duration, the two flags as 0 or 1, and the event count; start 1000, end 4000, foreground, not
 * paused, two events gives [1000, 3000, 1, 0, 2].
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FocusPeriod {

    public long startTime;
    public long endTime;

    public boolean foreground;
    public boolean paused;
    public List<String> events = new ArrayList<>();
    public FocusPeriod(long start, long end, boolean foreground, boolean paused) {
        this.startTime = start;
        this.endTime = end;
        this.foreground = foreground;
        this.paused = paused;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%d, %d, %d, %d, %d]",
                startTime, endTime - startTime,
                foreground ? 1 : 0, paused ? 1 : 0,
                events.size());

    }
}

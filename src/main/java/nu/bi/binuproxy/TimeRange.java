/*
 * Holds a start and an end time that must be at least 30 minutes apart, built either from
 * calendars or from "HH:mm" strings, and printed back as "HH:mm-HH:mm".
 */
package nu.bi.binuproxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeRange {
    public final Calendar start;
    public final Calendar end;

    public TimeRange(Calendar start, Calendar end) throws IllegalArgumentException {
        // The gap is in milliseconds, 30*60*1000 = 1,800,000, so 09:00 to 09:29 is rejected while
        // 09:00 to 09:30 is accepted.
        if (end.getTimeInMillis() - start.getTimeInMillis() < 30*60*1000) {
            throw new IllegalArgumentException("end time must be at least 30 minutes after start time");
        }
        this.start = start;
        this.end = end;
    }

    public TimeRange(String start, String end) throws IllegalArgumentException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);

        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();
        try {
            // Both strings parse onto the same base day, so only times of day are compared, and a
            // range crossing midnight such as "23:00" to "01:00" is rejected because end precedes
            // start.
            calendarStart.setTime(dateFormat.parse(start));
            calendarEnd.setTime(dateFormat.parse(end));
            if (calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis() < 30*60*1000) {
                throw new IllegalArgumentException("end time must be at least 30 minutes after start time");
            }
            this.start = calendarStart;
            this.end = calendarEnd;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        return dateFormat.format(start.getTime()) + "-" + dateFormat.format(end.getTime());
    }
}

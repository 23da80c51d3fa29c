// Stand-in for androidx.work.Worker (WorkManager, pre-1.0 API; not served by Maven Central).
package androidx.work;

import android.content.Context;

/** The work a OneTimeWorkRequest runs; WorkManager makes it with its no-arg constructor. */
public abstract class Worker {

    public enum Result {
        SUCCESS, FAILURE, RETRY
    }

    Context applicationContext;

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return applicationContext;
    }
}

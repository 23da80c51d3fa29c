// Stand-in for androidx.work.WorkContinuation (WorkManager, pre-1.0 API; not served by Maven Central).
package androidx.work;

/** Unique work begun by WorkManager.beginUniqueWork; nothing is scheduled until enqueue. */
public final class WorkContinuation {
    final String name;
    final ExistingWorkPolicy policy;
    final OneTimeWorkRequest work;

    WorkContinuation(String name, ExistingWorkPolicy policy, OneTimeWorkRequest work) {
        this.name = name;
        this.policy = policy;
        this.work = work;
    }

    public void enqueue() {
        WorkManager.getInstance().enqueue(this);
    }
}

// Stand-in for androidx.work.ExistingWorkPolicy (WorkManager, pre-1.0 API; not served by Maven Central).
package androidx.work;

/** What beginUniqueWork does when work of the same name is still pending or running. */
public enum ExistingWorkPolicy {
    REPLACE, KEEP, APPEND
}

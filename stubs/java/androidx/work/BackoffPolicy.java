// Stand-in for androidx.work.BackoffPolicy (WorkManager, pre-1.0 API; not served by Maven Central).
package androidx.work;

/** How the delay before a retried worker grows with its run attempts. */
public enum BackoffPolicy {
    EXPONENTIAL, LINEAR
}

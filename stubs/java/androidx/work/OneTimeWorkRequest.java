// Stand-in for androidx.work.OneTimeWorkRequest (WorkManager, pre-1.0 API; not served by Maven Central).
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** One run of a Worker class, with its initial delay and the backoff of its retries. */
public final class OneTimeWorkRequest {
    final UUID id = UUID.randomUUID();
    final Class<? extends Worker> workerClass;
    final Set<String> tags = new HashSet<>();
    long initialDelayMillis;
    BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
    long backoffMillis = 30000;
    int runAttempts;

    OneTimeWorkRequest(Class<? extends Worker> workerClass) {
        this.workerClass = workerClass;
    }

    public UUID getId() {
        return id;
    }

    public static final class Builder {
        final OneTimeWorkRequest request;

        public Builder(Class<? extends Worker> workerClass) {
            request = new OneTimeWorkRequest(workerClass);
        }

        public Builder setInitialDelay(long duration, TimeUnit unit) {
            request.initialDelayMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
            request.backoffPolicy = policy;
            // Kept as given, unlike the library, which clamps the backoff delay to between ten
            // seconds and five hours.
            request.backoffMillis = unit.toMillis(delay);
            return this;
        }

        public Builder addTag(String tag) {
            request.tags.add(tag);
            return this;
        }

        public OneTimeWorkRequest build() {
            return request;
        }
    }
}

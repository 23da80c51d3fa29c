// Stand-in for androidx.work.WorkManager (pre-1.0 API, WorkManager.getInstance() without a context;
// not served by Maven Central). The real library initialises itself at process start with the
// application; this one takes the application from android.app.ActivityThread when a worker runs.
// Work runs on one background thread, timed by SystemClock.uptimeMillis as Android's schedulers are.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class WorkManager {
    static final long MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L;
    static WorkManager instance;

    final HandlerThread thread = new HandlerThread("WorkManager");
    final Handler handler;
    /**
     * Per unique name: the pending or running request first, the ones appended after it. A chain
     * that was cancelled or failed stays, empty: work appended to it is cancelled with it.
     */
    final Map<String, LinkedList<OneTimeWorkRequest>> chains = new HashMap<>();

    WorkManager() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized WorkManager getInstance() {
        // A dead thread gives a new instance and all pending chains are lost; the library keeps
        // its work in a database.
        if (instance == null || !instance.thread.isAlive()) {
            instance = new WorkManager();
        }
        return instance;
    }

    public WorkContinuation beginUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest work) {
        return new WorkContinuation(name, policy, work);
    }

    synchronized void enqueue(WorkContinuation continuation) {
        LinkedList<OneTimeWorkRequest> chain = chains.get(continuation.name);
        if (chain != null && continuation.policy == ExistingWorkPolicy.APPEND) {
            if (!chain.isEmpty()) {
                chain.add(continuation.work);
            }
            return;
        }
        if (chain != null && !chain.isEmpty() && continuation.policy == ExistingWorkPolicy.KEEP) {
            return;
        }
        cancelUniqueWork(continuation.name);
        chain = new LinkedList<>();
        chain.add(continuation.work);
        chains.put(continuation.name, chain);
        schedule(continuation.name, chain, continuation.work.initialDelayMillis);
    }

    public synchronized void cancelUniqueWork(String name) {
        LinkedList<OneTimeWorkRequest> chain = chains.get(name);
        if (chain != null) {
            handler.removeCallbacksAndMessages(chain);
            chain.clear();
        }
    }

    void schedule(final String name, final LinkedList<OneTimeWorkRequest> chain, long delayMillis) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                runFirst(name, chain);
            }
        }, chain, SystemClock.uptimeMillis() + delayMillis);
    }

    /** Runs the chain's first request; a retry waits its backoff, a failure fails what was appended. */
    void runFirst(String name, LinkedList<OneTimeWorkRequest> chain) {
        OneTimeWorkRequest request;
        synchronized (this) {
            request = chain.peek();
        }
        if (request == null) {
            return;
        }
        Worker.Result result;
        try {
            Worker worker = request.workerClass.newInstance();
            worker.applicationContext = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            result = worker.doWork();
        } catch (Exception e) {
            Log.e("WorkManager", "runFirst: " + request.workerClass.getName(), e);
            result = Worker.Result.FAILURE;
        }
        synchronized (this) {
            if (chain.isEmpty()) {
                return;
            }
            if (result == Worker.Result.RETRY) {
                long backoff = request.backoffPolicy == BackoffPolicy.LINEAR
                        ? request.backoffMillis * ++request.runAttempts
                        : request.backoffMillis << request.runAttempts++;
                schedule(name, chain, Math.min(backoff, MAX_BACKOFF_MILLIS));
                return;
            }
            chain.poll();
            if (result == Worker.Result.FAILURE) {
                chain.clear();
            } else if (chain.isEmpty()) {
                chains.remove(name);
            } else {
                schedule(name, chain, chain.peek().initialDelayMillis);
            }
        }
    }
}

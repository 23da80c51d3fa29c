package nu.bi.binuproxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import shared.text.util.helper.Logger;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Version;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A worker that fetches notifications from the server and publishes them.
 *
 */
public class BinuWorker extends Worker {

    /**
     * One client is shared by all worker runs.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();


    /**
     * Enqueue a long-running request to the server.
     *
     * @param appId the application id, uniquely identifies a PWA instance
     * @param intervalSeconds the minimum interval between consecutive server requests
     * @param policy the existing work policy if equivalent job is scheduled
     */
    public static void enqueueRequest(int appId, long intervalSeconds, @Nullable ExistingWorkPolicy policy) {

        // An appId of -1 schedules nothing. The work name comes from the app id, so one app id
        // maps to one unique chain. The interval is both the initial delay and the backoff base.
        WorkManager manager = WorkManager.getInstance();

        // quit if no valid app id is set
        if (appId == -1) {
            return;
        }

        // Construct tag for the enqueued request.
        // Same tag indicates duplicated job to work manager
        String tag = Logger.tag("BINU.", appId);

        OneTimeWorkRequest myWork =
                new OneTimeWorkRequest.Builder(BinuWorker.class)
                        .setInitialDelay(intervalSeconds, TimeUnit.SECONDS)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, intervalSeconds, TimeUnit.SECONDS)
                        .addTag(tag)
                        .build();

        String.format("enqueueRequest: new job %s (%s)", myWork.getId(), tag);
        // enqueue the job, either keep existing, or appending a duplicate request.
        manager.beginUniqueWork(tag, (policy == null) ? ExistingWorkPolicy.KEEP : policy, myWork).enqueue();
    }


    @NonNull
    @Override
    public Result doWork() {

        Context context = getApplicationContext();

        Result result = Result.SUCCESS;
        // All worker settings live in "BINU_NOTIFICATION": appId, url, retries, isActive and
        // interval.
        SharedPreferences prefs = context.getSharedPreferences("BINU_NOTIFICATION", Context.MODE_PRIVATE);
        int appId = prefs.getInt("appId", -1);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String userAgent = String.format(Locale.US, "%s notification/%d (%s)", Version.userAgent(), appId, androidId);
        String workMessage = "doWork: " + userAgent;

        // build the request object
        Request req = new Request.Builder()
                .url(prefs.getString("url", "http://203.0.113.10/message"))
                .header("User-Agent", userAgent)
                .addHeader("app", Integer.toString(appId))
                .addHeader("user", androidId)
                .build();

        // The retry count is kept in prefs because each RETRY starts a fresh doWork.
        int retries = prefs.getInt("retries", 0);
        try (Response response = httpClient.newCall(req).execute()) {
            // expected response body is a JSON array
            if (!response.isSuccessful()) {
                Log.e("BinuWorker", "doWork: server returned unexpected code: " + response);
                // A non-2xx reply is turned into an IOException so it counts as a retryable
                // failure.
                throw new IOException(String.format("%d %s", response.code(), response.message()));
            }

            ResponseBody body = response.body();
            // A missing body becomes "", which fails JSON parsing and ends as FAILURE.
            String responseText = (body != null) ? body.string() : "";
            try {
                JSONArray resJson = new JSONArray(responseText);
                String countMessage = "onResponse: message count=" + resJson.length();

                for (int i = 0; i < resJson.length(); i++) {
                    // A non-object element throws, and the remaining messages are skipped.
                    // Notifications already posted stay.
                    JSONObject msg = resJson.getJSONObject(i);
                    BinuNotification.showNotification(context, msg);
                }

            } catch (JSONException je) {
                Log.e("BinuWorker", "onSuccess: server returned invalid response.", je);
                result = Result.FAILURE;
            }
            // Any HTTP response resets the count, even one with invalid JSON.
            retries = 0;
        } catch (IOException e) {
            retries += 1;
            Log.e("BinuWorker", "doWork: server error [retries=" + retries + "]", e);
            // Failures 1 to 5 return RETRY. The 6th returns FAILURE and resets the count.
            if (retries > 5) {
                result = Result.FAILURE;
                retries = 0;
            } else {
                result = Result.RETRY;
            }
        }

        // schedule next server request
        if (prefs.getBoolean("isActive", true) && result != Result.RETRY) {
            enqueueRequest(appId, prefs.getLong("interval", 120), ExistingWorkPolicy.APPEND);
        }
        prefs.edit().putInt("retries", retries).apply();

        return result;
    }
}

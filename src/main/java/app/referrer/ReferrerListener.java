/*
 * Handles the result of an install-referrer client connection. Each response code stores a
 * referral value in the shared proxy settings extras and writes an "install_referrer" counter to
 * the given preferences. That counter is 0 after a successful read and attempts minus one after an
 * unavailable service or any other error. It is -1 when the feature is unsupported.
 */
package app.referrer;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;

public final class ReferrerListener implements InstallReferrerStateListener {

    public final InstallReferrerClient referrerClient;
    public final SharedPreferences preferences;
    /**
     * Counter value this listener was created with; the failure branches store one less, so
     * attempts 3 is written back as 2.
     */
    public final int attempts;

    public ReferrerListener(InstallReferrerClient referrerClient, SharedPreferences preferences, int attempts) {
        this.referrerClient = referrerClient;
        this.preferences = preferences;
        this.attempts = attempts;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        ProxySettings bpSettings = BinuProxy.getSettings();

        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails referrer = referrerClient.getInstallReferrer();
                    bpSettings.mExtras.put("referral", referrer.getInstallReferrer());
                    // Runs only when getInstallReferrer succeeds; a RemoteException skips both the
                    // referral and the counter write, though the connection is still ended below.
                    preferences.edit().putInt("install_referrer", 0).apply();
                } catch (RemoteException e) {
                    Log.e("Util", "onInstallReferrerSetupFinished: ", e);
                }
                referrerClient.endConnection();
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                bpSettings.mExtras.put("referral", "SERVICE UNAVAILABLE");
                preferences.edit().putInt("install_referrer", attempts - 1).apply();
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                bpSettings.mExtras.put("referral", "UNSUPPORTED");
                preferences.edit().putInt("install_referrer", -1).apply();
                break;
            // Any other code records "ERROR" followed by the number, e.g. "ERROR 3", and lowers
            // the counter the same way as an unavailable service.
            default:
                String tag = "onInstallReferrerSetupFinished: responseCode=" + responseCode;
                bpSettings.mExtras.put("referral", "ERROR " + responseCode);
                preferences.edit().putInt("install_referrer", attempts - 1).apply();
        }
    }

    /**
     * Disconnection is ignored; nothing here reconnects or retries.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}

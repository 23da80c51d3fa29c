/*
 * Collects runtime permission requests chosen by boolean resources and requests them on Android
 * 6.0 and later. It then packs app settings from resources and build constants into a Bundle,
 * which goes to setAppAttributes before the base class's onCreate runs. onStop and onDestroy call
 * the base class first and then log to standard output.
 */
package nu.bi.binuapp;

import android.Manifest;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.BinuAppAttributes;

public final class MainActivity extends BinuActivity {

    @Override
    public void onCreate(Bundle bundle) {
        String createdMessage = "onCreate: " + this;

        List<String> permReqs = new ArrayList<>();

        Resources resources = this.getResources();

        if (resources.getBoolean(R.bool.locationPermission)) {
            permReqs.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permReqs.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (resources.getBoolean(R.bool.storagePermission))
            permReqs.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Runtime permission requests exist only from API 23 (M), since older versions grant
        // permissions at install. An empty list sends no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permReqs.isEmpty())
                requestPermissions(permReqs.toArray(new String[0]), 2);
        }

        Bundle extras = new Bundle();
        extras.putString("deployment", BuildConfig.PROXY_NAME);
        extras.putInt("binuAppId", resources.getInteger(R.integer.binuAppId));
        extras.putString("appNodeUrl", getString(R.string.homeUrl));
        extras.putString("mode", BinuAppAttributes.DeployMode.STANDALONE.name());
        extras.putInt("buildId", resources.getInteger(R.integer.buildId));
        extras.putString("productCode", getString(R.string.productCode));
        extras.putString("channel", getString(R.string.channel));
        extras.putBoolean("showVideoAd", false);
        // Colors are sent as the decimal text of the packed ARGB int, so opaque red 0xFFFF0000
        // becomes "-65536".
        extras.putString("abColor",
                Integer.toString(resources.getColor(R.color.actionBarColor)));
        extras.putString("sbColor",
                Integer.toString(resources.getColor(R.color.statusBarColor)));

        extras.putBoolean("abDarkIcon",
                resources.getBoolean(R.bool.useDarkActionBarIcons));

        extras.putBoolean("showSplash", resources.getBoolean(R.bool.useSplashScreen));
        // The attributes are set before super.onCreate, so they are already in place when the base
        // class's creation runs.
        setAppAttributes(extras);

        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("MainActivity: onDestroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("MainActivity: onStop");
    }
}

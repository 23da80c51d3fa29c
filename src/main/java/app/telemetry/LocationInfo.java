/*
 * Captures coarse location, locale, country tag and time zone for telemetry. lastKnown asks for
 * the last fix of the best enabled coarse provider and passes it, or null, to the constructor.
 * With no fix, and with permission granted and location on, the constructor requests one update on
 * the main looper. That update goes to locationListener, which later overwrites the coordinates,
 * time and accuracy of this same object. toString therefore shows whatever values are present at
 * the moment it is called.
 */
package app.telemetry;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.util.Locale;
import java.util.TimeZone;

import shared.text.util.helper.Logger;
import nu.bi.binuproxy.Util;

public class LocationInfo {
    public double latitude;
    public double longitude;
    public final String locale;
    public final String tag;
    public final String timeZone;
    public long time;
    public float accuracy;

    /**
     * As an anonymous inner class it writes directly into this instance's fields; the other three
     * callbacks do nothing.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            time = location.getTime();
            accuracy = location.getAccuracy();
            System.out.println(Logger.newBuilder("location update: ").append(location.toString()).toString());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public LocationInfo(Context context, Location loc, String countryIso) {
        if (loc == null) {
            latitude = 0;
            longitude = 0;
            time = 0;
            accuracy = 0;
            // Zeros stand for no fix. Permission is checked first because requestSingleUpdate
            // throws a SecurityException without location permission.
            int coarseLocationPermission = context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
            if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (isLocationEnabled(context, locationManager)) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    System.out.println("Requesting location update");
                    locationManager.requestSingleUpdate(criteria, locationListener, context.getMainLooper());
                }
            }
        } else {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            time = loc.getTime();
            accuracy = loc.getAccuracy();
        }

        Locale locale;
        Configuration configuration = context.getResources().getConfiguration();
        // Before Android N the configuration exposes a single locale; from N on, the first entry
        // of the locale list is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = configuration.locale;
        } else {
            locale = configuration.getLocales().get(0);
        }
        // Language and country are joined by a hyphen, e.g. "en-US"; a locale with no country
        // gives "en-".
        this.locale = locale.getLanguage() + '-' + locale.getCountry();
        this.tag = countryIso;
        timeZone = TimeZone.getDefault().getID();
    }

    public static boolean isLocationEnabled(Context context, LocationManager manager) {
        boolean locationEnabled;
        // From Android P the manager reports the location switch directly. Older versions read
        // LOCATION_MODE and treat a missing setting as off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            locationEnabled = manager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(
                    context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        return locationEnabled;
    }

    public static LocationInfo lastKnown(Context context, String countryIso) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String locationProvider = locationManager.getBestProvider(criteria, true);
        Location location = null;

        // No enabled provider, location turned off or missing permission each leave location null,
        // so the constructor records zeros and may request an update.
        if (locationProvider != null) {
            if (isLocationEnabled(context, locationManager)) {
                int coarseLocationPermission = context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    location = locationManager.getLastKnownLocation(locationProvider);
                }
            }
        }
        return new LocationInfo(context, location, countryIso);
    }

    @NonNull
    @Override
    public String toString() {

        // Coordinates and accuracy are rounded to two decimals, e.g. 51.5074 becomes 51.51; time
        // stays in the epoch milliseconds that Location reports.
        return String.format(Locale.US, "[%.2f,%.2f,%s,%s,%s,%d,%.2f]",
                latitude, longitude,
                Util.jsonEncode(tag), Util.jsonEncode(locale),
                Util.jsonEncode(timeZone), time, accuracy);
    }

}

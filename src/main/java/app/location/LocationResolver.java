/*
 * Picks the newest last-known location among the enabled providers and reports it, or reports that
 * none was found. It does this once per call, on the calling thread, and never requests fresh
 * updates.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.telvotro.capsule360.MyApp;

/**
 * Fetches one location fix: the newest last-known location of the phone's providers.
 */
public class LocationResolver {
    private final LocationResolutionListener listener;

    public LocationResolver(LocationResolutionListener listener) {
        this.listener = listener;
    }

    public void fetchLocation() {
        LocationManager manager = (LocationManager) MyApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // A later fix time wins; on a tie, the provider checked first is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission, the whole lookup counts as finding no fix, even if one
            // was already found.
            best = null;
        }
        if (best != null) {
            listener.onLocationUpdated(best);
        } else {
            listener.onLocationNotFound();
        }
    }
}

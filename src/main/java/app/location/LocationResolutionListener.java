/*
 * Receives one LocationResolver result: either a fix or word that none was found.
 */
package app.location;

import android.location.Location;

public interface LocationResolutionListener {
    void onLocationUpdated(Location location);

    void onLocationNotFound();
}

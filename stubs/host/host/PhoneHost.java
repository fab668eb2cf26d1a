// Stand-in for the phone around the app under Robolectric (a host, not rebuilt): grants the
// permissions a user would, switches Bluetooth and location on, provides the location service
// package, and brings the stand-in motor devices into range.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import java.util.List;

public class PhoneHost {
    public final Application app;
    public final BluetoothAdapter adapter;
    public final List<StandInDevice> devices = new ArrayList<>();

    public PhoneHost(Application app) {
        this.app = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Only a package entry is installed, so the package manager reports Google Play services
        // as present, but no Play services code or service stands behind it, unlike a phone.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // A new app process: the scanner library's singleton starts over, as it would on a phone.
        try {
            java.lang.reflect.Field instance = BluetoothLeScannerCompat.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pan, tilt and slide stand-ins, in range. */
    public PhoneHost withPanTiltSlide() {
        add(new StandInDevice("CAPSULE360", "C0:00:00:00:10:01", 'P'));
        add(new StandInDevice("CAPSULE360", "C0:00:00:00:10:02", 'T'));
        StandInDevice slide = new StandInDevice("CAPSULESLIDER", "C0:00:00:00:10:03", 'S');
        slide.sliderLength = 100;
        add(slide);
        return this;
    }

    public StandInDevice add(StandInDevice device) {
        devices.add(device);
        device.advertise(adapter);
        return device;
    }
}

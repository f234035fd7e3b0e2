/*
 * Stands in for the platform in activity-level tests. It grants location permission and wires
 * LocationService's binder so that WhereAmI's bindService connects to it. It feeds GPS fixes
 * through the shadow LocationManager and polls the screen until expected text appears.
 */
package com.renteto.whereami;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Plays the device's part for the app under Robolectric: the location permission, the system's
 * side of binding LocationService, location fixes, and time for the tracker's worker.
 */
class Device {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built once per Device, so launch and fix share one service instance.
     */
    final ServiceController<LocationService> service = Robolectric.buildService(LocationService.class);

    Device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.create();
        // Registers this binder for LocationService's component, so WhereAmI's bindService
        // receives it in onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.get().onBind(new Intent(app, LocationService.class)));
    }

    ActivityController<WhereAmI> launch(Intent intent) {
        // setup runs create, start and resume, so onStart binds right away because permission is
        // already granted.
        return Robolectric.buildActivity(WhereAmI.class, intent).setup();
    }

    /** Gives a fix 5 s after the last one, as often as LocationService asks for them. */
    void fix(double latitude, double longitude, float accuracy) {
        // Moving the main looper on by 5 s before each fix lets time-based requests and timeouts
        // in the service fire between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated fix reaches only listeners registered with the shadow LocationManager, so
        // it arrives only while the service has an active request.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Dispatches the delivered fix and whatever it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the tracker's worker run until the screen shows every text, for
     * 10 s at most, and gives back what it shows.
     */
    static String screen(WhereAmI activity, String... texts) throws InterruptedException {
        TextView mapInfo = activity.findViewById(R.id.mapinfo);
        // 200 rounds with 50 ms sleeps give the 10 s cap, while the sleep lets the worker thread
        // post its results.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String shown = mapInfo.getText().toString();
            boolean all = true;
            for (String t : texts)
                all &= shown.contains(t);
            if (all)
                return shown;
            Thread.sleep(50);
        }
        // On timeout it returns what is shown anyway, so the caller's assertion failure shows the
        // actual text.
        return mapInfo.getText().toString();
    }
}

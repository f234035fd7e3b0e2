/*
 * Feeds fixes from the platform LocationManager into the application's shared LocationTracker.
 * onStartCommand starts continuous tracking: it registers as tracker listener, marks the history
 * as moving, goes foreground with an ongoing notification and requests updates from each enabled
 * coarse provider. When the service is only bound and not running, fixes flow until the tracker
 * has a complete fix, then updates stop. stopTracking closes the moving segment and leaves the
 * foreground; onDestroy removes updates and the listener and saves tracker state.
 */
package com.renteto.whereami;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Date;
import java.util.List;

public class LocationService extends Service implements LocationListener, LocationTracker.LocationListener2 {
    private boolean running = false;
    private final IBinder binder = new LocalBinder();
    private LocationManager locationManager = null;

    class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Location permission must already be granted; the lint check is suppressed, and without
     * permission the platform throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    private void requestUpdates(String provider) {
        // At most one update per 5000 ms and per 3 m; one listener serves all providers, so
        // stopUpdates removes every request at once.
        locationManager.requestLocationUpdates(provider, 5000L, 3.0F, this);
    }

    private LocationTracker getAppState() {
        return ((WAIApplication) getApplication()).appState;
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, WhereAmI.class);
        notificationIntent.putExtra("continuous", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 1 and 2 keep the two PendingIntents apart, since intents that differ only
        // in extras would otherwise match as one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, 0);
        Intent stopIntent = new Intent(this, WhereAmI.class);
        stopIntent.putExtra("stop", true);
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent stopPendingIntent = PendingIntent.getActivity(this, 2, stopIntent, 0);

        String channelId = WhereAmI.class.getName();
        int importance = NotificationManager.IMPORTANCE_LOW;

        // From API 26 a notification needs a channel; its id is the package name, and creating an
        // existing channel again has no effect.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(getApplication().getPackageName(), getString(R.string.app_name), importance);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null)
                nm.createNotificationChannel(channel);
            channelId = channel.getId();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.notif_icon);
        builder.setContentTitle(getText(R.string.notification_title));
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.addAction(0, getString(R.string.notification_action_stop), stopPendingIntent);

        LocationInfo info = getAppState().getExtInfo();
        if (info != null && info.isResolved())
            builder.setContentText(info.getDescription());
        return builder.build();
    }

    private void requestAllProviders() {
        if (locationManager == null)
            return;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        List<String> providers = locationManager.getProviders(criteria, true);
        if (providers != null) {
            for (String p : providers)
                requestUpdates(p);
        }
    }

    private void stopUpdates() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    public void startLocationUpdates()
    {
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        requestAllProviders();
    }

    @Override
    public void onExtInfo(LocationInfo info) {
        // Only while tracking, so a late update cannot post the notification again after
        // stopTracking removed it.
        if (!running)
            return;
        // Same id as startForeground, so the foreground notification gets the new text instead of
        // a second one appearing.
        NotificationManagerCompat.from(this).notify(R.string.app_name, buildNotification());
    }

    @Override public void onLocation(AccurateLocation loc) {}
    @Override public void onSunTimes(Date rise, Date set) {}
    @Override public void onCalcError(String msg) {}
    @Override public void onUnexpectedError(String err) {}

    void restartService() {
        Intent restartServiceIntent = new Intent(getApplicationContext(), LocationService.class);
        getApplication().startService(restartServiceIntent);
    }

    void stopTracking() {
        if (!isRunning())
            return;
        running = false;
        getAppState().getHistory().setMoving(false);
        stopForeground(true);
        stopSelf();
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding registers the listener without setting running, so a bound-only service stops
        // updates once a complete fix arrives.
        getAppState().addListener(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopUpdates();
        getAppState().removeListener(this);
        getAppState().saveState(AppInfo.getPrefs());
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        getAppState().updateLocation(new AccurateLocation(location));
        if (!isRunning() && getAppState().hasCompleteFix())
            stopUpdates();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
        // Picks up providers switched on after updates began.
        requestUpdates(s);
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getAppState().addListener(this);
        running = true;
        getAppState().getHistory().setMoving(true);

        startForeground(R.string.app_name, buildNotification());
        startLocationUpdates();

        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY;
    }
}

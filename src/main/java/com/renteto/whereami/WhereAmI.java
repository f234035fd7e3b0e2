/*
 * Binds LocationService only while the activity is started, and only once fine-location permission
 * is granted. When the binding connects, the service's updates are started, any pending stop
 * request is applied, and this activity joins the application's LocationTracker as a listener.
 * From then on, tracker callbacks build four text parts: fix, address, sun times and error. Each
 * callback builds its string on the calling thread and then stores it and redraws on the UI
 * thread, so the text fields are only written there. onStop undoes the listener and the binding in
 * reverse order.
 */
package com.renteto.whereami;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The main screen. It binds LocationService, shows the tracker's fix, address and sun times, and
 * starts or stops continuous tracking.
 */
public class WhereAmI extends Activity implements LocationTracker.LocationListener2
{
    /**
     * Non-null only between onServiceConnected and onStop or onServiceDisconnected; toggleTracking
     * treats null as "not running".
     */
    private LocationService service = null;
    private boolean bound = false;
    /**
     * Kept until a service exists, because onCreate and onNewIntent can run before the binding has
     * connected.
     */
    private boolean stopRequested = false;
    private TextView mapInfo;
    private Button track;
    /**
     * fixText starts null but onCreate sets it before any show() can run; the other parts start
     * empty so show() skips them.
     */
    private String fixText, addressText = "", sunText = "", errorText = "";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((LocationService.LocalBinder) binder).getService();
            // stopIfRequested comes after startLocationUpdates, so a pending stop overrides the
            // start. showTracking comes after both, so the button reflects the result.
            service.startLocationUpdates();
            stopIfRequested();
            showTracking(service.isRunning());
            // The listener is added first so that refreshListeners includes this screen in what it
            // sends out.
            getAppState().addListener(WhereAmI.this);
            getAppState().refreshListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true here, so bind() will not rebind, while onStop still calls
            // unbindService.
            service = null;
        }
    };

    private LocationTracker getAppState() {
        // The cast requires the application class to be WAIApplication; any other application
        // class throws ClassCastException.
        return ((WAIApplication) getApplication()).appState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mapInfo = findViewById(R.id.mapinfo);
        track = findViewById(R.id.track);
        track.setOnClickListener(v -> toggleTracking());
        fixText = getString(R.string.locating);

        // The height the user left the map at is applied when the view is attached.
        SharedPreferences prefs = AppInfo.getPrefs();
        MapInfoView mapInfoView = findViewById(R.id.mapinfoview);
        if (prefs.contains("map_height"))
            mapInfoView.setMapHeight(prefs.getInt("map_height", 0));
        mapInfoView.setOnMapHeightChangedListener(
                height -> prefs.edit().putInt("map_height", height).apply());

        // A re-creation, which gets a saved state, is not a new launch.
        if (savedInstanceState == null) {
            // Static counter, persisted at once under w_launch_count; AppInfoTest relies on
            // recreations not counting.
            AppInfo.launchCount++;
            prefs.edit().putLong("w_launch_count", AppInfo.launchCount).apply();
        }
        if (AppInfo.showAds())
            ((WAIApplication) getApplication()).initAds();

        // Only recorded here; it takes effect in onServiceConnected, since no service is bound yet
        // during onCreate.
        stopRequested = getIntent().getBooleanExtra("stop", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent makes getIntent return this newer intent. If the service is already bound the
        // stop happens now, otherwise it waits for the connection.
        stopRequested = intent.getBooleanExtra("stop", false);
        stopIfRequested();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Request code 1; onRequestPermissionsResult binds on a grant without checking the code.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            bind();
        else
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, from a cancelled request, or a denial leaves the activity unbound, so
        // no listener is added and the text stays as onCreate left it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            bind();
    }

    @Override
    protected void onStop() {
        // Removed before unbinding, so tracker callbacks stop reaching a stopped screen.
        getAppState().removeListener(this);
        if (bound) {
            unbindService(connection);
            bound = false;
            // Cleared here because Android does not call onServiceDisconnected for a deliberate
            // unbind.
            service = null;
        }
        super.onStop();
    }

    private void bind() {
        // bindService returns false when it cannot bind, leaving bound false so the next onStart
        // tries again.
        if (!bound)
            bound = bindService(new Intent(this, LocationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void stopIfRequested() {
        if (stopRequested && service != null) {
            // Cleared before acting, so a later reconnection does not stop tracking a second time.
            stopRequested = false;
            service.stopTracking();
            showTracking(false);
        }
    }

    private void toggleTracking() {
        // startService keeps the service started independently of this binding, so tracking
        // survives the activity being stopped.
        boolean start = service == null || !service.isRunning();
        if (start)
            startService(new Intent(this, LocationService.class));
        else
            service.stopTracking();
        // The button follows the chosen action rather than re-reading isRunning.
        showTracking(start);
    }

    private void showTracking(boolean running) {
        track.setText(running ? R.string.stop_tracking : R.string.start_tracking);
    }

    /**
     * The tracker calls from its worker thread too, so each text is made there and shown on the
     * UI thread.
     */
    private void show() {
        StringBuilder sb = new StringBuilder();
        // Separators go only between non-empty parts. For example, fix "A", address "", sun "S"
        // and error "" display as "A\n\nS".
        for (String s : new String[] {fixText, addressText, sunText, errorText}) {
            if (s.length() > 0)
                sb.append(sb.length() > 0 ? "\n\n" : "").append(s);
        }
        mapInfo.setText(sb);
    }

    @Override
    public void onLocation(AccurateLocation location) {
        // A null location puts the locating text back. Otherwise latitude, longitude and accuracy
        // fill the fix format string.
        final String text = (location == null) ? getString(R.string.locating) : getString(R.string.fix,
                location.getLatitude(), location.getLongitude(), location.getAccuracy());
        runOnUiThread(() -> { fixText = text; show(); });
    }

    @Override
    public void onExtInfo(LocationInfo extInfo) {
        final String text = (extInfo != null && extInfo.isResolved()) ? extInfo.toString() : "";
        // A new address also clears errorText, so an earlier error disappears once extended info
        // arrives; an unresolved info blanks the address part.
        runOnUiThread(() -> { addressText = text; errorText = ""; show(); });
    }

    private static String time(Date date) {
        // A null date, such as a day with no sunrise, shows as a dash.
        return (date == null) ? "–" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    @Override
    public void onSunTimes(Date sunrise, Date sunset) {
        final String text = getString(R.string.sun_times, time(sunrise), time(sunset));
        runOnUiThread(() -> { sunText = text; show(); });
    }

    @Override
    public void onUnexpectedError(String message) {
        // Both error kinds share errorText, so the most recent message replaces any earlier one.
        runOnUiThread(() -> { errorText = message; show(); });
    }

    @Override
    public void onCalcError(String message) {
        runOnUiThread(() -> { errorText = message; show(); });
    }
}

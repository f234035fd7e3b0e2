/*
 * Filters incoming location fixes, keeps the accepted one as shared state and pushes changes to
 * registered listeners. updateLocation is the entry point: a valid fix that is not older and not
 * much less accurate replaces lastLocation, joins the history and may queue work for a background
 * HandlerThread. On that thread, WorkerHandler computes sunrise and sunset and resolves extended
 * info, retrying failed lookups with a delay that grows up to 300 seconds. Every notify method
 * holds the listener list's monitor while calling back. loadState and saveState persist the last
 * fix and the history in SharedPreferences as fixed-point longs.
 */
package com.renteto.whereami;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Tracks the current location and related operations, such as
 * querying extra data and computing sunrise/sunset.
 */
class LocationTracker {
    private static final String logTag = LocationTracker.class.getName();

    // Outdated timeout, in seconds
    private static final int outdatedTimeout = 180;

    // Maximum allowed accuracy decrease
    private static final float maxAccuracyDecrease = 1.5f;

    // Maximum allowed accuracy decrease Timeout, in seconds
    private static final int maxAccuracyDecreaseTimeout = 60;

    // Retry delay, in seconds
    private int retrySeconds = 15;

    // History
    private final LocationHistory history = new LocationHistory();

    // Sunrise/sunset
    private Date sunrise = null;
    private Date sunset = null;

    // Location used to compute sunrise/sunset last time
    private AccurateLocation sunLocation = null;

    /**
     * Most recently accepted fix; the worker thread reads it once per message, and updateLocation
     * and reset replace it.
     */
    private AccurateLocation lastLocation;
    /**
     * Set by the worker thread after a successful lookup; null until then and again after reset.
     */
    private LocationInfo extInfo;

    private final WorkerHandler handler;
    private final HandlerThread thread = new HandlerThread(LocationTracker.class.getName());
    /**
     * Every notify, add and remove method locks this list's own monitor.
     */
    private final ArrayList<LocationListener2> listeners = new ArrayList<>();
    /**
     * When true, isValidFix ignores age, so a fix older than outdatedTimeout still passes.
     */
    private boolean allowStale = false;

    interface LocationListener2 {
        void onLocation(AccurateLocation location);
        void onExtInfo(LocationInfo extInfo);
        void onSunTimes(Date sunrise, Date sunset);
        void onUnexpectedError(String message);
        void onCalcError(String message);
    }

    /**
     * The thread is started first because WorkerHandler binds to thread.getLooper(), which needs a
     * started thread.
     */
    LocationTracker() {
        thread.start();
        handler = new WorkerHandler();
    }

    private void notifyCalcError(String message) {
        synchronized (listeners) {
            for (LocationListener2 l : listeners)
                l.onCalcError(message);
        }
    }

    private void notifyUnexpectedError(String message) {
        synchronized (listeners) {
            for (LocationListener2 l : listeners)
                l.onUnexpectedError(message);
        }
    }

    /**
     * A fix 200 seconds old fails unless allowStale is set, while one 170 seconds old passes;
     * coordinates outside plus or minus 90 latitude or 180 longitude fail.
     */
    private boolean isValidFix(AccurateLocation l) {
        if (l == null) {
            return false;
        }

        if ((System.currentTimeMillis() - l.getTime()) > outdatedTimeout*1000 && !allowStale) {
            return false;
        }

        double lat = l.getLatitude();
        double lng = l.getLongitude();

        return !(lat < -90.0) && !(lat > 90.0) && !(lng < -180.0) && !(lng > 180.0);
    }

    private void notifySunTimes() {
        synchronized (listeners) {
            for (LocationListener2 l : listeners)
                l.onSunTimes(sunrise, sunset);
        }
    }

    private void notifyLocation() {
        synchronized (listeners) {
            for (LocationListener2 l : listeners)
                l.onLocation(lastLocation);
        }
    }

    private void notifyExtInfo() {
        synchronized (listeners) {
            for (LocationListener2 l : listeners)
                l.onExtInfo(extInfo);
        }
    }

    AccurateLocation getLastLocation() {
        return lastLocation;
    }

    /**
     * Synchronized on this tracker, as are getHistoryItems and clearHistory, so these three
     * history calls do not interleave.
     */
    synchronized void trimHistory(int maxlength) {
        history.setMaxSize(maxlength);
    }

    /**
     * Reads back the millionths written by saveState: a stored latitude of 47123456 becomes
     * 47.123456.
     */
    void loadState(SharedPreferences prefs) {
        if (prefs.contains("ll_lat")) {
            AccurateLocation l = new AccurateLocation("saved");
            l.setLatitude(prefs.getLong("ll_lat", 0) / 1e6);
            l.setLongitude(prefs.getLong("ll_lng", 0) / 1e6);
            l.setTime(prefs.getLong("ll_time", 0));

            // A stored elevation sentinel of -1000 scales back to -1000, which is below -999, so
            // the altitude stays unset.
            double elv = prefs.getLong("ll_elv", -1000) / 1e6;
            if (elv >= -999)
                l.setAltitude(elv);

            lastLocation = l;
        }

        history.load(prefs);
    }

    /**
     * A newer fix within 60 seconds is dropped when its accuracy radius exceeds 1.5 times the old
     * one: old 10 m and new 20 m give 2.0 and are rejected, while new 14 m gives 1.4 and is kept.
     */
    void updateLocation(AccurateLocation l) {
        if (!isValidFix(l)) {
            return;
        }

        if (lastLocation != null) {
            long newTimestamp = l.getTime();
            long oldTimestamp = lastLocation.getTime();
            if (newTimestamp < oldTimestamp)
                return;

            if (newTimestamp > oldTimestamp && (newTimestamp - oldTimestamp) < maxAccuracyDecreaseTimeout*1000L) {
                float newAccuracy = l.getAccuracy();
                float oldAccuracy = lastLocation.getAccuracy();
                // An old accuracy of 0 yields a ratio of 0, so the new fix is then never rejected
                // on accuracy.
                float accuracyRatio = (oldAccuracy != 0) ? (newAccuracy / oldAccuracy) : 0;
                if (accuracyRatio > maxAccuracyDecrease) {
                    Log.d(logTag, "New location "+l+" is less accurate than old "+lastLocation);
                    return;
                }
            }
        }

        // Assigned before notifying, so listeners that call getLastLocation see the new fix.
        lastLocation = new AccurateLocation(l);
        history.addLocation(l);
        notifyLocation();

        // If extInfo is null or "significantly" changed, grab new ext info
        if (extInfo == null || extInfo.isSignificantMove(lastLocation))
            handler.sendEmptyMessage(WorkerHandler.EXTINFO);

        // If no sunrise/sunset time is available, or moved more than 500 meters from last location, grab new sunset time
        if (sunLocation == null || lastLocation.distanceTo(sunLocation) > 500F)
            handler.sendEmptyMessage(WorkerHandler.SUNTIMES);
    }

    void addListener(LocationListener2 l) {
        synchronized (listeners) {
            if (!listeners.contains(l))
                listeners.add(l);
        }
    }

    void setAllowStale(boolean allow) {
        allowStale = allow;
    }

    Date getSunrise() {
        return sunrise;
    }

    /**
     * Stores values as millionths, truncated by the cast: a latitude of 47.1234567 is stored as
     * 47123456. Accuracy 1000 and elevation -1000 stand in when the fix lacks them.
     */
    void saveState(SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();

        if (lastLocation != null) {
            ed.putLong("ll_time",   lastLocation.getTime());
            ed.putLong("ll_lat", (long)(lastLocation.getLatitude()*1e6));
            ed.putLong("ll_lng", (long)(lastLocation.getLongitude()*1e6));
            ed.putLong("ll_acc", (long)(1e6*(lastLocation.hasAccuracy() ? lastLocation.getAccuracy() : 1000F)));
            ed.putLong("ll_elv", (long)(1e6*(lastLocation.hasAltitude() ? lastLocation.getAltitude() : -1000F)));
            ed.putString("ll_src", lastLocation.getProvider());
            ed.apply();
        }

        // Without ext info, a LocationInfo built from lastLocation, which may itself be null, is
        // saved in its place.
        if (extInfo != null)
            extInfo.saveTo(prefs);
        else
            (new LocationInfo(lastLocation)).saveTo(prefs);

        history.save(prefs);
    }

    void removeListener(LocationListener2 l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    Date getSunset() {
        return sunset;
    }

    LocationHistory getHistory() {
        return history;
    }

    boolean hasExtInfo() {
        return ((lastLocation != null) && (extInfo != null) && extInfo.isResolved());
    }

    synchronized LocationHistory.HistoryEntry[] getHistoryItems() {
        return history.toArray(new LocationHistory.HistoryEntry[0]);
    }

    synchronized void clearHistory() {
        history.clear();
    }

    /**
     * Clearing sunLocation makes the next accepted fix trigger a new sun-time computation.
     * Listeners then receive null ext info and a null location, while sunrise and sunset keep
     * their old values.
     */
    void reset() {
        sunLocation = null;
        extInfo = null;
        notifyExtInfo();
        lastLocation = null;
        notifyLocation();
    }

    /**
     * Reports 1000 when there is no fix.
     */
    float getAccuracy() {
        return (lastLocation != null) ? lastLocation.getAccuracy() : 1000F;
    }

    LocationInfo getExtInfo() {
        return extInfo;
    }

    boolean hasCompleteFix() {
        return (lastLocation != null) && lastLocation.isAccurate();
    }

    /**
     * Replays the current state, which may be null, to every listener; sun times go out only once
     * both are known.
     */
    void refreshListeners() {
        notifyLocation();
        notifyExtInfo();
        if (sunrise != null && sunset != null)
            notifySunTimes();
    }

    @SuppressLint("HandlerLeak")
    private class WorkerHandler extends Handler {
        /**
         * Message codes; RETRYEXT carries in arg1 the delay it was scheduled with.
         */
        private static final int TERMINATE = 3;
        private static final int SUNTIMES = 2;
        private static final int EXTINFO = 0;
        private static final int RETRYEXT = 1;

        WorkerHandler() {
            super(thread.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null)
                return;

            // Read once, so every step of a case uses the same fix even if updateLocation replaces
            // it meanwhile.
            AccurateLocation l = getLastLocation();

            try {
                switch (msg.what) {
                    case TERMINATE:
                        // Quitting the looper ends the worker thread, and messages queued
                        // afterwards are not handled.
                        Looper current = Looper.myLooper();
                        if (current != null)
                            current.quit();
                        break;

                    case SUNTIMES:
                        // Drops further queued SUNTIMES requests, since this run already uses the
                        // latest fix.
                        removeMessages(SUNTIMES);

                        if (l == null)
                            break;

                        try {
                            SunriseCalculator sunriseCalculator = new SunriseCalculator(
                                    l.getLatitude(), l.getLongitude(),
                                    new Date(System.currentTimeMillis()),
                                    0);

                            sunrise = sunriseCalculator.getSunrise();
                            sunset = sunriseCalculator.getSunset();
                            // updateLocation compares new fixes against this location and skips
                            // recomputation until the distance exceeds 500 m.
                            sunLocation = l;

                            notifySunTimes();
                        } catch (Exception x) {
                            Log.e(logTag, "Caught an exception calculating sunset/sunrise: "+x.toString());
                        }
                        break;

                    case EXTINFO:
                    case RETRYEXT:
                        // A retry is skipped when its recorded delay exceeds the current
                        // retrySeconds, which can only be lower after a success has reset it to
                        // 15.
                        if (msg.what == RETRYEXT && msg.arg1 > retrySeconds)
                            break;

                        // Removing pending lookups makes a burst of EXTINFO messages, or a pending
                        // retry, collapse into this single lookup.
                        removeMessages(EXTINFO);
                        removeMessages(RETRYEXT);

                        if (l == null)
                            break;

                        // The retry delay is reset only when no retry is scheduled
                        boolean retry = false;
                        try {
                            LocationInfo i = new LocationInfo(l);
                            i.lookup();
                            // Listeners are notified after lookup and again after fetchExtraData,
                            // so they receive a partial result first. A failure in fetchExtraData
                            // leaves the looked-up info in place but still schedules a retry.
                            extInfo = i;
                            notifyExtInfo();
                            i.fetchExtraData();
                            notifyExtInfo();
                        } catch (LocationInfo.GeocoderException ce) {
                            Log.e(logTag, "calculateExtInfo error: "+ce.toString());
                            notifyCalcError(ce.toString());
                            retry = true;
                        } catch (Exception x) {
                            Log.e(logTag, "calculateExtInfo error: "+x.toString());
                            notifyUnexpectedError(x.toString());
                            retry = true;
                        } finally {
                            // Only a lookup with no failure restores the 15 second delay; after a
                            // failure the block below grows it instead.
                            if (!retry)
                                retrySeconds = 15;
                        }

                        if (retry) {
                            Log.w(logTag, "I/O Error, re-trying in " + retrySeconds + " seconds");
                            sendMessageDelayed(obtainMessage(RETRYEXT, retrySeconds, 0), retrySeconds * 1000);
                            // With each consecutive failure the delay grows by 15 seconds, giving
                            // 15, 30, 45 and so on, and it stays at 300 once reached; each message
                            // carries the delay it was scheduled with.
                            retrySeconds = (retrySeconds < 300) ? (retrySeconds + 15) : 300;
                        }
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            } catch (Exception e) {
                // Exceptions from any case are caught here, so one failing message does not end
                // the worker thread's loop.
                Log.e(logTag, "Caught an exception in the worker thread: "+e.toString());
                notifyUnexpectedError(e.toString());
            }
        }
    }
} // Class LocationTracker

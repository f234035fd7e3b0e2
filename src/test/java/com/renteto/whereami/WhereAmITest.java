/*
 * Drives WhereAmI end to end under Robolectric, each test launching the activity through Device
 * against its own GeodataServer. The tests check the shown fix, address and sun times, then the
 * tracking service's start, foreground notification and stop action, then the map panel's tap and
 * drag gestures and the height they store. The static LocationInfo.geodataUrl outlives a test,
 * which is why @Before sets it again every time.
 */
package com.renteto.whereami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renteto.whereami.stubs.GeodataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;

@RunWith(RobolectricTestRunner.class)
public class WhereAmITest {
    private GeodataServer geodata;
    private Device device;
    private ActivityController<WhereAmI> controller;

    @Before
    public void launch() throws Exception {
        geodata = new GeodataServer();
        LocationInfo.geodataUrl = geodata.url();
        device = new Device();
        controller = device.launch(new Intent(device.app, WhereAmI.class));
    }

    @After
    public void stopGeodata() {
        geodata.close();
    }

    @Test
    public void showsTheFixItsAddressAndTheSunTimes() throws Exception {
        device.fix(40.7484, -73.9857, 10);
        LocationTracker tracker = ((WAIApplication) device.app).appState;
        String shown = Device.screen(controller.get(), "New York", "Sunrise");
        // The fix must show with five decimals and its accuracy as ±10 m, and the address must
        // show with the county in parentheses.
        assertTrue(shown, shown.startsWith("40.74840, -73.98570 (±10 m)"));
        assertTrue(shown, shown.contains("350 5th Avenue, New York, NY 10118 (New York County)"));
        // The expected times are formatted from the tracker's own values in the default locale's
        // short time format, so this checks how they are shown, not how they are calculated.
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        assertTrue(shown, shown.contains("Sunrise " + time.format(tracker.getSunrise())
                + ", sunset " + time.format(tracker.getSunset())));
    }

    @Test
    public void controlStartsTrackingAndTheNotificationStopsIt() throws Exception {
        // Under Robolectric the click only records the service start. The test takes that intent
        // and runs onStartCommand itself, with flags 0 and start id 1, before reading the service.
        controller.get().findViewById(R.id.track).performClick();
        Intent start = shadowOf(device.app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        device.service.withIntent(start).startCommand(0, 1);
        LocationService service = device.service.get();
        assertTrue(service.isRunning());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tracking your location", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification.Action stop = notification.actions[0];
        assertEquals("Stop", stop.title.toString());

        // A new address replaces the notification's text.
        device.fix(40.7484, -73.9857, 10);
        Device.screen(controller.get(), "New York");
        // The notification is fetched by the id R.string.app_name, so the service has to post
        // under that id. Text starting with the street shows the new address reached the
        // notification after the fix.
        Notification replaced = shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(R.string.app_name);
        assertTrue(replaced.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("350 5th Avenue, New York"));

        stop.actionIntent.send();
        // Idling the main looper lets the stop PendingIntent's work run. The activity it starts is
        // then handed to the live activity through newIntent before the service state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(shadowOf(device.app).getNextStartedActivity());
        assertFalse(service.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        LocationHistory history = ((WAIApplication) device.app).appState.getHistory();
        assertEquals(2, history.getLast().type);
    }

    private static void touch(View view, int action, long downTime, float y) {
        // x is fixed at 10. Every event of one gesture shares downTime so the view sees DOWN, MOVE
        // and UP as one gesture, and recycle returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void mapPanelCollapsesRestoresAndResizes() {
        View mapInfo = controller.get().findViewById(R.id.mapinfo);
        View mapFrame = controller.get().findViewById(R.id.latlong_mapframe);
        int height = mapFrame.getHeight();
        assertTrue(height > 20);

        // Two plain taps: the first must collapse the frame to 0 and the second restore the
        // starting height. Each result must also be saved as map_height.
        for (int expected : new int[] {0, height}) {
            long down = SystemClock.uptimeMillis();
            touch(mapInfo, MotionEvent.ACTION_DOWN, down, 100);
            touch(mapInfo, MotionEvent.ACTION_UP, down, 100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, mapFrame.getHeight());
            assertEquals(expected, AppInfo.getPrefs().getInt("map_height", -1));
        }

        // The cap is 60% of the display height with integer division; for example, 1280 px gives
        // 768. The drag from y 400 to y 0 must leave both the frame and map_height at exactly that
        // cap.
        int maxHeight = device.app.getResources().getDisplayMetrics().heightPixels * 60 / 100;
        long down = SystemClock.uptimeMillis();
        touch(mapInfo, MotionEvent.ACTION_DOWN, down, 400);
        touch(mapInfo, MotionEvent.ACTION_MOVE, down, 0);
        touch(mapInfo, MotionEvent.ACTION_UP, down, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(maxHeight, mapFrame.getHeight());
        assertEquals(maxHeight, AppInfo.getPrefs().getInt("map_height", -1));

        // The next start gives the map the height it was left at.
        controller.pause().stop().destroy();
        View nextFrame = device.launch(new Intent(device.app, WhereAmI.class)).get().findViewById(R.id.latlong_mapframe);
        assertEquals(maxHeight, nextFrame.getHeight());
    }

    @Test
    public void mapHeightSetBeforeAttachAppliesWhenNotCollapsible() {
        // Assembles a MapInfoView by hand, still detached, with a 200 px child frame carrying the
        // map-frame id. setMapHeight(150) comes before setContentView attaches it, so the 150 must
        // be held and applied to the frame's layout params afterwards.
        MapInfoView view = new MapInfoView(device.app);
        FrameLayout frame = new FrameLayout(device.app);
        frame.setId(R.id.latlong_mapframe);
        view.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        view.setMapHeight(150);
        controller.get().setContentView(view);
        assertEquals(150, frame.getLayoutParams().height);
    }
}

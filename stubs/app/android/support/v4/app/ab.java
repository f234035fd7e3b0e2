package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for the support library's notification manager compat class (served only as AARs,
 * with no class under this name): it hands on to android.app.NotificationManager.
 */
public class ab {
    private final NotificationManager manager;

    private ab(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ab a(Context context) {
        return new ab(context);
    }

    /** Posts the notification under the id. */
    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }
}

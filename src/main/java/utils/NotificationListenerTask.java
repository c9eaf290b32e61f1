package utils;

import java.util.Timer;
import java.util.TimerTask;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Listener that hands each notification on to another listener from the thread of a timer, so
 * the sender does not wait for the handling.
 */
public class NotificationListenerTask implements NotificationListener {

    private Timer timer;
    private NotificationListener listener;

    public NotificationListenerTask(Timer timer, NotificationListener listener) {
        this.timer = timer;
        this.listener = listener;
    }

    public void handleNotification(final Notification notification, final Object handback) {
        timer.schedule(new TimerTask() {
            public void run() {
                listener.handleNotification(notification, handback);
            }
        }, 0);
    }
}

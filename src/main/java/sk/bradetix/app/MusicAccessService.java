package sk.bradetix.app;

import android.service.notification.NotificationListenerService;

/** An intentionally empty notification listener. */
public final class MusicAccessService extends NotificationListenerService { }

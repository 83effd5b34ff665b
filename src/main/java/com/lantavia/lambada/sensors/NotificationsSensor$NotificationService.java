package com.lantavia.lambada.sensors;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;

import app.logging.LmbLogger;
import notification.NotificationDeduplicator;
import notification.NotificationInfo;
import notification.NotificationListener;
import app.support2.Bootstrap;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Bridges the system notification listener to in-app listeners; shared state is static so callers
 * reach it before or after the system binds the service.
 */
public class NotificationsSensor$NotificationService extends NotificationListenerService {
  public static final Object                                     lock           = new Object();
  public static final CopyOnWriteArraySet<NotificationListener> listeners      = new CopyOnWriteArraySet<>();
  public static       boolean                                    connected      = false;
  public static       NotificationsSensor$NotificationService    instance       = null;
  public final        NotificationDeduplicator                   notificationCache;
  public final        String                                     tag;
  public final        LmbLogger                                  logger;

  public NotificationsSensor$NotificationService() {
    synchronized (lock) {
      // The most recently constructed object replaces the singleton, so a system-created service
      // supersedes one made by getInstance().
      instance = this;
      this.logger = LmbLogger.getInstance();
      this.tag = logger.getTag(this);
      this.notificationCache = NotificationDeduplicator.getInstance();
    }
  }

  @NonNull
  public static NotificationsSensor$NotificationService getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new NotificationsSensor$NotificationService();
      }

      return instance;
    }
  }

  public void registerListener(@NonNull NotificationListener listener) {
    // A listener added while already connected gets its connect callback at once, since the
    // dispatch in onListenerConnected has already run.
    if (connected) {
      listener.onListenerConnected();
    }

    listeners.add(listener);

    logger.debug(tag, "registerListener() listeners size = " + listeners.size());
  }

  public void unregisterListener(@NonNull NotificationListener listener) {
    listeners.remove(listener);

    logger.debug(tag, "unregisterListener() listeners size = " + listeners.size());
  }

  @Override
  public void onListenerConnected() {
    super.onListenerConnected();

    logger.debug(tag, "onListenerConnected() listeners size = " + listeners.size());

    // Initialization runs before connected is set, so no notification reaches listeners before
    // startup.
    Bootstrap.start(this);

    // Set before the loop so a listener registering during dispatch is also told it is connected.
    connected = true;

    // CopyOnWriteArraySet iterates a snapshot, so listeners can be added or removed during
    // dispatch without ConcurrentModificationException.
    for (NotificationListener listener : listeners) {
      listener.onListenerConnected();
    }
  }

  @Override
  public void onListenerDisconnected() {
    super.onListenerDisconnected();

    logger.debug(tag, "onListenerDisconnected() listeners size = " + listeners.size());

    connected = false;
    for (NotificationListener listener : listeners) {
      listener.onListenerDisconnected();
    }
  }

  @Override
  public void onNotificationPosted(StatusBarNotification statusBarNotification) {
    if (connected) {
      NotificationInfo info = NotificationInfo.fromStatusBarNotification(statusBarNotification, 1);

      // Each notification that parses and is not a duplicate goes to every initialized listener;
      // uninitialized listeners miss it and it is not queued.
      if (info != null && !notificationCache.isDuplicate(info)) {
        for (NotificationListener listener : listeners) {
          if (listener.isInitialized()) {
            listener.onNotificationPosted(info);
          }
        }
      }
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
    if (connected) {
      NotificationInfo notificationInfo = NotificationInfo.fromStatusBarNotification(statusBarNotification, 0);

      if (notificationInfo != null) {
        // Dropped from the deduplicator so a later post matching it is not rejected as a
        // duplicate.
        notificationCache.remove(notificationInfo);

        for (NotificationListener listener : listeners) {
          if (listener.isInitialized()) {
            listener.onNotificationRemoved(notificationInfo);
          }
        }
      }
    }
  }
}

package app.telvidor;

import android.Manifest;

import androidx.annotation.NonNull;

import app.context.AppContext;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;
import app.permission2.BasePermissionChecker;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The flags field is an OR of ProtectionType ids. The read lock guards queries and the write lock
 * guards applySettings.
 */
public class ProtectionManager {

    public static ProtectionManager instance;

    public static synchronized ProtectionManager getInstance() {
        if (instance == null) {
            instance = new ProtectionManager();
        }

        return instance;
    }

    public final ReadWriteLock lock = new ReentrantReadWriteLock();

    public int flags = 0;

    public int getFlags() {return flags;}

    /**
     * Sets a type's bit when its permission is missing, with no effect on the field. SMS counts
     * only when both READ_SMS and RECEIVE_SMS are denied. Example: only the accessibility
     * permission is missing, so the result is 4.
     */
    public int computeEnabledFlags() {
        boolean smsPermDenied = isPermissionDenied(Manifest.permission.READ_SMS) && isPermissionDenied(Manifest.permission.RECEIVE_SMS);
        boolean notificationPermDenied = isPermissionDenied("NOTIFICATION_ACCESS");
        boolean accessibilityPermDenied = isPermissionDenied("ACCESSIBILITY");

        int flags = (smsPermDenied ? ProtectionType.SMS_PROTECTION.getId(): 0) |
                (notificationPermDenied ? ProtectionType.NOTIFICATION_PROTECTION.getId(): 0) |
                (accessibilityPermDenied ? ProtectionType.CHAT_PROTECTION.getId(): 0);

        return flags;
    }

    public boolean isProtectionEnabled(@NonNull ProtectionType protection) {
        lock.readLock().lock();

        try {
            return (flags & (protection.getId())) != 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    public final boolean isPermissionDenied(@NonNull String permission) {
        return !BasePermissionChecker.isGranted(AppContext.requireInstance(), permission);
    }

    public boolean isAlertEnabled(@NonNull LambadaZenlaVex alert) {
        lock.readLock().lock();

        try {
            // alert types: 0 = SMS, 1 = notification, 4 = chat
            if(alert.getType() == 0) {
                if ((flags & (ProtectionType.SMS_PROTECTION.getId())) != 0){
                    return true;
                }
                return false;
            }
            else if(alert.getType() == 1) {
                if ((flags & (ProtectionType.NOTIFICATION_PROTECTION.getId())) != 0){
                    return true;
                }
                return false;
            }
            else if(alert.getType() == 4) {
                if ((flags & (ProtectionType.CHAT_PROTECTION.getId())) != 0){
                    return true;
                }
                return false;
            }

        } finally {
            lock.readLock().unlock();
        }
        return false;
    }

    /**
     * DEFAULT leaves a bit as it is, ENABLED sets it and DISABLED clears it. Example: flags 0b101
     * with CHAT_PROTECTION DISABLED gives 0b001.
     */
    public void applySettings(@NonNull ProtectionSettings settings) {
        lock.writeLock().lock();

        try {
            for (ProtectionType protection: ProtectionType.values()) {
                if (settings.getState(protection) != SettingState.DEFAULT) {
                    flags = (flags & ~(protection.getId())) | ((settings.getState(protection) == SettingState.ENABLED)? protection.getId(): 0);
                    if(protection == ProtectionType.CHAT_PROTECTION) {
                        // ReentrantReadWriteLock lets the write-lock holder also take the read
                        // lock, so this call does not block. The observer is notified while the
                        // write lock is still held.
                        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).setBelbeDex(isProtectionEnabled(ProtectionType.CHAT_PROTECTION));
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}

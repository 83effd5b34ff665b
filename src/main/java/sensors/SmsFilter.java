package sensors;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import sms.SmsMessage2;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shared duplicate filter for SMS, keyed by first address or by sender, with a window of
 * ACTION_TIMEOUT_MS.
 */
public class SmsFilter {
    /**
     * Times come from SystemClock.elapsedRealtime, so wall-clock changes do not shift the window.
     */
    private static final long ACTION_TIMEOUT_MS = 3000L;
    public final ConcurrentHashMap<String, Long> lastSeenBySender = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> lastSeenByAddress = new ConcurrentHashMap<>();

    public final ReentrantLock lock = new ReentrantLock();
    public long lastCleanupTime = 0L;
    final public LmbLogger logger;
    final public String logTag;
    public static SmsFilter instance;

    public SmsFilter(@NonNull AppContext context) {
        logger = LmbLogger.getInstance();
        logTag = logger.getTag(this);
    }

    /**
     * The context matters only on the first call, and the constructor does not keep it.
     */
    public synchronized static SmsFilter getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new SmsFilter(context);
        }

        return instance;
    }

    /**
     * Strictly greater than the timeout, so an entry exactly 3000 ms old survives.
     */
    @NonNull
    public final ArrayList<String> findExpired(@NonNull ConcurrentHashMap<String, Long> map, long currentTime) {
        ArrayList<String> idsToRemove = new ArrayList<>();

        for (Map.Entry<String, Long> entry : map.entrySet()) {
            long elapsedTime = currentTime - entry.getValue();
            if (elapsedTime > ACTION_TIMEOUT_MS) {
                idsToRemove.add(entry.getKey());
            }
        }
        return idsToRemove;
    }

    /**
     * Caps keys at 100 characters. Only isSenderRecent applies it.
     */
    public final String truncateKey(@NonNull String key) {
        if (key.length() > 100) {
            return key.substring(0, 100);
        }
        return key;
    }

    /**
     * Prunes at most once every 3000 ms. lastCleanupTime starts at 0, so the first call after 3 s
     * of uptime prunes.
     */
    public final void cleanupIfNeeded(long current) {
        // A concurrent caller skips the cleanup instead of waiting for the lock.
        if (!lock.tryLock())
            return;

        try {
            long elapsedTime = current - lastCleanupTime;

            if (elapsedTime < ACTION_TIMEOUT_MS)
                return;

            lastCleanupTime = current;

            // Maps with 10 or fewer entries are left unpruned.
            if (lastSeenBySender.size() > 10) {
                removeExpiredSenders(current);
            }

            if (lastSeenByAddress.size() > 10) {
                removeExpiredAddresses(current);
            }
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
        } finally {
            lock.unlock();
        }
    }

    public final void removeExpiredSenders(long currentTime) {
        ArrayList<String> expired = findExpired(lastSeenBySender, currentTime);
        for (String id : expired) {
            lastSeenBySender.remove(id);
        }
    }

    public final void removeExpiredAddresses(long currentTime) {
        ArrayList<String> expired = findExpired(lastSeenByAddress, currentTime);
        for (String id : expired) {
            lastSeenByAddress.remove(id);
        }
    }

    public boolean isSpam(@NonNull SmsMessage2 message) {
        String sender = message.getSender();
        Set<String> addresses = message.getAddresses();
        return isDuplicate(sender, addresses);
    }

    /**
     * When addresses exist, only the first one in iteration order decides, and the sender is
     * ignored.
     */
    public final boolean isDuplicate(@NonNull String sender, @NonNull Set<String> addresses) {
        long currentTime = SystemClock.elapsedRealtime();

        cleanupIfNeeded(currentTime);

        if (!addresses.isEmpty()) {
            Iterator<String> iterator = addresses.iterator();
            if (iterator.hasNext()) {
                String address = iterator.next();
                return isAddressRecent(address, currentTime);
            }
        }

        // An empty sender with no addresses always counts as a duplicate. Sender "X" at t=0 is
        // new, at t=2500 it is a duplicate, and at t=3200 it is new again.
        if (!sender.isEmpty() && !isSenderRecent(sender, currentTime)) {
            lastSeenBySender.put(sender, currentTime);
            return false;
        }
        return true;
    }

    /**
     * Records the time only when the sender is not recent. The window runs from the start of a
     * burst and is not extended by repeats.
     */
    public final boolean isSenderRecent(@NonNull String sender, long current) {
        sender = truncateKey(sender);
        Long lastTimeSeenBySender = lastSeenBySender.get(sender);
        if (lastTimeSeenBySender != null) {
            long elapsedTime = current - lastTimeSeenBySender;
            if (elapsedTime <= ACTION_TIMEOUT_MS) {
                return true;
            }
        }
        lastSeenBySender.put(sender, current);
        return false;
    }

    /**
     * Same rule as isSenderRecent, but the address is used without truncation.
     */
    public final boolean isAddressRecent(@NonNull String address, long current) {
        Long lastTimeSeenByAddress = lastSeenByAddress.get(address);
        if (lastTimeSeenByAddress != null) {
            long elapsedTime = current - lastTimeSeenByAddress;
            if (elapsedTime <= ACTION_TIMEOUT_MS) {
                return true;
            }
        }
        lastSeenByAddress.put(address, current);
        return false;
    }
}

/*
 * Tracks the set of user profiles as UserHandle hash codes and persists them as strings under
 * "LAMBADA_USER_HASHES_KEY". With now=true, setPermission merges the saved hashes into userHashes.
 * While active, it compares them with UserManager.getUserProfiles: new hashes dispatch
 * LMB_PERM_USER_PROFILE with LEVEL_PARTIAL, and vanished ones with LEVEL_FULL. If the sensor turns
 * inactive mid-scan, the method returns, leaving earlier in-memory changes unsaved.
 */
package app.monitor;

import android.os.UserHandle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.rules.DetectionRules;

public class UserProfileSensor extends SpecialPermissionMonitor {
    public static UserProfileSensor instance;
    public static final String logTag = LmbLogger.getInstance().getClassTag(UserProfileSensor.class);

    /**
     * Loaded values are added, not replaced, so repeated loads cannot create duplicates.
     */
    public Set<Integer> userHashes = new HashSet<>();

    public UserProfileSensor() {
        super(
                new HashSet<>(
                        Arrays.asList(
                                EventType.LMB_PERM_USER_PROFILE)),
                "LAMBADA_USER_HASHES_KEY");
    }

    @NonNull
    public static synchronized UserProfileSensor getInstance() {
        if (instance == null) instance = new UserProfileSensor();
        return instance;
    }

    @Override
    public void setPermission(
            boolean now
    ) {
        if (now) {
            Set<String> hashNames = getPreferences().getStringSet("LAMBADA_USER_HASHES_KEY", new HashSet<>());
            if (hashNames != null) {
                for (String hashName : hashNames) userHashes.add(Integer.parseInt(hashName));
            }
        }
        if (isActive()) {
            List<UserHandle> userList = getContext().getSystemService(android.os.UserManager.class).getUserProfiles();
            // An empty list is treated like null: it is logged, reported, and no comparison is
            // made.
            if (userList == null || userList.size() == 0) {
                LmbLogger.getInstance().error(logTag, "User list was null");
                ExceptionReporter.getInstance().handleException(
                        new Exception("User list was null"));
            } else {
                boolean changed = false;
                List<Integer> currentUsers = new ArrayList<>();
                for (UserHandle user : userList) {
                    currentUsers.add(user.hashCode());
                }
                // Report profiles that appeared since the last check.
                for (Integer userHash : currentUsers) {
                    // Checked before each profile; returning here skips the save below.
                    if (!isActive()) return;
                    if (!userHashes.contains(userHash)) {
                        // LEVEL_PARTIAL in INTEGER_ACTION marks an added profile; LEVEL_FULL
                        // marks a removed one.
                        dispatchEvent(new AppSnapshot(EventType.LMB_PERM_USER_PROFILE, null, now)
                                .putValue(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_PARTIAL)
                                .putValue(EventKey.INTEGER_USER_PROFILE_HASH, userHash));
                        userHashes.add(userHash);
                        changed = true;
                    }
                }
                // Report profiles that are gone.
                Iterator<Integer> iterator =
                        userHashes.iterator();
                while (iterator.hasNext()) {
                    if (!isActive()) return;
                    Integer userHash = iterator.next();
                    if (!currentUsers.contains(userHash)) {
                        dispatchEvent(new AppSnapshot(EventType.LMB_PERM_USER_PROFILE, null, now)
                                .putValue(EventKey.INTEGER_ACTION, DetectionRules.LEVEL_FULL)
                                .putValue(EventKey.INTEGER_USER_PROFILE_HASH, userHash));
                        iterator.remove();
                        changed = true;
                    }
                }
                // Saves the whole set after any change. Example: saved {10, 11}, current {10, 12}:
                // 12 is added, 11 is removed, and {"10", "12"} is written.
                if (changed) {
                    Set<String> newHashes = new HashSet<>();
                    for (Integer currentHash : userHashes) {
                        newHashes.add(Integer.toString(currentHash));
                    }
                    savePreference(newHashes);
                }
            }
        }
    }
}

package app.telvidor;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class ProtectionSettings {

    /**
     * Every ProtectionType is set to DEFAULT in the constructor, so getState never returns null
     * for any enum value.
     */
    public final Map<ProtectionType, SettingState> states = new HashMap<>();

    public ProtectionSettings() {
        for (ProtectionType protection: ProtectionType.values()) {
            states.put(protection, SettingState.DEFAULT);
        }
    }

    public SettingState getState(@NonNull ProtectionType protection) {return states.get(protection);}

    /**
     * Returns this so several calls can be chained.
     */
    public ProtectionSettings setState(@NonNull ProtectionType protection, @NonNull SettingState state) {
        states.put(protection, state);
        return this;
    }
}

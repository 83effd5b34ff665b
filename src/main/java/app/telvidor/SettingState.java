package app.telvidor;

/**
 * DEFAULT tells applySettings to keep the current flag unchanged.
 */
public enum SettingState {
   DEFAULT,
   ENABLED,
   DISABLED;
}

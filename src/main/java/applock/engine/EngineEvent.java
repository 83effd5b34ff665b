/*
 * Carries one event through the engine's handler: its type and an optional package name, which is
 * null for events such as SUCCESSFUL_UNLOCK or VIEW_ATTACHED.
 */
package applock.engine;

public class EngineEvent {
   public EventType type;
   public String packageName;

   public EngineEvent(EventType type, String packageName) {
      this.type = type;
      this.packageName = packageName;
   }

   public static enum EventType {
      LOCKED_PACKAGE_FOREGROUND,
      NOT_LOCKED_PACKAGE_FOREGROUND,
      SUCCESSFUL_UNLOCK,
      MOVE_TO_FOCUS_VIEW,
      HIDE_NO_FOCUS_VIEW,
      HIDE_SCREEN,
      CONFIG_CHANGED,
      REDRAW_SCREEN,
      VIEW_ATTACHED;

      private EventType() {
      }
   }
}

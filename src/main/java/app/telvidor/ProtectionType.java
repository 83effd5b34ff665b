package app.telvidor;

/**
 * Each id is a distinct single bit so types can be combined in one int mask. A new type needs the
 * next free bit, 1 << 3.
 */
public enum ProtectionType {

   SMS_PROTECTION(1 << 0),
   NOTIFICATION_PROTECTION(1 << 1),
   CHAT_PROTECTION(1 << 2);

   private final int id;

   ProtectionType(int id) {
      this.id = id;
   }

   public int getId() {
      return id;
   }

}

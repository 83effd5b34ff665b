package notification;

/**
 * Each field has its own bit, so flags combine into link masks with OR.
 */
public enum NotificationField {
    TITLE(1 << 0),
    TEXT(1 << 1),
    SUB_TEXT(1 << 2),
    TICKER_TEXT(1 << 3),
    BIG_TEXT(1 << 4);

    public final int flag;

    NotificationField(int flag) {
        this.flag = flag;
    }
}

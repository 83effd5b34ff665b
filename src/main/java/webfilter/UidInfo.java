package webfilter;

/**
 * Android's reserved system uids (AID_* values); uids without a package resolve to their name.
 * An unlisted uid gives UNKNOWN, whose uid is -1.
 */
public enum UidInfo {
    ROOT(0),
    SYSTEM(1000),
    RADIO(1001),
    BLUETOOTH(1002),
    GRAPHICS(1003),
    INPUT(1004),
    AUDIO(1005),
    CAMERA(1006),
    LOG(1007),
    COMPASS(1008),
    MOUNT(1009),
    WIFI(1010),
    ADB(1011),
    INSTALL(1012),
    MEDIA(1013),
    DHCP(1014),
    SDCARD_RW(1015),
    VPN(1016),
    KEYSTORE(1017),
    USB(1018),
    DRM(1019),
    MDNSR(1020),
    GPS(1021),
    MEDIA_RW(1023),
    MTP(1024),
    NFC(1027),
    SHELL(2000),
    CACHE(2001),
    DIAG(2002),
    NET_BT_ADMIN(3001),
    NET_BT(3002),
    INET(3003),
    NET_RAW(3004),
    NET_ADMIN(3005),
    NET_BW_STATS(3006),
    NET_BW_ACCT(3007),
    DNS(1051),
    DNS_TETHER(1052),
    NOBODY(9999),
    UNKNOWN(-1);

    public final int uid;

    UidInfo(int uid) {
        this.uid = uid;
    }

    public static UidInfo fromUid(int uid) {
        for (UidInfo info : values()) {
            if (info.uid == uid) {
                return info;
            }
        }
        return UNKNOWN;
    }
}

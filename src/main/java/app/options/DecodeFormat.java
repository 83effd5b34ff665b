package app.options;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565;

    /**
     * Used when no format is given; RGB_565 has no alpha.
     */
    public static final DecodeFormat DEFAULT = PREFER_ARGB_8888;
}

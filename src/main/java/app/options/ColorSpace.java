package app.options;

/**
 * Target color space: sRGB or the wider Display P3.
 */
public enum ColorSpace {
    SRGB,
    DISPLAY_P3,
}

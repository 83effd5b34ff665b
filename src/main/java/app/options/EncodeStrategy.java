package app.options;

/**
 * What an encoder writes: source data, transformed result, or nothing.
 */
public enum EncodeStrategy {
    SOURCE,
    TRANSFORMED,
    NONE
}

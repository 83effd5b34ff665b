package app.platform;

/**
 * Marks a part of the app that other parts are given to work with.
 */
public interface Component {
}

// Stand-in for androidx.camera:camera-core (not served by any registry here): only the members this project calls.
package androidx.camera.core;

/**
 * Preview use case. Without a camera library nothing is ever drawn, so only the surface provider
 * type that the project passes around is kept.
 */
public final class Preview {
    private Preview() {
    }

    /** Supplies the surface a preview is drawn on. */
    public interface SurfaceProvider {
    }
}

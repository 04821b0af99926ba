// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.layers.strategies.interfaces;

public interface ScreenSpacePainter {
    /** The chart closed: release the canvases. */
    void dispose();
}

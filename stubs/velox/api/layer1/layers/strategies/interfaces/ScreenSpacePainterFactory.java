// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.layers.strategies.interfaces;

public interface ScreenSpacePainterFactory {
    /** Called by the host when a chart opens, with a factory for canvases on that chart. */
    ScreenSpacePainter createScreenSpacePainter(String indicatorName, String indicatorAlias,
            ScreenSpaceCanvasFactory canvasFactory);
}

// Stand-in for the host platform: the canvas factory it hands a screen-space painter, recording the shapes.
package standin;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;

/**
 * Keeps each canvas it creates; a canvas lists its current shapes, moves only present shapes to
 * removed, and dispose merely sets a flag.
 */
public class RecordingCanvasFactory implements ScreenSpaceCanvasFactory {

    public final List<RecordingCanvas> canvases = new ArrayList<>();

    @Override
    public ScreenSpaceCanvas createCanvas(ScreenSpaceCanvasType type) {
        RecordingCanvas canvas = new RecordingCanvas(type);
        canvases.add(canvas);
        return canvas;
    }

    public static class RecordingCanvas implements ScreenSpaceCanvas {
        public final ScreenSpaceCanvasType type;
        /** Shapes on the canvas now. */
        public final List<CanvasIcon> shapes = new ArrayList<>();
        public final List<CanvasIcon> removed = new ArrayList<>();
        public boolean disposed;

        RecordingCanvas(ScreenSpaceCanvasType type) {
            this.type = type;
        }

        @Override
        public void addShape(CanvasIcon shape) {
            shapes.add(shape);
        }

        @Override
        public void removeShape(CanvasIcon shape) {
            if (shapes.remove(shape)) {
                removed.add(shape);
            }
        }

        @Override
        public void dispose() {
            disposed = true;
        }
    }
}

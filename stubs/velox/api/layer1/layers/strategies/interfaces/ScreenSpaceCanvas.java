// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;

/** A drawing surface whose shapes are placed in data coordinates (time, price) plus pixels. */
public interface ScreenSpaceCanvas {
    void addShape(CanvasIcon shape);

    void removeShape(CanvasIcon shape);

    void dispose();

    enum CompositeCoordinateBase {
        DATA_ZERO
    }

    class CompositeHorizontalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixels;
        public final long data;

        public CompositeHorizontalCoordinate(CompositeCoordinateBase base, int pixels, long data) {
            this.base = base;
            this.pixels = pixels;
            this.data = data;
        }
    }

    class CompositeVerticalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixels;
        public final double data;

        public CompositeVerticalCoordinate(CompositeCoordinateBase base, int pixels, double data) {
            this.base = base;
            this.pixels = pixels;
            this.data = data;
        }
    }

    class PreparedImage {
        public final BufferedImage image;

        public PreparedImage(BufferedImage image) {
            this.image = image;
        }
    }

    /** An image stretched over the rectangle from (x1, y1) to (x2, y2). */
    class CanvasIcon {
        public final PreparedImage image;
        public final CompositeHorizontalCoordinate x1;
        public final CompositeVerticalCoordinate y1;
        public CompositeHorizontalCoordinate x2;
        public final CompositeVerticalCoordinate y2;

        public CanvasIcon(PreparedImage image, CompositeHorizontalCoordinate x1, CompositeVerticalCoordinate y1,
                CompositeHorizontalCoordinate x2, CompositeVerticalCoordinate y2) {
            this.image = image;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public void setX2(CompositeHorizontalCoordinate x2) {
            this.x2 = x2;
        }
    }
}

// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

import java.awt.Color;
import java.awt.image.BufferedImage;

/** One line on the chart: points are added at the current time, NaN leaves a gap. */
public interface Indicator {
    void addPoint(double value);

    void addIcon(double value, BufferedImage icon, int offsetX, int offsetY);

    void setColor(Color color);

    void setWidth(int width);

    void setLineStyle(LineStyle style);
}

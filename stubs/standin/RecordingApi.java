// Stand-in for the host platform: the Api it hands a module, recording what the module registers and sends.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.Indicator;
import velox.api.layer1.simplified.LineStyle;

/**
 * Records what a module does instead of showing it: indicators are kept by name, so a repeated
 * name replaces the earlier entry; messages are appended, and reload only counts calls.
 * getSettings returns the stored object if it fits the class, otherwise a new no-arg instance.
 */
public class RecordingApi implements Api {

    /** Registered indicators by name, in registration order. */
    public final Map<String, RecordedIndicator> indicators = new LinkedHashMap<>();
    public final List<Object> messages = new ArrayList<>();
    public Object settings;
    public int reloads;

    @Override
    public Indicator registerIndicator(String name, GraphType graphType, double initialValue, boolean showLine,
            boolean showWidget) {
        RecordedIndicator indicator = new RecordedIndicator(name, graphType);
        indicators.put(name, indicator);
        return indicator;
    }

    @Override
    public void sendUserMessage(Object message) {
        messages.add(message);
    }

    @Override
    public <T> T getSettings(Class<? extends T> settingsClass) {
        if (settingsClass.isInstance(settings)) {
            return settingsClass.cast(settings);
        }
        try {
            return settingsClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setSettings(Object settings) {
        this.settings = settings;
    }

    @Override
    public void reload() {
        reloads++;
    }

    public static class RecordedIndicator implements Indicator {
        public final String name;
        public final GraphType graphType;
        public final List<Double> points = new ArrayList<>();
        public final List<Icon> icons = new ArrayList<>();
        public Color color;
        public int width;
        public LineStyle lineStyle;

        RecordedIndicator(String name, GraphType graphType) {
            this.name = name;
            this.graphType = graphType;
        }

        @Override
        public void addPoint(double value) {
            points.add(value);
        }

        @Override
        public void addIcon(double value, BufferedImage image, int offsetX, int offsetY) {
            icons.add(new Icon(value, image, offsetX, offsetY));
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public void setLineStyle(LineStyle style) {
            this.lineStyle = style;
        }
    }

    public static class Icon {
        public final double value;
        public final BufferedImage image;
        public final int offsetX;
        public final int offsetY;

        Icon(double value, BufferedImage image, int offsetX, int offsetY) {
            this.value = value;
            this.image = image;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}

// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.messages.indicators;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/** Adds (isAdd true) or removes (isAdd false) a screen-space painter factory on the chart. */
public class Layer1ApiUserMessageModifyScreenSpacePainter {
    public final Class<?> source;
    public final String userName;
    public final boolean isAdd;
    public final ScreenSpacePainterFactory screenSpacePainterFactory;

    private Layer1ApiUserMessageModifyScreenSpacePainter(Builder b) {
        source = b.source;
        userName = b.userName;
        isAdd = b.isAdd;
        screenSpacePainterFactory = b.screenSpacePainterFactory;
    }

    public static Builder builder(Class<?> source, String userName) {
        return new Builder(source, userName);
    }

    public static class Builder {
        private final Class<?> source;
        private final String userName;
        private boolean isAdd;
        private ScreenSpacePainterFactory screenSpacePainterFactory;

        Builder(Class<?> source, String userName) {
            this.source = source;
            this.userName = userName;
        }

        public Builder(Layer1ApiUserMessageModifyScreenSpacePainter m) {
            this(m.source, m.userName);
            isAdd = m.isAdd;
            screenSpacePainterFactory = m.screenSpacePainterFactory;
        }

        public Builder setIsAdd(boolean v) { isAdd = v; return this; }
        public Builder setScreenSpacePainterFactory(ScreenSpacePainterFactory v) { screenSpacePainterFactory = v; return this; }

        public Layer1ApiUserMessageModifyScreenSpacePainter build() {
            return new Layer1ApiUserMessageModifyScreenSpacePainter(this);
        }
    }
}

// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

public enum LineStyle {
    SOLID, DOT, SHORT_DASH, LONG_DASH, DASH_DOT
}

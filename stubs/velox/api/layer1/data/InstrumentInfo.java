// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.data;

/** The addon reads nothing from it; the host hands one in at initialize. */
public class InstrumentInfo {
}

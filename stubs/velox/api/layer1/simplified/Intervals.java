// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

public final class Intervals {
    public static final long INTERVAL_100_MILLISECONDS = 100_000_000L;

    private Intervals() {
    }
}

// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

public interface TimeListener {
    /** Market time in nanoseconds since the epoch. */
    void onTimestamp(long nanoseconds);
}

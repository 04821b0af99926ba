// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

/** A module that implements this is also fed history; the host then says when live data starts. */
public interface HistoricalModeListener {
    void onRealtimeStart();
}

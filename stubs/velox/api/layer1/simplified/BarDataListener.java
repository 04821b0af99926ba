// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

import velox.api.layer1.layers.utils.OrderBook;

public interface BarDataListener {
    /** Called once per interval with the current book and the interval's volumes. */
    void onBar(OrderBook orderBook, Bar bar);

    /** The interval in nanoseconds. */
    long getInterval();
}

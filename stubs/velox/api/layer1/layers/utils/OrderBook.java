// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.layers.utils;

import java.util.TreeMap;

/** A two-sided book of price level to resting size, filled by the host. */
public class OrderBook {
    private final TreeMap<Integer, Long> bids = new TreeMap<>();
    private final TreeMap<Integer, Long> asks = new TreeMap<>();

    /** Sets the size at a level; size 0 removes the level. */
    public void onUpdate(boolean isBid, int price, long size) {
        TreeMap<Integer, Long> side = isBid ? bids : asks;
        if (size == 0) {
            side.remove(price);
        } else {
            side.put(price, size);
        }
    }

    /** Highest bid, or Integer.MAX_VALUE when there are no bids. */
    public int getBestBidPriceOrNone() {
        return bids.isEmpty() ? Integer.MAX_VALUE : bids.lastKey();
    }

    /** Lowest ask, or Integer.MAX_VALUE when there are no asks. */
    public int getBestAskPriceOrNone() {
        return asks.isEmpty() ? Integer.MAX_VALUE : asks.firstKey();
    }

    public long getSizeFor(boolean isBid, int price, long valueIfNone) {
        return (isBid ? bids : asks).getOrDefault(price, valueIfNone);
    }
}

// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

/** Per-order book events; prices are in ticks. */
public interface MarketByOrderDepthDataListener {
    void send(String orderId, boolean isBid, int price, int size);

    void replace(String orderId, int price, int size);

    void cancel(String orderId);
}

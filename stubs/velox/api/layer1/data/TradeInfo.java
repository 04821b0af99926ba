// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.data;

public class TradeInfo {
    public final boolean isBidAggressor;
    /** Id of the resting order that was hit, or null when the feed has no order ids. */
    public final String passiveOrderId;

    public TradeInfo(boolean isBidAggressor, String passiveOrderId) {
        this.isBidAggressor = isBidAggressor;
        this.passiveOrderId = passiveOrderId;
    }
}

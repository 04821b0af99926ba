// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

import velox.api.layer1.data.TradeInfo;

public interface TradeDataListener {
    /** Price in ticks. */
    void onTrade(double price, int size, TradeInfo tradeInfo);
}

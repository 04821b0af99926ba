// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.messages.indicators;

public class Layer1ApiUserMessageModifyIndicator {
    /** PRIMARY draws on the price chart, BOTTOM in the sub-chart below it. */
    public enum GraphType {
        PRIMARY, BOTTOM
    }
}

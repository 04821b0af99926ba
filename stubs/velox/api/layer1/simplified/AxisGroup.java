// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

import java.util.ArrayList;
import java.util.List;

/** Indicators that share one value axis in the sub-chart. */
public class AxisGroup {
    public final List<Indicator> indicators = new ArrayList<>();
    public AxisRules axisRules;

    public void add(Indicator indicator) {
        indicators.add(indicator);
    }

    public void setAxisRules(AxisRules rules) {
        axisRules = rules;
    }
}

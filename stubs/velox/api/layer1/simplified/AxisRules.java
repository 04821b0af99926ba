// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

/** The range an axis always shows, whatever the values. */
public class AxisRules {
    public double includedMin = Double.NaN;
    public double includedMax = Double.NaN;

    public void setIncludedMin(double v) {
        includedMin = v;
    }

    public void setIncludedMax(double v) {
        includedMax = v;
    }
}

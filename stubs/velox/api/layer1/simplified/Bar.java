// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

/** The volume traded in one interval, by aggressor side. */
public class Bar {
    private final long volumeBuy;
    private final long volumeSell;

    public Bar(long volumeBuy, long volumeSell) {
        this.volumeBuy = volumeBuy;
        this.volumeSell = volumeSell;
    }

    public long getVolumeBuy() {
        return volumeBuy;
    }

    public long getVolumeSell() {
        return volumeSell;
    }
}

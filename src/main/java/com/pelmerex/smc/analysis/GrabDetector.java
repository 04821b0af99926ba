package com.pelmerex.smc.analysis;

import com.pelmerex.smc.SmcOrderFlowIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Detects confirmed liquidity grabs.
 *
 * Swept levels are added from ZoneDetector sweeps. A pending sweep is confirmed when the
 * cumulative delta since its bar leans against the swept side by more than
 * grabDeltaMult × EMA volume; it expires after grabConfirmBars bars otherwise.
 * No swing detection — levels come only from Sweeps.
 */
public class GrabDetector {

    public static class GrabSignal {
        public final double price;
        /** true = swept highs (bearish candidate); false = swept lows (bullish candidate) */
        public final boolean isHigh;
        GrabSignal(double price, boolean isHigh) { this.price = price; this.isHigh = isHigh; }
    }

    /** Holds the zone a grab relates to. */
    public static class GrabContext {
        public final ZoneDetector.Zone source;
        GrabContext(ZoneDetector.Zone source) { this.source = source; }
    }

    static class PendingGrab {
        final double price;
        final boolean isHigh;
        final int barIndex;
        long delta;
        PendingGrab(double price, boolean isHigh, int barIndex) {
            this.price = price;
            this.isHigh = isHigh;
            this.barIndex = barIndex;
        }
    }

    private final BarAggregator bars;
    private final SmcOrderFlowIndicator.Settings s;
    private final List<PendingGrab> pendingGrabs = new ArrayList<PendingGrab>();
    private DiagLogger diag;

    public GrabDetector(BarAggregator bars, SmcOrderFlowIndicator.Settings s) {
        this.bars = bars;
        this.s = s;
    }

    public void setDiag(DiagLogger d) { this.diag = d; }

    public void addLevels(List<ZoneDetector.Sweep> sweeps) {
        // Call after the sweep's bar is in the aggregator. That bar's own delta is excluded; only
        // later bars add to it.
        int barIndex = bars.getBarCount() - 1;
        for (ZoneDetector.Sweep sweep : sweeps) {
            // sweep.buySide == true  → buy-side liquidity taken (swept highs, bearish candidate)
            // sweep.buySide == false → sell-side liquidity taken (swept lows, bullish candidate)
            pendingGrabs.add(new PendingGrab(sweep.price, sweep.buySide, barIndex));
        }
    }

    public List<GrabSignal> collectGrabs() {
        List<GrabSignal> grabs = new ArrayList<GrabSignal>(1);
        if (pendingGrabs.isEmpty()) {
            return grabs;
        }

        int currentBar = bars.getBarCount() - 1;
        BarAggregator.Bar bar = bars.getBar(currentBar);
        double emaVol = bars.getEma();
        // A zero threshold, from no EMA yet or zero volume, confirms nothing, but pending sweeps
        // still expire.
        double thresh = s.grabDeltaMult * (Double.isNaN(emaVol) ? 0.0D : emaVol);

        Iterator<PendingGrab> it = pendingGrabs.iterator();
        while (it.hasNext()) {
            PendingGrab p = it.next();

            // Each call adds the newest bar's delta, so this must run exactly once per closed bar.
            if (currentBar > p.barIndex) {
                p.delta += bar.getDelta();
            }

            // Swept highs need net selling. With grabDeltaMult 1.5 and EMA 200 the threshold is
            // 300, and confirmation needs a cumulative delta of -300 or lower.
            boolean confirmed = thresh > 0.0D
                    && (p.isHigh ? p.delta <= -thresh : p.delta >= thresh);

            if (confirmed) {
                grabs.add(new GrabSignal(p.price, p.isHigh));
                if (diag != null) {
                    diag.logEvent("GRAB_CONFIRM", p.isHigh ? "highs" : "lows",
                            String.valueOf(p.delta), String.format(Locale.ROOT, "%.1f", thresh), "");
                }
                it.remove();
            } else if (currentBar - p.barIndex >= s.grabConfirmBars) {
                if (diag != null) {
                    diag.logEvent("GRAB_EXPIRE", p.isHigh ? "highs" : "lows",
                            String.valueOf(p.delta), String.format(Locale.ROOT, "%.1f", thresh), "");
                }
                it.remove();
            }
        }
        return grabs;
    }
}

/*
 * Finds pivot highs and lows in a BarAggregator's bars and turns closes beyond the latest pivots
 * into structure breaks. checkBreaks must run once after each closed bar: it tests only the bar
 * window places before the newest one, so a skipped call loses that pivot. The newest pivot of
 * each kind replaces the previous one, and each break sets the trend that decides whether the next
 * opposite break is a CHoCH or a BOS.
 */
package com.pelmerex.smc.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Pivot HIGH/LOW detection on a bar window. A swing is "broken" when a bar closes beyond it;
 * structure breaks are reported as BOS or CHoCH (break against the current trend).
 */
public class SwingDetector {

    public static class Swing {
        public final double price;
        public final int barIndex;
        public final boolean isHigh;
        public boolean broken;
        public boolean swept;
        Swing(double price, int barIndex, boolean isHigh) {
            this.price = price;
            this.barIndex = barIndex;
            this.isHigh = isHigh;
        }
    }

    public static class StructureBreak {
        public final boolean isBullish; // true = bullish break (swing high broken)
        public final boolean isChoch;   // true = change of character (against trend)
        public final double level;
        StructureBreak(boolean isBullish, boolean isChoch, double level) {
            this.isBullish = isBullish;
            this.isChoch = isChoch;
            this.level = level;
        }
    }

    private final BarAggregator bars;
    private final int window;

    // Pivot history. The newest swing is confirmed `window` bars after its pivot bar.
    private final List<Swing> swings = new ArrayList<Swing>();
    /**
     * Newest high and low pivots; a new pivot replaces them even if they were never broken, and a
     * broken one stays broken so it is reported only once.
     */
    private Swing lastHighSwing;
    private Swing lastLowSwing;
    // 1 = bullish structure, -1 = bearish, 0 = unset
    private int trend = 0;
    /**
     * Pivots found by the latest checkBreaks call; null when that call's window produced none.
     */
    private Swing currentHighSwing;
    private Swing currentLowSwing;

    public SwingDetector(BarAggregator bars, int window) {
        this.bars = bars;
        this.window = Math.max(1, window);
    }

    /** Call after a new bar closes. Returns any structure breaks detected. */
    public List<StructureBreak> checkBreaks() {
        detectSwings();
        List<StructureBreak> breaks = new ArrayList<StructureBreak>(2);
        BarAggregator.Bar last = bars.getBar(bars.getBarCount() - 1);

        if (lastHighSwing != null && !lastHighSwing.broken && last.close > lastHighSwing.price) {
            // A break against a bearish trend is a CHoCH; with trend still 0 the first break is a
            // BOS. Each break then sets the trend to its own direction.
            boolean choch = trend < 0;
            breaks.add(new StructureBreak(true, choch, lastHighSwing.price));
            lastHighSwing.broken = true;
            trend = 1;
        }
        if (lastLowSwing != null && !lastLowSwing.broken && last.close < lastLowSwing.price) {
            boolean choch = trend > 0;
            breaks.add(new StructureBreak(false, choch, lastLowSwing.price));
            lastLowSwing.broken = true;
            trend = -1;
        }
        return breaks;
    }

    private void detectSwings() {
        currentHighSwing = null;
        currentLowSwing = null;

        // The candidate needs window bars on each side: with window 3 and 7 bars, the pivot is
        // index 3 and bars 0..6 are compared; fewer bars give no pivot.
        int pivot = bars.getBarCount() - 1 - window;
        if (pivot - window < 0) return;

        BarAggregator.Bar candidate = bars.getBar(pivot);
        boolean highPivot = true;
        boolean lowPivot = true;
        for (int i = pivot - window; i <= pivot + window; i++) {
            if (i == pivot) continue;
            BarAggregator.Bar reference = bars.getBar(i);
            boolean beforePivot = i < pivot;
            // Earlier bars must stay strictly below the candidate's high (above its low) while
            // later bars may equal it, so in a flat top or bottom only the earliest bar becomes
            // the pivot.
            if (beforePivot ? reference.high >= candidate.high
                            : reference.high > candidate.high) {
                highPivot = false;
            }
            if (beforePivot ? reference.low <= candidate.low
                            : reference.low < candidate.low) {
                lowPivot = false;
            }
            if (!highPivot && !lowPivot) return;
        }

        // An outside bar can be both a high and a low pivot, adding two swings.
        if (highPivot) {
            lastHighSwing = new Swing(candidate.high, pivot, true);
            swings.add(lastHighSwing);
            currentHighSwing = lastHighSwing;
        }
        if (lowPivot) {
            lastLowSwing = new Swing(candidate.low, pivot, false);
            swings.add(lastLowSwing);
            currentLowSwing = lastLowSwing;
        }
    }

    public Swing getCurrentHighSwing() { return currentHighSwing; }
    public Swing getCurrentLowSwing() { return currentLowSwing; }

    /**
     * Returns the live list, which grows with every pivot found.
     */
    public List<Swing> getSwings() { return swings; }

    public int getTrend() { return trend; }
    public double getHighLevel() { return lastHighSwing == null ? Double.NaN : lastHighSwing.price; }
    public double getLowLevel() { return lastLowSwing == null ? Double.NaN : lastLowSwing.price; }
    /**
     * E.g. high 105 and low 95 give 100; NaN until both kinds of pivot exist.
     */
    public double getMidLevel() {
        double h = getHighLevel(), l = getLowLevel();
        return (Double.isNaN(h) || Double.isNaN(l)) ? Double.NaN : (h + l) / 2.0;
    }
}

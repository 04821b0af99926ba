package com.pelmerex.smc.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Gom trade thành bar theo số tick (ticksPerBar).
 * Có high/low (swing chart dùng), ATR và EMA20 volume.
 */
public class BarAggregator {

    private static final int ATR_PERIOD = 14;
    private static final int EMA_PERIOD = 20;

    private final int ticksPerBar;

    private final List<Bar> bars = new ArrayList<>();

    // current bar state
    private double open = Double.NaN;
    private double high;
    private double low;
    private double close;
    private long buyVolume;
    private long sellVolume;
    private int tickCount;

    // indicators
    private double atr = Double.NaN;
    private double ema = Double.NaN;

    public BarAggregator(int ticksPerBar) {
        // Values below 1 are raised to 1, so with ticksPerBar 1 every closeBar() call closes a
        // bar.
        this.ticksPerBar = Math.max(1, ticksPerBar);
    }

    /** Add a trade tick into the current bar. */
    public void onTrade(double price, int size, boolean aggressorIsBuy) {
        // open is NaN between bars. high and low still hold the previous bar's values, so they
        // must be reseeded here before the max/min below.
        if (Double.isNaN(open)) {
            open = high = low = close = price;
        }
        high = Math.max(high, price);
        low = Math.min(low, price);
        close = price;
        if (aggressorIsBuy) buyVolume += size;
        else sellVolume += size;
    }

    /**
     * Close the current bar once this has been called ticksPerBar times.
     * @return the finalized bar, or null if bar not yet complete.
     */
    public Bar closeBar() {
        // This counts calls, not trades, because onTrade() never advances tickCount.
        tickCount++;
        if (tickCount < ticksPerBar) return null;
        tickCount = 0;

        // The counter is already reset, so a window with no trades yields null and a fresh count
        // starts.
        if (Double.isNaN(open)) return null;
        Bar bar = new Bar(open, high, low, close, buyVolume, sellVolume);
        bars.add(bar);
        updateAtr(bar);

        // EMA20 of (buy+sell) volume
        double total = bar.getTotalVolume();
        if (Double.isNaN(ema)) {
            ema = total;
        } else {
            // The smoothing factor is 1/EMA_PERIOD: ema 100 and a bar total of 140 give 102.
            ema += (total - ema) / EMA_PERIOD;
        }

        // reset state for next bar
        open = Double.NaN;
        buyVolume = 0L;
        sellVolume = 0L;
        return bar;
    }

    private void updateAtr(Bar bar) {
        // The new bar is already in the list, so the previous bar is at size-2. The first bar uses
        // its own open as previous close.
        double prevClose = bars.size() > 1 ? bars.get(bars.size() - 2).close : bar.open;
        double tr = Math.max(bar.high - bar.low,
                Math.max(Math.abs(bar.high - prevClose), Math.abs(bar.low - prevClose)));
        if (Double.isNaN(atr)) {
            atr = tr;
        } else {
            // Factor 1/14: atr 10 and a true range of 24 give 11.
            atr += (tr - atr) / ATR_PERIOD;
        }
    }

    public int getBarCount() { return bars.size(); }
    public Bar getBar(int i) { return bars.get(i); }
    public double getAtr() { return atr; }
    public double getEma() { return ema; }

    public static class Bar {
        public final double open, high, low, close;
        public final long buyVolume, sellVolume;

        Bar(double open, double high, double low, double close, long buyVolume, long sellVolume) {
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.buyVolume = buyVolume;
            this.sellVolume = sellVolume;
        }

        public long getTotalVolume() { return buyVolume + sellVolume; }
        public long getDelta() { return buyVolume - sellVolume; }
    }
}

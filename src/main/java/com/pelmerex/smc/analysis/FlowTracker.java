/*
 * Turns order-book snapshots, executed-bar volume and iceberg fills into three directional signals
 * that getCombinedBias blends. Each onBookUpdate compares resting size near the best bid and ask
 * with the previous snapshot, sums that change over a short window and z-scores the sum against a
 * longer baseline. It also records how much aggressive volume traded without moving the mid price.
 * Iceberg ids are registered, updated and removed by the caller, onTradeAtLevel adds their fills,
 * and qualifying fills build iceberg volumes that decay on every book update. Windows and decay
 * are sized in samples, assuming SAMPLES_PER_SECOND updates per second.
 */
package com.pelmerex.smc.analysis;

import com.pelmerex.smc.SmcOrderFlowIndicator;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.simplified.Bar;

/**
 * Order-flow / iceberg evidence for zone defense, computed from DOM snapshots.
 *
 * <p>Combined directional bias, clamped to [-1, 1]:
 * 0.55 * (tanh(zBid / 1.2) - tanh(zAsk / 1.2)) / 2
 * + 0.55 * clamp(2.5 * absorb_bias, -1, 1)
 * + 0.35 * tanh((bid_iceberg - ask_iceberg) / max(1, 4 * minSize))
 */
public class FlowTracker {

    /**
     * Called at most once per iceberg id, on the fill that first makes it qualify, with the total
     * filled size so far.
     */
    public interface IcebergListener {
        void onIceberg(boolean isBid, int price, long filledSize);
    }

    /**
     * Converts the second-based settings into sample counts; e.g. psFastWindowSec 3 gives a
     * 30-slot depth window.
     */
    private static final int SAMPLES_PER_SECOND = 10;
    /**
     * Below this much volume in an absorb window, that side's absorption ratio is taken as 0, so a
     * few trades can't push the bias to an extreme.
     */
    private static final double MIN_WINDOW_VOLUME = 10.0D;

    private final SmcOrderFlowIndicator.Settings settings;
    private final IcebergListener listener;

    /**
     * Previous bid and ask snapshots, price to size; null until the first book with both sides, so
     * that update only seeds them.
     */
    private Map<Integer, Long> prevBids;
    private Map<Integer, Long> prevAsks;

    /**
     * Short rolling sums of per-update depth change; their totals are what the z-score windows
     * compare against their own history.
     */
    private final SumWindow bidDepthWindow;
    private final SumWindow askDepthWindow;
    private final ZScoreWindow bidZScore;
    private final ZScoreWindow askZScore;
    /**
     * Latest z-scores, kept between updates; they stay 0 until a baseline window holds 300
     * samples.
     */
    private double zBid;
    private double zAsk;

    /**
     * Per-update buy and sell volume over the absorb window, and the part of it that traded while
     * the mid price held.
     */
    private final SumWindow sellVolumes;
    private final SumWindow sellAbsorbed;
    private final SumWindow buyVolumes;
    private final SumWindow buyAbsorbed;
    private double lastMid = Double.NaN;

    private final Map<String, IcebergState> icebergs = new HashMap<String, IcebergState>();
    /**
     * Per-update multiplier for iceberg volume: with icebergHalfLifeSec 30, halfLife is 30 × 10 =
     * 300 samples and decay = 0.5^(1/300) ≈ 0.9977, so the volume halves after 300 updates;
     * half-lives under 5 seconds are raised to 5.
     */
    private final double decay;
    private double bidIcebergVolume;
    private double askIcebergVolume;

    public FlowTracker(SmcOrderFlowIndicator.Settings settings, IcebergListener listener) {
        this.settings = settings;
        this.listener = listener;

        int fastSamples = settings.psFastWindowSec * SAMPLES_PER_SECOND;
        int baselineSamples = settings.psBaselineSec * SAMPLES_PER_SECOND;
        int absorbSamples = settings.psAbsorbWindowSec * SAMPLES_PER_SECOND;

        bidDepthWindow = new SumWindow(fastSamples);
        askDepthWindow = new SumWindow(fastSamples);
        bidZScore = new ZScoreWindow(baselineSamples);
        askZScore = new ZScoreWindow(baselineSamples);

        sellVolumes = new SumWindow(absorbSamples);
        sellAbsorbed = new SumWindow(absorbSamples);
        buyVolumes = new SumWindow(absorbSamples);
        buyAbsorbed = new SumWindow(absorbSamples);

        double halfLife = Math.max(5, settings.icebergHalfLifeSec);
        decay = Math.exp(Math.log(0.5D) / (halfLife * SAMPLES_PER_SECOND));
    }

    /**
     * @param bar latest executed bar snapshot; may be null on pure-DOM updates.
     */
    public void onBookUpdate(OrderBook book, Bar bar) {
        // Decay runs before the empty-book check, so iceberg volumes still fade on updates that
        // have no best bid or ask.
        bidIcebergVolume *= decay;
        askIcebergVolume *= decay;

        // Integer.MAX_VALUE is treated as no price; a null book is mapped to it, so both cases
        // change nothing but the decay.
        int bestBid = book == null ? Integer.MAX_VALUE : book.getBestBidPriceOrNone();
        int bestAsk = book == null ? Integer.MAX_VALUE : book.getBestAskPriceOrNone();
        if (bestBid == Integer.MAX_VALUE || bestAsk == Integer.MAX_VALUE) {
            return;
        }

        int span = settings.psLevels;
        // Snapshots keep extra levels so previous sizes are still found after the best price moves.
        int margin = span;
        // With psLevels 5 and bestBid 100 the bid snapshot covers 91..100 while depthChange reads
        // only 96..100; with bestAsk 101 asks cover 101..110 and are read at 101..105.
        Map<Integer, Long> bids = new HashMap<Integer, Long>();
        for (int p = bestBid - span - margin + 1; p <= bestBid; p++) {
            bids.put(p, book.getSizeFor(true, p, 0L));
        }
        Map<Integer, Long> asks = new HashMap<Integer, Long>();
        for (int p = bestAsk; p < bestAsk + span + margin; p++) {
            asks.put(p, book.getSizeFor(false, p, 0L));
        }

        if (prevBids != null) {
            // Current minus previous size over the inner span, so added size counts positive and
            // pulled or filled size negative.
            double bidDepth = depthChange(bids, prevBids, bestBid - span + 1, bestBid);
            double askDepth = depthChange(asks, prevAsks, bestAsk, bestAsk + span - 1);

            // Adding back traded volume keeps liquidity removed by trades from counting as pulled;
            // e.g. a bid side shrinking by 40 while 40 sold nets a bid change of 0.
            if (settings.psExcludeTraded && bar != null) {
                // On buy volume the offer is consumed; on sell volume the bid is consumed.
                bidDepth += bar.getVolumeSell();
                askDepth += bar.getVolumeBuy();
            }

            bidDepthWindow.add(bidDepth);
            askDepthWindow.add(askDepth);

            double bidSum = bidDepthWindow.getSum();
            double askSum = askDepthWindow.getSum();
            // Each sum is scored before it joins its baseline, so it is measured against past
            // samples only.
            zBid = bidZScore.zScore(bidSum);
            zAsk = askZScore.zScore(askSum);
            bidZScore.add(bidSum);
            askZScore.add(askSum);
        }

        prevBids = bids;
        prevAsks = asks;

        // Mid is in the book's integer price units, halved; e.g. bid 100 and ask 101 give 100.5.
        double mid = (bestBid + bestAsk) / 2.0D;
        // Absorption needs a previous mid, so the first usable book only stores lastMid. Sell
        // volume counts as absorbed when the mid did not fall, buy volume when it did not rise;
        // with an unchanged mid both count.
        if (bar != null && !Double.isNaN(lastMid)) {
            long buyVol = bar.getVolumeBuy();
            long sellVol = bar.getVolumeSell();
            sellVolumes.add(sellVol);
            sellAbsorbed.add(mid >= lastMid ? sellVol : 0.0D);
            buyVolumes.add(buyVol);
            buyAbsorbed.add(mid <= lastMid ? buyVol : 0.0D);
        }
        lastMid = mid;
    }

    /**
     * Sums size changes over [fromPrice, toPrice], skipping prices absent from the previous
     * snapshot and taking prices absent from the current one as size 0.
     */
    private static double depthChange(Map<Integer, Long> current,
            Map<Integer, Long> previous,
            int fromPrice,
            int toPrice) {
        double deltaSum = 0.0D;
        for (int p = fromPrice; p <= toPrice; p++) {
            Long previousSize = previous.get(p);
            if (previousSize == null) {
                continue;
            }
            long currentSize = current.containsKey(p) ? current.get(p) : 0L;
            deltaSum += currentSize - previousSize;
        }
        return deltaSum;
    }

    /**
     * Starts a fresh state with nothing filled; registering an existing id again replaces its
     * state, resetting its fill count and flag.
     */
    public void registerIceberg(String id, boolean isBid, int price, int maxSize) {
        // Bound the map: drop all tracked ids once it grows too large.
        if (icebergs.size() > 200000) {
            icebergs.clear();
        }
        icebergs.put(id, new IcebergState(isBid, price, maxSize));
    }

    /**
     * Unknown ids are ignored. maxSize only grows, so the qualification threshold never drops
     * after an update.
     */
    public void updateIceberg(String id, int price, int maxSize) {
        IcebergState st = icebergs.get(id);
        if (st != null) {
            st.price = price;
            st.maxSize = Math.max(st.maxSize, maxSize);
        }
    }

    public void removeIceberg(String id) {
        icebergs.remove(id);
    }

    public void onTradeAtLevel(double price, int size, String icebergId) {
        if (icebergId == null) {
            return;
        }
        IcebergState st = icebergs.get(icebergId);
        if (st == null) {
            return;
        }

        // A fill qualifies once the cumulative filled size reaches both icebergMinSize and
        // icebergMult × maxSize; e.g. minSize 50, mult 3, maxSize 20 needs 60 filled. The first
        // qualifying fill adds the whole filled total to its side, later fills only their own
        // size, so each filled contract is added once.
        st.filled += size;
        boolean qualifies = st.filled >= settings.icebergMinSize
                && st.filled >= settings.icebergMult * Math.max(1, st.maxSize);
        if (!qualifies) {
            return;
        }

        if (st.isBid) {
            bidIcebergVolume += st.flagged ? size : st.filled;
        } else {
            askIcebergVolume += st.flagged ? size : st.filled;
        }

        // flagged makes the listener fire only once per id.
        if (!st.flagged) {
            st.flagged = true;
            if (listener != null) {
                listener.onIceberg(st.isBid, st.price, st.filled);
            }
        }
    }

    public double getZBid() {
        return zBid;
    }

    public double getZAsk() {
        return zAsk;
    }

    /**
     * Positive when sellers were absorbed more than buyers, within [-1, 1]; e.g. 40 sold with 30
     * absorbed gives 0.75, 20 bought with 5 absorbed gives 0.25, bias 0.5.
     */
    public double getAbsorbBias() {
        double sellVolume = sellVolumes.getSum();
        double buyVolume = buyVolumes.getSum();
        double sellRatio = sellVolume < MIN_WINDOW_VOLUME ? 0.0D : sellAbsorbed.getSum() / sellVolume;
        double buyRatio = buyVolume < MIN_WINDOW_VOLUME ? 0.0D : buyAbsorbed.getSum() / buyVolume;
        return sellRatio - buyRatio;
    }

    public double getIcebergBias() {
        // With icebergMinSize 50 the scale is 200, so bid 300 against ask 100 gives tanh(1) ≈
        // 0.76; tanh keeps the result inside (-1, 1).
        double scale = Math.max(1.0D, 4.0D * settings.icebergMinSize);
        return Math.tanh((bidIcebergVolume - askIcebergVolume) / scale);
    }

    public double getCombinedBias() {
        // The weights can add up to 1.45, hence the final clamp; e.g. zBid 1.2 and zAsk 0 give
        // 0.55 × 0.762 / 2 ≈ 0.21, absorb bias 0.5 gives 0.55, iceberg bias 0.76 gives 0.27, and
        // the 1.03 total is clamped to 1.
        double zDep = 0.55D * ((Math.tanh(zBid / 1.2D) - Math.tanh(zAsk / 1.2D)) / 2.0D);
        double absorb = 0.55D * clamp(2.5D * getAbsorbBias(), -1.0D, 1.0D);
        double ice = 0.35D * getIcebergBias();
        return clamp(zDep + absorb + ice, -1.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Fixed-size ring buffer with a running sum; slots start at 0, so the first pass subtracts
     * nothing and the sum covers only values added so far.
     */
    static class SumWindow {
        private final double[] values;
        private int i;
        private int count;
        private double sum;

        SumWindow(int capacity) {
            values = new double[Math.max(1, capacity)];
        }

        void add(double value) {
            sum -= values[i];
            values[i] = value;
            sum += value;
            i = (i + 1) % values.length;
            if (count < values.length) {
                count++;
            }
        }

        double getSum() {
            return sum;
        }
    }

    /**
     * Ring buffer of the last capacity values, with running sum and sum of squares for a
     * population mean and deviation.
     */
    static class ZScoreWindow {
        private final double[] values;
        private int i;
        private int count;
        private double sum;
        private double sumSquares;

        ZScoreWindow(int capacity) {
            values = new double[Math.max(1, capacity)];
        }

        void add(double value) {
            double old = values[i];
            // Until the buffer is full the slot being overwritten was never counted, so nothing is
            // subtracted.
            if (count == values.length) {
                sum -= old;
                sumSquares -= old * old;
            }
            values[i] = value;
            sum += value;
            sumSquares += value * value;
            i = (i + 1) % values.length;
            if (count < values.length) {
                count++;
            }
        }

        double zScore(double value) {
            // Returns 0 until 300 values are held, which is 30 seconds at 10 samples per second.
            if (count < 300) {
                return 0.0D;
            }
            double avg = sum / count;
            // E[x²] − mean² can dip below 0 through rounding, so it is floored at 0; a near-zero
            // deviation also yields 0 rather than a huge score.
            double variance = Math.max(0.0D, sumSquares / count - avg * avg);
            double std = Math.sqrt(variance);
            if (std < 1.0e-9D) {
                return 0.0D;
            }
            return (value - avg) / std;
        }
    }

    /**
     * Mutable per-id state: price and maxSize follow updateIceberg, filled accumulates trades, and
     * flagged marks that the listener has fired.
     */
    static class IcebergState {
        final boolean isBid;
        int price;
        int maxSize;
        long filled;
        boolean flagged;

        IcebergState(boolean isBid, int price, int maxSize) {
            this.isBid = isBid;
            this.price = price;
            this.maxSize = maxSize;
        }
    }
}

/*
 * Unit tests of the analysis classes on their own, without the indicator or a host: bar
 * aggregation, swing pivots and breaks, zones and equal highs, grabs, setup grading, book flow and
 * icebergs, indicator lines and zone boxes. Chart wires BarAggregator, SwingDetector and
 * ZoneDetector in the per-bar order the indicator uses, closing a bar, collecting its breaks and
 * then passing those breaks to zone detection, and it reuses the JobsTest price rows. add turns an
 * OHLC row into trades and closes the bar, and count tallies the occupied slots of a zone pool.
 */
package com.pelmerex.smc.analysis;

import static com.pelmerex.smc.JobsTest.BULL_OB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import com.pelmerex.smc.JobsTest;
import com.pelmerex.smc.SmcOrderFlowIndicator.Settings;

import standin.RecordingApi;
import standin.RecordingCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.simplified.Bar;
import velox.api.layer1.simplified.LineStyle;

/** The rules the jobs rest on, class by class. */
class RulesTest {

    /** Swing highs at 106 on bars 2 and 6, which form an EQH on bar 8. */
    static final double[][] EQH = Arrays.copyOf(JobsTest.EQH_SWEEP, 9);

    /** Closes one bar of {open, high, low, close[, buy, sell]}. */
    static BarAggregator.Bar add(BarAggregator bars, double... b) {
        // Zero-size trades set the prices without adding volume; an array must have length 4 or 6,
        // since length 5 fails at b[5].
        for (int i = 0; i < 4; i++) {
            bars.onTrade(b[i], 0, true);
        }
        if (b.length > 4) {
            bars.onTrade(b[3], (int) b[4], true);
            bars.onTrade(b[3], (int) b[5], false);
        }
        // With a period above 1 this returns null until the closing call of the window.
        return bars.closeBar();
    }

    /** The indicator's per-bar order: breaks, then zones. */
    static class Chart {
        final Settings settings = new Settings();
        /**
         * Period 1 closes a bar on every closeBar, and pivotN 2 needs two bars on each side of a
         * pivot.
         */
        final BarAggregator bars = new BarAggregator(1);
        final SwingDetector pivots = new SwingDetector(bars, 2);
        final ZoneDetector zones;
        final List<SwingDetector.StructureBreak> breaks = new ArrayList<>();

        Chart(int fvgPoolSize, double dispAtrMult, int fvgMinTicks) {
            settings.fvgPoolSize = fvgPoolSize;
            settings.dispAtrMult = dispAtrMult;
            settings.fvgMinTicks = fvgMinTicks;
            zones = new ZoneDetector(bars, settings);
        }

        Chart() {
            this(6, 1.5, 2);
        }

        List<ZoneDetector.Sweep> bar(double... ohlc) {
            add(bars, ohlc);
            List<SwingDetector.StructureBreak> found = pivots.checkBreaks();
            breaks.addAll(found);
            return zones.detect(found, pivots.getCurrentHighSwing(), pivots.getCurrentLowSwing(), pivots.getSwings(), 0);
        }

        Chart bars(double[][] ohlc) {
            for (double[] b : ohlc) {
                bar(b);
            }
            return this;
        }
    }

    static long count(Object[] pool) {
        return Arrays.stream(pool).filter(Objects::nonNull).count();
    }

    @Test
    void barAggregatorClosesEveryNthCallAndSmoothsAtrAndEma() {
        // A period of 2 means every second closeBar closes a bar. The trades give total volume 5 +
        // 3 + 2 + 4 = 14 and delta (5 + 4) - (3 + 2) = 4, and the first ATR is the range 14 - 9 =
        // 5.
        BarAggregator bars = new BarAggregator(2);
        bars.onTrade(10, 5, true);
        bars.onTrade(14, 3, false);
        bars.onTrade(9, 2, false);
        bars.onTrade(12, 4, true);
        assertNull(bars.closeBar());
        BarAggregator.Bar first = bars.closeBar();
        assertEquals(List.of(10.0, 14.0, 9.0, 12.0), List.of(first.open, first.high, first.low, first.close));
        assertEquals(14, first.getTotalVolume());
        assertEquals(4, first.getDelta());
        assertEquals(5, bars.getAtr());          // first true range uses the bar's own open
        assertEquals(14, bars.getEma());

        assertNull(bars.closeBar());
        assertNull(bars.closeBar());             // a window without trades closes no bar
        assertEquals(1, bars.getBarCount());

        // The new bar ranges 20..21, but the gap from the close at 12 makes its true range 21 - 12
        // = 9, so ATR becomes 5 + (9 - 5) / 14; EMA moves by 1/20 of the gap between 34 and 14.
        bars.onTrade(20, 34, true);
        bars.onTrade(21, 0, true);
        bars.closeBar();
        bars.closeBar();
        assertEquals(20, bars.getBar(1).low);    // high and low reseeded for the new bar
        assertEquals(5 + (9 - 5) / 14.0, bars.getAtr(), 1e-9);   // gap from the previous close 12
        assertEquals(14 + (34 - 14) / 20.0, bars.getEma(), 1e-9);
    }

    @Test
    void swingPivotsNeedBothSidesAndEachSwingBreaksOnce() {
        BarAggregator bars = new BarAggregator(1);
        SwingDetector pivots = new SwingDetector(bars, 2);
        // Highs run 2, 3, 5, 5, 4, 4, so the pivot at bar 2 has two lower-or-equal bars after it
        // and two lower bars before it.
        double[][] rows = { { 1, 2, 1, 2 }, { 2, 3, 2, 3 }, { 3, 5, 3, 4 }, { 4, 5, 3, 4 }, { 4, 4, 2, 3 },
                { 3, 4, 1, 2 } };
        for (double[] row : rows) {
            add(bars, row);
            pivots.checkBreaks();
        }
        // The flat top at 5 gives one pivot, at its first bar.
        assertEquals(1, pivots.getSwings().stream().filter(s -> s.isHigh).count());
        assertEquals(2, pivots.getSwings().get(0).barIndex);

        // The close at 6 is above the swing high of 5, which gives one bullish break.
        add(bars, 2, 6, 2, 6);
        List<SwingDetector.StructureBreak> bos = pivots.checkBreaks();
        assertEquals(1, bos.size());
        assertTrue(bos.get(0).isBullish);
        assertFalse(bos.get(0).isChoch);         // no trend yet: a BOS
        add(bars, 6, 7, 6, 7);
        assertTrue(pivots.checkBreaks().isEmpty());  // 5 is broken already

        // Bars 8 to 11 form a swing low of 4 at bar 9, confirmed by the two higher lows after it;
        // the close at 3 then breaks it against the bullish trend.
        for (double[] row : new double[][] { { 7, 7, 6, 6 }, { 6, 6, 4, 5 }, { 5, 8, 5, 7 }, { 7, 8, 6, 7 } }) {
            add(bars, row);
            pivots.checkBreaks();
        }
        assertEquals(4, pivots.getLowLevel());
        add(bars, 7, 7, 3, 3);
        List<SwingDetector.StructureBreak> choch = pivots.checkBreaks();
        assertFalse(choch.get(0).isBullish);
        assertTrue(choch.get(0).isChoch);        // against the bullish trend
        assertEquals(-1, pivots.getTrend());
    }

    @Test
    void orderBlocksNeedDisplacementAndFvgsTheirMinimumGap() {
        // With dispAtrMult 5 the same bullish break leaves no order block, while the FVG still
        // forms; a minimum gap of 4 rejects the 102..105 gap that the default of 2 accepts.
        Chart weak = new Chart(6, 5.0, 2).bars(BULL_OB);
        assertEquals(1, weak.breaks.size());
        assertEquals(0, count(weak.zones.getBullObs()));
        assertEquals(1, count(weak.zones.getBullFvgs()));

        Chart narrow = new Chart(6, 1.5, 4).bars(BULL_OB);
        assertEquals(1, count(narrow.zones.getBullObs()));
        assertEquals(0, count(narrow.zones.getBullFvgs()));
    }

    @Test
    void fvgFlipsToIfvgOnlyWhenOldEnough() {
        // BULL_OB leaves its FVG on bar 6. The close of 101 on bar 8 is too early to flip, and the
        // same close on bar 9 flips it.
        Chart young = new Chart().bars(BULL_OB);
        young.bar(111, 113, 107, 112);
        young.bar(112, 112, 100, 101);           // close below the gap two bars after it formed
        assertEquals(0, count(young.zones.getBullFvgs()));
        assertEquals(0, count(young.zones.getBearIfvgs()));

        Chart old = new Chart().bars(BULL_OB);
        old.bar(111, 113, 107, 112);
        old.bar(112, 113, 107, 108);
        old.bar(108, 108, 100, 101);
        ZoneDetector.Zone flipped = old.zones.getBearIfvgs()[0];
        assertEquals("iFVG", flipped.kind);
        assertEquals(105, flipped.top);
        assertEquals(102, flipped.bottom);
        assertFalse(flipped.mitigated);          // not tested against the bar that flipped it
        // The high of 103 trades back into 102..105, which marks the iFVG mitigated.
        old.bar(101, 103, 100, 101);
        assertTrue(flipped.mitigated);
    }

    @Test
    void equalHighsFormThenSweepOrDrop() {
        // The second 106 swing high, from bar 6, is only confirmed once bar 8 closes, which is
        // when the EQH appears.
        Chart swept = new Chart().bars(Arrays.copyOf(EQH, 8));
        assertEquals(0, count(swept.zones.getEqHighs()));
        swept.bar(EQH[8]);
        assertEquals(106, swept.zones.getEqHighs()[0].price);
        assertTrue(swept.bar(105, 107, 105, 107).isEmpty());      // first close beyond: break bar only
        List<ZoneDetector.Sweep> sweeps = swept.bar(106, 106, 104, 105);
        assertEquals(1, sweeps.size());
        assertTrue(sweeps.get(0).buySide);
        assertEquals(0, count(swept.zones.getEqHighs()));

        Chart taken = new Chart().bars(EQH);
        taken.bar(105, 107, 105, 107);
        assertTrue(taken.bar(107, 108, 107, 108).isEmpty());      // second close beyond: dropped
        assertEquals(0, count(taken.zones.getEqHighs()));
    }

    @Test
    void fullZonePoolEvictsTheOldest() {
        // Each bar sits 4 above the previous one, so bars 2, 3 and 4 each leave a gap of 7 from
        // the bar two back; a pool of 2 keeps the newest two, with bar 4 first.
        Chart chart = new Chart(2, 1.5, 2);
        for (int i = 0; i < 5; i++) {
            chart.bar(100 + 4 * i, 101 + 4 * i, 100 + 4 * i, 101 + 4 * i);
        }
        ZoneDetector.Zone[] pool = chart.zones.getBullFvgs();
        assertEquals(List.of(4, 3), List.of(pool[0].formBar, pool[1].formBar));
    }

    @Test
    void grabsConfirmOnAgainstDeltaOrExpire() {
        Settings settings = new Settings();
        BarAggregator bars = new BarAggregator(1);
        GrabDetector grabs = new GrabDetector(bars, settings);
        // The first bar's delta is 50 - 50 = 0, and the sweeps are registered only after it
        // closes.
        add(bars, 50, 50, 40, 45, 50, 50);
        grabs.addLevels(List.of(new ZoneDetector.Sweep(50, true), new ZoneDetector.Sweep(40, false)));
        assertTrue(grabs.collectGrabs().isEmpty());              // the sweep bar's own delta does not count
        add(bars, 45, 46, 44, 45, 30, 70);
        assertTrue(grabs.collectGrabs().isEmpty());              // -40 of the needed -50
        // The deltas add up since the sweep: -40 - 20 = -60 passes the -50 needed, so only the
        // high is confirmed.
        add(bars, 45, 46, 44, 45, 40, 60);
        List<GrabDetector.GrabSignal> confirmed = grabs.collectGrabs();
        assertEquals(1, confirmed.size());
        assertTrue(confirmed.get(0).isHigh);
        add(bars, 45, 46, 44, 45, 100, 0);
        assertTrue(grabs.collectGrabs().isEmpty());              // lows: +40 after 3 bars, expired
        add(bars, 45, 46, 44, 45, 100, 0);
        assertTrue(grabs.collectGrabs().isEmpty());
    }

    @Test
    void setupsGradeOnTheActiveSideWithTtlCooldownAndFlips() {
        // t0 is in nanoseconds, and setBar takes a bar index and a time. Later bars are 60 s, 660
        // s and 1400 s after t0.
        SetupEmitter setups = new SetupEmitter(new Settings());
        long t0 = 3_600_000_000_000L;
        setups.setBar(0, t0);
        setups.onSide(true);
        setups.onGrab(true);                     // short evidence while long is active
        assertTrue(setups.drainSetups().isEmpty());
        setups.onGrab(false);
        SetupEmitter.Setup b2 = setups.drainSetups().get(0);
        assertEquals("B2", b2.grade);
        assertTrue(b2.isLong);

        setups.setBar(1, t0 + 60_000_000_000L);
        setups.onGrab(false);                    // same grade inside the cooldown
        setups.onZoneRetest(true, false, true);  // not touched: no evidence
        assertTrue(setups.drainSetups().isEmpty());

        // Bar 17 is 16 bars after the grab on bar 1.
        setups.setBar(17, t0 + 660_000_000_000L);
        setups.onZoneRetest(true, true, true);   // grab of bar 1 is past the 15-bar TTL
        assertEquals("B1", setups.drainSetups().get(0).grade);
        setups.onGrab(false);                    // grab + retest + defended, upgrade inside the cooldown
        assertEquals("A+", setups.drainSetups().get(0).grade);

        setups.onSide(false);                    // flip: long evidence is dropped
        setups.onSide(true);
        setups.setBar(18, t0 + 1_400_000_000_000L);
        setups.onZoneRetest(true, true, false);
        assertTrue(setups.drainSetups().isEmpty());
    }

    /** Ten bid levels below 100 and ten ask levels from 101, 50 lots each; the best bid alternates 50 and 51. */
    static OrderBook book(int shift, long size, int wiggle) {
        OrderBook book = new OrderBook();
        for (int i = 0; i < 10; i++) {
            book.onUpdate(true, 99 + shift - i, size + (i == 0 ? wiggle : 0));
            book.onUpdate(false, 101 + shift + i, size);
        }
        return book;
    }

    @Test
    void depthZScoreWaitsForItsBaseline() {
        // 300 prior updates still leave z at 0 and 301 do not, so the baseline needs more than 300
        // samples; the alternating wiggle gives those samples a spread.
        for (int calls : new int[] { 300, 301 }) {
            FlowTracker flow = new FlowTracker(new Settings(), null);
            for (int i = 0; i < calls; i++) {
                flow.onBookUpdate(book(0, 50, i % 2), null);
            }
            flow.onBookUpdate(book(0, 1, 0), null);
            assertTrue(calls == 300 ? flow.getZBid() == 0 : flow.getZBid() < -2);
        }
    }

    @Test
    void absorptionCountsVolumeThatDidNotMoveTheMid() {
        FlowTracker flow = new FlowTracker(new Settings(), null);
        // The Bar carries (buy, sell) volume for the interval, and it is judged against the mid of
        // the book passed with it.
        flow.onBookUpdate(book(0, 50, 0), new Bar(0, 5));
        flow.onBookUpdate(book(0, 50, 0), new Bar(0, 5));
        assertEquals(0, flow.getAbsorbBias());   // under 10 lots in the window
        flow.onBookUpdate(book(1, 50, 0), new Bar(20, 20));
        assertEquals(1, flow.getAbsorbBias());   // mid rose: sells absorbed, buys not
        flow.onBookUpdate(book(0, 50, 0), new Bar(20, 0));
        assertEquals(0.5, flow.getAbsorbBias());
        flow.onBookUpdate(null, new Bar(0, 100));  // no book: nothing counted
        assertEquals(0.5, flow.getAbsorbBias());
    }

    @Test
    void icebergsQualifyOnMinimumAndMultipleOfShownSize() {
        List<String> seen = new ArrayList<>();
        // The listener receives side, price and total filled each time an iceberg qualifies, which
        // happens once per order.
        FlowTracker flow = new FlowTracker(new Settings(), (bid, price, filled) -> seen.add(bid + "@" + price + ":" + filled));
        flow.registerIceberg("a", true, 100, 10);
        flow.onTradeAtLevel(100, 30, "a");
        assertEquals(0, flow.getIcebergBias());  // 30 < 50 minimum
        // 30 + 25 = 55 reaches the 50 minimum, so the listener fires once; the following 10 lots
        // raise the total to 65, which is what the bias uses.
        flow.onTradeAtLevel(100, 25, "a");
        flow.onTradeAtLevel(100, 10, "a");
        assertEquals(List.of("true@100:55"), seen);
        assertEquals(Math.tanh(65 / 200.0), flow.getIcebergBias(), 1e-12);

        flow.registerIceberg("b", false, 101, 10);
        flow.updateIceberg("b", 102, 40);        // shown size grew: 80 needed
        flow.onTradeAtLevel(102, 60, "b");
        flow.registerIceberg("c", false, 101, 10);
        // Fills on a removed order, and fills with no order id, are ignored.
        flow.removeIceberg("c");
        flow.onTradeAtLevel(101, 100, "c");
        flow.onTradeAtLevel(101, 100, null);
        assertEquals(1, seen.size());
        assertEquals(Math.tanh(65 / 200.0), flow.getIcebergBias(), 1e-12);
    }

    @Test
    void indicatorLinesSkipUnchangedPointsUnlessForced() {
        RecordingApi api = new RecordingApi();
        // A paired line registers "P 1 top" and "P 1 bottom"; a point equal to the last one is
        // skipped unless the last argument forces it.
        IndicatorLines paired = new IndicatorLines(api, "P", 1, true, 0xFF0000, 1, LineStyle.SOLID);
        paired.addGap(0, false);                 // a fresh line is already a gap
        paired.addPoint(0, 5, 3, false);
        paired.addPoint(0, 5, 3, false);
        assertEquals(List.of(5.0), api.indicators.get("P 1 top").points);
        assertEquals(List.of(3.0), api.indicators.get("P 1 bottom").points);
        paired.addPoint(0, 5, 3, true);
        assertEquals(2, api.indicators.get("P 1 top").points.size());

        IndicatorLines single = new IndicatorLines(api, "S", 1, false, 0xFF0000, 1, LineStyle.SOLID);
        // An unpaired line registers only "S 1" and ignores the bottom value when deciding whether
        // anything changed.
        single.addPoint(0, 7, Double.NaN, false);
        single.addPoint(0, 7, 1, false);        // only the untracked bottom changed
        assertEquals(List.of(7.0, 7.0), api.indicators.get("S 1").points);
    }

    @Test
    void zoneBoxesKeepRecolourAndDropLevelsOnTheirOwnAliasOnly() {
        LevelIconPainterFactory factory = new LevelIconPainterFactory("A");
        RecordingCanvasFactory other = new RecordingCanvasFactory();
        // A painter for another alias gets no canvas, which the assertion at the end checks.
        factory.createScreenSpacePainter("boxes", "B", other);
        RecordingCanvasFactory mine = new RecordingCanvasFactory();
        ScreenSpacePainter painter = factory.createScreenSpacePainter("boxes", "A", mine);
        RecordingCanvasFactory.RecordingCanvas canvas = mine.canvases.get(0);

        Object kept = new Object();
        Object recoloured = new Object();
        factory.update(List.of(new LevelIconPainterFactory.LevelData(kept, 10, 5, 3, 0x40FF0000),
                new LevelIconPainterFactory.LevelData(recoloured, 10, 9, 8, 0x4000FF00)), 20);
        assertEquals(2, canvas.shapes.size());
        // The order on the canvas is not relied on; the kept box is found by its y1 of 3, which is
        // the fourth LevelData value.
        CanvasIcon keptIcon = canvas.shapes.get(canvas.shapes.get(0).y1.data == 3 ? 0 : 1);
        CanvasIcon oldIcon = canvas.shapes.get(1 - canvas.shapes.indexOf(keptIcon));

        // The same key and colour extends the kept box in place to the new right edge of 30. A
        // changed colour removes the old icon and adds a new one.
        factory.update(List.of(new LevelIconPainterFactory.LevelData(kept, 10, 5, 3, 0x40FF0000),
                new LevelIconPainterFactory.LevelData(recoloured, 10, 9, 8, 0x400000FF)), 30);
        CanvasIcon newIcon = canvas.shapes.get(1 - canvas.shapes.indexOf(keptIcon));
        assertEquals(30, keptIcon.x2.data);
        assertEquals(List.of(oldIcon), canvas.removed);
        assertNotSame(oldIcon, newIcon);
        assertEquals(0x400000FF, newIcon.image.image.getRGB(0, 0));
        assertEquals(8, newIcon.y1.data);

        // An empty update removes every box.
        factory.update(List.of(), 40);
        assertTrue(canvas.shapes.isEmpty());
        assertTrue(other.canvases.isEmpty());
        painter.dispose();
        assertTrue(canvas.disposed);
    }
}

/*
 * Drives one SmcOrderFlowIndicator the way the platform would, so tests can feed it market data
 * and read back what it drew. The constructor applies the test defaults and the caller's tweak,
 * initializes the addon against a RecordingApi, builds the screen-space painter from the factory
 * the addon registered, and seeds the order book. Later calls share the book, the clock in `time`
 * and the settings object, and they advance the addon through onTrade, onTimestamp and onBar.
 * Readers then pick recorded lines, icons, alerts and the alert declaration out of the api's
 * message log.
 */
package com.pelmerex.smc;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.pelmerex.smc.analysis.OrderFlowTracker;

import standin.RecordingApi;
import standin.RecordingCanvasFactory;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.Layer1ApiSoundAlertDeclarationMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.simplified.Bar;
import velox.api.layer1.simplified.InitialState;

/** Plays the platform for one addon instance in tests: 1 s bars unless set, ten 100 ms onBar calls a second. */
final class Host {
    static final String ALIAS = "TEST";

    final RecordingApi api = new RecordingApi();
    final RecordingCanvasFactory canvas = new RecordingCanvasFactory();
    final SmcOrderFlowIndicator addon;
    final SmcOrderFlowIndicator.Settings settings = new SmcOrderFlowIndicator.Settings();
    final OrderBook book = new OrderBook();
    /**
     * Clock in nanoseconds, since each tick adds 100_000_000 for its 100 ms step; it only moves
     * forward.
     */
    long time = 1_796_000_000_000_000_000L;
    /**
     * Parity toggled by wiggleTick, so that successive calls alternately add and remove one lot.
     */
    private int wiggle;

    /**
     * The tweak runs after the test defaults so a test can override barPeriodSec or pivotN, and
     * settings must reach the api before initialize, which reads them.
     */
    Host(SmcOrderFlowIndicator addon, Consumer<SmcOrderFlowIndicator.Settings> tweak) {
        this.addon = addon;
        settings.barPeriodSec = 1;
        settings.pivotN = 2;
        tweak.accept(settings);
        api.setSettings(settings);
        addon.initialize(ALIAS, new InstrumentInfo(), api, new InitialState());
        // Each painter message the addon sent during initialize gets a painter on the recording
        // canvas; j01 expects exactly one canvas to result.
        for (Object m : api.messages) {
            if (m instanceof Layer1ApiUserMessageModifyScreenSpacePainter) {
                ((Layer1ApiUserMessageModifyScreenSpacePainter) m).screenSpacePainterFactory
                        .createScreenSpacePainter("SMC", ALIAS, canvas);
            }
        }
        // Runs after initialize so the first onBar already sees a two-sided book: bids 99 down to
        // 90 and asks 101 up to 110, 50 lots each.
        quote(99, 101, 50);
    }

    Host() {
        this(new SmcOrderFlowIndicator(), s -> { });
    }

    /** Hands the indicator's own licence listener the result a validating server would give. */
    Host licensed() throws ReflectiveOperationException {
        // Reflection reaches the addon's private OrderFlowTracker and its Listener, then calls
        // onResult on the test thread; a real validate would answer later from a background
        // thread.
        Field license = SmcOrderFlowIndicator.class.getDeclaredField("license");
        license.setAccessible(true);
        Field listener = OrderFlowTracker.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((OrderFlowTracker.Listener) listener.get(license.get(addon)))
                .onResult(true, "accepted", System.currentTimeMillis(), settings.licenseKey);
        return this;
    }

    /** Ten levels of the given size on each side, from bestBid down and bestAsk up. */
    void quote(int bestBid, int bestAsk, long size) {
        // For example quote(99, 101, 1) sets bids 99..90 and asks 101..110 to one lot each,
        // overwriting earlier sizes at those prices.
        for (int i = 0; i < 10; i++) {
            book.onUpdate(true, bestBid - i, size);
            book.onUpdate(false, bestAsk + i, size);
        }
    }

    /** Trades at open, high, low and close, the volumes at close, then one bar of onBar calls. */
    Host bar(double open, double high, double low, double close, int buy, int sell) {
        // Buy, buy, sell, sell at one lot each sets the bar's open, high, low and close by trade
        // order and leaves its delta at 0 before the extra volumes.
        trade(open, 1, true, null);
        trade(high, 1, true, null);
        trade(low, 1, false, null);
        trade(close, 1, false, null);
        if (buy > 0) {
            trade(close, buy, true, null);
        }
        if (sell > 0) {
            trade(close, sell, false, null);
        }
        // Ten 100 ms ticks per second of bar period, so with barPeriodSec 10 a single bar costs
        // 100 onBar calls.
        for (int i = 0; i < 10 * settings.barPeriodSec; i++) {
            tick(0, 0);
        }
        return this;
    }

    Host bars(double[][] ohlc) {
        for (double[] b : ohlc) {
            bar(b[0], b[1], b[2], b[3], 0, 0);
        }
        return this;
    }

    void trade(double price, int size, boolean buyer, String passiveOrderId) {
        // A non-null passiveOrderId ties the fill to an order placed earlier through addon.send,
        // which the iceberg tests rely on.
        addon.onTrade(price, size, new TradeInfo(buyer, passiveOrderId));
    }

    /** One 100 ms onBar with this interval's volumes. */
    void tick(long buy, long sell) {
        // The clock moves before onTimestamp so each onBar sees a time later than the one before.
        time += 100_000_000L;
        addon.onTimestamp(time);
        addon.onBar(book, new Bar(buy, sell));
    }

    /** Like tick, but first moves one bid and one ask size by one lot, so the flow baseline has spread. */
    void wiggleTick(long buy, long sell) {
        // Starting from 50 lots, the best sizes go 51, 50, 51, and so on, which gives the depth
        // baseline a non-zero spread.
        wiggle ^= 1;
        long bid = book.getSizeFor(true, book.getBestBidPriceOrNone(), 0);
        long ask = book.getSizeFor(false, book.getBestAskPriceOrNone(), 0);
        book.onUpdate(true, book.getBestBidPriceOrNone(), bid + (wiggle == 1 ? 1 : -1));
        book.onUpdate(false, book.getBestAskPriceOrNone(), ask + (wiggle == 1 ? 1 : -1));
        tick(buy, sell);
    }

    /**
     * Returns null when no line with this name was registered.
     */
    RecordingApi.RecordedIndicator line(String name) {
        return api.indicators.get(name);
    }

    /** True when the structure marks hold a label with this text and font size, in whatever accent colour. */
    boolean drew(String text, int fontSize) throws ReflectiveOperationException {
        // Re-renders the label through the addon's private static renderLabel and compares every
        // pixel, so a match needs the same text, font size and accent colour.
        Method render = SmcOrderFlowIndicator.class.getDeclaredMethod("renderLabel", String.class, Color.class,
                int.class);
        render.setAccessible(true);
        for (RecordingApi.Icon icon : line("SMC structure marks").icons) {
            BufferedImage image = icon.image;
            // The accent is sampled three pixels in at mid-height, with alpha kept, and is then
            // reused to render the expected image.
            Color accent = new Color(image.getRGB(3, image.getHeight() / 2), true);
            BufferedImage expected = (BufferedImage) render.invoke(null, text, accent, fontSize);
            if (expected.getWidth() == image.getWidth() && expected.getHeight() == image.getHeight()
                    && Arrays.equals(pixels(expected), pixels(image))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packed ARGB pixels, row by row, with the image width as the scan length.
     */
    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * Alerts come back in the order the addon sent them.
     */
    List<Layer1ApiSoundAlertMessage> alerts() {
        List<Layer1ApiSoundAlertMessage> alerts = new ArrayList<>();
        for (Object m : api.messages) {
            if (m instanceof Layer1ApiSoundAlertMessage) {
                alerts.add((Layer1ApiSoundAlertMessage) m);
            }
        }
        return alerts;
    }

    List<String> alertTexts() {
        List<String> texts = new ArrayList<>();
        alerts().forEach(a -> texts.add(a.textInfo));
        return texts;
    }

    /**
     * Throws NoSuchElementException when the addon declared no alert.
     */
    Layer1ApiSoundAlertDeclarationMessage declaration() {
        return (Layer1ApiSoundAlertDeclarationMessage) api.messages.stream()
                .filter(m -> m instanceof Layer1ApiSoundAlertDeclarationMessage).findFirst().orElseThrow();
    }
}

/*
 * Draws Smart Money Concepts structure and order-book flow signals on a chart through the Layer1
 * simplified API, and raises platform alerts; it places no orders. Trades feed a BarAggregator.
 * When live, a FlowTracker also receives book snapshots and per-order MBO events. Every tenth
 * onBar call closes a bar, runs SwingDetector, ZoneDetector and GrabDetector, and turns their
 * breaks, sweeps, grabs and zones into icons, line pools and painted boxes. Each such evaluation
 * then checks liquidity-level approaches and zone defense and feeds a SetupEmitter, whose graded
 * setups are drawn and alerted. A license callback sets a flag and a key-hash stamp that gate this
 * work, and one persisted Settings object drives every engine and style.
 */
package com.pelmerex.smc;

import com.pelmerex.smc.analysis.BarAggregator;
import com.pelmerex.smc.analysis.DiagLogger;
import com.pelmerex.smc.analysis.FlowTracker;
import com.pelmerex.smc.analysis.GrabDetector;
import com.pelmerex.smc.analysis.IndicatorLines;
import com.pelmerex.smc.analysis.LevelIconPainterFactory;
import com.pelmerex.smc.analysis.OrderFlowTracker;
import com.pelmerex.smc.analysis.SetupEmitter;
import com.pelmerex.smc.analysis.StringHasher;
import com.pelmerex.smc.analysis.SwingDetector;
import com.pelmerex.smc.analysis.ZoneDetector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1SimpleAttachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.Layer1ApiAlertSettingsMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertDeclarationMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.settings.StrategySettingsVersion;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.AxisGroup;
import velox.api.layer1.simplified.AxisRules;
import velox.api.layer1.simplified.Bar;
import velox.api.layer1.simplified.BarDataListener;
import velox.api.layer1.simplified.CustomModule;
import velox.api.layer1.simplified.CustomSettingsPanelProvider;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.Indicator;
import velox.api.layer1.simplified.InitialState;
import velox.api.layer1.simplified.Intervals;
import velox.api.layer1.simplified.LineStyle;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;
import velox.api.layer1.simplified.MessageListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.gui.StrategyPanel;

/**
 * SMC OrderFlow: Smart Money Concepts structure (BOS/CHoCH, order blocks, FVG/iFVG, equal-level
 * liquidity, sweeps and grabs) combined with order-book flow (pulling/stacking, absorption,
 * icebergs, zone defense) and graded LONG/SHORT setup alerts. Draw-only: it places no orders.
 */
@Layer1SimpleAttachable
@Layer1StrategyName("SMC OrderFlow")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class SmcOrderFlowIndicator implements
		BarDataListener,
		CustomModule,
		CustomSettingsPanelProvider,
		MarketByOrderDepthDataListener,
		MessageListener,
		TimeListener,
		TradeDataListener {

	/**
	 * Tone attached to alerts when sound is on both in Settings and in the platform's alert
	 * settings; built once at class load as an 880 Hz, 180 ms mono WAV.
	 */
	private static final byte[] alertWav = buildToneWav(880.0, 180);
	/**
	 * 30 s in nanoseconds: the minimum gap between two iceberg marks on the same zone, measured
	 * with lastTimestamp.
	 */
	private static final long ICEBERG_MARK_INTERVAL_NS = 30000000000L;
	/**
	 * 10 minutes in nanoseconds: a zone's last defense must be older than this before another
	 * defense can fire on it.
	 */
	private static final long DEFENSE_WINDOW_NS = 600000000000L;

	// ---- state ----
	private Api api;
	/**
	 * Instrument alias, used for the alert alias matcher, alert messages, the box painter and the
	 * calibration log.
	 */
	private String alias;
	/**
	 * Starts as defaults and is replaced in initialize by the saved copy; the settings panels
	 * mutate this same object and push it back through pushSettings.
	 */
	private Settings settings = new Settings();

	/**
	 * Built from settings.barPeriodSec in initialize, which is why the bar period needs a reload;
	 * onTrade feeds it and onBar closes a bar every tenth call.
	 */
	private BarAggregator bars;
	/**
	 * Pivot detector over the aggregated bars; supplies swings, structure breaks and the range
	 * high, low and mid levels.
	 */
	private SwingDetector pivots;
	/**
	 * Holds the OB, FVG, iFVG and equal-high/low pools; its Zone and LiquidityLevel objects also
	 * carry the defense, approach and iceberg state that this class mutates.
	 */
	private ZoneDetector zones;
	/**
	 * Receives sweeps each evaluation and reports confirmed grabs back.
	 */
	private GrabDetector grabs;
	/**
	 * Null unless diagEnabled was set at initialize; every logging call checks for null first.
	 */
	private DiagLogger diagLog;

	private OrderBook book; // current depth snapshot (for resting-size labels)
	/**
	 * Non-null only when alerts were enabled at initialize; sendAlert and stop key off it, and its
	 * id identifies incoming alert settings meant for this instance.
	 */
	private Layer1ApiSoundAlertDeclarationMessage alertDeclaration;
	/**
	 * Platform-side popup and sound switches for this alert, copied from
	 * Layer1ApiAlertSettingsMessage; both stay false until such a message arrives, so until then
	 * sendAlert shows no popup and attaches no sound.
	 */
	private volatile boolean alertPopup;
	private volatile boolean alertSound;
	/**
	 * Counts licensed onBar calls; only every tenth call runs the structure evaluation.
	 */
	private int barCount;
	/**
	 * Counts evaluations; evaluations 1, 31, 61 and so on force every level line and pool to
	 * resend its values.
	 */
	private int evalCount;

	/**
	 * Last value sent to the mid, range-high and range-low lines (indexes 0, 1, 2); starting at
	 * NaN means a NaN level is not re-sent until a forced refresh.
	 */
	private final double[] lastLevels = { Double.NaN, Double.NaN, Double.NaN };

	// order-flow edge
	private FlowTracker bookFlow;          // pulling/stacking, absorption, vacuum/wall
	private SetupEmitter setups;           // graded LONG/SHORT setup alerts
	/**
	 * NaN until the first licensed trade; the approach, defense and setup code treat NaN as no
	 * price yet and skip their work.
	 */
	private double lastPrice = Double.NaN;

	// ---- license state ----
	private OrderFlowTracker license;
	/**
	 * Holds the hash of the last key reported valid; it must equal licenseStamp, with the stamp
	 * non-zero, for structure marks, level lines and boxes to draw.
	 */
	private final StringHasher licenseWatcher = new StringHasher();
	/**
	 * Hash of the validated key, or 0 after a failed validation; every comparison with the watcher
	 * also requires it to be non-zero.
	 */
	private volatile long licenseStamp;
	/**
	 * Written by the validation callback; trades, MBO events and onBar do nothing while it is
	 * false.
	 */
	private volatile boolean licensed;
	/**
	 * Status text shown when the license panel is built; later changes reach the label through the
	 * validation callback.
	 */
	private volatile String licenseStatus = "Checking license...";
	/**
	 * The license panel's status label, kept so the validation callback can refresh it; null until
	 * the panel is first built.
	 */
	private volatile JLabel statusLabel;
	/**
	 * Makes the license-required icon appear only once per load.
	 */
	private boolean licenseWarned;

	private Indicator zBidLine;      // sub-chart: bid-side Δz (bookFlow)
	private Indicator zAskLine;      // sub-chart: ask-side Δz (bookFlow)
	private Indicator absorbLine;    // sub-chart: left-vs-right absorption bias
	private Indicator icebergLine;   // sub-chart: iceberg bias
	private Indicator defenseLine;   // sub-chart: combined flow score
	/**
	 * Primary-chart lines fed through addLevelPoint, which sends a point only when the level
	 * changes or a refresh is forced.
	 */
	private Indicator midLine;
	private Indicator rangeHighLine;
	private Indicator rangeLowLine;

	private Indicator structureMarks; // points+icons: breaks, sweeps, zone/swing/grab labels
	/**
	 * One line pool per zone kind and side; slot i of a pool mirrors slot i of the matching
	 * ZoneDetector array.
	 */
	private IndicatorLines obBullPool;
	private IndicatorLines obBearPool;
	private IndicatorLines fvgBullPool;
	private IndicatorLines fvgBearPool;
	private IndicatorLines ifvgBullPool;
	private IndicatorLines ifvgBearPool;
	private IndicatorLines eqhPool;
	private IndicatorLines eqlPool;

	/**
	 * Rendered by rebuildDotImages at startup and on Apply, then reused for every swing mark.
	 */
	private BufferedImage swingHighDot;
	private BufferedImage swingLowDot;

	private LevelIconPainterFactory zonePainter;                   // filled zone boxes (ScreenSpacePainter)
	/**
	 * Kept so stop can resend it with isAdd false; null when painter registration failed.
	 */
	private Layer1ApiUserMessageModifyScreenSpacePainter zonePainterMessage;

	/**
	 * The clock for setups, box painting and the iceberg and defense cooldowns.
	 */
	private long lastTimestamp; // latest timestamp from onTimestamp

	@Override
	public void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState) {
		this.api = api;
		this.alias = alias;
		// True unless the runtime object implements HistoricalModeListener, in which case
		// onRealtimeStart sets it later; the flow tracker, MBO forwarding, approach and defense
		// checks all test it.
		this.realtime = !(this instanceof HistoricalModeListener);

		// A saved copy replaces the defaults; a null result or a runtime failure while loading
		// leaves defaults in place.
		try {
			Settings saved = api.getSettings(Settings.class);
			if (saved != null) {
				settings = saved;
			}
		} catch (RuntimeException e) {
			settings = new Settings();
		}

		// Engines read their parameters here, so changing those parameters in the panels takes
		// effect only after a reload.
		bars = new BarAggregator(settings.barPeriodSec);
		pivots = new SwingDetector(bars, settings.pivotN);
		zones = new ZoneDetector(bars, settings);
		grabs = new GrabDetector(bars, settings);
		setups = new SetupEmitter(settings);
		// With P&S disabled bookFlow stays null and its sub-chart lines are never registered, so
		// every flow path checks for null; the tracker reports iceberg executions back through
		// markIcebergs.
		if (settings.psEnabled) {
			bookFlow = new FlowTracker(settings, this::markIcebergs);
		}
		// The grab detector shares the same log so its events land in one file per alias.
		if (settings.diagEnabled) {
			diagLog = new DiagLogger(alias);
			grabs.setDiag(diagLog);
		}

		// Mid line is short-dashed and the range lines dotted, each with its own colour and width
		// from settings.
		this.midLine = registerLine("SMC 50% equilibrium", settings.midColor, settings.midWidth, LineStyle.SHORT_DASH);
		this.rangeHighLine = registerLine("SMC range high", settings.rangeHighColor, settings.rangeWidth, LineStyle.DOT);
		this.rangeLowLine = registerLine("SMC range low", settings.rangeLowColor, settings.rangeWidth, LineStyle.DOT);

		// Carries only icons: its line colour is fully transparent, so breaks, sweeps, labels,
		// dots and verdicts show without a visible line.
		this.structureMarks = api.registerIndicator("SMC structure marks",
				Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY, Double.NaN, true, false);
		this.structureMarks.setColor(new Color(0, 0, 0, 0));

		// Zone and liquidity pools: one line set per kind and side.
		this.obBullPool = new IndicatorLines(api, "OB bull", settings.obPoolSize, true, settings.obBullColor,
				settings.obWidth, LineStyle.SOLID);
		this.obBearPool = new IndicatorLines(api, "OB bear", settings.obPoolSize, true, settings.obBearColor,
				settings.obWidth, LineStyle.SOLID);
		this.fvgBullPool = new IndicatorLines(api, "FVG bull", settings.fvgPoolSize, true, settings.fvgBullColor,
				settings.fvgWidth, LineStyle.SHORT_DASH);
		this.fvgBearPool = new IndicatorLines(api, "FVG bear", settings.fvgPoolSize, true, settings.fvgBearColor,
				settings.fvgWidth, LineStyle.SHORT_DASH);
		this.ifvgBullPool = new IndicatorLines(api, "iFVG bull", settings.fvgPoolSize, true, settings.ifvgBullColor,
				settings.fvgWidth, LineStyle.DASH_DOT);
		this.ifvgBearPool = new IndicatorLines(api, "iFVG bear", settings.fvgPoolSize, true, settings.ifvgBearColor,
				settings.fvgWidth, LineStyle.DASH_DOT);
		// The liquidity pools pass false where the zone pools pass true, and they receive one
		// price per slot with NaN as the second value in updateLiquidityPools.
		this.eqhPool = new IndicatorLines(api, "EQH", settings.liqPoolSize, false, settings.liqColor,
				settings.liqWidth, LineStyle.LONG_DASH);
		this.eqlPool = new IndicatorLines(api, "EQL", settings.liqPoolSize, false, settings.liqColor,
				settings.liqWidth, LineStyle.LONG_DASH);

		// Must run after the pools exist because applyVisibility colours them; sub-chart lines not
		// yet registered here are skipped by setLineColor's null check.
		rebuildDotImages();
		applyVisibility();

		// Bid and ask z lines share one axis whose range always includes -2..2; the three bias
		// lines share a second axis including -1..1.
		if (bookFlow != null) {
			AxisGroup bzGroup = new AxisGroup();
			AxisRules bzRules = new AxisRules();
			bzRules.setIncludedMin(-2.0);
			bzRules.setIncludedMax(2.0);
			bzGroup.setAxisRules(bzRules);
			this.zBidLine = registerSubLine("P&S bid Δz", settings.zBidColor, bzGroup);
			this.zAskLine = registerSubLine("P&S ask Δz", settings.zAskColor, bzGroup);
			AxisGroup biasGroup = new AxisGroup();
			AxisRules biasRules = new AxisRules();
			biasRules.setIncludedMin(-1.0);
			biasRules.setIncludedMax(1.0);
			biasGroup.setAxisRules(biasRules);
			this.absorbLine = registerSubLine("Absorb bias", settings.absorbColor, biasGroup);
			this.icebergLine = registerSubLine("Iceberg bias", settings.iceColor, biasGroup);
			this.defenseLine = registerSubLine("Flow defense", settings.defenseColor, biasGroup);
		}

		// Zone rectangles via ScreenSpacePainter. Optional: on any failure the box feature stays off
		// rather than breaking the indicator.
		try {
			// Painter factory for filled zone rectangles; updateBoxes hands it the current level
			// list on each evaluation.
			this.zonePainter = new LevelIconPainterFactory(alias);
			this.zonePainterMessage = Layer1ApiUserMessageModifyScreenSpacePainter
					.builder(SmcOrderFlowIndicator.class, "SMC zone boxes")
					.setIsAdd(true)
					.setScreenSpacePainterFactory(zonePainter)
					.build();
			// Sending the add message registers the painter with the chart; any failure lands in
			// the catch and leaves zonePainter null, which updateBoxes checks.
			api.sendUserMessage(zonePainterMessage);
		} catch (Throwable t) {
			this.zonePainter = null;
			this.zonePainterMessage = null;
			System.err.println("SMC OrderFlow: zone boxes unavailable: " + t);
		}

		// Validation callback: it sets licensed and the status text, stamps or clears the key
		// hash, persists a changed last-success time and refreshes the panel label.
		this.license = new OrderFlowTracker((ok, msg, lastOkMs, key) -> {
			licensed = ok;
			licenseStatus = msg;
			// Stamp the validated key; the engines only draw while the watcher's hash matches it.
			if (ok) {
				licenseStamp = StringHasher.hashOf(key);
				licenseWatcher.update(key);
			} else {
				licenseStamp = 0;
				licenseWatcher.reset();
			}
			// The last-success time is persisted only when validation succeeded and the time
			// differs from the saved one, so unchanged results do not push settings.
			if (ok && lastOkMs > 0 && lastOkMs != settings.licenseLastOkMs) {
				settings.licenseLastOkMs = lastOkMs;
				pushSettings();
			}
			// Copied to a local so the label cannot turn null between check and use; the text is
			// set through invokeLater because Swing components belong to the event dispatch
			// thread.
			JLabel light = statusLabel;
			if (light != null) {
				SwingUtilities.invokeLater(() -> light.setText(licenseStatusText(ok, msg)));
			}
		});
		// A remembered non-blank key is validated at startup together with the last success time;
		// otherwise licensed stays false and the panel prompts for a key.
		if (settings.rememberLicenseKey && !settings.licenseKey.trim().isEmpty()) {
			license.validate(settings.licenseKey, settings.licenseLastOkMs);
		} else {
			licenseStatus = "Enter your license key and click Activate";
		}

		// The declaration is sent only here, matches only this alias and is not repeated; enabling
		// alerts later therefore needs a reload.
		if (settings.alertsEnabled) {
			alertDeclaration = Layer1ApiSoundAlertDeclarationMessage.builder()
					.setTriggerDescription("SMC order-flow signal (grab / absorption)")
					.setSource(SmcOrderFlowIndicator.class)
					.setAliasMatcher(alias::equals)
					.setPopupAllowed(true)
					.setSoundAllowed(true)
					.setRepeated(false)
					.setIsAdd(true)
					.build();
			api.sendUserMessage(alertDeclaration);
		}
	}

	/**
	 * Registers a primary-chart line with a NaN initial value and applies colour, width and style;
	 * applyVisibility later overrides the colour for hidden lines.
	 */
	private Indicator registerLine(String name, int colorRgb, int width, LineStyle style) {
		Indicator line = api.registerIndicator(name, Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY,
				Double.NaN, true, false);
		line.setColor(new Color(colorRgb));
		line.setWidth(width);
		line.setLineStyle(style);
		return line;
	}

	/**
	 * Registers a bottom-panel line at the shared sub-chart width and adds it to the given axis
	 * group so lines in the group share one scale.
	 */
	private Indicator registerSubLine(String name, int colorRgb, AxisGroup group) {
		Indicator line = api.registerIndicator(name, Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM,
				Double.NaN, true, false);
		line.setColor(new Color(colorRgb));
		line.setWidth(settings.psWidth);
		line.setLineStyle(LineStyle.SOLID);
		group.add(line);
		return line;
	}

	/**
	 * Re-rendered so that changed swing colours or dot size reach new swing marks.
	 */
	private void rebuildDotImages() {
		this.swingHighDot = renderDot(new Color(settings.swingHighColor), settings.swingDotSize);
		this.swingLowDot = renderDot(new Color(settings.swingLowColor), settings.swingDotSize);
	}

	// Draw-visibility flags are applied through colors (alpha 0 = invisible).
	private void applyVisibility() {
		// Hiding works through colour alone, so hidden lines and pools keep receiving points and
		// reappear with their data when shown.
		setLineColor(midLine, settings.showMidLine, settings.midColor);
		setLineColor(rangeHighLine, settings.showRangeLines, settings.rangeHighColor);
		setLineColor(rangeLowLine, settings.showRangeLines, settings.rangeLowColor);
		obBullPool.setColor(visibleColor(settings.showOb, settings.obBullColor));
		obBearPool.setColor(visibleColor(settings.showOb, settings.obBearColor));
		fvgBullPool.setColor(visibleColor(settings.showFvg, settings.fvgBullColor));
		fvgBearPool.setColor(visibleColor(settings.showFvg, settings.fvgBearColor));
		ifvgBullPool.setColor(visibleColor(settings.showIfvg, settings.ifvgBullColor));
		ifvgBearPool.setColor(visibleColor(settings.showIfvg, settings.ifvgBearColor));
		eqhPool.setColor(visibleColor(settings.showLiquidity, settings.liqColor));
		eqlPool.setColor(visibleColor(settings.showLiquidity, settings.liqColor));
		setLineColor(zBidLine, settings.showZBid, settings.zBidColor);
		setLineColor(zAskLine, settings.showZAsk, settings.zAskColor);
		setLineColor(absorbLine, settings.showAbsorb, settings.absorbColor);
		setLineColor(icebergLine, settings.showIce, settings.iceColor);
		setLineColor(defenseLine, settings.showDefense, settings.defenseColor);
	}

	/**
	 * Null-tolerant because the five sub-chart lines exist only when P&S was enabled at
	 * initialize.
	 */
	private static void setLineColor(Indicator line, boolean visible, int colorRgb) {
		if (line != null) {
			line.setColor(visibleColor(visible, colorRgb));
		}
	}

	private static Color visibleColor(boolean visible, int colorRgb) {
		// A fully transparent colour hides the item; a visible one uses the stored RGB with full
		// opacity.
		return visible ? new Color(colorRgb) : new Color(0, 0, 0, 0);
	}

	/**
	 * Removes the alert declaration and the painter by resending copies with isAdd false, and
	 * closes the calibration log.
	 */
	@Override
	public void stop() {
		// The log is closed first; the alert declaration and painter are then removed by resending
		// copies of their add messages with isAdd false.
		if (diagLog != null) {
			diagLog.close();
		}
		if (alertDeclaration != null) {
			api.sendUserMessage(new Layer1ApiSoundAlertDeclarationMessage.Builder(alertDeclaration)
					.setIsAdd(false)
					.build());
		}
		if (zonePainterMessage != null) {
			api.sendUserMessage(new Layer1ApiUserMessageModifyScreenSpacePainter.Builder(zonePainterMessage)
					.setIsAdd(false)
					.build());
		}
	}

	// ---- clock ----

	@Override
	public void onTimestamp(long t) {
		// Stored only; other callbacks read it as the current time.
		lastTimestamp = t;
	}

	// ---- historical -> real-time seam ----
	private volatile boolean realtime;

	/**
	 * Switches the live-only paths on at the historical-to-live seam.
	 */
	public void onRealtimeStart() {
		realtime = true;
	}

	@Override
	public void onUserMessage(Object data) {
		// Only alert-settings messages carrying this instance's declaration id are applied; all
		// other messages are ignored.
		if (data instanceof Layer1ApiAlertSettingsMessage) {
			Layer1ApiAlertSettingsMessage m = (Layer1ApiAlertSettingsMessage) data;
			if (alertDeclaration != null && alertDeclaration.id.equals(m.declarationId)) {
				alertPopup = m.popup;
				alertSound = m.sound;
			}
		}
	}

	@Override
	public long getInterval() {
		// Sets the onBar cadence; with the every-tenth-call gate, structure is evaluated once per
		// ten intervals.
		return Intervals.INTERVAL_100_MILLISECONDS;
	}

	@Override
	public void onTrade(double price, int size, TradeInfo tradeInfo) {
		// Unlicensed trades and trades with non-positive size are dropped before touching any
		// state, including lastPrice.
		if (!licensed || size <= 0) {
			return;
		}
		lastPrice = price;
		// A trade without TradeInfo is counted as ask-aggressor volume.
		boolean isBid = tradeInfo != null && tradeInfo.isBidAggressor;
		bars.onTrade(price, size, isBid);
		// Iceberg attribution from the execution stream (live only).
		if (realtime && bookFlow != null && settings.icebergEnabled && tradeInfo != null) {
			// The passive order id lets the tracker tie executions to resting orders registered
			// through send.
			bookFlow.onTradeAtLevel(price, size, tradeInfo.passiveOrderId);
		}
	}

	// ---- per-order MBO callbacks (live only) ----

	@Override
	public void send(String id, boolean isBid, int price, int size) {
		// MBO events carry integer prices and reach the iceberg tracker only when licensed, live,
		// P&S on and iceberg tracking on; the same gate applies to replace and cancel.
		if (licensed && realtime && bookFlow != null && settings.icebergEnabled) {
			bookFlow.registerIceberg(id, isBid, price, size);
		}
	}

	@Override
	public void replace(String id, int newPrice, int newSize) {
		if (licensed && realtime && bookFlow != null && settings.icebergEnabled) {
			bookFlow.updateIceberg(id, newPrice, newSize);
		}
	}

	@Override
	public void cancel(String id) {
		if (licensed && realtime && bookFlow != null && settings.icebergEnabled) {
			bookFlow.removeIceberg(id);
		}
	}

	// ---- engine ----

	@Override
	public void onBar(OrderBook orderBook, Bar completedBar) {
		// While unlicensed no engine runs; a single warning icon is placed at the last trade price
		// the first time through.
		if (!licensed) {
			if (!licenseWarned && structureMarks != null) {
				licenseWarned = true;
				structureMarks.addIcon(lastPrice,
						renderLabel("SMC OrderFlow: license required — see addon settings",
								new Color(0xFF9100), settings.labelFontSize),
						8, -8);
			}
			return;
		}
		// A null book keeps the previous snapshot, which sizeAroundLevel reads for depth labels.
		if (orderBook != null) {
			this.book = orderBook;
		}

		// The flow engine and its sub-chart curves are updated on every call.
		if (realtime && bookFlow != null) {
			// The flow engine and sub-chart points advance on every licensed live call, not only
			// on evaluation calls.
			bookFlow.onBookUpdate(orderBook, completedBar);
			addSubChartPoints();
		}

		barCount++;
		// Example: calls 1 to 9 return here; call 10 continues, then 20, 30 and so on.
		if (barCount % 10 != 0) {
			return;
		}

		// closeBar may return null; the structure marks are then skipped, while levels, boxes and
		// the live checks still run.
		BarAggregator.Bar finished = bars.closeBar();
		// Structure marks are emitted only while the validated license stamp matches.
		boolean path = licenseWatcher.getHash() == licenseStamp && licenseStamp != 0;
		if (finished != null && path) {
			emitStructureMarks();
		}

		evalCount++;
		// Evaluation 1 and every 30th one after it force all lines to resend even unchanged
		// values.
		updateLevels(evalCount % 30 == 1);
		updateBoxes();
		// Approach and defense checks and calibration logging depend on live flow and run only
		// when realtime.
		if (realtime) {
			checkApproach();
			checkBookDefense();
			if (diagLog != null && bookFlow != null) {
				diagLog.logFlow(bookFlow, countTouchedZones());
			}
		}
	}

	/**
	 * Counts OB and iFVG zones with an open defense episode, the same pools checkDefense
	 * maintains; FVG zones are not counted.
	 */
	private int countTouchedZones() {
		int n = 0;
		for (ZoneDetector.Zone[] side : new ZoneDetector.Zone[][]{
				zones.getBullObs(), zones.getBearObs(), zones.getBullIfvgs(), zones.getBearIfvgs()}) {
			for (ZoneDetector.Zone z : side) {
				if (z != null && z.episodeOpen) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Called only when bookFlow is non-null, and the five sub-lines are registered in exactly that
	 * case.
	 */
	private void addSubChartPoints() {
		zBidLine.addPoint(bookFlow.getZBid());
		zAskLine.addPoint(bookFlow.getZAsk());
		absorbLine.addPoint(bookFlow.getAbsorbBias());
		icebergLine.addPoint(bookFlow.getIcebergBias());
		defenseLine.addPoint(bookFlow.getCombinedBias());
	}

	private void emitStructureMarks() {
		// Stamps the grader with the index of the bar just closed and the current time before any
		// event of that bar is reported.
		setups.setBar(bars.getBarCount() - 1, lastTimestamp);
		// Breaks are computed first because ZoneDetector.detect takes them, together with the
		// current swings, to produce sweeps.
		List<SwingDetector.StructureBreak> breaks = pivots.checkBreaks();
		List<ZoneDetector.Sweep> sweeps = zones.detect(
				breaks,
				pivots.getCurrentHighSwing(),
				pivots.getCurrentLowSwing(),
				pivots.getSwings(),
				lastTimestamp);

		// Log every detected sweep for calibration.
		if (diagLog != null) {
			for (ZoneDetector.Sweep s : sweeps) {
				// Sweep price is formatted with Locale.ROOT so the log always uses a dot as
				// decimal separator.
				diagLog.logEvent("SWEEP", s.buySide ? "highs" : "lows",
						String.format(Locale.ROOT, "%.2f", s.price), "", "");
			}
		}

		// Every break is reported to the grader as a direction, whether or not break labels are
		// shown.
		for (SwingDetector.StructureBreak b : breaks) {
			setups.onSide(b.isBullish);
		}

		if (settings.showBreakMarks) {
			for (SwingDetector.StructureBreak b : breaks) {
				Color c = new Color(b.isBullish ? settings.bullColor : settings.bearColor);
				String label = (b.isChoch ? "CHoCH " : "BOS ") + (b.isBullish ? "▲" : "▼");
				BufferedImage icon = renderLabel(label, c, settings.labelFontSize);
				// Offsets mirror by side: bullish uses +12, bearish uses minus the icon height
				// minus 12, so the two sides land on opposite sides of the level.
				int dy = b.isBullish ? 12 : -icon.getHeight() - 12;
				structureMarks.addIcon(b.level, icon, 6, dy);
			}
		}

		if (settings.showSweeps) {
			for (ZoneDetector.Sweep s : sweeps) {
				Color c = new Color(settings.liqColor);
				String label = "Sweep " + (s.buySide ? "▲" : "▼");
				BufferedImage icon = renderLabel(label, c, settings.labelFontSize);
				int dy = s.buySide ? -icon.getHeight() - 4 : 4;
				structureMarks.addIcon(s.price, icon, 6, dy);
			}
		}

		if (settings.showZoneLabels) {
			for (ZoneDetector.Zone z : zones.getZones()) {
				if (!isZoneTypeShown(z)) {
					continue;
				}
				String label = z.kind + (z.bullish ? " ▲" : " ▼");
				if (settings.showScores) {
					// Purity is shown as a whole percentage; example 0.734 gives 73%.
					label += " " + Math.round(z.purity * 100) + "%";
				}
				// Zone labels are three points smaller than other labels but at least 10; example:
				// size 14 gives 11, size 12 gives 10.
				BufferedImage icon = renderLabel(label, new Color(zoneColor(z)), Math.max(10, settings.labelFontSize - 3));
				structureMarks.addIcon(z.top, icon, 6, 2);
			}
		}

		// Sweeps reach the grab detector before confirmed grabs are collected; each confirmed grab
		// alerts and feeds the grader even when grab labels are hidden.
		grabs.addLevels(sweeps);
		for (GrabDetector.GrabSignal g : grabs.collectGrabs()) {
			if (settings.showGrabMarks) {
				Color c = new Color(g.isHigh ? settings.bearColor : settings.bullColor);
				BufferedImage icon = renderLabel("Grab ✓ " + (g.isHigh ? "▼" : "▲"), c, settings.labelFontSize);
				int dy = g.isHigh ? -icon.getHeight() - 4 : 4;
				structureMarks.addIcon(g.price, icon, 6, dy);
			}
			sendAlert("Liquidity grab confirmed " + (g.isHigh ? "above" : "below") + " (delta flipped)");
			setups.onGrab(g.isHigh);
		}

		// Drains setups produced by the breaks and grabs reported above.
		emitSetups();

		// Depth labels need a book snapshot, so nothing is drawn until onBar has seen a non-null
		// book.
		if (settings.showDepthLabels && book != null) {
			for (ZoneDetector.LiquidityLevel l : zones.getLiquidityLevels()) {
				long sz = sizeAroundLevel(l);
				BufferedImage icon = renderLabel((l.buySide ? "EQH ▲ ask " : "EQL ▼ bid ") + sz,
						new Color(settings.liqColor), Math.max(10, settings.labelFontSize - 3));
				int dy = l.buySide ? -icon.getHeight() - 14 : 14;
				structureMarks.addIcon(l.price, icon, 14, dy);
			}
		}

		if (settings.showSwingMarks) {
			SwingDetector.Swing sh = pivots.getCurrentHighSwing();
			SwingDetector.Swing sl = pivots.getCurrentLowSwing();
			// The dot is centred horizontally with -d/2; the high dot sits d+2 px up and the low
			// dot 2 px down. Example d = 10: x offset -5, y offset -12 or 2.
			int d = settings.swingDotSize;
			if (sh != null) {
				structureMarks.addIcon(sh.price, swingHighDot, -d / 2, -d - 2);
			}
			if (sl != null) {
				structureMarks.addIcon(sl.price, swingLowDot, -d / 2, 2);
			}
		}
	}

	private boolean isZoneTypeShown(ZoneDetector.Zone z) {
		// Any kind other than OB or iFVG falls to the FVG flag and, in zoneColor, to the FVG
		// colours.
		switch (z.kind) {
			case "OB":
				return settings.showOb;
			case "iFVG":
				return settings.showIfvg;
			default:
				return settings.showFvg;
		}
	}

	private int zoneColor(ZoneDetector.Zone z) {
		switch (z.kind) {
			case "OB":
				return z.bullish ? settings.obBullColor : settings.obBearColor;
			case "iFVG":
				return z.bullish ? settings.ifvgBullColor : settings.ifvgBearColor;
			default:
				return z.bullish ? settings.fvgBullColor : settings.fvgBearColor;
		}
	}

	private void updateLevels(boolean force) {
		// Each level gets its own lastLevels index so the three lines are de-duplicated
		// independently.
		addLevelPoint(0, midLine, pivots.getMidLevel(), force);
		addLevelPoint(1, rangeHighLine, pivots.getHighLevel(), force);
		addLevelPoint(2, rangeLowLine, pivots.getLowLevel(), force);

		updateZonePools(obBullPool, zones.getBullObs(), force);
		updateZonePools(obBearPool, zones.getBearObs(), force);
		updateZonePools(fvgBullPool, zones.getBullFvgs(), force);
		updateZonePools(fvgBearPool, zones.getBearFvgs(), force);
		updateZonePools(ifvgBullPool, zones.getBullIfvgs(), force);
		updateZonePools(ifvgBearPool, zones.getBearIfvgs(), force);
		updateLiquidityPools(eqhPool, zones.getEqHighs(), force);
		updateLiquidityPools(eqlPool, zones.getEqLows(), force);
	}

	/** Adds a point only when the level changed or a refresh is forced; unlicensed levels become NaN. */
	private void addLevelPoint(int index, Indicator line, double value, boolean force) {
		// XOR is zero only when the two hashes are equal; without a matching non-zero stamp all
		// three levels become NaN, which blanks the lines.
		double v = (licenseStamp ^ licenseWatcher.getHash()) == 0 && licenseStamp != 0 ? value : Double.NaN;
		// Double.compare treats NaN as equal to NaN; example: level 101.5 on two evaluations sends
		// one point, and NaN after NaN sends nothing unless forced.
		if (force || Double.compare(v, lastLevels[index]) != 0) {
			lastLevels[index] = v;
			line.addPoint(v);
		}
	}

	private static void updateZonePools(IndicatorLines pool, ZoneDetector.Zone[] zones, boolean force) {
		// Slot i of the zone array maps to line slot i; an empty slot gets a gap instead of a
		// point, with force passed through to both.
		for (int i = 0; i < zones.length; i++) {
			ZoneDetector.Zone z = zones[i];
			if (z != null) {
				pool.addPoint(i, z.top, z.bottom, force);
			} else {
				pool.addGap(i, force);
			}
		}
	}

	/** Rebuilds the filled zone rectangles. */
	private void updateBoxes() {
		// Without a painter, registration failed in initialize and boxes are off for this load.
		if (zonePainter == null) {
			return;
		}
		ArrayList<LevelIconPainterFactory.LevelData> levels = new ArrayList<>();
		// When boxes are hidden or the stamp does not match, the painter is still updated, with an
		// empty list.
		if (settings.showBoxes && (licenseWatcher.getHash() ^ licenseStamp) == 0 && licenseStamp != 0) {
			addBoxes(levels, zones.getBullObs(), settings.showOb, settings.obBullColor);
			addBoxes(levels, zones.getBearObs(), settings.showOb, settings.obBearColor);
			addBoxes(levels, zones.getBullFvgs(), settings.showFvg, settings.fvgBullColor);
			addBoxes(levels, zones.getBearFvgs(), settings.showFvg, settings.fvgBearColor);
			addBoxes(levels, zones.getBullIfvgs(), settings.showIfvg, settings.ifvgBullColor);
			addBoxes(levels, zones.getBearIfvgs(), settings.showIfvg, settings.ifvgBearColor);
		}
		// lastTimestamp is passed along with the levels as the painter's current time.
		zonePainter.update(levels, lastTimestamp);
	}

	/** Fill alpha scales with zone purity when scores are shown. */
	private void addBoxes(List<LevelIconPainterFactory.LevelData> out, ZoneDetector.Zone[] zones,
			boolean shown, int rgb) {
		if (!shown) {
			return;
		}
		for (ZoneDetector.Zone z : zones) {
			if (z == null) {
				continue;
			}
			// With scores on, fill strength runs from 0.4 at purity 0 to 1.0 at purity 1; example:
			// boxFillAlpha 60 and purity 0.5 give b 0.7 and alpha 42.
			double b = settings.showScores ? 0.4 + 0.6 * z.purity : 1.0;
			// Clamped to 0..255 so the value fits the alpha byte packed above the RGB bits.
			int alpha = (int) Math.min(255, Math.max(0, settings.boxFillAlpha * b));
			out.add(new LevelIconPainterFactory.LevelData(z, z.createdTime, z.top, z.bottom,
					(alpha << 24) | (rgb & 0xFFFFFF)));
		}
	}

	/** Pool proximity + pulling/stacking verdicts for EQH/EQL. */
	private void checkApproach() {
		// Needs the flow tracker and at least one trade price.
		if (bookFlow == null || Double.isNaN(lastPrice)) {
			return;
		}
		for (ZoneDetector.LiquidityLevel level : zones.getEqHighs()) {
			if (level != null) {
				// Distance is measured from price up to an EQH and down to an EQL, so it is
				// non-negative while price is still short of the level; EQH levels use ask-side z
				// and EQL levels bid-side z.
				updateLiquidityState(level, level.price - lastPrice, bookFlow.getZAsk());
			}
		}
		for (ZoneDetector.LiquidityLevel level : zones.getEqLows()) {
			if (level != null) {
				updateLiquidityState(level, lastPrice - level.price, bookFlow.getZBid());
			}
		}
	}

	/**
	 * Per-level state machine. Price within 0..approachTicks on the near side arms the level.
	 * Moving more than twice the band away disarms it and clears verdictGiven. While armed, the
	 * first flow reading with |z| >= vacuumZ gives one verdict. Example: approachTicks 6
	 * arms at 0..6 and resets beyond 12. Distances are compared directly with tick counts, so
	 * prices here are in tick units.
	 */
	private void updateLiquidityState(ZoneDetector.LiquidityLevel l, double approachDist,
			double flowZ) {
		if (!l.armed) {
			if (approachDist >= 0 && approachDist <= settings.approachTicks) {
				l.armed = true;
			}
			return;
		}
		// Disarming also clears verdictGiven, so the next approach can produce a fresh verdict.
		if (approachDist > settings.approachTicks * 2) {
			l.armed = false;
			l.verdictGiven = false;
			return;
		}
		// At most one verdict per armed episode; weak flow leaves the level armed for a later
		// reading.
		if (l.verdictGiven || Math.abs(flowZ) < settings.vacuumZ) {
			return;
		}
		l.verdictGiven = true;
		boolean vacuum = flowZ <= 0;   // non-positive z: resting side pulling
		String side = l.buySide ? "▲" : "▼";
		if (settings.showVerdictMarks) {
			BufferedImage icon = renderLabel((vacuum ? "Vacuum " : "Wall ") + side,
					new Color(settings.liqColor), settings.labelFontSize);
			structureMarks.addIcon(l.price, icon, 14, l.buySide ? -icon.getHeight() - 30 : 30);
		}
		String what = l.buySide ? "EQH" : "EQL";
		// The alert is sent whether or not the verdict label is shown.
		sendAlert(vacuum
				? what + " approach: resting side pulling — clean break likely"
				: what + " approach: resting side stacking — rejection/sweep likely");
	}

	/** Accumulates the flow score while price sits inside OB/iFVG zones; when price leaves, a zone
	    that was held long enough with a high enough average score is labelled and alerted as defended. */
	private void checkBookDefense() {
		if (bookFlow == null || Double.isNaN(lastPrice)) {
			return;
		}
		// Bearish zones receive the negated score so both sides are tested against the same
		// positive threshold.
		double flowScore = bookFlow.getCombinedBias();
		checkDefense(zones.getBullObs(), true, flowScore);
		checkDefense(zones.getBearObs(), false, -flowScore);
		checkDefense(zones.getBullIfvgs(), true, flowScore);
		checkDefense(zones.getBearIfvgs(), false, -flowScore);
	}

	/**
	 * Runs one defense episode per zone. While price is inside the zone (half a tick of slack each
	 * side), the flow score is summed. On the first pass after price leaves, the episode is judged
	 * and then reset. Example: 8
	 * hits summing to 2.4 give avg 0.3, shown as 30%, which fires at the default threshold of 0.2.
	 */
	private void checkDefense(ZoneDetector.Zone[] pool, boolean bull, double flowScore) {
		for (ZoneDetector.Zone z : pool) {
			if (z == null) {
				continue;
			}
			// Half a tick of slack on each side; example: zone 100 to 104 is live for prices 99.5
			// to 104.5.
			boolean live = lastPrice >= z.bottom - 0.5 && lastPrice <= z.top + 0.5;
			if (live) {
				z.episodeOpen = true;   // price inside the zone: accumulate flow
				z.score += flowScore;
				z.hits++;
				continue;
			}
			if (!z.episodeOpen) {
				continue;
			}
			// A bullish zone counts as delivered only when price leaves above top + 0.5, a bearish
			// one only below bottom - 0.5; leaving the other way counts as a bad exit.
			boolean delivered = bull ? lastPrice > z.top + 0.5 : lastPrice < z.bottom - 0.5;
			// The zero guard covers an episode that was opened without hits being counted.
			double avg = z.hits > 0 ? z.score / z.hits : 0;
			// Fires at most once per zone per 10 minutes, because lastDefended is stamped only
			// when a defense fires.
			boolean quiet = lastTimestamp - z.lastDefended > DEFENSE_WINDOW_NS;   // once per watch-episode
			// Needs a delivered exit, the cooldown passed, at least 5 in-zone readings and an
			// average at or above defenseThresh.
			boolean strong = delivered && quiet && z.hits >= 5
					&& avg >= settings.defenseThresh;
			// Episodes with at least 3 readings are logged with their average, hit count and
			// outcome, fired or not.
			if (diagLog != null && z.hits >= 3) {
				diagLog.logEvent("DEFEND_EPISODE", z.kind + (bull ? "+" : "-"),
						String.format(Locale.ROOT, "%.4f", avg), String.valueOf(z.hits),
						(delivered ? "exitOK" : "exitBad") + (strong ? "|FIRED" : ""));
			}
			if (strong) {
				z.lastDefended = lastTimestamp;   // cooldown stamp
				// The displayed percentage is capped at 93; example: average 0.97 rounds to 97 and
				// shows as 93%.
				int pct = Math.min(93, (int) Math.round(100 * avg));
				if (settings.showDefendedMarks) {
					Color c = new Color(bull ? settings.bullColor : settings.bearColor);
					BufferedImage icon = renderLabel("Defended " + (bull ? "▲ " : "▼ ") + pct + "%",
							c, settings.labelFontSize);
					structureMarks.addIcon(bull ? z.top : z.bottom, icon, 6, bull ? 4 : -icon.getHeight() - 4);
				}
				sendAlert((bull ? "Bullish " : "Bearish ") + z.kind + " defended: flow score " + pct + "%");
			}
			// Report the completed retest to the setup grader.
			if (z.hits >= 5) {
				setups.onZoneRetest(bull, delivered, strong);
			}
			// Reset happens for every closed episode, fired or not, so the next visit starts a new
			// sum.
			z.episodeOpen = false;
			z.score = 0;
			z.hits = 0;
		}
		// Each of the four checkDefense calls drains the grader, so retests reported above are
		// emitted in the same pass.
		emitSetups();
	}

	private void emitSetups() {
		for (SetupEmitter.Setup s : setups.drainSetups()) {
			// Setups drained while no trade price exists are dropped, not kept for later.
			if (Double.isNaN(lastPrice)) {
				continue;
			}
			BufferedImage icon = renderLabel(s.grade + (s.isLong ? " LONG ▲" : " SHORT ▼"),
					new Color(s.isLong ? settings.bullColor : settings.bearColor),
					settings.labelFontSize + 3);
			// Setup labels use a font three points larger than other labels and sit 18 px off the
			// price on the side of the trade direction.
			structureMarks.addIcon(lastPrice, icon, 6, s.isLong ? 18 : -icon.getHeight() - 18);
			sendAlert("Setup " + s.grade + (s.isLong ? " LONG: " : " SHORT: ") + s.description);
			if (diagLog != null) {
				diagLog.logEvent("SETUP", s.grade,
						s.isLong ? "long" : "short", s.description, "");
			}
		}
	}

	/** Marks iceberg executions that fall inside tracked OB/FVG/iFVG zones. */
	private void markIcebergs(boolean isBid, int priceLevel, long volume) {
		// Bid-side icebergs mark bullish pools and ask-side icebergs bearish pools; the integer
		// price level is compared with zone bounds in the same units.
		markIcebergZones(isBid ? zones.getBullObs() : zones.getBearObs(), isBid,
				priceLevel, volume);
		markIcebergZones(isBid ? zones.getBullFvgs() : zones.getBearFvgs(), isBid,
				priceLevel, volume);
		markIcebergZones(isBid ? zones.getBullIfvgs() : zones.getBearIfvgs(), isBid,
				priceLevel, volume);
	}

	private void markIcebergZones(ZoneDetector.Zone[] pool, boolean isBid, int priceLevel,
			long volume) {
		for (ZoneDetector.Zone z : pool) {
			// Same half-tick slack as the defense band; example: zone 100 to 104 accepts price
			// levels 100 through 104.
			if (z == null || !(priceLevel >= z.bottom - 0.5 && priceLevel <= z.top + 0.5)) {
				continue;
			}
			// lastIcebergMark is updated before the visibility check, so hidden marks still use
			// up the 30 s window.
			if (lastTimestamp - z.lastIcebergMark <= ICEBERG_MARK_INTERVAL_NS) {
				continue;   // at most one mark per zone per 30 s
			}
			z.lastIcebergMark = lastTimestamp;
			if (!settings.showIbMarks) {
				continue;
			}
			BufferedImage icon = renderLabel("IB " + (isBid ? "▲ " : "▼ ") + volume,
					new Color(zoneColor(z)), Math.max(10, settings.labelFontSize - 3));
			structureMarks.addIcon(priceLevel, icon, 6, isBid ? 4 : -icon.getHeight() - 4);
		}
	}

	// ---- resting depth around a liquidity level ----

	private long sizeAroundLevel(ZoneDetector.LiquidityLevel level) {
		// Sums five integer price levels centred on the rounded level price; example: 100.4 rounds
		// to 100 and sums levels 98 to 102.
		int c = (int) Math.round(level.price);
		long total = 0;
		for (int p = c - 2; p <= c + 2; p++) {
			// Reads the opposite book side: an EQH (buySide) sums ask sizes, an EQL sums bid
			// sizes, matching the ask and bid words in its label.
			total += book.getSizeFor(!level.buySide, p, 0);
		}
		return total;
	}

	private void sendAlert(String message) {
		// Needs both the setting and a declaration; since the declaration is sent only in
		// initialize, turning the setting on later takes effect after a reload.
		if (!settings.alertsEnabled || alertDeclaration == null) {
			return;
		}
		Layer1ApiSoundAlertMessage.Builder b = Layer1ApiSoundAlertMessage.builder()
				.setAlias(alias)
				.setTextInfo(message)
				.setShowPopup(settings.alertPopup && alertPopup)
				.setSource(SmcOrderFlowIndicator.class)
				.setRepeatCount(1)
				.setRepeatDelay(Duration.ofSeconds(1))
				.setAlertDeclarationId(alertDeclaration.id);
		// Sound is attached only when enabled both in Settings and by the platform switch; popup
		// likewise needs both flags.
		if (settings.alertSound && alertSound) {
			b.setSound(alertWav);
		}
		api.sendUserMessage(b.build());
	}

	private static void updateLiquidityPools(IndicatorLines pool, ZoneDetector.LiquidityLevel[] levels, boolean force) {
		for (int i = 0; i < levels.length; i++) {
			ZoneDetector.LiquidityLevel l = levels[i];
			if (l != null) {
				// Liquidity levels are single prices, so the second value is NaN.
				pool.addPoint(i, l.price, Double.NaN, force);
			} else {
				pool.addGap(i, force);
			}
		}
	}

	// ---- rendering ----

	private static BufferedImage renderLabel(String text, Color accent, int fontSize) {
		// A 1×1 probe image supplies font metrics so the label image can be sized to the text
		// before it is drawn.
		Font font = new Font("Arial", Font.BOLD, fontSize);
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics m = probe.getFontMetrics(font);
		int textW = m.stringWidth(text);
		// Width adds 12 px around the text and height 4 px over the font height; the text is drawn
		// from x 9.
		int w = textW + 12;
		int h = m.getHeight() + 4;
		probe.dispose();

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(0, 0, 0, 170));
		g.fillRoundRect(0, 0, w, h, 8, 8);
		g.setColor(accent);
		// A 3 px accent bar in the label colour runs down the left edge, inset 3 px top and
		// bottom.
		g.fillRect(2, 3, 3, h - 6);
		g.setFont(font);
		g.setColor(new Color(235, 235, 235));
		// Baseline at ascent + 2 places the text within the 2 px top padding.
		g.drawString(text, 9, m.getAscent() + 2);
		g.dispose();
		return img;
	}

	private static BufferedImage renderDot(Color color, int size) {
		// A translucent dark disc with the colour disc inset 1 px gives each dot a thin outline.
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0, 0, 0, 120));
		g.fillOval(0, 0, size, size);
		g.setColor(color);
		g.fillOval(1, 1, size - 2, size - 2);
		g.dispose();
		return img;
	}

	// ---- settings UI ----

	@Override
	public StrategyPanel[] getCustomSettingsPanels() {
		// Panel order here is the order in which they appear in the settings window.
		return new StrategyPanel[] { licensePanel(), structurePanel(), zonesPanel(), orderFlowPanel(), bookFlowPanel(),
				appearancePanel() };
	}

	private StrategyPanel licensePanel() {
		StrategyPanel panel = new StrategyPanel("License");
		panel.setLayout(new GridBagLayout());
		int row = 0;

		row = addRow(panel, row, new JLabel("License key"));
		// Pre-filled with the stored key, which is empty when remembering is off.
		JTextField keyField = new JTextField(settings.licenseKey, 28);
		keyField.setPreferredSize(new Dimension(340, 26));
		keyField.setMinimumSize(new Dimension(240, 26));
		row = addRow(panel, row, keyField);

		JLabel status = new JLabel(licenseStatusText(licensed, licenseStatus));
		this.statusLabel = status;

		JButton activate = new JButton("Activate / validate");
		// The typed key is stored only when remembering is on, but settings are always pushed and
		// the typed key is always validated; the callback then replaces the Checking text.
		activate.addActionListener(e -> {
			String key = keyField.getText().trim();
			if (settings.rememberLicenseKey) {
				settings.licenseKey = key;
			}
			pushSettings();
			status.setText("Checking...");
			license.validate(key, settings.licenseLastOkMs);
		});
		row = addRow(panel, row, activate);

		JCheckBox remember = new JCheckBox("Remember license key across sessions", settings.rememberLicenseKey);
		// Turning remembering off clears the stored key; turning it on stores whatever the field
		// holds.
		remember.addActionListener(e -> {
			settings.rememberLicenseKey = remember.isSelected();
			settings.licenseKey = remember.isSelected() ? keyField.getText().trim() : "";
			pushSettings();
		});
		row = addRow(panel, row, remember);

		addRow(panel, row, status);
		return panel;
	}

	private StrategyPanel bookFlowPanel() {
		StrategyPanel panel = new StrategyPanel("P&S flow (book context)");
		panel.setLayout(new GridBagLayout());
		int row = 0;

		// bookFlow and its sub-chart lines are created only in initialize, so this flag applies
		// after a reload.
		JCheckBox enabled = new JCheckBox("Enable P&S engine (needs reload)", settings.psEnabled);
		enabled.addActionListener(e -> {
			settings.psEnabled = enabled.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, enabled);

		// Every control writes its Settings field and pushes settings at once; the spinner model
		// bounds the values, here 2 to 30 in steps of 1.
		JSpinner levels = new JSpinner(new SpinnerNumberModel(settings.psLevels, 2, 30, 1));
		levels.addChangeListener(e -> {
			settings.psLevels = (Integer) levels.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Depth levels from BBO"), levels);

		JCheckBox exclude = new JCheckBox("Exclude traded volume from pulling", settings.psExcludeTraded);
		exclude.addActionListener(e -> {
			settings.psExcludeTraded = exclude.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, exclude);

		JSpinner fast = new JSpinner(new SpinnerNumberModel(settings.psFastWindowSec, 10, 300, 10));
		fast.addChangeListener(e -> {
			settings.psFastWindowSec = (Integer) fast.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Pull/stack window sec (reload)"), fast);

		JSpinner baseline = new JSpinner(new SpinnerNumberModel(settings.psBaselineSec, 60, 1800, 60));
		baseline.addChangeListener(e -> {
			settings.psBaselineSec = (Integer) baseline.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Z-score baseline sec (reload)"), baseline);

		JSpinner absorbWin = new JSpinner(new SpinnerNumberModel(settings.psAbsorbWindowSec, 30, 600, 30));
		absorbWin.addChangeListener(e -> {
			settings.psAbsorbWindowSec = (Integer) absorbWin.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Absorption window sec (reload)"), absorbWin);

		JSpinner approach = new JSpinner(new SpinnerNumberModel(settings.approachTicks, 2, 30, 1));
		approach.addChangeListener(e -> {
			settings.approachTicks = (Integer) approach.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Pool approach band (ticks)"), approach);

		JSpinner vacuum = new JSpinner(new SpinnerNumberModel(settings.vacuumZ, 0.5, 4.0, 0.25));
		vacuum.addChangeListener(e -> {
			settings.vacuumZ = (Double) vacuum.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Vacuum/Wall z threshold"), vacuum);

		JSpinner defense = new JSpinner(new SpinnerNumberModel(settings.defenseThresh, 0.1, 0.9, 0.05));
		defense.addChangeListener(e -> {
			settings.defenseThresh = (Double) defense.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Defended avg score threshold"), defense);

		JCheckBox setupBox = new JCheckBox("Setup grading labels (A+/B1/B2)", settings.setupEnabled);
		setupBox.addActionListener(e -> {
			settings.setupEnabled = setupBox.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, setupBox);

		JSpinner ttl = new JSpinner(new SpinnerNumberModel(settings.setupTtlBars, 3, 60, 1));
		ttl.addChangeListener(e -> {
			settings.setupTtlBars = (Integer) ttl.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Setup confirmation validity (bars)"), ttl);

		JSpinner cooldownMin = new JSpinner(new SpinnerNumberModel(settings.setupCooldownMin, 1, 60, 1));
		cooldownMin.addChangeListener(e -> {
			settings.setupCooldownMin = (Integer) cooldownMin.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Setup cooldown (minutes)"), cooldownMin);

		JCheckBox iceBox = new JCheckBox("Iceberg tracking (MBO feeds only)", settings.icebergEnabled);
		iceBox.addActionListener(e -> {
			settings.icebergEnabled = iceBox.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, iceBox);

		JSpinner iceMin = new JSpinner(new SpinnerNumberModel(settings.icebergMinSize, 10, 500, 10));
		iceMin.addChangeListener(e -> {
			settings.icebergMinSize = (Integer) iceMin.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Iceberg min executed"), iceMin);

		JSpinner iceMult = new JSpinner(new SpinnerNumberModel(settings.icebergMult, 1.0, 5.0, 0.25));
		iceMult.addChangeListener(e -> {
			settings.icebergMult = (Double) iceMult.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Iceberg x displayed size"), iceMult);

		JSpinner iceHalf = new JSpinner(new SpinnerNumberModel(settings.icebergHalfLifeSec, 10, 300, 10));
		iceHalf.addChangeListener(e -> {
			settings.icebergHalfLifeSec = (Integer) iceHalf.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Iceberg half-life sec (reload)"), iceHalf);

		// Each toggle row shows or hides one sub-chart line and carries its colour swatch; both
		// take effect on Apply.
		row = addRow(panel, row, new JLabel("Sub-chart lines:"));
		row = addToggleRow(panel, row, "Bid Δz", () -> settings.showZBid, v -> settings.showZBid = v,
				() -> settings.zBidColor, c -> settings.zBidColor = c);
		row = addToggleRow(panel, row, "Ask Δz", () -> settings.showZAsk, v -> settings.showZAsk = v,
				() -> settings.zAskColor, c -> settings.zAskColor = c);
		row = addToggleRow(panel, row, "Absorb bias", () -> settings.showAbsorb, v -> settings.showAbsorb = v,
				() -> settings.absorbColor, c -> settings.absorbColor = c);
		row = addToggleRow(panel, row, "Iceberg bias", () -> settings.showIce, v -> settings.showIce = v,
				() -> settings.iceColor, c -> settings.iceColor = c);
		row = addToggleRow(panel, row, "Flow defense", () -> settings.showDefense, v -> settings.showDefense = v,
				() -> settings.defenseColor, c -> settings.defenseColor = c);
		JSpinner psLineWidth = new JSpinner(new SpinnerNumberModel(settings.psWidth, 1, 6, 1));
		psLineWidth.addChangeListener(e -> {
			settings.psWidth = (Integer) psLineWidth.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Sub-chart line width"), psLineWidth);
		// The calibration log is opened only in initialize, so the change needs a reload.
		JCheckBox diag = new JCheckBox("Calibration logging to ~/XtradeSMC-diag (needs reload)", settings.diagEnabled);
		diag.addActionListener(e -> {
			settings.diagEnabled = diag.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, diag);
		// Each panel gets its own Apply button, all running the same applyDisplaySettings.
		addRow(panel, row, applyButton());
		return panel;
	}

	/** Checkbox plus a colour swatch on one row. */
	private int addToggleRow(StrategyPanel panel, int row, String text,
			BooleanGetter shown, BooleanSetter setShown, IntGetter color, IntConsumer setColor) {
		// Writes the flag through the supplied setter and pushes settings; the colour swatch sits
		// on the same row.
		JCheckBox box = new JCheckBox(text, shown.get());
		box.addActionListener(e -> {
			setShown.set(box.isSelected());
			pushSettings();
		});
		return addRow(panel, row, box, colorButton(color, setColor));
	}

	private StrategyPanel orderFlowPanel() {
		StrategyPanel panel = new StrategyPanel("Order flow");
		panel.setLayout(new GridBagLayout());
		int row = 0;

		JCheckBox showScores = new JCheckBox("Zone delta-purity scores (label % + fill shading)", settings.showScores);
		showScores.addActionListener(e -> {
			settings.showScores = showScores.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, showScores);

		// Passed through settings to the engines; the panel limits it to 0.05..1.0.
		JSpinner purity = new JSpinner(new SpinnerNumberModel(settings.purityScale, 0.05, 1.0, 0.05));
		purity.addChangeListener(e -> {
			settings.purityScale = (Double) purity.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Delta purity for 100% score (raw)"), purity);

		JSpinner grabBars = new JSpinner(new SpinnerNumberModel(settings.grabConfirmBars, 1, 10, 1));
		grabBars.addChangeListener(e -> {
			settings.grabConfirmBars = (Integer) grabBars.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Grab confirm window (bars)"), grabBars);

		JSpinner grabMult = new JSpinner(new SpinnerNumberModel(settings.grabDeltaMult, 0.1, 3.0, 0.1));
		grabMult.addChangeListener(e -> {
			settings.grabDeltaMult = (Double) grabMult.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Grab delta flip (x avg volume)"), grabMult);

		JCheckBox depth = new JCheckBox("Resting size labels on EQH/EQL", settings.showDepthLabels);
		depth.addActionListener(e -> {
			settings.showDepthLabels = depth.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, depth);

		// The alert declaration is sent only in initialize, hence the reload note; popup and sound
		// below apply to alerts already declared.
		JCheckBox alerts = new JCheckBox("Alerts (needs reload to enable)", settings.alertsEnabled);
		alerts.addActionListener(e -> {
			settings.alertsEnabled = alerts.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, alerts);

		JCheckBox popup = new JCheckBox("Alert popup", settings.alertPopup);
		popup.addActionListener(e -> {
			settings.alertPopup = popup.isSelected();
			pushSettings();
		});
		JCheckBox sound = new JCheckBox("Alert sound", settings.alertSound);
		sound.addActionListener(e -> {
			settings.alertSound = sound.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, popup, sound);
		addRow(panel, row, applyButton());
		return panel;
	}

	private StrategyPanel structurePanel() {
		StrategyPanel panel = new StrategyPanel("SMC structure");
		panel.setLayout(new GridBagLayout());
		int row = 0;

		// Bounded to 10..600 seconds in steps of 10; read only when the bar aggregator is built.
		JSpinner barSec = new JSpinner(new SpinnerNumberModel(settings.barPeriodSec, 10, 600, 10));
		barSec.addChangeListener(e -> {
			settings.barPeriodSec = (Integer) barSec.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Bar period (sec, needs reload)"), barSec);

		JSpinner pivotN = new JSpinner(new SpinnerNumberModel(settings.pivotN, 2, 10, 1));
		pivotN.addChangeListener(e -> {
			settings.pivotN = (Integer) pivotN.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Pivot strength N (needs reload)"), pivotN);

		JCheckBox mid = new JCheckBox("50% equilibrium line", settings.showMidLine);
		mid.addActionListener(e -> {
			settings.showMidLine = mid.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, mid);

		JCheckBox range = new JCheckBox("Dealing range high/low lines", settings.showRangeLines);
		range.addActionListener(e -> {
			settings.showRangeLines = range.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, range);

		JCheckBox swings = new JCheckBox("Swing point dots", settings.showSwingMarks);
		swings.addActionListener(e -> {
			settings.showSwingMarks = swings.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, swings);

		JCheckBox breaks = new JCheckBox("BOS / CHoCH labels", settings.showBreakMarks);
		breaks.addActionListener(e -> {
			settings.showBreakMarks = breaks.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, breaks);

		JCheckBox zoneLabels = new JCheckBox("OB / FVG / iFVG name labels", settings.showZoneLabels);
		zoneLabels.addActionListener(e -> {
			settings.showZoneLabels = zoneLabels.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, zoneLabels);

		JCheckBox grabLabels = new JCheckBox("Grab labels", settings.showGrabMarks);
		grabLabels.addActionListener(e -> {
			settings.showGrabMarks = grabLabels.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, grabLabels);

		JCheckBox defLabels = new JCheckBox("Defended labels", settings.showDefendedMarks);
		defLabels.addActionListener(e -> {
			settings.showDefendedMarks = defLabels.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, defLabels);

		JCheckBox verdictLabels = new JCheckBox("Wall / Vacuum labels", settings.showVerdictMarks);
		verdictLabels.addActionListener(e -> {
			settings.showVerdictMarks = verdictLabels.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, verdictLabels);

		JCheckBox ibLabels = new JCheckBox("Iceberg (IB) labels", settings.showIbMarks);
		ibLabels.addActionListener(e -> {
			settings.showIbMarks = ibLabels.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, ibLabels);

		row = addRow(panel, row, applyButton());

		// Pushes settings and reloads the addon, which rebuilds engines, lines and the alert
		// declaration from the saved values.
		JButton reload = new JButton("Apply ALL + reload addon");
		reload.addActionListener(e -> {
			pushSettings();
			api.reload();
		});
		addRow(panel, row, reload);
		return panel;
	}

	private JButton applyButton() {
		JButton apply = new JButton("Apply display settings");
		// Several panels create their own instance of this button; all of them run the same apply
		// routine.
		apply.addActionListener(e -> applyDisplaySettings());
		return apply;
	}

	/**
	 * Dots are rebuilt and colours reapplied before widths, then boxes are redrawn so fill and
	 * visibility changes show without waiting for the next evaluation, and settings are pushed
	 * last.
	 */
	private void applyDisplaySettings() {
		rebuildDotImages();
		applyVisibility();
		midLine.setWidth(settings.midWidth);
		rangeHighLine.setWidth(settings.rangeWidth);
		rangeLowLine.setWidth(settings.rangeWidth);
		obBullPool.setWidth(settings.obWidth);
		obBearPool.setWidth(settings.obWidth);
		fvgBullPool.setWidth(settings.fvgWidth);
		fvgBearPool.setWidth(settings.fvgWidth);
		ifvgBullPool.setWidth(settings.fvgWidth);
		ifvgBearPool.setWidth(settings.fvgWidth);
		eqhPool.setWidth(settings.liqWidth);
		eqlPool.setWidth(settings.liqWidth);
		// Sub-chart lines may be null when P&S was off at initialize.
		for (Indicator l : new Indicator[]{zBidLine, zAskLine, absorbLine, icebergLine, defenseLine}) {
			if (l != null) {
				l.setWidth(settings.psWidth);
			}
		}
		updateBoxes();
		pushSettings();
	}

	private StrategyPanel zonesPanel() {
		StrategyPanel panel = new StrategyPanel("SMC zones");
		panel.setLayout(new GridBagLayout());
		int row = 0;

		JSpinner dispMult = new JSpinner(new SpinnerNumberModel(settings.dispAtrMult, 0.5, 5.0, 0.25));
		dispMult.addChangeListener(e -> {
			settings.dispAtrMult = (Double) dispMult.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Displacement (x ATR)"), dispMult);

		JSpinner fvgTicks = new JSpinner(new SpinnerNumberModel(settings.fvgMinTicks, 1, 50, 1));
		fvgTicks.addChangeListener(e -> {
			settings.fvgMinTicks = (Integer) fvgTicks.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("FVG min gap (ticks)"), fvgTicks);

		JSpinner eqTicks = new JSpinner(new SpinnerNumberModel(settings.eqTolTicks, 0, 20, 1));
		eqTicks.addChangeListener(e -> {
			settings.eqTolTicks = (Integer) eqTicks.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Equal high/low tolerance (ticks)"), eqTicks);

		JSpinner eqAtr = new JSpinner(new SpinnerNumberModel(settings.eqTolAtrFrac, 0.0, 1.0, 0.05));
		eqAtr.addChangeListener(e -> {
			settings.eqTolAtrFrac = (Double) eqAtr.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("EQ tolerance (× ATR, adaptive)"), eqAtr);

		JCheckBox ob = new JCheckBox("Order block zones", settings.showOb);
		ob.addActionListener(e -> {
			settings.showOb = ob.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, ob);

		JCheckBox fvg = new JCheckBox("Fair value gap zones", settings.showFvg);
		fvg.addActionListener(e -> {
			settings.showFvg = fvg.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, fvg);

		JCheckBox ifvg = new JCheckBox("Inversion FVG (iFVG) zones", settings.showIfvg);
		ifvg.addActionListener(e -> {
			settings.showIfvg = ifvg.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, ifvg);

		JSpinner ifvgAge = new JSpinner(new SpinnerNumberModel(settings.ifvgMinAgeBars, 0, 20, 1));
		ifvgAge.addChangeListener(e -> {
			settings.ifvgMinAgeBars = (Integer) ifvgAge.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("iFVG min FVG age (bars)"), ifvgAge);

		JCheckBox pools = new JCheckBox("Liquidity levels (EQH/EQL)", settings.showLiquidity);
		pools.addActionListener(e -> {
			settings.showLiquidity = pools.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, pools);

		JCheckBox sweeps = new JCheckBox("Sweep labels", settings.showSweeps);
		sweeps.addActionListener(e -> {
			settings.showSweeps = sweeps.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, sweeps);

		JCheckBox boxes = new JCheckBox("Filled zone boxes", settings.showBoxes);
		boxes.addActionListener(e -> {
			settings.showBoxes = boxes.isSelected();
			pushSettings();
		});
		row = addRow(panel, row, boxes);

		// Pool sizes set the number of line slots created in initialize, so they need a reload.
		JSpinner obPool = poolSizeSpinner(settings.obPoolSize, v -> settings.obPoolSize = v);
		row = addRow(panel, row, new JLabel("Max OB zones per side (needs reload)"), obPool);
		JSpinner fvgPool = poolSizeSpinner(settings.fvgPoolSize, v -> settings.fvgPoolSize = v);
		row = addRow(panel, row, new JLabel("Max FVG zones per side (needs reload)"), fvgPool);
		JSpinner liqPool = poolSizeSpinner(settings.liqPoolSize, v -> settings.liqPoolSize = v);
		row = addRow(panel, row, new JLabel("Max EQH/EQL levels each (needs reload)"), liqPool);

		addRow(panel, row, applyButton());
		return panel;
	}

	private JSpinner poolSizeSpinner(int initial, IntConsumer setter) {
		// Limits pool sizes to 2..12 slots per side.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(initial, 2, 12, 1));
		spinner.addChangeListener(e -> {
			setter.accept((Integer) spinner.getValue());
			pushSettings();
		});
		return spinner;
	}

	private StrategyPanel appearancePanel() {
		StrategyPanel panel = new StrategyPanel("Appearance");
		panel.setLayout(new GridBagLayout());
		int row = 0;

		JSpinner midW = widthSpinner(settings.midWidth, v -> settings.midWidth = v);
		row = addRow(panel, row,
				new JLabel("50% line"),
				colorButton(() -> settings.midColor, c -> settings.midColor = c),
				midW);

		JSpinner rangeW = widthSpinner(settings.rangeWidth, v -> settings.rangeWidth = v);
		row = addRow(panel, row,
				new JLabel("Range high / low"),
				colorButton(() -> settings.rangeHighColor, c -> settings.rangeHighColor = c),
				colorButton(() -> settings.rangeLowColor, c -> settings.rangeLowColor = c),
				rangeW);

		JSpinner obW = widthSpinner(settings.obWidth, v -> settings.obWidth = v);
		row = addRow(panel, row,
				new JLabel("Order block bull / bear"),
				colorButton(() -> settings.obBullColor, c -> settings.obBullColor = c),
				colorButton(() -> settings.obBearColor, c -> settings.obBearColor = c),
				obW);

		JSpinner fvgW = widthSpinner(settings.fvgWidth, v -> settings.fvgWidth = v);
		row = addRow(panel, row,
				new JLabel("FVG bull / bear"),
				colorButton(() -> settings.fvgBullColor, c -> settings.fvgBullColor = c),
				colorButton(() -> settings.fvgBearColor, c -> settings.fvgBearColor = c),
				fvgW);
		row = addRow(panel, row,
				new JLabel("iFVG bull / bear"),
				colorButton(() -> settings.ifvgBullColor, c -> settings.ifvgBullColor = c),
				colorButton(() -> settings.ifvgBearColor, c -> settings.ifvgBearColor = c));

		JSpinner liqW = widthSpinner(settings.liqWidth, v -> settings.liqWidth = v);
		row = addRow(panel, row,
				new JLabel("Liquidity EQH/EQL"),
				colorButton(() -> settings.liqColor, c -> settings.liqColor = c),
				liqW);

		JSpinner fillAlpha = new JSpinner(new SpinnerNumberModel(settings.boxFillAlpha, 10, 255, 5));
		fillAlpha.addChangeListener(e -> {
			settings.boxFillAlpha = (Integer) fillAlpha.getValue();
			pushSettings();
		});
		row = addRow(panel, row, new JLabel("Zone box fill opacity (10-255)"), fillAlpha);

		JSpinner labelFont = new JSpinner(new SpinnerNumberModel(settings.labelFontSize, 10, 24, 1));
		labelFont.addChangeListener(e -> {
			settings.labelFontSize = (Integer) labelFont.getValue();
			pushSettings();
		});
		row = addRow(panel, row,
				new JLabel("Label bull, bear, text size"),
				colorButton(() -> settings.bullColor, c -> settings.bullColor = c),
				colorButton(() -> settings.bearColor, c -> settings.bearColor = c),
				labelFont);

		JSpinner dotSize = new JSpinner(new SpinnerNumberModel(settings.swingDotSize, 4, 20, 1));
		dotSize.addChangeListener(e -> {
			settings.swingDotSize = (Integer) dotSize.getValue();
			pushSettings();
		});
		row = addRow(panel, row,
				new JLabel("Swing dot high, low, size"),
				colorButton(() -> settings.swingHighColor, c -> settings.swingHighColor = c),
				colorButton(() -> settings.swingLowColor, c -> settings.swingLowColor = c),
				dotSize);

		row = addRow(panel, row, new JLabel("Changes take effect on Apply; icon sizes affect new marks."));
		addRow(panel, row, applyButton());
		return panel;
	}

	private JSpinner widthSpinner(int initial, IntConsumer setter) {
		// Line widths are limited to 1..8 px.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(initial, 1, 8, 1));
		spinner.addChangeListener(e -> {
			setter.accept((Integer) spinner.getValue());
			pushSettings();
		});
		return spinner;
	}

	private JButton colorButton(IntGetter getter, IntConsumer setter) {
		JButton button = new JButton();
		button.setPreferredSize(new Dimension(34, 20));
		button.setBackground(new Color(getter.get()));
		button.addActionListener(e -> {
			Color picked = JColorChooser.showDialog(button, "Pick color", new Color(getter.get()));
			if (picked != null) {
				// Alpha is stripped because settings store plain RGB; visibility adds its own
				// alpha when applying colours.
				setter.accept(picked.getRGB() & 0xFFFFFF);
				button.setBackground(picked);
				pushSettings();
			}
		});
		return button;
	}

	private static int addRow(StrategyPanel panel, int row, JComponent... comps) {
		GridBagConstraints c = new GridBagConstraints();
		// Every component of a row shares gridy; a lone component spans four columns so full-width
		// items line up with the multi-column rows.
		c.gridy = row;
		c.insets = new Insets(3, 5, 3, 5);
		c.anchor = GridBagConstraints.WEST;
		for (int i = 0; i < comps.length; i++) {
			c.gridx = i;
			c.gridwidth = comps.length == 1 ? 4 : 1;
			panel.add(comps[i], c);
		}
		// Returns the next free row so callers can chain rows.
		return row + 1;
	}

	private void pushSettings() {
		// Guarded for panels used before initialize has set api.
		if (api != null) {
			api.setSettings(settings);
		}
	}

	/** Builds a short mono 16-bit PCM WAV tone. */
	private static byte[] buildToneWav(double freq, int millis) {
		int sampleRate = 44100;
		// Example: 44100 × 180 / 1000 gives 7938 samples, so the buffer is 44 header bytes plus
		// 15876 data bytes.
		int n = sampleRate * millis / 1000;
		byte[] wav = new byte[44 + n * 2];
		writeAscii(wav, 0, "RIFF");
		// RIFF chunk size is the file length minus 8: 36 header bytes after this field plus the
		// data.
		writeInt32(wav, 4, 36 + n * 2);
		writeAscii(wav, 8, "WAVE");
		writeAscii(wav, 12, "fmt ");
		// Standard PCM fmt chunk: size 16, format 1, 1 channel, the sample rate, byte rate rate ×
		// 2, block align 2, 16 bits per sample.
		writeInt32(wav, 16, 16);
		writeInt16(wav, 20, 1);
		writeInt16(wav, 22, 1);
		writeInt32(wav, 24, sampleRate);
		writeInt32(wav, 28, sampleRate * 2);
		writeInt16(wav, 32, 2);
		writeInt16(wav, 34, 16);
		writeAscii(wav, 36, "data");
		writeInt32(wav, 40, n * 2);
		for (int i = 0; i < n; i++) {
			// Linear fade-in over 441 samples (10 ms) and fade-out over 2646 samples (60 ms) at
			// 44100 Hz.
			double fadeIn = Math.min(1.0, i / (sampleRate * 0.01));
			double fadeOut = Math.min(1.0, (n - 1 - i) / (sampleRate * 0.06));
			double v = Math.sin(2 * Math.PI * freq * i / sampleRate);
			// Peak amplitude is 35 percent of the 16-bit full scale.
			short s = (short) (v * 0.35 * fadeIn * fadeOut * Short.MAX_VALUE);
			// Samples are written little-endian, low byte first, as WAV requires.
			wav[44 + i * 2] = (byte) s;
			wav[44 + i * 2 + 1] = (byte) (s >> 8);
		}
		return wav;
	}

	/**
	 * Copies chunk identifiers one byte per character; the callers pass plain ASCII.
	 */
	private static void writeAscii(byte[] buf, int off, String s) {
		for (int i = 0; i < s.length(); i++) {
			buf[off + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Little-endian 32-bit write, lowest byte first, as the RIFF header needs.
	 */
	private static void writeInt32(byte[] buf, int off, int v) {
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
		buf[off + 2] = (byte) (v >> 16);
		buf[off + 3] = (byte) (v >> 24);
	}

	private static void writeInt16(byte[] buf, int off, int v) {
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
	}

	// ---- persisted settings ----

	@StrategySettingsVersion(currentVersion = 13, compatibleVersions = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 })
	public static class Settings {
		// engine
		public int barPeriodSec = 60;
		// Pivot strength, bounded to 2..10 in the panel and read only when SwingDetector is built.
		public int pivotN = 3;

		public double dispAtrMult = 1.5;   // displacement candle: range >= this x ATR
		public int fvgMinTicks = 2;
		public int eqTolTicks = 2;          // equal-level tolerance (ticks)
		public double eqTolAtrFrac = 0.25;
		public boolean showOb = true;
		public boolean showFvg = true;
		public boolean showLiquidity = true;
		public boolean showSweeps = true;
		// text labels
		public boolean showZoneLabels = true;
		public boolean showGrabMarks = true;
		public boolean showDefendedMarks = true;
		public boolean showVerdictMarks = true;
		public boolean showIbMarks = true;
		// filled zone boxes (ScreenSpacePainter)
		public boolean showBoxes = true;

		// Inversion FVG zones
		public boolean showIfvg = true;
		public int ifvgMinAgeBars = 3;
		public boolean showScores = true;
		// raw delta purity that maps to a 100% score
		public double purityScale = 0.2;
		public int grabConfirmBars = 3;
		public double grabDeltaMult = 0.5;
		public double absorbVolMult = 1.5;
		// resting size labels at liquidity levels
		public boolean showDepthLabels = true;

		// P&S order-flow engine
		public boolean psEnabled = true;
		public int psLevels = 10;
		public boolean psExcludeTraded = true;
		public int psFastWindowSec = 60;
		public int psBaselineSec = 600;
		public int psAbsorbWindowSec = 180;
		// Compared directly with price distances in updateLiquidityState; the arming band is
		// 0..approachTicks and disarming happens beyond twice that.
		public int approachTicks = 6;
		// Minimum |z| for a Wall or Vacuum verdict while a level is armed.
		public double vacuumZ = 1.5;
		// average flow score needed to call a zone defended
		public double defenseThresh = 0.2;
		public boolean diagEnabled = false;   // calibration logging
		public boolean setupEnabled = true;
		// setup confirmation validity in bars
		public int setupTtlBars = 15;
		public int setupCooldownMin = 10;
		public boolean icebergEnabled = true;
		public int icebergMinSize = 50;
		public double icebergMult = 2.0;
		public int icebergHalfLifeSec = 60;

		public boolean showZBid = true;
		public boolean showZAsk = true;
		public boolean showAbsorb = true;
		public boolean showIce = true;
		public boolean showDefense = true;

		// Empty unless remembering is on; saved along with every other setting.
		public String licenseKey = "";
		// Last successful validation time, passed back to the validator at startup and on
		// Activate.
		public long licenseLastOkMs = 0L;
		public boolean rememberLicenseKey = true;

		public boolean alertsEnabled = true;
		public boolean alertPopup = true;
		public boolean alertSound = true;

		// draw visibility + style
		public boolean showMidLine = true;
		public boolean showRangeLines = true;
		public boolean showSwingMarks = true;
		public boolean showBreakMarks = true;

		// Colours are stored as plain RGB without alpha; visibility adds alpha when applied.
		public int zBidColor = 0x00E676;        // green
		public int zAskColor = 0xFF1744;        // red
		public int absorbColor = 0xF48FB1;      // pink
		public int iceColor = 0x40C4FF;         // blue
		public int defenseColor = 0xFFEB3B;     // yellow
		public int psWidth = 2;

		public int midColor = 0xB0BEC5;
		public int rangeHighColor = 0xEF9A9A;
		public int rangeLowColor = 0xA5D6A7;
		public int midWidth = 2;
		public int rangeWidth = 2;

		public int bullColor = 0x00E676;      // green
		public int bearColor = 0xFF1744;      // red
		public int swingHighColor = 0xEF9A9A;
		public int swingLowColor = 0xA5D6A7;
		public int swingDotSize = 10;
		public int labelFontSize = 14;

		public int obBullColor = 0x00C853;
		public int obBearColor = 0xD50000;
		public int fvgBullColor = 0x00B8D4;
		public int fvgBearColor = 0xFF6D00;
		public int ifvgBullColor = 0xBA68C8;
		public int ifvgBearColor = 0x8E24AA;

		public int liqColor = 0xFFD600;

		public int obWidth = 2;
		public int fvgWidth = 1;
		public int liqWidth = 1;
		// Base fill alpha for zone boxes, scaled by purity in addBoxes when scores are shown.
		public int boxFillAlpha = 60;

		// Slot counts per side, read when the line pools are built in initialize.
		public int obPoolSize = 6;
		public int fvgPoolSize = 6;
		public int liqPoolSize = 6;
	}

	private static String licenseStatusText(boolean ok, String message) {
		// Prefixes a check mark on success and a cross on failure.
		return (ok ? "✓ " : "✗ ") + message;
	}

	/**
	 * Small functional interfaces that let the panel helpers read and write single Settings fields
	 * through lambdas.
	 */
	interface BooleanGetter {
		boolean get();
	}

	interface BooleanSetter {
		void set(boolean value);
	}

	interface IntGetter {
		int get();
	}
}

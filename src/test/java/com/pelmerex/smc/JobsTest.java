/*
 * End-to-end tests, one per job, that drive the addon through Host and check what it registers,
 * draws, alerts, shows in its settings panels and writes to its diagnostic CSV files. STRUCTURE,
 * BULL_OB and EQH_SWEEP are OHLC rows fed one bar each, and grabAboveEqh and defendBullOb build on
 * them to form longer scenarios that several tests reuse. Labels are matched pixel for pixel
 * through Host.drew. Licence answers arrive on a background thread, so status labels are polled
 * through await rather than read once. The licence URL is a JVM-wide system property, and it is
 * cleared after every test.
 */
package com.pelmerex.smc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;
import standin.RecordingApi;
import standin.RecordingCanvasFactory;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.messages.Layer1ApiAlertSettingsMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertDeclarationMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.simplified.InitialState;
import velox.gui.StrategyPanel;

/** One test a job of shared/JOBS.md, through the addon as the host drives it. */
public class JobsTest {

    /** Pivot high 106, pivot low 98, a close above 106 (BOS up), then a close below 98 (CHoCH down). */
    static final double[][] STRUCTURE = { { 100, 101, 99, 100 }, { 100, 103, 99, 102 }, { 102, 106, 101, 105 },
            { 105, 105, 100, 101 }, { 101, 102, 98, 99 }, { 99, 104, 99, 103 }, { 103, 108, 102, 107 },
            { 107, 107, 96, 97 } };
    /** Pivot high 106 on bar 2; BOS up on bar 6 from the bearish bar 4 (bull OB 99..102), leaving a bull
     * FVG 102..105. */
    public static final double[][] BULL_OB = { { 100, 101, 99, 100 }, { 100, 103, 99, 102 }, { 102, 106, 101, 105 },
            { 105, 105, 100, 101 }, { 101, 102, 99, 100 }, { 100, 106, 100, 105 }, { 105, 112, 105, 111 } };
    /** Two swing highs at 106 form an EQH on bar 8; bar 9 wicks to 108 and closes back below. */
    public static final double[][] EQH_SWEEP = { { 100, 101, 99, 100 }, { 100, 103, 99, 102 }, { 102, 106, 101, 104 },
            { 104, 104, 100, 101 }, { 101, 102, 99, 100 }, { 100, 103, 99, 102 }, { 102, 106, 101, 104 },
            { 104, 104, 100, 101 }, { 101, 102, 99, 100 }, { 100, 108, 100, 105 } };

    /**
     * The property is global to the JVM, so without this step a server URL set by one test would
     * change the licence outcome of later tests.
     */
    @AfterEach
    void clearLicenseUrl() {
        System.clearProperty("smc.license.url");
    }

    @Test
    void j01_loadRegistersEverythingAndStopWithdraws() {
        Host host = new Host();
        RecordingApi api = host.api;
        // With P&S on, the test expects 93 lines; with P&S off it expects 88, and the difference
        // of five matches the five sub-chart lines that j08 checks.
        assertEquals(93, api.indicators.size());
        for (String name : List.of("SMC 50% equilibrium", "SMC range high", "SMC range low", "SMC structure marks",
                "OB bull 6 bottom", "iFVG bear 1 top", "EQH 6", "EQL 1", "P&S bid Δz", "Flow defense")) {
            assertNotNull(api.indicators.get(name), name);
        }
        Layer1ApiSoundAlertDeclarationMessage declaration = host.declaration();
        assertTrue(declaration.isAdd);
        assertEquals(1, host.canvas.canvases.size());

        host.addon.stop();
        // The casts require the order add painter, declaration, withdrawn declaration, removed
        // painter; any other order from stop fails with ClassCastException.
        Layer1ApiUserMessageModifyScreenSpacePainter added = (Layer1ApiUserMessageModifyScreenSpacePainter) api.messages.get(0);
        Layer1ApiSoundAlertDeclarationMessage withdrawn = (Layer1ApiSoundAlertDeclarationMessage) api.messages.get(2);
        Layer1ApiUserMessageModifyScreenSpacePainter removed = (Layer1ApiUserMessageModifyScreenSpacePainter) api.messages.get(3);
        assertFalse(withdrawn.isAdd);
        assertEquals(declaration.id, withdrawn.id);
        assertFalse(removed.isAdd);
        assertSame(added.screenSpacePainterFactory, removed.screenSpacePainterFactory);

        // P&S off: no sub-chart lines.
        assertEquals(88, new Host(new SmcOrderFlowIndicator(), s -> s.psEnabled = false).api.indicators.size());
        // Unreadable saved settings: defaults, so P&S is on again.
        RecordingApi broken = new RecordingApi() {
            @Override
            public <T> T getSettings(Class<? extends T> settingsClass) {
                throw new IllegalStateException("unreadable");
            }
        };
        new SmcOrderFlowIndicator().initialize("X", new InstrumentInfo(), broken, new InitialState());
        assertEquals(93, broken.indicators.size());
    }

    @Test
    void j02_historyVariantStartsBookFlowOnlyWhenRealtimeStarts() throws Exception {
        // The order and the fill against it happen before realtime starts, and the final Iceberg
        // bias of 0 shows that this earlier fill is not counted.
        Host host = new Host(new SmcOrderFlowWithHistory(), s -> { }).licensed();
        host.addon.send("ice", true, 100, 10);
        // Five bars are the fewest that confirm the 106 pivot high of bar 2 with pivotN 2, since
        // bars 3 and 4 follow it.
        host.bars(Arrays.copyOf(STRUCTURE, 5));
        host.trade(100, 60, false, "ice");
        assertTrue(host.line("SMC range high").points.contains(106.0));
        assertTrue(host.line("P&S bid Δz").points.isEmpty());

        ((SmcOrderFlowWithHistory) host.addon).onRealtimeStart();
        // A single tick after onRealtimeStart must yield exactly one P&S point.
        host.tick(0, 0);
        assertEquals(1, host.line("P&S bid Δz").points.size());
        assertEquals(0.0, host.line("Iceberg bias").points.get(0));
    }

    @Test
    void j03_keyRefusedByLicenceServerAtLoadAndOnActivate() throws Exception {
        LicenseServer server = new LicenseServer();
        try {
            System.setProperty("smc.license.url", server.url());
            // key also sets barPeriodSec to 10, so each Host.bar below costs 100 ticks.
            Host host = new Host(new SmcOrderFlowIndicator(), s -> key(s, "remembered-key"));
            StrategyPanel license = host.addon.getCustomSettingsPanels()[0];
            // The status label is the one whose text starts with a check mark or a cross.
            JLabel status = find(license, JLabel.class, l -> l.getText().matches("[✓✗] .*"));
            await(status, "✗ " + LicenseServer.REASON);

            // Unlicensed: trades and bars draw nothing but the notice, once.
            host.bars(STRUCTURE);
            // A refused key must leave a single notice icon and no structure or P&S output, even
            // after the full STRUCTURE run.
            assertEquals(1, host.line("SMC structure marks").icons.size());
            assertTrue(host.drew("SMC OrderFlow: license required — see addon settings", 14));
            assertTrue(host.line("SMC range high").points.isEmpty());
            assertTrue(host.line("P&S bid Δz").points.isEmpty());

            // The key is typed with spaces around it, and the assertion below expects it saved
            // trimmed.
            find(license, JTextField.class, f -> true).setText(" typed-key ");
            // Nulling the stored settings first proves that the Activate click saved them again.
            host.api.settings = null;
            find(license, AbstractButton.class, b -> b.getText().equals("Activate / validate")).doClick();
            assertEquals("typed-key", ((SmcOrderFlowIndicator.Settings) host.api.settings).licenseKey);
            await(status, "✗ " + LicenseServer.REASON);
        } finally {
            server.stop();
        }
    }

    @Test
    void j03_unsetOrUnreachableServerRefuses() throws Exception {
        // No URL is set here, so the message comes from the empty-property branch of
        // OrderFlowTracker.
        Host unset = new Host(new SmcOrderFlowIndicator(), s -> key(s, "remembered-key"));
        await(status(unset), "✗ No license server configured (smc.license.url)");

        int port;
        // The port is bound and then closed at once, so nothing listens on it and the connection
        // is refused quickly instead of waiting for the 10 s timeout.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("smc.license.url", "http://127.0.0.1:" + port + "/validate");
        JLabel status = status(new Host(new SmcOrderFlowIndicator(), s -> key(s, "remembered-key")));
        // Polls for up to 5 s (100 × 50 ms).
        for (int i = 0; i < 100 && !status.getText().startsWith("✗ License server unreachable"); i++) {
            Thread.sleep(50);
        }
        assertTrue(status.getText().startsWith("✗ License server unreachable"), status.getText());
    }

    @Test
    void j03_emptyRememberedKeyAsksForOneAndValidatesNothing() throws Exception {
        LicenseServer server = new LicenseServer();
        try {
            System.setProperty("smc.license.url", server.url());
            JLabel status = status(new Host(new SmcOrderFlowIndicator(), s -> key(s, "")));
            // The wait plus an empty invokeAndWait flushes pending Swing updates, so a late
            // validation result would have replaced the prompt before the assertion.
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("✗ Enter your license key and click Activate", status.getText());
        } finally {
            server.stop();
        }
    }

    @Test
    void j04_barsGiveSwingsBreaksAndDealingRange() throws Exception {
        // STRUCTURE closes 107 above the 106 high (BOS up), then 97 below the 98 low (CHoCH down);
        // the range midpoint (106 + 98) / 2 gives the 102 equilibrium.
        Host host = new Host().licensed().bars(STRUCTURE);
        assertTrue(host.drew("BOS ▲", 14));
        assertTrue(host.drew("CHoCH ▼", 14));
        // The swing dot is recognised by its value 106 and by an image width equal to
        // swingDotSize.
        assertTrue(host.line("SMC structure marks").icons.stream()
                .anyMatch(i -> i.value == 106 && i.image.getWidth() == host.settings.swingDotSize));
        assertTrue(host.line("SMC range high").points.contains(106.0));
        assertTrue(host.line("SMC range low").points.contains(98.0));
        assertTrue(host.line("SMC 50% equilibrium").points.contains(102.0));
    }

    @Test
    void j05_orderBlocksFvgsAndFlippedFvgsAreDrawnAndBoxed() throws Exception {
        // Three bars after BULL_OB the close of 101 falls below the 102..105 FVG, which RulesTest
        // shows is old enough to flip it into a bear iFVG 102..105.
        Host host = new Host().licensed().bars(BULL_OB)
                .bars(new double[][] { { 111, 113, 107, 112 }, { 112, 113, 107, 108 }, { 108, 108, 100, 101 } });
        assertTrue(host.drew("OB ▲ 0%", 11));
        assertTrue(host.drew("FVG ▲ 0%", 11));
        assertTrue(host.drew("iFVG ▼ 0%", 11));
        assertTrue(host.line("OB bull 1 top").points.contains(102.0));
        assertTrue(host.line("OB bull 1 bottom").points.contains(99.0));
        List<Double> fvgTop = host.line("FVG bull 1 top").points;
        assertTrue(fvgTop.contains(105.0));
        // The FVG line ends in NaN, a gap, once the FVG stops being drawn.
        assertTrue(fvgTop.get(fvgTop.size() - 1).isNaN());
        assertTrue(host.line("iFVG bear 1 top").points.contains(105.0));

        RecordingCanvasFactory.RecordingCanvas boxes = host.canvas.canvases.get(0);
        // After the flip the canvas holds two boxes and has removed one; the alpha of 24 is read
        // from the top-left pixel of the first box.
        assertEquals(2, boxes.shapes.size());
        assertEquals(1, boxes.removed.size());
        assertEquals(24, boxes.shapes.get(0).image.image.getRGB(0, 0) >>> 24);
    }

    @Test
    void j06_equalHighsWithRestingSizeAndSweep() throws Exception {
        Host host = new Host().licensed().bars(EQH_SWEEP);
        // The EQH line shows 106 and then a trailing NaN after the sweep removes the level.
        List<Double> eqh = host.line("EQH 1").points;
        assertTrue(eqh.contains(106.0));
        assertTrue(eqh.get(eqh.size() - 1).isNaN());
        assertTrue(host.drew("EQH ▲ ask 250", 11));
        assertTrue(host.drew("Sweep ▲", 14));
    }

    /** EQH_SWEEP, then a bar that sells 100 against the swept highs. */
    static Host grabAboveEqh(Host host) {
        // The extra bar has delta -100 (two buy lots, two sell lots, 100 sells), and j15 expects
        // that value in its GRAB_CONFIRM event.
        return host.bars(EQH_SWEEP).bar(105, 105, 104, 104, 0, 100);
    }

    @Test
    void j07_sweepConfirmedByDeltaFlipIsAGrab() throws Exception {
        Host host = grabAboveEqh(new Host().licensed());
        assertTrue(host.drew("Grab ✓ ▼", 14));
        assertTrue(host.alertTexts().contains("Liquidity grab confirmed above (delta flipped)"));
    }

    @Test
    void j08_subChartShowsDepthZAbsorptionIcebergAndCombinedFlow() throws Exception {
        Host host = new Host().licensed();
        // 320 wiggled ticks pass the 300-sample baseline that RulesTest shows depth z needs;
        // thinning the book to one lot then drives bid z below -2.
        for (int i = 0; i < 320; i++) {
            host.wiggleTick(0, 0);
        }
        host.quote(99, 101, 1);
        host.tick(0, 20);
        for (String name : List.of("P&S bid Δz", "P&S ask Δz", "Absorb bias", "Iceberg bias", "Flow defense")) {
            // 320 wiggled ticks plus the final tick give 321 points on each sub-chart line.
            assertEquals(321, host.line(name).points.size(), name);
        }
        assertTrue(last(host, "P&S bid Δz") < -2);
        assertEquals(1.0, last(host, "Absorb bias"));
        assertEquals(0.0, last(host, "Iceberg bias"));
    }

    @Test
    void j09_poolApproachWithPulledAsksIsAVacuum() throws Exception {
        Host host = new Host().licensed();
        // The baseline is built before the bars, so by the time the EQH forms a thinned ask side
        // reads as pulled liquidity.
        for (int i = 0; i < 310; i++) {
            host.wiggleTick(0, 0);
        }
        host.bars(Arrays.copyOf(EQH_SWEEP, 9));
        host.quote(99, 101, 1);
        for (int i = 0; i < 10; i++) {
            host.tick(0, 0);
        }
        assertTrue(host.drew("Vacuum ▲", 14));
        assertTrue(host.alertTexts().contains("EQH approach: resting side pulling — clean break likely"));
    }

    /** BULL_OB, five bars inside the OB with absorbed selling, then a bar that leaves it upwards. */
    static Host defendBullOb(Host host) {
        // Each of the five rounds is one sell at 101, inside the 99..102 bull OB, plus ten ticks
        // of 20 sell lots, which is one 1 s bar of selling that did not move price.
        host.bars(BULL_OB);
        for (int b = 0; b < 5; b++) {
            host.trade(101, 1, false, null);
            for (int i = 0; i < 10; i++) {
                host.tick(0, 20);
            }
        }
        return host.bar(101, 105, 101, 105, 0, 0);
    }

    @Test
    void j10_zoneHeldWithStrongFlowIsDefendedOncePerWindow() throws Exception {
        Host host = defendBullOb(new Host().licensed());
        assertTrue(host.drew("Defended ▲ 55%", 14));
        assertEquals(1, host.alertTexts().stream().filter(t -> t.startsWith("Bullish OB defended")).count());
        assertTrue(host.alertTexts().contains("Bullish OB defended: flow score 55%"));

        // Back in and out again within 10 minutes: no second alert.
        for (int b = 0; b < 5; b++) {
            host.bar(101, 101, 101, 101, 0, 0);
        }
        host.bar(101, 105, 101, 105, 0, 0);
        assertEquals(1, host.alertTexts().stream().filter(t -> t.startsWith("Bullish OB defended")).count());
    }

    @Test
    void j11_defendedRetestGradesB1ThenAGrabUpgradesToAPlus() throws Exception {
        Host host = defendBullOb(new Host().licensed());
        assertTrue(host.drew("B1 LONG ▲", 17));
        assertTrue(host.alertTexts().contains("Setup B1 LONG: zone retest held + defended (no grab: continuation)"));

        // The first bar dips to 98 below the OB and closes back at 100; the second has delta +200,
        // which confirms a grab on the long side and upgrades the setup.
        host.bar(105, 105, 98, 100, 0, 0).bar(100, 101, 100, 101, 200, 0);
        assertTrue(host.drew("Grab ✓ ▲", 14));
        assertTrue(host.drew("A+ LONG ▲", 17));
        assertTrue(host.alertTexts().contains("Setup A+ LONG: grab + zone retest held + defended"));
    }

    @Test
    void j12_icebergInsideAZoneIsMarkedAndBiasesFlow() throws Exception {
        Host host = new Host().licensed().bars(BULL_OB);
        // The order is placed at 95 and then moved to 100, inside the OB, so the addon has to
        // follow the replace to place the iceberg in the zone.
        host.addon.send("ice", true, 95, 10);
        host.addon.replace("ice", 100, 10);
        host.trade(100, 60, false, "ice");
        host.tick(0, 0);
        assertTrue(host.drew("IB ▲ 60", 11));
        // 60 lots filled gives tanh(60 / 200) ≈ 0.291.
        assertEquals(Math.tanh(60 / 200.0), last(host, "Iceberg bias"), 1e-3);
    }

    @Test
    void j13_alertsFollowThisDeclarationsPlatformSettingsAndCarryTheTone() throws Exception {
        Host host = new Host().licensed();
        String id = host.declaration().id;
        host.addon.onUserMessage(new Layer1ApiAlertSettingsMessage(id, false, true));
        // A settings message for another declaration id must not change this addon's alerts, as
        // the showPopup assertion below confirms.
        host.addon.onUserMessage(new Layer1ApiAlertSettingsMessage("another declaration", true, false));
        grabAboveEqh(host);
        Layer1ApiSoundAlertMessage alert = host.alerts().get(0);
        assertEquals(Host.ALIAS, alert.alias);
        assertEquals(id, alert.alertDeclarationId);
        assertFalse(alert.showPopup);
        byte[] wav = alert.sound;
        // These are standard 44-byte WAV header checks: the RIFF tag, WAVEfmt at offset 8, a
        // little-endian sample rate at 24, and the data size at 40, which must equal the length
        // minus the header.
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(44100, (wav[24] & 0xFF) | (wav[25] & 0xFF) << 8 | (wav[26] & 0xFF) << 16);
        assertEquals(wav.length - 44, (wav[40] & 0xFF) | (wav[41] & 0xFF) << 8 | (wav[42] & 0xFF) << 16);

        // The user's own sound switch off: no sound whatever the platform allows.
        Host muted = new Host(new SmcOrderFlowIndicator(), s -> s.alertSound = false).licensed();
        muted.addon.onUserMessage(new Layer1ApiAlertSettingsMessage(muted.declaration().id, true, true));
        grabAboveEqh(muted);
        assertTrue(muted.alerts().get(0).showPopup);
        assertNull(muted.alerts().get(0).sound);
    }

    @Test
    void j14_settingsPanelsSaveApplyAndReload() throws Exception {
        // With an empty key no validation runs, so the panels can be used without a server.
        Host host = new Host(new SmcOrderFlowIndicator(), s -> key(s, ""));
        StrategyPanel[] panels = host.addon.getCustomSettingsPanels();
        List<String> titles = new ArrayList<>();
        for (StrategyPanel p : panels) {
            titles.add(((TitledBorder) p.getBorder()).getTitle());
        }
        assertEquals(List.of("License", "SMC structure", "SMC zones", "Order flow", "P&S flow (book context)",
                "Appearance"), titles);

        // Nulling the stored settings makes assertSame prove that the toggle saved at once and
        // saved the same settings object.
        host.api.settings = null;
        find(panels[1], AbstractButton.class, b -> b.getText().equals("50% equilibrium line")).doClick();
        assertSame(host.settings, host.api.settings);
        assertFalse(host.settings.showMidLine);
        // The first spinner in the Appearance panel is expected to be the midline width.
        find(panels[5], JSpinner.class, s -> true).setValue(5);
        assertEquals(5, host.settings.midWidth);
        find(panels[1], AbstractButton.class, b -> b.getText().equals("Apply display settings")).doClick();
        // A hidden midline is shown as a colour with zero alpha, not removed, once Apply runs.
        assertEquals(0, host.line("SMC 50% equilibrium").color.getAlpha());
        assertEquals(5, host.line("SMC 50% equilibrium").width);

        // Boxes re-coloured: without scores the fill no longer fades with purity.
        host.licensed().bars(BULL_OB);
        RecordingCanvasFactory.RecordingCanvas boxes = host.canvas.canvases.get(0);
        assertEquals(24, boxes.shapes.get(0).image.image.getRGB(0, 0) >>> 24);
        find(panels[3], AbstractButton.class, b -> b.getText().startsWith("Zone delta-purity scores")).doClick();
        find(panels[3], AbstractButton.class, b -> b.getText().equals("Apply display settings")).doClick();
        assertEquals(2, boxes.shapes.size());
        assertEquals(60, boxes.shapes.get(0).image.image.getRGB(0, 0) >>> 24);

        // The reload is counted by RecordingApi and not actually performed.
        find(panels[1], AbstractButton.class, b -> b.getText().equals("Apply ALL + reload addon")).doClick();
        assertEquals(1, host.api.reloads);
    }

    @Test
    void j15_diagnosticsWriteFlowAndEventCsvs(@TempDir Path home) throws Exception {
        // user.home is redirected only while the addon is built, which is when the test expects
        // the diagnostic files to be created, and it is restored so other tests keep the real
        // home.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Host host;
        try {
            host = new Host(new SmcOrderFlowIndicator(), s -> s.diagEnabled = true).licensed();
        } finally {
            System.setProperty("user.home", realHome);
        }
        Locale realLocale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);       // a comma as decimal separator
        try {
            grabAboveEqh(host);
            // The 20 flat bars extend the run so that the flow file reaches the 31 lines asserted
            // below.
            for (int b = 0; b < 20; b++) {
                host.bar(104, 104, 104, 104, 0, 0);
            }
        } finally {
            Locale.setDefault(realLocale);
        }
        Path dir = home.resolve("XtradeSMC-diag");
        List<String> events = Files.readAllLines(only(dir, "events_TEST_"));
        assertEquals("epochSec,event,detail1,detail2,detail3,detail4", events.get(0));
        assertTrue(events.stream().anyMatch(l -> l.endsWith(",SWEEP,highs,106.00,,")), events.toString());
        assertTrue(events.stream().anyMatch(l -> l.contains(",GRAB_CONFIRM,highs,-100,")), events.toString());
        // A limit of -1 keeps trailing empty fields, so a line ending ",," still counts as six
        // columns.
        assertTrue(events.stream().allMatch(l -> l.split(",", -1).length == 6), events.toString());
        List<String> flow = Files.readAllLines(only(dir, "flow_TEST_"));
        assertEquals("epochSec,zBid,zAsk,absorbBias,icebergBias,defense,zonesInTest", flow.get(0));
        assertEquals(31, flow.size());
        assertTrue(flow.stream().allMatch(l -> l.split(",", -1).length == 7), flow.toString());
    }

    /** A remembered key, and a bar period the structure panel can show. */
    private static void key(SmcOrderFlowIndicator.Settings settings, String key) {
        settings.licenseKey = key;
        settings.barPeriodSec = 10;
    }

    private static Path only(Path dir, String prefix) throws Exception {
        // Exactly one file must match each prefix; try-with-resources closes the directory stream.
        try (var files = Files.list(dir)) {
            List<Path> found = files.filter(p -> p.getFileName().toString().startsWith(prefix)).toList();
            assertEquals(1, found.size());
            return found.get(0);
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the line has no points.
     */
    private static double last(Host host, String line) {
        List<Double> points = host.line(line).points;
        return points.get(points.size() - 1);
    }

    private static JLabel status(Host host) {
        return find(host.addon.getCustomSettingsPanels()[0], JLabel.class, l -> l.getText().matches("[✓✗] .*"));
    }

    private static void await(JLabel label, String text) throws Exception {
        // Polls for up to 5 s, then asserts so that a timeout reports the text that was actually
        // shown.
        for (int i = 0; i < 100 && !label.getText().equals(text); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, label.getText());
    }

    private static <T extends Component> T find(Container panel, Class<T> type, Predicate<T> match) {
        // Searches only the panel's direct children, not nested containers, and returns the first
        // match.
        for (Component c : panel.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
        }
        throw new AssertionError("no such " + type.getSimpleName());
    }
}

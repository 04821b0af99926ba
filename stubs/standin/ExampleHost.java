// Example host: plays the trading platform's part for both addon classes, with the API and licence-server
// stand-ins from stubs/. It loads each class as the platform does, feeds a made-up market and prints what
// the addon did. The licence server stand-in refuses every key, so the addon stays unlicensed.
package standin;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import com.pelmerex.smc.SmcOrderFlowIndicator;
import com.pelmerex.smc.SmcOrderFlowWithHistory;

import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.Layer1ApiAlertSettingsMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertDeclarationMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.simplified.Bar;
import velox.api.layer1.simplified.HistoricalModeListener;
import velox.api.layer1.simplified.InitialState;
import velox.gui.StrategyPanel;

/**
 * Runs both addon classes in turn, casting each to SmcOrderFlowIndicator, against a loopback
 * licence server whose URL goes into the system property smc.license.url; the server is stopped
 * even if a run throws. Each run stores saved settings in a RecordingApi and calls initialize. It
 * then answers each alert declaration with a settings message, builds a painter from each painter
 * message, and polls the status label up to 100 times at 100 ms while it says "Checking". It feeds
 * a seeded synthetic market, split at step 1500 around onRealtimeStart for a
 * HistoricalModeListener, and prints indicators, canvases, messages and settings. Finally it
 * prints what stop() sent.
 */
public class ExampleHost {

    private static final String ALIAS = "ESZ6.CME@EX";
    /** Five minutes of market time in 100 ms steps. */
    private static final int STEPS = 3000;
    private static final long START_NS = 1_796_000_000_000_000_000L;

    public static void main(String[] args) throws Exception {
        LicenseServer server = new LicenseServer();
        System.setProperty("smc.license.url", server.url());
        try {
            for (Class<?> type : List.of(SmcOrderFlowIndicator.class, SmcOrderFlowWithHistory.class)) {
                run(type);
            }
        } finally {
            server.stop();
        }
    }

    private static void run(Class<?> type) throws Exception {
        String name = type.getAnnotation(Layer1StrategyName.class).value();
        System.out.println("== Loading \"" + name + "\" (" + type.getName() + ") on " + ALIAS);
        SmcOrderFlowIndicator addon = (SmcOrderFlowIndicator) type.getDeclaredConstructor().newInstance();
        RecordingApi api = new RecordingApi();
        // Saved by an earlier session: a key the user typed with "Remember" on, and 10 s bars.
        SmcOrderFlowIndicator.Settings saved = new SmcOrderFlowIndicator.Settings();
        saved.licenseKey = "key-the-user-typed";
        saved.barPeriodSec = 10;
        api.setSettings(saved);
        addon.initialize(ALIAS, new InstrumentInfo(), api, new InitialState());

        // The platform tells the module how the user set its alert declaration.
        for (Object m : new ArrayList<>(api.messages)) {
            if (m instanceof Layer1ApiSoundAlertDeclarationMessage) {
                addon.onUserMessage(new Layer1ApiAlertSettingsMessage(((Layer1ApiSoundAlertDeclarationMessage) m).id,
                        true, true));
            }
        }
        // The chart opens: the painter factory from the module's message gets a canvas factory.
        RecordingCanvasFactory canvasFactory = new RecordingCanvasFactory();
        List<ScreenSpacePainter> painters = new ArrayList<>();
        for (Object m : new ArrayList<>(api.messages)) {
            if (m instanceof Layer1ApiUserMessageModifyScreenSpacePainter) {
                painters.add(((Layer1ApiUserMessageModifyScreenSpacePainter) m).screenSpacePainterFactory
                        .createScreenSpacePainter(name, ALIAS, canvasFactory));
            }
        }

        StrategyPanel[] panels = addon.getCustomSettingsPanels();
        JFrame window = GraphicsEnvironment.isHeadless() ? null : show(name, panels);
        JLabel status = statusLabel(panels[0]);
        for (int i = 0; i < 100 && status.getText().contains("Checking"); i++) {
            Thread.sleep(100);
        }

        boolean history = addon instanceof HistoricalModeListener;
        feed(addon, 0, history ? STEPS / 2 : STEPS);
        if (history) {
            ((HistoricalModeListener) addon).onRealtimeStart();
            feed(addon, STEPS / 2, STEPS);
        }
        SwingUtilities.invokeAndWait(() -> { });

        System.out.println("License status: " + status.getText());
        System.out.println("Indicators:");
        List<String> blank = new ArrayList<>();
        for (RecordingApi.RecordedIndicator ind : api.indicators.values()) {
            if (ind.points.isEmpty() && ind.icons.isEmpty()) {
                blank.add(ind.name);
                continue;
            }
            long drawn = ind.points.stream().filter(v -> !v.isNaN()).count();
            StringBuilder icons = new StringBuilder();
            for (RecordingApi.Icon icon : ind.icons) {
                icons.append(String.format(" [%.2f %dx%d %+d%+d]", icon.value, icon.image.getWidth(),
                        icon.image.getHeight(), icon.offsetX, icon.offsetY));
            }
            System.out.printf("  %-22s %-7s colour #%08X width %d %-10s points %d (%d drawn) icons %d%s%n", ind.name,
                    ind.graphType, ind.color.getRGB(), ind.width, ind.lineStyle, ind.points.size(), drawn,
                    ind.icons.size(), icons);
        }
        System.out.println("  with no points or icons: " + String.join(", ", blank));
        for (RecordingCanvasFactory.RecordingCanvas canvas : canvasFactory.canvases) {
            System.out.println("Canvas " + canvas.type + ": " + canvas.shapes.size() + " zone boxes, "
                    + canvas.removed.size() + " removed");
        }
        System.out.println("Messages:");
        print(api.messages);
        System.out.println("Saved settings: " + describe(api.settings));

        int sent = api.messages.size();
        addon.stop();
        painters.forEach(ScreenSpacePainter::dispose);
        System.out.println("stop() sent:");
        print(api.messages.subList(sent, api.messages.size()));
        if (window != null) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        System.out.println();
    }

    /** A made-up market around 5000.00 in quarter-point ticks: book, per-order events, trades, 100 ms bars. */
    private static void feed(SmcOrderFlowIndicator addon, int from, int to) {
        Random random = new Random(7 + from);
        OrderBook book = new OrderBook();
        List<String> bidOrders = new ArrayList<>();
        List<String> askOrders = new ArrayList<>();
        for (int step = from; step < to; step++) {
            addon.onTimestamp(START_NS + step * 100_000_000L);
            int mid = 20000 + (int) Math.round(24 * Math.sin(step / 300.0) + 8 * Math.sin(step / 47.0));
            for (int p = mid - 40; p <= mid + 40; p++) {
                boolean inBids = p < mid && p >= mid - 10;
                boolean inAsks = p > mid && p <= mid + 10;
                book.onUpdate(true, p, inBids ? 20 + random.nextInt(60) : 0);
                book.onUpdate(false, p, inAsks ? 20 + random.nextInt(60) : 0);
            }
            if (step % 5 == 0) {
                boolean isBid = random.nextBoolean();
                String id = "o" + step;
                addon.send(id, isBid, isBid ? mid - 1 : mid + 1, 5 + random.nextInt(10));
                (isBid ? bidOrders : askOrders).add(id);
            }
            if (step % 7 == 0 && !bidOrders.isEmpty()) {
                addon.replace(bidOrders.get(bidOrders.size() - 1), mid - 1, 8 + random.nextInt(10));
            }
            if (step % 11 == 0 && askOrders.size() > 3) {
                addon.cancel(askOrders.remove(0));
            }
            long buy = 0;
            long sell = 0;
            for (int t = random.nextInt(4); t > 0; t--) {
                boolean buyer = random.nextInt(100) < 50 + 30 * Math.cos(step / 300.0);
                List<String> resting = buyer ? askOrders : bidOrders;
                int size = 1 + random.nextInt(12);
                addon.onTrade(buyer ? mid + 1 : mid - 1, size,
                        new TradeInfo(buyer, resting.isEmpty() ? null : resting.get(resting.size() - 1)));
                if (buyer) {
                    buy += size;
                } else {
                    sell += size;
                }
            }
            addon.onBar(book, new Bar(buy, sell));
        }
    }

    private static JFrame show(String name, StrategyPanel[] panels) throws Exception {
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = new JTabbedPane();
            for (StrategyPanel panel : panels) {
                tabs.addTab(((TitledBorder) panel.getBorder()).getTitle(), panel);
            }
            frame[0] = new JFrame(name + " settings");
            frame[0].add(tabs);
            frame[0].pack();
            frame[0].setVisible(true);
        });
        return frame[0];
    }

    private static JLabel statusLabel(Container panel) {
        for (Component c : panel.getComponents()) {
            if (c instanceof JLabel && ((JLabel) c).getText().matches("[✓✗] .*")) {
                return (JLabel) c;
            }
        }
        throw new IllegalStateException("no license status label");
    }

    private static void print(List<Object> messages) {
        for (Object m : messages) {
            if (m instanceof Layer1ApiSoundAlertDeclarationMessage) {
                Layer1ApiSoundAlertDeclarationMessage d = (Layer1ApiSoundAlertDeclarationMessage) m;
                System.out.println("  alert declaration " + (d.isAdd ? "added" : "withdrawn") + ": "
                        + d.triggerDescription + " (id " + d.id + ")");
            } else if (m instanceof Layer1ApiUserMessageModifyScreenSpacePainter) {
                Layer1ApiUserMessageModifyScreenSpacePainter p = (Layer1ApiUserMessageModifyScreenSpacePainter) m;
                System.out.println("  painter " + (p.isAdd ? "added" : "removed") + ": " + p.userName);
            } else if (m instanceof Layer1ApiSoundAlertMessage) {
                Layer1ApiSoundAlertMessage a = (Layer1ApiSoundAlertMessage) m;
                System.out.println("  alert: " + a.textInfo + " (popup " + a.showPopup + ", sound "
                        + (a.sound == null ? 0 : a.sound.length) + " bytes)");
            } else {
                System.out.println("  " + m);
            }
        }
    }

    private static String describe(Object settings) throws IllegalAccessException {
        StringBuilder out = new StringBuilder();
        for (Field f : settings.getClass().getFields()) {
            out.append(out.length() == 0 ? "" : ", ").append(f.getName()).append('=').append(f.get(settings));
        }
        return out.toString();
    }
}

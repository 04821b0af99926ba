package com.pelmerex.smc.analysis;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Diagnostic CSV logger.
 *
 *   ~/XtradeSMC-diag/flow_<symbol>_<startEpochSec>.csv   — one row per flow sample, keyed by
 *                                                          epoch seconds.
 *   ~/XtradeSMC-diag/events_<symbol>_<startEpochSec>.csv — discrete events.
 *
 * CSVs are flushed every 30 flow samples and on every event. All IO guarded — a logging failure
 * never breaks analysis.
 */
public final class DiagLogger {

    private BufferedWriter flow;
    private BufferedWriter events;
    private int n;

    public DiagLogger(String symbol) {
        try {
            Path dir = Paths.get(System.getProperty("user.home"), "XtradeSMC-diag");
            Files.createDirectories(dir);
            // Anything but letters, digits, '.', '_' and '-' becomes '_' so the symbol fits in a
            // file name.
            String sym = symbol.replaceAll("[^A-Za-z0-9._-]", "_");
            // Both files get the same timestamp, so a flow file and its events file pair up by
            // name.
            String ts = String.valueOf(System.currentTimeMillis() / 1000L);

            flow = new BufferedWriter(new FileWriter(dir.resolve("flow_" + sym + "_" + ts + ".csv").toFile()));
            flow.write("epochSec,zBid,zAsk,absorbBias,icebergBias,defense,zonesInTest\n");

            events = new BufferedWriter(new FileWriter(dir.resolve("events_" + sym + "_" + ts + ".csv").toFile()));
            events.write("epochSec,event,detail1,detail2,detail3,detail4\n");
        } catch (IOException e) {
            // With both writers null, every later log call returns at once.
            close();
            flow = null;
            events = null;
            System.err.println("SMC diag: cannot open log files: " + e);
        }
    }

    /** One flow sample. Joinable on {@code epochSec}. */
    public void logFlow(FlowTracker ft, int zonesInTest) {
        if (flow == null) return;
        try {
            // The "defense" column holds getCombinedBias().
            flow.write(System.currentTimeMillis() / 1000L + "," + f4(ft.getZBid()) + "," + f4(ft.getZAsk())
                    + "," + f4(ft.getAbsorbBias()) + "," + f4(ft.getIcebergBias())
                    + "," + f4(ft.getCombinedBias()) + "," + zonesInTest + "\n");
            maybeFlush();
        } catch (IOException ignore) { }
    }

    /** A discrete event. Columns are reused across event types: detail1..detail4 (free-form). */
    public void logEvent(String event, String d1, String d2, String d3, String d4) {
        if (events == null) return;
        try {
            // Values are written as-is with no quoting, so callers keep commas out of event and
            // detail text.
            events.write(System.currentTimeMillis() / 1000L + "," + event + "," + d1 + "," + d2
                    + "," + d3 + "," + d4 + "\n");
            // Events flush at once; flow rows wait for maybeFlush().
            events.flush();
        } catch (IOException ignore) { }
    }

    /** Writes out the buffered rows and closes both files; later log calls write nothing. */
    public void close() {
        try {
            if (flow != null) flow.close();
        } catch (IOException ignore) { }
        try {
            if (events != null) events.close();
        } catch (IOException ignore) { }
    }

    private void maybeFlush() throws IOException {
        // Rows written since the last multiple of 30 stay buffered until the next flush.
        if (++n >= 30) {
            n = 0;
            flow.flush();
        }
    }

    private static String f4(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }
}

package com.pelmerex.smc.analysis;

import com.pelmerex.smc.SmcOrderFlowIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes grab, zone-retest and defense evidence on the SAME side into an A+/B1/B2 setup
 * candidate:
 * A+ grab + retest held + defended / B1 retest held + defended (no grab: continuation) /
 * B2 grab only.
 *
 * <p>Evidence counts while it is at most setupTtlBars bars old. Setups fire only on the active
 * side; when the active side flips, the evidence of the previous side is reset.
 */
public class SetupEmitter {

    /** One emitted setup; collected via {@link #drainSetups()}. */
    public static class Setup {
        public final boolean isLong;
        public final String grade; // "A+" | "B1" | "B2"
        public final String description;
        Setup(boolean isLong, String grade, String description) {
            this.isLong = isLong;
            this.grade = grade;
            this.description = description;
        }
    }

    static class SideState {
        /**
         * -1 means no evidence; isRecent() rejects negative bars.
         */
        int grabBar = -1;
        int zoneBar = -1;
        int defendedBar = -1;
        long lastEmitTime;
        /** last grade emitted for this side */
        String lastGrade = "";
        void reset() { grabBar = -1; zoneBar = -1; defendedBar = -1; lastGrade = ""; }
    }

    private final SmcOrderFlowIndicator.Settings s;
    private final SideState sLong = new SideState();
    private final SideState sShort = new SideState();
    private final List<Setup> setups = new ArrayList<Setup>(1);
    /** Active side set by onSide(); setups fire only on this side. */
    private Boolean lastSide;
    private int barIndex;
    private long time;

    public SetupEmitter(SmcOrderFlowIndicator.Settings settings) {
        this.s = settings;
    }

    public void setBar(int barIndex, long time) {
        this.barIndex = barIndex;
        this.time = time;
    }

    /** Sets the active side; on a flip the previous side's evidence is reset. */
    public void onSide(boolean isLong) {
        if (lastSide != null && lastSide != isLong) {
            // Side flipped: drop the evidence gathered for the previous side.
            (lastSide ? sLong : sShort).reset();
        }
        lastSide = isLong;
        evaluate(isLong ? sLong : sShort, isLong);
    }

    /** A grab of highs counts for the short side, a grab of lows for the long side. */
    public void onGrab(boolean sweptHighs) {
        SideState side = sweptHighs ? sShort : sLong;
        side.grabBar = barIndex;
        // Evidence for the inactive side is stored and counts once onSide() makes that side
        // active, if it is still within the TTL.
        evaluate(side, !sweptHighs);
    }

    /**
     * A zone retest on the given side. {@code held} must be true for it to count as zone
     * evidence; {@code defended} additionally records defense evidence.
     */
    public void onZoneRetest(boolean bullish, boolean held, boolean defended) {
        if (!held) {
            return;
        }
        SideState side = bullish ? sLong : sShort;
        side.zoneBar = barIndex;
        if (defended) {
            side.defendedBar = barIndex;
        }
        evaluate(side, bullish);
    }

    /** Returns the setups thrown since the last drain and clears the queue. */
    public List<Setup> drainSetups() {
        List<Setup> drained = new ArrayList<Setup>(setups);
        setups.clear();
        return drained;
    }

    private boolean isRecent(int when) {
        // Inclusive: evidence from bar b counts through bar b + setupTtlBars.
        return when >= 0 && barIndex - when <= s.setupTtlBars;
    }

    private void evaluate(SideState side, boolean isLong) {
        if (!s.setupEnabled || lastSide == null || lastSide != isLong) {
            return;
        }
        boolean hasGrab = isRecent(side.grabBar);
        // defendedBar is only set together with zoneBar.
        boolean hasZone = isRecent(side.zoneBar);   // labeled "retest" in display strings
        boolean hasDefended = isRecent(side.defendedBar);

        String grade;
        String why;
        // A+ is tested first. A grab plus a retest without defense grades B2.
        if (hasGrab && hasZone && hasDefended) {
            grade = "A+";
            why = "grab + zone retest held + defended";
        } else if (hasZone && hasDefended) {
            grade = "B1";
            why = "zone retest held + defended (no grab: continuation)";
        } else if (hasGrab) {
            grade = "B2";
            why = "grab confirmed (no zone backing: scalp)";
        } else {
            return;
        }

        // Fire when the grade upgrades to A+ or the cooldown has elapsed.
        long cooldown = s.setupCooldownMin * 60L * 1_000_000_000L;
        // lastEmitTime starts at 0, so the first setup on a side needs time to exceed the
        // cooldown.
        boolean cooldownOver = time - side.lastEmitTime > cooldown;
        // An upgrade needs an earlier grade on this side; a first A+ waits for the cooldown like
        // any other grade.
        boolean gradeUp = grade.equals("A+") && !side.lastGrade.equals("A+") && !side.lastGrade.isEmpty();

        if (cooldownOver || gradeUp) {
            if (grade.equals(side.lastGrade) && !cooldownOver) {
                return;
            }
            side.lastEmitTime = time;
            side.lastGrade = grade;
            setups.add(new Setup(isLong, grade, why));
        }
    }
}

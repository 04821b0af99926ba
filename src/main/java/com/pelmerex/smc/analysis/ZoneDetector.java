/*
 * Runs once per bar and keeps fixed-size pools of zones and equal-high/low levels in step with the
 * bar series read from the shared bar aggregator. Each detect call first tests existing pools
 * against the newest bar, which can drop zones, mark them mitigated, flip old FVGs into inverse
 * FVGs and report sweeps. It then scans recent swings for sweeps, looks for a new three-bar gap
 * and for order blocks behind each structure break, and feeds the latest swing prices into
 * equal-level tracking. Pool arrays and the Zone and LiquidityLevel objects in them are returned
 * directly and changed in place, while the zone and level lists hold only what this call created.
 */
package com.pelmerex.smc.analysis;

import com.pelmerex.smc.SmcOrderFlowIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects and tracks Order Blocks, Fair Value Gaps, inverse Fair Value Gaps, liquidity sweeps
 * and fixed-capacity equal-high / equal-low liquidity levels.
 */
public class ZoneDetector {

  /**
   * The order-block search looks at the newest bar and up to 15 bars before it, so at most 16
   * bars.
   */
  private static final int OB_LOOKBACK = 15;

  /**
   * Unmatched swing prices per side are capped at 12; the oldest is dropped first.
   */
  private static final int MAX_CANDIDATES = 12;

  private final BarAggregator bars;

  private final SmcOrderFlowIndicator.Settings settings;

  private final Zone[] bullObs;

  private final Zone[] bearObs;

  private final Zone[] bullFvgs;

  private final Zone[] bearFvgs;

  private final Zone[] bullIfvgs;

  private final Zone[] bearIfvgs;

  private final LiquidityLevel[] eqHighs;

  private final LiquidityLevel[] eqLows;

  /**
   * Single swing prices still waiting for a second swing within tolerance to form an equal level.
   */
  private final List<Double> highCandidates = new ArrayList<Double>();

  private final List<Double> lowCandidates = new ArrayList<Double>();

  /**
   * Cleared at the start of every detect call, so it lists only zones created on the current bar;
   * liquidityLevels below likewise lists only levels created on it, not ones that gained a touch.
   */
  private final List<Zone> zones = new ArrayList<Zone>();

  private final List<LiquidityLevel> liquidityLevels = new ArrayList<LiquidityLevel>();

  private long currentTime;

  public ZoneDetector(BarAggregator bars, SmcOrderFlowIndicator.Settings settings) {
    this.bars = bars;
    this.settings = settings;
    bullObs = new Zone[settings.obPoolSize];
    bearObs = new Zone[settings.obPoolSize];
    bullFvgs = new Zone[settings.fvgPoolSize];
    bearFvgs = new Zone[settings.fvgPoolSize];
    bullIfvgs = new Zone[settings.fvgPoolSize];
    bearIfvgs = new Zone[settings.fvgPoolSize];
    eqHighs = new LiquidityLevel[settings.liqPoolSize];
    eqLows = new LiquidityLevel[settings.liqPoolSize];
  }

  /**
   * Processes the latest bar.
   *
   * @return sweeps detected on this bar
   */
  public List<Sweep> detect(
      List<SwingDetector.StructureBreak> breaks,
      SwingDetector.Swing lastSwingHigh,
      SwingDetector.Swing lastSwingLow,
      List<SwingDetector.Swing> swings,
      long barTime) {

    // Stamped as createdTime on every zone built during this call.
    currentTime = barTime;
    zones.clear();
    liquidityLevels.clear();
    List<Sweep> sweeps = new ArrayList<>(1);
    int last = bars.getBarCount() - 1;
    BarAggregator.Bar bar = bars.getBar(last);

    // Existing pools are tested before new zones are added, so a zone is never judged against the
    // bar that created it.
    updateZones(bar, sweeps);
    collectSweeps(bar, swings, sweeps);
    detectFvg();
    for (SwingDetector.StructureBreak b : breaks) {
      detectOrderBlock(b);
    }

    if (lastSwingHigh != null) registerLiquidity(lastSwingHigh.price, true);
    if (lastSwingLow != null) registerLiquidity(lastSwingLow.price, false);

    return sweeps;
  }

  public List<Zone> getZones() { return zones; }

  public List<LiquidityLevel> getLiquidityLevels() { return liquidityLevels; }

  public Zone[] getBullObs() { return bullObs; }

  public Zone[] getBearObs() { return bearObs; }

  public Zone[] getBullFvgs() { return bullFvgs; }

  public Zone[] getBearFvgs() { return bearFvgs; }

  public Zone[] getBullIfvgs() { return bullIfvgs; }

  public Zone[] getBearIfvgs() { return bearIfvgs; }

  public LiquidityLevel[] getEqHighs() { return eqHighs; }

  public LiquidityLevel[] getEqLows() { return eqLows; }

  /**
   * Walks back from the newest bar to the first candle against the break direction and judges only
   * that candle: with ATR 4 and dispAtrMult 1.5, a bearish candle with low 100 and a last close of
   * 107 gives displacement 7 >= 6, so a bullish OB spanning that candle's high and low is stored.
   */
  private void detectOrderBlock(SwingDetector.StructureBreak b) {
    double atr = bars.getAtr();
    // Without a usable ATR no order block is formed.
    if (Double.isNaN(atr) || atr <= 0) return;
    int last = bars.getBarCount() - 1;
    BarAggregator.Bar lastBar = bars.getBar(last);
    int start = Math.max(0, last - OB_LOOKBACK);
    for (int i = last; i >= start; i--) {
      BarAggregator.Bar candidate = bars.getBar(i);
      boolean opposing = b.isBullish ? (candidate.close < candidate.open) : (candidate.close > candidate.open);
      if (!opposing) continue;
      double displacement = b.isBullish
          ? (lastBar.close - candidate.low)
          : (candidate.high - lastBar.close);
      if (displacement >= settings.dispAtrMult * atr
          && !hasZoneAt(b.isBullish ? bullObs : bearObs, i)) {
        addZone(b.isBullish ? bullObs : bearObs, new Zone(
            "OB", b.isBullish, last, i, currentTime,
            candidate.high, candidate.low, zonePurity(i, last)));
      }
      // Returns after the first opposing candle whether or not a zone was added, so older candles
      // are never tried.
      return;
    }
  }

  private void detectFvg() {
    int count = bars.getBarCount();
    // Needs three bars; the middle one becomes the base bar and the newest one the form bar.
    if (count < 3) return;
    BarAggregator.Bar first = bars.getBar(count - 3);
    BarAggregator.Bar third = bars.getBar(count - 1);

    // fvgMinTicks is compared directly with the price gap: first high 100, third low 100.75 and a
    // minimum of 0.5 give a bullish zone from 100 up to 100.75.
    if (third.low - first.high >= settings.fvgMinTicks) {
      addZone(bullFvgs, new Zone(
          "FVG", true, count - 1, count - 2, currentTime,
          third.low, first.high, zonePurity(count - 3, count - 1)));
    } else if (first.low - third.high >= settings.fvgMinTicks) {
      addZone(bearFvgs, new Zone(
          "FVG", false, count - 1, count - 2, currentTime,
          first.low, third.high, zonePurity(count - 3, count - 1)));
    }
  }

  /**
   * Purity is the absolute summed delta over summed volume across the inclusive bar range, divided
   * by purityScale (floored at 0.01) and capped at 0.93; delta 300 over volume 1000 with scale 0.5
   * gives 0.6, and zero volume gives 0.
   */
  private double zonePurity(int startBar, int endBar) {
    long delta = 0;
    long volume = 0;
    for (int i = Math.max(0, startBar); i <= endBar; i++) {
      BarAggregator.Bar bar = bars.getBar(i);
      delta += bar.getDelta();
      volume += bar.getTotalVolume();
    }
    double rawPurity = volume <= 0 ? 0.0 : (double) Math.abs(delta) / volume;
    return Math.min(0.93, rawPurity / Math.max(0.01, settings.purityScale));
  }

  /** Records sweeps of the most recent open swings, marking each swept swing so it fires once. */
  private void collectSweeps(BarAggregator.Bar bar, List<SwingDetector.Swing> swings,
                             List<Sweep> out) {
    // Only the newest 30 swings are checked.
    for (int i = Math.max(0, swings.size() - 30); i < swings.size(); i++) {
      SwingDetector.Swing swing = swings.get(i);
      if (swing.broken || swing.swept) continue;
      if (swing.isHigh && bar.high > swing.price && bar.close <= swing.price) {
        // A swept swing is skipped by later bars.
        swing.swept = true;
        out.add(new Sweep(swing.price, true));
      } else if (!swing.isHigh && bar.low < swing.price && bar.close >= swing.price) {
        swing.swept = true;
        out.add(new Sweep(swing.price, false));
      }
    }
  }

  /**
   * Tolerance is the larger of eqTolTicks and eqTolAtrFrac times ATR, so 0.5 ticks with fraction
   * 0.1 and ATR 8 gives 0.8; with no ATR only the tick value counts.
   */
  private double equalTolerance() {
    double atr = bars.getAtr();
    double atrTol = Double.isNaN(atr) ? 0.0 : settings.eqTolAtrFrac * atr;
    return Math.max(settings.eqTolTicks, atrTol);
  }

  /**
   * Adds a swing price to the equal-high or equal-low tracking: a level within tolerance takes
   * another touch, a matching candidate becomes a new level, otherwise the price is kept as a
   * candidate.
   */
  private void registerLiquidity(double price, boolean high) {
    LiquidityLevel[] pool = high ? eqHighs : eqLows;
    double tolerance = equalTolerance();
    // The first level within tolerance takes the touch, and its price moves outward to the more
    // extreme of the two.
    for (LiquidityLevel level : pool) {
      if (level != null && Math.abs(level.price - price) <= tolerance) {
        level.price = high ? Math.max(level.price, price) : Math.min(level.price, price);
        level.touches++;
        return;
      }
    }
    List<Double> candidates = high ? highCandidates : lowCandidates;
    for (int i = 0; i < candidates.size(); i++) {
      double candidate = candidates.get(i);
      if (Math.abs(candidate - price) <= tolerance) {
        candidates.remove(i);
        double merged = high ? Math.max(candidate, price) : Math.min(candidate, price);
        // A new level starts with two touches and is stamped with the current bar index.
        LiquidityLevel level = new LiquidityLevel(high, bars.getBarCount() - 1, merged);
        addLevel(pool, level);
        liquidityLevels.add(level);
        return;
      }
    }
    candidates.add(price);
    if (candidates.size() > MAX_CANDIDATES) {
      candidates.remove(0);
    }
  }

  /**
   * Updates the pools against the latest bar: drops invalidated zones, marks mitigated ones,
   * turns invalidated FVGs old enough into inverse FVGs, and records sweeps of equal highs / lows.
   * A close beyond a level marks its break bar; a later bar that does not close beyond it counts
   * as a sweep, a second close beyond it drops the level.
   */
  private void updateZones(BarAggregator.Bar bar, List<Sweep> out) {
    // Bull and bear OB pools share one size, so one index walks both; a close through the far edge
    // drops a zone, a wick into it only marks it mitigated.
    for (int i = 0; i < bullObs.length; i++) {
      Zone ob = bullObs[i];
      if (ob != null) {
        if (bar.close < ob.bottom) bullObs[i] = null;
        else if (bar.low <= ob.top) ob.mitigated = true;
      }
      ob = bearObs[i];
      if (ob != null) {
        if (bar.close > ob.top) bearObs[i] = null;
        else if (bar.high >= ob.bottom) ob.mitigated = true;
      }
    }
    int last = bars.getBarCount() - 1;
    for (int i = 0; i < bullFvgs.length; i++) {
      Zone z = bullFvgs[i];
      if (z != null) {
        if (bar.close < z.bottom) { // bullish FVG flipped — acceptance below invalidates it
          bullFvgs[i] = null;
          // Only an FVG at least ifvgMinAgeBars old flips: formed at bar 40 with a minimum of 3, a
          // close below on bar 43 creates a bearish iFVG with the same edges, purity and base bar.
          if (last - z.formBar >= settings.ifvgMinAgeBars) {
            addZone(bearIfvgs, new Zone("iFVG", false, last, z.baseBar,
                currentTime, z.top, z.bottom, z.purity));
          }
        } else if (bar.low <= z.bottom) bullFvgs[i] = null;
      }
      z = bearFvgs[i];
      if (z != null) {
        if (bar.close > z.top) { // bearish FVG flipped — acceptance above invalidates it
          bearFvgs[i] = null;
          if (last - z.formBar >= settings.ifvgMinAgeBars) {
            addZone(bullIfvgs, new Zone("iFVG", true, last, z.baseBar,
                currentTime, z.top, z.bottom, z.purity));
          }
        } else if (bar.high >= z.top) bearFvgs[i] = null;
      }
    }
    // Runs after the FVG loop, so an iFVG created on this bar is skipped until the next bar.
    for (int i = 0; i < bullIfvgs.length; i++) {
      Zone z = bullIfvgs[i];
      // A formBar equal to the newest index marks an iFVG made by the loop above on this bar.
      if (z != null && z.formBar < last) {
        if (bar.close < z.bottom) bullIfvgs[i] = null;
        else if (bar.low <= z.top) z.mitigated = true;
      }
      z = bearIfvgs[i];
      if (z != null && z.formBar < last) {
        if (bar.close > z.top) bearIfvgs[i] = null;
        else if (bar.high >= z.bottom) z.mitigated = true;
      }
    }
    // A level with no recorded break whose wick pokes past it but whose close stays inside is
    // swept at once.
    for (int i = 0; i < eqHighs.length; i++) {
      LiquidityLevel level = eqHighs[i];
      if (level != null) {
        if (bar.close > level.price) {
          if (level.breakBar >= 0) eqHighs[i] = null;
          else level.breakBar = last;
        } else if (level.breakBar >= 0) {
          out.add(new Sweep(level.price, true));
          eqHighs[i] = null;
        } else if (bar.high > level.price) {
          out.add(new Sweep(level.price, true));
          eqHighs[i] = null;
        }
      }
      level = eqLows[i];
      if (level != null) {
        if (bar.close < level.price) {
          if (level.breakBar >= 0) eqLows[i] = null;
          else level.breakBar = last;
        } else if (level.breakBar >= 0) {
          out.add(new Sweep(level.price, false));
          eqLows[i] = null;
        } else if (bar.low < level.price) {
          out.add(new Sweep(level.price, false));
          eqLows[i] = null;
        }
      }
    }
    // A close beyond a candidate price discards it, so broken prices cannot later pair into a
    // level.
    highCandidates.removeIf(price -> bar.close > price);
    lowCandidates.removeIf(price -> bar.close < price);
  }

  /** True when a zone pool already tracks a zone based on the given bar. */
  private static boolean hasZoneAt(Zone[] pool, int baseIndex) {
    // Blocks a second zone in the same pool anchored on the same base bar.
    for (Zone z : pool) if (z != null && z.baseBar == baseIndex) return true;
    return false;
  }

  /** Stores a zone in a fixed pool, preferring an empty slot and evicting the oldest otherwise. */
  private void addZone(Zone[] pool, Zone z) {
    // When no slot is free, the zone with the lowest formBar is replaced; the new zone is still
    // listed for this bar.
    int slot = -1;
    for (int i = 0; i < pool.length; i++) if (pool[i] == null) { slot = i; break; }
    if (slot < 0) {
      slot = 0;
      for (int i = 1; i < pool.length; i++) {
        if (pool[i].formBar < pool[slot].formBar) slot = i;
      }
    }
    pool[slot] = z;
    zones.add(z);
  }

  /**
   * Same slot rule as addZone, using createdBar; the caller adds the level to the per-bar list.
   */
  private static void addLevel(LiquidityLevel[] pool, LiquidityLevel l) {
    int slot = -1;
    for (int i = 0; i < pool.length; i++) if (pool[i] == null) { slot = i; break; }
    if (slot < 0) {
      slot = 0;
      for (int i = 1; i < pool.length; i++) {
        if (pool[i].createdBar < pool[slot].createdBar) slot = i;
      }
    }
    pool[slot] = l;
  }

  /**
   * formBar is the bar index when the zone was made, baseBar the bar it is anchored on; apart from
   * mitigated, the mutable fields are never written here.
   */
  public static class Zone {
    public final String kind;

    public final boolean bullish;

    public final int formBar;

    public final int baseBar;

    public final long createdTime;

    public final double top;

    public final double bottom;

    public final double purity;

    public boolean mitigated;

    public boolean retested;

    public boolean episodeOpen;

    public double score;

    public int hits;

    public long lastIcebergMark;

    public long lastDefended;

    Zone(String kind, boolean bullish, int formBar, int baseBar, long createdTime,
         double top, double bottom, double purity) {
      this.kind = kind;
      this.bullish = bullish;
      this.formBar = formBar;
      this.baseBar = baseBar;
      this.createdTime = createdTime;
      this.top = top;
      this.bottom = bottom;
      this.purity = purity;
    }
  }

  /**
   * touches starts at 2 because a level forms from two matching swings; a breakBar of -1 means no
   * close beyond it yet, and armed and verdictGiven are never written here.
   */
  public static class LiquidityLevel {
    public final boolean buySide;

    public final int createdBar;

    public double price;

    public int touches;

    public boolean armed;

    public boolean verdictGiven;

    public int breakBar = -1;

    LiquidityLevel(boolean buySide, int createdBar, double price) {
      this.buySide = buySide;
      this.createdBar = createdBar;
      this.price = price;
      this.touches = 2;
    }
  }

  /**
   * buySide is true for a sweep above a high and false for one below a low.
   */
  public static class Sweep {
    public final double price;

    public final boolean buySide;

    Sweep(double price, boolean buySide) {
      this.price = price;
      this.buySide = buySide;
    }
  }
}

package com.pelmerex.smc.analysis;

import java.awt.Color;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.Indicator;
import velox.api.layer1.simplified.LineStyle;

/**
 * A fixed pool of primary-chart indicator lines, each either a single line or a top + bottom
 * pair. Line {@code i} is drawn through the successive points added to it; NaN points leave gaps.
 */
public class IndicatorLines {

  // Last values added per line; an unchanged pair is not added again unless forced.
  private final Indicator[] topIndicators;

  private final Indicator[] bottomIndicators; // null when lines are not paired

  private final double[] lastTops;

  private final double[] lastBottoms;

  /** @param paired when true, creates a top and a bottom indicator per line instead of one */
  public IndicatorLines(Api api, String prefix, int lineCount, boolean paired, int rgb,
                        int width, LineStyle style) {
    topIndicators = new Indicator[lineCount];
    // Unpaired lines still track bottom values, so a change in the bottom alone adds a new top
    // point.
    bottomIndicators = paired ? new Indicator[lineCount] : null;
    lastTops = new double[lineCount];
    lastBottoms = new double[lineCount];
    for (int i = 0; i < lineCount; i++) {
      String name = prefix + " " + (i + 1);
      topIndicators[i] = createIndicator(api, paired ? name + " top" : name, rgb, width, style);
      if (paired) {
        bottomIndicators[i] = createIndicator(api, name + " bottom", rgb, width, style);
      }
      // Lines start at NaN, and Double.compare treats NaN as equal to NaN, so an unforced gap on a
      // fresh line adds nothing.
      lastTops[i] = Double.NaN;
      lastBottoms[i] = Double.NaN;
    }
  }

  private static Indicator createIndicator(Api api, String name, int rgb, int width,
                                           LineStyle style) {
    Indicator indicator = api.registerIndicator(name,
        Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY, Double.NaN, true, false);
    // Color(int) ignores any alpha bits, so the lines are opaque.
    indicator.setColor(new Color(rgb));
    indicator.setWidth(width);
    indicator.setLineStyle(style);
    return indicator;
  }

  public void addPoint(int line, double top, double bottom, boolean force) {
    // Double.compare is used instead of ==, so NaN matches NaN while 0.0 and -0.0 count as
    // different.
    if (!force
        && Double.compare(top, lastTops[line]) == 0
        && Double.compare(bottom, lastBottoms[line]) == 0) {
      return;
    }
    lastTops[line] = top;
    lastBottoms[line] = bottom;
    topIndicators[line].addPoint(top);
    if (bottomIndicators != null) {
      bottomIndicators[line].addPoint(bottom);
    }
  }

  /**
   * A NaN pair breaks the line. Repeated gaps are skipped unless forced.
   */
  public void addGap(int line, boolean force) {
    addPoint(line, Double.NaN, Double.NaN, force);
  }

  public int count() {
    return topIndicators.length;
  }

  public void setColor(Color color) {
    for (int i = 0; i < topIndicators.length; i++) {
      topIndicators[i].setColor(color);
      if (bottomIndicators != null) {
        bottomIndicators[i].setColor(color);
      }
    }
  }

  public void setWidth(int width) {
    for (int i = 0; i < topIndicators.length; i++) {
      topIndicators[i].setWidth(width);
      if (bottomIndicators != null) {
        bottomIndicators[i].setWidth(width);
      }
    }
  }
}

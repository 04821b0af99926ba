package com.pelmerex.smc.analysis;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterAdapter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/**
 * A {@link ScreenSpacePainterFactory} that draws one {@link ScreenSpaceCanvas.CanvasIcon} per
 * level on the heatmap canvas of its own alias.
 *
 * <p>Each icon is a single coloured pixel stretched from the level's start time to the latest
 * pushed time and from its lower to its upper price. Levels are pushed through {@link #update};
 * this factory keeps one canvas per open painter and reconciles each of them with the level set.
 */
public class LevelIconPainterFactory implements ScreenSpacePainterFactory {

  /** One level's geometry, already coloured. */
  public static class LevelData {
    /** Identity of the level, compared by reference. */
    public final Object key;

    public final long startTime;

    public final double upper;

    public final double lower;

    /** ARGB colour of the icon. */
    public final int color;

    public LevelData(Object key, long startTime, double upper, double lower, int color) {
      this.key = key;
      this.startTime = startTime;
      this.upper = upper;
      this.lower = lower;
      this.color = color;
    }
  }

  /** Per-canvas state: the canvas plus its live icons keyed by level identity. */
  class CanvasEntry {
    final ScreenSpaceCanvas canvas;

    /**
     * Keys are compared by reference, so two distinct key objects get two icons even when they
     * compare equal.
     */
    final Map<Object, IconEntry> icons = new IdentityHashMap<>();

    CanvasEntry(ScreenSpaceCanvas canvas) {
      this.canvas = canvas;
    }
  }

  /** A placed icon plus the colour of its image. */
  static class IconEntry {
    final ScreenSpaceCanvas.CanvasIcon icon;

    final int color;

    IconEntry(ScreenSpaceCanvas.CanvasIcon icon, int color) {
      this.icon = icon;
      this.color = color;
    }
  }

  private final String alias;

  final List<CanvasEntry> canvases = new ArrayList<>();

  /**
   * Holds one 1x1 image per distinct colour, shared by every canvas; entries are only ever added.
   */
  private final Map<Integer, ScreenSpaceCanvas.PreparedImage> imageCache = new HashMap<>();

  private List<LevelData> levels = new ArrayList<>();

  private long time;

  public LevelIconPainterFactory(String alias) {
    this.alias = alias;
  }

  /** Push the newest level set and repaint every open canvas with it. */
  public synchronized void update(List<LevelData> levels, long time) {
    // The list is kept as given, so a painter opened later is synced from this same list.
    this.levels = levels;
    this.time = time;
    for (CanvasEntry entry : canvases) {
      syncCanvas(entry, levels, time);
    }
  }

  /** Reconcile one canvas's icons with the level set: move kept levels to the new time, add new
   *  ones, drop vanished ones. */
  private void syncCanvas(CanvasEntry entry, List<LevelData> levels, long time) {
    Map<Object, IconEntry> icons = entry.icons;
    // If the list holds duplicate keys, the last level for a key wins.
    Map<Object, LevelData> pending = new IdentityHashMap<>();
    for (LevelData level : levels) {
      pending.put(level.key, level);
    }

    Iterator<Map.Entry<Object, IconEntry>> it = icons.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Object, IconEntry> e = it.next();
      // Removing each match means that, after this loop, pending holds only levels that need a new
      // icon.
      LevelData level = pending.remove(e.getKey());
      if (level == null || level.color != e.getValue().color) {
        // Gone, or its colour changed — recreate below.
        entry.canvas.removeShape(e.getValue().icon);
        // Removal goes through the iterator because removing from icons directly would break the
        // loop.
        it.remove();
        if (level != null) {
          pending.put(level.key, level);
        }
      } else {
        // A kept icon only has its right edge moved. A changed start time or price with the same
        // colour is not redrawn.
        e.getValue().icon.setX2(toHorizontal(time));
      }
    }
    for (LevelData level : pending.values()) {
      ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
          preparedImage(level.color),
          toHorizontal(level.startTime), toVertical(level.lower),
          toHorizontal(time),            toVertical(level.upper));
      entry.canvas.addShape(icon);
      icons.put(level.key, new IconEntry(icon, level.color));
    }
  }

  /**
   * Anchored at data zero with no pixel offset, so the data value alone places the edge.
   */
  private static ScreenSpaceCanvas.CompositeHorizontalCoordinate toHorizontal(long time) {
    return new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, time);
  }

  private static ScreenSpaceCanvas.CompositeVerticalCoordinate toVertical(double price) {
    return new ScreenSpaceCanvas.CompositeVerticalCoordinate(
        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, price);
  }

  /** A cached single-pixel image of the given ARGB colour. */
  private ScreenSpaceCanvas.PreparedImage preparedImage(int argb) {
    return imageCache.computeIfAbsent(argb, n -> {
      BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, n);
      return new ScreenSpaceCanvas.PreparedImage(image);
    });
  }

  @Override
  public synchronized ScreenSpacePainter createScreenSpacePainter(String providerName,
      String targetAlias, ScreenSpaceCanvasFactory canvasFactory) {
    // Other aliases get a painter that draws nothing, and no canvas is created for them.
    if (!alias.equals(targetAlias)) {
      // Only the factory's own alias gets painted.
      return new ScreenSpacePainterAdapter() {
      };
    }
    CanvasEntry entry = new CanvasEntry(
        canvasFactory.createCanvas(ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP));
    // The canvas is registered and first synced under the factory lock, so no update can slip in
    // between and the canvas starts with the current levels.
    canvases.add(entry);
    syncCanvas(entry, levels, time);
    return new ScreenSpacePainterAdapter() {
      @Override
      public void dispose() {
        // Takes the same lock as update, so a canvas is never removed or disposed while update is
        // iterating the canvases.
        synchronized (LevelIconPainterFactory.this) {
          canvases.remove(entry);
          entry.canvas.dispose();
        }
      }
    };
  }
}

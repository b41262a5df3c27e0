/*
 * Makes a Palette storable with Java serialization: the palette itself is transient, and custom
 * writeObject and readObject methods store its swatches and targets instead. Targets are written
 * as text keys built from their tuning values. readObject maps each key back to a Target through
 * the static swatchKeys table, which holds the six stock targets and the eight CustomTargets.
 */
package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SerializablePalette implements Serializable {
  transient Palette palette;

  public SerializablePalette(Palette palette) {
    this.palette = palette;
  }

  /**
   * Lookup from parameter key to Target; two targets with identical parameters would share one
   * key, and the later put would replace the earlier.
   */
  private final static Map<String, Target> swatchKeys = new HashMap<>();
  static {
    swatchKeys.put(swatchKey(Target.VIBRANT), Target.VIBRANT);
    swatchKeys.put(swatchKey(Target.LIGHT_VIBRANT), Target.LIGHT_VIBRANT);
    swatchKeys.put(swatchKey(Target.DARK_VIBRANT), Target.DARK_VIBRANT);
    swatchKeys.put(swatchKey(Target.MUTED), Target.MUTED);
    swatchKeys.put(swatchKey(Target.DARK_MUTED), Target.DARK_MUTED);
    swatchKeys.put(swatchKey(Target.LIGHT_MUTED), Target.LIGHT_MUTED);

    swatchKeys.put(swatchKey(CustomTargets.FIRST), CustomTargets.FIRST);
    swatchKeys.put(swatchKey(CustomTargets.SECOND), CustomTargets.SECOND);
    swatchKeys.put(swatchKey(CustomTargets.THIRD), CustomTargets.THIRD);
    swatchKeys.put(swatchKey(CustomTargets.FOURTH), CustomTargets.FOURTH);
    swatchKeys.put(swatchKey(CustomTargets.FIFTH), CustomTargets.FIFTH);
    swatchKeys.put(swatchKey(CustomTargets.SIXTH), CustomTargets.SIXTH);
    swatchKeys.put(swatchKey(CustomTargets.SEVENTH), CustomTargets.SEVENTH);
    swatchKeys.put(swatchKey(CustomTargets.EIGHTH), CustomTargets.EIGHTH);
  }

  /**
   * Joins exclusivity, population weight, lightness weight, minimum/target/maximum lightness,
   * saturation weight and minimum/target/maximum saturation with underscores, so equal tuning
   * yields the same key.
   */
  private static String swatchKey(Target target) {
    StringBuilder b = new StringBuilder();
    b.append(target.isExclusive());
    b.append("_").append(target.getPopulationWeight());
    b.append("_").append(target.getLightnessWeight());
    float[] lightnessValues = {target.getMinimumLightness(), target.getTargetLightness(), target.getMaximumLightness()};
    b.append("_").append(lightnessValues[0]);
    b.append("_").append(lightnessValues[1]);
    b.append("_").append(lightnessValues[2]);
    b.append("_").append(target.getSaturationWeight());
    float[] saturationValues = {target.getMinimumSaturation(), target.getTargetSaturation(), target.getMaximumSaturation()};
    b.append("_").append(saturationValues[0]);
    b.append("_").append(saturationValues[1]);
    b.append("_").append(saturationValues[2]);
    return b.toString();
  }

  /**
   * Writes the swatches (colour and population) and the targets (by key) in their order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // The class has no non-transient fields, so this writes no field data but keeps the stream
    // layout matched with defaultReadObject.
    out.defaultWriteObject();
    List<Palette.Swatch> swatches = palette.getSwatches();
    // Layout after that: swatch count, then rgb and population per swatch, then target count and
    // one key per target; readObject must read in exactly this order.
    out.writeInt(swatches.size());
    for (Palette.Swatch swatch : swatches) {
      out.writeInt(swatch.getRgb());
      out.writeInt(swatch.getPopulation());
    }
    List<Target> targets = palette.getTargets();
    out.writeInt(targets.size());
    for (Target target : targets) {
      out.writeUTF(swatchKey(target));
    }
  }

  /**
   * Generates the palette again from the same swatches and targets in the same order, so each
   * target selects the same swatch as before.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    List<Palette.Swatch> swatches = new ArrayList<>();
    for (int n = in.readInt(); n > 0; n--) {
      // Java evaluates arguments left to right, so the first int read is the colour and the second
      // the population, matching the write order.
      swatches.add(new Palette.Swatch(in.readInt(), in.readInt()));
    }
    // Clearing the builder's default targets leaves only the stored ones, added in their saved
    // order.
    Palette.Builder builder = new Palette.Builder(swatches).clearTargets();
    for (int n = in.readInt(); n > 0; n--) {
      builder.addTarget(swatchKeys.get(in.readUTF()));
    }
    palette = builder.generate();
  }
}

/*
 * Maps an integer index to a Palette through one getter and one setter.
 */
package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Palette;

public interface PaletteStore {
  Palette getPalette(int index);
  void putPalette(int index, Palette palette);
}

package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Palette;
import android.view.View;

public interface PaletteListener {
  /**
   * PaletteTarget only ever calls the single-argument form below.
   */
  void onPaletteReady(Palette palette, View view, int drawableId);

  /**
   * Called when a palette is ready.
   * @param palette The loaded Palette.
   */
  void onPaletteReady(Palette palette);
}

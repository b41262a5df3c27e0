/*
 * Glide target with no view that asks for the source's original size and forwards the decoded
 * Palette to a PaletteListener through its one-argument callback. Load start and failure only pass
 * through to BaseTarget.
 */
package com.mivorio.dev628657.app675029;

import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

public final class PaletteTarget extends BaseTarget {
  /**
   * When null, onResourceReady drops the palette without error.
   */
  PaletteListener listener;

  private final int width;
  private final int height;

  public PaletteTarget(PaletteListener listener) {
    this(listener, (byte) 0);
  }

  private PaletteTarget(PaletteListener listener, byte nothing) {
    this.listener = listener;
    // SIZE_ORIGINAL requests the source size, so getSize passes validation.
    this.width = SIZE_ORIGINAL;
    this.height = SIZE_ORIGINAL;
  }

  @Override
  public final void onLoadStarted(Drawable placeholder) {
    super.onLoadStarted(placeholder);
  }

  @Override
  public final void getSize(SizeReadyCallback cb) {
    if (!Util.isValidDimensions(width, height)) {
      throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
        + " width: " + width + " and height: " + height + ", either provide dimensions in the constructor"
        + " or call override()");
    }
    // The callback runs at once with SIZE_ORIGINAL for both sides, so Glide loads at full source
    // size.
    cb.onSizeReady(width, height);
  }

  @Override
  public final void onLoadFailed(Exception e, Drawable errorDrawable) {
    super.onLoadFailed(e, errorDrawable);
  }

  @Override
  public final void onResourceReady(Object resource, GlideAnimation transition) {
    // The cast assumes the load was set up to decode a Palette; any other resource type throws
    // ClassCastException.
    Palette palette = (Palette) resource;
    if (listener != null) {
      listener.onPaletteReady(palette);
    }
  }
}

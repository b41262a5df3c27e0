/*
 * Prefixes a palette with a single zero byte and then delegates to the wrapped encoder, producing
 * the marked stream that PaletteStreamDecoder tells apart from image data.
 */
package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteStreamEncoder implements ResourceEncoder {
  private final ResourceEncoder<Palette> encoder;

  public PaletteStreamEncoder(ResourceEncoder<Palette> encoder) {
    this.encoder = encoder;
  }

  private boolean encodePalette(Resource<Palette> data, OutputStream os) {
    boolean success = false;
    try {
      // The zero marker must come before the payload; if writing it fails, the method returns
      // false without calling the encoder.
      os.write(0);
      success = encoder.encode(data, os);
    } catch (IOException ignored) { }

    return success;
  }

  @Override
  public final String getId() {
    return PaletteStreamEncoder.class.getSimpleName();
  }

  @Override
  public final boolean encode(Object data, OutputStream os) {
    return encodePalette((Resource<Palette>) data, os);
  }
}

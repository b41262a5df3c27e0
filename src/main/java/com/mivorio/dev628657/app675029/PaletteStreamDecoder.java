/*
 * Decodes a stream that holds either image data or a stored palette, telling them apart by peeking
 * at the first byte: zero means a palette written by PaletteStreamEncoder, anything else means a
 * bitmap. Bitmaps go through the injected bitmap decoder and are turned into a Palette using the
 * eight custom targets. Palette streams go to the injected palette decoder once the marker byte is
 * consumed.
 */
package com.mivorio.dev628657.app675029;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PaletteStreamDecoder implements ResourceDecoder {
  private final ResourceDecoder<InputStream, Palette> paletteDecoder;
  private final ResourceDecoder<InputStream, Bitmap> bitmapDecoder;

  public PaletteStreamDecoder(
      ResourceDecoder<InputStream, Palette> paletteDecoder,
    ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {

    this.paletteDecoder = paletteDecoder;
    this.bitmapDecoder = bitmapDecoder;
  }

  private Resource<Palette> decodeBitmapOrPalette(InputStream source, int width, int height)
      throws IOException {
    if (!source.markSupported()) {
      source = new BufferedInputStream(source);
    }

    if (!source.markSupported()) {
      throw new IllegalArgumentException("Cannot peek");
    }

    // Marking one byte lets reset rewind after the peek, so the bitmap decoder still sees the full
    // image; a read of -1 on an empty stream is non-zero and takes the bitmap path.
    source.mark(1);
    int subtype = source.read();
    source.reset();

    if (subtype != 0) {
      // It's a bitmap.
      Resource<Bitmap> bitmapResource = bitmapDecoder.decode(source, width, height);
      try {
        Palette palette =
          new Palette.Builder(bitmapResource.get())
            .clearTargets().addTarget(CustomTargets.FIRST).addTarget(CustomTargets.SECOND)
            .addTarget(CustomTargets.THIRD).addTarget(CustomTargets.FOURTH)
            .addTarget(CustomTargets.FIFTH).addTarget(CustomTargets.SIXTH).addTarget(CustomTargets.SEVENTH).addTarget(CustomTargets.EIGHTH)
            .generate();
        // Retry when the first palette came out empty
        if (palette.getSwatches().isEmpty()) {
          Palette.Builder builder =
            new Palette.Builder(bitmapResource.get())
              .clearTargets().addTarget(CustomTargets.FIRST).addTarget(CustomTargets.SECOND).addTarget(CustomTargets.THIRD)
              .addTarget(CustomTargets.FOURTH).addTarget(CustomTargets.FIFTH).addTarget(CustomTargets.SIXTH).addTarget(CustomTargets.SEVENTH).addTarget(CustomTargets.EIGHTH);
          // Removing the builder's default filters lets colours they would reject count as
          // swatches on this second attempt.
          builder.clearFilters();
          palette = builder.generate();
        }
        return new SimpleResource<>(palette);
      } finally {
        // The bitmap is released once the palette is built, even if generation throws.
        bitmapResource.recycle();
      }
    } else {
      // It's a palette.
      if (source.read() != 0) {
        throw new IOException("Cannot read palette magic.");
      }
      // The marker byte was consumed by the read above, so the palette decoder starts at the
      // serialized data.
      return paletteDecoder.decode(source, width, height);
    }
  }

  @Override
  public final Resource<Palette> decode(Object source, int width, int height) throws IOException {
    return decodeBitmapOrPalette((InputStream) source, width, height);
  }

  @Override
  public final String getId() {
    return PaletteStreamDecoder.class.getSimpleName();
  }
}

/*
 * Serializes a Glide palette resource by wrapping it in SerializablePalette and writing it with
 * Java object serialization, the format PaletteObjectDecoder reads back.
 */
package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class PaletteObjectEncoder implements ResourceEncoder {
  private static boolean writePalette(Resource<Palette> data, OutputStream os) {
    boolean success = false;

    final SerializablePalette sp = new SerializablePalette(data.get());
    try {
      ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeObject(sp);
      // Flushing pushes the buffered object data into os; the object stream is not closed, so os
      // stays open, and any IOException makes the method return false.
      oos.flush();
      success = true;
    } catch (IOException ignored) { }

    return success;
  }

  @Override
  public final String getId() {
    return PaletteObjectEncoder.class.getSimpleName();
  }

  @Override
  public final boolean encode(Object data, OutputStream os) {
    return writePalette((Resource<Palette>) data, os);
  }
}

/*
 * Reads a Java-serialized SerializablePalette from an input stream and hands its rebuilt Palette
 * to Glide as a resource, the format PaletteObjectEncoder writes.
 */
package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class PaletteObjectDecoder implements ResourceDecoder {
  private static Resource<Palette> readPalette(InputStream is) throws IOException {
    try {
      ObjectInputStream ois = new ObjectInputStream(is);
      // Any failure here, such as a stream error, an unknown class or an object that is not a
      // SerializablePalette, is rethrown below as an IOException carrying the cause.
      final SerializablePalette sp = (SerializablePalette)ois.readObject();
      return new SimpleResource<>(sp.palette);
    } catch (Exception e) {
      throw new IOException("Cannot read palette", e);
    }
  }

  @Override
  public final Resource decode(Object source, int width, int height) throws IOException {
    return readPalette((InputStream) source);
  }

  @Override
  public final String getId() {
    return PaletteObjectDecoder.class.getSimpleName();
  }
}

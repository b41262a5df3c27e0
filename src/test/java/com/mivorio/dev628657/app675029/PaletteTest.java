/*
 * Tests how palettes are made, stored and loaded. PaletteStreamDecoder turns PNG bytes into a
 * Palette through a bitmap decoder, PaletteStreamEncoder writes a Palette back out, and a leading
 * zero byte tells the decoder that it holds a stored palette rather than an image. The last tests
 * load through Glide into a PaletteTarget with a result disk cache, so a second load can be served
 * from what the encoder wrote. png builds images with fixed pixel counts, so every swatch
 * population is known in advance.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.model.stream.StreamByteArrayLoader;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteTest {
	static final int RED = 0xFFE00000, BLUE = 0xFF88C0F8, GREEN = 0xFF304030, PINK = 0xFFF80080, WHITE = 0xFFF8F8F8;
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * ARGB_8888 decoding keeps full 8-bit channels, so swatch colours can be compared exactly to
	 * the constants.
	 */
	final PaletteStreamDecoder decoder = decoder(new StreamBitmapDecoder(new BitmapPoolAdapter(), DecodeFormat.PREFER_ARGB_8888));

	/**
	 * Takes the bitmap decoder as a parameter so a test can swap in one that always fails.
	 */
	static PaletteStreamDecoder decoder(ResourceDecoder<InputStream, Bitmap> bitmaps) {
		return new PaletteStreamDecoder(new PaletteObjectDecoder(), bitmaps);
	}

	/** A 10x10 PNG: 40 pixels of the first colour, 30, 20 and 10 of the others. */
	static byte[] png(int... c) {
		int[] pixels = new int[100];
		// Maps each of the 100 pixel indices to a colour: 0–39 use c[0], 40–69 c[1], 70–89 c[2]
		// and 90–99 c[3], so index 75 gets c[2]; with fewer than four colours this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 100; i++) pixels[i] = c[i < 40 ? 0 : i < 70 ? 1 : i < 90 ? 2 : 3];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(pixels, 10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	Palette decode(byte[] bytes) throws IOException {
		// Asks for the image's own 10x10 size and unwraps the resource to its Palette.
		return decoder.decode(new ByteArrayInputStream(bytes), 10, 10).get();
	}

	/**
	 * Compares the swatch list, the target list and the swatch picked for each target.
	 */
	static void assertSamePalette(Palette expected, Palette actual) {
		assertEquals(expected.getSwatches(), actual.getSwatches());
		assertEquals(expected.getTargets(), actual.getTargets());
		for (Target t : expected.getTargets()) assertEquals(expected.getSwatchForTarget(t), actual.getSwatchForTarget(t));
	}

	@Test
	public void pngDecodesToPaletteOfItsColours() throws IOException {
		Palette p = decode(png(RED, BLUE, GREEN, PINK));
		// Compared as sets because swatch order is not fixed; each population equals that colour's
		// pixel count from png.
		assertEquals(new HashSet<>(Arrays.asList(new Palette.Swatch(RED, 40), new Palette.Swatch(BLUE, 30),
			new Palette.Swatch(GREEN, 20), new Palette.Swatch(PINK, 10))), new HashSet<>(p.getSwatches()));
		assertEquals(RED, p.getSwatchForTarget(CustomTargets.SECOND).getRgb());
		assertEquals(BLUE, p.getSwatchForTarget(CustomTargets.FIRST).getRgb());
		assertEquals(GREEN, p.getSwatchForTarget(CustomTargets.SIXTH).getRgb());
		assertEquals(PINK, p.getSwatchForTarget(CustomTargets.SEVENTH).getRgb());
		assertNull(p.getSwatchForTarget(CustomTargets.EIGHTH));
	}

	@Test
	public void paletteRoundTripsThroughTheEncoders() throws IOException {
		Palette p = decode(png(RED, BLUE, GREEN, PINK));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A minimal Resource that only hands p to the encoder, which must return true to report
		// success.
		assertTrue(new PaletteStreamEncoder(new PaletteObjectEncoder()).encode(new Resource<Palette>() {
			public Palette get() { return p; }
			public int getSize() { return 1; }
			public void recycle() { }
		}, out));
		// Decoding the encoder's output with the same decoder must give back an equal palette.
		assertSamePalette(p, decode(out.toByteArray()));
	}

	@Test
	public void firstByteZeroMarksAStoredPalette() {
		// Fails every image decode with the first byte it reads, so the message shows which branch
		// got the stream and whether that byte was still in it.
		PaletteStreamDecoder noImages = decoder(new ResourceDecoder<InputStream, Bitmap>() {
			public Resource<Bitmap> decode(InputStream s, int w, int h) throws IOException {
				throw new IOException("image " + s.read());
			}
			public String getId() { return ""; }
		});
		// The inputs are a non-zero first byte, an empty stream, and a zero first byte followed by
		// too little to be a palette.
		for (byte[] bytes : new byte[][] {{(byte) 0xAC, (byte) 0xED}, {}, {0, 0}}) {
			try {
				noImages.decode(new ByteArrayInputStream(bytes), 1, 1);
				// fail throws AssertionError, which this IOException catch does not swallow.
				fail();
			} catch (IOException e) {
				// Empty input reaches the image decoder, whose read returns -1. A leading zero
				// goes to the palette branch, which cannot read {0, 0}. Any other first byte is
				// left in the stream, and read returns it unsigned, 172 here.
				assertEquals(bytes.length == 0 ? "image -1" : bytes[0] == 0 ? "Cannot read palette" : "image 172", e.getMessage());
			}
		}
	}

	@Test
	public void emptyPaletteIsRetriedWithoutFilters() throws IOException {
		// White is dropped by Palette's default filter; the retry keeps it.
		Palette p = decode(png(WHITE, WHITE, WHITE, WHITE));
		// All 100 pixels end up in one swatch once the retry drops the filters.
		assertEquals(Arrays.asList(new Palette.Swatch(WHITE, 100)), p.getSwatches());
	}

	/**
	 * Keeps only the palette from the single-argument callback; the view variant does nothing.
	 */
	static class Got implements PaletteListener {
		Palette palette;
		public void onPaletteReady(Palette palette, View view, int drawableId) { }
		public void onPaletteReady(Palette palette) { this.palette = palette; }
	}

	@Test
	public void glideModuleSetsArgb8888() {
		// Tearing down the Glide singleton makes Glide.get build a new one here, so the decode
		// format that is read comes from this build and not from an earlier test's.
		ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(ctx), "decodeFormat"));
	}

	@Test
	public void targetGetsPaletteFromGlideAndFromItsDiskCache() {
		ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
		// A direct executor runs disk cache and resize work on the calling thread, so once the
		// main looper idles the load has finished.
		ExecutorService now = MoreExecutors.newDirectExecutorService();
		Glide.setup(new GlideBuilder(ctx).setDiskCacheService(now).setResizeService(now));
		Got[] got = {new Got(), new Got()};
		for (Got g : got) {
			PaletteTarget target = new PaletteTarget(g);
			// Both loads have the id "png": the second, of no bytes, can only come from the disk cache.
			byte[] bytes = g == got[0] ? png(RED, BLUE, GREEN, PINK) : new byte[0];
			// With the RESULT strategy the encoder stores the decoded Palette itself, and
			// cacheDecoder reads that stored file back through the same decoder.
			Glide.with(ctx).using(new StreamByteArrayLoader("png"), InputStream.class).load(bytes).as(Palette.class)
				.decoder(decoder).cacheDecoder(new FileToStreamDecoder<>(decoder))
				.encoder(new PaletteStreamEncoder(new PaletteObjectEncoder()))
				.diskCacheStrategy(DiskCacheStrategy.RESULT).into(target);
			shadowOf(getMainLooper()).idle();
			// Clearing the target and the memory cache leaves the disk cache as the only source
			// for the next load.
			Glide.clear(target);
			Glide.get(ctx).clearMemory();
		}
		// The dominant swatch is RED, the colour with the largest population at 40 pixels.
		assertEquals(RED, got[0].palette.getDominantSwatch().getRgb());
		assertSamePalette(got[0].palette, got[1].palette);
	}
}

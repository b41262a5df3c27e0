/*
 * Glide module that asks Glide to prefer 32-bit ARGB_8888 when decoding images and registers no
 * extra components.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule 
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
		// The app registers no model loaders of its own.
	}
}

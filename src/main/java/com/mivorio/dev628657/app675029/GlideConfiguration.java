package com.mivorio.dev628657.app675029;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a 
{
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 keeps alpha and full colour, at four bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

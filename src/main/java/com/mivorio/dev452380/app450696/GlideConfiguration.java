package com.mivorio.dev452380.app450696;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a(f_2 builder)
	{
		// This asks for ARGB_8888 decoding, which keeps full colour and alpha at four bytes per
		// pixel.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}

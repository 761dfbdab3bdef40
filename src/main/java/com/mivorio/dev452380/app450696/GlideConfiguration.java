/*
 * A Glide module that makes bitmap decoding prefer full 32-bit ARGB_8888 over lower-quality
 * formats.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Empty: no extra loaders or components are registered.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}

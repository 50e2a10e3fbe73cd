package com.music.BPraakSongs;

/**
 * The resource arrays that classes read by index, as aapt makes them in R.
 */
final class AppResources
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

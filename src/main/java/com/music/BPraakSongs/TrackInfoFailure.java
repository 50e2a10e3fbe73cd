/*
 * Runnable that ends a failed tag read on the Audio552511 screen; a test that makes the metadata
 * reader throw expects its toast.
 */
package com.music.BPraakSongs;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
	final Audio552511 audio;
	
	TrackInfoFailure(final Audio552511 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and reports failure with a long toast; no info fields are changed.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

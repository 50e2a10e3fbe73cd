/*
 * Fills the Audio552511 info fields from a playlist item alone and then shows dialog 2, after
 * clearing any pending tag request and reader.
 */
package com.music.BPraakSongs;

final class UndownloadedItemInfo implements Runnable
{
	final Audio552511 audio;
	final AudioItem item;
	
	UndownloadedItemInfo(final Audio552511 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio552511.forgetTrackInfoRequest(this.audio);
		Audio552511.releaseTrackInfoReader(this.audio);
		this.audio.infoTitle = this.item.title;
		// The tag fields are blanked rather than left from an earlier item, so the dialog reads
		// "Artist: \nAlbum: ..." with only the description filled.
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio552511.updateTrackInfoText(this.audio);
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}

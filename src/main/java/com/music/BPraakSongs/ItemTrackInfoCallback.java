/*
 * Receives the tags read for one item, or null when none were found. It closes the progress dialog
 * and frees the request slot. It then copies the title, tags and description into the activity,
 * rebuilds the info text and shows dialog 2.
 */
package com.music.BPraakSongs;

/**
 * Fills the activity's info fields for one item once its track info arrives.
 */
final class ItemTrackInfoCallback implements TrackInfoCallback
{
	final Audio552511 audio;
	final AudioItem item;
	
	ItemTrackInfoCallback(final Audio552511 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio552511.forgetTrackInfoRequest(this.audio);
		this.audio.infoTitle = this.item.title;
		// A null TrackInfo becomes empty strings, so the info dialog still shows the title and
		// description.
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		}
		else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		// No comment tag is read from the file, so this field is always empty here.
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio552511.updateTrackInfoText(this.audio);
		// The flag is set before dialog 2 is shown.
		this.audio.trackInfoLoaded = true;
		Audio552511.releaseTrackInfoReader(this.audio);
		this.audio.showDialog(2);
	}
}

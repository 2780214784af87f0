/*
 * Fills the activity's track-info fields from the fetched details and then swaps the progress
 * dialog for the info dialog. Null details give empty album, artist and year.
 */
package com.valnetra.dizi.hercai;

final class TrackDetailsReceiver implements TrackDetailsCallback
{
	TrackDetailsReceiver(Audio284681 activity, AudioItem audioItem)
	{
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		// The progress dialog is removed before the info dialog is shown with the filled text.
		this.activity.removeDialog(Audio284681.STATE_DIALOG_GETTING_TRACK_INFO);
		// The title and description always come from the item, whether or not details came back.
		this.activity.trackInfoTitle = this.item.title;
		if (trackDetails != null) {
			this.activity.trackInfoAlbum = trackDetails.album;
			this.activity.trackInfoArtist = trackDetails.artist;
			this.activity.trackInfoYear = trackDetails.year;
		} else {
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoYear = "";
		}
		// The genre is always cleared, because it is not filled from the details.
		this.activity.infoGenre = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio284681.STATE_DIALOG_TRACK_INFO);
	}

	private final AudioItem item;
	final Audio284681 activity;
}

/*
 * Runs on the activity to end the wait. It clears any detail fields left from an earlier track
 * before showing the dialog.
 */
package com.valnetra.dizi.hercai;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class TrackInfoReadyRunnable implements Runnable
{
	TrackInfoReadyRunnable(Audio284681 activity, AudioItem audioItem)
	{
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the info dialog is shown.
		this.activity.removeDialog(Audio284681.STATE_DIALOG_GETTING_TRACK_INFO);
		this.activity.trackInfoTitle = this.item.title;
		// The fields are set to empty strings so that details from a previously shown track do not
		// show up.
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoYear = "";
		this.activity.infoGenre = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio284681.STATE_DIALOG_TRACK_INFO);
	}

	private final AudioItem item;
	final Audio284681 activity;
}

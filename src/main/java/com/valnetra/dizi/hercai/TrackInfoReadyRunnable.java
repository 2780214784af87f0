package com.valnetra.dizi.hercai;

/**
 * Shows the info dialog with only the item's title and description. Unlike TrackDetailsReceiver,
 * it sets up the image before filling the text.
 */
final class TrackInfoReadyRunnable implements Runnable
{
	TrackInfoReadyRunnable(Audio284681 audio284681, AudioItem audioItem)
	{
		this.item = audioItem;
		this.activity = audio284681;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.setupTrackInfoText();
		this.activity.setupTrackInfoImage();
		this.activity.infoTitle = this.item.title;
		this.activity.infoAlbum = "";
		this.activity.infoArtist = "";
		this.activity.infoYear = "";
		this.activity.infoGenre = "";
		this.activity.infoDescription = this.item.description;
		this.activity.populateTrackInfoText();
		this.activity.trackInfoVisible = true;
		this.activity.showDialog(2);
	}

	private final AudioItem item;
	final Audio284681 activity;
}

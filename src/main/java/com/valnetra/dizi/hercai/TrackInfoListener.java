/*
 * Passes fetched track info to the activity. Of the error codes, it stores the message only for -3
 * and -1 and ignores the rest.
 */
package com.valnetra.dizi.hercai;

final class TrackInfoListener implements TrackInfoFetcher.Callback
{
	TrackInfoListener(Audio284681 activity, AudioItem audioItem)
	{
		this.item = audioItem;
		this.activity = activity;
	}

	@Override
	public final void onError(String errString, int errType) {
		if (errType == -3 || errType == -1) {
			this.activity.trackInfoError = errString;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	private final AudioItem item;
	final Audio284681 activity;
}

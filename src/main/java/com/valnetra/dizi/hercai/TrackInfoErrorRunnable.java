package com.valnetra.dizi.hercai;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio284681 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes the progress dialog, then reports the failure as a long toast.
		this.activity.removeDialog(Audio284681.STATE_DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio284681 activity;
}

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
		// Removes dialog 3, then reports the failure as a long toast.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio284681 activity;
}

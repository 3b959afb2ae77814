package com.fennenix.colinde.craciun;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The one playback service all radio screens bind to.
 */
public class AudioService extends Service {

	/** What the player is doing; the screens compare it and save its name. */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

/*
 * Keeps at most one MediaPlayer: each play releases the old player before preparing the new file,
 * and playingPoint records which point owns the player. Listeners hear onPlay after a successful
 * start, and onPause when stop ends playback, including at natural completion; a failed play
 * notifies nobody.
 */
package com.tc.db;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.tc.TCService;
import com.tc.db.DBData.Point;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a point's audio guide; bound screens follow playback through DBAudioListener.
 */
public class DBService extends TCService implements OnCompletionListener {

	private MediaPlayer mediaPlayer;
	private Point playingPoint;
	/**
	 * Copied before each notification so a listener can add or remove itself inside its callback.
	 */
	private ArrayList<DBAudioListener> audioListeners = new ArrayList<DBAudioListener>();

	public interface DBAudioListener {
		public void onPlay();

		public void onPause();
	}

	public void addDBLAudioListener(DBAudioListener listener) {
		audioListeners.add(listener);
	}

	public void removeDBLAudioListener(DBAudioListener listener) {
		audioListeners.remove(listener);
	}

	/**
	 * Plays the point's first audio file from the start, in place of whatever was playing.
	 */
	public void play(Point point) {
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		try {
			// The point must have at least one audio file; prepare blocks until the file is ready
			// to play.
			mediaPlayer.setDataSource(point.audios.get(0));
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			release();
			return;
		}
		mediaPlayer.start();
		playingPoint = point;
		for (DBAudioListener listener : new ArrayList<DBAudioListener>(audioListeners))
			listener.onPlay();
	}

	public void stop() {
		// With nothing playing there is no onPause, so listeners never hear it twice for one
		// playback.
		if (playingPoint == null)
			return;
		release();
		for (DBAudioListener listener : new ArrayList<DBAudioListener>(audioListeners))
			listener.onPause();
	}

	public boolean isThisPointPlaying(Point point) {
		// False when nothing is playing, because equals returns false for a null playingPoint.
		return point.equals(playingPoint);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playingPoint = null;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}

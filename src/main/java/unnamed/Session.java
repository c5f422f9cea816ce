package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// the background music: track N is /music/N.mid
final class Session {
	// the track and loop count last asked for (-1: none)
	int track = -1;
	int loops = -1;
	private boolean muted;
	Player player;

	void play(int track, int loops) {
		this.track = track;
		this.loops = loops;
		// The request is stored before anything can return, so it is kept even when muted or when
		// playing fails.
		stop();
		// Muted, no track or volume 0: nothing plays and no player is left.
		if (muted || track < 0 || GameUtil.volume <= 0) {
			return;
		}
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			// Each volume step is 10 on the 0..100 VolumeControl scale, so 5 gives 50.
			setVolume(GameUtil.volume * 10);
			player.start();
		} catch (Exception e) {
			// A missing file or a failing device leaves no half-made player behind.
			stop();
		}
	}

	void setVolume(int level) {
		// A player without a VolumeControl just keeps its level.
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
		} catch (Exception e) {
		}
	}

	// true: the sound is switched off
	void setMuted(boolean muted) {
		this.muted = muted;
	}

	boolean isMuted() {
		return muted;
	}

	void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	void clear() {
		stop();
		track = loops = -1;
	}

	void pause() {
		try {
			// With no player the null call throws and is caught, so pause does nothing.
			player.stop();
		} catch (Exception e) {
		}
	}

	void resume() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}
}

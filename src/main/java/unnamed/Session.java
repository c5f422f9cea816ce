package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// the background music: track N is /music/N.mid
final class Session {
	// the track and loop count last asked for (-1: none)
	int centerX = -1;
	int centerY = -1;
	private boolean muted;
	Player player;

	void play(int track, int loops) {
		centerX = track;
		centerY = loops;
		stop();
		if (muted || track < 0 || GameUtil.volume <= 0) {
			return;
		}
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			setVolume(GameUtil.volume * 10);
			player.start();
		} catch (Exception e) {
			stop();
		}
	}

	void setSelection(int track, int loops) {
		play(track, loops);
	}

	void setCenter(int track, int loops) {
		play(track, loops);
	}

	void setVolume(int level) {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
		} catch (Exception e) {
		}
	}

	// true: the sound is switched off
	void setPaused(boolean muted) {
		this.muted = muted;
	}

	void setSoundOn(boolean muted) {
		setPaused(muted);
	}

	// the switched-off flag, as the menus test it
	boolean isPlaying() {
		return muted;
	}

	boolean isActive() {
		return isPlaying();
	}

	boolean isShown() {
		return isPlaying();
	}

	void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	void applyVolume() {
		stop();
	}

	void reset() {
		stop();
		centerX = centerY = -1;
	}

	void clear() {
		reset();
	}

	void pause() {
		try {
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

	void close() {
		stop();
	}

	void closeSession() {
		close();
	}
}

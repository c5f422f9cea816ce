package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// jobs J1-J6 and J16: the start, the splash, the title and its entries, pause and resume
public class TitleTest {
	/**
	 * the title's background colour at the probed points
	 */
	private static final int BACKGROUND = 0x203040;

	// the title's cursor from new game to entry n (1 continue, 2 help, 3 about, 4 sound, 5 exit), confirmed
	private static void choose(int n) {
		for (int i = 0; i < n; ++i) {
			press(RIGHT);
		}
		press(FIRE);
	}

	@Test
	public void splashShowsTheLogosThenTheTitle() {
		start();
		assertTrue(current() instanceof SplashScreen);
		assertPixel(0xFFFFFF, 2, 2);
		pause(1700);
		press(FIRE);
		waitUntil("the title", () -> current() == game.mainMenu);
		assertEquals("fx1", GameUtil.findSpriteName("1"));
	}

	@Test
	public void soundQuestionIsStoredAndReadBack() {
		toTitle(LSK);
		waitUntil("the title music", () -> game.session.track == 0);
		assertFalse(game.session.isMuted());
		assertTrue(GameUtil.volume >= 1);
		// answering the sound question with RSK leaves volume 0 and the session muted
		toTitle(RSK);
		assertEquals(0, GameUtil.volume);
		assertTrue(game.session.isMuted());
		// the game ends and starts again: its start reads the stored setting
		game.quit();
		// 7 in the field, so reading 0 after the restart proves the stored setting was loaded
		GameUtil.volume = 7;
		start();
		assertEquals(0, GameUtil.volume);
		assertTrue(game.session.isMuted());
	}

	@Test
	public void titleMenuMovesAndContinueOpensTheSlots() {
		toTitle(LSK);
		pause(200);
		// the colour is only compared, so any change shows the cursor moved
		int first = pixel(100, 215);
		press(RIGHT);
		waitUntil("the next entry", () -> pixel(100, 215) != first);
		assertPixel(BACKGROUND, 95, 145);
		press(FIRE);
		assertPixel(GameUtil.selectionColor, 95, 145);
		press(RSK);
		assertPixel(BACKGROUND, 95, 145);
	}

	@Test
	public void helpAndAboutOverlaysCloseWithBack() {
		toTitle(LSK);
		choose(2);
		assertPixel(0, 160, 100);
		press(RSK);
		assertPixel(BACKGROUND, 160, 100);
		// from help, one RIGHT reaches about
		press(RIGHT);
		press(FIRE);
		assertPixel(0, 160, 100);
		tap(300, 230);
		assertPixel(BACKGROUND, 160, 100);
	}

	@Test
	public void soundSettingsFollowTheKeysAndAreStored() {
		toTitle(LSK);
		int before = GameUtil.volume;
		choose(4);
		press(RIGHT);
		assertEquals(before + 1, GameUtil.volume);
		// LSK keeps the raised volume and closes the settings
		press(LSK);
		assertPixel(BACKGROUND, 160, 100);
		// the field is cleared so only the stored setting can bring back before + 1
		GameUtil.volume = 0;
		GameUtil.loadSettings(game);
		assertEquals(before + 1, GameUtil.volume);
		// no RIGHT: the cursor is still on sound, so this reopens the settings; LEFT then RSK must
		// leave the volume unchanged
		choose(0);
		press(LEFT);
		press(RSK);
		assertEquals(before + 1, GameUtil.volume);
	}

	@Test
	public void exitShowsTheMoreGamesPanelThenEnds() {
		toTitle(LSK);
		choose(5);
		assertPixel(GameUtil.panelColors[1], 160, 200);
		press(RSK);
		waitUntil("the end of the MIDlet", () -> !GameScreen.isRunning(game));
	}

	@Test
	public void pauseShowsPressAnyKeyAndAKeyResumes() throws Exception {
		toTitle(LSK);
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		midlet.pauseApp();
		assertEquals(3, GameScreen.getState(game));
		midlet.startApp();
		// after resuming, (160, 200) stays black until a key is pressed
		assertPixel(0, 160, 200);
		press(FIRE);
		assertEquals(4, GameScreen.getState(game));
		assertPixel(BACKGROUND, 160, 100);
	}
}

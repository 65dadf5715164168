/*
 * Drives the game by key presses through the Game helper. It checks that the sound option flips
 * the soundOn flag and stores it in the "DC" record, and that the right soft key pauses and
 * restarts the map's music. It also checks that hiding the canvas behind another screen stops the
 * music while the game state stays 10. playerState reads the bgmPlayer field for these music
 * checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Sound on and off, music on the map, and hiding the canvas. */
public class SoundTest {
	/**
	 * A null player counts as CLOSED, so the checks work before any music player has been created.
	 */
	private static int playerState() throws Exception {
		final Player player = (Player) Game.field("bgmPlayer");
		return player == null ? Player.CLOSED : player.getState();
	}

	@Test
	public void soundTogglesIsSavedAndMusicStopsWhenHidden() throws Exception {
		Game.startInMenu();
		// Byte 110 of the progress record is 0 while sound is on.
		assertTrue(Game.flag("soundOn"));
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.SELECT);
		assertFalse(Game.flag("soundOn"));
		assertEquals(1, Game.record("DC")[110]);
		Game.press(Game.SELECT);
		assertTrue(Game.flag("soundOn"));
		assertEquals(0, Game.record("DC")[110]);

		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		Game.press(Game.SELECT);
		Game.waitForState(10, 40);
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		Game.waitForState(10, 101);
		Game.waitFor("the map's song", new Game.Condition() {
			public boolean holds() throws Exception {
				return playerState() == Player.STARTED;
			}
		});
		Game.press(Game.RIGHT_SOFT);
		assertFalse(Game.flag("soundOn"));
		// Any state but STARTED passes here, so a paused and a closed player both count as
		// stopped.
		assertTrue(playerState() != Player.STARTED);
		Game.press(Game.RIGHT_SOFT);
		assertTrue(Game.flag("soundOn"));
		assertEquals(Player.STARTED, playerState());

		// Swapping the current Displayable hides the canvas, and the music must then stop without
		// any key press.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("hidden"));
		Game.waitFor("the music to stop", new Game.Condition() {
			public boolean holds() throws Exception {
				return playerState() != Player.STARTED;
			}
		});
		assertEquals(10, PuzzleCanvas.gameState);
	}
}

/*
 * Runs the MIDlet twice on record stores kept in files: the first run picks the third language,
 * solves stage 0 within par, chooses the menu's fourth item and exits with the right soft key; the
 * second run must find the language, flags, score and options again.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Language, progress, options and high score survive a restart. */
public class RestartTest {
	@Test
	public void savedProgressSurvivesARestart() throws Exception {
		// A new temp file's name is reused as an empty directory, and user.home points there for
		// the file record stores.
		final File home = File.createTempFile("home", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		Game.start("file");
		// Two downs on the language screen pick index 2, whose text 8 the restart expects to be
		// Weiter.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitForState(2, 2);
		Game.press(Game.SELECT);
		Game.skipStory();
		Game.openSteps();
		Game.playStep();
		// RDLL clears stage 0 in four moves, its par of 4.
		Game.play("RDLL");
		Game.waitForState(11, 101);
		Game.waitForPhase(3);
		Game.press(Game.LEFT_SOFT);
		Game.waitForPhase(0);
		Game.press(Game.LEFT_SOFT);
		Game.waitForState(2, 2);
		// Three rights and select choose the menu's fourth item; after the restart sound is off.
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.SELECT);
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		Game.canvas().keyPressed(Game.RIGHT_SOFT);
		Game.waitFor("the MIDlet to end", new Game.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		// The flags are static in this JVM, so clearing stage 0 here shows that the second run
		// reads it back from the saved record.
		PuzzleCanvas.stageFlags[0] = 0;

		Game.start("file");
		assertEquals(2, Game.intField("languageIndex"));
		Game.press(Game.SELECT);
		Game.waitForState(2, 2);
		assertEquals("Weiter", Game.text(8));
		assertEquals(Game.REACHED | Game.SOLVED | Game.PAR | 4, PuzzleCanvas.stageFlags[0]);
		assertEquals(100, Game.highScoreRecord().readInt());
		assertEquals(false, Game.flag("soundOn"));
		assertEquals(false, Game.flag("storyDue"));
		assertEquals(0, Game.intField("menuOption"));
	}
}

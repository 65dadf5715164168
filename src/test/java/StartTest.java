/*
 * Starts the game at the language screen and picks a language. It checks that the chosen index is
 * saved as an int in the "LANGUAGE" record and that texts switch to French. It checks that loading
 * reaches 82 with the first 81 images present, and that the menu keys wrap across the options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The language screen, loading and the main menu. */
public class StartTest {
	@Test
	public void languageIsSavedThenImagesLoadAndTheMenuCycles() throws Exception {
		Game.start();
		assertEquals("Italiano", ((String[]) Game.field("languageNames"))[4]);
		Game.press(Game.UP);
		assertEquals(4, Game.intField("languageIndex"));
		// From index 4, two DOWN presses end on 1, the value later read back from the record.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.waitForState(2, 2);
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(Game.record("LANGUAGE"))).readInt());
		assertEquals("Continuer", Game.text(8));
		assertEquals(82, Game.intField("loadProgress"));
		for (int i = 0; i < 81; ++i) {
			assertNotNull("image " + i, PuzzleCanvas.images[i]);
		}
		// Nothing is solved and the story is due, so Continue (0) is skipped both ways.
		assertEquals(1, Game.intField("menuOption"));
		Game.press(Game.LEFT);
		assertEquals(4, Game.intField("menuOption"));
		Game.press(Game.RIGHT);
		assertEquals(1, Game.intField("menuOption"));
		Game.press(Game.RIGHT);
		assertEquals(2, Game.intField("menuOption"));
	}
}

/*
 * Starts with stages 0 to 2 solved and chooses the menu's second item, which asks first, in state
 * 2/20. No keeps every flag; yes clears the progress, saves it at once and shows level 0's story,
 * whose last page leads to the map on level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game asks first when progress exists, then starts with level 0's story. */
public class NewGameTest {
	@Test
	public void noKeepsProgressYesClearsItAndTheStoryPages() throws Exception {
		Game.startWithProgress(Game.solved(new int[50], 0, 3), 1, false, 1, false, 0);
		// The menu opens on its first item; right moves to the one that starts over.
		assertEquals(0, Game.intField("menuOption"));
		Game.press(Game.RIGHT);
		Game.press(Game.SELECT);
		Game.waitForState(2, 20);
		// Down picks choice 1 of the question, which keeps the progress.
		Game.press(Game.DOWN);
		assertEquals(1, Game.intField("menuSel"));
		Game.press(Game.SELECT);
		Game.waitForState(2, 2);
		// Stage 0 still has its solved flags and four moves, the par that Game.solved wrote.
		assertEquals(Game.SOLVED | Game.PAR | 4, PuzzleCanvas.stageFlags[0]);
		Game.press(Game.SELECT);
		Game.waitForState(2, 20);
		// The question opens on choice 0 again, and choosing it clears the progress.
		assertEquals(0, Game.intField("menuSel"));
		Game.press(Game.SELECT);
		Game.waitForState(10, 40);
		// After clearing, stage 0 holds 0x1200 with no moves or par, and DC byte 0, its high byte,
		// is 0x12.
		assertEquals(0x1200, PuzzleCanvas.stageFlags[0]);
		assertEquals(0, Game.intField("solvedCount"));
		assertEquals(0x12, Game.record("DC")[0]);
		// The story is level 0's, 3 lines a page.
		final String[] lines = (String[]) Game.field("lines");
		assertEquals(Game.text(35).substring(0, 10), lines[0].substring(0, 10));
		assertEquals(0, Game.intField("textLine"));
		Game.press(Game.SELECT);
		assertEquals(3, Game.intField("textLine"));
		while (Game.intField("paintState") == 40) {
			Game.press(Game.SELECT);
		}
		Game.waitForState(10, 101);
		assertEquals(0, PuzzleCanvas.levelIndex);
	}
}

/*
 * Starts with stages 0 to 13 solved and 14 reached, then walks the level map and the step strip:
 * only reached levels can be entered, step 2 forks, the right soft key turns sound off, and
 * backing out twice reaches the menu with a high score of 1400 saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level map and the step strip. */
public class MapTest {
	@Test
	public void walkBetweenReachedLevelsAndStepsThenBackOutAndScore() throws Exception {
		final int[] flags = Game.solved(new int[50], 0, 14);
		flags[14] = Game.REACHED;
		Game.startWithProgress(flags, 3, false, 3, false, 0);
		Game.press(Game.SELECT);
		Game.waitForState(10, 101);
		assertEquals(3, PuzzleCanvas.levelIndex);
		// Level 4 is not reached: up from level 3 stays.
		Game.press(Game.UP);
		assertEquals(0, Game.intField("animPhase"));
		assertEquals(3, PuzzleCanvas.levelIndex);
		// Each walk waits until the marker stands on the named level, so the wait itself checks
		// levelIndex.
		Game.walk(Game.DOWN, 2);
		Game.walk(Game.UP, 3);
		Game.walk(Game.RIGHT, 2);

		Game.openSteps();
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(2, PuzzleCanvas.stepIndex);
		// Step 2 forks: up to step 3, down to step 4.
		Game.press(Game.UP);
		assertEquals(3, PuzzleCanvas.stepIndex);
		// Left from step 3 goes back to the fork, and down from there reaches step 4.
		Game.press(Game.LEFT);
		Game.press(Game.DOWN);
		assertEquals(4, PuzzleCanvas.stepIndex);
		// Choosing step 4 puts text 50 on the status line.
		Game.waitFor("the step's moves and target", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.text(50).equals(Game.field("statusText"));
			}
		});
		Game.press(Game.RIGHT_SOFT);
		assertEquals(false, Game.flag("soundOn"));
		Game.press(Game.LEFT_SOFT);
		Game.waitForPhase(0);
		Game.press(Game.LEFT_SOFT);
		Game.waitForState(2, 2);
		// The start wrote 0 as the score; backing out to the menu saved 1400.
		assertEquals(1400, Game.highScoreRecord().readInt());
	}
}

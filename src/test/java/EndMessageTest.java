/*
 * Starts with stages 0 to 48 solved and 49 reached, walks the map marker up to level 6, plays
 * stage 49 to the end and checks that one select then reaches the menu with the end message marked
 * shown.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last level's last step shows the end message, then the menu. */
public class EndMessageTest {
	@Test
	public void theLastStepShowsTheEndMessage() throws Exception {
		final int[] flags = Game.solved(new int[50], 0, 49);
		flags[49] = Game.REACHED;
		Game.startWithProgress(flags, 6, false, 6, true, 8);
		Game.press(Game.SELECT);
		Game.waitForState(10, 101);
		// One key a level: each walk waits until the marker stands on level 1, 2 and so on up to
		// 6.
		final int[] path = { Game.UP, Game.RIGHT, Game.UP, Game.UP, Game.RIGHT, Game.RIGHT };
		for (int level = 0; level < 6; ++level) {
			Game.walk(path[level], level + 1);
		}
		Game.openSteps();
		for (int i = 0; i < 4; ++i) {
			Game.press(Game.RIGHT);
		}
		Game.playStep();
		assertEquals(49, PuzzleCanvas.selectedStage);
		Game.play("UUDUDURLDUDUDUDURLDUDLLULDULDDDUDRRRLLURURRU");
		// The last move leads to state 10 with paint state 50; select from there goes to the menu,
		// 2/2.
		Game.waitForState(10, 50);
		Game.press(Game.SELECT);
		Game.waitForState(2, 2);
		assertEquals(true, Game.flag("endMessageShown"));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Seven bonuses lead from the results to the ending, then the map opens the last level. */
public class EndingTest {
	@Test
	public void theEndingPagesThenTheLastLevelIsOpen() throws Exception {
		ResultsTest.startAfterSixLevels(7);
		Game.waitForState(15, 70);
		Game.waitFor("the ending text", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.intField("subState") == 2;
			}
		});
		// The ending keeps syncFrame's pace: no more than a frame each 90 ms, give or take one.
		final long start = System.currentTimeMillis();
		final int ticks = Game.intField("tickCounter");
		Thread.sleep(1000);
		final int frames = Game.intField("tickCounter") - ticks;
		assertTrue(frames + " frames", frames <= (System.currentTimeMillis() - start) / 90 + 2);
		Game.press(Game.SELECT);
		assertEquals(3, Game.intField("textLine"));
		while (PuzzleCanvas.gameState == 15) {
			Game.press(Game.SELECT);
		}
		Game.waitForState(11, 101);
		assertEquals(6, Game.intField("solvedCount"));
		assertEquals(true, Game.flag("endTriggered"));
		Game.waitForPhase(3);
		Game.press(Game.LEFT_SOFT);
		Game.waitForPhase(0);
	}
}

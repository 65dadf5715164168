import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After the sixth level the results count par clears and bonuses, then the menu. */
public class ResultsTest {
	static final int[] BONUS_STAGES = { 11, 16, 19, 24, 28, 34, 39, 43 };

	/** Six levels solved within par, with the given number of bonus stars won. */
	static void startAfterSixLevels(final int bonuses) throws Exception {
		final int[] flags = Game.solved(new int[50], 0, 45);
		for (int i = 0; i < bonuses; ++i) {
			flags[BONUS_STAGES[i]] |= 0x400;
		}
		flags[0] = Game.SOLVED | 9;
		Game.startWithProgress(flags, 5, true, 6, false, bonuses);
		Game.press(Game.SELECT);
		Game.skipStory();
		Game.waitForState(10, 60);
		assertEquals(44, Game.intField("clearedCount"));
		assertEquals(bonuses, Game.intField("starBonus"));
		Game.waitFor("the results' wait", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.intField("tickCounter") > 20;
			}
		});
		Game.press(Game.SELECT);
	}

	@Test
	public void fewerThanSevenBonusesLeadToTheMenu() throws Exception {
		startAfterSixLevels(6);
		Game.waitForState(2, 2);
		assertEquals(false, Game.flag("endTriggered"));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages. */
public class HelpTest {
	@Test
	public void helpTurnsPagesAndGoesBack() throws Exception {
		Game.startInMenu();
		Game.press(Game.LEFT);
		Game.press(Game.SELECT);
		Game.waitForState(80, 80);
		// The checks count in linesPerPage, so they hold for any page height.
		final int page = Game.intField("linesPerPage");
		assertTrue(Game.intField("lineCount") > page);
		assertEquals(0, Game.intField("scrollLine"));
		Game.press(Game.UP);
		assertEquals(0, Game.intField("scrollLine"));
		Game.press(Game.DOWN);
		assertEquals(page, Game.intField("scrollLine"));
		for (int i = 0; i < 5; ++i) {
			Game.press(Game.DOWN);
		}
		// Six downs still leave the first shown line inside the text.
		assertTrue(Game.intField("scrollLine") < Game.intField("lineCount"));
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(0, Game.intField("scrollLine"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForState(2, 2);
	}
}

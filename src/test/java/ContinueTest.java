import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue shows the due story, then the map at the newest reached level. */
public class ContinueTest {
	@Test
	public void continueShowsTheStoryThenTheNewestLevel() throws Exception {
		Game.startWithProgress(Game.solved(new int[50], 0, 8), 2, true, 2, false, 0);
		Game.press(Game.SELECT);
		Game.waitForState(10, 40);
		assertEquals(Game.text(37).substring(0, 10), ((String[]) Game.field("lines"))[0].substring(0, 10));
		Game.skipStory();
		Game.waitForState(10, 101);
		assertEquals(2, PuzzleCanvas.levelIndex);
		assertEquals(false, Game.flag("storyDue"));
	}
}

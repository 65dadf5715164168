/*
 * Solves stage 2 with stages 0 and 1 already solved, then checks that the game shows the story for
 * text 36, counts one solved level, moves the map to level 1 and saves a cleared level in
 * HIGHSCORE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Clearing a level's last step opens the next level, its story first. */
public class LevelDoneTest {
	@Test
	public void theLastStepOpensTheNextLevel() throws Exception {
		final int[] flags = Game.solved(new int[50], 0, 2);
		flags[2] = Game.REACHED;
		Game.startWithProgress(flags, 0, false, 0, false, 0);
		Game.press(Game.SELECT);
		Game.openSteps();
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.playStep();
		assertEquals(2, PuzzleCanvas.selectedStage);
		Game.play("DDLLULRDR");
		Game.waitForState(10, 40);
		assertEquals(1, Game.intField("solvedCount"));
		// The story's first line on screen begins as text 36 does.
		assertEquals(Game.text(36).substring(0, 10), ((String[]) Game.field("lines"))[0].substring(0, 10));
		Game.skipStory();
		Game.waitForState(10, 101);
		assertEquals(1, PuzzleCanvas.levelIndex);
		// HIGHSCORE holds an int, then one boolean a level as startWithProgress writes them; the
		// first boolean is level 0's and must now be true.
		final DataInputStream saved = Game.highScoreRecord();
		saved.readInt();
		assertTrue(saved.readBoolean());
	}
}

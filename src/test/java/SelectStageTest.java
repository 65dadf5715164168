/*
 * Opens the stage grid from the menu's third item, shows that an unreached stage cannot be chosen,
 * then replays stage 3 and checks that finishing it changes neither its flag nor the DC record
 * before the grid comes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Select stage replays a reached stage and changes no saved progress. */
public class SelectStageTest {
	@Test
	public void aReplayChangesNoFlagAndComesBackToTheGrid() throws Exception {
		final int[] flags = Game.solved(new int[50], 0, 3);
		flags[3] = Game.REACHED;
		Game.startWithProgress(flags, 1, false, 1, false, 0);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.SELECT);
		Game.waitForState(2, 30);
		// Stage 4 is not reached: select does nothing there.
		for (int i = 0; i < 4; ++i) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.SELECT);
		assertEquals(2, PuzzleCanvas.gameState);
		// Left brings the cursor back to stage 3, and levelIndex follows it to level 1.
		Game.press(Game.LEFT);
		assertEquals(1, PuzzleCanvas.levelIndex);
		// The record is read before the replay, so the byte-for-byte check below covers all the
		// replay does.
		final byte[] saved = Game.record("DC");
		Game.press(Game.SELECT);
		Game.waitForState(5, 12);
		Game.waitToStand();
		assertEquals(3, PuzzleCanvas.selectedStage);
		Game.play("ULDURDD");
		// Seven moves end the replay in state 16/30, yet stage 3's flag stays just REACHED, with
		// no SOLVED added.
		Game.waitForState(16, 30);
		assertEquals(Game.REACHED, PuzzleCanvas.stageFlags[3]);
		assertArrayEquals(saved, Game.record("DC"));
		assertEquals(3, Game.intField("cursorX"));
		Game.press(Game.LEFT_SOFT);
		Game.waitForState(2, 2);
	}
}

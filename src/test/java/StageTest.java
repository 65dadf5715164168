import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A step started from the step strip is played to its clear. */
public class StageTest {
	@Test
	public void aClearKeepsTheMovesAndParMarkAndAWallCountsNoMove() throws Exception {
		Game.startInMenu();
		Game.press(Game.SELECT);
		Game.skipStory();
		Game.openSteps();
		Game.playStep();
		assertEquals(0, PuzzleCanvas.selectedStage);
		assertEquals(0, PuzzleCanvas.moveCount);
		Game.play("R");
		// Above the item is a wall: the move is refused and not counted.
		Game.play("U");
		Game.waitToStand();
		assertEquals(1, PuzzleCanvas.moveCount);
		assertEquals(64, PuzzleCanvas.player.x);
		assertEquals(32, PuzzleCanvas.player.y);
		Game.play("DLL");
		Game.waitForState(11, 101);
		assertEquals(Game.REACHED | Game.SOLVED | Game.PAR | 4, PuzzleCanvas.stageFlags[0]);
		final byte[] saved = Game.record("DC");
		assertEquals(PuzzleCanvas.stageFlags[0], (saved[0] & 0xFF) * 256 + (saved[1] & 0xFF));
		// Every stage's par is the move target the game scores against.
		final int[] targets = (int[]) Game.field("bestScores");
		for (int i = 0; i < 50; ++i) {
			PuzzleCanvas.board.loadLevel(i);
			assertEquals("stage " + i, targets[i], PuzzleCanvas.board.parMoves);
		}
	}
}

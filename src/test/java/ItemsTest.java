/*
 * Plays stage 1 to show that standing on the exit ends nothing while an item is left, and that
 * taking it and coming back solves the stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The exit clears the stage only once every item is taken. */
public class ItemsTest {
	@Test
	public void theExitWaitsForEveryItem() throws Exception {
		Game.startWithProgress(Game.solved(new int[50], 0, 1), 0, false, 0, false, 0);
		Game.press(Game.SELECT);
		Game.openSteps();
		Game.press(Game.RIGHT);
		Game.playStep();
		assertEquals(1, PuzzleCanvas.selectedStage);
		Game.play("ULL");
		Game.waitToStand();
		// With no step tryMove gives the cell underfoot: 0x40, the exit bit, yet the stage stays
		// in state 12.
		assertEquals(0x40, PuzzleCanvas.board.tryMove(PuzzleCanvas.player, 0, 0));
		assertEquals(12, PuzzleCanvas.gameState);
		Game.play("DU");
		Game.waitForState(11, 101);
		// ULLDU is five moves, stage 1's par of 5, so the flags gain PAR and the count 5.
		assertEquals(Game.REACHED | Game.SOLVED | Game.PAR | 5, PuzzleCanvas.stageFlags[1]);
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Meeting an enemy fails the stage and starts it again. */
public class EnemyTest {
	@Test
	public void meetingAnEnemyRestartsTheStage() throws Exception {
		Game.startWithProgress(Game.solved(new int[50], 0, 3), 1, false, 1, false, 0);
		Game.press(Game.SELECT);
		Game.openSteps();
		Game.playStep();
		assertEquals(3, PuzzleCanvas.selectedStage);
		assertEquals(1, PuzzleCanvas.board.enemyCount);
		// The enemy walks right onto the item beside the player just as the player steps on it.
		Game.play("L");
		Game.waitFor("the fail picture", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.intField("subState") == 5 && Game.intField("spriteIndex") == 71;
			}
		});
		assertEquals(PuzzleCanvas.player.x, PuzzleCanvas.enemies[0].x);
		Game.waitToStand();
		assertEquals(0, PuzzleCanvas.moveCount);
		assertEquals(64, PuzzleCanvas.player.x);
		assertEquals(0, PuzzleCanvas.enemies[0].x);
		assertEquals(Game.REACHED, PuzzleCanvas.stageFlags[3]);
		// With each move the enemy walks on; at the board's edge it turns back.
		Game.play("URLL");
		Game.waitToStand();
		assertEquals(4, PuzzleCanvas.moveCount);
		assertEquals(64, PuzzleCanvas.enemies[0].x);
		assertEquals(3, PuzzleCanvas.enemies[0].direction);
	}
}

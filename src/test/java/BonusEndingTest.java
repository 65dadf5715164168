import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The eighth bonus star starts the ending straight from the stage. */
public class BonusEndingTest {
	@Test
	public void theEighthBonusStartsTheEnding() throws Exception {
		Game.startWithProgress(Game.solved(new int[50], 0, 19), 3, false, 3, false, 7);
		Game.press(Game.SELECT);
		Game.openSteps();
		// Level 3: right to step 1, right past its fork to step 3, right to step 4, up to step 5.
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.UP);
		Game.playStep();
		assertEquals(19, PuzzleCanvas.selectedStage);
		Game.play("LUURLDDLRRRR");
		Game.waitForState(11, 70);
		assertEquals(0x400, PuzzleCanvas.stageFlags[19] & 0x400);
		assertEquals(8, Game.intField("starTotal"));
	}
}

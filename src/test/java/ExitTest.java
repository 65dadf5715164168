/*
 * Checks that the right soft key on the menu ends the MIDlet and that a flag set just before it is
 * in the saved DC record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The right soft key on the menu saves and exits. */
public class ExitTest {
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		Game.startInMenu();
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		PuzzleCanvas.stageFlags[7] = Game.REACHED;
		Game.canvas().keyPressed(Game.RIGHT_SOFT);
		Game.waitFor("the MIDlet to end", new Game.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		// Stage 7's flag fills DC bytes 14 and 15, high byte first, so byte 14 holds REACHED >> 8,
		// 0x18.
		assertEquals(Game.REACHED >> 8, Game.record("DC")[14]);
	}
}

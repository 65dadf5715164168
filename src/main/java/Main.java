import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the one PuzzleCanvas and starts its thread, which runs the whole game.
 */
public final class Main extends MIDlet {
	private PuzzleCanvas canvas;

	protected void startApp() {
		if (this.canvas != null) {
			return;
		}
		// A plain screen goes first: the host calls showNotify before it makes a displayable
		// current, and the canvas's showNotify repaints, which needs a current displayable.
		Display.getDisplay(this).setCurrent(new Form(""));
		this.canvas = new PuzzleCanvas(this);
		Display.getDisplay(this).setCurrent(this.canvas);
		new Thread(this.canvas).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}

	public void exitGame() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode inside this JVM, drives the
 * canvas with the key codes PuzzleCanvas reads, and reads and writes the record stores in the
 * layout saveProgress and saveHighScore use.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** Stage flags: reached (0x1800) and solved (0x200) within par (0x100), plus the moves. */
	static final int REACHED = 0x1800, SOLVED = 0x1A00, PAR = 0x100;

	static final int[] PARS = { 4, 5, 9, 7, 9, 8, 11, 13, 9, 19, 15, 24, 17, 16, 17, 21, 21, 22, 18, 12, 28, 13, 29,
			21, 30, 16, 30, 18, 38, 31, 22, 34, 21, 28, 26, 32, 38, 17, 20, 28, 30, 40, 45, 30, 37, 22, 21, 35, 20, 44 };

	private static PuzzleCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet and waits on the language screen. */
	static PuzzleCanvas start() throws Exception {
		return start("memory");
	}

	/** Starts the MIDlet with record stores in memory or in files, and waits on the language screen. */
	static PuzzleCanvas start(final String recordStores) throws Exception {
		final Object previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", recordStores, "--appclassloader", "system", "--resizableDevice", "320",
				"240", "Main" });
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != previous
						&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof PuzzleCanvas;
			}
		});
		Game.canvas = (PuzzleCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		waitFor("the language screen", new Condition() {
			public boolean holds() throws Exception {
				return intField("paintState") == -2;
			}
		});
		return canvas();
	}

	/** Starts the MIDlet, picks English and waits for the menu. */
	static PuzzleCanvas startInMenu() throws Exception {
		start();
		press(SELECT);
		waitForState(2, 2);
		return canvas();
	}

	/**
	 * Starts with saved progress: stage flags, solved levels and whether their story is due, in
	 * DC; the cleared levels, ending and bonus total in HIGHSCORE. Then picks English.
	 */
	static PuzzleCanvas startWithProgress(final int[] flags, final int solvedCount, final boolean storyDue,
			final int clearedLevels, final boolean endTriggered, final int starTotal) throws Exception {
		start();
		final byte[] dc = new byte[200];
		for (int i = 0; i < 50; ++i) {
			dc[i * 2] = (byte) (flags[i] / 256);
			dc[i * 2 + 1] = (byte) (flags[i] % 256);
		}
		dc[111] = (byte) solvedCount;
		dc[112] = (byte) (storyDue ? 0 : 1);
		write("DC", dc);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		for (int i = 0; i < 7; ++i) {
			out.writeBoolean(i < clearedLevels);
		}
		out.writeBoolean(false);
		out.writeBoolean(endTriggered);
		out.writeInt(starTotal);
		write("HIGHSCORE", bytes.toByteArray());
		press(SELECT);
		waitForState(2, 2);
		return canvas();
	}

	/** Flags for stages from..to-1 solved within par. */
	static int[] solved(final int[] flags, final int from, final int to) {
		for (int i = from; i < to; ++i) {
			flags[i] = SOLVED | PAR | PARS[i];
		}
		return flags;
	}

	static PuzzleCanvas canvas() {
		return Game.canvas;
	}

	/** Presses a key and waits until the game loop has taken it and a few frames have passed. */
	static void press(final int key) throws Exception {
		final PuzzleCanvas canvas = canvas();
		canvas.keyPressed(key);
		waitFor("key " + key + " taken", new Condition() {
			public boolean holds() throws Exception {
				return intField("lastKey") == 0;
			}
		});
		Thread.sleep(300);
	}

	/** Plays moves (U, D, L, R) on the stage, each once the player stands still. */
	static void play(final String moves) throws Exception {
		for (int i = 0; i < moves.length(); ++i) {
			waitFor("the player to stand", new Condition() {
				public boolean holds() throws Exception {
					final int subState = intField("subState");
					return subState == 1 || subState == 2 || subState >= 5;
				}
			});
			press(new int[] { UP, DOWN, LEFT, RIGHT }["UDLR".indexOf(moves.charAt(i))]);
		}
	}

	/** Waits until the player stands still on the stage, ready for a move. */
	static void waitToStand() throws Exception {
		waitFor("the player to stand", new Condition() {
			public boolean holds() throws Exception {
				return intField("subState") == 2;
			}
		});
	}

	/** Turns the story's pages until it is over. */
	static void skipStory() throws Exception {
		Game.waitForState(10, 40);
		while (intField("paintState") == 40) {
			press(SELECT);
		}
	}

	/** From the map, zooms in on the level's steps and waits until they can be walked. */
	static void openSteps() throws Exception {
		Game.waitForState(10, 101);
		press(SELECT);
		waitForPhase(3);
	}

	/** On the map, walks with a key and waits for the marker to stand on the level. */
	static void walk(final int key, final int level) throws Exception {
		press(key);
		waitFor("level " + level, new Condition() {
			public boolean holds() throws Exception {
				return intField("animPhase") == 0 && PuzzleCanvas.levelIndex == level;
			}
		});
	}

	/** Waits for a phase of the level screen: 0 the map, 3 the step strip. */
	static void waitForPhase(final int animPhase) throws Exception {
		waitFor("phase " + animPhase, new Condition() {
			public boolean holds() throws Exception {
				return intField("animPhase") == animPhase;
			}
		});
	}

	/** From the step strip, plays the chosen step and waits for the player to stand on the start. */
	static void playStep() throws Exception {
		press(SELECT);
		waitForState(12, 12);
		waitToStand();
	}

	static void waitFor(final String what, final Condition condition) throws Exception {
		final long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitForState(final int gameState, final int paintState) throws Exception {
		waitFor("state " + gameState + "/" + paintState, new Condition() {
			public boolean holds() throws Exception {
				return PuzzleCanvas.gameState == gameState && intField("paintState") == paintState;
			}
		});
	}

	static Object field(final String name) throws Exception {
		final Field field = PuzzleCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas());
	}

	static int intField(final String name) throws Exception {
		return ((Integer) field(name)).intValue();
	}

	static boolean flag(final String name) throws Exception {
		return ((Boolean) field(name)).booleanValue();
	}

	static String text(final int index) throws Exception {
		return ((String[]) field("texts"))[index];
	}

	static byte[] record(final String store) throws Exception {
		final RecordStore recordStore = RecordStore.openRecordStore(store, false);
		try {
			return recordStore.getRecord(1);
		} finally {
			recordStore.closeRecordStore();
		}
	}

	static DataInputStream highScoreRecord() throws Exception {
		return new DataInputStream(new ByteArrayInputStream(record("HIGHSCORE")));
	}

	static void write(final String store, final byte[] data) throws Exception {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (Exception ex) {
			// none yet
		}
		final RecordStore recordStore = RecordStore.openRecordStore(store, true);
		recordStore.addRecord(data, 0, data.length);
		recordStore.closeRecordStore();
	}
}

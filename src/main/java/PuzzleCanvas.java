/*
 * Runs a grid puzzle game on one full-screen canvas. run drives a state machine on gameState, and
 * most handlers spin their own frame loops: each frame takes one key through takeKey, updates
 * fields, and repaints through paint, which draws by paintState. Progress sits mostly in static
 * fields, chiefly the 50 stageFlags words. saveProgress writes them with counters to the DC record
 * store and, through saveHighScore, to HIGHSCORE, and initGame reads both back in the same order.
 * Images come from one packed resource cut by an offset table, text from a UTF resource paged per
 * language, and music from MIDI resources through one Player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Overrides paint, so every repaint redraws the whole screen from the fields below; run is the
 * single loop that changes them while keyPressed and paint arrive from the platform.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {
	/**
	 * Time of the last waitFrame return. waitFrame sleeps until 83 ms have passed since it. run,
	 * runLevel and playStage reset it before their loops so the first wait does not count earlier
	 * idle time.
	 */
	private static long lastFrameTime;
	private static Image logoImage;
	private static Font font;
	/**
	 * Set once in the static block from the font height; every text row, title box and panel
	 * position is offset by multiples of it.
	 */
	private static final int lineHeight;
	/**
	 * Total raised only by updateScore and restored by loadHighScore; kept in the HIGHSCORE record
	 * and shown on the title screen unless it is -1.
	 */
	private static int highScore;
	/**
	 * Holds the five language names while the language screen is up, then the 51 strings of the
	 * chosen language; paint, the soft-key labels and the wrapText calls all index into it by
	 * fixed positions.
	 */
	private static String[] texts;
	private static Graphics graphics;
	/**
	 * Time of the last syncFrame return. syncFrame sleeps until 90 ms past it, unless it is called
	 * with false, which zeroes it first.
	 */
	private static long lastTickTime;
	public static Image[] images;
	private static int inputHold;
	/**
	 * Any nonzero value makes the next syncFrame clear inputHold and reset this to 0.
	 */
	public static int pendingReset;
	/**
	 * The single player piece. Its x and y are pixel offsets from the board origin in 32-pixel
	 * cells, which playStage compares against the board edges and the enemies.
	 */
	public static Piece player;
	/**
	 * 49 slots; only the first board.enemyCount are updated and drawn, so the loaded board decides
	 * how many are live.
	 */
	public static Piece[] enemies;
	public static Board board;
	public static int levelIndex;
	/**
	 * Step inside the current level; levelStart[levelIndex] + stepIndex gives the global stage
	 * index into stageFlags, cellTypes and bestScores.
	 */
	public static int stepIndex;
	/**
	 * Global stage index 0 to 49 that playStage loads and records; on the Select stage grid it
	 * equals cursorY*10 + cursorX.
	 */
	public static int selectedStage;
	/**
	 * One word per stage. The low byte is the best move count, with 0 meaning never cleared. 0x100
	 * marks par reached, 0x200 a recorded clear and 0x400 an awarded bonus. 0x800 and 0x1000 are
	 * set when campaign play starts the stage. The save keeps 16 bits of each.
	 */
	public static int[] stageFlags;
	/**
	 * Campaign play time in milliseconds, added only while a state-12 stage runs; saved as whole
	 * seconds in two bytes, which is why playStage caps it.
	 */
	public static int playTime;
	/**
	 * Losses in campaign play, capped at 255 so it fits its one saved byte.
	 */
	public static int failCount;
	/**
	 * Six counters saved as single bytes at 104 to 109. initGame forces the first to 1 after
	 * loading, and runResults sets stageCounts[bonusIndex], with bonusIndex 0 there.
	 */
	public static int[] stageCounts;
	public static int rankIndex;
	/**
	 * System.currentTimeMillis() cast to int at the previous campaign frame; playStage adds the
	 * difference to playTime.
	 */
	public static int lastTimeSec;
	/**
	 * Moves in the current attempt, capped at 99; compared with the stage's low byte and with
	 * board.parMoves when the stage is cleared.
	 */
	public static int moveCount;
	/**
	 * The value run switches on; a handler leaves its loop by changing it, and run dispatches the
	 * new state on its next pass.
	 */
	public static int gameState;
	/**
	 * Image index of the centred overlay that paint draws over the board while frameCount runs
	 * from 1 to frameLimit: 70 in sub-state 8, 71 in sub-state 5, and 72 or 73 in sub-state 6.
	 */
	private int spriteIndex;
	private int frameLimit;
	/**
	 * Counts overlay frames. playStage increments it, and paint resets it to 0 once it passes
	 * frameLimit or is not positive, which readies it for the next overlay.
	 */
	private int frameCount;
	/**
	 * Offset added to 20 to pick the player image: 0, 2, 4 or 6 for up, down, left or right, plus
	 * the walk toggle; 8 when caught and 10 when cleared.
	 */
	public int spriteFrame;
	/**
	 * 82 entries: 81 start positions read from the img resource plus a fixed end at 125077, so
	 * image n spans imageOffsets[n] to imageOffsets[n+1].
	 */
	private int[] imageOffsets;
	/**
	 * Title-screen entry between the arrows, 0 to 4, or 0 to 5 when linkEnabled; paint picks the
	 * text for it.
	 */
	private int menuOption;
	/**
	 * Levels reached on the map. It caps how far map moves may go, how many level markers and path
	 * dots are drawn, and which story text shows, with 6 selecting the closing story.
	 */
	private int solvedCount;
	private int textLine;

	private int textOffset;
	private int textY;
	/**
	 * Serves two screens. On the Select stage grid it is the column, with cursorY the row. On the
	 * level screen it is the step cursor position in half-scale units, which phase 4 slides toward
	 * the target step.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Row chosen in the confirm dialog; 0, the texts[17] line, means yes.
	 */
	private int menuSel;
	/**
	 * Horizontal scroll of the step strip in half-scale units. Phase 4 moves it by 8 to keep the
	 * target step between 40 and 80 units from its left edge.
	 */
	public int scrollOffset;
	/**
	 * Runs from 0 to 82 during loadImages and is drawn against 82 by drawLoading.
	 */
	private int loadProgress;
	/**
	 * Chooses the paint branch. It is kept apart from gameState so a loop such as askConfirm (20)
	 * or runStory (40) can show its own screen without leaving its state.
	 */
	private int paintState;
	/**
	 * Last valid song id passed to playBgm, replayed when sound is turned back on; -1 before any
	 * song.
	 */
	private int lastSound;
	/**
	 * Seven flags. runStory counts the first six into solvedCount, and all seven are kept in the
	 * HIGHSCORE record.
	 */
	private boolean[] levelCleared;
	/**
	 * Grid position remembered when a replay starts, so returning to the grid afterwards through
	 * state 16 starts there; runMenu resets both to 0 before opening the grid itself.
	 */
	private int selX;
	private int selY;
	/**
	 * Scratch counter shared by runLevel and paint. In map phase 6, runLevel leaves the current
	 * path point in it, and paint uses it to place the moving frame.
	 */
	public int loopIndex;
	/**
	 * Bonuses awarded since the level screen last looked. runLevel turns a nonzero count into a
	 * one-frame pass through phases 10 and 11 when it next reaches phase 3, then zeroes it.
	 */
	public int bonusCount;
	public int bonusIndex;
	/**
	 * Count of bonusStages whose 0x400 bit is set, computed by runResults; 7 or more picks the
	 * ending and images[68].
	 */
	public int starBonus;
	/**
	 * Stages 0 to 44 carrying bit 0x100, computed by runResults.
	 */
	public int clearedCount;
	/**
	 * Level-screen phase: 0 map idle, 1 panel opening, 2 one-frame step layout, 3 choosing a step,
	 * 4 sliding to a step, 5 panel closing, 6 moving along the map path, and 10 and 11 a one-frame
	 * pass after a bonus.
	 */
	public int animPhase;
	/**
	 * Sub-state of whichever loop runs. In playStage: 0 load, 9 short wait, 7 and 8 opening
	 * overlay, 1 and 2 await a move, 3 animate, 4 landing checks, 5 caught, 6 cleared. runResults
	 * and runEnding use their own small ranges.
	 */
	public int subState;
	/**
	 * In map phase 0 it is the pressed direction, 0 up to 3 right, used as the column in
	 * moveDelta. In phases 3 and 4 it is the step the cursor left from, used by phase 4's fork
	 * tests.
	 */
	public int moveDir;
	/**
	 * Request from the step panel; 1 asks to start the step, while 0 and -1 mean nothing is
	 * pending.
	 */
	public int pendingAction;
	/**
	 * Bottom-bar text, chosen by paint on each level-screen frame.
	 */
	public String statusText;
	/**
	 * Set once runResults has run; from then on runStory stops recounting solvedCount. Saved in
	 * HIGHSCORE.
	 */
	private boolean bonusEarned;
	/**
	 * Set when the closing text of runEnding ends. It stops runStory's recount, makes runEnding
	 * return at once, and keeps the star-total check from starting the ending twice.
	 */
	private boolean endTriggered;
	/**
	 * Set after the first showing of showEndMessage; a new game clears it.
	 */
	private boolean endMessageShown;
	/**
	 * run keeps looping while this is true; state -10 clears it.
	 */
	private boolean runActive;
	/**
	 * The one MIDI player; playSong closes any earlier one before making a new one, so at most one
	 * song is open.
	 */
	private Player bgmPlayer;
	/**
	 * Song resources by id 0 to 7; playBgm loops ids 0 to 2 without end and plays the others once.
	 */
	private String[] songFiles;
	public int secretCode;
	/**
	 * Scratch value with several meanings: a vertical offset in phases 1 and 5, a step counter
	 * while phase 2 lays out steps, the target path point in phase 6, and a step's x in paint.
	 */
	public int drawOffset;
	private boolean stepChosen;
	/**
	 * Up to 14 steps as triples [kind, x, y] in half-scale units. Kind 0 means not yet reachable;
	 * any other kind makes paint draw images[13 + kind] there.
	 */
	public int[] spriteData;
	/**
	 * Frames since the current phase or sub-state began; each loop resets it when it changes
	 * phase.
	 */
	public int tickCounter;
	/**
	 * Vertical positions for the first 24 ending frames, indexed by tickCounter - 1.
	 */
	private int[] jumpHeights;
	/**
	 * run sets it to 0 on each state-900 frame, and paint calls openLink while it is 0 and then
	 * sets it to 1.
	 */
	public int endingState;
	/**
	 * Line count of the about text; lineCount is that of the help text, linesPerPage how many fit
	 * under the title box, and scrollLine the first line shown.
	 */
	public int creditLineCount;
	public int lineCount;
	public int linesPerPage;
	public int scrollLine;
	/**
	 * Music plays only while this is set. It is saved inverted in byte 110, so a zero byte means
	 * on, and showNotify clears it.
	 */
	private boolean soundOn;
	/**
	 * Total from updateScore, shown after texts[43] on the clear overlay.
	 */
	private int score;
	public String[] helpLines;
	public String[] aboutLines;
	/**
	 * First global stage of each of the 7 levels, with 50 as the end. Level k has levelStart[k+1]
	 * - levelStart[k] steps; level 4, for example, has 31 - 21 = 10, so its last step is 9.
	 */
	public int[] levelStart;
	/**
	 * x, y of each level marker in half-scale map units; drawMapScreen draws them at (40 + 2x,
	 * 2y), so level 0 lands at (106, 146).
	 */
	public int[] levelPositions;
	public int[] levelFirstPoint;
	/**
	 * x, y pairs of the dots between level markers, in the same half-scale units; phase 6 walks
	 * them by index.
	 */
	public int[] pathPoints;
	/**
	 * Layout type per global stage, read for the step strip. The step after a type 2 is drawn high
	 * (y 65) and the one after that low (y 82) at the same x, since a type-3 step does not advance
	 * x. Type 4 adds 8 more to x, and type 5 ends a level.
	 */
	public int[] cellTypes;
	/**
	 * Four entries per level (up, down, left, right), each the change in levelIndex for that map
	 * move; 0 means no move.
	 */
	public int[] moveDelta;
	public int[] bonusStages;
	/**
	 * Target move count per stage. updateScore scores against it, and the level screen shows it,
	 * lowering an entry when the recorded count is smaller.
	 */
	public int[] bestScores;
	/**
	 * Whether the story text for the current solvedCount should be shown. It is saved inverted in
	 * byte 112, so a zero byte means due.
	 */
	private boolean storyDue = true;
	/**
	 * Lines from the last wrapText call made by paint. runStory and runEnding read its length to
	 * find the last page, which works because both repaint before checking it.
	 */
	private String[] lines;
	private boolean moving = true;
	/**
	 * Bonuses awarded over play; playStage starts the ending when it reaches 8. Saved in
	 * HIGHSCORE.
	 */
	private int starTotal;

    /**
     * updateScore raises highScore only while this is set.
     */
    private boolean recordEnabled = true;
    
    
    /**
     * Bytes of the img resource from imageOffsets[0] up to 125077; buildImage cuts each image from
     * it.
     */
    private byte[] imageData;
    private boolean isPaused = false;
    
	private Main midlet;
	/**
	 * Left and right labels drawn in the bottom bar; null hides a label.
	 */
	private String[] softKeyLabels = { " ", " " };

	/**
	 * Last key from keyPressed. takeKey hands it out once and clears it, so each loop frame sees
	 * at most one press, and a later press in the same frame replaces an earlier one.
	 */
	private int lastKey = 0;
	/**
	 * Selected language 0 to 4, stored in the LANGUAGE record store.
	 */
	private int languageIndex = 0;
	private String[] languageNames = null;

	/**
	 * Key taken for the current frame, stored statically so updateHelp and other code run in the
	 * same pass can read it.
	 */
	private static int keyCode;
	{
		// Instance initializer: runs before the constructor body, so these tables are ready before
		// run starts.
		songFiles = new String[] { "/bgm_map.mid", "/bgm_1.mid", "/bgm_2.mid", "/nice.mid", "/start.mid",
				"/fantastic.mid", "/hit.mid", "/dead.mid", };
		jumpHeights = new int[] { -56, -48, -40, -32, -24, -16, -8, 0, 8, 16, 24, 16, 12, 10, 10, 12, 16, 24, 20, 19,
				20, 24, 22, 24 };
		lastSound = -1;
		score = 0;
		textLine = 0;
		menuSel = 0;
		menuOption = 0;
		levelStart = new int[] { 0, 3, 8, 14, 21, 31, 45, 50 };
		levelPositions = new int[] { 33, 73, 48, 49, 78, 50, 65, 40, 60, 22, 93, 26, 112, 23 };
		// Index into pathPoints of each level's first path point. drawMapScreen draws the points
		// before levelFirstPoint[solvedCount].
		levelFirstPoint = new int[] { 0, 9, 17, 20, 22, 29, 32 };
		pathPoints = new int[] { 28, 71, 22, 69, 18, 64, 19, 58, 22, 54, 28, 51, 33, 50, 39, 50, 44, 51, 57, 53, 61, 57,
				63, 61, 68, 65, 73, 67, 78, 67, 81, 63, 82, 58, 81, 46, 79, 42, 74, 42, 66, 36, 63, 31, 70, 26, 74, 28,
				78, 32, 81, 36, 87, 38, 93, 37, 96, 34, 102, 29, 106, 31, 112, 32 };
		// The eight stages that can award a bonus. runResults counts bit 0x400 on these.
		bonusStages = new int[] { 11, 16, 19, 24, 28, 34, 39, 43 };
		bonusIndex = 0;
		starBonus = 0;
		clearedCount = 0;
		// 50 entries, one per global stage.
		bestScores = new int[] { 4, 5, 9, 7, 9, 8, 11, 13, 9, 19, 15, 24, 17, 16, 17, 21, 21, 22, 18, 12, 28, 13, 29, 21, 30, 16, 30, 18, 38,
				31, 22, 34, 21, 28, 26, 32, 38, 17, 20, 28, 30, 40, 45, 30, 37, 22, 21, 35, 20, 44 };
		previousStage = 0;
		animPhase = 0;
		subState = 0;
		moveDir = 0;
		pendingAction = 0;
		statusText = "";
		// 50 entries, one per global stage.
		cellTypes = new int[] { 0, 1, 5, 0, 1, 1, 1, 5, 0, 1, 2, 3, 4, 5, 0, 2, 3, 4, 2, 3, 5, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0, 1, 2, 3,
				4, 1, 1, 2, 3, 4, 1, 2, 3, 5, 0, 1, 1, 1, 5 };
		// 28 entries: 7 levels times 4 directions.
		moveDelta = new int[] { 1, 0, 1, 0, 0, -1, -1, 1, 1, -1, -1, 0, 1, -1, 0, -1, 0, -1, 0, 1, 0, -1, -1, 1, 0, -1, -1, 0 };
        // Room for 14 steps, the most in any level: level 5 has 45 - 31 = 14.
        spriteData = new int[42];
		// Set to 1 when menu option 5 is picked; updateHelp clears it when -7 leaves.
		secretCode = 0;
		linkOpened = false;
		stepChosen = false;
		endingState = 0;
		firstLink = true;
	}

	public boolean linkOpened;
	public boolean firstLink;
    
	
	static {
		// lineHeight follows from this font, and all text layout uses it.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		lineHeight = PuzzleCanvas.font.getHeight();
		// Starts the syncFrame clock at class load.
		lastTickTime = System.currentTimeMillis();
		PuzzleCanvas.player = new Piece();
		PuzzleCanvas.enemies = new Piece[49];
		stageFlags = new int[50];
		stageCounts = new int[6];
	}

	public PuzzleCanvas(final Main midlet) {
		// false keeps key events flowing to keyPressed; with true, GameCanvas would suppress the
		// game-action key events.
		super(false);
		levelCleared = new boolean[7];
		bonusEarned = false;
		endTriggered = false;
		endMessageShown = false;
		runActive = true;
		this.midlet = midlet;
		// Full screen, so paint covers the whole 320x240 area, including the 20-pixel soft-key
		// bar.
		this.setFullScreenMode(true);
		// Graphics from getGraphics draw into the GameCanvas off-screen buffer; the white fill
		// covers the 320x220 area above the soft-key bar.
		PuzzleCanvas.graphics = this.getGraphics();
		PuzzleCanvas.graphics.setFont(PuzzleCanvas.font);
		PuzzleCanvas.graphics.setColor(255, 255, 255);
		PuzzleCanvas.graphics.fillRect(0, 0, 320, 220);

		PuzzleCanvas.pendingReset = 0;
	}

	/**
	 * Replaces the current song. It closes any old player, then realizes the new one so its
	 * VolumeControl exists, sets the level, and prefetches so startLoop can start it at once. Any
	 * failure is swallowed, and the game runs on without that song.
	 */
	private void playSong(final String songName) {
		if (this.bgmPlayer != null) {
			this.releaseSound();
		}
		try {
			this.bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(songName), "audio/midi");
			this.bgmPlayer.realize();
			this.setVolume(65);
			this.bgmPlayer.prefetch();
			this.bgmPlayer.getControl("MIDIControl");
		} catch (Exception ex) {
		}
	}

	/**
	 * startLoop starts the player only in this state, so a player whose prefetch failed stays
	 * silent.
	 */
	private boolean isPrefetched() {
		return this.bgmPlayer.getState() == Player.PREFETCHED;
	}

	/**
	 * A loopCount of -1 repeats without end; 1 plays once.
	 */
	private void startLoop(final int loopCount) {
		if (this.bgmPlayer == null) {
			return;
		}
		try {
			this.bgmPlayer.setLoopCount(loopCount);
			if (this.isPrefetched()) {
				this.bgmPlayer.start();
			}
		} catch (Exception ex) {
		}

	}

	private void stopSound() {
		if (this.bgmPlayer == null) {
			return;
		}
		// stop is only issued on a started player.
		if (this.bgmPlayer.getState() == Player.STARTED) {
			try {
				this.bgmPlayer.stop();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Stops the player, waits until it has left STARTED, then closes it and drops the reference so
	 * playSong can open a new one.
	 */
	private void releaseSound() {
		try {
			if (this.bgmPlayer != null) {
				this.stopSound();
				// Spins without sleeping until getState no longer reports STARTED.
				while (this.bgmPlayer.getState() == Player.STARTED) {
				}
				this.bgmPlayer.close();
				this.bgmPlayer = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The level runs 0 to 100; with no player this throws, and the try blocks of the callers
	 * absorb it.
	 */
	private void setVolume(final int level) {
		((VolumeControl) this.bgmPlayer.getControl("VolumeControl")).setLevel(level);
	}

	/**
	 * -1 stops music without picking a song. lastSound keeps the last valid id so unmuting can
	 * restart it. Music only plays while soundOn is set.
	 */
	private void playBgm(final int songId) {
		// Ids outside 0 to 7 are not remembered, so lastSound keeps the previous song.
		if (songId > -1 && songId < 8) {
			this.lastSound = songId;
		}
		if (this.soundOn) {
			try {
				for (int i = 0; i < 8; ++i) {
					this.stopSound();
				}
				// With sound off the id is still remembered above, so turning sound on later plays
				// it.
				if (songId > -1) {
					this.playSong(this.songFiles[songId]);
					// Ids 0 to 2 loop without end; the rest play once.
					if (songId == 0 || songId == 1 || songId == 2) {
						this.startLoop(-1);
					} else {
						this.startLoop(1);
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reports progress after the table and after each image, repainting each time so the loading
	 * bar moves: 1 after the table, then 2 to 82.
	 */
	private void loadImages() throws Exception {
		this.loadProgress = 0;
		this.repaint();
		this.serviceRepaints();
		this.imageOffsets = new int[82];
		this.loadImageData(this.imageOffsets, 81);
		++this.loadProgress;
		this.repaint();
		this.serviceRepaints();
		PuzzleCanvas.images = new Image[81];
		for (int i = 0; i < 81; ++i) {
			PuzzleCanvas.images[i] = this.buildImage(i);
			++this.loadProgress;
			this.repaint();
			this.serviceRepaints();
		}
	}

	/**
	 * Reads 81 ints as start positions, then the bytes from offsets[0] up to the fixed end 125077
	 * into imageData, so position p maps to imageData[p - offsets[0]]. A failed read is swallowed
	 * and leaves the rest unread.
	 */
	private void loadImageData(final int[] offsets, final int count) throws Exception {
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("img"));
			for (int i = 0; i < count; ++i) {
				offsets[i] = dataInputStream.readInt();
			}
			// Fixed end after the last image, so image 80 gets a length too.
			offsets[81] = 125077;
			final int n = 125077 - offsets[0];
			this.imageData = new byte[n];
			for (int j = 0; j < n; ++j) {
				this.imageData[j] = dataInputStream.readByte();
			}
		} catch (Exception ex) {

		}
		// Closed outside the first try so the stream is closed even after a failed read; a null
		// stream throws here and is ignored.
		try {
			dataInputStream.close();
		} catch (Exception ex2) {

		}
	}

	/**
	 * Cuts image n from imageData, starting at offsets[n] - offsets[0] with length offsets[n+1] -
	 * offsets[n]. For offsets 500, 900 and 1300, image 1 starts at byte 400 and is 400 bytes long.
	 * A bad slice gives a null entry, and System.gc is requested after every image.
	 */
	private Image buildImage(final int n) {
		Image image = null;
		try {
			image = Image.createImage(this.imageData, this.imageOffsets[n] - this.imageOffsets[0],
					this.imageOffsets[n + 1] - this.imageOffsets[n]);
			return image;
		} catch (Exception ex) {
			return null;
		} finally {
			System.gc();
		}
	}

	/**
	 * The finally runs after the return value is taken, so the caller gets the key and lastKey is
	 * left at 0.
	 */
	private int takeKey() {
		try {
			return this.lastKey;
		} finally {
			this.lastKey = 0;
		}
	}

	/**
	 * Runs on the event thread; only the latest code is kept until the run thread takes it.
	 */
	public final void keyPressed(final int keyCode) {
		this.lastKey = keyCode;
	}

	/**
	 * A null text hides that label, since paint checks for null.
	 */
	private void setSoftKey(final int n, final String text) {
		this.softKeyLabels[n] = text;
	}

	/**
	 * Rebuilds game state from the saved DC record; it must read the fields in the order
	 * saveProgress writes them.
	 */
	private void initGame() {
		PuzzleCanvas.board = new Board(320, 220);
		levelIndex = 0;
		stepIndex = 0;
		selectedStage = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.scrollOffset = 0;
		// 200 bytes, the size saveProgress writes; only the first 113 are used.
		final byte[] buffer = new byte[200];
		loadData(buffer, 200);
		int i;
		for (i = 0; i < 50; ++i) {
			// With no saved record, the buffer stays all zero. That leaves every stage flag and
			// counter at 0 and, through the inverted bytes below, sets soundOn and storyDue.
			stageFlags[i] = (buffer[i * 2 + 0] & 0xFF) * 256 + (buffer[i * 2 + 1] & 0xFF);
		}
		// n is 100 here, because the flags fill bytes 0 to 99.
		int n = i * 2;
		// Saved as seconds and restored to milliseconds: bytes 1 and 44 give 300 s, so 300000 ms.
		PuzzleCanvas.playTime = ((buffer[n + 0] & 0xFF) * 256 + (buffer[n + 1] & 0xFF)) * 1000;
		PuzzleCanvas.failCount = buffer[n + 2] & 0xFF;
		PuzzleCanvas.rankIndex = buffer[n + 3] & 0xFF;
		int j;
		// j leaves the loop at 10, so the bytes after the counters are 110, 111 and 112.
		for (j = 4; j < 10; ++j) {
			PuzzleCanvas.stageCounts[j - 4] = (buffer[n + j] & 0xFF);
		}
		this.soundOn = (buffer[n + j] == 0);
		// Read as a signed byte; saveProgress stores values 0 to 6 here.
		this.solvedCount = buffer[n + j + 1];
		this.storyDue = (buffer[n + j + 2] == 0);
		PuzzleCanvas.lastTimeSec = 0;
		this.bonusCount = 0;
		// Set after the load, so it is 1 whatever was saved.
		PuzzleCanvas.stageCounts[0] = 1;
		// Loads the HIGHSCORE record last. It fills levelCleared, bonusEarned, endTriggered and
		// starTotal, which the DC record does not hold.
		this.loadHighScore();
	}

	/**
	 * Keeps frames at least 83 ms apart. With 30 ms since the last frame, n is 30 - 83 = -53 and
	 * the thread sleeps 53 ms; slow frames do not sleep.
	 */
	private static void waitFrame() {
		final long n = System.currentTimeMillis() - PuzzleCanvas.lastFrameTime - 83L;
		if (n < 0L) {
			try {
				Thread.sleep(-n);
			} catch (Exception ex) {
			}
		}
		PuzzleCanvas.lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * This is the main state loop. -2 is language choice, -1 loading, 2/13 the menu, 10/11 the
	 * level screen, 5/12 stage play, 14 the results, 15 the ending, 16 Select stage, 80 help, 900 the
	 * about text and -10 the exit.
	 */
	public final void run() {
		PuzzleCanvas.graphics = this.getGraphics();
		RecordStore openRecordStore = null;
		try {
			try {
				// The language record holds one int. A missing record leaves languageIndex at 0.
				openRecordStore = RecordStore.openRecordStore("LANGUAGE", true);
				final byte[] record = openRecordStore.getRecord(1);
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
				this.languageIndex = dataInputStream.readInt();
				dataInputStream.close();
			} catch (Exception ex) {
			}
			finally {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			}
		} catch (Exception ex3) {
		}
		// Every start goes through the language screen, with the saved language pre-selected.
		PuzzleCanvas.gameState = -2;
		PuzzleCanvas.lastFrameTime = System.currentTimeMillis();
		while (this.runActive) {
			try {
				// One key per pass. The handlers for states -2, 80 and 900 read it from keyCode,
				// while the others take their own keys inside their loops.
				PuzzleCanvas.keyCode = this.takeKey();
				this.repaint();
				this.serviceRepaints();
				waitFrame();
                
				switch (PuzzleCanvas.gameState) {
				 
				case -2: {
					// Reloading every frame re-reads the resource. loadLanguageNames returns the
					// array it stored in texts, and loadTextPage then replaces texts with a new
					// 51-slot array, so languageNames keeps the five names while texts follows the
					// highlighted language.
					this.languageNames = this.loadLanguageNames();
					this.loadTextPage(this.languageIndex);
					this.paintState = -2;
					if (PuzzleCanvas.keyCode == 50 || PuzzleCanvas.keyCode == -1) {
						// Up moves to the previous language, wrapping 0 to 4; down wraps 4 to 0.
						this.languageIndex = ((this.languageIndex == 0) ? 4 : (this.languageIndex - 1));
					}
					if (PuzzleCanvas.keyCode == 56 || PuzzleCanvas.keyCode == -2) {
						this.languageIndex = ((this.languageIndex == 4) ? 0 : (this.languageIndex + 1));
					}
					// Select keeps the language: its page is loaded, and the store is deleted and
					// recreated so the saved int sits in record 1, the one read at startup.
					if (PuzzleCanvas.keyCode == 53 || PuzzleCanvas.keyCode == -5) {
						this.loadTextPage(this.languageIndex);
						this.setSoftKey(0, "");
						this.setSoftKey(1, PuzzleCanvas.texts[0]);
						RecordStore openRecordStore2 = null;
						try {
							try {
								RecordStore.deleteRecordStore("LANGUAGE");
								openRecordStore2 = RecordStore.openRecordStore("LANGUAGE", true);
								final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
								new DataOutputStream(byteArrayOutputStream).writeInt(this.languageIndex);
								final byte[] byteArray = byteArrayOutputStream.toByteArray();
								openRecordStore2.addRecord(byteArray, 0, byteArray.length);
							}
							finally {
								if (openRecordStore2 != null) {
									openRecordStore2.closeRecordStore();
								}
							}
						} catch (Exception ex4) {
							System.out.println(new StringBuffer().append("save language exception: ").append(ex4)
									.toString());
						}
						// A save failure is only printed; loading starts regardless.
						PuzzleCanvas.gameState = -1;
					}
					break;
				}
 
				// Loading runs once: images, then saved progress, then the menu. A failed image
				// load exits the game.
				case -1: {
					this.paintState = -1;
					try {
						this.loadImages();
						this.initGame();
						PuzzleCanvas.gameState = 2;
						break;
					} catch (Exception ex5) {
						this.midlet.exitGame();
						break;
					}
				}
			 
				// 5 is a replay chosen on the Select stage grid, and 12 a campaign stage from the
				// level screen; playStage tells them apart by gameState.
				case 5:
				case 12: {
					this.playStage();
					break;
				}
			 
				case 2:
				case 13: {
					// runMenu blocks until a choice is made and returns the next state.
					PuzzleCanvas.gameState = this.runMenu();
					break;
				}
				 
				// After the story, this case falls through into runLevel unless the story went on
				// through the results, which leave for the ending or the menu.
				case 10: {
					this.runStory();
					if (PuzzleCanvas.gameState != 10) {
						break;
					}
				}
				 
				// Level screen; runLevel returns after changing gameState.
				case 11: {
					this.runLevel();
					break;
				}
			 
				case 14: {
					this.runResults();
					break;
				}
			 
				case 15: {
					this.runEnding();
					break;
				}
			 
				case 16: {
					this.runStageSelect();
					break;
				}
					
				// Help and about run one frame per call, so run's own pacing and key reading drive
				// them.
				case 80: {
					this.updateHelp(80);
					break;
				}
				 
				case 900: {
					this.endingState = 0;
					this.updateHelp(900);
					break;
				}
					
				// Ends the loop; the code after it exits the game.
				case -10: {
					this.runActive = false;
					break;
				}
          
				}
				// One more frame after any handler returns, paced by syncFrame's 90 ms throttle on
				// top of waitFrame's 83 ms.
				this.repaint();
				syncFrame(true);
			} catch (Throwable t) {
				// Any throwable is printed, and the loop goes on with the same state.
				System.out.println(t);
			}
		}
		Display.getDisplay(this.midlet).callSerially(this);
		this.midlet.exitGame();
	}

	/**
	 * Runs once per frame in states 80 and 900. It rewraps both texts, then pages through the help
	 * with up and down, and leaves on -7.
	 */
	private void updateHelp(final int state) {
		// The about text is a fixed string here; drawAbout centres its lines.
		this.aboutLines = wrapText("Plus de jeux sur ton mobile? Envoie PLUS au 1 11 11.", 315);
		this.creditLineCount = this.aboutLines.length;
		this.paintState = state;

		this.helpLines = wrapText(PuzzleCanvas.texts[25], 316);
		this.lineCount = this.helpLines.length;
		// Lines that fit under the title box; with lineHeight 20 that is (220 - 55) / 20 = 8.
		this.linesPerPage = (220 - (PuzzleCanvas.lineHeight + 35)) / PuzzleCanvas.lineHeight;

		// The key is the one run took at the top of this frame.
		this.paintState = state;
		this.setSoftKey(0, null);
		this.setSoftKey(1, PuzzleCanvas.texts[1]);
		// Down pages forward only while a later page exists; with 20 lines and 8 per page,
		// scrollLine goes 0, 8, 16 and stops.
		if (this.scrollLine + this.linesPerPage < this.lineCount
				&& (PuzzleCanvas.keyCode == 56 || PuzzleCanvas.keyCode == -2)) {
			this.scrollLine += this.linesPerPage;
		}
		// Up pages back only when a full page lies above; the clamp below keeps scrollLine from
		// going negative.
		if (this.scrollLine - this.linesPerPage >= 0
				&& (PuzzleCanvas.keyCode == 50 || PuzzleCanvas.keyCode == -1)) {
			this.scrollLine -= this.linesPerPage;
			if (this.scrollLine < 0) {
				this.scrollLine = 0;
			}
		}
		// -7 returns to the menu.
		if (PuzzleCanvas.keyCode == -7) {
			if (this.secretCode == 1) {
				this.secretCode = 0;
			}
			PuzzleCanvas.gameState = 2;
			this.paintState = 2;
		}

	}

	/**
	 * Draws the help page: title, the window of helpLines starting at scrollLine, and arrows at
	 * the bottom and top when more lies below or above. It uses the same tests as updateHelp.
	 */
	private void drawHelp(final Graphics graphics) {
		int y = PuzzleCanvas.lineHeight + 26;
		drawBackground(graphics);

		graphics.setColor(255, 255, 255);
		// Centred title texts[22], placed just inside the box that drawBackground draws.
		drawShadowText(graphics, PuzzleCanvas.texts[22], (320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[22])) / 2, 7);

		graphics.setColor(255, 255, 255);

		if (this.helpLines != null) {
			if (this.scrollLine < this.lineCount) {
				for (int i = this.scrollLine; i < this.scrollLine + this.linesPerPage; ++i) {
					if (i < this.helpLines.length) {
						graphics.drawString(this.helpLines[i], 4, y, 20);
						y += PuzzleCanvas.lineHeight;
					}
				}
			}
		}

		if (this.scrollLine + this.linesPerPage < this.lineCount) {
			graphics.drawLine(160, 212, 160, 217);
			graphics.drawLine(160, 217, 158, 215);
			graphics.drawLine(160, 217, 162, 215);
		}
		if (this.scrollLine - this.linesPerPage >= 0) {
			graphics.drawLine(160, PuzzleCanvas.lineHeight + 16, 160, PuzzleCanvas.lineHeight + 11);
			graphics.drawLine(160, PuzzleCanvas.lineHeight + 11, 158, PuzzleCanvas.lineHeight + 13);
			graphics.drawLine(160, PuzzleCanvas.lineHeight + 11, 162, PuzzleCanvas.lineHeight + 13);
		}

	}

	/**
	 * Black screen above the soft-key bar, with a white box one text line high as the title area.
	 */
	private static void drawBackground(final Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 320, 220);

		graphics.setColor(255, 255, 255);
		graphics.drawRect(2, 2, 316, PuzzleCanvas.lineHeight + 4);
	}

	/**
	 * Draws a white copy one pixel down and right, then the red text over it.
	 */
	private static void drawShadowText(final Graphics graphics, final String text, final int x, final int y) {
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, x + 1, y + 1, 20);

		graphics.setColor(255, 0, 0);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Option 0 cannot be selected while nothing is solved and the story is due. Left wraps past it to
	 * the last option, and right skips it to 1. With linkEnabled returning false, the menu cycles
	 * through 5 options.
	 */
	private int runMenu() {
		// Starts on option 0; entering as state 13 starts on 2, and if option 0 is blocked it
		// moves to 1.
		this.paintState = 2;
		this.menuOption = 0;
		if (PuzzleCanvas.gameState == 13) {
			this.menuOption = 2;
		}
		if (this.solvedCount == 0 && this.storyDue && this.menuOption == 0) {
			this.menuOption = 1;
		}
		// playBgm(-1) stops the music, so the menu is silent.
		this.playBgm(-1);
		while (true) {
			// Paced by syncFrame alone; the takeKey after it gives one key per pass.
			syncFrame(true);

			PuzzleCanvas.keyCode = this.takeKey();
			this.repaint();
			this.serviceRepaints();
			// Left uses (x + 5) % 6, which is x - 1 wrapped, so 0 goes to 5.
			if (PuzzleCanvas.keyCode == -3 || PuzzleCanvas.keyCode == 52) {
				if (linkEnabled()) {
					this.menuOption = (this.menuOption + 5) % 6;
					if (this.solvedCount == 0 && this.storyDue && this.menuOption == 0) {
						this.menuOption = 5;
					}
				} else {
					// (x + 4) % 5 steps back among 5 options: 1 goes to 0, and 0 goes to 4.
					this.menuOption = (this.menuOption + 4) % 5;
					if (this.solvedCount == 0 && this.storyDue && this.menuOption == 0) {
						this.menuOption = 4;
					}
				}
			} else if (PuzzleCanvas.keyCode == -4 || PuzzleCanvas.keyCode == 54) {
				this.menuOption = (linkEnabled() ? ((this.menuOption + 1) % 6) : ((this.menuOption + 1) % 5));
				if (this.solvedCount == 0 && this.storyDue && this.menuOption == 0) {
					this.menuOption = 1;
				}
			} else {
				// Keys other than select and -7 are ignored; -7 saves and exits.
				if (PuzzleCanvas.keyCode != -5 && PuzzleCanvas.keyCode != 53) {
					if (PuzzleCanvas.keyCode != -7) {
						continue;
					}
					this.saveProgress();
					this.midlet.exitGame();
                    
					// -10 makes run end its loop.
					return -10;
				}
				switch (this.menuOption) {
				case 0: {
					// State 10 in run shows any due story, then the level screen.
					PuzzleCanvas.levelIndex = 0;
					PuzzleCanvas.stepIndex = 0;
					PuzzleCanvas.gameState = 10;
					return 10;
				}
				case 1: {
					// New game asks for confirmation only when something is solved; a no answer
					// returns to the menu screen.
					if (this.solvedCount != 0 && !this.askConfirm()) {
						this.paintState = 2;
						continue;
					}
					for (int i = 0; i < 7; ++i) {
						this.levelCleared[i] = false;
					}
					this.endMessageShown = false;
					this.bonusEarned = false;
					this.endTriggered = false;
					this.starTotal = 0;
					this.clearedCount = 0;
					this.solvedCount = 0;
					this.textLine = 0;
					this.storyDue = true;
					for (int j = 0; j < 50; ++j) {
						// Keeps bits 0x1000 and 0x200, so stages stay on the Select stage grid
						// while move records and the par, bonus and 0x800 bits are cleared.
						PuzzleCanvas.stageFlags[j] &= 0x1200;
					}
					PuzzleCanvas.failCount = 0;
					PuzzleCanvas.playTime = 0;
					PuzzleCanvas.rankIndex = 0;
					// Saving here writes the reset into both records.
					this.saveProgress();
					PuzzleCanvas.levelIndex = 0;
					PuzzleCanvas.stepIndex = 0;
					PuzzleCanvas.gameState = 10;
					return 10;
				}
				case 2: {
					// From state 13 the grid is not reopened, and the menu loop simply goes on.
					if (PuzzleCanvas.gameState != 13) {
						this.selX = 0;
						this.selY = 0;
						this.runStageSelect();
					}
					// runStageSelect returns with state 5 after a selection, so the replay starts;
					// after backing out the state is 2 and the menu continues.
					if (PuzzleCanvas.gameState == 5) {
						return 5;
					}
					continue;
				}
				case 3: {
					// Only flips the flag and saves; no song starts or stops here.
					this.soundOn = !this.soundOn;
					this.saveProgress();
					continue;
				}
				case 4: {
					this.scrollLine = 0;
					return 80;
				}
				case 5: {
					System.out.println("***************");
					this.secretCode = 1;

					this.paintState = 900;

					return 900;
				}
				default:
					continue;
				}
			}
		}
	}

	/**
	 * Blocks on the confirm screen until select; returns true when the first line (menuSel 0) is
	 * chosen.
	 */
	private boolean askConfirm() {
		this.paintState = 20;
		this.menuSel = 0;
		this.setSoftKey(0, null);
		this.setSoftKey(1, null);
		PuzzleCanvas.inputHold = 0;
		// There is no wait in this loop; paint case 20 calls syncFrame, which paces it.
		do {
			this.repaint();
			this.serviceRepaints();
			PuzzleCanvas.keyCode = this.takeKey();
			// Up and down both toggle between 0 and 1 through the wrap below.
			if (PuzzleCanvas.keyCode == -1 || PuzzleCanvas.keyCode == 50) {
				++this.menuSel;
			}
			if (PuzzleCanvas.keyCode == -2 || PuzzleCanvas.keyCode == 56) {
				--this.menuSel;
			}
			if (this.menuSel > 1) {
				this.menuSel = 0;
			}
			if (this.menuSel < 0) {
				this.menuSel = 1;
			}
		} while (PuzzleCanvas.keyCode != 53 && PuzzleCanvas.keyCode != -5);
		if (this.menuSel == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Shows the story for the current solvedCount three lines at a time, advancing on select. It
	 * returns at once when no story is due, having only chosen the background.
	 */
	private void runStory() {
		this.textLine = 0;
		while (true) {
			PuzzleCanvas.keyCode = this.takeKey();
			// Once a bonus result or the ending has happened, solvedCount is no longer recounted
			// from levelCleared. It keeps the value set there.
			if (!this.bonusEarned && !this.endTriggered) {
				this.solvedCount = 0;
				for (int i = 0; i < 6; ++i) {
					if (this.levelCleared[i]) {
						++this.solvedCount;
					}
				}
			}
			// Each solved count picks its own background image for the story screen. Count 6
			// changes image once the text has moved past line 5.
			switch (this.solvedCount) {
			case 0: {
				this.bgIndex = 1;
				break;
			}
			case 1: {
				this.bgIndex = 0;
				break;
			}
			case 2: {
				this.bgIndex = 2;
				break;
			}
			case 3: {
				this.bgIndex = 0;
				break;
			}
			case 4: {
				this.bgIndex = 3;
				break;
			}
			case 5: {
				this.bgIndex = 0;
				break;
			}
			case 6: {
				if (this.textLine <= 5) {
					this.bgIndex = 4;
					break;
				}
				this.bgIndex = 5;
				break;
			}
			}
			if (!this.storyDue) {
				return;
			}
			// paintState 40 draws the story; the repaint also refreshes lines, which the end test
			// below reads.
			this.paintState = 40;
			this.repaint();
			this.serviceRepaints();
			// Music is stopped on every story frame.
			this.stopSound();
			this.setSoftKey(0, null);
			this.setSoftKey(1, null);
			if (PuzzleCanvas.keyCode != -5 && PuzzleCanvas.keyCode != 53) {
				continue;
			}
			// Last page when three or fewer lines remain. With 7 lines, textLine goes 0, 3, 6, and
			// at 6 the test 10 > 7 ends the story.
			if (this.textLine + 4 > this.lines.length) {
				break;
			}
			this.textLine += 3;
			this.textY = 0;
		}
		this.saveProgress();
		this.storyDue = false;
		// Reaching 6 solved levels before the ending goes through the results.
		// solvedCount is lowered to 5 first.
		if (!this.endTriggered && this.solvedCount == 6) {
			this.solvedCount = 5;
			this.runResults();
		}
	}

	/**
	 * Shows the results screen, counting par-reached stages and awarded bonuses, then waits for
	 * select after a short reveal. Seven or more bonuses go to the ending, fewer to the menu.
	 */
	private void runResults() {
		this.tickCounter = 0;
		this.subState = 0;
		this.bonusIndex = 0;
		this.starBonus = 0;
		this.clearedCount = 0;
		this.setSoftKey(0, null);
		this.setSoftKey(1, null);
		this.playBgm(-1);
		// Only stages 0 to 44 are counted.
		for (int i = 0; i < 45; ++i) {
			if ((PuzzleCanvas.stageFlags[i] & 0x100) != 0x0) {
				++this.clearedCount;
			}
		}
		for (int j = 0; j < 8; ++j) {
			if ((PuzzleCanvas.stageFlags[this.bonusStages[j]] & 0x400) != 0x0) {
				++this.starBonus;
			}
		}
		this.paintState = 60;
		// From here on, runStory keeps solvedCount as it is.
		this.bonusEarned = true;
		while (true) {
			waitFrame();
			this.repaint();
			this.serviceRepaints();
			PuzzleCanvas.keyCode = this.takeKey();
			++this.tickCounter;
			switch (this.subState) {
			// Moves to 1 on the first frame. paint then fills one bonus slot per frame from tick
			// 11 and shows the full result from tick 21.
			case 0: {
				++this.subState;
				break;
			}
			case 1: {
				// After tick 20 the record is saved every frame until select is pressed.
				if (this.tickCounter > 20) {
					PuzzleCanvas.stageCounts[this.bonusIndex] = 1;
					this.saveProgress();
					if (PuzzleCanvas.keyCode == -5 || PuzzleCanvas.keyCode == 53) {
						PuzzleCanvas.gameState = ((this.starBonus >= 7) ? 15 : 2);
						this.tickCounter = 0;
						return;
					}
					break;
				}
				break;
			}
			}
			syncFrame(true);
		}
	}

	/**
	 * Plays the ending once: 24 frames of the jumpHeights sequence, a 5-frame pause, then the
	 * closing text paged by select. At its end the game is marked finished and the level screen
	 * opens.
	 */
	private void runEnding() {
		this.tickCounter = 0;
		this.subState = 0;
		this.textY = 0;
		PuzzleCanvas.inputHold = 0;
		this.textLine = 0;
		// If endTriggered is already set, the loop body never runs and the method returns at once.
		while (!this.endTriggered) {
			PuzzleCanvas.keyCode = this.takeKey();
			++this.tickCounter;
			this.paintState = 70;
			this.repaint();
			this.serviceRepaints();
			switch (this.subState) {
			case 0: {
				// Tick 24 uses the last jumpHeights entry; the counter then restarts for the
				// pause.
				if (this.tickCounter == 24) {
					this.tickCounter = 0;
					++this.subState;
				}
				break;
			}
			case 1: {
				// Falls into case 2 on the fifth frame, so the first key check happens in that
				// same frame.
				if (this.tickCounter != 5) {
					break;
				}
				++this.subState;
			}
			case 2: {
				PuzzleCanvas.inputHold = 0;
				if (PuzzleCanvas.keyCode == -5 || PuzzleCanvas.keyCode == 53) {
					// Same last-page test as runStory, here applied to the texts[34] lines that
					// paint wrapped.
					if (this.textLine + 4 > this.lines.length) {
						this.endTriggered = true;
						// Marks the game finished: solvedCount 6 lets the map reach every level,
						// and state 11 opens the level screen with its panel.
						this.solvedCount = 6;
						PuzzleCanvas.gameState = 11;
						return;
					}
					this.textLine += 3;
					break;
				} else {
					break;
				}
			}
			}
			syncFrame(true);
		}
	}

	/**
	 * Grid index before this frame's key, used by runStageSelect to spot a cursor move.
	 */
	public int previousStage;

	/**
	 * Runs the Select stage grid of 10 columns by 5 rows. Select on a stage with bit 0x1000 starts
	 * a replay (state 5), and -6 returns to the menu.
	 */
	private void runStageSelect() {
		this.paintState = 30;
		this.stopSound();
		this.cursorX = this.selX;
		this.cursorY = this.selY;
		this.repaint();
		this.serviceRepaints();
		this.tickCounter = 0;
		this.setSoftKey(0, PuzzleCanvas.texts[2]);
		this.setSoftKey(1, null);
		if (PuzzleCanvas.gameState == 13) {
			PuzzleCanvas.gameState = 2;
			// The cursor starts on selectedStage; 23, for example, gives column 3, row 2.
			this.cursorX = PuzzleCanvas.selectedStage % 10;
			this.cursorY = PuzzleCanvas.selectedStage / 10;
		} else {
			PuzzleCanvas.levelIndex = 0;
		}
		while (true) {
			PuzzleCanvas.keyCode = this.takeKey();

			this.repaint();
			this.serviceRepaints();
			// The board is loaded each frame for a selectable stage, so the preview in paint has a
			// level to show.
			if ((PuzzleCanvas.stageFlags[this.cursorY * 10
					+ this.cursorX] & 0x1000) != 0x0) {
				PuzzleCanvas.board.loadLevel(this.cursorY * 10 + this.cursorX);
			}
			syncFrame(true);
			this.previousStage = this.cursorY * 10 + this.cursorX;
			if (PuzzleCanvas.keyCode == -3 || PuzzleCanvas.keyCode == 52) {
				// (x + 9) % 10 is x - 1 wrapped, so column 0 goes to 9; rows wrap the same way
				// through 5.
				this.cursorX = (this.cursorX + 9) % 10;
			} else if (PuzzleCanvas.keyCode == -4 || PuzzleCanvas.keyCode == 54) {
				this.cursorX = (this.cursorX + 1) % 10;
			} else if (PuzzleCanvas.keyCode == -1 || PuzzleCanvas.keyCode == 50) {
				this.cursorY = (this.cursorY + 4) % 5;
			} else if (PuzzleCanvas.keyCode == -2 || PuzzleCanvas.keyCode == 56) {
				this.cursorY = (this.cursorY + 1) % 5;
			} else if (PuzzleCanvas.keyCode == -5 || PuzzleCanvas.keyCode == 53) {
				// Stages without bit 0x1000 cannot be chosen.
				if ((PuzzleCanvas.stageFlags[this.cursorY * 10
						+ this.cursorX] & 0x1000) != 0x0) {
					PuzzleCanvas.selectedStage = this.cursorY * 10 + this.cursorX;
					this.selX = this.cursorX;
					this.selY = this.cursorY;
					PuzzleCanvas.gameState = 5;
					return;
				}
			} else if (PuzzleCanvas.keyCode == -6) {
				PuzzleCanvas.gameState = 2;
				this.paintState = 2;
				return;
			}
			// After a move, levelIndex becomes the last level whose first stage is at or below the
			// cursor. Stage 17, for example, gives level 3, since starts 0, 3, 8 and 14 qualify.
			// paint titles the preview from it.
			if (this.previousStage != this.cursorY * 10 + this.cursorX) {
				for (this.loopIndex = 0; this.loopIndex < 7; ++this.loopIndex) {
					if (this.cursorY * 10 + this.cursorX >= this.levelStart[this.loopIndex]) {
						PuzzleCanvas.levelIndex = this.loopIndex;
					}
				}
			}
		}
	}

	/**
	 * Story background image; 0 means images[6], the map image that drawMapScreen uses.
	 */
	private int bgIndex = 0;

	/**
	 * Runs the level screen. On the map, moves along moveDelta walk between reached levels; in a
	 * level's step panel, steps are chosen and one is started. Returns after setting gameState to
	 * 12, or to 2 on -6.
	 */
	private void runLevel() {
		this.repaint();
		this.serviceRepaints();
		this.tickCounter = 0;
		this.animPhase = 0;
		this.moveDir = 0;
		this.pendingAction = 0;
		this.statusText = "";
		// Entering as state 11 joins the panel opening near its end: tick 7 in phase 1 reaches
		// phase 2 at tick 9, two frames later.
		if (PuzzleCanvas.gameState == 11) {
			this.animPhase = 1;
			this.tickCounter = 7;
			this.setSoftKey(0, PuzzleCanvas.texts[2]);
		} else if (this.solvedCount < 6) {
			// Entering from the story starts on the newest level the player has reached.
			PuzzleCanvas.levelIndex = this.solvedCount;
		}
		// Song 0 loops on the map.
		this.playBgm(0);
		PuzzleCanvas.lastFrameTime = System.currentTimeMillis();
		PuzzleCanvas.inputHold = 0;
		while (true) {
			waitFrame();
			PuzzleCanvas.keyCode = this.takeKey();
			++this.tickCounter;
			this.paintState = 101;
			this.repaint();
			this.serviceRepaints();
			// Phase 1 hands over to phase 2 at tick 9.
			if (this.animPhase == 1) {
				if (this.tickCounter == 9) {
					++this.animPhase;
				}
			}
			// Phase 5 returns to the map at tick 9, as paint's drawOffset of 9 - tick reaches 0.
			if (this.animPhase == 5) {
				if (this.tickCounter == 9) {
					this.animPhase = 0;
				}
			}
			if (this.animPhase == 1) {
				this.loopIndex = 0;
				// Runs from 0 at tick 1 to 32 minus the marker's y at tick 8; for level 0 (y 73)
				// that is -41.
				this.drawOffset = (32 - this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1]) * (this.tickCounter - 1) / 7;
			} else if (this.animPhase == 2) {
				// lay out the steps of the current level along the path
				int n2 = 14;
				// The level's first step is always open.
				this.spriteData[0] = 3;
				for (this.loopIndex = 1; this.loopIndex < 42; ++this.loopIndex) {
					this.spriteData[this.loopIndex] = 0;
				}
				this.drawOffset = 0;
				// For each step, x starts at 14 and advances 20 unless the step is type 3; y
				// follows the type of the step before.
				for (this.loopIndex = this.levelStart[PuzzleCanvas.levelIndex]; this.loopIndex < this.levelStart[PuzzleCanvas.levelIndex + 1]; ++this.loopIndex) {
					this.spriteData[this.drawOffset * 3 + 1] = n2;
					if (this.loopIndex > 0 && this.cellTypes[this.loopIndex - 1] == 2) {
						this.spriteData[this.drawOffset * 3 + 2] = 65;
					} else if (this.loopIndex > 0 && this.cellTypes[this.loopIndex - 1] == 3) {
						this.spriteData[this.drawOffset * 3 + 2] = 82;
					} else {
						this.spriteData[this.drawOffset * 3 + 2] = 73;
					}
					if (this.cellTypes[this.loopIndex] != 3) {
						n2 += 20;
					}
					if (this.cellTypes[this.loopIndex] == 4) {
						n2 += 8;
					}
					// Only a played step (nonzero low byte) changes kinds. Reaching par lifts its
					// own kind to 4, or from 5 to 6. It also opens the steps after it: kind 3 for
					// an ordinary next step, 2 for a fork, 1 for a level's last step.
					if ((PuzzleCanvas.stageFlags[this.loopIndex] & 0xFF) != 0x0) {
						if ((PuzzleCanvas.stageFlags[this.loopIndex] & 0x100) != 0x0) {
							if (this.spriteData[this.drawOffset * 3] == 5) {
								++this.spriteData[this.drawOffset * 3];
							} else {
								this.spriteData[this.drawOffset * 3] = 4;
							}
						}
						if (this.cellTypes[this.loopIndex] != 5) {
							switch (this.cellTypes[this.loopIndex + 1]) {
							case 0:
							case 1:
							case 4: {
								this.spriteData[(this.drawOffset + 1) * 3] = 3;
								break;
							}
							case 2: {
								this.spriteData[(this.drawOffset + 1) * 3] = 2;
								break;
							}
							// From a played fork step, the upper branch opens only with par, as
							// kind 5. The lower branch after it opens as 3, or as 1 if it is the
							// level's last step.
							case 3: {
								if ((PuzzleCanvas.stageFlags[this.loopIndex] & 0x100) != 0x0) {
									this.spriteData[(this.drawOffset + 1) * 3] = 5;
								}
								if (this.cellTypes[this.loopIndex + 2] != 5) {
									this.spriteData[(this.drawOffset + 2) * 3] = 3;
									break;
								}
								this.spriteData[(this.drawOffset + 2) * 3] = 1;
								break;
							}
							case 5: {
								this.spriteData[(this.drawOffset + 1) * 3] = 1;
								break;
							}
							}
						}
					}
					++this.drawOffset;
				}
				// Layout happens once per entry; phase 3 then waits for keys.
				++this.animPhase;
			}
			if (this.animPhase == 4) {
				// Moving from a fork step into a branch (moveDir holds the origin): y snaps on
				// tick 1, then x closes in over ticks 2 and 3.
				if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + this.moveDir] == 2
						&& this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex]
								+ PuzzleCanvas.stepIndex] >= 3) {
					if (this.tickCounter != 1) {
						this.cursorX += (this.spriteData[PuzzleCanvas.stepIndex * 3 + 1] - this.cursorX)
								/ (4 - this.tickCounter);
					} else {
						this.cursorY = this.spriteData[PuzzleCanvas.stepIndex * 3 + 2];
					}
				} else if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex]
						+ PuzzleCanvas.stepIndex] == 2
						&& this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + this.moveDir] >= 3) {
					// Moving back into a fork step: x closes half the distance on tick 1 and the
					// rest on tick 2, and y snaps on tick 3.
					if (this.tickCounter != 3) {
						this.cursorX += (this.spriteData[PuzzleCanvas.stepIndex * 3 + 1] - this.cursorX)
								/ (3 - this.tickCounter);
					} else {
						this.cursorY = this.spriteData[PuzzleCanvas.stepIndex * 3 + 2];
					}
				} else {
					// Straight moves close 1/3, then 1/2, then all of the remaining distance,
					// landing exactly on tick 3. From x 14 to 34, x goes 20, 27, 34.
					this.cursorX += (this.spriteData[PuzzleCanvas.stepIndex * 3 + 1] - this.cursorX)
							/ (4 - this.tickCounter);
					this.cursorY += (this.spriteData[PuzzleCanvas.stepIndex * 3 + 2] - this.cursorY)
							/ (4 - this.tickCounter);
				}
				if (this.tickCounter == 3) {
					--this.animPhase;
				}
				// Scrolls 8 units a frame while the target step sits more than 80 or less than 40
				// units past the scroll position, never below 0.
				if (this.spriteData[PuzzleCanvas.stepIndex * 3 + 1] - this.scrollOffset > 80) {
					this.scrollOffset += 8;
				}
				if (this.spriteData[PuzzleCanvas.stepIndex * 3 + 1] - this.scrollOffset < 40) {
					if (this.scrollOffset > 0) {
						this.scrollOffset -= 8;
					}
				}
			} else if (this.animPhase == 5) {
				this.loopIndex = 0;
				this.drawOffset = (32 - this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1]) * (8 - this.tickCounter) / 7;
			} else if (this.animPhase == 6) {
				// Walks the path one point per tick from the current level's first point toward
				// the target level's first point. When the levels are more than 4 points apart, an
				// extra tick per frame doubles the pace. From level 1 to level 2 (first points 9
				// and 17), the walk goes 9, 11, 13, 15, 17.
				this.loopIndex = this.levelFirstPoint[PuzzleCanvas.levelIndex] + (this.tickCounter - 1)
						* this.moveDelta[PuzzleCanvas.levelIndex * 4 + this.moveDir];
				this.drawOffset = this.levelFirstPoint[PuzzleCanvas.levelIndex + this.moveDelta[PuzzleCanvas.levelIndex * 4
						+ this.moveDir]];
				// Moving back, both the walked point and the target are one index lower.
				if (this.moveDelta[PuzzleCanvas.levelIndex * 4 + this.moveDir] < 0) {
					--this.loopIndex;
					--this.drawOffset;
					if (this.levelFirstPoint[PuzzleCanvas.levelIndex
							- 1] - this.levelFirstPoint[PuzzleCanvas.levelIndex] < -4
							&& this.loopIndex - 1 != this.drawOffset) {
						++this.tickCounter;
					}
				} else if (this.levelFirstPoint[PuzzleCanvas.levelIndex + 1]
						- this.levelFirstPoint[PuzzleCanvas.levelIndex] > 4
						&& this.loopIndex + 1 != this.drawOffset) {
					++this.tickCounter;
				}
				if (this.loopIndex != this.drawOffset) {
					this.moving = true;
				} else {
					// Arrival applies the move to levelIndex and returns to phase 0.
					this.moving = false;
					PuzzleCanvas.levelIndex += this.moveDelta[PuzzleCanvas.levelIndex * 4 + this.moveDir];
					this.animPhase = 0;
				}
			} else if (this.animPhase == 10) {
				this.animPhase = 11;
			}
			// selectedStage is the global stage index: level 2, step 3 gives 8+3 = 11.
			PuzzleCanvas.selectedStage = this.levelStart[PuzzleCanvas.levelIndex]
					+ PuzzleCanvas.stepIndex;
			// This loop runs at most twice. A positive pendingAction, set when select is pressed
			// in phase 3, leaves for stage play with state 12. Any other value is collapsed to -1.
			// The launch therefore happens one frame after the key press, and paint sees
			// stepChosen during that frame.
			while (this.pendingAction != -1) {
				if (this.pendingAction > 0) {
					PuzzleCanvas.selectedStage = this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex;
					PuzzleCanvas.gameState = 12;
					return;
				}
				this.pendingAction = -1;
			}
			// A bonus awarded in the stage just played is shown once on return to phase 3: phase
			// 10, then 11, then 3, one frame each.
			if (this.bonusCount != 0 && this.animPhase == 3) {
				this.tickCounter = 0;
				this.animPhase = 10;
				this.bonusCount = 0;
				PuzzleCanvas.inputHold = 0;
			}
			if (this.animPhase == 0) {
				PuzzleCanvas.inputHold = 0;
				// loopIndex keeps the current level so the trial move below can be undone.
				this.loopIndex = PuzzleCanvas.levelIndex;
				// -1 means no direction key this frame.
				this.moveDir = -1;
				if (PuzzleCanvas.keyCode == -1 || PuzzleCanvas.keyCode == 50) {
					this.moveDir = 0;
				} else if (PuzzleCanvas.keyCode == -2 || PuzzleCanvas.keyCode == 56) {
					this.moveDir = 1;
				} else if (PuzzleCanvas.keyCode == -3 || PuzzleCanvas.keyCode == 52) {
					this.moveDir = 2;
				} else if (PuzzleCanvas.keyCode == -4 || PuzzleCanvas.keyCode == 54) {
					this.moveDir = 3;
				}
				// Applies the move only to test it: the target must be at or below solvedCount to
				// start phase 6, and levelIndex is restored either way. Phase 6 applies the move
				// on arrival.
				if (this.moveDir >= 0 && this.moveDelta[PuzzleCanvas.levelIndex
						* 4 + this.moveDir] != 0) {
					PuzzleCanvas.levelIndex += this.moveDelta[PuzzleCanvas.levelIndex * 4 + this.moveDir];
					if (PuzzleCanvas.levelIndex <= this.solvedCount) {
						this.animPhase = 6;
						this.tickCounter = 0;
					}
					PuzzleCanvas.levelIndex = this.loopIndex;
                    
				}
				// Opens the level's step panel on step 0; (14, 73) is where phase 2 places the
				// first step.
				if (PuzzleCanvas.keyCode == -5 || PuzzleCanvas.keyCode == 53) {
					PuzzleCanvas.stepIndex = 0;
					this.cursorX = 14;
					this.cursorY = 73;
					this.scrollOffset = 0;
					this.tickCounter = 0;
					++this.animPhase;
					this.setSoftKey(0, PuzzleCanvas.texts[2]);
				} else if (PuzzleCanvas.keyCode == -6) {
                	
					// -6 leaves for the menu after recomputing the score, which may raise and save
					// the high score.
					this.repaint();
					this.serviceRepaints();
					this.setSoftKey(0, null);
					PuzzleCanvas.gameState = 2;
					this.updateScore();
					return;
				} else if (PuzzleCanvas.keyCode == -7) {
					// -7 toggles music: off stops the player, on replays lastSound. The choice is
					// saved and the right label updated.
					if (this.soundOn) {
						this.soundOn = false;
						this.playBgm(-1);
						this.stopSound();
					} else {
						this.soundOn = true;
						this.playBgm(this.lastSound);
					}
					this.saveProgress();
					this.setSoftKey(1, this.soundOn ? PuzzleCanvas.texts[20] : PuzzleCanvas.texts[19]);
					this.pendingAction = 0;
				}
			} else if (this.animPhase == 3) {
				// Phase 3 maps a key to a step offset from the current step's type. Up and down
				// work only from a fork step (+1 upper, +2 lower). Left goes back 2 from type 4,
				// or from a type 5 two after a fork; otherwise it goes back 1 unless the type is
				// 0. Right goes +1 from types 0, 1 and 4, and +2 from a fork.
				PuzzleCanvas.inputHold = 0;
				this.loopIndex = 0;
				if (PuzzleCanvas.keyCode == -1 || PuzzleCanvas.keyCode == 50) {
					if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 2) {
						this.loopIndex = 1;
					}
				} else if (PuzzleCanvas.keyCode == -2 || PuzzleCanvas.keyCode == 56) {
					if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 2) {
						this.loopIndex = 2;
					}
				} else if (PuzzleCanvas.keyCode == -3 || PuzzleCanvas.keyCode == 52) {
					if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 4) {
						this.loopIndex = -2;
					} else if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 5
							&& this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex
									- 2] == 2) {
						this.loopIndex = -2;
					} else if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] != 0) {
						this.loopIndex = -1;
					}
				} else if (PuzzleCanvas.keyCode == -4 || PuzzleCanvas.keyCode == 54) {
					if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 0
							|| this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 1) {
						this.loopIndex = 1;
					} else if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 2) {
						this.loopIndex = 2;
					} else if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] == 4) {
						this.loopIndex = 1;
					}
				}
				if (this.loopIndex != 0
						&& this.spriteData[(PuzzleCanvas.stepIndex + this.loopIndex) * 3] != 0) {
					this.moveDir = PuzzleCanvas.stepIndex;
					PuzzleCanvas.stepIndex += this.loopIndex;
					++this.animPhase;
					this.tickCounter = 0;
				} else if (PuzzleCanvas.keyCode == -5 || PuzzleCanvas.keyCode == 53) {
					// Select starts the step under the cursor; stepChosen keeps the bar text
					// unchanged for the frame before the launch.
					this.stepChosen = true;
					this.pendingAction = 1;
				} else if (PuzzleCanvas.keyCode == -6) {
					// -6 closes the panel through phase 5 and resets the step.
					this.animPhase = 5;
					PuzzleCanvas.stepIndex = 0;
					this.tickCounter = 0;
				} else if (PuzzleCanvas.keyCode == -7) {
					if (this.soundOn) {
						this.soundOn = false;
						this.playBgm(-1);
						this.stopSound();
					} else {
						this.soundOn = true;
						this.playBgm(this.lastSound);
					}
					this.saveProgress();
					this.setSoftKey(1, this.soundOn ? PuzzleCanvas.texts[20] : PuzzleCanvas.texts[19]);
					this.subState = 11;
				}
			}
			if (this.animPhase == 11) {
				if (this.pendingAction == 3) {
					this.pendingAction = 0;
					PuzzleCanvas.inputHold = 1048608;
				}
				this.animPhase = 3;
			}
			syncFrame(true);
		}
	}

	/**
	 * Sums a score over all stages. A record d moves above its target, with d from 0 to 10, gives
	 * 100 - 10d; target 9 and record 12 give 70. Larger gaps and unplayed stages give nothing. A
	 * higher total becomes the high score and is saved.
	 */
	private void updateScore() {
		this.score = 0;
		for (int i = 0; i < 50; ++i) {
			final int n = (PuzzleCanvas.stageFlags[i] & 0xFF)
					- this.bestScores[i];
			if (n >= 0 && n <= 10) {
				final int n2 = 100 - n * 10;
				if (n2 < 0) {
					continue;
				}
				this.score += n2;
			}
		}
		if (this.score > PuzzleCanvas.highScore && this.recordEnabled) {
			PuzzleCanvas.highScore = this.score;
			this.saveProgress();
		}
	}

	/**
	 * A second throttle of 90 ms since lastTickTime, which every call refreshes.
	 * Any pendingReset clears inputHold on the next call.
	 */
	private static void syncFrame(final boolean syncLimit) {
		// false zeroes the clock, so this call does not wait; the overlays use it to run at
		// waitFrame's pace alone.
		if (!syncLimit) {
			PuzzleCanvas.lastTickTime = 0L;
		}
		final long currentTimeMillis = System.currentTimeMillis();
		// Sleeps the rest of the 90 ms: 35 ms after the last call, it sleeps 55 ms.
		if (currentTimeMillis < PuzzleCanvas.lastTickTime + 90L) {
			try {
				Thread.sleep(PuzzleCanvas.lastTickTime + 90L - currentTimeMillis);
			} catch (Exception ex) {
			}
		}
		PuzzleCanvas.lastTickTime = System.currentTimeMillis();
		if (PuzzleCanvas.pendingReset != 0) {
			PuzzleCanvas.inputHold = 0;
			PuzzleCanvas.pendingReset = 0;
		}
	}

	/**
	 * Plays stage selectedStage in a loop of sub-states until gameState is neither 5 nor 12. A
	 * loss restarts the stage. A clear records moves and flags in campaign play only, then leaves
	 * for the story, the level screen or the grid.
	 */
	private void playStage() {
		this.subState = 0;
		int ticks = 0;
		// Nonzero while a campaign attempt still has its loss or clear to record, so each attempt
		// counts once.
		int pendingSave = 0;
		int walkFrame = 0;
		// Items picked up in this attempt; the exit cell works only once this equals
		// board.itemCount.
		int collected = 0;
		this.setSoftKey(0, PuzzleCanvas.texts[2]);
		this.setSoftKey(1, this.soundOn ? PuzzleCanvas.texts[20] : PuzzleCanvas.texts[19]);
		if (PuzzleCanvas.gameState != 5) {
			// Campaign play (state 12) sets bits 0x1000 and 0x800 on the stage before it starts,
			// and saves. Bit 0x1000 makes the stage selectable on the Select stage grid. Replays from
			// the grid (state 5) never change flags, time, score or saved data.
			PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] |= 0x1800;
			this.saveProgress();
		}
		// Starts the play-time clock now, so earlier screens add nothing.
		PuzzleCanvas.lastTimeSec = (int) System.currentTimeMillis();
		PuzzleCanvas.lastFrameTime = System.currentTimeMillis();
		while (true) {
			PuzzleCanvas.keyCode = this.takeKey();
			this.repaint();
			this.serviceRepaints();
			waitFrame();
			++ticks;
			boolean holdInput = true;
			// -7 toggles music, except on the caught and cleared overlays.
			if (this.subState != 5 && this.subState != 6 && PuzzleCanvas.keyCode == -7) {
				if (this.soundOn) {
					this.soundOn = false;
					this.playBgm(-1);
					this.stopSound();
				} else {
					this.soundOn = true;
					this.playBgm(this.lastSound);
				}
				this.saveProgress();
				this.setSoftKey(1, this.soundOn ? PuzzleCanvas.texts[20] : PuzzleCanvas.texts[19]);
			}
			if (PuzzleCanvas.gameState != 5) {
				final int currentTimeMillis = (int) System.currentTimeMillis();
				// Only a positive gap under one second is added, so time spent away, such as a 5 s
				// pause, adds nothing.
				if (PuzzleCanvas.lastTimeSec < currentTimeMillis && PuzzleCanvas.lastTimeSec > currentTimeMillis - 1000) {
					PuzzleCanvas.playTime += currentTimeMillis - PuzzleCanvas.lastTimeSec;
				}
				PuzzleCanvas.lastTimeSec = currentTimeMillis;
				// Caps play time just under 60000 s, which still fits the two bytes saveProgress
				// stores (at most 65535).
				if (PuzzleCanvas.playTime > 60000000) {
					PuzzleCanvas.playTime = 59999999;
				}
			}
			switch (this.subState) {
			// Starts or restarts an attempt: loads the board, zeroes the counters, and queues the
			// opening overlay through sub-state 9.
			case 0: {
				PuzzleCanvas.board.loadLevel(PuzzleCanvas.selectedStage);
				PuzzleCanvas.moveCount = 0;
				collected = 0;
				holdInput = false;
				ticks = 0;
				this.subState = 9;
				PuzzleCanvas.inputHold = 0;
				this.spriteFrame = 2;
				this.setSoftKey(0, PuzzleCanvas.texts[2]);
				this.setSoftKey(1, this.soundOn ? PuzzleCanvas.texts[20] : PuzzleCanvas.texts[19]);
				this.paintState = 12;
				if (PuzzleCanvas.gameState != 5) {
					pendingSave = 1;
				}
				break;
			}
			case 1:
				++this.subState;
			case 2: {
				holdInput = true;
				PuzzleCanvas.inputHold = 0;
				int dx = 0;
				int dy = 0;
				// Each direction is taken only away from the board edge. Direction codes 1 to 4 go
				// to the player, and spriteFrame gets the matching base image.
				if (PuzzleCanvas.keyCode == -1 || PuzzleCanvas.keyCode == 50) {
					if (PuzzleCanvas.player.y > 0) {
						PuzzleCanvas.player.direction = 1;
						this.spriteFrame = 0;
						dy = -1;
					}
				} else if (PuzzleCanvas.keyCode == -2 || PuzzleCanvas.keyCode == 56) {
					if (PuzzleCanvas.player.y < (PuzzleCanvas.board.rows - 1) * 32) {
						PuzzleCanvas.player.direction = 2;
						this.spriteFrame = 2;
						dy = 1;
					}
				} else if (PuzzleCanvas.keyCode == -3 || PuzzleCanvas.keyCode == 52) {
					if (PuzzleCanvas.player.x > 0) {
						PuzzleCanvas.player.direction = 3;
						this.spriteFrame = 4;
						dx = -1;
					}
				} else if (PuzzleCanvas.keyCode == -4 || PuzzleCanvas.keyCode == 54) {
					if (PuzzleCanvas.player.x < (PuzzleCanvas.board.columns - 1) * 32) {
						PuzzleCanvas.player.direction = 4;
						this.spriteFrame = 6;
						dx = 1;
					}
				}
				// Also called with dx and dy 0 when no key was taken; the direction check below
				// then ends the frame.
				final int cell = PuzzleCanvas.board.tryMove(PuzzleCanvas.player, dx, dy);
				// cells 11..16 block the move
				if (cell >= 11 && cell <= 16) {
					PuzzleCanvas.player.direction = 0;
				}
				// No direction means no move this frame, and the loop stays in sub-state 2.
				if (PuzzleCanvas.player.direction == 0) {
					break;
				}
				++PuzzleCanvas.moveCount;
				if (PuzzleCanvas.moveCount > 99) {
					PuzzleCanvas.moveCount = 99;
				}
				// Advances to 3 and falls through, so the move starts animating in this same
				// frame.
				++this.subState;
				holdInput = false;
				walkFrame = (walkFrame + 1) % 2;
				this.spriteFrame += walkFrame;
			}
			case 3: {
				for (int i = 0; i < PuzzleCanvas.board.enemyCount; ++i) {
					PuzzleCanvas.enemies[i].update();
				}
				// update returns true when the player reaches its target cell, which sends the
				// next frame to sub-state 4.
				if (PuzzleCanvas.player.update()) {
					PuzzleCanvas.player.direction = 0;
					++this.subState;
				}
				if (!this.isPaused) {
					for (int i = 0; i < PuzzleCanvas.board.enemyCount; ++i) {
						// The player is caught only when player and enemy coordinates are exactly
						// equal after the update.
						if (PuzzleCanvas.player.x == PuzzleCanvas.enemies[i].x
								&& PuzzleCanvas.player.y == PuzzleCanvas.enemies[i].y) {
							this.subState = 5;
							ticks = 0;
							this.spriteFrame = 8;
							walkFrame = 0;
						}
					}
				}
				break;
			}
			// Landing: checks the cell under the player with a zero move, picks up an item, and
			// ends the stage on the exit once all items are in.
			case 4: {
				this.subState = 1;
				final int cell = PuzzleCanvas.board.tryMove(PuzzleCanvas.player, 0, 0);
				// Bit 0x20 marks an item on the cell and is cleared when picked up. Cells are
				// indexed x/32 + (y/32)*7, so player (64, 96) is cell 23. Bit 0x40 ends the stage
				// only after every board item is collected.
				if ((cell & 0x20) != 0x0) {
					PuzzleCanvas.board.cells[PuzzleCanvas.player.x
							/ 32 + PuzzleCanvas.player.y / 32 * 7] ^= 0x20;
					++collected;
				}
				if ((cell & 0x40) != 0x0 && collected == PuzzleCanvas.board.itemCount) {
					this.subState = 6;
					ticks = 0;
				}
				// continue starts the next frame at once, skipping the -6 check, the inputHold
				// clearing and syncFrame for this one.
				continue;
			}
			// Caught: a campaign attempt counts one loss and saves once. After 80 overlay frames
			// the attempt restarts at sub-state 0.
			case 5: {
				holdInput = true;
				if (pendingSave != 0) {
					++PuzzleCanvas.failCount;
					if (PuzzleCanvas.failCount > 255) {
						PuzzleCanvas.failCount = 255;
					}
					this.saveProgress();
					pendingSave = 0;
				}
				++this.frameCount;
				this.frameLimit = 80;
				this.spriteIndex = 71;
				this.setSoftKey(0, null);
				this.setSoftKey(1, null);
				if (this.frameCount == 1) {
					// Song 6 on the first overlay frame, song 7 on the fifteenth.
					this.playBgm(6);
				}
				if (this.frameCount == 15) {
					this.playBgm(7);
				}
				// Overlay frames skip the 90 ms throttle.
				syncFrame(false);
				if (this.frameCount > this.frameLimit) {
					this.subState = 0;
					holdInput = false;
				}
				break;
			}
			// Cleared: in campaign play the result is recorded once, then one of two overlays
			// shows and the next state is chosen.
			case 6: {
				holdInput = true;
				this.spriteFrame = 10;
				walkFrame = 0;
				if (pendingSave != 0) {
					// Keeps the smaller move count: a stored 12 and 10 moves now stores 10, and a
					// stored 0 (never cleared) always takes the new count. The high byte with the
					// other flags is kept.
					if (PuzzleCanvas.moveCount < (PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] & 0xFF) || (PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] & 0xFF) == 0x0) {
						PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] = ((PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] & 0xFF00) | PuzzleCanvas.moveCount);
					}
					// Reaching par sets 0x100.
					if (PuzzleCanvas.moveCount <= PuzzleCanvas.board.parMoves) {
						PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] |= 256;
						for (int j = 0; j < 8; ++j) {
							// Each of the eight bonusStages can award its bonus only once,
							// guarded by bit 0x400. The award counts toward bonusCount, which the
							// level screen consumes, and toward starTotal, which starts the ending
							// at 8.
							if (this.bonusStages[j] == PuzzleCanvas.selectedStage && (PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] & 0x400) == 0x0) {
								PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] |= 1024;
								++this.bonusCount;
								++this.starTotal;
							}
						}
					}
					// 0x200 marks any recorded clear, par or not.
					PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] |= 512;
					this.saveProgress();
					pendingSave = 0;
				}
				if (PuzzleCanvas.gameState != 5) {
					this.updateScore();
				}
				// When par is reached and the record is matched or beaten, images[73] shows for 70
				// frames with song 5; otherwise images[72] shows for 40 frames with song 3.
				if (PuzzleCanvas.moveCount <= PuzzleCanvas.board.parMoves && (PuzzleCanvas.moveCount <= (PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] & 0xFF) || (PuzzleCanvas.stageFlags[PuzzleCanvas.selectedStage] & 0xFF) == 0x0)) {
					++this.frameCount;
					this.spriteIndex = 73;
					this.frameLimit = 70;
					if (this.frameCount == 1) {
						this.playBgm(5);
					}
				} else {
					++this.frameCount;
					this.spriteIndex = 72;
					this.frameLimit = 40;
					if (this.frameCount == 1) {
						this.playBgm(3);
					}
				}
				this.setSoftKey(0, null);
				this.setSoftKey(1, null);
				syncFrame(false);
				// When the overlay ends, a replay goes back to the grid (16), the last step of a
				// level goes to state 10, and any other step goes to the level screen (11).
				if (this.frameCount > this.frameLimit) {
					this.frameCount = 0;
					if (PuzzleCanvas.gameState == 5) {
						PuzzleCanvas.gameState = 16;
					} else if (this.levelStart[PuzzleCanvas.levelIndex + 1] == this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex + 1) {
						PuzzleCanvas.gameState = 10;
						// This branch only runs on the last step of a level, so these (level,
						// step) pairs are exactly the last steps of levels 0 to 4. The first clear
						// of such a step marks the level in levelCleared and re-enables the
						// story.
						if ((PuzzleCanvas.levelIndex == 0 && PuzzleCanvas.stepIndex == 2) || (PuzzleCanvas.levelIndex == 1 && PuzzleCanvas.stepIndex == 4) || (PuzzleCanvas.levelIndex == 2 && PuzzleCanvas.stepIndex == 5) || (PuzzleCanvas.levelIndex == 3 && PuzzleCanvas.stepIndex == 6) || (PuzzleCanvas.levelIndex == 4 && PuzzleCanvas.stepIndex == 9)) {
							if (!this.levelCleared[PuzzleCanvas.levelIndex]) {
								this.levelCleared[PuzzleCanvas.levelIndex] = true;
								this.storyDue = true;
							}
						}
						this.saveProgress();
						// Level 5's last step (13) marks levelCleared[5] after the save above.
						if (PuzzleCanvas.levelIndex == 5 && PuzzleCanvas.stepIndex == 13) {
							if (!this.levelCleared[5]) {
								this.levelCleared[5] = true;
								this.storyDue = true;
							}
						}
						// Level 6's last step (4) shows the end message once and returns to the
						// menu.
						if (PuzzleCanvas.levelIndex == 6 && PuzzleCanvas.stepIndex == 4) {
							if (!this.endMessageShown) {
								this.showEndMessage();
							}
							PuzzleCanvas.gameState = 2;
							return;
						}
					} else {
						PuzzleCanvas.gameState = 11;
					}
					// Eight bonuses start the ending straight from here, unless it already ran.
					if (!this.endTriggered && this.starTotal == 8) {
						this.solvedCount = 6;
						this.runEnding();
						return;
					}
					holdInput = false;
				}
				break;
			}
			// Sub-states 7 and 8 show images[70] for 15 frames with song 4, then start play with
			// stage music: song 2 for levels 5 and 6, song 1 for the others.
			case 7: {
				ticks = 0;
				++this.subState;
				break;
			}
			case 8: {
				++this.frameCount;
				this.spriteIndex = 70;
				this.frameLimit = 15;
				if (this.frameCount == 1) {
					this.playBgm(4);
				}
				if (this.frameCount > this.frameLimit) {
					this.subState = 1;
					if (PuzzleCanvas.levelIndex > 4) {
						this.playBgm(2);
						break;
					}
					this.playBgm(1);
				}
				break;
			}
			// Waits four frames after loading before the overlay.
			case 9: {
				if (ticks == 4) {
					this.subState = 7;
					ticks = 0;
					this.repaint();
					this.serviceRepaints();
				}
				break;
			}
			default:
				break;
			}
			// -6 is taken only while the stage is in play, in sub-states below 5.
			if (this.subState < 5 && PuzzleCanvas.keyCode == -6) {
				// Leaving mid-stage goes back to the Select stage grid for a replay, or to the level
				// screen for campaign play.
				PuzzleCanvas.gameState = ((PuzzleCanvas.gameState == 5) ? 16 : 11);
				// With no loss or clear recorded yet in campaign play, this saves the time played
				// so far.
				if (pendingSave != 0) {
					this.saveProgress();
				}
			}
			if (!holdInput) {
				PuzzleCanvas.inputHold = 0;
			}
			syncFrame(true);
			// Leaves once the state is no longer a stage state.
			if (PuzzleCanvas.gameState != 5 && PuzzleCanvas.gameState != 12) {
				return;
			}
		}
	}

	/**
	 * Shows paintState 50 until select or -6, then marks the message shown.
	 */
	private void showEndMessage() {
		this.setSoftKey(0, PuzzleCanvas.texts[1]);
		this.setSoftKey(1, null);
		this.paintState = 50;
		while (true) {
			this.repaint();
			this.serviceRepaints();
			PuzzleCanvas.keyCode = this.takeKey();
			syncFrame(true);
			if (PuzzleCanvas.keyCode == -5 || PuzzleCanvas.keyCode == 53 || PuzzleCanvas.keyCode == -6) {
				break;
			}
		}
		this.endMessageShown = true;
	}

	/**
	 * Draws the play screen: the board, the live enemies, a frame of 16-pixel tiles around the
	 * board chosen by levelIndex, and the player last so it sits on top.
	 */
	private void drawBoard(final Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 320, 220);
		PuzzleCanvas.board.draw(graphics);
		for (int i = 0; i < PuzzleCanvas.board.enemyCount; ++i) {
			PuzzleCanvas.enemies[i].draw(graphics);
		}
		graphics.setColor(255, 0, 0);
		// frame tile images per level: edge, top-left, top-right, bottom-left, bottom-right
		final int[] array = {
				56, 61, 61, 56, 56, 56, 61, 61, 56, 56, 57, 62, 62, 57, 57, 57, 62, 62, 57, 57, 58, 63, 64, 65, 66, 59,
				67, 67, 59, 59, 60, 60, 60, 60, 60 };
		// Two 16-pixel edge tiles per 32-pixel cell; the top row sits at board.y - 22, the bottom
		// row just below the last cell row.
		for (int j = 0; j < PuzzleCanvas.board.columns * 2; ++j) {
			graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5]], PuzzleCanvas.board.x + j
					* 16, PuzzleCanvas.board.y - 22, 20);
			graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5]], PuzzleCanvas.board.x + j
					* 16, PuzzleCanvas.board.y + PuzzleCanvas.board.rows * 32, 20);
		}
		graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5 + 1]],
				PuzzleCanvas.board.x - 16, PuzzleCanvas.board.y - 22, 20);
		graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5 + 2]],
				PuzzleCanvas.board.x + PuzzleCanvas.board.columns * 32, PuzzleCanvas.board.y - 22, 20);
		int k;
		for (k = 0; k < PuzzleCanvas.board.rows * 2; ++k) {
			graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5]],
					PuzzleCanvas.board.x - 16, PuzzleCanvas.board.y + k * 16, 20);
			graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5]],
					PuzzleCanvas.board.x + PuzzleCanvas.board.columns * 32, PuzzleCanvas.board.y + k * 16, 20);
		}
		// The bottom corners go at the row after the side loop, where k = rows * 2.
		graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5 + 3]],
				PuzzleCanvas.board.x - 16, PuzzleCanvas.board.y + k * 16, 20);
		graphics.drawImage(PuzzleCanvas.images[array[PuzzleCanvas.levelIndex * 5 + 4]],
				PuzzleCanvas.board.x + PuzzleCanvas.board.columns * 32, PuzzleCanvas.board.y + k * 16, 20);
		// Player image 20 + spriteFrame, raised 4 pixels.
		graphics.drawImage(PuzzleCanvas.images[20 + this.spriteFrame], PuzzleCanvas.player.x
				+ PuzzleCanvas.board.x, PuzzleCanvas.player.y + PuzzleCanvas.board.y - 4, 20);
	}

	/**
	 * Draws the map. With n 0: a cleared screen, every reached level marker and the path dots so
	 * far. With n 1: only the current level's marker over whatever is already drawn. Map units are
	 * doubled and shifted 40 pixels right.
	 */
	private void drawMapScreen(final int n, final Graphics graphics) {
		this.setSoftKey(0, PuzzleCanvas.texts[2]);
		this.setSoftKey(1, this.soundOn ? PuzzleCanvas.texts[20] : PuzzleCanvas.texts[19]);
		if (n == 0) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 320, 220);
		}
		graphics.drawImage(PuzzleCanvas.images[6], 40, 0, 20);
		if (n == 0) {
			for (int i = 0; i < this.solvedCount + 1; ++i) {
				graphics.drawImage(PuzzleCanvas.images[75], 40 + (this.levelPositions[i * 2] << 1),
						this.levelPositions[i * 2 + 1] << 1, 20);
			}
			for (int j = 0; j < this.levelFirstPoint[this.solvedCount]; ++j) {
				graphics.drawImage(PuzzleCanvas.images[78], 40 + (this.pathPoints[j * 2 + 0] << 1),
						this.pathPoints[j * 2 + 1] << 1, 20);
			}
		} else {
			graphics.drawImage(PuzzleCanvas.images[75], 40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] << 1),
					this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] << 1, 20);
		}
		graphics.drawImage(PuzzleCanvas.images[76], 68, 2, 20);
		// images[77] moves one pixel left per 300000 ms of playTime and wraps after 16; 1200000 ms
		// gives 4, drawn at x 72.
		graphics.drawImage(PuzzleCanvas.images[77], 76 - PuzzleCanvas.playTime / 300000 % 16, 2, 20);
	}

	/**
	 * Title bar for the grid screen: a filled strip one text line high at y 7, white text, and
	 * three nested outline rectangles around the screen.
	 */
	private void drawTitleBar(final String s, final Graphics graphics) {
		graphics.setColor(91, 4, 20);
		graphics.fillRect(0, 7, 320, PuzzleCanvas.lineHeight + 2);
		graphics.setColor(173, 123, 21);
		graphics.drawRect(0, 7, 319, PuzzleCanvas.lineHeight + 2 - 1);
		graphics.setColor(255, 255, 255);
		graphics.drawString(s, 6, 8 + this.textOffset + 3, 20);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(0, 0, 319, 219);
		graphics.setColor(199, 159, 108);
		graphics.drawRect(2, 2, 315, 215);
		graphics.setColor(249, 244, 215);
		graphics.drawRect(1, 1, 317, 217);
	}

	/**
	 * Save record layout, 200 bytes. Bytes 0-99 hold the 50 stage flags as big-endian 16-bit
	 * values. Bytes 100-101 hold play time in whole seconds. Byte 102 is failCount, byte 103 is
	 * rankIndex, and bytes 104-109 are stageCounts. Byte 110 is 0 when soundOn is set, byte 111 is
	 * solvedCount, and byte 112 is 0 when storyDue is set. Only the top 16 bits of a flag survive
	 * in bytes 0-99, and initGame must read the fields in the same order.
	 */
	private void saveProgress() {
		// 100 bytes of stage flags, then time, counters and option flags
		final byte[] array = new byte[200];
		int i;
		for (i = 0; i < 50; ++i) {
			// Big-endian pair: 0x1205 stores 0x12, then 0x05.
			array[i * 2 + 0] = (byte) (PuzzleCanvas.stageFlags[i] / 256);
			array[i * 2 + 1] = (byte) (PuzzleCanvas.stageFlags[i] % 256);
		}

		int n = i * 2;

		// Whole seconds: 300500 ms stores 300, as bytes 1 and 44.
		final int seconds = PuzzleCanvas.playTime / 1000;
		array[n + 0] = (byte) (seconds / 256);
		array[n + 1] = (byte) (seconds % 256);
		array[n + 2] = (byte) PuzzleCanvas.failCount;
		array[n + 3] = (byte) PuzzleCanvas.rankIndex;
		int j;
		for (j = 4; j < 10; ++j) {
			array[n + j] = (byte) PuzzleCanvas.stageCounts[j - 4];
		}
		array[n + j] = (byte) (this.soundOn ? 0 : 1);
		array[n + j + 1] = (byte) this.solvedCount;
		array[n + j + 2] = (byte) (this.storyDue ? 0 : 1);
		// Replaces the DC record, then rewrites HIGHSCORE, so every save writes both.
		saveData(array, 0, 200);
		this.saveHighScore();
	}

	/**
	 * Clears any translation left by earlier translate calls, then draws the logo centred and a
	 * bar filling 298 * progress / n pixels; 41 of 82 gives 149.
	 */
	private static void drawLoading(final Graphics graphics, final int progress, final int n) {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 320, 220);
		graphics.drawImage(PuzzleCanvas.logoImage, (320 - PuzzleCanvas.logoImage.getWidth()) / 2,
				(240 - PuzzleCanvas.logoImage.getHeight()) / 2, 20);
		final int n2 = 120 + PuzzleCanvas.logoImage.getHeight();
		graphics.setColor(255, 255, 255);
		graphics.drawRect(10, n2, 300, 4);
		graphics.fillRect(12, n2 + 2, 298 * progress / n, 1);
	}

	/**
	 * Redraws the whole screen on each repaint, chosen by paintState, then draws the soft-key bar
	 * except on the language and loading screens.
	 */
	public final void paint(final Graphics g2) {
		g2.setFont(PuzzleCanvas.font);

		switch (this.paintState) {
		case -2:
			g2.setColor(0, 0, 0);
			g2.fillRect(0, 0, 320, 240);
			// Five language names 44 pixels apart from y 20; the selected one is yellow.
			for (int i = 0; i < 5; i++) {
				g2.setColor(255, 255, 255);
				if (this.languageIndex == i) {
					g2.setColor(255, 255, 0);
				}
				g2.drawString(this.languageNames[i], (320 - PuzzleCanvas.font.stringWidth(this.languageNames[i])) / 2, 20 + 44 * i,
						20);
			}
			break;
		case -1: {
			try {
				// The logo is loaded on every loading frame; if that fails, nothing is drawn.
				PuzzleCanvas.logoImage = Image.createImage("/logo.png");
				g2.setColor(0, 0, 0);
				g2.fillRect(0, 0, 320, 240);
				drawLoading(g2, this.loadProgress, 82);
			} catch (Exception ex) {
			}
			break;
		}
		 
		case 2: {
			// Menu labels are set from paint on each frame.
			this.setSoftKey(0, null);
			this.setSoftKey(1, PuzzleCanvas.texts[0]);
			g2.setFont(PuzzleCanvas.font);
			g2.setColor(0, 0, 0);
			g2.fillRect(0, 0, 320, 220);
			g2.drawImage(PuzzleCanvas.images[0], 42, 0, 20);
			g2.drawImage(PuzzleCanvas.images[10], 60, 194, 20);
			this.textY = 137;
			g2.setColor(255, 255, 255);
			// -1 hides the high score.
			if (PuzzleCanvas.highScore != -1) {
				g2.drawString(Integer.toString(PuzzleCanvas.highScore),
						(320 - PuzzleCanvas.font.stringWidth(Integer.toString(PuzzleCanvas.highScore))) / 2,
						this.textY + 8, 20);
			}
			switch (this.menuOption) {
			case 0:
				// Texts wider than 280 pixels are cut to 10 characters plus "..".
				g2.drawString(ellipsize(PuzzleCanvas.texts[8], 280, 12),
						(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[8])) / 2, this.textY
								+ PuzzleCanvas.lineHeight + 9, 20);
				break;
			case 1:
				g2.drawString(ellipsize(PuzzleCanvas.texts[9], 280, 12),
						(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[9])) / 2, this.textY
								+ PuzzleCanvas.lineHeight + 9, 20);
				break;
			case 2:
				
				g2.drawString(ellipsize(PuzzleCanvas.texts[10], 280, 12),
						(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[10])) / 2, this.textY
								+ PuzzleCanvas.lineHeight + 9, 20);
				break;
			case 3:
				if (this.soundOn) {
					
					g2.drawString(ellipsize(PuzzleCanvas.texts[12], 280, 12),
							(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[12])) / 2, this.textY
									+ PuzzleCanvas.lineHeight + 9, 20);
				} else {
					g2.drawString(ellipsize(PuzzleCanvas.texts[13], 280, 12),
							(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[13])) / 2, this.textY
									+ PuzzleCanvas.lineHeight + 9, 20);
				}
				break;
			case 4:
				g2.drawString(ellipsize(PuzzleCanvas.texts[22], 280, 12),
						(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[22])) / 2, this.textY
								+ PuzzleCanvas.lineHeight + 9, 20);
				break;
			case 5:
				g2.drawString(ellipsize(PuzzleCanvas.texts[23], 280, 12),
						(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[23])) / 2, this.textY
								+ PuzzleCanvas.lineHeight + 9, 20);
				break;
			}
			// images[7] and images[8] sit at the two ends of the option line.
			g2.drawImage(
					PuzzleCanvas.images[7],
				 4,
					this.textY + (PuzzleCanvas.lineHeight * 2 + 3) - 16,
					20);
			g2.drawImage(
					PuzzleCanvas.images[8],
					300,
					this.textY + (PuzzleCanvas.lineHeight * 2 + 3) - 16,
					20);
			if (this.isPaused) {
				g2.setColor(255, 255, 255);
				g2.drawString(PuzzleCanvas.texts[21],
						(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[21])) / 2, this.textY
								+ PuzzleCanvas.lineHeight * 3 + 9, 20);

			}
			break;
		}
		case 12: {
			// Clearing stepChosen here ends the one frame in which the level screen shows it.
			this.stepChosen = false;
			switch (this.subState) {
			// The board shows in these sub-states; in 0, 2, 4 and 9 this branch draws nothing.
			case 1:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
				this.drawBoard(g2);
				// No overlay outside 1 to frameLimit; resetting here readies frameCount for the
				// next overlay.
				if (this.frameCount <= 0 || this.frameCount > this.frameLimit) {
					this.frameCount = 0;
					break;
				}
				if (this.spriteIndex == 71) {
					g2.drawImage(PuzzleCanvas.images[32],
							PuzzleCanvas.player.x + PuzzleCanvas.board.x,
							PuzzleCanvas.player.y + PuzzleCanvas.board.y, 20);
				}
				g2.drawImage(
						PuzzleCanvas.images[this.spriteIndex],
						(320 - PuzzleCanvas.images[this.spriteIndex].getWidth()) / 2,
						(220 - PuzzleCanvas.images[this.spriteIndex].getHeight()) / 2, 20);
				// Score line under the overlay, skipped for replays and for images[70]. Three
				// black copies one pixel off give an outline, then white goes on top.
				if (PuzzleCanvas.gameState != 5
						&& this.spriteIndex != 70) {
					g2.setColor(0, 0, 0);

					g2.drawString(PuzzleCanvas.texts[43] + " " + this.score,
							(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[43] + " "
									+ this.score)) / 2,
							(220 - PuzzleCanvas.images[this.spriteIndex].getHeight()) / 2
									+ PuzzleCanvas.images[this.spriteIndex].getHeight() + 10 + 1, 20);
					g2.drawString(PuzzleCanvas.texts[43] + " " + this.score,
							(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[43] + " "
									+ this.score)) / 2,
							(220 - PuzzleCanvas.images[this.spriteIndex].getHeight()) / 2
									+ PuzzleCanvas.images[this.spriteIndex].getHeight() + 10 - 1, 20);
					g2.drawString(PuzzleCanvas.texts[43] + " " + this.score,
							(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[43] + " "
									+ this.score)) / 2 - 1,
							(220 - PuzzleCanvas.images[this.spriteIndex].getHeight()) / 2
									+ PuzzleCanvas.images[this.spriteIndex].getHeight() + 10 - 1, 20);
					g2.setColor(255, 255, 255);
					g2.drawString(PuzzleCanvas.texts[43] + " " + this.score,
							(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[43] + " "
									+ this.score)) / 2,
							(220 - PuzzleCanvas.images[this.spriteIndex].getHeight()) / 2
									+ PuzzleCanvas.images[this.spriteIndex].getHeight() + 10, 20);
				}
			}
			break;
		}
		// Confirm screen: the wrapped question from texts[6], the two answers texts[17] and
		// texts[18], and images[8] beside the chosen one.
		case 20: {
			int y = 10;
			g2.setColor(0, 0, 0);
			g2.fillRect(0, 0, 320, 220);
			g2.setColor(255, 255, 255);
			// syncFrame here paces askConfirm, which has no wait of its own.
			syncFrame(true);
			this.lines = wrapText(PuzzleCanvas.texts[6], 310);
			for (int n = 0; n < this.lines.length; ++n) {
				g2.drawString(this.lines[n],
						(320 - PuzzleCanvas.font.stringWidth(this.lines[n])) / 2, y + 5, 20);
				y += PuzzleCanvas.lineHeight;
			}
			g2.drawString(PuzzleCanvas.texts[17], (320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[17])) / 2,
					165, 20);
			g2.drawString(PuzzleCanvas.texts[18], (320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[18])) / 2,
					165 + PuzzleCanvas.lineHeight + 4, 20);
			if (this.menuSel == 0) {
				g2.drawImage(PuzzleCanvas.images[8], 10, 173, 20);
			} else {
				g2.drawImage(PuzzleCanvas.images[8], 10, 165 + PuzzleCanvas.lineHeight + 4 + 8, 20);
			}
			break;
		}
		case 30:
			g2.setColor(0, 0, 0);
			g2.fillRect(0, 0, 320, 220);
			this.drawTitleBar(PuzzleCanvas.texts[10], g2);
			g2.setColor(249, 244, 215);

			// Grid of 50 squares, 30 pixels apart across and 22 down; stage j sits at column j %
			// 10, row j / 10.
			for (int j = 0; j < 50; ++j) {
				if ((PuzzleCanvas.stageFlags[j] & 0x1000) != 0x0) {
					g2.setColor(255, 255, 255);
				} else {
					g2.setColor(128, 128, 128);
				}
				g2.fillRect(10 + 30 * (j % 10) + 4, 89 + 22 * (j / 10) + 13, 18, 18);
			}
			g2.setColor(255, 0, 0);
			g2.drawRect(8 + 30 * this.cursorX + 4, 87 + 22 * this.cursorY + 13, 21, 21);
			g2.setColor(0, 0, 0);
			// Clears the area for the level name before writing it.
			g2.fillRect(4, PuzzleCanvas.lineHeight + 14, 85, 30);
			if ((PuzzleCanvas.stageFlags[this.cursorY * 10 + this.cursorX] & 0x1000) != 0x0) {
				g2.setColor(255, 255, 255);
				g2.drawString(PuzzleCanvas.texts[27 + PuzzleCanvas.levelIndex], 6,
						PuzzleCanvas.lineHeight + 16 + this.textOffset, 20);
				g2.setColor(0, 0, 0);
				// A selectable stage shows its level name and a board preview; others show
				// texts[47] in grey.
				PuzzleCanvas.board.loadLevel(this.cursorY * 10 + this.cursorX);
				PuzzleCanvas.board.drawPreview(g2);
			} else {
				g2.setColor(128, 128, 128);
				g2.drawString(PuzzleCanvas.texts[47], 6, PuzzleCanvas.lineHeight + 16 + this.textOffset, 20);
			}
			g2.setColor(255, 255, 255);
			break;
		case 40:
			// Nothing is drawn when no story is due.
			if (this.storyDue) {
				
				g2.setColor(0, 0, 0);
				g2.fillRect(0, 0, 320, 220);
				if (this.bgIndex != 0) {
					g2.drawImage(PuzzleCanvas.images[this.bgIndex],
							40, 0, 20);
				} else {
					g2.drawImage(PuzzleCanvas.images[6],
							40, 0, 20);
				}
				g2.setColor(0, 3, 93);
				g2.fillRect(0, 160 + PuzzleCanvas.lineHeight * 2 - 5 - 44, 320, 220
						- (160 + PuzzleCanvas.lineHeight * 2 - 5) + 44);
				g2.setColor(255, 255, 255);
				g2.drawRect(2,
						160 + PuzzleCanvas.lineHeight * 2 - 5 + 2 - 44,
						316,
						220
								- (160 + PuzzleCanvas.lineHeight * 2 - 5) - 4
								+ 44);
				int y = 0;
				// Count 6 shows texts[41] and texts[42] joined; counts 0 to 5 show texts[35 +
				// count].
				if (this.solvedCount == 6) {
					this.lines = wrapText(PuzzleCanvas.texts[41]
							+ PuzzleCanvas.texts[42],
							314);
				} else {
					this.lines = wrapText(
							PuzzleCanvas.texts[35 + this.solvedCount], 314);
				}
				if (this.lines != null) {
					// Three lines from textLine, each lineHeight - 4 below the one before.
					for (int k = this.textLine; k < this.textLine + 3; ++k) {
						if (k < this.lines.length) {
							g2.drawString(this.lines[k], 4, 160 + PuzzleCanvas.lineHeight
											* 2 + y - 2 - 43, 20);
							y += PuzzleCanvas.lineHeight - 4;
						}
					}
				}
			}
			break;
		case 50: {
			int y = 176;
			g2.setColor(0, 0, 0);
			g2.fillRect(0, 0, 320, 220);

			// Eleven pairs of 5-pixel bands, the colour stepping with the index.
			for (this.loopIndex = 0; this.loopIndex < 11; ++this.loopIndex) {
				g2.setColor(1 + 9 * this.loopIndex,
						this.loopIndex / 2, 2 * this.loopIndex);
				g2.fillRect(0, 150 - 5 * this.loopIndex, 320, 5);
				g2.fillRect(0, 110 + 5 * this.loopIndex, 320, 5);
			}
			g2.setColor(255, 255, 255);
			g2.drawString(ellipsize(PuzzleCanvas.texts[45], 318, 15),
					(320 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[45])) / 2, 5, 20);
			g2.setColor(253, 108, 2);
			g2.drawLine(0, 62, 320, 62);
			g2.drawImage(PuzzleCanvas.images[73], 108, 46, 20);
			g2.drawImage(PuzzleCanvas.images[30], 145, 92, 20);
			g2.drawImage(PuzzleCanvas.images[9], 145, 74, 20);
			g2.setColor(255, 255, 255);
			// texts[44] wrapped and centred below y 176.
			this.lines = wrapText(PuzzleCanvas.texts[44], 318);
			if (this.lines != null) {
				for (int l = 0; l < this.lines.length; ++l) {
					g2.drawString(this.lines[l], (320 - PuzzleCanvas.font.stringWidth(this.lines[l])) / 2, y + 5, 20);
					y += PuzzleCanvas.lineHeight;
				}
			}
			break;
		}
		case 60:
			// Results screen: green strips top and bottom, the high score and texts[46], and eight
			// empty bonus slots in two rows of four.
			g2.setColor(74, 108, 41);
			g2.fillRect(0, 0, 320, 5);
			g2.fillRect(0, 215, 320, 5);
			g2.setColor(200, 200, 150);
			g2.fillRect(0, 5, 320, 210);
			g2.drawImage(PuzzleCanvas.images[74], 106, 8, 20);
			g2.setColor(0, 0, 0);
			g2.drawString(PuzzleCanvas.texts[43], 160 - PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[43]), 41, 20);
			g2.drawString(" " + PuzzleCanvas.highScore, 160, 41, 20);
			g2.drawString(ellipsize(PuzzleCanvas.texts[46], 160, 15), 160
					- PuzzleCanvas.font.stringWidth(PuzzleCanvas.texts[46]), 41
					+ PuzzleCanvas.lineHeight, 20);
			for (this.loopIndex = 0; this.loopIndex < 8; ++this.loopIndex) {
				g2.drawImage(PuzzleCanvas.images[80],
						160 + this.loopIndex % 4 * 8 + 5, 41 + PuzzleCanvas.lineHeight
								+ this.loopIndex / 4 * 8, 20);
			}
			switch (this.subState) {
			case 1:
				if (this.tickCounter > 10) {
					// From tick 11, one more filled slot each frame up to starBonus. From tick 21,
					// all of them, plus images[68] for 7 or more (else images[69]) and texts[26].
					for (this.loopIndex = 0; this.loopIndex < this.tickCounter - 10 && this.loopIndex < this.starBonus; ++this.loopIndex) {
						g2.drawImage(PuzzleCanvas.images[79],
								160 + this.loopIndex % 4 * 8 + 5, 41 + PuzzleCanvas.lineHeight
										+ this.loopIndex / 4 * 8, 20);
					}
				}
				if (this.tickCounter > 20) {
					for (this.loopIndex = 0; this.loopIndex < this.starBonus; ++this.loopIndex) {
						g2.drawImage(PuzzleCanvas.images[79],
								160 + this.loopIndex % 4 * 8 + 5, 41 + PuzzleCanvas.lineHeight
										+ this.loopIndex / 4 * 8, 20);
					}
					g2.drawImage(
							PuzzleCanvas.images[(this.starBonus >= 7) ? 68 : 69],
							112, 41 + PuzzleCanvas.lineHeight * 3, 20);
					final String[] resultLines = wrapText(PuzzleCanvas.texts[26], 318);
					for (int y2 = 41 + PuzzleCanvas.lineHeight * 3 + 32 + PuzzleCanvas.lineHeight, n7 = 0; n7 < resultLines.length; y2 += PuzzleCanvas.lineHeight, ++n7) {
						g2.drawString(resultLines[n7],
								(320 - PuzzleCanvas.font.stringWidth(resultLines[n7])) / 2, y2 + 1, 20);
					}
				}
				break;
			}
			break;
		case 70:
			// Ending: sub-state 0 draws images[29] at y jumpHeights[tick - 1] with a grey line
			// from the top to it; sub-state 2 draws the closing text panel.
			switch (this.subState) {
			case 0: {
				g2.setColor(0, 0, 0);
				g2.fillRect(0, 0, 320, 220);
				g2.setColor(128, 128, 128);
				g2.drawLine(160, 0, 160, this.jumpHeights[this.tickCounter - 1]);
				g2.drawImage(PuzzleCanvas.images[29], 133, this.jumpHeights[this.tickCounter - 1], 20);
				break;
			}
			case 2: {
				g2.setColor(0, 3, 93);
				g2.fillRect(0, 160 + PuzzleCanvas.lineHeight * 2 - 5 - 44, 320, 220
						- (160 + PuzzleCanvas.lineHeight * 2 - 5) + 44);
				g2.setColor(255, 255, 255);
				g2.drawRect(2, 160 + PuzzleCanvas.lineHeight * 2 - 5 + 2 - 44, 316, 220
						- (160 + PuzzleCanvas.lineHeight * 2 - 5) - 4 + 44);
				int y = 0;
				this.lines = wrapText(PuzzleCanvas.texts[34], 316);
				for (int n8 = this.textLine; n8 < this.textLine + 3; ++n8) {
					if (n8 < this.lines.length) {
						g2.drawString(this.lines[n8], 4, 160 + PuzzleCanvas.lineHeight * 2 + y - 2 - 43, 20);
						y += PuzzleCanvas.lineHeight - 4;
					}
				}
				break;
			}
			case 3: {
				g2.setColor(0, 0, 0);
				g2.fillRect(0, 0, 320, 220);
				g2.setColor(128, 128, 128);
				g2.drawLine(160, 0, 160, 24 - this.tickCounter * 8);
				g2.drawImage(PuzzleCanvas.images[29], 133, 96 - this.tickCounter * 8, 20);
				break;
			}
			}
			break;
		case 80: {
			drawHelp(g2);
			break;
		}


		// Level screen, drawn by animPhase: the map and a marker frame in 0, the panel growing in
		// 1 and shrinking in 5, the path walk in 6, and the step strip in 3 and 4. The status bar
		// follows.
		case 101: {
			g2.setColor(0, 0, 0);
			g2.fillRect(0, 0, 320, 220);
			if (this.animPhase != 0) {
				if (this.animPhase == 1) {
					g2.setColor(0, 0, 0);
					g2.fillRect(0, 0, 320, 220);
					this.drawMapScreen(1, g2);
					g2.setColor(255, 255, 255);
					// Eight copies of the level name at one-pixel offsets make an outline; index
					// 4, the centre, is skipped.
					for (this.loopIndex = 0; this.loopIndex < 9; ++this.loopIndex) {
						if (this.loopIndex == 4) {
							++this.loopIndex;
						}
						g2.drawString(PuzzleCanvas.texts[27 + PuzzleCanvas.levelIndex], 8 + this.loopIndex % 3 - 1,
								4 + this.loopIndex / 3 - 1 + this.textOffset, 20);
					}
					// The name fades from 224 at tick 1 to 0 at tick 8; outside ticks 1 to 8 it
					// stays white.
					if (256 - 32 * this.tickCounter >= 0 && 256 - 32 * this.tickCounter <= 255) {
						g2.setColor(256 - 32 * this.tickCounter, 256 - 32 * this.tickCounter, 256 - 32 * this.tickCounter);
					}
					g2.drawString(PuzzleCanvas.texts[27 + PuzzleCanvas.levelIndex], 8, 4 + this.textOffset, 20);
					g2.setColor(74, 108, 41);
					// The panel widens 19 pixels a tick, reaching 146 pixels at tick 8.
					g2.fillRect(this.tickCounter - 8 + 5, 108, this.tickCounter * 19 - 6, 71);
					g2.setColor(200, 200, 150);
					g2.fillRect(this.tickCounter - 8 + 5, 111, this.tickCounter * 19 - 6, 65);
					g2.drawImage(PuzzleCanvas.images[12], this.tickCounter - 8, 104, 20);
					g2.drawImage(PuzzleCanvas.images[13], this.tickCounter * 19 - 10, 96, 20);
					g2.setColor(255, 255, 255);
					g2.drawRect(2, 220 - PuzzleCanvas.lineHeight * 2 + 1 + 15, 315, PuzzleCanvas.lineHeight * 2 - 4 - 15);
				}
			} else {
				this.drawMapScreen(0, g2);
				g2.setColor(255, 255, 255);
				g2.drawRect(2, 220 - PuzzleCanvas.lineHeight * 2 + 1 + 15, 315, PuzzleCanvas.lineHeight * 2 - 4 - 15);
				g2.setColor(255, 0, 0);
				
				// a - 2 << 1 is (a - 2) << 1: frames 2 and 3 map units around the marker, doubled
				// to screen pixels.
				g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 2 << 1), this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 2 << 1, 23, 23);
				g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 2 << 1) + 1, (this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 2 << 1) + 1, 21, 21);
				g2.setColor(160, 0, 0);
				g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 3 << 1), this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 3 << 1, 27, 27);
				g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 3 << 1) + 1, (this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 3 << 1) + 1, 25, 25);
			}
			if (this.animPhase == 4) {
				g2.setColor(74, 108, 41);
				g2.fillRect(5, 108, 296, 71);
				g2.setColor(200, 200, 150);
				g2.fillRect(5, 111, 296, 65);
			} else if (this.animPhase == 5) {
				g2.setColor(0, 0, 0);
				g2.fillRect(0, 0, 320, 220);
				this.drawMapScreen(1, g2);
				// 9 - tick shrinks the panel back, the reverse of phase 1.
				this.drawOffset = 9 - this.tickCounter;
				g2.setColor(74, 108, 41);
				g2.fillRect(this.drawOffset - 8 + 5, 108, this.drawOffset * 19 - 6, 71);
				g2.setColor(200, 200, 150);
				g2.fillRect(this.drawOffset - 8 + 5, 111, this.drawOffset * 19 - 6, 65);
				g2.drawImage(PuzzleCanvas.images[12], this.drawOffset - 8, 104, 20);
				g2.drawImage(PuzzleCanvas.images[13], this.drawOffset * 19 - 10, 96, 20);
				g2.setColor(255, 255, 255);
				g2.drawRect(2, 220 - PuzzleCanvas.lineHeight * 2 + 1 + 15, 315, PuzzleCanvas.lineHeight * 2 - 4 - 15);
			} else if (this.animPhase == 6) {
				this.drawMapScreen(0, g2);
				// While walking, the frame follows path point loopIndex; on arrival it frames the
				// level marker.
				if (this.moving) {
					g2.setColor(255, 0, 0);
					g2.drawRect(40 + (this.pathPoints[this.loopIndex * 2] - 6 << 1), this.pathPoints[this.loopIndex * 2 + 1] - 6 << 1, 23, 23);
					g2.drawRect(40 + (this.pathPoints[this.loopIndex * 2] - 6 << 1) + 1, (this.pathPoints[this.loopIndex * 2 + 1] - 6 << 1) + 1, 21, 21);
					g2.setColor(160, 0, 0);
					g2.drawRect(40 + (this.pathPoints[this.loopIndex * 2] - 7 << 1), this.pathPoints[this.loopIndex * 2 + 1] - 7 << 1, 27, 27);
					g2.drawRect(40 + (this.pathPoints[this.loopIndex * 2] - 7 << 1) + 1, (this.pathPoints[this.loopIndex * 2 + 1] - 7 << 1) + 1, 25, 25);
				} else {
					g2.setColor(255, 0, 0);
					g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 2 << 1), this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 2 << 1, 23, 23);
					g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 2 << 1) + 1, (this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 2 << 1) + 1, 21, 21);
					g2.setColor(160, 0, 0);
					g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 3 << 1), this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 3 << 1, 27, 27);
					g2.drawRect(40 + (this.levelPositions[PuzzleCanvas.levelIndex * 2] - 3 << 1) + 1, (this.levelPositions[PuzzleCanvas.levelIndex * 2 + 1] - 3 << 1) + 1, 25, 25);
				}
				g2.setColor(255, 255, 255);
				g2.drawRect(2, 220 - PuzzleCanvas.lineHeight * 2 + 1 + 15, 315, PuzzleCanvas.lineHeight * 2 - 4 - 15);
			}
			if (this.animPhase == 3 || this.animPhase == 4) {
				this.drawMapScreen(1, g2);
				g2.setColor(255, 255, 255);
				g2.setColor(255, 255, 255);
				for (this.loopIndex = 0; this.loopIndex < 9; ++this.loopIndex) {
					if (this.loopIndex == 4) {
						++this.loopIndex;
					}
					g2.drawString(PuzzleCanvas.texts[27 + PuzzleCanvas.levelIndex], 8 + this.loopIndex % 3 - 1,
							4 + this.loopIndex / 3 - 1 + this.textOffset, 20);
				}
				g2.setColor(0, 0, 0);
				g2.drawString(PuzzleCanvas.texts[27 + PuzzleCanvas.levelIndex], 8, 4 + this.textOffset, 20);
				g2.setColor(74, 108, 41);
				g2.fillRect(5, 108, 296, 71);
				g2.setColor(200, 200, 150);
				g2.fillRect(5, 111, 296, 65);
				g2.setColor(255, 255, 255);
				g2.drawRect(2, 220 - PuzzleCanvas.lineHeight * 2 + 1 + 15, 315, PuzzleCanvas.lineHeight * 2 - 4 - 15);
				// For each opened step: connector lines toward the next steps by cell type, grey
				// then light. Each line is drawn four times at one-pixel offsets to make a 2-pixel
				// stroke at doubled scale. Then the step image.
				for (this.loopIndex = 0; this.loopIndex < 14; ++this.loopIndex) {
					if (this.spriteData[this.loopIndex * 3] != 0) {
						this.drawOffset = this.spriteData[this.loopIndex * 3 + 1] - this.scrollOffset;
						g2.translate(0, -10);
						// Connectors are drawn only for played steps with some part within the
						// visible strip.
						if ((PuzzleCanvas.stageFlags[this.levelStart[PuzzleCanvas.levelIndex] + this.loopIndex] & 0xFF) != 0x0 && this.drawOffset + 28 > 0 && this.drawOffset + 5 < 150) {
							g2.setColor(128, 128, 128);

							switch (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + this.loopIndex]) {
							case 0:
							case 1:
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2);
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1);
								g2.setColor(175, 171, 124);
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2);
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1);
								break;
							case 4:
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2);
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 4) * 2 + 1);
								g2.drawLine((this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2);
								g2.drawLine((this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2);
								g2.drawLine((this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1);
								g2.drawLine((this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1);
								g2.drawLine((this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2, (this.drawOffset + 28) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
								g2.drawLine((this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2, (this.drawOffset + 28) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
								g2.drawLine((this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1, (this.drawOffset + 28) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
								g2.drawLine((this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1, (this.drawOffset + 28) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
								g2.setColor(175, 171, 124);
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 19) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 19) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2);
								g2.drawLine((this.drawOffset + 12) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 19) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1);
								g2.drawLine((this.drawOffset + 12) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 19) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1);
								g2.drawLine((this.drawOffset + 19) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 19) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2);
								g2.drawLine((this.drawOffset + 19) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2, (this.drawOffset + 19) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2);
								g2.drawLine((this.drawOffset + 19) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 19) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1);
								g2.drawLine((this.drawOffset + 19) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 3) * 2 + 1, (this.drawOffset + 19) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1);
								g2.drawLine((this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2, (this.drawOffset + 28) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2);
								g2.drawLine((this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2, (this.drawOffset + 28) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2);
								g2.drawLine((this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1, (this.drawOffset + 28) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1);
								g2.drawLine((this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1, (this.drawOffset + 28) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 6) * 2 + 1);
								break;
							case 2:
								// A fork step draws its upper connector only after par.
								if ((PuzzleCanvas.stageFlags[this.levelStart[PuzzleCanvas.levelIndex] + this.loopIndex] & 0x100) != 0x0) {
									g2.drawLine((this.drawOffset + 5) * 2, this.spriteData[this.loopIndex * 3 + 2] * 2, (this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
									g2.drawLine((this.drawOffset + 5) * 2 + 1, this.spriteData[this.loopIndex * 3 + 2] * 2, (this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
									g2.drawLine((this.drawOffset + 5) * 2, this.spriteData[this.loopIndex * 3 + 2] * 2 + 1, (this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
									g2.drawLine((this.drawOffset + 5) * 2 + 1, this.spriteData[this.loopIndex * 3 + 2] * 2 + 1, (this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
									g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2);
									g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2);
									g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2 + 1);
									g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 4) * 2 + 1);
									g2.setColor(175, 171, 124);
									g2.drawLine((this.drawOffset + 5) * 2, this.spriteData[this.loopIndex * 3 + 2] * 2, (this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
									g2.drawLine((this.drawOffset + 5) * 2 + 1, this.spriteData[this.loopIndex * 3 + 2] * 2, (this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
									g2.drawLine((this.drawOffset + 5) * 2, this.spriteData[this.loopIndex * 3 + 2] * 2 + 1, (this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
									g2.drawLine((this.drawOffset + 5) * 2 + 1, this.spriteData[this.loopIndex * 3 + 2] * 2 + 1, (this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
									g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
									g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2);
									g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
									g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] - 5) * 2 + 1);
								}
								g2.setColor(128, 128, 128);
								g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2, (this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2);
								g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2, (this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2);
								g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2 + 1, (this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1);
								g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2 + 1, (this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1);
								g2.drawLine((this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2);
								g2.drawLine((this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2);
								g2.drawLine((this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2 + 1);
								g2.drawLine((this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 13) * 2 + 1);
								g2.setColor(175, 171, 124);
								g2.drawLine((this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2, (this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2);
								g2.drawLine((this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2, (this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2);
								g2.drawLine((this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2 + 1, (this.drawOffset + 5) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1);
								g2.drawLine((this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 7) * 2 + 1, (this.drawOffset + 5) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1);
								g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2);
								g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2);
								g2.drawLine((this.drawOffset + 6) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1, (this.drawOffset + 20) * 2, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1);
								g2.drawLine((this.drawOffset + 6) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1, (this.drawOffset + 20) * 2 + 1, (this.spriteData[this.loopIndex * 3 + 2] + 12) * 2 + 1);
							}
						}
						this.drawOffset = this.spriteData[this.loopIndex * 3 + 1] - this.scrollOffset;
						// The step image is skipped when it is off the strip.
						if (this.drawOffset > -19 && this.drawOffset < 310) {
							// Type-3 steps and kind-1 steps sit 2 pixels higher.
							if (this.cellTypes[this.levelStart[PuzzleCanvas.levelIndex] + this.loopIndex] == 3) {
								g2.drawImage(PuzzleCanvas.images[13 + this.spriteData[this.loopIndex * 3]], this.drawOffset << 1, this.spriteData[this.loopIndex * 3 + 2] - 1 << 1, 20);
							} else if (16 + this.spriteData[this.loopIndex * 3] == 17) {
								g2.drawImage(PuzzleCanvas.images[13 + this.spriteData[this.loopIndex * 3]], this.drawOffset << 1, this.spriteData[this.loopIndex * 3 + 2] - 1 << 1, 20);
							} else {
								g2.drawImage(PuzzleCanvas.images[13 + this.spriteData[this.loopIndex * 3]], this.drawOffset << 1, this.spriteData[this.loopIndex * 3 + 2] << 1, 20);
							}
						}
						g2.translate(0, 10);
						g2.drawImage(PuzzleCanvas.images[12], 0, 104, 20);
						g2.drawImage(PuzzleCanvas.images[13], 296, 96, 20);
					}
				}
				g2.translate(0, -10);
				g2.setColor(255, 0, 0);
				// The upper branch row (y 65) gets a wider cursor frame in phase 3.
				if (this.cursorY == 65 && this.animPhase == 3) {
					g2.drawRect(this.cursorX - this.scrollOffset - 2 << 1, this.cursorY - 1 << 1, 45, 19);
					g2.drawRect((this.cursorX - this.scrollOffset - 2 << 1) + 1, (this.cursorY - 1 << 1) + 1, 43, 17);
					g2.setColor(160, 0, 0);
					g2.drawRect(this.cursorX - this.scrollOffset - 3 << 1, this.cursorY - 2 << 1, 49, 23);
					g2.drawRect((this.cursorX - this.scrollOffset - 3 << 1) + 1, (this.cursorY - 2 << 1) + 1, 47, 21);
				} else {
					g2.drawRect(this.cursorX - this.scrollOffset - 2 << 1, this.cursorY - 1 << 1, 31, 19);
					g2.drawRect((this.cursorX - this.scrollOffset - 2 << 1) + 1, (this.cursorY - 1 << 1) + 1, 29, 17);
					g2.setColor(160, 0, 0);
					g2.drawRect(this.cursorX - this.scrollOffset - 3 << 1, this.cursorY - 2 << 1, 35, 23);
					g2.drawRect((this.cursorX - this.scrollOffset - 3 << 1) + 1, (this.cursorY - 2 << 1) + 1, 33, 21);
				}
				g2.translate(0, 10);
			}
			g2.setColor(64, 64, 64);
			// Status bar. A played step shows texts[50] and "moves/target", each padded to two
			// columns, such as " 7/ 9". An unplayed step shows texts[48] or texts[49] by bit
			// 0x800. The map shows the level name.
			g2.fillRect(3, 220 - PuzzleCanvas.lineHeight * 2 + 2 + 15, 314, PuzzleCanvas.lineHeight * 2 - 5 - 15);
			String s = "";
			if (this.animPhase != 0 && this.animPhase != 5) {
				if (this.animPhase == 3 || this.animPhase > 10) {
					if ((PuzzleCanvas.stageFlags[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] & 0xFF) != 0x0) {
						this.statusText = PuzzleCanvas.texts[50];
						this.loopIndex = this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex;
						if ((PuzzleCanvas.stageFlags[this.loopIndex] & 0xFF) < 10) {
							s = s + " ";
						}
						s = s + (PuzzleCanvas.stageFlags[this.loopIndex] & 0xFF) + "/";
						// The shown target drops to the record when the record is smaller.
						if ((PuzzleCanvas.stageFlags[this.loopIndex] & 0xFF) < this.bestScores[this.loopIndex]) {
							this.bestScores[this.loopIndex] = (PuzzleCanvas.stageFlags[this.loopIndex] & 0xFF);
						}
						if (this.bestScores[this.loopIndex] < 10) {
							s += " ";
						}
						s += this.bestScores[this.loopIndex];
					} else if (!this.stepChosen) {
						// While stepChosen is set, the previous status text stays.
						this.statusText = ((PuzzleCanvas.stageFlags[this.levelStart[PuzzleCanvas.levelIndex] + PuzzleCanvas.stepIndex] & 0x800) != 0x0) ? PuzzleCanvas.texts[48] : PuzzleCanvas.texts[49];
					}
				} else {
					this.statusText = "";
				}
			} else {
				this.statusText = PuzzleCanvas.texts[27 + PuzzleCanvas.levelIndex];
			}
			g2.setColor(128, 128, 128);
			// Three grey copies one pixel off, then white, give a shadow; the text is
			// right-aligned 4 to 5 pixels from the edge.
			g2.drawString(s, 320 - PuzzleCanvas.font.stringWidth(s) - 5, 197, 20);
			g2.drawString(s, 320 - PuzzleCanvas.font.stringWidth(s) - 4, 196, 20);
			g2.drawString(s, 320 - PuzzleCanvas.font.stringWidth(s) - 4, 197, 20);
			g2.setColor(255, 255, 255);
			g2.drawString(s, 320 - PuzzleCanvas.font.stringWidth(s) - 5, 196, 20);
			// s keeps the literal "" unless something was appended, so this test is true only when
			// a score string was built. The status text then starts at x 8; otherwise it is
			// centred.
			final int n11 = (s != "") ? 8 : ((320 - PuzzleCanvas.font.stringWidth(this.statusText)) / 2);
			g2.setColor(128, 128, 128);
			// Cut to 12 characters plus ".." when wider than the room left beside the score.
			g2.drawString(ellipsize(this.statusText, 320 - PuzzleCanvas.font.stringWidth(s) - 6, 14), n11, 197, 20);
			g2.drawString(ellipsize(this.statusText, 320 - PuzzleCanvas.font.stringWidth(s) - 6, 14), n11 + 1, 196, 20);
			g2.drawString(ellipsize(this.statusText, 320 - PuzzleCanvas.font.stringWidth(s) - 6, 14), n11 + 1, 197, 20);
			g2.setColor(255, 255, 255);
			g2.drawString(ellipsize(this.statusText, 320 - PuzzleCanvas.font.stringWidth(s) - 6, 14), n11, 196, 20);
			break;
		}
		// About screen; openLink draws it while endingState is 0.
		case 900: {
			System.out.println("xxxxxx");

			if (this.endingState == 0) {
				this.openLink(g2);
			}

			this.endingState = 1;

			break;
		}
		}

		// The bottom 20 pixels of the 320x240 screen hold the soft-key labels. The anchor 20, used
		// elsewhere, is TOP|LEFT.
		if (PuzzleCanvas.gameState != -1 && PuzzleCanvas.gameState != -2) {
			g2.setColor(255, 255, 255);
			g2.fillRect(0, 220, 320, 20);
			g2.setColor(0, 0, 0);
			if (this.softKeyLabels[0] != null) {
				// Anchored at the bottom edge: y 241 puts the text's bottom just past the
				// 240-pixel screen.
				g2.drawString(this.softKeyLabels[0], 1, 241, Graphics.BOTTOM | Graphics.LEFT);
			}

			
			if (this.softKeyLabels[1] != null) {
				g2.drawString(this.softKeyLabels[1], 320, 241, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}



	/**
	 * Returns s unchanged when it fits n pixels; otherwise its first n2 - 2 characters plus "..",
	 * so n2 12 keeps 10.
	 */
	private static String ellipsize(final String s, final int n, final int n2) {
		final StringBuffer sb = new StringBuffer();
		String s2;
		if (PuzzleCanvas.font.stringWidth(s) > n) {
			for (int i = 0; i < n2 - 2; ++i) {
				sb.append(s.charAt(i));
			}
			sb.append('.');
			sb.append('.');
			s2 = sb.toString();
		} else {
			s2 = s;
		}
		return s2;
	}

	/**
	 * Greedy wrap to n pixels. n3 is the current line start and n2 the last space or newline. When
	 * the text up to a break reaches n, the line ends at n2, and a newline always ends a line. At
	 * most 50 lines fit the buffer, and the result is copied to an array of the exact count.
	 */
	private static String[] wrapText(final String s, final int n) {
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;
		String[] array = new String[50];
		for (int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == ' ' || s.charAt(i) == '\n') {
				if (PuzzleCanvas.font.stringWidth(s.substring(n3, i)) >= n) {
					array[n4++] = s.substring(n3, n2);
					n3 = n2 + 1;
				} else if (s.charAt(i) == '\n') {
					array[n4++] = s.substring(n3, i);
					n3 = i + 1;
				}
				n2 = i;
			}
		}
		// A final check on the tail; then the rest of the text becomes the last line.
		if (PuzzleCanvas.font.stringWidth(s.substring(n3, s.length() - 1)) >= n) {
			array[n4++] = s.substring(n3, n2);
			n3 = n2;
		}
		array[n4++] = s.substring(n3);
		final String[] array2 = new String[n4];
		System.arraycopy(array, 0, array2, 0, array2.length);
		return array2;
	}

	/**
	 * Reads the first five UTF strings of all.txt into a new texts array and returns it; a failed
	 * read leaves nulls.
	 */
	private String[] loadLanguageNames() {
		DataInputStream dataInputStream = null;
		PuzzleCanvas.texts = new String[5];
		try {
			try {
				dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));
				for (int i = 0; i < 5; ++i) {
					PuzzleCanvas.texts[i] = dataInputStream.readUTF();
				}
			}
			finally {
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Throwable t) {
		}
		return PuzzleCanvas.texts;
	}

	/**
	 * all.txt holds the 5 language names first, then 51 strings per language. languageIndex 2, for
	 * example, skips 2*51+5 = 107 strings.
	 */
	private void loadTextPage(final int n) {
		DataInputStream dataInputStream = null;
		int n2 = 0;
		PuzzleCanvas.texts = new String[51];
		String readUTF = null;
		// skip the language list and the pages of the languages before this one
		final int n3 = n * 51 + 5;
		try {
			try {
				dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));
				for (int i = 0; i < n3; ++i) {
					dataInputStream.readUTF();
				}
				// Reading stops at the first exception, such as the end of the resource, which the
				// outer catch swallows; the strings read so far stay in texts.
				while ((readUTF = dataInputStream.readUTF()) != null) {
					PuzzleCanvas.texts[n2++] = readUTF;
				}
			}
			finally {
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Rewrites HIGHSCORE as one record: highScore, seven levelCleared flags, bonusEarned,
	 * endTriggered and starTotal, 17 bytes in all. loadHighScore reads them in this order.
	 */
	private void saveHighScore() {
		RecordStore openRecordStore = null;
		try {
			try {
				// Deleting the store first makes the new record record 1, the one loadHighScore
				// fetches.
				RecordStore.deleteRecordStore("HIGHSCORE");
				openRecordStore = RecordStore.openRecordStore("HIGHSCORE", true);
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeInt(PuzzleCanvas.highScore);
				for (int i = 0; i < 7; ++i) {
					dataOutputStream.writeBoolean(this.levelCleared[i]);
				}
				dataOutputStream.writeBoolean(this.bonusEarned);
				dataOutputStream.writeBoolean(this.endTriggered);
				dataOutputStream.writeInt(this.starTotal);
				final byte[] byteArray = byteArrayOutputStream.toByteArray();
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
				dataOutputStream.close();
			}
			finally {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Restores the HIGHSCORE fields. If the record is missing or short, getRecord or a read
	 * throws, and the remaining fields keep their values.
	 */
	private void loadHighScore() {
		RecordStore openRecordStore = null;
		try {
			try {
				final byte[] record = (openRecordStore = RecordStore.openRecordStore("HIGHSCORE", true)).getRecord(1);
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
				PuzzleCanvas.highScore = dataInputStream.readInt();
				for (int i = 0; i < 7; ++i) {
					this.levelCleared[i] = dataInputStream.readBoolean();
				}
				this.bonusEarned = dataInputStream.readBoolean();
				this.endTriggered = dataInputStream.readBoolean();
				this.starTotal = dataInputStream.readInt();
				dataInputStream.close();
			} catch (Exception ex) {
			}
			finally {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Replaces the DC store with a single record holding n2 bytes of array, starting at n.
	 */
	private static void saveData(final byte[] array, final int n, final int n2) {
		RecordStore openRecordStore = null;
		try {
			try {
				RecordStore.deleteRecordStore("DC");
				openRecordStore = RecordStore.openRecordStore("DC", true);
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.write(array, n, n2);
				final byte[] byteArray = byteArrayOutputStream.toByteArray();
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
				dataOutputStream.close();
			}
			finally {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads up to n bytes of DC record 1 into array. A missing record leaves array untouched, so
	 * initGame sees zeros.
	 */
	private static void loadData(final byte[] array, final int n) {
		RecordStore openRecordStore = null;
		try {
			try {
				final byte[] record = (openRecordStore = RecordStore.openRecordStore("DC", true)).getRecord(1);
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
				dataInputStream.read(array, 0, n);
				dataInputStream.close();
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("load Exception: ").append(ex).toString());
			}
			if (openRecordStore != null) {
				openRecordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

    /**
     * Stops the music when the canvas is hidden.
     */
    public final void hideNotify() {
        this.stopSound();
    }

    /**
     * Turns sound off when the canvas comes back, so music stays off until toggled.
     */
    public final void showNotify() {
        this.soundOn = false;
        this.repaint();
        this.serviceRepaints();
    }


    /**
     * Draws the about page: the background, title texts[23], and the centred aboutLines from
     * scrollLine.
     */
    private void drawAbout(Graphics g) {

		int y = lineHeight + 26;
		drawBackground(g);

		g.setColor(255, 255, 255);
		drawShadowText(g, texts[23],
				(320 - font.stringWidth(texts[23])) / 2, 5);

		g.setColor(255, 255, 255);

		// helpLines is set by updateHelp before paint runs, as aboutLines is.
		if (helpLines != null) {
			if (scrollLine < creditLineCount) {
				for (int i = scrollLine; i < scrollLine + linesPerPage; ++i) {
					if (i < aboutLines.length) {

						g.drawString(aboutLines[i], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);

						y += lineHeight;
					}
				}
			}
		}

	 
    }
    
    
    /**
     * Always false, so openLink only draws the about page.
     */
    private static boolean linkEnabled() {
        return false;
    }
    
    
    /**
     * When enabled, asks the platform once to open a link. platformRequest returns true when the
     * MIDlet must exit for the request to proceed, and the game then saves and exits. Otherwise,
     * and on any error, the about page is drawn.
     */
    private void openLink(Graphics g) {

        try {
            if (linkEnabled()) {
                if (firstLink) {
                    linkOpened = midlet.platformRequest("http://mobile-games.example");
                    this.saveProgress();
                    
                    firstLink = false;
                    
                    
                    System.out.println("stop_________  " + linkOpened);

                    if (linkOpened) {
                        this.saveProgress();
                        midlet.exitGame();
                    } else {
                        drawAbout(g);

                    }
                } else {
                    this.saveProgress();
                    midlet.exitGame();
                }
            } else {
                drawAbout(g);
            }
        } catch (Exception ex) {
            drawAbout(g);
            System.out.println("Game.midlet.platformRequest Error: " + ex);
        }
    }
}

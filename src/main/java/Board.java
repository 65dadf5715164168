import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The stage in play: its cells, items, exit and enemies, read from the resource stages.txt.
 *
 * stages.txt holds the 50 stages in order, each a block ended by an empty line: a line with the
 * stage's par moves, then one line per row of cells. '.' is floor, '#' a wall, '*' an item, 'E'
 * the exit, 'S' the player's start, and '^', 'v', '<', '>' an enemy on floor with its first
 * heading up, down, left or right.
 *
 * Tile images in the img pack: 33 floor, 34 wall, 35 item, 36 exit, 37 an enemy (drawn by Piece).
 */
public final class Board {
	private static final int FLOOR_IMAGE = 33;
	private static final int WALL_IMAGE = 34;
	private static final int ITEM_IMAGE = 35;
	private static final int EXIT_IMAGE = 36;
	static final int ENEMY_IMAGE = 37;

	private static final int WALL = 11;
	private static final int ITEM = 0x20;
	private static final int EXIT = 0x40;

	private final int width;
	private final int height;
	private byte[] data;
	public int x;
	public int y;
	public int columns;
	public int rows;
	// Cell column + row * 7, as playStage indexes them. 11 to 16 are walls, bit 0x20 an item, bit
	// 0x40 the exit.
	public int[] cells;
	public int itemCount;
	public int parMoves;
	public int enemyCount;

	public Board(final int width, final int height) {
		this.width = width;
		this.height = height;
		try {
			final InputStream inputStream = this.getClass().getResourceAsStream("/stages.txt");
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			while ((n = inputStream.read(buffer)) > 0) {
				byteArrayOutputStream.write(buffer, 0, n);
			}
			inputStream.close();
			this.data = byteArrayOutputStream.toByteArray();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("stages ").append(ex).toString());
		}
	}

	/**
	 * Lays out stage 0 to 49 in fresh cells, puts PuzzleCanvas.player on the start and fills
	 * PuzzleCanvas.enemies with the stage's enemies.
	 */
	public void loadLevel(final int stage) {
		int i = 0;
		// Each stage block ends with an empty line, so skipping a stage means skipping to the
		// next pair of line feeds.
		for (int skipped = 0; skipped < stage; ++i) {
			if (this.data[i] == '\n' && this.data[i + 1] == '\n') {
				++skipped;
				++i;
			}
		}
		this.parMoves = 0;
		for (; this.data[i] != '\n'; ++i) {
			this.parMoves = this.parMoves * 10 + (this.data[i] - '0');
		}
		++i;
		this.cells = new int[35];
		this.columns = 0;
		this.rows = 0;
		this.itemCount = 0;
		this.enemyCount = 0;
		for (; i < this.data.length && this.data[i] != '\n'; ++i, ++this.rows) {
			int column = 0;
			for (; this.data[i] != '\n'; ++i, ++column) {
				this.loadCell(this.data[i], column, this.rows);
			}
			this.columns = column;
		}
		this.x = (this.width - this.columns * 32) / 2;
		this.y = (this.height - this.rows * 32) / 2;
	}

	private void loadCell(final byte c, final int column, final int row) {
		final int index = column + row * 7;
		if (c == '#') {
			this.cells[index] = Board.WALL;
		} else if (c == '*') {
			this.cells[index] = Board.ITEM;
			++this.itemCount;
		} else if (c == 'E') {
			this.cells[index] = Board.EXIT;
		} else if (c == 'S') {
			PuzzleCanvas.player.place(column, row, 0);
		} else if (c != '.') {
			final Piece enemy = new Piece();
			enemy.place(column, row, c == '^' ? 1 : c == 'v' ? 2 : c == '<' ? 3 : 4);
			PuzzleCanvas.enemies[this.enemyCount++] = enemy;
		}
	}

	private boolean isOpen(final int column, final int row) {
		if (column < 0 || row < 0 || column >= this.columns || row >= this.rows) {
			return false;
		}
		final int cell = this.cells[column + row * 7];
		return cell < 11 || cell > 16;
	}

	/**
	 * Returns the cell that p would enter, or with dx = dy = 0 the cell it stands on. When that
	 * cell is no wall and p moves, p sets off towards it and every enemy takes its step.
	 */
	public int tryMove(final Piece p, final int dx, final int dy) {
		final int column = p.x / 32 + dx;
		final int row = p.y / 32 + dy;
		if ((dx != 0 || dy != 0) && this.isOpen(column, row)) {
			p.targetX = column * 32;
			p.targetY = row * 32;
			for (int i = 0; i < this.enemyCount; ++i) {
				this.stepEnemy(PuzzleCanvas.enemies[i]);
			}
		}
		return this.cells[column + row * 7];
	}

	/**
	 * An enemy walks one cell along its heading and turns back at a wall or the edge.
	 */
	private void stepEnemy(final Piece enemy) {
		for (int turn = 0; turn < 2; ++turn) {
			final int column = enemy.x / 32 + (enemy.direction == 3 ? -1 : enemy.direction == 4 ? 1 : 0);
			final int row = enemy.y / 32 + (enemy.direction == 1 ? -1 : enemy.direction == 2 ? 1 : 0);
			if (this.isOpen(column, row)) {
				enemy.targetX = column * 32;
				enemy.targetY = row * 32;
				return;
			}
			// 1 and 2, 3 and 4 are opposite headings.
			enemy.direction = ((enemy.direction - 1) ^ 1) + 1;
		}
	}

	public void draw(final Graphics graphics) {
		for (int row = 0; row < this.rows; ++row) {
			for (int column = 0; column < this.columns; ++column) {
				final int cell = this.cells[column + row * 7];
				final int cellX = this.x + column * 32;
				final int cellY = this.y + row * 32;
				graphics.drawImage(PuzzleCanvas.images[this.isOpen(column, row) ? Board.FLOOR_IMAGE : Board.WALL_IMAGE],
						cellX, cellY, 20);
				if ((cell & Board.ITEM) != 0) {
					graphics.drawImage(PuzzleCanvas.images[Board.ITEM_IMAGE], cellX, cellY, 20);
				}
				if ((cell & Board.EXIT) != 0) {
					graphics.drawImage(PuzzleCanvas.images[Board.EXIT_IMAGE], cellX, cellY, 20);
				}
			}
		}
	}

	/**
	 * A plan of the stage, 8 pixels a cell, in the Select stage screen's free area right of the
	 * name box and above the grid: walls grey, items yellow, the exit green, enemies red and the
	 * player's start white.
	 */
	public void drawPreview(final Graphics graphics) {
		final int left = 204 - this.columns * 4;
		final int top = 96 - this.rows * 8;
		for (int row = 0; row < this.rows; ++row) {
			for (int column = 0; column < this.columns; ++column) {
				final int cell = this.cells[column + row * 7];
				if (!this.isOpen(column, row)) {
					graphics.setColor(128, 128, 128);
				} else if ((cell & Board.ITEM) != 0) {
					graphics.setColor(255, 220, 0);
				} else if ((cell & Board.EXIT) != 0) {
					graphics.setColor(0, 200, 0);
				} else {
					graphics.setColor(64, 48, 32);
				}
				graphics.fillRect(left + column * 8, top + row * 8, 8, 8);
			}
		}
		graphics.setColor(255, 0, 0);
		for (int i = 0; i < this.enemyCount; ++i) {
			graphics.fillRect(left + PuzzleCanvas.enemies[i].x / 4 + 1, top + PuzzleCanvas.enemies[i].y / 4 + 1, 6, 6);
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(left + PuzzleCanvas.player.x / 4 + 1, top + PuzzleCanvas.player.y / 4 + 1, 6, 6);
	}
}

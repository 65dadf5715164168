import javax.microedition.lcdui.Graphics;

/**
 * Something that walks the board: the player (PuzzleCanvas.player) or an enemy. x and y are
 * pixels from the board's origin, 32 a cell. direction is 1 up, 2 down, 3 left, 4 right, 0 still;
 * for an enemy it is the heading it walks in.
 */
public final class Piece {
	// Pixels a frame. The player and the enemies share it, so two pieces that meet stand on
	// equal coordinates in the same frame.
	private static final int SPEED = 8;

	public int x;
	public int y;
	public int direction;
	public int targetX;
	public int targetY;

	/**
	 * Puts the piece on the cell at (column, row), standing still there.
	 */
	public void place(final int column, final int row, final int direction) {
		this.x = column * 32;
		this.y = row * 32;
		this.targetX = this.x;
		this.targetY = this.y;
		this.direction = direction;
	}

	/**
	 * One frame of the move towards the target; true once the piece stands on it.
	 */
	public boolean update() {
		if (this.x < this.targetX) {
			this.x = Math.min(this.x + Piece.SPEED, this.targetX);
		} else if (this.x > this.targetX) {
			this.x = Math.max(this.x - Piece.SPEED, this.targetX);
		}
		if (this.y < this.targetY) {
			this.y = Math.min(this.y + Piece.SPEED, this.targetY);
		} else if (this.y > this.targetY) {
			this.y = Math.max(this.y - Piece.SPEED, this.targetY);
		}
		return this.x == this.targetX && this.y == this.targetY;
	}

	/**
	 * Draws an enemy; the player is drawn by PuzzleCanvas.drawBoard.
	 */
	public void draw(final Graphics graphics) {
		graphics.drawImage(PuzzleCanvas.images[Board.ENEMY_IMAGE], PuzzleCanvas.board.x + this.x,
				PuzzleCanvas.board.y + this.y, 20);
	}
}

/*
 * Represents one falling piece as a small square grid of colors plus a row and column position.
 * The constructor picks one of nine shapes at random, fills its cells with that shape's color and
 * turns exactly one cell into a small bomb. Moves only change the position, and rotations replace
 * the grid with a rotated copy. None of these methods look at the board, so any collision test and
 * the undoDrop rollback belong to the caller. Bombs are marked only by the colors SMALL_BOMB and
 * BIG_BOMB, which the line-clearing code compares cells against.
 */
package us.lorbetec.bombdrop;

import java.awt.Color;

/**
 * A falling group of blocks.
 */
public class BlockGroup {
    // Types of blocks
    public static final int I = 0, O = 1, T = 2, S = 3, Z = 4, J = 5, L = 6, TWO = 7, THREE = 8;

    private int type;
    /**
     * Square grid indexed [row][column], where a null entry is an empty cell. Its size is 2, 3 or
     * 4 depending on the shape, and the rotate methods use that size to pick their case.
     */
    private Color[][] blocks;
    private Color color;
    /**
     * Position of the grid on the board; row starts at 0 and only drop and undoDrop change it.
     */
    private int row = 0;
    private int col;

    public boolean waiting;

    /**
     * Bombs are told apart from ordinary blocks only by these colors, since cells are compared
     * with equals against them, so a piece color equal to one of them would be read as a bomb.
     */
    public static final Color SMALL_BOMB = new Color(255, 213, 0);
    public static final Color BIG_BOMB = new Color(255, 149, 0);

    /**
     * Indexed by the type constant chosen in the constructor, so it needs one entry for each of
     * the nine types.
     */
    public static final Color[] FIGURE_COLORS = { Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray, Color.lightGray };

    public BlockGroup(int cols) {
        // Starts near the middle: with 10 columns, col is 10 / 2 - 1 = 4.
        col = (cols / 2) - 1;
        // Math.random() is in [0, 1), so this yields 0 to 8, matching the type constants above.
        type = (int) (Math.random() * 9.0);

        color = FIGURE_COLORS[type];
        Color[] t = { color, color, color, color };
        
        // One of the four cells, index 0 to 3, becomes the bomb; only the four-cell shapes from O
        // to L read t.
        t[(int) (4.0 * Math.random())] = SMALL_BOMB;
        if (type == I) {
            Color[] l = { color, color, color, color };
            // The bar gets its own array so that the bomb lands only in l[0] or l[1], which the
            // reordering below places at column 0 or column 3, one end of the bar.
            l[(int) (2.0 * Math.random())] = SMALL_BOMB;
            // Four by four grid with the bar in row 1; each new Color[4] is a row of nulls.
            blocks = new Color[][] { new Color[4],
                                     { l[0], l[3], l[2], l[1] },
                                     new Color[4],
                                     new Color[4] };
        } else if (type == O) {
            blocks = new Color[][] { { t[0], t[1] },
                                     { t[2], t[3] } };
        } else if (type == T) {
            // The empty third row makes the grid square, which the three-by-three rotations need.
            blocks = new Color[][] { { null, t[0], null },
                                     { t[1], t[2], t[3] },
                                     { null, null, null } };
        } else if (type == S) {
            blocks = new Color[][] { { null, t[0], t[1] },
                                     { t[2], t[3], null },
                                     { null, null, null } };
        } else if (type == Z) {
            blocks = new Color[][] { { t[0], t[1], null },
                                     { null, t[2], t[3] },
                                     { null, null, null } };
        } else if (type == J) {
            blocks = new Color[][] { { t[0], null, null },
                                     { t[1], t[2], t[3] },
                                     { null, null, null } };
        } else if (type == L) {
            blocks = new Color[][] { { null, null, t[0] },
                                     { t[1], t[2], t[3] },
                                     { null, null, null } };
        } else if (type == TWO) {
            Color[] l = { color, color };
            l[(int) (2.0 * Math.random())] = SMALL_BOMB;
            // Two-cell piece standing upright in the middle column, with the bomb in either cell.
            blocks = new Color[][] { { null, l[0], null },
                                     { null, l[1], null },
                                     { null, null, null } };
        } else if (type == THREE) {
            Color[] l = { color, color, color };
            l[(int) (3.0 * Math.random())] = SMALL_BOMB;
            // Three-cell bar across the middle row, so it turns about its own center cell.
            blocks = new Color[][] { new Color[3],
                                     { l[0], l[1], l[2] },
                                     new Color[3] };
        }
    }

    public Color getColor() {
        return color;
    }

    public int getRow() {
        return row;
    }
    
    public int getCol() {
    	return col;
    }

    /**
     * Returns the live array, not a copy; since rotations assign a new array, a reference taken
     * before a rotation keeps the old orientation.
     */
    public Color[][] getBlocks() {
        return blocks;
    }

    public synchronized void drop() {
        row++;
    }

    /**
     * Exact inverse of drop.
     */
    public synchronized void undoDrop() {
        row--;
    }

    public synchronized void moveLeft() {
        col--;
    }

    public synchronized void moveRight() {
        col++;
    }

    /**
     * Counterclockwise turn: new row r is old column n-1-r read from top to bottom, and the whole
     * new array is built from the old one before it is assigned. A T pointing up becomes {null,
     * t[3], null}, {t[0], t[2], null}, {null, t[1], null}, so it points left.
     */
    public synchronized void rotateLeft() {
        // All four O cells are filled, so a turn only moves the bomb to another corner.
        if (blocks.length == 2) { // O piece
            blocks = new Color[][] { {
                    blocks[0][1],
                    blocks[1][1]
                }, {
                    blocks[0][0],
                    blocks[1][0]
                } };
        } else if (blocks.length == 3) { // T, S, Z, J, L, TWO, THREE
            blocks = new Color[][] { {
                    blocks[0][2],
                    blocks[1][2],
                    blocks[2][2]
                }, {
                    blocks[0][1],
                    blocks[1][1],
                    blocks[2][1]
                }, {
                    blocks[0][0],
                    blocks[1][0],
                    blocks[2][0]
                } };
        } else if (blocks.length == 4) { // I piece
            // The bar in row 1 ends up in column 1.
            blocks = new Color[][] { {
                    blocks[0][3],
                    blocks[1][3],
                    blocks[2][3],
                    blocks[3][3]
                }, {
                    blocks[0][2],
                    blocks[1][2],
                    blocks[2][2],
                    blocks[3][2]
                }, {
                    blocks[0][1],
                    blocks[1][1],
                    blocks[2][1],
                    blocks[3][1]
                }, {
                    blocks[0][0],
                    blocks[1][0],
                    blocks[2][0],
                    blocks[3][0]
                } };
        }
    }

    /**
     * Clockwise turn and the inverse of rotateLeft: new cell [r][c] is old cell [n-1-c][r], so one
     * call of each restores the grid.
     */
    public synchronized void rotateRight() {
        if (blocks.length == 2) { // O piece
            blocks = new Color[][] { {
                    blocks[1][0],
                    blocks[0][0]
                }, {
                    blocks[1][1],
                    blocks[0][1]
                } };
        } else if (blocks.length == 3) { // T, S, Z, J, L, TWO, THREE
            blocks = new Color[][] { {
                    blocks[2][0],
                    blocks[1][0],
                    blocks[0][0]
                }, {
                    blocks[2][1],
                    blocks[1][1],
                    blocks[0][1]
                }, {
                    blocks[2][2],
                    blocks[1][2],
                    blocks[0][2]
                } };
        } else if (blocks.length == 4) { // I piece
            blocks = new Color[][] { {
                    blocks[3][0],
                    blocks[2][0],
                    blocks[1][0],
                    blocks[0][0]
                }, {
                    blocks[3][1],
                    blocks[2][1],
                    blocks[1][1],
                    blocks[0][1]
                }, {
                    blocks[3][2],
                    blocks[2][2],
                    blocks[1][2],
                    blocks[0][2]
                }, {
                    blocks[3][3],
                    blocks[2][3],
                    blocks[1][3],
                    blocks[0][3]
                } };
        }
    }
}

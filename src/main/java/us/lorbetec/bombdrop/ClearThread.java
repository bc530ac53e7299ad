/*
 * As a Thread, run edits the board array it was given in place, calling parent.repaint() and
 * sleeping between steps so each change is animated. If any row is full, activateFullLines sets
 * off the bombs in full rows, drops the blocks left floating and repeats for chains. A board
 * emptied above level 0 then shows the level-clear banner for two seconds and advances the level.
 * With no full row, squares of four small bombs merge into big bombs instead, and either way run
 * ends with parent.regenerate(). A cell's meaning comes only from its color: SMALL_BOMB, BIG_BOMB,
 * EXPLOSION_COLOR, any other color, or null for empty.
 */
package us.lorbetec.bombdrop;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import us.lorbetec.bombdrop.bombs.BigBomb;
import us.lorbetec.bombdrop.bombs.Bomb;
import us.lorbetec.bombdrop.bombs.SmallBomb;

/**
 * A thread that runs when a block is dropped to clear lines and generate new
 * figures.
 */
public class ClearThread extends Thread {

    /**
     * The array passed in, not a copy, indexed [row][column]; every change below writes straight
     * into the caller's board.
     */
    private Color[][] blocks;
    private int rows;
    private int cols;
    private PlayingField parent;
    private Score score;

    /**
     * Merge animation colors, built on the first makeBigBombs call and reused after that.
     */
    private Color[] gradient;

    /**
     * Marks the cells hit in the current blast wave; each wave ends by setting these cells back to
     * null.
     */
    private static final Color EXPLOSION_COLOR = new Color(64, 64, 65);

    public ClearThread(Color[][] blocks, PlayingField parent, Score score) {
        this.blocks = blocks;
        rows = blocks.length;
        cols = blocks[0].length;
        this.parent = parent;
        this.score = score;
    }

    private boolean isEmpty() {
        // A single loop walks the board column by column: i is the row, and it wraps to 0 and
        // advances j after the last row. With 2 rows it visits (0,0), (1,0), (0,1), (1,1) and so
        // on.
        for (int i = 0, j = 0; j < blocks[0].length;) {
            if (blocks[i][j] != null)
                return false;
            if (++i == blocks.length) {
                i = 0;
                j++;
            }
        }
        return true;
    }

    public void run() {
        if (hasFullLines()) {
            activateFullLines(score, 0);

            // The level counts as cleared only when no cell at all is left after the whole chain.
            if (isEmpty() && parent.getLevel() > 0) { // Advance to next level
                // The flag is set and repainted before the 2 second sleep and reset before
                // advanceLevel, so the banner shows only during the pause.
                parent.displayLevelClear = true;
                parent.repaint();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                parent.displayLevelClear = false;

                parent.advanceLevel();
            }
        } else {
            // Merging here happens only on drops with no full row; activateFullLines does its own
            // merging at its end.
            makeBigBombs(); // Make big bombs if no lines were cleared.
        }
        
        // Runs on both paths, after any level advance.
        parent.regenerate();
    }

    public boolean hasFullLines() {
        for (int y = rows - 1; y >= 0; y--) {
            if (isLineFull(y)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLineFull(int y) {
        // Rows outside the board count as full; the callers here only pass rows 0 to rows-1.
        if (y < 0 || y >= rows)
            return true;
        for (int x = 0; x < cols; x++) {
            if (blocks[y][x] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Make big bombs out of 4 small ones.
     */
    public void makeBigBombs() {
        boolean made = false;
        List<Integer> x_values = new ArrayList<Integer>();
        List<Integer> y_values = new ArrayList<Integer>();
        // Each 2x2 window is tested by its top-left cell, so y stops at rows-2 and x at cols-2.
        // Windows may overlap: a 2x3 patch of small bombs gives two windows, and both are recorded
        // before any cell is recolored.
        for (int y = 0; y < rows - 1; y++) {
            for (int x = 0; x < cols - 1; x++) {
                Color o = BlockGroup.SMALL_BOMB;
                if (o.equals(blocks[y][x]) && o.equals(blocks[y + 1][x])
                        && o.equals(blocks[y + 1][x + 1])
                        && o.equals(blocks[y][x + 1])) {
                    made = true;
                    x_values.add(x);
                    y_values.add(y);
                }
            }
        }
        if (gradient == null) {
            // Between small bomb color and big bomb color
            int red1 = BlockGroup.SMALL_BOMB.getRed();
            int green1 = BlockGroup.SMALL_BOMB.getGreen();
            int blue1 = BlockGroup.SMALL_BOMB.getBlue();
            int red2 = BlockGroup.BIG_BOMB.getRed();
            int green2 = BlockGroup.BIG_BOMB.getGreen();
            int blue2 = BlockGroup.BIG_BOMB.getBlue();
            // With SMALL_BOMB (255, 213, 0) and BIG_BOMB (255, 149, 0), the steps come out as
            // (255, 197, 0), (255, 181, 0) and (255, 165, 0), followed by the big bomb color.
            Color transition_25 = new Color((3 * red1 + red2) / 4,
                                            (3 * green1 + green2) / 4,
                                            (3 * blue1 + blue2) / 4);
            Color transition_50 = new Color((red1 + red2) / 2,
                                            (green1 + green2) / 2,
                                            (blue1 + blue2) / 2);
            Color transition_75 = new Color((red1 + 3 * red2) / 4,
                                            (green1 + 3 * green2) / 4,
                                            (blue1 + 3 * blue2) / 4);
            gradient = new Color[] { transition_25,
                                     transition_50,
                                     transition_75,
                                     BlockGroup.BIG_BOMB };
        }
        // Transition between the colors for a nice animation
        for (int n = 0; n < gradient.length; n++) {
            for (int i = 0; i < x_values.size(); i++) {
                int x = x_values.get(i);
                int y = y_values.get(i);
                blocks[y][x] = gradient[n];
                // Copies the color just written at [y][x] into the other three cells of the
                // window.
                blocks[y + 1][x] = blocks[y][x];
                blocks[y + 1][x + 1] = blocks[y][x];
                blocks[y][x + 1] = blocks[y][x];
            }
            // Four steps of 50 ms each; the loop runs even when no window was found, so every call
            // waits about 200 ms.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            parent.repaint();
        }
        // Extra pause so that a finished merge stays visible; it is skipped when nothing merged.
        if (made) {
            try {
                Thread.sleep(450);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Set off the bombs in full lines, drop the floating blocks and repeat
     * for any chained clears.
     * 
     * @param scoreClass A Score object to add to.
     * @param chained The number of times this has been done before during this
     *            drop.
     */
    public void activateFullLines(Score scoreClass, int chained) {
        boolean repaint = false;

        List<Bomb> bombsActivated = new ArrayList<Bomb>();

        int linesFull = 0;

        // Clear full lines
        for (int y = rows - 1; y >= 0; y--) {
            // Rows are scanned from the bottom up to count full lines and collect their bombs.
            // Cells of a full row are never null, so calling equals on them is safe. These rows
            // are not nulled here; their cells are removed only by the blasts below.
            if (isLineFull(y)) {
                linesFull++;
                for (int x = 0; x < cols; x++) {
                    if (blocks[y][x].equals(BlockGroup.SMALL_BOMB)) {
                        bombsActivated.add(new SmallBomb(x, y));
                    }
                    if (blocks[y][x].equals(BlockGroup.BIG_BOMB)) {
                        BigBomb b = new BigBomb(x, y);
                        // A BigBomb is added only when no equal one is listed yet.
                        if (!bombsActivated.contains(b))
                            bombsActivated.add(b);
                    }
                }
            }
        }
        scoreClass.addLines(linesFull);

        // Bomb explosion radius
        int bombradiusX = 3;
        // Vertical reach grows with lines and chain depth and is capped at 3. One line on the
        // first pass gives 0, so a small bomb blasts only its own row; two lines give 1, and a
        // second pass with one line also gives 1. The horizontal reach is always 3, which makes
        // the blast seven columns wide.
        int bombradiusY = Math.min(chained + linesFull - 1, 3);

        // Each pass is one blast wave: activateBombs returns only the bombs caught by this wave,
        // and they fire on the next pass after a 250 ms frame and the removal of the explosion
        // cells.
        while (bombsActivated.size() > 0) {
            repaint = true;
            bombsActivated = activateBombs(bombsActivated,
                                           bombradiusX,
                                           bombradiusY,
                                           scoreClass);

            parent.repaint();

            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }

            // Clear the explosions
            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < cols; k++) {
                    if (EXPLOSION_COLOR.equals(blocks[j][k])) {
                        blocks[j][k] = null;
                    }
                }
            }
            parent.repaint();
        }

        // Drop floating blocks
        if (repaint) {
            // Reached only if at least one bomb went off; only then can blocks float, so only then
            // is the board regrouped, dropped and checked again.
            try {
                Thread.sleep(250);
            }
            catch (InterruptedException ex) {
            }
            // Each occupied cell not yet in a group starts a new group through a flood fill, so
            // the groups are the board's connected pieces after the blasts.
            List<List<Point>> groups = new ArrayList<List<Point>>();
            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < cols; k++) {
                    if (blocks[j][k] != null) {
                        boolean inGroup = false;
                        for (int i = 0; i < groups.size(); i++) {
                            if (groups.get(i).contains(new Point(k, j)))
                                inGroup = true;
                        }
                        if (!inGroup) {
                            List<Point> newGroup = new ArrayList<Point>();
                            groups.add(newGroup);
                            getConnectedBlocks(new Point(k, j), newGroup);
                        }
                    }
                }
            }
            dropFloatingBlocks(groups);
            parent.repaint();
            chained++;
            // Recursion ends when a pass finds no bomb in a full row, and each level then calls
            // makeBigBombs, so merging runs once per level of the chain.
            activateFullLines(scoreClass, chained);
        }
        
        makeBigBombs();
    }

    /**
     * Activate specified bombs.
     * 
     * @return The new list of bombs activated.
     */
    private List<Bomb> activateBombs(List<Bomb> bombsActivated, int bombradiusX, int bombradiusY, Score scoreClass) {
        // Each bomb turns the rectangle around it, clipped to the board, into explosion cells. Big
        // bombs ignore the passed radii and use 3 rows and 4 columns each way, a 7 by 9 area. For
        // example, a small bomb with reach 3 across and 0 down in a full 10-wide row hits 7
        // occupied cells and scores 70.
        int score = 0;
        List<Bomb> toActivate = new ArrayList<Bomb>();
        for (int i = 0; i < bombsActivated.size(); i++) {
            int x = bombsActivated.get(i).getX();
            int y = bombsActivated.get(i).getY();

            int yRad = bombradiusY;
            int xRad = bombradiusX;

            if (bombsActivated.get(i) instanceof BigBomb) {
                yRad = 3;
                xRad = 4;
            }

            // Clear inside explosion radius
            for (int j = y - yRad; j <= y + yRad; j++) {
                for (int k = x - xRad; k <= x + xRad; k++) {

                    if (j < 0 || j >= rows || k < 0 || k >= cols)
                        continue;
                    
                    // Cells already marked in this wave score nothing and no longer have a bomb
                    // color, so a bomb hit by two blasts is queued at most once.
                    if (blocks[j][k] != null) {
                        if (!EXPLOSION_COLOR.equals(blocks[j][k])) {
                            score += 10;
                        }
                        // Activate other bombs
                        if (BlockGroup.SMALL_BOMB.equals(blocks[j][k])) {
                            Bomb b = new SmallBomb(k, j);
                            // Bombs already firing in this wave are not queued again.
                            if (!bombsActivated.contains(b))
                                toActivate.add(b);
                        } else if (BlockGroup.BIG_BOMB.equals(blocks[j][k])) {
                            Bomb b = new BigBomb(k, j);
                            if (!bombsActivated.contains(b))
                                toActivate.add(b);
                        }
                    }
                    // Empty cells in range are marked too, so the whole blast area is drawn.
                    blocks[j][k] = EXPLOSION_COLOR;
                }
            }
        }
        scoreClass.addScore(score);
        return toActivate;
    }

    /**
     * Drop groups that are not touching the bottom of the screen one row at a
     * time until they are at the bottom or touching another block.
     */
    private void dropFloatingBlocks(List<List<Point>> groups) {
        boolean doneDropping = false;
        // Each pass tries to move every group down one row, and the loop stops after a pass in
        // which no group moved; the 125 ms sleep per pass animates the fall.
        while (!doneDropping) {
            doneDropping = true;
            try {
                Thread.sleep(125);
            } catch (InterruptedException e) {
            }
            for (int i = 0; i < groups.size(); i++) {
                System.out.println(i);
                // Temporarily remove separate groups from the set
                // (groups will not touch themselves)
                List<Point> group = groups.get(i);
                // A group's own cells are lifted off the board first so that it never collides
                // with itself. The Point objects are moved in place, so the lists always hold the
                // current positions.
                Color[] oldColors = new Color[group.size()];
                for (int j = 0; j < group.size(); j++) {
                    Point p = group.get(j);
                    int x = (int) p.getX();
                    int y = (int) p.getY();
                    oldColors[j] = blocks[y][x];
                    blocks[y][x] = null;

                    y++;
                    p.move(x, y); // Also simultaneously move the group down
                }
                // Will need to move back up?
                boolean moveBackUp = false;
                for (int j = 0; j < group.size() && !moveBackUp; j++) {
                    Point p = group.get(j);
                    int x = (int) p.getX();
                    int y = (int) p.getY();
                    // A y equal to rows means the cell would fall below the last row, and this
                    // bound is checked before the array is indexed.
                    if (y < rows && blocks[y][x] == null) {
                        continue;
                    }
                    moveBackUp = true;
                }
                // A blocked group is put back on its old row and writes its saved colors there; a
                // group that moved keeps the shift.
                if (moveBackUp) {
                    // Move back up
                    for (int j = 0; j < group.size(); j++) {
                        Point p = group.get(j);
                        int x = (int) p.getX();
                        int y = (int) p.getY();
                        y--;
                        p.move(x, y);
                    }
                } else {
                    // Not done dropping
                    doneDropping = false;
                }
                // Add the blocks back
                for (int j = 0; j < group.size(); j++) {
                    Point p = group.get(j);
                    int x = (int) p.getX();
                    int y = (int) p.getY();
                    blocks[y][x] = oldColors[j];
                }
            }
            parent.repaint();
        }
    }

    /**
     * Find out if a block is occupied and not yet in the group.
     * 
     * @param group A list of points that are already in the group.
     */
    private boolean shouldBeColored(int y, int x, List<Point> group) {
        // Callers must pass a row and column inside the board, because there is no bounds check
        // here.
        return blocks[y][x] != null && !group.contains(new Point(x, y));
    }

    /**
     * Get a group of connected blocks.
     */
    private void getConnectedBlocks(Point p, List<Point> group) {
        // Scanline flood fill over the up, down, left and right neighbors, so blocks that touch
        // only at a corner end up in different groups. From each queued cell it extends west and
        // east along the row, adds that span, then queues the unclaimed cells just above and below
        // it. For example, with columns 2 to 5 filled and a start at 3, w stops at 1 and e at 6,
        // adding columns 2 to 5.
        Queue<Point> toBeAdded = new LinkedList<Point>();
        int py = (int) p.getY();
        int px = (int) p.getX();
        if (!shouldBeColored(py, px, group)) {
            return;
        }
        toBeAdded.add(p);
        while (!toBeAdded.isEmpty()) {
            Point c = toBeAdded.poll();
            int cx = (int) c.getX();
            int cy = (int) c.getY();
            // Another span may have added this point after it was queued, so it is checked again.
            if(!shouldBeColored(cy, cx, group))
                continue;
            int w = cx, e = cx;
            // The w > -1 test comes first and short-circuits, so column -1 is never read.
            for (; w > -1 && shouldBeColored(cy, w, group); w--) {
            }
            for (; e < cols && shouldBeColored(cy, e, group); e++) {
            }
            for (int i = w + 1; i < e; i++) {
                group.add(new Point(i, cy));
            }
            for (int i = w + 1; i < e; i++) {
                if (cy + 1 < rows && shouldBeColored(cy + 1, i, group)) {
                    toBeAdded.add(new Point(i, cy + 1));
                }
                if (cy - 1 > -1 && shouldBeColored(cy - 1, i, group)) {
                    toBeAdded.add(new Point(i, cy - 1));
                }
            }
        }
    }
}

package us.lorbetec.bombdrop;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The PlayingField class draws a canvas from which blocks are dropped.
 * The blocks make a pattern and continue to drop down;
 * if they're the right pattern or with bombs,
 * they disappear and count for points.
 *
 * @see us.lorbetec.bombdrop.BlockGroup
 * @see us.lorbetec.bombdrop.ClearThread
 * @see us.lorbetec.bombdrop.PreviewPanel
 * @see us.lorbetec.bombdrop.RepeatingReleasedEventsFixer
 * @see us.lorbetec.bombdrop.Score
 */
public class PlayingField extends JPanel implements KeyEventDispatcher {
    
    private static final long serialVersionUID = 1L;

    /**
     * An array of Block Colors, or null entries if the space is empty.
     */
    private Color[][] blocks;

    /**
     * The number of rows the playing field has.
     */
    private int rows;

    /**
     * The number of columns the playing field has.
     */
    private int cols;
    
    /**
     * The currently dropping blocks.
     */
    private BlockGroup group;

    /**
     * The next group of dropping blocks.
     * Shown in the right-hand control panel.
     */
    private BlockGroup next;

    /**
     * A PreviewPanel to update when blocks change.
     */
    private PreviewPanel previewPanel;

    /**
     * The color of the background (black by default).
     */
    public static final Color BGCOLOR = Color.black;

    /**
     * Turns on or off debugging hooks.
     */
    public static final boolean DEBUG = false;

    /**
     * Controls dropping the blocks.
     */
    public Timer dropTimer;

    /**
     * Controls dropping blocks quickly when the down arrow key is pressed.
     */
    private Timer fastDropTimer;

    /**
     * A {@link us.lorbetec.bombdrop.Score} instance to report blocks dropped and score.
     */
    private Score score;

    /**
     * The level to use.
     * Level 0 is endless mode.
     * All other levels are loaded from PNG files.
     */
    private int level;

    /**
     * A JComboBox so we can advance levels when they're cleared.
     */
    private JComboBox<String> menu;

    /**
     * True when the game is paused and drops are not moving.
     */
    private boolean paused;

    /**
     * True while paused by {@link #hardPause(boolean)}; the pause key can't resume then.
     */
    private boolean hardpaused;

    /**
     * Set to true when the blocks reach the top; used to tint the field red.
     */
    private boolean gameover;

    /**
     * When true, "Level Clear!" is drawn over the field.
     */
    public boolean displayLevelClear;

    /**
     * Delays clearing lines after a group is locked in place.
     */
    private Timer lineClearTimer;

    /**
     * Creates the playing field, adds event handlers,
     * and calls {@link #loadLevel(int)} to set blocks in place.
     *
     * @param level the level to load
     * @param score a {@link Score} to report blocks dropped and score
     * @param menu  a {@link javax.swing.JComboBox} of levels
     * @param previewPanel a {@link PreviewPanel} to draw next block group on
     */
    public PlayingField(int level, Score score, JComboBox<String> menu, PreviewPanel previewPanel) {
        // The listener is registered with the Toolkit, so it sees key events for the whole
        // application, not just this panel.
        Toolkit.getDefaultToolkit().addAWTEventListener(new RepeatingReleasedEventsFixer(this), AWTEvent.KEY_EVENT_MASK);

        this.score = score;
        this.menu = menu;
        this.previewPanel = previewPanel;
        this.paused = false;
        this.hardpaused = false;
        this.gameover = false;
        
        // Dividing by 0.06 multiplies DELAYS[0] by about 16.67. For example, a value of 30 gives a
        // 500 ms tick.
        this.dropTimer = new Timer((int) (Score.DELAYS[0] / 0.06), dropBlock);
        // Soft drop uses the same dropBlock action, only on a 50 ms tick.
        this.fastDropTimer = new Timer(50, dropBlock);
        
        // These are defaults until a level loads: 10 columns by 20 rows at 24 px per cell, a
        // preferred size of 240x480.
        this.cols = 10;
        this.rows = 20;
        this.blocks = new Color[rows][cols];
        this.setPreferredSize(new Dimension(cols * 24, rows * 24));

        this.level = level;
        // Loading runs on another thread. Until LevelLoader calls setParams, the field is empty
        // and group stays null.
        this.loadLevel(level);
    }

    /**
     * Loads a level on a separate thread,
     * using the current number of rows and columns as defaults.
     *
     * @param level the level to load
     */
    private void loadLevel(int level) {
        this.loadLevel(level, this.rows, this.cols);
    }

    /**
     * Loads a level with a more specific height and width.
     * Stops the drop timer while the level is loading.
     *
     * @param level the level to load
     * @param defaultRows the number of rows to use when there's no level file
     * @param defaultCols the number of columns to use when there's no level file
     */
    private void loadLevel(int level, int defaultRows, int defaultCols) {
        // The timer is stopped so the old group can't drop while the loader replaces the field.
        // LevelLoader starts it again when it finishes.
        dropTimer.stop();
        new LevelLoader(this, level, defaultRows, defaultCols, score).start();
    }

    /**
     * Sets the blocks in place including rows, cols, and {@link BlockGroup}s for current and next.
     *
     * @param rows the number of rows in the playing field
     * @param cols the number of columns in the playing field
     * @param blocks the blocks in place
     * @param group the {@link BlockGroup} currently dropping
     * @param next the next BlockGroup to drop
     */
    public void setParams(int rows, int cols, Color[][] blocks, BlockGroup group, BlockGroup next) {
        this.rows = rows;
        this.cols = cols;
        this.blocks = blocks;
        this.group = group;
        // This goes through setNext so the preview panel is updated too.
        this.setNext(next);
    }

    /**
     * Reloads the current level and restarts the game.
     * The score and level are not affected.
     */
    public void reset() {
        dropTimer.stop();
        fastDropTimer.stop();
        // The loader thread starts dropTimer itself when it finishes, separately from the start
        // below.
        loadLevel(this.level);
        this.paused = false;
        this.gameover = false;
        // 1 / 0.05973 is about 16.74, slightly more than the constructor's factor of 1 / 0.06
        // (about 16.67).
        dropTimer.setDelay((int) (Score.DELAYS[0] / 0.05973));
        dropTimer.start();
        this.repaint();
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // After game over the whole field is tinted dark red instead of black.
        if (this.gameover) {
            g.setColor(new Color(128, 64, 64));
        } else {
            g.setColor(BGCOLOR);
        }
        g.fillRect(0, 0, getWidth(), getHeight());

        if (this.displayLevelClear) {
            g.setColor(Color.white);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 24));
            // The -80 and -60 offsets roughly centre the 24 pt text horizontally.
            g.drawString("Level Clear!", (this.getWidth() / 2 - 80), (this.getHeight() / 2));
        } else if (this.paused) {
            g.setColor(Color.white);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 24));
            g.drawString("Paused", (this.getWidth() / 2 - 60), (this.getHeight() / 2));
        }

        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < this.cols; x++) {
                if (blocks[y][x] != null) {
                    g.setColor(blocks[y][x]);
                    // Cell size uses integer division. For example, 250 / 10 = 25 px, and any
                    // remainder pixels at the right or bottom stay background.
                    g.fillRect(getWidth() / cols * x, getHeight() / rows * y, getWidth() / cols, getHeight() / rows);
                    g.setColor(blocks[y][x].darker());
                    g.drawRect(getWidth() / cols * x, getHeight() / rows * y, getWidth() / cols, getHeight() / rows);
                }
            }
        }

        // group is null between locking and regenerate(), and after game over.
        if (this.group != null) {
            Color[][] groupBlocks = this.group.getBlocks();
            for (int y = 0; y < groupBlocks.length; y++) {
                for (int x = 0; x < groupBlocks[0].length; x++) {
                    if (groupBlocks[y][x] != null) {
                        g.setColor(groupBlocks[y][x]);
                        // A group cell (x, y) is drawn at field cell (x + col, y + row). The white
                        // outline tells the falling group apart from the darker outline of locked
                        // blocks.
                        g.fillRect(getWidth() / cols * (x + this.group.getCol()), getHeight() / rows * (y + this.group.getRow()), getWidth() / cols, getHeight() / rows);
                        g.setColor(Color.white);
                        g.drawRect(getWidth() / cols * (x + this.group.getCol()), getHeight() / rows * (y + this.group.getRow()), getWidth() / cols, getHeight() / rows);
                    }
                }
            }
        }
    }

    /**
     * Reacts to a key being pressed or released,
     * the same way {@link #dispatchKeyEvent(KeyEvent)} does.
     *
     * @param key the key to react to
     * @param pressed true if the key is pressed, false if it should be released
     */
    public void callButton(int key, boolean pressed) {
        // This mirrors dispatchKeyEvent, so key handling has to be changed in both places.
        if (this.group != null) {
            if (pressed) {
                // While hard paused, Enter does nothing, so only hardPause(false) can resume.
                if (KeyEvent.VK_ENTER == key && ! hardpaused) {
                    this.togglePause();
                    this.repaint();
                } else if (!this.paused) {
                    if (KeyEvent.VK_LEFT == key) {
                        this.group.moveLeft();
                        // The move is made first and undone if it overlaps a block or leaves the
                        // field.
                        if (this.checkForConflict())
                            this.group.moveRight();
                        this.repaint();
                    } else if (KeyEvent.VK_RIGHT == key) {
                        this.group.moveRight();
                        if (this.checkForConflict())
                            this.group.moveLeft();
                        this.repaint();
                    } else if (KeyEvent.VK_DOWN == key) {
                        // Holding down swaps the normal timer for the 50 ms one. Releasing the key
                        // swaps back; while paused, resuming does.
                        dropTimer.stop();
                        fastDropTimer.start();
                    } else if (KeyEvent.VK_X == key) { // rotate clockwise
                        // After a rotation that conflicts, the group tries one column right, then
                        // one column left of its start. If both fail, it is restored to its
                        // original column and rotation.
                        this.group.rotateRight();
                        if (checkForConflict()) { // try shifting out of the conflict, else undo
                            this.group.moveRight();
                            if (checkForConflict()) {
                                this.group.moveLeft();
                                this.group.moveLeft();
                                if (checkForConflict()) {
                                    this.group.moveRight();
                                    this.group.rotateLeft();
                                }
                            }
                        }
                        this.repaint();
                    } else if (KeyEvent.VK_Z == key) { // rotate counterclockwise
                        // This is the mirror of the X case: it tries one column left first, then
                        // one column right.
                        this.group.rotateLeft();
                        if (checkForConflict()) {
                            this.group.moveLeft();
                            if (checkForConflict()) {
                                this.group.moveRight();
                                this.group.moveRight();
                                if (checkForConflict()) {
                                    this.group.moveLeft();
                                    this.group.rotateRight();
                                }
                            }
                        }
                        this.repaint();
                    }
                }
            } else {
                if (KeyEvent.VK_DOWN == key && !this.paused) {
                    fastDropTimer.stop();
                    dropTimer.start();
                }
            }
        }
    }

    /**
     * Called whenever a key is pressed or released.
     *
     * @param event the event to handle
     */
    public synchronized boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();

        if (this.group != null) {
                if (event.getID() == KeyEvent.KEY_PRESSED) {
                    if (KeyEvent.VK_ENTER == key && ! hardpaused) {
                        this.togglePause();
                        this.repaint();
                    } else if (!this.paused) {
                        if (KeyEvent.VK_LEFT == key) {
                            this.group.moveLeft();
                            if (this.checkForConflict())
                                this.group.moveRight();
                            this.repaint();
                        } else if (KeyEvent.VK_RIGHT == key) {
                            this.group.moveRight();
                            if (this.checkForConflict())
                                this.group.moveLeft();
                            this.repaint();
                        } else if (KeyEvent.VK_DOWN == key) {
                            dropTimer.stop();
                            fastDropTimer.start();
                        } else if (KeyEvent.VK_X == key) { // rotate clockwise
                            this.group.rotateRight();
                            if (checkForConflict()) { // try shifting out of the conflict, else undo
                                this.group.moveRight();
                                if (checkForConflict()) {
                                    this.group.moveLeft();
                                    this.group.moveLeft();
                                    if (checkForConflict()) {
                                        this.group.moveRight();
                                        this.group.rotateLeft();
                                    }
                                }
                            }
                            this.repaint();
                        } else if (KeyEvent.VK_Z == key) { // rotate counterclockwise
                            this.group.rotateLeft();
                            if (checkForConflict()) {
                                this.group.moveLeft();
                                if (checkForConflict()) {
                                    this.group.moveRight();
                                    this.group.moveRight();
                                    if (checkForConflict()) {
                                        this.group.moveLeft();
                                        this.group.rotateRight();
                                    }
                                }
                            }
                            this.repaint();
                        }
                    }
                } else if (event.getID() == KeyEvent.KEY_RELEASED) {
                    if (KeyEvent.VK_DOWN == key && !this.paused) {
                        fastDropTimer.stop();
                        dropTimer.start();
                    }
                }
        }
        // Returning false lets the event continue to its normal target after this handler.
        return false;
    }

    /**
     * The anonymous actions below need the field itself, where "this" would mean the action.
     */
    final PlayingField myself = this;

    /**
     * Drops a {@link BlockGroup} down by one row.
     * If the group is already attached to the bottom -
     * either other blocks or the floor - it waits one more tick,
     * then locks the blocks in place and starts clearing lines.
     *
     * If the group already conflicts before dropping, the game is over.
     */
    private AbstractAction dropBlock = new AbstractAction() {
        private static final long serialVersionUID = 1L;
        public synchronized void actionPerformed(ActionEvent event) {
            // If the group already conflicts before moving, it spawned on occupied cells. It is
            // cleared so painting and the key handlers skip it.
            if (checkForConflict()) { // no room for the group: game over
                gameover = true;
                dropTimer.stop();
                fastDropTimer.stop();
                group = null;
                setNext(null);
                repaint();
            } else {
                group.drop();
                if (checkForConflict()) { // collided on something
                    // The first collision only sets waiting and undoes the drop, giving the player
                    // one more tick to move. A collision on a later tick locks the group.
                    if (!group.waiting) {
                        group.waiting = true;
                        group.undoDrop();
                    } else {
                        dropTimer.stop();
                        fastDropTimer.stop();
                        // The drop is undone before locking, so the cells are written at the last
                        // free position.
                        group.undoDrop();
                        lockGroup();
                        AbstractAction clearLines = new AbstractAction() {
                            private static final long serialVersionUID = 1L;

                            public void actionPerformed(ActionEvent e) {
                                // The 200 ms timer is one-shot: it stops itself on its first tick,
                                // then clears lines on a separate thread.
                                lineClearTimer.stop();
                                new ClearThread(blocks, myself, score).start();
                            }
                        };
                        lineClearTimer = new Timer(200, clearLines);
                        lineClearTimer.start();
                    }
                } else { // nothing collided on
                    // Only soft-dropped rows score, 1 point per row moved while the fast timer
                    // runs.
                    if (fastDropTimer.isRunning()) { // using down key
                        score.addScore(1);
                    }
                    repaint();
                }
            }
        }
    };

    /**
     * Sets next to the current group of blocks and starts the next blocks
     * if the game is not paused.
     */
    public void regenerate() {
        group = next;
        // The new group width comes from the field's column count.
        this.setNext(new BlockGroup(blocks[0].length));
        this.repaint();
        // Every 10 lines the level goes up and the drop gets faster.
        dropTimer.setDelay((int) (Score.DELAYS[score.getLevel()] / 0.06));
        // While paused, the timer stays stopped until the game resumes.
        if (! paused) {
            dropTimer.start();
        }
    }

    /**
     * Runs a {@link PreviewPanel#setNext(BlockGroup)} if non-null.
     *
     * @param next the next {@link BlockGroup} to drop
     */
    public void setNext(BlockGroup next) {
        this.next = next;
        if (this.previewPanel != null) {
            this.previewPanel.setNext(next);
        }
    }

    /**
     * Checks whether the falling blocks overlap pre-existing blocks or the field's edges.
     */
    public boolean checkForConflict() {
        // This requires group to be non-null.
        Color[][] groupBlocks = this.group.getBlocks();
        for (int y = 0; y < groupBlocks.length; y++) {
            for (int x = 0; x < groupBlocks[0].length; x++) {
                if (groupBlocks[y][x] != null) {
                    try {
                        // Any index outside the field, on any side, throws and is counted as a
                        // conflict. For example, a cell at column -1 or at a row equal to rows
                        // counts.
                        if (blocks[y + this.group.getRow()][x + this.group.getCol()] != null) {
                            return true;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        return true; // collision on the edge
                    }
                }
            }
        }
        return false;
    }

    private synchronized void lockGroup() {
        Color[][] groupBlocks = group.getBlocks();
        for (int y = 0; y < groupBlocks.length; y++) {
            for (int x = 0; x < groupBlocks[0].length; x++) {
                Color c = groupBlocks[y][x];
                if (c != null) {
                    // Only non-null group cells are copied, so the group's empty cells never erase
                    // field blocks.
                    blocks[y + group.getRow()][x + group.getCol()] = c;
                }
            }
        }
        score.addDrop();
        this.group = null;
        this.repaint();
    }

    /**
     * Pauses or resumes the falling blocks.
     */
    public void togglePause() {
        if (! paused) {
            paused = true;
            dropTimer.stop();
            fastDropTimer.stop();
        } else {
            paused = false;
            dropTimer.start();
            // The fast timer is stopped on resume as well, so soft drop needs a new press of the
            // down key.
            fastDropTimer.stop();
        }
        // Shows or clears "Paused" on the field, as hardPause does.
        this.repaint();
    }

    /**
     * Stops or starts blocks falling.
     * Unlike {@link PlayingField#togglePause()} which is controlled by the Enter key,
     * this cannot be undone by using the key until
     * calling <code>hardPause(false)</code>.
     *
     * @param shouldBePaused true or false
     */
    public void hardPause(boolean shouldBePaused) {
        // Only a change of state acts, so repeated calls with the same value do nothing.
        // hardPause(false) also resumes a game that had been soft-paused before the hard pause.
        if (! this.hardpaused && shouldBePaused) {
            this.paused = true;
            this.hardpaused = true;
            dropTimer.stop();
            fastDropTimer.stop();
            this.repaint();
        } else if (this.hardpaused && ! shouldBePaused) {
            this.paused = false;
            this.hardpaused = false;
            dropTimer.start();
            fastDropTimer.stop();
            this.repaint();
        }
    }

    /**
     * @return the current level
     */
    public int getLevel() {
    	return this.level;
    }

    /**
     * Sets the current level and loads that level file.
     *
     * @param l the level to load
     */
    public void setLevel(int l) {
        // If our level is greater than the number of levels in the menu, go back to Endless Mode
        if (menu.getItemCount() > l)
            level = l;
        else
            level = 0;
        // The menu index equals the level number because "Endless" is item 0. For example, with
        // levels 1 to 3 the menu has 4 items, and setLevel(4) falls back to 0.
        menu.setSelectedIndex(level);
        menu.repaint();
        // Every level change, including advanceLevel, resets the score, and like reset() it
        // clears a pause or game over, since the loader starts the drop timer.
        score.reset();
        this.paused = false;
        this.gameover = false;
        // The current size is passed as the default, so Endless started after a level keeps that
        // level's rows and columns.
        loadLevel(level, rows, cols);
    }

    /**
     * Advance to the next level - or Endless Mode if all levels have been played
     */
    public void advanceLevel() {
        // Past the last listed level, setLevel returns to Endless (level 0).
        setLevel(level + 1);
    }
}

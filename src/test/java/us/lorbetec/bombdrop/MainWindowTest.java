/*
 * Starts the game through MainWindow.main, finds the window by its title, and reaches its
 * PlayingField, Score and level combo box by searching the component tree. Each test drives the
 * game by clicking buttons on the event thread, by posting key events to the system queue, or by
 * calling ClearThread and PlayingField directly. Results are read from the score labels or by
 * painting the field into an image and sampling the middle of each cell. joinThreads waits for
 * LevelLoader and ClearThread threads so that checks see finished work. stop removes the toolkit's
 * event listeners, pauses the game, stops the drop timer and disposes the frame so that the next
 * test starts from a fresh window.
 */
package us.lorbetec.bombdrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import us.lorbetec.bombdrop.bombs.BigBomb;

/**
 * Plays the jobs through the window that {@link MainWindow#main(String[])} opens.
 */
public class MainWindowTest {

    /**
     * The colour that aGroupWithNoRoomEndsTheGame waits to see in the bottom-left cell once the
     * game has ended.
     */
    private static final Color GAME_OVER = new Color(128, 64, 64);

    private JFrame frame;
    private PlayingField pf;
    private Score score;
    private JComboBox<?> menu;

    /**
     * Takes the last showing frame titled "Bombdrop 1.1"; the assertion fails when there is none,
     * and joinThreads lets the first level finish loading before any test runs.
     */
    @Before
    public void start() throws Exception {
        MainWindow.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "Bombdrop 1.1".equals(f.getTitle())) {
                this.frame = (JFrame) f;
            }
        }
        assertNotNull(this.frame);
        this.pf = find(this.frame, PlayingField.class);
        this.score = find(this.frame, Score.class);
        // find returns the first match in depth-first order, so this is the first combo box in the
        // window.
        this.menu = find(this.frame, JComboBox.class);
        joinThreads();
    }

    @After
    public void stop() throws Exception {
        // Stops this window's keys and timers, so that they leave the next test alone.
        for (AWTEventListener l : Toolkit.getDefaultToolkit().getAWTEventListeners()) {
            // getAWTEventListeners returns proxies that pair each listener with its event mask, so
            // the inner listener has to be unwrapped before it can be removed.
            Toolkit.getDefaultToolkit().removeAWTEventListener(((AWTEventListenerProxy) l).getListener());
        }
        // Pauses first and waits for running loader or clear threads, so the drop timer is stopped
        // after they have finished rather than before.
        this.pf.hardPause(true);
        joinThreads();
        this.pf.dropTimer.stop();
        this.frame.dispose();
    }

    @Test
    public void startsInEndlessWithAGroupFalling() throws Exception {
        assertEquals("Endless", this.menu.getSelectedItem());
        assertEquals(3, this.menu.getItemCount());
        assertEquals("Lines: 0", label(0));
        assertEquals("Score: 0", label(1));
        assertNotNull(button(this.frame, "Pause"));
        assertNotNull(button(this.frame, "Restart Level"));
        assertEquals("Help", this.frame.getJMenuBar().getMenu(0).getText());
        // Index 1 of groupBounds is the top row of the falling group; at least one drop has to
        // happen within 1200 ms for the row to grow.
        int top = groupBounds()[1];
        Thread.sleep(1200);
        assertTrue(groupBounds()[1] > top);
    }

    @Test
    public void aFieldPaintsBeforeItsLevelHasLoaded() throws Exception {
        CountDownLatch loaded = new CountDownLatch(1);
        // Blocks whichever thread calls displayDrops until the latch opens, which keeps the
        // field's level unloaded while it is painted; the test passes if painting throws nothing.
        Score held = new Score() {
            private static final long serialVersionUID = 1L;

            public void displayDrops(boolean b) {
                try {
                    loaded.await();
                } catch (InterruptedException e) {
                }
            }
        };
        PlayingField field = new PlayingField(0, held, new JComboBox<String>(), null);
        field.setSize(240, 480);
        try {
            field.paintComponent(new BufferedImage(240, 480, BufferedImage.TYPE_INT_RGB).getGraphics());
        } finally {
            // Opens the latch even when painting fails, so the blocked thread can end before it is
            // joined and the field's timer is stopped.
            loaded.countDown();
            joinThreads();
            field.dropTimer.stop();
        }
    }

    @Test
    public void keysSteerPauseAndDropFast() throws Exception {
        // The field must have the focus before any keys are sent.
        focusField();
        int left = groupBounds()[0];
        // press sleeps 60 ms, longer than the 30 ms that a release is held back, so each release
        // goes through and the group moves one column.
        press(KeyEvent.VK_LEFT);
        waitFor(() -> groupBounds()[0] == left - 1);
        press(KeyEvent.VK_RIGHT);
        press(KeyEvent.VK_RIGHT);
        waitFor(() -> groupBounds()[0] == left + 1);
        // Eight presses from left + 1 are enough to reach the wall when the group started at
        // column 7 or less; any extra presses at column 0 are expected to do nothing.
        for (int i = 0; i < 8; i++) {
            press(KeyEvent.VK_LEFT);
        }
        waitFor(() -> groupBounds()[0] == 0);

        // Enter toggles pause, so the timer stops and then runs again.
        press(KeyEvent.VK_ENTER);
        waitFor(() -> !this.pf.dropTimer.isRunning());
        press(KeyEvent.VK_ENTER);
        waitFor(() -> this.pf.dropTimer.isRunning());

        // A press of Down on its own stops the drop timer while the group drops fast.
        post(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN);
        waitFor(() -> !this.pf.dropTimer.isRunning());
        int top = groupBounds()[1];
        // Held down, the key repeats as a release and a new press every 30 ms.
        for (int i = 0; i < 10; i++) {
            // Each release is followed by a press within the release delay, so the releases are
            // dropped and the fast drop keeps going: at least three rows further, the timer still
            // off and some points scored.
            post(KeyEvent.KEY_RELEASED, KeyEvent.VK_DOWN);
            post(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN);
            Thread.sleep(30);
        }
        assertTrue(groupBounds()[1] >= top + 3);
        assertFalse(this.pf.dropTimer.isRunning());
        assertFalse(label(1).equals("Score: 0"));
        // This last release has no press after it, so it is passed on after the delay and the
        // timer restarts.
        post(KeyEvent.KEY_RELEASED, KeyEvent.VK_DOWN);
        waitFor(() -> this.pf.dropTimer.isRunning());

        // Down let go while paused leaves the game paused.
        post(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN);
        press(KeyEvent.VK_ENTER);
        post(KeyEvent.KEY_RELEASED, KeyEvent.VK_DOWN);
        // Sends the release a second time, straight to the field's dispatchKeyEvent, so that
        // neither path can resume a paused game.
        this.pf.dispatchKeyEvent(new KeyEvent(this.pf, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
        Thread.sleep(100);
        assertFalse(this.pf.dropTimer.isRunning());
    }

    @Test
    public void fourSmallBombsInASquareBecomeABigBomb() {
        Color[][] blocks = new Color[20][10];
        // A full 2 by 2 square of small bombs at columns 3 and 4, rows 18 and 19, and an L of
        // three small bombs at columns 7 and 8 that is not a square.
        blocks[18][3] = blocks[18][4] = blocks[19][3] = blocks[19][4] = BlockGroup.SMALL_BOMB;
        blocks[18][7] = blocks[19][7] = blocks[19][8] = BlockGroup.SMALL_BOMB;
        new ClearThread(blocks, this.pf, this.score).makeBigBombs();
        assertEquals(BlockGroup.BIG_BOMB, blocks[18][3]);
        assertEquals(BlockGroup.BIG_BOMB, blocks[19][4]);
        assertEquals(BlockGroup.SMALL_BOMB, blocks[19][7]);
        // A big bomb against the left wall finds its top-left corner.
        blocks[18][0] = blocks[18][1] = blocks[19][0] = blocks[19][1] = BlockGroup.BIG_BOMB;
        // Built from its bottom-left cell (0, 19), the big bomb resolves to the corner (0, 18);
        // Bomb.equals compares cells only.
        assertEquals(new BigBomb(0, 18), new BigBomb(0, 19, blocks));
    }

    @Test
    public void aGroupWithNoRoomEndsTheGame() throws Exception {
        Color[][] blocks = new Color[20][10];
        // Rows 0 to 3 are full, so a new group has no room at the top.
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 10; x++) {
                blocks[y][x] = Color.gray;
            }
        }
        this.pf.setParams(20, 10, blocks, new BlockGroup(10), new BlockGroup(10));
        waitFor(() -> GAME_OVER.equals(cell(0, 19)));
        assertFalse(this.pf.dropTimer.isRunning());
        // Two paintings taken a second apart must be identical, so nothing still moves or flashes
        // once the game is over.
        BufferedImage before = paintField();
        Thread.sleep(1000);
        BufferedImage after = paintField();
        int w = before.getWidth();
        int h = before.getHeight();
        assertArrayEquals(before.getRGB(0, 0, w, h, null, 0, w), after.getRGB(0, 0, w, h, null, 0, w));

        // A level chosen then, while paused, plays on a black field with no "Paused" on it.
        SwingUtilities.invokeAndWait(() -> button(this.frame, "Pause").doClick());
        SwingUtilities.invokeAndWait(() -> this.menu.setSelectedItem("1"));
        joinThreads();
        BufferedImage level = paintField();
        assertEquals(Color.black, cell(level, 0, 0));
        for (int x = 0; x < w; x++) {
            // Samples a single row 8 pixels above the middle, for example row 232 of a 480-pixel
            // field, where white "Paused" text would show.
            assertFalse(level.getRGB(x, h / 2 - 8) == Color.white.getRGB());
        }
    }

    @Test
    public void restartLevelGivesAFreshFieldAndScore() throws Exception {
        Color[][] blocks = new Color[20][10];
        blocks[19][0] = Color.gray;
        this.pf.setParams(20, 10, blocks, new BlockGroup(10), new BlockGroup(10));
        // A block in the bottom-left cell and 50 points, both of which the restart must clear.
        this.score.addScore(50);
        SwingUtilities.invokeAndWait(() -> button(this.frame, "Restart Level").doClick());
        joinThreads();
        assertEquals("Score: 0", label(1));
        assertEquals(Color.black, cell(0, 19));
        assertTrue(this.pf.dropTimer.isRunning());
    }

    @Test
    public void fullLinesCountAndSpeedUpTheDrop() throws Exception {
        // Pausing first keeps the drop timer from moving a group while the row is cleared.
        SwingUtilities.invokeAndWait(() -> button(this.frame, "Pause").doClick());
        Color[][] blocks = new Color[20][10];
        Arrays.fill(blocks[19], Color.gray);
        blocks[19][5] = BlockGroup.SMALL_BOMB;
        this.pf.setParams(20, 10, blocks, new BlockGroup(10), new BlockGroup(10));
        this.score.addLines(9);
        ClearThread ct = new ClearThread(blocks, this.pf, this.score);
        ct.start();
        ct.join();
        // The bomb clears three blocks each side (7 * 10), and the tenth line gives 40 * 2.
        assertEquals("Lines: 10", label(0));
        assertEquals("Score: 150", label(1));
        // The bomb at column 5 clears columns 2 to 8 of the full row; columns 1 and 9 are beyond
        // its reach and stay grey.
        assertNull(blocks[19][2]);
        assertNull(blocks[19][8]);
        assertEquals(Color.gray, blocks[19][1]);
        assertEquals(Color.gray, blocks[19][9]);
        // Reaching ten lines moves the drop delay to the value derived from DELAYS[1].
        assertEquals((int) (Score.DELAYS[1] / 0.06), this.pf.dropTimer.getDelay());
    }

    @Test
    public void blastsChainAndFloatingBlocksFall() {
        Color[][] blocks = new Color[20][10];
        Arrays.fill(blocks[19], Color.gray);
        // The bottom row is full, with a big bomb in column 0 that reaches columns 0 to 4.
        blocks[19][0] = BlockGroup.BIG_BOMB;
        // Out of the big bomb's reach (4 columns), but in that of the small bomb it sets off.
        blocks[16][4] = BlockGroup.SMALL_BOMB;
        blocks[16][7] = Color.blue;
        blocks[16][8] = Color.green;
        new ClearThread(blocks, this.pf, this.score).activateFullLines(this.score, 0);
        assertNull(blocks[19][4]);
        assertNull(blocks[16][7]);
        assertNull(blocks[16][8]);
        // The green block at column 8 is four columns from the small bomb, one more than it
        // reaches, so it is not cleared; it falls through the emptied rows 16 to 18 and lands on
        // the grey block at row 19.
        assertEquals(Color.green, blocks[18][8]);
        // Column 5 of the full row is outside the big bomb's reach, so it stays grey.
        assertEquals(Color.gray, blocks[19][5]);
    }

    @Test
    public void clearedLevelsGoOnToTheNextThenEndless() throws Exception {
        SwingUtilities.invokeAndWait(() -> this.menu.setSelectedItem("1"));
        for (int level = 1; level <= 2; level++) {
            // At the top of each pass this waits for the chosen level, or the level that follows a
            // cleared one, to load.
            joinThreads();
            assertEquals("" + level, this.menu.getSelectedItem());
            // In levels the second label counts drops instead of the score.
            assertEquals("Drops: 0", label(1));
            // The level's four small bombs have turned into a big bomb.
            assertEquals(BlockGroup.BIG_BOMB, cell(4, 19));
            // Reads the field's private grid by reflection so that the gap in the level can be
            // filled in place.
            Field f = PlayingField.class.getDeclaredField("blocks");
            f.setAccessible(true);
            Color[][] blocks = (Color[][]) f.get(this.pf);
            // A group fills the level's open column.
            for (int x = 0; x < 10; x++) {
                if (blocks[19][x] == null) {
                    blocks[18][x] = blocks[19][x] = Color.gray;
                }
            }
            ClearThread ct = new ClearThread(blocks, this.pf, this.score);
            ct.start();
            ct.join();
        }
        joinThreads();
        // Clearing level 2 goes on to Endless, with the level number back at 0 and the score
        // reset.
        assertEquals("Endless", this.menu.getSelectedItem());
        assertEquals(0, this.pf.getLevel());
        assertEquals("Score: 0", label(1));
    }

    @Test
    public void howToPlayPausesTheGameWhileOpen() throws Exception {
        JMenuItem howToPlay = this.frame.getJMenuBar().getMenu(0).getItem(0);
        // invokeLater is needed because the click opens a modal dialog and would not return while
        // it is showing.
        SwingUtilities.invokeLater(() -> howToPlay.doClick());
        // A null title matches the first showing HelpDialog, whatever its title.
        HelpDialog help = waitForWindow(HelpDialog.class, null);
        assertFalse(this.pf.dropTimer.isRunning());
        SwingUtilities.invokeLater(() -> button(help, "Close").doClick());
        waitFor(() -> !help.isShowing() && this.pf.dropTimer.isRunning());
    }

    @Test
    public void aboutShowsTheLicense() throws Exception {
        JMenuItem about = this.frame.getJMenuBar().getMenu(0).getItem(1);
        SwingUtilities.invokeLater(() -> about.doClick());
        JDialog box = waitForWindow(JDialog.class, "About Bombdrop 1.1");
        assertFalse(this.pf.dropTimer.isRunning());
        SwingUtilities.invokeLater(() -> button(box, "Show License").doClick());
        // The licence dialog comes from DisplayLicense, which reads the text from the class path.
        JDialog license = waitForWindow(JDialog.class, "License");
        String text = find(license, JTextArea.class).getText();
        assertTrue(text.startsWith("GNU AFFERO GENERAL PUBLIC LICENSE"));
        assertTrue(text.contains("END OF TERMS AND CONDITIONS"));
        SwingUtilities.invokeLater(() -> button(license, "OK").doClick());
        waitFor(() -> !license.isShowing());
        SwingUtilities.invokeLater(() -> button(box, "Close").doClick());
        waitFor(() -> !box.isShowing() && this.pf.dropTimer.isRunning());
    }

    private String label(int i) {
        // Child 0 of the Score panel shows the lines and child 1 shows the score or the drops.
        return ((JLabel) this.score.getComponent(i)).getText();
    }

    /**
     * Paints the field and returns the colour in the middle of a cell.
     */
    private Color cell(int x, int y) throws Exception {
        return cell(paintField(), x, y);
    }

    /**
     * A cell is the field's size divided by 10 columns and 20 rows; in a 240 by 480 field, cell
     * (0, 19) is sampled at pixel (12, 468).
     */
    private Color cell(BufferedImage img, int x, int y) {
        int w = this.pf.getWidth() / 10;
        int h = this.pf.getHeight() / 20;
        return new Color(img.getRGB(x * w + w / 2, y * h + h / 2));
    }

    /**
     * Paints the empty Endless field and returns the leftmost column and the top row of the
     * falling group.
     */
    private int[] groupBounds() throws Exception {
        BufferedImage img = paintField();
        // Starts one past the last column and row, so {10, 20} comes back when no cell is
        // coloured; any non-black cell counts, so only an otherwise empty field gives the group's
        // position.
        int[] bounds = { 10, 20 };
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                if (!Color.black.equals(cell(img, x, y))) {
                    bounds[0] = Math.min(bounds[0], x);
                    bounds[1] = Math.min(bounds[1], y);
                }
            }
        }
        return bounds;
    }

    private BufferedImage paintField() throws Exception {
        BufferedImage img = new BufferedImage(this.pf.getWidth(), this.pf.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Paints on the event thread and waits for it to finish, so the image is complete when it
        // is returned.
        SwingUtilities.invokeAndWait(() -> this.pf.paint(img.getGraphics()));
        return img;
    }

    /**
     * Clicks into the field, as a player does, so that the window has the keyboard focus.
     */
    private void focusField() throws Exception {
        Point p = this.pf.getLocationOnScreen();
        Robot robot = new Robot();
        // Clicks 20 pixels in from the left and 200 pixels down from the top of the field, which
        // keeps the click inside it.
        robot.mouseMove(p.x + 20, p.y + 200);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> this.frame.isFocused());
    }

    private void press(int key) throws Exception {
        post(KeyEvent.KEY_PRESSED, key);
        post(KeyEvent.KEY_RELEASED, key);
        Thread.sleep(60);
    }

    private void post(int id, int key) {
        // Events posted to the system queue reach the toolkit's AWT event listeners, unlike a
        // direct call to the field.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new KeyEvent(this.pf, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * Polls every 20 ms and fails with "timed out" after five seconds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static <T extends Window> T waitForWindow(Class<T> type, String title) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // When a title is given, the window is cast to JDialog to read it, so titles can
                // only be matched on dialogs.
                if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))) {
                    return type.cast(w);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Waits for the loader or clear threads the game has started.
     */
    private static void joinThreads() throws InterruptedException {
        // Only threads alive at the time of the scan are joined; a thread that one of them starts
        // later is not waited for.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof LevelLoader || t instanceof ClearThread) {
                t.join();
            }
        }
    }

    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        // Callers use the result without checking it, so a missing button shows up as a
        // NullPointerException.
        return null;
    }

    private static <T> T find(Container c, Class<T> type) {
        // Throws NoSuchElementException when the container holds no component of that type.
        return all(c, type).iterator().next();
    }

    private static <T> java.util.List<T> all(Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // Every Swing component is a Container, so the search goes down into nested panels and
            // into the contents of buttons and scroll panes.
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}

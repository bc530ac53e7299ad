package us.lorbetec.bombdrop;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads level files by a separate thread.
 *
 * @see us.lorbetec.bombdrop.MainWindow
 * @see us.lorbetec.bombdrop.PlayingField
 * @see us.lorbetec.bombdrop.Score
 */
public class LevelLoader extends Thread {

    /**
     * Color marking a small bomb in level files.
     */
    public static Color SMALL_BOMB_PNG = new Color(255, 213, 0);

    /**
     * The background color on level files (black).
     */
    public static Color BGCOLOR = Color.black;

    private PlayingField parent;
    private int level;
    private int defaultRows;
    private int defaultCols;
    private Score score;

    /**
     * Create a new thread to load level files.
     *
     * @param parent - the {@link PlayingField} to fill with the level
     * @param level - the level to load
     * @param defaultRows - the number of rows to use when there's no level file
     * @param defaultCols - the number of cols to use when there's no level file
     * @param score - a {@link Score} instance to show blocks dropped and score
     */
    public LevelLoader(PlayingField parent, int level, int defaultRows, int defaultCols, Score score) {
        this.parent = parent;
        this.level = level;
        this.defaultRows = defaultRows;
        this.defaultCols = defaultCols;
        this.score = score;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        try {
            // Level n is read from levels/n.png. Any level with no such file, including level 0
            // (Endless), ends up in the catch branch and gets an empty default field.
            URL levelFile = MainWindow.class.getClassLoader().getResource("levels/" + this.level + ".png");
            if (levelFile == null) {
                throw new IOException("couldn't make URL for level file");
            }
            BufferedImage bi = ImageIO.read(levelFile);
            score.displayDrops(true);

            // Each pixel is one cell, so the image height sets the rows and the width sets the
            // columns. For example, a 10x20 image gives 20 rows of 10 columns.
            int rows = bi.getHeight();
            int cols = bi.getWidth();
            Color[][] blocks = new Color[rows][cols];
            BlockGroup group = new BlockGroup(cols);
            BlockGroup next = new BlockGroup(cols);

            for (int x = 0; x < cols; x++) {
                for (int y = 0; y < rows; y++) {
                    // Image row r maps to field row r, so the top of the picture is the top of the
                    // field. Only exact colour matches count: black means empty, SMALL_BOMB_PNG
                    // becomes a bomb, and any other colour is stored as is.
                    Color c = new Color(bi.getRGB(x, rows - y - 1));
                    if (c.equals(BGCOLOR)) {
                        blocks[rows - y - 1][x] = null;
                    } else if (c.equals(SMALL_BOMB_PNG)) {
                        blocks[rows - y - 1][x] = BlockGroup.SMALL_BOMB;
                    } else {
                        blocks[rows - y - 1][x] = c;
                    }
                }
            }
            // The field is handed the array once every cell is set, and sees the big bombs made.
            this.parent.setParams(rows, cols, blocks, group, next);
            new ClearThread(blocks, this.parent, this.score).makeBigBombs();

        } catch (IOException e) {
            // no level file: start an empty field of the default size
            this.score.displayDrops(false);
            int rows = this.defaultRows;
            int cols = this.defaultCols;
            BlockGroup group = new BlockGroup(cols);
            BlockGroup next = new BlockGroup(cols);
            Color[][] blocks = new Color[rows][cols];
            this.parent.setParams(rows, cols, blocks, group, next);
        }
        // Both paths start the drop timer, on this loader thread, once the field has its blocks.
        this.parent.dropTimer.start();
    }

}

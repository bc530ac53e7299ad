/*
 * Starts the game. main creates a MainWindow, whose constructor builds the menu bar, the playing
 * field in the centre, and a right-hand column holding the score, the next-group preview, Pause
 * and Restart buttons and a level combo box, then packs and shows the frame. The combo box lists
 * "Endless" plus one entry for each consecutively numbered levels/N.png on the class path.
 * Choosing an entry runs loadLevel, which turns the text into a level number for the field. One
 * actionPerformed serves both buttons and tells them apart by their command text.
 */
package us.lorbetec.bombdrop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The main window of the Bombdrop application.
 * Shows a drop area, a score area, and some controls.
 *
 * @see us.lorbetec.bombdrop.BombdropMenu
 * @see us.lorbetec.bombdrop.PlayingField
 * @see us.lorbetec.bombdrop.PreviewPanel
 * @see us.lorbetec.bombdrop.Score
 */
public class MainWindow implements ActionListener {

    private Score score;
    private PlayingField pf;
    private PreviewPanel pp;
    /**
     * Index 0 is "Endless" and later items are "1", "2", and so on, so each item's index equals
     * its level number, which setLevel relies on when it selects by index.
     */
    private JComboBox<String> menu;
    private BombdropMenu menubar;

    /**
     * Create the Bombdrop window.
     *
     * @param args unused
     */
    public static void main(String[] args) {
        new MainWindow();
    }

    /**
     * Create a new main window, populate all the controls,
     * and show the window.
     */
    public MainWindow() {
        JFrame mainFrame = new JFrame(BombdropMenu.TITLE);
        // The icon is optional, and without resources/icon.png the frame keeps its default icon.
        URL iconURL = MainWindow.class.getClassLoader().getResource("resources/icon.png");
        if (iconURL != null) {
            ImageIcon icon = new ImageIcon(iconURL);
            mainFrame.setIconImage(icon.getImage());
        }
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.menubar = new BombdropMenu();
        mainFrame.setJMenuBar(menubar);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainFrame.setContentPane(mainPanel);

        // Right panel - starts here
        this.score = new Score(); 
        JButton pause = new JButton("Pause");
        pause.addActionListener(this);
        JButton restart = new JButton("Restart Level");
        restart.addActionListener(this);
        JPanel levelChangePanel = new JPanel();
        levelChangePanel.setLayout(new BorderLayout());

        levelChangePanel.add(new JLabel("Select level:"));
        this.menu = new JComboBox<String>();
        this.menu.addItem("Endless");
        levelChangePanel.add(this.menu);
        // The list is filled before the listener is attached, because adding the first item
        // selects it and fires an action event, and pf is still null at this point.
        this.populateLevelMenu();
        this.menu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                MainWindow.this.loadLevel();
            }
        });
        JPanel rightPanel = new JPanel();
        rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        // GridLayout(3, 1) gives the three blocks below equal heights.
        rightPanel.setLayout(new GridLayout(3, 1));

        {
            JPanel rightPanelN1 = new JPanel();
            rightPanelN1.setLayout(new BoxLayout(rightPanelN1, BoxLayout.Y_AXIS));
            rightPanel.add(rightPanelN1);

            rightPanelN1.add(this.score);

            this.pp = new PreviewPanel();
            this.pp.setPreferredSize(new Dimension(32, 94));
            rightPanelN1.add(this.pp);
        }

        {
            JPanel rightPanelN2 = new JPanel();
            rightPanelN2.setLayout(new GridLayout(2, 1));
            rightPanel.add(rightPanelN2);

            JPanel rightPanelN21 = new JPanel();
            rightPanelN21.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
            JLabel rightPanelN22 = new JLabel();
            rightPanelN22.setFocusable(true);
            rightPanelN21.setLayout(new BoxLayout(rightPanelN21, BoxLayout.Y_AXIS));
            rightPanelN2.add(rightPanelN21);
            rightPanelN2.add(rightPanelN22);

            // An alignment of 0.5 centres each button within the vertical BoxLayout.
            pause.setAlignmentX(0.5f);
            rightPanelN21.add(pause);
            restart.setAlignmentX(0.5f);
            rightPanelN21.add(restart);
        }

        {
            JPanel rightPanelN3 = new JPanel();
            rightPanelN3.setLayout(new BoxLayout(rightPanelN3, BoxLayout.Y_AXIS));
            rightPanel.add(rightPanelN3);

            levelChangePanel.setAlignmentX(0.5f);
            // The maximum size stops the BoxLayout from stretching the combo panel to the full
            // height of its cell.
            levelChangePanel.setMaximumSize(new Dimension(256, 32));
            JLabel levelChangeLabel = new JLabel("Select a level:");
            levelChangeLabel.setAlignmentX(1f);
            rightPanelN3.add(levelChangeLabel);
            rightPanelN3.add(levelChangePanel);
        }
        // Right panel - ends here

        this.pf = new PlayingField(0, this.score, this.menu, this.pp);
        this.loadLevel();

        mainPanel.add(this.pf, BorderLayout.CENTER);
        mainPanel.add(rightPanel, BorderLayout.EAST);

        // The menu bar is handed the field only after the field exists.
        this.menubar.setPlayingField(this.pf);

        // pack sizes the frame from preferred sizes, including the field's cols*24 by rows*24
        // (240x480).
        mainFrame.pack();
        mainFrame.setVisible(true);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
        // The command defaults to the button text, so "Pause" toggles the pause and any other
        // command (here only "Restart Level") resets the score and reloads the current level.
        if (event.getActionCommand().equals("Pause")) {
            this.pf.togglePause();
        } else {
            this.score.reset();
            this.pf.reset();
        }
    }

    private void loadLevel() {
        String s = (String) this.menu.getSelectedItem();
        int level;
        if (s.equals("Endless")) {
            level = 0;
        } else {
            // Every other item was added by populateLevelMenu as a number, so parseInt succeeds;
            // for example "3" gives level 3.
            level = Integer.parseInt(s);
        }
        this.pf.setLevel(level);
        // Keyboard focus returns to the field instead of staying on the combo box that was just
        // used.
        this.pf.requestFocusInWindow();
    }

    private void populateLevelMenu() {
        int i = 1;
        // The search stops at the first missing number, so with 1.png, 2.png and 4.png only "1"
        // and "2" are listed.
        while (MainWindow.class.getClassLoader().getResource("levels/" + i + ".png") != null) {
            this.menu.addItem("" + i);
            i++;
        }
    }

}

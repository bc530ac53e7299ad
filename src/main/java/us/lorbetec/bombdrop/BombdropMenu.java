/*
 * Builds the menu bar with a Help menu that holds How To Play and About. Each item pauses the
 * playing field with hardPause(true), shows its dialog and then calls hardPause(false), so the
 * game stays still only while the dialog call blocks. The field is optional: until setPlayingField
 * supplies one, every pause and resume is skipped and the items just open their dialogs. The About
 * dialog is built anew on each use from an HTML label, an optional logo resource and two buttons.
 */
package us.lorbetec.bombdrop;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import us.lorbetec.DisplayLicense;

/**
 * The menu in the upper-left of the window.
 */
public class BombdropMenu extends JMenuBar {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setPlayingField is called, and each use is guarded by a null check.
     */
    private PlayingField pf;
    
    public static final String TITLE = "Bombdrop 1.1";
    /**
     * JLabel renders text that starts with <html> as HTML, so the <br/> tags break lines and the
     * font tags set the colors.
     */
    public static final String ABOUT_TEXT = "<html><font color=#008000>Bombdrop 1.1<br/>&copy; 2012 Alex Example</font><br/><br/><font color=#800000>Levels 1-30 are from the SFC game \"Super Tetris 2 + Bombliss\" by BPS.</font><br/><br/><font color=#000080>This program is free software: you can redistribute it and/or modify<br/>it under the terms of the GNU Affero General Public License as<br/>published by the Free Software Foundation, either version 3 of the<br/>License, or (at your option) any later version.<br/><br/>This program is distributed in the hope that it will be useful,<br/>but WITHOUT ANY WARRANTY; without even the implied warranty of<br/>MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE.  See the<br/>GNU Affero General Public License for more details.<br/><br/>You should have received a copy of the GNU Affero General Public License<br/>along with this program.  If not, see &lsaquo;http://www.gnu.org/licenses/&rsaquo;.</font><br/><br/><font color=#800000>Because this program is distributed under the terms of the GNU Affero<br/>General Public License, the source code must be made available to anyone<br/>obtaining the software or to anyone using the software over a network.</font></html>";
    
    public BombdropMenu() {
        JMenu help = new JMenu("Help");
        add(help);
        JMenuItem howToPlay = new JMenuItem("How To Play");
        help.add(howToPlay);
        howToPlay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Pause before the dialog opens; the matching resume runs as soon as setVisible
                // returns.
                if (pf != null)
                    pf.hardPause(true);
                
                new HelpDialog().setVisible(true);

                if (pf != null)
                    pf.hardPause(false);
            }
        });
        
        JMenuItem about = new JMenuItem("About");
        help.add(about);
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showAbout();
            }
        });
    }
    
    /**
     * Pauses the field, shows the About dialog and resumes once it is gone. Nothing keeps the
     * dialog between calls, so each call builds a new one.
     */
    private void showAbout() {
        if (pf != null)
            pf.hardPause(true);

        // DEFAULT_MODALITY_TYPE is application-modal, so setVisible(true) below blocks until Close
        // disposes the dialog, and the resume after it waits for that.
        final JDialog f = new JDialog(null, TITLE, Dialog.DEFAULT_MODALITY_TYPE);
        // Closing from the title bar also disposes the dialog, so the blocked setVisible returns
        // and the game resumes just as it does with the Close button.
        f.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        f.setTitle("About "+TITLE);
        f.setLayout(new BorderLayout());
        JLabel about = new JLabel(ABOUT_TEXT);
        // No left padding, because the logo label to the west carries its own 8 pixel border.
        about.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));
        f.add(about, BorderLayout.CENTER);
        
        ImageIcon ii = null;
        // getResource returns null when the logo is not on the class path; the label is then given
        // a null icon and shows nothing.
        URL iconURL = MainWindow.class.getClassLoader().getResource("resources/logo.png");
        if (iconURL != null)
            ii = new ImageIcon(iconURL);

        JLabel icon = new JLabel(ii);
        icon.setVerticalAlignment(JLabel.TOP);
        icon.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        f.add(icon, BorderLayout.WEST);
        
        JButton showLicense = new JButton("Show License");
        showLicense.addActionListener(new ActionListener() {           
            public void actionPerformed(ActionEvent e) {
                DisplayLicense.readFileFromJAR(null, "resources/agpl-3.0.txt");
            }
        });
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                // Disposing the dialog releases the blocked setVisible call in showAbout.
                f.dispose(); 
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(showLicense);
        buttons.add(close);
        f.add(buttons, BorderLayout.SOUTH);
        
        // pack sizes the dialog to its label, logo and buttons before it is shown.
        f.pack();
        f.setVisible(true);
        
        if (pf != null)
            pf.hardPause(false);
    }
    
    /**
     * Can be called at any time; the listeners read pf when they fire, so a later call takes
     * effect on the next menu use.
     */
    public void setPlayingField(PlayingField pf) {
        this.pf = pf;
    }
}

/*
 * Builds the help window: three pictures and four paragraphs of gameplay text stacked top to
 * bottom, with a Close button beneath them. Each picture sits with its paragraph in a BorderLayout
 * row, and the picture switches sides from row to row. Pictures are loaded from the class path,
 * and an empty icon is used when one is missing. The caller must show the dialog, and the Close
 * button or the window's close box disposes it.
 */
package us.lorbetec.bombdrop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog to display helpful information.
 */
public class HelpDialog extends JDialog implements ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new dialog and sets up the formatting.
     */
    public HelpDialog() {
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The default modality type is application-modal, so other windows of the application
        // receive no input while the dialog is shown.
        this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
        this.setTitle(BombdropMenu.TITLE + " - Help");
        // PAGE_AXIS stacks the rows in the order they are added: three picture rows, the text-only
        // row, then the button row.
        this.setLayout(new BoxLayout(this.getContentPane(), BoxLayout.PAGE_AXIS));

        ImageIcon[] icons = new ImageIcon[3];
        for (int i = 0; i < icons.length; i++) {
            // Resource names are numbered from 1, so i = 0 loads resources/docs1.png and i = 2
            // loads docs3.png.
            URL iconURL = MainWindow.class.getClassLoader().getResource("resources/docs" + (i+1) + ".png");
            if (iconURL != null) {
                icons[i] = new ImageIcon(iconURL);
            } else {
                // A missing image yields a null URL, and an empty icon keeps the label usable, so
                // the dialog still opens with its text.
                icons[i] = new ImageIcon();
            }
        }

        JLabel docs1 = new JLabel(icons[0]);
        JLabel docs2 = new JLabel(icons[1]);
        JLabel docs3 = new JLabel(icons[2]);

        JLabel text1 = new JLabel("<html>Groups of two, three, or four blocks fall from the top of the playing field, one at a time. You can control their movement with the arrow keys and rotate them left and right with Z and X.</html>");
        JLabel text2 = new JLabel("<html>Yellow blocks are bombs. When a line is filled, the bombs in that line will explode. The explosion is higher when more lines are filled at the same time.</html>");
        JLabel text3 = new JLabel("<html>When four yellow bombs make a square, they become big bombs (orange). These big bombs together will always create a 10x8 explosion. Put them in the middle and the explosion will cover the whole width of the field.</html>");
        JLabel text4 = new JLabel("<html>When playing in level mode, clearing the screen completely of blocks will take you to the next level.</html>");

        // Pictures are padded only on their outer side: left for the WEST pictures (docs1, docs3)
        // and right for docs2, which sits EAST.
        docs1.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 0));
        docs2.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 16));
        docs3.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 0));
        
        text1.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
        text2.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
        text3.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
        text4.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));

        // Need to wrap all this stuff in JPanels so it won't squish together vertically

        JPanel p1 = new JPanel();
        // In BorderLayout the CENTER text takes whatever width the picture leaves, and the html
        // label wraps within it.
        p1.setLayout(new BorderLayout());
        p1.add(docs1, BorderLayout.WEST);
        p1.add(text1, BorderLayout.CENTER);

        this.add(p1);

        JPanel p2 = new JPanel();
        p2.setLayout(new BorderLayout());
        p2.add(text2, BorderLayout.CENTER);
        p2.add(docs2, BorderLayout.EAST);

        this.add(p2);

        JPanel p3 = new JPanel();
        p3.setLayout(new BorderLayout());
        p3.add(docs3, BorderLayout.WEST);
        p3.add(text3, BorderLayout.CENTER);

        this.add(p3);

        JPanel p4 = new JPanel();
        p4.setLayout(new BorderLayout());
        // With no constraint the label goes to CENTER and fills the row.
        p4.add(text4);

        this.add(p4);


        JPanel p5 = new JPanel();
        p5.setLayout(new BoxLayout(p5, BoxLayout.LINE_AXIS));
        JButton close = new JButton("Close");


        p5.add(close, BorderLayout.SOUTH);
        // The button row gets 8 px side padding and a 16 px bottom margin.
        p5.setBorder(BorderFactory.createEmptyBorder(0, 8, 16, 8));
        close.addActionListener(this);

        this.add(p5);

        // The size is fixed rather than packed, so the html paragraphs wrap to this 450 px width.
        this.setSize(new Dimension(450, 640));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The dialog is hidden and then disposed, which releases its window resources.
        this.setVisible(false);
        this.dispose();
    }
}

package us.lorbetec;

import java.awt.Component;
import java.io.InputStream;
import java.util.Scanner;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a text file from the class path, such as the licence, in a dialog.
 */
public class DisplayLicense {

    /**
     * Reads a text file through the class loader and shows it read-only in a modal, scrollable
     * dialog. A path that is not on the class path shows a message saying so.
     *
     * @param parent the component to show the dialog over, or null
     * @param path the resource path of the text file, for example "resources/agpl-3.0.txt"
     */
    public static void readFileFromJAR(Component parent, String path) {
        InputStream in = DisplayLicense.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            JOptionPane.showMessageDialog(parent, "Could not find " + path, "License", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        JTextArea text = new JTextArea(scanner.hasNext() ? scanner.next() : "", 30, 70);
        scanner.close();
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setCaretPosition(0);
        // The option pane's dialog is modal, so it works over the application-modal About box.
        JOptionPane.showMessageDialog(parent, new JScrollPane(text), "License", JOptionPane.PLAIN_MESSAGE);
    }
}

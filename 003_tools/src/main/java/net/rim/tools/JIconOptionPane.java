package net.rim.tools;

import java.awt.Component;
import java.awt.Image;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * JOptionPane dialogs that carry the application's window icons.
 */
public class JIconOptionPane {

    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType,
            int messageType, List<? extends Image> titleIcons) {
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        JDialog dialog = pane.createDialog(parentComponent, title);
        if (titleIcons != null) {
            dialog.setIconImages(titleIcons);
        }
        dialog.setVisible(true);
        dialog.dispose();
        Object value = pane.getValue();
        return value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
    }
}

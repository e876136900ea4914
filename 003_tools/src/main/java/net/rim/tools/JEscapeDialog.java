package net.rim.tools;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog that closes when Escape is pressed.
 */
public class JEscapeDialog extends JDialog {

    public JEscapeDialog(Window owner, String title, Dialog.ModalityType modalityType) {
        super(owner, title, modalityType);
        closeOnEscape();
    }

    public JEscapeDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        closeOnEscape();
    }

    private void closeOnEscape() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispatchEvent(new WindowEvent(JEscapeDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}

/*
 * Runs in a JVM of its own, started by the licence gate test. It initializes the class named in
 * args[0], which is expected to open a dialog. A background thread polls the open windows, prints
 * the message of the first showing option pane it finds and answers it with OK. If initialization
 * returns, "still running" is printed, and the test reads that as a failure.
 */
package calralia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Run in a JVM of its own with no GIS permission: initializes the class named by its argument,
 * reports the message of the dialog that appears and answers it.
 */
public class LicenceGateProbe {

    public static void main(String[] args) throws Exception {
        // Polls every 50 ms until a dialog shows; the thread ends after answering one, or when
        // interrupted.
        Thread answerer = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    JOptionPane pane = window instanceof JDialog && window.isShowing() ? findPane(window) : null;
                    if (pane != null) {
                        System.out.println("dialog: " + pane.getMessage());
                        pane.setValue(JOptionPane.OK_OPTION);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, this thread can never keep the JVM alive by itself.
        answerer.setDaemon(true);
        answerer.start();
        // Class.forName also initializes the class, so its static initialization runs here, before
        // the next line.
        Class.forName(args[0]);
        System.out.println("still running");
    }

    /**
     * Searches the component tree depth first for the first JOptionPane and returns null if there
     * is none.
     */
    private static JOptionPane findPane(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            if (child instanceof Container) {
                JOptionPane pane = findPane((Container) child);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }
}

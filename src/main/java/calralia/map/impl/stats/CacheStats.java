package calralia.map.impl.stats;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import calralia.map.impl.tile.icon.TileIcons;

/**
 * The progress window of a tile export: the cache directory, the tiles of the job done of its
 * total, and the tiles given up. The static counters count the tiles handed to the loader (total),
 * taken by it (requested), submitted (completed) and given up (failed).
 */
public class CacheStats {

    public static int total;
    public static int requested;
    public static int completed;
    public static int failed;

    private JFrame window;
    private JLabel directoryLabel = new JLabel();
    private JLabel doneLabel = new JLabel();
    private JLabel failedLabel = new JLabel();
    private JProgressBar progressBar = new JProgressBar(0, 100);

    /**
     * Also becomes TileIcons.handler, which the loader tells of failures.
     */
    public CacheStats(int progress, String directory) {
        window = new JFrame("Tile cache");
        window.setLayout(new GridLayout(4, 1));
        window.add(directoryLabel);
        window.add(doneLabel);
        window.add(failedLabel);
        window.add(progressBar);
        setDirectory(directory);
        failedLabel.setText(failed + " failed");
        setProgress(progress);
        window.setSize(420, 140);
        TileIcons.handler = this;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Also shows the job's progress, as a new job starts.
     */
    public void setDirectory(String directory) {
        directoryLabel.setText("Directory: " + directory);
        showJob();
    }

    public void setProgress(int percent) {
        progressBar.setValue(percent);
    }

    /**
     * Shows the job's progress and the count of tiles given up.
     */
    public void update(int failedTiles) {
        failedLabel.setText(failedTiles + " failed");
        setProgress(showJob());
    }

    /**
     * Shows the tiles of the job done of its total and gives the share done in percent.
     */
    private int showJob() {
        int jobTotal = TileIcons.getJobTotal();
        int jobDone = TileIcons.getJobDone();
        doneLabel.setText(jobDone + " of " + jobTotal + " tiles done");
        return jobTotal == 0 ? 0 : jobDone * 100 / jobTotal;
    }

    public String getDoneText() {
        return doneLabel.getText();
    }

    public String getFailedText() {
        return failedLabel.getText();
    }

    /**
     * Counts a tile given up.
     */
    public static void record() {
        failed++;
    }
}

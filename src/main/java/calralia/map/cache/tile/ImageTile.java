/*
 * GridTile fixed at level 1 that the export thread retries and logs. It loads without caching a
 * successful icon. saveToDirectory writes the icon payload to a three-level path built from the
 * provider's tile indices, using the position's format as both the file extension and the ImageIO
 * writer name.
 */
package calralia.map.cache.tile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import calralia.map.impl.image.ImageConverter;
import calralia.gis.tile.MapTile;
import calralia.map.impl.tile.icon.TileIcons;
import calralia.tile.source.AbstractTileProvider;
import calralia.tile.source.TileProvider;

public class ImageTile extends GridTile {

    public ImageTile(TileProvider source, MapTile position) {
        super(source, position);
        // Level 1 makes this tile's locks and loads use their own counter, apart from GridTiles
        // left at the default level 0.
        setLevel(1);
    }

    /**
     * Unlike GridTile, a loaded icon is not cached with the source. An exception returns false,
     * so CacheExportThread retries the tile.
     */
    @Override
    public boolean load() {
        LoadCounter c = TileIcons.counterFor(getLevel());
        c.decrement();
        try {
            ImageIcon icon = TileIcons.loadIcon(new URL(url));
            if (icon == null) {
                fireFailed();
                return false;
            }
            setPayload(icon);
            fireLoaded();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ((AbstractTileProvider) source).cacheIcon(url, null);
            fireFailed();
            return false;
        }
    }

    /**
     * Indices {3,5,7} with format png under path out give out/3/5/7.png. Only the two index
     * directories are created, so path must already exist, or createNewFile throws IOException.
     */
    public void saveToDirectory(String path) throws IOException {
        int[] indices = getIndices();
        if (indices == null) {
            throw new IOException("Failed to get correct directory");
        }
        String dirPath = path + File.separator + indices[0];
        String subDirPath = dirPath + File.separator + indices[1];
        String filename = subDirPath + File.separator + indices[2] + "." + getExtension();
        File directory = new File(dirPath);
        if (!directory.exists()) {
            directory.mkdir();
        }
        directory = new File(subDirPath);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File saved = new File(filename);
        if (!saved.exists()) {
            // The file is created before the payload is checked, so a tile without an ImageIcon
            // leaves an empty file.
            saved.createNewFile();
        }
        Object payload = getPayload();
        if (payload instanceof ImageIcon) {
            BufferedImage dest = ImageConverter.toBufferedImage(((ImageIcon) payload).getImage());
            FileOutputStream output = new FileOutputStream(saved);
            try {
                ImageIO.write(dest, getExtension(), output);
            } finally {
                output.close();
            }
            System.gc();
        }
    }
}

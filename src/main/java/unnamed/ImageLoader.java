/*
 * Caches resources by path in one static table, so each path is created once: loadImage keeps
 * decoded images, openResource keeps resource streams, and both return null when creation fails.
 * evict drops a path and clearCache replaces the table.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private static Hashtable cache = new Hashtable();

    private ImageLoader() {
    }

    public static final Image loadImage(String path) {
        try {
            if (!cache.containsKey(path)) {
                cache.put(path, Image.createImage(path));
            }
            return (Image) cache.get(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static final InputStream openResource(String path) {
        try {
            if (!cache.containsKey(path)) {
                // A missing resource gives null, which Hashtable.put rejects; the exception is
                // caught and null is returned.
                cache.put(path, Object.class.getResourceAsStream(path));
            }
            return (InputStream) cache.get(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static final void evict(String path) {
        cache.remove(path);
    }

    public static final void clearCache() {
        cache = new Hashtable();
    }
}

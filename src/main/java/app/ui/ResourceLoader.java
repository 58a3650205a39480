/*
 * Reads whole resources from the class path root into byte arrays, which loadImage decodes into
 * MIDP images. A failed read becomes a RuntimeException that names the resource.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads the resources at the class path's root. */
public final class ResourceLoader {

    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public static Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }

    public static byte[] loadBytes(String name) {
        try {
            // The leading slash makes the name absolute, so it is looked up at the root and not in
            // this class's package.
            InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1, writing only the n bytes each read
            // filled.
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + name);
        }
    }
}

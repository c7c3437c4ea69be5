import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Images stored as palette indices: a .d resource holds the colours (3 bytes R, G, B each) and a
 * .p resource one palette index a byte per pixel, frame after frame. Index 0 is transparent.
 */
public final class ImageLoader {

    public static byte[] loadData(String path) throws IOException {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    public static Image createImage(int w, int h, int colours, byte[] pal, byte[] buf, int offset, int frame, int c, int d) {
        int[] rgb = new int[w * h];
        int start = offset + frame * w * h;
        for (int i = 0; i < rgb.length; i++) {
            int index = buf[start + i] & 0xff;
            if (index != 0 && index < colours) {
                rgb[i] = 0xff000000 | (pal[index * 3] & 0xff) << 16 | (pal[index * 3 + 1] & 0xff) << 8 | (pal[index * 3 + 2] & 0xff);
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}

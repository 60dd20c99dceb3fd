import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data in three files. .mdat holds the animations (frame numbers), .fdat the frames (one
 * piece number, x offset and y offset per piece), and .pdat the pieces of the image (x, y, width
 * and height of each). Tables are written as a count followed by each row's length and values,
 * all as shorts.
 */
public final class SpriteRenderer
{
    public static short[][] loadAnimations(String path) {
        return loadTable(path);
    }

    public static short[][] loadFrames(String path) {
        return loadTable(path);
    }

    public static short[] loadPalette(String path) {
        try {
            DataInputStream in = new DataInputStream(SpriteRenderer.class.getResourceAsStream(path));
            short[] values = readRow(in);
            in.close();
            return values;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static short[][] loadTable(String path) {
        try {
            DataInputStream in = new DataInputStream(SpriteRenderer.class.getResourceAsStream(path));
            short[][] table = new short[in.readShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readRow(in);
            }
            in.close();
            return table;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static short[] readRow(DataInputStream in) throws IOException {
        short[] row = new short[in.readShort()];
        for (int i = 0; i < row.length; i++) {
            row[i] = in.readShort();
        }
        return row;
    }

    /**
     * Draws each piece of the frame at its offset from x and y, through a clip the size of the
     * piece, then resets the clip to the whole screen.
     */
    public static void drawFrame(Graphics g, Image image, short[] frame, short[] pieces, int x, int y, int transform, boolean flip) {
        for (int i = 0; i + 2 < frame.length; i += 3) {
            int piece = frame[i] << 2;
            int left = x + frame[i + 1];
            int top = y + frame[i + 2];
            g.setClip(left, top, pieces[piece + 2], pieces[piece + 3]);
            g.drawImage(image, left - pieces[piece], top - pieces[piece + 1], 0);
        }
        MainCanvas.resetClip(g);
    }
}

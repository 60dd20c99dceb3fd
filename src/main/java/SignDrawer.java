/*
 * Draws 14x14 icons from a vertical strip of sign images, along with their text labels. All
 * drawing members are static. loadSignImage must run before drawSign.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SignDrawer
{
    private static Image signImage;
    private static int frameWidth = 14;
    private static int frameHeight = 14;
    private static String[] labels;

    static
    {
        String[] unusedLabels = new String[]
        {
            "\u0417\u0430\u043A\u0440\u044B\u0442\u044B\u0439",
            "Turd",
            "\u0411\u044B\u043B\u0438 \u043E\u0441\u043D\u0430\u0449\u0435\u043D\u044B"
        };
        // drawLabel accepts types 0 to 4.
        labels = new String[]
        {
            "\u042D\u043A\u0441\u043A\u0430\u0432\u0430\u0442\u043E\u0440",
            "\u041F\u043E\u043B\u0435\u0432\u044B\u0435 \u0449\u0438\u0442\u0430",
            "\u0420\u0435\u043C\u043E\u043D\u0442",
            "\u041C\u0438\u043D\u0430",
            "\u0421\u0443\u043F\u0435\u0440 \u0441\u043F\u043E\u0441\u043E\u0431\u043D\u043E\u0441\u0442\u044C"
        };
    }

    /**
     * Keeps no state and ignores its arguments.
     */
    public SignDrawer(Game game, Hero hero) {}

    public static void loadSignImage() {
        signImage = MainCanvas.loadImage("/armsSign.io");
    }

    /**
     * Clips to one cell and shifts the strip up: type 2 draws the image 28 px above y, so its
     * third row falls in the clip.
     */
    public static void drawSign(Graphics g, int x, int y, int type) {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(signImage, x, y - type * frameHeight, 0);
        MainCanvas.resetClip(g);
    }

    public static void drawLabel(Graphics g, int x, int y, int type, int color) {
        g.setColor(color);
        g.drawString(labels[type], x, y, 0);
    }
}

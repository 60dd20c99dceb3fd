import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the canvas once and shows it.
 */
public final class GameMidlet extends MIDlet
{
    static GameMidlet main;
    private MainCanvas canvas;

    public GameMidlet() {
        main = this;
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        main.destroyApp(true);
        main.notifyDestroyed();
    }
}

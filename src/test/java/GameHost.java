import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.app.Headless;
import org.microemu.app.ui.MessageListener;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Starts the packaged MIDlet once per test run in MicroEmulator's headless host, the way the host
 * starts it, and lets it run to the title menu. From there the tests stop the repaint loop and
 * step frames themselves, pressing keys on the canvas between frames.
 */
final class GameHost {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int KEY_1 = 49;
    static final int POUND = 35;

    /** The URLs the game asked the host to open. */
    static final Vector requests = new Vector();
    /** The payment messages an accepting SMS connection took. */
    static final Vector sent = new Vector();

    /**
     * Test-only: an sms connection that sends every message. The host has no sms service, so
     * without it every payment is refused.
     */
    private static final ConnectorAdapter ACCEPTING = new ConnectorAdapter() {
        public Connection open(String name, int mode, boolean timeouts) {
            return new MessageConnection() {
                public Message newMessage(String type) {
                    return new TextMessage() {
                        public void setPayloadText(String text) {
                            sent.addElement(text);
                        }
                    };
                }

                public void send(Message message) {
                }

                public void close() {
                }
            };
        }
    };

    /** The states the canvas went through while starting, in order, as [state, loading]. */
    static final Vector startStates = new Vector();
    static MainCanvas canvas;
    static Image screen;
    private static Graphics graphics;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        org.microemu.app.ui.Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet",
                        "--propertiesjad", "target/tankgame.jad"});
            }
        }).start();
        long end = System.currentTimeMillis() + 60000;
        // MainCanvas is first touched by the host, once the device is up
        while (GameMidlet.main == null || Display.getDisplay(GameMidlet.main).getCurrent() == null) {
            Thread.sleep(5);
        }
        MainCanvas shown = (MainCanvas) Display.getDisplay(GameMidlet.main).getCurrent();
        String last = "";
        while (MainCanvas.state != 3 && System.currentTimeMillis() < end) {
            String now = MainCanvas.state + (isLoading() ? " loading" : "");
            if (!now.equals(last)) {
                startStates.addElement(now);
                last = now;
            }
            // the cover waits for a key
            if (MainCanvas.state == 4 && !isLoading() && canvas == null) {
                Thread.sleep(500);
                canvas = shown;
                canvas.keyPressed(FIRE);
                canvas.keyReleased(FIRE);
            }
            Thread.sleep(5);
        }
        startStates.addElement(String.valueOf(MainCanvas.state));
        // Let the title menu's fade finish, then take over the frames.
        Thread.sleep(1000);
        set(MainCanvas.class, "exiting", Boolean.TRUE);
        Thread.sleep(300);
        screen = Image.createImage(176, 208);
        graphics = screen.getGraphics();
    }

    private static boolean isLoading() throws Exception {
        return ((Boolean) get(MainCanvas.class, "loading")).booleanValue();
    }

    /** Reads a private field of an object, or of a class when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    /** Opens a level the way the level select does and skips its tutorial into play. */
    static void play(int level) {
        // a revive prompt left open by an earlier test
        Game.menuState = -1;
        Game.levelIndex = level;
        canvas.changeState((byte) 8);
        skipTutorial();
    }

    /** Skips a level's tutorial with the left soft key and waits for play. */
    static void skipTutorial() {
        press(LEFT_SOFT);
        for (int i = 0; i < 200 && Game.screenState != 1; i++) {
            frame();
        }
    }

    static void acceptPayments(boolean accept) {
        if (accept) {
            ImplFactory.registerGCF("sms", ACCEPTING);
        } else {
            ImplFactory.unregistedGCF("sms", ACCEPTING);
        }
    }

    /** Steps frames until the payment thread has answered. */
    static void awaitPayment() throws Exception {
        for (int i = 0; i < 200 && MessageScreen.getState() == 0; i++) {
            Thread.sleep(10);
        }
        frames(2);
    }

    /** The title menu with the cursor on the given row. */
    static void titleRow(int row) {
        canvas.changeState((byte) 3);
        frames(20);
        for (int i = 0; i < 7 && menuRow(7) != row; i++) {
            press(DOWN);
        }
    }

    /** Destroys every enemy as it comes until the level's summary starts. */
    static void clearLevel() {
        for (int i = 0; i < 300 && Game.screenState == 1; i++) {
            for (int j = 0; j < Game.activeUnits.size(); j++) {
                EnemySprite unit = (EnemySprite) Game.activeUnits.elementAt(j);
                if (!unit.dead) {
                    unit.takeDamage(unit.maxHealth);
                }
            }
            frame();
        }
    }

    /** Loads a secondary weapon into the tank, ready at once. */
    static void loadSlot(int slot) {
        Hero.activeSlot = slot;
        Hero.startSlot();
        Hero.updateSlotTimer();
    }

    static void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
    }

    /** One repaint, with a fresh translation as the host gives each paint. */
    static void frame() {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        canvas.paint(graphics);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A press and release, seen by the next frame. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The highlighted row of a centred menu of count rows (title or pause menu). */
    static int menuRow(int count) {
        int rowHeight = MainCanvas.FONT.getHeight() + 4;
        int top = 208 - rowHeight * count >> 1;
        for (int row = 0; row < count; row++) {
            if (pixel(1, top + row * rowHeight + 1) == 16370825) {
                return row;
            }
        }
        return -1;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's shell, a 10x10 box that moves 8 pixels per drawn frame in its direction (0 up,
 * 1 down, 2 left, 3 right). Like Bullet it stops at walls and breaks breakable blocks; an enemy
 * it reaches sets consumed. Power picks the frame set of the bullet sprites, and from 3 on the
 * shell is charged.
 */
public final class Monster
{
    static int width = 10;
    static int height = 10;
    private static Image image;
    private static short[][] animations;
    private static short[][] frames;
    private static short[] palette;

    int[] position = new int[2];
    boolean consumed;
    private boolean stopped;
    private int direction;
    private int power;
    private int frame;
    private Hero hero;
    private int[] corner = new int[2];

    public Monster(int x, int y, int direction, int power, Hero hero) {
        position[0] = x - width / 2;
        position[1] = y - height / 2;
        this.direction = direction;
        this.power = power;
        this.hero = hero;
    }

    static void loadResources() {
        image = MainCanvas.loadImage("/bullet.io");
        animations = SpriteRenderer.loadAnimations("/bullet.mdat");
        frames = SpriteRenderer.loadFrames("/bullet.fdat");
        palette = SpriteRenderer.loadPalette("/bullet.pdat");
    }

    public final boolean isCharged() {
        return power >= 3;
    }

    public final boolean isDone() {
        return stopped || consumed;
    }

    /**
     * True when the shell ended on an enemy (or was taken by an enemy bullet).
     */
    public final boolean landedHit() {
        return consumed;
    }

    public final void draw(Graphics g) {
        if (isDone()) {
            return;
        }
        switch (direction) {
            case 0:
                position[1] -= 8;
                break;
            case 1:
                position[1] += 8;
                break;
            case 2:
                position[0] -= 8;
                break;
            case 3:
                position[0] += 8;
                break;
        }
        int centerX = position[0] + width / 2;
        int centerY = position[1] + height / 2;
        // Every corner is tested, so a shell touching two breakable blocks breaks both.
        for (int i = 0; i < 4; i++) {
            corner[0] = position[0] + (i & 1) * width;
            corner[1] = position[1] + (i >> 1) * height;
            int tile = Level.tileAt(corner);
            int block = Level.blockAt(corner);
            if (tile >= Level.passableLimit[0] || block != -1) {
                hero.sparkMarker.show(centerX, centerY, 0);
                stopped = true;
                if (tile < Level.passableLimit[0] && block < Level.breakableLimit) {
                    hero.sparkMarker.show(centerX, centerY, 2);
                    Level.breakTile(corner);
                }
            }
        }
        if (!MainCanvas.intersects(Level.cameraX, Level.cameraY, Level.viewWidth, Level.viewHeight,
                position[0], position[1], width, height)) {
            stopped = true;
        }
        if (stopped) {
            return;
        }
        SpriteRenderer.drawFrame(g, image, frames[animations[power][frame]], palette, centerX - Level.cameraX, centerY - Level.cameraY, 0, false);
        frame++;
        if (frame == animations[power].length) {
            frame = 0;
        }
    }
}

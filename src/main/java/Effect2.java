import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One effect of the "specific" sprite set, drawn around a centre point. show plays it once;
 * the shields (kinds 5 and 10) and attach loop it on a tank until stop.
 */
public final class Effect2
{
    static Image image;
    static short[][] animations;
    static short[][] frames;
    static short[] palette;

    boolean active;
    int kind;
    private int x;
    private int y;
    private int frame;
    private Entity target;

    public final void show(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        frame = 0;
        active = true;
        target = (kind == 5 || kind == 10) ? Game.player : null;
    }

    /**
     * Loops effect 6 + direction on the entity, the trail of a dash.
     */
    public final void attach(Entity entity, int direction) {
        kind = 6 + direction;
        frame = 0;
        active = true;
        target = entity;
    }

    public final void stop() {
        active = false;
        target = null;
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        if (target != null) {
            x = target.x + target.width / 2;
            y = target.y + target.height / 2;
        }
        SpriteRenderer.drawFrame(g, image, frames[animations[kind][frame]], palette, x - Level.cameraX, y - Level.cameraY, 0, false);
        frame++;
        if (frame == animations[kind].length) {
            frame = 0;
            // Effects tied to a tank loop; the others end after one pass.
            if (target == null) {
                active = false;
            }
        }
    }
}

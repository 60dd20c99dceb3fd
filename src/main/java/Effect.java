import javax.microedition.lcdui.Graphics;

/**
 * The glow that gathers on the player's tank while fire is held: a ring that closes in once per
 * charge duration, and a full disc when the charge is complete.
 */
public final class Effect
{
    int timer;
    private int x;
    private int y;
    private int duration;

    public final void spawn(int x, int y, int duration) {
        this.x = x;
        this.y = y;
        this.duration = duration;
        timer = 0;
    }

    public final void draw(Graphics g) {
        int radius = 2 + (duration - timer % duration) / 2;
        g.setColor(0xFFF880);
        g.drawArc(x - Level.cameraX - radius, y - Level.cameraY - radius, radius << 1, radius << 1, 0, 360);
        timer++;
    }

    public final void drawFinal(Graphics g) {
        g.setColor(0xFFDA38);
        g.fillArc(x - Level.cameraX - 4, y - Level.cameraY - 4, 8, 8, 0, 360);
    }
}

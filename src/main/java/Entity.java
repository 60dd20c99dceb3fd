/**
 * Common base of the tanks. x and y are the top-left corner in map pixels; the eight points are
 * the corners and edge midpoints of the inner box, which is inset on every side.
 */
public abstract class Entity {

    int x;
    int y;
    int width;
    int height;
    /**
     * The inner box is inset on both sides. Width 26 with inset 2 gives 22.
     */
    int inset = 2;
    int innerWidth;
    int innerHeight;
    int health;
    int maxHealth;
    int step;
    int attack;
    int reward;
    int direction;

    int[] topLeft = new int[2];
    int[] topRight = new int[2];
    int[] bottomLeft = new int[2];
    int[] bottomRight = new int[2];
    int[] topMid = new int[2];
    int[] bottomMid = new int[2];
    int[] leftMid = new int[2];
    int[] rightMid = new int[2];

    boolean dead;
    boolean flashHit;
    boolean showHealthBar;
    boolean carriesBadge;

    int hitFlash;
    int healthBarStep;
    int displayedHealth;
    int barY;
    int barHeight;

    Effect2 sparkMarker = new Effect2();
    Effect2 hitMarker = new Effect2();

    public abstract void takeDamage(int damage);
}

/*
 * Moves a projectile in one of four directions, draws its animation and decides after each step
 * whether it is spent. The constructor picks an animation set from the shoot style and direction.
 * draw() moves the bullet by its speed and renders it. checkCollision() then rebuilds the 10x10
 * hit box and tests it against the player, then against solid or breakable map tiles at its four
 * corners, and finally against the view edge the bullet is heading for. loadResources must have
 * run before any bullet is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet
{
    /**
     * Top-left corner of the 10x10 hit box as {x, y}, recomputed by updateHitBox from posX and
     * posY.
     */
    int[] hitBox;
    /**
     * Bottom-right corner; hitBoxRight holds the top-right corner and hitBoxLeft the bottom-left
     * corner, as updateHitBox fills them.
     */
    private int[] hitBoxBottomRight;
    private int[] hitBoxLeft;
    private int[] hitBoxRight;
    private int frameIndex;
    /**
     * Index into Level.passableLimit; nothing in this class changes it from 0.
     */
    private int level;
    static int boxWidth = 10;
    static int boxHeight = 10;
    private int[] center;
    private int frameSet;
    private int relY;
    private boolean hitFound;
    private int hitDistance;
    private int relX;
    /**
     * 0 moves up, 1 down, 2 left, 3 right, because screen y grows downward; any other value never
     * moves and never reaches an edge.
     */
    int direction;
    /**
     * When set, checkCollision shows spark type 0 at the centre and returns true without running
     * any test.
     */
    boolean exploding;
    private int speed;
    int posX, posY;
    private Effect2 effectSprite;
    private static Image bulletImage;
    private static short[] paletteData;
    private static short[][] frameIndexes;
    private static short[][] frameSets;
    private int hitIndex;

    public Bullet(int x, int y, int direction, int shootStyle, EnemySprite enemy) {
        center = new int[2];
        hitBox = new int[2];
        hitBoxRight = new int[2];
        hitBoxLeft = new int[2];
        hitBoxBottomRight = new int[2];
        level = 0;
        posX = x;
        posY = y;
        this.direction = direction;
        speed = 8;
        // Styles 0 to 2 share one animation for all directions. Later styles take four sets each,
        // one per direction: style 4 moving left gives 3 + (1 << 2) + 2 = 9.
        if(shootStyle < 3) {
            frameSet = shootStyle;
        } else {
            frameSet = (3 + ((shootStyle - 3) << 2)) + direction;
        }
        // The enemy's spark sprite is shared, so every spark this bullet shows appears through
        // that one marker.
        effectSprite = enemy.sparkMarker;
        // Builds the hit box at once so checkCollision is valid before the first draw.
        updateHitBox();
    }

    static void loadResources() {
        bulletImage = MainCanvas.loadImage("/bullet.io");
        frameIndexes = SpriteRenderer.loadAnimations("/bullet.mdat");
        frameSets = SpriteRenderer.loadFrames("/bullet.fdat");
        paletteData = SpriteRenderer.loadPalette("/bullet.pdat");
        System.gc();
    }

    /**
     * Centres the box on the position: posX 100, posY 50 gives top-left (95, 45), bottom-right
     * (105, 55) and centre (100, 50).
     */
    private void updateHitBox() {
        hitBox[0] = posX - 5;
        hitBox[1] = posY - 5;
        hitBoxRight[0] = hitBox[0] + boxWidth;
        hitBoxRight[1] = hitBox[1];
        hitBoxLeft[0] = hitBox[0];
        hitBoxLeft[1] = hitBox[1] + boxHeight;
        hitBoxBottomRight[0] = hitBox[0] + boxWidth;
        hitBoxBottomRight[1] = hitBox[1] + boxHeight;
        center[0] = hitBox[0] + boxWidth / 2;
        center[1] = hitBox[1] + boxHeight / 2;
    }

    /**
     * Moves by speed (8 px) before drawing, so each frame both advances and renders. Positions are
     * world coordinates; the camera offset is subtracted only for drawing.
     */
    public final void draw(Graphics g) {
        Bullet bullet = this;
        switch (direction) {
            case 0:
                bullet.move(0, -bullet.speed);
                break;

            case 1:
                bullet.move(0, bullet.speed);
                break;

            case 2:
                bullet.move(-bullet.speed, 0);
                break;

            case 3:
                bullet.move(bullet.speed, 0);
                break;
        }
        bullet.updateHitBox();
        SpriteRenderer.drawFrame(g, bulletImage, frameSets[frameIndexes[frameSet][frameIndex]], paletteData, posX - Level.cameraX, posY - Level.cameraY, 0, false);
        frameIndex++;
        // Restarts the animation after its last frame index.
        if(frameIndex > frameIndexes[frameSet].length - 1) {
            frameIndex = 0;
        }
        MainCanvas.resetClip(g);
    }

    private void move(int x, int y) {
        posX += x;
        posY += y;
    }

    /**
     * Returns true when the bullet was already exploding, hit the player, struck a map tile, or
     * reached the view edge in its direction of travel.
     */
    public final boolean checkCollision() {
        if(exploding) {
            effectSprite.show(center[0], center[1], 0);
            return true;
        }
        Bullet bullet = this;
        bullet.updateHitBox();
        bullet.relX = bullet.hitBox[0] - Level.cameraX;
        bullet.relY = bullet.hitBox[1] - Level.cameraY;
        boolean hit;
        // Leaving this block with hit false at an edge skips the player and map tests; the edge
        // check below then still returns true.
        check: {
            // A bullet at the edge of the view skips the hit tests
            switch (bullet.direction) {

                case 0:
                    if(bullet.relY <= 0) {
                        hit = false;
                        break check;
                    }
                    break;

                case 1:
                    if((bullet.relY + boxHeight) >= Level.viewHeight) {
                        hit = false;
                        break check;
                    }
                    break;

                case 2:
                    if(bullet.relX <= 0) {
                        hit = false;
                        break check;
                    }
                    break;

                case 3:
                    if((bullet.relX + boxWidth) >= Level.viewWidth) {
                        hit = false;
                        break check;
                    }
                    break;

                default:
                    break;
            }
            // A player hit shows spark type 1 at the player's centre, plays the hit sound and sets
            // hitFlags[2]. It skips the map tests.
            if(Level.hitsPlayer(bullet)) {
                bullet.effectSprite.show(Game.getPlayerCenterX(), Game.getPlayerCenterY(), 1);
                Game.hitFeedback.play();
                Level.hitFlags[2] = 1;
                hit = true;

            } else {

            // Test each corner of the hit box against the map
            bullet.hitFound = false;
            // A corner is blocked when its tile value reaches passableLimit or a block sits there.
            // The block is broken only when the tile itself is passable and the block index is
            // below breakableLimit. All four corners are tested without stopping, so one hit can
            // show several sparks and call breakTile once per corner.
            bullet.hitDistance = Level.tileAt(bullet.hitBox);
            bullet.hitIndex = Level.blockAt(bullet.hitBox);
            if(bullet.hitDistance >= Level.passableLimit[bullet.level] || bullet.hitIndex != -1) {
                bullet.effectSprite.show(bullet.center[0], bullet.center[1], 0);
                bullet.hitFound = true;
                if(bullet.hitDistance < Level.passableLimit[bullet.level] && bullet.hitIndex < Level.breakableLimit) {
                    bullet.effectSprite.show(bullet.center[0], bullet.center[1], 2);
                    Level.breakTile(bullet.hitBox);
                }
            }
            bullet.hitDistance = Level.tileAt(bullet.hitBoxRight);
            bullet.hitIndex = Level.blockAt(bullet.hitBoxRight);
            if(bullet.hitDistance >= Level.passableLimit[bullet.level] || bullet.hitIndex != -1) {
                bullet.effectSprite.show(bullet.center[0], bullet.center[1], 0);
                bullet.hitFound = true;
                if(bullet.hitDistance < Level.passableLimit[bullet.level] && bullet.hitIndex < Level.breakableLimit) {
                    bullet.effectSprite.show(bullet.center[0], bullet.center[1], 2);
                    Level.breakTile(bullet.hitBoxRight);
                }
            }
            bullet.hitDistance = Level.tileAt(bullet.hitBoxLeft);
            bullet.hitIndex = Level.blockAt(bullet.hitBoxLeft);
            if(bullet.hitDistance >= Level.passableLimit[bullet.level] || bullet.hitIndex != -1) {
                bullet.effectSprite.show(bullet.center[0], bullet.center[1], 0);
                bullet.hitFound = true;
                if(bullet.hitDistance < Level.passableLimit[bullet.level] && bullet.hitIndex < Level.breakableLimit) {
                    bullet.effectSprite.show(bullet.center[0], bullet.center[1], 2);
                    Level.breakTile(bullet.hitBoxLeft);
                }
            }
            bullet.hitDistance = Level.tileAt(bullet.hitBoxBottomRight);
            bullet.hitIndex = Level.blockAt(bullet.hitBoxBottomRight);
            if(bullet.hitDistance >= Level.passableLimit[bullet.level] || bullet.hitIndex != -1) {
                bullet.effectSprite.show(bullet.center[0], bullet.center[1], 0);
                bullet.hitFound = true;
                if(bullet.hitDistance < Level.passableLimit[bullet.level] && bullet.hitIndex < Level.breakableLimit) {
                    bullet.effectSprite.show(bullet.center[0], bullet.center[1], 2);
                    Level.breakTile(bullet.hitBoxBottomRight);
                }
            }

            hit = bullet.hitFound;
            }
        }
        // The edge test is repeated on a fresh hit box. Example: direction 3, viewWidth 176 and
        // relX 166 give 166 + 10 = 176, which is off screen, so the bullet is reported spent.
        if(!hit) {
            // A bullet that reached the edge of the view is finished as well
            Bullet self = this;
            updateHitBox();
            self.relX = self.hitBox[0] - Level.cameraX;
            self.relY = self.hitBox[1] - Level.cameraY;
            boolean offScreen;
            switch (self.direction) {

                case 0:
                    offScreen = self.relY <= 0;
                    break;

                case 1:
                    offScreen = (self.relY + boxHeight) >= Level.viewHeight;
                    break;

                case 2:
                    offScreen = self.relX <= 0;
                    break;

                case 3:
                    offScreen = (self.relX + boxWidth) >= Level.viewWidth;
                    break;

                default:
                    offScreen = false;
                    break;
            }
            if(!offScreen) {
                return false;
            }
        }
        return true;
    }

}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the current level, in 16x16 tiles, and the camera over it.
 *
 * A level file /<levelIndex>.bin holds, in DataInputStream form: columns and rows (bytes); the
 * start point's column and row (bytes); the spawn point count (byte), then column, row and enemy
 * stage of each (bytes); the blocker's x and y in pixels (shorts, -1 for none); the tiles, one
 * byte each, row by row; the blocks, one byte each (-1 for none); and a byte that is 1 when an
 * effect layer of one byte per tile (-1 for none) follows.
 *
 * Tiles are 0 floor, 1 loading pad, 2 water and 3 wall. Block 0 is breakable, block 1 is not.
 */
public final class Level
{
    static int tileWidth = 16;
    static int tileHeight = 16;
    static int columns;
    static int rows;
    static int cameraX;
    static int cameraY;
    static int viewWidth = 176;
    static int viewHeight = 208;
    /**
     * A tile at or above the limit stops bullets (index 0) or tanks (index 1).
     */
    static int[] passableLimit = {3, 2};
    static int breakableLimit = 1;
    static int[] hitFlags = new int[3];
    static byte[][] effectLayer;

    private static int padTile = 1;
    private static byte[][] tiles;
    private static byte[][] blocks;
    private static boolean effectShown;
    private static int blockerLeft = -1;
    private static int blockerTop = -1;
    private static long padTime;
    private static int[] point = new int[2];
    private static Image tileImage;
    private static Image blockerImage;

    int[][] spawnPoints;
    private int[] startPoint = new int[2];

    public final void load(String path) {
        try {
            DataInputStream in = new DataInputStream(Level.class.getResourceAsStream(path));
            columns = in.readByte();
            rows = in.readByte();
            startPoint[0] = in.readByte();
            startPoint[1] = in.readByte();
            spawnPoints = new int[in.readByte()][3];
            for (int i = 0; i < spawnPoints.length; i++) {
                for (int j = 0; j < 3; j++) {
                    spawnPoints[i][j] = in.readByte();
                }
            }
            blockerLeft = in.readShort();
            blockerTop = in.readShort();
            tiles = readLayer(in);
            blocks = readLayer(in);
            effectLayer = in.readByte() == 1 ? readLayer(in) : null;
            effectShown = false;
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static byte[][] readLayer(DataInputStream in) throws IOException {
        byte[][] layer = new byte[rows][columns];
        for (int row = 0; row < rows; row++) {
            in.readFully(layer[row]);
        }
        return layer;
    }

    public final void loadResources() {
        tileImage = MainCanvas.loadImage("/map.io");
        blockerImage = MainCanvas.loadImage("/blocker.io");
    }

    public final int[] getStartPoint() {
        return startPoint;
    }

    public static int enemyTypeOf(int[] spawnPoint) {
        return spawnPoint[2];
    }

    /**
     * Keeps the view inside the map.
     */
    public static void setCamera(int x, int y) {
        cameraX = Math.max(0, Math.min(x, columns * tileWidth - viewWidth));
        cameraY = Math.max(0, Math.min(y, rows * tileHeight - viewHeight));
    }

    private static boolean isOutside(int[] p) {
        return p[0] < 0 || p[1] < 0 || p[0] >= columns * tileWidth || p[1] >= rows * tileHeight;
    }

    /**
     * The tile under a pixel. Outside the map it is a wall.
     */
    public static int tileAt(int[] p) {
        if (isOutside(p)) {
            return 3;
        }
        return tiles[p[1] / tileHeight][p[0] / tileWidth];
    }

    public static int blockAt(int[] p) {
        if (isOutside(p)) {
            return -1;
        }
        return blocks[p[1] / tileHeight][p[0] / tileWidth];
    }

    public static void breakTile(int[] p) {
        if (!isOutside(p)) {
            blocks[p[1] / tileHeight][p[0] / tileWidth] = -1;
        }
    }

    /**
     * True where a tank may drive.
     */
    public static boolean isPassable(int[] p) {
        return tileAt(p) < passableLimit[1] && blockAt(p) == -1;
    }

    public static boolean hitsBlocker(Entity entity) {
        return blockerLeft != -1 && MainCanvas.intersects(entity.x, entity.y, entity.width, entity.height,
                blockerLeft, blockerTop, 30, 30);
    }

    public static int blockerX() {
        return blockerLeft;
    }

    public static int blockerY() {
        return blockerTop;
    }

    /**
     * True while the hero's centre is on the loading pad. The pad loads a random secondary weapon
     * when none is loaded or 30 s after the last one.
     */
    public static boolean isOnLoadingPad(Hero hero) {
        point[0] = hero.x + hero.width / 2;
        point[1] = hero.y + hero.height / 2;
        if (tileAt(point) != padTile) {
            return false;
        }
        if (Hero.activeSlot == -1 || System.currentTimeMillis() - padTime >= 30000L) {
            padTime = System.currentTimeMillis();
            hero.reset();
            Hero.activeSlot = MainCanvas.randomInt(0, 4);
            Hero.startSlot();
        }
        return true;
    }

    /**
     * A buried or dead tank is not hit.
     */
    public static boolean hitsPlayer(Bullet bullet) {
        return Game.player.health > 0 && !Hero.isBurrowed() && MainCanvas.intersects(bullet.hitBox[0], bullet.hitBox[1], Bullet.boxWidth, Bullet.boxHeight,
                Game.player.x, Game.player.y, Game.player.width, Game.player.height);
    }

    public static void startEffect() {
        effectShown = true;
    }

    public static void stopEffect() {
        effectShown = false;
    }

    public final void drawBackLayer(Graphics g) {
        MainCanvas.fillScreen(g, 0);
    }

    public final void drawMap(Graphics g) {
        drawLayer(g, tiles, 0);
        drawLayer(g, blocks, 4);
    }

    public final void drawMiddleLayer(Graphics g) {
        if (blockerLeft != -1) {
            g.drawImage(blockerImage, blockerLeft - cameraX, blockerTop - cameraY, 0);
        }
    }

    public final void drawFrontLayer(Graphics g) {
        if (effectShown) {
            drawLayer(g, effectLayer, 6);
        }
    }

    /**
     * Draws the visible cells of a layer from the tile strip, cell value plus first; -1 is empty.
     */
    private static void drawLayer(Graphics g, byte[][] layer, int first) {
        for (int row = cameraY / tileHeight; row < rows && row * tileHeight < cameraY + viewHeight; row++) {
            for (int column = cameraX / tileWidth; column < columns && column * tileWidth < cameraX + viewWidth; column++) {
                if (layer[row][column] != -1) {
                    int left = column * tileWidth - cameraX;
                    int top = row * tileHeight - cameraY;
                    g.setClip(left, top, tileWidth, tileHeight);
                    g.drawImage(tileImage, left - (first + layer[row][column]) * tileWidth, top, 0);
                }
            }
        }
        MainCanvas.resetClip(g);
    }
}

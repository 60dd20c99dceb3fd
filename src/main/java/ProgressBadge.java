/*
 * Shows a 14x14 badge over an enemy on a timer. Before start() it only follows the centre of its
 * owner. After start() it is drawn steadily with a red outline, blinks from 5 seconds, and reports
 * finished at 8 seconds. The badge image is a vertical strip of 14-pixel rows; each draw clips to
 * one cell and shifts the image up by row times 14. The static helpers draw any row or its label,
 * and loadBadgeImage must run before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBadge
{
    private long startTime;
    /**
     * 0 waiting, 1 steady, 2 blinking, 3 finished.
     */
    private byte phase;
    byte frameRow;
    int mapX;
    int mapY;
    static int frameWidth = 14;
    static int frameHeight = 14;
    private long elapsed;
    private EnemySprite owner;
    private boolean blinkOn;
    private int blinkTick;
    /**
     * Set only by the first badge constructed; later badges leave it unchanged.
     */
    static ProgressBadge instance;
    private static String[] labels = new String[]
    {
        "\u0421\u0443\u0434\u043E\u0440\u0435\u043C\u043E\u043D\u0442\u043D\u0438\u043A\u0438",
        "\u041C\u0430\u0448\u0438\u043D\u0430 \u0432\u0440\u0435\u043C\u0435\u043D\u0438",
        "\u0421\u0443\u043F\u0435\u0440 \u0449\u0438\u0442\u0430",
        "\u041C\u043E\u0449\u043D\u0430\u044F \u0431\u043E\u043C\u0431\u0430",
        "\u042F\u0434\u0435\u0440\u043D\u044B\u0435 \u0431\u0430\u0442\u0430\u0440\u0435\u0439\u043A\u0438",
        "\u0423\u0441\u043A\u043E\u0440\u0438\u0442\u0435\u043B\u044C"
    };
    private static Image badgeImage;

    public ProgressBadge(EnemySprite owner, byte frameRow) {
        if(instance == null) {
            instance = this;
        }
        // Flags the owner as carrying a badge as soon as the badge is built.
        owner.carriesBadge = true;
        this.frameRow = frameRow;
        phase = 0;
        this.owner = owner;
    }

    static void loadBadgeImage() {
        badgeImage = MainCanvas.loadImage("/pro.io");
    }

    public final boolean isFinished() {
        if(phase == 3) {
            return true;
        }
        return false;
    }

    public final void start() {
        phase = 1;
        startTime = System.currentTimeMillis();
    }

    public final void draw(Graphics g) {
        if(phase == 0) {
            // Centres the badge on the owner: x 40 and width 24 give 40 + (24 - 14) / 2 = 45.
            mapX = owner.x + (owner.width - frameWidth) / 2;
            mapY = owner.y + (owner.height - frameHeight) / 2;
            return;
        }
        Graphics g2 = g;
        ProgressBadge progressBadge = this;
        progressBadge.elapsed = System.currentTimeMillis() - progressBadge.startTime;
        // Phase 1 shows the badge steadily, phase 2 makes it blink
        switch (progressBadge.phase) {
        case 1:
            progressBadge.drawHighlight(g2);
            break;

        case 2:
            // Visible during the first 501 ms of each second.
            if(progressBadge.elapsed % 1000L <= 500L) {
                if(!progressBadge.blinkOn) {
                    progressBadge.blinkOn = true;
                }
            } else if(progressBadge.blinkOn) {
                progressBadge.blinkOn = false;
            }
            if(progressBadge.blinkOn) {
                progressBadge.drawHighlight(g2);
            }
            break;

        default:
            break;
        }
        // Phase changes come after drawing, so the frame that crosses a threshold still draws in
        // the old phase; from phase 3 nothing is drawn.
        if(progressBadge.elapsed >= 5000L && progressBadge.elapsed < 8000L &&
                progressBadge.phase != 2) {
            progressBadge.phase = 2;
        }
        if(progressBadge.elapsed >= 8000L && progressBadge.phase != 3) {
            progressBadge.phase = 3;
        }
    }

    /**
     * blinkTick cycles through 1 to 9 and then 0. The badge is drawn only on ticks 0 to 5, which
     * is 6 of every 10 calls.
     */
    public final void drawBlink(Graphics g, int x, int y, int frameRow) {
        blinkTick++;
        if(blinkTick == 10) {
            blinkTick = 0;
        }
        if(blinkTick > 5) {
            return;
        } else {
            g.setClip(x, y, frameWidth, frameHeight);
            g.drawImage(badgeImage, x, y - frameRow * frameHeight, 0);
            MainCanvas.resetClip(g);
            return;
        }
    }

    public static void drawSprite(Graphics g, int left, int top, int frameRow) {
        g.setClip(left, top, frameWidth, frameHeight);
        // Row 3 of the strip is skipped: rows 3 and up draw one row lower, so frameRow 3 shows row
        // 4.
        if(frameRow >= 3) {
            frameRow++;
        }
        g.drawImage(badgeImage, left, top - (frameRow * frameHeight), 0);
        MainCanvas.resetClip(g);
    }

    /**
     * type indexes the six labels, 0 to 5.
     */
    public static void drawLabel(Graphics g, int x, int y, int type, int color) {
        g.setColor(color);
        g.drawString(labels[type], x, y, 0);
    }

    private void drawHighlight(Graphics g) {
        MainCanvas.resetClip(g);
        g.setClip(mapX - Level.cameraX, mapY - Level.cameraY, frameWidth, frameHeight);
        g.drawImage(badgeImage, mapX - Level.cameraX, (mapY - Level.cameraY) - (frameRow * frameHeight), 0);
        MainCanvas.resetClip(g);
        g.setColor(0xff0000);
        // Width and height minus 1 keep the outline inside the 14x14 cell.
        g.drawRect(mapX - Level.cameraX, mapY - Level.cameraY, frameWidth - 1, frameHeight - 1);
    }
}

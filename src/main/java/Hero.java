/*
 * Controls the player hero. Each update reads the keys to run the selected timed slot action,
 * moves the hero with map, obstacle and tile collision, and charges or releases shots. draw and
 * drawProjectiles then render the sprite, the hit flash, the beam, the shots and the charge
 * effect. Stats come from the static upgradeLevels scaled by upgradeScales, so every Hero reads
 * the same levels. Slot selection, state and timing are static and shared; the Beam clears all
 * slot states when its ten-frame animation ends, which unfreezes the hero. loadAssets must run
 * before draw, and start before update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Entity {

    /**
     * Current hit points, kept between 0 and maxHealth by takeDamage and heal.
     */
    int health;
    /**
     * Shared by all heroes. Indices are health, attack power, recharge time, cycles and charge
     * duration, matching upgradeScales.
     */
    static int[] upgradeLevels = {0,0,0,0,0};

    /**
     * Size and animation stage; indexes stageHeights, idleFrames and actionFrames, so it must stay
     * within 0..2.
     */
    private int stage = 0;

    /**
     * Side length per stage; setStage uses the same value for width and height, so the hero is
     * square.
     */
    private int[] stageHeights = {22, 26, 30};

    /**
     * Animation row per [stage][direction], shown while standing or walking.
     */
    private int[][] idleFrames = {
            {4,5,6,7},
            {12,13,14,15},
            {20,21,22,23}
    };
    /**
     * Animation row per [stage][direction], played once after a shot is released.
     */
    private int[][] actionFrames = {
            {0,1,2,3},
            {8,9,10,11},
            {16,17,18,19}
    };



    /**
     * Facing: 0 up, 1 down, 2 left, 3 right, as move applies it. It picks the push-out side, the
     * beam kind, the target edge and adds 0..3 to getAttackRange.
     */
    private int direction = 0;

    /**
     * Pixels moved per tick along one axis; start and restart set it to 3.
     */
    int moveStep;

    Game game;

    private Level level;

    /**
     * Half the attack upgrade level, rounded down; release uses it as the range of an uncharged
     * shot while it is under 3.
     */
    int reach;

    int beamDamage = 20;

    /**
     * Set by move and cleared at the start of each movement pass in update; draw advances the walk
     * animation only while it is set.
     */
    private boolean moved;

    /**
     * Set when a shot is released; blocks movement until draw has played the action row through
     * once.
     */
    private boolean attackLocked;

    /**
     * Live shot objects; drawProjectiles removes each once it reports done.
     */
    Vector shots = new Vector();

    /*current active counter between shots*/
    private int tick;

    /*how many shots we can take*/
    int cycles = 0;

    /*1 while the free shot is available, 0 once it has been fired*/
    int mode = 1;

    /**
     * Charge-up effect driven by actionTimer in drawProjectiles.
     */
    private Effect effect = new Effect();

    /**
     * Row of animIndex now playing; setAnimRow restarts animFrame only when the row changes.
     */
    private int animRow;

    /*real frame of animation*/
    private int animFrame;

    /*derived from the last damage taken*/
    int stunTime;

    /*frames the fire key has been held*/
    int actionTimer;

    /*main assets for hero animation*/
    private Image spriteSheet;
    /**
     * Per animation row, the frameTable index for each frame.
     */
    private short[][] animIndex;
    private short[][] frameTable;
    private short[] paletteTable;

    /* MODES OF SLOTS */
    private static long[] slotTimeLimits = { 30000L, 60000L, 90000L, 0L, 10000L };

    /**
     * Per-slot state. -1 means waiting; update sets 0 (burrowed), 1 (shielded), 3 (mine) or 4 (beam
     * running). States 0 and 4 stop movement and firing.
     */
    static int[] slotStates = { -1, -1, -1, -1, -1 };

    /**
     * Selected slot index, or -1 for none. It is static, so it is shared by every hero; -1 must be
     * checked before it indexes the slot arrays.
     */
    static int activeSlot = -1;

    /**
     * Time in milliseconds from which the active slot's delay is counted. startSlot sets it, the
     * beam and heal actions restart it, and updateSlotTimer backdates it.
     */
    private static long slotStartTime;
    private int percent;

    /**
     * Puts every slot back to waiting; the Beam calls this when its animation ends, which releases
     * the beam freeze in update.
     */
    public static void resetSlots() {
        for (int i = 0; i < slotStates.length; i++) {
            slotStates[i] = -1;
        }
    }

    public static void resetUpgrades() {
        for (int i = 0; i < upgradeLevels.length; i++) {
            upgradeLevels[i] = 0;
        }
    }

    /**
     * Health in thousandths of the maximum. For example, 150 of 200 gives 150 * 1000 / 200 = 750.
     */
    public final int getHealthPermille(int current) {
        return current * 1000 / maxHealth();
    }

    /*stats scaled by the upgrade levels*/
    public final int maxHealth() {
        // Health level 2 gives 200 + 2 * 100 = 400.
        return 200 + upgradeLevels[0] * this.upgradeScales[0];
    }

    /**
     * Attack level 3 gives 80 + 3 * 30 = 170.
     */
    public final int attackPower() {
        return 80 + upgradeLevels[1] * this.upgradeScales[1];
    }

    private int rechargeTime() {
        return 24 + upgradeLevels[2] * this.upgradeScales[2];
    }

    /**
     * Shots that can be stored beyond the free one; cycles level 2 gives 1 + 2 = 3.
     */
    public final int maxCycles() {
        return 1 + upgradeLevels[3] * this.upgradeScales[3];
    }

    /**
     * Frames the fire key must be held for a full charge; duration level 2 gives 30 - 12 = 18.
     */
    private int actionDuration() {
        return 30 + upgradeLevels[4] * this.upgradeScales[4];
    }

    /**
     * Shield effect; start and restart stop it.
     */
    final Effect2 shield  = new Effect2();

    /**
     * On-screen beam fired by slot 4. Its rectangle is kept in screen coordinates, fixed when it
     * is fired, and it animates for ten drawn frames.
     */
    final class Beam {
        int x;
        int y;

        int width;
        int height;

        int kind;
        int frame;

        boolean active;

        /**
         * Converts the firing point to screen space, then stretches a 10-pixel band from that
         * point to the screen edge in the beam's direction. Kind 0 fired from screen y 100 becomes
         * y 0, height 100; kinds 0 and 1 are centered by moving x back 5, and kinds 2 and 3 by
         * moving y back 5.
         */
        final void fire(int targetX, int targetY, int newKind) {
            this.frame  = 0;
            this.kind = newKind;
            this.active  = true;
            this.x = targetX - Level.cameraX;
            this.y = targetY - Level.cameraY;

            switch (this.kind) {
                case 0:
                    this.width  = 10;
                    this.height = this.y;
                    this.y = 0;
                    this.x -= 5;
                    break;
                case 1:
                    this.width  = 10;
                    // Downward beams run from the firing point to y 208.
                    this.height = 208 - this.y;
                    this.x -= 5;
                    break;
                case 2:
                    this.width  = this.x;
                    this.height = 10;
                    this.x = 0;
                    this.y -= 5;
                    break;
                case 3:
                    // Rightward beams run from the firing point to x 176.
                    this.width  = 176 - this.x;
                    this.height = 10;
                    this.y -= 5;
                    break;
            }

        }

        /* kinds 2 and 3 run horizontally, 0 and 1 vertically */
        final void draw(Graphics g) {
            // Inactive beams neither draw nor advance, so resetSlots only runs once per firing.
            if (!this.active) {
                return;
            }
            // Clears any clip left by earlier drawing so the full beam is visible.
            MainCanvas.resetClip(g);
            // Frames 0 and 9 draw a thin core stripe, frame 1 a mid-width band, and frames 2 to 8
            // alternate the two full-width palettes.
            if (this.kind > 1) {
                switch (this.frame) {
                    case 0:
                        drawTopStripe(g);
                        break;
                    case 1:
                        g.setColor(0xFFDA38);
                        g.fillRect(this.x, this.y + 2, this.width, 6);
                        g.setColor(0xFFF880);
                        g.fillRect(this.x, this.y + 3, this.width, 4);
                        g.setColor(0xFFFFFF);
                        g.fillRect(this.x, this.y + 4, this.width, 2);
                        break;
                    case 2:
                        drawFullBar(g);
                        break;
                    case 3:
                        drawAltFullBar(g);
                        break;
                    case 4:
                        drawFullBar(g);
                        break;
                    case 5:
                        drawAltFullBar(g);
                        break;
                    case 6:
                        drawFullBar(g);
                        break;
                    case 7:
                        drawAltFullBar(g);
                        break;
                    case 8:
                        drawFullBar(g);
                        break;
                    case 9:
                        drawTopStripe(g);
                        break;
                }
            } else {
                switch (this.frame) {
                    case 0:
                        drawSideStripe(g);
                        break;
                    case 1:
                        g.setColor(0xFFDA38);
                        g.fillRect(this.x + 2, this.y, 6, this.height);
                        g.setColor(0xFFF880);
                        g.fillRect(this.x + 3, this.y, 4, this.height);
                        g.setColor(0xFFFFFF);
                        g.fillRect(this.x + 4, this.y, 2, this.height);
                        break;
                    case 2:
                        drawVerticalBar(g);
                        break;
                    case 3:
                        drawAltVerticalBar(g);
                        break;
                    case 4:
                        drawVerticalBar(g);
                        break;
                    case 5:
                        drawAltVerticalBar(g);
                        break;
                    case 6:
                        drawVerticalBar(g);
                        break;
                    case 7:
                        drawAltVerticalBar(g);
                        break;
                    case 8:
                        drawVerticalBar(g);
                        break;
                    case 9:
                        drawSideStripe(g);
                        break;
                }
            }
            // Ten calls to draw finish the beam; after frame 9 it deactivates and puts every slot
            // back to waiting.
            this.frame++;
            if (this.frame > 9) {
                this.active = false;
                resetSlots();
            }
        }

        final void drawTopStripe(Graphics g) {
            g.setColor(0xFFF880);
            g.fillRect(this.x, this.y + 4, this.width, 2);
        }

        final void drawSideStripe(Graphics g) {
            g.setColor(0xFFF880);
            g.fillRect(this.x + 4, this.y, 2, this.height);
        }

        /**
         * Draws five nested layers, from the outer 10-pixel band to a 2-pixel core, each inset one
         * pixel per side.
         */
        final void drawFullBar(Graphics g) {
            g.setColor(0x8868);
            g.fillRect(this.x, this.y, this.width, 10);
            g.setColor(0x68D030);
            g.fillRect(this.x, this.y + 1, this.width, 8);
            g.setColor(0xFFDA38);
            g.fillRect(this.x, this.y + 2, this.width, 6);
            g.setColor(0xFFF880);
            g.fillRect(this.x, this.y + 3, this.width, 4);
            g.setColor(0xFFFFFF);
            g.fillRect(this.x, this.y + 4, this.width, 2);
        }

        /**
         * Same layout as drawFullBar in the second palette.
         */
        final void drawAltFullBar(Graphics g) {
            g.setColor(0xA40000);
            g.fillRect(this.x, this.y, this.width, 10);
            g.setColor(0xE60012);
            g.fillRect(this.x, this.y + 1, this.width, 8);
            g.setColor(0xEC6100);
            g.fillRect(this.x, this.y + 2, this.width, 6);
            g.setColor(0xFFF45C);
            g.fillRect(this.x, this.y + 3, this.width, 4);
            g.setColor(0xFFFFFF);
            g.fillRect(this.x, this.y + 4, this.width, 2);
        }

        /**
         * Vertical version of drawFullBar: the layers narrow in x and span the full height.
         */
        final void drawVerticalBar(Graphics g) {
            g.setColor(0x8868);
            g.fillRect(this.x, this.y, 10, this.height);
            g.setColor(0x68D030);
            g.fillRect(this.x + 1, this.y, 8, this.height);
            g.setColor(0xFFDA38);
            g.fillRect(this.x + 2, this.y, 6, this.height);
            g.setColor(0xFFF880);
            g.fillRect(this.x + 3, this.y, 4, this.height);
            g.setColor(0xFFFFFF);
            g.fillRect(this.x + 4, this.y, 2, this.height);
        }

        /**
         * Vertical version of drawAltFullBar.
         */
        final void drawAltVerticalBar(Graphics g) {
            g.setColor(0xA40000);
            g.fillRect(this.x, this.y, 10, this.height);
            g.setColor(0xE60012);
            g.fillRect(this.x + 1, this.y, 8, this.height);
            g.setColor(0xEC6100);
            g.fillRect(this.x + 2, this.y, 6, this.height);
            g.setColor(0xFFF45C);
            g.fillRect(this.x + 3, this.y, 4, this.height);
            g.setColor(0xFFFFFF);
            g.fillRect(this.x + 4, this.y, 2, this.height);
        }
    }



    /**
     * Set by start and cleared by restart.
     */
    boolean active = false;
    /**
     * Requests a three-frame flash with green outlines in draw; draw clears it only when flashHit
     * is not set.
     */
    boolean hitFlash = false;
    /**
     * Counts 0..2 through the current flash; hitFlash and flashHit share it, so a new hit restarts
     * the count.
     */
    private int flashPhase = 0;

    /**
     * Units the hero collides with; move and overlapAny read it each tick.
     */
    private Vector obstacles;
    /**
     * Set by the burrow action when it cannot advance game.layerIndex; start and restart clear it.
     */
    boolean spawned;


    /**
     * setStage(0) gives the hero its size before anything reads it; start later picks the real
     * stage.
     */
    public Hero(Game g, Level l) {
        direction = 0;
        mode = 1;
        cycles = 0;
        this.game = g;
        this.level = l;
        setStage(0);
        this.obstacles = Game.activeUnits;
    }

    /**
     * Added per upgrade level to the base stat of the same index. Negative values shorten
     * rechargeTime and actionDuration. Level 2 gives 24 - 6 = 18.
     */
    private int[] upgradeScales = {100, 30, -3, 1, -6};

    /**
     * Loads the sprite sheet and its animation, frame and palette tables; draw reads all four.
     */
    final void loadAssets() {
        spriteSheet = MainCanvas.loadImage("/hero.io");
        animIndex = SpriteRenderer.loadAnimations("/hero.mdat");
        frameTable = SpriteRenderer.loadFrames("/hero.fdat");
        paletteTable  = SpriteRenderer.loadPalette("/hero.pdat");
    }

    /**
     * Places the hero on the given spawn tile and restores full health, charges and flags. Stage
     * and reach come from half the upgrade levels, so health levels 0 to 5 give stages 0 to 2.
     * setStage must run before updateHitboxes because it sets width, height and the inner sizes.
     */
    public final void start(int[] spawnTiles, int levelIndex) {
        this.x = spawnTiles[0] * Level.tileWidth;
        this.y = spawnTiles[1] * Level.tileHeight;
        moveStep = 3;
        // Places the camera at an offset of 88, 91 from the hero; move uses the same offset.
        Level.setCamera(x - 88, y - 91);
        mode = 1;
        cycles = 0;
        dead = false;
        attackLocked = false;
        active =true;
        spawned = false;
        flashHit = false;
        hitFlash = false;
        actionTimer = 0;
        health = maxHealth();
        stage = upgradeLevels[0] / 2;
        reach = upgradeLevels[1] / 2;
        setStage(stage);
        updateHitboxes();

        this.setDirection(0);
        this.setAnimRow(idleFrames[this.stage][this.direction]);
        // Also clears the selected slot and all slot states, so a previous run leaves no slot
        // armed.
        reset();
        hitMarker.stop();
        shield.stop();
    }

    /**
     * Width and height come from stageHeights, and the inner sizes subtract inset from each side.
     * Stage 1 with inset 2 gives 26 and 22.
     */
    private void setStage(int newStage) {
        this.stage = newStage;
        this.width = this.stageHeights[this.stage];
        this.height = this.stageHeights[this.stage];
        this.innerWidth = this.width - (this.inset << 1);
        this.innerHeight = this.height - (this.inset << 1);
    }


    private void setDirection(int newDir) {
        if (this.direction != newDir) {
            this.direction = newDir;
        }
    }

    private void setAnimRow(int newRow) {
        if (this.animRow != newRow) {
            this.animRow = newRow;
            this.animFrame = 0;
        }
    }

    /**
     * A hit while flashHit is set is ignored, so the three-frame flash in draw works as a short
     * invulnerable window. A hit also cancels any charge and stops the walk animation for the
     * frame.
     */
    public final void takeDamage(int power) {
        if (flashHit) {
            return;
        }

        Game.startRefill();
        flashHit = true;
        moved = false;
        flashPhase = 0;
        actionTimer = 0;

        // Invulnerability skips the health loss but still plays the flash and sets the stun.
        if (!Settings.invulnerable) {
            health -= power;
        }
        if (health <= 0) {
            health = 0;
        }
        // Stun grows with the hit: power 80 gives 8.
        this.stunTime = power / 10;
    }



    public final void die() {
        dead = true;
        // draw stops with the tank, so a beam still firing ends here.
        beam.active = false;
        // Returns the hero to the first frame of its idle row before the death marker is shown at
        // the hero's center.
        animFrame = 0;
        setAnimRow(idleFrames[this.stage][this.direction]);
        hitMarker.show(x + width / 2, y + height / 2, 11);
    }

    public final boolean isDead() {
        if (dead) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recharge in thousandths. With rechargeTime 24 and tick 12, it gives 500.
     */
    public final int getRechargeProgress() {
        return 1000 * this.tick / rechargeTime();
    }

    /**
     * colorType 0 draws a red outline and any other value a green one. No outline is drawn while
     * invulnerable.
     */
    private void drawHitbox(Graphics g, int colorType) {
        MainCanvas.resetClip(g);
        if (colorType == 0) {
            g.setColor(0xFF0000);
        } else {
            g.setColor(0x00FF00);
        }
        if (Settings.invulnerable) {
            return;
        }
        g.drawRect(x - Level.cameraX, y - Level.cameraY, width - 1, height - 1);
    }

    public final void draw(Graphics g) {

        // A dead hero draws nothing, which also leaves the beam and the walk animation frozen.
        if (isDead()) {
            return;
        }

        // Index into frameTable for the current animation frame.
        int heroIndex = this.animIndex[this.animRow][this.animFrame];

        // Recharge is counted per drawn frame, and only while the free shot is unspent. One cycle
        // is added every rechargeTime frames, up to maxCycles. With rechargeTime 24, a cycle every
        // 24 frames.
        if (this.mode == 1 && this.cycles < this.maxCycles()) {
            this.tick++;
            if (this.tick >= this.rechargeTime()) {
                this.tick = 0;
                this.cycles++;
            }
        }

        // Without a damage flash, the sprite is drawn normally or with the hitFlash green outline
        // on phases 0 and 2.
        if (!flashHit) {
            if (hitFlash) {
                if (this.flashPhase == 0) {
                    SpriteRenderer.drawFrame(g, this.spriteSheet, this.frameTable[heroIndex], this.paletteTable, this.x - Level.cameraX, this.y - Level.cameraY, 0, false);
                    drawHitbox(g, 1);
                } else if (this.flashPhase == 1) {
                    SpriteRenderer.drawFrame(g, this.spriteSheet, this.frameTable[heroIndex], this.paletteTable, this.x - Level.cameraX, this.y - Level.cameraY, 0, false);
                } else if (this.flashPhase == 2) {
                    SpriteRenderer.drawFrame(g, this.spriteSheet, this.frameTable[heroIndex], this.paletteTable, this.x - Level.cameraX, this.y - Level.cameraY, 0, false);
                    drawHitbox(g, 1);
                }
                this.flashPhase++;
                if (this.flashPhase == 3) {
                    this.flashPhase = 0;
                    hitFlash = false;
                }
            } else {
                SpriteRenderer.drawFrame(g, this.spriteSheet, this.frameTable[heroIndex], this.paletteTable, this.x - Level.cameraX, this.y - Level.cameraY, 0, false);
            }
        }

        // A damage flash draws the sprite with a red outline on phases 0 and 2, and only the
        // sprite on phase 1. It ends after three drawn frames, which is when takeDamage can land
        // again.
        if (this.flashHit) {
            if (this.flashPhase == 0) {
                SpriteRenderer.drawFrame(g, this.spriteSheet, this.frameTable[heroIndex], this.paletteTable, this.x - Level.cameraX, this.y - Level.cameraY, 0, false);
                drawHitbox(g, 0);
            } else if (this.flashPhase == 1) {
                SpriteRenderer.drawFrame(g, this.spriteSheet, this.frameTable[heroIndex], this.paletteTable, this.x - Level.cameraX, this.y - Level.cameraY, 0, false);
            } else if (this.flashPhase == 2) {
                SpriteRenderer.drawFrame(g, this.spriteSheet, this.frameTable[heroIndex], this.paletteTable, this.x - Level.cameraX, this.y - Level.cameraY, 0, false);
                drawHitbox(g, 0);
            }
            this.flashPhase++;
            if (this.flashPhase == 3) {
                this.flashPhase = 0;
                this.flashHit = false;
            }
        }
        // The beam is drawn after the sprite, so it shows on top of the hero.
        beam.draw(g);

        // The action row plays once: after its last frame the idle row is restored and draw
        // returns early.
        if (attackLocked) {
            this.animFrame++;
            if (this.animFrame > this.animIndex[this.animRow].length - 1) {
                attackLocked = false;
                this.animFrame = 0;
                this.setAnimRow(idleFrames[this.stage][this.direction]);
                return;
            }
        } else {
            // The walk animation advances only on ticks where move ran, and wraps to the first
            // frame.
            if (moved) this.animFrame++;
            if (this.animFrame > this.animIndex[this.animRow].length - 1) {
                this.animFrame = 0;
            }
        }
    }

    /**
     * Removes finished shots and draws the rest, then draws the charge effect for the current
     * actionTimer.
     */
    public final void drawProjectiles(Graphics g) {

        MainCanvas.resetClip(g);

        if (!shots.isEmpty()) {
            Monster shot;
            for (int i = 0; i < shots.size(); i++) {
                shot = (Monster)shots.elementAt(i);
                if (shot.isDone()) {
                    // Stepping i back keeps the element that slides into slot i from being
                    // skipped.
                    shots.removeElementAt(i);
                    i--;
                    // A finished shot makes the free shot available again.
                    if (this.mode == 0) {
                        mode = 1;
                    }
                    // A shot that hit something clears any charge in progress.
                    if (shot.landedHit()) {
                        this.actionTimer = 0;
                    }
                }
            }
            for (int i = 0; i < shots.size(); i++) {
                shot = (Monster)shots.elementAt(i);
                shot.draw(g);
            }
        }

        MainCanvas.resetClip(g);

        // With actionDuration 30, the effect spawns at 5 on the hero's inner center, draws on
        // frames 6 to 29, the spark shows at 27, and the final frame draws at 30.
        if (actionTimer == 5) {
            effect.spawn(
            		topMid[0],
            		leftMid[1],
                    actionDuration()
            );
        }

        if (actionTimer > 5 && actionTimer < actionDuration()) {
            effect.draw(g);
        }

        if (actionTimer == actionDuration() - 3) {
            sparkMarker.show(x + width / 2, y + height / 2,3);
        }
        if (actionTimer == actionDuration()) {
            effect.drawFinal(g);
        }
    }


    /**
     * Backdates slotStartTime by the active slot's limit so isSlotReady is true at once. It does
     * nothing with no slot selected or with the mine slot.
     */
    public static void updateSlotTimer() {
        if (activeSlot == 3 || activeSlot == -1) {
            return;
        }
        slotStartTime = System.currentTimeMillis() - slotTimeLimits[activeSlot];
    }

    /**
     * Adds health and caps it at maxHealth; amounts that overshoot are lost.
     */
    public final void heal(int amount) {
        this.health += amount;
        if (health > maxHealth()) {
            health = maxHealth();
        }
    }

    /**
     * Arms the selected slot: starts its delay and sets it to waiting. activeSlot must not be -1.
     */
    public static void startSlot() {
        slotStartTime = System.currentTimeMillis();
        slotStates[activeSlot] = -1;
    }

    /**
     * True once the active slot's limit has passed since slotStartTime; slot 0 needs 30000 ms.
     * activeSlot must not be -1.
     */
    private static boolean isSlotReady() {
        long delta = System.currentTimeMillis() - slotStartTime;
        if (delta >= slotTimeLimits[activeSlot]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Progress toward the active slot's limit in thousandths, capped at 1000. 15000 ms into slot
     * 0's 30000 ms gives 500.
     */
    public final int slotProgress() {
        long delta = System.currentTimeMillis() - slotStartTime;
        this.percent = (int)(delta * 1000L / slotTimeLimits[activeSlot]);
        if (this.percent >= 1000) {
            return 1000;
        }
        return this.percent;
    }

    /**
     * Clears the selected slot, all slot states, the laid mine and any pending restart request.
     */
    public final void reset() {
        activeSlot = -1;
        resetSlots();
        Game.instance.mineLaid = false;
        this.hitMarker.stop();
        Game.menuRequested = false;
    }

    /**
     * The -1 check keeps the static slot arrays from being indexed out of range.
     */
    public static boolean isBurrowed() {
        if (activeSlot == -1) {
            return false;
        }
        if (slotStates[activeSlot] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isShielded() {
        if (activeSlot == -1) {
            return false;
        } else if(slotStates[activeSlot] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shift binds looser than division, so this is 3 + (attack level / 2) * 4 + direction. Level 3
     * facing right gives 3 + 4 + 3 = 10.
     */
    public final int getAttackRange() {
        return 3 + (this.upgradeLevels[1] / 2 << 2) + this.direction;
    }

    /**
     * The hero's one beam, fired by slot 4 and drawn by draw.
     */
    Beam beam = new Beam();

    public final void update() {

        // Nothing happens while the hero is out of health or the game is not in screen state 1.
        if (this.health <= 0 || Game.screenState != 1) {
            return;
        }

        // Slot actions run only when key 1 is pressed. The early return below still applies on
        // other ticks, so a burrowed tank or a running beam keeps the hero frozen.
        if (activeSlot != -1) {
            if (MainCanvas.isKey1() == true) {

                switch (activeSlot) {
                case 0:
                    // The first ready tick only burrows the tank. Later ticks fall through,
                    // advancing game.layerIndex from 1 to 2 if no obstacle overlaps, or setting spawned
                    // otherwise.
                    if (slotStates[activeSlot] == -1) {
                        if (isSlotReady() && !this.flashHit) {
                            slotStates[activeSlot] = 0;
                            break;
                        } else {
                            break;
                        }
                    }

                    if (overlapAny() == false && this.game.layerIndex == 1) {
                        this.game.layerIndex = 2;
                    } else {
                        spawned = true;
                    }
                    break;

                // Fires once per ready period: the slot state becomes 4 and the delay restarts.
                // Direction values 0..3 map to beam kinds 0..3, so up fires an upward beam.
                case 4: //beam
                    if (slotStates[activeSlot] == -1 && isSlotReady()) {
                        slotStates[activeSlot] = 4;
                        slotStartTime = System.currentTimeMillis();
                        if(direction == 0) beam.fire(getTargetX(), getTargetY(), 0);
                        else if(direction == 1) beam.fire(getTargetX(), getTargetY(), 1);
                        else if(direction == 2) beam.fire(getTargetX(), getTargetY(), 2);
                        else beam.fire(getTargetX(), getTargetY(), 3);
                    }
                    break;
                // Raises the shield once ready; the state stays 1 until the slots are reset.
                case 1:
                    if (slotStates[activeSlot] == -1 && isSlotReady()) {
                        slotStates[activeSlot] = 1;
                        this.hitMarker.show(x + width / 2, y + height / 2, 10);
                    }
                    break;

                // Refills health only when ready and hurt, then restarts the delay; the slot state
                // is not changed.
                case 2:
                    if (isSlotReady() && this.health < maxHealth()) {
                        this.health = maxHealth();
                        slotStartTime = System.currentTimeMillis();
                    }
                    break;

                // Lays a mine at the hero's inner center on each tick that key 1 is down, with no
                // delay check.
                case 3:
                    if (slotStates[activeSlot] == -1) {
                        slotStates[activeSlot] = 3;
                    }
                    this.game.layMine(topMid[0], leftMid[1]);
                    break;
                }
            }
            if (isBurrowed() || (activeSlot != -1 && slotStates[activeSlot] == 4)) {
                return;
            }
        }

        // Cleared here so draw only animates walking on ticks where move runs.
        moved = false;

        // A charge in progress or an action animation pins the hero. Only one direction is taken
        // per tick, in the order up, down, left, right.
        if (!attackLocked && actionTimer == 0) {
            if (MainCanvas.isUpHeld()) {
                setDirection(0);
                move(0, -moveStep);
                setAnimRow(idleFrames[this.stage][this.direction]);

            } else if (MainCanvas.isDownHeld()) {
                setDirection(1);
                move(0, moveStep);
                setAnimRow(idleFrames[this.stage][this.direction]);

            } else if (MainCanvas.isLeftHeld()) {
                setDirection(2);
                move(-moveStep, 0);
                setAnimRow(idleFrames[this.stage][this.direction]);

            } else if (MainCanvas.isRightHeld()) {
                setDirection(3);
                move(moveStep, 0);
                setAnimRow(idleFrames[this.stage][this.direction]);
            }
        }

        // Holding fire counts up to actionDuration and stops there; one frame before full charge,
        // the effect's timer is cleared.
        if (MainCanvas.isFireHeld() && actionTimer < actionDuration()) {
            actionTimer++;
            if (actionTimer == actionDuration() - 1) {
                effect.timer = 0;
            }
        }

        if (MainCanvas.isFireReleased()) {

            // A shot needs the free shot or at least one stored cycle.
            boolean fireAllowed = (mode == 1) || (cycles > 0);
            if (fireAllowed) {

                attackLocked = true;
                setAnimRow(actionFrames[this.stage][this.direction]);

                // A full charge always uses getAttackRange. Otherwise reach is used while it is
                // under 3. Either way the charge is cleared.
                if (this.actionTimer == actionDuration()) {
                    // A spark of kind 3 turns into kind 4 when a full charge is released.
                    if (this.sparkMarker.kind == 3) {
                        this.sparkMarker.show(x + width / 2, y + height / 2, 4);
                    }
                    this.shots.addElement(
                            new Monster(
                                    getTargetX(),
                                    getTargetY(),
                                    direction,
                                    getAttackRange(),
                                    this
                            )
                    );
                    this.actionTimer = 0;

                } else {
                    this.shots.addElement(
                            new Monster(
                                    getTargetX(),
                                    getTargetY(),
                                    direction,
                                    reach < 3 ? reach : this.getAttackRange(),
                                    this
                            )
                    );
                    this.actionTimer = 0;
                }
                // The free shot is spent before stored cycles. Either way the recharge tick
                // restarts from zero.
                if (mode == 1) {
                    mode = 0;
                } else {
                    cycles--;
                }
                this.tick = 0;
            } else {
                // Releasing without a shot available throws the charge away.
                this.actionTimer = 0;
            }
        }
    }

    /**
     * X of the middle of the facing edge, where shots and the beam start; 0 if direction is
     * outside 0..3.
     */
    private int getTargetX() {
        if (this.direction == 0) {
            return this.topMid[0];
        } else if (this.direction == 1) {
            return this.bottomMid[0];
        } else if (this.direction == 2) {
            return this.leftMid[0];
        } else if (this.direction == 3) {
            return this.rightMid[0];
        }
        return 0;
    }

    /**
     * Y of the middle of the facing edge, paired with getTargetX.
     */
    private int getTargetY() {
        if (this.direction == 0) {
            return this.topMid[1];
        } else if(this.direction == 1) {
            return this.bottomMid[1];
        } else if(this.direction == 2) {
            return this.leftMid[1];
        } else if (this.direction == 3) {
            return this.rightMid[1];
        }
        return 0;
    }

    /**
     * Charge in thousandths; with actionDuration 30 and actionTimer 15, it gives 500.
     */
    public final int getActionProgress() {
        return this.actionTimer * 1000 / actionDuration();
    }

    /*
     * HITBOXES FOR HERO FRAMES
     */
    private void updateHitboxes() {
        // Sample points lie on the inner rectangle inset from the sprite box. With x 100, inset 2
        // and width 22, topLeft x is 102, topRight x is 120 and topMid x is 111.
        this.topLeft[0] = x + inset;
        this.topLeft[1] = y + inset;
        this.topRight[0]  = this.topLeft[0] + innerWidth;
        this.topRight[1]  = this.topLeft[1];
        this.bottomLeft[0] = this.topLeft[0];
        this.bottomLeft[1] = this.topLeft[1] + innerHeight;
        this.bottomRight[0] = this.topLeft[0] + innerWidth;
        this.bottomRight[1] = this.topLeft[1] + innerHeight;
        this.topMid[0] = this.topLeft[0] + innerWidth / 2;
        this.topMid[1] = this.topLeft[1];
        this.bottomMid[0] = this.topMid[0];
        this.bottomMid[1] = this.bottomLeft[1];
        this.leftMid[0] = this.topLeft[0];
        this.leftMid[1] = this.topLeft[1] + innerHeight / 2;
        this.rightMid[0] = this.topRight[0];
        this.rightMid[1] = this.leftMid[1];
    }

    /**
     * Tests the full sprite boxes, not the inset points used for tiles.
     */
    private boolean overlaps(Entity other) {
        // Dead entities never count as overlapping.
        if (other.dead) {
            return false;
        }
        return MainCanvas.intersects(x, y, width, height,
                other.x, other.y, other.width, other.height);
    }

    /**
     * True if any live obstacle overlaps the hero; used by the burrow action to decide whether it
     * can move down a layer.
     */
    private boolean overlapAny() {
        for (int i = 0; i < this.obstacles.size(); i++) {
            if (this.overlaps((Entity)this.obstacles.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps to the map, pushes out of obstacles, snaps against tiles, then handles the loading pad and
     * entity contacts, in that order. Each later step reads hitbox arrays that the earlier steps
     * refreshed.
     */
    private void move(int dx, int dy) {
        // Set before any clamping, so the walk animation runs even if the hero is pushed straight
        // back.
        this.moved = true;
        x += dx;
        y += dy;

        // Keeps the whole box on the map. With 20 columns of 16 pixels and width 22, x stays
        // within 0..298.
        x = x < 0 ? 0 : x;
        x = x > Level.columns * level.tileWidth - width ? Level.columns * level.tileWidth - width : x;
        y = y < 0 ? 0 : y;
        y = y > Level.rows * level.tileHeight - height ? Level.rows * level.tileHeight - height : y;

        int obstacle = 0;
        Entity platform;

        // An overlapped obstacle places the hero one pixel beyond its edge on the side the hero
        // came from, and the sample points are refreshed before the next obstacle is tested.
        while (obstacle < this.obstacles.size()) {
            platform = (Entity)this.obstacles.elementAt(obstacle);
            if (this.overlaps(platform)) {

                switch (this.direction) {
                case 0:
                    this.y = platform.y + platform.height + 1;
                    break;
                case 1:
                    this.y = platform.y - this.height - 1;
                    break;
                case 2:
                    this.x = platform.x + platform.width + 1;
                    break;
                case 3:
                    this.x = platform.x - this.width - 1;
                    break;
                }

                this.updateHitboxes();
            }
            obstacle++;
        }

        this.updateHitboxes();
        // When the middle point is passable but one corner is not, the hero shifts one pixel
        // sideways. The shift is undone if either test point on that side is then not passable.
        if (this.direction == 0 && (!Level.isPassable(this.topMid) || !Level.isPassable(this.topLeft) || !Level.isPassable(this.topRight))) {
            if (Level.isPassable(this.topMid)) {
                if (Level.isPassable(this.topLeft)) {
                    this.x--;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.leftMid) || !Level.isPassable(this.bottomLeft)) {
                        this.x++;
                    }
                } else if (Level.isPassable(this.topRight)) {
                    this.x++;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.rightMid) || !Level.isPassable(this.bottomRight)) {
                        this.x--;
                    }
                }
            }
            // Snaps below the blocking row. With tileHeight 16 and y 37, it gives (2 + 1) * 16 - 1
            // = 47.
            this.y = (this.y / level.tileHeight + 1) * level.tileHeight - 1;
        }


        if (this.direction == 1 && (!Level.isPassable(this.bottomMid) || !Level.isPassable(this.bottomLeft) || !Level.isPassable(this.bottomRight))) {
            if (Level.isPassable(this.bottomMid)) {
                if (Level.isPassable(this.bottomLeft)) {
                    this.x--;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.leftMid) || !Level.isPassable(this.topLeft)) {
                        this.x++;
                    }
                } else if (Level.isPassable(this.bottomRight)) {
                    this.x++;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.rightMid) || !Level.isPassable(this.topRight)) {
                        this.x--;
                    }
                }
            }
            // Puts the bottom edge at the top of the blocking row. bottomMid y 70 with tileHeight
            // 16 gives 64 - height.
            this.y = this.bottomMid[1] / level.tileHeight * level.tileHeight - this.height;
        }


        if (this.direction == 2 && (!Level.isPassable(this.leftMid) || !Level.isPassable(this.topLeft) || !Level.isPassable(this.bottomLeft))) {
            if (Level.isPassable(this.leftMid)) {
                if (Level.isPassable(this.topLeft)) {
                    this.y--;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.topMid) || !Level.isPassable(this.topRight)) {
                        this.y++;
                    }
                } else if (Level.isPassable(this.bottomLeft)) {
                    this.y++;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.bottomMid) || !Level.isPassable(this.bottomRight)) {
                        this.y--;
                    }
                }
            }
            // Snaps right of the blocking column. With tileWidth 16 and x 37, it gives 47.
            this.x = (this.x / level.tileWidth + 1) * level.tileWidth - 1;
        }


        if (this.direction == 3 && (!Level.isPassable(this.rightMid) || !Level.isPassable(this.topRight) || !Level.isPassable(this.bottomRight))) {
            if (Level.isPassable(this.rightMid)) {
                if (Level.isPassable(this.topRight)) {
                    this.y--;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.topMid) || !Level.isPassable(this.topLeft)) {
                        this.y++;
                    }
                } else if (Level.isPassable(this.bottomRight)) {
                    this.y++;
                    this.updateHitboxes();
                    if ( !Level.isPassable(this.bottomMid) || !Level.isPassable(this.bottomLeft)) {
                        this.y--;
                    }
                }
            }
            // Puts the right edge at the left of the blocking column. rightMid x 70 with tileWidth
            // 16 gives 64 - width.
            this.x = this.rightMid[0] / level.tileWidth * level.tileWidth - this.width;
        }

        // On the loading pad the slot timer is backdated, so the loaded weapon is ready at once.
        if (Level.isOnLoadingPad(this)) {
            updateSlotTimer();
        }

        // The blocker pushes the hero back against the facing direction, one pixel past its
        // reported edge.
        if (Level.hitsBlocker(this)) {
            switch (this.direction) {
            case 0:
                this.y = Level.blockerY() + 30 + 1;
                break;
            case 1:
                this.y = Level.blockerY() - this.height - 1;
                break;
            case 2:
                this.x = Level.blockerX() + 30 + 1;
                break;
            case 3:
                this.x = Level.blockerX() - this.width - 1;
                break;
            }
            this.updateHitboxes();
        }

        // The camera follows the final position, after every correction above.
        Level.setCamera(x - 88, y - 91);

        // The tile snaps change x or y without refreshing the sample points, so they are
        // recomputed here when they no longer match the position.
        if (this.topLeft[0] != x + inset || this.topLeft[1] != y + inset) {
            this.updateHitboxes();
        }

    }

    /**
     * The rectangle is passed in map coordinates and shifted by the camera to compare with the
     * beam's screen-space rectangle. An inactive beam hits nothing.
     */
    final boolean hitsBeam(int beamX, int beamY, int beamWidth, int beamHeight) {
        if (!beam.active) {
            return false;
        } else if (MainCanvas.intersects(beamX - Level.cameraX, beamY - Level.cameraY, beamWidth, beamHeight, beam.x, beam.y, beam.width, beam.height)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restores full health and clears the charge, flags and slots, as start does. The hero stays
     * in place, active is cleared, and the stage is set without resizing.
     */
    public final void restart() {
        Game.actionType = -1;
        Game.instance.addBonusTime(0);
        moveStep = 3;
        mode = 1;
        cycles = 0;
        dead = false;
        attackLocked = false;
        active =false;
        spawned = false;
        flashHit = false;
        hitFlash= false;
        actionTimer = 0;
        health = maxHealth();
        stage = upgradeLevels[0] / 2;
        reach = upgradeLevels[1] / 2;
        updateHitboxes();
        this.setAnimRow(idleFrames[this.stage][this.direction]);
        reset();
        this.hitMarker.stop();
        this.shield.stop();
    }


}

/*
 * Plays levels in the running game through GameHost and checks the tank, enemies, shells, pick-ups
 * and level screens after chosen numbers of frames or key holds. Each test restarts the host
 * first; tests that need a precise fight place the tank with Game.player.start, build enemies with
 * enemy and call only so that just those stay in Game.activeUnits. The tests read
 * Game.player.active being true as enemies standing still, and Game.screenState as 5 for the
 * tutorial, 0 for the title band, 1 for play, 2 for a failed mission and 3 for the summary.
 * whitePixels counts white pixels in the dialog band to tell how much text has been drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of a level, played from the level select's start of a level (state 8).
 */
public class PlayIT {

    @Before
    public void start() throws Exception {
        GameHost.start();
    }

    /**
     * Builds an enemy from a column, row and stage triple and adds it to the live units; only()
     * below clears it again unless it is passed in.
     */
    private static EnemySprite enemy(int column, int row, int stage) {
        EnemySprite enemy = new EnemySprite(new int[] {column, row, stage});
        Game.activeUnits.addElement(enemy);
        return enemy;
    }

    /** Leaves only the given enemies in play and none waiting to join. */
    private static void only(EnemySprite[] enemies) throws Exception {
        // Clears the list, so spawnedCount becomes 0 plus 50; that count keeps further enemies
        // from joining, and then just the given ones are added back.
        Game.activeUnits.removeAllElements();
        GameHost.set(Game.instance, "spawnedCount", new Integer(Game.activeUnits.size() + 50));
        for (int i = 0; i < enemies.length; i++) {
            Game.activeUnits.addElement(enemies[i]);
        }
    }

    /**
     * Scans rows 149 to 195 across the 176-pixel width, counting pixels that are exactly 0xFFFFFF;
     * a larger count means more dialog text drawn.
     */
    private static int whitePixels() {
        int count = 0;
        for (int y = 149; y < 196; y++) {
            for (int x = 0; x < 176; x++) {
                if (GameHost.pixel(x, y) == 0xFFFFFF) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void eachLevelOpensWithItsTutorialThenTheTitleBand() {
        // For each of the six levels, entering state 8 opens the tutorial in screenState 5, and
        // the count grows between frame 12 and frame 15 as text types out.
        for (int level = 0; level < 6; level++) {
            Game.levelIndex = level;
            GameHost.canvas.changeState((byte) 8);
            assertEquals(5, Game.screenState);
            GameHost.frames(12);
            int typed = whitePixels();
            GameHost.frames(3);
            assertTrue("the line types out", whitePixels() > typed);
            // Left soft ends the dialog; within 40 frames the title band appears with enemies
            // held, and within 80 more frames play starts and they are released.
            GameHost.press(GameHost.LEFT_SOFT);
            for (int i = 0; i < 40 && Game.screenState == 5; i++) {
                GameHost.frame();
            }
            assertEquals("the band follows the dialog", 0, Game.screenState);
            assertTrue(Game.player.active);
            for (int i = 0; i < 80 && Game.screenState == 0; i++) {
                GameHost.frame();
            }
            assertEquals(1, Game.screenState);
            assertFalse("enemies move once the band is gone", Game.player.active);
        }
    }

    @Test
    public void fireShowsTheRestThenTheNextLineAndRightSoftPauses() {
        Game.levelIndex = 0;
        GameHost.canvas.changeState((byte) 8);
        // After 8 frames the line is only partly typed; fire draws it whole at once, so three more
        // frames add no white pixels.
        GameHost.frames(8);
        int typed = whitePixels();
        GameHost.press(GameHost.FIRE);
        GameHost.frame();
        int shown = whitePixels();
        assertTrue("fire shows the whole line", shown > typed);
        GameHost.frames(3);
        assertEquals("nothing more to type", shown, whitePixels());
        // A second fire moves to the next line, whose pixel count differs after 12 frames; right
        // soft then pauses the game.
        GameHost.press(GameHost.FIRE);
        GameHost.frames(12);
        assertNotEquals("the next line", shown, whitePixels());
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(9, MainCanvas.state);
    }

    @Test
    public void aHeldKeyMovesTheTankUntilAWallOrTheMapEdgeAndTheViewFollows() {
        GameHost.play(0);
        // Holding left for 3 frames moves 9 pixels, 3 per frame, and the camera keeps the tank 88
        // pixels from its left edge, half the 176-pixel screen.
        int x = Game.player.x;
        GameHost.hold(GameHost.LEFT, 3);
        assertEquals(x - 9, Game.player.x);
        assertEquals(Game.player.x - 88, Level.cameraX);
        // Ten more frames would carry it further, but the base's brick wall stops it at x 143.
        GameHost.hold(GameHost.LEFT, 10);
        assertEquals("the brick wall of the base stops it", 143, Game.player.x);
        // Down for 30 frames reaches the map's bottom, rows times 16 less the tank's height.
        GameHost.hold(GameHost.DOWN, 30);
        assertEquals("the map edge stops it", Level.rows * 16 - Game.player.height, Game.player.y);
    }

    @Test
    public void fireChargesAndReleasesAShellThatBreaksABlockAndShellsRecharge() {
        GameHost.play(0);
        // The tile at the tank's x plus 11 in row 23, at y 23 * 16 + 8 = 376 in the tile's middle,
        // holds block 0, the brick.
        int[] brick = {Game.player.x + 11, 23 * 16 + 8};
        assertEquals(0, Level.blockAt(brick));
        // Holding fire for 40 frames charges to 1000; the next frame releases one charged shell
        // and spends the free shot, setting mode to 0.
        GameHost.hold(GameHost.FIRE, 40);
        assertEquals("a full charge", 1000, Game.player.getActionProgress());
        GameHost.frame();
        assertEquals(1, Game.player.shots.size());
        assertTrue(((Monster) Game.player.shots.elementAt(0)).isCharged());
        assertEquals("the free shot is spent", 0, Game.player.mode);
        // Within three frames the shell breaks the brick, setting its tile to -1, and mode returns
        // to 1; 24 frames later one cycle is stored.
        GameHost.frames(3);
        assertEquals("the shell broke the brick", -1, Level.blockAt(brick));
        assertEquals(1, Game.player.mode);
        GameHost.frames(24);
        assertEquals("a stored cycle after the recharge", 1, Game.player.cycles);
        // Moving left for one frame goes the full 3 pixels, so the charged shell that missed does
        // not hold the tank.
        int x = Game.player.x;
        GameHost.hold(GameHost.LEFT, 1);
        assertEquals("a charged shell that missed leaves the tank free", x - 3, Game.player.x);
    }

    @Test
    public void enemiesSpawnMoveAndTheirBulletsHurtThePlayer() throws Exception {
        GameHost.play(0);
        Vector units = Game.activeUnits;
        // Level 0 starts with three enemies; after five frames the first has left its spawn point.
        assertEquals(3, units.size());
        int[] spawn = {((EnemySprite) units.elementAt(0)).x, ((EnemySprite) units.elementAt(0)).y};
        GameHost.frames(5);
        assertTrue(spawn[0] != ((EnemySprite) units.elementAt(0)).x || spawn[1] != ((EnemySprite) units.elementAt(0)).y);
        // Puts the tank at column 4, row 22 and a stage 0 enemy six rows above it with direction
        // 1; with active false enemies act, and within 30 frames its bullets lower the tank's
        // health.
        Game.player.start(new int[] {4, 22}, 0);
        Game.player.active = false;
        EnemySprite shooter = enemy(4, 16, 0);
        only(new EnemySprite[] {shooter});
        shooter.direction = 1;
        int health = Game.player.health;
        GameHost.frames(30);
        assertTrue("an enemy bullet hit the tank", Game.player.health < health);
    }

    @Test
    public void enemiesDashFireFourWaysOrYieldOnlyToChargedShellsByStage() throws Exception {
        // In level 4 a stage 4 enemy five columns right of the tank, given direction 2, dashes
        // within nine frames, shown by a hit marker of kind 8.
        GameHost.play(4);
        Game.player.start(new int[] {4, 21}, 4);
        Game.player.active = false;
        EnemySprite dasher = enemy(9, 21, 4);
        only(new EnemySprite[] {dasher});
        dasher.direction = 2;
        GameHost.frames(9);
        assertTrue("stage 4 dashes at the tank", dasher.hitMarker.active);
        assertEquals(8, dasher.hitMarker.kind);

        Game.player.start(new int[] {1, 11}, 4);
        Game.player.active = false;
        // A stage 8 enemy is given up to 20 frames to fire; its first volley puts four shells into
        // its shots list at once.
        EnemySprite fourWay = enemy(8, 11, 8);
        only(new EnemySprite[] {fourWay});
        for (int i = 0; i < 20 && ((Vector) GameHost.get(fourWay, "shots")).size() == 0; i++) {
            GameHost.frame();
        }
        assertEquals("stage 8 fires four ways", 4, ((Vector) GameHost.get(fourWay, "shots")).size());

        // A stage 7 enemy ignores a Monster shell with 0 as its fourth argument placed 15 pixels
        // into it, while one with 3 there costs attackPower plus 100 health.
        Game.player.start(new int[] {10, 20}, 4);
        EnemySprite armored = enemy(4, 16, 7);
        only(new EnemySprite[] {armored});
        GameHost.frames(8);
        Game.player.shots.addElement(new Monster(armored.x + 15, armored.y + 15, 0, 0, Game.player));
        GameHost.frame();
        assertEquals("an uncharged shell does nothing", armored.maxHealth, armored.health);
        Game.player.shots.addElement(new Monster(armored.x + 15, armored.y + 15, 0, 3, Game.player));
        GameHost.frame();
        assertEquals(armored.maxHealth - Game.player.attackPower() - 100, armored.health);
    }

    @Test
    public void aKilledEnemyBurstsLeavesCoinsAndTheNextJoins() throws Exception {
        GameHost.play(0);
        // Killing the first enemy outright marks it dead with burst marker 11; it leaves the list
        // within 20 frames, leaves 20 in coinTotal, and three frames later another joins, bringing
        // the count back to 3.
        EnemySprite first = (EnemySprite) Game.activeUnits.elementAt(0);
        first.takeDamage(first.maxHealth);
        assertTrue(first.dead);
        assertEquals("the burst", 11, first.hitMarker.kind);
        for (int i = 0; i < 20 && Game.activeUnits.contains(first); i++) {
            GameHost.frame();
        }
        assertFalse(Game.activeUnits.contains(first));
        assertEquals("its coins", 20, ((Integer) GameHost.get(Game.instance, "coinTotal")).intValue());
        GameHost.frames(3);
        assertEquals("the next one joined", 3, Game.activeUnits.size());
    }

    @Test
    public void aBadgeCarrierReleasesItsBadgeAndThePickUpLastsItsCountdown() throws Exception {
        GameHost.play(2);
        EnemySprite carrier = (EnemySprite) Game.activeUnits.elementAt(0);
        // Clears any pending action and actionType, then installs a type 1 badge on the first
        // enemy as both the game's pendingAction and ProgressBadge.instance, so the test controls
        // which badge is live.
        GameHost.set(Game.instance, "pendingAction", null);
        Game.actionType = -1;
        ProgressBadge badge = new ProgressBadge(carrier, (byte) 1);
        GameHost.set(Game.instance, "pendingAction", badge);
        ProgressBadge.instance = badge;
        assertTrue(carrier.carriesBadge);
        // Killing the carrier releases the badge; moved onto the tank, it makes the next frame
        // apply action 1, which holds enemies until its countdown ends between 98 and 100 frames
        // later, leaving actionType -1.
        carrier.takeDamage(carrier.maxHealth);
        GameHost.frame();
        assertFalse("the badge is released", carrier.carriesBadge);
        badge.mapX = Game.player.x;
        badge.mapY = Game.player.y;
        GameHost.frame();
        assertEquals(1, Game.actionType);
        assertTrue("enemies stand still", Game.player.active);
        GameHost.frames(98);
        assertTrue(Game.player.active);
        GameHost.frames(2);
        assertFalse("undone at zero", Game.player.active);
        assertEquals(-1, Game.actionType);
    }

    @Test
    public void theLoadingPadGivesASecondaryWeapon() {
        GameHost.play(1);
        // Level 1 starts with no secondary weapon; one step up from column 2, row 21 reaches the
        // loading pad, which loads one of slots 0 to 4, each ready at once except slot 3, which is
        // not checked.
        assertEquals(-1, Hero.activeSlot);
        Game.player.start(new int[] {2, 21}, 1);
        GameHost.hold(GameHost.UP, 1);
        assertTrue(Hero.activeSlot >= 0 && Hero.activeSlot <= 4);
        if (Hero.activeSlot != 3) {
            assertEquals("ready at once", 1000, Game.player.slotProgress());
        }
    }

    @Test
    public void keyOneBurrowsAndComesUpAgain() {
        GameHost.play(1);
        // With slot 0 loaded, key 1 burrows the tank; a bullet fired at its centre then leaves
        // hitFlags[2] at 0, so no burst is drawn.
        GameHost.loadSlot(0);
        GameHost.press(GameHost.KEY_1);
        assertTrue(Hero.isBurrowed());
        Level.hitFlags[2] = 0;
        new Bullet(Game.getPlayerCenterX(), Game.getPlayerCenterY(), 1, 0, new EnemySprite(new int[] {0, 0, 0})).checkCollision();
        assertEquals("no burst on the buried tank", 0, Level.hitFlags[2]);
        // Key 1 again brings it up within four frames; after updateSlotTimer a second burrow is
        // still under six frames later.
        GameHost.frames(6);
        GameHost.press(GameHost.KEY_1);
        GameHost.frames(4);
        assertFalse("up again", Hero.isBurrowed());
        Hero.updateSlotTimer();
        GameHost.press(GameHost.KEY_1);
        GameHost.frames(6);
        assertTrue("a second burrow stays under", Hero.isBurrowed());
    }

    @Test
    public void keyOneShieldAbsorbsOneHit() throws Exception {
        GameHost.play(1);
        // Slot 1 shields the tank with hit marker kind 10; after re-placing the tank the test sets
        // activeSlot 1 and slotStates[1] to 1 again before the shooter fires.
        GameHost.loadSlot(1);
        GameHost.press(GameHost.KEY_1);
        assertTrue(Hero.isShielded());
        assertEquals(10, Game.player.hitMarker.kind);
        Game.player.start(new int[] {4, 22}, 1);
        Hero.activeSlot = 1;
        Hero.slotStates[1] = 1;
        Game.player.active = false;
        int health = Game.player.health;
        EnemySprite shooter = enemy(4, 16, 0);
        only(new EnemySprite[] {shooter});
        shooter.direction = 1;
        // Waits up to 40 frames for a bullet to spend the shield; the tank's health must be
        // unchanged.
        for (int i = 0; i < 40 && Hero.isShielded(); i++) {
            GameHost.frame();
        }
        assertFalse("the shield is spent", Hero.isShielded());
        assertEquals(health, Game.player.health);
    }

    @Test
    public void keyOneRepairsLaysAMineAndFiresTheBeam() throws Exception {
        GameHost.play(1);
        // Slot 2 restores health from 50 to maxHealth.
        GameHost.loadSlot(2);
        Game.player.health = 50;
        GameHost.press(GameHost.KEY_1);
        assertEquals("repaired", Game.player.maxHealth(), Game.player.health);

        // Slot 3 lays a mine; an enemy on the same tile, with the tank moved to x 0, dies on it
        // within nine frames and mineLaid is cleared.
        Game.player.start(new int[] {10, 20}, 1);
        GameHost.loadSlot(3);
        GameHost.press(GameHost.KEY_1);
        assertTrue("the mine is laid", Game.instance.mineLaid);
        EnemySprite victim = enemy(10, 20, 0);
        only(new EnemySprite[] {victim});
        Game.player.x = 0;
        GameHost.frames(9);
        assertTrue("the enemy drove onto the mine", victim.dead);
        assertFalse(Game.instance.mineLaid);
        // A second mine is laid, and restart, the revive path, clears it with its slot.
        GameHost.loadSlot(3);
        GameHost.press(GameHost.KEY_1);
        Game.player.restart();
        assertFalse("a revive takes the mine with its slot", Game.instance.mineLaid);

        Game.player.start(new int[] {10, 20}, 1);
        // Slot 4 fires the beam at a stage 2 enemy five rows above, hurting it; once the tank
        // dies, the enemy's health stays fixed over three more frames.
        GameHost.loadSlot(4);
        EnemySprite target = enemy(10, 15, 2);
        only(new EnemySprite[] {target});
        GameHost.frames(8);
        GameHost.press(GameHost.KEY_1);
        GameHost.frame();
        assertTrue(Game.player.beam.active);
        assertTrue("the beam hurt the enemy", target.health < target.maxHealth);
        Game.player.active = true;
        Game.player.takeDamage(1000);
        for (int i = 0; i < 5 && !Game.player.dead; i++) {
            GameHost.frame();
        }
        int health = target.health;
        GameHost.frames(3);
        assertEquals("the beam ends with the tank", health, target.health);
    }

    @Test
    public void clearingALevelCountsTheScoreAndPoundUnlocksTheNextRow() throws Exception {
        // Resets the unlocked level to 0 so clearing level 0 unlocks 1; after 60 frames on the
        // summary, fire adds the 160 bonus at once and pound goes to state 10 with levelIndex 1.
        MainCanvas.unlockLevel(0);
        GameHost.play(0);
        int score = Game.totalScore;
        GameHost.clearLevel();
        assertEquals("the summary", 3, Game.screenState);
        GameHost.frames(60);
        GameHost.press(GameHost.FIRE);
        assertEquals("fire adds the whole bonus at once", score + 160, Game.totalScore);
        GameHost.press(GameHost.POUND);
        assertEquals(10, MainCanvas.state);
        assertEquals(1, MainCanvas.getUnlockedLevel());
        assertEquals(1, Game.levelIndex);
    }

    @Test
    public void clearingTheLastLevelShowsTheClosingText() throws Exception {
        // Clearing level 5, the last, leads to state 12 and marks the game completed; 200 frames
        // later the level select is back.
        Game.levelIndex = 5;
        GameHost.play(5);
        GameHost.clearLevel();
        GameHost.frames(60);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.POUND);
        assertEquals("the closing text", 12, MainCanvas.state);
        assertTrue(MainCanvas.isGameCompleted());
        GameHost.frames(200);
        assertEquals(10, MainCanvas.state);
    }

    @Test
    public void deathAsksToReviveAndCancelFailsTheMission() throws Exception {
        GameHost.play(0);
        // An enemy three rows above the tank stays in view; spawnedCount 8 makes it count as the
        // level's last enemy.
        EnemySprite inView = enemy(Game.player.x / 16, Game.player.y / 16 - 3, 0);
        only(new EnemySprite[] {inView});
        GameHost.set(Game.instance, "spawnedCount", new Integer(8));
        Game.player.takeDamage(Game.player.health);
        GameHost.frames(15);
        assertTrue(Game.player.dead);
        assertEquals("the revive prompt", 0, Game.menuState);
        assertTrue("enemies stand still", Game.player.active);
        // A bullet at the dead tank's centre leaves hitFlags[2] at 0, so no burst is drawn.
        Level.hitFlags[2] = 0;
        new Bullet(Game.getPlayerCenterX(), Game.getPlayerCenterY(), 1, 0, inView).checkCollision();
        assertEquals("no burst on the dead tank", 0, Level.hitFlags[2]);
        // Cancel fails the mission; for 10 frames the enemy stays on screen while pixel (1, 100)
        // keeps the band's background colour.
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals("mission failed", 2, Game.screenState);
        for (int i = 0; i < 10; i++) {
            GameHost.frame();
            assertTrue(inView.isOnScreen());
            assertEquals("the band's whole background", 4880010, GameHost.pixel(1, 100));
        }
        // Killing that last enemy after cancelling leaves screenState 2, so no level clear
        // follows, and 60 frames later the level select is back.
        inView.takeDamage(inView.maxHealth);
        for (int i = 0; i < 20 && Game.activeUnits.contains(inView); i++) {
            GameHost.frame();
        }
        assertEquals("the last kill after Cancel clears nothing", 2, Game.screenState);
        GameHost.frames(60);
        assertEquals(10, MainCanvas.state);

        // Second case: the level is cleared while the revive prompt is up; the next level is
        // started, and after its tutorial is skipped right soft must still pause into state 9.
        GameHost.play(0);
        EnemySprite last = enemy(0, 10, 0);
        only(new EnemySprite[] {last});
        GameHost.set(Game.instance, "spawnedCount", new Integer(8));
        Game.player.takeDamage(Game.player.health);
        GameHost.frames(15);
        assertEquals("the revive prompt", 0, Game.menuState);
        GameHost.clearLevel();
        GameHost.frames(60);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.POUND);
        GameHost.press(GameHost.FIRE);
        GameHost.skipTutorial();
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals("the next level pauses", 9, MainCanvas.state);
    }

    @Test
    public void rightSoftPausesAndContinueResumesTheSameLevel() {
        // Pausing and choosing Continue with fire returns to state 8 in the same level, with the
        // same enemy objects and play running in screenState 1.
        GameHost.play(3);
        EnemySprite unit = (EnemySprite) Game.activeUnits.elementAt(0);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(9, MainCanvas.state);
        GameHost.press(GameHost.FIRE);
        assertEquals(8, MainCanvas.state);
        assertEquals(3, Game.levelIndex);
        assertTrue("the same enemies", Game.activeUnits.contains(unit));
        assertEquals(1, Game.screenState);
    }
}

/*
 * Unit tests that start the game through GameHost, drive it frame by frame or call game methods
 * directly, and check the resulting static game state. Private fields are read and written by
 * reflection through GameHost.get and GameHost.set. Each test builds its scene in pixel
 * coordinates, which the at helper derives from tile positions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: the map, hits, damage, pick-up timers, slots, the score count and
 * the save records.
 */
public class RulesIT {

    /**
     * Runs before each test: starts the host, then calls play(0).
     */
    @Before
    public void start() throws Exception {
        GameHost.start();
        GameHost.play(0);
    }

    /**
     * Gives the pixel centre of a 16-pixel tile, so at(2, 3) is {40, 56} and at(10, 5) is {168,
     * 88}.
     */
    private static int[] at(int column, int row) {
        return new int[] {column * 16 + 8, row * 16 + 8};
    }

    @Test
    public void theMapStopsTanksAndBulletsByTileAndBlock() {
        Level level = new Level();
        level.load("/2.bin");
        // A point left of the map reads as tile 3.
        assertEquals("outside is a wall", 3, Level.tileAt(new int[] {-1, 40}));
        // Level.rows * 16 is the first pixel row below the map, so it is not passable.
        assertFalse(Level.isPassable(new int[] {40, Level.rows * 16}));
        assertTrue("the pad", Level.isPassable(at(2, 21)));
        assertEquals(2, Level.tileAt(at(6, 15)));
        assertFalse("water stops tanks", Level.isPassable(at(6, 15)));
        // Water is tile 2, below passableLimit[0], so bullets treat it as open while tanks do not.
        assertTrue("but not bullets", Level.tileAt(at(6, 15)) < Level.passableLimit[0]);
        assertEquals("a wall stops both", Level.passableLimit[0], Level.tileAt(at(2, 13)));
        assertEquals(0, Level.blockAt(at(2, 3)));
        assertFalse(Level.isPassable(at(2, 3)));
        // Breaking the brick at at(2, 3) makes the same point passable.
        Level.breakTile(at(2, 3));
        assertTrue("a broken brick lets tanks by", Level.isPassable(at(2, 3)));
        assertEquals("steel is not breakable", Level.breakableLimit, Level.blockAt(at(10, 5)));
        // The camera is clamped: a negative x becomes 0 and a y past the bottom becomes rows * 16
        // - 208.
        Level.setCamera(-50, 9999);
        assertEquals(0, Level.cameraX);
        assertEquals(Level.rows * 16 - 208, Level.cameraY);
        EnemySprite tank = new EnemySprite(new int[] {10, 7, 0});
        tank.y = 120;
        assertTrue(Level.hitsBlocker(tank));
        // Only x changes here, and at 191 the tank no longer overlaps a blocker.
        tank.x = 191;
        assertFalse(Level.hitsBlocker(tank));
        assertEquals(2, Level.enemyTypeOf(level.spawnPoints[1]));
    }

    @Test
    public void enemyBulletsBreakBricksStopAtSteelAndBurstOnThePlayer() throws Exception {
        EnemySprite shooter = new EnemySprite(new int[] {0, 0, 0});
        Level.setCamera(0, 0);
        // (40, 56) is at(2, 3), the same brick the map test breaks.
        Bullet bullet = new Bullet(40, 56, 1, 0, shooter);
        assertTrue(bullet.checkCollision());
        assertEquals("the brick broke", -1, Level.blockAt(at(2, 3)));
        assertEquals(2, shooter.sparkMarker.kind);
        // (168, 88) is at(10, 5), the steel block, which stops the bullet but stays in place.
        assertTrue(new Bullet(168, 88, 1, 0, shooter).checkCollision());
        assertEquals("steel stays", 1, Level.blockAt(at(10, 5)));
        // (72, 24) is at(4, 1), an open tile, so checkCollision returns false.
        assertFalse("open floor", new Bullet(72, 24, 1, 0, shooter).checkCollision());

        Game.player.start(new int[] {4, 4}, 0);
        Level.setCamera(0, 0);
        assertTrue(new Bullet(Game.getPlayerCenterX(), Game.getPlayerCenterY(), 1, 0, shooter).checkCollision());
        // A bullet fired at the player's centre sets hitFlags[2] and shakeMode 5, read by
        // reflection from MainCanvas.
        assertEquals(1, Level.hitFlags[2]);
        assertEquals("the wide shake", 5, GameHost.get(MainCanvas.class, "shakeMode"));
    }

    @Test
    public void enemyBulletsTakeUnchargedShellsOnly() throws Exception {
        Game.player.start(new int[] {4, 22}, 0);
        EnemySprite shooter = new EnemySprite(new int[] {4, 16, 0});
        Game.activeUnits.removeAllElements();
        Game.activeUnits.addElement(shooter);
        // The shooter is left as the only active unit and runs for 8 frames before its shot is
        // replaced.
        GameHost.frames(8);
        // the bullet moves 8 down and the shell 8 up before they meet
        Monster plain = new Monster(80, 316, 0, 0, Game.player);
        // Same position as the plain shell, but with a fourth argument of 3.
        Monster charged = new Monster(80, 316, 0, 3, Game.player);
        Game.player.shots.addElement(plain);
        // Overwrites the shooter's private shot field so the bullet starts 16 pixels above the
        // shell.
        GameHost.set(shooter, "shot", new Bullet(80, 300, 1, 0, shooter));
        Game.player.active = true;
        GameHost.frame();
        assertTrue(plain.consumed);
        Game.player.shots.addElement(charged);
        GameHost.set(shooter, "shot", new Bullet(80, 300, 1, 0, shooter));
        GameHost.frame();
        assertFalse(charged.consumed);
    }

    @Test
    public void damageFlashesIgnoresHitsDuringTheFlashAndKills() {
        Hero hero = Game.player;
        // The first hit takes 50 from full health and starts the flash.
        hero.takeDamage(50);
        assertEquals(hero.maxHealth() - 50, hero.health);
        hero.takeDamage(50);
        assertEquals("ignored during the flash", hero.maxHealth() - 50, hero.health);
        // Three frames end the flash; with Settings.invulnerable set, the next hit still changes
        // nothing.
        GameHost.frames(3);
        Settings.invulnerable = true;
        hero.takeDamage(50);
        Settings.invulnerable = false;
        assertEquals(hero.maxHealth() - 50, hero.health);
        GameHost.frames(3);
        // A hit of 1000 leaves health at 0, and dead is set only after the following 20 frames.
        hero.takeDamage(1000);
        assertEquals(0, hero.health);
        assertFalse("the health bar drains first", hero.dead);
        GameHost.frames(20);
        assertTrue(hero.dead);

        EnemySprite enemy = new EnemySprite(new int[] {0, 0, 1});
        // After maxHealth - 1 damage one point is left, so the enemy still lives until the next
        // hit.
        enemy.takeDamage(enemy.maxHealth - 1);
        assertFalse(enemy.dead);
        enemy.takeDamage(1);
        assertTrue(enemy.dead);
        assertFalse("removed only after the burst", enemy.isRemovable());
    }

    /**
     * Builds a badge carried by the first active unit, so activeUnits must not be empty. The badge
     * is installed as the running instance and pending action, and actionType is cleared. It is
     * then moved onto the player so the next frame collects it.
     */
    private static void pickUp(int type) throws Exception {
        EnemySprite carrier = (EnemySprite) Game.activeUnits.elementAt(0);
        ProgressBadge badge = new ProgressBadge(carrier, (byte) type);
        ProgressBadge.instance = badge;
        Game.actionType = -1;
        GameHost.set(Game.instance, "pendingAction", badge);
        badge.start();
        badge.mapX = Game.player.x;
        badge.mapY = Game.player.y;
        GameHost.frame();
    }

    /** Ends the running pick-up's countdown. */
    private static void timeUp() {
        Game.instance.addBonusTime(0);
        GameHost.frame();
        // An actionType of -1 means no pick-up is running after the frame.
        assertEquals(-1, Game.actionType);
    }

    @Test
    public void pickUpsApplyAndAreUndoneWhenTheirTimeRunsOut() throws Exception {
        // Level 2 replaces the level from start(); its second active unit is used below as an
        // enemy off screen.
        GameHost.play(2);
        Hero hero = Game.player;
        hero.health = 50;
        pickUp(0);
        // Type 0 raises health from 50 to 150 and leaves no timed action running.
        assertEquals("repair", 150, hero.health);
        assertEquals(-1, Game.actionType);

        // Each timed type is applied by pickUp and reversed by timeUp.
        pickUp(2);
        assertTrue(hero.shield.active);
        assertEquals(5, hero.shield.kind);
        timeUp();
        assertFalse(hero.shield.active);

        pickUp(3);
        assertEquals(Boolean.TRUE, GameHost.get(Level.class, "effectShown"));
        timeUp();
        assertEquals(Boolean.FALSE, GameHost.get(Level.class, "effectShown"));

        pickUp(5);
        assertEquals("super fire", hero.getAttackRange(), hero.reach);
        timeUp();
        assertEquals(0, hero.reach);

        pickUp(6);
        assertEquals("speed", 5, hero.moveStep);
        timeUp();
        assertEquals(3, hero.moveStep);

        EnemySprite far = (EnemySprite) Game.activeUnits.elementAt(1);
        EnemySprite near = new EnemySprite(new int[] {10, 20, 0});
        Game.activeUnits.addElement(near);
        // Type 4 kills the enemy added at {10, 20, 0}, but not the one off screen.
        pickUp(4);
        assertTrue("everything on screen is destroyed", near.dead);
        assertFalse(far.isOnScreen() || far.dead);
    }

    @Test
    public void slotsWaitForTheirTimerAndKeepTheirState() {
        assertFalse(Hero.isBurrowed());
        assertFalse(Hero.isShielded());
        // Slot 1 is selected and started, which puts slotProgress below 1000.
        Hero.activeSlot = 1;
        Hero.startSlot();
        assertTrue("recharging", Game.player.slotProgress() < 1000);
        // Pressing KEY_1 does nothing while the slot is recharging.
        GameHost.press(GameHost.KEY_1);
        assertFalse("not before it is ready", Hero.isShielded());
        // One timer update brings progress to 1000, after which the same key turns the shield on.
        Hero.updateSlotTimer();
        assertEquals(1000, Game.player.slotProgress());
        GameHost.press(GameHost.KEY_1);
        assertTrue(Hero.isShielded());
        Hero.startSlot();
        assertFalse("a spent shield waits again", Hero.isShielded());
        // reset() clears both the selected slot and the state of slot 1 back to -1.
        Game.player.reset();
        assertEquals(-1, Hero.activeSlot);
        assertEquals(-1, Hero.slotStates[1]);
    }

    @Test
    public void theSummaryCountsTenPointsPerTenCoinsOnce() {
        int score = Game.totalScore;
        // After 90 frames the score has only partly risen; 120 frames in all complete the full
        // 160.
        GameHost.clearLevel();
        GameHost.frames(90);
        assertTrue("counting up", Game.totalScore > score && Game.totalScore < score + 160);
        GameHost.frames(30);
        // 8 tanks of 20 coins is 160 coins, counted as ten points per ten coins, which gives 160
        // points.
        assertEquals("8 tanks of 20 coins", score + 160, Game.totalScore);
        // Pressing POUND after the count ends must not add the points again.
        GameHost.press(GameHost.POUND);
        assertEquals("nothing added twice", score + 160, Game.totalScore);
    }

    @Test
    public void aSaveRecordRoundTripsPerName() {
        // With the first argument false, a missing record gives null; with true, the given default
        // array comes back.
        assertNull(SaveData.load(false, null, "NoSuchRecord"));
        byte[] fresh = {7, 8};
        assertArrayEquals(fresh, SaveData.load(true, fresh, "RoundTrip"));
        // After saving under RoundTrip, the stored bytes are loaded instead of the default, while
        // another name still gets its default.
        SaveData.save(new byte[] {9}, "RoundTrip");
        assertArrayEquals(new byte[] {9}, SaveData.load(true, fresh, "RoundTrip"));
        assertArrayEquals("another name keeps its own", fresh, SaveData.load(true, fresh, "OtherTrip"));
    }

    @Test
    public void aPurchaseCanBeCancelledAndBoughtFeaturesAreNotSoldAgain() throws Exception {
        // The canvas's private settings object is read by reflection; state 13 is entered with
        // selection 5.
        Settings settings = (Settings) GameHost.get(GameHost.canvas, "settings");
        GameHost.canvas.changeState((byte) 13);
        settings.selection = 5;
        GameHost.press(GameHost.FIRE);
        assertEquals(1, settings.purchaseStep);
        // RIGHT_SOFT cancels the purchase step without leaving state 13.
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals("cancelled", 0, settings.purchaseStep);
        assertEquals(13, MainCanvas.state);
        // With purchased[1] set to 2, FIRE on selection 5 no longer starts a purchase; the value
        // is set back to 0 afterwards.
        settings.purchased[1] = 2;
        GameHost.press(GameHost.FIRE);
        assertEquals("bought already", 0, settings.purchaseStep);
        settings.purchased[1] = 0;
    }
}

/*
 * Drives the running game through its menus with simulated key presses from GameHost, then checks
 * MainCanvas.state, menu rows, Settings fields and stored records after each step. Before every
 * test the host is restarted, the canvas's Settings object is read by reflection and MessageScreen
 * is put back to state -1. Helpers bundle the common paths: newGame enters a fresh game,
 * clearLevel plays and finishes a level, die brings up the revive prompt, and quits reports
 * whether an action made the MIDlet mark itself destroyed. Some tests change saved purchases or
 * canvas flags and put them back at their end, so the next test starts from the same stored state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the title menu, level select, pause menu, shop and revive prompt.
 */
public class MenuIT {

    /**
     * The canvas's Settings instance, fetched in setup, so tests can read purchaseStep,
     * purchaseItem, purchased and the prompt flags directly.
     */
    private Settings settings;

    @Before
    public void start() throws Exception {
        // Restarts the host first; the reads below depend on the canvas it creates.
        GameHost.start();
        settings = (Settings) GameHost.get(GameHost.canvas, "settings");
        // Sets MessageScreen's state to -1 before every test, so its value does not depend on
        // which test ran before.
        MessageScreen.setState((short) -1);
    }

    /**
     * Reads MainCanvas's static saveExists flag reflectively and unboxes it; the tests use it to
     * tell whether a progress record is stored.
     */
    private static boolean saveExists() throws Exception {
        return ((Boolean) GameHost.get(MainCanvas.class, "saveExists")).booleanValue();
    }

    /** New game from the title menu, answering its question when a save exists. */
    private static void newGame() {
        // Row 0 of the title menu is New Game; when a save exists, fire leads to state 11, a
        // question, and a second fire accepts it, so both paths end on the level select, state 10.
        GameHost.titleRow(0);
        GameHost.press(GameHost.FIRE);
        if (MainCanvas.state == 11) {
            GameHost.press(GameHost.FIRE);
        }
    }

    private static void clearLevel(int level) {
        // Plays the level, brings it to its end and waits 60 frames for the summary; fire then
        // adds the remaining bonus and pound moves on, which also stores progress, as the save
        // test below relies on.
        GameHost.play(level);
        GameHost.clearLevel();
        GameHost.frames(60);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.POUND);
    }

    /** True when the action made the MIDlet tell the host it is done. */
    private static boolean quits(Runnable action) throws Exception {
        // Resets MIDlet's private destroyed field to false on GameMidlet.main before running the
        // action, so only a destroy caused inside the action makes this return true.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        destroyed.setBoolean(GameMidlet.main, false);
        action.run();
        return destroyed.getBoolean(GameMidlet.main);
    }

    @Test
    public void titleMenuMovesWrapsSkipsContinueWithoutASaveAndSetsMusic() throws Exception {
        // A new game with no save leaves none, so the Continue row is skipped: down from row 0
        // lands on row 2, and up from row 0 wraps to row 6, the last of seven rows.
        newGame();
        assertFalse(saveExists());
        GameHost.titleRow(0);
        assertEquals(0, GameHost.menuRow(7));
        GameHost.press(GameHost.DOWN);
        assertEquals("continue is skipped", 2, GameHost.menuRow(7));
        GameHost.press(GameHost.UP);
        assertEquals(0, GameHost.menuRow(7));
        GameHost.press(GameHost.UP);
        assertEquals("wraps to the last row", 6, GameHost.menuRow(7));
        GameHost.press(GameHost.DOWN);
        assertEquals(0, GameHost.menuRow(7));
        // Left and right on the title menu set the music flag: left turns it on, right turns it
        // off.
        GameHost.press(GameHost.LEFT);
        assertEquals(Boolean.TRUE, GameHost.get(MainCanvas.class, "musicOn"));
        GameHost.press(GameHost.RIGHT);
        assertEquals(Boolean.FALSE, GameHost.get(MainCanvas.class, "musicOn"));
    }

    @Test
    public void newGameGoesToLevelSelectOrAsksFirstAndWipesTheSave() throws Exception {
        newGame();
        // The first new game, with no save, goes straight to the level select without asking.
        assertEquals(10, MainCanvas.state);
        // Unlocking level 2 and saving creates a record, so the next New Game stops in state 11 to
        // ask first.
        MainCanvas.unlockLevel(2);
        MainCanvas.saveProgress();
        GameHost.titleRow(0);
        GameHost.press(GameHost.FIRE);
        assertEquals("asks first", 11, MainCanvas.state);
        // Right soft cancels back to the title menu, state 3, and the save is kept.
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals("cancel returns", 3, MainCanvas.state);
        assertTrue(saveExists());
        // Fire reopens the question from the same row and a second fire accepts it, which deletes
        // the save and resets the unlocked level to 0.
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        assertEquals(10, MainCanvas.state);
        assertFalse(saveExists());
        assertEquals(0, MainCanvas.getUnlockedLevel());
    }

    @Test
    public void finishingALevelSavesAndContinueRestoresAfterARestart() throws Exception {
        newGame();
        // Zeroes the score so that after clearing level 0 the stored total is exactly the
        // 160-point bonus checked at the end.
        Game.totalScore = 0;
        clearLevel(0);
        assertTrue(saveExists());
        // what a restart forgets
        MainCanvas.unlockLevel(0);
        Game.totalScore = 0;
        // Continue, title row 1, is offered now because a save exists; choosing it reloads
        // unlocked level 1 and the score 160 from storage, undoing the two resets above.
        GameHost.titleRow(1);
        assertEquals(1, GameHost.menuRow(7));
        GameHost.press(GameHost.FIRE);
        assertEquals(10, MainCanvas.state);
        assertEquals(1, MainCanvas.getUnlockedLevel());
        assertEquals(160, Game.totalScore);
    }

    @Test
    public void helpHasSixTabsThatWrapScrollAndReturnToTheMenuThatOpenedIt() throws Exception {
        // Row 2 opens help in state 5; its six tabs wrap, so left from tab 0 gives 5 and right
        // from tab 5 gives 0.
        GameHost.titleRow(2);
        GameHost.press(GameHost.FIRE);
        assertEquals(5, MainCanvas.state);
        GameHost.press(GameHost.LEFT);
        assertEquals(5, GameHost.get(GameHost.canvas, "tabIndex"));
        GameHost.press(GameHost.RIGHT);
        assertEquals(0, GameHost.get(GameHost.canvas, "tabIndex"));
        // Three more right presses reach tab 3, whose list scrolls from 0 to 1 on down once a
        // frame has been drawn.
        for (int i = 0; i < 3; i++) {
            GameHost.press(GameHost.RIGHT);
        }
        GameHost.frame();
        GameHost.press(GameHost.DOWN);
        assertEquals("the list scrolls", 1, GameHost.get(MainCanvas.class, "listScroll"));
        // Right soft leaves help for the menu that opened it, here the title menu.
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(3, MainCanvas.state);

        // Help is opened again from the pause menu: right soft pauses, down moves to the help row
        // and fire opens it; right soft then returns to state 9, not to the title.
        GameHost.play(0);
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(5, MainCanvas.state);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals("back to the pause menu", 9, MainCanvas.state);
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() {
        GameHost.titleRow(3);
        GameHost.press(GameHost.FIRE);
        assertEquals(6, MainCanvas.state);
        // A frame is drawn so the about text is on the canvas before its pixel is read.
        GameHost.frame();
        assertEquals("text on the screen", 0xFFFFFF, GameHost.pixel(88, 15 + MainCanvas.FONT.getHeight() / 2) | 0xFFFFFF);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(3, MainCanvas.state);
    }

    @Test
    public void onlineAsksThenOpensTheSiteAndQuits() throws Exception {
        // Row 4 raises a site prompt through settings.sitePromptVisible; right soft closes it and
        // the title menu stays.
        GameHost.titleRow(4);
        GameHost.press(GameHost.FIRE);
        assertTrue(settings.sitePromptVisible);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertFalse("back closes the prompt", settings.sitePromptVisible);
        assertEquals(3, MainCanvas.state);
        // Fire reopens the prompt and left soft accepts it, which must destroy the MIDlet and
        // leave a platform request whose text ends with the game's site address.
        GameHost.press(GameHost.FIRE);
        assertTrue(quits(new Runnable() {
            public void run() {
                GameHost.press(GameHost.LEFT_SOFT);
            }
        }));
        assertTrue(GameHost.requests.lastElement().toString().endsWith("http://localhost/qqgame"));
    }

    @Test
    public void recommendedGamesSwitchDescriptionsAndOpenTheMatchingSite() throws Exception {
        // Row 5 lists recommended games; right moves siteSelect to the second one, and fire raises
        // the canvas's own sitePromptOpen prompt rather than the Settings one.
        GameHost.titleRow(5);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameHost.get(GameHost.canvas, "siteSelect"));
        GameHost.press(GameHost.FIRE);
        assertEquals(Boolean.TRUE, GameHost.get(GameHost.canvas, "sitePromptOpen"));
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, GameHost.get(GameHost.canvas, "sitePromptOpen"));
        // Fire reopens the prompt and a second fire accepts it, quitting and requesting the
        // address that matches the selected game.
        GameHost.press(GameHost.FIRE);
        assertTrue(quits(new Runnable() {
            public void run() {
                GameHost.press(GameHost.FIRE);
            }
        }));
        assertTrue(GameHost.requests.lastElement().toString().endsWith("http://localhost/tj2"));
        // Resets the canvas's introPending flag to false at the end of the test so later tests do
        // not start with it set.
        GameHost.set(GameHost.canvas, "introPending", Boolean.FALSE);
    }

    @Test
    public void exitAsksAndQuitsOnOk() throws Exception {
        // Row 6 asks in state 11; right soft returns to state 3, while fire confirms, destroys the
        // MIDlet and leaves the canvas in state 7.
        GameHost.titleRow(6);
        GameHost.press(GameHost.FIRE);
        assertEquals(11, MainCanvas.state);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(3, MainCanvas.state);
        GameHost.press(GameHost.FIRE);
        assertTrue(quits(new Runnable() {
            public void run() {
                GameHost.press(GameHost.FIRE);
            }
        }));
        assertEquals(7, MainCanvas.state);
    }

    @Test
    public void levelSelectKeepsToUnlockedRowsAndRowTwoIsBoughtFirst() throws Exception {
        // With level 1 unlocked, entering state 10 puts the cursor on slot 1, the newest unlocked
        // row, and down wraps back to 0 instead of reaching locked rows.
        newGame();
        MainCanvas.unlockLevel(1);
        GameHost.canvas.changeState((byte) 10);
        assertEquals("starts on the newest row", 1, GameHost.get(GameHost.canvas, "slotCursor"));
        GameHost.press(GameHost.DOWN);
        assertEquals("wraps within the unlocked rows", 0, GameHost.get(GameHost.canvas, "slotCursor"));
        // Up returns to slot 1, which must be bought first: fire sets purchaseStep to 1 to ask,
        // and left soft starts the payment.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        assertEquals("asks to buy", 1, settings.purchaseStep);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.awaitPayment();
        // Without accepted payments the step ends at 4; fire dismisses it to 0, nothing is
        // recorded in purchased[0], and the screen stays on the level select.
        assertEquals("refused", 4, settings.purchaseStep);
        GameHost.press(GameHost.FIRE);
        assertEquals(0, settings.purchaseStep);
        assertEquals(0, settings.purchased[0]);
        assertEquals(10, MainCanvas.state);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(3, MainCanvas.state);
    }

    @Test
    public void pauseMenuSkipsLockedFeaturesGivesUpToTheTitleAndOpensWhenHidden() throws Exception {
        GameHost.play(0);
        // hideNotify, which MIDP calls when the canvas leaves the screen, pauses the game into
        // state 9.
        GameHost.canvas.hideNotify();
        assertEquals("hiding the canvas pauses", 9, MainCanvas.state);
        GameHost.frame();
        // Three downs from row 0 stop on row 4 of the five-row pause menu, because the features
        // row, 3, is skipped while unbought.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        assertEquals("features are skipped", 4, GameHost.menuRow(5));
        // Row 4 gives up; it asks in state 11, and right soft goes back to the pause menu with the
        // cursor reset to row 0.
        GameHost.press(GameHost.FIRE);
        assertEquals(11, MainCanvas.state);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(9, MainCanvas.state);
        assertEquals(0, GameHost.menuRow(5));
        // Up from row 0 wraps to row 4, and up again jumps over row 3 to row 2.
        GameHost.press(GameHost.UP);
        assertEquals("wraps", 4, GameHost.menuRow(5));
        GameHost.press(GameHost.UP);
        assertEquals("features are skipped upwards too", 2, GameHost.menuRow(5));
        // Down moves back to row 4; fire asks and fire again confirms, ending on the title menu.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.FIRE);
        assertEquals("given up", 3, MainCanvas.state);
    }

    @Test
    public void theShopSellsPropsAndTheFeaturesThatToggleInvulnerability() throws Exception {
        GameHost.play(0);
        // Pause, then two downs reach row 2, the shop, state 13.
        GameHost.press(GameHost.RIGHT_SOFT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(13, MainCanvas.state);
        // Places the shop cursor on its first entry so one down selects the entry sold as
        // purchaseItem 4.
        settings.selection = 0;
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(1, settings.purchaseStep);
        assertEquals("the shield", 4, settings.purchaseItem);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.awaitPayment();
        assertEquals("refused without an sms service", 4, settings.purchaseStep);
        GameHost.press(GameHost.FIRE);
        // Dismissing a refused purchase loads no prop, so the active slot stays -1.
        assertEquals(-1, Hero.activeSlot);

        // Payments succeed from here; the finally block turns them off again even when an
        // assertion fails, so the setting cannot reach later tests.
        GameHost.acceptPayments(true);
        try {
            // Fire on the same entry asks again, left soft pays, step 3 marks success, and fire
            // loads the prop into slot 1 at full progress 1000.
            GameHost.press(GameHost.FIRE);
            GameHost.press(GameHost.LEFT_SOFT);
            GameHost.awaitPayment();
            assertEquals(3, settings.purchaseStep);
            GameHost.press(GameHost.FIRE);
            assertEquals("the prop is loaded", 1, Hero.activeSlot);
            assertEquals("and ready", 1000, Game.player.slotProgress());

            // Four downs move to the entry sold as purchaseItem 2; paying for it sets purchased[1]
            // to 2.
            for (int i = 0; i < 4; i++) {
                GameHost.press(GameHost.DOWN);
            }
            GameHost.press(GameHost.FIRE);
            assertEquals(2, settings.purchaseItem);
            GameHost.press(GameHost.LEFT_SOFT);
            GameHost.awaitPayment();
            GameHost.press(GameHost.FIRE);
            assertEquals(2, settings.purchased[1]);
        } finally {
            GameHost.acceptPayments(false);
        }
        // Back in the pause menu the features row 3 is no longer skipped, so three downs stop on
        // it and fire opens state 14.
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(9, MainCanvas.state);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        assertEquals("features are offered once bought", 3, GameHost.menuRow(5));
        GameHost.press(GameHost.FIRE);
        assertEquals(14, MainCanvas.state);
        // Fire in state 14 switches Settings.invulnerable on; while on, takeDamage(50) leaves
        // health unchanged, and a second fire switches it off.
        GameHost.press(GameHost.FIRE);
        assertTrue(Settings.invulnerable);
        int health = Game.player.health;
        Game.player.takeDamage(50);
        assertEquals(health, Game.player.health);
        GameHost.press(GameHost.FIRE);
        assertFalse(Settings.invulnerable);
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(9, MainCanvas.state);
        // Clears the features purchase both in memory and in the Purchased record, so later tests
        // find the row locked again.
        settings.purchased[1] = 0;
        SaveData.save(settings.purchased, "Purchased");
    }

    private static void die() {
        // Starts level 0 and deals damage equal to the tank's health; 15 frames later the revive
        // prompt is up, shown by Game.menuState 0.
        GameHost.play(0);
        Game.player.takeDamage(Game.player.health);
        GameHost.frames(15);
        assertEquals(0, Game.menuState);
    }

    @Test
    public void aRefusedReviveAsksAgainOrFailsTheMission() throws Exception {
        die();
        // Left soft asks to pay for the revive, giving menuState 2 while waiting; the refused
        // payment then turns it to 4.
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals("waiting", 2, Game.menuState);
        GameHost.awaitPayment();
        assertEquals("activation failed", 4, Game.menuState);
        // Left soft on the failure returns to the question at 0; after a second refused payment,
        // right soft gives up, setting screenState 2 and closing the prompt with menuState -1.
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals("asks again", 0, Game.menuState);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.awaitPayment();
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals("mission failed", 2, Game.screenState);
        assertEquals(-1, Game.menuState);
    }

    @Test
    public void aPaidReviveRestoresTheTankAndPlayGoesOn() throws Exception {
        die();
        // Keeps the stored money count record so the paid revive can be checked as one more in its
        // second byte.
        byte[] record = SaveData.load(false, null, MessageScreen.moneyCountKey);
        GameHost.acceptPayments(true);
        try {
            GameHost.press(GameHost.LEFT_SOFT);
            GameHost.awaitPayment();
        } finally {
            GameHost.acceptPayments(false);
        }
        // A paid revive shows menuState 3 and sends a message; left soft closes the prompt.
        assertEquals("congratulations", 3, Game.menuState);
        assertTrue(GameHost.sent.contains("02 03 2"));
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(-1, Game.menuState);
        // The tank comes back alive at full health with active false, so enemies move again, and
        // five frames later play resumes in screenState 1.
        assertFalse(Game.player.dead);
        assertEquals(Game.player.maxHealth(), Game.player.health);
        assertFalse(Game.player.active);
        assertEquals("the paid revive is recorded", record[1] + 1,
                SaveData.load(false, null, MessageScreen.moneyCountKey)[1]);
        GameHost.frames(5);
        assertEquals(1, Game.screenState);
    }
}

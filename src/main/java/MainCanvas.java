/*
 * Runs the game's screens as a state machine on a 176x208 Nokia full canvas. The byte state picks
 * what paint draws and how keyPressed reacts, and changeState does each state's setup. A thread
 * started by the constructor repaints every 80 ms. Each frame, paint applies any screen shake and
 * then draws one thing: the loading bar, the site prompt, the site-choice screen or the current
 * state's screen. It ends by clearing per-press input. keyPressed records keyCode, gameAction and
 * held-key bits for the is* helpers, level progress and score go to RecordStore records, and
 * numbers are drawn from digit-strip images.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are static and are reached by other classes through static helpers. instance lets
 * static entry points such as showMenu call changeState on the one canvas.
 */
public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * All text and row spacing derive from this font: menu rows are FONT.getHeight() + 4 apart and
     * wrapped lines are one font height apart.
     */
    public static Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Held-key bits are set in keyPressed and cleared in keyReleased: 1 up, 2 down, 4 left, 8
     * right, 16 fire. Unlike keyCode and gameAction they survive resetInput; changeState and
     * showNotify zero them.
     */
    private static short keyState;
    /**
     * Current screen: 0 logo images, 1 no drawing but soft keys choose music, 2 fading text, 3
     * game menu, 4 loading then cover, 5 help tabs, 6 about, 7 exit, 8 playing, 9 in-game menu, 10
     * level select, 11 confirm dialog, 12 fading disclaimer, 13 Settings.drawShop, 14
     * Settings.drawFeatures.
     */
    public static byte state = 0;
    /**
     * Set by changeState(7); it ends the repaint loop in run.
     */
    private static boolean exiting = false;
    /**
     * True from startLoading until paint grows barWidth to 176. While it is set, paint draws only
     * the loading bar, keyPressed drops every key and changeState leaves state unchanged.
     */
    private static boolean loading = false;

    /**
     * Music preference, read by changeState, showNotify and hideNotify to decide whether to start
     * or stop music.
     */
    private static boolean musicOn = false;

    /**
     * Absolute value of the last raw key code, so a negative code such as -6 compares equal to 6
     * in isLeftSoft. It is cleared by resetInput at the end of each paint, so a press is seen by
     * keyPressed and the next paint only.
     */
    public static int keyCode;
    /**
     * Set to 16 by a fire release, read by isFireReleased and cleared by resetInput.
     */
    private static int lastAction;

    /**
     * MIDP game action of the last press (1 up, 6 down, 2 left, 5 right, 8 fire). It is cleared
     * like keyCode.
     */
    public static int gameAction;

    /**
     * Frame counter shared by several screens: logo timing, the loading-bar tank frame, and the
     * arrow blink on the tab and site screens. Screens reset it on entry where timing matters.
     */
    private static int animTick;
    private static DirectGraphics directGraphics;

    /**
     * Holds the state to return to when help (state 5) closes: 3 when opened from the game menu, 9
     * from the in-game menu. Each push is matched by one pop on the right soft key.
     */
    private static Stack menuStack = new Stack();

    /**
     * Number of rows in level select, and the stride used when turning a row into Game.levelIndex.
     */
    public static int levelsPerStage = 6;

    /**
     * One entry per chapter, and only chapter 0 is used. levelLimit[0] is the highest level the
     * player may start; levelsDone[0] unlocks every row. saveProgress writes both, in this order.
     */
    private static int[] levelLimit = {0};
    private static boolean[] levelsDone = {false};

    private Game game;
    /**
     * Set in the constructor so the static showMenu, showLevelSelect and showEnding can reach
     * changeState.
     */
    private static MainCanvas instance;

    /**
     * -1 means no shake. Modes 0-3 offset one frame by 5 px in one direction. Modes 4 and 5 step
     * through shakeOffsetsSmall or shakeOffsetsWide, one entry per frame.
     */
    private static int shakeMode = -1;

    /**
     * Set by paint on the shake's last frame; after drawing, paint resets the shake fields.
     */
    private static boolean shakeDone;

    private static Image cancelImage;

    private static Image selectImage;
    /**
     * End cap of the scroll bars, drawn upright at the top and flipped at the bottom.
     */
    static Image sjImage;

    private static Image copyrightImage;
    static Image panelImage;
    static Image poundImage;

    /**
     * Strip of 11x11 status icons for level rows. Icon n is selected by drawing the strip shifted
     * up n * 11 inside an 11x11 clip.
     */
    private Image missionSign;
    /**
     * Strip of 34x28 tank frames animated at the right end of the loading bar.
     */
    private Image loadTankImage;

    /**
     * Rows of the in-game menu (state 9). Both drawMainMenu and the state 9 key handler treat row
     * 3 as unavailable until settings.purchased[1] is 2.
     */
    private String[] mainMenuItems =
            {
                    "Продолжить игру",
                    "Помощь",
                    "Купить реквизит",
                    "Iiible Функции",
                    "Назад в Главное Меню"
            };
    /**
     * Rows of the game menu (state 3). The key handler maps each cursor index to an action, so
     * reordering this array needs that switch changed too. Row 1 is skipped while no save exists.
     */
    private String[] gameMenuItems =
            {
                    "Новая игра",
                    "Продолжить игру",
                    "Помощь",
                    "Об игре",
                    "Он-лайн",
                    "Рекомендуемые игры",
                    "Выход"
            };
    /**
     * Created just before the repaint thread starts, since paint reads settings.sitePromptVisible
     * on every frame.
     */
    private Settings settings = null;
    private static int shakeIndex;
    /**
     * Per-frame offsets applied to both x and y in shake mode 5; mode 4 uses the shorter table
     * below.
     */
    private int[] shakeOffsetsWide = {3, -3, 2, -2, 1, -1};

    private int[] shakeOffsetsSmall = {2, -2, 1, -1};
    /**
     * Last level row chosen in level select. changeState(10) reopens on it when it is nonzero, and
     * entering the game menu clears it.
     */
    static int slotChoice;
    /**
     * Loading bar fill width in pixels, 0..176. The loading thread writes it during asset loads
     * and paint grows it afterwards.
     */
    private static int barWidth;
    /**
     * When true, paint adds 10 to barWidth each frame.
     */
    private static boolean barGrowing;
    /**
     * Loading bar geometry: full width, height and top y.
     */
    private int screenWidth;
    private int barHeight;
    private int scrollBase;
    private int barY;

    /**
     * Text of state 12, wrapped once in the constructor; disclaimerY centres the wrapped block
     * vertically.
     */
    private String disclaimer;
    private String[] disclaimerLines;
    private int disclaimerY;
    /**
     * Text colour of the state 12 fade. fadePhase 0 brightens it toward white and 1 darkens it
     * back to black.
     */
    private int fadeColor;
    private int fadePhase;

    /**
     * Filled lazily by drawSiteChoice from the Tj1Url and Tj2Url app properties. null means the
     * site-choice data has not been built yet.
     */
    private String[] siteUrls;
    private String[] siteOptions;
    /**
     * Index of the site option shown; left or right flips it between 0 and 1.
     */
    private int siteSelect;

    private String[] siteTexts;
    private String[][] siteLines;
    /**
     * Highlighted level row, kept within 0..levelLimit[0] by the key handler.
     */
    private int slotCursor;

    /**
     * One name per level row, indexed by row, so it needs levelsPerStage entries.
     */
    private String[] slotNames;
    private String exitText;
    private String newGameText;
    private String giveUpText;
    private String questionText;
    /**
     * First dialog line, chosen by startDialog from dialogKind.
     */
    private String dialogLine1;

    private String dialogLine2;

    /**
     * Kinds 0 and 3 confirm exit, 1 confirms a new game (clearing saves) and 2 confirms giving up.
     * Kinds above 1 draw the in-game menu behind the dialog.
     */
    private byte dialogKind;
    /**
     * State the dialog was opened from, restored when the dialog is cancelled.
     */
    private byte dialogReturn;
    private static String gameTitle = "Battle City - Paer Elite";
    private String[] introLines;
    private static String storyText = "Колин и Кристина участвовали в эксперименте и открыли террористическую базу!";
    private String[] storyLines;
    private static String helpText = "Использование артиллерии, оружие, и реквизит, чтобы уничтожить противника.";
    private String[] helpLines;

    private static String interfaceMenuTitle = "Меню интерфейса:";
    private String[] interfaceMenuLines;
    /**
     * Built during loading and dropped once copied into introItems.
     */
    private Vector introEntries;

    private String introText;

    private String[] introWrapped;
    /**
     * Rows of help tab 3: an icon heading entry followed by the wrapped lines of its description.
     */
    private TextEntry[] introItems;

    private Vector tipEntries;
    private String tipText;
    private String[] tipWrapped;
    /**
     * Rows of help tab 4, built the same way with six icon entries.
     */
    private HelpEntry[] tipItems;
    /**
     * Selected help tab (0..5), and the first of the three visible tab labels.
     */
    private int tabIndex;
    private int tabScroll;
    private String[] tabNames;

    private String[] serviceLines;
    private static String serviceText = "Сервисная служба Телефон:\n";
    private String copyrightText;

    private String[] copyrightLines;
    private int copyrightY;

    private int copyrightColor;
    /**
     * 0 while the state 2 text fades in, 1 while it fades out.
     */
    private byte copyrightPhase;
    private Image coverImage;
    /**
     * Frames spent on the cover screen; it drives the blinking prompt.
     */
    private int coverTimer;
    /**
     * 0 shows logo0 and 1 shows logo1; when logo1's time is up, loading starts.
     */
    private static int logoPhase = 0;
    private Image logo0;
    private Image logo1;
    /**
     * Position in Game.swingOffsets for drawPanelTicker.
     */
    private static int tickerIndex;
    private static VolumeControl volume;

    /**
     * Digit strip: glyph n sits n * smallDigitWidth from the left edge, so drawing the strip
     * shifted left by that amount inside a one-glyph clip shows glyph n. Glyphs 10 and 11 are used
     * by drawFraction and drawPercent.
     */
    private static Image smallDigits = loadImage("/num1.io");
    private static int smallDigitWidth = 5;

    private static int smallDigitHeight = 7;
    private static int[] smallDigitValues;
    private static int smallNumWidth;

    /**
     * Larger digit strip with the same layout; drawTime uses its glyph 10.
     */
    private static Image bigDigits = loadImage("/num2.io");
    private static int bigDigitWidth = 6;
    private static int bigDigitHeight = 11;

    private static int[] bigDigitValues;
    private static int bigPadX;
    private static int bigNumWidth;
    /**
     * Scratch values written by digitsOf and drawScore; they carry no meaning between calls.
     */
    private static int digitTotal;
    private static int[] digitBuffer;

    private static int divisor;
    private static int digitCount;
    /**
     * Largest valid listScroll for the list drawn last. scrollUp and scrollDown clamp against it,
     * so the limits follow whatever list the previous frame drew.
     */
    private static int maxScroll;

    /**
     * First visible line of the current scrolling list, shared by help tabs, about and the site
     * screen. It is reset to 0 whenever the list changes, because drawing indexes lines[i +
     * listScroll].
     */
    private static int listScroll;
    private static Random random;

    /**
     * Record store names: one for level progress and score, one for Hero upgrade levels.
     */
    private static String saveStoreName = "TankFightLevel1";
    private static String attrStoreName = "TankFightAttri1";

    /**
     * Whether each store existed at startup or has since been written. saveExists also decides
     * whether game menu row 1 can be selected.
     */
    private static boolean saveExists;
    private static boolean attrExists;

    /**
     * Starts a shake that paint applies from the next frame; calling it again restarts the table
     * at its first offset.
     */
    public static void startShake(int mode) {
        shakeMode = mode;
        shakeIndex = 0;
        shakeDone = false;
    }

    /**
     * Draws the in-game menu as centred bars labelWidth(5) wide. Rows are FONT height + 4 apart
     * and the block is centred vertically. For example, with a 12 px font rowH is 16 and five rows
     * start at (208 - 80) >> 1 = 64.
     */
    private void drawMainMenu(Graphics graphics) {
        int count = mainMenuItems.length;
        int labelW = labelWidth(5);
        // Shift binds looser than minus, so this is (176 - labelW) >> 1, which centres the bars
        // horizontally.
        int x = 176 - labelW >> 1;

        int rowH = FONT.getHeight() + 4;
        int startY = 208 - rowH * count >> 1;
        for (int row = 0; row < count; row++) {
            if (row == menuCursor) {
                graphics.setColor(16370825);
                graphics.fillRect(x, startY + row * rowH, labelW, rowH - 2);
                graphics.setColor(3355443);
            } else {
                graphics.setColor(3374752);
                graphics.fillRect(x, startY + row * rowH, labelW, rowH - 2);
                graphics.setColor(16777214);
                // Row 3 gets a different text colour while its purchase flag is not 2; the key
                // handler skips the row in the same case.
                if (row == 3 && settings.purchased[1] != 2) {
                    graphics.setColor(11184810);
                }
            }
            // Anchor 17 is TOP | HCENTER, so labels are centred on x 88.
            graphics.drawString(mainMenuItems[row], 88, startY + row * rowH + 1, 17);
        }
    }

    private static int menuCursor = 0;

    /**
     * Draws the game menu with the same layout as drawMainMenu, but with seven rows labelWidth(7)
     * wide; row 1 uses muted colours while no save exists.
     */
    private void drawGameMenu(Graphics graphics) {
        int count = gameMenuItems.length;
        int labelW = labelWidth(7);
        int x = 176 - labelW >> 1;

        int rowH = FONT.getHeight() + 4;
        int startY = 208 - rowH * count >> 1;
        for (int row = 0; row < count; row++) {
            if (row == menuCursor) {
                graphics.setColor(16370825);
                graphics.fillRect(x, startY + row * rowH, labelW, rowH - 2);
                graphics.setColor(3355443);
                graphics.drawString(gameMenuItems[row], 88, startY + row * rowH + 1, 17);
            } else if (row == 1) {
                if (!saveExists) {
                    graphics.setColor(3355443);
                    graphics.fillRect(x, startY + row * rowH, labelW, rowH - 2);
                    graphics.setColor(5592405);
                    graphics.drawString(gameMenuItems[row], 88, startY + row * rowH + 1, 17);
                } else {
                    graphics.setColor(3374752);
                    graphics.fillRect(x, startY + row * rowH, labelW, rowH - 2);
                    graphics.setColor(16777214);
                    graphics.drawString(gameMenuItems[row], 88, startY + row * rowH + 1, 17);
                }
            } else {
                graphics.setColor(3374752);
                graphics.fillRect(x, startY + row * rowH, labelW, rowH - 2);
                graphics.setColor(16777214);
                graphics.drawString(gameMenuItems[row], 88, startY + row * rowH + 1, 17);
            }
        }
    }

    /**
     * Resets the clip first so the fill covers the whole screen even after a clipped draw.
     */
    public static void fillBackground(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(2634829);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Anchor 36 (BOTTOM | LEFT) pins the image to the bottom-left corner. The right key uses 40
     * (BOTTOM | RIGHT) at x 176.
     */
    public static void drawLeftSoftKey(Graphics graphics) {
        resetClip(graphics);
        graphics.drawImage(selectImage, 0, 208, 36);
    }

    public static void drawRightSoftKey(Graphics graphics) {
        resetClip(graphics);
        graphics.drawImage(cancelImage, 176, 208, 40);
    }

    /**
     * Wraps every text block once and sets instance before creating Game. It then loads the logos,
     * enters state 0 and checks which record stores exist. The repaint thread starts last, after
     * settings exists, because paint reads settings on every frame.
     */
    public MainCanvas() {
        screenWidth = 176;
        barHeight = 6;
        scrollBase = 0;
        barY = 178;

        disclaimer = "Террористические враги были ликвидированы. ";
        disclaimerLines = wrapText(disclaimer, 156);
        // Centres the wrapped block: (208 - lines * fontHeight) / 2.
        disclaimerY = (208 - disclaimerLines.length * FONT.getHeight()) / 2;
        fadeColor = 0;
        fadePhase = 0;
        siteUrls = null;
        siteOptions = new String[]{"Tales Судьбы 1", "Tales Судьбы 2"};
        siteTexts = new String[]{
                "Судьба первой главы, \"Сказки Судьба - печать кольцо\" вокруг молодой Dhumeau начал исследовать тайну пропавшего отца, а затем следующий шаг в судьбе руководящих Eeloped Расширение Demo Pack встать на опасный путь. ",
                "Eeloped Demo ExpaioPack пути назад нет границы между радостью и печалью. "};
        siteLines = null;
        slotNames = new String[]{"Зарядка и использования артиллерии", "Что такое заместитель оружия", "Уничтожить реквизит", "Самоубийство врагов", "Сильный соперник", "Все готово для"};
        exitText = "Выйти из игры";
        newGameText = "Следует ли начать новую игру?";
        giveUpText = "Следует ли отказаться от текущей задачи?";
        questionText = "? ";
        dialogLine2 = "Или нет?";
        introLines = wrapText(gameTitle, 156);
        storyLines = wrapText(storyText, 156);
        helpLines = wrapText(helpText, 156);
        interfaceMenuLines = wrapText(interfaceMenuTitle, 156);
        introEntries = new Vector();
        tipEntries = new Vector();
        tabNames = new String[]{"Введение", "Правила", "Операция", "Реквизит", "Оружие", "Службы"};

        serviceLines = wrapText(serviceText, 156);
        copyrightText = "2110 год, научно-исследовательского института Чао Вунжи!";
        copyrightLines = wrapText(copyrightText, 156);
        copyrightY = (208 - copyrightLines.length * FONT.getHeight()) / 2;
        copyrightColor = 0;
        copyrightPhase = 0;
        instance = this;
        game = new Game();
        MainCanvas self = this;
        MessageScreen.handleResult(false, "");
        self.logo0 = loadImage("/logo0.png");
        self.logo1 = loadImage("/logo1.png");
        self.loadTankImage = loadImage("/loadTank.io");
        self.coverImage = loadImage("/cover.io");
        // State 0 needs no setup; setting it before the repaint thread starts makes the first
        // frame show logo0.
        self.changeState((byte) 0);
        saveExists = saveExistsCheck();
        attrExists = attrExistsCheck();
        settings = new Settings(GameMidlet.main, this);
        new Thread(this).start();
    }

    /**
     * Sets loading and state 4 before starting the thread, so paint shows the bar at once. The
     * thread's changeState call sees loading still true, keeps state 4 and runs its asset loads.
     * Both parameters are ignored.
     */
    private void startLoading(byte unused, boolean z) {
        loading = true;
        state = 4;
        new LoadingThread(this).start();
    }

    /**
     * Draws through Nokia DirectGraphics with manipulation 16384 (FLIP_VERTICAL), clipped to the
     * image size; the scroll bars use it for their bottom end cap. The last parameter is not read.
     */
    public static void drawImageDirect(Graphics graphics, Image image, int x, int y, int unused) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(x, y, image.getWidth(), image.getHeight());
        directGraphics.drawImage(image, x, y, 0, 16384);
        resetClip(graphics);
    }

    /**
     * Each frame applies the shake offset, then draws exactly one of: the loading bar, the
     * official-site prompt, the site-choice screen or the state's screen. It then cleans up the
     * shake and calls resetInput. Overlays read keyCode and gameAction here, so they act on a
     * press one frame after keyPressed.
     */
    public final void paint(Graphics graphics) {
        if (shakeMode != -1) {
            graphics.setColor(0);
            // Clears an area larger than the screen so the strip uncovered by the translation is
            // black.
            graphics.fillRect(-30, -30, 236, 268);

            switch (shakeMode) {
                case 0:
                    graphics.translate(0, -5);
                    shakeDone = true;
                    break;
                case 1:
                    graphics.translate(0, 5);
                    shakeDone = true;
                    break;
                case 2:
                    graphics.translate(-5, 0);
                    shakeDone = true;
                    break;
                case 3:
                    graphics.translate(5, 0);
                    shakeDone = true;
                    break;
                case 4:
                    // Modes 4 and 5 use the same offset for x and y, so the picture moves
                    // diagonally. Mode 4 translates by 2, -2, 1 and -1 over four frames, then
                    // ends.
                    graphics.translate(shakeOffsetsSmall[shakeIndex], shakeOffsetsSmall[shakeIndex]);
                    if (++shakeIndex == shakeOffsetsSmall.length) {
                        shakeIndex = 0;
                        shakeDone = true;
                    }
                    break;
                case 5:
                    graphics.translate(shakeOffsetsWide[shakeIndex], shakeOffsetsWide[shakeIndex]);
                    if (++shakeIndex == shakeOffsetsWide.length) {
                        shakeIndex = 0;
                        shakeDone = true;
                    }
                    break;
                default:
                    break;
            }
        }

        Graphics paintGraphics = graphics;
        MainCanvas self = this;
        paintGraphics.setFont(FONT);
        screen:
        {
            // The loading bar overrides every other screen until barWidth reaches 176.
            if (loading) {
                Graphics blockGraphics = paintGraphics;
                MainCanvas blockSelf = self;
                fillScreen(blockGraphics, 0);
                // Clips to a 34x28 window ending at the bar's right edge. The strip is shifted
                // left by 34 per frame, so animTick 0..2 picks one of three frames.
                blockGraphics.setClip(barWidth - 34, blockSelf.barY - 28, 34, 28);
                blockGraphics.drawImage(blockSelf.loadTankImage, barWidth - 34 - 34 * animTick, blockSelf.barY - 28, 0);
                if (++animTick > 2) {
                    animTick = 0;
                }

                resetClip(blockGraphics);
                blockGraphics.setColor(16777215);
                blockGraphics.fillRect(0, blockSelf.barY, blockSelf.screenWidth, blockSelf.barHeight);
                blockGraphics.setColor(16737288);
                blockGraphics.fillRect(0, blockSelf.barY + 1, barWidth, blockSelf.barHeight - 2);
                // During asset loads barGrowing is false and the thread sets barWidth. After
                // setBarProgress(109, true) the bar grows 119, 129 ... 169, then 179 clamps to 176
                // and loading ends.
                if (barGrowing) {
                    barWidth += 10;
                }

                if (barWidth >= 176) {
                    barWidth = 176;
                    loading = false;
                }

                blockGraphics.setColor(16777214);
                // Shows percent of full width; for example, barWidth 109 shows 109 * 100 / 176 =
                // 61%.
                blockGraphics.drawString(new StringBuffer().append(String.valueOf(barWidth * 100 / 176)).append("%").toString(), 88, blockSelf.barY + blockSelf.barHeight, 17);
            } else if (self.settings.sitePromptVisible) {
                paintGraphics.setColor(2634829);
                paintGraphics.fillRect(0, 0, 176, 208);
                paintGraphics.setColor(16777215);
                MessageScreen.drawWrappedText(paintGraphics, "Зайти на официальный сайт?", 9, 3);
                if (Settings.isConfirmKey()) {
                    self.settings.sitePromptVisible = false;

                    try {
                        String appProperty;
                        // With no QQGameUrl property, or an empty one, the prompt just closes and
                        // the rest of this frame's drawing is skipped.
                        if ((appProperty = GameMidlet.main.getAppProperty("QQGameUrl")) == null || appProperty.equals("")) {
                            break screen;
                        }

                        // Opens the URL through the platform, then quits the MIDlet.
                        GameMidlet.main.platformRequest(appProperty);
                        GameMidlet.quitApp();
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                } else if (isRightSoft()) {
                    self.settings.sitePromptVisible = false;
                }

                drawLeftSoftKey(paintGraphics);
                drawRightSoftKey(paintGraphics);
            } else if (self.introPending) {
                self.drawSiteChoice(paintGraphics);
            } else {
                switch (state) {
                    case 0: {
                        Graphics blockGraphics = paintGraphics;
                        MainCanvas blockSelf = self;
                        fillScreen(blockGraphics, 16777215);
                        // Each logo stays until animTick passes 30, i.e. 31 frames or about 2.5 s
                        // at the 80 ms repaint rate; after logo1, loading starts.
                        if (logoPhase == 0) {
                            blockGraphics.drawImage(blockSelf.logo0, 88, 104, 3);
                        } else if (logoPhase == 1) {
                            blockGraphics.drawImage(blockSelf.logo1, 88, 104, 3);
                        }
                        animTick++;
                        if (logoPhase == 0) {
                            if (animTick > 30) {
                                animTick = 0;
                                logoPhase = 1;
                            }
                        } else if (animTick > 30) {
                            animTick = 0;
                            blockSelf.startLoading((byte) 4, true);
                        }
                    }
                    break;
                    case 1:
                        break;
                    case 2:
                        self.drawCopyright(paintGraphics);
                        break;
                    case 3: {
                        Graphics blockGraphics = paintGraphics;
                        MainCanvas blockSelf = self;
                        // The menu is drawn only once game.fadeOut returns true.
                        if (self.game.fadeOut(blockGraphics)) {
                            fillBackground(blockGraphics);
                            blockSelf.drawGameMenu(blockGraphics);
                            drawLeftSoftKey(blockGraphics);
                        }
                    }
                    break;
                    case 4: {
                        Graphics blockGraphics = paintGraphics;
                        MainCanvas blockSelf = self;
                        fillScreen(blockGraphics, 3374752);
                        blockGraphics.drawImage(blockSelf.coverImage, 88, 30, 17);
                        blockGraphics.setColor(3355443);
                        blockSelf.coverTimer++;

                        // Blinks the prompt by showing it on 6 of every 9 frames.
                        if (blockSelf.coverTimer % 9 < 6) {
                            blockGraphics.drawString("Нажмите 5 для продолжения", 88, 208 - FONT.getHeight(), 33);
                        }

                        blockGraphics.drawImage(copyrightImage, 88, 205, 33);
                    }
                    break;
                    case 5:
                        self.drawTabScreen(paintGraphics);
                        break;
                    case 6: {
                        Graphics blockGraphics = paintGraphics;
                        MainCanvas blockSelf = self;
                        fillBackground(blockGraphics);
                        drawRightSoftKey(blockGraphics);
                        // The about screen shows the wrapped title; drawLogList centres its first
                        // two lines.
                        drawLogList(blockGraphics, blockSelf.introLines, 5, 15, 156, 178);
                    }
                    break;
                    case 7:
                        break;
                    case 8:
                        // Game advances one tick per painted frame, so game speed is tied to the
                        // 80 ms repaint loop.
                        self.game.onTick();
                        self.game.paintScreen(paintGraphics);
                        break;
                    case 9: {
                        Graphics blockGraphics = paintGraphics;
                        MainCanvas blockSelf = self;
                        fillBackground(blockGraphics);
                        blockSelf.drawMainMenu(blockGraphics);
                        drawLeftSoftKey(blockGraphics);
                        drawRightSoftKey(blockGraphics);
                    }
                    break;

                    case 10:
                        self.drawSlotMenu(paintGraphics);

                        break;

                    case 11: {
                        Graphics blockGraphics = paintGraphics;
                        MainCanvas blockSelf = self;
                        fillBackground(blockGraphics);

                        // Kinds above 1 draw the in-game menu behind the dialog; kinds 0 and 1
                        // draw the game menu.
                        if (blockSelf.dialogKind > 1) {
                            fillBackground(blockGraphics);
                            blockSelf.drawMainMenu(blockGraphics);
                        } else {
                            fillBackground(blockGraphics);
                            blockSelf.drawGameMenu(blockGraphics);
                        }

                        // Stripes over the menu dim it. A 50 px band at y 79 then holds two lines,
                        // each centred in its own 25 px half.
                        drawStripedBackground(blockGraphics, 0, 0, 176, 208);
                        blockGraphics.setColor(3756912);
                        blockGraphics.fillRect(0, 79, 176, 50);

                        blockGraphics.setColor(16777214);
                        blockGraphics.drawString(blockSelf.dialogLine1, 88, 79 + (25 - FONT.getHeight()) / 2, 17);
                        blockGraphics.drawString(blockSelf.dialogLine2, 88, 104 + (25 - FONT.getHeight()) / 2, 17);

                        drawLeftSoftKey(blockGraphics);
                        drawRightSoftKey(blockGraphics);
                    }
                    break;
                    case 12:
                        self.drawDisclaimer(paintGraphics);
                        break;
                    case 13:
                        self.settings.drawShop(paintGraphics);
                        break;
                    case 14:
                        self.settings.drawFeatures(paintGraphics);
                        break;
                    default:
                        break;
                }
            }
        }

        // Ends the shake after the frame that completed it, so modes 0-3 last one frame.
        if (shakeDone) {
            shakeDone = false;
            shakeIndex = 0;
            shakeMode = -1;
        }

        // Clears keyCode, gameAction and lastAction so each press is acted on by one frame only;
        // the held bits in keyState stay.
        resetInput();
    }

    /**
     * True while the site-choice screen is shown; paint draws it in place of the state's screen.
     */
    private boolean introPending;

    /**
     * True while the site-choice screen's confirm prompt is open.
     */
    private boolean sitePromptOpen;

    private static void playMusicIfOn() {
        if (musicOn) {
            startMusic();
        }
    }

    /**
     * Switches state, unless loading is in progress, then runs setup for whichever state is now
     * current. During loading, LoadingThread calls this with state already 4, so the state 4 case
     * runs on that thread. keyState is cleared on every call so held keys do not carry into the
     * new screen.
     */
    public final void changeState(byte newState) {
        if (!loading) {
            state = newState;
        }
        keyState = 0;

        switch (state) {
            case 0:
                return;

            case 1:
                // State 1 reloads the loading tank strip.
                loadTankImage = loadImage("/loadTank.io");
                System.gc();
                return;

            case 2:
                // Drops the splash and cover images before the text fade; System.gc asks the VM to
                // reclaim them.
                logo0 = null;
                logo1 = null;
                loadTankImage = null;
                coverImage = null;
                System.gc();
                return;

            case 3:
                // Entering the game menu forgets the last chosen level row.
                slotChoice = 0;

                if (musicOn) {
                    startMusic();
                    return;
                }
                return;

            case 4: {
                MainCanvas self = this;
                // Runs on LoadingThread. barGrowing stays false while assets load, so paint shows
                // only the widths set here. The jump from 49 to 105 covers game.loadImages.
                setBarProgress(0, false);

                barWidth = 1;
                cancelImage = loadImage("/cansel.io");
                barWidth = 2;
                selectImage = loadImage("/select.io");
                barWidth = 3;
                barWidth = 4;
                barWidth = 5;
                barWidth = 6;
                barWidth = 7;
                barWidth = 8;
                barWidth = 9;
                barWidth = 10;
                barWidth = 11;
                barWidth = 12;
                barWidth = 13;
                barWidth = 14;
                barWidth = 15;
                panelImage = loadImage("/poundPanel.io");
                barWidth = 16;
                poundImage = loadImage("/poundSJ.io");
                barWidth = 17;
                sjImage = loadImage("/SJ.io");
                barWidth = 18;
                barWidth = 19;
                barWidth = 20;
                barWidth = 21;
                barWidth = 22;
                barWidth = 23;
                barWidth = 24;
                barWidth = 25;
                barWidth = 26;
                barWidth = 27;
                self.missionSign = loadImage("/missionSign.io");
                barWidth = 28;
                barWidth = 29;
                barWidth = 30;
                barWidth = 31;
                barWidth = 32;
                copyrightImage = loadImage("/copyright.io");
                barWidth = 33;
                barWidth = 34;
                barWidth = 35;
                barWidth = 36;
                barWidth = 37;
                barWidth = 38;
                barWidth = 39;
                barWidth = 40;
                barWidth = 41;
                barWidth = 42;
                barWidth = 43;
                barWidth = 44;
                barWidth = 45;
                barWidth = 46;
                barWidth = 47;
                barWidth = 48;
                barWidth = 49;

                System.gc();
                self.game.loadImages();
                barWidth = 105;
                SignDrawer.loadSignImage();
                barWidth = 106;
                ProgressBadge.loadBadgeImage();
                barWidth = 107;

                MainCanvas introSelf = self;
                // Each heading entry carries an icon index 0..4 and its wrapped description
                // follows as plain text entries, which is the form tab 3 of drawTabScreen expects.
                introSelf.introEntries.addElement(introSelf.new TextEntry(0));
                introSelf.introText = "Для бурение под землей!";
                introSelf.introWrapped = wrapText(introSelf.introText, 156);
                for (int i = 0; i < introSelf.introWrapped.length; i++) {
                    introSelf.introEntries.addElement(introSelf.new TextEntry(introSelf.introWrapped[i]));
                }

                introSelf.introEntries.addElement(introSelf.new TextEntry(1));
                introSelf.introText = "Защищает танк!";
                introSelf.introWrapped = wrapText(introSelf.introText, 156);
                for (int i = 0; i < introSelf.introWrapped.length; i++) {
                    introSelf.introEntries.addElement(introSelf.new TextEntry(introSelf.introWrapped[i]));
                }

                introSelf.introEntries.addElement(introSelf.new TextEntry(2));
                introSelf.introText = "Ремонт танка!";
                introSelf.introWrapped = wrapText(introSelf.introText, 156);
                for (int i = 0; i < introSelf.introWrapped.length; i++) {
                    introSelf.introEntries.addElement(introSelf.new TextEntry(introSelf.introWrapped[i]));
                }

                introSelf.introEntries.addElement(introSelf.new TextEntry(3));
                introSelf.introText = "Может заменировать территорию.";
                introSelf.introWrapped = wrapText(introSelf.introText, 156);
                for (int i = 0; i < introSelf.introWrapped.length; i++) {
                    introSelf.introEntries.addElement(introSelf.new TextEntry(introSelf.introWrapped[i]));
                }

                introSelf.introEntries.addElement(introSelf.new TextEntry(4));
                introSelf.introText = "Прохождение через препятствия!";
                introSelf.introWrapped = wrapText(introSelf.introText, 156);
                for (int i = 0; i < introSelf.introWrapped.length; i++) {
                    introSelf.introEntries.addElement(introSelf.new TextEntry(introSelf.introWrapped[i]));
                }

                // Copies the entries into a fixed array for drawing, then drops the Vector.
                introSelf.introItems = new TextEntry[introSelf.introEntries.size()];
                introSelf.introEntries.copyInto(introSelf.introItems);
                introSelf.introEntries = null;
                barWidth = 108;

                MainCanvas tipSelf = self;
                // The tab 4 list is built like introItems, with icon indexes 0..5 drawn by
                // ProgressBadge.
                self.tipEntries.addElement(tipSelf.new HelpEntry(0));
                tipSelf.tipText = "Ремонту брони";
                tipSelf.tipWrapped = wrapText(tipSelf.tipText, 156);
                for (int i = 0; i < tipSelf.tipWrapped.length; i++) {
                    tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(tipSelf.tipWrapped[i]));
                }

                tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(1));
                tipSelf.tipText = "Враг остановится на 10 секунд.";
                tipSelf.tipWrapped = wrapText(tipSelf.tipText, 156);
                for (int i = 0; i < tipSelf.tipWrapped.length; i++) {
                    tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(tipSelf.tipWrapped[i]));
                }

                tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(2));
                tipSelf.tipText = "Танк 20 секунд будет не уязвим.";
                tipSelf.tipWrapped = wrapText(tipSelf.tipText, 156);
                for (int i = 0; i < tipSelf.tipWrapped.length; i++) {
                    tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(tipSelf.tipWrapped[i]));
                }

                tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(3));
                tipSelf.tipText = "Искорененить все танки противника.";
                tipSelf.tipWrapped = wrapText(tipSelf.tipText, 156);
                for (int i = 0; i < tipSelf.tipWrapped.length; i++) {
                    tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(tipSelf.tipWrapped[i]));
                }

                tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(4));
                tipSelf.tipText = "Супер огонь в течении 20 секунд!";
                tipSelf.tipWrapped = wrapText(tipSelf.tipText, 156);
                for (int i = 0; i < tipSelf.tipWrapped.length; i++) {
                    tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(tipSelf.tipWrapped[i]));
                }

                tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(5));
                tipSelf.tipText = "Танк на 20 секунд увеличует скорость!";
                tipSelf.tipWrapped = wrapText(tipSelf.tipText, 156);
                for (int i = 0; i < tipSelf.tipWrapped.length; i++) {
                    tipSelf.tipEntries.addElement(tipSelf.new HelpEntry(tipSelf.tipWrapped[i]));
                }

                tipSelf.tipItems = new HelpEntry[tipSelf.tipEntries.size()];
                tipSelf.tipEntries.copyInto(tipSelf.tipItems);
                tipSelf.tipEntries = null;
                // Hands the rest of the bar to paint, which grows it and clears loading when it
                // reaches 176.
                setBarProgress(109, true);
            }

            return;

            case 5:
                // Help opens on the first tab, the first label group and the top of the list.
                tabIndex = 0;
                tabScroll = 0;
                listScroll = 0;
                return;

            case 6:
                listScroll = 0;
                return;

            case 7:
                // Stops the repaint loop before quitting.
                exiting = true;
                GameMidlet.quitApp();
                return;

            case 8:
                keyState = 0;
                // Loads Game.levelIndex, which the level-select handler sets just before this
                // call.
                game.loadLevel();
                return;

            case 9:
                // The in-game menu opens on row 0 and stops music; resetInput drops any pending
                // press.
                menuCursor = 0;

                if (musicOn) {
                    stopMusic();
                }

                resetInput();
                return;

            case 10:
                // Reopens on the last chosen row if there is one. Otherwise it opens on the newest
                // unlocked level, or on row 0 once everything is done.
                if (slotChoice != 0) {
                    slotCursor = slotChoice;
                    return;
                }

                if (levelsDone[0]) {
                    slotCursor = 0;
                } else {
                    slotCursor = levelLimit[0];
                }
                return;

            case 11:
                return;

            case 12:
                // Restarts the ending text fade from black.
                fadeColor = 0;
                fadePhase = 0;
                return;

            default:
                break;
        }
    }

    public static void setLoadingProgress(int width) {
        barWidth = width;
    }

    private static void setBarProgress(int width, boolean grow) {
        barWidth = width;
        barGrowing = grow;
    }

    /**
     * Records the press for the polling helpers, then acts on it for the current state. Overlays
     * read keyCode and gameAction during paint instead, and states 13 and 14 have no case here.
     */
    protected final void keyPressed(int i) {
        if (i == -10) {
            return;
        }

        // Presses during loading are dropped entirely; keyState gets no bits either.
        if (loading) {
            return;
        }

        keyCode = Math.abs(i);

        try {
            // Maps game actions to keyState bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16. The
            // is*Held helpers test the same bits.
            switch (gameAction = getGameAction(i)) {
                case 1:
                    keyState |= 1;
                    break;
                case 2:
                    keyState |= 4;
                    break;
                case 5:
                    keyState |= 8;
                    break;
                case 6:
                    keyState |= 2;
                    break;
                case 8:
                    keyState |= 16;
                    break;
                case 3:
                case 4:
                case 7:
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        handled:

        switch (state) {
            case 0:
                return;

            case 1: {
                MainCanvas self = this;
                // In state 1, left soft turns music on and right soft turns it off; either one
                // starts loading.
                if (isLeftSoft()) {
                    musicOn = true;
                    self.startLoading((byte) 4, true);
                }

                if (isRightSoft()) {
                    musicOn = false;
                    self.startLoading((byte) 4, true);
                }
                return;
            }
            case 2: {
                MainCanvas self = this;
                // # skips the rest of the text fade.
                if (isKeyPound()) {
                    self.changeState((byte) 3);
                    animTick = 0;
                }
                return;
            }
            case 3: {
                MainCanvas self = this;
                // An open overlay handles its own keys in paint, so the menu ignores presses
                // meanwhile.
                if (settings.sitePromptVisible || self.introPending) {
                    break;
                }

                if (self.game.fadeDone) {
                    return;
                }

                // Row 1 is skipped while no save exists. From row 2, up lands on 1 and moves on to
                // 0; from row 0, down lands on 1 and moves on to 2. The cursor wraps between 0 and
                // the last row.
                switch (gameAction) {
                    case 1:
                        if (--menuCursor == 1 && !saveExists) {
                            menuCursor--;
                        }
                        if (menuCursor < 0) {
                            menuCursor = self.gameMenuItems.length - 1;
                        }
                        break;
                    // Left and right switch music on and off.
                    case 2:
                        if (!musicOn) {
                            setMusic(true);
                        }
                        break;
                    case 6:
                        if (++menuCursor == 1 && !saveExists) {
                            menuCursor++;
                        }
                        if (menuCursor > self.gameMenuItems.length - 1) {
                            menuCursor = 0;
                        }
                        break;
                    case 5:
                        if (musicOn) {
                            setMusic(false);
                        }
                        break;
                    case 3:
                    case 4:
                    default:
                        break;
                }

                if (isLeftSoft() || isFireDown()) {
                    switch (menuCursor) {
                        default:
                            break;
                        case 0:
                            // A new game asks for confirmation only when a save exists; confirming
                            // clears both stores.
                            if (saveExists)
                                self.startDialog(1);
                            else {
                                self.changeState((byte) 10);
                            }
                            break handled;
                        case 1: {
                            // Loads progress, and the Hero upgrades when that store exists, before
                            // opening level select.
                            loadGame();
                            if (attrExists) {
                                loadAttributes();
                            }
                            self.changeState((byte) 10);
                            break handled;
                        }
                        case 2: {
                            menuStack.push(new Integer(3));
                            self.changeState((byte) 5);
                            break handled;
                        }
                        case 6:
                            self.startDialog(0);
                            break;
                        case 3:
                            self.changeState((byte) 6);

                            break handled;
                        case 4:
                            // Clearing keyCode and gameAction stops paint from reading this same
                            // press as the prompt's confirm key.
                            MessageScreen.scrollOffset = 0;
                            self.settings.sitePromptVisible = true;
                            keyCode = 0;
                            gameAction = 0;
                            break handled;
                        case 5:
                            // Clears the press the same way for the site-choice screen, which
                            // starts on option 0 at the top of its text.
                            keyCode = 0;
                            gameAction = 0;
                            self.introPending = true;
                            listScroll = 0;
                            self.siteSelect = 0;
                            break handled;
                    }
                    return;
                }
            }
            return;
            case 4: {
                MainCanvas self = this;
                boolean keyPressed = keyCode != 0;
                if (keyPressed) {
                    self.changeState((byte) 2);
                    copyrightImage = null;
                    self.coverTimer = 0;
                    System.gc();
                }
                return;
            }
            case 5: {
                MainCanvas self = this;
                // Three tab labels show at once, and tabScroll keeps tabIndex among them. For
                // example, tabIndex 2 with scroll 0 moves right to 3 with scroll 1. Left from tab
                // 0 wraps to tab 5 with scroll 3.
                if (isLeft()) {
                    // listScroll resets on every tab change because the new list may be shorter
                    // than the old scroll position.
                    listScroll = 0;
                    self.tabIndex--;
                    if (self.tabIndex < self.tabScroll) {
                        self.tabScroll--;
                    }
                    if (self.tabIndex < 0) {
                        self.tabIndex = 5;
                        self.tabScroll = 3;
                    }
                } else if (isRight()) {
                    listScroll = 0;
                    self.tabIndex++;
                    if (self.tabIndex - self.tabScroll > 2) {
                        self.tabScroll = self.tabIndex - 2;
                    }
                    if (self.tabIndex > 5) {
                        self.tabIndex = 0;
                        self.tabScroll = 0;
                    }
                } else if (isUpHeld()) {
                    scrollUp();
                } else if (isDown()) {
                    scrollDown();
                }
                if (isRightSoft()) {
                    animTick = 0;
                    // Returns to whichever menu pushed its state before opening help.
                    self.changeState(((Integer) menuStack.pop()).byteValue());
                }
                return;
            }
            case 6: {
                MainCanvas self = this;
                if (isUp()) {
                    scrollUp();
                } else if (isDown()) {
                    scrollDown();
                }
                if (isRightSoft()) {
                    self.changeState((byte) 3);
                }
                return;
            }
            case 9: {
                MainCanvas self = this;
                // Here left and right change only the music flag; music starts when play resumes
                // through playMusicIfOn.
                switch (gameAction) {
                    case 1:
                        if (--menuCursor < 0) {
                            menuCursor = self.mainMenuItems.length - 1;
                        }
                        break;
                    case 2:
                        if (!musicOn) {
                            musicOn = true;
                        }
                        break;
                    case 6:
                        if (++menuCursor > self.mainMenuItems.length - 1) {
                            menuCursor = 0;
                        }
                        break;
                    case 5:
                        if (musicOn) {
                            musicOn = false;
                        }
                        break;
                    case 3:
                    case 4:
                    default:
                        break;
                }

                // Skips row 3 in the direction of travel while it is not purchased: down from 2
                // goes to 4, up from 4 goes to 2.
                if (gameAction == 6 && menuCursor == 3 && self.settings.purchased[1] != 2) {
                    menuCursor++;
                } else if (gameAction == 1 && menuCursor == 3 && self.settings.purchased[1] != 2) {
                    menuCursor--;
                }

                if (isLeftSoft() || isFireDown()) {
                    switch (menuCursor) {
                        default:
                            return;
                        case 0:
                            // Resumes by setting state directly rather than through changeState,
                            // so game.loadLevel does not run again and the level continues.
                            // keyState is cleared so keys held in the menu do not move the player.
                            keyState = 0;
                            state = 8;
                            playMusicIfOn();
                            resetInput();
                            keyState = 0;
                            return;
                        case 1: {
                            menuStack.push(new Integer(9));
                            self.changeState((byte) 5);
                            return;
                        }
                        case 2:
                            // Clearing the press means the next paint, which draws the shop, does
                            // not read it again.
                            keyCode = 0;
                            gameAction = 0;
                            self.changeState((byte) 13);
                            return;
                        case 3:
                            keyCode = 0;
                            gameAction = 0;
                            self.settings.selection = 0;
                            self.changeState((byte) 14);
                            return;
                        case 4:
                            self.startDialog(2);
                            break;
                    }
                    return;
                }

                // Right soft resumes play the same way as row 0.
                if (isRightSoft()) {
                    keyState = 0;
                    menuCursor = 0;
                    state = 8;
                    playMusicIfOn();
                    resetInput();
                }
            }
            return;
            case 10:
                // While a purchase step is active, keys here do nothing and the purchase screen
                // drawn by settings takes over.
                if (settings.purchaseStep == 0) {
                    MainCanvas self = this;
                    // Only rows 0..levelLimit[0] are reachable, wrapping at both ends; with
                    // levelLimit 3, up from row 0 goes to row 3.
                    if (isUp()) {
                        self.slotCursor--;
                        if (self.slotCursor < 0) {
                            self.slotCursor = levelLimit[0];
                        }
                    } else if (isDown()) {
                        self.slotCursor++;
                        if (self.slotCursor > levelLimit[0]) {
                            self.slotCursor = 0;
                        }
                    } else if (isFireDown() || isLeftSoft()) {
                        slotChoice = self.slotCursor;
                        // Row 1 needs settings.purchased[0] set. Otherwise the purchase flow for
                        // item 1 opens and the level does not start.
                        if (self.slotCursor != 1) {
                            // Chapter 0 times levelsPerStage plus the row; with a single chapter
                            // this is the row itself.
                            Game.levelIndex = 0 * levelsPerStage + self.slotCursor;
                            self.changeState((byte) 8);

                        } else {
                            try {
                                if (self.settings.purchased[0] != 0) {
                                    Game.levelIndex = 0 * levelsPerStage + self.slotCursor;
                                    self.changeState((byte) 8);
                                    return;
                                }

                                keyCode = 0;
                                gameAction = 0;
                                self.settings.purchaseStep = 1;
                                self.settings.purchaseItem = 1;
                                MessageScreen.scrollOffset = 0;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (isRightSoft()) {
                        // Backing out forgets the chosen row and returns to the game menu.
                        slotChoice = 0;
                        self.changeState((byte) 3);

                    }
                    return;
                }
                return;
            case 11: {
                MainCanvas self = this;
                if (isFireDown() || isLeftSoft()) {
                    // On confirm, kinds 0 and 3 exit, kind 1 wipes the saves and goes to level
                    // select, and kind 2 returns to the game menu. Cancel returns to the state
                    // that opened the dialog.
                    if (self.dialogKind == 0 || self.dialogKind == 3) {
                        self.changeState((byte) 7);
                    } else if (self.dialogKind == 1) {
                        self.slotCursor = 0;
                        clearSaves();
                        self.changeState((byte) 10);
                    } else {
                        menuCursor = 0;
                        self.changeState((byte) 3);
                    }
                } else if (isRightSoft()) {
                    self.changeState(self.dialogReturn);
                }
                return;
            }
            case 12: {
                MainCanvas self = this;
                // # skips the rest of the ending fade.
                if (isKeyPound()) {
                    self.changeState((byte) 10);
                }
            }
            break;

        }
    }

    /**
     * Each press OR-ed a bit into keyState, and AND-NOT takes the same bit out here. A fire release
     * also raises lastAction for isFireReleased.
     */
    protected final void keyReleased(int i) {
        if (keyState == 0) {
            return;
        }

        switch (getGameAction(i)) {
            case 1:
                keyState &= ~1;
                return;
            case 2:
                keyState &= ~4;
                return;
            case 5:
                keyState &= ~8;
                return;
            case 6:
                keyState &= ~2;
                return;
            case 8:
                keyState &= ~16;
                lastAction = 16;
            case 3:
            case 4:
            case 7:
            default:
                return;
        }
    }

    /**
     * Fades the text in from black to white and back again at 3 per channel per frame, about 85
     * frames each way, then opens level select.
     */
    private void drawDisclaimer(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(fadeColor);
        for (int i = 0; i < disclaimerLines.length; i++) {
            graphics.drawString(disclaimerLines[i], 5, disclaimerY + i * FONT.getHeight(), 0);
        }

        drawPanelTicker(graphics);
        if (fadePhase == 0) {
            fadeColor = brighten(fadeColor, 3);

            // brighten returns -1 once every channel reaches 255. The colour is then reset to a
            // plain white value for darken to start from.
            if (fadeColor == -1) {
                fadePhase = 1;
                fadeColor = 16777215;
                return;
            }
        } else {
            fadeColor = darken(fadeColor, 3);

            if (fadeColor == -1) {
                fadeColor = 0;
                changeState((byte) 10);
            }
        }
    }

    /**
     * Draws the site-choice screen and handles its keys in the same call. The first call builds
     * siteLines and reads the two URL app properties; a non-null siteUrls marks that as done.
     */
    private void drawSiteChoice(Graphics graphics) {
        if (siteUrls == null) {
            siteUrls = new String[2];
            siteLines = new String[2][];
            siteLines[0] = wrapText(siteTexts[0], 156);
            siteLines[1] = wrapText(siteTexts[1], 156);
            siteUrls[0] = GameMidlet.main.getAppProperty("Tj1Url");
            siteUrls[1] = GameMidlet.main.getAppProperty("Tj2Url");
        }

        if (sitePromptOpen) {
            graphics.setColor(2634829);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            MessageScreen.drawWrappedText(graphics, "Зайти на официальный сайт?", 9, 3);

            if (Settings.isConfirmKey()) {
                sitePromptOpen = false;

                // An option without a URL just closes the prompt.
                if (siteUrls[siteSelect] == null || siteUrls[siteSelect].equals("")) {
                    return;
                }
                try {
                    GameMidlet.main.platformRequest(siteUrls[siteSelect]);
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                // Quits after the platform request whether or not it threw.
                GameMidlet.quitApp();
            } else if (isRightSoft()) {
                sitePromptOpen = false;
            }
            drawLeftSoftKey(graphics);
            drawRightSoftKey(graphics);
        } else {
            fillBackground(graphics);

            for (int i = 0; i < 2; i++) {
                graphics.setColor(0);
                graphics.drawLine(0, (FONT.getHeight() + 4) * i, 176, (FONT.getHeight() + 4) * i);
                graphics.setColor(4809072);
                graphics.drawLine(0, 1 + (FONT.getHeight() + 4) * i, 176, 1 + (FONT.getHeight() + 4) * i);
            }

            // animTick runs 0..9. For the last five frames the arrows sit 3 px further out, which
            // makes them pulse.
            if (++animTick == 10) {
                animTick = 0;
            }

            graphics.setColor(65535);

            if (animTick < 5) {
                graphics.fillTriangle(10, 6, 10, 12, 7, 9);
                graphics.fillTriangle(165, 6, 165, 12, 168, 9);
            } else if (animTick >= 5 && animTick < 10) {
                graphics.fillTriangle(7, 6, 7, 12, 4, 9);
                graphics.fillTriangle(168, 6, 168, 12, 171, 9);
            }

            graphics.setColor(16777215);
            graphics.drawString(siteOptions[siteSelect], 88, 2, 17);
            resetClip(graphics);
            drawScrollList(graphics, siteLines[siteSelect], 6, 30, 156, 148);

            if (Settings.isConfirmKey()) {
                keyCode = 0;
                gameAction = 0;
                sitePromptOpen = true;
            } else if (Settings.isBackKey()) {
                keyCode = 0;
                gameAction = 0;
                introPending = false;
            } else if (isLeft() || isRight()) {
                listScroll = 0;
                // There are only two options, so either direction flips between them.
                siteSelect = 1 - siteSelect;
            } else if (isUpHeld()) {
                scrollUp();
            } else if (isDown()) {
                scrollDown();
            }

            graphics.setColor(16777215);
            graphics.drawString("Загрузка", 0, 206, 36);
            graphics.drawString("Назад", 176, 206, 40);
        }
    }

    public static void showMenu() {
        instance.changeState((byte) 9);
    }

    public static void showLevelSelect() {
        instance.changeState((byte) 10);
    }

    /**
     * True only when every chapter flag is set; with one chapter that is levelsDone[0].
     */
    public static boolean isGameCompleted() {
        for (int i = 0; i < levelsDone.length; i++) {
            if (!levelsDone[i]) {
                return false;
            }
        }

        return true;
    }

    public static void showEnding() {
        instance.changeState((byte) 12);
    }

    /**
     * While a purchase step is active, shows the purchase screen. Otherwise it draws one 18 px row
     * per level, with the level number, a status icon and the level name.
     */
    private void drawSlotMenu(Graphics graphics) {
        if (settings.purchaseStep != 0) {
            settings.drawPurchase(graphics);
        } else {
            fillBackground(graphics);
            graphics.setColor(16370825);
            // The highlight is at 2 + 18 * slotCursor, 3 px above the row content at 5 + 18 * row.
            graphics.fillRect(0, 2 + 18 * slotCursor, 176, 18);

            for (int i = 0; i < levelsPerStage; i++) {
                int cursor = slotCursor;
                int row = i;
                int rowY = 5 + i * 18;
                int rowX = 5;
                Graphics graphics1 = graphics;
                MainCanvas self = this;
                // drawBigNumber pads single digits with a leading zero glyph, so row 0 shows 01.
                drawBigNumber(graphics1, 5, rowY, row + 1, true);

                int status;

                // Status 0 means cleared (below the limit, or everything done), 1 means the limit
                // level itself and 2 means locked.
                if (levelsDone[0]) {
                    status = 0;
                } else if (row < levelLimit[0]) {
                    status = 0;
                } else if (row == levelLimit[0]) {
                    status = 1;
                } else {
                    status = 2;
                }

                int iconRow = status;
                int iconY = rowY;
                int iconX = 162;
                Graphics graphics2 = graphics1;
                MainCanvas self1 = self;
                graphics2.setClip(iconX, iconY, 11, 11);
                // Shifts the icon strip up by status * 11 so the clip shows icon row status.
                graphics2.drawImage(self1.missionSign, iconX, iconY - iconRow * 11, 0);
                resetClip(graphics2);

                // Centres the text against the 11 px digits; with a 13 px font the text moves up
                // by 1.
                int textY = rowY - (FONT.getHeight() - 11) / 2;

                if (row == cursor) {
                    graphics1.setColor(0);
                    graphics1.drawString(self.slotNames[row], 88, textY, 17);
                } else if (status == 2) {
                    graphics1.setColor(16777214);
                    graphics1.drawString(self.questionText, 30, textY, 0);
                } else {
                    graphics1.setColor(16777214);
                    graphics1.drawString(self.slotNames[row], 88, textY, 17);
                }
            }

            drawLeftSoftKey(graphics);
            drawRightSoftKey(graphics);
        }
    }

    /**
     * Stores the current state for cancel, picks the first line by kind, then switches to state
     * 11.
     */
    private void startDialog(int kind) {
        dialogKind = (byte) kind;
        dialogReturn = state;
        switch (dialogKind) {
            case 0:
                dialogLine1 = exitText;

                break;
            case 1:
                dialogLine1 = newGameText;

                break;
            case 2:
                dialogLine1 = giveUpText;

                break;

            case 3:
                dialogLine1 = exitText;

                break;
            default:
                break;
        }
        changeState((byte) 11);
    }

    /**
     * Draws a line on every second row from y 0 to y 208 (105 lines) over what is already there;
     * the four area parameters are not read.
     */
    public static void drawStripedBackground(Graphics graphics, int unusedX, int unusedY, int unusedW, int unusedH) {
        graphics.setColor(8750469);
        for (int i4 = 0; i4 <= 104; i4++) {
            graphics.drawLine(0, 0 + (i4 << 1), 351, 0 + (i4 << 1));
        }
    }

    /**
     * Draws the help screen: a header with three of the six tab labels and blinking arrows, then
     * the selected tab's content. Tabs 0-2 and 5 are wrapped text lists; tabs 3 and 4 show icon
     * rows 15 px apart with their own scroll bar.
     */
    private void drawTabScreen(Graphics graphics) {
        fillBackground(graphics);

        if (++animTick == 10) {
            animTick = 0;
        }

        graphics.setColor(65535);

        if (animTick < 5) {
            graphics.fillTriangle(10, 6, 10, 12, 7, 9);
            graphics.fillTriangle(165, 6, 165, 12, 168, 9);
        } else if (animTick >= 5 && animTick < 10) {
            graphics.fillTriangle(7, 6, 7, 12, 4, 9);
            graphics.fillTriangle(168, 6, 168, 12, 171, 9);
        }

        int labelW = labelWidth(2);
        // Splits the width left over after three labels into four equal gaps; tabX is the first
        // gap.
        int tabGap, tabX = tabGap = (176 - labelW * 3) / 4;
        for (int row = 0; row < 2; row++) {
            graphics.setColor(0);
            graphics.drawLine(0, 0 + (FONT.getHeight() + 4) * row, 176, 0 + (FONT.getHeight() + 4) * row);
            graphics.setColor(4809072);
            graphics.drawLine(0, 1 + (FONT.getHeight() + 4) * row, 176, 1 + (FONT.getHeight() + 4) * row);
        }

        graphics.setColor(16370825);
        // Places the highlight under the selected label's slot among the three shown.
        graphics.fillRect(tabX + (tabIndex - tabScroll) * (labelW + tabGap) - 2, 2, labelW + 4, FONT.getHeight());
        for (int col = 0; col < 3; col++) {
            if (col + tabScroll == tabIndex) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777214);
            }
            graphics.drawString(tabNames[col + tabScroll], tabX + col * (labelW + tabGap), 2, 0);
        }

        resetClip(graphics);

        if (tabIndex == 0) {
            drawScrollList(graphics, storyLines, 6, 30, 156, 163);
        } else if (tabIndex == 1) {
            drawScrollList(graphics, helpLines, 6, 30, 156, 163);
        } else if (tabIndex == 2) {
            drawScrollList(graphics, interfaceMenuLines, 6, 30, 156, 163);
        } else if (tabIndex == 3) {
            TextEntry[] entries = introItems;
            TextEntry[] entryList = entries;
            Graphics graphics1 = graphics;
            // Shows at most 10 rows; maxScroll lets the rest scroll into view.
            int shown = 10 > entryList.length ? entryList.length : 10;
            maxScroll = entryList.length > 10 ? entryList.length - 10 : 0;

            for (int k = 0; k < shown; k++) {
                TextEntry entry = entryList[k + listScroll];
                int rowY = 30 + k * 15;
                int rowX = 6;
                Graphics graphics2 = graphics1;
                TextEntry entryCopy = entry;
                if (entry.icon != -1) {
                    SignDrawer.drawSign(graphics2, rowX, rowY, entryCopy.icon);
                    SignDrawer.drawLabel(graphics2, rowX + 17, rowY, entryCopy.icon, 16777215);
                } else {
                    graphics2.setColor(16777215);
                    graphics2.drawString(entryCopy.text, rowX + 2, rowY, 0);
                }
            }
            {
                // Each scroll position gets slotH px of bar. For example, 13 rows give maxScroll
                // 3, slotH 163 / 4 = 40 and barH 160, with the thumb at y 30, 70, 110 or 150.
                int slotH = 163 / (maxScroll + 1);
                int barH = slotH * (maxScroll + 1);
                int thumbY = 30 + listScroll * slotH;

                if (maxScroll != 0) {
                    graphics1.drawImage(sjImage, 166, 24, 0);
                    drawImageDirect(graphics1, sjImage, 166, barH + 30 + 1, 16384);
                    graphics1.setColor(9803157);
                    graphics1.fillRect(167, 30, 4, barH - 1);
                    graphics1.setColor(4815243);
                    graphics1.fillRect(167, thumbY, 4, slotH - 1);
                    graphics1.setColor(0);
                    graphics1.drawRect(167, 30, 4, barH - 1);
                }
            }
        } else if (tabIndex == 4) {
            // Same layout as tab 3, but drawn with ProgressBadge.
            HelpEntry[] items = tipItems;
            HelpEntry[] entryList = items;
            Graphics graphics1 = graphics;
            int shown = 10 > entryList.length ? entryList.length : 10;
            maxScroll = entryList.length > 10 ? entryList.length - 10 : 0;

            for (int k = 0; k < shown; k++) {
                HelpEntry entry = entryList[k + listScroll];
                int rowY = 30 + k * 15;
                int rowX = 6;
                Graphics graphics2 = graphics1;
                HelpEntry entryCopy = entry;
                if (entry.icon != -1) {
                    ProgressBadge.drawSprite(graphics2, rowX, rowY, entryCopy.icon);
                    ProgressBadge.drawLabel(graphics2, rowX + 17, rowY, entryCopy.icon, 16777215);
                } else {
                    graphics2.setColor(16777215);
                    graphics2.drawString(entryCopy.text, rowX + 2, rowY, 0);
                }
            }
            {
                int slotH = 163 / (maxScroll + 1);
                int barH = slotH * (maxScroll + 1);
                int thumbY = 30 + listScroll * slotH;

                if (maxScroll != 0) {
                    graphics1.drawImage(sjImage, 166, 24, 0);
                    drawImageDirect(graphics1, sjImage, 166, barH + 30 + 1, 16384);
                    graphics1.setColor(9803157);
                    graphics1.fillRect(167, 30, 4, barH - 1);
                    graphics1.setColor(4815243);
                    graphics1.fillRect(167, thumbY, 4, slotH - 1);
                    graphics1.setColor(0);
                    graphics1.drawRect(167, 30, 4, barH - 1);
                }
            }
        } else if (tabIndex == 5) {
            drawScrollList(graphics, serviceLines, 6, 30, 156, 163);
        }

        drawRightSoftKey(graphics);
    }

    /**
     * Same fade as drawDisclaimer, but it ends in the game menu with animTick reset, and the
     * ticker is not drawn on that final frame.
     */
    private void drawCopyright(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(copyrightColor);

        for (int i = 0; i < copyrightLines.length; i++) {
            graphics.drawString(copyrightLines[i], 5, copyrightY + i * FONT.getHeight(), 0);
        }

        if (copyrightPhase == 0) {
            copyrightColor = brighten(copyrightColor, 3);

            if (copyrightColor == -1) {
                copyrightPhase = 1;
                copyrightColor = 16777215;
            }
        } else {
            copyrightColor = darken(copyrightColor, 3);

            if (copyrightColor == -1) {
                copyrightColor = 0;
                changeState((byte) 3);
                animTick = 0;
                return;
            }
        }
        drawPanelTicker(graphics);
    }

    /**
     * keyCode holds the absolute value, so a raw code of 6 or -6 both match.
     */
    public static boolean isLeftSoft() {
        if (keyCode == 6) {
            return true;
        }
        return false;
    }

    public static boolean isRightSoft() {
        if (keyCode == 7) {
            return true;
        }
        return false;
    }

    /**
     * 49 and 35 are the MIDP key codes for 1 and #.
     */
    public static boolean isKey1() {
        if (keyCode == 49) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPound() {
        if (keyCode == 35) {
            return true;
        }
        return false;
    }

    /**
     * Press tests read gameAction and last one frame; the Held variants read keyState bits that
     * stay set until release.
     */
    public static boolean isUp() {
        if (gameAction == 1) {
            return true;
        }
        return false;
    }

    public static boolean isDown() {
        if (gameAction == 6) {
            return true;
        }
        return false;
    }

    private static boolean isLeft() {
        if (gameAction == 2) {
            return true;
        }
        return false;
    }

    private static boolean isRight() {
        if (gameAction == 5) {
            return true;
        }
        return false;
    }

    public static boolean isFireDown() {
        if (gameAction == 8) {
            return true;
        }
        return false;
    }

    public static boolean isUpHeld() {
        if ((keyState & 1) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isDownHeld() {
        if ((keyState & 2) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isLeftHeld() {
        if ((keyState & 4) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isRightHeld() {
        if ((keyState & 8) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isFireHeld() {
        if ((keyState & 16) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isFireReleased() {
        if (lastAction == 16) {
            return true;
        }
        return false;
    }

    public static void resetInput() {
        lastAction = 0;
        gameAction = 0;
        keyCode = 0;
    }

    /**
     * Repaints every 80 ms, about 12 frames a second, until exiting is set; all animation counters
     * advance once per frame.
     */
    public final void run() {
        while (!exiting) {
            try {
                repaint();
            } catch (Exception ex) {
                ex.toString();
            }
            try {
                Thread.sleep(80L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws panelImage with poundImage bouncing beside it. The bounce moves one entry through
     * Game.swingOffsets per frame and wraps at the end.
     */
    static void drawPanelTicker(Graphics graphics) {
        resetClip(graphics);
        graphics.drawImage(panelImage, 156, 206, 36);
        graphics.drawImage(poundImage, 164 + Game.swingOffsets[tickerIndex], 205, 36);
        if (++tickerIndex == Game.swingOffsets.length) {
            tickerIndex = 0;
        }
    }

    // No player is ever created, so music playback does nothing.
    private static void startMusic() {
        Controllable controllable = null;
        if (null != null) {
            try {
                ((Player) controllable).setLoopCount(-1);
                ((Player) controllable).start();
                volume = (VolumeControl) controllable.getControl("VolumeControl");
                volume.setLevel(50);
            } catch (Exception ex) {
            }
        }
    }

    private static void stopMusic() {
        Player player = null;
        if (null != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
        }
    }

    private static void setMusic(boolean on) {
        if (on) {
            musicOn = true;
            startMusic();
        } else {
            musicOn = false;
            stopMusic();
        }
    }

    public final void hideNotify() {
        if (musicOn) {
            stopMusic();
        }
        if (state == 8 && Game.menuState == -1 && Game.isPlaying()) {
            Game.advanceMenu();
        }
    }

    /**
     * Music restarts unless the in-game menu is showing. Held bits and pending input are cleared
     * so no key counts as held after returning.
     */
    public final void showNotify() {
        if (state != 9 && musicOn) {
            startMusic();
        }
        keyState = 0;
        resetInput();
    }

    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        resetClip(graphics);
        graphics.fillRect(0, 0, 176, 208);
    }

    public static final void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Returns null if createImage throws IOException.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Touching edges count as overlap: boxes at x 0 width 10 and at x 10 pass, because 0 + 10 >=
     * 10.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1) {
            return true;
        }
        return false;
    }

    /**
     * Adds 3 to each channel, capped at 255, and returns -1 once the result is full white so the
     * caller knows the fade-in is over. The amount parameter is not read.
     */
    private static int brighten(int color, int amount) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        int result;
        red += 3;
        green += 3;
        blue += 3;
        if (red > 255) {
            red = 255;
        }
        if (green > 255) {
            green = 255;
        }
        if (blue > 255) {
            blue = 255;
        }
        // Opaque alpha is ORed in, so full white is 0xFFFFFFFF, which is -1 as an int.
        if ((result = -16777216 | red << 16 | green << 8 | blue) == -1) {
            return -1;
        }
        return result;
    }

    /**
     * Mirror of brighten: subtracts 3 per channel, floored at 0, and returns -1 once the colour is
     * black.
     */
    private static int darken(int color, int amount) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        int result;
        red -= 3;
        green -= 3;
        blue -= 3;
        if (red < 0) {
            red = 0;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue < 0) {
            blue = 0;
        }
        if ((result = -16777216 | red << 16 | green << 8 | blue) == -16777216) {
            return -1;
        }
        return result;
    }

    /**
     * Width of a fixed sample word times scale; menus and tabs size their bars with it.
     */
    public static final int labelWidth(int scale) {
        return FONT.stringWidth("Страна") * scale;
    }

    public static final int getFontHeight() {
        return FONT.getHeight();
    }

    /**
     * Draws the absolute value from the small strip, each digit through a one-glyph clip, either
     * starting at x or ending at x. Returns the width drawn; 42 right-aligned at 100 occupies
     * 90..99.
     */
    static int drawSmallNumber(Graphics graphics, int x, int y, int value, boolean leftAlign) {
        smallDigitValues = digitsOf(Math.abs(value));
        smallNumWidth = smallDigitValues.length * smallDigitWidth;
        if (leftAlign) {
            for (int i = 0; i < smallDigitValues.length; i++) {
                graphics.setClip(x + i * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
                // Shifts the strip left by digit * width so only that glyph falls inside the clip.
                graphics.drawImage(smallDigits, x + i * smallDigitWidth - smallDigitValues[i] * smallDigitWidth, y, 0);
            }
        } else {
            int startX = x - smallNumWidth;
            for (int j = 0; j < smallDigitValues.length; j++) {
                graphics.setClip(startX + j * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
                graphics.drawImage(smallDigits, startX + j * smallDigitWidth - smallDigitValues[j] * smallDigitWidth, y, 0);
            }
        }
        resetClip(graphics);
        return smallDigitWidth * smallDigitValues.length;
    }

    /**
     * Draws the digits plus one trailing glyph 11, ending at x. For example, 45 at x 100 puts the
     * digits at 85 and 90 and glyph 11 at 95.
     */
    public static void drawPercent(Graphics graphics, int x, int y, int value) {
        smallDigitValues = digitsOf(Math.abs(value));
        int startX = x - (smallDigitValues.length + 1) * smallDigitWidth;

        for (int i = 0; i < smallDigitValues.length; i++) {
            graphics.setClip(startX + i * smallDigitWidth, y, smallDigitWidth, smallDigitHeight);
            graphics.drawImage(smallDigits, startX + i * smallDigitWidth - smallDigitValues[i] * smallDigitWidth, y, 0);
        }

        int endX = startX + smallDigitWidth * smallDigitValues.length;
        graphics.setClip(endX, y, smallDigitWidth, smallDigitHeight);
        graphics.drawImage(smallDigits, endX - smallDigitWidth * 11, y, 0);
        resetClip(graphics);
    }

    /**
     * Draws glyph 10 at x, value right-aligned to end at x, and other starting one glyph after x.
     * For example, 3 and 12 at x 50 put the 3 at 45, glyph 10 at 50 and 12 at 55..64.
     */
    public static void drawFraction(Graphics graphics, int x, int y, int value, int other) {
        int curY = y;
        int curX = x;
        Graphics graphics1 = graphics;
        graphics.setClip(curX, curY, smallDigitWidth, smallDigitHeight);
        graphics1.drawImage(smallDigits, curX - smallDigitWidth * 10, curY, 0);
        resetClip(graphics1);
        drawSmallNumber(graphics, x, y, value, false);
        drawSmallNumber(graphics, x + smallDigitWidth, y, other, true);
    }

    // Draws a number right-aligned at x, padded with leading zero glyphs to six digits.
    public static void drawScore(Graphics graphics, int x, int y, int value) {
        bigDigitValues = digitsOf(Math.abs(value));
        bigNumWidth = bigDigitValues.length * bigDigitWidth;
        // For example, 420 at x 100 gives bigPadX 64, padding glyphs at 64, 70 and 76, and digits
        // at 82, 88 and 94. Values over six digits give a negative pad count, so no padding is
        // drawn.
        bigPadX = x - 6 * bigDigitWidth;
        int startX = x - bigNumWidth;

        // Leading zero glyphs for the unused positions
        digitTotal = 6 - bigDigitValues.length;
        for (int i = 0; i < digitTotal; i++) {
            graphics.setClip(bigPadX + i * bigDigitWidth, y, bigDigitWidth, bigDigitHeight);
            graphics.drawImage(bigDigits, bigPadX + i * bigDigitWidth, y, 0);
        }

        // Draw the actual digits
        for (int i = 0; i < bigDigitValues.length; i++) {
            graphics.setClip(startX + i * bigDigitWidth, y, bigDigitWidth, bigDigitHeight);
            graphics.drawImage(bigDigits, startX + i * bigDigitWidth - bigDigitValues[i] * bigDigitWidth, y, 0);
        }
        resetClip(graphics);
    }

    /**
     * Centres the digits on column 132 at row y.
     */
    public static void drawNumber(Graphics graphics, int x, int y, int value) {
        bigDigitValues = digitsOf(Math.abs(value));
        bigNumWidth = bigDigitValues.length * bigDigitWidth;
        int startX = 132 - bigNumWidth / 2;
        for (int i = 0; i < bigDigitValues.length; i++) {
            graphics.setClip(startX + i * bigDigitWidth, y, bigDigitWidth, bigDigitHeight);
            graphics.drawImage(bigDigits, startX + i * bigDigitWidth - bigDigitValues[i] * bigDigitWidth, y, 0);
        }
        resetClip(graphics);
    }

    /**
     * Works like drawSmallNumber on the big strip, but a single digit gets a leading glyph 0, so 7
     * shows as 07. The return value counts only real digits, so a padded digit reports one cell.
     */
    public static int drawBigNumber(Graphics graphics, int x, int y, int value, boolean leftAlign) {
        bigDigitValues = digitsOf(Math.abs(value));
        bigNumWidth = bigDigitValues.length * bigDigitWidth;

        if (leftAlign) {
            if (bigDigitValues.length == 1) {
                graphics.setClip(x, y, bigDigitWidth, bigDigitHeight);
                graphics.drawImage(bigDigits, x, y, 0);
                graphics.setClip(x + bigDigitWidth, y, bigDigitWidth, bigDigitHeight);
                graphics.drawImage(bigDigits, x + bigDigitWidth - bigDigitValues[0] * bigDigitWidth, y, 0);

            } else {
                for (int i = 0; i < bigDigitValues.length; i++) {
                    graphics.setClip(x + i * bigDigitWidth, y, bigDigitWidth, bigDigitHeight);
                    graphics.drawImage(bigDigits, x + i * bigDigitWidth - bigDigitValues[i] * bigDigitWidth, y, 0);
                }
            }
        } else {
            int startX = x - bigNumWidth;
            if (bigDigitValues.length == 1) {
                // The padded pair still ends at x, because the zero goes one cell before startX.
                int digitX = startX - bigDigitWidth;
                graphics.setClip(digitX, y, bigDigitWidth, bigDigitHeight);
                graphics.drawImage(bigDigits, digitX, y, 0);
                graphics.setClip(digitX + bigDigitWidth, y, bigDigitWidth, bigDigitHeight);
                graphics.drawImage(bigDigits, digitX + bigDigitWidth - bigDigitValues[0] * bigDigitWidth, y, 0);

            } else {
                for (int i = 0; i < bigDigitValues.length; i++) {
                    graphics.setClip(startX + i * bigDigitWidth, y, bigDigitWidth, bigDigitHeight);
                    graphics.drawImage(bigDigits, startX + i * bigDigitWidth - bigDigitValues[i] * bigDigitWidth, y, 0);
                }
            }
        }
        resetClip(graphics);
        return bigDigitWidth * bigDigitValues.length;
    }

    /**
     * Same layout as drawFraction, using the big strip.
     */
    public static void drawTime(Graphics graphics, int x, int y, int value, int other) {
        int curY = y;
        int curX = x;
        Graphics graphics1 = graphics;
        graphics.setClip(curX, curY, bigDigitWidth, bigDigitHeight);
        graphics1.drawImage(bigDigits, curX - bigDigitWidth * 10, curY, 0);
        resetClip(graphics1);
        drawBigNumber(graphics, x, y, value, false);
        drawBigNumber(graphics, x + bigDigitWidth, y, other, true);
    }

    // Extracts individual digits from a number into an array
    private static int[] digitsOf(int value) {
        if (value < 10) {
            return new int[]{value};
        } else {
            int remaining = value;
            digitCount = 1;
            divisor = remaining;

            // Counts digits by dividing until one is left: 305 becomes 30, then 3, giving a count
            // of 3.
            while (divisor / 10 > 0) {
                divisor /= 10;
                digitCount++;
            }

            digitBuffer = new int[digitTotal = digitCount];
            for (int i = 0; i < digitBuffer.length; i++) {
                int[] buffer = digitBuffer;
                int index = i;
                // Digit i is value / 10^exp % 10, with exp counting down, so 305 yields 3, 0, 5.
                int exp = digitBuffer.length - 1 - i;
                digitCount = 1;

                for (int j = 0; j < exp; j++) {
                    digitCount *= 10;
                }

                buffer[index] = value / digitCount % 10;
            }
            return digitBuffer;
        }
    }

    // Returns a random integer from 0 to high.
    public static int randomInt(int low, int high) {
        if (random == null) {
            random = new Random();
        }
        // nextInt % (high + 1) lies in -high..high, so abs gives 0..high; low is not read.
        return 0 + Math.abs(random.nextInt() % (high + 1));
    }

    // Returns true in roughly half of the calls.
    public static final boolean chance(int unused) {
        // 51 of the 101 possible values pass.
        if (randomInt(0, 100) <= 50) {
            return true;
        }
        return false;
    }

    /**
     * Greedily fills lines up to 156 px; maxWidth is not read. A newline or space at the break is
     * consumed, and any other character starts the next line, so a word that does not fit is split
     * mid-word. Empty text gives an empty array; "ab\ncd" gives "ab" and "cd".
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int length = text.length();
        // The initial capacity estimates the line count from the total width; the Vector grows by
        // 4.
        Vector vector = new Vector(FONT.stringWidth(text) / 156, 4);


        while (pos < length) {

            do {
                if (pos >= length) {
                    break;

                }

                char charAt = text.charAt(pos);
                if (charAt == '\n') {
                    break;

                }

                int charWidth = FONT.charWidth(charAt);
                if (lineWidth + charWidth > 156) {
                    break;
                }

                lineWidth += charWidth;

                pos++;

            } while (true);

            int breakFlag = 0;

            if (pos < length) {
                switch (text.charAt(pos)) {
                    case '\n':
                    case ' ':
                        breakFlag = 0;
                        break;

                    default:
                        breakFlag = 1;
                        break;
                }
            }

            // An empty string is stored when the break falls right at lineStart, as with
            // consecutive newlines.
            vector.addElement(pos > lineStart ? text.substring(lineStart, pos) : "");

            // Skips the break character; for a mid-word break the step is undone below so that
            // character starts the next line.
            lineStart = ++pos;

            if (breakFlag != 0) {
                lineStart--;
                pos--;

            }

            lineWidth = 0;
        }

        String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            lines[i] = vector.elementAt(i).toString();
        }

        return lines;
    }

    /**
     * Draws the lines at fixed x 6 and y 30, one font height apart, showing as many as areaH
     * holds. It also sets maxScroll for scrollUp and scrollDown. The x, y and width parameters are
     * not read.
     */
    private static void drawScrollList(Graphics graphics, String[] lines, int unusedX, int unusedY, int unusedW, int areaH) {
        int visible = areaH / FONT.getHeight();
        int shown = visible > lines.length ? lines.length : visible;
        maxScroll = lines.length > visible ? lines.length - visible : 0;

        graphics.setColor(16777215);
        for (int i = 0; i < shown; i++) {
            graphics.drawString(lines[i + listScroll], 6, 30 + i * FONT.getHeight(), 0);
        }
        {
            // Splits areaH into maxScroll + 1 slots, with the thumb in slot listScroll, as in
            // drawTabScreen.
            int slotH = areaH / (maxScroll + 1);
            int barH = slotH * (maxScroll + 1);

            int thumbY = 30 + listScroll * slotH;
            if (maxScroll == 0) {
                return;
            }

            graphics.drawImage(sjImage, 166, 24, 0);
            drawImageDirect(graphics, sjImage, 166, barH + 30 + 1, 16384);
            graphics.setColor(9803157);
            graphics.fillRect(167, 30, 4, barH - 1);
            graphics.setColor(4815243);
            graphics.fillRect(167, thumbY, 4, slotH - 1);
            graphics.setColor(0);
            graphics.drawRect(167, 30, 4, barH - 1);
        }
    }

    /**
     * Works like drawScrollList with a fixed 178 px area from y 15 and the bar at x 165. Lines
     * with overall index below 2 are centred on x 88; the rest are left-aligned at x 5.
     */
    private static void drawLogList(Graphics graphics, String[] lines, int unusedX, int unusedY, int unusedW, int unusedH) {
        int visible = 178 / FONT.getHeight();
        int shown = visible > lines.length ? lines.length : visible;
        maxScroll = lines.length > visible ? lines.length - visible : 0;

        graphics.setColor(16777215);
        for (int i = 0; i < shown; i++) {
            int index;
            if ((index = i + listScroll) < 2) {
                graphics.drawString(lines[index], 88, 15 + i * FONT.getHeight(), 17);
            } else {
                graphics.drawString(lines[index], 5, 15 + i * FONT.getHeight(), 0);
            }
        }
        {
            int slotH = 178 / (maxScroll + 1);
            int barH = slotH * (maxScroll + 1);

            int thumbY = 15 + listScroll * slotH;
            if (maxScroll == 0) {
                return;
            }

            graphics.drawImage(sjImage, 165, 9, 0);
            drawImageDirect(graphics, sjImage, 165, barH + 15 + 1, 16384);
            graphics.setColor(9803157);
            graphics.fillRect(166, 15, 4, barH - 1);
            graphics.setColor(4815243);
            graphics.fillRect(166, thumbY, 4, slotH - 1);
            graphics.setColor(0);
            graphics.drawRect(166, 15, 4, barH - 1);
        }
    }

    private static void scrollDown() {
        if (listScroll < maxScroll) {
            listScroll++;
        }
    }

    private static void scrollUp() {
        if (listScroll > 0) {
            listScroll--;
        }
    }

    public static int getUnlockedLevel() {
        return levelLimit[0];
    }

    /**
     * Sets the highest level that can be started; only saveProgress writes it to storage.
     */
    public static void unlockLevel(int level) {
        levelLimit[0] = level;
    }

    /**
     * Marks chapter 0 done, so level select shows every row as cleared and isGameCompleted returns
     * true.
     */
    public static void setStageCleared(boolean done) {
        levelsDone[0] = true;
    }

    /**
     * Opening without create throws when the store is missing; that case returns false.
     */
    private static boolean saveExistsCheck() {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(saveStoreName, false)).closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static boolean attrExistsCheck() {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(attrStoreName, false)).closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the progress store, and the upgrade store if present, then resets progress and score
     * in memory. If a delete throws, the later resets are skipped.
     */
    private static void clearSaves() {
        try {
            RecordStore.deleteRecordStore(saveStoreName);
            if (attrExists) {
                RecordStore.deleteRecordStore(attrStoreName);
                Hero.resetUpgrades();
                attrExists = false;
            }
            saveExists = false;
            // Fresh one-chapter arrays keep the layout that saveProgress and loadGame rely on.
            levelLimit = new int[]{0};
            levelsDone = new boolean[]{false};
            Game.totalScore = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one record: each levelLimit int, then each levelsDone boolean, then Game.totalScore,
     * which is 9 bytes for one chapter. loadGame reads in the same order, so both must change
     * together.
     */
    public static boolean saveProgress() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            RecordStore store;
            store = RecordStore.openRecordStore(saveStoreName, true);
            for (int i = 0; i < levelLimit.length; i++) {
                stream1.writeInt(levelLimit[i]);
            }
            for (int i = 0; i < levelsDone.length; i++) {
                stream1.writeBoolean(levelsDone[i]);
            }
            stream1.writeInt(Game.totalScore);
            if (!saveExists) {
                saveExists = true;
            }
            byte[] bytes = stream.toByteArray();
            // Record IDs start at 1, so the record added by the first save is the one later saves
            // overwrite with setRecord(1, ...).
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads record 1 in saveProgress order into the existing arrays. On any failure it returns
     * false, possibly after some fields have already been overwritten.
     */
    private static boolean loadGame() {
        try {
            RecordStore store;
            store = RecordStore.openRecordStore(saveStoreName, false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream1 = new DataInputStream(stream);
            for (int i = 0; i < levelLimit.length; i++) {
                levelLimit[i] = stream1.readInt();
            }
            for (int i = 0; i < levelsDone.length; i++) {
                levelsDone[i] = stream1.readBoolean();
            }
            Game.totalScore = stream1.readInt();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads one int per Hero.upgradeLevels entry from record 1 of the attribute store.
     */
    private static boolean loadAttributes() {
        try {
            RecordStore store;
            store = RecordStore.openRecordStore(attrStoreName, false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream1 = new DataInputStream(stream);
            for (int i = 0; i < Hero.upgradeLevels.length; i++) {
                Hero.upgradeLevels[i] = stream1.readInt();
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * One row of help tab 3: either a heading with an icon index and null text, or a text line
     * with icon -1. drawTabScreen chooses between them by testing icon != -1.
     */
    final class TextEntry {

        int icon = -1;
        String text;

        TextEntry(int icon) {
            this.icon = icon;
        }

        TextEntry(String text) {
            this.text = text;
        }
    }

    /**
     * Same shape as TextEntry, for help tab 4, drawn with ProgressBadge.
     */
    final class HelpEntry {
        int icon = -1;
        String text;

        HelpEntry(int icon) {
            this.icon = icon;
        }

        HelpEntry(String text) {
            this.text = text;
        }
    }
}

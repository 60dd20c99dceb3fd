/*
 * Runs one level of a tank game laid out for a 176 × 208 screen. It loads the level data and
 * images, fills a pool of enemy units and draws each frame: map, player, units, pick-up badges,
 * coin pop-ups and the HUD. The shared static screenState switches between the title band,
 * tutorial dialog, play, failure and completion screens. loadImages has to run before the first
 * paint and loadLevel before each level; after that paintScreen runs every frame and onTick
 * updates the player while play is on. Most cross-frame state (player, activeUnits, actionType,
 * menuState, levelIndex, totalScore) is static, so it can be reached without the instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one game object is meant to exist: the constructor stores itself in instance, and most
 * shared state is static.
 */
public final class Game {
  private Level level;
  static Hero player;
  static Game instance;
  /**
   * The single badge pick-up that exists at a time, either riding on a unit or lying on the map.
   * maybeDropBadge rolls only while this is null, so a second badge cannot appear until it is
   * collected or finishes.
   */
  private ProgressBadge pendingAction;
  /**
   * Holds -1 when no pick-up effect runs, otherwise the frameRow of the collected badge. Types 0
   * and 4 act at once and go back to -1 on the same frame; the other types run a countdown in
   * bonusTicks and are undone when it reaches zero.
   */
  static byte actionType;
  private Image gameUiImage;
  private Image powerIcon;
  private Image bloodIcon;
  private Image bulletIcon;
  private Image blood2Icon;
  private Image bombIcon;
  /**
   * Static because the HUD coin counter and every ScorePopup draw the same image.
   */
  static Image moneyIcon;
  private Image timeIcon;
  private Image bloodSign;
  private Image powerSign;
  private Image bloodBar;
  private Image leftSoftPanel;
  private Image leftSoftSelect;
  private Image fivePanel;
  private Image fiveSelect;
  private Image softKeyButton;
  /**
   * This field and fiveSoftBackground point at images owned by MainCanvas rather than loading
   * their own copy.
   */
  private static Image cornerBackground;
  private static Image fiveSoftBackground;
  /**
   * The whole enemy pool of the current level, unitCounts[levelIndex] long. spawnedCount indexes
   * the next unit to be taken out.
   */
  private static EnemySprite[] units;
  /**
   * ScorePopup entries still rising or just finished; paintScreen removes finished ones in a
   * second pass.
   */
  private static Vector popups = new Vector();
  /**
   * Units that have joined play. Each frame they are drawn, checked for badge release and removed
   * once isRemovable reports true.
   */
  static Vector activeUnits = new Vector();
  private static Vector pendingUnits = new Vector();
  /**
   * Per-level badge ceiling, indexed by levelIndex, so levelIndex must stay below the 50 entries.
   */
  private static int[] badgeLimits = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
      5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
  /**
   * Pool size of each level, indexed by levelIndex, with 50 entries. For example level 0 gets 8
   * units and level 2 gets 16. The entries at indices 9, 19, 29, 39 and 49 are 0.
   */
  private static int[] unitCounts = new int[]{8, 12, 16, 8, 12, 16, 20, 20, 20, 0, 20, 14, 12, 14, 16, 18, 20, 20,
      20, 0, 20, 20, 14, 12, 14, 16, 18, 20, 20, 0, 20, 20, 20, 14, 12, 14, 16, 18, 20, 0, 20, 20, 20, 20,
      14, 12, 14, 16, 18, 0};
  /**
   * Counts pool units already taken out, including one still waiting in currentUnit. Completion
   * needs it to equal the level's pool size.
   */
  private int spawnedCount;
  private int badgeCount;
  static int levelIndex = 0;
  static int totalScore = 0;
  /**
   * A unit taken from the pool that is held back until it no longer overlaps another unit; while
   * it is non-null no further unit is taken.
   */
  private EnemySprite currentUnit;
  // 0 level title, 1 playing, 2 mission failed, 3 mission complete, 4 nothing drawn, 5 tutorial dialog
  static byte screenState;
  /**
   * Image and sprite data for the overlay drawn on the tank while it is burrowed.
   * burrowAnimations[layer] lists indices into burrowFrames.
   */
  private Image burrowImage;
  private short[][] burrowAnimations;
  private short[][] burrowFrames;
  private short[] burrowPalette;
  /**
   * Two-byte record read from SaveData under moneyCountKey. It starts as {2, 0} when nothing is
   * saved, and activate increments byte 1.
   */
  private static byte[] cryptKey;
  /**
   * Each row is one tutorial level's speaker sequence, 0 for the left name and 1 for the right. A
   * row must have exactly as many entries as the matching dialogTexts row, because paintScreen
   * compares speakers[lineIndex] with speakers[lineIndex + 1]. Only six rows exist, so a
   * tutorial levelIndex must stay below 6.
   */
  private int[][] speakerTable = new int[][]{{0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 1, 0, 1, 0, 1, 0},
      {1, 0, 1, 0, 1, 0, 1, 0, 1}, {0, 1, 0, 1, 0, 0, 1, 0, 1}, {0, 1, 0, 0, 0, 0, 1}, {0, 1}};
  /**
   * Tutorial lines per level. loadDialog wraps each string to 156 pixels, and each row's length
   * must match the speakerTable row of the same index.
   */
  private String[][] dialogTexts = new String[][]{{"Кристина,это наша первая тренировка!",
      "Charge выстрел ах? ", "Ах да, долгое нажатие \"5\" - мощная атака!", "Charge слота 100% по истечении освобождении, не так ли?",
      "Да!", "Первый вопрос о времени скучно, пока строка ключи и будет продолжать краткое вре",
      "Ствол сгорел от перегрева!", "Эй?", "Это отпущения вы пришли в себя, умру, я пошел в бар ... ..."},
      {"Давайте цистерны могут быть загружены, вице-системами оружия.",
          "Не загружается на платформу слева!", "Да, погружен на другое время нажмите клавиши \"1\" может быть использован.",
          "Какое оружие есть заместитель?", "Есть много видов Конкретную информацию можно получить в системе с помощью меню!",
          "Итак, что одним из самых мощных?", "Имеют свои собственные  ~ полезность первой попытке оборонного щита, используя к",
          "Не проблема, я хочу мощный ... ...", "30 секунд после загрузки на случайное обновление других видов вторичного оружия,"},
      {"Колин, некоторые танки и вызвав Почему?", "Вы также можете найти чего начать? ",
          "Эй?", "Да, крушение всех видов реквизита, что они могут возникнуть после награды.",
          "Так что, кажется, ... ах ... реквизит на реквизит в то же время вступит в силу.", "Да! ",
          "Но счету, все, что с ним делать?", "Ах, ролей, то я не очень четко  ... ...", "Эй?"},
      {"Далее мы должны столкнуться с врагом!", "В самом деле, я должен смотреть на его?",
          "Когда ты стоишь перед врагом или в тылу противника, они будут атаковать!",
          "И это все?", "Хм, это следующий ключ!", "Таким образом, он должен отдохнуть от стороны!",
          ", Т.д. Поэтому, если две ближайшие враги вместе?", "Возможно, бар будет Fit ... ...",
          "Ну ... ... не шутишь?"}, {"Другого рода трудно иметь дело с врагом ... ...", "Насколько сложно иметь дело с ней?",
          "Вы знаете, с первого взгляда.", "Ах, особенно, когда есть много слов ... ...",
          "Действительно сделали-это головная боль...", "Хотя это редко видит врага ... ...", "Колин!"},
      {"Основные операции с помощью этих  и другим навыков, необходимым пройти!",
          "Ах, я уже не могу ждать!"}};
  /**
   * The speakerTable row of the current tutorial level.
   */
  private int[] speakers;
  /**
   * dialogLines[i] is dialog string i already split into display lines by MainCanvas.wrapText.
   */
  private String[][] dialogLines;
  private int lineIndex;
  /**
   * Width of the speaker's name bar. It grows by 25 per frame toward barTargets[speaker] before
   * any text appears, and shrinks by 25 per frame in dialogState 3.
   */
  private int barProgress;
  /**
   * Index into swingOffsets; it wraps to 0 after the sixth frame, so the soft-key markers bob in a
   * loop.
   */
  private int swingFrame;
  /**
   * Pixel offsets 0 to 3 and back, added to the soft-key marker positions for a bobbing motion.
   */
  static int[] swingOffsets = new int[]{0, 1, 2, 3, 2, 1};
  /**
   * 2 shows the name bar and typed text, 3 shrinks the bar before the next speaker, and 4 closes
   * the dialog with a fade.
   */
  private byte dialogState;
  /**
   * Top of the 59-pixel dialog box, so it ends at the bottom edge (149 + 59 = 208); text starts 6
   * pixels below it.
   */
  private int boxTop = 149;
  /**
   * Bar length for speaker 0 and speaker 1.
   */
  private int[] barTargets = new int[]{123, 87};
  private String[] speakerNames = new String[]{"Колин", "Кристина"};
  /**
   * Height of each of the 20 black stripes drawn every 16 pixels. At 16 the stripes touch and
   * cover 320 rows, which is more than the screen.
   */
  private int fadeStep;
  /**
   * Set when fadeIn has fully covered the screen, cleared when fadeOut has uncovered it again. The
   * title band waits for it to be false.
   */
  boolean fadeDone;
  int mineX;
  int mineY;
  int mineWidth = 15;
  int mineHeight = 15;
  boolean mineLaid;
  /**
   * Alternates 0 and 1 every frame to pick one 15-pixel frame of the bomb strip.
   */
  private int mineFrame;
  private int burrowFrame;
  /**
   * Row of burrowAnimations now playing. paintScreen moves row 0 on to row 1 after one pass, and
   * moves row 2 back to 0.
   */
  int layerIndex;
  private String titleText;
  /**
   * Centres one text line vertically on the 208-pixel screen; a font height of 16 gives y = 96.
   */
  private int titleY = (208 - MainCanvas.getFontHeight()) / 2;
  /**
   * setTitle index 0 is used at level start, 1 on completion and 2 on failure.
   */
  private String[] missionTitles = new String[]{"Запуск задания", "О выполнении задачи", "Миссия не"};
  /**
   * Completion rows in order: coins, kills, remaining health and elapsed ticks.
   */
  private int[] scoreRows = new int[4];
  /**
   * How many summary rows are shown so far, from 0 to 4.
   */
  private int summaryRow;
  private int coinTotal;
  private int killCount;
  private boolean summaryDone;
  /**
   * Bonus steps still to pay: coins divided by 10, each worth 10 points. For example 57 coins
   * gives 5 steps and 50 points.
   */
  private int bonusCount;
  /**
   * Frame counter shared by the band hold (20 frames) and the summary count-up (stops at 25).
   */
  private int panelTick;
  /**
   * Band phases: 0 opens, 1 holds, 2 closes, 3 fades to black and 4 is done. The title band in
   * paintScreen uses only 0 to 2.
   */
  private int phase;
  /**
   * Top edge of the centred band, whose height is 208 - 2 × panelY: 104 gives 0 pixels and 74
   * gives 60.
   */
  private int panelY;
  private String[] summaryLabels = new String[]{" Бонусные очки", " Аннулирующие числа", " Остаточные крови",
      "Много времени на задачу!"};
  private String totalLabel = " Общие очки";
  /**
   * -1 until the first HUD frame computes the position from the HUD image size.
   */
  private int hudX = -1;
  private int hudY = -1;
  private int hudDrawX;
  private int hudDrawY;
  /**
   * While set, the HUD shows a second health bar from refillTarget that shrinks by player.stunTime
   * each frame down to the real health.
   */
  private static boolean refillActive;
  private static int refillTarget;
  private Image smallIcon;
  private int minutes;
  private int seconds;
  /**
   * Frames counted while playing; the clock treats 10 of them as one second.
   */
  private int elapsedTicks = 0;
  /**
   * Remaining frames of the timed pick-up; addBonusTime sets it to ten per second.
   */
  private long bonusTicks;
  private int bonusSeconds;
  private int bonusTenths;
  public static byte menuState = -1;
  /**
   * When set during the prompt shown after an attack, paintScreen switches to the failure band on
   * the next frame.
   */
  public static boolean menuRequested = false;
  private static TextBox textBox;
  static HitFeedback hitFeedback;
  /**
   * Upward offset of a coin pop-up's number on each of its 8 frames; after the last frame the
   * pop-up is marked finished.
   */
  static int[] coinFrames = new int[]{3, 2, 1, 0, 1, 0, 1, 0};

  public Game() {
    // If nothing is saved yet, write the default {2, 0} and read it back so cryptKey holds the
    // stored bytes.
    if ((cryptKey = SaveData.load(true, null, MessageScreen.moneyCountKey)) == null) {
      SaveData.save(new byte[]{2, 0}, MessageScreen.moneyCountKey);
      cryptKey = SaveData.load(true, null, MessageScreen.moneyCountKey);
    }

    instance = this;
    this.level = new Level();
    player = new Hero(this, this.level);
    new SignDrawer(this, player);
    textBox = new TextBox();
    hitFeedback = new HitFeedback();
    // Only the burrow sprite data is read here; its image is loaded later in loadImages.
    this.burrowAnimations = SpriteRenderer.loadAnimations("/dundi.mdat");
    this.burrowFrames = SpriteRenderer.loadFrames("/dundi.fdat");
    this.burrowPalette = SpriteRenderer.loadPalette("/dundi.pdat");
  }

  /**
   * level.load must run before player.start and spawnUnits, because both read the start point and
   * spawn points of the new level. Both unit lists are emptied first so no unit from the previous
   * level survives.
   */
  public final void loadLevel() {
    this.spawnedCount = 0;
    this.badgeCount = 0;
    this.coinTotal = 0;
    this.killCount = 0;
    // Clears any running pick-up effect and any in-game prompt left from the previous level.
    actionType = -1;
    menuState = -1;
    this.pendingAction = null;
    this.mineLaid = false;
    pendingUnits.removeAllElements();
    activeUnits.removeAllElements();
    this.level.load("/" + levelIndex + ".bin");
    player.start(this.level.getStartPoint(), 0);
    // Runs after player.start, so the slot timer is set up for the freshly placed hero.
    Hero.updateSlotTimer();
    this.elapsedTicks = 0;
    // Needs level.load first, because the pool is spread over the new level's spawn points.
    this.spawnUnits();
    this.panelTick = 0;
    this.phase = 0;
    this.panelY = 104;
    // Levels below levelsPerStage open with the tutorial dialog (state 5); later levels go
    // straight to the title band (state 0).
    if (levelIndex < MainCanvas.levelsPerStage) {
      this.loadDialog();
      screenState = 5;
    } else {
      screenState = 0;
    }

    this.setTitle((byte) 0);
    // Clears input so a key still held from the previous screen does not act on the new level.
    MainCanvas.resetInput();
  }

  public static int getPlayerCenterX() {
    return player.x + player.width / 2;
  }

  public static int getPlayerCenterY() {
    return player.y + player.height / 2;
  }

  /**
   * Level 0 never drops badges. Otherwise a badge is rolled with 50% chance only when none is
   * pending and no effect is running. Each level also caps the count at badgeLimits - 1, which is
   * 4 with the current table.
   */
  private void maybeDropBadge(EnemySprite unit) {
    if (levelIndex != 0) {
      if (this.pendingAction == null && actionType == -1 && this.badgeCount < badgeLimits[levelIndex] - 1
          && MainCanvas.chance(50)) {
        byte type;
        // Type 3 needs Level.effectLayer; without one it becomes type 2, so no badge type depends
        // on a missing layer.
        if ((type = (byte) MainCanvas.randomInt(0, 6)) == 3 && Level.effectLayer == null) {
          type = 2;
        }

        // The badge is tied to the unit. When that unit dies, paintScreen starts the badge.
        this.pendingAction = new ProgressBadge(unit, type);
        ++this.badgeCount;
      }

    }
  }

  /**
   * Builds the pool with units placed round-robin over the spawn points, then lets up to one unit
   * per spawn point join at once. For example 12 units and 4 points put unit i at point i % 4:
   * units 0 to 3 join now and spawnedCount becomes 4. The rest join later from paintScreen.
   */
  private void spawnUnits() {
    this.currentUnit = null;
    units = null;
    units = new EnemySprite[unitCounts[levelIndex]];

    int index;
    EnemySprite unit;
    for (index = 0; index < units.length; ++index) {
      units[index] = new EnemySprite(this.level.spawnPoints[index % this.level.spawnPoints.length]);
    }

    index = 0;

    while (true) {
      if (index >= this.level.spawnPoints.length) {
        return;
      }

      // Each unit that joins here gets its own badge roll, the same as units that join later.
      this.maybeDropBadge(units[this.spawnedCount]);
      unit = units[this.spawnedCount];
      activeUnits.addElement(unit);
      ++this.spawnedCount;
      // Stops early when the pool is smaller than the number of spawn points, for example 3 units
      // and 4 points.
      if (this.spawnedCount == unitCounts[levelIndex]) {
        break;
      }

      ++index;
    }

  }

  /**
   * Starts the tutorial for levelIndex. It picks the speaker row, wraps every line to 156 pixels,
   * and starts typing the first line in state 2 with the name bar empty.
   */
  private void loadDialog() {
    this.lineIndex = 0;
    this.barProgress = 0;
    this.swingFrame = 0;
    this.dialogState = 2;
    this.panelTick = 0;
    this.speakers = this.speakerTable[levelIndex];
    this.dialogLines = null;
    this.dialogLines = new String[this.dialogTexts[levelIndex].length][];

    for (int i = 0; i < this.dialogTexts[levelIndex].length; ++i) {
      this.dialogLines[i] = MainCanvas.wrapText(this.dialogTexts[levelIndex][i], 156);
    }

    // The box is 45 pixels tall at x 5, matching what paintScreen and TextBox use.
    textBox.startTyping(5, this.boxTop + 6, 45, this.dialogLines[this.lineIndex]);
  }

  private static void drawTitleBar(Graphics graphics, int x, int y) {
    graphics.setColor(4880010);
    // The band is sized to label 3's width plus 10 pixels of margin and one font line plus 4.
    graphics.fillRect(0, 8, MainCanvas.labelWidth(3) + 10, MainCanvas.getFontHeight() + 4);
    graphics.setColor(13341354);
    graphics.drawString("Вагнер библиотека", 5, 10, 0);
  }

  /**
   * Covers the screen with black stripes that thicken by one pixel per call. Each call draws first
   * and then grows, so from 0 it takes 17 calls to return true. On that call fadeDone is set.
   */
  private boolean fadeIn(Graphics graphics) {
    MainCanvas.resetClip(graphics);
    graphics.setColor(0);

    for (int row = 0; row < 20; ++row) {
      graphics.fillRect(0, row << 4, 176, this.fadeStep);
    }

    if (this.fadeStep == 16) {
      this.fadeDone = true;
      return true;
    } else {
      if (this.fadeStep < 16) {
        ++this.fadeStep;
        if (this.fadeStep > 16) {
          this.fadeStep = 16;
        }
      }

      return false;
    }
  }

  /**
   * Reverses fadeIn, but only after fadeIn has finished; until then it returns true at once
   * without drawing. Stripes thin by one pixel per call, and at 0 it clears fadeDone and returns
   * true. paintScreen calls it every play frame, so a finished dialog fade is uncovered over the
   * level.
   */
  public final boolean fadeOut(Graphics graphics) {
    if (!this.fadeDone) {
      return true;
    } else {
      MainCanvas.resetClip(graphics);
      graphics.setColor(0);

      for (int row = 0; row < 20; ++row) {
        graphics.fillRect(0, row << 4, 176, this.fadeStep);
      }

      if (this.fadeStep == 0) {
        this.fadeDone = false;
        return true;
      } else {
        if (this.fadeStep > 0) {
          --this.fadeStep;
          if (this.fadeStep < 0) {
            this.fadeStep = 0;
          }
        }

        return false;
      }
    }
  }

  /**
   * Loads every HUD, sign and sprite image and then the level, hero, enemy, monster, bullet and
   * effect resources. It reports loading progress from 50 to 104 along the way. Drawing code uses
   * these fields without checks, so this has to finish before the first paint.
   */
  public final void loadImages() {
    this.gameUiImage = MainCanvas.loadImage("/gameUi.io");
    MainCanvas.setLoadingProgress(50);
    this.powerIcon = MainCanvas.loadImage("/power.io");
    MainCanvas.setLoadingProgress(51);
    this.bloodIcon = MainCanvas.loadImage("/blood.io");
    MainCanvas.setLoadingProgress(52);
    this.blood2Icon = MainCanvas.loadImage("/blood2.io");
    MainCanvas.setLoadingProgress(53);
    this.bulletIcon = MainCanvas.loadImage("/bulletUi.io");
    MainCanvas.setLoadingProgress(54);
    MainCanvas.setLoadingProgress(55);
    MainCanvas.setLoadingProgress(56);
    this.bombIcon = MainCanvas.loadImage("/bomb.io");
    MainCanvas.setLoadingProgress(57);
    MainCanvas.setLoadingProgress(58);
    MainCanvas.setLoadingProgress(59);
    MainCanvas.setLoadingProgress(60);
    MainCanvas.setLoadingProgress(61);
    MainCanvas.setLoadingProgress(62);
    MainCanvas.setLoadingProgress(63);
    MainCanvas.setLoadingProgress(64);
    MainCanvas.setLoadingProgress(65);
    MainCanvas.setLoadingProgress(66);
    MainCanvas.setLoadingProgress(67);
    MainCanvas.setLoadingProgress(68);
    MainCanvas.setLoadingProgress(69);
    MainCanvas.setLoadingProgress(70);
    moneyIcon = MainCanvas.loadImage("/moneySign.io");
    MainCanvas.setLoadingProgress(71);
    this.timeIcon = MainCanvas.loadImage("/timeSign.io");
    MainCanvas.setLoadingProgress(72);
    MainCanvas.setLoadingProgress(73);
    MainCanvas.setLoadingProgress(74);
    this.bloodSign = MainCanvas.loadImage("/bloodSign.io");
    MainCanvas.setLoadingProgress(75);
    this.powerSign = MainCanvas.loadImage("/powerSign.io");
    MainCanvas.setLoadingProgress(76);
    this.bloodBar = MainCanvas.loadImage("/bloodBar.io");
    MainCanvas.setLoadingProgress(77);
    MainCanvas.setLoadingProgress(78);
    MainCanvas.setLoadingProgress(79);
    MainCanvas.setLoadingProgress(80);
    MainCanvas.setLoadingProgress(81);
    cornerBackground = MainCanvas.panelImage;
    MainCanvas.setLoadingProgress(82);
    this.fivePanel = MainCanvas.loadImage("/fivePanel.io");
    MainCanvas.setLoadingProgress(83);
    this.leftSoftPanel = MainCanvas.loadImage("/leftSoftPanel.io");
    MainCanvas.setLoadingProgress(84);
    this.softKeyButton = MainCanvas.loadImage("/bt.io");
    MainCanvas.setLoadingProgress(85);
    this.leftSoftSelect = MainCanvas.loadImage("/leftSoftSJ.io");
    MainCanvas.setLoadingProgress(86);
    this.fiveSelect = MainCanvas.loadImage("/fiveSJ.io");
    MainCanvas.setLoadingProgress(87);
    fiveSoftBackground = MainCanvas.poundImage;
    MainCanvas.setLoadingProgress(88);
    this.smallIcon = MainCanvas.loadImage("/smallSign.io");
    MainCanvas.setLoadingProgress(89);
    MainCanvas.setLoadingProgress(90);
    MainCanvas.setLoadingProgress(91);
    MainCanvas.setLoadingProgress(92);
    MainCanvas.setLoadingProgress(93);
    MainCanvas.setLoadingProgress(94);
    MainCanvas.setLoadingProgress(95);
    this.burrowImage = MainCanvas.loadImage("/dundi.io");
    MainCanvas.setLoadingProgress(96);
    MainCanvas.setLoadingProgress(97);
    MainCanvas.setLoadingProgress(98);
    this.level.loadResources();
    MainCanvas.setLoadingProgress(99);
    player.loadAssets();
    MainCanvas.setLoadingProgress(100);
    EnemySprite.loadAssets();
    MainCanvas.setLoadingProgress(101);
    Monster.loadResources();
    MainCanvas.setLoadingProgress(102);
    Bullet.loadResources();
    MainCanvas.setLoadingProgress(103);
    // Effect sprite image and data are stored in Effect2's static fields rather than in this
    // object.
    Effect2.image = MainCanvas.loadImage("/specific.io");
    Effect2.animations = SpriteRenderer.loadAnimations("/specific.mdat");
    Effect2.frames = SpriteRenderer.loadFrames("/specific.fdat");
    Effect2.palette = SpriteRenderer.loadPalette("/specific.pdat");
    System.gc();
    MainCanvas.setLoadingProgress(104);
    System.gc();
  }

  /**
   * Centres the 15 × 15 mine on the point. For example, (100, 60) gives (93, 53).
   */
  public final void layMine(int x, int y) {
    this.mineX = x - this.mineWidth / 2;
    this.mineY = y - this.mineHeight / 2;
    this.mineLaid = true;
  }

  private void setTitle(byte titleIndex) {
    this.titleText = this.missionTitles[titleIndex];
  }

  private void drawTitle(Graphics graphics) {
    graphics.setColor(16777214);
    // Anchor 17 is HCENTER | TOP, so the title is centred on x 88, the middle of the 176-pixel
    // width.
    graphics.drawString(this.titleText, 88, this.titleY, 17);
  }

  /**
   * Failure path: the band shows title 2, and once it finishes paintScreen goes to level select
   * (state 2).
   */
  public final void startSummary() {
    this.panelTick = 0;
    this.phase = 0;
    this.panelY = 104;
    screenState = 2;
    this.setTitle((byte) 2);
  }

  /**
   * Animates the centred band with the current title. panelY runs 104, 94, 84, 74 and clamps at
   * 74, so the band grows to 60 pixels over four frames. It then holds for 20 frames, closes the
   * same way and fades to black. Phase 4 tells paintScreen to move on.
   */
  private void drawSummaryPanel(Graphics graphics) {
    if (this.phase != 3) {
      graphics.setColor(4880010);
      // The clip keeps the title inside the band while the band is still short.
      graphics.fillRect(0, this.panelY, 176, 208 - (this.panelY << 1));
      graphics.setClip(0, this.panelY, 176, 208 - (this.panelY << 1));
      this.drawTitle(graphics);
      MainCanvas.resetClip(graphics);
    }

    if (this.phase == 0) {
      this.panelY -= 10;
      if (this.panelY < 74) {
        this.panelY = 74;
        this.phase = 1;
      }
    } else if (this.phase == 1) {
      ++this.panelTick;
      if (this.panelTick >= 20) {
        this.panelTick = 0;
        this.phase = 2;
      }
    } else if (this.phase == 2) {
      this.panelY += 10;
      if (this.panelY > 104) {
        this.panelY = 104;
        this.phase = 3;
      }
    } else if (this.phase == 3 && this.fadeIn(graphics)) {
      this.phase = 4;
    }

  }

  /**
   * Stores current health as the start of the shrinking bar; each HUD frame then lowers it toward
   * player.health.
   */
  public static void startRefill() {
    refillActive = true;
    refillTarget = player.health;
  }

  /**
   * Deals each on-screen unit damage equal to its own maxHealth.
   */
  public static void triggerUnitHits() {
    for (int i = 0; i < activeUnits.size(); ++i) {
      EnemySprite unit;
      if ((unit = (EnemySprite) activeUnits.elementAt(i)).isOnScreen()) {
        unit.takeDamage(unit.maxHealth);
      }
    }

  }

  /**
   * Replaces any countdown still running rather than adding to it: 20 seconds gives 200 frames.
   */
  public final void addBonusTime(int seconds) {
    this.bonusTicks = seconds * 10;
  }

  public final void paintScreen(Graphics graphics) {
    // State 4 draws nothing at all.
    if (screenState != 4) {
      // Tutorial dialog: fire, left soft and right soft are handled before drawing, and the screen
      // never shows the level behind it.
      if (screenState == 5) {
        if (MainCanvas.isFireDown()) {
          if (textBox.typing) {
            // show the rest of the page at once
            if (textBox.currentPage == textBox.pageCount - 1) {
              textBox.visibleLines = (textBox.lines.length - 1) % textBox.linesPerPage;
            } else {
              textBox.visibleLines = textBox.linesPerPage - 1;
            }

            textBox.typing = false;
          } else if (this.lineIndex == this.dialogLines.length - 1) {
            if (!advanceDialog()) {
              this.dialogState = 4;
            } else {
              this.dialogState = 3;
            }
          } else if (this.speakers[this.lineIndex] != this.speakers[this.lineIndex + 1]) {
            // the speaker changes
            this.dialogState = 3;
            // advanceDialog first turns to the next page of the same line; only when it has none
            // does lineIndex move on. Meanwhile state 3 shrinks the bar so it can grow again for
            // the new speaker.
            if (!advanceDialog()) {
              ++this.lineIndex;
              textBox.startTyping(5, this.boxTop + 6, 45, this.dialogLines[this.lineIndex]);
            }
          } else if (!advanceDialog()) {
            ++this.lineIndex;
            textBox.startTyping(5, this.boxTop + 6, 45, this.dialogLines[this.lineIndex]);
          }
        } else {
          // Left soft skips the rest of the dialog into the closing fade. Right soft opens the
          // menu. Both return before drawing this frame.
          if (MainCanvas.isLeftSoft()) {
            this.dialogState = 4;
            return;
          }

          if (MainCanvas.isRightSoft()) {
            MainCanvas.showMenu();
            return;
          }
        }

        MainCanvas.fillScreen(graphics, 0);
        // In state 2 the frame, name and bar are drawn, and then the typewriter text.
        if (this.dialogState == 2) {
          ++this.swingFrame;
          if (this.swingFrame == swingOffsets.length) {
            this.swingFrame = 0;
          }

          drawTitleBar(graphics, 0, 8);
          graphics.setColor(4880010);
          graphics.fillRect(0, this.boxTop, 176, 59);
          graphics.setColor(1712445);
          graphics.fillRect(0, 196, 176, 12);
          graphics.fillRect(0, 137, 176, 12);
          // Anchor 36 is BOTTOM | LEFT, so soft-key images hang from y 206 and the markers bob by
          // swingOffsets.
          graphics.drawImage(this.leftSoftPanel, 12, 206, 36);
          graphics.drawImage(this.leftSoftSelect, 13, 203 + swingOffsets[this.swingFrame], 36);
          graphics.drawImage(cornerBackground, 133, 206, 36);
          graphics.drawImage(fiveSoftBackground, 141 + swingOffsets[this.swingFrame], 205, 36);
          graphics.drawImage(this.fivePanel, 156, 206, 36);
          graphics.drawImage(this.fiveSelect, 164 + swingOffsets[this.swingFrame], 205, 36);
          int speaker;
          // A speaker value of 2 would skip the name and bar step and draw text directly.
          if ((speaker = this.speakers[this.lineIndex]) != 2) {
            MainCanvas.resetClip(graphics);
            int nameY = this.boxTop - 22;
            // Speaker 1's name is centred at x 145 on the right, speaker 0's at x 31 on the left.
            if (speaker == 1) {
              graphics.setColor(16776960);
              graphics.drawString(this.speakerNames[speaker], 145, nameY + 2, 17);
            } else {
              graphics.setColor(16776960);
              graphics.drawString(this.speakerNames[speaker], 31, nameY + 2, 17);
            }

            // Text waits until the bar reaches its target, returning early each frame. For target
            // 87 the bar goes 25, 50, 75, then clamps to 87, so text appears on the fifth frame.
            if (this.barProgress < this.barTargets[speaker]) {
              this.barProgress += 25;
              if (this.barProgress > this.barTargets[speaker]) {
                this.barProgress = this.barTargets[speaker];
              }
              return;
            }
          }

          TextBox box = textBox;
          graphics.setColor(16777215);
          int line;
          // While typing, lines before visibleLines are complete and the line at visibleLines is
          // drawn partly below. Once typing stops, visibleLines is the last full line, hence the
          // <= bound.
          if (box.typing) {
            for (line = 0; line < box.visibleLines; ++line) {
              graphics.drawString(box.lines[box.currentPage * box.linesPerPage + line], box.textX,
                  box.textY + line * MainCanvas.getFontHeight(), 0);
            }
          } else {
            for (line = 0; line <= box.visibleLines; ++line) {
              graphics.drawString(box.lines[box.currentPage * box.linesPerPage + line], box.textX,
                  box.textY + line * MainCanvas.getFontHeight(), 0);
            }
          }

          if (!box.typing) {
            return;
          }

          // The line being typed shows only its first charsShown characters.
          for (int i = 0; i < box.lines[box.currentPage * box.linesPerPage + box.visibleLines].length(); ++i) {
            graphics.drawString(box.lines[box.currentPage * box.linesPerPage + box.visibleLines].substring(0, box.charsShown),
                box.textX, box.textY + box.visibleLines * MainCanvas.getFontHeight(), 0);
          }

          // One character is added per frame. Past the end of the line, typing stops on the last
          // text line or the page's last slot; otherwise the next line starts. With 3 lines per
          // page, typing stops after page line index 2.
          ++box.charsShown;
          if (box.charsShown > box.lines[box.currentPage * box.linesPerPage + box.visibleLines].length()) {
            if (box.visibleLines + box.currentPage * box.linesPerPage == box.lines.length - 1
                || box.visibleLines >= box.linesPerPage - 1) {
              box.typing = false;
              return;
            }

            box.charsShown = 0;
            ++box.visibleLines;
            return;
          }
        } else {
          // Closing: the frame is redrawn under the growing stripes. When they cover the screen,
          // the title band (state 0) takes over, and fadeOut later uncovers it.
          if (this.dialogState == 4) {
            drawTitleBar(graphics, 0, 8);
            graphics.setColor(4880010);
            graphics.fillRect(0, this.boxTop, 176, 59);
            graphics.setColor(1712445);
            graphics.fillRect(0, 196, 176, 12);
            graphics.fillRect(0, 137, 176, 12);
            graphics.drawImage(this.leftSoftPanel, 12, 206, 36);
            graphics.drawImage(this.leftSoftSelect, 13, 203 + swingOffsets[this.swingFrame], 36);
            graphics.drawImage(cornerBackground, 133, 206, 36);
            graphics.drawImage(fiveSoftBackground, 141 + swingOffsets[this.swingFrame], 205, 36);
            graphics.drawImage(this.fivePanel, 156, 206, 36);
            graphics.drawImage(this.fiveSelect, 164 + swingOffsets[this.swingFrame], 205, 36);
            if (this.fadeIn(graphics)) {
              screenState = 0;
            }

            return;
          }

          // State 3: the bar shrinks by 25 per frame, and at 0 the state returns to 2 so the new
          // speaker's bar can grow. From 123 it goes 98, 73, 48, 23, 0.
          ++this.swingFrame;
          if (this.swingFrame == swingOffsets.length) {
            this.swingFrame = 0;
          }

          drawTitleBar(graphics, 0, 8);
          graphics.setColor(4880010);
          graphics.fillRect(0, this.boxTop, 176, 59);
          graphics.setColor(1712445);
          graphics.fillRect(0, 196, 176, 12);
          graphics.fillRect(0, 137, 176, 12);
          graphics.drawImage(this.leftSoftPanel, 12, 206, 36);
          graphics.drawImage(this.leftSoftSelect, 13, 203 + swingOffsets[this.swingFrame], 36);
          graphics.drawImage(cornerBackground, 133, 206, 36);
          graphics.drawImage(fiveSoftBackground, 141 + swingOffsets[this.swingFrame], 205, 36);
          graphics.drawImage(this.fivePanel, 156, 206, 36);
          graphics.drawImage(this.fiveSelect, 164 + swingOffsets[this.swingFrame], 205, 36);
          if (this.barProgress <= 0) {
            this.barProgress = 0;
            this.dialogState = 2;
          }

          MainCanvas.resetClip(graphics);
          if (this.barProgress > 0) {
            this.barProgress -= 25;
            if (this.barProgress < 0) {
              this.barProgress = 0;
              this.dialogState = 2;
            }
          }
        }

        return;
      }

      // Play screen. Draw order matters because later images cover earlier ones: layers, mine,
      // player, burrow overlay, unit backs, badge, projectiles, units, markers, pop-ups, front
      // layer, fade, then the HUD and prompts.
      this.level.drawBackLayer(graphics);
      this.level.drawMap(graphics);
      this.level.drawMiddleLayer(graphics);
      if (this.mineLaid) {
        // The clip plus a left shift of mineFrame × 15 shows one 15 × 15 frame out of the bomb
        // strip.
        graphics.setClip(this.mineX - Level.cameraX, this.mineY - Level.cameraY, 15, 15);
        graphics.drawImage(this.bombIcon, this.mineX - Level.cameraX - this.mineFrame * 15, this.mineY - Level.cameraY, 0);
        MainCanvas.resetClip(graphics);
        ++this.mineFrame;
        if (this.mineFrame > 1) {
          this.mineFrame = 0;
        }
      }

      player.draw(graphics);
      if (Hero.isBurrowed()) {
        // While the tank is burrowed, animation layer 0 plays once and then layer 1 loops.
        // Finishing layer 2 restarts the slot.
        SpriteRenderer.drawFrame(graphics, this.burrowImage, this.burrowFrames[this.burrowAnimations[this.layerIndex][this.burrowFrame]],
            this.burrowPalette, player.x + player.width / 2 - Level.cameraX, player.y + player.height / 2 - Level.cameraY, 0,
            false);
        ++this.burrowFrame;
        // When a row's frames are used up the frame resets. Row 0 then hands over to row 1, and
        // row 1 keeps looping.
        if (this.burrowFrame > this.burrowAnimations[this.layerIndex].length - 1) {
          this.burrowFrame = 0;
          if (this.layerIndex == 0) {
            this.layerIndex = 1;
          }

          if (this.layerIndex == 2) {
            Hero.startSlot();
            this.layerIndex = 0;
          }
        }

        if (player.spawned) {
          player.spawned = false;
        }
      }

      EnemySprite unit;
      // a new unit joins once it no longer overlaps another one
      if (this.currentUnit == null) {
        // A unit is taken only while the pool has units left and fewer are active than there are
        // spawn points. It counts as spawned and rolls its badge at once, even if it then has to
        // wait.
        if (this.spawnedCount < unitCounts[levelIndex] && activeUnits.size() < this.level.spawnPoints.length) {
          this.currentUnit = units[this.spawnedCount];
          this.maybeDropBadge(this.currentUnit);
          ++this.spawnedCount;
          if (!this.currentUnit.overlapsOther()) {
            unit = this.currentUnit;
            activeUnits.addElement(unit);
            this.currentUnit = null;
          }
        }
      } else if (!this.currentUnit.overlapsOther()) {
        unit = this.currentUnit;
        activeUnits.addElement(unit);
        this.currentUnit = null;
      }

      int i;
      EnemySprite entity;
      // All unit backs are drawn before any unit body so no body is covered by another unit's
      // back.
      for (i = 0; i < activeUnits.size(); ++i) {
        (entity = (EnemySprite) activeUnits.elementAt(i)).drawBack(graphics);
      }

      // Collection needs the hero alive, not burrowed, and overlapping the badge's map rectangle.
      // Type 0 heals 100 and type 4 hits every on-screen unit, and both clear actionType so no
      // countdown runs. Types 1, 2, 3, 5 and 6 start timed effects of 10, 20 or 30 seconds.
      if (this.pendingAction != null && !player.dead && !Hero.isBurrowed() && MainCanvas
          .intersects(player.x, player.y, player.width, player.height, this.pendingAction.mapX, this.pendingAction.mapY,
              ProgressBadge.frameWidth, ProgressBadge.frameHeight)) {
        player.hitFlash = true;
        if ((actionType = this.pendingAction.frameRow) == 0) {
          actionType = -1;
          player.heal(100);
        } else if (actionType == 1) {
          player.active = true;
          this.addBonusTime(10);
        } else if (actionType == 2) {
          player.shield.show(player.x + player.width / 2, player.y + player.height / 2, 5);
          this.addBonusTime(20);
        } else if (actionType == 3) {
          Level.startEffect();
          this.addBonusTime(30);
        } else if (actionType == 4) {
          actionType = -1;
          triggerUnitHits();
        } else if (actionType == 5) {
          // Reach is raised for the effect; at expiry it is set back to upgradeLevels[1] / 2.
          player.reach = player.getAttackRange();
          this.addBonusTime(20);
        } else if (actionType == 6) {
          // Speed rises by 2 and is lowered by 2 at expiry, so the two must stay paired.
          player.moveStep += 2;
          this.addBonusTime(20);
        }

        this.pendingAction = null;
      }

      // An uncollected badge is drawn until isFinished reports it done, then dropped.
      if (this.pendingAction != null) {
        this.pendingAction.draw(graphics);
        if (this.pendingAction.isFinished()) {
          this.pendingAction = null;
        }
      }

      player.drawProjectiles(graphics);

      for (i = 0; i < activeUnits.size(); ++i) {
        entity = (EnemySprite) activeUnits.elementAt(i);
        entity.draw(graphics);
      }

      player.sparkMarker.draw(graphics);
      player.hitMarker.draw(graphics);
      player.shield.draw(graphics);

      for (i = 0; i < activeUnits.size(); ++i) {
        (entity = (EnemySprite) activeUnits.elementAt(i)).sparkMarker.draw(graphics);
        entity.hitMarker.draw(graphics);
      }

      ScorePopup popup;
      // Each pop-up shows the coin icon and its value 12 pixels to the right, lifted by
      // coinFrames[frame]. After 8 frames it is marked finished.
      for (i = 0; i < popups.size(); ++i) {
        if (!(popup = (ScorePopup) popups.elementAt(i)).finished) {
          MainCanvas.resetClip(graphics);
          graphics.drawImage(moneyIcon, popup.x - Level.cameraX, popup.y - Level.cameraY, 0);
          MainCanvas.drawSmallNumber(graphics, popup.x + 12 - Level.cameraX, popup.y - coinFrames[popup.frame] - Level.cameraY,
              popup.value, true);
          ++popup.frame;
          if (popup.frame == coinFrames.length) {
            popup.finished = true;
          }
        }
      }

      // Removal is a separate pass; i is stepped back because removeElement shifts later entries
      // down.
      for (i = 0; i < popups.size(); ++i) {
        if ((popup = (ScorePopup) popups.elementAt(i)).finished) {
          popups.removeElement(popup);
          --i;
        }
      }

      for (i = 0; i < activeUnits.size(); ++i) {
        // When the unit carrying the badge dies, the badge is started. carriesBadge is cleared so
        // this happens only once.
        if ((entity = (EnemySprite) activeUnits.elementAt(i)).dead && entity.carriesBadge) {
          if (this.pendingAction != null) {
            this.pendingAction.start();
          }

          entity.carriesBadge = false;
        }

        // A removable unit counts as a kill and adds its reward. The pop-up y adds (height - 11) /
        // 2, which centres an 11-pixel icon: height 21 gives +5.
        if (entity.isRemovable()) {
          this.killCount++;
          this.coinTotal += entity.reward;
          popups.addElement(new ScorePopup(entity.x, entity.y + (entity.height - 11) / 2, entity.reward));
          activeUnits.removeElement(entity);
          --i;
          // The level is complete only while it is played, when every unit in the pool has joined
          // and none is left active.
          if (screenState == 1 && activeUnits.size() == 0 && this.spawnedCount == unitCounts[levelIndex] && this.currentUnit == null) {
            this.summaryRow = 0;
            this.panelTick = 0;
            this.phase = 0;
            this.panelY = 104;
            this.summaryDone = false;
            screenState = 3;
            // The rows are frozen now; bonusCount uses integer division, so 57 coins give 5 bonus
            // steps.
            this.scoreRows[0] = this.coinTotal;
            this.scoreRows[1] = this.killCount;
            this.scoreRows[2] = player.health;
            this.scoreRows[3] = this.elapsedTicks;
            this.bonusCount = this.scoreRows[0] / 10;
            this.setTitle((byte) 1);
          }
        }
      }

      this.level.drawFrontLayer(graphics);
      // Uncovers the screen after the dialog's closing fade; when no fade is in effect it draws
      // nothing.
      this.fadeOut(graphics);
      // HUD, timers and counters are drawn and advanced only during play.
      if (screenState == 1) {
        MainCanvas.resetClip(graphics);
        ++this.swingFrame;
        if (this.swingFrame == swingOffsets.length) {
          this.swingFrame = 0;
        }

        graphics.drawImage(this.leftSoftPanel, 0, 206, 36);
        graphics.drawImage(this.leftSoftSelect, 1, 203 + swingOffsets[this.swingFrame], 36);
        if (this.hudX == -1) {
          // Subtraction binds tighter than >>, so this is (176 - width) / 2; a 170-pixel HUD gives
          // x 3. The HUD is aligned to the bottom edge.
          this.hudX = 176 - this.gameUiImage.getWidth() >> 1;
          this.hudY = 208 - this.gameUiImage.getHeight();
        }

        // countdown of a timed pick-up
        if (actionType != -1 && actionType != 0 && actionType != 4) {
          this.bonusTicks--;
          if (this.bonusTicks < 0L) {
            this.bonusTicks = 0L;
          }

          // 157 frames left shows as 15 seconds and 70. At zero the collected effect is undone and
          // actionType returns to -1.
          this.bonusSeconds = (int) (this.bonusTicks / 10L);
          this.bonusTenths = (int) (this.bonusTicks % 10L * 10L);
          MainCanvas.drawTime(graphics, 15, 2, this.bonusSeconds, this.bonusTenths);
          if (this.bonusTicks == 0L) {
            if (actionType == 1) {
              player.active = false;
            }

            if (actionType == 2) {
              player.shield.stop();
            }

            if (actionType == 3) {
              Level.stopEffect();
            }

            if (actionType == 5) {
              player.reach = Hero.upgradeLevels[1] / 2;
            }

            if (actionType == 6) {
              player.moveStep -= 2;
            }

            actionType = -1;
          }
        }

        graphics.drawImage(this.gameUiImage, this.hudX, this.hudY, 0);
        this.hudDrawX = this.hudX + 3;
        this.hudDrawY = this.hudY + 6;
        // Two bars are drawn: the trailing bar clipped to refillTarget and the real bar clipped to
        // current health, each 40 × permille / 1000 pixels wide, so 500 gives 20. Death is applied
        // only once the trailing bar has fallen below health.
        if (refillActive) {
          graphics.setClip(this.hudDrawX, this.hudDrawY, 40 * player.getHealthPermille(refillTarget) / 1000, 8);
          graphics.drawImage(this.blood2Icon, this.hudDrawX, this.hudDrawY, 0);
          MainCanvas.resetClip(graphics);
          graphics.setClip(this.hudDrawX, this.hudDrawY, 40 * player.getHealthPermille(player.health) / 1000, 8);
          graphics.drawImage(this.bloodIcon, this.hudDrawX, this.hudDrawY, 0);
          MainCanvas.resetClip(graphics);
          MainCanvas.drawFraction(graphics, this.hudDrawX + 22, this.hudDrawY - 4, refillTarget, player.maxHealth());
          if ((refillTarget -= player.stunTime) < player.health) {
            refillTarget = player.health;
            refillActive = false;
            if (player.health <= 0) {
              player.die();
            }
          }
        } else {
          graphics.setClip(this.hudDrawX, this.hudDrawY, 40 * player.getHealthPermille(player.health) / 1000, 8);
          graphics.drawImage(this.bloodIcon, this.hudDrawX, this.hudDrawY, 0);
          MainCanvas.resetClip(graphics);
          MainCanvas.drawFraction(graphics, this.hudDrawX + 22, this.hudDrawY - 4, player.health, player.maxHealth());
        }

        graphics.drawImage(this.bloodSign, this.hudDrawX, this.hudDrawY - 4, 0);
        // The power bar sits 75 pixels into the HUD; getActionProgress is per mille, so dividing
        // by 10 gives the percent shown.
        this.hudDrawX = this.hudX + 75;
        this.hudDrawY = this.hudY + 6;
        graphics.setClip(this.hudDrawX, this.hudDrawY, 40 * player.getActionProgress() / 1000, 8);
        graphics.drawImage(this.powerIcon, this.hudDrawX, this.hudDrawY, 0);
        MainCanvas.drawPercent(graphics, this.hudDrawX + 39, this.hudDrawY - 4, player.getActionProgress() / 10);
        MainCanvas.resetClip(graphics);
        graphics.drawImage(this.powerSign, this.hudDrawX + 20, this.hudDrawY - 4, 24);
        if (Hero.activeSlot != -1) {
          SignDrawer.drawSign(graphics, this.hudX + 44, this.hudY + 2, Hero.activeSlot);
        }

        // A cooldown cover hides the top part of the slot sign: 14 - 14 × progress / 1000 pixels,
        // so 500 leaves 7 pixels covered. Slot 3 gets no cover.
        if (Hero.activeSlot != 3 && Hero.activeSlot != -1) {
          graphics.setClip(this.hudX + 44 + 1, this.hudY + 2 + 1, 14, 14 - 14 * player.slotProgress() / 1000);
          graphics.drawImage(this.softKeyButton, this.hudX + 44 + 1, this.hudY + 2 + 1, 0);
          MainCanvas.resetClip(graphics);
        }

        // Only timed effects show a blinking badge, since types 0 and 4 never keep actionType set.
        if (actionType != -1 && actionType != 0 && actionType != 4) {
          ProgressBadge.instance.drawBlink(graphics, this.hudX + 60, this.hudY + 2, actionType);
        }

        int bulletX = this.hudX + 4;
        int bulletY = this.hudY + 20;

        int slot;
        // Each of maxCycles() + 1 slots, 20 pixels apart, shows the first 14-pixel column of
        // bulletIcon.
        for (slot = 0; slot < player.maxCycles() + 1; ++slot) {
          graphics.setClip(bulletX + slot * 20, bulletY, 14, 6);
          graphics.drawImage(this.bulletIcon, bulletX + slot * 20, bulletY, 0);
        }

        if (!player.dead) {
          // Slot 0 (in mode 1) and slots 1 to cycles are redrawn shifted 14 pixels left, showing
          // the icon's second column.
          if (player.mode == 1) {
            graphics.setClip(bulletX, bulletY, 14, 6);
            graphics.drawImage(this.bulletIcon, bulletX - 14, bulletY, 0);
          }

          for (slot = 1; slot < player.cycles + 1; ++slot) {
            graphics.setClip(bulletX + slot * 20, bulletY, 14, 6);
            graphics.drawImage(this.bulletIcon, bulletX + slot * 20 - 14, bulletY, 0);
          }

          // The recharge bar is at most 110 pixels wide at 1000 per mille.
          graphics.setClip(bulletX, this.hudY + 15, 110 * player.getRechargeProgress() / 1000, 4);
          graphics.drawImage(this.bloodBar, bulletX, this.hudY + 15, 0);
          MainCanvas.resetClip(graphics);
        }

        // At 10 frames per second, 1234 frames show as 2 minutes 3 seconds.
        this.elapsedTicks++;
        MainCanvas.resetClip(graphics);
        this.seconds = this.elapsedTicks / 10 % 60;
        this.minutes = this.elapsedTicks / 10 / 60;
        graphics.drawImage(this.timeIcon, 125, 13, 0);
        MainCanvas.drawTime(graphics, 154, 13, this.minutes, this.seconds);
        graphics.drawImage(moneyIcon, 125, 2, 0);
        MainCanvas.drawScore(graphics, 175, 2, this.coinTotal);

        // one small mark per enemy still to be beaten
        int remaining = unitCounts[levelIndex] - this.spawnedCount + activeUnits.size();
        // Marks sit in two columns 8 pixels apart: mark 5 lands at (167, 41).
        for (int mark = 0; mark < remaining; ++mark) {
          graphics.drawImage(this.smallIcon, 159 + (mark % 2 << 3), 25 + (mark / 2 << 3), 0);
        }
      }

      // The title band runs only after fadeOut has cleared fadeDone. It has the same open, hold
      // and close phases as drawSummaryPanel, without the fade.
      if (screenState == 0 && !this.fadeDone) {
        graphics.setColor(4880010);
        graphics.fillRect(0, this.panelY, 176, 208 - (this.panelY << 1));
        graphics.setClip(0, this.panelY, 176, 208 - (this.panelY << 1));
        this.drawTitle(graphics);
        MainCanvas.resetClip(graphics);
        if (this.phase == 0) {
          this.panelY -= 10;
          if (this.panelY < 74) {
            this.panelY = 74;
            this.phase = 1;
          }
        } else if (this.phase == 1) {
          ++this.panelTick;
          if (this.panelTick >= 20) {
            this.panelTick = 0;
            this.phase = 2;
          }
        } else if (this.phase == 2) {
          this.panelY += 10;
          if (this.panelY > 104) {
            this.panelY = 104;
            // The title band ends by starting play. active is cleared here, so enemies stand
            // still while the title is showing.
            screenState = 1;
            player.active = false;
          }
        }
      }

      // menuState -1 means no in-game prompt. The first frame of an attack opens prompt 0, and the
      // player stays active while it is shown, so enemies stand still.
      if (screenState == 1 && player.isDead()) {
        if (menuState == -1) {
          menuState = 0;
        }

        // Prompts 1 to 4 are drawn by MessageScreen once menuState is changed through
        // setMenuState.
        switch (menuState) {
          case 0:
            player.active = true;
            MessageScreen.drawPromptScreen(graphics);
            break;
          case 1:
            MessageScreen.drawNoEnergyScreen(graphics);
            break;
          case 2:
            MessageScreen.scrollOffset = 0;
            MessageScreen.drawActivateScreen(graphics);
            break;
          case 3:
            MessageScreen.drawCongratsScreen(graphics);
            break;
          case 4:
            MessageScreen.drawActivationFailed(graphics);
            break;
          default:
            break;
        }

        // A requested close switches to the failure band and clears the flag so it fires once.
        if (menuRequested) {
          this.startSummary();
          menuRequested = false;
          MessageScreen.scrollOffset = 0;
        }
      }

      // Completion: the band with title 1 plays and fades to black, then the summary is drawn
      // while fadeOut uncovers it.
      if (screenState == 3) {
        if (this.phase < 4) {
          this.drawSummaryPanel(graphics);
          return;
        }

        MainCanvas.fillBackground(graphics);
        if (this.fadeOut(graphics)) {
          // Pound confirms. Bonus steps still unpaid are added at 10 each, then the level result
          // is stored and the next screen is chosen.
          if (MainCanvas.isKeyPound()) {
            for (i = 0; i < this.bonusCount; ++i) {
              totalScore += 10;
            }

            // The last level of a stage marks the stage cleared, unlocks, saves and shows the
            // ending or level select. Otherwise levelIndex moves on within the stage and is
            // unlocked if it is past the unlocked level.
            if (levelIndex % MainCanvas.levelsPerStage == MainCanvas.levelsPerStage - 1) {
              MainCanvas.setStageCleared(true);
              MainCanvas.unlockLevel(levelIndex % 10);
              MainCanvas.saveProgress();
              MainCanvas.slotChoice = 0;
              if (MainCanvas.isGameCompleted()) {
                MainCanvas.showEnding();
              } else {
                MainCanvas.showLevelSelect();
              }
            } else {
              if (levelIndex % MainCanvas.levelsPerStage < MainCanvas.levelsPerStage - 1) {
                ++levelIndex;
              }

              if (levelIndex % 10 > MainCanvas.getUnlockedLevel()) {
                MainCanvas.unlockLevel(levelIndex % MainCanvas.levelsPerStage);
                MainCanvas.saveProgress();
              }

              MainCanvas.slotChoice = 0;
              MainCanvas.showLevelSelect();
              return;
            }
          } else {
            // skip the count-up and add the remaining bonus at once
            if (!this.summaryDone && MainCanvas.isFireDown()) {
              // Jumping to row 4 and tick 25 shows every row and the total on this frame.
              this.summaryRow = 4;
              this.summaryDone = true;
              this.panelTick = 25;

              for (int bonus = 0; bonus < this.bonusCount; ++bonus) {
                totalScore += 10;
              }

              this.bonusCount = 0;
              MainCanvas.resetInput();
            }

            MainCanvas.drawPanelTicker(graphics);
            graphics.setColor(65535);

            // Labels appear as summaryRow grows, 20 pixels apart from y 5.
            for (i = 0; i < this.summaryRow; ++i) {
              graphics.drawString(this.summaryLabels[i], 44, 5 + i * 20, 17);
            }

            for (i = 0; i < this.summaryRow; ++i) {
              // Row 3 is shown as minutes and seconds from elapsedTicks; the other rows are plain
              // numbers.
              if (i == 3) {
                int rowY = 5 + i * 20;
                MainCanvas.resetClip(graphics);
                this.seconds = this.elapsedTicks / 10 % 60;
                this.minutes = this.elapsedTicks / 10 / 60;
                MainCanvas.drawTime(graphics, 132, rowY, this.minutes, this.seconds);
              } else {
                MainCanvas.drawNumber(graphics, 132, 5 + i * 20, this.scoreRows[i]);
              }
            }

            // panelTick stops at 25. Rows appear at ticks 5, 10, 15 and 20, and tick 20 returns
            // early, so the total first shows at 25.
            if (this.panelTick != 25) {
              ++this.panelTick;
            }

            if (this.panelTick == 5) {
              this.summaryRow = 1;
            } else if (this.panelTick == 10) {
              this.summaryRow = 2;
            } else if (this.panelTick == 15) {
              this.summaryRow = 3;
            } else if (this.panelTick == 20) {
              this.summaryRow = 4;
              return;
            }

            // The total counts up by 10 per frame while bonus steps remain. With 5 steps it takes
            // 5 frames, then summaryDone stops the count.
            if (this.panelTick == 25) {
              graphics.setColor(16370825);
              graphics.drawString(this.totalLabel, 88, 85, 17);
              MainCanvas.drawScore(graphics, 106, 105, totalScore);
              if (!this.summaryDone) {
                if (this.bonusCount > 0) {
                  this.bonusCount--;
                  totalScore += 10;
                }

                if (this.bonusCount == 0) {
                  this.summaryDone = true;
                }
              }
            }
          }
        }

      } else {
        // Failure: once its band has finished, play returns to level select.
        if (screenState == 2) {
          if (this.phase < 4) {
            this.drawSummaryPanel(graphics);
            return;
          }

          MainCanvas.showLevelSelect();
        }
      }
    }
  }

  /**
   * Counts a paid revive in the payment record that the constructor loaded into cryptKey.
   */
  static void activate() {
    // Byte 1 is incremented in memory and the whole record is saved at once.
    ++cryptKey[1];
    SaveData.save(cryptKey, MessageScreen.moneyCountKey);
  }

  public static void setMenuState(byte state) {
    menuState = state;
  }

  static void advanceMenu() {
    MainCanvas.showMenu();
  }

  static boolean isPlaying() {
    // The tutorial dialog counts as playing as well as state 1.
    return screenState == 1 || screenState == 5;
  }

  public final void onTick() {
    if (screenState == 1) {
      // The player advances only in state 1. Right soft opens the menu only when no in-game prompt
      // is showing.
      player.update();
      if (menuState == -1 && MainCanvas.isRightSoft()) {
        MainCanvas.showMenu();
      }

    }
  }

  /**
   * Moves the typewriter to the next page and restarts it from the first character. It returns
   * false on the last page, leaving the box unchanged.
   */
  private static boolean advanceDialog() {
    if (textBox.currentPage < textBox.pageCount - 1) {
      textBox.charsShown = 0;
      textBox.visibleLines = 0;
      ++textBox.currentPage;
      textBox.typing = true;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Typewriter state for the tutorial box. The first line of the current page is
   * lines[currentPage * linesPerPage], and visibleLines indexes within that page.
   */
  final class TextBox {

    int textX;
    int textY;
    int visibleLines;
    int charsShown;
    int currentPage;
    int linesPerPage;
    int pageCount;
    boolean typing;
    String[] lines;

    public final void startTyping(int x, int y, int height, String[] text) {
      this.textX = 5;
      this.textY = y;
      this.charsShown = 0;
      this.visibleLines = 0;
      this.currentPage = 0;
      // Lines per page come from the 45-pixel box height: a font height of 15 gives 3.
      this.linesPerPage = 45 / MainCanvas.getFontHeight();
      // Page count rounds up, so 7 lines at 3 per page make 3 pages.
      this.pageCount = text.length / this.linesPerPage + (text.length % this.linesPerPage == 0 ? 0 : 1);
      this.lines = text;
      this.typing = true;
    }
  }

  /**
   * The wide screen shake played when an enemy bullet bursts on the player.
   */
  final class HitFeedback {

    final void play() {
      // Asks MainCanvas for a shake of strength 5.
      MainCanvas.startShake(5);
    }
  }

  /**
   * A kill's coin reward floating at map position (x, y). frame indexes coinFrames and finished
   * marks it for removal.
   */
  final class ScorePopup {

    int x;
    int y;
    int value;
    int frame;
    boolean finished;

    ScorePopup(int x, int y, int value) {
      this.x = x;
      this.y = y;
      this.value = value;
    }
  }
}

/*
 * Runs the whole game on one full-screen canvas, driven by its own thread. run() ticks about every
 * 40 ms, and each tick calls handleInput, update and a synchronous repaint. While inTransition is
 * set, the int screen selects a splash, menu, text or name-entry screen, served by updateTimers,
 * handleMenuKey and drawScreen. Otherwise the int state drives level play through update,
 * handleInput and paint. A level is unpacked from the shared byte array mapData into floor, wall,
 * tile and piece grids, optionally rotated, prerendered into mapBuffer and animated through Sprite
 * pieces. Progress, options and high scores live in two record stores, and audio goes through MIDI
 * players and one tone Sound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The key and visibility callbacks only record flags and codes. handleInput and update run on the
 * thread started in the constructor, which is why most fields are plain and only shown and running
 * are volatile.
 */
public final class GameScreen extends FullCanvas implements Runnable {
  private Thread thread;
  /**
   * Set by showNotify and cleared by hideNotify. While it is false, run() skips input, update and
   * painting but keeps looping.
   */
  public volatile boolean shown;
  /**
   * Loop flag for run(). exitGame clears it, and run() then leaves its loop and calls
   * Slyder.quit().
   */
  private volatile boolean running;

  /**
   * Layout size. Slyder.forcedWidth and Slyder.forcedHeight replace the canvas size when they are
   * not -1.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Real canvas height, read once before any forced height is applied.
   */
  private final int canvasHeight;

  // menu / splash screen shown while inTransition is set
  private int screen;
  /**
   * Screen the back key (-7) returns to from several menus. The value -1 makes the high-score
   * screen use text 0 for its right label instead of 17, and setScreen(2) then resets it to 0.
   */
  private int returnScreen;

  // level play state machine: 0 heading to the level, 1 showing a tip,
  // 2 playing, 3 pieces sliding, 4 level complete, 5 piece lost,
  // 6 retry prompt, 7 all levels done, 8 / 9 new level group reached
  private int state;
  /**
   * True while a menu or splash screen owns input and painting. setSoftKeys clears it to hand
   * control back to level play without touching the level.
   */
  private boolean inTransition;

  /**
   * The 69 localized strings read by loadTexts. Soft-key labels, titles, messages and menu entries
   * are all indices into this array.
   */
  private String[] texts;
  private Graphics currentGraphics;

  /**
   * Last key code after the soft-key swap. gameAction is its mapped game action, and both are
   * overwritten by releases as well as presses.
   */
  private int keyCode;
  private int gameAction;
  /**
   * keyPressed sets keyDownPending and keyReleased sets keyUpPending. handleInput consumes each
   * flag at most once per tick on the game thread, so two presses within one 40 ms tick count
   * once.
   */
  private boolean keyDownPending;
  private boolean keyUpPending;

  /**
   * While true, the direction keys pan the view instead of pushing pieces. FIRE toggles it, but
   * only on maps larger than the play area.
   */
  private boolean dragging;
  /**
   * View position saved when drag mode starts. The value -1 in both coordinates means nothing is
   * saved.
   */
  private int savedScrollX = -1;
  private int savedScrollY = -1;

  // level play
  private int setType;
  /**
   * Level counts of the two sets, taken from the first two bytes of mapData each time a level is
   * parsed.
   */
  private int setOneLevelCount;
  private int setTwoLevelCount;
  /**
   * 1-based position in the active set. For set 32, parseLevel maps it through an order table to
   * the stored level.
   */
  private int levelNumber;

  /**
   * Counts ticks while any piece moves. On every fourth consecutive moving tick, movePieces(false)
   * applies tiles, walls and collisions.
   */
  private int frameCounter;
  /**
   * Direction code of the current push: 1 up, 2 left, 5 right, 6 down. movePieces uses it to
   * choose the scan order.
   */
  private int moveDirection;
  /**
   * Goal animation frame, 0 to 5, or 6 while collectible tiles remain. drawMap uses animFrame*16
   * as the x offset into goalImage, so frame 6 reads x 96.
   */
  private int animFrame;
  /**
   * Time of the last goal frame step, used for the 100 ms animation interval.
   */
  private long lastFrameTime;

  /**
   * moveCount counts pushes in the current attempt and is zeroed by beginPlay. totalMoves is
   * zeroed only by loadLevel, so it accumulates over a set-32 run and is the value ranked in the
   * high-score table.
   */
  private int moveCount;
  private int totalMoves;

  /**
   * True when the current attempt was restarted in place from the retry prompt or the in-game
   * menu. In that case the level-complete banner does not slide in.
   */
  private boolean fromStart;

  private Random random;

  private String titleLine1;
  private String titleLine2;
  private String textBlock;
  private String textExtra = "";

  /**
   * Index of the tip string last read by loadTip. It is kept so the language menu can reload the
   * same tip in the new language.
   */
  private int tipIndex;

  /**
   * Vertical position of the title or banner panel in hundredths of a pixel. paint divides by 100,
   * so 1900 puts the panel text at 19 px.
   */
  private int slideOffset;
  /**
   * Added to slideOffset every tick while the panel moves, and itself grows by 15 each tick, which
   * gives an accelerating slide. It is 0 while the panel rests.
   */
  private int slideSpeed;
  /**
   * True while the level title panel is on screen. Pushes and the cheat keys are ignored until
   * updateSlide has moved it out and cleared this flag.
   */
  private boolean showingText;
  /**
   * Chooses between the one-line panel, starting at -300, and the two-line layout, starting at
   * -1100. It also shifts the tip text position in startTip.
   */
  private boolean hasLevelTitle;
  private boolean sliding;
  /**
   * Placed between the level label and the level number in the set-31 HUD.
   */
  private String labelSeparator;

  /**
   * Start time for the timed waits. These cover the 2 s level-complete and lost delays, the 1.5 s
   * title rest, the 2 s splash screens and the 2 s window between cheat keys.
   */
  private long stateStartTime;

  private Image backgroundImage;
  private Image spriteSheet;
  private Image hudImage;
  private Image lightImage;
  private Image hudIcon;
  /**
   * Index in pieces of the type-1 piece the view follows. initLevel picks the lowest such index.
   */
  private int selectedPiece;
  /**
   * Direction of the slide in progress, including one started by an arrow tile. scrollMap follows
   * it.
   */
  private int pushDirection;

  /**
   * Set when the platform property starts with the first checked prefix. It selects the fixed key
   * table in mapKey.
   */
  private boolean isNokia3650;
  /**
   * Set for the second checked prefix. loadMusic then leaves the hit-wall tone gain unchanged.
   */
  public boolean isNokia7650;

  private Sprite currentSprite;
  /**
   * Cleared while pieces slide or while the selected piece is off screen. The HUD shows one of two
   * indicator frames from it.
   */
  private boolean canMove;
  /**
   * Set when state 8 or 9 is entered. The next update plays sound 8 and saves once, and until then
   * the confirm key cannot dismiss the screen.
   */
  private boolean showingComplete;
  /**
   * Makes the next playing tick play sound 4 once.
   */
  private boolean startSoundPending;
  /**
   * Set by hideNotify. The next run() tick pauses into the in-game menu or silences music, then
   * clears it.
   */
  private boolean hidden;

  /**
   * Right edge of the move counter, 10 px in from the screen's right side.
   */
  private int scoreX;
  /**
   * Scroll arrows are centred around the middle of the screen just above the soft-key row.
   * downArrowX is finished in loadImages once the arrow size is known.
   */
  private int upArrowX;
  private int upArrowY;
  private int downArrowX;
  private int downArrowY;
  /**
   * Y of the loading text shown in state 0, 40 px above the bottom.
   */
  private int loadingTextY;
  /**
   * Half the size of arrowsImage. drawArrows cuts that image into four equal quadrants.
   */
  private int arrowHalfWidth;
  private int arrowHalfHeight;
  private int hudIconHalfWidth;
  private int hudIconHeight;
  private int backgroundWidth;

  // cheat mode, toggled by a key sequence on the about screen
  private boolean cheatsEnabled = false;
  /**
   * Progress through the about-screen key sequence, from 0 to 8. handleInput steps it.
   */
  private byte cheatState = 0;
  /**
   * Makes the about screen show the cheat ON or OFF line. updateTimers clears it 2 s after the
   * last sequence key.
   */
  public static boolean cheatChanged;

  /**
   * Tile rows and columns drawMap walks per frame, two more than fit on screen. With a 176 by 208
   * screen, visibleRows is (208-2-16-1)/16+2 = 13 and visibleCols is 176/16+2 = 13.
   */
  private int visibleRows;
  private int visibleCols;
  /**
   * A piece is drawn at its pixel position plus view plus mapOffset. Dragging, scrollMap and
   * initLevel move viewX and viewY. The default viewY of 19 keeps the map below the top 19 pixels.
   */
  public int viewX;
  public int viewY;
  /**
   * Centring margins for maps smaller than the play area, 0 on an axis where the map is as large
   * or larger.
   */
  public int mapOffsetX;
  public int mapOffsetY;
  /**
   * First tile column and row drawn by drawMap, derived from the view by updateViewCoords.
   */
  private int firstTileRow;
  private int firstTileCol;
  /**
   * Map size in pixels, 16 per cell.
   */
  private int mapPixelWidth;
  private int mapPixelHeight;
  /**
   * Pan step applied every tick while a direction key is held in drag mode. Releasing the key
   * zeroes it.
   */
  private int dragDx;
  private int dragDy;
  /**
   * Type-1 pieces still to finish. The level completes when finishPiece brings it to 0.
   */
  private int heroCount;
  /**
   * Counts of tile 8 and of remaining tile 11. A type-1 piece finishes on tile 8 only when no tile
   * 11 is left, or on the last tile 11 when the map has no tile 8.
   */
  private int goalCount;
  private int collectibleCount;
  /**
   * Direction queued by an arrow tile. updatePieces starts it once all pieces have stopped and are
   * ready. 0 means none.
   */
  private int pendingPush;
  /**
   * True when the map reaches the screen width or the height below the top 19 pixels. It enables
   * drag mode, view following and the on-screen test.
   */
  private boolean mapLargerThanScreen;

  private int mapRows;
  private int mapCols;
  /**
   * Sized [mapRows+1][mapCols]. Entry [r][c] is the edge above cell (r,c), so [r+1][c] is the edge
   * below it.
   */
  private boolean[][] horizontalWalls;
  /**
   * Sized [mapCols+1][mapRows] and indexed column first. Entry [c][r] is the left edge of cell
   * (r,c) and [c+1][r] is its right edge.
   */
  private boolean[][] verticalWalls;
  /**
   * 1 where a cell has floor. A moving piece on a 0 cell or outside the grid drops.
   */
  private int[][] floorTiles;
  /**
   * A (mapRows+1) by (mapCols+1) grid of wall joints. Each entry is -1 or a packed source offset,
   * x << 16 | y, into cornerImage.
   */
  private int[][] cornerTiles;
  /**
   * Optional overlay cells drawn over the pieces. It is null when the level record has no overlay.
   */
  private int[][] decorTiles;
  private Sprite[] pieces;
  /**
   * Occupancy grid holding piece index + 1, with 0 for an empty cell. movePieces replaces it with
   * a fresh grid on every step.
   */
  private int[][] pieceIndex;
  /**
   * Special tile code per cell, 0 for plain. During play 11 becomes 17, 16 becomes 18 and 12 to 15
   * become 19 to 22. initLevel undoes all of these, and resetArrowTiles undoes the arrow ones.
   */
  private int[][] tileMap;
  /**
   * Scratch list of the pieces isAscending reports during a frame. drawMap draws them last. Its
   * length is the type-1 count set by initLevel.
   */
  private int[] drawOrder;

  private Image floorImage;
  private Image verticalWallImage;
  private Image horizontalWallImage;
  private Image cornerImage;
  private Image goalImage;
  /**
   * A 202 by 218 off-screen image holding background, floor, fixed tiles, walls and joints, drawn
   * with a 5-pixel margin. renderMapBuffer fills it once per built level.
   */
  private Image mapBuffer;

  /**
   * Whole contents of /map.dat, 6566 bytes: two count bytes, the set-32 order table, a table of
   * 2-byte level offsets, then the packed level records.
   */
  private static byte[] mapData;

  // menus
  private int menuRows;
  /**
   * Line pitch of menu and high-score rows: bold font height plus 2.
   */
  private int menuLineHeight;
  /**
   * Text ids of the current menu's entries. handleMenuKey dispatches on the selected id, and
   * drawMenu prints texts[id].
   */
  private int[] menuItems;
  private int menuItemCount;
  /**
   * Visible window over the items, with lastVisibleItem exclusive. It is at most menuRows wide.
   */
  private int firstVisibleItem;
  private int lastVisibleItem;
  private int selectedItem;
  /**
   * Text ids drawn in the bottom corners by drawSoftKeys. -1 hides a label.
   */
  private int leftSoftKey;
  private int rightSoftKey;

  /**
   * musicOn gates the theme and the other music-gated players. soundOn gates the in-game effects.
   * Both are persisted in flags[0] and flags[1].
   */
  public static boolean musicOn;
  public static boolean soundOn;
  /**
   * Persisted in flags[2] and flags[3] by saveOptions.
   */
  public static boolean extraUnlocked1;
  public static boolean extraUnlocked2;

  /**
   * Becomes true 2 s into the title screen. From then on a key leaves the title and the prompt
   * blinks.
   */
  private boolean introDone;
  private String pendingName;
  /**
   * Blinking title prompt: the phase toggles between 0 and 1 every 200 ms, measured from
   * blinkTime.
   */
  private int blinkPhase;
  private long blinkTime;
  /**
   * Time of the last step of the title-screen eye animation.
   */
  private long eyesTime;
  /**
   * Mirror saveData[3] and saveData[4]. They decide the order of the continue and new-game
   * entries, whether continue can be moved to, and whether starting over asks for confirmation.
   */
  public boolean setOneInProgress;
  public boolean setTwoInProgress;

  /**
   * Tip screen layout computed in startTip: the text top and four picture rows 18 px apart.
   */
  private int textTop;
  private int pictureY1;
  private int pictureY2;
  private int pictureY3;
  private int pictureY4;
  /**
   * Y just below the first part of a two-part tip, where drawTipScreen places the second picture.
   */
  private int textBottom;
  /**
   * Number of wrapped lines skipped at the top of scrolling text. drawWrappedText lowers
   * maxScrollLine to the current value once the end of the text is shown, and callers reset it to
   * 100 when scrolling returns to 0.
   */
  private int scrollLine;
  private int maxScrollLine;

  private Font titleFont;
  private Font boldFont;
  private Font smallFont;
  private Font menuFont;

  private Image logoImage;
  private Image titleImage;
  private Image arrowsImage;
  private Image eyesImage;
  private Image flagsImage;
  private Image pauseArrowImage;

  /**
   * Title-screen eye cycle, steps 0 to 6. Odd steps last 80 ms and show eyesImage.
   */
  private int animStep;
  /**
   * Screen the language menu returns to: 0 on the first start and 3 when opened from options.
   */
  private int languageReturnScreen;
  /**
   * Level started after the overwrite confirmation on screen 53.
   */
  private int pendingLevel;

  /**
   * Resource names for the chosen language, set by initLanguage or by the language menu.
   */
  public static String tipFile;
  public static String textFile;
  public static String levelFile;

  /**
   * menuFont widths of chars 0 to 255, cached by initGame. The wrap routines use it for chars
   * below 256, whatever font they draw with.
   */
  public byte[] fontWidthsBuffer;

  // name entry
  private int cursorPos;
  private int nameLength;
  private int lastKey;
  private int keyRepeat;
  private boolean charPending;
  /**
   * Time of the last letter key. It drives the 1 s commit and the cursor blink.
   */
  private long lastKeyTime;
  private StringBuffer nameBuffer;

  /**
   * Up to 5 entries kept in ascending order of move count. highScoreCount tells how many are used.
   */
  public String[] highScoreNames;
  public int[] highScoreValues;
  /**
   * Eight option bytes saved in slyder.dat: [0] music, [1] sound, [2] and [3] the extraUnlocked
   * flags, [5] and [6] the unlocks of the level-51 and level-101 start points, [7] the language
   * index. [4] is set to 1 on first run.
   */
  public byte[] flags;
  public byte highScoreCount;
  /**
   * Five ints that saveProgress writes as 20 big-endian bytes.
   */
  public int[] saveData;
  /**
   * Id returned by the last addRecord. Both loaders read record 1.
   */
  private int recordId;

  /**
   * Static players created by loadMusic. A null player is skipped by playSound.
   */
  private static Player themePlayer;
  private static Player rollerPlayer;
  private static Player fallPlayer;
  private static Player gameOverPlayer;
  private static Player levelStartPlayer;
  private static Player unlockPlayer;
  private static Player succeedPlayer;
  private static Player vatPlayer;
  private static Sound hitWallSound;
  /**
   * Player started last, which stopSound stops.
   */
  private static Player currentPlayer;

  /**
   * Sizes the layout from the canvas or the forced size, checks the platform for two models,
   * creates the fonts and reads saved data through initGame, then starts the game thread. The
   * first ticks run updateTimers at screen -1.
   */
  public GameScreen() {
    canvasHeight = getHeight();
    if (Slyder.forcedWidth != -1) screenWidth = Slyder.forcedWidth;
    else screenWidth = getWidth();
    if (Slyder.forcedHeight != -1) screenHeight = Slyder.forcedHeight;
    else screenHeight = canvasHeight;
    scoreX = screenWidth - 10;
    upArrowX = (screenWidth >> 1) + 1;
    upArrowY = screenHeight - 28;
    downArrowY = screenHeight - 24;
    loadingTextY = screenHeight - 40;
    isNokia3650 = false;
    // The first prefix picks the fixed key table in mapKey. The second prefix keeps loadMusic from
    // changing the tone gain.
    String platform = System.getProperty("microedition.platform");
    if (platform.startsWith("Nokia3650")) isNokia3650 = true;
    else if (platform.startsWith("Nokia7650")) isNokia7650 = true;
    visibleRows = ((screenHeight - 2 - 16) - 1) / 16 + 2;
    visibleCols = screenWidth / 16 + 2;
    // Seeded from the clock. It is only used to choose the random quarter-turns of set-32 levels.
    random = new Random(System.currentTimeMillis());
    thread = new Thread(this);
    labelSeparator = ": ";
    // -1 matches no level state, so nothing level-related is painted or updated before a level
    // exists.
    state = -1;
    dragging = false;

    initGame();
    // initGame does not touch inTransition or running, so both are still false here and the thread
    // always starts. Setting inTransition routes the first ticks to updateTimers and drawScreen.
    if (!inTransition && !running) {
      inTransition = true;
      running = true;
      shown = true;
      thread.start();
    }
  }

  /**
   * Writes both record stores before clearing running, so the loop ends only after the saves are
   * done.
   */
  private void exitGame() {
    saveOptions();
    saveProgress();
    running = false;
  }

  public final void showNotify() {
    shown = true;
  }

  public final void hideNotify() {
    shown = false;
    hidden = true;
  }

  /**
   * Stops audio and shows the in-game menu (screen 7) without touching level state. Its item 8
   * resumes through setSoftKeys and item 27 restarts through beginPlay(true).
   */
  private void openMenu() {
    stopSound();
    inTransition = true;
    setScreen(7);
  }

  /**
   * Leaves menu mode for level play, resets text scrolling and picks labels for the current state.
   * The retry prompt gets 21 and 22, the text states 1, 7, 8 and 9 get 18 alone, and the rest get
   * 54 alone.
   */
  private void setSoftKeys() {
    inTransition = false;
    scrollLine = 0;
    maxScrollLine = 100;
    if (state == 6) { // retry prompt
      leftSoftKey = 21;
      rightSoftKey = 22;
    } else if (state == 7 || state == 1 || state == 9 || state == 8) {
      leftSoftKey = 18;
      rightSoftKey = -1;
    } else {
      leftSoftKey = 54;
      rightSoftKey = -1;
    }
  }

  // ===========================================================================
  // Resource loading
  // ===========================================================================

  private void loadImages() {
    // Loads the play and menu images in one try block, so an exception skips every later load.
    // Only arrowsImage and hudIcon are checked before their sizes are derived. updateTimers calls
    // this once, when splash 101 ends.
    Sprite.loadImages();
    try {
      hudImage = Image.createImage("/hud.png");
      lightImage = Image.createImage("/red_green_light.png");
      hudIcon = Image.createImage("/hud_icon.png");
      spriteSheet = Image.createImage("/sprites.png");
      arrowsImage = Image.createImage("/arrows.png");
      goalImage = Image.createImage("/goal.png");
      flagsImage = Image.createImage("/flags.png");
      pauseArrowImage = Image.createImage("/pause_arrow.png");
      if (arrowsImage != null) {
        arrowHalfWidth = arrowsImage.getWidth() >> 1;
        arrowHalfHeight = arrowsImage.getHeight() >> 1;
        downArrowX = (screenWidth >> 1) - arrowHalfWidth - 1;
      }
      if (hudIcon != null) {
        hudIconHalfWidth = hudIcon.getWidth() >> 1;
        hudIconHeight = hudIcon.getHeight();
      }
      verticalWallImage = Image.createImage("/v.png");
      horizontalWallImage = Image.createImage("/h.png");
      cornerImage = Image.createImage("/corners.png");
      backgroundImage = Image.createImage("/bg.png");
      floorImage = Image.createImage("/tile.png");
      // The board buffer has a fixed size; maps are prerendered into it with a 5 px margin on the
      // top and left.
      mapBuffer = Image.createImage(202, 218);
      backgroundWidth = backgroundImage.getWidth();
    } catch (Exception e) {
    }
  }

  /**
   * Reads 69 UTF strings in order. It then builds text 66 from texts 63 to 66 and the Slyder app
   * properties, and fills the '#' in text 67 with setOneLevelCount. A read failure leaves the
   * remaining entries null, and drawTextId skips null entries.
   */
  private void loadTexts(String file) {
    DataInputStream dis = null;
    texts = new String[69];
    try {
      dis = new DataInputStream(getClass().getResourceAsStream(file));
      if (null != dis) {
        for (int i = 0; i < 69; i++) texts[i] = dis.readUTF();
      }
      texts[66] = texts[63] + Slyder.appName + "  " + texts[64] + Slyder.vendor
          + "  " + texts[65] + Slyder.appVersion + "   " + texts[66];
      // Example: a text 67 of "A # B" with 150 levels becomes "A 150 B". Without a '#',
      // substring(0, -1) throws and the catch leaves text 67 as read.
      int m = texts[67].indexOf('#');
      String text = texts[67].substring(0, m);
      String text2 = texts[67].substring(m + 1, texts[67].length());
      texts[67] = text + setOneLevelCount + text2;
    } catch (Exception e) {
    } finally {
      try {
        System.gc();
        if (dis != null) dis.close();
      } catch (Exception e) {
      }
    }
  }

  // reads a single tip text by index
  private void loadTip(int index, String file) {
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(getClass().getResourceAsStream(file));
      if (null != dis) {
        int i = 0;
        // Skips index strings to reach the wanted tip. Tips 8 and 10 also read the following
        // string into textExtra, which is why startTip never asks for indices 9 or 11.
        while (i < index) {
          dis.readUTF();
          i++;
        }
        textBlock = dis.readUTF();
        if (index == 8 || index == 10) textExtra = dis.readUTF();
      }
    } catch (Exception e) {
    } finally {
      try {
        if (dis != null) dis.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Starts a level from a menu. It zeroes both move counters, then beginPlay(false) sets state 0
   * so the next update builds the level, and the effect players are realized and prefetched.
   */
  private void loadLevel(int level) {
    levelNumber = level;
    moveCount = 0;
    totalMoves = 0;
    dragging = false;
    showingComplete = false;
    startSoundPending = false;
    beginPlay(false);
    prefetchMusic();
  }

  /**
   * Called when the 2 s level-complete wait ends or by the cheat key. Past the last level of the
   * active set it enters state 7 and plays sound 1. Otherwise it increments levelNumber and lets
   * state 0 build the next level. Set 31 is bounded by setOneLevelCount and every other set by
   * setTwoLevelCount.
   */
  private void nextLevel() {
    boolean finished = false;
    if (setType == 31) {
      if (levelNumber >= setOneLevelCount) finished = true;
    } else if (levelNumber >= setTwoLevelCount) {
      finished = true;
    }
    scrollLine = 0;
    maxScrollLine = 100;
    if (finished) {
      showingText = false;
      state = 7;
      leftSoftKey = 18;
      rightSoftKey = -1;
      playSound(1);
    } else {
      levelNumber++;
      beginPlay(false);
    }
  }

  private void previousLevel() {
    // Level 1 is the floor, so the cheat key does nothing there.
    if (levelNumber > 1) {
      levelNumber--;
      beginPlay(false);
    }
  }

  /**
   * Enters state 5. update shows it for 2 s from stateStartTime, then turns it into the retry
   * prompt.
   */
  private void startLostDelay() {
    state = 5;
    leftSoftKey = 54;
    rightSoftKey = -1;
    stateStartTime = System.currentTimeMillis();
  }

  /**
   * With fromStart true, the current level restarts in place: initLevel resets the grids already
   * parsed, the title panel slides in and play begins in state 2 without a tip or rebuild. With
   * false, it only sets state 0 with no labels, and update rebuilds the level next tick. Both
   * clear the move count and any queued arrow push.
   */
  private void beginPlay(boolean fromStart) {
    frameCounter = 0;
    moveCount = 0;
    pendingPush = 0;
    lastFrameTime = System.currentTimeMillis();
    this.fromStart = fromStart;
    dragging = false;
    if (fromStart) {
      initLevel();
      slideSpeed = 10;
      showingText = true;
      sliding = true;
      if (hasLevelTitle) {
        // -300 and -1100 hundredths start the one- or two-line panel above the screen, and
        // updateSlide brings it down to 1900.
        slideOffset = -300;
      } else {
        slideOffset = -1100;
      }
      canMove = true;
      state = 2;
      leftSoftKey = 54;
      rightSoftKey = -1;
    } else {
      state = 0;
      leftSoftKey = -1;
      rightSoftKey = -1;
    }
  }

  private void startTip() {
    // match the current level to a tip; levels without one start right away
    tipIndex = 0;
    // Tip indices 9 and 11 are skipped because loadTip reads them as the second parts of tips 8
    // and 10.
    switch (levelNumber) {
      case 1:
        tipIndex = 0;
        break;
      case 2:
        tipIndex = 1;
        break;
      case 4:
        tipIndex = 2;
        break;
      case 6:
        tipIndex = 3;
        break;
      case 9:
        tipIndex = 4;
        break;
      case 13:
        tipIndex = 5;
        break;
      case 15:
        tipIndex = 6;
        break;
      case 18:
        tipIndex = 7;
        break;
      case 20:
        tipIndex = 8;
        break;
      case 23:
        tipIndex = 10;
        break;
      case 25:
        tipIndex = 12;
        break;
      default:
        startSoundPending = true;
        state = 2;
        leftSoftKey = 54;
        rightSoftKey = -1;
        break;
    }
    // Only levels listed above reach this point, because the default branch has already moved
    // state to 2.
    if (state == 0) {
      loadTip(tipIndex, tipFile);
      scrollLine = 0;
      maxScrollLine = 100;
      int offset;
      if (hasLevelTitle) offset = 5;
      else offset = 16;
      // Example: with hasLevelTitle and a 12 px small font, textTop is 19 + 5 + 12 + 15 = 51, and
      // the picture rows sit at 51, 69, 87 and 105.
      textTop = 19 + offset + smallFont.getHeight() + 15;
      pictureY1 = textTop;
      pictureY2 = pictureY1 + 18;
      pictureY3 = pictureY2 + 18;
      pictureY4 = pictureY3 + 18;
      // Parks the panel fully shown at 19 px. updateSlide leaves it there while state is 1. Once
      // the tip is dismissed, handleInput zeroes slideSpeed and restarts stateStartTime, so the
      // panel rests 1.5 s before sliding away.
      slideOffset = 1900;
      sliding = false;
      canMove = true;
      state = 1;
      leftSoftKey = 18;
      rightSoftKey = -1;
    }
  }

  /**
   * Keeps the selected piece visible while it slides on a large map. A 4 px step is taken only
   * when the map reaches the play area on that axis and the piece has passed the middle of the
   * screen in the direction of travel.
   */
  private void scrollMap(int direction) {
    int pieceX = pieces[selectedPiece].pixelX + viewX + mapOffsetX;
    int pieceY = pieces[selectedPiece].pixelY + viewY + mapOffsetY;
    switch (direction) {
      case 1: // up
        if (mapPixelHeight + 10 >= screenHeight - 19
            && pieceY - 19 <= (screenHeight - 19) >> 1) {
          viewY += 4;
          // viewY never exceeds 24, which leaves 5 px of margin below the top 19 pixels, as
          // applyDrag does.
          if (viewY > 24) viewY = 24;
        }
        break;
      case 2: // left
        if (mapPixelWidth + 10 >= screenWidth && pieceX <= screenWidth >> 1) {
          viewX += 4;
          if (viewX > 5) viewX = 5;
        }
        break;
      case 5: // right
        if (mapPixelWidth + 10 >= screenWidth
            && screenWidth - pieceX <= screenWidth >> 1) {
          viewX -= 4;
          // Example: a 176 px screen and 20 columns (320 px) give a lowest viewX of 176 - 320 - 5
          // = -149.
          if (viewX < screenWidth - mapPixelWidth - 5)
            viewX = screenWidth - mapPixelWidth - 5;
        }
        break;
      case 6: // down
        if (mapPixelHeight + 10 >= screenHeight - 19
            && (screenHeight - 19) - pieceY <= (screenHeight - 19) >> 1) {
          viewY -= 4;
          // Example: a 208 px screen and 15 rows (240 px) give a lowest viewY of 208 - 19 - 240 +
          // 10 = -41.
          if (viewY < screenHeight - 19 - mapPixelHeight + 10)
            viewY = screenHeight - 19 - mapPixelHeight + 10;
        }
        break;
    }
    updateViewCoords();
  }

  /**
   * Starts a move. Every piece gets the direction, last index first, the counters go up, and
   * movePieces(true) checks walls and neighbours right away without tile effects. State 3 lasts
   * until updatePieces sees every piece stopped.
   */
  private void pushPieces(int direction) {
    moveDirection = direction;
    pushDirection = direction;
    canMove = false;
    frameCounter = 0;
    state = 3;
    leftSoftKey = 54;
    rightSoftKey = -1;
    moveCount++;
    totalMoves++;
    for (int i = pieces.length - 1; i >= 0; i--) {
      pieces[i].move(moveDirection);
    }
    movePieces(true);
  }

  // ===========================================================================
  // Game logic
  // ===========================================================================

  private void updatePieces() {
    // Updates every piece with the tick counter and counts moving and ready pieces. An exception
    // stops the loop at that piece and leaves the counts partial.
    currentSprite = null;
    int readyCount = 0;
    int movingCount = 0;
    int i = 0;
    int n = pieces.length;
    frameCounter++;
    try {
      while (i < n) {
        currentSprite = pieces[i];
        currentSprite.update(frameCounter);
        if (currentSprite.isMoving()) movingCount++;
        if (currentSprite.isReady()) readyCount++;
        i++;
      }
    } catch (Exception e) {
    }
    // Four consecutive moving ticks make one step: tile effects and collisions are applied through
    // movePieces(false).
    if (frameCounter == 4) {
      frameCounter = 0;
      movePieces(false);
    }
    if (movingCount == 0) frameCounter = 0;
    // When a slide ends with an arrow push queued, all pieces start again in that direction once
    // every piece reports ready. Otherwise play resumes in state 2 and fired arrow tiles revert so
    // they can fire again.
    if (state == 3 && movingCount == 0) {
      if (pendingPush > 0) {
        if (readyCount == n && frameCounter == 0) {
          for (int j = 0; j < n; j++) {
            pieces[j].move(pendingPush);
          }
          pushDirection = pendingPush;
          pendingPush = 0;
          movePieces(true);
          return;
        }
      } else {
        canMove = true;
        state = 2;
        leftSoftKey = 54;
        rightSoftKey = -1;
        resetArrowTiles();
      }
    }
  }

  /**
   * Turns fired arrow codes 19 to 22 back into 12 to 15, the same mapping initLevel applies.
   */
  private void resetArrowTiles() {
    for (int r = 0; r < mapRows; r++) {
      for (int c = 0; c < mapCols; c++) {
        switch (tileMap[r][c]) {
          case 19:
            tileMap[r][c] = 12;
            break;
          case 20:
            tileMap[r][c] = 13;
            break;
          case 21:
            tileMap[r][c] = 14;
            break;
          case 22:
            tileMap[r][c] = 15;
            break;
        }
      }
    }
  }

  // slide the level title panel
  private void updateSlide() {
    // Slide-in: the speed grows by 15 per tick. From -300 at speed 10, the offset after k ticks is
    // -300 + 10k + 7.5k(k+1), exactly 1900 at k = 16, where it is clamped and the 1.5 s rest
    // starts.
    if (sliding) {
      slideSpeed += 15;
      slideOffset += slideSpeed;
      if (slideOffset / 100 >= 19) {
        slideOffset = 1900;
        sliding = false;
        slideSpeed = 0;
        stateStartTime = System.currentTimeMillis();
        return;
      }
    } else {
      // Slide-out: once a speed is set again, the panel rises with the same acceleration.
      // showingText turns off when the panel is 3 px (one-line) or 11 px (two-line) above the top.
      if (slideSpeed != 0 && state != 1) {
        int limit;
        if (hasLevelTitle) limit = -3;
        else limit = -11;
        slideSpeed += 15;
        slideOffset -= slideSpeed;
        if (slideOffset / 100 <= limit) showingText = false;
      } else {
        // Rest: after 1.5 s a speed of 10 starts the slide-out on the next tick. In state 1 the
        // first condition fails, so the panel stays put even after the speed is set.
        if (System.currentTimeMillis() - stateStartTime > 1500L) slideSpeed = 10;
        else return;
      }
    }
  }

  private void update() {
    // In menu mode only the screen timers run and level play stays frozen.
    if (inTransition) {
      updateTimers();
      return;
    }
    if (showingText) updateSlide();
    // The goal animates through frames 0 to 5, one per 100 ms, and only after every collectible
    // has been taken.
    if (goalCount > 0 && collectibleCount == 0) {
      long now = System.currentTimeMillis();
      if (now - lastFrameTime >= 100L) {
        animFrame++;
        if (animFrame >= 6) animFrame = 0;
        lastFrameTime = now;
      }
    }
    switch (state) {
      // The level is parsed, rotated and prerendered on the tick after loadLevel or nextLevel, not
      // inside the key handler.
      case 0: // heading to the level
        buildLevel();
        initLevel();
        slideSpeed = 10;
        showingText = true;
        sliding = true;
        if (hasLevelTitle) {
          slideOffset = -300;
        } else {
          slideOffset = -1100;
        }
        if (setType == 31) {
          // The first arrival at level 51 or 101 of set 31 sets flags[5] or flags[6], which
          // unlocks the matching start point in menu 10, and shows state 8 or 9 instead of a tip.
          if (levelNumber == 51 && flags[5] == 0) {
            flags[5] = 1;
            showingText = false;
            showingComplete = true;
            leftSoftKey = 18;
            rightSoftKey = -1;
            state = 8;
          } else if (levelNumber == 101 && flags[6] == 0) {
            flags[6] = 1;
            showingText = false;
            showingComplete = true;
            leftSoftKey = 18;
            rightSoftKey = -1;
            state = 9;
          } else {
            startTip();
          }
        } else {
          startSoundPending = true;
          state = 2;
          leftSoftKey = 54;
          rightSoftKey = -1;
        }
        canMove = true;
        // Drops keys pressed during loading so they cannot push pieces on the first playing tick.
        keyDownPending = false;
        keyUpPending = false;
        return;
      case 2: // playing
        if (startSoundPending) {
          playSound(4);
          startSoundPending = false;
        }
        updatePieces();
        // On large maps drag panning applies, and canMove reports whether the selected piece lies
        // fully inside x 0 to screenWidth and y 19 to screenHeight.
        if (mapLargerThanScreen) {
          applyDrag();
          boolean inView = true;
          int pieceX = pieces[selectedPiece].pixelX + viewX + mapOffsetX;
          int pieceY = pieces[selectedPiece].pixelY + viewY + mapOffsetY;
          if (pieceX < 0 || pieceX + 16 > screenWidth || pieceY < 19
              || pieceY + 16 > screenHeight) inView = false;
          if (!inView) {
            canMove = false;
            return;
          }
          canMove = true;
          return;
        }
        break;
      case 3: // pieces sliding
        updatePieces();
        // The view follows only while the selected piece itself moves.
        if (mapLargerThanScreen && pieces[selectedPiece].isMoving()) {
          scrollMap(pushDirection);
          return;
        }
        break;
      case 4: // level complete
        updatePieces();
        // Without a restart, the complete banner slides in first. The 2 s wait before nextLevel
        // then counts from the moment updateSlide clamps the banner and resets stateStartTime.
        if (!fromStart && sliding) {
          updateSlide();
          return;
        }
        if (System.currentTimeMillis() - stateStartTime >= 2000L) {
          nextLevel();
          return;
        }
        break;
      case 5: // piece lost
        updatePieces();
        // After 2 s of the lost message, the retry prompt takes over with labels 21 and 22.
        if (System.currentTimeMillis() - stateStartTime >= 2000L) {
          state = 6;
          leftSoftKey = 21;
          rightSoftKey = 22;
          return;
        }
        break;
      case 6: // retry prompt
        updatePieces();
        break;
      case 8:
      case 9:
        // Runs once on entering state 8 or 9: plays sound 8 and stores the unlock flag set when
        // the state was entered.
        if (showingComplete) {
          playSound(8);
          showingComplete = false;
          saveOptions();
          saveProgress();
          return;
        }
        break;
      default:
        break;
    }
  }

  // ===========================================================================
  // Input
  // ===========================================================================

  public final void keyPressed(int key) {
    // The key is only stored here; handleInput acts on it on the game thread. Codes -6 and -7
    // trade places when softKeySwap is set, and drawSoftKeys swaps the label sides to match, so -6
    // always triggers the leftSoftKey action.
    keyCode = key;
    if (Slyder.softKeySwap) {
      if (keyCode == -6) keyCode = -7;
      else if (keyCode == -7) keyCode = -6;
    }
    mapKey();
    keyDownPending = true;
  }

  public final void keyReleased(int key) {
    // A release also overwrites keyCode and gameAction. handleInput reads them to stop drag
    // panning.
    keyUpPending = true;
    keyCode = key;
    if (Slyder.softKeySwap) {
      if (keyCode == -6) keyCode = -7;
      else if (keyCode == -7) keyCode = -6;
    }
    mapKey();
  }

  /**
   * For the first detected model, a fixed table maps navigation codes and keypad digits to game
   * actions, with 9 and 7 as extra up and down keys. Elsewhere getGameAction is used, and a key it
   * rejects leaves the previous gameAction in place.
   */
  private void mapKey() {
    if (isNokia3650) {
      // fixed key mapping for the Nokia 3650 keypad
      if (keyCode == -1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM9) {
        gameAction = Canvas.UP;
      } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM7) {
        gameAction = Canvas.DOWN;
      } else if (keyCode == -3 || keyCode == Canvas.KEY_NUM3) {
        gameAction = Canvas.LEFT;
      } else if (keyCode == -4 || keyCode == Canvas.KEY_NUM8) {
        gameAction = Canvas.RIGHT;
      } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
        gameAction = Canvas.FIRE;
      } else {
        gameAction = 0;
      }
    } else {
      try {
        gameAction = getGameAction(keyCode);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Consumes at most one press and one release per tick. In menu mode the press goes to
   * handleMenuKey and, on the about screen, also to the cheat sequence. In play it is dispatched
   * on state.
   */
  private void handleInput() {
    if (keyDownPending) {
      keyDownPending = false;
      if (keyCode == -10) return; // key code -10 is ignored
      if (inTransition) {
        handleMenuKey();
        if (screen == 5) {
          // about screen: detect the cheat key sequence
          if (keyCode == Canvas.KEY_STAR && cheatState == 0) {
            cheatState = 1;
            stateStartTime = System.currentTimeMillis();
          } else if (System.currentTimeMillis() - stateStartTime <= 2000L) {
            switch (keyCode) {
              case Canvas.KEY_POUND:
                if (cheatState == 1) cheatState++;
                else if (cheatState == 8) {
                  cheatState = 0;
                  cheatsEnabled = !cheatsEnabled;
                  cheatChanged = true;
                  stateStartTime = System.currentTimeMillis();
                } else cheatState = 0;
                break;
              case Canvas.KEY_NUM3:
                if (cheatState == 5) cheatState++;
                else if (cheatState == 6) cheatState++;
                else cheatState = 0;
                break;
              case Canvas.KEY_NUM5:
                if (cheatState == 3) cheatState++;
                else cheatState = 0;
                break;
              case Canvas.KEY_NUM7:
                if (cheatState == 2) cheatState++;
                else if (cheatState == 7) cheatState++;
                else cheatState = 0;
                break;
              case Canvas.KEY_NUM9:
                if (cheatState == 4) cheatState++;
                else cheatState = 0;
                break;
              default:
                cheatState = 0;
                break;
            }
            stateStartTime = System.currentTimeMillis();
          } else {
            cheatState = 0;
          }
        }
      } else {
        // State 0 lasts the single tick before the level is built, so input there is dropped.
        if (state == 0) return;
        // -6 opens the in-game menu except in states 1, 6, 7, 8 and 9, where it acts as the
        // confirm key handled below.
        if (keyCode == -6 && state != 6 && state != 1 && state != 8 && state != 9 && state != 7) {
          openMenu();
        } else {
          // With cheats on, * and # move one level back or forward, but only once the title panel
          // is gone.
          if (cheatsEnabled && !showingText) {
            if (keyCode == Canvas.KEY_STAR) {
              previousLevel();
              return;
            }
            if (keyCode == Canvas.KEY_POUND) {
              nextLevel();
              return;
            }
          }
          switch (state) {
            case 1: // tip screen
            case 8:
            case 9:
              // Dismissing a tip or unlock screen starts play in state 2 with the panel resting
              // 1.5 s, and saves both stores. showingComplete blocks this until update has run the
              // state's one-time save.
              if (!showingComplete && (keyCode == -6 || gameAction == Canvas.FIRE)) {
                textBlock = null;
                showingText = true;
                slideSpeed = 0;
                canMove = true;
                startSoundPending = true;
                state = 2;
                leftSoftKey = 54;
                rightSoftKey = -1;
                stateStartTime = System.currentTimeMillis();
                saveOptions();
                saveProgress();
              } else {
                switch (gameAction) {
                  case Canvas.UP:
                    scrollLine--;
                    if (scrollLine <= 0) {
                      scrollLine = 0;
                      maxScrollLine = 100;
                    }
                    break;
                  case Canvas.DOWN:
                    scrollLine++;
                    if (scrollLine >= maxScrollLine) scrollLine = maxScrollLine;
                    break;
                }
              }
              break;
            case 2: { // playing
              // The same fully-on-screen test as in update, taken before drag mode changes.
              boolean pieceOnScreen = true;
              int pieceX = pieces[selectedPiece].pixelX + viewX + mapOffsetX;
              int pieceY = pieces[selectedPiece].pixelY + viewY + mapOffsetY;
              if (pieceX < 0 || pieceX + 16 > screenWidth || pieceY < 19
                  || pieceY + 16 > screenHeight) pieceOnScreen = false;
              if (gameAction == Canvas.FIRE && mapLargerThanScreen) {
                dragging = !dragging;
              }
              // Entering drag mode saves the view once. Leaving it jumps back to the saved view
              // only if the selected piece is off screen, then clears the saved pair and any pan
              // step.
              if (dragging) {
                if (savedScrollX == -1 && savedScrollY == -1) {
                  savedScrollX = viewX;
                  savedScrollY = viewY;
                }
              } else if (savedScrollX != -1 && savedScrollY != -1) {
                if (!pieceOnScreen) {
                  viewX = savedScrollX;
                  viewY = savedScrollY;
                }
                dragDx = 0;
                dragDy = 0;
                updateViewCoords();
                savedScrollX = -1;
                savedScrollY = -1;
              }
              // Pushes are ignored while the title panel shows. In drag mode a direction key moves
              // the map toward the opposite side, so UP sets dragDy to +4 and reveals rows above.
              if (!showingText) {
                if (!dragging) {
                  switch (gameAction) {
                    case Canvas.UP:
                      pushPieces(1);
                      break;
                    case Canvas.LEFT:
                      pushPieces(2);
                      break;
                    case Canvas.RIGHT:
                      pushPieces(5);
                      break;
                    case Canvas.DOWN:
                      pushPieces(6);
                      break;
                  }
                } else {
                  switch (gameAction) {
                    case Canvas.UP:
                      dragDx = 0;
                      dragDy = 4;
                      break;
                    case Canvas.LEFT:
                      dragDx = 4;
                      dragDy = 0;
                      break;
                    case Canvas.RIGHT:
                      dragDx = -4;
                      dragDy = 0;
                      break;
                    case Canvas.DOWN:
                      dragDx = 0;
                      dragDy = -4;
                      break;
                  }
                }
              }
              break;
            }
            case 6: // retry prompt
              // -6 or FIRE restarts the level in place.
              if (keyCode == -6 || gameAction == Canvas.FIRE) {
                beginPlay(true);
              }
              // -7 opens the quit confirmation. Overwriting returnScreen with -1 makes its back
              // key return to this prompt through setSoftKeys instead of to the in-game menu.
              if (keyCode == -7) {
                inTransition = true;
                setScreen(9);
                returnScreen = -1;
              }
              break;
            case 7: // all levels done
              // On confirm, set 32 goes to name entry when isHighScore holds, and otherwise resets
              // its progress and shows the high scores. Set 31 resets and returns to the main
              // menu.
              if (keyCode != -6 && gameAction != Canvas.FIRE) break;
              openMenu();
              if (setType == 32) {
                if (isHighScore()) {
                  setScreen(24);
                  break;
                }
                resetLevelState(setType);
                saveOptions();
                saveProgress();
                returnScreen = -1;
                setScreen(2);
                break;
              }
              resetLevelState(setType);
              saveOptions();
              saveProgress();
              setScreen(0);
              break;
          }
        }
      }
    }
    if (keyUpPending) {
      keyUpPending = false;
      // Releasing a direction key during play or a slide stops drag panning. Both key-table paths
      // clear the same step.
      if (!inTransition && (state == 2 || state == 3)) {
        if (isNokia3650) {
          switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
              dragDx = 0;
              dragDy = 0;
              break;
          }
          return;
        }
        switch (gameAction) {
          case Canvas.UP:
          case Canvas.LEFT:
          case Canvas.RIGHT:
          case Canvas.DOWN:
            dragDx = 0;
            dragDy = 0;
            break;
        }
      }
    }
  }

  // ===========================================================================
  // Painting
  // ===========================================================================

  public final void paint(Graphics g) {
    // Keeps the Graphics for measureWrappedText. In menu mode drawScreen paints everything.
    // Otherwise the board or a background is drawn first, then the title panel, the HUD image,
    // state messages and the counters on top.
    currentGraphics = g;
    if (inTransition) {
      drawScreen(currentGraphics);
      return;
    }
    boolean drawText = false;
    switch (state) {
      case 0: // heading to the level
        // State 0 shows only the loading text (id 50) over the previous frame, and nothing when
        // the in-game menu was the last screen.
        if (screen != 7) {
          currentGraphics.setFont(smallFont);
          drawTextId(currentGraphics, 50, screenWidth >> 1, loadingTextY, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        }
        return;
      case 1: // tip screen
        drawTipScreen(currentGraphics);
        break;
      case 7: // all levels done
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        break;
      // States 8 and 9 show text 44 or 45 over the background further down.
      case 8:
      case 9:
        if (backgroundImage != null) {
          currentGraphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawText = true;
        break;
      default:
        drawMap(currentGraphics);
        break;
    }

    currentGraphics.setFont(menuFont);
    currentGraphics.setClip(0, 0, screenWidth, screenHeight);

    // sliding level title panel
    if (state == 4 && !fromStart) {
      currentGraphics.setColor(0);
      // The banner is a black strip 2 px taller than the blue bar inside it, both growing with
      // slideOffset. At rest (1900) they reach 42 and 40 px.
      currentGraphics.fillRect(0, 0, screenWidth, slideOffset / 100 + 5 + 16 + 2);
      currentGraphics.setColor(0x4499FF);
      currentGraphics.fillRect(2, 0, screenWidth - 4, slideOffset / 100 + 5 + 16);
      drawTextId(currentGraphics, 41, screenWidth >> 1, slideOffset / 100 + 5, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
    } else if (showingText) {
      if (hasLevelTitle) {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, screenWidth, slideOffset / 100 + 5 + 16 + 2);
        currentGraphics.setColor(0x4499FF);
        currentGraphics.fillRect(2, 0, screenWidth - 4, slideOffset / 100 + 5 + 16);
        drawText(currentGraphics, titleLine1, screenWidth >> 1, slideOffset / 100 + 5, 0xFFFFFF, true, Graphics.HCENTER | Graphics.TOP);
      } else {
        // The two-line layout draws its lines at +2 and +16 with no bar behind them.
        drawText(currentGraphics, titleLine1, screenWidth >> 1, slideOffset / 100 + 2, 0xFFFFFF, true, Graphics.HCENTER | Graphics.TOP);
        drawText(currentGraphics, titleLine2, screenWidth >> 1, slideOffset / 100 + 16, 0xFFFFFF, true, Graphics.HCENTER | Graphics.TOP);
      }
    }
    if (hudImage != null) currentGraphics.drawImage(hudImage, 0, 0, Graphics.LEFT | Graphics.TOP);

    switch (state) {
      case 4: // level complete
        drawTextId(currentGraphics, 28, screenWidth >> 1, 4, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        if (pauseArrowImage != null) {
          // The pause arrow sits on the side of the -6 label, which swaps with softKeySwap.
          if (!Slyder.softKeySwap) currentGraphics.drawImage(pauseArrowImage, 5, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
          else currentGraphics.drawImage(pauseArrowImage, screenWidth - 5, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
        return;
      case 5: // piece lost
        drawTextId(currentGraphics, 26, screenWidth >> 1, 4, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        if (pauseArrowImage != null) {
          if (!Slyder.softKeySwap) currentGraphics.drawImage(pauseArrowImage, 5, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
          else currentGraphics.drawImage(pauseArrowImage, screenWidth - 5, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
        return;
      case 6: // retry prompt
        drawText(currentGraphics, texts[52], screenWidth >> 1, 4, 0xFFFFFF, true, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(currentGraphics);
        return;
      case 7: // all levels done
        drawTextId(currentGraphics, 29, screenWidth >> 1, 4, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        // State 7 shows text 47 wrapped between y 80 and 30 px above the soft-key row.
        drawWrappedTextId(47, menuFont, true, 20, 80, screenWidth - 40, screenHeight - 24 - 30, false, currentGraphics);
        drawSoftKeys(currentGraphics);
        return;
      default:
        break;
    }
    if (drawText) {
      if (state == 8) drawWrappedTextId(44, menuFont, true, 20, 80, screenWidth - 40, screenHeight - 80 - 30, true, currentGraphics);
      else drawWrappedTextId(45, menuFont, true, 20, 80, screenWidth - 40, screenHeight - 80 - 30, true, currentGraphics);
      drawSoftKeys(currentGraphics);
    }
    if (pauseArrowImage != null && (state == 2 || state == 0 || state == 3)) {
      if (!Slyder.softKeySwap) currentGraphics.drawImage(pauseArrowImage, 5, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
      else currentGraphics.drawImage(pauseArrowImage, screenWidth - 5, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    currentGraphics.setFont(smallFont);
    // Set-31 HUD: "label: level" at x 22, and at the right the move count with an indicator and
    // the right half of hudIcon to its left. Indicator frame x 6 shows when moves are accepted
    // (not dragging, canMove, panel gone); frame 0 shows otherwise.
    if (setType == 31) {
      if (null != texts[36]) {
        drawText(currentGraphics, texts[36] + labelSeparator + levelNumber, 22, 4, 0xFFFFFF, true, Graphics.LEFT | Graphics.TOP);
      } else {
        drawText(currentGraphics, " " + labelSeparator + levelNumber, 22, 4, 0xFFFFFF, true, Graphics.LEFT | Graphics.TOP);
      }
      String score = String.valueOf(moveCount);
      int scoreWidth = smallFont.stringWidth(score) + 3;
      if (!dragging && canMove && !showingText) {
        drawAlignedImage(currentGraphics, lightImage, 6, 0, 6, 5, scoreX - (scoreWidth + 4), 9, Graphics.RIGHT | Graphics.VCENTER);
      } else {
        drawAlignedImage(currentGraphics, lightImage, 0, 0, 6, 5, scoreX - (scoreWidth + 4), 9, Graphics.RIGHT | Graphics.VCENTER);
      }
      drawText(currentGraphics, score, scoreX, 4, 0xFFFFFF, true, Graphics.RIGHT | Graphics.TOP);
      drawAlignedImage(currentGraphics, hudIcon, hudIconHalfWidth, 0, hudIconHalfWidth, hudIconHeight,
          scoreX - scoreWidth, 9, Graphics.RIGHT | Graphics.VCENTER);
      return;
    }
    // Set-32 HUD: total moves after the left half of hudIcon at the left, and the current
    // attempt's moves at the right. The right-side icons are placed from the width of the total
    // string, not of the right-hand number.
    String moves = String.valueOf(totalMoves);
    drawAlignedImage(currentGraphics, hudIcon, 0, 0, hudIconHalfWidth, hudIconHeight, 22, 9, Graphics.LEFT | Graphics.VCENTER);
    drawText(currentGraphics, moves, 22 + hudIconHalfWidth + 3, 4, 0xFFFFFF, true, Graphics.LEFT | Graphics.TOP);
    String score = String.valueOf(moveCount);
    int movesWidth = smallFont.stringWidth(moves);
    if (!dragging && canMove && !showingText) {
      drawAlignedImage(currentGraphics, lightImage, 6, 0, 6, 5, scoreX - (movesWidth + 4), 9, Graphics.RIGHT | Graphics.VCENTER);
    } else {
      drawAlignedImage(currentGraphics, lightImage, 0, 0, 6, 5, scoreX - (movesWidth + 4), 9, Graphics.RIGHT | Graphics.VCENTER);
    }
    drawText(currentGraphics, score, scoreX, 4, 0xFFFFFF, true, Graphics.RIGHT | Graphics.TOP);
    drawAlignedImage(currentGraphics, hudIcon, hudIconHalfWidth, 0, hudIconHalfWidth, hudIconHeight,
        scoreX - movesWidth, 9, Graphics.RIGHT | Graphics.VCENTER);
  }

  // tip screen with example pictures
  private void drawTipScreen(Graphics g) {
    // Draws the tip inside a frame from y 44 down. The text is set at x 44 so the 16 px pictures
    // at x 20 sit to its left.
    g.setFont(smallFont);
    if (backgroundImage != null) g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    g.setColor(0x11BBFF);
    g.drawRect(10, 44, screenWidth - 20, screenHeight - 44 - 20);
    // Runs once per two-part tip. The first part is measured to set textBottom, then the second
    // part is appended after a double space, which the wrap routines treat as a line break.
    // Clearing textExtra keeps this from repeating.
    if (textExtra != "") {
      textBottom = measureWrappedText(textBlock, smallFont, 44, textTop, screenWidth - 44 - 20, screenHeight - 30 - textTop);
      textBlock = textBlock + "  " + textExtra;
      textExtra = "";
    }
    drawWrappedText(textBlock, smallFont, false, 44, textTop,
        screenWidth - 44 - 20, screenHeight - 30 - textTop, false, true, g);

    g.setClip(0, 44, screenWidth, screenHeight);
    // Only the pictures of levels 20 and 23 move with the scrolled text, and each is hidden once
    // it rises above textTop.
    int offset = scrollLine * (smallFont.getHeight() + 2);
    switch (levelNumber) {
      case 1:
        Sprite.renderSprite(g, 1, 20, pictureY1);
        drawImagePart(g, goalImage, 0, 0, 16, 16, 20, pictureY2);
        break;
      case 2:
        drawImagePart(g, spriteSheet, 0, 0, 16, 16, 20, pictureY1);
        break;
      case 4:
        Sprite.renderSprite(g, 3, 20, pictureY1);
        g.setClip(0, 0, screenWidth, screenHeight);
        break;
      case 6:
        drawImagePart(g, spriteSheet, 16, 0, 16, 16, 20, pictureY1);
        break;
      case 9:
        Sprite.renderSprite(g, 2, 20, pictureY1);
        g.setClip(0, 0, screenWidth, screenHeight);
        break;
      case 13:
        drawImagePart(g, spriteSheet, 32, 0, 16, 16, 20, pictureY1);
        break;
      case 15:
        drawImagePart(g, spriteSheet, 48, 0, 16, 16, 20, pictureY1);
        break;
      case 18:
        drawImagePart(g, spriteSheet, 0, 48, 16, 16, 20, pictureY1);
        break;
      case 20:
        if (pictureY1 - offset >= textTop) Sprite.renderSprite(g, 5, 20, pictureY1 - offset);
        if (textBottom - offset >= textTop) Sprite.renderSprite(g, 4, 20, textBottom - offset);
        g.setClip(0, 0, screenWidth, screenHeight);
        break;
      case 23:
        if (pictureY1 - offset >= textTop) Sprite.renderSprite(g, 7, 20, pictureY1 - offset);
        if (textBottom - offset >= textTop) Sprite.renderSprite(g, 6, 20, textBottom - offset);
        g.setClip(0, 0, screenWidth, screenHeight);
        break;
      case 25:
        drawImagePart(g, spriteSheet, 48, 16, 16, 16, 20, pictureY1);
        drawImagePart(g, spriteSheet, 0, 16, 16, 16, 20, pictureY2);
        drawImagePart(g, spriteSheet, 32, 16, 16, 16, 20, pictureY3);
        drawImagePart(g, spriteSheet, 16, 16, 16, 16, 20, pictureY4);
        g.setClip(0, 0, screenWidth, screenHeight);
        break;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    drawSoftKeys(g);
  }

  /**
   * Game loop: it first handles a pending hide, then, while shown, runs input, update and a
   * synchronous repaint. It sleeps to make each pass about 40 ms, so 15 ms of work sleeps 25 ms.
   * Exceptions inside a pass are swallowed so the loop goes on. When running turns false it calls
   * Slyder.quit().
   */
  public final void run() {
    long sleepMillis = 0L;
    long now = 0L;

    while (running) {
      if (hidden) {
        // Hidden on the very first screen: music is turned off and the thread ends without calling
        // Slyder.quit().
        if (screen == -1) {
          musicOn = false;
          return;
        }
        // During play a hide pauses into the in-game menu. On menus sound stops, and on the splash
        // and title screens music is also switched off.
        if (!inTransition) openMenu();
        else {
          stopSound();
          if ((screen == 104 || screen == 101 || screen == 100 || screen == 102 || screen == 103) && musicOn) {
            musicOn = false;
          }
        }
        hidden = false;
      }
      try {
        if (shown) {
          now = System.currentTimeMillis();
          handleInput();
          update();
          if (isShown()) {
            repaint();
            serviceRepaints();
          }
        }
        int elapsed = (int) (System.currentTimeMillis() - now);
        if (elapsed < 40) sleepMillis = 40 - elapsed;
        else sleepMillis = 0L;
      } catch (Exception e) {
      }
      try {
        Thread.sleep(sleepMillis);
      } catch (Exception e) {
      }
    }
    Slyder.quit();
    thread = null;
  }

  /**
   * A UNITYFORCELANGUAGE property matching en, fr, it, de or es in any case fixes the language and
   * hides the language option. With nothing forced and Slyder.language at -1, the language menu
   * follows the title. Index 0 to 4 then selects the text, tip and title resources, any other
   * value falls back to English, and the texts are loaded.
   */
  private void initLanguage() {
    String[] codes = {"en", "fr", "it", "de", "es"};
    String forced = Slyder.readProperty("UNITYFORCELANGUAGE");
    Slyder.chooseLanguage = false;
    Slyder.languageForced = false;
    if (forced != null) {
      for (int i = 0; i < codes.length; i++) {
        if (forced.toLowerCase().equals(codes[i])) {
          Slyder.language = i;
          Slyder.languageForced = true;
          break;
        }
      }
    }
    if (!Slyder.languageForced && Slyder.language == -1) Slyder.chooseLanguage = true;
    textFile = null;
    tipFile = null;
    switch (Slyder.language) {
      case 1:
        textFile = "/fr.utf";
        tipFile = "/tip_fr.utf";
        levelFile = "/lvl_fr.utf";
        break;
      case 2:
        textFile = "/it.utf";
        tipFile = "/tip_it.utf";
        levelFile = "/lvl_it.utf";
        break;
      case 3:
        textFile = "/de.utf";
        tipFile = "/tip_de.utf";
        levelFile = "/lvl_de.utf";
        break;
      case 4:
        textFile = "/es.utf";
        tipFile = "/tip_es.utf";
        levelFile = "/lvl_es.utf";
        break;
      default:
        Slyder.language = 0;
        textFile = "/en.utf";
        tipFile = "/tip_en.utf";
        levelFile = "/lvl_en.utf";
        break;
    }
    loadTexts(textFile);
  }

  // ===========================================================================
  // Gameplay board
  // ===========================================================================

  private void initLevel() {
    // Resets a parsed level for a new attempt. It counts tile 8 and tile 11 cells, restores used
    // tiles (17 to 11, 18 to 16, 19 to 22 back to 12 to 15), respawns every piece and rebuilds
    // pieceIndex, then places the view on the selected piece.
    collectibleCount = 0;
    goalCount = 0;
    for (int r = 0; r < mapRows; r++) {
      for (int c = 0; c < mapCols; c++) {
        pieceIndex[r][c] = 0;
        switch (tileMap[r][c]) {
          case 8:
            goalCount++;
            break;
          case 17:
            tileMap[r][c] = 11;
            collectibleCount++;
            break;
          case 11:
            collectibleCount++;
            break;
          case 18:
            tileMap[r][c] = 16;
            break;
          case 19:
            tileMap[r][c] = 12;
            break;
          case 20:
            tileMap[r][c] = 13;
            break;
          case 21:
            tileMap[r][c] = 14;
            break;
          case 22:
            tileMap[r][c] = 15;
            break;
        }
      }
    }
    if (collectibleCount > 0) {
      animFrame = 6;
    } else {
      animFrame = 0;
    }
    currentSprite = null;
    heroCount = 0;
    // Walking down from the last index leaves the lowest-index type-1 piece selected.
    for (int i = pieces.length - 1; i >= 0; i--) {
      currentSprite = pieces[i];
      currentSprite.spawn();
      pieceIndex[currentSprite.tileRow][currentSprite.tileCol] = i + 1;
      if (currentSprite.type == 1) {
        heroCount++;
        selectedPiece = i;
      }
    }
    drawOrder = new int[heroCount];
    int pieceX = pieces[selectedPiece].pixelX + mapOffsetX;
    int pieceY = pieces[selectedPiece].pixelY + mapOffsetY;
    // If the selected piece would be cut off, the view shifts so its right or bottom edge meets
    // the screen edge. Otherwise viewX is 0 and viewY is 19.
    if (pieceX + 16 <= screenWidth && pieceX >= 0) {
      viewX = 0;
    } else {
      viewX = screenWidth - (pieceX + 16);
    }
    if (pieceY + 16 <= screenHeight - 19 && pieceY >= 0) {
      viewY = 19;
    } else {
      viewY = screenHeight - (pieceY + 16);
    }
    dragDx = 0;
    dragDy = 0;
    firstTileRow = 0;
    firstTileCol = 0;
    pendingPush = 0;
    updateViewCoords();
  }

  /**
   * Drops every grid and piece of the old level before the next is parsed, with a collection to
   * free the space.
   */
  private void clearLevel() {
    horizontalWalls = null;
    verticalWalls = null;
    decorTiles = null;
    tileMap = null;
    pieceIndex = null;
    floorTiles = null;
    cornerTiles = null;
    if (pieces != null) {
      for (int i = pieces.length - 1; i >= 0; i--) {
        pieces[i] = null;
      }
      pieces = null;
    }
    System.gc();
  }

  /**
   * Parses the current level, rotates set-32 levels by a random 0 to 3 quarter-turns, sizes and
   * centres the map, classifies wall joints and prerenders the board.
   */
  private void buildLevel() {
    clearLevel();
    System.gc();
    parseLevel();
    if (setType == 32) {
      int turns = Math.abs(random.nextInt() % 4);
      int angle = turns * 90;
      rotateLevel(angle);
    }
    mapPixelWidth = mapCols * 16;
    mapPixelHeight = mapRows * 16;
    mapLargerThanScreen = mapPixelWidth >= screenWidth || mapPixelHeight >= screenHeight - 19;
    if (mapPixelWidth < screenWidth) {
      // Example: a 176 px screen and 8 columns (128 px) give (176 - 128) >> 1 = 24, since the
      // shift binds looser than the minus.
      mapOffsetX = screenWidth - mapPixelWidth >> 1;
    } else {
      mapOffsetX = 0;
    }
    if (mapPixelHeight < screenHeight - 19) {
      mapOffsetY = screenHeight - mapPixelHeight - 19 >> 1;
    } else {
      mapOffsetY = 0;
    }
    // Each grid point looks at the up to four wall segments meeting it: the vertical ones above
    // and below, and the horizontal ones to the left and right.
    cornerTiles = new int[mapRows + 1][mapCols + 1];
    for (int r = 0; r <= mapRows; r++) {
      for (int c = 0; c <= mapCols; c++) {
        boolean top = false;
        boolean bottom = false;
        boolean left = false;
        boolean right = false;
        if (r > 0) top = verticalWalls[c][r - 1];
        if (r < mapRows) bottom = verticalWalls[c][r];
        if (c > 0) left = horizontalWalls[r][c - 1];
        if (c < mapCols) right = horizontalWalls[r][c];
        if (top && bottom && left && right) {
          cornerTiles[r][c] = 14;
        } else if (top && bottom && right) {
          cornerTiles[r][c] = 7;
        } else if (top && bottom && left) {
          cornerTiles[r][c] = 8;
        } else if (left && right && bottom) {
          cornerTiles[r][c] = 9;
        } else if (left && right && top) {
          cornerTiles[r][c] = 10;
        } else if (top && bottom) {
          cornerTiles[r][c] = 4;
        } else if (top && left) {
          cornerTiles[r][c] = 5;
        } else if (top && right) {
          cornerTiles[r][c] = 6;
        } else if (bottom && left) {
          cornerTiles[r][c] = 11;
        } else if (bottom && right) {
          cornerTiles[r][c] = 12;
        } else if (left && right) {
          cornerTiles[r][c] = 13;
        } else if (top) {
          cornerTiles[r][c] = 0;
        } else if (bottom) {
          cornerTiles[r][c] = 1;
        } else if (left) {
          cornerTiles[r][c] = 2;
        } else if (right) {
          cornerTiles[r][c] = 3;
        } else {
          cornerTiles[r][c] = -1;
        }
        // Code 5, for example, is column 1 and row 1 of a 4-wide grid of 6 by 6 cells, packed as
        // (6 << 16) | 6. renderMapBuffer unpacks it with >> 16 and & 0xFFFF.
        if (cornerTiles[r][c] != -1) {
          int offsetX = cornerTiles[r][c] % 4 * 6;
          int offsetY = cornerTiles[r][c] / 4 * 6;
          cornerTiles[r][c] = offsetX << 16 | offsetY;
        }
      }
    }
    renderMapBuffer();
  }

  /**
   * Reads all 6566 bytes of /map.dat into the static mapData. A short file leaves the tail zero,
   * and the error is swallowed.
   */
  private void loadMapData() {
    DataInputStream dis = null;
    mapData = new byte[6566];
    try {
      dis = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
      for (int i = 0; i < mapData.length; i++) {
        mapData[i] = dis.readByte();
      }
    } catch (Exception e) {
    } finally {
      try {
        dis.close();
      } catch (Exception e2) {
      }
    }
  }

  /**
   * Decodes one level record from mapData. It holds a size byte, floor bits, horizontal-wall bits
   * and vertical-wall bits, each packed 8 per byte with bit 0 the most significant, then the items
   * and an optional overlay bitmap. Any failure is swallowed, leaving the grids partly filled.
   */
  private void parseLevel() {
    int level = levelNumber;
    try {
      setOneLevelCount = mapData[0] & 255;
      setTwoLevelCount = mapData[1] & 255;
      int entry;
      if (setType == 32) {
        // set two maps each position to a level through the table after the header
        int k = 2 + (levelNumber - 1);
        level = mapData[k++] & 255;
        entry = k + (setTwoLevelCount - levelNumber);
      } else {
        entry = 2 + setTwoLevelCount;
      }
      // Each level has a 2-byte big-endian offset, so level 3 reads bytes base+4 and base+5.
      entry += (level - 1) * 2;
      int offset = (mapData[entry++] & 255) << 8 | mapData[entry] & 255;
      int size = mapData[offset++] & 255;
      // Example: a size byte of 154 gives 9 rows and 10 columns.
      mapRows = size >> 4;
      mapCols = size & 15;
      floorTiles = new int[mapRows][mapCols];
      int count = mapRows * mapCols;
      int r = 0;
      int col = 0;
      // 90 cells take 12 bytes, 11 full ones and 2 bits of the last, because the inner loop stops
      // at k + b == count.
      for (int k = 0; k < count; k += 8) {
        int bits = mapData[offset++] & 255;
        for (int b = 0; b < 8 && k + b != count; b++) {
          floorTiles[r][col] = getBit(bits, b) ? 1 : 0;
          if (++col == mapCols) {
            col = 0;
            r++;
          }
        }
      }
      horizontalWalls = new boolean[mapRows + 1][mapCols];
      count = (mapRows + 1) * mapCols;
      r = 0;
      col = 0;
      for (int k = 0; k < count; k += 8) {
        int bits = mapData[offset++] & 255;
        for (int b = 0; b < 8 && k + b != count; b++) {
          horizontalWalls[r][col] = getBit(bits, b);
          col++;
          if (col == mapCols) {
            col = 0;
            r++;
          }
        }
      }
      verticalWalls = new boolean[mapCols + 1][mapRows];
      count = (mapCols + 1) * mapRows;
      r = 0;
      col = 0;
      for (int k = 0; k < count; k += 8) {
        int bits = mapData[offset++] & 255;
        for (int b = 0; b < 8 && k + b != count; b++) {
          verticalWalls[r][col] = getBit(bits, b);
          col++;
          if (col == mapRows) {
            col = 0;
            r++;
          }
        }
      }
      // Each item is 16 bits: type - 1 in the top 6 bits, the row in the next 5 and the column in
      // the low 5. For example 7235 = (7 << 10) | (2 << 5) | 3 gives type 8 at row 2, column 3,
      // which is a tile. Types outside 8 to 16 become pieces in item order.
      int itemCount = mapData[offset++] & 255;
      int pieceCount = 0;
      int[][] pieceInfo = new int[itemCount][3];
      tileMap = new int[mapRows][mapCols];
      pieceIndex = new int[mapRows][mapCols];
      for (int j = 0; j < itemCount; j++) {
        int item = (mapData[offset++] & 255) << 8 | mapData[offset++] & 255;
        int t = (item >> 10) + 1;
        int pr = item >> 5 & 31;
        int pc = item & 31;
        switch (t) {
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
            tileMap[pr][pc] = t;
            break;
          default:
            pieceInfo[pieceCount][0] = t;
            pieceInfo[pieceCount][1] = pr;
            pieceInfo[pieceCount][2] = pc;
            pieceCount++;
            break;
        }
      }
      pieces = new Sprite[pieceCount];
      for (int j = 0; j < pieceCount; j++) {
        int t = pieceInfo[j][0];
        int pr = pieceInfo[j][1];
        int pc = pieceInfo[j][2];
        pieces[j] = new Sprite(pr, pc, t);
        pieceIndex[pr][pc] = j + 1;
      }
      // A positive flag byte means an overlay bitmap of mapRows*mapCols bits follows.
      if (mapData[offset++] > 0) {
        decorTiles = new int[mapRows][mapCols];
        count = mapRows * mapCols;
        r = 0;
        col = 0;
        for (int k = 0; k < count; k += 8) {
          int bits = mapData[offset++] & 255;
          for (int b = 0; b < 8 && k + b != count; b++) {
            decorTiles[r][col] = getBit(bits, b) ? 1 : 0;
            if (++col == mapCols) {
              col = 0;
              r++;
            }
          }
        }
      } else {
        decorTiles = null;
      }
    } catch (Exception e) {
    }

    // For set 32 this is the mapped stored level, not the position in the run.
    loadLevelTitle(level);
  }

  /**
   * Set-31 titles come from the language's level file after skipping level - 1 strings. Other sets
   * use text 51, or "MAP " when it is missing, followed by levelNumber. The language menu calls
   * this again so an open level's title follows the new file.
   */
  private void loadLevelTitle(int level) {
    DataInputStream stream = null;
    if (setType == 31) {
      try {
        stream = new DataInputStream(getClass().getResourceAsStream(levelFile));
        if (null != stream) {
          int i = 1;
          while (i < level) {
            stream.readUTF();
            i++;
          }
        }
        titleLine1 = "";
        hasLevelTitle = true;
        titleLine1 = stream.readUTF();
      } catch (Exception e) {
      } finally {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
      return;
    }
    if (null == texts[51]) texts[51] = "MAP ";
    titleLine1 = texts[51] + levelNumber;
    hasLevelTitle = true;
  }

  // prerenders background, floors, fixed tiles, walls and corners
  private void renderMapBuffer() {
    // Fills mapBuffer once per built level. It tiles the background in steps of its width on both
    // axes, then walks every cell and grid point column by column, starting 5 px in plus the
    // centring offset, so drawMap can blit the buffer at view - 5.
    Graphics bufferGraphics = mapBuffer.getGraphics();
    int bufferWidth = mapBuffer.getWidth();
    int bufferHeight = mapBuffer.getHeight();
    if (backgroundImage != null) {
      for (int bgX = 0; bgX < bufferWidth; bgX += backgroundWidth) {
        for (int bgY = 0; bgY < bufferHeight; bgY += backgroundWidth) {
          bufferGraphics.drawImage(backgroundImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    int destX = 5 + mapOffsetX;
    for (int col = 0; col <= mapCols; col++) {
      int destY = 5 + mapOffsetY;
      for (int row = 0; row <= mapRows; row++) {
        if (col < mapCols && row < mapRows && floorTiles[row][col] > 0
            && floorImage != null) {
          bufferGraphics.drawImage(floorImage, destX, destY, Graphics.LEFT | Graphics.TOP);
        }
        if (col < mapCols && row < mapRows) {
          int frameY = -1;
          int frameX = -1;
          // Only tiles 9, 10 and 16 are static and go into the buffer. drawMap draws the animated
          // and changing codes every frame.
          switch (tileMap[row][col]) {
            case 9:
              frameX = 0 * 16;
              frameY = 0 * 16;
              break;
            case 10:
              frameX = 1 * 16;
              frameY = 0 * 16;
              break;
            case 16:
              frameX = 2 * 16;
              frameY = 0 * 16;
              break;
          }
          if (frameX >= 0 || frameY >= 0) {
            bufferGraphics.setClip(destX, destY, 16, 16);
            if (spriteSheet != null) {
              bufferGraphics.drawImage(spriteSheet, destX - frameX, destY
                  - frameY, Graphics.LEFT | Graphics.TOP);
            }
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
          }
        }
        // Wall strips are offset 2 px so they straddle the cell edge. The 6 by 6 joint piece is
        // then clipped around the grid point at -2.
        if (col < mapCols && horizontalWalls[row][col]
            && horizontalWallImage != null) {
          bufferGraphics.drawImage(horizontalWallImage, destX + 2, destY - 2,
              Graphics.LEFT | Graphics.TOP);
        }
        if (row < mapRows && verticalWalls[col][row] && verticalWallImage != null) {
          bufferGraphics.drawImage(verticalWallImage, destX - 2, destY + 2,
              Graphics.LEFT | Graphics.TOP);
        }
        int cornerValue;
        if ((cornerValue = cornerTiles[row][col]) >= 0) {
          int cornerX = cornerValue >> 16;
          int cornerY = cornerValue & 0xFFFF;
          bufferGraphics.setClip(destX - 2, destY - 2, 6, 6);
          if (cornerImage != null) {
            bufferGraphics.drawImage(cornerImage, destX - cornerX - 2, destY
                - cornerY - 2, Graphics.LEFT | Graphics.TOP);
          }
          bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        }
        destY += 16;
      }
      destX += 16;
    }
  }

  /**
   * Bit 0 is the most significant: getBit(0xA0, 0) and getBit(0xA0, 2) are true. Any index outside
   * 0 to 7 gives false.
   */
  private static boolean getBit(int value, int bit) {
    switch (bit) {
      case 0:
        if ((value & 128) != 0) return true;
        else return false;
      case 1:
        if ((value & 64) != 0) return true;
        else return false;
      case 2:
        if ((value & 32) != 0) return true;
        else return false;
      case 3:
        if ((value & 16) != 0) return true;
        else return false;
      case 4:
        if ((value & 8) != 0) return true;
        else return false;
      case 5:
        if ((value & 4) != 0) return true;
        else return false;
      case 6:
        if ((value & 2) != 0) return true;
        else return false;
      case 7:
        if ((value & 1) != 0) return true;
        else return false;
      default:
        return false;
    }
  }

  /**
   * Rotates the parsed level clockwise. For quarter turns, rows and columns swap, the two wall
   * arrays trade roles, arrow tiles get their turned direction (a 90 turn makes up into right: 12
   * to 15) and piece types 4/5 and 6/7 swap. Finally each piece's tile is reset from the rotated
   * pieceIndex.
   */
  private void rotateLevel(int angle) {
    if (angle == 0) return;

    floorTiles = rotateInts(floorTiles, angle);
    pieceIndex = rotateInts(pieceIndex, angle);
    tileMap = rotateInts(tileMap, angle);
    if (decorTiles != null) decorTiles = rotateInts(decorTiles, angle);
    if (angle == 180) {
      horizontalWalls = rotateBools(horizontalWalls, angle, false);
      verticalWalls = rotateBools(verticalWalls, angle, false);
    } else {
      int temp = mapRows;
      mapRows = mapCols;
      mapCols = temp;
      boolean[][] tempWalls = horizontalWalls;
      horizontalWalls = rotateBools(verticalWalls, angle, false);
      verticalWalls = rotateBools(tempWalls, angle, true);
    }
    for (int r = 0; r < mapRows; r++) {
      for (int c = 0; c < mapCols; c++) {
        switch (tileMap[r][c]) {
          case 12:
            if (angle == 90) tileMap[r][c] = 15;
            else if (angle == 180) tileMap[r][c] = 13;
            else if (angle == 270) tileMap[r][c] = 14;
            break;
          case 13:
            if (angle == 90) tileMap[r][c] = 14;
            else if (angle == 180) tileMap[r][c] = 12;
            else if (angle == 270) tileMap[r][c] = 15;
            break;
          case 14:
            if (angle == 90) tileMap[r][c] = 12;
            else if (angle == 180) tileMap[r][c] = 15;
            else if (angle == 270) tileMap[r][c] = 13;
            break;
          case 15:
            if (angle == 90) tileMap[r][c] = 13;
            else if (angle == 180) tileMap[r][c] = 14;
            else if (angle == 270) tileMap[r][c] = 12;
            break;
        }
      }
    }

    currentSprite = null;
    int n = pieces.length;
    for (int i = 0; i < n; i++) {
      currentSprite = pieces[i];
      switch (currentSprite.type) {
        case 4:
          if (angle == 90 || angle == 270) currentSprite.setType(5);
          break;
        case 5:
          if (angle == 90 || angle == 270) currentSprite.setType(4);
          break;
        case 6:
          if (angle == 90 || angle == 270) currentSprite.setType(7);
          break;
        case 7:
          if (angle == 90 || angle == 270) currentSprite.setType(6);
          break;
      }
    }
    for (int r = 0; r < mapRows; r++) {
      for (int col = 0; col < mapCols; col++) {
        int i = pieceIndex[r][col] - 1;
        if (i >= 0) pieces[i].setTile(r, col);
      }
    }
  }

  /**
   * Clockwise rotation of a rectangular grid. For a 2 by 3 source, 90 gives a 3 by 2 result with
   * source[0][0] at result[0][1], and 180 keeps the shape.
   */
  private static int[][] rotateInts(int[][] source, int angle) {
    int n = source.length;
    int m = source[0].length;
    int[][] result = null;
    if (angle == 180) result = new int[n][m];
    else result = new int[m][n];
    int i = 0;
    while (i < n) {
      int j = 0;
      while (j < m) {
        switch (angle) {
          case 90:
            result[j][(n - i) - 1] = source[i][j];
            break;
          case 180:
            result[n - i - 1][m - j - 1] = source[i][j];
            break;
          case 270:
            result[(m - j) - 1][i] = source[i][j];
            break;
        }
        j++;
      }
      i++;
    }
    return result;
  }

  /**
   * Keeps the source shape, because for quarter turns the caller passes the other wall array,
   * which already has the rotated shape. fromHorizontal chooses which axis is mirrored so each
   * edge lands beside its rotated cell.
   */
  private static boolean[][] rotateBools(boolean[][] source, int angle, boolean fromHorizontal) {
    int n = source.length;
    int m = source[0].length;
    boolean[][] result = new boolean[n][m];
    int i = 0;
    while (i < n) {
      int j = 0;
      while (j < m) {
        switch (angle) {
          case 90:
            if (fromHorizontal) result[i][j] = source[(n - i) - 1][j];
            else result[i][j] = source[i][(m - j) - 1];
            break;
          case 180:
            result[n - i - 1][m - j - 1] = source[i][j];
            break;
          case 270:
            if (fromHorizontal) result[i][j] = source[i][(m - j) - 1];
            else result[i][j] = source[(n - i) - 1][j];
            break;
        }
        j++;
      }
      i++;
    }
    return result;
  }

  /**
   * Pans by the drag step on each axis where the map is not centred (offset at most 5), clamped to
   * the same limits scrollMap uses.
   */
  private void applyDrag() {
    if (dragDx == 0 && dragDy == 0) return;
    if (mapOffsetX <= 5) {
      viewX += dragDx;
      if (viewX > 5) viewX = 5;
      else if (viewX < screenWidth - mapPixelWidth - 5)
        viewX = screenWidth - mapPixelWidth - 5;
    }
    if (mapOffsetY <= 5) {
      viewY += dragDy;
      if (viewY > 24) viewY = 24;
      else if (viewY < screenHeight - 19 - mapPixelHeight + 10)
        viewY = screenHeight - 19 - mapPixelHeight + 10;
    }
    updateViewCoords();
  }

  /**
   * Example: viewX -149 gives |-149 / 16| = 9, and viewY -41 gives |(-41 - 19) / 16| = 3.
   */
  private void updateViewCoords() {
    firstTileCol = Math.abs(viewX / 16);
    firstTileRow = Math.abs((viewY - 19) / 16);
  }

  /**
   * Removes a type-1 piece that reached its goal. The last one completes the level: state 4, the
   * next level stored and saved, sound 2, and the banner slides in unless this attempt was a
   * restart.
   */
  private void finishPiece(Sprite piece) {
    piece.startDying();
    heroCount--;
    if (heroCount == 0) {
      stateStartTime = System.currentTimeMillis();
      state = 4;
      leftSoftKey = 54;
      rightSoftKey = -1;
      storeLevelState(setType);
      saveProgress();
      playSound(2);
      if (!fromStart) {
        slideOffset = -300;
        slideSpeed = 10;
        sliding = true;
      }
    }
  }

  /**
   * Resolves one step for every piece. A moving piece outside the grid or on a cell without floor
   * drops, and a type-1 drop loses the attempt. Others get tile and wall checks, and active ones
   * enter a fresh pieceIndex. Pieces are then visited from the side they move towards, so a
   * blocked leader stops before the pieces behind test it.
   */
  private void movePieces(boolean isMove) {
    currentSprite = null;
    int[][] newIndex = new int[mapRows][mapCols];
    int n = pieces.length;
    for (int i = 0; i < n; i++) {
      currentSprite = pieces[i];
      int r = currentSprite.tileRow;
      int col = currentSprite.tileCol;
      if (r >= 0 && col >= 0 && r < mapRows && col < mapCols) {
        if (floorTiles[r][col] == 0) {
          if (currentSprite.isMoving()) {
            currentSprite.startDrop(9);
            if (currentSprite.type == 1) {
              playSound(6);
              startLostDelay();
            }
          }
        } else {
          if (currentSprite.isMoving()) {
            // A waiting piece always takes the isMove true path, so tile effects are not applied
            // to it on this step.
            if (currentSprite.isWaiting()) checkPieceMove(currentSprite, true);
            else checkPieceMove(currentSprite, isMove);
          }
          if (currentSprite.active) newIndex[r][col] = i + 1;
        }
      } else if (currentSprite.isMoving()) {
        currentSprite.startDrop(9);
        if (currentSprite.type == 1) {
          playSound(6);
          startLostDelay();
        }
      }
    }
    // The new grid must be in place before pushNeighbour looks up occupants.
    pieceIndex = newIndex;
    // walk from the side the pieces move towards
    int startA = 0, endA = mapRows, stepA = 1;
    int startB = 0, endB = mapCols, stepB = 1;
    // Up and left scan from index 0, already the leading side. Down and right scan backwards.
    if (moveDirection == 6) {
      startA = mapRows - 1;
      endA = -1;
      stepA = -1;
    } else if (moveDirection == 5) {
      startB = mapCols - 1;
      endB = -1;
      stepB = -1;
    }
    int i = startA;
    while (i != endA) {
      int j = startB;
      while (j != endB) {
        int idx;
        if ((idx = newIndex[i][j] - 1) >= 0) {
          currentSprite = pieces[idx];
          if (currentSprite.isMoving()) pushNeighbour(currentSprite);
        }
        j += stepB;
      }
      i += stepA;
    }
  }

  /**
   * Applies the tile under a piece only when isMove is false. 8 finishes a type-1 piece once no
   * tile 11 remains, 9 drops it, 10 lands it, 11 is taken by a type-1 piece, 12 to 15 queue a
   * push, and 16 drops it with code 10. Then a moving piece stops at a wall on the side it heads
   * to.
   */
  private void checkPieceMove(Sprite piece, boolean isMove) {
    int r = piece.tileRow;
    int col = piece.tileCol;
    int dCol = piece.moveDx;
    int dRow = piece.moveDy;
    if (!isMove) {
      switch (tileMap[r][col]) {
        case 8:
          if (collectibleCount == 0 && piece.type == 1) finishPiece(piece);
          break;
        case 9:
          piece.startDrop(9);
          if (piece.type == 1) {
            playSound(6);
            startLostDelay();
          }
          break;
        case 10:
          piece.land();
          // Sprite.heroHitWall is consumed here so sound 7 plays once per hit.
          if (Sprite.heroHitWall) {
            playSound(7);
            Sprite.heroHitWall = false;
          }
          break;
        case 11:
          if (piece.type == 1) {
            collectibleCount--;
            tileMap[r][col] = 17;
            if (collectibleCount == 0 && goalCount == 0) finishPiece(piece);
          }
          break;
        case 12:
          tileMap[r][col] = 19;
          pendingPush = 1;
          break;
        case 13:
          tileMap[r][col] = 20;
          pendingPush = 6;
          break;
        case 14:
          tileMap[r][col] = 21;
          pendingPush = 2;
          break;
        case 15:
          tileMap[r][col] = 22;
          pendingPush = 5;
          break;
        case 16:
          piece.startDrop(10);
          tileMap[r][col] = 18;
          if (piece.type == 1) {
            playSound(5);
            startLostDelay();
          }
          break;
      }
    }
    if (piece.isMoving()) {
      // Only the first non-zero delta is checked, in the order left, right, up, down.
      if (dCol < 0) {
        if (verticalWalls[col][r]) {
          piece.hitWall = true;
          piece.land();
          if (Sprite.heroHitWall) {
            playSound(7);
            Sprite.heroHitWall = false;
          }
        }
      } else if (dCol > 0) {
        if (verticalWalls[col + 1][r]) {
          piece.hitWall = true;
          piece.land();
          if (Sprite.heroHitWall) {
            playSound(7);
            Sprite.heroHitWall = false;
          }
        }
      } else if (dRow < 0) {
        if (horizontalWalls[r][col]) {
          piece.hitWall = true;
          piece.land();
          if (Sprite.heroHitWall) {
            playSound(7);
            Sprite.heroHitWall = false;
          }
        }
      } else if (dRow > 0) {
        if (horizontalWalls[r + 1][col]) {
          piece.hitWall = true;
          piece.land();
          if (Sprite.heroHitWall) {
            playSound(7);
            Sprite.heroHitWall = false;
          }
        }
      }
    }
  }

  /**
   * Looks at the cell the piece heads into. A moving occupant makes it wait. A type-1 piece
   * meeting type 2, 6 or 7 from either side drops with code 11, the other piece celebrates and the
   * attempt is lost. Any other occupant stops it. With no occupant in range, a waiting piece
   * resumes moving.
   */
  private void pushNeighbour(Sprite piece) {
    int neighbourIndex = -1;
    int r = piece.tileRow;
    int col = piece.tileCol;
    int dCol = piece.moveDx;
    int dRow = piece.moveDy;
    if (dCol < 0 && col > 0) {
      neighbourIndex = pieceIndex[r][col - 1] - 1;
    } else if (dCol > 0 && col < mapCols - 1) {
      neighbourIndex = pieceIndex[r][col + 1] - 1;
    } else if (dRow < 0 && r > 0) {
      neighbourIndex = pieceIndex[r - 1][col] - 1;
    } else if (dRow > 0 && r < mapRows - 1) {
      neighbourIndex = pieceIndex[r + 1][col] - 1;
    }
    if (neighbourIndex >= 0) {
      Sprite neighbour;
      // An inactive occupant is treated as no obstacle, and the piece is left as it is.
      if ((neighbour = pieces[neighbourIndex]).active) {
        if (neighbour.isMoving()) {
          piece.startWaiting();
          return;
        }
        switch (neighbour.type) {
          case 1:
            switch (piece.type) {
              case 2:
              case 6:
              case 7:
                if (!neighbour.isDying()) {
                  playSound(9);
                  neighbour.startDrop(11);
                  piece.startCelebrate();
                  startLostDelay();
                } else {
                  piece.land();
                }
                if (Sprite.heroHitWall) {
                  playSound(7);
                  Sprite.heroHitWall = false;
                }
                return;
              default:
                piece.land();
                if (Sprite.heroHitWall) {
                  playSound(7);
                  Sprite.heroHitWall = false;
                }
                return;
            }
          case 2:
          case 6:
          case 7:
            if (piece.type == 1) {
              if (!piece.isDying()) {
                playSound(9);
                piece.startDrop(11);
                neighbour.startCelebrate();
                startLostDelay();
              }
            } else {
              piece.land();
            }
            if (Sprite.heroHitWall) {
              playSound(7);
              Sprite.heroHitWall = false;
            }
            return;
          default:
            piece.land();
            if (Sprite.heroHitWall) {
              playSound(7);
              Sprite.heroHitWall = false;
            }
            return;
        }
      }
    } else if (piece.isWaiting()) piece.startMoving();
  }

  /**
   * Draws the board in layers: the prerendered buffer, the changing tiles of the visible range,
   * dropped pieces, then the other pieces, the overlay, and last the pieces isAscending reports,
   * so they appear above the overlay.
   */
  private void drawMap(Graphics g) {
    int maxRow = firstTileRow + visibleRows;
    int maxCol = firstTileCol + visibleCols;
    // The range is capped at the map size, so small maps walk only their own cells.
    if (maxRow > mapRows) maxRow = mapRows;
    if (maxCol > mapCols) maxCol = mapCols;

    // blit the prerendered background, floors and walls
    if (mapBuffer != null) g.drawImage(mapBuffer, viewX - 5, viewY - 5, Graphics.LEFT | Graphics.TOP);

    int destX = viewX + mapOffsetX + firstTileCol * 16;
    currentSprite = null;

    // goals, switches and arrow tiles
    for (int i = firstTileCol; i <= maxCol; i++) {
      int destY = viewY + mapOffsetY + firstTileRow * 16;
      for (int j = firstTileRow; j <= maxRow; j++) {
        if (i < maxCol && j < maxRow) {
          int frameY = -1;
          int frameX = -1;
          int t;
          switch (t = tileMap[j][i]) {
            case 8:
              frameX = animFrame * 16;
              frameY = 0 * 16;
              break;
            case 11:
              frameX = 3 * 16;
              frameY = 0 * 16;
              break;
            case 12:
              frameX = 3 * 16;
              frameY = 1 * 16;
              break;
            case 13:
              frameX = 0 * 16;
              frameY = 1 * 16;
              break;
            case 14:
              frameX = 2 * 16;
              frameY = 1 * 16;
              break;
            case 15:
              frameX = 1 * 16;
              frameY = 1 * 16;
              break;
            case 19:
              frameX = 3 * 16;
              frameY = 2 * 16;
              break;
            case 20:
              frameX = 0 * 16;
              frameY = 2 * 16;
              break;
            case 21:
              frameX = 2 * 16;
              frameY = 2 * 16;
              break;
            case 22:
              frameX = 1 * 16;
              frameY = 2 * 16;
              break;
          }
          if (frameX >= 0 || frameY >= 0) {
            g.setClip(destX, destY, 16, 16);
            if (t == 8) {
              if (goalImage != null) {
                g.drawImage(goalImage, destX - frameX, destY - frameY,
                    Graphics.LEFT | Graphics.TOP);
              }
            } else if (spriteSheet != null) {
              g.drawImage(spriteSheet, destX - frameX, destY - frameY,
                  Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
          }
        }
        destY += 16;
      }
      destX += 16;
    }

    int ascendingCount = 0;
    for (int i = pieces.length - 1; i >= 0; i--) {
      currentSprite = pieces[i];
      // Dropped pieces are drawn first so every other piece covers them.
      if (currentSprite.isDropped()) {
        currentSprite.render(g, viewX + mapOffsetX, viewY + mapOffsetY);
      }
    }

    // paint the rest
    for (int i = pieces.length - 1; i >= 0; i--) {
      currentSprite = pieces[i];
      if (currentSprite.isAscending()) drawOrder[ascendingCount++] = i;
      else if (!currentSprite.isDropped())
        currentSprite.render(g, viewX + mapOffsetX, viewY + mapOffsetY);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    if (decorTiles != null) {
      destX = viewX + mapOffsetX + firstTileCol * 16;
      for (int i = firstTileCol; i <= maxCol; i++) {
        int destY = viewY + mapOffsetY + firstTileRow * 16;
        for (int j = firstTileRow; j <= maxRow; j++) {
          if (i < maxCol && j < maxRow) {
            if (decorTiles[j][i] > 0) {
              g.setClip(destX, destY, 16, 16);
              if (spriteSheet != null) {
                // Overlay cells come from the sprite sheet row at y 48.
                g.drawImage(spriteSheet, destX, destY - 48,
                    Graphics.LEFT | Graphics.TOP);
              }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
          }
          destY += 16;
        }
        destX += 16;
      }
    }

    // pieces that rise up get drawn over the decorations
    for (int i = 0; i < ascendingCount; i++) {
      currentSprite = pieces[drawOrder[i]];
      currentSprite.render(g, viewX + mapOffsetX, viewY + mapOffsetY);
    }
  }

  // ===========================================================================
  // Menus
  // ===========================================================================

  private void initGame() {
    // Sets up fonts, the width cache, default save data and sound flags, then reads both record
    // stores. When Slyder.soundPresent is false the sound flags are forced off after loading, so
    // saved values cannot turn them on.
    menuItems = new int[10];
    screen = -1;
    titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontWidthsBuffer = new byte[256];
    for (int i = 0; i < 256; i++) fontWidthsBuffer[i] = (byte) menuFont.charWidth((char) i);
    flags = new byte[8];
    highScoreValues = new int[5];
    highScoreNames = new String[5];
    pendingName = null;
    highScoreCount = 0;
    setOneInProgress = false;
    setTwoInProgress = false;
    saveData = new int[5];
    for (int i = 0; i < 5; i++) saveData[i] = 0;
    introDone = false;
    blinkPhase = 0;
    animStep = 0;
    if (Slyder.soundPresent) musicOn = true;
    if (Slyder.soundPresent) soundOn = true;
    cheatsEnabled = false;
    cheatChanged = false;
    cheatState = 0;
    loadOptions();
    loadProgress();
    if (!Slyder.soundPresent) musicOn = false;
    if (!Slyder.soundPresent) soundOn = false;
    // Example: a 208 px screen and a 15 px bold font give (208 - 110) / 17 = 5 rows.
    int listAreaHeight = screenHeight - 80 - 30;
    menuLineHeight = boldFont.getHeight() + 2;
    menuRows = listAreaHeight / menuLineHeight;
  }

  private void handleMenuKey() {
    // Any key leaves the title after introDone. The title images are released first, which also
    // makes drawBackground reload its menu image into logoImage.
    if (screen == 103 && introDone) {
      eyesImage = null;
      logoImage = null;
      titleImage = null;
      System.gc();
      if (Slyder.chooseLanguage) {
        languageReturnScreen = 0;
        setScreen(56);
      } else {
        setScreen(0);
      }
      stateStartTime = System.currentTimeMillis();
      stopSound();
      return;
    }
    // Navigation branch: any key other than -6 and FIRE. On the name screen, key 5 is typed here
    // even when it maps to FIRE.
    if (keyCode != -6 && (gameAction != Canvas.FIRE || screen == 24 && keyCode == Canvas.KEY_NUM5)) {
      if (keyCode == -7) {
        switch (screen) {
          case 2:
          case 3:
          case 4:
          case 5:
          case 10:
          case 30:
          case 31:
          case 32:
          case 37:
          case 53:
            setScreen(returnScreen);
            break;
          case 9:
            // Reached from the retry prompt (returnScreen -1), the back key resumes that prompt.
            // From the in-game menu it returns there.
            if (returnScreen != 7) {
              setSoftKeys();
              break;
            }
            setScreen(returnScreen);
            break;
          case 24:
            // On the name screen the back key deletes a char, and with an empty name it abandons
            // the entry and resets set progress.
            if (nameBuffer.length() > 0) {
              deleteChar();
              if (nameBuffer.length() == 0) {
                leftSoftKey = -1;
                rightSoftKey = 42;
              }
              break;
            }
            resetLevelState(setType);
            saveProgress();
            setScreen(0);
            break;
          case 39:
          case 40:
            setScreen(4);
            break;
          case 56:
            // From the first-start language menu there is no back target.
            if (languageReturnScreen != 0) setScreen(languageReturnScreen);
            break;
        }
        return;
      }
      switch (screen) {
        case 0:
        case 3:
        case 4:
        case 6:
        case 7:
        case 10:
        case 30:
        case 31:
        case 32:
        case 56:
          // Set menus whose continue entry is unavailable ignore navigation, so the selection
          // stays on the first entry.
          if (screen == 32) {
            if (!setTwoInProgress) return;
          } else if (screen == 31 && !setOneInProgress) {
            return;
          }
          switch (gameAction) {
            case Canvas.UP:
              // Example with 6 items and 4 rows: UP on item 0 selects 5 and shows items 2 to 5.
              if (selectedItem > 0) {
                selectedItem--;
                if (selectedItem < firstVisibleItem) {
                  firstVisibleItem--;
                  lastVisibleItem--;
                }
                break;
              }
              selectedItem = menuItemCount - 1;
              lastVisibleItem = menuItemCount;
              firstVisibleItem = lastVisibleItem - menuRows;
              if (firstVisibleItem < 0) firstVisibleItem = 0;
              break;
            case Canvas.DOWN:
              if (selectedItem < menuItemCount - 1) {
                selectedItem++;
                if (selectedItem >= lastVisibleItem) {
                  firstVisibleItem++;
                  lastVisibleItem++;
                }
                break;
              }
              selectedItem = 0;
              firstVisibleItem = 0;
              lastVisibleItem = firstVisibleItem + menuRows;
              if (lastVisibleItem > menuItemCount) lastVisibleItem = menuItemCount;
              break;
          }
          return;
        // The high-score list scrolls its window without a selection.
        case 2:
          switch (gameAction) {
            case Canvas.UP:
              if (firstVisibleItem > 0) {
                firstVisibleItem--;
                lastVisibleItem--;
              }
              break;
            case Canvas.DOWN:
              if (lastVisibleItem < menuItemCount) {
                firstVisibleItem++;
                lastVisibleItem++;
              }
              break;
          }
          return;
        case 5:
        case 39:
        case 40:
          switch (gameAction) {
            case Canvas.UP:
              scrollLine--;
              if (scrollLine <= 0) {
                scrollLine = 0;
                maxScrollLine = 100;
              }
              break;
            case Canvas.DOWN:
              scrollLine++;
              if (scrollLine >= maxScrollLine) scrollLine = maxScrollLine;
              break;
          }
          return;
        case 24:
          handleNameKey();
          if (nameBuffer.length() == 0) {
            leftSoftKey = -1;
            rightSoftKey = 42;
            return;
          }
          leftSoftKey = 20;
          rightSoftKey = 19;
          break;
      }
      return;
    }
    switch (screen) {
      case 0:
      case 7:
        // Main and in-game menu ids: 1 opens the set choice, 2 to 5 open screens with the same id,
        // 6 the exit screen, 8 resumes play, 9 asks before quitting, 27 restarts the level.
        switch (menuItems[selectedItem]) {
          case 1:
            stopSound();
            setScreen(30);
            break;
          case 2:
          case 3:
          case 4:
          case 5:
            cheatChanged = false;
            cheatState = 0;
            setScreen(menuItems[selectedItem]);
            break;
          case 6:
            setScreen(6);
            break;
          case 8:
            setSoftKeys();
            break;
          case 9:
            setScreen(9);
            break;
          case 27:
            setSoftKeys();
            beginPlay(true);
            break;
        }
        break;
      case 3:
        switch (menuItems[selectedItem]) {
          case 12:
            musicOn = !musicOn;
            if (!musicOn) {
              stopSound();
              break;
            }
            playSound(10);
            break;
          case 13:
            soundOn = !soundOn;
            if (!soundOn) {
              stopSound();
              break;
            }
            playSound(10);
            break;
          case 55:
            languageReturnScreen = 3;
            setScreen(56);
            break;
        }
        break;
      case 4:
        setScreen(menuItems[selectedItem]);
        break;
      case 6:
        switch (menuItems[selectedItem]) {
          case 21:
            exitGame();
            break;
          case 22:
            setScreen(returnScreen);
            break;
          case 62:
            exitGame();
            try {
              Slyder.instance.platformRequest(Slyder.exitUrl);
            } catch (Exception e) {
            }
            break;
        }
        break;
      case 9:
        // Confirming a quit stores the level in hand (the next one if it was just completed),
        // records an unlock when level 50 or 100 was completed, and shows the main menu.
        if (keyCode != -6 && gameAction != Canvas.FIRE) break;
        inTransition = true;
        storeLevelState(setType);
        saveProgress();
        if (setType == 31) {
          if (levelNumber == 50 && state == 4) {
            if (flags[5] == 0) flags[5] = 1;
          } else if (levelNumber == 100 && state == 4 && flags[6] == 0) {
            flags[6] = 1;
          }
          saveOptions();
        }
        setScreen(0);
        break;
      case 10:
        switch (menuItems[selectedItem]) {
          case 33:
            // Start points 1, 51 and 101. The latter two need flags[5] or flags[6], otherwise
            // screen 37 explains. Existing progress goes through confirmation screen 53 with
            // pendingLevel.
            if (setOneInProgress) {
              pendingLevel = 1;
              setScreen(53);
              break;
            }
            setSoftKeys();
            loadLevel(1);
            repaint();
            serviceRepaints();
            break;
          case 34:
            if (flags[5] == 1) {
              if (setOneInProgress) {
                pendingLevel = 51;
                setScreen(53);
                break;
              }
              setSoftKeys();
              loadLevel(51);
              repaint();
              serviceRepaints();
              break;
            }
            setScreen(37);
            break;
          case 35:
            if (flags[6] == 1) {
              if (setOneInProgress) {
                pendingLevel = 101;
                setScreen(53);
                break;
              }
              setSoftKeys();
              loadLevel(101);
              repaint();
              serviceRepaints();
              break;
            }
            setScreen(37);
            break;
        }
        break;
      case 24:
        if (nameBuffer.length() > 0) {
          pendingName = nameBuffer.toString();
          addHighScore();
          returnScreen = -1;
          resetLevelState(setType);
          saveProgress();
          setScreen(2);
        }
        break;
      case 30:
        // Item ids 31 and 32 double as the set type.
        setType = menuItems[selectedItem];
        setScreen(menuItems[selectedItem]);
        break;
      case 31:
        setScreen(menuItems[selectedItem]);
        break;
      case 32:
        switch (menuItems[selectedItem]) {
          case 10:
            if (setTwoInProgress) {
              pendingLevel = 1;
              setScreen(53);
              break;
            }
            setScreen(10);
            break;
          case 11:
            setScreen(11);
            break;
        }
        break;
      case 53:
        setSoftKeys();
        loadLevel(pendingLevel);
        repaint();
        serviceRepaints();
        break;
      case 56:
        switch (menuItems[selectedItem]) {
          case 58:
            textFile = "/fr.utf";
            tipFile = "/tip_fr.utf";
            levelFile = "/lvl_fr.utf";
            break;
          case 59:
            textFile = "/it.utf";
            tipFile = "/tip_it.utf";
            levelFile = "/lvl_it.utf";
            break;
          case 60:
            textFile = "/de.utf";
            tipFile = "/tip_de.utf";
            levelFile = "/lvl_de.utf";
            break;
          case 61:
            textFile = "/es.utf";
            tipFile = "/tip_es.utf";
            levelFile = "/lvl_es.utf";
            break;
          default:
            textFile = "/en.utf";
            tipFile = "/tip_en.utf";
            levelFile = "/lvl_en.utf";
            break;
        }
        // Languages are listed in the order of initLanguage's codes, so the selected row is the
        // language number. Texts, the current title and the tip are reloaded so an open level
        // shows the new language.
        Slyder.language = selectedItem;
        loadTexts(textFile);
        loadLevelTitle(levelNumber);
        loadTip(tipIndex, tipFile);
        setScreen(languageReturnScreen);
        break;
    }
  }

  /**
   * Timed steps of menu mode. The start-up chain is -1, 104, 102, 101, 103, with each splash
   * lasting 2 s. 104 loads audio, map data and texts, 101 loads the game images and starts the
   * theme, 24 times the pending name letter and 5 clears the cheat line.
   */
  private void updateTimers() {
    switch (screen) {
      case -1:
        setScreen(104);
        stateStartTime = System.currentTimeMillis();
        return;
      case 5:
        if (System.currentTimeMillis() - stateStartTime >= 2000L) {
          cheatChanged = false;
          cheatState = 0;
        }
        break;
      case 24:
        updateNameEntry();
        return;
      case 101:
        if (System.currentTimeMillis() - stateStartTime >= 2000L) {
          loadImages();
          setScreen(103);
          stateStartTime = System.currentTimeMillis();
          eyesTime = System.currentTimeMillis();
          playSound(0);
          return;
        }
        break;
      case 102:
        if (System.currentTimeMillis() - stateStartTime >= 2000L) {
          setScreen(101);
          stateStartTime = System.currentTimeMillis();
          return;
        }
        break;
      case 103:
        // title screen: blinking eyes and flashing prompt
        if (animStep % 2 == 1) {
          // Odd steps show the eyes for 80 ms. Even steps 0, 2, 4 and 6 wait 1000, 1200, 200 and
          // 700 ms, so each 7-step cycle shows the eyes three times.
          if (System.currentTimeMillis() - eyesTime >= 80L) {
            animStep++;
            eyesTime = System.currentTimeMillis();
          }
        } else {
          int delay;
          if (animStep == 0) delay = 1000;
          else if (animStep == 2) delay = 1200;
          else if (animStep == 4) delay = 200;
          else delay = 700;
          if (System.currentTimeMillis() - eyesTime >= delay) {
            if (++animStep > 6) animStep = 0;
            eyesTime = System.currentTimeMillis();
          }
        }
        if (!introDone && System.currentTimeMillis() - stateStartTime >= 2000L) {
          introDone = true;
          blinkTime = System.currentTimeMillis();
        }
        // The prompt colour flips every 200 ms once the intro is done.
        if (introDone && System.currentTimeMillis() - blinkTime >= 200L) {
          if (++blinkPhase == 2) blinkPhase = 0;
          blinkTime = System.currentTimeMillis();
          return;
        }
        break;
      case 104:
        if (System.currentTimeMillis() - stateStartTime >= 2000L) {
          loadMusic();
          loadMapData();
          DataInputStream dis = null;
          try {
            dis = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
            // loadTexts, called from initLanguage, needs setOneLevelCount, so it is read first.
            if (null != dis) setOneLevelCount = dis.readByte() & 255;
          } catch (Exception e) {
          } finally {
            try {
              dis.close();
            } catch (Exception e) {
            }
          }
          initLanguage();
          setScreen(102);
          stateStartTime = System.currentTimeMillis();
          return;
        }
        break;
    }
  }

  private void drawScreen(Graphics g) {
    switch (screen) {
      case 0:
      case 3:
      case 4:
      case 7:
      case 10:
      case 30:
      case 31:
      case 32:
        drawBackground(g, true);
        drawTitle(g);
        drawMenu(g);
        drawSoftKeys(g);
        drawArrows(g, firstVisibleItem > 0, lastVisibleItem < menuItemCount);
        return;
      case 2: {
        // high scores
        drawBackground(g, true);
        drawTitle(g);
        if (lastVisibleItem <= 0) {
          g.setFont(boldFont);
          // Text 46 is shown when the table is empty.
          drawTextId(g, 46, screenWidth >> 1, screenHeight >> 1, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setFont(boldFont);
        for (int k = firstVisibleItem; k < lastVisibleItem; k++) {
          int lineY = 80 + menuLineHeight * (k - firstVisibleItem);
          drawText(g, highScoreNames[k], 15, lineY, 0xFFFFFF, true, Graphics.LEFT | Graphics.TOP);
          drawText(g, "" + highScoreValues[k], screenWidth - 15, lineY,
              0xFFFFFF, true, Graphics.RIGHT | Graphics.TOP);
        }
        drawSoftKeys(g);
        drawArrows(g, firstVisibleItem > 0, lastVisibleItem < menuItemCount);
        return;
      }
      case 5:
        drawBackground(g, true);
        drawTitle(g);
        drawWrappedTextId(66, menuFont, true, 20, 80, screenWidth - 40, screenHeight - 80 - 30, true, g);
        drawSoftKeys(g);
        // Shown for up to 2 s after a cheat toggle.
        if (screen == 5 && cheatChanged) {
          g.setFont(smallFont);
          String mode = cheatsEnabled ? "ON" : "OFF";
          drawText(g, "CHEATS " + mode, 5, screenHeight - 2, 0xFFFFFF, false,
              Graphics.LEFT | Graphics.BOTTOM);
          return;
        }
        break;
      case 6:
        drawBackground(g, true);
        g.setFont(boldFont);
        drawTextId(g, 38, screenWidth >> 1, 46, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        drawMenu(g);
        drawSoftKeys(g);
        return;
      case 9:
        drawBackground(g, true);
        g.setFont(titleFont);
        drawTextId(g, 23, screenWidth >> 1, (screenHeight >> 1) + 20, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
        drawSoftKeys(g);
        break;
      case 24:
        drawBackground(g, true);
        drawNameEntry(g, 20, (screenHeight >> 1) + 20);
        drawSoftKeys(g);
        return;
      case 37:
        drawBackground(g, true);
        drawTitle(g);
        drawWrappedTextId(43, menuFont, true, 20, 80, screenWidth - 40, screenHeight - 80 - 30, true, g);
        drawSoftKeys(g);
        return;
      case 39:
        drawBackground(g, true);
        drawTitle(g);
        drawWrappedTextId(68, menuFont, false, 20, 80, screenWidth - 40, screenHeight - 80 - 30, true, g);
        drawSoftKeys(g);
        return;
      case 40:
        drawBackground(g, true);
        drawTitle(g);
        drawWrappedTextId(67, menuFont, false, 20, 80, screenWidth - 40, screenHeight - 80 - 30, true, g);
        drawSoftKeys(g);
        return;
      case 53:
        drawBackground(g, true);
        drawWrappedTextId(53, menuFont, true, 20, 80, screenWidth - 40, screenHeight - 80 - 30, true, g);
        drawSoftKeys(g);
        return;
      case 56:
        drawBackground(g, true);
        drawTitle(g);
        drawMenu(g);
        drawSoftKeys(g);
        drawArrows(g, firstVisibleItem > 0, lastVisibleItem < menuItemCount);
        return;
      case 100:
      case 101:
      case 102:
      case 104:
        drawBackground(g, false);
        if (logoImage != null) {
          g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
          return;
        }
        break;
      case 103:
        drawBackground(g, false);
        try {
          if (titleImage == null) titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
        }
        if (titleImage != null) {
          g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (animStep % 2 == 1 && eyesImage != null) {
          // The eye overlay is placed at fixed coordinates, not relative to the screen size.
          g.drawImage(eyesImage, 89, 114, Graphics.LEFT | Graphics.TOP);
        }
        if (introDone) {
          g.setFont(boldFont);
          if (blinkPhase == 0) g.setColor(0);
          else g.setColor(0xFFFFFF);
          g.drawString(texts[49], screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
          return;
        }
        break;
    }
  }

  /**
   * Screens 100 to 102 and 104 get a white fill, the others black. withImage adds ui_bg.png
   * centred, loaded on demand into logoImage, which is shared with the splash logos.
   */
  private void drawBackground(Graphics g, boolean withImage) {
    if (screen != 101 && screen != 102 && screen != 100 && screen != 104) {
      g.setColor(0);
    } else {
      g.setColor(0xFFFFFF);
    }
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (withImage) {
      try {
        if (logoImage == null) logoImage = Image.createImage("/ui_bg.png");
      } catch (Exception e) {
      }
      if (logoImage != null) {
        g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
  }

  // the screen id doubles as the index of its title text
  private void drawTitle(Graphics g) {
    g.setFont(titleFont);
    drawTextId(g, screen, screenWidth >> 1, 46, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * The options screen (3) shows label left and on/off text right, except the centred language
   * entry. Other menus centre labels, highlight the selection and grey entries of a set menu
   * without progress. Language rows get a 14 by 11 flag cell chosen by row index k.
   */
  private void drawMenu(Graphics g) {
    if (texts == null) return;
    int flagX = (screenWidth >> 1) - 50;
    String value = null;
    g.setFont(boldFont);
    for (int k = firstVisibleItem; k < lastVisibleItem; k++) {
      String label = texts[menuItems[k]];
      int lineY = 80 + menuLineHeight * (k - firstVisibleItem);
      if (screen == 3) {
        int color;
        if (k == selectedItem) color = 0x08CCE6;
        else color = 0xFFFFFF;
        switch (menuItems[k]) {
          case 12:
            value = texts[musicOn ? 14 : 15];
            break;
          case 13:
            value = texts[soundOn ? 14 : 15];
            break;
        }
        if (menuItems[k] == 55) {
          drawText(g, label, screenWidth >> 1, lineY, color, true, Graphics.HCENTER | Graphics.TOP);
        } else {
          drawText(g, label, 15, lineY, color, true, Graphics.LEFT | Graphics.TOP);
          drawText(g, value, screenWidth - 15, lineY, color, true, Graphics.RIGHT | Graphics.TOP);
        }
      } else {
        // The exit entry 62 gets Slyder.exitLink appended to its label.
        if (screen == 6 && menuItems[k] == 62) label = label.concat(Slyder.exitLink);
        if (k == selectedItem) {
          drawText(g, label, screenWidth >> 1, lineY, 0x08CCE6, true, Graphics.HCENTER | Graphics.TOP);
        } else if (screen == 31 && !setOneInProgress) {
          drawText(g, label, screenWidth >> 1, lineY, 0x999999, true, Graphics.HCENTER | Graphics.TOP);
        } else if (screen == 32 && !setTwoInProgress) {
          drawText(g, label, screenWidth >> 1, lineY, 0x999999, true, Graphics.HCENTER | Graphics.TOP);
        } else {
          drawText(g, label, screenWidth >> 1, lineY, 0xFFFFFF, true, Graphics.HCENTER | Graphics.TOP);
        }
        if (screen == 56 && flagsImage != null) {
          g.setClip(flagX, lineY, 14, 11);
          // Row k of flagsImage is a strip 11 px tall.
          g.drawImage(flagsImage, flagX, lineY - 11 * k, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, screenWidth, screenHeight);
        }
      }
    }
  }

  /**
   * Labels are drawn bottom-aligned 2 px above the screen edge. softKeySwap mirrors their sides to
   * match the swapped key codes.
   */
  private void drawSoftKeys(Graphics g) {
    g.setFont(boldFont);
    int leftX;
    int rightX;
    int leftAnchor;
    int rightAnchor;
    if (Slyder.softKeySwap) {
      leftX = screenWidth - 5;
      rightX = 5;
      leftAnchor = Graphics.RIGHT | Graphics.BOTTOM;
      rightAnchor = Graphics.LEFT | Graphics.BOTTOM;
    } else {
      leftX = 5;
      rightX = screenWidth - 5;
      leftAnchor = Graphics.LEFT | Graphics.BOTTOM;
      rightAnchor = Graphics.RIGHT | Graphics.BOTTOM;
    }
    if (leftSoftKey >= 0) drawTextId(g, leftSoftKey, leftX, screenHeight - 2, 0xFFFFFF, leftAnchor);
    if (rightSoftKey >= 0) drawTextId(g, rightSoftKey, rightX, screenHeight - 2, 0xFFFFFF, rightAnchor);
  }

  private void drawArrows(Graphics g, boolean canScrollUp, boolean canScrollDown) {
    if (canScrollUp) {
      // The right half of arrowsImage is used for the up arrow and the left half for the down
      // arrow. The top row is used when scrolling is possible and the bottom row otherwise.
      drawImagePart(g, arrowsImage, arrowHalfWidth, 0, arrowHalfWidth, arrowHalfHeight, upArrowX, upArrowY);
    } else {
      drawImagePart(g, arrowsImage, arrowHalfWidth, arrowHalfHeight, arrowHalfWidth, arrowHalfHeight, upArrowX, upArrowY);
    }
    if (canScrollDown) {
      drawImagePart(g, arrowsImage, 0, 0, arrowHalfWidth, arrowHalfHeight, downArrowX, downArrowY);
      return;
    }
    drawImagePart(g, arrowsImage, 0, arrowHalfHeight, arrowHalfWidth, arrowHalfHeight, downArrowX, downArrowY);
  }

  /**
   * Copies the width by height region at (srcX, srcY) of image to (x, y) by clipping to the target
   * and offsetting the whole image, then resets the clip to the full screen.
   */
  private void drawImagePart(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
    if (image != null) {
      g.setClip(x, y, width, height);
      g.drawImage(image, -srcX + x, -srcY + y, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Like drawImagePart, but x and y are first moved by the anchor. Example: RIGHT|VCENTER with a 6
   * by 5 region at (100, 9) draws at (94, 7). A region starting at or past the right edge is
   * skipped.
   */
  private void drawAlignedImage(Graphics g, Image image, int srcX, int srcY, int width, int height,
      int x, int y, int anchor) {
    if (image != null) {
      if ((anchor & Graphics.RIGHT) != 0) {
        x -= width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
        x -= width >> 1;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= height;
      } else if ((anchor & Graphics.VCENTER) != 0) {
        y -= height >> 1;
      }
      if (x < screenWidth) {
        g.setClip(x, y, width, height);
        g.drawImage(image, -srcX + x, -srcY + y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
  }

  /**
   * Draws text id index if it is loaded. An id of -1 is filtered out by the callers before this
   * point.
   */
  private void drawTextId(Graphics g, int index, int x, int y, int color, int anchor) {
    if (texts != null && texts[index] != null && index >= 0 && index < 69) {
      drawText(g, texts[index], x, y, color, false, anchor);
    }
  }

  private static void drawText(Graphics g, String text, int x, int y, int color, boolean outlined, int anchor) {
    if (text == null) return;
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Switches menu screen. It resets the selection, fills menuItems and sets labels and
   * returnScreen for the target, then sets screen and a visible window of at most menuRows items.
   * Targets 10 (set 32) and 11 load a level and leave menu mode instead of showing a menu.
   */
  private void setScreen(int newScreen) {
    firstVisibleItem = 0;
    selectedItem = 0;
    switch (newScreen) {
      case 0: { // main menu
        int n = 0;
        menuItems[n++] = 1;
        menuItems[n++] = 2;
        // The options entry appears only when sound exists or a language can be chosen.
        if (Slyder.soundPresent || Slyder.chooseLanguage) menuItems[n++] = 3;
        menuItems[n++] = 4;
        menuItems[n++] = 5;
        menuItems[n++] = 6;
        menuItemCount = n;
        leftSoftKey = 16;
        rightSoftKey = -1;
        break;
      }
      case 2: // high scores
        menuItemCount = highScoreCount;
        leftSoftKey = -1;
        if (returnScreen == -1) rightSoftKey = 0;
        else rightSoftKey = 17;
        returnScreen = 0;
        break;
      case 3: // options
        menuItemCount = 0;
        if (Slyder.soundPresent) menuItems[menuItemCount++] = 12;
        if (Slyder.soundPresent) menuItems[menuItemCount++] = 13;
        if (!Slyder.languageForced) menuItems[menuItemCount++] = 55;
        leftSoftKey = 16;
        rightSoftKey = 17;
        // Coming back from the language menu keeps the options screen's earlier returnScreen.
        if (screen != 56) returnScreen = screen;
        break;
      case 4: // help
        menuItemCount = 0;
        menuItems[menuItemCount++] = 40;
        menuItems[menuItemCount++] = 39;
        leftSoftKey = 16;
        rightSoftKey = 17;
        if (screen != 39 && screen != 40) returnScreen = screen;
        break;
      case 5: // about
        leftSoftKey = -1;
        rightSoftKey = 17;
        returnScreen = 0;
        scrollLine = 0;
        maxScrollLine = 100;
        break;
      case 6: // exit
        menuItemCount = 0;
        menuItems[menuItemCount++] = 21;
        menuItems[menuItemCount++] = 22;
        if (Slyder.exitLinkEnabled) menuItems[menuItemCount++] = 62;
        leftSoftKey = 16;
        rightSoftKey = -1;
        returnScreen = 0;
        break;
      case 7: { // in-game menu
        int n = 0;
        menuItems[n++] = 8;
        menuItems[n++] = 27;
        if (Slyder.soundPresent || Slyder.chooseLanguage) menuItems[n++] = 3;
        menuItems[n++] = 4;
        menuItems[n++] = 9;
        menuItemCount = n;
        leftSoftKey = 16;
        rightSoftKey = -1;
        break;
      }
      case 9: // quit confirmation
        leftSoftKey = 21;
        rightSoftKey = 22;
        returnScreen = 7;
        break;
      case 10:
        if (setType == 31) {
          menuItemCount = 0;
          menuItems[menuItemCount++] = 33;
          menuItems[menuItemCount++] = 34;
          menuItems[menuItemCount++] = 35;
          leftSoftKey = 16;
          rightSoftKey = 17;
          returnScreen = 31;
          break;
        }
        setSoftKeys();
        loadLevel(1);
        repaint();
        serviceRepaints();
        break;
      case 11: // continue
        restoreLevelState(setType);
        repaint();
        serviceRepaints();
        break;
      case 24: // name entry
        resetNameEntry();
        leftSoftKey = -1;
        rightSoftKey = 42;
        break;
      case 27:
        leftSoftKey = 21;
        rightSoftKey = 22;
        inTransition = false;
        break;
      case 30: // level set choice
        menuItemCount = 0;
        menuItems[menuItemCount++] = 31;
        menuItems[menuItemCount++] = 32;
        leftSoftKey = 16;
        rightSoftKey = 17;
        returnScreen = 0;
        break;
      case 31:
      case 32:
        // With progress in the chosen set, continue (11) is listed first and therefore selected.
        if (setOneInProgress && newScreen == 31) {
          menuItemCount = 0;
          menuItems[menuItemCount++] = 11;
          menuItems[menuItemCount++] = 10;
        } else if (setTwoInProgress && newScreen == 32) {
          menuItemCount = 0;
          menuItems[menuItemCount++] = 11;
          menuItems[menuItemCount++] = 10;
        } else {
          menuItemCount = 0;
          menuItems[menuItemCount++] = 10;
          menuItems[menuItemCount++] = 11;
        }
        leftSoftKey = 16;
        rightSoftKey = 17;
        returnScreen = 30;
        break;
      case 37:
        leftSoftKey = -1;
        rightSoftKey = 17;
        returnScreen = 10;
        scrollLine = 0;
        maxScrollLine = 100;
        break;
      case 39:
        leftSoftKey = -1;
        rightSoftKey = 17;
        scrollLine = 0;
        maxScrollLine = 100;
        break;
      case 40:
        leftSoftKey = -1;
        rightSoftKey = 17;
        scrollLine = 0;
        maxScrollLine = 100;
        break;
      case 53: // overwrite progress confirmation
        leftSoftKey = 21;
        rightSoftKey = 22;
        scrollLine = 0;
        maxScrollLine = 100;
        // Backing out of the confirmation returns to the menu that asked for it.
        returnScreen = screen;
        break;
      case 56: // language choice
        menuItemCount = 0;
        menuItems[menuItemCount++] = 57;
        menuItems[menuItemCount++] = 58;
        menuItems[menuItemCount++] = 59;
        menuItems[menuItemCount++] = 60;
        menuItems[menuItemCount++] = 61;
        leftSoftKey = 16;
        if (screen == 3) rightSoftKey = 17;
        else rightSoftKey = -1;
        selectedItem = Slyder.language;
        // Example: with 3 rows and language 4 the window starts at 2, so the selection is visible.
        firstVisibleItem = selectedItem >= menuRows ? selectedItem - menuRows + 1 : 0;
        break;
      case 100:
        try {
          logoImage = Image.createImage("/java_logo.png");
        } catch (Exception e) {
        }
        break;
      case 101:
        try {
          logoImage = Image.createImage("/dhlogo.png");
        } catch (Exception e) {
        }
        break;
      case 102:
        try {
          logoImage = Image.createImage("/salogo.png");
        } catch (Exception e) {
        }
        break;
      case 103:
        try {
          titleImage = Image.createImage("/title.png");
          eyesImage = Image.createImage("/eyes.png");
        } catch (Exception e) {
        }
        break;
      case 104:
        try {
          logoImage = Image.createImage("/iplay_logo.png");
        } catch (Exception e) {
        }
        break;
    }
    screen = newScreen;
    // Example: 6 items and 5 rows give items 0 to 4; 2 items give 0 to 1.
    lastVisibleItem = menuItemCount < menuRows ? firstVisibleItem + menuItemCount : firstVisibleItem + menuRows;
  }

  // ===========================================================================
  // Text layout
  // ===========================================================================

  private void drawWrappedTextId(int index, Font font, boolean centered, int x, int y, int width, int height,
      boolean arrows, Graphics g) {
    // Draws text id index only when the texts are loaded, the id is below 69 and the entry is not
    // null.
    if (null != texts && index < 69 && texts[index] != null) {
      if (null == font) return;
      drawWrappedText(texts[index], font, centered, x, y, width, height, false, arrows, g);
    }
  }

  /**
   * Word-wraps text into lines at most width pixels wide and height / (font height + 2) lines
   * tall, skipping the first scrollLine lines. Words are measured from fontWidthsBuffer, or
   * menuFont for chars of 256 and above, with 3 px between words. When the end of the text is
   * reached, maxScrollLine is set to scrollLine so scrolling down stops there.
   */
  private void drawWrappedText(String text, Font font, boolean centered, int x, int y, int width, int height,
      boolean outlined, boolean arrows, Graphics g) {
    int lineHeight = font.getHeight() + 2;
    int lines = 0;
    int skipped = 0;
    int maxLines = height / lineHeight;
    g.setFont(font);
    char[] chars = text.toCharArray();
    int length = text.length();
    int end = 0;
    int wordStart = 0;
    int lineY = y;
    int lineWidth = 0;
    boolean noAdvance = false;
    while (end < length && lines < maxLines) {
      int lineStart = wordStart;
      // collect words until the line is full
      while (true) {
        int wordWidth = 0;
        wordStart = end;
        while (++end < length && chars[end] != ' ') {
          if (end >= length) {
            end = length;
            break;
          }
          wordWidth += chars[end] < 256 ? fontWidthsBuffer[chars[end]] : menuFont.charWidth(chars[end]);
        }
        // A line ends when the word overflows, in which case it is pushed to the next line, or
        // when the token is a lone space, meaning two spaces in a row.
        if ((lineWidth += wordWidth) > width || end - wordStart == 1 && wordStart != 0) {
          if (lineWidth > width) {
            lineWidth -= wordWidth;
            end = wordStart;
          }
          break;
        }
        if (end >= length) {
          maxScrollLine = scrollLine;
          break;
        }
        lineWidth += 3;
      }
      // Skipped lines are laid out but not drawn, so scrolling moves whole wrapped lines.
      if (skipped < scrollLine) {
        skipped++;
        lineWidth = 0;
        continue;
      }
      // Up to two leading spaces are dropped from the line start.
      if (chars[lineStart] == ' ') lineStart++;
      if (chars[lineStart] == ' ') lineStart++;
      if (lineStart >= length) break;
      if (lineStart >= end) {
        if (lineStart > end) noAdvance = true;
        lineStart = end;
      }
      if (end - lineStart > 0) {
        // Centred lines use the measured width, which includes the 3 px gaps.
        int textX = centered ? x + (width >> 1) - (lineWidth >> 1) : x;
        // The outline is the text drawn in black at the four diagonal 1 px offsets under the white
        // pass.
        if (outlined) {
          g.setColor(0);
          g.drawChars(chars, lineStart, end - lineStart, textX - 1, lineY - 1, Graphics.LEFT | Graphics.TOP);
          g.drawChars(chars, lineStart, end - lineStart, textX + 1, lineY + 1, Graphics.LEFT | Graphics.TOP);
          g.drawChars(chars, lineStart, end - lineStart, textX - 1, lineY + 1, Graphics.LEFT | Graphics.TOP);
          g.drawChars(chars, lineStart, end - lineStart, textX + 1, lineY - 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xFFFFFF);
        g.drawChars(chars, lineStart, end - lineStart, textX, lineY, Graphics.LEFT | Graphics.TOP);
      }
      if (!noAdvance) {
        lineY += lineHeight;
        lines++;
      }
      noAdvance = false;
      lineWidth = 0;
    }
    // The arrows show whether more text lies above (scrollLine > 0) or below (end before the
    // text's length).
    if (arrows) drawArrows(g, scrollLine > 0, end < length);
  }

  // returns the y position below the wrapped text
  private int measureWrappedText(String text, Font font, int x, int y, int width, int height) {
    int lineHeight = font.getHeight() + 2;
    int lines = 0;
    int skipped = 0;
    int maxLines = height / lineHeight;
    currentGraphics.setFont(font);
    char[] chars = text.toCharArray();
    int length = text.length();
    int end = 0;
    int wordStart = 0;
    int lineY = y;
    int lineWidth = 0;
    while (end < length && lines < maxLines) {
      int lineStart = wordStart;
      while (true) {
        int wordWidth = 0;
        wordStart = end;
        while (++end < length && chars[end] != ' ') {
          if (end >= length) {
            end = length;
            break;
          }
          wordWidth += chars[end] < 256 ? fontWidthsBuffer[chars[end]] : menuFont.charWidth(chars[end]);
        }
        if ((lineWidth += wordWidth) > width || end - wordStart == 1 && wordStart != 0) {
          if (lineWidth > width) end = wordStart;
          break;
        }
        if (end >= length) break;
        lineWidth += 3;
      }
      if (skipped < scrollLine) {
        skipped++;
        lineWidth = 0;
      } else {
        if (chars[lineStart] == ' ') lineStart++;
        if (chars[lineStart] == ' ') lineStart++;
        if (lineStart >= length) return lineY;
        lineY += lineHeight;
        lineWidth = 0;
        lines++;
      }
    }
    return lineY;
  }

  // ===========================================================================
  // High score name entry
  // ===========================================================================

  private void resetNameEntry() {
    // Clears the name and the multi-tap state and reuses the buffer.
    if (nameBuffer == null) nameBuffer = new StringBuffer();
    charPending = false;
    cursorPos = 0;
    keyRepeat = 0;
    lastKey = -1;
    lastKeyTime = System.currentTimeMillis();
    nameLength = 0;
    nameBuffer.delete(0, nameBuffer.length());
  }

  /**
   * Multi-tap table in which repeat picks the character. Key 2 with repeat 0, 1 and 2 gives a, b
   * and c, and repeat 6 gives the digit. Keys 0 and 1 give only their digit.
   */
  private static char keyChar(int key, int repeat) {
    switch (key) {
      case 0:
        return '0';
      case 1:
        return '1';
      case 2:
        if (repeat < 7) return "abcABC2".charAt(repeat);
        return '\0';
      case 3:
        if (repeat < 7) return "defDEF3".charAt(repeat);
        return '\0';
      case 4:
        if (repeat < 7) return "ghiGHI4".charAt(repeat);
        return '\0';
      case 5:
        if (repeat < 7) return "jklJKL5".charAt(repeat);
        return '\0';
      case 6:
        if (repeat < 7) return "mnoMNO6".charAt(repeat);
        return '\0';
      case 7:
        if (repeat < 9) return "pqrsPQRS7".charAt(repeat);
        return '\0';
      case 8:
        if (repeat < 7) return "tuvTUV8".charAt(repeat);
        return '\0';
      case 9:
        if (repeat < 9) return "wxyzWXYZ9".charAt(repeat);
        return '\0';
      default:
        return '\0';
    }
  }

  /**
   * Cycle length used to wrap keyRepeat, and -1 for keys outside 0 to 9.
   */
  private static int keyCharCount(int key) {
    switch (key) {
      case 0:
      case 1:
        return 1;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
        return 7;
      case 7:
      case 9:
        return 9;
      default:
        return -1;
    }
  }

  /**
   * Fixes the pending letter and moves the cursor past it, at most to 8.
   */
  private synchronized void commitChar() {
    charPending = false;
    if (cursorPos < 8) cursorPos++;
    keyRepeat = 0;
  }

  /**
   * Runs every menu tick and before each key: a pending letter is committed after 1 s without a
   * new press.
   */
  private void updateNameEntry() {
    if (charPending) {
      if (lastKey != 1 && lastKey != 0) {
        if (System.currentTimeMillis() - lastKeyTime >= 1000L) commitChar();
      } else if (System.currentTimeMillis() - lastKeyTime >= 300L) {
        commitChar();
      }
    }
  }

  /**
   * A pending letter is committed before the char left of the cursor is removed.
   */
  private void deleteChar() {
    if (charPending) commitChar();
    if (nameLength > 0) {
      if (cursorPos == 0) return;
      if (nameBuffer != null) nameBuffer.deleteCharAt(--cursorPos);
      nameLength--;
    }
  }

  /**
   * A key different from the pending one commits it first. Keys 2 to 9 insert a letter and keep it
   * pending, and pressing the same key again replaces it with the next one. Keys 0 and 1 insert
   * and advance at once. Example: 2 then 2 within 1 s gives "b", while 2 then 3 gives "ad". At 8
   * chars only the pending letter can still cycle.
   */
  private void typeKey(int key) {
    updateNameEntry();
    if (nameLength < 8 || nameLength == 8 && charPending && key == lastKey) {
      if (charPending && lastKey != key) commitChar();
      char c;
      if ((c = keyChar(key, keyRepeat)) == '\0') return;
      if (charPending) {
        if (nameBuffer != null) {
          nameBuffer.deleteCharAt(cursorPos);
          nameBuffer.insert(cursorPos, c);
        }
      } else if (nameBuffer != null) {
        nameBuffer.insert(cursorPos, c);
        nameLength++;
      }
      if (key > 1) {
        charPending = true;
        lastKeyTime = System.currentTimeMillis();
        if (++keyRepeat >= keyCharCount(key)) keyRepeat = 0;
      } else if (cursorPos < 8) {
        cursorPos++;
      }
    }
    lastKey = key;
  }

  /**
   * Digit keys type letters. LEFT and RIGHT commit any pending letter and move the cursor within 0
   * to nameLength.
   */
  private void handleNameKey() {
    if (keyCode > 0) {
      switch (keyCode) {
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
          typeKey(keyCode - Canvas.KEY_NUM0);
          break;
      }
      return;
    }
    switch (gameAction) {
      case Canvas.LEFT:
        if (charPending) commitChar();
        if (--cursorPos < 0) cursorPos = 0;
        return;
      case Canvas.RIGHT:
        if (charPending) commitChar();
        cursorPos++;
        if (cursorPos > nameLength) cursorPos = nameLength;
        return;
    }
  }

  /**
   * Draws the prompt, a box and text 48 below it. With nothing pending, the name is drawn with a
   * cursor bar that blinks every 512 ms (elapsed >> 9). With a pending letter, that letter is
   * drawn in black between the white parts.
   */
  private void drawNameEntry(Graphics g, int x, int y) {
    String name = "";
    if (nameBuffer != null) name = nameBuffer.toString();
    drawTextId(g, 24, screenWidth >> 1, y - 15, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
    if (texts != null && texts[48] != null) {
      g.setColor(0);
      g.drawRect(15, y, screenWidth - 30, 26);
      g.setColor(0xFFFFFF);
      g.setFont(menuFont);
      g.drawString(texts[48], screenWidth >> 1, y + 28, Graphics.HCENTER | Graphics.TOP);
      g.setFont(boldFont);
      if (!charPending) {
        g.setColor(0xFFFFFF);
        g.drawString(name, x, y + 3, Graphics.LEFT | Graphics.TOP);
        int offset = 0;
        for (int k = 0; k <= nameLength; k++) {
          int charWidth;
          if (k == nameLength) charWidth = 7;
          else charWidth = boldFont.charWidth(name.charAt(k));
          if (k == cursorPos) {
            // blinking cursor
            if ((System.currentTimeMillis() - lastKeyTime >> 9) % 2L == 0L) {
              g.setColor(0);
              g.drawRect(x + offset, y + 3, 1, boldFont.getHeight());
            }
            return;
          }
          offset += charWidth;
        }
        return;
      }
      // the character being cycled is drawn in black
      g.setColor(0xFFFFFF);
      g.drawString(name.substring(0, cursorPos), x, y + 3, Graphics.LEFT | Graphics.TOP);
      for (int k = 0; k < cursorPos; k++) {
        x += boldFont.charWidth(name.charAt(k));
      }
      g.setColor(0);
      g.drawString(name.substring(cursorPos, cursorPos + 1), x, y + 3, Graphics.LEFT | Graphics.TOP);
      int afterX = x + boldFont.charWidth(name.charAt(cursorPos));
      g.setColor(0xFFFFFF);
      g.drawString(name.substring(cursorPos + 1, nameLength), afterX, y + 3, Graphics.LEFT | Graphics.TOP);
    }
  }

  // ===========================================================================
  // Persistence (game progress and options)
  // ===========================================================================

  private void loadProgress() {
    // slydergame.dat holds one record of five big-endian ints. An empty store gets level 1 for
    // both sets and no progress, which is written back at once; otherwise record 1 is read.
    RecordStore recordStore = null;
    boolean firstTime = false;
    try {
      recordStore = RecordStore.openRecordStore("slydergame.dat", true);
      if (recordStore == null) return;
      if (recordStore.getNumRecords() == 0) {
        recordId = -1;
        saveData[0] = 1;
        saveData[1] = 1;
        saveData[2] = 0;
        saveData[3] = 0;
        saveData[4] = 0;
        setTwoInProgress = false;
        setOneInProgress = false;
        firstTime = true;
      } else {
        recordId = 1;
        byte[] data = recordStore.getRecord(recordId);
        int offset = 0;
        for (int j = 0; j < 5; j++) {
          saveData[j] = readInt(data, offset);
          offset += 4;
        }
        setOneInProgress = saveData[3] == 1;
        setTwoInProgress = saveData[4] == 1;
      }
    } catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e2) {
      }
    }
    if (firstTime) saveProgress();
  }

  /**
   * Replaces the store: it is deleted, then one 20-byte record is added, so the recreated store
   * holds its record as id 1 for loadProgress.
   */
  private void saveProgress() {
    try {
      RecordStore.deleteRecordStore("slydergame.dat");
    } catch (Exception e) {
    }
    RecordStore recordStore = null;
    byte[] buffer = new byte[24];
    int offset = 0;
    for (int j = 0; j < 5; j++) {
      writeInt(buffer, offset, saveData[j]);
      offset += 4;
    }
    try {
      recordStore = RecordStore.openRecordStore("slydergame.dat", true);
      if (recordStore == null) return;
      recordId = recordStore.addRecord(buffer, 0, offset);
    } catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e2) {
      }
    }
  }

  /**
   * slyder.dat holds 8 flag bytes, the score count, the names as UTF strings and then the scores
   * as ints. On first run the sound defaults come from Slyder.soundDefault and are saved. A
   * failing read keeps what was read before the failure.
   */
  private void loadOptions() {
    RecordStore recordStore = null;
    boolean firstTime = false;
    try {
      recordStore = RecordStore.openRecordStore("slyder.dat", true);
      if (recordStore == null) return;
      if (recordStore.getNumRecords() == 0) {
        recordId = -1;
        flags[4] = 1;
        flags[5] = 0;
        flags[6] = 0;
        if (Slyder.soundPresent) {
          if (Slyder.soundDefault) musicOn = true;
          else musicOn = false;
          if (Slyder.soundDefault) soundOn = true;
          else soundOn = false;
        }
        firstTime = true;
      } else {
        recordId = 1;
        byte[] data = recordStore.getRecord(recordId);
        try {
          ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
          DataInputStream dataIn = new DataInputStream(byteIn);
          for (int j = 0; j < 8; j++) flags[j] = dataIn.readByte();
          musicOn = flags[0] == 1;
          soundOn = flags[1] == 1;
          extraUnlocked1 = flags[2] == 1;
          extraUnlocked2 = flags[3] == 1;
          Slyder.language = flags[7];
          highScoreCount = dataIn.readByte();
          for (int j = 0; j < highScoreCount; j++) {
            highScoreNames[j] = dataIn.readUTF();
          }
          for (int j = 0; j < highScoreCount; j++) {
            highScoreValues[j] = dataIn.readInt();
          }
          dataIn.close();
          byteIn.close();
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e2) {
      }
    }
    if (firstTime) saveOptions();
  }

  /**
   * Copies the live settings into flags, writes them in the layout loadOptions reads and replaces
   * the store the same way saveProgress does.
   */
  private void saveOptions() {
    try {
      RecordStore.deleteRecordStore("slyder.dat");
    } catch (Exception e) {
    }
    RecordStore recordStore = null;
    byte[] buffer = null;
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      flags[0] = (byte) (musicOn ? 1 : 0);
      flags[1] = (byte) (soundOn ? 1 : 0);
      flags[2] = (byte) (extraUnlocked1 ? 1 : 0);
      flags[3] = (byte) (extraUnlocked2 ? 1 : 0);
      flags[7] = (byte) Slyder.language;
      for (int j = 0; j < 8; j++) dataOut.writeByte(flags[j]);
      dataOut.writeByte(highScoreCount);
      for (int j = 0; j < highScoreCount; j++) {
        if (highScoreNames != null && highScoreNames[j] != null) {
          dataOut.writeUTF(highScoreNames[j]);
        }
      }
      for (int j = 0; j < highScoreCount; j++) dataOut.writeInt(highScoreValues[j]);
      buffer = byteOut.toByteArray();
      dataOut.close();
      byteOut.close();
    } catch (Exception e) {
    }
    if (buffer == null) return;
    try {
      recordStore = RecordStore.openRecordStore("slyder.dat", true);
      if (recordStore == null) return;
      recordId = recordStore.addRecord(buffer, 0, buffer.length);
    } catch (Exception e) {
    } finally {
      try {
        recordStore.closeRecordStore();
      } catch (Exception e2) {
      }
    }
  }

  /**
   * Fewer moves rank higher. A run qualifies when it beats a stored entry or when fewer than 5
   * entries exist.
   */
  private boolean isHighScore() {
    int i = 0;
    boolean qualifies = false;
    while (i < highScoreCount) {
      if (totalMoves < highScoreValues[i]) {
        qualifies = true;
        break;
      }
      i++;
    }
    if (i == highScoreCount && highScoreCount < 5) qualifies = true;
    return qualifies;
  }

  /**
   * Example: scores [10, 20, 30] and 15 moves give position 1; the loop shifts entries down from
   * index 3, dropping the fifth, and the table becomes [10, 15, 20, 30].
   */
  private void addHighScore() {
    int position;
    for (position = 0; position < highScoreCount; position++) {
      if (totalMoves < highScoreValues[position]) break;
    }
    if (highScoreCount < 5) highScoreCount++;
    if (position < 5) {
      for (int j = 3; j >= position; j--) {
        highScoreValues[j + 1] = highScoreValues[j];
        highScoreNames[j + 1] = highScoreNames[j];
      }
      highScoreValues[position] = totalMoves;
      highScoreNames[position] = pendingName;
      saveOptions();
    }
  }

  // save data layout:
  //   [0] set one level, [1] set two level, [2] set two total moves,
  //   [3] set one in progress, [4] set two in progress

  private void restoreLevelState(int setType) {
    // For set 32 the order matters: loadLevel zeroes totalMoves, so the saved total is restored
    // after it.
    int level;
    if (setType == 31) {
      level = saveData[0];
      setSoftKeys();
      loadLevel(level);
      return;
    }
    level = saveData[1];
    setSoftKeys();
    loadLevel(level);
    totalMoves = saveData[2];
  }

  /**
   * Records where to resume: after a completed level (state 4), the next one, capped at the set
   * size. Set 32 also stores totalMoves. Callers still have to call saveProgress.
   */
  private void storeLevelState(int setType) {
    int level = levelNumber;
    if (setType == 31) {
      if (state == 4 && levelNumber < setOneLevelCount) level = levelNumber + 1;
      saveData[0] = level;
      saveData[3] = 1;
      setOneInProgress = true;
      return;
    }
    if (state == 4 && levelNumber < setTwoLevelCount) level = levelNumber + 1;
    saveData[1] = level;
    saveData[2] = totalMoves;
    saveData[4] = 1;
    setTwoInProgress = true;
  }

  /**
   * Clears the set's saved level and progress flag so its menu offers a new game first.
   */
  private void resetLevelState(int setType) {
    if (setType == 31) {
      saveData[0] = 1;
      saveData[3] = 0;
      setOneInProgress = false;
      return;
    }
    saveData[1] = 1;
    saveData[2] = 0;
    saveData[4] = 0;
    setTwoInProgress = false;
  }

  /**
   * Big-endian: 300 is stored as 0, 0, 1, 44.
   */
  private static void writeInt(byte[] data, int pos, int value) {
    data[pos] = (byte) (value >> 24 & 255);
    data[pos + 1] = (byte) (value >> 16 & 255);
    data[pos + 2] = (byte) (value >> 8 & 255);
    data[pos + 3] = (byte) (value & 255);
  }

  /**
   * Inverse of writeInt. Masking each byte with 255 keeps negative bytes from sign-extending.
   */
  private static int readInt(byte[] data, int pos) {
    return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16
        | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
  }

  // ===========================================================================
  // Audio
  // ===========================================================================

  private void loadMusic() {
    // Creates every player once at start-up. Only the theme is realized and prefetched here; the
    // effects are prepared per level in prefetchMusic, and sounds 1 and 8 just before they play.
    // The tone gain is set to 190 unless the second checked model was found.
    themePlayer = loadPlayer("/slyder_theme.mid");
    try {
      themePlayer.realize();
      try {
        Thread.sleep(20L);
      } catch (InterruptedException ignored) {
      }
      themePlayer.prefetch();
    } catch (Exception e) {
    }
    gameOverPlayer = loadPlayer("/game_over.mid");
    levelStartPlayer = loadPlayer("/level_start.mid");
    unlockPlayer = loadPlayer("/point_unlock.mid");
    rollerPlayer = loadPlayer("/evil_roller.mid");
    fallPlayer = loadPlayer("/fall_off.mid");
    succeedPlayer = loadPlayer("/level_succeed.mid");
    vatPlayer = loadPlayer("/vat.mid");
    hitWallSound = loadSound("/hit_wall.ott");
    if (!isNokia7650 && hitWallSound != null) hitWallSound.setGain(190);
  }

  /**
   * Reads up to 150 bytes of a tone resource into a Sound. On failure it returns null, which
   * playSound skips.
   */
  private Sound loadSound(String resource) {
    Sound sound = null;
    InputStream resourceIn = null;
    try {
      resourceIn = getClass().getResourceAsStream(resource);
      byte[] data = new byte[150];
      resourceIn.read(data, 0, data.length);
      sound = new Sound(data, Sound.FORMAT_TONE);
    } catch (Exception e) {
    } finally {
      try {
        resourceIn.close();
      } catch (Exception e2) {
      }
    }
    return sound;
  }

  /**
   * Returns null when the resource or the player cannot be created.
   */
  private Player loadPlayer(String resource) {
    Player player = null;
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
    } catch (Exception e) {
    }
    return player;
  }

  /**
   * One exception, for example from a null player, skips every call after it.
   */
  private static void prefetchMusic() {
    try {
      vatPlayer.realize();
      fallPlayer.realize();
      rollerPlayer.realize();
      unlockPlayer.realize();
      levelStartPlayer.realize();
      vatPlayer.prefetch();
      fallPlayer.prefetch();
      rollerPlayer.prefetch();
      unlockPlayer.prefetch();
      levelStartPlayer.prefetch();
    } catch (Exception e) {
    }
  }

  /**
   * Acts only when music or sound is on, stopping the tone and the current player. Stopping the
   * theme drops themePlayer, so sound 0 plays nothing afterwards.
   */
  private static void stopSound() {
    if (musicOn || soundOn) {
      try {
        if (hitWallSound != null) hitWallSound.stop();
        if (currentPlayer != null) {
          currentPlayer.stop();
          if (currentPlayer == themePlayer) themePlayer = null;
          currentPlayer = null;
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Stops whatever is playing, then starts one sound. Sounds 0, 1, 2, 4 and 8 are gated by
   * musicOn, 5, 6, 7 and 9 by soundOn, and 10 plays the tone with no gate; the options toggles use
   * it. setMediaTime(0) rewinds a player that has played before.
   */
  private static void playSound(int sound) {
    stopSound();
    try {
      switch (sound) {
        case 0:
          if (musicOn && themePlayer != null) {
            themePlayer.start();
            currentPlayer = themePlayer;
          }
          break;
        case 1:
          if (musicOn && gameOverPlayer != null) {
            try {
              gameOverPlayer.realize();
              gameOverPlayer.prefetch();
              gameOverPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            gameOverPlayer.start();
            currentPlayer = gameOverPlayer;
          }
          break;
        case 2:
          if (musicOn && unlockPlayer != null) {
            try {
              unlockPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            unlockPlayer.start();
            currentPlayer = unlockPlayer;
          }
          break;
        case 4:
          if (musicOn && levelStartPlayer != null) {
            try {
              levelStartPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            levelStartPlayer.start();
            currentPlayer = levelStartPlayer;
          }
          break;
        case 5:
          if (soundOn && vatPlayer != null) {
            try {
              vatPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            vatPlayer.start();
            currentPlayer = vatPlayer;
          }
          break;
        case 6:
          if (soundOn && fallPlayer != null) {
            try {
              fallPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            fallPlayer.start();
            currentPlayer = fallPlayer;
          }
          break;
        case 7:
          if (soundOn && hitWallSound != null) hitWallSound.play(1);
          break;
        case 8:
          if (musicOn && succeedPlayer != null) {
            try {
              succeedPlayer.realize();
              succeedPlayer.prefetch();
              succeedPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            succeedPlayer.start();
            currentPlayer = succeedPlayer;
          }
          break;
        case 9:
          if (soundOn && rollerPlayer != null) {
            try {
              rollerPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            rollerPlayer.start();
            currentPlayer = rollerPlayer;
          }
          break;
        case 10:
          if (hitWallSound != null) hitWallSound.play(1);
          break;
      }
    } catch (Exception e) {
    }
  }
}

/*
 * Runs a small town-management game as a MIDlet: a packed table in screenDefs describes every menu,
 * form, list, alert and the game screen, and changeScreen(int) tears down the current screen and
 * builds the next one from that table. Commands and list picks come back through commandAction into
 * handleCommand(int, boolean), whose flag bits either push a screen, show one without switching, or
 * run a numbered action such as starting, saving or ending a game. Inside game screen 12 the
 * sub-state in state changes only through setState, which runs leaveState and then enterState; keys
 * go to handleKey and handleInput, each tick to update(), and drawing to paintScreen(Graphics),
 * which renders into a 96x65 off-screen image. Game data lives in shared arrays indexed by
 * building, nine buildings with three levels each, so building*3+level picks a row in buildCosts,
 * buildingLimits and upkeepCosts, and row 4 of stock is the player's general stock. Progress,
 * settings and the best score are kept in record stores named ByteStorage and BooleanStorage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Townsmen extends MIDlet implements CommandListener
{
  /**
   * Id of the screen now shown: 12 is the game, the others come from screenDefs; -1 until start()
   * first shows screen 1. Only changeScreen(int) writes it, so leaveScreen always sees the screen
   * being left.
   */
  public int screen;
  private List menuList;
  private Form form;
  /**
   * One SpriteSheet slot per image in images, at the same index; null means not loaded, and
   * getSprite reuses a filled slot instead of building a new one.
   */
  private SpriteSheet[] sprites;
  private Image splashImage;
  /**
   * Images /images/0.png to /images/50.png, loaded once in initialize(); a file that fails to load
   * leaves its entry null.
   */
  public static Image[] images = new Image[51];
  /**
   * Action code for each entry of menuList in the same order, so commandAction can turn the
   * selected index into an action; built and dropped together with the list.
   */
  private Vector listActions;
  /**
   * Remembered list positions, one Integer per screen packed as screen << 8 | index.
   */
  private Vector listSelections;
  /**
   * Screens to return to: handleCommand(int, boolean) pushes the current screen for actions with
   * bit 0x400 and pops one on back action 6.
   */
  private Vector screenStack;
  /**
   * Descriptor of the last main element built by createDisplayable; bits 0-3 give its kind and
   * bits 4-7 its list type, and enterScreen and leaveScreen read both again.
   */
  private int currentScreenDef;
  private int[] screenDefs;
  /**
   * Language table filled by loadLanguage; byte 0 tells getText how texts are encoded, and the text
   * offset table follows it.
   */
  public static byte[] langData;
  private int scrollX;
  private int scrollY;
  /**
   * Build-menu scroll position kept while another state is open; -1 in both means nothing is
   * saved.
   */
  private int savedScrollX;
  private int savedScrollY;
  /**
   * Lower bound on scrollY for the detail views of states 6 and 11, 10 pixels for each material
   * beyond the first.
   */
  private int maxScrollY;
  /**
   * Pause request: pauseApp sets it during the town view, and update() then shows the paused text
   * instead of running the tick.
   */
  public boolean pauseRequested;
  /**
   * While true, the next pause request seen by update() is dropped; prepareGame and endGame set it
   * so a new game does not open paused.
   */
  private boolean skipPause;
  /**
   * While true, handleInput(int) ignores every key; it is held during setState transitions, game
   * preparation and autosave.
   */
  public boolean suppressInput;
  /**
   * Set by prepareGame; in tutorial mode the next pauseApp only clears it instead of pausing.
   */
  public boolean ignoreNextHide;
  /**
   * Marks gameCanvas to be dropped the next time screen 4 or screen 17 is entered.
   */
  private boolean disposeGame;
  private GameCanvas gameCanvas;
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Sub-state inside the game screen, -1 until the first setState call; enterState, leaveState,
   * update, handleInput and drawGame all branch on it.
   */
  public int state;
  /**
   * Four settings flags shown on screen 6 and stored in BooleanStorage1; entry 0 turns autosave
   * on.
   */
  public static boolean[] options;
  /**
   * When set, the town view labels each built building with its number; it is shown together with
   * the paused text.
   */
  private boolean showNumbers;
  private boolean hasSavedGame;
  private boolean continueGame;
  public boolean interrupted;
  /**
   * Level of each of the nine buildings: -1 not built, 0 to 2 built. building*3+level selects the
   * row in buildCosts, buildingLimits, upkeepCosts and buildingPositions.
   */
  private int[] buildingLevels;
  /**
   * Levels shown by the upgrade views; enterState for state 6 points it at the buildingLevels
   * array itself, so both names share one array.
   */
  private int[] previewLevels;
  private Random random;
  /**
   * Top-left x,y of each building image, one pair per building*3+level; building 2 at level 1 is
   * index 7, read from entries 14 and 15.
   */
  private int[] buildingPositions;
  private int[] resourceSlots;
  private int[] buildingSlots;
  private int[] upgradeSlots;
  private int[] unitSlots;
  /**
   * Material indexes listed on the detail views, filled by drawGame and ended by the first -1;
   * enterState resets all four to -1.
   */
  private int[] shownResources;
  /**
   * Ticks left during which production, walkers and animations stop; upkeep and events keep
   * running meanwhile.
   */
  private int freezeTicks;
  public int[][] buildCosts;
  public int[][] buildingLimits;
  public int[][] productionInputs;
  public int[][] upkeepCosts;
  public int[][] tradePrices;
  public int[] recruitCost;
  private int day;
  private int ticks;
  public String message;
  private Font smallFont;
  private int selection;
  private int gameOverTicks;
  /**
   * Stored goods per building, eight slots each. Row 4 is the general stock; its slot 7 holds gold
   * only for the span of one check or payment and is 0 otherwise.
   */
  private int[][] stock;
  private int gold;
  /**
   * Gold and amount of the chosen resource while trading; enterState copies them from gold and
   * stock, and key -20 writes them back.
   */
  private int tradeGold;
  private int tradeAmount;
  /**
   * Change of the traded amount against the stock, used to test the storehouse limit before
   * buying.
   */
  private int tradeDelta;
  /**
   * Villagers without a job; the workers screens show them in slot 6, whose workers entry is
   * otherwise kept at 0.
   */
  private int idleWorkers;
  /**
   * Event timing: eventTimer counts ticks toward eventDelay, eventWarning counts frames of the
   * warning icon, eventType is -1 for none or 0 to 4, difficulty 0 to 2 sets chance and spacing,
   * and eventTarget is the building named by the tutorial script.
   */
  private int eventTimer;
  private int eventDelay;
  private int eventWarning;
  private int eventType;
  private int difficulty;
  private int eventTarget;
  /**
   * Per-resource upkeep totals for the upkeep view, rebuilt by enterState for state 12.
   */
  private int[] upkeep;
  /**
   * Per-building tick counters for upkeep and production; both restart at 0 when the building
   * loses a level.
   */
  private int[] upkeepTimers;
  private int[] productionTimers;
  private int[] workers;
  /**
   * Working copies for the workers screen, state 8, so key -21 can drop the edits and key -20
   * commit them; editStock[7] carries gold.
   */
  private int[] editWorkers;
  private int editIdle;
  private int[] editStock;
  /**
   * Frames left for the '!' over each building, counted down in drawGame; alertColor gives its
   * color.
   */
  private int[] alertTimers;
  /**
   * Depth order for the town view: rows 0-8 are buildings and rows 9-12 walkers; column 0 is the y
   * used for sorting, column 1 the drawn flag of one drawTown pass.
   */
  private int[][] drawOrder;
  /**
   * Walker waypoints as x,y pairs; walker 3 has a single point.
   */
  private int[][] walkerPaths;
  /**
   * Walker state: [0] phase (0 idle, 1 out, 2 wait, 3 back, 4 wait), [1],[2] position, [3]
   * waypoint index, [5] direction row in walkSteps, [6] wait counter, [7] step in the four-step
   * cycle, [8] frame of sprites[41] shown on the way back.
   */
  private int[][] walkers;
  /**
   * Per direction, four dx,dy steps taken in turn; row 0 nets right and down, 1 left and down, 2
   * right and up, 3 left and up.
   */
  private byte[][] walkSteps;
  /**
   * Animation state: [0] phase (0 idle, 1 and 2 running), [1] ticks in the phase, [2] frame, [3]
   * ticks since the last frame, [4] frame count, [5] frame of sprites[41] in phase 2, [6],[7]
   * position, [8],[9] a second position or, for row 2, an offset toggle.
   */
  private int[][] animations;
  /**
   * Read offset into script and the clock its waits are measured against; incrementScriptClock
   * advances scriptClock.
   */
  private int scriptPos;
  private int scriptClock;
  /**
   * Tutorial highlight per element: [0] frame counter, [1] on/off phase, [2] 1 while blinking.
   * Rows 0-8 are buildings, 9 the sprites[45] icon, 10 and 11 the two soft-key icons.
   */
  private int[][] blinkers;
  /**
   * Index picked in the help list; it selects both the help text of screen 17 and the tutorial
   * file.
   */
  private int helpTopic;
  /**
   * inTutorial is set while the tutorial runs; tutorialPaused halts the script, and runScript does
   * nothing while it is set.
   */
  public boolean inTutorial;
  public boolean tutorialPaused;
  /**
   * Ticks before the tutorial menu may open again; runScript counts it down to 0.
   */
  private int menuDelay;
  private int scriptWaitUntil;
  private boolean scriptWaiting;
  private byte[] script;
  /**
   * Color of the '!' marks: green after production, yellow before upkeep is due, red when upkeep
   * can't be paid.
   */
  private int alertColor;
  /**
   * Frames left to show the save icon; -1 means idle, and reaching 0 releases the icon.
   */
  private int saveIconTicks;
  private int highScore;
  /**
   * Key sequence that adds 500 gold when typed on the build menu; cheatPos counts how much of it
   * has matched.
   */
  private int[] cheatCode;
  private int cheatPos;
  /**
   * Screen whose commands commandAction accepts; commands from any other displayable are ignored.
   */
  private Displayable currentDisplayable;
  private boolean initialized;

  /**
   * Sets every field to its start value; start() calls it once, on its first run, before any screen
   * exists. loadLanguage must run before the getText call further down, and the record checks at
   * the end set hasSavedGame and highScore for the menus.
   */
  public void initialize()
  {
    //Packed screen definitions: pairs of (element descriptor, screen id and flags)
    screenDefs = new int[] {
      49152032, 1025, 81920064, 1026, 274, 4, -16481755, 1028, -16514507, 1028, -16694923, 1028,
      -16678491, 1028, -16662187, 1028, -16646139, 2052, -16760347, 4, 8192515, 4, -16743899, 9, -16694923,
      1033, -16678491, 1033, -16662187, 1033, -16646139, 2057, -16760347, 9, 369, 5, 16842819, 1029, 33734739,
      1029, 81, 11, -16777179, 11, 33686147, 11, 16859539, 1035, 6706, 6, -16777163, 6, 16842819, 1030, 337,
      7, -16776859, 7, 16842819, 1031, 606214, 8, 0, 4108, 481, 13, -16776715, 13, 16941699, 13, -972930669,
      13, 481, 15, -16777179, 15, 197251, 15, -956071533, 15, 0, 4110, 8978, 16, -16564091, 16, -16564059, 16,
      -16564027, 16, -16563995, 16, -16563963, 16, -16563931, 16, 16842819, 1040, 8192515, 16, 561, 17,
      17039427, 1041, 33735283, 17, 561, 18, -16776635, 18, 17039763, 1042, 33587843, 18
    };
    scrollX = 0;
    scrollY = 0;
    savedScrollX = -1;
    savedScrollY = -1;
    maxScrollY = 0;
    skipPause = true;
    suppressInput = false;
    ignoreNextHide = false;
    disposeGame = false;
    showNumbers = false;
    hasSavedGame = false;
    continueGame = false;
    interrupted = false;
    buildingLevels = new int[9];
    previewLevels = new int[9];
    buildingPositions = new int[] {
      0, 21, 0, 20, 0, 20, 16, 15, 21, 6, 19, 10, 37, 6, 36, 0, 37, 1, 9, 38, 7, 27, 12, 31, 46, 28,
      43, 21, 44, 24, 58, 18, 53, 6, 54, 8, 39, 44, 37, 40, 36, 40, 53, 30, 51, 24, 54, 28, 77, 30, 77, 30,
      77, 30
    };
    // Eight x,y positions of the resource icons in states 2, 3 and 12, one per general-stock slot
    // including gold.
    resourceSlots = new int[] { 23, 6, 23, 32, 23, 58, 23, 84, 23, 110, 23, 136, 23, 162, 23, 188 };
    // Nine x,y positions of the build menu icons, state 5.
    buildingSlots = new int[] { 10, 4, 36, 4, 62, 4, 10, 30, 36, 30, 62, 30, 10, 56, 36, 56, 62, 56 };
    // Upgrade view positions: pairs 0-2 are the three level icons, pairs 3-6 the four material
    // rows.
    upgradeSlots = new int[] { 2, 7, 28, 7, 54, 7, 2, 31, 2, 52, 2, 73, 2, 94 };
    // Nine x,y positions for the workers screens, states 7 and 8, 36 pixels apart vertically.
    unitSlots = new int[] { 36, 6, 36, 42, 36, 78, 36, 114, 36, 150, 36, 186, 36, 222, 36, 258, 36, 294 };
    shownResources = new int[4];
    freezeTicks = 0;
    // Build and upgrade cost per building*3+level row, columns 0-6 resources and 7 gold. Row 0 is
    // what building 0 costs to build: 2 of resource 0, 10 of resource 1 and 150 gold; row 1 raises
    // it to level 1 for 50, 50 and 35 of resources 0, 2 and 6 plus 450 gold.
    buildCosts = new int[][] {
      {2, 10, 0, 0, 0, 0, 0, 150}, {50, 0, 50, 0, 0, 0, 35, 450}, {120, 0, 120, 0, 0, 0, 75, 1800},
      {0, 0, 0, 0, 0, 0, 0, 100}, {35, 0, 40, 0, 0, 0, 20, 400}, {70, 0, 80, 0, 0, 0, 50, 1200},
      {10, 0, 10, 0, 0, 0, 0, 200}, {75, 0, 75, 0, 0, 0, 55, 850}, {175, 0, 165, 0, 0, 0, 100, 2500},
      {0, 5, 0, 0, 0, 0, 0, 50}, {30, 0, 30, 0, 0, 0, 20, 450}, {80, 0, 60, 0, 0, 0, 40, 1250},
      {0, 0, 0, 0, 0, 0, 0, 0}, {15, 0, 25, 0, 0, 0, 5, 300}, {75, 0, 70, 0, 0, 0, 45, 900},
      {10, 0, 10, 0, 0, 0, 0, 200}, {70, 0, 80, 0, 0, 0, 45, 850}, {130, 0, 120, 0, 0, 0, 85, 2250},
      {0, 0, 0, 0, 0, 0, 0, 0}, {40, 0, 40, 0, 0, 0, 20, 500}, {85, 0, 85, 0, 0, 0, 50, 1000},
      {25, 0, 30, 0, 0, 0, 0, 350}, {75, 0, 85, 0, 0, 0, 45, 1000}, {140, 0, 150, 0, 0, 0, 120, 2500},
      {0, 20, 0, 0, 0, 0, 0, 200}, {60, 0, 60, 0, 0, 0, 30, 550}, {115, 0, 120, 0, 0, 0, 85, 1800}
    };
    // Per building level: [0] worker limit, [1] storage capacity, [2] and [3] output range per
    // worker, [4] production period. Row 0: three workers, holds 60, each worker makes 1 to 3
    // units; the timer counts to 300 and produces on the next tick. Rows 12-14 give the storehouse
    // capacity and rows 18-20 the villager limit.
    buildingLimits = new int[][] {
      {3, 60, 1, 3, 300}, {6, 120, 1, 5, 250}, {9, 240, 1, 7, 250}, {4, 40, 2, 4, 300},
      {7, 100, 1, 7, 250}, {10, 160, 2, 9, 200}, {4, 80, 1, 4, 300}, {7, 160, 1, 6, 250},
      {12, 240, 1, 8, 250}, {3, 50, 1, 4, 300}, {6, 100, 1, 6, 300}, {10, 200, 1, 10, 300},
      {5, 500, 8, 10, 200}, {10, 1000, 10, 15, 150}, {18, 2500, 15, 30, 100}, {4, 80, 1, 4, 350},
      {8, 160, 1, 6, 300}, {12, 240, 1, 8, 300}, {30, 250, 0, 0, 600}, {60, 600, 0, 0, 600},
      {99, 1500, 0, 0, 600}, {6, 100, 1, 8, 600}, {10, 200, 1, 12, 600}, {15, 250, 1, 14, 600},
      {4, 80, 1, 3, 300}, {8, 160, 1, 4, 250}, {12, 240, 1, 6, 250}
    };
    // Units of each general-stock resource consumed per unit produced, one row per building;
    // building 2 uses one of resource 1 and one of resource 5 per unit.
    productionInputs = new int[][] {
      {0, 1, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 0, 0, 1, 0}, {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0}
    };
    // Upkeep per building level: [0]-[7] resources with gold in [7], [8] the period in ticks. Row
    // 4, building 1 at level 1, takes 3 of resource 2, 1 of resource 6 and 30 gold each period.
    upkeepCosts = new int[][] {
      {0, 1, 0, 0, 0, 0, 0, 5, 1000}, {5, 0, 5, 0, 0, 0, 1, 50, 1000},
      {12, 0, 12, 0, 0, 0, 5, 130, 1000}, {0, 0, 0, 0, 0, 0, 0, 5, 1000}, {0, 0, 3, 0, 0, 0, 1, 30, 1000},
      {5, 0, 9, 0, 0, 0, 6, 130, 1000}, {1, 0, 0, 0, 0, 0, 0, 10, 1000}, {5, 0, 0, 0, 0, 0, 2, 75, 1000},
      {15, 0, 13, 0, 0, 0, 8, 220, 1000}, {0, 1, 0, 0, 0, 0, 0, 5, 1000}, {0, 0, 2, 0, 0, 0, 1, 30, 1000},
      {4, 0, 4, 0, 0, 0, 4, 100, 1000}, {0, 0, 0, 0, 0, 0, 0, 0, 1000}, {0, 0, 1, 0, 0, 0, 1, 15, 1000},
      {0, 0, 2, 0, 0, 0, 2, 40, 1000}, {1, 0, 0, 0, 0, 0, 0, 10, 1000}, {5, 0, 4, 0, 0, 0, 2, 55, 1000},
      {14, 0, 12, 0, 0, 0, 8, 200, 1000}, {0, 0, 0, 0, 0, 0, 0, 0, 1000}, {0, 0, 1, 0, 0, 0, 1, 25, 1000},
      {0, 0, 2, 0, 0, 0, 2, 50, 1000}, {1, 0, 1, 0, 0, 0, 0, 10, 1000}, {6, 0, 6, 0, 0, 0, 2, 60, 1000},
      {15, 0, 10, 0, 0, 0, 15, 200, 1000}, {0, 1, 0, 0, 0, 0, 0, 10, 1000}, {0, 0, 3, 0, 0, 0, 2, 50, 1000},
      {0, 0, 8, 0, 0, 0, 8, 130, 1000}
    };
    // Trade prices per resource 0-6: one buy, sell pair per storehouse level, buy at [level*2],
    // sell at [level*2+1]; resource 0 at level 0 buys for 7 and sells for 3.
    tradePrices = new int[][] {
      {7, 3, 8, 4, 9, 5}, {5, 2, 6, 3, 7, 4}, {8, 4, 9, 5, 10, 6}, {3, 1, 5, 2, 6, 3},
      {4, 2, 6, 3, 7, 4}, {7, 3, 8, 4, 9, 5}, {15, 9, 17, 11, 20, 14}
    };
    // Cost of one recruited villager, compared against editStock, so the 10 in slot 7 is gold.
    recruitCost = new int[] { 0, 0, 0, 1, 0, 0, 0, 10 };
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    stock = new int[9][8];
    eventTimer = 0;
    eventDelay = 0;
    eventWarning = 0;
    eventType = -1;
    difficulty = 0;
    eventTarget = 0;
    upkeep = new int[8];
    upkeepTimers = new int[9];
    productionTimers = new int[9];
    workers = new int[9];
    editWorkers = new int[9];
    alertTimers = new int[9];
    // Building rows carry fixed sort y values; walker rows get their y from updateWalkers.
    drawOrder = new int[][] {
      {21, 0}, {18, 0}, {6, 0}, {38, 0}, {28, 0}, {23, 0}, {44, 0}, {30, 0}, {25, 0}, {0, 0},
      {0, 0}, {0, 0}, {0, 0}
    };
    walkerPaths = new int[][] {
      {22, 15, 30, 12, 6, 3}, {80, 18, 86, 15, 74, 9, 80, 3}, {75, 42, 57, 51, 87, 61}, {0, 0}
    };
    // Column 8 is the frame of sprites[41] each walker shows on the way back.
    walkers = new int[][] {
      {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 4}, {0, 0, 0, 0, 0, 0, 0, 0, 2},
      {0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    walkSteps = new byte[][] {
      {2, 0, -1, 2, 4, 0, 1, 1}, {-2, 0, 1, 2, -4, 0, -1, 1}, {1, -1, 1, -1, 2, -1, 2, 0},
      {-1, -1, -1, -1, -2, -1, -2, 0}
    };
    // Row lengths differ: only row 2 has the [8] toggle and only row 3 the [8],[9] second position
    // that startAnimation and drawTown use.
    animations = new int[][] {
      {1, 0, 0, 0, 3, -1, 0, 0}, {0, 0, 0, 0, 2, 3, 9, 53}, {0, 0, 0, 0, 1, 3, 2, 49, 0},
      {0, 0, 0, 0, 2, 1, 83, 32, 87, 32}, {0, 0, 0, 0, 3, -1, 39, -4}, {0, 0, 0, 0, 3, -1, 0, 0}
    };
    scriptPos = 0;
    scriptClock = 0;
    blinkers = new int[12][3];
    helpTopic = 0;
    inTutorial = false;
    tutorialPaused = false;
    menuDelay = 0;
    scriptWaitUntil = 0;
    scriptWaiting = false;
    alertColor = 0;
    saveIconTicks = -1;
    highScore = 0;
    // Compared key by key in state 5 of handleInput(int).
    cheatCode = new int[] { 54, 50, 57, 55, 52, 54, 50 };
    cheatPos = 0;

    System.out.println("Compiled on 04/22/04 10:19:17");

    // Reads /lang/en.lng into langData; every getText call depends on it.
    loadLanguage("EN".toLowerCase());

    screen = -1;
    state = -1;
    screenStack = new Vector();
    listSelections = new Vector();
    sprites = new SpriteSheet[51];

    // Failed loads stay null; getSprite will then build its SpriteSheet from a null image.
    for (int i = 0; i < 51; i++)
    {
      try
      {
        images[i] = Image.createImage("/images/" + i + ".png");
      }
      catch (Exception ex)
      {
      }
    }

    // Absent or unreadable settings come back all true.
    options = loadFlags(1, 4);

    try
    {
      // Every game state is drawn into this 96x65 image and copied to the screen in
      // paintScreen(Graphics).
      buffer = Image.createImage(96, 65);
    }
    catch (Exception ex)
    {
    }

    bufferGraphics = buffer.getGraphics();

    random = new Random(System.currentTimeMillis());

    // Text 7 is the title drawn at the top of the town view.
    message = getText(7);

    try
    {
      // Opening without create only succeeds when a saved game store exists, which decides whether
      // screen 4 offers to continue.
      RecordStore store = RecordStore.openRecordStore("ByteStorage1", false);

      if (store != null)
      {
        store.closeRecordStore();
        hasSavedGame = true;
      }
    }
    catch (Exception ex)
    {
      hasSavedGame = false;
    }

    // loadRecord returns a single zero byte when nothing is stored, so the length check sends that
    // case to 0.
    byte[] record = loadRecord(2);

    if (record.length >= 4)
    {
      // Little-endian, with (b + 256) % 256 turning each signed byte into 0-255; bytes {16, 39, 0,
      // 0} give 39 * 256 + 16 = 10000.
      highScore = (record[3] + 256) % 256 << 24 | (record[2] + 256) % 256 << 16 | (record[1] + 256) % 256 << 8 | (record[0] + 256) % 256;
    }
    else
    {
      highScore = 0;
    }
  }

  /**
   * Start and resume entry. The first call initializes and shows screen 1; later calls, with a
   * game screen open, clear suppressInput in the town view or tutorial and, in the tutorial, set
   * gameCanvas.updating again and drop pending pause requests.
   */
  public void start()
  {
    if (!initialized)
    {
      initialized = true;
      initialize();
    }

    if (screen == -1)
    {
      changeScreen(1);
    }
    else
    {
      if (screen == 12 && (state == 1 || inTutorial))
      {
        suppressInput = false;
      }

      if (inTutorial)
      {
        if (gameCanvas != null)
        {
          gameCanvas.updating = true;
        }

        tutorialPaused = false;
        pauseRequested = false;
      }
    }
  }

  /**
   * In the tutorial the first pause after prepareGame only clears ignoreNextHide; later ones halt
   * the script with tutorialPaused and clear gameCanvas.updating. In the town view outside the
   * tutorial it only sets pauseRequested, which update() acts on at the next tick.
   */
  public void pauseApp()
  {
    if (inTutorial)
    {
      if (ignoreNextHide)
      {
        ignoreNextHide = false;
      }
      else
      {
        tutorialPaused = true;

        if (gameCanvas != null)
        {
          gameCanvas.updating = false;
        }
      }
    }
    else if (state == 1)
    {
      pauseRequested = true;
    }
  }

  public void destroyApp(boolean unconditional)
  {
    Host.exit(4);
    Host.exit(4);
  }

  /**
   * Each command's priority carries its action code; masking with 0x3FFF keeps the screen or
   * action id in bits 0-9 and the flag bits 10-13 that handleCommand(int, boolean) tests.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    // A screen shown through showDisplayable never becomes currentDisplayable, so its commands are
    // dropped here.
    if (displayable != currentDisplayable)
    {
      return;
    }

    if (command != List.SELECT_COMMAND && command.getPriority() != 500)
    {
      handleCommand(command.getPriority() & 0x3FFF, command.getCommandType() == Command.BACK);
    }
    else
    {
      // List picks and priority-500 commands take their action from listActions at the selected
      // index instead of from the command.
      handleCommand(((Integer) listActions.elementAt(menuList.getSelectedIndex())).intValue() & 0x3FFF, false);
    }
  }

  //Index of the remembered list selection for a screen, or -1
  private int findSelection(int screen)
  {
    for (int i = 0; i < listSelections.size(); i++)
    {
      if (((Integer) listSelections.elementAt(i)).intValue() >>> 8 == screen)
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * index must stay below 256 because loadSelection keeps only the low 8 bits; screen 4 with index
   * 2 is stored as 4 << 8 | 2 = 1026. An existing entry for the screen is replaced, not
   * duplicated.
   */
  private void storeSelection(int screen, int index)
  {
    int value = index | screen << 8;
    int position = findSelection(screen);

    if (position == -1)
    {
      listSelections.addElement(new Integer(value));
    }
    else
    {
      listSelections.setElementAt(new Integer(value), position);
    }
  }

  /**
   * Returns 0 when the screen has nothing remembered.
   */
  private int loadSelection(int screen)
  {
    int position = findSelection(screen);

    if (position == -1)
    {
      return 0;
    }

    return ((Integer) listSelections.elementAt(position)).intValue() & 0xFF;
  }

  public void pushScreen(int screen)
  {
    screenStack.addElement(new Integer(screen));
  }

  /**
   * Takes the screen most recently pushed by pushScreen; the stack must not be empty.
   */
  private int popScreen()
  {
    int screen = ((Integer) screenStack.lastElement()).intValue();

    screenStack.removeElementAt(screenStack.size() - 1);

    return screen;
  }

  /**
   * suppressInput blocks keys for the whole switch, so no handler sees a half-entered state;
   * leaveState must run while state still names the old state.
   */
  public void setState(int state)
  {
    suppressInput = true;
    leaveState();
    this.state = state;
    enterState();
    suppressInput = false;
  }

  /**
   * leaveScreen reads the old screen and currentScreenDef, so the id is replaced only between the
   * two calls.
   */
  public void changeScreen(int screen)
  {
    leaveScreen();
    this.screen = screen;
    enterScreen();
  }

  //Builds the screen from every definition entry that belongs to it
  private Displayable createDisplayable(int screen)
  {
    Displayable displayable = null;

    for (int i = 0; i < screenDefs.length; i += 2)
    {
      int def = screenDefs[i];
      int info = screenDefs[i + 1];

      if (screen == (info & 0x3FF))
      {
        switch (def & 0xF)
        {
          case 0:
            // Kind 0: the GameCanvas gets the descriptor bits from 14 up, and the info flag bits merged
            // with descriptor bits 4-13.
            displayable = new GameCanvas(this, def >>> 14, info & 0x3C00 | def >> 4 & 0x3FF);
            displayable.setCommandListener(this);
            currentScreenDef = def;
            break;
          case 1:
            form = new Form(getText(def >> 4 & 0x3FF));
            displayable = form;
            displayable.setCommandListener(this);
            new Vector();
            currentScreenDef = def;
            break;
          case 2:
          {
            int listType;

            // Bits 4-7 pick the list type: 1 implicit, 3 multiple.
            switch (def >> 4 & 0xF)
            {
              case 1:
                listType = List.IMPLICIT;
                break;
              case 3:
                listType = List.MULTIPLE;
                break;
              default:
                listType = 0;
                break;
            }

            menuList = new List(getText(def >> 8 & 0x3FF), listType);
            listActions = new Vector();
            displayable = menuList;
            displayable.setCommandListener(this);
            currentScreenDef = def;
            break;
          }
          case 3:
            // Bit 24 makes it a BACK command; the priority packs descriptor bits 25 and up at bit
            // 13, the info flag bits, and the target id from descriptor bits 14-23.
            displayable.addCommand(new Command(getText(def >> 4 & 0x3FF), (def >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN,
                def >>> 25 << 13 | info & 0x3C00 | def >> 14 & 0x3FF));
            break;
          case 5:
            // Items go to the form when one is open, otherwise to the list together with their
            // action code; leaveScreen resets both fields so a new screen starts clean.
            if (form != null)
            {
              form.append(getText(def >> 4 & 0x3FF));
              break;
            }

            if (menuList != null)
            {
              menuList.append(getText(def >> 4 & 0x3FF), null);
              // List entries store the target id from descriptor bits 14-23 plus the screen's flag
              // bits, masked again in commandAction.
              listActions.addElement(new Integer(def >> 14 & 0x3FF | info & 0x3C00));
            }
            break;
          case 6:
          {
            Alert alert = new Alert(getText(def >> 4 & 0x3FF));

            // Screen 8 appends the MIDlet-Version property from the application descriptor to its
            // text.
            if (screen == 8)
            {
              alert.setString(getText(def >> 14 & 0x3FF) + "\n" + getAppProperty("MIDlet-Version"));
            }
            else
            {
              alert.setString(getText(def >> 14 & 0x3FF));
            }

            // Descriptor bits 24 and up count 50 ms steps; 0 means the alert waits for the user.
            int timeout = (def >>> 24) * 50;

            alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
            displayable = alert;
            break;
          }
          default:
            break;
        }
      }
    }

    return displayable;
  }

  /**
   * Builds a screen and hands it to Host.setCurrent without touching screen or currentDisplayable,
   * so the current screen and its state stay as they are.
   */
  private void showDisplayable(int screen)
  {
    Display.getDisplay(this);
    Host.setCurrent(createDisplayable(screen));
  }

  /**
   * Shows the current screen and adds per-screen content. Screen 12 is not rebuilt from the table
   * while a game is open, so the running gameCanvas and its state survive a trip to the menus.
   */
  private void enterScreen()
  {
    Displayable displayable = null;

    if (screen != 12)
    {
      displayable = createDisplayable(screen);
    }

    switch (screen)
    {
      case 1:
        try
        {
          splashImage = Image.createImage("/images/hg_logo.png");
        }
        catch (Exception ex)
        {
        }

        ((GameCanvas) displayable).setup(true, true);
        break;
      case 2:
        try
        {
          splashImage = Image.createImage("/images/43.png");
        }
        catch (Exception ex)
        {
        }

        ((GameCanvas) displayable).setup(true, true);
        break;
      case 4:
        // A game ended by actions 9, 10 or 12 drops its gameCanvas only here, after its screen has
        // gone.
        if (disposeGame)
        {
          disposeGame = false;
          gameCanvas.running = false;
          gameCanvas.updating = false;
          gameCanvas = null;
        }

        // Puts the continue entry, action 5, at the top of the list only when a saved game exists.
        if (hasSavedGame)
        {
          menuList.insert(0, getText(6), null);
          listActions.insertElementAt(new Integer(5), 0);
        }
        break;
      case 5:
        form.append(getText(29) + " " + highScore);
        break;
      case 6:
        // Loads the four settings flags into the multiple-choice list; leaveScreen reads them back
        // and stores them.
        menuList.setSelectedFlags(options);
        break;
      case 12:
        // A new game: build the screen, reset or load the data, load the tutorial script or the
        // building images, then start the tick loop.
        if (gameCanvas == null)
        {
          gameCanvas = (GameCanvas) createDisplayable(screen);
          prepareGame();

          if (inTutorial)
          {
            script = loadTutorial(helpTopic);
          }
          else
          {
            loadBuildingSprites(buildingLevels);
          }

          startGameThread();
          gameCanvas.setup(true, true);
        }
        else
        {
          pauseRequested = false;
          gameCanvas.updating = true;
        }

        pauseRequested = false;
        message = getText(7);
        showNumbers = false;

        // Outside the tutorial every entry to screen 12 lands in the town view, state 1.
        if (!inTutorial)
        {
          setState(1);
        }

        displayable = gameCanvas;
        break;
      case 13:
      {
        // A better score is stored at once as four little-endian bytes in ByteStorage2, the same
        // layout initialize() reads.
        int score = calculateScore();
        StringItem item;

        if (score > highScore)
        {
          highScore = score;
          item = new StringItem(null, getText(29) + " " + highScore + "\n");
          byte[] bytes = new byte[4];
          bytes[0] = (byte) (highScore & 0xff);
          bytes[1] = (byte) (highScore >>> 8 & 0xff);
          bytes[2] = (byte) (highScore >>> 16 & 0xff);
          bytes[3] = (byte) (highScore >>> 24 & 0xff);
          saveRecord(bytes, 2);
        }
        else
        {
          item = new StringItem(null, getText(29) + " " + score + "\n");
        }

        form.insert(0, item);
        break;
      }
      case 17:
        // Help topic n shows text 9 + 2n, for topics 0 to 5.
        switch (helpTopic)
        {
          case 0:
            form.append(getText(9));
            break;
          case 1:
            form.append(getText(11));
            break;
          case 2:
            form.append(getText(13));
            break;
          case 3:
            form.append(getText(15));
            break;
          case 4:
            form.append(getText(17));
            break;
          case 5:
            form.append(getText(19));
            break;
          default:
            break;
        }

        // Leaving a game to the help screen drops its gameCanvas here, in the same way screen 4
        // does.
        if (disposeGame)
        {
          pauseRequested = false;
          message = getText(7);
          disposeGame = false;
          gameCanvas.running = false;
          gameCanvas.updating = false;
          gameCanvas = null;
        }
        break;
      default:
        break;
    }

    if (displayable != null)
    {
      // Only implicit lists get back their remembered position, clamped to the last entry when the
      // list is now shorter.
      if (displayable instanceof List && (currentScreenDef >> 4 & 0xF) == 1 && ((List) displayable).size() > 0)
      {
        int index = loadSelection(screen);

        if (index >= ((List) displayable).size())
        {
          index = ((List) displayable).size() - 1;
        }

        try
        {
          ((List) displayable).setSelectedIndex(index, true);
        }
        catch (Exception ex)
        {
        }
      }

      // currentDisplayable is set only after the screen is handed over, and from then on
      // commandAction accepts commands only from it.
      Host.setCurrent(displayable);
      currentDisplayable = displayable;
    }
  }

  /**
   * Cleanup for the screen being left; it runs before screen and currentScreenDef change.
   */
  private void leaveScreen()
  {
    switch (screen)
    {
      case 1:
        splashImage = null;
        break;
      case 2:
        releaseSprites();
        break;
      // Settings are written to the record store each time screen 6 is left.
      case 6:
        menuList.getSelectedFlags(options);
        saveFlags(options, 1);
        break;
      default:
        break;
    }

    switch (currentScreenDef & 0xF)
    {
      case 1:
        form = null;
        break;
      case 2:
        if ((currentScreenDef >> 4 & 0xF) == 1)
        {
          // Implicit lists remember where the selection was for the next visit.
          storeSelection(screen, menuList.getSelectedIndex());
        }

        menuList = null;
        listActions = null;
        break;
      default:
        break;
    }
  }

  /**
   * Bit 0x400 pushes the current screen and opens another, bit 0x800 shows one without switching,
   * back action 6 returns to the pushed screen, and other ids run game actions.
   */
  public void handleCommand(int action, boolean back)
  {
    if ((action & 0x400) != 0) //Go to screen, remembering the current one
    {
      pushScreen(screen);
      changeScreen(action & 0x3FF);
      return;
    }

    if ((action & 0x800) != 0) //Show screen without changing the current one
    {
      showDisplayable(action & 0x3FF);
      return;
    }

    // Going back resets the remembered position to 0 and clears the list-type bits of
    // currentScreenDef, so leaveScreen does not store the current index over that 0.
    if (back && action == 6)
    {
      storeSelection(screen, 0);
      currentScreenDef &= ~0xF0;
      changeScreen(popScreen());
      return;
    }

    switch (action & 0x3FF)
    {
      case 1:
        destroyApp(true);
        break;
      // Both start screen 12; prepareGame reads continueGame to choose between a fresh game and
      // the saved one.
      case 2:
        continueGame = false;
        changeScreen(12);
        break;
      case 5:
        continueGame = true;
        changeScreen(12);
        break;
      case 8: //Clear records
      {
        highScore = 0;
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (highScore & 0xff);
        bytes[1] = (byte) (highScore >>> 8 & 0xff);
        bytes[2] = (byte) (highScore >>> 16 & 0xff);
        bytes[3] = (byte) (highScore >>> 24 & 0xff);
        saveRecord(bytes, 2);
        changeScreen(5);
        break;
      }
      // Save and quit: store the game, then fall through to leave it as actions 12 and 9 do.
      case 10:
        saveRecord(saveGame(), 1);
        hasSavedGame = true;
        //fall through
      case 12:
        inTutorial = false;
        //fall through
      case 9:
        endGame();
        disposeGame = true;

        // Action 12 leaves the game for screen 16; actions 9 and 10 go to screen 4.
        if ((action & 0x3FF) == 12)
        {
          changeScreen(16);
        }
        else
        {
          changeScreen(4);
        }
        break;
      case 11: //Start tutorial
        continueGame = false;
        inTutorial = true;
        tutorialPaused = false;
        scriptPos = 0;
        scriptWaitUntil = 0;
        scriptWaiting = false;
        scriptClock = 0;
        changeScreen(12);
        break;
      case 13:
        // The list index picks the help topic and, later, the tutorial file.
        helpTopic = menuList.getSelectedIndex();
        changeScreen(17);
        break;
      // Resumes the tutorial with the script running again.
      case 14:
        inTutorial = true;
        tutorialPaused = false;
        gameCanvas.updating = true;
        changeScreen(12);
        break;
      default:
        break;
    }
  }

  //Initializations on entering a game state
  private void enterState()
  {
    switch (state)
    {
      // Town view: drop the sprites of other states and load the town scenery, building images,
      // save icon, walker images and the sprites[45] icon.
      case 1:
        releaseSprite(32);
        releaseSprite(33);
        releaseSprite(34);
        releaseSprite(35);
        releaseSprite(29);
        releaseSprite(28);
        sprites[27] = getSprite(27, 1);
        loadBuildingSprites(buildingLevels);
        sprites[31] = getSprite(31, 1);
        sprites[42] = getSprite(42, 16);
        sprites[41] = getSprite(41, 5);
        sprites[45] = getSprite(45, 1);
        selection = 0;

        if (inTutorial)
        {
          suppressInput = false;
        }

        // Leaving the build menu through the town clears its saved scroll position.
        savedScrollX = -1;
        savedScrollY = -1;

        if (interrupted)
        {
        }
        break;
      case 2:
        sprites[28] = getSprite(28, 8);
        sprites[32] = getSprite(32, 1);
        sprites[33] = getSprite(33, 1);
        tradeDelta = 0;
        break;
      // Trading works on copies, so backing out with -21 leaves gold and stock unchanged.
      case 3:
        tradeGold = gold;
        tradeAmount = stock[4][selection];
        sprites[34] = getSprite(34, 1);
        sprites[35] = getSprite(35, 1);
        sprites[32] = getSprite(32, 1);
        sprites[33] = getSprite(33, 1);
        break;
      // Game over removes the saved game, so it can't be continued; gameOverTicks delays how soon
      // a key may leave.
      case 4:
        hasSavedGame = false;
        deleteSavedGame();
        disposeGame = true;
        gameOverTicks = 0;
        break;
      case 5:
        cheatPos = 0;
        sprites[29] = getSprite(29, 9);
        sprites[32] = getSprite(32, 1);
        sprites[33] = getSprite(33, 1);

        // Coming back from the upgrade view restores the position saved by leaveState.
        if (savedScrollX != -1 && savedScrollY != -1)
        {
          scrollX = savedScrollX;
          scrollY = savedScrollY;
          savedScrollX = -1;
          savedScrollY = -1;
          break;
        }

        scrollX = -6;
        scrollY = 0;
        break;
      case 6:
        // Shares the array with buildingLevels, so an upgrade shows up in the preview at once.
        previewLevels = buildingLevels;
        sprites[32] = getSprite(32, 1);
        //fall through
      case 11:
      {
        sprites[29] = getSprite(29, 9);
        sprites[30] = getSprite(30, 9);
        sprites[28] = getSprite(28, 8);
        sprites[33] = getSprite(33, 1);

        for (int i = 0; i < shownResources.length; i++)
        {
          shownResources[i] = -1;
        }

        scrollX = -3;
        scrollY = 0;
        int level;

        // State 6 shows the cost of the next level; state 11 the upkeep of the current one.
        // Building 2 at level 0 gives row 7 in state 6 and row 6 in state 11.
        if (state == 6)
        {
          level = selection * 3 + (buildingLevels[selection] + 1);
        }
        else
        {
          level = selection * 3 + buildingLevels[selection];
        }

        int materials = 0;

        // Counts materials with a non-zero amount, skipping buildings already at the top level; the
        // last column of upkeepCosts is the period, not a material. Building 0 at level 0 upgrading
        // uses row 1, which has four non-zero entries, so maxScrollY becomes 30.
        for (int i = 0; buildingLevels[selection] < (state == 6 ? 2 : 3)
            && i < (state == 6 ? buildCosts[level].length : upkeepCosts[level].length - 1); i++)
        {
          if ((state == 6 ? buildCosts[level][i] : upkeepCosts[level][i]) > 0)
          {
            materials++;
          }
        }

        maxScrollY = 10 * (materials - 1);
        break;
      }
      case 7:
        sprites[29] = getSprite(29, 9);
        sprites[32] = getSprite(32, 1);
        sprites[33] = getSprite(33, 1);
        break;
      case 8:
        sprites[34] = getSprite(34, 1);
        sprites[35] = getSprite(35, 1);
        sprites[32] = getSprite(32, 1);
        sprites[33] = getSprite(33, 1);
        editWorkers = new int[workers.length];
        System.arraycopy(workers, 0, editWorkers, 0, editWorkers.length);
        editIdle = idleWorkers;
        editStock = new int[stock[4].length];

        for (int i = 0; i < editStock.length; i++)
        {
          editStock[i] = stock[4][i];
        }

        // Gold rides in slot 7 so the recruiting cost recruitCost, with gold in slot 7, can be
        // checked in one loop.
        editStock[7] = gold;
        break;
      case 9:
        sprites[28] = getSprite(28, 8);
        sprites[29] = getSprite(29, 9);
        sprites[33] = getSprite(33, 1);
        sprites[45] = getSprite(45, 1);
        break;
      case 12:
        // Sums upkeepCosts of every built building per resource, then adds one unit of resource 3
        // per person, the amount payUpkeep takes from the house.
        for (int i = 0; i < upkeep.length; i++)
        {
          upkeep[i] = 0;
        }

        for (int i = 0; i < upkeep.length; i++)
        {
          for (int building = 0; building < buildingLevels.length; building++)
          {
            if (buildingLevels[building] > -1)
            {
              int level = building * 3 + buildingLevels[building];
              upkeep[i] += upkeepCosts[level][i];
            }
          }
        }

        upkeep[3] += countPopulation();
        sprites[28] = getSprite(28, 8);
        sprites[32] = getSprite(32, 1);
        sprites[33] = getSprite(33, 1);
        tradeDelta = 0;
        break;
      default:
        break;
    }

    // In tutorial mode every state entry clears the halt flag so the script carries on.
    if (inTutorial)
    {
      tutorialPaused = false;
    }
  }

  //Clean-up on leaving a game state
  private void leaveState()
  {
    switch (state)
    {
      case 1:
        releaseBuildingSprites();
        scrollX = 0;
        scrollY = 0;
        break;
      case 5:
        // Saves the build-menu scroll for enterState to restore after the upgrade view.
        savedScrollX = scrollX;
        savedScrollY = scrollY;
        break;
      case 6:
        releaseSprite(28);
        break;
      default:
        break;
    }
  }

  /**
   * One game tick: runs the tutorial script, then in the town view honors a pause request or
   * advances production, walkers, animations, upkeep, events and autosave; the game-over state
   * only counts ticks.
   */
  public void update()
  {
    if (screen != 12)
    {
      return;
    }

    runScript();

    switch (state)
    {
      case 1:
        if (pauseRequested)
        {
          // The first pause request after a game starts is dropped; later ones show the paused
          // text and number labels, stop gameCanvas and repaint at once.
          if (!skipPause)
          {
            message = getText(27);
            showNumbers = true;
            gameCanvas.updating = false;
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            return;
          }

          skipPause = false;
          pauseRequested = false;
        }

        // A freeze event stops production and the town's movement, but upkeep and events below
        // still advance.
        if (freezeTicks <= 0)
        {
          produce();
          updateWalkers();
          updateAnimations();
        }
        else
        {
          freezeTicks--;
        }

        updateUpkeep();
        updateEvents();

        // The tutorial never autosaves.
        if (!inTutorial)
        {
          autoSave();
        }
        return;
      case 4:
        gameOverTicks++;
        return;
      default:
        return;
    }
  }

  /**
   * Second key handler: in the trade view it moves ten units per press, in states 6, 8 and 11 it
   * passes the key to handleInput, and elsewhere it does nothing.
   */
  public void handleKey(int key)
  {
    if (screen == 12 && state == 3)
    {
      switch (key)
      {
        case -11:
        case Canvas.KEY_NUM8:
        {
          // Selling ten at once earns ten times the sell price; with 10 or fewer units left, or
          // gold reaching 10000, it falls back to one unit through handleInput.
          int price = tradePrices[selection][buildingLevels[4] * 2 + 1] * 10;
          tradeDelta = tradeAmount - stock[4][selection] + 10;

          if (tradeAmount > 10 && tradeGold + price < 10000)
          {
            tradeGold += price;
            tradeAmount -= 10;
            break;
          }

          handleInput(key);
          break;
        }
        case -10:
        case Canvas.KEY_NUM2:
        {
          // Buying ten costs ten times the buy price; tradeDelta already includes the ten new
          // units for the storage test, and without enough gold or room it falls back to one unit
          // through handleInput. Resource 0 at storehouse level 0 costs 70 gold for ten.
          int price = tradePrices[selection][buildingLevels[4] * 2] * 10;
          tradeDelta = tradeAmount - stock[4][selection] + 10;

          if (tradeGold >= price && !storageFull(tradeDelta))
          {
            tradeGold -= price;
            tradeAmount += 10;
            break;
          }

          handleInput(key);
          break;
        }
        default:
          break;
      }

      return;
    }

    if (state != 6 && state != 11)
    {
      if (state == 8)
      {
        handleInput(key);
      }

      return;
    }

    handleInput(key);
  }

  /**
   * Main key handler. Tutorial menu keys and the resume-after-pause check come first, then the key
   * is handled by the current state, which may switch states through setState or leave the game
   * screen through changeScreen.
   */
  public void handleInput(int key)
  {
    if (screen != 12)
    {
      return;
    }

    if (suppressInput)
    {
      return;
    }

    // In the tutorial -21 and -4000 open screen 15 and halt the script, but only once menuDelay
    // has run out.
    if (inTutorial && (key == -21 || key == -4000))
    {
      if (menuDelay <= 0)
      {
        menuDelay = 0;
        tutorialPaused = true;
        gameCanvas.updating = false;
        changeScreen(15);
      }

      return;
    }

    if (!gameCanvas.updating && !inTutorial) //Any key resumes a paused game
    {
      message = getText(7);
      showNumbers = false;
      gameCanvas.updating = true;
      pauseRequested = false;
      return;
    }

    switch (state)
    {
      case 1:
        switch (key)
        {
          // Leaves the town for screen 13 and stops gameCanvas.
          case -4000:
          case -21:
            gameCanvas.updating = false;
            changeScreen(13);
            return;
          case -20:
            setState(5);
            break;
          case Canvas.KEY_POUND:
            message = getText(27);
            showNumbers = true;
            gameCanvas.updating = false;
            pauseRequested = false;
            gameCanvas.repaint();
            break;
          case Canvas.KEY_NUM0:
            setState(12);
            break;
          // Keys 49 to 57 open the info view for buildings 0 to 8 when built, except 53, which
          // opens the resource view, and 55, which opens the workers view.
          case Canvas.KEY_NUM1:
            if (buildingLevels[0] > -1)
            {
              selection = 0;
              setState(9);
            }
            break;
          case Canvas.KEY_NUM2:
            if (buildingLevels[1] > -1)
            {
              selection = 1;
              setState(9);
            }
            break;
          case Canvas.KEY_NUM3:
            if (buildingLevels[2] > -1)
            {
              selection = 2;
              setState(9);
            }
            break;
          case Canvas.KEY_NUM4:
            if (buildingLevels[3] > -1)
            {
              selection = 3;
              setState(9);
            }
            break;
          case Canvas.KEY_NUM5:
            setState(2);
            break;
          case Canvas.KEY_NUM6:
            if (buildingLevels[5] > -1)
            {
              selection = 5;
              setState(9);
            }
            break;
          case Canvas.KEY_NUM7:
            setState(7);
            break;
          case Canvas.KEY_NUM8:
            if (buildingLevels[7] > -1)
            {
              selection = 7;
              setState(9);
            }
            break;
          case Canvas.KEY_NUM9:
            if (buildingLevels[8] > -1)
            {
              selection = 8;
              setState(9);
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (key)
        {
          case -4000:
          case -21:
            setState(1);
            break;
          case -20:
          case Canvas.KEY_NUM5:
            setState(3);
            break;
          case -13:
          // Moves over the seven resources; wrapping past either end jumps the scroll to that end
          // of the list.
          case -10:
          case Canvas.KEY_NUM2:
          case Canvas.KEY_NUM4:
            selection--;

            if (selection < 0)
            {
              selection = 6;
              scrollX = 0;
              scrollY = 156;
            }
            break;
          case -12:
          case -11:
          case Canvas.KEY_NUM6:
          case Canvas.KEY_NUM8:
            selection++;

            if (selection >= 7)
            {
              scrollX = 0;
              scrollY = 0;
            }

            selection %= 7;
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (key)
        {
          case -4000:
          case -21:
            setState(2);
            break;
          // Commits the trade: the working gold and amount replace the real values.
          case -20:
            gold = tradeGold;
            stock[4][selection] = tradeAmount;
            setState(2);
            break;
          case -11:
          case Canvas.KEY_NUM8:
          {
            // Sells one unit at the sell price for the current storehouse level, keeping gold
            // below 10000.
            int price = tradePrices[selection][buildingLevels[4] * 2 + 1];
            tradeDelta = tradeAmount - stock[4][selection];

            if (tradeAmount > 0 && tradeGold + price < 10000)
            {
              tradeGold += price;
              tradeAmount--;
            }
            break;
          }
          case -10:
          case Canvas.KEY_NUM2:
          {
            // Buys one unit if gold covers the buy price and the storehouse can hold one more than
            // the pending change.
            int price = tradePrices[selection][buildingLevels[4] * 2];
            tradeDelta = tradeAmount - stock[4][selection];

            if (tradeGold >= price && !storageFull(tradeDelta + 1))
            {
              tradeGold -= price;
              tradeAmount++;
            }
            break;
          }
          default:
            break;
        }
        break;
      case 4:
        // Game over ignores keys for the first 51 ticks, then any key ends the game and returns to
        // screen 4.
        if (gameOverTicks > 50)
        {
          endGame();
          changeScreen(4);
        }
        break;
      case 5:
        // A wrong key restarts the match; a full match adds 500 gold, capped at 9999. The key then
        // falls through to the normal build-menu handling.
        if (key == cheatCode[cheatPos])
        {
          cheatPos++;

          if (cheatPos >= cheatCode.length)
          {
            cheatPos = 0;
            gold += 500;

            if (gold > 9999)
            {
              gold = 9999;
            }
          }
        }
        else
        {
          cheatPos = 0;
        }
        //fall through
      case 7:
        switch (key)
        {
          case -4000:
          case -21:
            setState(1);
            break;
          case -20:
          // On the build menu this opens the upgrade view; on the workers view it opens the editor
          // for a built building.
          case Canvas.KEY_NUM5:
            if (state == 5)
            {
              setState(6);
              break;
            }

            if (buildingLevels[selection] > -1)
            {
              setState(8);
            }
            break;
          case -13:
          case -10:
          case Canvas.KEY_NUM2:
          case Canvas.KEY_NUM4:
            // Both views move over nine buildings; only the workers view jumps its scroll when
            // wrapping.
            selection--;

            if (selection < 0)
            {
              if (state == 7)
              {
                scrollX = 0;
                scrollY = 264;
              }

              selection = 8;
            }
            break;
          case -12:
          case -11:
          case Canvas.KEY_NUM6:
          case Canvas.KEY_NUM8:
            selection++;

            if (state == 7 && selection >= 9)
            {
              scrollX = 0;
              scrollY = 0;
            }

            selection %= 9;
            break;
          default:
            break;
        }
        break;
      case 6:
        switch (key)
        {
          case -4000:
          case -21:
            setState(5);
            break;
          case -20: //Upgrade the selected building if affordable
          {
            // A building at level 2 has no next level to build.
            if (buildingLevels[selection] >= 2)
            {
              break;
            }
            boolean affordable = true;
            // Next level's row in buildCosts; building 0 not yet built gives row 0.
            int level = selection * 3 + buildingLevels[selection] + 1;
            // Putting gold into slot 7 lets one loop compare all eight cost columns; it is cleared
            // again before the result is used.
            stock[4][7] = gold;

            for (int i = 0; i < buildCosts[level].length; i++)
            {
              if (stock[4][i] < buildCosts[level][i])
              {
                affordable = false;
              }
            }

            stock[4][7] = 0;

            if (affordable)
            {
              stock[4][7] = gold;

              for (int i = 0; i < buildCosts[level].length; i++)
              {
                stock[4][i] -= buildCosts[level][i];
              }

              gold = stock[4][7];
              stock[4][7] = 0;
              upgradeBuilding(selection);
              // Re-enters state 6 so the preview, material list and scroll limit show the new
              // level.
              enterState();
            }
            break;
          }
          case -11:
          case Canvas.KEY_NUM8:
            // Scrolls the material list 12 pixels at a time, within the limit set by enterState.
            if (scrollY < maxScrollY)
            {
              scrollY += 12;
            }
            break;
          case -10:
          case Canvas.KEY_NUM2:
            if (scrollY > 0)
            {
              scrollY -= 12;
            }
            break;
          default:
            break;
        }
        break;
      case 8:
        switch (key)
        {
          case -4000:
          case -21:
            // Cancel: gives back the real worker array and idle count, dropping the edited copies
            // and recruits.
            editIdle = idleWorkers;
            editWorkers = workers;
            stock[4][7] = 0;

            for (int i = 0; i < workers.length; i++)
            {
            }

            setState(7);
            break;
          case -20:
            // Commit: the edited arrays become the real ones and gold comes back from
            // editStock[7].
            workers = editWorkers;
            idleWorkers = editIdle;

            for (int i = 0; i < editStock.length; i++)
            {
              stock[4][i] = editStock[i];
            }

            stock[4][7] = 0;
            gold = editStock[7];
            setState(7);
            break;
          case -11:
          case Canvas.KEY_NUM8:
            // Down on the villager slot dismisses a villager recruited in this edit and refunds
            // recruitCost; villagers present before the edit can't be dismissed here.
            if (selection == 6)
            {
              if (editIdle > idleWorkers)
              {
                for (int i = 0; i < recruitCost.length; i++)
                {
                  editStock[i] += recruitCost[i];
                }

                editIdle--;
              }
              break;
            }

            // Moves one worker back to idle, as long as idle villagers stay under the house limit
            // buildingLimits[18 + house level][0].
            if (editWorkers[selection] > 0 && editIdle < buildingLimits[18 + buildingLevels[6]][0])
            {
              editWorkers[selection]--;
              editIdle++;
            }
            break;
          case -10:
          case Canvas.KEY_NUM2:
          {
            if (selection == 6) //Recruit a new villager
            {
              int employed = 0;

              for (int i = 0; i < editWorkers.length; i++)
              {
                if (i != 6)
                {
                  employed += editWorkers[i];
                }
              }

              // Recruiting needs room under the house limit for both idle and employed villagers,
              // and recruitCost in the edit stock.
              if (editIdle < buildingLimits[selection * 3 + buildingLevels[selection]][0]
                  && employed + editIdle < buildingLimits[selection * 3 + buildingLevels[selection]][0])
              {
                boolean affordable = true;

                for (int i = 0; i < recruitCost.length; i++)
                {
                  if (editStock[i] < recruitCost[i])
                  {
                    affordable = false;
                  }
                }

                if (affordable)
                {
                  for (int i = 0; i < recruitCost.length; i++)
                  {
                    editStock[i] -= recruitCost[i];
                  }

                  editIdle++;
                }
              }
              break;
            }

            // total starts at 1 for the worker being added, so the move is allowed only while all
            // employed plus one fit the house limit.
            int total = 1;
            int limit = buildingLimits[18 + buildingLevels[6]][0];

            for (int i = 0; i < editWorkers.length; i++)
            {
              if (i != 6)
              {
                total += editWorkers[i];
              }
            }

            // Needs an idle villager and room under the building's own worker limit.
            if (editIdle > 0 && editWorkers[selection] < buildingLimits[selection * 3 + buildingLevels[selection]][0] && total <= limit)
            {
              editIdle--;
              editWorkers[selection]++;
            }

            for (int i = 0; i < workers.length; i++)
            {
            }
            break;
          }
          default:
            break;
        }
        break;
      case 9:
        switch (key)
        {
          case -4000:
          case -21:
            setState(1);
            break;
          case -20:
            setState(11);
            break;
          default:
            break;
        }
        break;
      // Up and down scroll the upkeep list; any other key returns to the info view.
      case 11:
        switch (key)
        {
          case -11:
          case Canvas.KEY_NUM8:
            if (scrollY < maxScrollY)
            {
              scrollY += 12;
            }
            break;
          case -10:
          case Canvas.KEY_NUM2:
            if (scrollY > 0)
            {
              scrollY -= 12;
            }
            break;
          default:
            setState(9);
            break;
        }
        break;
      case 12:
        switch (key)
        {
          // Horizontal keys only move the scroll back toward 0; any key other than the four
          // directions returns to the town.
          case -13:
          case Canvas.KEY_NUM4:
            if (scrollX > 0)
            {
              scrollX -= 12;
            }
            break;
          case -12:
          case Canvas.KEY_NUM6:
            if (scrollX < 0)
            {
              scrollX += 12;
            }
            break;
          case -11:
          case Canvas.KEY_NUM8:
            if (scrollY < 150)
            {
              scrollY += 12;
            }
            break;
          case -10:
          case Canvas.KEY_NUM2:
            if (scrollY > 0)
            {
              scrollY -= 12;
            }
            break;
          default:
            setState(1);
            break;
        }
        break;
      default:
        break;
    }
  }

  public void keyReleased(int key)
  {
  }

  //Draws a soft key button, blinking it when the tutorial highlights it
  private void drawBlinkingButton(int index)
  {
    if (inTutorial)
    {
      if (blinkers[index][0] > 2 && blinkers[index][2] == 1)
      {
        blinkers[index][0] = 0;

        if (blinkers[index][1] == 0)
        {
          blinkers[index][1] = 1;
        }
        else
        {
          blinkers[index][1] = 0;
        }
      }

      // Drawn in the off phase or when not blinking, so a highlighted icon flashes and an idle one
      // stays visible.
      if (blinkers[index][1] == 0 || blinkers[index][2] == 0)
      {
        if (index == 10)
        {
          sprites[32].draw(bufferGraphics);
        }
        else
        {
          sprites[33].draw(bufferGraphics);
        }
      }

      blinkers[index][0]++;
    }
    else if (index == 10)
    {
      sprites[32].draw(bufferGraphics);
    }
    else
    {
      sprites[33].draw(bufferGraphics);
    }
  }

  //Renders the current game state into the off-screen buffer
  private void drawGame()
  {
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, 96, 65);

    if (screen != 12)
    {
      return;
    }

    int bottom = 0;
    int top = 0;
    int right = 0;
    int left = 0;

    switch (state)
    {
      case 1:
      case 10:
        // State 10 is set only during autosave, so the town keeps being drawn while saving.
        if (sprites[27] != null)
        {
          sprites[27].draw(bufferGraphics);
          drawTown();
          bufferGraphics.setFont(smallFont);
          bufferGraphics.setColor(0);

          // Each text is drawn in black one pixel down and right, then in white, for a shadow.
          // While running the day is shown one higher than the stored count.
          if (!gameCanvas.updating && !inTutorial)
          {
            bufferGraphics.drawString(message, 2, 2, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            bufferGraphics.drawString(message + " " + (day + 1), 2, 2, Graphics.TOP | Graphics.LEFT);
          }

          bufferGraphics.setColor(0xFFFFFF);

          if (!gameCanvas.updating && !inTutorial)
          {
            bufferGraphics.drawString(message, 1, 1, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
            bufferGraphics.drawString(message + " " + (day + 1), 1, 1, Graphics.TOP | Graphics.LEFT);
          }

          bufferGraphics.setColor(0);

          for (int building = 0; building < buildingLevels.length; building++)
          {
            int index = building * 3 + buildingLevels[building];

            if (buildingLevels[building] > -1)
            {
              // The '!' sits above the middle of the building image; each frame it is drawn takes
              // one off alertTimers.
              if (alertTimers[building] > 0)
              {
                int x = buildingPositions[index * 2] + sprites[index].width / 2;
                int y = buildingPositions[index * 2 + 1] - sprites[index].height / 2;
                bufferGraphics.setFont(Font.getDefaultFont());
                bufferGraphics.setColor(0);
                bufferGraphics.drawString("!", x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.setColor(alertColor);
                bufferGraphics.drawString("!", x, y, Graphics.TOP | Graphics.LEFT);
                alertTimers[building]--;
              }

              // In the tutorial a highlighted building's number blinks beside its image.
              if (inTutorial)
              {
                if (blinkers[building][0] > 2 && blinkers[building][2] == 1)
                {
                  blinkers[building][0] = 0;

                  if (blinkers[building][1] == 0)
                  {
                    blinkers[building][1] = 1;
                  }
                  else
                  {
                    blinkers[building][1] = 0;
                  }
                }

                if (blinkers[building][1] == 1)
                {
                  String label = "" + (building + 1);
                  bufferGraphics.setFont(smallFont);
                  bufferGraphics.setColor(0);
                  bufferGraphics.drawString(label, buildingPositions[index * 2] + smallFont.stringWidth(label) + 1,
                      buildingPositions[index * 2 + 1] + 1, Graphics.TOP | Graphics.LEFT);
                  bufferGraphics.setColor(0xFFFFFF);
                  bufferGraphics.drawString(label, buildingPositions[index * 2] + smallFont.stringWidth(label),
                      buildingPositions[index * 2 + 1], Graphics.TOP | Graphics.LEFT);
                }

                blinkers[building][0]++;
              }
              else if (showNumbers)
              {
                String label = "" + (building + 1);
                bufferGraphics.setFont(smallFont);
                bufferGraphics.setColor(0);

                if (sprites[index] != null)
                {
                  bufferGraphics.drawString(label,
                      buildingPositions[index * 2] + sprites[index].width / 2 - smallFont.stringWidth(label) / 2 + 1,
                      buildingPositions[index * 2 + 1] + 1, Graphics.TOP | Graphics.LEFT);
                  bufferGraphics.setColor(0xFFFFFF);
                  bufferGraphics.drawString(label,
                      buildingPositions[index * 2] + sprites[index].width / 2 - smallFont.stringWidth(label) / 2,
                      buildingPositions[index * 2 + 1], Graphics.TOP | Graphics.LEFT);
                }
              }
            }
          }

          // The warning icon for the coming event shows while eventWarning counts down; at 0 it
          // becomes -1 and the event images are released once.
          if (eventWarning > 0 && eventType >= 0)
          {
            if (sprites[36 + eventType] != null)
            {
              sprites[36 + eventType].setPosition(28, 12);
              sprites[36 + eventType].draw(bufferGraphics);
            }

            eventWarning--;
          }
          else if (eventWarning == 0)
          {
            eventWarning = -1;
            releaseEventSprites();
          }

          // The save icon follows the same pattern: -1 is idle and 0 releases it.
          if (saveIconTicks > 0)
          {
            if (sprites[31] != null)
            {
              sprites[31].draw(bufferGraphics);
            }

            saveIconTicks--;
          }
          else if (saveIconTicks == 0)
          {
            saveIconTicks--;
            releaseSprite(31);
          }

          if (sprites[45] != null)
          {
            if (inTutorial)
            {
              if (blinkers[9][0] > 2 && blinkers[9][2] == 1)
              {
                blinkers[9][0] = 0;

                if (blinkers[9][1] == 0)
                {
                  blinkers[9][1] = 1;
                }
                else
                {
                  blinkers[9][1] = 0;
                }
              }

              if (blinkers[9][1] == 0 || blinkers[9][2] == 0)
              {
                sprites[45].setPosition(0, 56);
                sprites[45].draw(bufferGraphics);
              }

              blinkers[9][0]++;
            }
            else
            {
              sprites[45].setPosition(0, 56);
              sprites[45].draw(bufferGraphics);
            }
          }
        }
        break;
      case 2:
      case 12:
      {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 96, 65);

        if (sprites[28] != null)
        {
          for (int slot = 0; slot < 8; slot++)
          {
            int slotX = resourceSlots[slot * 2] - scrollX;
            int slotY = resourceSlots[slot * 2 + 1] - scrollY;
            sprites[28].setFrame(slot);
            sprites[28].setPosition(slotX, slotY);
            sprites[28].draw(bufferGraphics);
          }

          int x = resourceSlots[selection * 2] - scrollX;
          int y = resourceSlots[selection * 2 + 1] - scrollY;

          // The box around the selection is passed to scrollToFit so the view follows it.
          if (state == 2)
          {
            bottom = y - 3 + sprites[28].height + 37;
            top = y - 3;
            right = x - 3 + sprites[28].width + 37;
            left = x - 3;
          }

          if (state == 2)
          {
            bufferGraphics.setColor(0xFF0000);
            bufferGraphics.drawRoundRect(x - 3, y - 3, sprites[28].width + 5, sprites[28].height + 5, 10, 10);
          }

          bufferGraphics.setColor(0xFFFFFF);
          bufferGraphics.setFont(smallFont);

          for (int slot = 0; slot < 8; slot++)
          {
            if (state == 2)
            {
              if (slot == 7)
              {
                bufferGraphics.drawString("" + gold, resourceSlots[slot * 2] + sprites[28].width + 32 - scrollX,
                    resourceSlots[slot * 2 + 1] + sprites[28].height / 2 - smallFont.getHeight() / 2 - scrollY, Graphics.TOP | Graphics.RIGHT);
              }
              else
              {
                bufferGraphics.drawString("" + stock[4][slot], resourceSlots[slot * 2] + sprites[28].width + 32 - scrollX,
                    resourceSlots[slot * 2 + 1] + sprites[28].height / 2 - smallFont.getHeight() / 2 - scrollY, Graphics.TOP | Graphics.RIGHT);
              }
            }
            else
            {
              // In the upkeep view a total is red when the stock can't cover it; slot 7 holds gold
              // just for the comparison.
              stock[4][7] = gold;

              if (upkeep[slot] > stock[4][slot])
              {
                bufferGraphics.setColor(0xFF0000);
              }
              else
              {
                bufferGraphics.setColor(0xFFFFFF);
              }

              stock[4][7] = 0;
              bufferGraphics.drawString("" + upkeep[slot], resourceSlots[slot * 2] + sprites[28].width + 32 - scrollX,
                  resourceSlots[slot * 2 + 1] + sprites[28].height / 2 - smallFont.getHeight() / 2 - scrollY, Graphics.TOP | Graphics.RIGHT);
            }
          }
        }

        if (state == 2 && sprites[32] != null)
        {
          sprites[32].setPosition(1, 50);
          drawBlinkingButton(10);
        }

        if (sprites[33] != null)
        {
          sprites[33].setPosition(85, 50);
          drawBlinkingButton(11);
        }

        // Only state 2 fills the box; with all four values 0 scrollToFit changes nothing.
        scrollToFit(right, left, bottom, top);
        break;
      }
      // Trade view: the chosen resource with the working amount, and gold with the working gold.
      case 3:
        if (sprites[28] != null)
        {
          sprites[28].setFrame(selection);
          sprites[28].setPosition(18, 1);
          sprites[28].draw(bufferGraphics);
          sprites[28].setFrame(7);
          sprites[28].setPosition(18, 35);
          sprites[28].draw(bufferGraphics);
        }

        if (sprites[34] != null)
        {
          sprites[34].setPosition(45, 19);
          sprites[34].draw(bufferGraphics);
        }

        if (sprites[35] != null)
        {
          sprites[35].setPosition(45, 31);
          sprites[35].draw(bufferGraphics);
        }

        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.setFont(smallFont);

        if (sprites[28] != null)
        {
          bufferGraphics.drawString("" + tradeAmount, 89, 1 + sprites[28].height / 2 - smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
          bufferGraphics.drawString("" + tradeGold, 89, 35 + sprites[28].height / 2 - smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
        }

        if (sprites[32] != null)
        {
          sprites[32].setPosition(1, 50);
          drawBlinkingButton(10);
        }

        if (sprites[33] != null)
        {
          sprites[33].setPosition(85, 50);
          drawBlinkingButton(11);
        }
        break;
      case 4:
      {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.setFont(Font.getDefaultFont());
        String text = getText(20);
        bufferGraphics.drawString(text, 48 - Font.getDefaultFont().stringWidth(text) / 2,
            32 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        break;
      }
      // States 5, 7 and 8 share the nine-icon grid; state 5 uses buildingSlots, the workers views
      // unitSlots.
      case 5:
      case 7:
      case 8:
      {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 96, 65);

        if (sprites[29] != null)
        {
          for (int slot = 0; slot < 9; slot++)
          {
            int slotX;
            int slotY;

            if (state == 5)
            {
              slotX = buildingSlots[slot * 2] - scrollX;
              slotY = buildingSlots[slot * 2 + 1] - scrollY;
            }
            else
            {
              slotX = unitSlots[slot * 2] - scrollX;
              slotY = unitSlots[slot * 2 + 1] - scrollY;
            }

            sprites[29].setFrame(slot);
            sprites[29].setPosition(slotX, slotY);
            sprites[29].draw(bufferGraphics);
          }

          int x;
          int y;

          if (state == 5)
          {
            x = buildingSlots[selection * 2] - scrollX;
            y = buildingSlots[selection * 2 + 1] - scrollY;
          }
          else
          {
            x = unitSlots[selection * 2] - scrollX;
            y = unitSlots[selection * 2 + 1] - scrollY;
          }

          bufferGraphics.setColor(0xFF0000);
          bufferGraphics.drawRoundRect(x - 3, y - 3, sprites[29].width + 5, sprites[29].height + 5, 10, 10);
          // Box around the selection, 15 pixels wider on the left so the arrows of state 8 stay in
          // view when scrolling.
          right = x + sprites[29].width + 5 + 5;
          left = x - 15;
          bottom = y + sprites[29].height + 5 + 5;
          top = y - 3;

          if (state == 8 && sprites[34] != null && sprites[35] != null)
          {
            sprites[34].setPosition(x - 12, y + 0);
            sprites[35].setPosition(x - 12, y + 12);
            sprites[34].draw(bufferGraphics);
            sprites[35].draw(bufferGraphics);
          }

          String label = "";
          bufferGraphics.setColor(0xFFFFFF);
          bufferGraphics.setFont(smallFont);

          for (int slot = 0; slot < 9; slot++)
          {
            if (sprites[29] != null)
            {
              int index = slot * 3 + buildingLevels[slot];

              if (buildingLevels[slot] > -1)
              {
                // Labels show workers against the building's limit; in state 5 the label stays
                // empty. Slot 6 shows the idle villagers for the duration of the draw.
                if (state == 7)
                {
                  workers[6] = idleWorkers;
                  label = "" + workers[slot] + "/" + buildingLimits[index][0];
                }
                else if (state == 8)
                {
                  editWorkers[6] = editIdle;
                  label = "" + editWorkers[slot] + "/" + buildingLimits[index][0];
                }

                bufferGraphics.drawString(label,
                    unitSlots[slot * 2] + sprites[29].width / 2 - smallFont.stringWidth(label) / 2 - scrollX,
                    unitSlots[slot * 2 + 1] + sprites[29].height + 3 - scrollY, Graphics.TOP | Graphics.LEFT);
                workers[6] = 0;
              }
            }
          }
        }

        if (sprites[32] != null)
        {
          sprites[32].setPosition(1, 50);
          drawBlinkingButton(10);
        }

        if (sprites[33] != null)
        {
          sprites[33].setPosition(85, 50);
          drawBlinkingButton(11);
        }

        scrollToFit(right, left, bottom, top);
        break;
      }
      case 6:
      case 11:
      {
        if (sprites[29] != null)
        {
          boolean framed = false;

          // State 6 draws three level icons, built ones with sprites[29] and the rest with
          // sprites[30], and frames the first unbuilt one as the upgrade target; state 11 draws
          // one icon.
          for (int level = -1; level < (state == 6 ? 2 : 1); level++)
          {
            int x;
            int y;

            if (state == 6)
            {
              x = upgradeSlots[(level + 1) * 2] - scrollX;
              y = upgradeSlots[(level + 1) * 2 + 1] - scrollY;
            }
            else
            {
              x = 48 - sprites[29].width / 2 - scrollX;
              y = upgradeSlots[(level + 1) * 2 + 1] - scrollY;
            }

            if (level < previewLevels[selection])
            {
              sprites[29].setFrame(selection);
              sprites[29].setPosition(x - scrollX, y - scrollY);
              sprites[29].draw(bufferGraphics);
            }
            else
            {
              if (state == 6)
              {
                sprites[30].setFrame(selection);
                sprites[30].setPosition(x - scrollX, y - scrollY);
                sprites[30].draw(bufferGraphics);
              }

              if (state == 6 && !framed)
              {
                bufferGraphics.setColor(0xFF0000);
                bufferGraphics.drawRoundRect(x - 3 - scrollX, y - 3 - scrollY, sprites[30].width + 5, sprites[30].height + 5,
                    10, 10);
                framed = true;
              }
            }
          }
        }

        int material = 0;
        int shown = 0;

        //Show up to four materials needed for the upgrade or the upkeep
        for (int row = 0; row < 4; row++)
        {
          // Each of the four rows scans on from the last material shown to the next non-zero cost,
          // so at most four materials appear and shownResources records which ones.
          int x = upgradeSlots[(row + 3) * 2] - scrollX;
          int y = upgradeSlots[(row + 3) * 2 + 1] - scrollY;
          int index = selection * 3 + buildingLevels[selection];

          if (state == 6)
          {
            index++;
          }

          // Keeps the row index inside buildCosts when the next level would pass the last row.
          if (index >= buildCosts.length)
          {
            index = buildCosts.length - 1;
          }

          while (material < (state == 6 ? buildCosts[index].length : upkeepCosts[index].length - 1)
              && buildingLevels[selection] < (state == 6 ? 2 : 3))
          {
            if ((state == 6 ? buildCosts[index][material] : upkeepCosts[index][material]) <= 0 || sprites[28] == null)
            {
              material++;
              continue;
            }

            shownResources[shown] = material;
            shown++;
            sprites[28].setFrame(material);
            sprites[28].setPosition(x - scrollX, y - scrollY);
            sprites[28].draw(bufferGraphics);
            material++;
            break;
          }
        }

        int line = 0;
        bufferGraphics.setFont(smallFont);

        if (sprites[28] != null)
        {
          // Each label reads need/have and turns red when the stock is short; gold is compared
          // through slot 7.
          for (; line < shownResources.length && shownResources[line] > -1; line++)
          {
            stock[4][7] = gold;
            bufferGraphics.setColor(0xFFFFFF);
            String label;

            if (state == 6)
            {
              label = "" + buildCosts[selection * 3 + buildingLevels[selection] + 1][shownResources[line]] + "/"
                  + stock[4][shownResources[line]];

              if (buildCosts[selection * 3 + buildingLevels[selection] + 1][shownResources[line]] > stock[4][shownResources[line]])
              {
                bufferGraphics.setColor(0xFF0000);
              }
            }
            else
            {
              label = "" + upkeepCosts[selection * 3 + buildingLevels[selection]][shownResources[line]] + "/"
                  + stock[4][shownResources[line]];

              if (upkeepCosts[selection * 3 + buildingLevels[selection]][shownResources[line]] > stock[4][shownResources[line]])
              {
                bufferGraphics.setColor(0xFF0000);
              }
            }

            bufferGraphics.drawString(label, 86 - scrollX,
                upgradeSlots[(3 + line) * 2 + 1] + sprites[28].height / 2 - smallFont.getHeight() / 2 - scrollY * 2, Graphics.TOP | Graphics.RIGHT);
            stock[4][7] = 0;
          }
        }

        if (state == 6 && sprites[32] != null)
        {
          sprites[32].setPosition(1, 50);
          drawBlinkingButton(10);
        }

        if (sprites[33] != null)
        {
          sprites[33].setPosition(85, 50);
          drawBlinkingButton(11);
        }
        break;
      }
      case 9:
        if (sprites[28] != null && sprites[29] != null)
        {
          sprites[29].setFrame(selection);
          sprites[29].setPosition(48 - sprites[29].width / 2, -20);
          sprites[29].draw(bufferGraphics);
          sprites[29].setFrame(6);
          sprites[29].setPosition(19, 2);
          sprites[29].draw(bufferGraphics);
          sprites[28].setPosition(19, 22);

          // Icon of the stored good per building, the same general-stock slot that the storehouse
          // fills from it; building 5 shows two goods for its two stock slots.
          switch (selection)
          {
            case 0:
              sprites[28].setFrame(2);
              sprites[28].draw(bufferGraphics);
              break;
            case 1:
              sprites[28].setFrame(1);
              sprites[28].draw(bufferGraphics);
              break;
            case 2:
              sprites[28].setFrame(6);
              sprites[28].draw(bufferGraphics);
              break;
            case 3:
              sprites[28].setFrame(3);
              sprites[28].draw(bufferGraphics);
              break;
            case 5:
              sprites[28].setFrame(5);
              sprites[28].draw(bufferGraphics);
              sprites[28].setFrame(4);
              sprites[28].setPosition(19, 42);
              sprites[28].draw(bufferGraphics);
              break;
            case 7:
              sprites[28].setFrame(3);
              sprites[28].draw(bufferGraphics);
              break;
            case 8:
              sprites[28].setFrame(0);
              sprites[28].draw(bufferGraphics);
              break;
            default:
              break;
          }

          if (sprites[33] != null)
          {
            sprites[33].setPosition(85, 50);
            drawBlinkingButton(11);
          }

          if (sprites[29] != null)
          {
            // Icon 4 of sprites[29] at the bottom left, blinking in the tutorial through
            // blinkers[10].
            sprites[29].setPosition(-3, 65 - sprites[29].height);
            sprites[29].setFrame(4);

            if (inTutorial)
            {
              if (blinkers[10][0] > 2 && blinkers[10][2] == 1)
              {
                blinkers[10][0] = 0;

                if (blinkers[10][1] == 0)
                {
                  blinkers[10][1] = 1;
                }
                else
                {
                  blinkers[10][1] = 0;
                }
              }

              if (blinkers[10][1] == 1 || blinkers[10][2] == 0)
              {
                sprites[29].draw(bufferGraphics);
              }

              blinkers[10][0]++;
            }
            else
            {
              sprites[29].draw(bufferGraphics);
            }
          }
        }

        if (sprites[28] != null && sprites[29] != null)
        {
          bufferGraphics.setColor(0xFFFFFF);
          bufferGraphics.setFont(smallFont);
          // Workers against the limit, then stored goods against the building's capacity
          // buildingLimits[...][1].
          String label = "" + workers[selection] + "/" + buildingLimits[selection * 3 + buildingLevels[selection]][0];
          bufferGraphics.drawString(label, 83, 2 + sprites[29].height / 2 - smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
          bufferGraphics.drawString("" + stock[selection][0] + "/" + buildingLimits[selection * 3 + buildingLevels[selection]][1], 83,
              22 + sprites[28].height / 2 - smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);

          if (selection == 5)
          {
            bufferGraphics.drawString("" + stock[selection][1] + "/" + buildingLimits[selection * 3 + buildingLevels[selection]][1], 83,
                42 + sprites[28].height / 2 - smallFont.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
          }
        }
        break;
      default:
        break;
    }
  }

  //Scrolls the view so the highlighted box stays on screen
  private void scrollToFit(int right, int left, int bottom, int top)
  {
    if (bottom > 65)
    {
      scrollY += 6;
    }
    else if (top < 0)
    {
      scrollY -= 6;
    }

    if (right > 96)
    {
      scrollX += 6;
    }
    else if (left < 0)
    {
      scrollX -= 6;
    }
  }

  /**
   * Screens 1 and 2 show the splash image centered, screen 2 on black; screen 12 copies the game
   * buffer; screen 14 shows text 28 on black.
   */
  public void paintScreen(Graphics graphics)
  {
    switch (screen)
    {
      case 2:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        //fall through
      case 1:
        if (splashImage != null)
        {
          graphics.drawImage(splashImage, 48, 32, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;
      case 12:
        drawGame();
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The tutorial halt shows text 27 in the middle with a shadow.
        if (inTutorial && tutorialPaused)
        {
          String text = getText(27);
          graphics.setColor(0);
          graphics.setFont(Font.getDefaultFont());
          graphics.drawString(text, 48 - Font.getDefaultFont().stringWidth(text) / 2 + 1,
              32 - Font.getDefaultFont().getHeight() / 2 + 1, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(0xFFFFFF);
          graphics.drawString(text, 48 - Font.getDefaultFont().stringWidth(text) / 2,
              32 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 14:
      {
        String text = getText(28);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, 48 - Font.getDefaultFont().stringWidth(text) / 2,
            32 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Store n keeps its data in record n. Any failure, such as a missing store, returns a single
   * zero byte, which callers tell apart by length.
   */
  private byte[] loadRecord(int id)
  {
    byte[] record;

    try
    {
      RecordStore store = RecordStore.openRecordStore("ByteStorage" + id, false);
      record = store.getRecord(id);
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
      record = new byte[1];
      record[0] = 0;
    }

    return record;
  }

  //Each store keeps its data in the record whose id matches the store number
  private void saveRecord(byte[] data, int id)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("ByteStorage" + id, true);

      // Record ids are given in order, so one-byte records are added until record id exists.
      while (store.getNumRecords() < id)
      {
        store.addRecord(data, 0, 1);
      }

      store.setRecord(id, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * A stored 0 means true; with no store every flag comes back true.
   */
  private boolean[] loadFlags(int id, int count)
  {
    boolean[] flags = new boolean[count];

    try
    {
      RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, false);
      byte[] record = store.getRecord(id);

      for (int i = 0; i < count; i++)
      {
        if (record[i] == 0)
        {
          flags[i] = true;
        }
      }

      store.closeRecordStore();
      return flags;
    }
    catch (Exception ex)
    {
      for (int i = 0; i < count; i++)
      {
        flags[i] = true;
      }

      return flags;
    }
  }

  /**
   * Stores true as 0 and false as 1, the form loadFlags expects.
   */
  private void saveFlags(boolean[] flags, int id)
  {
    byte[] data = new byte[flags.length];

    for (int i = 0; i < flags.length; i++)
    {
      data[i] = flags[i] ? (byte) 0 : (byte) 1;
    }

    try
    {
      RecordStore store = RecordStore.openRecordStore("BooleanStorage" + id, true);

      while (store.getNumRecords() < id)
      {
        store.addRecord(data, 0, 1);
      }

      store.setRecord(id, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }

  //Restarts the walkers and animations that belong to a building
  private void resetAnimation(int building)
  {
    switch (building)
    {
      case 1:
        walkers[0][0] = 0;
        walkers[0][3] = 0;
        walkers[0][6] = 0;
        break;
      case 2:
        animations[4][0] = 0;
        break;
      case 3:
        animations[1][0] = 0;
        animations[2][0] = 0;
        break;
      case 5:
        walkers[1][0] = 0;
        walkers[1][3] = 0;
        walkers[1][6] = 0;
        animations[5][0] = 0;
        break;
      case 7:
        walkers[2][0] = 0;
        walkers[2][3] = 0;
        walkers[2][6] = 0;
        break;
      case 8:
        animations[3][0] = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Capped at level 2; above that nothing changes.
   */
  private void upgradeBuilding(int building)
  {
    if (buildingLevels[building] < 2)
    {
      releaseSprite(building * 3 + buildingLevels[building] + 1);
      buildingLevels[building]++;
      resetAnimation(building);
    }
  }

  /**
   * Drops one level and fits the building's contents to the new level; at -1 the building is gone.
   * Worker and stock limits come from the new buildingLimits row, and all timers and animations
   * restart.
   */
  private void downgradeBuilding(int building)
  {
    if (buildingLevels[building] > -1)
    {
      releaseSprite(building * 3 + buildingLevels[building]);
      buildingLevels[building]--;

      if (buildingLevels[building] > -1)
      {
        getSprite(building * 3 + buildingLevels[building], 1);
      }

      if (buildingLevels[building] > -1)
      {
        // Stock above the new capacity is cut down; building 0 going from level 1 to 0 keeps at
        // most 60.
        for (int i = 0; i < stock[building].length; i++)
        {
          if (stock[building][i] > buildingLimits[building * 3 + buildingLevels[building]][1])
          {
            stock[building][i] = buildingLimits[building * 3 + buildingLevels[building]][1];
          }
        }

        // A smaller house unassigns every worker.
        if (building == 6)
        {
          for (int i = 0; i < workers.length; i++)
          {
            idleWorkers += workers[i];
            workers[i] = 0;
          }
        }
        else if (workers[building] > buildingLimits[building * 3 + buildingLevels[building]][0])
        {
          // Other buildings send only the workers above their new limit to idle; 5 workers with a
          // limit of 3 leave 2 idle.
          int excess = workers[building] - buildingLimits[building * 3 + buildingLevels[building]][0];
          workers[building] = buildingLimits[building * 3 + buildingLevels[building]][0];
          idleWorkers += excess;
        }
      }
      else
      {
        // A demolished building loses its stock, and its workers become idle.
        for (int i = 0; i < stock[building].length; i++)
        {
          stock[building][i] = 0;
        }

        idleWorkers += workers[building];
        workers[building] = 0;
      }

      // Idle villagers are then cut to the house limit.
      if (idleWorkers > buildingLimits[18 + buildingLevels[6]][0])
      {
        idleWorkers = buildingLimits[18 + buildingLevels[6]][0];
      }

      productionTimers[building] = 0;
      upkeepTimers[building] = 0;
      resetAnimation(building);

      // In the town view the images are reloaded at once for the new level.
      if (state == 1)
      {
        enterState();
      }
    }
  }

  //Number of built producing buildings, at least one
  private int countProducers()
  {
    int count = 0;

    for (int i = 0; i < buildingLevels.length; i++)
    {
      if (buildingLevels[i] > -1 && i != 6 && i != 4)
      {
        count++;
      }
    }

    if (count <= 0)
    {
      return 1;
    }

    return count;
  }

  /**
   * Idle villagers plus every worker, used for food, score and plague losses.
   */
  private int countPopulation()
  {
    int total = idleWorkers;

    for (int i = 0; i < workers.length; i++)
    {
      total += workers[i];
    }

    return total;
  }

  private void resetBlinkers()
  {
    for (int i = 0; i < blinkers.length; i++)
    {
      blinkers[i][0] = 0;
      blinkers[i][1] = 0;
      blinkers[i][2] = 0;
    }
  }

  //Executes the next command of the tutorial script
  private void runScript()
  {
    if (inTutorial && !tutorialPaused)
    {
      menuDelay--;

      if (menuDelay < 0)
      {
        menuDelay = 0;
      }

      if (scriptPos >= script.length)
      {
        handleCommand(12, false);
        return;
      }

      switch (script[scriptPos])
      {
        case 0: //Show a message and switch state
          tutorialPaused = true;
          resetBlinkers();
          scriptPos++;
          setState(script[scriptPos]);
          scriptPos++;
          break;
        case 1: //Wait
          if (scriptWaiting && scriptClock < scriptWaitUntil)
          {
            break;
          }

          if (!scriptWaiting)
          {
            // The first visit sets the deadline and later visits wait for it; byte 200 read at
            // clock 10 waits until clock 210.
            scriptWaitUntil = scriptClock + (script[scriptPos + 1] + 256) % 256;
            scriptWaiting = true;
            break;
          }

          resetBlinkers();
          scriptWaiting = false;
          scriptPos += 2;
          break;
        case 2: //Start blinking an element
          scriptPos++;
          // The operand names a blinkers row: 0-8 buildings, 9 the sprites[45] icon, 10 and 11 the
          // soft keys.
          blinkers[script[scriptPos]][0] = 0;
          blinkers[script[scriptPos]][1] = 0;
          blinkers[script[scriptPos]][2] = 1;
          scriptPos++;
          break;
        case 3: //Set stock and gold
          scriptPos++;

          for (int i = 0; i < stock[4].length - 1; i++)
          {
            // Seven 16-bit stock values, then gold, 16 bytes after the opcode.
            stock[4][i] = (script[scriptPos] + 256) % 256 << 8 | (script[scriptPos + 1] + 256) % 256;
            scriptPos += 2;
          }

          gold = (script[scriptPos] + 256) % 256 << 8 | (script[scriptPos + 1] + 256) % 256;
          scriptPos += 2;
          break;
        case 4: //Set building levels
          scriptPos++;

          for (int i = 0; i < buildingLevels.length; i++)
          {
            buildingLevels[i] = script[scriptPos];
            scriptPos++;
          }
          break;
        case 5: //Set workers
          scriptPos++;

          for (int i = 0; i < workers.length; i++)
          {
            workers[i] = script[scriptPos];
            scriptPos++;
          }

          // The value given for slot 6 becomes the idle count, keeping slot 6 of workers at 0.
          idleWorkers = workers[6];
          workers[6] = 0;
          break;
        case 6: //Set ticks and day
          scriptPos++;
          ticks = (script[scriptPos] + 256) % 256 << 8 | (script[scriptPos + 1] + 256) % 256;
          scriptPos += 2;
          day = (script[scriptPos] + 256) % 256 << 8 | (script[scriptPos + 1] + 256) % 256;
          // Stored one lower because the town view shows day + 1.
          day--;
          scriptPos += 2;
          break;
        case 7: //Simulate a key press
          scriptPos++;

          if (script[scriptPos] == -20)
          {
            tutorialPaused = true;
          }

          handleInput(script[scriptPos]);
          scriptPos++;
          break;
        case 8: //Schedule an event
          scriptPos++;
          eventType = script[scriptPos];
          scriptPos++;
          eventTimer = 0;
          // Delay and target are unsigned bytes; the delay counts from 0 again.
          eventDelay = (script[scriptPos] + 256) % 256;
          scriptPos++;
          eventTarget = (script[scriptPos] + 256) % 256;
          scriptPos++;
          break;
        default:
          handleCommand(12, false);
          break;
      }
    }
  }

  /**
   * Saves every 1500 ticks when setting 0 is on. Keys are blocked and state is 10 during the save,
   * so the town is still drawn; ticks is bumped so the same tick can't save twice.
   */
  private void autoSave()
  {
    if (options[0] && ticks % 1500 == 0 && ticks > 0)
    {
      suppressInput = true;
      ticks++;
      state = 10;
      sprites[31] = getSprite(31, 1);
      sprites[31].setPosition(85, 0);
      saveIconTicks = 20;
      gameCanvas.updating = false;
      saveRecord(saveGame(), 1);
      state = 1;
      gameCanvas.updating = true;
      hasSavedGame = true;
      suppressInput = false;
    }
  }

  /**
   * Advances each built building's production timer and produces once it passes the period. The
   * storehouse moves goods from the other buildings into the general stock; every other staffed
   * building except the house makes goods from stock materials. Gold rides in slot 7 during the
   * step.
   */
  private void produce()
  {
    for (int building = 0; building < buildingLevels.length; building++)
    {
      if (buildingLevels[building] > -1)
      {
        int level = building * 3 + buildingLevels[building];

        if (productionTimers[building] < buildingLimits[level][4])
        {
          productionTimers[building]++;
        }
        else
        {
          productionTimers[building] = 0;

          if (building == 4) //Storehouse collects goods from the other buildings
          {
            if (workers[building] > 0)
            {
              // Storehouse level 0 with one worker and three producers: (8 + randomInt(2)) * 1 / 3
              // gives 2 or 3 units from each source per period, never less than 1.
              int amount = (buildingLimits[level][2] + randomInt(buildingLimits[level][3] - buildingLimits[level][2])) * workers[building] / countProducers();

              if (amount <= 0)
              {
                amount = 1;
              }

              for (int source = 0; source < buildingLevels.length; source++)
              {
                if (source != 4 && source != 6)
                {
                  int collected = 0;
                  int slot = 0;

                  // A source holding less than the amount gives up all of slot 0, or all of slot 1
                  // when slot 0 is empty; otherwise it gives exactly the amount.
                  if (stock[source][0] < amount)
                  {
                    if (!storageFull(0))
                    {
                      if (stock[source][0] > 0)
                      {
                        collected = stock[source][0];
                        stock[source][0] = 0;
                      }
                      else if (stock[source][1] > 0)
                      {
                        collected = stock[source][1];
                        stock[source][1] = 0;
                        slot = 1;
                      }
                    }
                  }
                  else
                  {
                    collected = amount;

                    if (!storageFull(0))
                    {
                      if (stock[source][0] > 0)
                      {
                        stock[source][0] -= collected;
                      }
                      else if (stock[source][1] > 0)
                      {
                        stock[source][1] -= collected;
                        slot = 1;
                      }
                    }
                  }

                  // Goods land in the general-stock slot that matches the source, the same slot
                  // that the info view shows as the building's product.
                  if (!storageFull(0))
                  {
                    switch (source)
                    {
                      case 0:
                        stock[4][2] += collected;
                        break;
                      case 1:
                        stock[4][1] += collected;
                        break;
                      case 2:
                        stock[4][6] += collected;
                        break;
                      case 3:
                      case 7:
                        stock[4][3] += collected;
                        break;
                      case 5:
                        if (slot == 0)
                        {
                          stock[4][5] += collected;
                          break;
                        }

                        stock[4][4] += collected;
                        break;
                      case 8:
                        stock[4][0] += collected;
                        break;
                      default:
                        break;
                    }
                  }

                  // The green mark goes on the storehouse, once per source scanned.
                  alertColor = 0x00FF00;
                  alertTimers[building] = 10;
                }
              }
            }
          }
          else if (building != 6 && workers[building] > 0 && stock[building][0] < buildingLimits[level][1])
          {
            boolean enough = true;
            int count = workers[building];
            stock[4][7] = gold;
            int produced = 0;

            // Each worker adds a random amount within the level's range; two workers in building 0
            // at level 0 make 2 to 6.
            for (int i = 0; i < count; i++)
            {
              produced += buildingLimits[level][2] + randomInt(buildingLimits[level][3] - buildingLimits[level][2] + 1);
            }

            //Reduce the output until the needed materials are in stock
            for (int i = 0; i < productionInputs[building].length; i++)
            {
              // For each material the output is lowered until the stock covers it; 6 planned units
              // of building 0 with 4 of resource 1 in stock become 4. Reaching 0 leaves enough
              // false.
              for (; produced > 0; produced--)
              {
                if (stock[4][i] >= productionInputs[building][i] * produced)
                {
                  enough = true;
                  break;
                }

                enough = false;
              }
            }

            // Takes the materials and stores the output, capped at the building's capacity.
            if (enough)
            {
              for (int i = 0; i < productionInputs[building].length; i++)
              {
                stock[4][i] -= productionInputs[building][i] * produced;
              }

              stock[building][0] += produced;

              if (stock[building][0] > buildingLimits[level][1])
              {
                stock[building][0] = buildingLimits[level][1];
              }

              alertColor = 0x00FF00;
              alertTimers[building] = 10;
            }
            else if (building == 5)
            {
              // When materials run short, building 5 still produces into its second slot without
              // using any.
              int extra = 0;

              for (int i = 0; i < workers[building]; i++)
              {
                extra += buildingLimits[level][2] + randomInt(buildingLimits[level][3] - buildingLimits[level][2] + 1);
              }

              stock[building][1] += extra;
              alertColor = 0x00FF00;
              alertTimers[building] = 10;
            }

            gold = stock[4][7];
            stock[4][7] = 0;
          }
        }
      }
    }
  }

  //Warns shortly before upkeep is due when it cannot be paid
  private void checkUpkeep(int building)
  {
    if (upkeepTimers[building] + 50 >= upkeepCosts[building * 3 + buildingLevels[building]][8] && alertTimers[building] <= 0
        && upkeepTimers[building] % 10 == 0)
    {
      boolean lacking = false;

      if (building == 6 && countPopulation() > stock[4][3])
      {
        lacking = true;
      }

      stock[4][7] = gold;

      for (int i = 0; i < stock[building].length; i++)
      {
        if (stock[4][i] - upkeepCosts[building * 3 + buildingLevels[building]][i] < 0)
        {
          lacking = true;
        }
      }

      stock[4][7] = 0;

      if (lacking)
      {
        alertColor = 0xFF0000;
        alertTimers[building] = 60;
        return;
      }

      if (alertTimers[building] <= 0)
      {
        alertColor = 0xFFFF00;
        alertTimers[building] = 20;
      }
    }
  }

  /**
   * Pays upkeep once the timer passes the period, so every 1001 ticks for a period of 1000. The
   * house first feeds everyone from resource 3; running out of people ends the game, and any
   * shortfall in the bill costs the building a level.
   */
  private void payUpkeep(int building)
  {
    if (upkeepTimers[building] > upkeepCosts[building * 3 + buildingLevels[building]][8])
    {
      upkeepTimers[building] = 0;

      if (building == 6) //Villagers eat; starving ones leave
      {
        int population = countPopulation();
        stock[4][3] -= population;

        if (stock[4][3] < 0)
        {
          int missing = stock[4][3] * -1;
          stock[4][3] = 0;

          // Each missing unit of food removes one person, idle villagers first; 12 people with 8
          // food lose 4.
          for (int i = 0; i < missing; i++)
          {
            if (idleWorkers > 0)
            {
              idleWorkers--;
            }
            else
            {
              boolean removed = false;

              // Up to 100 random tries to find an employed worker, so a try can end without
              // removing anyone.
              for (int attempt = 0; !removed && attempt < 100; attempt++)
              {
                int victim = randomInt(9);

                if (workers[victim] > 0)
                {
                  workers[victim]--;
                  removed = true;
                }
              }
            }
          }
        }

        int remaining = idleWorkers;

        for (int i = 0; i < workers.length; i++)
        {
          remaining += workers[i];
        }

        // With nobody left the game moves to the game-over state and nothing else is paid.
        if (remaining <= 0)
        {
          setState(4);
          return;
        }
      }

      boolean shortage = false;
      stock[4][7] = gold;

      // Every unpaid amount is cut to 0 and counted as a shortage; gold pays through slot 7.
      for (int i = 0; i < stock[building].length; i++)
      {
        stock[4][i] -= upkeepCosts[building * 3 + buildingLevels[building]][i];

        if (stock[4][i] < 0)
        {
          stock[4][i] = 0;
          shortage = true;
        }
      }

      gold = stock[4][7];
      stock[4][7] = 0;

      if (shortage)
      {
        downgradeBuilding(building);
      }
    }
  }

  /**
   * Only built buildings age toward upkeep; the warning check runs before the payment in the same
   * tick.
   */
  private void updateUpkeep()
  {
    for (int i = 0; i < upkeepTimers.length; i++)
    {
      if (buildingLevels[i] > -1)
      {
        upkeepTimers[i]++;
        checkUpkeep(i);
        payUpkeep(i);
      }
    }
  }

  //Random disasters: theft, destruction, freeze, damage and plague
  private void updateEvents()
  {
    if (eventTimer > eventDelay)
    {
      switch (eventType)
      {
        // Theft: up to 100 tries for a resource, gold included, holding more than 1; 0 to 60
        // percent of it is lost, so 200 gold with a roll of 30 loses 60.
        case 0:
        {
          stock[4][7] = gold;
          int resource = randomInt(stock[4].length);
          int attempts = 0;

          while (stock[4][resource] <= 1 && attempts < 100)
          {
            resource = randomInt(stock[4].length);
            attempts++;
          }

          int loss = stock[4][resource] * randomInt(61) / 100;
          stock[4][resource] -= loss;
          gold = stock[4][7];
          stock[4][7] = 0;
          break;
        }
        // Destruction: the building is torn down completely, but the storehouse and the house only
        // down to level 0, and are skipped when already there.
        case 1:
        {
          int building = randomInt(9);
          int minLevel = -1;

          if (inTutorial)
          {
            building = eventTarget;
          }

          if (building == 6 || building == 4)
          {
            minLevel = 0;

            if (buildingLevels[building] <= 0)
            {
              break;
            }
          }

          while (buildingLevels[building] > minLevel)
          {
            downgradeBuilding(building);
          }
          break;
        }
        // Freeze: production, walkers and animations stop for 300 ticks.
        case 2:
          freezeTicks = 300;
          break;
        // Damage: one built building, picked with up to 100 tries, loses a level; the storehouse
        // and the house never drop below 0.
        case 3:
        {
          int building = randomInt(9);
          int attempts = 0;

          if (inTutorial)
          {
            building = eventTarget;
          }
          else
          {
            while (buildingLevels[building] <= -1 && attempts < 100)
            {
              building = randomInt(9);
              attempts++;
            }
          }

          if (building != 6 && building != 4 || buildingLevels[building] > 0)
          {
            downgradeBuilding(building);
          }
          break;
        }
        // Plague: 0 to 60 percent of the population dies, picked at random over up to 200 tries;
        // target 9 stands for an idle villager.
        case 4:
        {
          int losses = countPopulation() * randomInt(61) / 100;

          for (int attempt = 0; losses > 0 && attempt < 200; attempt++)
          {
            int target = randomInt(10);

            if (target >= 9)
            {
              if (idleWorkers > 0)
              {
                idleWorkers--;
                losses--;
              }
            }
            else if (workers[target] > 0)
            {
              workers[target]--;
              losses--;
            }
          }
          break;
        }
        default:
          break;
      }

      eventTimer = 0;

      // Next delay by difficulty: 3000-4500 ticks at 0, 2000-4000 at 1, 1500-4000 at 2; the
      // tutorial waits for the script instead.
      if (!inTutorial)
      {
        switch (difficulty)
        {
          case 0:
            eventDelay = 3000 + randomInt(1501);
            break;
          case 1:
            eventDelay = 2000 + randomInt(2001);
            break;
          case 2:
            eventDelay = 1500 + randomInt(2501);
            break;
          default:
            break;
        }
      }
      else
      {
        eventDelay = Integer.MAX_VALUE;
      }
    }
    else if (eventTimer > eventDelay - 50 && eventWarning <= 0) //Decide whether an event is coming and warn
    {
      // In the tutorial the script has set the event already, so only the warning starts.
      if (inTutorial)
      {
        eventWarning = 100;
        sprites[36 + eventType] = getSprite(36 + eventType, 1);
        eventTimer++;
        return;
      }

      // Difficulty rises past day 500 and again past day 1000; the chance of an event is 15, 25 or
      // 40 percent.
      switch (difficulty)
      {
        case 0:
          if (day > 500)
          {
            difficulty++;
          }

          if (randomInt(101) < 15)
          {
            eventType = randomInt(5);
            eventWarning = 100;
            break;
          }

          eventType = -1;
          eventDelay = 3000 + randomInt(1501);
          eventTimer = 0;
          return;
        case 1:
          if (day > 1000)
          {
            difficulty++;
          }

          if (randomInt(101) < 25)
          {
            eventType = randomInt(5);
            eventWarning = 100;
            break;
          }

          eventType = -1;
          eventDelay = 2000 + randomInt(2001);
          eventTimer = 0;
          return;
        case 2:
          if (randomInt(101) < 40)
          {
            eventType = randomInt(5);
            eventWarning = 100;
            break;
          }

          eventType = -1;
          eventDelay = 1500 + randomInt(2501);
          eventTimer = 0;
          return;
        default:
          break;
      }

      // Loads the warning image, which drawGame shows for 100 frames.
      sprites[36 + eventType] = getSprite(36 + eventType, 1);
      eventTimer++;
    }
    else
    {
      eventTimer++;
    }
  }

  /**
   * One image per event type, 36 to 40.
   */
  private void releaseEventSprites()
  {
    for (int i = 0; i < 5; i++)
    {
      releaseSprite(36 + i);
    }
  }

  //True when the storehouse cannot take the given extra amount
  private boolean storageFull(int extra)
  {
    int total = 0;

    for (int i = 0; i < stock[4].length; i++)
    {
      total += stock[4][i];

      if (total + extra > buildingLimits[12 + buildingLevels[4]][1])
      {
        return true;
      }
    }

    return false;
  }

  private void startGameThread()
  {
    new UpdateThread(this).start();
  }

  private void releaseBuildingSprites()
  {
    for (int i = 0; i < 26; i++)
    {
      releaseSprite(i);
    }

    releaseSprite(44);

    for (int i = 46; i <= 50; i++)
    {
      releaseSprite(i);
    }
  }

  /**
   * Loads and positions the image of each built building at its level. Some levels also need the
   * images their animations draw: 50 for building 2 and building 5 at levels 1 and 2, 47 and 48
   * for building 3 below level 2, 44 for building 3 at level 2, and 49 for building 8.
   */
  private void loadBuildingSprites(int[] levels)
  {
    for (int building = 0; building < levels.length; building++)
    {
      if (levels[building] >= 0)
      {
        int index = building * 3 + levels[building];

        if (sprites[index] == null)
        {
          sprites[index] = getSprite(index, 1);
        }

        switch (index)
        {
          case 6:
          case 7:
          case 8:
          case 16:
          case 17:
            sprites[50] = getSprite(50, 3);
            break;
          case 9:
          case 10:
            sprites[47] = getSprite(47, 1);
            sprites[48] = getSprite(48, 2);
            releaseSprite(44);
            break;
          case 11:
            releaseSprite(47);
            releaseSprite(48);
            sprites[44] = getSprite(44, 1);
            break;
          case 24:
          case 25:
          case 26:
            sprites[49] = getSprite(49, 2);
            break;
          default:
            break;
        }

        if (sprites[index] != null)
        {
          sprites[index].setPosition(buildingPositions[index * 2], buildingPositions[index * 2 + 1]);
        }
      }
    }

    // A pending event keeps its warning image across reloads.
    if (eventType >= 0)
    {
      sprites[36 + eventType] = getSprite(36 + eventType, 1);
    }
  }

  /**
   * Masks to a non-negative 23-bit value before the modulo, giving 0 to bound - 1; bound must be
   * positive.
   */
  private int randomInt(int bound)
  {
    return (random.nextInt() & 0x7FFFFF) % bound;
  }

  private void releaseSprites()
  {
    for (int i = 0; i < sprites.length; i++)
    {
      releaseSprite(i);
    }
  }

  /**
   * Reuses a loaded entry, so frames matters only the first time an index is loaded.
   */
  private SpriteSheet getSprite(int index, int frames)
  {
    if (sprites[index] != null)
    {
      return sprites[index];
    }

    return new SpriteSheet(images[index], frames);
  }

  /**
   * Blocks keys and sets ignoreNextHide until the game is running; state = -1 leaves the first
   * setState with nothing to clean up.
   */
  private void prepareGame()
  {
    suppressInput = true;
    ignoreNextHide = true;
    skipPause = true;
    state = -1;

    // Resetting first gives defaults for everything the save does not hold.
    if (continueGame)
    {
      resetGame();
      byte[] data = loadRecord(1);

      if (data != null)
      {
        loadGame(data);
      }
    }
    else
    {
      resetGame();
    }
  }

  /**
   * Releases images, stops walkers and animations, stores the settings and resets the game data so
   * the next game starts clean.
   */
  private void endGame()
  {
    releaseSprites();

    for (int i = 0; i < walkers.length; i++)
    {
      walkers[i][0] = 0;
      walkers[i][3] = 0;
      walkers[i][6] = 0;
    }

    for (int i = 0; i < animations.length; i++)
    {
      animations[i][0] = 0;
      animations[i][1] = 0;
      animations[i][2] = 0;
    }

    saveFlags(options, 1);
    pauseRequested = false;
    skipPause = true;
    resetGame();
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, 96, 65);
  }

  //Starts a town animation when its building is staffed
  private void startAnimation(int index)
  {
    switch (index)
    {
      case 0:
        animations[index][0] = 1;
        break;
      case 1:
        // Building 3 uses animation 1 at levels 0 and 1, and animation 2 from level 2 on.
        if (workers[3] > 0 && buildingLevels[3] <= 0)
        {
          animations[index][0] = 1;
          animations[index][1] = 0;
          animations[index][2] = 0;
          animations[index][3] = 0;
          animations[index][6] = 9;
          animations[index][7] = 53;
          break;
        }

        if (workers[3] > 0 && buildingLevels[3] == 1)
        {
          animations[index][0] = 1;
          animations[index][1] = 0;
          animations[index][2] = 0;
          animations[index][3] = 0;
          animations[index][6] = 8;
          animations[index][7] = 51;
        }
        break;
      case 2:
        if (workers[3] > 0 && buildingLevels[3] >= 2)
        {
          animations[index][0] = 1;
          animations[index][1] = 0;
          animations[index][2] = 0;
          animations[index][3] = 0;
          animations[index][8] = 0;
          animations[index][6] = 2;
          animations[index][7] = 49;
        }
        break;
      case 3:
        if (workers[8] > 0)
        {
          animations[index][0] = 1;
          animations[index][1] = 0;
          animations[index][2] = 0;
          animations[index][3] = 0;

          if (buildingLevels[8] == 0)
          {
            animations[index][6] = 83;
            animations[index][7] = 32;
            animations[index][8] = 87;
            animations[index][9] = 32;
            break;
          }

          if (buildingLevels[8] == 1)
          {
            animations[index][6] = 84;
            animations[index][7] = 32;
            animations[index][8] = 88;
            animations[index][9] = 32;
            break;
          }

          animations[index][6] = 84;
          animations[index][7] = 32;
          animations[index][8] = 88;
          animations[index][9] = 32;
        }
        break;
      case 4:
        if (workers[2] > 0)
        {
          animations[index][0] = 1;
          animations[index][1] = 0;
          animations[index][2] = 0;
          animations[index][3] = 0;

          if (buildingLevels[2] == 0)
          {
            animations[index][6] = 39;
            animations[index][7] = -4;
            break;
          }

          if (buildingLevels[2] == 1)
          {
            animations[index][6] = 38;
            animations[index][7] = -6;
            break;
          }

          animations[index][6] = 59;
          animations[index][7] = -6;
        }
        break;
      case 5:
        if (workers[5] > 0)
        {
          if (buildingLevels[5] == 1)
          {
            animations[index][6] = 78;
            animations[index][7] = 6;
            animations[index][0] = 1;
            animations[index][1] = 0;
            animations[index][2] = 0;
            animations[index][3] = 0;
            break;
          }

          if (buildingLevels[5] == 2)
          {
            animations[index][6] = 69;
            animations[index][7] = -4;
            animations[index][0] = 1;
            animations[index][1] = 0;
            animations[index][2] = 0;
            animations[index][3] = 0;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Phase 1 runs 51 ticks, then phase 2, which also shows a sprites[41] frame, runs 51 ticks and
   * restarts through startAnimation; animation 0 goes straight back to phase 1.
   */
  private void updateAnimations()
  {
    for (int i = 0; i < animations.length; i++)
    {
      switch (animations[i][0])
      {
        case 0:
          startAnimation(i);
          break;
        case 1:
        case 2:
          animations[i][3]++;
          animations[i][1]++;

          // Animation 2 does not cycle frames; every 21 to 70 ticks it shifts 2 pixels up-left and
          // back.
          if (i == 2)
          {
            if (animations[i][3] > 20 + randomInt(51))
            {
              animations[i][3] = 0;

              if (animations[i][8] == 0)
              {
                animations[i][8] = 1;
                animations[i][6] -= 2;
                animations[i][7] -= 2;
              }
              else
              {
                animations[i][8] = 0;
                animations[i][6] += 2;
                animations[i][7] += 2;
              }
            }
          }
          else if (animations[i][3] > 5)
          {
            // Other animations step a frame every 6 ticks and wrap at the count in [4].
            animations[i][3] = 0;
            animations[i][2]++;
            animations[i][2] %= animations[i][4];
          }

          if (animations[i][0] == 1)
          {
            if (animations[i][1] > 50)
            {
              animations[i][1] = 0;
              animations[i][0] = 2;
            }
            break;
          }

          if (animations[i][1] > 50)
          {
            animations[i][1] = 0;

            if (i == 0)
            {
              animations[i][0] = 1;
              break;
            }

            startAnimation(i);
          }
          break;
        default:
          break;
      }
    }
  }

  //Moves the walkers along their paths: 1 out, 2 wait, 3 back, 4 wait
  private void updateWalkers()
  {
    for (int i = 0; i < walkers.length; i++)
    {
      switch (walkers[i][0])
      {
        case 0:
          switch (i)
          {
            case 0:
              if (workers[1] > 0)
              {
                walkers[i][0] = 1;
                walkers[i][7] = 0;
                walkers[i][6] = 0;
                walkers[i][1] = walkerPaths[i][0];
                walkers[i][2] = walkerPaths[i][1];
              }
              break;
            case 1:
              if (workers[5] > 0)
              {
                walkers[i][0] = 1;
                walkers[i][7] = 0;
                walkers[i][6] = 0;
                walkers[i][1] = walkerPaths[i][0];
                walkers[i][2] = walkerPaths[i][1];
              }
              break;
            case 2:
              if (workers[7] > 0)
              {
                walkers[i][0] = 1;
                walkers[i][7] = 0;
                walkers[i][6] = 0;
                walkers[i][1] = walkerPaths[i][0];
                walkers[i][2] = walkerPaths[i][1];
              }
              break;
            default:
              break;
          }
          break;
        case 1:
        case 3:
          // Steps only while neither coordinate has reached the waypoint, moving by the next of
          // four steps in its direction.
          if (walkers[i][1] != walkerPaths[i][walkers[i][3] * 2] && walkers[i][2] != walkerPaths[i][walkers[i][3] * 2 + 1])
          {
            walkers[i][1] += walkSteps[walkers[i][5]][walkers[i][7] * 2];
            walkers[i][2] += walkSteps[walkers[i][5]][walkers[i][7] * 2 + 1];
            walkers[i][7]++;
            walkers[i][7] %= 4;

            // Moving walkers update their sort y so drawTown places them in front of or behind the
            // buildings.
            if (sprites[42] != null)
            {
              drawOrder[9 + i][0] = walkers[i][2];
            }
            break;
          }

          // A fresh walker stands on waypoint 0, so its first update lands here, moves to index 1
          // and picks the direction to it.
          if (walkers[i][0] == 1)
          {
            walkers[i][3]++;
          }
          else
          {
            walkers[i][3]--;
          }

          // Past the last waypoint going out it waits about 50 ticks; past the first coming back
          // it returns to the start and waits again.
          if (walkers[i][3] >= walkerPaths[i].length / 2 && walkers[i][0] == 1 || walkers[i][3] < 0 && walkers[i][0] == 3)
          {
            if (walkers[i][0] == 1)
            {
              walkers[i][0] = 2;
              walkers[i][6] = 50;
              walkers[i][3]--;
              walkers[i][7] = 0;
              break;
            }

            walkers[i][0] = 4;
            walkers[i][6] = 50;
            walkers[i][3]++;
            walkers[i][1] = walkerPaths[i][0];
            walkers[i][2] = walkerPaths[i][1];
            walkers[i][7] = 0;
            break;
          }

          walkers[i][7] = 0;

          // Direction follows the signs of the remaining dx and dy; when either is 0 the previous
          // direction stays.
          if (walkerPaths[i][walkers[i][3] * 2] > walkers[i][1] && walkerPaths[i][walkers[i][3] * 2 + 1] > walkers[i][2])
          {
            walkers[i][5] = 0;
            break;
          }

          if (walkerPaths[i][walkers[i][3] * 2] < walkers[i][1] && walkerPaths[i][walkers[i][3] * 2 + 1] > walkers[i][2])
          {
            walkers[i][5] = 1;
            break;
          }

          if (walkerPaths[i][walkers[i][3] * 2] > walkers[i][1] && walkerPaths[i][walkers[i][3] * 2 + 1] < walkers[i][2])
          {
            walkers[i][5] = 2;
            break;
          }

          if (walkerPaths[i][walkers[i][3] * 2] < walkers[i][1] && walkerPaths[i][walkers[i][3] * 2 + 1] < walkers[i][2])
          {
            walkers[i][5] = 3;
          }
          break;
        case 2:
        case 4:
          if (walkers[i][6] > 0)
          {
            walkers[i][6]--;
            break;
          }

          if (walkers[i][0] == 2)
          {
            walkers[i][0] = 3;
            break;
          }

          walkers[i][0] = 0;
          break;
        default:
          break;
      }
    }
  }

  //Draws buildings and walkers from back to front, then the animations
  private void drawTown()
  {
    int nearest = 0;

    for (int pass = 0; pass < drawOrder.length; pass++)
    {
      int minY = 65;

      for (int j = 0; j < drawOrder.length; j++)
      {
        if (drawOrder[j][0] < minY && drawOrder[j][1] <= 0)
        {
          minY = drawOrder[j][0];
          nearest = j;
        }
      }

      drawOrder[nearest][1] = 1;

      if (nearest < buildingLevels.length)
      {
        if (buildingLevels[nearest] >= 0 && sprites[nearest * 3 + buildingLevels[nearest]] != null)
        {
          sprites[nearest * 3 + buildingLevels[nearest]].draw(bufferGraphics);
        }
      }
      else if (nearest >= buildingLevels.length && sprites[42] != null)
      {
        // Rows 9-12 map to walkers 0-3.
        int walker = nearest - 9;

        if (walkers[walker][0] == 1 || walkers[walker][0] == 3)
        {
          sprites[42].setFrame(walkers[walker][7] + walkers[walker][5] * 4);
          sprites[42].setPosition(walkers[walker][1], walkers[walker][2]);
          sprites[42].draw(bufferGraphics);

          // On the way back a walker carries a sprites[41] frame drawn above it.
          if (walkers[walker][0] == 3 && sprites[41] != null)
          {
            sprites[41].setFrame(walkers[walker][8]);
            sprites[41].setPosition(walkers[walker][1], walkers[walker][2] - sprites[41].height);
            sprites[41].draw(bufferGraphics);
          }
        }
      }
    }

    for (int i = 0; i < drawOrder.length; i++)
    {
      drawOrder[i][1] = 0;
    }

    // Animations draw on top of the sorted scene; each needs the images that loadBuildingSprites
    // loaded for its building level.
    for (int i = 0; i < animations.length; i++)
    {
      switch (animations[i][0])
      {
        case 1:
        case 2:
          switch (i)
          {
            case 1:
              if (sprites[47] != null && sprites[48] != null)
              {
                sprites[47].setPosition(animations[i][6], animations[i][7]);
                sprites[47].draw(bufferGraphics);
                sprites[48].setFrame(animations[i][2]);
                sprites[48].setPosition(animations[i][6] - 8, animations[i][7] + 0);
                sprites[48].draw(bufferGraphics);

                if (animations[i][0] == 2 && sprites[41] != null)
                {
                  sprites[41].setFrame(animations[i][5]);
                  sprites[41].setPosition(animations[i][6] + sprites[41].width / 2, animations[i][7] - sprites[41].height);
                  sprites[41].draw(bufferGraphics);
                }
              }
              break;
            case 2:
              if (sprites[44] != null)
              {
                sprites[44].setPosition(animations[i][6], animations[i][7]);
                sprites[44].draw(bufferGraphics);

                if (animations[i][0] == 2 && sprites[41] != null)
                {
                  sprites[41].setFrame(animations[i][5]);
                  sprites[41].setPosition(animations[i][6] + sprites[41].width / 2, animations[i][7] - sprites[41].height);
                  sprites[41].draw(bufferGraphics);
                }
              }
              break;
            case 3:
              if (sprites[49] != null)
              {
                sprites[49].setFrame(animations[i][2]);

                // Animation 3 switches between its two positions by frame: frame 0 at [6],[7], the
                // others at [8],[9].
                if (animations[i][2] == 0)
                {
                  sprites[49].setPosition(animations[i][6], animations[i][7]);
                }
                else
                {
                  sprites[49].setPosition(animations[i][8], animations[i][9]);
                }

                sprites[49].draw(bufferGraphics);
              }

              if (animations[i][0] == 2 && sprites[41] != null)
              {
                sprites[41].setFrame(animations[i][5]);
                sprites[41].setPosition(animations[i][6] + sprites[41].width / 2, animations[i][7] - sprites[41].height);
                sprites[41].draw(bufferGraphics);
              }
              break;
            case 4:
            case 5:
              if (sprites[50] != null)
              {
                sprites[50].setFrame(animations[i][2]);
                sprites[50].setPosition(animations[i][6], animations[i][7]);
                sprites[50].draw(bufferGraphics);
              }
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  private void resetGame()
  {
    day = 0;
    ticks = 0;
    gold = 500;

    for (int i = 0; i < stock.length; i++)
    {
      for (int j = 0; j < stock[i].length; j++)
      {
        stock[i][j] = 0;
      }
    }

    for (int i = 0; i < upkeepTimers.length; i++)
    {
      upkeepTimers[i] = 0;
    }

    for (int i = 0; i < productionTimers.length; i++)
    {
      productionTimers[i] = 0;
    }

    for (int i = 0; i < workers.length; i++)
    {
      workers[i] = 0;
    }

    for (int i = 0; i < alertTimers.length; i++)
    {
      alertTimers[i] = 0;
    }

    alertColor = 0;
    buildingLevels[0] = -1;
    buildingLevels[1] = -1;
    buildingLevels[2] = -1;
    buildingLevels[3] = -1;
    buildingLevels[4] = 0;
    buildingLevels[5] = -1;
    buildingLevels[6] = 0;
    buildingLevels[7] = -1;
    buildingLevels[8] = -1;
    workers[0] = 0;
    workers[1] = 0;
    workers[2] = 0;
    workers[3] = 0;
    workers[4] = 1;
    workers[5] = 0;
    idleWorkers = 1;
    workers[7] = 0;
    workers[8] = 0;
    stock[4][0] = 0;
    stock[4][1] = 0;
    stock[4][2] = 0;
    stock[4][3] = 10;
    stock[4][4] = 0;
    stock[4][5] = 0;
    stock[4][6] = 0;
    eventTimer = 0;
    difficulty = 0;

    // The tutorial uses top difficulty and an already-passed delay, so events wait for the script.
    if (inTutorial)
    {
      eventDelay = -1;
      difficulty = 2;
    }
    else
    {
      eventDelay = 3000 + randomInt(1501);
    }

    eventWarning = 0;
    eventType = -1;

    for (int i = 0; i < walkers.length; i++)
    {
      walkers[i][0] = 0;
      walkers[i][3] = 0;
      walkers[i][6] = 0;
    }

    for (int i = 0; i < animations.length; i++)
    {
      animations[i][0] = 0;
      animations[i][1] = 0;
      animations[i][2] = 0;
    }
  }

  private void releaseSprite(int index)
  {
    sprites[index] = null;
  }

  //A one-byte script with an unknown command ends the tutorial
  private byte[] loadTutorial(int topic)
  {
    try
    {
      InputStream stream = getClass().getResourceAsStream("/data/" + topic + ".tut");
      byte[] header = new byte[2];
      stream.read(header, 0, 2);
      int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
      byte[] data = new byte[length];

      // Reads until the announced length has arrived; a shorter file ends in the catch below.
      new DataInputStream(stream).readFully(data);
      stream.close();
      return data;
    }
    catch (Exception ex)
    {
      byte[] data = new byte[1];
      data[0] = 9;
      return data;
    }
  }

  /**
   * Reads the 116-byte layout written by saveGame: 32-bit day, ticks and alertColor, 16-bit
   * stocks, gold and timers, one byte per worker count and alert timer. Building levels,
   * eventWarning and eventType are read as signed bytes so -1 comes back as -1.
   */
  private void loadGame(byte[] data)
  {
    day = (data[3] + 256) % 256 << 24 | (data[2] + 256) % 256 << 16 | (data[1] + 256) % 256 << 8 | (data[0] + 256) % 256;
    ticks = (data[7] + 256) % 256 << 24 | (data[6] + 256) % 256 << 16 | (data[5] + 256) % 256 << 8 | (data[4] + 256) % 256;
    stock[0][0] = (data[9] + 256) % 256 << 8 | (data[8] + 256) % 256;
    stock[1][0] = (data[11] + 256) % 256 << 8 | (data[10] + 256) % 256;
    stock[2][0] = (data[13] + 256) % 256 << 8 | (data[12] + 256) % 256;
    stock[3][0] = (data[15] + 256) % 256 << 8 | (data[14] + 256) % 256;

    for (int i = 0; i < 7; i++)
    {
      stock[4][i] = (data[16 + i * 2 + 1] + 256) % 256 << 8 | (data[16 + i * 2] + 256) % 256;
    }

    stock[5][0] = (data[32] + 256) % 256 << 8 | (data[31] + 256) % 256;
    stock[5][1] = (data[34] + 256) % 256 << 8 | (data[33] + 256) % 256;
    stock[7][0] = (data[36] + 256) % 256 << 8 | (data[35] + 256) % 256;
    stock[8][0] = (data[38] + 256) % 256 << 8 | (data[37] + 256) % 256;
    gold = (data[40] + 256) % 256 << 8 | (data[39] + 256) % 256;
    // The idle count is a single unsigned byte.
    idleWorkers = (data[41] + 256) % 256;

    for (int i = 0; i < upkeepTimers.length; i++)
    {
      upkeepTimers[i] = (data[42 + i * 2 + 1] + 256) % 256 << 8 | (data[42 + i * 2] + 256) % 256;
    }

    for (int i = 0; i < productionTimers.length; i++)
    {
      productionTimers[i] = (data[60 + i * 2 + 1] + 256) % 256 << 8 | (data[60 + i * 2] + 256) % 256;
    }

    for (int i = 0; i < workers.length; i++)
    {
      workers[i] = (data[78 + i] + 256) % 256;
    }

    for (int i = 0; i < alertTimers.length; i++)
    {
      alertTimers[i] = (data[87 + i] + 256) % 256;
    }

    alertColor = (data[99] + 256) % 256 << 24 | (data[98] + 256) % 256 << 16 | (data[97] + 256) % 256 << 8 | (data[96] + 256) % 256;

    for (int i = 0; i < buildingLevels.length; i++)
    {
      buildingLevels[i] = data[100 + i];
    }

    eventTimer = (data[110] + 256) % 256 << 8 | (data[109] + 256) % 256;
    eventDelay = (data[112] + 256) % 256 << 8 | (data[111] + 256) % 256;
    eventWarning = data[113];
    eventType = data[114];
    difficulty = (data[115] + 256) % 256;
  }

  private void deleteSavedGame()
  {
    try
    {
      RecordStore.deleteRecordStore("ByteStorage1");
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Writes the game state in the fixed layout loadGame reads: day 0-3, ticks 4-7, building stocks
   * from 8, idle 41, upkeep timers 42-59, production timers 60-77, workers 78-86, alert timers
   * 87-95, alertColor 96-99, levels 100-108, event fields 109-115, all little-endian. Values above
   * 16 bits in the 16-bit fields keep only their low 16 bits.
   */
  private byte[] saveGame()
  {
    byte[] data = new byte[116];

    data[0] = (byte) (day & 0xff);
    data[1] = (byte) (day >>> 8 & 0xff);
    data[2] = (byte) (day >>> 16 & 0xff);
    data[3] = (byte) (day >>> 24 & 0xff);

    data[4] = (byte) (ticks & 0xff);
    data[5] = (byte) (ticks >>> 8 & 0xff);
    data[6] = (byte) (ticks >>> 16 & 0xff);
    data[7] = (byte) (ticks >>> 24 & 0xff);

    data[8] = (byte) (stock[0][0] & 0xff);
    data[9] = (byte) (stock[0][0] >>> 8 & 0xff);
    data[10] = (byte) (stock[1][0] & 0xff);
    data[11] = (byte) (stock[1][0] >>> 8 & 0xff);
    data[12] = (byte) (stock[2][0] & 0xff);
    data[13] = (byte) (stock[2][0] >>> 8 & 0xff);
    data[14] = (byte) (stock[3][0] & 0xff);
    data[15] = (byte) (stock[3][0] >>> 8 & 0xff);

    for (int i = 0; i < stock[4].length; i++)
    {
      data[16 + i * 2] = (byte) (stock[4][i] & 0xff);
      data[16 + i * 2 + 1] = (byte) (stock[4][i] >>> 8 & 0xff);
    }

    data[31] = (byte) (stock[5][0] & 0xff);
    data[32] = (byte) (stock[5][0] >>> 8 & 0xff);
    data[33] = (byte) (stock[5][1] & 0xff);
    data[34] = (byte) (stock[5][1] >>> 8 & 0xff);
    data[35] = (byte) (stock[7][0] & 0xff);
    data[36] = (byte) (stock[7][0] >>> 8 & 0xff);
    data[37] = (byte) (stock[8][0] & 0xff);
    data[38] = (byte) (stock[8][0] >>> 8 & 0xff);

    data[39] = (byte) (gold & 0xff);
    data[40] = (byte) (gold >>> 8 & 0xff);

    data[41] = (byte) (idleWorkers & 0xff);

    for (int i = 0; i < upkeepTimers.length; i++)
    {
      data[42 + i * 2] = (byte) (upkeepTimers[i] & 0xff);
      data[42 + i * 2 + 1] = (byte) (upkeepTimers[i] >>> 8 & 0xff);
    }

    for (int i = 0; i < productionTimers.length; i++)
    {
      data[60 + i * 2] = (byte) (productionTimers[i] & 0xff);
      data[60 + i * 2 + 1] = (byte) (productionTimers[i] >>> 8 & 0xff);
    }

    for (int i = 0; i < workers.length; i++)
    {
      data[78 + i] = (byte) (workers[i] & 0xff);
    }

    for (int i = 0; i < alertTimers.length; i++)
    {
      data[87 + i] = (byte) (alertTimers[i] & 0xff);
    }

    data[96] = (byte) (alertColor & 0xff);
    data[97] = (byte) (alertColor >>> 8 & 0xff);
    data[98] = (byte) (alertColor >>> 16 & 0xff);
    data[99] = (byte) (alertColor >>> 24 & 0xff);

    for (int i = 0; i < buildingLevels.length; i++)
    {
      // Storing the low byte keeps -1 as 255, which loadGame reads back signed.
      data[100 + i] = (byte) (buildingLevels[i] & 0xff);
    }

    data[109] = (byte) (eventTimer & 0xff);
    data[110] = (byte) (eventTimer >>> 8 & 0xff);
    data[111] = (byte) (eventDelay & 0xff);
    data[112] = (byte) (eventDelay >>> 8 & 0xff);
    data[113] = (byte) (eventWarning & 0xff);
    data[114] = (byte) (eventType & 0xff);
    data[115] = (byte) (difficulty & 0xff);

    return data;
  }

  /**
   * 10 per person, 100 per building level held (level 0 counts once), one per stored unit, plus
   * gold and the day count capped at 500. A fresh game scores 2 * 10 + 2 * 100 + 10 + 500 + 0 =
   * 730.
   */
  private int calculateScore()
  {
    int score = countPopulation() * 10;

    for (int i = 0; i < buildingLevels.length; i++)
    {
      if (buildingLevels[i] >= 0)
      {
        score += 100 * (buildingLevels[i] + 1);
      }
    }

    for (int i = 0; i < stock[4].length; i++)
    {
      score += stock[4][i];
    }

    score += gold;

    if (day > 500)
    {
      score += 500;
    }
    else
    {
      score += day;
    }

    return score;
  }

  /**
   * Same 2-byte length header as the tutorial files; on a read failure or a file shorter than its
   * header langData stays unset.
   */
  private void loadLanguage(String language)
  {
    try
    {
      InputStream stream = getClass().getResourceAsStream("/lang/" + language + ".lng");
      byte[] header = new byte[2];
      stream.read(header, 0, 2);
      int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
      byte[] data = new byte[length];

      new DataInputStream(stream).readFully(data);
      stream.close();
      langData = data;
    }
    catch (Exception ex)
    {
    }
  }

  //Looks up a text from the language table; byte 0 selects the encoding
  public static String getText(int id)
  {
    id++;
    int offset = id * 2;
    int end = (langData[offset + 4] + 256) % 256 << 8 | (langData[offset + 3] + 256) % 256;
    int start = (langData[offset + 2] + 256) % 256 << 8 | (langData[offset + 1] + 256) % 256;
    byte[] text = new byte[end - start];

    System.arraycopy(langData, start, text, 0, text.length);

    switch (langData[0])
    {
      // Encoding 0 uses the platform's default charset; 1 reads little-endian 16-bit characters; 2
      // prefixes a big-endian length and reads modified UTF-8 with readUTF.
      case 0:
        return new String(text, 0, text.length).replace('\r', '\n');
      case 1:
      {
        StringBuffer buffer = new StringBuffer(text.length / 2);

        for (int i = 0; i < text.length - 1; i += 2)
        {
          buffer.append((char) ((text[i + 1] + 256) % 256 << 8 | (text[i] + 256) % 256));
        }

        return buffer.toString().replace('\r', '\n');
      }
      case 2:
      {
        byte[] utf = new byte[text.length + 2];
        utf[0] = (byte) (text.length >>> 8);
        utf[1] = (byte) text.length;
        System.arraycopy(text, 0, utf, 2, text.length);

        try
        {
          return new DataInputStream(new ByteArrayInputStream(utf)).readUTF().replace('\r', '\n');
        }
        catch (Exception ex)
        {
          break;
        }
      }
      default:
        break;
    }

    // An unknown encoding byte or a decoding failure gives null.
    return null;
  }

  /**
   * Static accessors for callers outside the class: the game screen, and the tick, day and script
   * counters.
   */
  public static GameCanvas getGameCanvas(Townsmen townsmen)
  {
    return townsmen.gameCanvas;
  }

  /**
   * Returns the value before the increment, as do the day and scriptClock accessors below.
   */
  public static int incrementTicks(Townsmen townsmen)
  {
    return townsmen.ticks++;
  }

  public static int getTicks(Townsmen townsmen)
  {
    return townsmen.ticks;
  }

  public static int incrementDay(Townsmen townsmen)
  {
    return townsmen.day++;
  }

  public static int incrementScriptClock(Townsmen townsmen)
  {
    return townsmen.scriptClock++;
  }

  public void startApp()
  {
    Host.instance.start();
  }

  /**
   * Stores this instance in the static field Host.midlet; the rest of the setup is done later by
   * initialize().
   */
  public Townsmen()
  {
    Host.midlet = this;
  }
}

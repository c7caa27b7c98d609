/*
 * Runs a small town-building game as a MIDlet: menu screens are built from a packed definition
 * table, while the game itself lives on one reused canvas whose current view is chosen by `state`.
 * The town is held in parallel arrays indexed by unit 0 to 8, and most tables use the row
 * unit*3+level, where level is -1 for an unbuilt unit and 0 to 2 once built. Keys and commands
 * enter through commandAction, handleKey and handleInput, which switch screens with changeScreen
 * and views with setState; both always run the leave step for the old value before the enter step
 * for the new one. Each update() call advances production, upkeep, random events and the tutorial
 * script, and render() draws the same fields into a 128x128 offscreen image that paintScreen
 * copies to the canvas. Options, the high score and one saved game persist in record stores, and
 * store column 7 holds money only for the span of a calculation and is zero otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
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

/**
 * Serves as the command listener for every displayable it builds, so all screen commands arrive in
 * commandAction.
 */
public class Townsmen extends MIDlet implements CommandListener {

	/**
	 * Id of the current screen; -1 until startApp first shows screen 1. Screen 12 is the game
	 * canvas, whose view is `state`.
	 */
	public int                  screen;
	/**
	 * List of the current screen, or null; buildDisplayable appends item entries here only when
	 * form is null, so leaveScreen must clear it before another screen is built.
	 */
	private List                menuList;
	/**
	 * Form of the current screen, or null; item entries are appended here first whenever it is
	 * set.
	 */
	private Form                form;
	/**
	 * Loaded animated sprites, indexed like images; null means not loaded, and createSprite
	 * returns an existing entry instead of making a new one.
	 */
	private AnimatedImage[]     sprites;
	private Image               background;
	/**
	 * Images loaded at construction from /images/<index>.png; an index whose file can't be loaded
	 * stays null.
	 */
	public static Image[]       images=new Image[51];
	/**
	 * Action code for each entry of menuList in the same order, so the selected index picks the
	 * action in commandAction; any insert into the list must insert here too.
	 */
	private Vector              listActions; // list commands
	/**
	 * Saved list positions, one Integer per screen holding the screen id from bit 8 up and the
	 * selected index in the low byte.
	 */
	private Vector              listSelections; // saved list selection per screen
	/**
	 * Screens to return to; an action with bit 0x400 pushes the current screen and a back action 6
	 * pops it.
	 */
	private Vector              screenStack; // screen stack
	/**
	 * First definition word of the last screen-level entry built; its low nibble gives the kind (0
	 * canvas, 1 form, 2 list) and bits 4-7 the list type, both read by leaveScreen and
	 * enterScreen.
	 */
	private int                 screenFlags; // screen flags
	// packed screen, item and command definitions, two ints per entry
	private int[]               screenDefs={49152032,1025,81920064,1026,274,4,-16481771,1028,-16514523,1028,-16694923,1028,
		-16678491,1028,-16662187,1028,-16646139,2052,-16760347,4,369,5,16842819,1029,33734739,1029,81,
		11,-16777179,11,33686131,11,16859539,1035,6674,6,-16498171,6,-16449483,6,16842819,1030,337,
		7,-16776859,7,16842819,1031,589830,8,0,4108,481,13,-16776715,13,16941683,13,-972930669,13,
		481,15,-16777179,15,197235,15,-956071533,15,0,4110,8722,16,-16564091,16,-16564059,16,
		-16564027,16,-16563995,16,-16563963,16,-16563931,16,16842819,1040,545,17,17039427,1041,
		33735267,17,545,18,-16776651,18,17039763,1042,33587827,18};

	/**
	 * Language file without its 2-byte size header: byte 0 selects the text encoding and a table
	 * of 16-bit little-endian offsets follows, read by getText.
	 */
	public static byte[]        langData;
	/**
	 * When set, the next state-1 tick shows the pause text and stops the canvas from updating.
	 */
	public boolean              pauseRequested;
	/**
	 * While true, handleInput ignores every key on screen 12; setState sets it around each state
	 * change and autoSave around the save.
	 */
	public boolean              suppressInput=false;
	/**
	 * Set when a level ends so that the next entry into screen 4 or 17 stops and drops the game
	 * canvas, making the next entry into screen 12 start a fresh level.
	 */
	private boolean             pendingClear=false;

	/**
	 * Game canvas kept across screen changes so screen 12 can resume; null means the next entry
	 * into screen 12 builds one and starts a level.
	 */
	private GameCanvas          gameCanvas;
	/**
	 * Offscreen buffer that render draws into and paintScreen copies to the canvas.
	 */
	private Image               offscreenImage;
	private Graphics            offscreenGraphics;
	/**
	 * Current in-game view on screen 12, -1 before a level sets one. Views used here: 1 town
	 * scene, 2 stock list, 3 trading one column, 4 game over, 5 unit grid for building, 6 cost of
	 * the next level, 7 worker grid, 8 worker editing, 9 unit detail, 10 scene during autosave, 11
	 * upkeep of one unit, 12 upkeep totals.
	 */
	public int                  state;
	/**
	 * Option flags read from boolean store 1, all true when nothing is stored; options[0] is
	 * flipped by action 17 and options[1] by action 20, and options[1] enables autoSave.
	 */
	public static boolean[]     options;
	/**
	 * List index to reselect when screen 6 is rebuilt after a toggle.
	 */
	private int                 selectedOption=0;
	/**
	 * Draws each unit's number on the scene while the game is paused.
	 */
	private boolean             showNumbers=false;
	/**
	 * True when the saved-game store exists; screen 4 then offers an extra first list entry with
	 * action 5.
	 */
	private boolean             hasSave=false;
	/**
	 * Makes startLevel load save record 1 after resetting the town.
	 */
	private boolean             continueGame=false;

	/**
	 * When set as state 1 is applied, sound 1 is stopped and restarted; playSound clears it.
	 */
	public boolean              interrupted=false;
	SoundManager                soundManager;
	/**
	 * Level per unit 0 to 8: -1 unbuilt, 0 to 2 built. resetLevel starts units 4 and 6 at level 0.
	 */
	private int[] selectedLevels=new int[9];
	/**
	 * Levels the state 6 cost view draws; entering state 6 assigns the selectedLevels array
	 * itself, so from then on both names refer to one array and an upgrade shows at once.
	 */
	private int[] previewLevels=new int[9];
	private Random              random;
	/**
	 * Scene position as x,y pairs for each row unit*3+level, 27 pairs; unit sprites are placed,
	 * and their numbers and markers drawn, from these.
	 */
	private int[] slotCoords={0,64,0,58,0,61,20,56,24,47,24,48,45,43,46,38,48,38,18,82,8,73,7,75,59,72,57,64,46,67,74,49,75,44,68,48,46,89,44,86,45,87,68,75,68,69,64,72,101,77,98,72,95,72};
	/**
	 * Icon positions as x,y pairs for store columns 0 to 7 in states 2 and 12; pair 7 is the money
	 * icon.
	 */
	private int[] buttonCoords={6,6,6,32,6,58,6,84,71,6,71,32,71,58,71,84};
	/**
	 * Grid positions for the nine units in state 5.
	 */
	private int[] iconCoords={29,27,55,27,81,27,29,53,55,53,81,53,29,79,55,79,81,79};
	/**
	 * Seven x,y pairs: the first three place the level icons of state 6, the last four the cost
	 * rows of states 6 and 11.
	 */
	private int[] labelCoords={22,7,48,7,74,7,22,31,22,52,22,73,22,94};
	/**
	 * Grid positions for the nine units in states 7 and 8.
	 */
	private int[] listCoords={15,6,54,6,93,6,15,42,54,42,93,42,15,78,54,78,93,78};
	/**
	 * Store columns shown in the cost rows of states 6 and 11, filled while rendering; -1 ends the
	 * list, and applyState clears all four.
	 */
	private int[] optionIndexes=new int[4];
	/**
	 * While positive, update skips production, walkers and animations and counts down instead;
	 * event 2 sets it to 300.
	 */
	private int screenTimer=0;
	/**
	 * Cost of reaching each level, row unit*3+level, columns store 0-6 then money. Example: row 1,
	 * unit 0 going to level 1, asks 50 of column 0, 50 of column 2, 35 of column 6 and 450 money.
	 */
	int[][] unitCosts={{2,10,0,0,0,0,0,150},{50,0,50,0,0,0,35,450},{120,0,120,0,0,0,75,1800},
{0,0,0,0,0,0,0,100},{35,0,40,0,0,0,20,400},{70,0,80,0,0,0,50,1200},
{10,0,10,0,0,0,0,200},{75,0,75,0,0,0,55,850},{175,0,165,0,0,0,100,2500},
{0,5,0,0,0,0,0,50},{30,0,30,0,0,0,20,450},{80,0,60,0,0,0,40,1250},
{0,0,0,0,0,0,0,0},{15,0,25,0,0,0,5,300},{75,0,70,0,0,0,45,900},
{10,0,10,0,0,0,0,200},{70,0,80,0,0,0,45,850},{130,0,120,0,0,0,85,2250},
{0,0,0,0,0,0,0,0},{40,0,40,0,0,0,20,500},{85,0,85,0,0,0,50,1000},
{25,0,30,0,0,0,0,350},{75,0,85,0,0,0,45,1000},{140,0,150,0,0,0,120,2500},
{0,20,0,0,0,0,0,200},{60,0,60,0,0,0,30,550},{115,0,120,0,0,0,85,1800}};
	/**
	 * Per row unit*3+level: [0] worker cap, [1] buffer cap, [2] and [3] least and most yield per
	 * worker, [4] ticks per production cycle. Rows 12-14 also give the store capacity in [1] and
	 * rows 18-20 the housing cap in [0]. Example: row 0 allows 3 workers, buffers 60 and yields 1
	 * to 3 per worker.
	 */
	int[][] unitLimits={{3,60,1,3,300},{6,120,1,5,250},{9,240,1,7,250},{4,40,2,4,300},{7,100,1,7,250},
{10,160,2,9,200},{4,80,1,4,300},{7,160,1,6,250},{12,240,1,8,250},{3,50,1,4,300},
{6,100,1,6,300},{10,200,1,10,300},{5,500,8,10,200},{10,1000,10,15,150},{18,2500,15,30,100},
{4,80,1,4,350},{8,160,1,6,300},{12,240,1,8,300},{30,250,0,0,600},{60,600,0,0,600},
{99,1500,0,0,600},{6,100,1,8,600},{10,200,1,12,600},{15,250,1,14,600},{4,80,1,3,300},
{8,160,1,4,250},{12,240,1,6,250}};
	/**
	 * Stock each unit uses per item it produces, by store column; unit 0 needs one of column 1,
	 * unit 2 one each of columns 1 and 5, unit 5 one each of columns 1 and 4.
	 */
	int[][] productionInputs={{0,1,0,0,0,0,0},{0,0,0,0,0,0,0},{0,1,0,0,0,1,0},{0,0,0,0,0,0,0},{0,0,0,0,0,0,0},{0,1,0,0,1,0,0},{0,0,0,0,0,0,0},{0,0,0,0,0,0,0},{0,0,0,0,0,0,0}};
	/**
	 * Running cost per row unit*3+level: columns 0-6 are taken from the store, column 7 is money
	 * and column 8 is the period in ticks between payments.
	 */
	int[][] upkeepCosts={{0,1,0,0,0,0,0,5,1000},{5,0,5,0,0,0,1,50,1000},{12,0,12,0,0,0,5,130,1000},{0,0,0,0,0,0,0,5,1000},{0,0,3,0,0,0,1,30,1000},{5,0,9,0,0,0,6,130,1000},{1,0,0,0,0,0,0,10,1000},{5,0,0,0,0,0,2,75,1000},{15,0,13,0,0,0,8,220,1000},{0,1,0,0,0,0,0,5,1000},{0,0,2,0,0,0,1,30,1000},{4,0,4,0,0,0,4,100,1000},{0,0,0,0,0,0,0,0,1000},{0,0,1,0,0,0,1,15,1000},{0,0,2,0,0,0,2,40,1000},{1,0,0,0,0,0,0,10,1000},{5,0,4,0,0,0,2,55,1000},{14,0,12,0,0,0,8,200,1000},{0,0,0,0,0,0,0,0,1000},{0,0,1,0,0,0,1,25,1000},{0,0,2,0,0,0,2,50,1000},{1,0,1,0,0,0,0,10,1000},{6,0,6,0,0,0,2,60,1000},{15,0,10,0,0,0,15,200,1000},{0,1,0,0,0,0,0,10,1000},{0,0,3,0,0,0,2,50,1000},{0,0,8,0,0,0,8,130,1000}};
	/**
	 * Prices per store column 0-6, two per store level: [level*2] is what buying one costs and
	 * [level*2+1] what selling one pays. Example: at store level 0, column 0 buys for 7 and sells
	 * for 3.
	 */
	int[][] tradePrices={{7,3,8,4,9,5},{5,2,6,3,7,4},{8,4,9,5,10,6},{3,1,5,2,6,3},{4,2,6,3,7,4},{7,3,8,4,9,5},{15,9,17,11,20,14}};
	/**
	 * Paid from the state 8 snapshot for each person added to housing: one of column 3 and 10
	 * money.
	 */
	int[] recruitCost={0,0,0,1,0,0,0,10};
	/**
	 * Advanced through incrementYear and set by the tutorial; events grow harder past 500 and
	 * 1000, and the score counts it up to 500.
	 */
	private int year;
	/**
	 * Tick counter advanced through incrementTurns; autoSave acts on its multiples of 1500.
	 */
	private int turns;
	/**
	 * Text in the scene's top line, followed by year+1 while the game runs.
	 */
	public String message;
	private Font font=Font.getFont(0,0,8);
	/**
	 * Selection in the current view: a unit 0-8 in the grid and unit views, a store column in
	 * states 2 and 3.
	 */
	private int cursor;
	/**
	 * Ticks spent in state 4; keys are ignored until it passes 50.
	 */
	private int gameOverTicks;
	/**
	 * Row 4 is the shared store, columns 0-6 goods and column 7 a scratch slot for money; each
	 * other row is that unit's output buffer, and unit 5 also uses [5][1].
	 */
	private int[][] resources={{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0}};
	private int money;
	/**
	 * Gold and amount as they would be after the trade in progress; state 3 commits them only on
	 * confirm.
	 */
	private int tradeGold;
	private int tradeAmount;
	/**
	 * Net change of the traded amount against the store, used to check capacity before buying.
	 */
	private int tradeDelta;
	/**
	 * People housed but not assigned to a unit.
	 */
	private int idleWorkers;
	/**
	 * Ticks since the last event; the scheduled event fires once it exceeds eventInterval.
	 */
	private int eventTimer=0;
	private int eventInterval=0;
	/**
	 * Frames left to show the event icon; reaching 0 releases the icons and then parks it at -1.
	 */
	private int eventTicks=0;
	/**
	 * Pending or last event 0-4, or -1 for none.
	 */
	private int eventType=-1;
	/**
	 * 0 to 2; higher values roll events more often and at shorter intervals.
	 */
	private int difficulty=0;
	/**
	 * Unit that the tutorial's events act on.
	 */
	private int eventTarget=0;
	/**
	 * Upkeep per column summed over built units, shown in state 12.
	 */
	private int[] resourceTotals={0,0,0,0,0,0,0,0};
	/**
	 * Ticks since each unit last paid upkeep.
	 */
	private int[] unitTimers={0,0,0,0,0,0,0,0,0};
	/**
	 * Ticks into each unit's production cycle.
	 */
	private int[] unitProgress={0,0,0,0,0,0,0,0,0};
	/**
	 * Workers per unit; housing's people are counted in idleWorkers, and render puts the idle
	 * count in index 6 only while drawing the worker grid.
	 */
	private int[] unitWorkers={0,0,0,0,0,0,0,0,0};
	/**
	 * Copy edited in state 8 and written back on confirm.
	 */
	private int[] editWorkers={0,0,0,0,0,0,0,0,0};
	private int editIdle;
	/**
	 * Copy of the store edited in state 8, with money in [7].
	 */
	private int[] editStock;
	/**
	 * Frames left to draw a unit's "!" marker.
	 */
	private int[] unitFlashTimer={0,0,0,0,0,0,0,0,0};
	/**
	 * Draw-order entries: 0-8 are units, from 9 on the walker at index minus 9; [0] is the y used
	 * for sorting and [1] marks the entry drawn in the current pass.
	 */
	private int[][] mapMarkers={{84,0},{76,0},{53,0},{102,0},{92,0},{69,0},{109,0},{85,0},{82,0},{0,0},{0,0},{0,0},{0,0}};
	/**
	 * Waypoints per walker as x,y pairs; walker 0 has three, walker 1 four and walker 2 three.
	 */
	private int[][] walkPaths={{36,57,42,54,12,33},{95,62,101,59,89,53,101,47},{99,88,81,97,129,127},{0,0}};
	/**
	 * Per walker: [0] phase (0 idle, 1 outbound, 2 waiting at the far end, 3 returning, 4 waiting
	 * at the start), [1],[2] position, [3] waypoint index, [5] direction row, [6] wait ticks, [7]
	 * step within a 4-step cycle, [8] frame of the carried item.
	 */
	private int[][] walkers={{0,0,0,0,0,0,0,0,0},{0,0,0,0,0,0,0,0,4},{0,0,0,0,0,0,0,0,2},{0,0,0,0,0,0,0,0,0}};
	/**
	 * Four directions, each four x,y steps: row 0 goes +x +y, row 1 -x +y, row 2 +x -y, row 3 -x
	 * -y, each full cycle moving 6 across and 3 up or down.
	 */
	private byte[][] walkDeltas={{2,0,-1,2,4,0,1,1},{-2,0,1,2,-4,0,-1,1},{1,-1,1,-1,2,-1,2,0},{-1,-1,-1,-1,-2,-1,-2,0}};
	/**
	 * Per effect: [0] phase (0 off, 1 running, 2 running with overlay), [1] phase ticks, [2]
	 * frame, [3] frame ticks, [4] frame count, [5] overlay frame, [6],[7] position, [8],[9] a
	 * second position or a toggle.
	 */
	private int[][] animations={{1,0,0,0,3,-1,85,20},{0,0,0,0,2,3,18,98},{0,0,0,0,1,3,18,110,0},{0,0,0,0,2,1,109,80,113,80},{0,0,0,0,3,-1,50,37},{0,0,0,0,3,-1,0,0}};
	/**
	 * Index of the next tutorial opcode in script.
	 */
	private int scriptPos=0;
	/**
	 * Advanced through incrementScriptCounter; the wait opcode compares against it.
	 */
	private int scriptCounter=0;
	/**
	 * Blink state per tutorial highlight: [0] tick, [1] phase, [2] 1 while blinking. Entries 0-8
	 * are unit numbers, 9 the scene button, 10 and 11 the bottom buttons.
	 */
	private int[][] buttonStates=new int[12][3];
	/**
	 * Index chosen on the help list; picks the help text and the tutorial file.
	 */
	private int helpTopic=0;
	public boolean inTutorial=false;
	public boolean tutorialPaused=false;
	/**
	 * Ticks before the tutorial's cancel key acts again.
	 */
	private int cooldown=0;
	/**
	 * Script counter value that an armed wait runs until; waiting marks the wait as armed.
	 */
	private int waitUntil=0;
	private boolean waiting=false;
	private byte[] script;
	/**
	 * Colour of "!" markers: green after production, red for a shortage, yellow for a coming
	 * payment.
	 */
	private int flashColor=0;
	/**
	 * Ticks until sound 1 restarts after an alert sound; -1 when idle.
	 */
	private int messageTimer=-1;
	/**
	 * Frames sprite 31 stays on screen; -1 when idle.
	 */
	private int popupTimer=-1;
	/**
	 * Best score, kept in record 2 as four little-endian bytes.
	 */
	private int highScore=0;
	/**
	 * Seven keys that, typed in order in state 5, add 500 money.
	 */
	private int[] keySequence={'6','2','9','7','4','6','2'};
	private int keyIndex=0;
	/**
	 * Both commands have empty labels; commandAction turns them into the pseudo keys 120 and 125
	 * that handleInput reads.
	 */
	private Command okCommand=new Command("",Command.SCREEN,0);
	private Command cancelCommand=new Command("",Command.SCREEN,1);
	/**
	 * The displayable last shown by enterScreen; commands from any other displayable are ignored.
	 */
	private Displayable lastDisplayable;

	/**
	 * Loads text, images, options and the stored high score; the language must come first because
	 * getText is called before the constructor ends.
	 */
	public Townsmen() {
		System.out.println("Compiled on 11/08/03 11:38:45");
		loadLanguage("en");
		screen=-1;
		state=-1;
		screenStack=new Vector();
		listSelections=new Vector();
		sprites=new AnimatedImage[51];
		for(int i=0;i<51;++i) {
			try {
				images[i]=Image.createImage("/images/"+i+".png");
			} catch(Exception e) {
			}
		}
		soundManager=new SoundManager();
		// readFlags gives all true when the record is missing.
		options=readFlags(1,4);
		soundManager.play(6);
		try {
			offscreenImage=Image.createImage(128,128);
		} catch(Exception e) {
		}
		offscreenGraphics=offscreenImage.getGraphics();
		random=new Random(System.currentTimeMillis());
		message=getText(7);
		try {
			// Opened without create, so it throws when no save exists and hasSave stays false.
			RecordStore rs=RecordStore.openRecordStore("ByteStorage1",false);
			if(rs!=null) {
				rs.closeRecordStore();
				hasSave=true;
			}
		} catch(Exception e) {
			hasSave=false;
		}
		// readRecord returns one zero byte when record 2 can't be read.
		byte[] rec=readRecord(2);
		// Rebuilds the int from four little-endian bytes as screen 13 and action 8 write them;
		// adding 256 and taking modulo 256 turns each signed byte into 0-255.
		if(rec.length>=3) highScore=((rec[3]+256)%256)<<24|((rec[2]+256)%256)<<16|((rec[1]+256)%256)<<8|((rec[0]+256)%256);
		else highScore=0;
	}

	protected void startApp() {
		// Only the first start shows screen 1; a later resume keeps the screen that was current.
		if(screen==-1)changeScreen(1);
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command command,Displayable displayable) {
		if(displayable!=lastDisplayable)return;
		// OK and cancel become keys 120 and 125; a list select runs the action stored for the
		// selected entry; any other command carries its action in its priority, packed by
		// buildDisplayable, and counts as back when its type is BACK. The mask 0x3FFF keeps the
		// target plus the flag bits 0x400 and 0x800.
		if(command==okCommand)handleInput(120);
		else if(command==cancelCommand)handleInput(125);
		else if(command==List.SELECT_COMMAND)handleCommand(((Integer)listActions.elementAt(menuList.getSelectedIndex())).intValue()&0x3FFF,false);
		else handleCommand(command.getPriority()&0x3FFF,command.getCommandType()==Command.BACK);
	}

	/**
	 * Linear search by the screen id held from bit 8 up; -1 when that screen has no entry.
	 */
	private int findSelection(int screenId) {
		for(int i=0;i<listSelections.size();++i)if((((Integer)listSelections.elementAt(i)).intValue())>>>8==screenId)return i;
		return -1;
	}

	/**
	 * Replaces the entry of that screen or adds one; the index must be below 256 to stay out of
	 * the screen-id bits.
	 */
	private void storeSelection(int screenId,int value) {
		value|=screenId<<8;
		int slot=findSelection(screenId);
		if(slot==-1)listSelections.addElement(new Integer(value));
		else listSelections.setElementAt(new Integer(value),slot);
	}

	/**
	 * Returns 0 when nothing is stored for the screen.
	 */
	private int loadSelection(int screenId) {
		int slot=findSelection(screenId);
		if(slot==-1)return 0;
		return (((Integer)listSelections.elementAt(slot)).intValue())&0xFF;
	}

	public void pushScreen(int screenId) {
		screenStack.addElement(new Integer(screenId));
	}

	/**
	 * Assumes the stack is not empty; lastElement throws otherwise.
	 */
	private int popScreen() {
		int ret=((Integer)screenStack.lastElement()).intValue();
		screenStack.removeElementAt(screenStack.size()-1);
		return ret;
	}

	/**
	 * Leaves the old view before entering the new one with input blocked throughout; suppressInput
	 * is false afterwards even if a caller had set it.
	 */
	public void setState(int newState) {
		suppressInput=true;
		leaveState();
		state=newState;
		applyState();
		suppressInput=false;
	}

	/**
	 * leaveScreen runs while `screen` and screenFlags still describe the old screen, so it frees
	 * the right list or form before enterScreen builds the new one.
	 */
	public void changeScreen(int newScreen) {
		leaveScreen();
		screen=newScreen;
		enterScreen();
	}

	/**
	 * Builds a screen by scanning every definition pair whose second word has the screen id in its
	 * low 10 bits. The low nibble of the first word picks the kind: 0 canvas, 1 form, 2 list, 3
	 * command, 5 item, 6 alert. Commands and items act on the displayable, form or list made by an
	 * earlier entry of the same screen, so entries must come in that order. Returns null when no
	 * entry matches.
	 */
	private Displayable buildDisplayable(int screenId) {
		Displayable displayable=null;
		for(int i=0;i<screenDefs.length;i+=2) {
			int def0=screenDefs[i], def1=screenDefs[i+1];

			if(screenId!=(def1&0x3FF)) continue;
			switch(def0&0xF) {
				case 0: {
					// The canvas gets the bits from 14 up and a value combining the second word's
					// flag bits 10-13 with bits 4-13.
					displayable=new GameCanvas(this,(def0)>>>14,def1&0x3C00|def0>>4&0x3FF);
					displayable.setCommandListener(this);
					screenFlags=def0;
				} break;

				case 1: {
					form=new Form(getText((def0)>>4&0x3FF));
					displayable=form;
					displayable.setCommandListener(this);
					new Vector();
					screenFlags=def0;
				} break;

				case 2: {
					int type;
					// Bits 4-7 give the list type: 1 becomes IMPLICIT, 3 MULTIPLE and anything
					// else 0. The title text id is in bits 8-17.
					switch((def0)>>4&0xF) {
						case 1:
							type=List.IMPLICIT;
							break;

						case 3:
							type=List.MULTIPLE;
							break;

						default:
							type=0;
							break;
					}
					menuList=new List(getText((def0)>>8&0x3FF),type);
					listActions=new Vector();
					displayable=menuList;
					displayable.setCommandListener(this);
					screenFlags=def0;
				} break;

				case 3: {
					// Label from bits 4-13, type BACK when bit 24 is set. The priority packs bits
					// 25 up shifted to bit 13, the flag bits 10-13 of the second word and the
					// target from bits 14-23, which commandAction unpacks with the mask 0x3FFF.
					displayable.addCommand(new Command(getText((def0)>>4&0x3FF),((def0)>>24&1)==1?Command.BACK:Command.SCREEN,(def0>>>25)<<13|def1&0x3C00|def0>>14&0x3FF));
				} break;

				// An item becomes a line of the form or an entry of the list; a list entry also
				// stores its action, the target from bits 14-23 plus the flag bits, in
				// listActions.
				case 5: {
					if(form!=null) {
						form.append(getText(((def0)>>4&0x3FF)));
					} else if(menuList!=null) {
						menuList.append(getText(((def0)>>4&0x3FF)),null);
						listActions.addElement(new Integer(def0>>14&0x3FF|def1&0x3C00));
					}
				} break;

				case 6: {
					Alert alert=new Alert(getText((def0)>>4&0x3FF));
					// Screen 8 adds the version from the MIDlet-Version property below its text.
					if(screenId==8) {
						alert.setString(getText((def0)>>14&0x3FF)+"\n"+getAppProperty("MIDlet-Version"));
					} else alert.setString(getText((def0)>>14&0x3FF));
					// The top byte counts 50 ms steps and 0 means no timeout: a top byte of 40
					// gives 2000 ms.
					int timeout=((def0)>>>24)*50;
					alert.setTimeout(timeout==0?Alert.FOREVER:timeout);
					displayable=alert;
				} break;

			}
		}
		return displayable;
	}

	/**
	 * Shows an alert or other screen over the current one without changing `screen` or
	 * lastDisplayable; a shown Alert returns the display to the screen under it when dismissed.
	 */
	private void showDisplayable(int screenId) {
		Display.getDisplay(this).setCurrent(buildDisplayable(screenId));
	}

	private void enterScreen() {
		// Screen 12 is not built here, since its canvas is reused while it exists.
		Displayable displayable=screen!=12?buildDisplayable(screen):null;

		switch(screen) {
			// Loads the logo that paintScreen centres and starts sound 0.
			case 1: {
				try {
					background=Image.createImage("/images/hg_logo.png");
				} catch(Exception e) {
				}
				playSound(0);
				((GameCanvas)displayable).setup(true,true);
			} break;

			case 2: {
				try {
					background=Image.createImage("/images/43.png");
				} catch(Exception e) {
				}
				((GameCanvas)displayable).setup(true,true);
			} break;

			case 4: {
				// A level that ended leaves pendingClear set; its canvas is stopped and dropped
				// here so the next game starts afresh.
				if(pendingClear) {
					pendingClear=false;
					gameCanvas.running=false;
					gameCanvas.updating=false;
					gameCanvas=null;
				}
				// The extra entry goes first in both the list and listActions to keep the two
				// aligned.
				if(hasSave) {
					menuList.insert(0,getText(6),null);
					listActions.insertElementAt(new Integer(5),0);
				}
			} break;

			case 5: {
				form.append(getText(29)+" "+highScore);
			} break;

			case 6: {
				// Each option shows image 32 when true and image 33 when false.
				for(int i=0;i<menuList.size();++i) {
					if(options[i])menuList.set(i,menuList.getString(i),images[32]);
					else menuList.set(i,menuList.getString(i),images[33]);
				}
				menuList.setSelectedIndex(selectedOption,true);
			} break;

			case 12: {
				// The first entry builds the canvas, adds the two pseudo-key commands, resets or
				// loads the level, loads the script or the unit sprites and starts the game
				// thread; a later entry only resumes updating.
				if(gameCanvas==null) {
					gameCanvas=(GameCanvas)buildDisplayable(screen);
					gameCanvas.addCommand(okCommand);
					gameCanvas.addCommand(cancelCommand);
					startLevel();
					if(inTutorial)script=readTutorial(helpTopic);
					else loadUnitSprites(selectedLevels);
					startGameThread();
					gameCanvas.setup(true,true);
				} else {
					pauseRequested=false;
					gameCanvas.updating=true;
				}
				playSound(1);
				pauseRequested=false;
				message=getText(7);
				showNumbers=false;
				// Outside the tutorial the scene view is entered here; in the tutorial the
				// script's state opcode chooses the view.
				if(!inTutorial) setState(1);
				displayable=gameCanvas;
			} break;

			// Shows the score; a new best is written as four little-endian bytes to record 2. Then
			// falls through to case 15 to stop sound 1.
			case 13: {
				int score=computeScore();
				StringItem item;
				if(score>highScore) {
					highScore=score;
					item=new StringItem(null,getText(29)+" "+highScore+"\n");
					byte[] scoreBytes=new byte[4];
					scoreBytes[0]=((byte)(highScore&0xFF));
					scoreBytes[1]=((byte)((highScore>>>8)&0xFF));
					scoreBytes[2]=((byte)((highScore>>>16)&0xFF));
					scoreBytes[3]=((byte)((highScore>>>24)&0xFF));
					writeRecord(scoreBytes,2);
				} else {
					item=new StringItem(null,getText(29)+" "+score+"\n");
				}
				form.insert(0,item);
			}
			//no break;

			case 15: {
				stopSound(1);
			} break;

			case 17: {
				// Help texts are every second id from 9: topic t shows text 2t+9, so topic 3 shows
				// text 15.
				switch(helpTopic) {
					case 0: {
						form.append(getText(9));
					} break;

					case 1: {
						form.append(getText(11));
					} break;

					case 2: {
						form.append(getText(13));
					} break;

					case 3: {
						form.append(getText(15));
					} break;

					case 4: {
						form.append(getText(17));
					} break;

					case 5: {
						form.append(getText(19));
					} break;

				}
				// Leaving a level for help drops its canvas the same way as case 4.
				if(pendingClear) {
					pauseRequested=false;
					message=getText(7);
					pendingClear=false;
					gameCanvas.running=false;
					gameCanvas.updating=false;
					gameCanvas=null;
				}
			} break;

		}
		if(displayable!=null) {
			// Restores the saved position only for lists whose type nibble is 1, clamped to the
			// last entry: a saved 5 on a 3-entry list selects 2. Screen 6 keeps the selection set
			// in its case above.
			if(displayable instanceof List&&(screenFlags>>4&0xF)==1&&((List)displayable).size()>0) {
				int selected=loadSelection(screen);
				if(selected>=((List)displayable).size()) {
					selected=((List)displayable).size()-1;
				}
				try {if(screen!=6)((List)displayable).setSelectedIndex(selected,true);} catch(Exception e) {}
			}
			Display.getDisplay(this).setCurrent(displayable);
			// Recording it here makes commandAction accept commands from the new screen only.
			lastDisplayable=displayable;
		}
	}

	private void leaveScreen() {
		// Screen-specific cleanup first: screen 6 saves the options as it is left.
		switch(screen) {
			case 1: {
				background=null;
			} break;

			case 2: {
				releaseAllSprites();
			} break;

			case 6: {
				soundManager.play(6);
				writeFlags(options,1);
			} break;

		}
		// Then by kind of the leaving screen: forms and lists are dropped, and implicit lists
		// first store their position for enterScreen.
		switch(screenFlags&0xF) {
			case 1: {
				form=null;
			} break;

			case 2: {
				if((screenFlags>>4&0xF)==1)storeSelection(screen,menuList.getSelectedIndex());
				menuList=null;
				listActions=null;
			} break;

		}
	}

	public void handleCommand(int action,boolean back) {
		// Bit 0x400 pushes the current screen and goes to the target, bit 0x800 shows the target
		// over the current screen, and without either the low 10 bits are an action code.
		if((action&0x400)!=0)pushScreen(screen);
		if((action&0x400)!=0)changeScreen(action&0x3FF);
		else if((action&0x800)!=0)showDisplayable(action&0x3FF);
		else {
			// A back with action 6 forgets the position on this screen and clears the list-type
			// bits so leaveScreen doesn't store it again, then returns to the pushed screen.
			if(back&&action==6) {
				storeSelection(screen,0);
				screenFlags&=~0xF0;
				changeScreen(popScreen());
			} else switch(action&0x3FF) {
				case 1: {
					destroyApp(true);
				} break;

				case 2: {
					continueGame=false;
					changeScreen(12);
				} break;

				case 5: {
					continueGame=true;
					changeScreen(12);
				} break;

				// Writes a zero high score to record 2 and shows screen 5 again so the new value
				// appears.
				case 8: {
					highScore=0;
					byte[] scoreBytes=new byte[4];
					scoreBytes[0]=((byte)(highScore&0xFF));
					scoreBytes[1]=((byte)((highScore>>>8)&0xFF));
					scoreBytes[2]=((byte)((highScore>>>16)&0xFF));
					scoreBytes[3]=((byte)((highScore>>>24)&0xFF));
					writeRecord(scoreBytes,2);
					changeScreen(5);
				} break;

				// Saves the game and marks the save as present, then falls through to end the
				// level like action 9.
				case 10: {
					writeRecord(packSave(),1);
					hasSave=true;
				}
				//no break;

				case 12:
					// Actions 10 and 12 leave the tutorial; action 12 ends on screen 16, actions 9
					// and 10 on screen 4.
					inTutorial=false;
				case 9: {
					endLevel();
					pendingClear=true;
					if((action&0x3FF)==12)changeScreen(16);
					else changeScreen(4);
				} break;

				// Starts the tutorial from its first opcode with no wait armed.
				case 11: {
					continueGame=false;
					inTutorial=true;
					tutorialPaused=false;
					scriptPos=0;
					waitUntil=0;
					waiting=false;
					scriptCounter=0;
					changeScreen(12);
				} break;

				// The selected index of the help list becomes the topic for screen 17 and later
				// for the tutorial file.
				case 13: {
					helpTopic=menuList.getSelectedIndex();
					changeScreen(17);
				} break;

				// Resumes the tutorial after its pause screen.
				case 14: {
					inTutorial=true;
					tutorialPaused=false;
					gameCanvas.updating=true;
					changeScreen(12);
				} break;

				// Flips the option and rebuilds screen 6 in place without leaveScreen, so the
				// options are written only when the screen is left.
				case 17: {
					options[0]=!options[0];
					selectedOption=menuList.getSelectedIndex();
					menuList=null;
					enterScreen();
				} break;

				case 20: {
					options[1]=!options[1];
					selectedOption=menuList.getSelectedIndex();
					menuList=null;
					enterScreen();
				} break;

			}
		}
	}

	/**
	 * Enters the view in `state`: creates the sprites it draws and sets up its working values.
	 * createSprite keeps sprites that are already loaded. Cases 6 and 12 fall through into the
	 * case below them.
	 */
	private void applyState() {
		switch(state) {
			case 1: {
				// Releases the overlay sprites of the other views before loading the scene.
				releaseSprite(32);
				releaseSprite(33);
				releaseSprite(34);
				releaseSprite(35);
				releaseSprite(29);
				releaseSprite(28);
				sprites[27]=createSprite(27,1);
				loadUnitSprites(selectedLevels);
				sprites[31]=createSprite(31,1);
				sprites[42]=createSprite(42,16);
				sprites[41]=createSprite(41,5);
				sprites[45]=createSprite(45,1);
				sprites[46]=createSprite(46,2);

				cursor=0;
				if(inTutorial)suppressInput=false;
				if(interrupted) {
					stopSound(1);
					playSound(1);
				}
			} break;

			case 3: {
				// Trading works on copies of the money and of the chosen column's stock until
				// confirmed.
				tradeGold=money;
				tradeAmount=resources[4][cursor];

				sprites[34]=createSprite(34,1);
				sprites[35]=createSprite(35,1);
				sprites[32]=createSprite(32,1);
				sprites[33]=createSprite(33,1);
			} break;

			case 4: {
				// Game over removes the saved game and flags the canvas for dropping.
				hasSave=false;
				deleteSaveStore();
				pendingClear=true;
				gameOverTicks=0;
			} break;

			case 5: {
				keyIndex=0;
				sprites[29]=createSprite(29,9);
				sprites[32]=createSprite(32,1);
				sprites[33]=createSprite(33,1);
			} break;

			case 6: {
				previewLevels=selectedLevels;
				sprites[32]=createSprite(32,1);
			}
			//no break;

			case 11: {
				sprites[29]=createSprite(29,9);
				sprites[30]=createSprite(30,9);
				sprites[28]=createSprite(28,8);
				sprites[33]=createSprite(33,1);

				// Clears the cost rows; render fills them again.
				for(int i=0;i<optionIndexes.length;++i)optionIndexes[i]=-1;
			} break;

			case 7: {
				sprites[29]=createSprite(29,9);
				sprites[32]=createSprite(32,1);
				sprites[33]=createSprite(33,1);
			} break;

			case 8: {
				sprites[34]=createSprite(34,1);
				sprites[35]=createSprite(35,1);
				sprites[32]=createSprite(32,1);
				sprites[33]=createSprite(33,1);

				// Edits go into copies so cancel can discard them; money rides in editStock[7].
				editWorkers=new int[unitWorkers.length];
				System.arraycopy(unitWorkers,0,editWorkers,0,editWorkers.length);
				editIdle=idleWorkers;
				editStock=new int[resources[4].length];
				for(int i=0;i<editStock.length;++i)editStock[i]=resources[4][i];
				editStock[7]=money;
			} break;

			case 9:
				sprites[28]=createSprite(28,8);
				sprites[29]=createSprite(29,9);
				sprites[33]=createSprite(33,1);
				sprites[45]=createSprite(45,1);
				break;

			case 12: {
				// Sums each upkeep column over all built units. Example: after resetLevel only
				// units 4 and 6 are built, rows 12 and 18 charge nothing, and the two people make
				// column 3 read 2.
				for(int i=0;i<resourceTotals.length;++i)resourceTotals[i]=0;
				int absolutePos;
				for(int i=0;i<resourceTotals.length;++i)
					for(int j=0;j<selectedLevels.length;++j) {
						if(selectedLevels[j]>-1) {
							absolutePos=(j*3)+(selectedLevels[j]);
							resourceTotals[i]+=upkeepCosts[absolutePos][i];
						}
					}
				// Column 3 also counts one per person, matching what payUpkeep takes for housing.
				resourceTotals[3]+=countPopulation();
			}
			//no break;

			case 2: {
				sprites[28]=createSprite(28,8);
				sprites[32]=createSprite(32,1);
				sprites[33]=createSprite(33,1);

				tradeDelta=0;
			} break;

			default:
				break;

		}
		// Any view change in the tutorial ends its pause.
		if(inTutorial)tutorialPaused=false;
	}

	private void leaveState() {
		switch(state) {
			case 1: {
				// Leaving the scene frees unit sprites 0-25 and scene sprites 44 and 46-50.
				releaseSceneSprites();
			} break;

			case 6: {
				releaseSprite(28);
			} break;

		}
	}

	/**
	 * One game tick. Nothing advances while a pause is requested, and units, walkers and animations
	 * stop while screenTimer runs.
	 */
	public void update() {
		// Advances one game tick on screen 12: runs the tutorial script, and in the scene view
		// handles a pause request, production, upkeep, events and autosave; in state 4 it counts
		// ticks toward accepting input. A collection is requested every tick.
		System.gc();
		switch(screen) {
			case 12: {
				updateTutorial();
				switch(state) {
					case 1: {
						// The pause is painted at once, since the canvas stops updating after
						// this.
						if(pauseRequested) {
							message=getText(27);
							showNumbers=true;
							gameCanvas.updating=false;
							gameCanvas.repaint();
							gameCanvas.serviceRepaints();
							return;
						}
						// Sound 1 comes back about 20 ticks after an alert, counted here.
						if(messageTimer>0) --messageTimer;
						else if(messageTimer==0) {
							messageTimer=-1;
							playSound(1);
						}
						if(screenTimer<=0) {
							updateUnits();
							updateWalkers();
							updateAnimations();
						} else --screenTimer;
						// Upkeep and events keep running while screenTimer holds production.
						updateUnitTimers();
						updateEvents();
						if(!inTutorial)autoSave();
					} break;
					case 4: {
						++gameOverTicks;
					} break;
				}
			} break;
		}
	}

	// held-key trading in steps of ten
	public void handleKey(int key) {
		// In the trade view, moves ten at a time while possible and otherwise passes the key to
		// handleInput for a single step; in state 8 it repeats the edit key.
		if(screen==12&&state==3) {
			switch(key) {
				case -2:
				case '8': {
					// Sell price times ten. Example: at store level 0, column 0 sells ten for 30.
					// Selling ten needs more than ten on hand, so at exactly 10 it steps one by
					// one.
					int coinCost=tradePrices[cursor][(selectedLevels[4]*2)+1]*10;
					tradeDelta=tradeAmount-resources[4][cursor];
					tradeDelta+=10;
					if(tradeAmount>10&&tradeGold+coinCost<10000) {
						tradeGold+=coinCost;
						tradeAmount-=10;
					} else handleInput(key);
				} break;
				case -1:
				case '2': {
					// Buy price times ten; at store level 0, ten of column 0 cost 70, and the
					// store must have room for ten more.
					int coinCost=tradePrices[cursor][(selectedLevels[4]*2)]*10;
					tradeDelta=tradeAmount-resources[4][cursor];
					tradeDelta+=10;
					if(tradeGold>=coinCost&&!exceedsCapacity(tradeDelta)) {
						tradeGold-=coinCost;
						tradeAmount+=10;
					} else handleInput(key);
				} break;
			}
		} else if(state==8) handleInput(key);
	}

	/**
	 * Handles keys on screen 12; 120 and 125 come from the OK and cancel commands and share cases
	 * with device key codes.
	 */
	public void handleInput(int key) {
		switch(screen) {
			case 12: {
				if(suppressInput)
					return;
				else if(inTutorial&&key==125) {
					if(cooldown>0)return;
					cooldown=5;
					tutorialPaused=true;
					gameCanvas.updating=false;
					changeScreen(15);
					return;
				} else if(!gameCanvas.updating&&!inTutorial) {
					message=getText(7);
					showNumbers=false;
					gameCanvas.updating=true;
					pauseRequested=false;
					stopSound(1);
					playSound(1);
					return;
				}
				switch(state) {
					case 1: {
						switch(key) {
							// Scene keys: OK opens the build grid, '#' pauses, '0' the upkeep
							// totals, '5' the store, '7' the worker grid, cancel the score screen,
							// and each other digit n opens unit n-1 when it is built.
							case -5:
							case 120: {
								setState(5);
							} break;

							case '#': {
								message=getText(27);
								showNumbers=true;
								gameCanvas.updating=false;
								pauseRequested=false;
								gameCanvas.repaint();
								stopSound(1);
							} break;

							case '0': {
								setState(12);
							} break;

							case '1': {
								if(selectedLevels[0]>-1) {cursor=0; setState(9);}
							} break;

							case '2': {
								if(selectedLevels[1]>-1) {cursor=1; setState(9);}
							} break;

							case '3': {
								if(selectedLevels[2]>-1) {cursor=2; setState(9);}
							} break;

							case '4': {
								if(selectedLevels[3]>-1) {cursor=3; setState(9);}
							} break;

							case '5': {
								setState(2);
							} break;

							case '6': {
								if(selectedLevels[5]>-1) {cursor=5; setState(9);}
							} break;

							case '7': {
								setState(7);
							} break;

							case '8': {
								if(selectedLevels[7]>-1) {cursor=7; setState(9);}
							} break;

							case '9': {
								if(selectedLevels[8]>-1) {cursor=8; setState(9);}
							} break;

							case 125: {
								gameCanvas.updating=false;
								changeScreen(13);
							} break;

						}
					} return;

					// Store cursor: columns 0-3 form a left column and 4-6 a right one; left and
					// right swap 0-2 with 4-6, and cursor 3 has no partner.
					case 2: {
						switch(key) {
							case -5:
							case '5':
							case 120: {
								setState(3);
							} break;

							case -4:
							case '6': {
								if(cursor!=3) {
									if(cursor<3)cursor+=4;
									else cursor-=4;
								}
							} break;

							case -3:
							case '4': {
								if(cursor!=3) {
									if(cursor>3)cursor-=4;
									else cursor+=4;
								}
							} break;

							// Vertical moves wrap within each column: down from 3 goes to 0 and
							// from 6 to 4.
							case -2:
							case '8': {
								if(cursor==3)cursor=0;
								else if(cursor==6)cursor=4;
								else ++cursor;
							} break;

							case -1:
							case '2': {
								if(cursor==0)cursor=3;
								else if(cursor==4)cursor=6;
								else --cursor;
							} break;

							case 125: {
								setState(1);
							} break;

						}
					} return;

					case 3: {
						switch(key) {
							case -5:
							case 120: {
								// Confirm commits the copies; cancel just returns, dropping them.
								money=tradeGold;
								resources[4][cursor]=tradeAmount;
								setState(2);
							} break;

							case -2:
							case '8': {
								int coinCost=tradePrices[cursor][(selectedLevels[4]*2)+1];
								tradeDelta=tradeAmount-resources[4][cursor];
								// Sells one while something is left and the money stays under
								// 10000.
								if(tradeAmount>0&&tradeGold+coinCost<10000) {
									tradeGold+=coinCost;
									--tradeAmount;
								}
							} break;

							case -1:
							case '2': {
								int coinCost=tradePrices[cursor][(selectedLevels[4]*2)];
								tradeDelta=tradeAmount-resources[4][cursor];
								// Buys one while the money covers it and the store has room for
								// one more on top of the net change.
								if(tradeGold>=coinCost&&!exceedsCapacity(tradeDelta+1)) {
									tradeGold-=coinCost;
									++tradeAmount;
								}
							} break;

							case 125: {
								setState(2);
							} break;

						}
					} return;

					case 4: {
						// Ends the level once 50 ticks of game over have passed.
						if(gameOverTicks>50) {
							endLevel();
							changeScreen(4);
						}
					} return;

					case 5: {
						// Typing the full sequence adds 500 money, capped at 9999; any wrong key
						// restarts it. The key then also moves the grid cursor below.
						if(key==keySequence[keyIndex]) {
							++keyIndex;
							if(keyIndex>=keySequence.length) {
								keyIndex=0;
								money+=500;
								if(money>9999)money=9999;
							}
						} else keyIndex=0;
					} break;

					case 6: {
						switch(key) {
							case -5:
							case 120: {
								// A unit at level 2 has no next level to build.
								if(selectedLevels[cursor]>=2)break;
								int affordable=1;
								// Row of the next level. Example: unbuilt unit 0 gives row 0,
								// asking 2 of column 0, 10 of column 1 and 150 money.
								int costRow=((cursor)*3)+selectedLevels[cursor]+1;
								// Money is put in column 7 so one loop compares all eight costs,
								// and is removed before the result is used.
								resources[4][7]=money;
								for(int i=0;i<unitCosts[costRow].length;++i) {
									if(resources[4][i]<unitCosts[costRow][i])affordable=0;
								}
								resources[4][7]=0;

								if(affordable!=0) {
									resources[4][7]=money;
									for(int i=0;i<unitCosts[costRow].length;++i) {
										resources[4][i]-=unitCosts[costRow][i];
									}
									money=resources[4][7];
									resources[4][7]=0;
									// Deducts the cost, money included, raises the level and
									// re-enters state 6 so the view shows the new level.
									upgradeUnit(cursor);
									applyState();
								}
							} break;

							case 125: {
								setState(5);
							} break;

						}
					} return;

					case 7:
						break;

					case 8: {
						switch(key) {
							case -5:
							case 120: {
								// The snapshot becomes the live array; state 8 copies afresh on
								// its next entry, so the two don't stay tied.
								unitWorkers=editWorkers;
								idleWorkers=editIdle;
								for(int i=0;i<editStock.length;++i)resources[4][i]=editStock[i];
								resources[4][7]=0;
								money=editStock[7];
								setState(7);
							} break;

							case -2:
							case '8': {
								if(cursor==6) {
									// Only people added in this edit can be removed, each
									// refunding recruitCost.
									if(editIdle>idleWorkers) {
										// Releasing a housing slot refunds recruitCost into the
										// snapshot.
										for(int i=0;i<recruitCost.length;++i) editStock[i]+=recruitCost[i];
										--editIdle;
									}
								} else {
									// Unassigns one worker while the idle count stays below the
									// housing cap.
									if(editWorkers[cursor]>0&&editIdle<unitLimits[18+selectedLevels[6]][0]) {
										--editWorkers[cursor];
										++editIdle;
									}
								}
							} break;

							case -1:
							case '2': {
								if(cursor==6) {
									int others=0;
									for(int i=0;i<editWorkers.length;++i) {
										if(i!=6)others+=editWorkers[i];
									}
									// Adding to housing is bounded by the housing row, both on its
									// own and together with all workers, and costs recruitCost.
									if(editIdle<unitLimits[((cursor)*3)+selectedLevels[cursor]][0]&&others+editIdle<unitLimits[((cursor)*3)+selectedLevels[cursor]][0]) {
										int affordable=1;
										for(int i=0;i<recruitCost.length;++i) if(editStock[i]<recruitCost[i]) affordable=0;
										if(affordable!=0) {
											for(int i=0;i<recruitCost.length;++i) editStock[i]-=recruitCost[i];
											++editIdle;
										}
									}
								} else {
									// Starts at 1 to count the worker about to be added, so
									// assigned workers may reach the housing cap but not pass it.
									// Example: housing level 0 allows 30; with 29 assigned, one
									// more is allowed.
									int others=1;
									int limit=unitLimits[18+selectedLevels[6]][0];
									for(int i=0;i<editWorkers.length;++i) {
										if(i!=6)others+=editWorkers[i];
									}
									// Also needs an idle person and room under the unit's own
									// worker cap.
									if(editIdle>0&&editWorkers[cursor]<unitLimits[((cursor)*3)+selectedLevels[cursor]][0]&&others<=limit) {
										--editIdle;
										++editWorkers[cursor];
									}
									for(int i=0;i<unitWorkers.length;++i) {
									}
								}
							} break;

							case 125: {
								// Cancel points the snapshot back at the live values and discards
								// the edited store.
								editIdle=idleWorkers;
								editWorkers=unitWorkers;
								resources[4][7]=0;
								for(int i=0;i<unitWorkers.length;++i) {
								}
								setState(7);
							} break;

						}
					} return;

					// Unit detail: OK opens its upkeep view, cancel returns to the scene.
					case 9: {
						switch(key) {
							case -5:
							case 120: {
								setState(11);
							} break;

							case 125: {
								setState(1);
							} break;

						}
					} return;

					// Any key in the upkeep view returns to unit detail, and in the totals view to
					// the scene.
					case 11: {
						setState(9);
					} return;

					case 12: {
						setState(1);
					} return;

					default:
						return;
				}
				// building grid navigation shared by states 5 and 7
				switch(key) {
					// Shared by states 5 and 7, which reach it through their break: the cursor
					// walks a 3x3 grid of units.
					case -5:
					case '5':
					case 120: {
						// State 5 opens the cost of the next level; state 7 opens editing, for
						// built units only.
						if(state==5)setState(6);
						else if(selectedLevels[cursor]>-1)setState(8);
					} break;

					// Horizontal moves wrap within a row: right from 2 goes to 0, left from 3 goes
					// to 5.
					case -4:
					case '6': {
						if((cursor+1)%3==0)cursor-=2;
						else ++cursor;
					} break;

					case -3:
					case '4': {
						if(cursor%3==0)cursor+=2;
						else --cursor;
					} break;

					// Vertical moves wrap within a column: down from 7 goes to 1, up from 1 goes
					// to 7.
					case -2:
					case '8': {
						if(cursor>5)cursor-=6;
						else cursor+=3;
					} break;

					case -1:
					case '2': {
						if(cursor<3)cursor=6+cursor;
						else cursor-=3;
					} break;

					case 125: {
						setState(1);
					} break;

				}
			} break;

		}
	}

	public void keyReleased(int key) {}

	/**
	 * Draws sprite 32 for button 10 or sprite 33 otherwise, at the position the caller set. In the
	 * tutorial a blinking button toggles visibility on every third call from the fourth on, and is
	 * drawn while its phase is 0.
	 */
	private void drawButton(int button) {
		if(inTutorial) {
			if(buttonStates[button][0]>2&&buttonStates[button][2]==1) {
				buttonStates[button][0]=0;
				if(buttonStates[button][1]==0) buttonStates[button][1]=1;
				else buttonStates[button][1]=0;
			}
			if(buttonStates[button][1]==0||buttonStates[button][2]==0) {
				if(button==10)sprites[32].draw(offscreenGraphics);
				else sprites[33].draw(offscreenGraphics);
			}
			++buttonStates[button][0];
		} else {
			if(button==10)sprites[32].draw(offscreenGraphics);
			else sprites[33].draw(offscreenGraphics);
		}
	}

	/**
	 * Draws the current view into the offscreen image after clearing it to black.
	 */
	private void render() {
		offscreenGraphics.setColor(0);
		offscreenGraphics.fillRect(0,0,128,128);
		switch(screen) {
			case 12: {
				switch(state) {
					// Scene: background sprite 27, then buildings and walkers, then the top text
					// with a black copy one pixel down and right as a shadow; the year is left out
					// while paused outside the tutorial.
					case 1:
					case 10: {
						if(sprites[27]!=null) {
							sprites[27].draw(offscreenGraphics);
							drawScene();
							offscreenGraphics.setFont(font);
							offscreenGraphics.setColor(0x000000);
							if(!gameCanvas.updating&&!inTutorial)
								offscreenGraphics.drawString(message,2,2,Graphics.TOP|Graphics.LEFT);
							else
								offscreenGraphics.drawString(message+" "+(year+1),2,2,Graphics.TOP|Graphics.LEFT);
							offscreenGraphics.setColor(0xFFFFFF);
							if(!gameCanvas.updating&&!inTutorial)
								offscreenGraphics.drawString(message,1,1,Graphics.TOP|Graphics.LEFT);
							else
								offscreenGraphics.drawString(message+" "+(year+1),1,1,Graphics.TOP|Graphics.LEFT);
							offscreenGraphics.setColor(0x000000);
							int level;
							for(int i=0;i<selectedLevels.length;++i) {
								level=((i)*3)+selectedLevels[i];
								if(selectedLevels[i]>-1) {
									// A unit's "!" sits half a sprite right of its slot and counts
									// down once per frame.
									if(unitFlashTimer[i]>0) {
										int flashX=slotCoords[(level)*2]+(sprites[level].width/2);
										int flashY=slotCoords[(((level))*2)+1]-(sprites[level].height/2);
										offscreenGraphics.setFont(Font.getDefaultFont());
										offscreenGraphics.setColor(0x000000);
										offscreenGraphics.drawString("!",flashX+1,flashY+1,Graphics.TOP|Graphics.LEFT);
										offscreenGraphics.setColor(flashColor);
										offscreenGraphics.drawString("!",flashX,flashY,Graphics.TOP|Graphics.LEFT);
										--unitFlashTimer[i];
									}
									// The tutorial blinks a unit's number; while paused, the
									// number is centred over the sprite.
									if(inTutorial) {
										if(buttonStates[i][0]>2&&buttonStates[i][2]==1) {
											buttonStates[i][0]=0;
											if(buttonStates[i][1]==0) buttonStates[i][1]=1;
											else buttonStates[i][1]=0;
										}
										if(buttonStates[i][1]==1) {
											String text=""+(i+1);
											offscreenGraphics.setFont(font);
											offscreenGraphics.setColor(0x000000);
											offscreenGraphics.drawString(text,slotCoords[(level)*2]+font.stringWidth(text)+1,slotCoords[(((level))*2)+1]+1,Graphics.TOP|Graphics.LEFT);
											offscreenGraphics.setColor(0xFFFFFF);
											offscreenGraphics.drawString(text,slotCoords[(level)*2]+font.stringWidth(text),slotCoords[(((level))*2)+1],Graphics.TOP|Graphics.LEFT);
										}
										++buttonStates[i][0];
									} else if(showNumbers) {
										String text=""+(i+1);
										offscreenGraphics.setFont(font);
										offscreenGraphics.setColor(0x000000);
										if(sprites[level]==null)continue;
										offscreenGraphics.drawString(text,slotCoords[(level)*2]+(sprites[level].width/2)-(font.stringWidth(text)/2)+1,slotCoords[(((level))*2)+1]+1,Graphics.TOP|Graphics.LEFT);
										offscreenGraphics.setColor(0xFFFFFF);
										offscreenGraphics.drawString(text,slotCoords[(level)*2]+(sprites[level].width/2)-(font.stringWidth(text)/2),slotCoords[(((level))*2)+1],Graphics.TOP|Graphics.LEFT);
									}
								}
							}
							// The event icon shows for eventTicks frames; reaching 0 releases the
							// icons once and parks the count at -1.
							if(eventTicks>0&&eventType>=0) {
								if(sprites[36+eventType]!=null) {
									sprites[36+eventType].setPosition(89,88);
									sprites[36+eventType].draw(offscreenGraphics);
								}
								--eventTicks;
							} else if(eventTicks==0) {
								eventTicks=-1;
								releaseEventSprites();
							}
							// The same countdown for the autosave sprite.
							if(popupTimer>0) {
								if(sprites[31]!=null)sprites[31].draw(offscreenGraphics);
								--popupTimer;
							} else if(popupTimer==0) {
								--popupTimer;
								releaseSprite(31);
							}
							// Button sprite 45 at the bottom left, blinking under the tutorial as
							// highlight 9.
							if(sprites[45]!=null) {
								if(inTutorial) {
									if(buttonStates[9][0]>2&&buttonStates[9][2]==1) {
										buttonStates[9][0]=0;
										if(buttonStates[9][1]==0) buttonStates[9][1]=1;
										else buttonStates[9][1]=0;
									}
									if(buttonStates[9][1]==0||buttonStates[9][2]==0) {
										sprites[45].setPosition(0,112);
										sprites[45].draw(offscreenGraphics);
									}
									++buttonStates[9][0];
								} else {
									sprites[45].setPosition(0,112);
									sprites[45].draw(offscreenGraphics);
								}
							}
						}
					} break;

					// Store and totals share the eight-icon layout; only the store frames the
					// cursor in red.
					case 2:
					case 12: {
						offscreenGraphics.setColor(0x000000);
						offscreenGraphics.fillRect(0,0,128,128);
						int coinX,coinY;
						if(sprites[28]!=null) {
							for(int i=0;i<8;++i) {
								coinX=buttonCoords[i*2];
								coinY=buttonCoords[i*2+1];
								sprites[28].setFrame(i);
								sprites[28].setPosition(coinX,coinY);
								sprites[28].draw(offscreenGraphics);
							}
							coinX=buttonCoords[cursor*2];
							coinY=buttonCoords[cursor*2+1];
							if(state==2) {
								offscreenGraphics.setColor(0xFF0000);
								offscreenGraphics.drawRoundRect(coinX-3,coinY-3,sprites[28].width+5,sprites[28].height+5,10,10);
							}
							offscreenGraphics.setColor(0xFFFFFF);
							offscreenGraphics.setFont(font);
							for(int i=0;i<8;++i) {
								if(state==2) {
									if(i==7) {
										offscreenGraphics.drawString(""+money,buttonCoords[i*2]+sprites[28].width+32,buttonCoords[i*2+1]+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
									} else {
										offscreenGraphics.drawString(""+resources[4][i],buttonCoords[i*2]+sprites[28].width+32,buttonCoords[i*2+1]+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
									}
								} else {
									// Totals turn red when upkeep in that column exceeds the
									// stock, money compared through column 7.
									resources[4][7]=money;
									if(resourceTotals[i]>resources[4][i]) offscreenGraphics.setColor(0xFF0000);
									else offscreenGraphics.setColor(0xFFFFFF);
									resources[4][7]=0;
									offscreenGraphics.drawString(""+resourceTotals[i],buttonCoords[i*2]+sprites[28].width+32,buttonCoords[i*2+1]+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
								}
							}
						}
						if(state==2&&sprites[32]!=null) {
							sprites[32].setPosition(3,114);
							drawButton(10);
						}
						if(sprites[33]!=null) {
							sprites[33].setPosition(114,114);
							drawButton(11);
						}

					} break;

					// Trade: the traded column at the top, money below, the arrows between, and
					// both working amounts right-aligned at x 89.
					case 3: {
						if(sprites[28]!=null) {
							sprites[28].setFrame(cursor);
							sprites[28].setPosition(36,28);
							sprites[28].draw(offscreenGraphics);
							sprites[28].setFrame(7);
							sprites[28].setPosition(36,74);
							sprites[28].draw(offscreenGraphics);
						}
						if(sprites[34]!=null) {
							sprites[34].setPosition(69,51);
							sprites[34].draw(offscreenGraphics);
						}
						if(sprites[35]!=null) {
							sprites[35].setPosition(69,63);
							sprites[35].draw(offscreenGraphics);
						}
						offscreenGraphics.setColor(0xFFFFFF);
						offscreenGraphics.setFont(font);
						if(sprites[28]!=null) {
							offscreenGraphics.drawString(""+tradeAmount,89,28+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
							offscreenGraphics.drawString(""+tradeGold,89,74+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
						}
						if(sprites[32]!=null) {
							sprites[32].setPosition(3,114);
							drawButton(10);
						}
						if(sprites[33]!=null) {
							sprites[33].setPosition(114,114);
							drawButton(11);
						}

					} break;

					case 4: {
						offscreenGraphics.setColor(0xFFFFFF);
						offscreenGraphics.setFont(Font.getDefaultFont());
						String text=getText(20);
						offscreenGraphics.drawString(text,64-(Font.getDefaultFont().stringWidth(text)/2),64-(Font.getDefaultFont().getHeight()/2),Graphics.TOP|Graphics.LEFT);
					} break;

					// Grids: state 5 uses iconCoords, states 7 and 8 listCoords; the cursor gets a
					// red frame and, in state 8, arrows to its left.
					case 5:
					case 7:
					case 8: {
						offscreenGraphics.setColor(0x000000);
						offscreenGraphics.fillRect(0,0,128,128);
						int coinX,coinY;
						if(sprites[29]!=null) {
							for(int i=0;i<9;++i) {
								if(state==5) {
									coinX=iconCoords[i*2];
									coinY=iconCoords[i*2+1];
								} else {
									coinX=listCoords[i*2];
									coinY=listCoords[i*2+1];
								}
								sprites[29].setFrame(i);
								sprites[29].setPosition(coinX,coinY);
								sprites[29].draw(offscreenGraphics);
							}
							if(state==5) {
								coinX=iconCoords[cursor*2];
								coinY=iconCoords[cursor*2+1];
							} else {
								coinX=listCoords[cursor*2];
								coinY=listCoords[cursor*2+1];
							}
							offscreenGraphics.setColor(0xFF0000);
							offscreenGraphics.drawRoundRect(coinX-3,coinY-3,sprites[29].width+5,sprites[29].height+5,10,10);
							if(state==8&&sprites[34]!=null&&sprites[35]!=null) {
								sprites[34].setPosition(coinX-12,coinY+0);
								sprites[35].setPosition(coinX-12,coinY+12);
								sprites[34].draw(offscreenGraphics);
								sprites[35].draw(offscreenGraphics);
							}
							String text="";
							offscreenGraphics.setColor(0xFFFFFF);
							offscreenGraphics.setFont(font);
							for(int i=0;i<9;++i) {
								if(sprites[29]!=null) {
									int level=((i)*3)+selectedLevels[i];
									if(selectedLevels[i]>-1) {
										if(state==7) {
											// Index 6 holds the idle count only while the text is
											// built, so housing shows idle/cap.
											unitWorkers[6]=idleWorkers;
											text=""+unitWorkers[i]+"/"+unitLimits[level][0];
										} else if(state==8) {
											editWorkers[6]=editIdle;
											text=""+editWorkers[i]+"/"+unitLimits[level][0];
										}
										offscreenGraphics.drawString(text,listCoords[i*2]+(sprites[29].width/2)-(font.stringWidth(text)/2),listCoords[(((i))*2)+1]+sprites[29].height+3,Graphics.TOP|Graphics.LEFT);
										unitWorkers[6]=0;
									}
								}
							}
						}
						if(sprites[32]!=null) {
							sprites[32].setPosition(3,114);
							drawButton(10);
						}
						if(sprites[33]!=null) {
							sprites[33].setPosition(114,114);
							drawButton(11);
						}

					} break;

					// Level icons: state 6 draws three, the reached ones from sprite 29 and the
					// rest from sprite 30 with the first unreached one framed in red; state 11
					// draws only the first, centred. Icon k counts as reached when k is at most
					// the level, so at level 0 the second icon is framed.
					case 6:
					case 11: {
						if(sprites[29]!=null) {
							int highlight=0;
							for(int i=-1;i<(state==6?2:1);++i) {
								int pricesX;
								int pricesY;
								if(state==6) {
									pricesX=labelCoords[ ((i+1)*2) ];
									pricesY=labelCoords[ ((i+1)*2)+1 ];
								} else {
									pricesX=(64-(sprites[29].width/2));
									pricesY=labelCoords[ ((i+1)*2)+1 ];
								}
								if(i<previewLevels[cursor]) {
									sprites[29].setFrame(cursor);
									sprites[29].setPosition(pricesX,pricesY);
									sprites[29].draw(offscreenGraphics);
								} else {
									if(state==6) {
										sprites[30].setFrame(cursor);
										sprites[30].setPosition(pricesX,pricesY);
										sprites[30].draw(offscreenGraphics);
									}
									if(state==6&&highlight==0) {
										offscreenGraphics.setColor(0xFF0000);
										offscreenGraphics.drawRoundRect(pricesX-3,pricesY-3,sprites[30].width+5,sprites[30].height+5,10,10);
										highlight=1;
									}
								}
							}
						}
						{
							// Finds up to four nonzero columns of the next-level cost (state 6) or
							// current upkeep (state 11, column 8 left out) and draws their icons;
							// j carries on between rows so each column appears once. In state 6
							// nothing is listed at level 2.
							int j=0;
							int ok=0;
							for(int i=0;i<4;++i) {
								int iconX,iconY;
								iconX=labelCoords[(i+3)*2];
								iconY=labelCoords[((i+3)*2)+1];
								int level=((cursor)*3)+selectedLevels[cursor];
								if(state==6)
									++level;
								// Keeps the row inside the table when the next level would pass
								// the last row: unit 8 at level 2 in state 6 gives 27, used as 26.
								if(level>=unitCosts.length)
									level=unitCosts.length-1;
								do {
									if(!(j<(state==6?unitCosts[level].length:upkeepCosts[level].length-1)&&selectedLevels[cursor]<(state==6?2:3))) {
										break;
									} else if(!((state==6?unitCosts[level][j]:upkeepCosts[level][j])>0)||sprites[28]==null) {
										++j;
										continue;
									}
									optionIndexes[ok]=j;
									++ok;
									sprites[28].setFrame(j);
									sprites[28].setPosition(iconX,iconY);
									sprites[28].draw(offscreenGraphics);
									++j;
									break;
								} while(true);
							}

						}
						{
							// Writes "cost/held" per listed column, red when held is less; money
							// is compared through column 7.
							int j=0;
							offscreenGraphics.setFont(font);
							if(sprites[28]!=null) {
								while(j<optionIndexes.length&&optionIndexes[j]>-1) {
									resources[4][7]=money;
									offscreenGraphics.setColor(0xFFFFFF);
									String s;
									if(state==6) {
										s=""+unitCosts[(cursor*3)+selectedLevels[cursor]+1][optionIndexes[j]]+"/"+resources[4][optionIndexes[j]];
										if(unitCosts[(cursor*3)+selectedLevels[cursor]+1][optionIndexes[j]]>resources[4][optionIndexes[j]])
											offscreenGraphics.setColor(0xFF0000);
									} else {
										s=""+upkeepCosts[(cursor*3)+selectedLevels[cursor]][optionIndexes[j]]+"/"+resources[4][optionIndexes[j]];
										if(upkeepCosts[(cursor*3)+selectedLevels[cursor]][optionIndexes[j]]>resources[4][optionIndexes[j]])
											offscreenGraphics.setColor(0xFF0000);
									}
									offscreenGraphics.drawString(s,106,labelCoords[((3+j)*2)+1]+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
									resources[4][7]=0;
									++j;
								}
							}
						}
						if(state==6&&sprites[32]!=null) {
							sprites[32].setPosition(3,114);
							drawButton(10);
						}
						if(sprites[33]!=null) {
							sprites[33].setPosition(114,114);
							drawButton(11);
						}
					} break;

					// Unit detail: the unit, its workers as count/cap and its buffer as
					// amount/cap, with the icon of the store column the collector moves it into;
					// unit 5 shows its second buffer too.
					case 9: {
						if(sprites[28]!=null&&sprites[29]!=null) {
							sprites[29].setFrame(cursor);
							sprites[29].setPosition(64-(sprites[29].width/2),7);
							sprites[29].draw(offscreenGraphics);
							sprites[29].setFrame(6);
							sprites[29].setPosition(33,41);
							sprites[29].draw(offscreenGraphics);
							sprites[28].setPosition(33,67);
							switch(cursor) {
								case 0: {
									sprites[28].setFrame(2);
									sprites[28].draw(offscreenGraphics);
								} break;

								case 1: {
									sprites[28].setFrame(1);
									sprites[28].draw(offscreenGraphics);
								} break;

								case 2: {
									sprites[28].setFrame(6);
									sprites[28].draw(offscreenGraphics);
								} break;

								case 3: {
									sprites[28].setFrame(3);
									sprites[28].draw(offscreenGraphics);
								} break;

								case 5: {
									sprites[28].setFrame(5);
									sprites[28].draw(offscreenGraphics);
									sprites[28].setFrame(4);
									sprites[28].setPosition(33,93);
									sprites[28].draw(offscreenGraphics);
								} break;

								case 7: {
									sprites[28].setFrame(3);
									sprites[28].draw(offscreenGraphics);
								} break;

								case 8: {
									sprites[28].setFrame(0);
									sprites[28].draw(offscreenGraphics);
								} break;

							}
							if(sprites[33]!=null) {
								sprites[33].setPosition(114,114);
								drawButton(11);
							}
							// Bottom-left icon, frame 4 of sprite 29; in the tutorial it blinks as
							// highlight 10 and is drawn while the phase is 1.
							if(sprites[29]!=null) {
								sprites[29].setPosition(0,128-sprites[29].height);
								sprites[29].setFrame(4);
								if(inTutorial) {
									if(buttonStates[10][0]>2&&buttonStates[10][2]==1) {
										buttonStates[10][0]=0;
										if(buttonStates[10][1]==0) buttonStates[10][1]=1;
										else buttonStates[10][1]=0;
									}
									if(buttonStates[10][1]==1||buttonStates[10][2]==0) {
										sprites[29].draw(offscreenGraphics);
									}
									++buttonStates[10][0];
								} else {
									sprites[29].draw(offscreenGraphics);
								}
							}
						}
						if(sprites[28]!=null&&sprites[29]!=null) {
							offscreenGraphics.setColor(0xFFFFFF);
							offscreenGraphics.setFont(font);
							String text=""+unitWorkers[cursor]+"/"+unitLimits[(cursor*3)+selectedLevels[cursor]][0];
							offscreenGraphics.drawString(text,100,41+(sprites[29].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
							offscreenGraphics.drawString(""+resources[cursor][0]+"/"+unitLimits[(cursor*3)+selectedLevels[cursor]][1],100,67+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
							if(cursor==5) {
								offscreenGraphics.drawString(""+resources[cursor][1]+"/"+unitLimits[(cursor*3)+selectedLevels[cursor]][1],100,93+(sprites[28].height/2)-(font.getHeight()/2),Graphics.TOP|Graphics.RIGHT);
							}
						}
					} break;

				}
			} break;

		}
	}

	/**
	 * Paints the canvas: screen 2 clears and, like screen 1, draws the background centred; screen
	 * 12 renders and copies the buffer, adding the pause text while the tutorial is paused; screen
	 * 14 shows text 28.
	 */
	public void paintScreen(Graphics g) {
		switch(screen) {
			case 2:
				g.setColor(0);
				g.fillRect(0,0,128,128);
			case 1: {
				if(background!=null)
					g.drawImage(background,64,64,Graphics.HCENTER|Graphics.VCENTER);
			} break;

			case 12: {
				render();
				g.drawImage(offscreenImage,0,0,Graphics.TOP|Graphics.LEFT);
				if(inTutorial&&tutorialPaused) {
					String text=getText(27);
					g.setColor(0);
					g.setFont(Font.getDefaultFont());
					g.drawString(text,64-(Font.getDefaultFont().stringWidth(text)/2)+1,64-(Font.getDefaultFont().getHeight()/2)+1,Graphics.TOP|Graphics.LEFT);
					g.setColor(0xFFFFFF);
					g.drawString(text,64-(Font.getDefaultFont().stringWidth(text)/2),64-(Font.getDefaultFont().getHeight()/2),Graphics.TOP|Graphics.LEFT);
				}
			} break;

			case 14: {
				String text=getText(28);
				g.setColor(0);
				g.fillRect(0,0,128,128);
				g.setColor(0xFFFFFF);
				g.drawString(text,64-(Font.getDefaultFont().stringWidth(text)/2),64-(Font.getDefaultFont().getHeight()/2),Graphics.TOP|Graphics.LEFT);
			} break;

		}
	}

	/**
	 * Plays through the sound manager and clears interrupted.
	 */
	public void playSound(int id) {
		soundManager.play(id);
		interrupted=false;
	}

	public void stopSound(int id) {
		soundManager.stop(id);
	}

	/**
	 * Store "ByteStorage" plus id holds the data in its record number id. Any failure returns one
	 * zero byte, never null.
	 */
	private byte[] readRecord(int id) {
		byte[] data;
		try {
			RecordStore rs=RecordStore.openRecordStore("ByteStorage"+id,false);
			data=rs.getRecord(id);
			rs.closeRecordStore();
		} catch(Exception e) {
			data=new byte[1];
			data[0]=0;
		}
		return data;
	}

	private void writeRecord(byte[] data,int id) {
		try {
			// Pads with one-byte records until record id exists, so setRecord has a target: in a
			// new store, id 2 adds records 1 and 2 and then overwrites 2. Failures are ignored.
			RecordStore rs=RecordStore.openRecordStore("ByteStorage"+id,true);
			while(rs.getNumRecords()<id)rs.addRecord(data,0,1);
			rs.setRecord(id,data,0,data.length);
			rs.closeRecordStore();
		} catch(Exception e) {
		}
	}

	/**
	 * A stored 0 byte means true. A missing store or record, or one shorter than count, gives all
	 * true.
	 */
	private boolean[] readFlags(int id,int count) {
		boolean[] data=new boolean[count];
		try {
			RecordStore rs=RecordStore.openRecordStore("BooleanStorage"+id,false);
			byte[] bar=rs.getRecord(id);
			for(int i=0;i<count;++i)if(bar[i]==0)data[i]=true;
			rs.closeRecordStore();
			return data;
		} catch(Exception e) {
			for(int i=0;i<count;++i)data[i]=true;
			return data;
		}
	}

	private void writeFlags(boolean[] flags,int id) {
		byte[] data=new byte[flags.length];
		// Encodes true as 0 and false as 1, the reverse of readFlags' test.
		for(int i=0;i<flags.length;++i)data[i]=((flags[i])?((byte)0):((byte)1));

		try {
			RecordStore rs=RecordStore.openRecordStore("BooleanStorage"+id,true);
			while(rs.getNumRecords()<id)rs.addRecord(data,0,1);
			rs.setRecord(id,data,0,data.length);
			rs.closeRecordStore();
		} catch(Exception e) {
		}
	}

	/**
	 * Stops the walkers and effects tied to a unit so they restart at the new level's positions:
	 * unit 1 walker 0, unit 2 effect 4, unit 3 effects 1 and 2, unit 5 walker 1 and effect 5, unit
	 * 7 walker 2, unit 8 effect 3.
	 */
	private void clearAnimation(int unit) {
		switch(unit) {
			case 1: {
				walkers[0][0]=0;
				walkers[0][3]=0;
				walkers[0][6]=0;
			} break;
			case 2: {
				animations[4][0]=0;
			} break;
			case 3: {
				animations[1][0]=0;
				animations[2][0]=0;
			} break;
			case 5: {
				walkers[1][0]=0;
				walkers[1][3]=0;
				walkers[1][6]=0;
				animations[5][0]=0;
			} break;
			case 7: {
				walkers[2][0]=0;
				walkers[2][3]=0;
				walkers[2][6]=0;
			} break;
			case 8: {
				animations[3][0]=0;
			} break;
		}
	}

	private void upgradeUnit(int unit) {
		if(selectedLevels[unit]<2) {
			// Empties the slot of the new row so loadUnitSprites makes its sprite when state 1 is
			// applied.
			releaseSprite((unit*3)+selectedLevels[unit]+1);
			++selectedLevels[unit];
			clearAnimation(unit);
		}
	}

	/**
	 * Drops a unit one level, trims its buffers and workers to the new caps and sends the extra
	 * workers to housing. At -1 its buffers empty and all its workers go idle.
	 */
	private void downgradeUnit(int unit) {
		if(selectedLevels[unit]>-1) {
			releaseSprite((unit*3)+selectedLevels[unit]);
			--selectedLevels[unit];
			if(selectedLevels[unit]>-1)createSprite((unit*3)+selectedLevels[unit],1);
			if(selectedLevels[unit]>-1) {
				for(int i=0;i<resources[unit].length;++i) {
					if(resources[unit][i]>unitLimits[(unit*3)+selectedLevels[unit]][1]) {
						resources[unit][i]=unitLimits[(unit*3)+selectedLevels[unit]][1];
					}
				}
				// Lowering housing unassigns every worker.
				if(unit==6) {
					for(int i=0;i<unitWorkers.length;++i) {
						idleWorkers+=unitWorkers[i];
						unitWorkers[i]=0;
					}
				} else {
					if(unitWorkers[unit]>unitLimits[(unit*3)+selectedLevels[unit]][0]) {
						int excess=unitWorkers[unit]-unitLimits[(unit*3)+selectedLevels[unit]][0];
						unitWorkers[unit]=unitLimits[(unit*3)+selectedLevels[unit]][0];
						idleWorkers+=excess;
					}
				}
			} else {
				for(int i=0;i<resources[unit].length;++i) {
					resources[unit][i]=0;
				}
				idleWorkers+=unitWorkers[unit];
				unitWorkers[unit]=0;
			}
			// Idle people beyond the housing cap are then lost. Example: housing dropping from
			// level 1 to 0 lowers the cap from 60 to 30.
			if(idleWorkers>unitLimits[18+selectedLevels[6]][0]) idleWorkers=unitLimits[18+selectedLevels[6]][0];
			unitProgress[unit]=0;
			unitTimers[unit]=0;
			clearAnimation(unit);
			// Re-applies the scene so its sprites match the new level.
			if(state==1)applyState();
		}
	}

	/**
	 * Counts built units other than 4 and 6, at least 1 because it divides the collector's share.
	 */
	private int countActiveUnits() {
		int ret=0;
		for(int i=0;i<selectedLevels.length;++i) {
			if(selectedLevels[i]>-1&&i!=6&&i!=4) ++ret;
		}
		if(ret<=0)ret=1;
		return ret;
	}

	/**
	 * Idle plus assigned people.
	 */
	private int countPopulation() {
		int ret=idleWorkers;
		for(int i=0;i<unitWorkers.length;++i) ret+=unitWorkers[i];
		return ret;
	}

	/**
	 * Stops every tutorial highlight; called when a state opcode runs or a wait ends.
	 */
	private void resetTutorialButtons() {
		for(int i=0;i<buttonStates.length;++i) {
			buttonStates[i][0]=0;
			buttonStates[i][1]=0;
			buttonStates[i][2]=0;
		}
	}

	/**
	 * Runs one tutorial script step per tick. Opcodes: 0 set state, 1 wait n ticks, 2 blink
	 * button, 3 set store and money, 4 set levels, 5 set counts, 6 set turns and year, 7 inject a
	 * key, 8 schedule an event. Anything else, or running off the end, quits.
	 */
	private void updateTutorial() {
		// Runs only while in the tutorial and not paused; the cancel cooldown counts down here.
		if(!inTutorial||tutorialPaused)
			return;
		--cooldown;
		if(cooldown<0)
			cooldown=0;
		// Running off the end ends the tutorial like action 12.
		if(scriptPos>=script.length) {
			handleCommand(12,false);
			return;
		}
		switch(script[scriptPos]) {
			// The state change ends the pause again through applyState.
			case 0: {
				tutorialPaused=true;
				resetTutorialButtons();
				++scriptPos;
				setState(script[scriptPos]);
				++scriptPos;
			} break;

			// The first visit arms the wait for an unsigned count of counter steps; later visits
			// return until the counter reaches it. Example: counter 40 and a byte of 25 wait until
			// 65.
			case 1: {
				if(waiting&&scriptCounter<waitUntil)
					return;
				if(!waiting) {
					waitUntil=scriptCounter+((script[scriptPos+1]+256)%256);
					waiting=true;
					return;
				}
				resetTutorialButtons();
				waiting=false;
				scriptPos+=2;
			} break;

			case 2: {
				++scriptPos;
				buttonStates[script[scriptPos]][0]=0;
				buttonStates[script[scriptPos]][1]=0;
				buttonStates[script[scriptPos]][2]=1;
				++scriptPos;
			} break;

			// Seven store columns and then money, each two bytes, high byte first: bytes 1 and 44
			// give 300.
			case 3: {
				++scriptPos;
				for(int i=0;i<resources[4].length-1;++i) {
					resources[4][i]=((script[scriptPos]+256)%256)<<8|((script[scriptPos+1]+256)%256);
					scriptPos+=2;
				}
				money=((script[scriptPos]+256)%256)<<8|((script[scriptPos+1]+256)%256);
				scriptPos+=2;
			} break;

			// Signed bytes, so -1 leaves a unit unbuilt.
			case 4: {
				++scriptPos;
				for(int i=0;i<selectedLevels.length;++i) {
					selectedLevels[i]=script[scriptPos];
					++scriptPos;
				}
			} break;

			case 5: {
				++scriptPos;
				for(int i=0;i<unitWorkers.length;++i) {
					unitWorkers[i]=script[scriptPos];
					++scriptPos;
				}
				// The seventh count becomes the idle people.
				idleWorkers=unitWorkers[6];
				unitWorkers[6]=0;
			} break;

			case 6: {
				++scriptPos;
				turns=(((script[scriptPos]+256)%256)<<8|((script[scriptPos+1]+256)%256));
				scriptPos+=2;
				// The stored value is one higher than year; the screen shows year+1.
				year=(((script[scriptPos]+256)%256)<<8|((script[scriptPos+1]+256)%256));
				--year;
				scriptPos+=2;
			} break;

			case 7: {
				++scriptPos;
				// The pause is set before key 120 is injected; a view change it causes clears it
				// again.
				if(script[scriptPos]==120)tutorialPaused=true;
				handleInput(script[scriptPos]);
				++scriptPos;
			} break;

			// The event type is signed, interval and target are unsigned bytes, and the timer
			// restarts, so an interval of 200 fires once eventTimer passes 200.
			case 8: {
				++scriptPos;
				eventType=script[scriptPos];
				++scriptPos;
				eventTimer=0;
				eventInterval=((script[scriptPos]+256)%256);
				++scriptPos;
				eventTarget=((script[scriptPos]+256)%256);
				++scriptPos;
			} break;

			// An unknown opcode ends the tutorial.
			default: {
				handleCommand(12,false);
			}
		}
	}

	// periodic autosave
	private void autoSave() {
		// Saves every 1500 turns while options[1] is set, for example at 1500 and 3000.
		if(options[1]&&turns%1500==0&&turns>0) {
			suppressInput=true;
			// Moves turns past the multiple so the next tick doesn't save again.
			++turns;
			// State 10 draws like the scene while the save is written, with sprite 31 at the top
			// right for 20 frames.
			state=10;
			sprites[31]=createSprite(31,1);
			sprites[31].setPosition(116,0);
			popupTimer=20;
			gameCanvas.updating=false;
			writeRecord(packSave(),1);
			state=1;
			gameCanvas.updating=true;
			hasSave=true;
			suppressInput=false;
		}
	}

	/**
	 * Every cycle each built unit with workers produces yield per worker into its own buffer,
	 * taking its inputs from the store, until the storage cap is reached. Unit 5 falls back to its
	 * second buffer when the store can't cover its inputs.
	 */
	private void updateUnits() {
		for(int i=0;i<selectedLevels.length;++i) {
			if(selectedLevels[i]>-1) {
				int level=((i)*3)+selectedLevels[i];
				// Counts up to column 4 of the row and produces on the following tick, so row 0
				// produces once every 301 ticks.
				if(unitProgress[i]<unitLimits[level][4])
					++unitProgress[i];
				else {
					unitProgress[i]=0;
					// The collector takes a share from each other unit's buffer and adds it to the
					// store.
					if(i==4) {
						if(unitWorkers[i]>0) {
							// Share is (least + a random amount below most minus least) times
							// workers divided by active units, at least 1. Example: level 0 with
							// one worker and one active unit gives 8 or 9.
							int share=(unitLimits[level][2]+randomInt(unitLimits[level][3]-unitLimits[level][2]))*unitWorkers[i]/countActiveUnits();
							if(share<=0) share=1;
							for(int j=0;j<selectedLevels.length;++j) {
								if(j==4||j==6) continue;
								int amt=0;
								boolean resource1=false;
								// When the first buffer holds less than the share it gives up all
								// it holds, or, when empty, the whole second buffer; nothing moves
								// while the store is full.
								if(resources[j][0]<share) {
									if(!exceedsCapacity(0)) {
										if(resources[j][0]>0) {
											amt=resources[j][0];
											resources[j][0]=0;
										} else if(resources[j][1]>0) {
											amt=resources[j][1];
											resources[j][1]=0;
											resource1=true;
										}
									}
								} else {
									amt=share;
									if(!exceedsCapacity(0)) {
										if(resources[j][0]>0) {
											resources[j][0]-=amt;
										} else if(resources[j][1]>0) {
											resources[j][1]-=amt;
											resource1=true;
										}
									}
								}
								// Goods land in the store column matching their unit: 0 into 2, 1
								// into 1, 2 into 6, 3 and 7 into 3, 5 into 5 or from its second
								// buffer into 4, 8 into 0.
								if(!exceedsCapacity(0)) {
									switch(j) {
										case 0: {
											resources[4][2]+=amt;
										} break;
										case 1: {
											resources[4][1]+=amt;
										} break;
										case 2: {
											resources[4][6]+=amt;
										} break;
										case 3:case 7: {
											resources[4][3]+=amt;
										} break;
										case 5: {
											if(!resource1)resources[4][5]+=amt;
											else resources[4][4]+=amt;
										} break;
										case 8: {
											resources[4][0]+=amt;
										} break;
									}
								}
								flashColor=0x00FF00;
								unitFlashTimer[i]=10;
							}
						}
					} else if(i!=6&&unitWorkers[i]>0&&resources[i][0]<unitLimits[level][1]) {
						int affordable=1;
						int count=unitWorkers[i];
						resources[4][7]=money;
						int total=0;
						// Rolls least to most per worker: row 0 with two workers rolls 2 to 6.
						for(int j=0;j<count;++j) {
							total+=unitLimits[level][2]+randomInt(unitLimits[level][3]-unitLimits[level][2]+1);
						}
						// shrink the produced amount until the stock covers its inputs
						for(int j=0;j<productionInputs[i].length;++j) {
							// For each input column, lowers the total until the store covers
							// inputs times total; affordable ends at 1 exactly when some amount is
							// left. Example: unit 0 rolls 5 with 3 of column 1 stored, so it makes
							// 3 and uses 3.
							for(;total>0;--total) {
								if(resources[4][j]>=productionInputs[i][j]*total) {
									affordable=1;
									break;
								}
								affordable=0;
							}
						}
						if(affordable!=0) {
							for(int j=0;j<productionInputs[i].length;++j) {
								resources[4][j]-=productionInputs[i][j]*total;
							}
							resources[i][0]+=total;
							// Output above the buffer cap is dropped.
							if(resources[i][0]>unitLimits[level][1])resources[i][0]=unitLimits[level][1];
							flashColor=0x00FF00;
							unitFlashTimer[i]=10;
						} else if(i==5) {
							int wood=0;
							for(int k=0;k<unitWorkers[i];++k)
								wood+=unitLimits[level][2]+randomInt(unitLimits[level][3]-unitLimits[level][2]+1);
							resources[i][1]+=wood;
							flashColor=0x00FF00;
							unitFlashTimer[i]=10;
						}
						// Money was parked in column 7; production never touches that column, so
						// it returns unchanged.
						money=resources[4][7];
						resources[4][7]=0;
					}
				}
			}
		}
	}

	private void checkUpkeep(int unit) {
		// Warns in the last 50 ticks before a payment, every 10 ticks, while no marker is showing.
		// With a period of 1000 it checks at 950, 960 and on up.
		if(unitTimers[unit]+50>=upkeepCosts[(unit*3)+selectedLevels[unit]][8]&&unitFlashTimer[unit]<=0&&unitTimers[unit]%10==0) {
			boolean noResources=false;
			// Housing counts as short when people outnumber column 3, the amount payUpkeep takes
			// first.
			if(unit==6&&countPopulation()>resources[4][3])noResources=true;
			resources[4][7]=money;
			for(int i=0;i<resources[unit].length;++i) {
				if(resources[4][i]-upkeepCosts[(unit*3)+selectedLevels[unit]][i]<0) noResources=true;
			}
			resources[4][7]=0;
			// A shortage flashes red for 60 frames with sound 2; otherwise a yellow reminder with
			// sound 4. Either way sound 1 returns about 20 ticks later.
			if(noResources) {
				flashColor=0xFF0000;
				unitFlashTimer[unit]=60;
				stopSound(1);
				playSound(2);
				messageTimer=20;
			} else {
				if(unitFlashTimer[unit]<=0) {
					flashColor=0xFFFF00;
					unitFlashTimer[unit]=20;
					stopSound(1);
					playSound(4);
					messageTimer=20;
				}
			}
		}
	}

	private void payUpkeep(int unit) {
		// Pays a unit's running cost once its timer passes the period in column 8 of its upkeep
		// row. For unit 6, food equal to the whole population is eaten first.
		if(unitTimers[unit]>upkeepCosts[(unit*3)+selectedLevels[unit]][8]) {
			// Payment comes on the tick after the period: with 1000 it is tick 1001.
			unitTimers[unit]=0;
			if(unit==6) {
				resources[4][3]-=countPopulation();
				if(resources[4][3]<0) {
					int leftOver=resources[4][3]*-1;
					resources[4][3]=0;
					// Each missing item costs a person, idle first, else a random worker found
					// within 100 tries. Example: 12 people with 9 stored lose 3.
					for(int i=0;i<leftOver;++i) {
						if(idleWorkers>0) {
							--idleWorkers;
						} else {
							boolean done=false;
							int loop=0;
							while(!done&&loop<100) {
								int index=randomInt(9);
								if(unitWorkers[index]>0) {
									--unitWorkers[index];
									done=true;
								}
								++loop;
							}
						}
					}
				}
				int population=idleWorkers;
				for(int i=0;i<unitWorkers.length;++i) population+=unitWorkers[i];
				// With nobody left the game ends before any other upkeep is charged.
				if(population<=0) {
					stopSound(1);
					playSound(3);
					setState(4);
					return;
				}
			}
			// Charges every column including money and clamps at zero; any shortfall costs the
			// unit one level.
			boolean noResources=false;
			resources[4][7]=money;
			for(int i=0;i<resources[unit].length;++i) {
				resources[4][i]-=upkeepCosts[(unit*3)+selectedLevels[unit]][i];
				if(resources[4][i]<0) {
					noResources=true;
					resources[4][i]=0;
				}
			}
			money=resources[4][7];
			resources[4][7]=0;
			if(noResources) downgradeUnit(unit);
		}
	}

	/**
	 * Built units only: each tick warns first and then pays.
	 */
	private void updateUnitTimers() {
		for(int i=0;i<unitTimers.length;++i) {
			if(selectedLevels[i]>-1) {
				++unitTimers[i];
				checkUpkeep(i);
				payUpkeep(i);
			}
		}
	}

	/**
	 * When eventTimer passes eventInterval the chosen event strikes and a new interval is drawn;
	 * from 50 ticks before that, an event may be rolled and its icon shown.
	 */
	private void updateEvents() {
		if(eventTimer>eventInterval) {
			switch(eventType) {
				// Takes 0-60% of a random store column, money included, rerolling up to 100 times
				// while the column holds 1 or less. Example: 200 held and a roll of 30 loses 60.
				case 0: {
					resources[4][7]=money;
					int idx=randomInt(resources[4].length);
					int attempts=0;
					while(resources[4][idx]<=1&&attempts<100) {
						idx=randomInt(resources[4].length);
						++attempts;
					}
					int take=resources[4][idx]*randomInt(61)/100;
					resources[4][idx]-=take;
					money=resources[4][7];
					resources[4][7]=0;
				} break;

				// Levels a random unit completely; units 4 and 6 only go down to 0, and only from
				// above 0. The tutorial picks the unit.
				case 1: {
					int idx=randomInt(9);
					int threshold=-1;
					if(inTutorial)idx=eventTarget;
					if(idx==6||idx==4) {
						threshold=0;
						if(selectedLevels[idx]<=0) break;
					}
					while(selectedLevels[idx]>threshold)downgradeUnit(idx);
				} break;

				// Freezes production, walkers and animations for 300 ticks.
				case 2: {
					screenTimer=300;
				} break;

				// Lowers a built unit one level, searched for within 100 tries; units 4 and 6
				// never below 0.
				case 3: {
					int idx=randomInt(9);
					int attempts=0;
					if(inTutorial)idx=eventTarget;
					else while(selectedLevels[idx]<=-1&&attempts<100) {
						idx=randomInt(9);
						++attempts;
					}
					if((idx!=6&&idx!=4)||selectedLevels[idx]>0) downgradeUnit(idx);
				} break;

				// Removes up to 60% of the people, an idle one when the pick is 9, in at most 200
				// picks.
				case 4: {
					int stock=(countPopulation()*randomInt(61))/100;
					int loop=0;
					while(stock>0&&loop<200) {
						int idx=randomInt(10);
						if(idx>=9) {
							if(idleWorkers>0) {
								--idleWorkers;
								--stock;
							}
						} else if(unitWorkers[idx]>0) {
							--unitWorkers[idx];
							--stock;
						}
						++loop;
					}
				} break;
			}
			eventTimer=0;
			// New interval by difficulty: 3000-4500, 2000-4000 or 1500-4000 ticks. The tutorial
			// sets the largest int, so only its own opcode schedules the next event.
			if(!inTutorial) {
				switch(difficulty) {
					case 0: {eventInterval=3000+randomInt(1501);} break;
					case 1: {eventInterval=2000+randomInt(2001);} break;
					case 2: {eventInterval=1500+randomInt(2501);} break;
				}
			} else eventInterval=0x7FFFFFFF;
		} else {
			// Rolls once per approach, only while no icon is showing.
			if(eventTimer>eventInterval-50&&eventTicks<=0) {
				// The tutorial always shows the icon of the event it scheduled.
				if(inTutorial) {
					eventTicks=100;
					sprites[36+eventType]=createSprite(36+eventType,1);
					++eventTimer;
					return;
				}
				switch(difficulty) {
					case 0: {
						// The difficulty rises once year passes 500 and again past 1000. Each step
						// raises the event chance from 15% to 25% to 40% and shortens the
						// intervals.
						if(year>500)++difficulty;
						if(randomInt(101)<15) {eventType=(randomInt(5));eventTicks=100;} else {
							eventType=-1;
							eventInterval=3000+randomInt(1501);
							eventTimer=0;
							return;
						}
					} break;
					case 1: {
						if(year>1000)++difficulty;
						if(randomInt(101)<25) {eventType=(randomInt(5));eventTicks=100;} else {
							eventType=-1;
							eventInterval=2000+randomInt(2001);
							eventTimer=0;
							return;
						}
					} break;
					case 2: {
						if(randomInt(101)<40) {eventType=(randomInt(5));eventTicks=100;} else {
							eventType=-1;
							eventInterval=1500+randomInt(2501);
							eventTimer=0;
							return;
						}
					} break;
				}
				// The icon of the rolled event is loaded for the 100 frames of eventTicks.
				sprites[36+eventType]=createSprite(36+eventType,1);
				++eventTimer;
			} else ++eventTimer;
		}
	}

	/**
	 * Frees the five event icons 36-40.
	 */
	private void releaseEventSprites() {
		for(int i=0;i<5;++i) releaseSprite(36+i);
	}

	/**
	 * True once the running sum of store columns plus extra passes the capacity of store row
	 * 12+level. Example: at level 0 capacity is 500, so with 480 stored an extra 30 returns true.
	 */
	private boolean exceedsCapacity(int extra) {
		int sum=0;
		for(int i=0;i<resources[4].length;++i) {
			sum+=resources[4][i];
			if(sum+extra>unitLimits[12+selectedLevels[4]][1]) return true;
		}
		return false;
	}

	/**
	 * Starts a GameTickThread on this instance; enterScreen calls it once for each new canvas.
	 */
	private void startGameThread() {
		new GameTickThread(this).start();
	}

	/**
	 * Frees the unit sprites 0-25 and scene sprites 44 and 46-50; icons, buttons and event sprites
	 * stay.
	 */
	private void releaseSceneSprites() {
		for(int i=0;i<26;++i) releaseSprite(i);
		releaseSprite(44);
		for(int i=46;i<=50;++i) releaseSprite(i);
	}

	/**
	 * Loads each built unit's sprite at its slot plus the scene sprites its row needs: rows 6-8,
	 * 16 and 17 sprite 50, rows 9 and 10 sprites 47 and 48, row 11 sprite 44, rows 24-26 sprite
	 * 49.
	 */
	private void loadUnitSprites(int[] levels) {
		int levelbase;
		for(int i=0;i<levels.length;++i) {
			if(levels[i]>=0) {
				levelbase=((i)*3)+levels[i];
				if(sprites[levelbase]==null) sprites[levelbase]=createSprite(levelbase,1);
				switch(levelbase) {
					case 6:case 7:case 8:case 16:case 17: {
						sprites[50]=createSprite(50,3);
					} break;
					case 9:case 10: {
						sprites[47]=createSprite(47,1);
						sprites[48]=createSprite(48,2);
						releaseSprite(44);
					} break;
					case 11: {
						releaseSprite(47);
						releaseSprite(48);
						sprites[44]=createSprite(44,1);
					} break;
					case 24:case 25:case 26: {
						sprites[49]=createSprite(49,2);
					} break;

				}
				if(sprites[levelbase]!=null)
					sprites[levelbase].setPosition(slotCoords[levelbase*2],slotCoords[((levelbase)*2)+1]);
			}
		}
		// An active event's icon is restored as well.
		if(eventType>=0)
			sprites[36+eventType]=createSprite(36+eventType,1);
	}

	/**
	 * Non-negative result below bound, taken from the low 23 bits; bound must be positive.
	 */
	private int randomInt(int bound) {
		return (random.nextInt()&0x007FFFFF)%bound;
	}

	private void releaseAllSprites() {
		for(int i=0;i<sprites.length;++i) releaseSprite(i);
	}

	/**
	 * Returns the loaded sprite unchanged when there is one, keeping its frame and position.
	 */
	private AnimatedImage createSprite(int index,int frames) {
		if(sprites[index]!=null)return sprites[index];
		return new AnimatedImage(images[index],frames);
	}

	/**
	 * With continueGame set, the level is reset and then overwritten from save record 1.
	 */
	private void startLevel() {
		// Input stays blocked until a view is set: setState(1) on entering screen 12, or the
		// script's first state opcode in the tutorial.
		suppressInput=true;
		state=-1;
		// Resetting first leaves defaults in everything the save doesn't cover.
		if(continueGame) {
			resetLevel();
			byte[] save=readRecord(1);
			if(save!=null)loadState(save);
		} else resetLevel();
	}

	/**
	 * Stops the level: frees sprites, stops sound 1, halts walkers and effects, saves the options
	 * and resets the town; clearing the buffer keeps the old scene from showing.
	 */
	private void endLevel() {
		releaseAllSprites();
		stopSound(1);
		for(int i=0;i<walkers.length;++i) {
			walkers[i][0]=0;
			walkers[i][3]=0;
			walkers[i][6]=0;
		}
		for(int i=0;i<animations.length;++i) {
			animations[i][0]=0;
			animations[i][1]=0;
			animations[i][2]=0;
		}
		writeFlags(options,1);
		pauseRequested=false;
		resetLevel();
		offscreenGraphics.setColor(0);
		offscreenGraphics.fillRect(0,0,128,128);
	}

	/**
	 * Starts effect index at positions matching its unit's level, only while that unit has
	 * workers; an effect left off is tried again next tick. Effect 0 always starts.
	 */
	private void startAnimation(int index) {
		switch(index) {
			case 0: {
				animations[index][0]=1;
			} break;

			case 1: {
				if(unitWorkers[3]>0&&selectedLevels[3]<=0) {
					animations[index][0]=1;
					animations[index][1]=0;
					animations[index][2]=0;
					animations[index][3]=0;
					animations[index][6]=18;
					animations[index][7]=98;
				} else if(unitWorkers[3]>0&&selectedLevels[3]==1) {
					animations[index][0]=1;
					animations[index][1]=0;
					animations[index][2]=0;
					animations[index][3]=0;
					animations[index][6]=9;
					animations[index][7]=96;
				}
			} break;

			case 2: {
				if(unitWorkers[3]>0&&selectedLevels[3]>=2) {
					animations[index][0]=1;
					animations[index][1]=0;
					animations[index][2]=0;
					animations[index][3]=0;
					animations[index][8]=0;
					animations[index][6]=18;
					animations[index][7]=110;
				}
			} break;

			// Two positions alternate with the frame, chosen per level of unit 8.
			case 3: {
				if(unitWorkers[8]>0) {
					animations[index][0]=1;
					animations[index][1]=0;
					animations[index][2]=0;
					animations[index][3]=0;
					if(selectedLevels[8]==0) {
						animations[index][6]=109;
						animations[index][7]=80;
						animations[index][8]=113;
						animations[index][9]=80;
					} else if(selectedLevels[8]==1) {
						animations[index][6]=104;
						animations[index][7]=78;
						animations[index][8]=108;
						animations[index][9]=78;
					} else {
						animations[index][6]=106;
						animations[index][7]=78;
						animations[index][8]=110;
						animations[index][9]=78;
					}
				}
			} break;

			case 4: {
				if(unitWorkers[2]>0) {
					animations[index][0]=1;
					animations[index][1]=0;
					animations[index][2]=0;
					animations[index][3]=0;
					if(selectedLevels[2]==0) {
						animations[index][6]=50;
						animations[index][7]=37;
					} else if(selectedLevels[2]==1) {
						animations[index][6]=50;
						animations[index][7]=30;
					} else {
						animations[index][6]=75;
						animations[index][7]=33;
					}
				}
			} break;

			case 5: {
				if(unitWorkers[5]>0) {
					if(selectedLevels[5]==1) {
						animations[index][6]=93;
						animations[index][7]=37;
						animations[index][0]=1;
						animations[index][1]=0;
						animations[index][2]=0;
						animations[index][3]=0;
					} else if(selectedLevels[5]==2) {
						animations[index][6]=91;
						animations[index][7]=37;
						animations[index][0]=1;
						animations[index][1]=0;
						animations[index][2]=0;
						animations[index][3]=0;
					}
				}
			} break;

		}
	}

	/**
	 * Each tick an off effect tries to start; a running one advances its frame every 6 ticks,
	 * wrapping at [4], enters phase 2 with its overlay after 51 ticks and restarts 51 ticks later.
	 */
	private void updateAnimations() {
		for(int i=0;i<animations.length;++i) {
			switch(animations[i][0]) {
				case 0: {
					startAnimation(i);
				} break;

				case 1:case 2: {

					++animations[i][3];

					++animations[i][1];
					// Effect 2 doesn't change frames; it shifts 2 pixels up and left, or back,
					// after a random 21 to 71 ticks.
					if(i==2) {
						if(animations[i][3]>20+randomInt(51)) {
							animations[i][3]=0;
							if(animations[i][8]==0) {
								animations[i][8]=1;
								animations[i][6]-=2;
								animations[i][7]-=2;
							} else {
								animations[i][8]=0;
								animations[i][6]+=2;
								animations[i][7]+=2;
							}
						}
					} else if(animations[i][3]>5) {
						animations[i][3]=0;
						++animations[i][2];
						animations[i][2]%=animations[i][4];
					}
					if(animations[i][0]==1) {
						if(animations[i][1]>50) {
							animations[i][1]=0;
							animations[i][0]=2;
						}
					} else {
						if(animations[i][1]>50) {
							animations[i][1]=0;
							// Effect 0 returns to phase 1; the others are set up again, which
							// rechecks their unit.
							if(i==0)animations[i][0]=1;
							else startAnimation(i);
						}
					}
				} break;

			}
		}
	}

	/**
	 * Moves each walker along its waypoints and back, pausing 50 ticks at each end.
	 */
	private void updateWalkers() {
		for(int i=0;i<walkers.length;++i) {
			switch(walkers[i][0]) {
				// Walkers 0, 1 and 2 start at their first waypoint once units 1, 5 and 7 have
				// workers.
				case 0: {
					switch(i) {
						case 0: {
							if(unitWorkers[1]>0) {
								walkers[i][0]=1;
								walkers[i][7]=0;
								walkers[i][6]=0;
								walkers[i][1]=walkPaths[i][0];
								walkers[i][2]=walkPaths[i][1];
							}
						} break;

						case 1: {
							if(unitWorkers[5]>0) {
								walkers[i][0]=1;
								walkers[i][7]=0;
								walkers[i][6]=0;
								walkers[i][1]=walkPaths[i][0];
								walkers[i][2]=walkPaths[i][1];
							}
						} break;

						case 2: {
							if(unitWorkers[7]>0) {
								walkers[i][0]=1;
								walkers[i][7]=0;
								walkers[i][6]=0;
								walkers[i][1]=walkPaths[i][0];
								walkers[i][2]=walkPaths[i][1];
							}
						} break;
					}
				} break;

				case 1:case 3: {
					// Steps while both coordinates differ from the target waypoint; matching
					// either one counts as arrival. Each step adds the next delta of the current
					// direction.
					if(walkers[i][1]!=walkPaths[i][walkers[i][3]*2]&&walkers[i][2]!=walkPaths[i][walkers[i][3]*2+1]) {
						walkers[i][1]+=walkDeltas[walkers[i][5]][walkers[i][7]*2];
						walkers[i][2]+=walkDeltas[walkers[i][5]][walkers[i][7]*2+1];
						++walkers[i][7];
						walkers[i][7]%=4;
						if(sprites[42]!=null) {
							// The walker's y becomes its sort key in drawScene.
							mapMarkers[9+i][0]=walkers[i][2];
						}
						break;
					}

					// Next waypoint forward when going out, backward when returning.
					walkers[i][3]+=(walkers[i][0]==1?1:-1);

					// Past the last waypoint it waits at the far end; below the first it snaps to
					// the start and waits there.
					if((walkers[i][3]>=walkPaths[i].length/2&&walkers[i][0]==1)||(walkers[i][3]<0&&walkers[i][0]==3)) {
						if(walkers[i][0]==1) {
							walkers[i][0]=2;
							walkers[i][6]=50;
							--walkers[i][3];
							walkers[i][7]=0;
						} else {
							walkers[i][0]=4;
							walkers[i][6]=50;
							++walkers[i][3];
							walkers[i][1]=walkPaths[i][0];
							walkers[i][2]=walkPaths[i][1];
							walkers[i][7]=0;
						}
					} else {
						walkers[i][7]=0;
						// New direction from the signs of the difference to the next waypoint;
						// when either difference is zero the old direction stays.
						if(walkPaths[i][walkers[i][3]*2]>walkers[i][1]&&walkPaths[i][walkers[i][3]*2+1]>walkers[i][2]) walkers[i][5]=0;
						else if(walkPaths[i][walkers[i][3]*2]<walkers[i][1]&&walkPaths[i][walkers[i][3]*2+1]>walkers[i][2]) walkers[i][5]=1;
						else if(walkPaths[i][walkers[i][3]*2]>walkers[i][1]&&walkPaths[i][walkers[i][3]*2+1]<walkers[i][2]) walkers[i][5]=2;
						else if(walkPaths[i][walkers[i][3]*2]<walkers[i][1]&&walkPaths[i][walkers[i][3]*2+1]<walkers[i][2]) walkers[i][5]=3;
					}
				} break;

				// Counts down the wait, then turns back or goes idle.
				case 2:case 4: {
					if(walkers[i][6]>0) --walkers[i][6];
					else {
						if(walkers[i][0]==2) {
							walkers[i][0]=3;
						} else walkers[i][0]=0;
					}
				} break;

			}
		}
	}

	// draws buildings and walkers ordered by their y position
	private void drawScene() {
		// Makes 13 passes: each picks the undrawn marker with the smallest y below 128, marks it
		// and draws it, so entries lower on screen cover those above. Units draw their level
		// sprite; walkers draw sprite 42 while moving, frame step plus direction times 4, with the
		// item sprite above them on the way back.
		int highestY=0;
		for(int i=0;i<mapMarkers.length;++i) {
			int max=128;
			for(int j=0;j<mapMarkers.length;++j) {
				if(mapMarkers[j][0]<max&&mapMarkers[j][1]<=0) {
					max=mapMarkers[j][0];
					highestY=j;
				}
			}
			mapMarkers[highestY][1]=1;
			if(highestY<selectedLevels.length) {
				if(selectedLevels[highestY]>=0&&sprites[((highestY)*3)+selectedLevels[highestY]]!=null)
					sprites[((highestY)*3)+selectedLevels[highestY]].draw(offscreenGraphics);
			} else if(highestY>=selectedLevels.length&&sprites[42]!=null) {
				int dude=highestY-9;
				if(walkers[dude][0]==1||walkers[dude][0]==3) {
					sprites[42].setFrame(walkers[dude][7]+walkers[dude][5]*4);
					sprites[42].setPosition(walkers[dude][1],walkers[dude][2]);
					sprites[42].draw(offscreenGraphics);
					if(walkers[dude][0]==3&&sprites[41]!=null) {
						sprites[41].setFrame(walkers[dude][8]);
						sprites[41].setPosition(walkers[dude][1],walkers[dude][2]-sprites[41].height);
						sprites[41].draw(offscreenGraphics);
					}
				}
			}
		}
		// Clears the marks for the next frame.
		for(int i=0;i<mapMarkers.length;++i) {
			mapMarkers[i][1]=0;
		}
		// Effects in phase 1 or 2 are drawn after everything else; phase 2 adds sprite 41 above
		// effects 1 to 3.
		for(int i=0;i<animations.length;++i) {
			switch(animations[i][0]) {
				case 1:case 2: {
					switch(i) {
						case 0: {
							if(sprites[46]!=null&&animations[i][2]<animations[i][4]-1) {
								sprites[46].setFrame(animations[i][2]);
								sprites[46].setPosition(animations[i][6],animations[i][7]);
								sprites[46].draw(offscreenGraphics);
							}
						} break;

						case 1: {
							if(sprites[47]!=null&&sprites[48]!=null) {
								sprites[47].setPosition(animations[i][6],animations[i][7]);
								sprites[47].draw(offscreenGraphics);
								sprites[48].setFrame(animations[i][2]);
								sprites[48].setPosition(animations[i][6]-8,animations[i][7]+0);
								sprites[48].draw(offscreenGraphics);
								if(animations[i][0]==2&&sprites[41]!=null) {
									sprites[41].setFrame(animations[i][5]);
									sprites[41].setPosition(animations[i][6]+sprites[41].width/2,animations[i][7]-sprites[41].height);
									sprites[41].draw(offscreenGraphics);
								}
							}
						} break;

						case 2: {
							if(sprites[44]!=null) {
								sprites[44].setPosition(animations[i][6],animations[i][7]);
								sprites[44].draw(offscreenGraphics);
								if(animations[i][0]==2&&sprites[41]!=null) {
									sprites[41].setFrame(animations[i][5]);
									sprites[41].setPosition(animations[i][6]+sprites[41].width/2,animations[i][7]-sprites[41].height);
									sprites[41].draw(offscreenGraphics);
								}
							}
						} break;

						case 3: {
							if(sprites[49]!=null) {
								sprites[49].setFrame(animations[i][2]);
								if(animations[i][2]==0)
									sprites[49].setPosition(animations[i][6],animations[i][7]);
								else
									sprites[49].setPosition(animations[i][8],animations[i][9]);
								sprites[49].draw(offscreenGraphics);
							}
							if(animations[i][0]==2&&sprites[41]!=null) {
								sprites[41].setFrame(animations[i][5]);
								sprites[41].setPosition(animations[i][6]+sprites[41].width/2,animations[i][7]-sprites[41].height);
								sprites[41].draw(offscreenGraphics);
							}
						} break;

						case 4:case 5: {
							if(sprites[50]!=null) {
								sprites[50].setFrame(animations[i][2]);
								sprites[50].setPosition(animations[i][6],animations[i][7]);
								sprites[50].draw(offscreenGraphics);
							}
						} break;

					}

				} break;

			}
		}
	}

	/**
	 * Starts a new town: 500 money, units 4 and 6 built at level 0, one worker at unit 4, one idle
	 * person and 10 in store column 3.
	 */
	private void resetLevel() {
		year=0;
		turns=0;
		money=500;
		for(int i=0;i<resources.length;++i)
			for(int j=0;j<resources[i].length;++j) resources[i][j]=0;
		for(int i=0;i<unitTimers.length;++i) unitTimers[i]=0;
		for(int i=0;i<unitProgress.length;++i) unitProgress[i]=0;
		for(int i=0;i<unitWorkers.length;++i) unitWorkers[i]=0;
		for(int i=0;i<unitFlashTimer.length;++i) unitFlashTimer[i]=0;
		flashColor=0;

		selectedLevels[0]=-1;
		selectedLevels[1]=-1;
		selectedLevels[2]=-1;
		selectedLevels[3]=-1;
		selectedLevels[4]=0;
		selectedLevels[5]=-1;
		selectedLevels[6]=0;
		selectedLevels[7]=-1;
		selectedLevels[8]=-1;

		unitWorkers[0]=0;
		unitWorkers[1]=0;
		unitWorkers[2]=0;
		unitWorkers[3]=0;
		unitWorkers[4]=1;
		unitWorkers[5]=0;
		idleWorkers=1;
		unitWorkers[7]=0;
		unitWorkers[8]=0;
		resources[4][0]=0;
		resources[4][1]=0;
		resources[4][2]=0;
		resources[4][3]=10;
		resources[4][4]=0;
		resources[4][5]=0;
		resources[4][6]=0;
		eventTimer=0;
		difficulty=0;
		if(inTutorial) {
			// In the tutorial the interval of -1 lets the first tick pass the check with no event
			// and set the interval to the largest int until the script schedules one.
			eventInterval=-1;
			difficulty=2;
		} else eventInterval=3000+randomInt(1501);
		eventTicks=0;
		eventType=-1;
		for(int i=0;i<walkers.length;++i) {
			walkers[i][0]=0;
			walkers[i][3]=0;
			walkers[i][6]=0;
		}
		for(int i=0;i<animations.length;++i) {
			animations[i][0]=0;
			animations[i][1]=0;
			animations[i][2]=0;
		}
	}

	/**
	 * Only drops the reference; createSprite builds a new sprite for the slot next time.
	 */
	private void releaseSprite(int index) {
		sprites[index]=null;
	}

	/**
	 * The file begins with its total size as two little-endian bytes and the body after them is
	 * returned. Example: a header of 64 and 0 gives a 62-byte script.
	 */
	private byte[] readTutorial(int index) {
		try {
			InputStream is=getClass().getResourceAsStream("/data/"+index+".tut");
			byte[] sizebuf=new byte[2];
			is.read(sizebuf,0,2);
			int size=(((sizebuf[1]+256)%256)<<8|((sizebuf[0]+256)%256))-2;
			byte[] buf=new byte[size];
			// Reads until the size the header announces has arrived; a shorter file ends in the
			// catch below.
			new DataInputStream(is).readFully(buf);
			is.close();
			return buf;
		} catch(Exception e) {
			// On failure the script is the single opcode 9, which updateTutorial treats as unknown
			// and so ends the tutorial.
			byte[] ret=new byte[1];
			ret[0]=(byte)9;
			return ret;
		}
	}

	/**
	 * Reads the layout written by packSave and needs at least 116 bytes. Most fields are read
	 * unsigned; levels, event ticks and event type are read signed so -1 comes back.
	 */
	private void loadState(byte[] data) {
		year=((data[3]+256)%256)<<24|((data[2]+256)%256)<<16|((data[1]+256)%256)<<8|((data[0]+256)%256);
		turns=((data[7]+256)%256)<<24|((data[6]+256)%256)<<16|((data[5]+256)%256)<<8|((data[4]+256)%256);
		resources[0][0]=((data[9]+256)%256)<<8|((data[8]+256)%256);
		resources[1][0]=((data[11]+256)%256)<<8|((data[10]+256)%256);
		resources[2][0]=((data[13]+256)%256)<<8|((data[12]+256)%256);
		resources[3][0]=((data[15]+256)%256)<<8|((data[14]+256)%256);
		for(int i=0;i<7;++i) {
			resources[4][i]=((data[16+i*2+1]+256)%256)<<8|((data[16+i*2]+256)%256);
		}
		resources[5][0]=((data[32]+256)%256)<<8|((data[31]+256)%256);
		resources[5][1]=((data[34]+256)%256)<<8|((data[33]+256)%256);
		resources[7][0]=((data[36]+256)%256)<<8|((data[35]+256)%256);
		resources[8][0]=((data[38]+256)%256)<<8|((data[37]+256)%256);
		money=((data[40]+256)%256)<<8|((data[39]+256)%256);
		idleWorkers=((data[41]+256)%256);
		for(int i=0;i<unitTimers.length;++i) {
			unitTimers[i]=((data[42+i*2+1]+256)%256)<<8|((data[42+i*2]+256)%256);
		}
		for(int i=0;i<unitProgress.length;++i) {
			unitProgress[i]=((data[60+i*2+1]+256)%256)<<8|((data[60+i*2]+256)%256);
		}
		for(int i=0;i<unitWorkers.length;++i) {
			unitWorkers[i]=((data[78+i]+256)%256);
		}
		for(int i=0;i<unitFlashTimer.length;++i) {
			unitFlashTimer[i]=((data[87+i]+256)%256);
		}
		flashColor=((data[99]+256)%256)<<24|((data[98]+256)%256)<<16|((data[97]+256)%256)<<8|((data[96]+256)%256);
		for(int i=0;i<selectedLevels.length;++i) {
			selectedLevels[i]=data[100+i];
		}
		eventTimer=((data[110]+256)%256)<<8|((data[109]+256)%256);
		eventInterval=((data[112]+256)%256)<<8|((data[111]+256)%256);
		eventTicks=data[113];
		eventType=data[114];
		difficulty=((data[115]+256)%256);
	}

	/**
	 * Removes the saved-game store; a missing store is ignored.
	 */
	private void deleteSaveStore() {
		try {
			RecordStore.deleteRecordStore("ByteStorage1");
		} catch(Exception e) {
		}
	}

	/**
	 * Save layout, 116 bytes, all little-endian. 0-3 year, 4-7 turns, 8-15 first buffers of units
	 * 0-3, 16-31 store columns 0-7, 31-38 buffers of units 5, 5b, 7 and 8, 39-40 money, 41 spare
	 * people, 42-59 timers, 60-77 progress, 78-86 counts, 87-95 flash timers, 96-99 flash colour,
	 * 100-108 levels, 109-115 event fields. Fields of 2 bytes keep only the low 16 bits.
	 */
	private byte[] packSave() {
		// Levels and the event type are stored as their low byte, so -1 becomes 255 and loadState
		// reads it back signed.
		byte[] ret=new byte[116];
		ret[0]=((byte)(year&0xFF));
		ret[1]=((byte)((year>>>8)&0xFF));
		ret[2]=((byte)((year>>>16)&0xFF));
		ret[3]=((byte)((year>>>24)&0xFF));
		ret[4]=((byte)(turns&0xFF));
		ret[5]=((byte)((turns>>>8)&0xFF));
		ret[6]=((byte)((turns>>>16)&0xFF));
		ret[7]=((byte)((turns>>>24)&0xFF));
		ret[8]=((byte)(resources[0][0]&0xFF));
		ret[9]=((byte)((resources[0][0]>>>8)&0xFF));
		ret[10]=((byte)(resources[1][0]&0xFF));
		ret[11]=((byte)((resources[1][0]>>>8)&0xFF));
		ret[12]=((byte)(resources[2][0]&0xFF));
		ret[13]=((byte)((resources[2][0]>>>8)&0xFF));
		ret[14]=((byte)(resources[3][0]&0xFF));
		ret[15]=((byte)((resources[3][0]>>>8)&0xFF));
		for(int i=0;i<resources[4].length;++i) {
			ret[16+i*2]=(byte)(resources[4][i]&0xFF);
			ret[16+i*2+1]=((byte)((resources[4][i]>>>8)&0xFF));
		}
		ret[31]=((byte)(resources[5][0]&0xFF));
		ret[32]=((byte)((resources[5][0]>>>8)&0xFF));
		ret[33]=((byte)(resources[5][1]&0xFF));
		ret[34]=((byte)((resources[5][1]>>>8)&0xFF));
		ret[35]=((byte)(resources[7][0]&0xFF));
		ret[36]=((byte)((resources[7][0]>>>8)&0xFF));
		ret[37]=((byte)(resources[8][0]&0xFF));
		ret[38]=((byte)((resources[8][0]>>>8)&0xFF));
		ret[39]=((byte)(money&0xFF));
		ret[40]=((byte)((money>>>8)&0xFF));
		ret[41]=((byte)(idleWorkers&0xFF));
		for(int i=0;i<unitTimers.length;++i) {
			ret[42+i*2]=(byte)(unitTimers[i]&0xFF);
			ret[42+i*2+1]=((byte)((unitTimers[i]>>>8)&0xFF));
		}
		for(int i=0;i<unitProgress.length;++i) {
			ret[60+i*2]=(byte)(unitProgress[i]&0xFF);
			ret[60+i*2+1]=((byte)((unitProgress[i]>>>8)&0xFF));
		}
		for(int i=0;i<unitWorkers.length;++i) {
			ret[78+i]=(byte)(unitWorkers[i]&0xFF);
		}
		for(int i=0;i<unitFlashTimer.length;++i) {
			ret[87+i]=(byte)(unitFlashTimer[i]&0xFF);
		}
		ret[96]=((byte)((flashColor)&0xFF));
		ret[97]=((byte)((flashColor>>>8)&0xFF));
		ret[98]=((byte)((flashColor>>>16)&0xFF));
		ret[99]=((byte)((flashColor>>>24)&0xFF));
		for(int i=0;i<selectedLevels.length;++i) {
			ret[100+i]=(byte)(selectedLevels[i]&0xFF);
		}
		ret[109]=((byte)(eventTimer&0xFF));
		ret[110]=((byte)((eventTimer>>>8)&0xFF));
		ret[111]=((byte)(eventInterval&0xFF));
		ret[112]=((byte)((eventInterval>>>8)&0xFF));
		ret[113]=(byte)(eventTicks&0xFF);
		ret[114]=(byte)(eventType&0xFF);
		ret[115]=(byte)(difficulty&0xFF);
		return ret;
	}

	/**
	 * Score: 10 per person, 100 per built level step, every stored item, money, and the year counted
	 * up to 500.
	 */
	private int computeScore() {
		// Example: a fresh town has 2 people, two units at level 0, 10 stored and 500 money,
		// scoring 20+200+10+500 = 730.
		int ret=countPopulation()*10;
		for(int i=0;i<selectedLevels.length;++i) {
			if(selectedLevels[i]>=0)
				ret+=100*(selectedLevels[i]+1);
		}
		for(int i=0;i<resources[4].length;++i) ret+=resources[4][i];
		ret+=money;
		if(year>500) ret+=500;
		else ret+=year;
		return ret;
	}

	/**
	 * Loads the whole language file into langData; the path has no leading slash, so it resolves
	 * against this class's package. A failure leaves langData as it was.
	 */
	private void loadLanguage(String language) {
		try {
			InputStream is=getClass().getResourceAsStream("lang/"+language+".lng");
			byte[] sizebuf=new byte[2];
			is.read(sizebuf,0,2);
			int size=(((sizebuf[1]+256)%256)<<8|((sizebuf[0]+256)%256))-2;
			byte[] buf=new byte[size];
			new DataInputStream(is).readFully(buf);
			is.close();
			langData=buf;
		} catch(Exception e) {
		}
	}

	/**
	 * Returns string index of the language file. Its begin and end come from two consecutive
	 * 16-bit little-endian offsets, so each string ends where the next begins. Example: index 0
	 * reads begin from bytes 3-4 and end from bytes 5-6. Byte 0 picks the encoding.
	 */
	public static String getText(int index) {
		++index;
		int offset=index*2;
		int end=(((langData[offset+4]+256)%256)<<8|((langData[offset+3]+256)%256));
		int begin=(((langData[offset+2]+256)%256)<<8|((langData[offset+1]+256)%256));
		byte[] text=new byte[end-begin];
		System.arraycopy(langData,begin,text,0,text.length);
		switch(langData[0]) {
			// One byte per character in the platform's default encoding; in every case carriage
			// returns become newlines.
			case 0: {
				return new String(text,0,text.length).replace('\r','\n');
			}

			// Two bytes per character, low byte first.
			case 1: {
				StringBuffer buffer=new StringBuffer(text.length/2);
				for(int i=0;i<text.length-1;i+=2) {
					buffer.append((char)(((text[i+1]+256)%256)<<8|((text[i]+256)%256)));
				}
				return buffer.toString().replace('\r','\n');
			}

			// Modified UTF-8: a big-endian length is put in front so readUTF can decode it; a
			// decoding error gives null.
			case 2: {
				byte[] real=new byte[text.length+2];
				real[0]=(byte)(text.length>>>8);
				real[1]=(byte)(text.length);
				System.arraycopy(text,0,real,2,text.length);
				try {
					return new DataInputStream(new ByteArrayInputStream(real)).readUTF().replace('\r','\n');
				} catch(Exception e) {
					return null;
				}
			}

		}
		// An unknown encoding byte gives null.
		return null;
	}

	// static accessors for private state
	static GameCanvas getGameCanvas(Townsmen townsmen) {
		// Let code in this package read the canvas and step private counters; the increments
		// return the value before the step.
		return townsmen.gameCanvas;
	}

	static int incrementTurns(Townsmen townsmen) {
		return townsmen.turns++;
	}

	static int getTurns(Townsmen townsmen) {
		return townsmen.turns;
	}

	static int incrementYear(Townsmen townsmen) {
		return townsmen.year++;
	}

	static int incrementScriptCounter(Townsmen townsmen) {
		return townsmen.scriptCounter++;
	}
}

/*
 * Checks Townsmen's rules on a new town whose updating flag is off, so the town moves only through
 * the methods each test calls by name. Fields and arrays are read and written with emu.Phone's
 * get, set and call, which ties the tests to the game's private names. Key tests turn updating
 * back on before they press anything.
 */
import static emu.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import emu.MidletRunner;

/** The root MIDlet's game rules, run on a town whose clock is stopped. */
@RunWith(MidletRunner.class)
@MidletRunner.Resources("res/townsmen")
public class TownsmenRulesTest {

    private Townsmen game;

    @Before
    public void town() {
        game = (Townsmen) start("res/townsmen.jad", "Townsmen", true);
        press(-5);
        waitFor("the main menu", 5000, () -> game.screen == 4);
        select("New game");
        command("Yes");
        waitFor("the town", 5000, () -> game.screen == 12 && game.state == 1);
        // With updating off, ticks leave the town alone, and the tests move it forward only by
        // calling update methods.
        Townsmen.getGameCanvas(game).updating = false;
        pause(300);
    }

    @After
    public void stop() {
        Townsmen.getGameCanvas(game).running = false;
    }

    private int[] ints(String name) {
        return (int[]) get(game, name);
    }

    private int[][] resources() {
        return (int[][]) get(game, "resources");
    }

    private int num(String name) {
        return ((Integer) get(game, name)).intValue();
    }

    @Test
    public void staffedUnitsProduceUpToTheirStorageAndTheStorehouseCollects() {
        ints("selectedLevels")[0] = 0;
        ints("unitWorkers")[0] = 1;
        resources()[4][1] = 50;
        ints("unitProgress")[0] = 300;
        // Worked case: if one batch makes 2 of good 0, good 1 in the store falls from 50 to 48,
        // one input taken per item made.
        call(game, "updateUnits");
        int made = resources()[0][0];
        assertTrue(made >= 1 && made <= 3);
        assertEquals(50 - made, resources()[4][1]);
        resources()[0][0] = 59;
        ints("unitProgress")[0] = 300;
        call(game, "updateUnits");
        assertEquals(60, resources()[0][0]);
        // an idle unit makes nothing
        ints("unitWorkers")[0] = 0;
        ints("unitProgress")[0] = 300;
        resources()[0][0] = 0;
        call(game, "updateUnits");
        assertEquals(0, resources()[0][0]);
        // the storehouse moves unit 0's goods into store column 2
        ints("unitWorkers")[0] = 1;
        resources()[0][0] = 20;
        ints("unitProgress")[0] = 0;
        // Unit 0's progress of 0 keeps it from making more, while the storehouse's 200 makes it
        // collect; the sum checks that goods only move, so 20 made plus 5 stored stays 25.
        ints("unitProgress")[4] = 200;
        int stored = resources()[4][2];
        call(game, "updateUnits");
        assertTrue(resources()[0][0] < 20);
        assertEquals(20 + stored, resources()[0][0] + resources()[4][2]);
    }

    @Test
    public void upkeepWarnsYellowOrRedAndAShortPaymentDowngrades() {
        ints("selectedLevels")[0] = 1;
        ints("unitTimers")[0] = 950;
        resources()[4][0] = 10;
        resources()[4][2] = 10;
        resources()[4][6] = 10;
        // A timer of 950 at level 1, with 10 each of goods 0, 2 and 6, gives yellow; emptying good
        // 6 gives red.
        call(game, "checkUpkeep", Integer.valueOf(0));
        assertEquals(0xFFFF00, num("flashColor"));
        ints("unitFlashTimer")[0] = 0;
        resources()[4][6] = 0;
        call(game, "checkUpkeep", Integer.valueOf(0));
        assertEquals(0xFF0000, num("flashColor"));
        resources()[4][6] = 10;
        ints("unitTimers")[0] = 1001;
        // Once the timer has passed, the unit pays 5 of good 0 and 50 of the starting 500 gold and
        // keeps level 1; paid again with good 6 empty, it drops to level 0.
        call(game, "payUpkeep", Integer.valueOf(0));
        assertEquals(1, ints("selectedLevels")[0]);
        assertEquals(5, resources()[4][0]);
        assertEquals(500 - 50, num("money"));
        resources()[4][6] = 0;
        ints("unitTimers")[0] = 1001;
        call(game, "payUpkeep", Integer.valueOf(0));
        assertEquals(0, ints("selectedLevels")[0]);
        assertEquals(0, resources()[4][6]);
    }

    @Test
    public void tradeStopsAtMoneyAndStorageLimits() {
        Townsmen.getGameCanvas(game).updating = true;
        press('5');
        press('5');
        assertEquals(3, game.state);
        set(game, "tradeGold", Integer.valueOf(9997));
        set(game, "tradeAmount", Integer.valueOf(5));
        press('8');
        assertEquals(5, num("tradeAmount"));
        set(game, "tradeGold", Integer.valueOf(1000));
        // Goods 1 and 3 now sum to 500, so key 2 buys no more; emptying good 1 lets the amount
        // rise to 6.
        resources()[4][1] = 500 - resources()[4][3];
        press('2');
        assertEquals(5, num("tradeAmount"));
        resources()[4][1] = 0;
        press('2');
        assertEquals(6, num("tradeAmount"));
    }

    @Test
    public void workersStayWithinTheUnitAndHousingLimits() {
        Townsmen.getGameCanvas(game).updating = true;
        press('7');
        set(game, "cursor", Integer.valueOf(4));
        press(-5);
        assertEquals(8, game.state);
        // the storehouse takes 5 workers at level 0
        set(game, "editIdle", Integer.valueOf(10));
        for (int i = 0; i < 6; i++) {
            // Unit 4 starts here with 1 worker, so the six presses move only 4 of the 10 idle,
            // leaving 5 workers and 6 idle.
            press('2');
        }
        assertEquals(5, ints("editWorkers")[4]);
        assertEquals(6, num("editIdle"));
        // recruiting into housing costs food and gold and stops at its limit of 30 people
        set(game, "cursor", Integer.valueOf(6));
        // snapshot is the live editStock array, so the checks below see the editor's changes to
        // good 3.
        int[] snapshot = ints("editStock");
        snapshot[3] = 1;
        set(game, "editIdle", Integer.valueOf(25));
        // At 25 idle nobody is recruited. At 6 idle one person is, costing the 1 of good 3, and
        // once that is gone a second press adds nobody. Key 8 undoes the recruit and returns the
        // 1.
        press('2');
        assertEquals(25, num("editIdle"));
        set(game, "editIdle", Integer.valueOf(6));
        press('2');
        assertEquals(7, num("editIdle"));
        assertEquals(0, snapshot[3]);
        press('2');
        assertEquals(7, num("editIdle"));
        press('8');
        assertEquals(6, num("editIdle"));
        assertEquals(1, snapshot[3]);
        // Key code 125 leaves the editor for state 7 without keeping the edits, so unit 4 still
        // has 1 worker, not 5.
        press(125);
        assertEquals(7, game.state);
        assertEquals(1, ints("unitWorkers")[4]);
    }

    @Test
    public void saveLayoutRoundTripsAndTheScoreCountsTheTown() {
        set(game, "year", Integer.valueOf(0x01020304));
        set(game, "turns", Integer.valueOf(1600));
        resources()[4][5] = 77;
        ints("selectedLevels")[2] = 2;
        byte[] save = (byte[]) call(game, "packSave");
        assertEquals(116, save.length);
        // The year 0x01020304 is stored low byte first as 4, 3, 2, 1, and turns 1600 (0x640) as
        // 0x40, 6, 0, 0.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 0x40, 6, 0, 0}, java.util.Arrays.copyOf(save, 8));
        set(game, "year", Integer.valueOf(0));
        resources()[4][5] = 0;
        ints("selectedLevels")[2] = -1;
        call(game, "loadState", save);
        assertEquals(0x01020304, num("year"));
        assertEquals(1600, num("turns"));
        assertEquals(77, resources()[4][5]);
        assertEquals(2, ints("selectedLevels")[2]);
        set(game, "year", Integer.valueOf(3));
        // 2 people, storehouse and housing at level 0 and level 2 of unit 2, the store and money
        int store = 0;
        for (int i = 0; i < 8; i++) {
            store += resources()[4][i];
        }
        assertEquals(2 * 10 + 100 + 100 + 300 + store + 500 + 3, ((Integer) call(game, "computeScore")).intValue());
        set(game, "year", Integer.valueOf(900));
        // The year adds to the score only up to 500: year 3 adds 3, and year 900 adds 500.
        assertEquals(2 * 10 + 100 + 100 + 300 + store + 500 + 500, ((Integer) call(game, "computeScore")).intValue());
    }

    @Test
    public void autosaveEvery1500TurnsOnlyWhenItIsOn() {
        // options is static, so the value set here outlives this test's game.
        Townsmen.options[1] = false;
        set(game, "turns", Integer.valueOf(1500));
        call(game, "autoSave");
        assertFalse(((Boolean) get(game, "hasSave")).booleanValue());
        Townsmen.options[1] = true;
        set(game, "turns", Integer.valueOf(1499));
        call(game, "autoSave");
        assertFalse(((Boolean) get(game, "hasSave")).booleanValue());
        set(game, "turns", Integer.valueOf(1500));
        // At turn 1500 with option 1 on, a save is made, turns move on to 1501, and record 1 holds
        // 116 bytes, the size of packSave.
        call(game, "autoSave");
        assertTrue(((Boolean) get(game, "hasSave")).booleanValue());
        assertEquals(1501, num("turns"));
        assertEquals(116, ((byte[]) call(game, "readRecord", Integer.valueOf(1))).length);
    }

    @Test
    public void aDueEventStrikesAndTheNextOneIsScheduled() {
        set(game, "eventType", Integer.valueOf(2));
        set(game, "eventInterval", Integer.valueOf(10));
        set(game, "eventTimer", Integer.valueOf(11));
        // eventTimer 11 has passed eventInterval 10, so event 2 strikes: screenTimer goes to 300,
        // the timer resets, and the next interval is drawn between 3000 and 4500.
        call(game, "updateEvents");
        assertEquals(300, num("screenTimer"));
        assertEquals(0, num("eventTimer"));
        assertTrue(num("eventInterval") >= 3000 && num("eventInterval") <= 4500);
        // a frozen town makes nothing
        ints("selectedLevels")[0] = 0;
        ints("unitWorkers")[0] = 1;
        resources()[4][1] = 50;
        ints("unitProgress")[0] = 300;
        Townsmen.getGameCanvas(game).updating = true;
        pause(500);
        Townsmen.getGameCanvas(game).updating = false;
        assertEquals(0, resources()[0][0]);
        // screenTimer falling below 300 shows that ticks ran during the 500 ms, so unit 0's zero
        // output comes from the event, not from a stopped clock.
        assertTrue(num("screenTimer") < 300);
    }
}

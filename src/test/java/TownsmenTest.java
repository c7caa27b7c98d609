/*
 * Plays the Townsmen MIDlet in MicroEmulator through emu.Phone: keys, list items and commands go
 * in, and the tests wait on the game's screen and state numbers or read its private fields by
 * name. start(boolean) ends the previous game's canvas loop before starting again. A start with
 * fresh false keeps what the last run stored, which the options and highscore tests read back.
 */
import static emu.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import emu.MidletRunner;

/** The root MIDlet in MicroEmulator, worked through its screens, keys and commands. */
@RunWith(MidletRunner.class)
@MidletRunner.Resources("res/townsmen")
public class TownsmenTest {

    private static final String JAD = "res/townsmen.jad";
    private Townsmen game;

    private void start(boolean fresh) {
        stop();
        game = (Townsmen) emu.Phone.start(JAD, "Townsmen", fresh);
    }

    @After
    public void stop() {
        // A test may fail before the game or its canvas exists.
        if (game != null && Townsmen.getGameCanvas(game) != null) {
            Townsmen.getGameCanvas(game).running = false;
        }
    }

    private void toMenu() {
        press(-5);
        // Waiting for the List as well as screen 4 makes sure select has the menu to work on.
        waitFor("the main menu", 8000, () -> game.screen == 4 && current() instanceof List);
    }

    private void newTown() {
        toMenu();
        select("New game");
        command("Yes");
        waitFor("the town", 5000, () -> game.screen == 12 && game.state == 1);
    }

    private void ok() {
        // The Command is read from the game's field, so the test sends the very object the game
        // added.
        command((Command) get(game, "okCommand"));
    }

    private void cancel() {
        command((Command) get(game, "cancelCommand"));
    }

    private int num(String name) {
        return ((Integer) get(game, name)).intValue();
    }

    private int money() {
        return num("money");
    }

    private int[][] resources() {
        return (int[][]) get(game, "resources");
    }

    @Test
    public void startShowsLogoThenSplashThenMenu() {
        start(true);
        // Screen 1 is checked at once after start; screen 2 and then the menu follow on timers.
        assertEquals(1, game.screen);
        waitFor("the second splash", 4500, () -> game.screen == 2);
        waitFor("the main menu", 6500, () -> game.screen == 4 && current() instanceof List);
        assertEquals("Main menu", ((List) current()).getTitle());
    }

    @Test
    public void newGameAsksFirstAndNoOpensHelp() {
        start(true);
        toMenu();
        // A fresh start has no save, so the menu has no Continue.
        assertFalse(has("Continue"));
        select("New game");
        assertEquals(18, game.screen);
        // No on the confirm screen 18 opens the help list, screen 16, with its 6 topics.
        command("No");
        assertEquals(16, game.screen);
        assertEquals(6, ((List) current()).size());
        select("Building");
        Form text = (Form) current();
        assertTrue(((StringItem) text.get(0)).getText().startsWith("Open the build menu"));
    }

    @Test
    public void optionsAreToggledStoredAndReadAtTheNextStart() {
        start(true);
        toMenu();
        select("Options");
        assertTrue(Townsmen.options[0]);
        game.playSound(2);
        // With sound on, sound 2 becomes current; once Sound is toggled off, playSound(4) leaves 2
        // current, so no new sound starts.
        assertEquals(2, SoundManager.getCurrent(game.soundManager));
        select("Sound");
        assertFalse(Townsmen.options[0]);
        game.playSound(4);
        assertEquals(2, SoundManager.getCurrent(game.soundManager));
        assertSame(Townsmen.images[33], ((List) current()).getImage(0));
        command("Back");
        // A start with fresh false reads the stored options: sound stays off, and option 1, the
        // autosave switch in the rules test, stays on.
        start(false);
        assertFalse(Townsmen.options[0]);
        assertTrue(Townsmen.options[1]);
    }

    @Test
    public void creditsShowTheirTextAndAboutTheVersion() {
        start(true);
        toMenu();
        select("Credits");
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().startsWith("Programming"));
        command("Back");
        select("About");
        assertTrue(((Alert) current()).getString().endsWith("\n1.0.0"));
    }

    @Test
    public void exitEndsTheMidlet() {
        start(true);
        toMenu();
        select("Exit");
        waitFor("the end", 3000, () -> org.microemu.MIDletBridge.getMIDletContext(game) == null);
    }

    @Test
    public void townYearsCountAndHashPausesWithNumbers() {
        start(true);
        newTown();
        int turns = Townsmen.getTurns(game);
        waitFor("time to pass", 3000, () -> Townsmen.getTurns(game) > turns + 5);
        // a warning sound, then the music again when its message ends
        game.playSound(2);
        set(game, "messageTimer", Integer.valueOf(0));
        // Setting messageTimer to 0 ends the warning's message, after which sound 1 plays again.
        waitFor("the music", 2000, () -> SoundManager.getCurrent(game.soundManager) == 1);
        // Key # stops the clock and shows numbers. Turns stay the same for 500 ms, and key 1
        // starts the clock again in state 1.
        press('#');
        assertFalse(Townsmen.getGameCanvas(game).updating);
        assertTrue(((Boolean) get(game, "showNumbers")).booleanValue());
        int stopped = Townsmen.getTurns(game);
        pause(500);
        assertEquals(stopped, Townsmen.getTurns(game));
        press('1');
        assertTrue(Townsmen.getGameCanvas(game).updating);
        assertEquals(1, game.state);
    }

    @Test
    public void buildMenuUpgradesWhenAffordableAndTheCodeAddsGold() {
        start(true);
        newTown();
        ok();
        assertEquals(5, game.state);
        int before = money();
        int[] code = {'6', '2', '9', '7', '4', '6', '2'};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        assertEquals(before + 500, money());
        set(game, "cursor", Integer.valueOf(0));
        ok();
        assertEquals(6, game.state);
        // the first level of unit 0 costs 2, 10 and 150 gold
        resources()[4][0] = 1;
        resources()[4][1] = 10;
        // With 1 of good 0 the level stays at -1, so nothing is built. With 2, the unit reaches
        // level 0, spending all of goods 0 and 1 and 150 gold.
        press(-5);
        assertEquals(-1, ((int[]) get(game, "selectedLevels"))[0]);
        resources()[4][0] = 2;
        int gold = money();
        press(-5);
        assertEquals(0, ((int[]) get(game, "selectedLevels"))[0]);
        assertEquals(gold - 150, money());
        assertEquals(0, resources()[4][0]);
        assertEquals(0, resources()[4][1]);
        // a unit at level 2 has no next level, and confirming charges nothing
        ((int[]) get(game, "selectedLevels"))[0] = 2;
        press(-5);
        assertEquals(2, ((int[]) get(game, "selectedLevels"))[0]);
        assertEquals(gold - 150, money());
    }

    @Test
    public void tradeBuysWithinMoneyAndOkKeepsCancelDrops() {
        start(true);
        newTown();
        press('5');
        assertEquals(2, game.state);
        press('5');
        assertEquals(3, game.state);
        int price = game.tradePrices[0][0];
        press('2');
        assertEquals(1, num("tradeAmount"));
        hold('2');
        // Holding 2 repeats the step, taking the amount from 1 to 12.
        assertEquals(12, num("tradeAmount"));
        ok();
        assertEquals(2, game.state);
        assertEquals(12, resources()[4][0]);
        // Worked case: at a price of 3, buying 12 costs 36 and leaves 464.
        assertEquals(500 - 12 * price, money());
        press('5');
        press('8');
        cancel();
        assertEquals(12, resources()[4][0]);
        set(game, "money", Integer.valueOf(0));
        press('5');
        press('2');
        // With no money, key 2 cannot add, so the amount stays at the 12 left from the last trade.
        assertEquals(12, num("tradeAmount"));
    }

    @Test
    public void workersMoveWithinTheLimitsAndOkKeeps() {
        start(true);
        newTown();
        press('7');
        assertEquals(7, game.state);
        set(game, "cursor", Integer.valueOf(4));
        ok();
        assertEquals(8, game.state);
        // The storehouse starts with 1 worker and 1 person idle. One press of 8 makes 2 idle, the
        // second finds the storehouse empty, and ok writes 0 and 2 back.
        press('8');
        assertEquals(2, num("editIdle"));
        press('8');
        assertEquals(2, num("editIdle"));
        ok();
        assertEquals(7, game.state);
        assertEquals(0, ((int[]) get(game, "unitWorkers"))[4]);
        assertEquals(2, num("idleWorkers"));
    }

    @Test
    public void buildingInfoAndTheUpkeepOverview() {
        start(true);
        newTown();
        press('1');
        assertEquals(1, game.state);
        ((int[]) get(game, "selectedLevels"))[0] = 0;
        press('1');
        // With unit 0 built, key 1 opens its info in state 9; ok goes on to state 11, and key 1
        // goes back to 9.
        assertEquals(9, game.state);
        ok();
        assertEquals(11, game.state);
        press('1');
        assertEquals(9, game.state);
        cancel();
        // Key 0 opens the upkeep overview in state 12; key 1 returns to the town.
        press('0');
        assertEquals(12, game.state);
        int[] totals = (int[]) get(game, "resourceTotals");
        assertEquals(5, totals[7]);
        press('1');
        assertEquals(1, game.state);
    }

    @Test
    public void leavingStoresTheScoreAndContinueRestoresTheTown() {
        start(true);
        newTown();
        set(game, "money", Integer.valueOf(1234));
        cancel();
        // Cancel in the town opens the leave screen 13 and already stores a high score above the
        // 1234 gold, since the score counts money and more.
        assertEquals(13, game.screen);
        int score = num("highScore");
        assertTrue(score > 1234);
        command("Yes");
        waitFor("the menu", 3000, () -> game.screen == 4);
        select("Continue");
        waitFor("the town", 3000, () -> game.screen == 12 && game.state == 1);
        assertEquals(1234, money());
        start(false);
        toMenu();
        select("Highscore");
        assertEquals("Score " + score, ((StringItem) ((Form) current()).get(0)).getText());
        // Reset then Yes zeroes the high score, and a restart that keeps stored data still reads
        // 0.
        command("Reset");
        command("Yes");
        assertEquals(0, num("highScore"));
        start(false);
        assertEquals(0, num("highScore"));
    }

    @Test
    public void gameOverWhenNobodyIsLeft() {
        start(true);
        newTown();
        // Leaving the first town saves it, so hasSave being false below shows that game over
        // removed the save.
        cancel();
        command("Yes");
        waitFor("the menu", 3000, () -> game.screen == 4);
        select("New game");
        command("Yes");
        waitFor("the town", 5000, () -> game.screen == 12 && game.state == 1);
        Townsmen.getGameCanvas(game).updating = false;
        set(game, "idleWorkers", Integer.valueOf(0));
        set(game, "unitWorkers", new int[9]);
        resources()[4][3] = 0;
        ((int[]) get(game, "unitTimers"))[6] = 5000;
        // With no idle or placed workers and none of good 3, housing's due upkeep leaves nobody,
        // and state 4 is game over.
        call(game, "payUpkeep", Integer.valueOf(6));
        assertEquals(4, game.state);
        // the text is drawn on one line, centred on the 128 pixel wide screen image
        int width = ((Image) get(game, "offscreenImage")).getWidth();
        assertTrue(Font.getDefaultFont().stringWidth(Townsmen.getText(20)) <= width);
        assertFalse(((Boolean) get(game, "hasSave")).booleanValue());
        Townsmen.getGameCanvas(game).updating = true;
        // The clock runs again so gameOverTicks can pass 50 before the key that returns to the
        // menu, which now has no Continue.
        waitFor("the delay", 8000, () -> num("gameOverTicks") > 50);
        press('1');
        assertEquals(4, game.screen);
        assertFalse(has("Continue"));
    }

    @Test
    public void theTownTutorialRunsToItsEndWithNoKey() {
        start(true);
        toMenu();
        select("Help");
        select("The town");
        command("Tutorial");
        waitFor("the tutorial town", 5000, () -> game.screen == 12 && game.inTutorial);
        // With no key pressed, the script plays on until help screen 16 and clears inTutorial.
        waitFor("the end of the script", 20000, () -> game.screen == 16);
        assertFalse(game.inTutorial);
    }

    @Test
    public void tutorialRunsItsScriptAndCancelOpensItsMenu() {
        start(true);
        toMenu();
        select("Help");
        select("Resources");
        command("Tutorial");
        waitFor("the tutorial town", 5000, () -> game.screen == 12 && game.state == 1 && game.inTutorial);
        // The tutorial town starts with 500 gold; its script sends key 5 by itself, seen as state
        // 2.
        assertEquals(500, money());
        waitFor("the injected 5", 8000, () -> game.state == 2);
        cancel();
        // Cancel opens the tutorial's own menu, screen 15, and No returns to the town while the
        // script runs on.
        assertEquals(15, game.screen);
        command("No");
        assertEquals(12, game.screen);
        waitFor("the end of the script", 20000, () -> game.screen == 16);
        assertFalse(game.inTutorial);
    }

    @Test
    public void hidingPausesTheTownAndAKeyResumes() {
        start(true);
        newTown();
        // hideNotify sets pauseRequested; the clock stops within 300 ms, and a key clears the
        // request and starts the clock again.
        Townsmen.getGameCanvas(game).hideNotify();
        assertTrue(game.pauseRequested);
        pause(300);
        assertFalse(Townsmen.getGameCanvas(game).updating);
        press('1');
        assertTrue(Townsmen.getGameCanvas(game).updating);
        assertFalse(game.pauseRequested);
    }
}

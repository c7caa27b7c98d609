/*
 * Drives the Townsmen MIDlet as a player would, with the key codes this version sends, and checks
 * its screens, states and fields, mostly read or set through Phone's reflection helpers. Each test
 * starts the MIDlet itself, either fresh or with the record stores of the run before. After each
 * test, stop moves any timed splash on to the main menu and clears the game canvas's running flag.
 * Screen and state numbers are checked as plain values; for example, screen 4 is waited on as the
 * main menu, and screen 12 with state 1 as the town.
 */
package unnamed;

import static emu.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import emu.MidletRunner;
import org.microemu.MIDletBridge;

/** unnamed.Townsmen in MicroEmulator, worked with its own key codes. */
@RunWith(MidletRunner.class)
@MidletRunner.Resources("res/unnamed")
public class UnnamedTownsmenTest {

    /**
     * These match the codes the device descriptor test reads for the UP, DOWN, SOFT1 and SOFT2
     * buttons.
     */
    private static final int OK = -20, BACK = -21, UP = -10, DOWN = -11;
    private Townsmen game;

    private void start(boolean fresh) {
        // stop runs first, so a game left by an earlier start in the same test is moved off its
        // splash screens before the next one starts.
        stop();
        game = (Townsmen) emu.Phone.start("res/unnamed.jad", "unnamed.Townsmen", fresh);
    }

    @After
    public void stop() {
        if (game != null && (game.screen == 1 || game.screen == 2)) {
            // a timed screen would show the next one through Host, on whichever MIDlet runs then
            press(OK);
            waitFor("the main menu", 8000, () -> game.screen == 4);
        }
        if (game != null && Townsmen.getGameCanvas(game) != null) {
            Townsmen.getGameCanvas(game).running = false;
        }
    }

    private void toMenu() {
        // OK is pressed on the logo, and the menu then has up to 8 s to show as a List.
        waitFor("the logo", 3000, () -> game.screen == 1);
        press(OK);
        waitFor("the main menu", 8000, () -> game.screen == 4 && current() instanceof List);
    }

    private void newTown() {
        toMenu();
        select("New game");
        // New game asks for confirmation on screen 18 first, as the select test shows; Yes accepts
        // it.
        command("Yes");
        waitFor("the town", 5000, () -> game.screen == 12 && game.state == 1);
    }

    private int num(String name) {
        // This works only for int fields, whose values come boxed as Integer.
        return ((Integer) get(game, name)).intValue();
    }

    private int[][] stock() {
        return (int[][]) get(game, "stock");
    }

    @Test
    public void startAppShowsLogoThenSplashThenMenu() {
        start(true);
        // Host.midlet must hold the very instance the emulator started.
        assertSame(game, Host.midlet);
        waitFor("the second splash", 4500, () -> game.screen == 2);
        waitFor("the main menu", 6500, () -> game.screen == 4);
    }

    @Test
    public void selectCommandPicksTheHighlightedEntry() {
        start(true);
        toMenu();
        assertFalse(has("Continue"));
        ((List) current()).setSelectedIndex(1, true);
        // With entry 1 highlighted by hand, Select opens screen 16; entry 3 of that list then
        // shows a Form whose first item starts with "Key 7".
        command("Select");
        assertEquals(16, game.screen);
        ((List) current()).setSelectedIndex(3, true);
        command("Select");
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().startsWith("Key 7"));
        command("Back");
        // Two Backs return to the main menu, where New game shows screen 18 and No leads to screen
        // 16.
        command("Back");
        select("New game");
        assertEquals(18, game.screen);
        command("No");
        assertEquals(16, game.screen);
    }

    @Test
    public void autosaveOptionIsStoredAndReadAtTheNextStart() {
        start(true);
        toMenu();
        select("Options");
        List options = (List) current();
        // Entry 0 is on after a fresh start; unticking it and leaving with Back clears options[0],
        // and a restart that keeps the record stores still reads it as false.
        assertTrue(options.isSelected(0));
        options.setSelectedIndex(0, false);
        command("Back");
        assertFalse(Townsmen.options[0]);
        start(false);
        assertFalse(Townsmen.options[0]);
    }

    @Test
    public void aboutShowsTheVersionAndExitEndsTheMidlet() {
        start(true);
        toMenu();
        select("About");
        assertTrue(((Alert) current()).getString().endsWith("\n1.0.0"));
        command(Alert.DISMISS_COMMAND);
        waitFor("the menu", 3000, () -> current() instanceof List);
        select("Exit");
        waitFor("the end", 3000, () -> MIDletBridge.getMIDletContext(game) == null);
    }

    @Test
    public void townDaysCountAndHashPausesWithNumbers() {
        start(true);
        newTown();
        int ticks = Townsmen.getTicks(game);
        // More than 5 ticks within 3 s show that the town runs before '#' is pressed.
        waitFor("time to pass", 3000, () -> Townsmen.getTicks(game) > ticks + 5);
        press('#');
        // '#' stops updates and shows text 27; a number key such as '1' resumes them in state 1.
        assertFalse(Townsmen.getGameCanvas(game).updating);
        assertEquals(Townsmen.getText(27), game.message);
        press('1');
        assertTrue(Townsmen.getGameCanvas(game).updating);
        assertEquals(1, game.state);
    }

    @Test
    public void buildMenuUpgradesWhenAffordableAndTheCodeAddsGold() {
        start(true);
        newTown();
        press(OK);
        assertEquals(5, game.state);
        set(game, "gold", Integer.valueOf(9600));
        int[] code = {'6', '2', '9', '7', '4', '6', '2'};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        assertEquals(9999, num("gold"));
        set(game, "selection", Integer.valueOf(0));
        press(OK);
        assertEquals(6, game.state);
        // With stock()[4][1] at 9, the upgrade from level -1 is refused; at 10 it goes through to
        // level 0 and costs 150 gold, taking 9999 down to 9849.
        stock()[4][0] = 2;
        stock()[4][1] = 9;
        press(OK);
        assertEquals(-1, ((int[]) get(game, "buildingLevels"))[0]);
        stock()[4][1] = 10;
        press(OK);
        assertEquals(0, ((int[]) get(game, "buildingLevels"))[0]);
        assertEquals(9999 - 150, num("gold"));
        // a building at level 2 has no next level, and confirming charges nothing
        ((int[]) get(game, "buildingLevels"))[0] = 2;
        press(OK);
        assertEquals(2, ((int[]) get(game, "buildingLevels"))[0]);
        assertEquals(9999 - 150, num("gold"));
        press(BACK);
        assertEquals(5, game.state);
    }

    @Test
    public void tradeWithinTheLimitsOkKeepsBackDrops() {
        start(true);
        newTown();
        press('5');
        assertEquals(2, game.state);
        press(OK);
        assertEquals(3, game.state);
        int price = game.tradePrices[0][0];
        // One press and one hold, which sends key down, a repeat and key up, bring the amount to
        // 12; with a price of 10, gold would fall from 500 to 380.
        press(UP);
        hold(UP);
        assertEquals(12, num("tradeAmount"));
        press(OK);
        assertEquals(12, stock()[4][0]);
        assertEquals(500 - 12 * price, num("gold"));
        press(OK);
        // After the first trade is kept with OK, a second OK, a DOWN and BACK return to state 2
        // and leave stock()[4][0] at 12.
        press(DOWN);
        press(BACK);
        assertEquals(2, game.state);
        assertEquals(12, stock()[4][0]);
    }

    @Test
    public void workersMoveAndOkKeeps() {
        start(true);
        newTown();
        press('7');
        assertEquals(7, game.state);
        set(game, "selection", Integer.valueOf(4));
        press(OK);
        assertEquals(8, game.state);
        // On entry 4, DOWN sets editIdle to 2; OK keeps it, leaving workers[4] at 0 and two idle
        // workers.
        press(DOWN);
        assertEquals(2, num("editIdle"));
        press(OK);
        assertEquals(7, game.state);
        assertEquals(0, ((int[]) get(game, "workers"))[4]);
        assertEquals(2, num("idleWorkers"));
    }

    @Test
    public void infoUpkeepViewScrollsAndTheOverviewOpensOnZero() {
        start(true);
        newTown();
        press('5');
        press(BACK);
        ((int[]) get(game, "buildingLevels"))[0] = 0;
        // With building 0 at level 0, '1' opens state 9, and OK then opens state 11.
        press('1');
        assertEquals(9, game.state);
        press(OK);
        assertEquals(11, game.state);
        set(game, "maxScrollY", Integer.valueOf(24));
        // With a maximum of 24, the three DOWNs give 12, 24 and 24 again, and UP returns to 12.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(24, num("scrollY"));
        press(UP);
        assertEquals(12, num("scrollY"));
        press('1');
        assertEquals(9, game.state);
        press(BACK);
        // '0' opens state 12, where one DOWN leaves scrollY at 12 and OK returns to state 1.
        press('0');
        assertEquals(12, game.state);
        press(DOWN);
        assertEquals(12, num("scrollY"));
        press(OK);
        assertEquals(1, game.state);
    }

    @Test
    public void leavingStoresTheScoreAndContinueRestores() {
        start(true);
        newTown();
        set(game, "gold", Integer.valueOf(1234));
        press(BACK);
        // BACK in the town opens screen 13, by which time highScore already holds more than the
        // 1234 gold that was set.
        assertEquals(13, game.screen);
        int score = num("highScore");
        assertTrue(score > 1234);
        command("Yes");
        waitFor("the menu", 3000, () -> game.screen == 4);
        // Continue in the menu brings back the town with the saved gold of 1234.
        select("Continue");
        waitFor("the town", 3000, () -> game.screen == 12 && game.state == 1);
        assertEquals(1234, num("gold"));
        // The restart keeps the record stores; Reset followed by Yes then brings highScore to 0.
        start(false);
        toMenu();
        select("Highscore");
        command("Reset");
        command("Yes");
        assertEquals(0, num("highScore"));
    }

    @Test
    public void gameOverWhenNobodyIsLeft() {
        start(true);
        newTown();
        // Updates stop so the canvas does not change the fields set here; with no idle or assigned
        // workers, stock()[4][3] at 0 and upkeep timer 6 at 5000, payUpkeep(6) sets state 4.
        Townsmen.getGameCanvas(game).updating = false;
        set(game, "idleWorkers", Integer.valueOf(0));
        set(game, "workers", new int[9]);
        stock()[4][3] = 0;
        ((int[]) get(game, "upkeepTimers"))[6] = 5000;
        call(game, "payUpkeep", Integer.valueOf(6));
        assertEquals(4, game.state);
        // the text is drawn on one line, centred on the 96 pixel wide screen image
        int width = ((Image) get(game, "buffer")).getWidth();
        assertTrue(Font.getDefaultFont().stringWidth(Townsmen.getText(20)) <= width);
        Townsmen.getGameCanvas(game).updating = true;
        // Once updates resume and gameOverTicks passes 50, '1' returns to the main menu, where the
        // lost town leaves no Continue entry.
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
        // With no key pressed, the script must reach screen 16 within 20 s and clear inTutorial.
        waitFor("the end of the script", 20000, () -> game.screen == 16);
        assertFalse(game.inTutorial);
    }

    @Test
    public void tutorialRunsItsScriptAndBackOpensItsMenu() {
        start(true);
        toMenu();
        select("Help");
        select("Resources");
        command("Tutorial");
        waitFor("the tutorial town", 5000, () -> game.screen == 12 && game.state == 1 && game.inTutorial);
        // The script itself enters state 2; BACK opens screen 15 only once menuDelay has counted
        // down to 0, and No there returns to the town.
        waitFor("the injected 5", 8000, () -> game.state == 2);
        waitFor("the menu delay", 3000, () -> num("menuDelay") <= 0);
        press(BACK);
        assertEquals(15, game.screen);
        command("No");
        assertEquals(12, game.screen);
        waitFor("the end of the script", 20000, () -> game.screen == 16);
        assertFalse(game.inTutorial);
    }

    @Test
    public void pauseAppPausesTheTownAndTheNextKeyResumes() {
        start(true);
        newTown();
        // the first request after the start is dropped
        game.pauseApp();
        waitFor("the dropped request", 2000, () -> !game.pauseRequested);
        assertTrue(Townsmen.getGameCanvas(game).updating);
        // The second request stops updates; any key, here '1', resumes them and clears the
        // request.
        game.pauseApp();
        waitFor("the pause", 2000, () -> !Townsmen.getGameCanvas(game).updating);
        press('1');
        assertTrue(Townsmen.getGameCanvas(game).updating);
        assertFalse(game.pauseRequested);
    }

    @Test
    public void deviceDescriptorSendsThisVersionsKeyCodes() {
        // Calls Phone.start directly with a device descriptor, so the button codes come from that
        // file.
        game = (Townsmen) emu.Phone.start("res/unnamed.jad", "unnamed.Townsmen", true,
                "--device", "org/microemu/device/default/unnamed-keys.xml");
        java.util.Hashtable codes = new java.util.Hashtable();
        java.util.Vector buttons = org.microemu.device.DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            org.microemu.device.j2se.J2SEButton button = (org.microemu.device.j2se.J2SEButton) buttons.elementAt(i);
            // Codes are keyed by button name, so each assertion below reads one named button.
            codes.put(button.getName(), Integer.valueOf(button.getKeyCode()));
        }
        assertEquals(Integer.valueOf(UP), codes.get("UP"));
        assertEquals(Integer.valueOf(DOWN), codes.get("DOWN"));
        assertEquals(Integer.valueOf(-13), codes.get("LEFT"));
        assertEquals(Integer.valueOf(-12), codes.get("RIGHT"));
        assertEquals(Integer.valueOf(OK), codes.get("SOFT1"));
        // the centre key keeps a code of its own, which lists read as FIRE
        assertNotEquals(codes.get("SOFT1"), codes.get("SELECT"));
        assertEquals(Integer.valueOf(BACK), codes.get("SOFT2"));
    }

    @Test
    public void autosaveEvery1500TicksOnlyWhenTheSettingIsOn() {
        start(true);
        newTown();
        Townsmen.getGameCanvas(game).updating = false;
        pause(300);
        // With updates off, only these calls change ticks: at 1500 with option 0 off nothing is
        // saved, with it on the game is saved, and ticks ends at 1501.
        Townsmen.options[0] = false;
        set(game, "ticks", Integer.valueOf(1500));
        call(game, "autoSave");
        assertFalse(((Boolean) get(game, "hasSavedGame")).booleanValue());
        Townsmen.options[0] = true;
        call(game, "autoSave");
        assertTrue(((Boolean) get(game, "hasSavedGame")).booleanValue());
        assertEquals(1501, num("ticks"));
    }

    @Test
    public void listViewsScrollToTheEndTheSelectionWrapsTo() {
        start(true);
        newTown();
        press('5');
        press(UP);
        // In the trade list, UP from entry 0 wraps to the last entry, 6, with scrollY 156, and
        // DOWN wraps back to 0 with scrollY 0.
        assertEquals(6, num("selection"));
        assertEquals(156, num("scrollY"));
        press(DOWN);
        assertEquals(0, num("selection"));
        assertEquals(0, num("scrollY"));
        press(BACK);
        press('7');
        set(game, "selection", Integer.valueOf(0));
        // The workers list wraps the same way, from 0 to 8 with scrollY 264.
        press(UP);
        assertEquals(8, num("selection"));
        assertEquals(264, num("scrollY"));
        press(DOWN);
        assertEquals(0, num("scrollY"));
    }
}

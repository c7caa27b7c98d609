/*
 * Plays SharkAttack in MicroEmulator. play picks a menu item and waits until the canvas is current
 * and its start banner is gone. Tests then press keys or call checkTiles and read the canvas's
 * private fields. Positions are in pixels with 12-pixel tiles, so tile x starts at x * 12.
 */
package com.jalderia.sa.nokiacolour;

import static emu.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import emu.MidletRunner;

/** The level game in MicroEmulator, started through its MIDlet and played with its keys. */
@RunWith(MidletRunner.class)
@MidletRunner.Resources("res/sharkattack")
public class SharkAttackTest {

    private SharkAttack midlet;
    private SharkAttackCanvas canvas;

    private void start(boolean fresh) {
        midlet = (SharkAttack) emu.Phone.start("res/sharkattack.jad", "com.jalderia.sa.nokiacolour.SharkAttack", fresh);
    }

    @After
    public void stop() {
        if (canvas != null) {
            canvas.destroy();
        }
    }

    private void play(String item) {
        select(item);
        waitFor("the game", 5000, () -> current() instanceof SharkAttackCanvas);
        canvas = (SharkAttackCanvas) current();
        waitFor("the level banner to go", 4000, () -> !flag("start"));
    }

    private int num(String name) {
        return ((Integer) get(canvas, name)).intValue();
    }

    private boolean flag(String name) {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    private byte[][] level() {
        return (byte[][]) get(canvas, "level");
    }

    private void key(int code) {
        // Game actions are turned into the canvas's key codes before pressing.
        emu.Phone.press(canvas.getKeyCode(code));
    }

    @Test
    public void newGameLoadsTheLevelAndWaitsForTheFirstKey() {
        start(true);
        assertFalse(has("Continue"));
        select("New game");
        waitFor("the game", 5000, () -> current() instanceof SharkAttackCanvas);
        canvas = (SharkAttackCanvas) current();
        assertEquals(100, ((javax.microedition.lcdui.Gauge) get(midlet, "gauge")).getValue());
        assertTrue(flag("start"));
        pause(1500);
        // The banner stays through 1.5 s and goes within 2 s more, though no key is pressed.
        assertTrue(flag("start"));
        waitFor("the level banner to go", 2000, () -> !flag("start"));
        // 40 tiles make 480 pixels; the player starts at tile 2, x 24, with 10 lives, and stays
        // there while no key is down.
        assertEquals(40 * 12, num("levelWidth"));
        assertEquals(2 * 12, num("pXPos"));
        assertEquals(10, num("pLives"));
        pause(300);
        assertEquals(24, num("pXPos"));
        assertFalse(flag("keyPressed"));
    }

    @Test
    public void arrowsAndDigitsSpeedUpAndWallsStop() {
        start(true);
        play("New game");
        // Press and release go to the display separately, so the key is held while speed climbs to
        // pDX 3, and speed falls off after release.
        display().keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        waitFor("full speed", 2000, () -> num("pDX") == 3);
        display().keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        waitFor("slowing down", 4000, () -> num("pDX") < 3);
        display().keyPressed(Canvas.KEY_NUM4);
        // Holding 4 moves left until the wall stops the player at x 12, tile 1, with pDX 0 and the
        // view at offset 0.
        waitFor("the wall", 6000, () -> num("pXPos") == 12 && num("pDX") == 0);
        display().keyReleased(Canvas.KEY_NUM4);
        assertEquals(0, num("xOffSet"));
    }

    @Test
    public void fireSendsOneShotAndAHitSharkScores() {
        start(true);
        play("New game");
        key(Canvas.FIRE);
        waitFor("the shot", 1000, () -> get(canvas, "shot") != null || num("pShots") == 2);
        // One FIRE leaves 2 shots, and a direct fire() right after spends none.
        assertEquals(2, num("pShots"));
        canvas.fire();
        assertEquals(2, num("pShots"));
        Shark shark = ((Shark[]) get(canvas, "sharks"))[0];
        shark.xPos = 120;
        set(canvas, "shot", new Shot(120, shark.yPos, 0, 0, 3, null));
        // A shot placed at the shark's new position kills it and scores 100.
        waitFor("the hit", 2000, () -> shark.dead);
        assertEquals(100, canvas.score);
    }

    @Test
    public void pickupsFireOnce() {
        start(true);
        play("New game");
        // Tile (6, 9) gives 10 points once and is then cleared, so the second check returns false;
        // level is indexed row first.
        assertTrue(canvas.checkTiles(6, 9));
        assertFalse(canvas.checkTiles(6, 9));
        assertEquals(10, canvas.score);
        set(canvas, "pTotalCoins", Integer.valueOf(99));
        // With 99 coins, the next one gives an 11th life and resets the count to 0.
        canvas.checkTiles(7, 9);
        assertEquals(11, num("pLives"));
        assertEquals(0, num("pTotalCoins"));
        set(canvas, "pShots", Integer.valueOf(8));
        assertTrue(canvas.checkTiles(12, 9));
        assertEquals(9, num("pShots"));
        assertEquals(0, level()[9][12]);
        assertTrue(canvas.checkTiles(15, 9));
        // Tile (15, 9) sets the continue point to 180 across and 120 down, the bottom edge of row
        // 9.
        assertEquals(15 * 12, num("pOrigXPos"));
        assertEquals(9 * 12 + 12, num("pOrigYPos"));
        assertFalse(canvas.checkTiles(18, 3));
    }

    @Test
    public void deathRespawnsAtTheContinuePointAndTheLastLifeEndsTheGame() {
        start(true);
        play("New game");
        canvas.checkTiles(15, 9);
        key(Canvas.RIGHT);
        canvas.checkTiles(22, 16);
        // Tile (22, 16) kills the player, taking lives from 10 to 9, and the respawn puts the
        // player back at the continue point, x 180.
        assertEquals(9, num("pLives"));
        waitFor("the respawn", 10000, () -> !flag("dead"));
        assertEquals(15 * 12, num("pXPos"));
        set(canvas, "pLives", Integer.valueOf(1));
        canvas.checkTiles(23, 16);
        // With 1 life left, the death at (23, 16) ends the game and the MIDlet's first list comes
        // back.
        waitFor("the first screen", 15000, () -> current() instanceof List);
        assertTrue(flag("gameover"));
    }

    @Test
    public void theChestEndsTheLevelAndAMissingNextLevelWrapsToTheFirst() {
        start(true);
        play("New game");
        set(canvas, "pXPos", Integer.valueOf(36 * 12));
        set(canvas, "pYPos", Integer.valueOf(9 * 12 + 12));
        // UP at the chest, tile 36 of row 9, ends the level. No next level exists, so level 0
        // loads again with x 24 and the pickup at [9][6] restored.
        key(Canvas.UP);
        waitFor("the level clear banner", 3000, () -> flag("levelClear"));
        waitFor("the next level", 8000, () -> !flag("levelClear") && current() == canvas);
        assertEquals(0, num("currentLevel"));
        assertEquals(24, num("pXPos"));
        assertEquals(99, level()[9][6]);
    }

    @Test
    public void menuSavesAndContinueRestoresTheGame() {
        start(true);
        play("New game");
        canvas.checkTiles(6, 9);
        ((Shark[]) get(canvas, "sharks"))[0].dead = true;
        set(canvas, "pXPos", Integer.valueOf(100));
        // Key code -7 opens the Paused list. Save writes and returns to the canvas, and Quit
        // brings back the first menu, now with Continue.
        emu.Phone.press(-7);
        assertTrue(canvas.paused);
        assertEquals("Paused", ((List) current()).getTitle());
        select("Save");
        waitFor("the game", 3000, () -> current() == canvas);
        emu.Phone.press(-7);
        select("Quit");
        assertTrue(has("Continue"));
        SharkAttackCanvas saved = canvas;
        // Continue builds a new canvas from the save, which keeps x 100, the 10 points, the taken
        // tile, the untouched tile at [9][7] and the dead shark.
        play("Continue");
        assertNotSame(saved, canvas);
        assertEquals(100, num("pXPos"));
        assertEquals(10, canvas.score);
        assertEquals(0, level()[9][6]);
        assertEquals(99, level()[9][7]);
        assertTrue(((Shark[]) get(canvas, "sharks"))[0].dead);
        emu.Phone.press(-7);
        select("Resume");
        waitFor("the game", 3000, () -> current() == canvas && !canvas.paused);
    }

    @Test
    public void exitEndsTheMidlet() {
        start(true);
        select("Exit");
        waitFor("the end", 3000, () -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
    }

    private static org.microemu.DisplayAccess display() {
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}

/*
 * Starts the example MIDlet with fresh record stores and checks, key by key, which code the screen
 * stores in lastCode for each pressed code. It then checks the game actions of codes -1 to -5 and
 * a canvas size of 176 by 205.
 */
package com.telrivia.fullscreen;

import static emu.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import emu.MidletRunner;

import example.KeyCodes;

/** FullCn through the example's subclass, in MicroEmulator. */
@RunWith(MidletRunner.class)
@MidletRunner.Resources("res")
public class FullCnTest {

    @Test
    public void motorolaCodesReachTheHookAsNokiaCodesWithTheirGameActions() {
        start("res/fullcn.jad", "example.KeyCodes", true);
        KeyCodes.Screen screen = (KeyCodes.Screen) current();
        // Each pair is {code pressed, code expected in lastCode}: 22 arrives as -7, -6 as -2, and
        // '5' passes unchanged.
        int[][] codes = {{-22, -7}, {22, -7}, {-21, -6}, {-6, -2}, {2, -3}, {-5, -4}, {1, -1}, {20, -5}, {-7, -7}, {'5', '5'}};
        for (int i = 0; i < codes.length; i++) {
            press(codes[i][0]);
            assertEquals(codes[i][1], screen.lastCode);
        }
        assertEquals(Canvas.UP, screen.getGameAction(-1));
        assertEquals(Canvas.DOWN, screen.getGameAction(-2));
        assertEquals(Canvas.LEFT, screen.getGameAction(-3));
        assertEquals(Canvas.RIGHT, screen.getGameAction(-4));
        assertEquals(Canvas.FIRE, screen.getGameAction(-5));
        assertEquals(176, screen.getWidth());
        assertEquals(205, screen.getHeight());
    }
}

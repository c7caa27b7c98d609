package com.jalderia.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

/**
 * Full-screen base canvas of the game: it keeps the score, the menu flag, the listener that the
 * game reports to with the four commands below, the banner texts and their fonts, and plays sounds
 * and vibrates through the phone's API.
 */
public abstract class BSCanvas extends FullCanvas {

    public static final Command DISPLAY_CANVAS = new Command("Canvas", Command.SCREEN, 1);
    public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 2);
    public static final Command GAME_ENDED = new Command("Game ended", Command.SCREEN, 3);
    public static final Command LEVEL_ENDED = new Command("Level ended", Command.SCREEN, 4);

    /**
     * Banner texts: level clear, game over, extra life, the word before the level number, paused.
     * A comma starts a new line.
     */
    public String[] bannerTexts = {"Level clear!", "Game over", "Extra life!", "Level ", "Paused"};
    /** Font size of each banner in bannerTexts. */
    public int[] bannerFontSizes = {Font.SIZE_LARGE, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_MEDIUM};

    public int score;
    /** True while the game's menu is up. */
    public boolean paused;
    protected CommandListener commandListener;

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        commandListener = listener;
    }

    public Font getFont(int size) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    public void playSound(Sound sound) {
        if (sound != null) {
            sound.play(1);
        }
    }

    public void vibrate(int frequency, int duration) {
        DeviceControl.startVibra(frequency, duration);
    }
}

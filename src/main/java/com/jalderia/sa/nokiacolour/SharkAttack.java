/*
 * Shows a list as the first menu, then builds a SharkAttackCanvas for each game and loads it on
 * its own thread behind a Loading gauge. continueGame tells that thread whether to read the saved
 * bytes. The canvas reports back through commandAction, which moves between the canvas, the Paused
 * list and the first menu, and also handles the items picked in both lists. The save is one
 * record, read by readSave and overwritten by writeSave.
 */
package com.jalderia.sa.nokiacolour;

import com.jalderia.nokiacolor.BSCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts SharkAttackCanvas and answers its commands: the first screen offers a new game, continue
 * (when a save exists) and exit; the game's menu offers resume, save and quit.
 */
public class SharkAttack extends MIDlet implements CommandListener, Runnable {

    /**
     * Name of the record store; the save lives in its record 1.
     */
    private static final String STORE = "save";
    private Display display;
    private SharkAttackCanvas canvas;
    private List menu, gameMenu;
    private Gauge gauge;
    /**
     * Written on the event thread just before the loader thread starts, and read by run to choose
     * between the save and a fresh game.
     */
    private boolean continueGame;

    protected void startApp() {
        // startApp runs again after every pause, so the menu is built only on the first call and a
        // resume keeps whatever screen is up.
        if (display == null) {
            display = Display.getDisplay(this);
            showMenu();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.destroy();
        }
    }

    private void showMenu() {
        menu = new List("Menu", List.IMPLICIT);
        menu.append("New game", null);
        // readSave returns null on any failure, so Continue appears only when record 1 can be
        // read.
        if (readSave() != null) {
            menu.append("Continue", null);
        }
        menu.append("Exit", null);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    private Gauge showLoading() {
        Form form = new Form("Loading");
        gauge = new Gauge(null, false, 100, 0);
        form.append(gauge);
        display.setCurrent(form);
        return gauge;
    }

    /** Loads a new game, or the saved one, off the event thread; the canvas is shown after. */
    public void run() {
        if (continueGame) {
            canvas.loadGame(readSave(), gauge);
            // After a load, the canvas is shown by calling commandAction straight from this loader
            // thread.
            commandAction(BSCanvas.DISPLAY_CANVAS, canvas);
        } else {
            canvas.startGame(0, gauge);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == BSCanvas.DISPLAY_CANVAS) {
            canvas.paused = false;
            display.setCurrent(canvas);
            canvas.start();
        } else if (command == BSCanvas.DISPLAY_MENU) {
            canvas.pause();
            canvas.paused = true;
            gameMenu = new List("Paused", List.IMPLICIT);
            gameMenu.append("Resume", null);
            gameMenu.append("Save", null);
            gameMenu.append("Quit", null);
            gameMenu.setCommandListener(this);
            display.setCurrent(gameMenu);
        } else if (command == BSCanvas.LEVEL_ENDED) {
            // Runs on the game thread, which goes on with the next level once it is loaded.
            canvas.nextLevel(showLoading());
        } else if (command == BSCanvas.GAME_ENDED) {
            canvas.destroy();
            showMenu();
        } else if (displayable == menu) {
            String item = menu.getString(menu.getSelectedIndex());
            if (item.equals("Exit")) {
                // destroyApp is called by hand because MIDP does not call it after
                // notifyDestroyed.
                destroyApp(true);
                notifyDestroyed();
            } else {
                continueGame = item.equals("Continue");
                canvas = new SharkAttackCanvas();
                canvas.setCommandListener(this);
                showLoading();
                new Thread(this).start();
            }
        } else if (displayable == gameMenu) {
            switch (gameMenu.getSelectedIndex()) {
                case 1:
                    // The save's bytes are written, then control falls into case 0 and the canvas
                    // is shown again.
                    writeSave(canvas.saveGame(showLoading()));
                    // no break: saving returns to the game
                case 0:
                    commandAction(BSCanvas.DISPLAY_CANVAS, canvas);
                    break;
                default:
                    canvas.destroy();
                    showMenu();
            }
        }
    }

    private byte[] readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // A new store gives its first record the id 1, so this is the record writeSave adds;
            // any exception, including a missing store, yields null.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    private void writeSave(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save is added as record 1 and later ones overwrite it, so the store holds
            // one save; exceptions are dropped.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}

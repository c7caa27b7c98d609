/*
 * Runs a full-screen canvas on its own thread in one of two modes chosen by flag 0x1000. In game
 * mode the loop calls update and paints about every 100 ms while running stays true, and key
 * events go to the game by tutorial state. Otherwise the screen is timed: run waits up to delay
 * ms, or until a key release wakes it, and then passes flags | 0x400 to handleCommand. hideNotify
 * and showNotify pause the game and re-enable its input around visibility changes.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    private Townsmen game;
    private int delay;
    private int flags;
    public boolean running;
    public boolean updating;
    private long lastTickTime;

    public GameCanvas(Townsmen game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
    }

    public void setup(boolean running, boolean updating) {
        this.running = running;
        this.updating = updating;
        // Each call starts a new thread running run, so setup must be called once for the canvas
        // to do anything.
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        game.paintScreen(g);
    }

    /**
     * In the tutorial while paused, any key resumes; otherwise only keys -21 and -4000 reach the game.
     */
    protected void keyPressed(int key) {
        if ((flags & 0x1000) != 0) {
            if (!game.inTutorial) {
                game.handleInput(key);
            } else {
                if (game.tutorialPaused) {
                    // updating is set before game.start so the loop draws again on the next tick.
                    updating = true;
                    game.tutorialPaused = false;
                    game.pauseRequested = false;
                    game.start();
                } else if ((key == -21) || (key == -4000)) {
                    game.handleInput(key);
                }
            }
        }
    }

    /**
     * Repeats go to handleKey, not handleInput, and only in game mode outside the tutorial.
     */
    protected void keyRepeated(int key) {
        if (((flags & 0x1000) != 0) && (!game.inTutorial)) {
            game.handleKey(key);
        }
    }

    protected void keyReleased(int key) {
        if ((flags & 0x1000) != 0) {
            if (!game.inTutorial) {
                game.keyReleased(key);
            }
        } else {
            // Wakes the waiting run() early, so handleCommand then gets 4 | 0x400 = 0x404.
            flags = 4;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public void run() {
        // flag 0x1000 runs the game loop; otherwise this is a timed screen
        // that waits for the delay or a key release
        if ((flags & 0x1000) != 0) {
            do {
                // The loop keeps pacing while updating is false but neither updates nor
                // paints.
                if (updating) {
                    game.update();
                    repaint();
                    serviceRepaints();
                }
                // lastTickTime starts at 0, so the first pass never sleeps; later passes are
                // padded to at least 100 ms.
                long time = System.currentTimeMillis() - lastTickTime;
                if (time < 100L) {
                    try {
                        Thread.sleep(100L - time);
                    } catch (Exception e) {
                    }
                }
                lastTickTime = System.currentTimeMillis();
            } while (running);

        } else {
            synchronized (this) {
                try {
                    // With a delay of 0, Object.wait waits until a key release calls notifyAll.
                    wait(delay);
                } catch (Exception e) {
                }
            }
            game.handleCommand(flags | 0x400, false);

        }
    }

    public void hideNotify() {
        // In the tutorial, a hide marked by ignoreNextHide is skipped once; any other hide pauses
        // and repaints.
        if (game.inTutorial) {
            if (game.ignoreNextHide) {
                game.ignoreNextHide = false;
            } else {
                game.tutorialPaused = true;
                updating = false;
                repaint();
                serviceRepaints();
            }
        } else {
            if (game.state == 1) {
                game.pauseRequested = true;
            } else {
                game.interrupted = true;
            }

        }
    }

    public void showNotify() {
        // Input comes back only on screen 12 while in state 1 or the tutorial.
        if ((game.screen == 12) && (game.state == 1 || game.inTutorial)) {
            game.suppressInput = false;
        }
    }
}

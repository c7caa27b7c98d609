package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Runs either the game loop (flag 0x1000) or a timed screen that ends after delay or on a key
 * release.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private Townsmen game;
    private int delay;
    private int flags;
    public boolean running;
    public boolean repaintPending;
    private long lastTickTime;

    public GameCanvas(Townsmen game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
    }

    public void startLoop(boolean running, boolean repaintPending) {
        this.running = running;
        this.repaintPending = repaintPending;
        // Each call starts another thread on this canvas.
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        game.paintScreen(g);
    }

    /**
     * In the menu while paused, any key resumes; otherwise only keys -7 and -11 reach the game.
     */
    protected void KEYPRESSED(int key) {
        if ((flags & 0x1000) != 0) {
            if (!game.inMenu) {
                game.handleKeyPressed(key);
            } else {
                if (game.paused) {
                    repaintPending = true;
                    game.paused = false;
                    game.gameInterrupted = false;
                    game.resume(1);
                } else if ((key == -7) || (key == -11)) {
                    game.handleKeyPressed(key);
                }
            }
        }
    }

    protected void KEYREPEATED(int key) {
        if (((flags & 0x1000) != 0) && (!game.inMenu)) {
            game.handleKeyRepeated(key);
        }
    }

    protected void KEYRELEASED(int key) {
        if ((flags & 0x1000) != 0) {
            if (!game.inMenu) {
                game.handleKeyReleased(key);
            }
        } else {
            // Wakes the waiting run() early, so showScreen then gets 4 | 0x400 = 0x404.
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
                // The loop keeps pacing while repaintPending is false but neither updates nor
                // paints.
                if (repaintPending) {
                    game.update();
                    repaint();
                    serviceRepaints();
                }
                // Sleeps out the rest of 100 ms: a 30 ms pass sleeps 70. lastTickTime starts at 0,
                // so the first pass never sleeps.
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
                    // With delay 0 this waits until a key release notifies.
                    wait(delay);
                } catch (Exception e) {
                }
            }
            game.showScreen(flags | 0x400, false);

        }
    }

    public void hideNotify() {
        if (game.inMenu) {
            // One hide is swallowed after ignoreNextHide is set; any other hide pauses and stops
            // updates.
            if (game.ignoreNextHide) {
                game.ignoreNextHide = false;
            } else {
                game.paused = true;
                repaintPending = false;
                repaint();
                serviceRepaints();
            }
        } else {
            if (game.mode == 1) {
                game.gameInterrupted = true;
            } else {
                game.menuInterrupted = true;
            }

        }
    }

    public void showNotify() {
        if ((game.screen == 12) && (game.mode == 1 || game.inMenu)) {
            game.hidden = false;
        }
    }
}

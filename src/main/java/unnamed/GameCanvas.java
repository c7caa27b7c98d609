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
    public boolean b_2;
    private long lastTickTime;

    public GameCanvas(Townsmen game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
    }

    public void a(boolean running, boolean b_2) {
        this.running = running;
        this.b_2 = b_2;
        // Each call starts another thread on this canvas.
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        game.a(g);
    }

    /**
     * In the menu while paused, any key resumes; otherwise only keys -21 and -4000 reach the game.
     */
    protected void keyPressed(int key) {
        if ((flags & 0x1000) != 0) {
            if (!game.e_4) {
                game.e(key);
            } else {
                if (game.f_5) {
                    b_2 = true;
                    game.f_5 = false;
                    game.a_11 = false;
                    game.b();
                } else if ((key == -21) || (key == -4000)) {
                    game.e(key);
                }
            }
        }
    }

    protected void keyRepeated(int key) {
        if (((flags & 0x1000) != 0) && (!game.e_4)) {
            game.d(key);
        }
    }

    protected void keyReleased(int key) {
        if ((flags & 0x1000) != 0) {
            if (!game.e_4) {
                game.f(key);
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
                // The loop keeps pacing while b_2 is false but neither updates nor
                // paints.
                if (b_2) {
                    game.c();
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
            game.a(flags | 0x400, false);

        }
    }

    public void hideNotify() {
        if (game.e_4) {
            // One hide is swallowed after ignoreNextHide is set; any other hide pauses and stops
            // updates.
            if (game.c_3) {
                game.c_3 = false;
            } else {
                game.f_5 = true;
                b_2 = false;
                repaint();
                serviceRepaints();
            }
        } else {
            if (game.b_5 == 1) {
                game.a_11 = true;
            } else {
                game.d_2 = true;
            }

        }
    }

    public void showNotify() {
        if ((game.a_6 == 12) && (game.b_5 == 1 || game.e_4)) {
            game.b_3 = false;
        }
    }
}

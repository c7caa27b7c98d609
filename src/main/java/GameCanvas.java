/*
 * Canvas that runs in one of two modes chosen by bit 4096 of flags. With the bit set, it forwards
 * key events to the game and runs a loop on its own thread. Each pass updates and repaints while
 * updating is set, at most once per 100 ms, and the loop repeats while running is true. Without
 * the bit, the thread waits up to delay ms, or until a key release wakes it, then sends one
 * command back to the game. setup must be called to start that thread, and visibility changes set
 * pause or interrupt flags on the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
    extends Canvas
    implements Runnable {
    private Townsmen game;
    private int delay;
    private int flags;
    public boolean running;
    public boolean updating;
    private long lastFrameTime;

    public GameCanvas(Townsmen game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
    }

    /**
     * Both flags are stored before the thread starts, so the first pass of the loop sees them.
     */
    public void setup(boolean running, boolean updating) {
        this.running = running;
        this.updating = updating;
        new Thread(this).start();
    }

    protected void paint(Graphics graphics) {
        this.game.paintScreen(graphics);
    }

    protected void keyPressed(int keyCode) {
        // Without bit 4096, presses and repeats do nothing; in that mode only key releases matter.
        if ( (this.flags & 4096) != 0) {
            if (!this.game.inTutorial) {
                this.game.handleInput(keyCode);
            }
            else if (this.game.tutorialPaused) {
                this.updating = true;
                this.game.tutorialPaused = false;
                this.game.pauseRequested = false;
                this.game.stopSound(1);
                this.game.playSound(1);
            }
            else if (keyCode == 125) {
                this.game.handleInput(keyCode);
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        if ( (this.flags & 4096) != 0) {
            if (!this.game.inTutorial) {
                this.game.handleKey(keyCode);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        if ( (this.flags & 4096) != 0) {
            if (!this.game.inTutorial) {
                this.game.keyReleased(keyCode);
            }
        }
        else {
            // any key ends the waiting screen early
            this.flags = 4;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public void run() {
        if ( (this.flags & 4096) == 0) {
            synchronized (this) {
                try {
                    wait(this.delay);
                }
                catch (Exception exception) {}
            }
            // Reached after the timeout or after a notify. For example, with flags 4 the command
            // passed is 0x404.
            this.game.handleCommand(this.flags | 0x400, false);
        }
        else {
            do {
                if (this.updating) {
                    this.game.update();
                    repaint();
                    serviceRepaints();
                }
                // Sleeps off the rest of a 100 ms frame: a pass that took 30 ms sleeps 70 ms, and
                // a slower pass doesn't sleep. lastFrameTime starts at 0, so the first pass never
                // sleeps.
                long lDiff = System.currentTimeMillis() - this.lastFrameTime;
                if (lDiff < 100L) {
                    try {
                        Thread.sleep(100L - lDiff);
                    }
                    catch (Exception ex) {}
                }
                this.lastFrameTime = System.currentTimeMillis();
            }
            while (this.running);
        }
    }

    public void hideNotify() {
        if (this.game.inTutorial) {
            this.game.tutorialPaused = true;
            this.updating = false;
            // The frame loop stops painting once updating is false, so one paint is forced here
            // with tutorialPaused set.
            repaint();
            serviceRepaints();
        }
        else {
            // Outside the tutorial, state 1 only asks for a pause; any other state marks the game
            // as interrupted.
            if (this.game.state == 1) {
                this.game.pauseRequested = true;
            }
            else {
                this.game.interrupted = true;
            }
        }
    }

    public void showNotify() {
        if (this.game.screen == 12) {
            if (this.game.state == 1 || this.game.inTutorial) {
                this.game.suppressInput = false;
            }
        }
    }
}

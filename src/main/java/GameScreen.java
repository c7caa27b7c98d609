/*
 * Runs a game screen in one of two modes chosen by bit 4096 of state. With the bit set, the thread
 * started by setup calls game.update and paints about every 100 ms while repainting is true, and
 * keys reach the game. Without it, the thread waits up to waitMillis or for a key release, then
 * passes state|1024 to handleCommand.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable {
	
	private Townsmen game;
	private int waitMillis, state;
	public boolean looping, repainting;
	private long lastFrameTime;
	
	public GameScreen(Townsmen game, int waitMillis, int state) {
		this.game = game;
		this.waitMillis = waitMillis;
		this.state = state;
	}
	
	public void setup(boolean looping, boolean repainting){
		this.looping = looping;
		this.repainting = repainting;
		new Thread(this).start();
	}
	
	protected void paint(Graphics g) {
		this.game.paintScreen(g);
	}
	
	protected void keyPressed(int keyCode) {
		if((this.state&4096) != 0) {
			if (!game.inTutorial)
				this.game.handleInput(keyCode);
			else {
				// Any key press resumes a paused tutorial and is consumed rather than passed to
				// the game.
				if (game.tutorialPaused) {
					repainting = true;
					game.tutorialPaused = false;
					game.pauseRequested = false;
				}
				else {
				if (keyCode == -7 || keyCode == -11)//Si es t1 o t2
					this.game.handleInput(keyCode);
				}
			}
		}
	}
	
	protected void keyRepeated(int keyCode) {
		if((this.state&4096) != 0) {
			if (!game.inTutorial)
				this.game.handleKey(keyCode);
		}
	}
	
	protected void keyReleased(int keyCode) {
		if((this.state&4096) != 0) {
			if (!game.inTutorial)
				this.game.keyReleased(keyCode);
		}
		else {
			// Releasing a key wakes run early, so handleCommand then gets 4|1024 = 1028 instead of
			// the constructor's state.
			this.state = 4;
			synchronized(this) {
				this.notifyAll();
			}
		}
	}
	
	public void run() {
		if((this.state&4096) != 0) {
			do {
				if (repainting){
					this.game.update();
					this.repaint();
					this.serviceRepaints();
				}
				// If a frame took 30 ms, the thread sleeps 70 ms; lastFrameTime starts at 0, so
				// the first pass never sleeps.
				long elapsed = System.currentTimeMillis() - this.lastFrameTime;
				if(elapsed < 100L) {
					try {
						Thread.sleep(100L - elapsed);
					} catch (Exception ignored) {
					}
				}
	
				this.lastFrameTime = System.currentTimeMillis();
			} while (looping);
		}
		else {
			synchronized(this) {
				try {
					this.wait(this.waitMillis);
				} catch (Exception ignored) {
				}
			}
	
			this.game.handleCommand(this.state|1024, false);
		}		
	}
	
	public void hideNotify(){
		if (game.inTutorial){
			game.tutorialPaused = true;
			// Stops updates and painting while hidden; the loop keeps running until a key press
			// turns repainting back on.
			repainting = false;
			this.repaint();
			this.serviceRepaints();
		}
		else {
			if (game.state == 1)
				game.pauseRequested = true;
		}
	}
	
	public void showNotify(){
		if (game.screen == 12 && (game.state == 1 || game.inTutorial)){
			game.suppressInput = false;
		}
	}
}

// Thread, der unabhaengig von der Framerate ablaeuft

class GameTimer
extends Thread {

	private final Townsmen game;

	GameTimer(Townsmen game) {
		this.game = game;
	}

	/**
	 * Repeats until getGameCanvas returns null, sleeping 100 ms on each pass whichever branch
	 * runs.
	 */
	public void run() {
		while(Townsmen.getGameCanvas(game) != null) {
			if(game.state == 1 && game.screen == 12) {
				try {
					sleep(100L);
				} catch(Exception e) {}
				// Rechecked after the sleep, since canvas, state or screen may have changed
				// meanwhile; turns advance only while the canvas is updating.
				if(Townsmen.getGameCanvas(game) != null && game.state == 1 && game.screen == 12
						&& Townsmen.getGameCanvas(game).updating) {
					Townsmen.incrementTurns(game);
					// On every hundredth turn, e.g. turn 200, the year advances as well.
					if(Townsmen.getTurns(game) % 100 == 0) {
						Townsmen.incrementYear(game);
					}
				}
			} else {
				try {
					sleep(100L);
				} catch(Exception e) {}
			}
			if(game.screen != 15 && !game.tutorialPaused) { // skipped in state #15
													// and while suspended
				Townsmen.incrementScriptCounter(game);
			}
		}
	}
}

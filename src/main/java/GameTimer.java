// Thread, der unabhaengig von der Framerate ablaeuft

class GameTimer
extends Thread {

	private final Townsmen game;

	GameTimer(Townsmen game) {
		this.game = game;
	}

	public void run() {
		while(Townsmen.getScreen(game) != null) {
			if(game.mode == 1 && game.state == 12) {
				try {
					sleep(100L);
				} catch(Exception e) {}
				if(Townsmen.getScreen(game) != null && game.mode == 1 && game.state == 12
						&& Townsmen.getScreen(game).paused) {
					Townsmen.advanceTicks(game);
					if(Townsmen.getTicks(game) % 100 == 0) {
						Townsmen.everyHundredTicks(game);
					}
				}
			} else {
				try {
					sleep(100L);
				} catch(Exception e) {}
			}
			if(game.state != 15 && !game.suspended) { // skipped in state #15
													// and while suspended
				Townsmen.backgroundTick(game);
			}
		}
	}
}

/**
 * Background clock that runs while the game has a canvas. Every 100 ms in state 1 on screen 12
 * with updating on, it adds a turn. Each time the turn count reaches a multiple of 100, it
 * advances the year. The canvas, state and screen are read again after the sleep, since they may
 * change meanwhile. Each pass also advances a script counter, unless screen 15 is shown or the
 * tutorial is paused.
 */
class GameTickThread extends Thread {
    private final Townsmen game;

    GameTickThread(Townsmen game) {
        this.game = game;
    }

    public void run() {
        while (Townsmen.getGameCanvas(this.game) != null) {
            if (this.game.state == 1 && this.game.screen == 12) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception1) {
                }
                GameCanvas canvas = Townsmen.getGameCanvas(this.game);
                if (canvas != null && this.game.state == 1 &&
                    this.game.screen == 12) {
                    if (canvas.updating) {
                        Townsmen.incrementTurns(this.game);
                        if (Townsmen.getTurns(this.game) % 100 == 0) {
                            Townsmen.incrementYear(this.game);
                        }
                    }
                }
            }
            else {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception2) {
                }
            }
            if (this.game.screen != 15 && !this.game.tutorialPaused) {
                Townsmen.incrementScriptCounter(this.game);
            }
        }
    }
}

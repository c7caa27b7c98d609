/*
 * Runs about every 100 ms until getGameCanvas returns null. In state 1 on screen 12 with the
 * canvas updating, it counts ticks and advances a day every 100 ticks. The script clock advances
 * on each pass except on screen 15 or while the tutorial is paused.
 */
package unnamed;

class UpdateThread extends Thread {

    private final Townsmen game;

    UpdateThread(Townsmen game) {
        this.game = game;
    }

    public void run() {
        while (Townsmen.getGameCanvas(game) != null) {
            if (game.state == 1 && game.screen == 12) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                GameCanvas canvas = Townsmen.getGameCanvas(game);
                if (canvas != null) {
                    // State and screen are checked again because they can change during the sleep.
                    if (game.state == 1 &&
                            game.screen == 12) {
                        if (canvas.updating) {
                            Townsmen.incrementTicks(game);
                            // Days advance at ticks 100, 200 and so on, about every 10 seconds.
                            if ((Townsmen.getTicks(game) % 100) == 0) {
                                Townsmen.incrementDay(game);
                            }
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            if (game.screen != 15 &&
                    !game.tutorialPaused) {
                Townsmen.incrementScriptClock(game);
            }
        }
    }
}

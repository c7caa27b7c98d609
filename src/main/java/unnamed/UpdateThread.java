package unnamed;

class UpdateThread extends Thread {

    private final Townsmen game;

    UpdateThread(Townsmen game) {
        this.game = game;
    }

    public void run() {
        // Runs until the canvas is cleared.
        while (Townsmen.getCanvas(game) != null) {
            if (game.mode == 1 && game.screen == 12) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                // Rechecks after the 100 ms sleep, as canvas, mode or screen may have changed
                // meanwhile.
                if (Townsmen.getCanvas(game) != null) {
                    if (game.mode == 1 &&
                            game.screen == 12) {
                        if (Townsmen.getCanvas(game).repaintPending) {
                            Townsmen.advanceTick(game);
                            // Every 100th tick, about every 10 seconds given the 100 ms sleep.
                            if ((Townsmen.getTickCount(game) % 100) == 0) {
                                Townsmen.periodicUpdate(game);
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
            // Events are processed on each pass except on screen 15 or while paused.
            if (game.screen != 15 &&
                    !game.paused) {
                Townsmen.processEvents(game);
            }
        }
    }
}

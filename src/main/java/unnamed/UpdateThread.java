package unnamed;

class UpdateThread extends Thread {

    private final Townsmen game;

    UpdateThread(Townsmen game) {
        this.game = game;
    }

    public void run() {
        // Runs until the canvas is cleared.
        while (Townsmen.a(game) != null) {
            if (game.b_5 == 1 && game.a_6 == 12) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                // Rechecks after the 100 ms sleep, as canvas, mode or screen may have changed
                // meanwhile.
                GameCanvas canvas = Townsmen.a(game);
                if (canvas != null) {
                    if (game.b_5 == 1 &&
                            game.a_6 == 12) {
                        if (canvas.b_2) {
                            Townsmen.a_13(game);
                            // Every 100th tick, about every 10 seconds given the 100 ms sleep.
                            if ((Townsmen.b(game) % 100) == 0) {
                                Townsmen.c(game);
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
            if (game.a_6 != 15 &&
                    !game.f_5) {
                Townsmen.d(game);
            }
        }
    }
}

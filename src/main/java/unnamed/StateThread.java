/*
 * Loads data for the next screen in the background, then clears the loading flag, enters the next
 * screen and resets the requested screen to -1.
 */
package unnamed;

class StateThread extends Thread {

    private final Townsmen game;

    StateThread(Townsmen game) {
        this.game = game;
    }

    public void run() {
        switch (Townsmen.getNextScreen(game)) {
            case 12:
                Townsmen.prepareScreen(game);
                if (game.inMenu) {
                    // The menu data goes through setData twice, with the outer call storing the
                    // inner call's result; the next screen then becomes 5.
                    Townsmen.setData(game, Townsmen.setData(game, Townsmen.menuData(game)));
                    Townsmen.setNextScreen(game, 5);
                    try {
                        StateThread.sleep(300);
                    } catch (Exception e) {
                    }
                } else {
                    Townsmen.setData(game, Townsmen.gameData(game));
                }
                break;

            default:

        }
        Townsmen.setLoading(game, false);
        // The next screen is read again here, so the menu branch enters screen 5, not 12.
        game.enterScreen(Townsmen.getNextScreen(game));
        Townsmen.getNextScreen(game);
        Townsmen.setRequestedScreen(game, -1);
    }
}

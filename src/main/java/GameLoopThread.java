/**
 * Drives the game clock while the game has a canvas: during play it advances the turn count about
 * every 100 ms and the year every 150 turns, and each pass also advances the script counter unless
 * screen 15 is shown or the tutorial is paused.
 */
class GameLoopThread extends Thread
{
    private final Townsmen game;


    GameLoopThread(Townsmen midlet)
    {
        game = midlet;
    }


    public void run()
    {
        while (Townsmen.getGameCanvas(game) != null)
        {
            // Se in gioco attende 100 ms e aggiorna,
            // altrimenti attende 150 ms
            if ((game.state == 1)
                    && (game.screen == 12))
            {
                try
                {
                    sleep(100);
                }
                catch (Exception e)
                {
                }
                // Rechecked after the sleep because canvas, state, screen or input suppression may
                // have changed meanwhile, so no turn is counted after leaving play.
                if ((Townsmen.getGameCanvas(game) != null)
                        && (game.state == 1)
                        && (game.screen == 12)
                        && (!game.suppressInput))
                {
                    Townsmen.incrementTurns(game);
                    // Ogni 150 tick
                    if ((Townsmen.getTurns(game) % 150) == 0)
                    {
                        Townsmen.incrementYear(game);
                    }
                }
            }
            else
            {
                try
                {
                    sleep(150);
                }
                catch (Exception e)
                {
                }
            }
            // Aggiorna se non nella schermata 15 e non nascosto
            if ((game.screen != 15)
                    && (!game.tutorialPaused))
            {
                Townsmen.incrementScriptCounter(game);
            }
        }
    }
}

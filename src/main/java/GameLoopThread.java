class GameLoopThread extends Thread
{
    private final Townsmen game;


    GameLoopThread(Townsmen midlet)
    {
        game = midlet;
    }


    public void run()
    {
        // The loop ends once the canvas reference becomes null.
        while (game.getGameCanvas() != null)
        {
            // Se in gioco attende 100 ms e aggiorna,
            // altrimenti attende 150 ms
            if ((game.state == 1)
                    && (game.currentScreen == 12))
            {
                try
                {
                    sleep(100);
                }
                catch (Exception e)
                {
                }
                // The conditions are rechecked because the state may have changed during the 100
                // ms sleep.
                if ((game.getGameCanvas() != null)
                        && (game.state == 1)
                        && (game.currentScreen == 12)
                        && (!game.suspended))
                {
                    game.nextTick();
                    // Ogni 150 tick
                    if ((game.getTickCount() % 150) == 0)
                    {
                        game.nextCycle();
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
            if ((game.currentScreen != 15)
                    && (!game.hidden))
            {
                game.nextFrame();
            }
        }
    }
}

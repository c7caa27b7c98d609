/**
 * Waits 150 ms, then shows the game's pending screen and resets the pending value to -1.
 */
class StartThread extends Thread
{
    private final Townsmen game;


    StartThread(Townsmen midlet)
    {
        game = midlet;
    }


    public void run()
    {
        // Attende 150 ms
        try
        {
            sleep(150);
        }
        catch (Exception e)
        {
        }
        // Genera la schermata
        game.showScreen(game.getPendingScreen());
        game.setPendingScreen(-1);
    }
}

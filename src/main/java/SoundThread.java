/**
 * SoundThread
 *
 * Classe che si occupa di avviare un suono in un thread separato
 */
class SoundThread extends Thread
{
    private final SoundManager manager;


    SoundThread(SoundManager soundManager)
    {
        manager = soundManager;
    }


    /**
     * Avvia musica
     */
    public void run()
    {
        // Se il player è già caricato lo avvia, altrimenti lo carica
        //e lo fa partire
        if (SoundManager.getSounds(manager)[SoundManager.getCurrent(manager)][2] == 1)
        {
            SoundManager.playSoundOf(manager, SoundManager.getCurrent(manager));
        }
        else
        {
            SoundManager.loadSound(manager, SoundManager.getCurrent(manager));
            SoundManager.playSoundOf(manager, SoundManager.getCurrent(manager));
        }
    }
}

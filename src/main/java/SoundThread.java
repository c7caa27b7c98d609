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
        if (manager.getTable()[manager.getCurrent()][2] == 1)
        {
            manager.startSound(manager.getCurrent());
        }
        else
        {
            manager.loadSound(manager.getCurrent());
            manager.startSound(manager.getCurrent());
        }
    }
}

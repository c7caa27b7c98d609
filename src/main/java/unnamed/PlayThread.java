/*
 * Plays the current sound off the caller's thread, loading it first unless its preload column is
 * 1.
 */
package unnamed;

class PlayThread extends Thread
    {
     private final SoundManager sounds;
	 
	 PlayThread(SoundManager manager)
	         {
			  sounds=manager;
			 }
	 
     public void run()
		        {
			     // current is read when the thread runs, so a later play call can change which
			     // sound is used.
			     if(SoundManager.getTable(sounds)[SoundManager.getCurrent(sounds)][2]==1)
				   		SoundManager.playSound(sounds,SoundManager.getCurrent(sounds));
					else
					   {
					    SoundManager.loadSound(sounds,SoundManager.getCurrent(sounds));
					    SoundManager.playSound(sounds,SoundManager.getCurrent(sounds));
						}
				}
	}

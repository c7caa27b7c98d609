package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

/* SoundManager is basically an interface to com.nokia.mid.sound.Sound
 * Main functionality includes loading, caching, playing and stopping sounds 
 * Sounds are loaded from the /sounds/ resource directory
 */
 
public class SoundManager
{
 //The table contains the details of the sounds
 //Modify this table when adding new sounds
private byte table[][]={
	   /*id, file name, preload, keep loaded, (unused), repeat count (-1 = endless), (unused), play on own thread*/
	             {0,    0,    1,   0,   0,   0  , 0 , 0},
	             {1,    1,    1,   1,   0,   -1 , 0 , 0},
	             {2,    2,    0,   0,   0,   0  , 0 , 0},
			     {3,    3,    0,   0,   0,   0  , 0 , 0},
				 {4,    4,    0,   0,   0,   0  , 0 , 0},
				    			
				};
				
//To use an object to store the sound on demand 
Object sounds[]= new Object[table.length];

/**
 * Shared with PlayThread, which reads it when it runs.
 */
private int current;  //Table index of the sound last requested

//Constructor loads the sound if loadtime of sound is set to 1
public SoundManager()
   	  {
	   // Only rows with column 2 set to 1 are loaded here.
	   for(int i=0;i<table.length;i++)
	            {
		         if(table[i][2] == 1)
				  	   loadSound(i);
				}	
	  }

//This method is used to find out the required sound on the basis of id	 sent and send a play request 
//Call this function to play any sound
public void play(int id)
     {
		// Option 0 off makes every play request a no-op.
		if(!Townsmen.options[0])
				   return;
		current=(indexOf(id));
		if(current<0)return; //Invalid ID passed
		
		
		// Column 7 set to 1 plays on a new thread; no row here sets it.
		if(table[current][7]==1)
		{                  //Play on a separate thread, loading first if needed
     		 PlayThread th=new PlayThread(SoundManager.this);
	         th.start();	
		}
		else if(table[current][2]==1 && sounds[current]!=null)
		           {         //Play request without load request
				   	playSound(current);
					}
					else 
					   {     //Load a sound then play
						// Each call for a sound that is not loaded, or was released after its last play,
						// reads its file again.
						loadSound(current);
						playSound(current);
						}
		
	 }
 
 //This method is used to find out the required sound on the basis of id sent and then stops it
 public void stop(int id)
       {
		current = indexOf(id);
		if(current<0)return; 
		stopSound(current);
 
        } 
		
 //Stops the sound at the given table index
 private void stopSound(int current)
        {
		//Check if the Sound is on null
		if(sounds[current] != null)
		      ((Sound)sounds[current]).stop();
		}
		
 //Loads sound based on current sound id
private void loadSound(int current)
       {
		//Open an input stream through getResourceAsStream
		//getResourceAsStream()result:An InputStream associated with the resource.
	     InputStream is=this.getClass().getResourceAsStream("/sounds/"+table[current][1]+".ott");	
        //The InputStream is null if no resource exists with the specified resourceName.
	      if(is!=null)
	        {
		     try{
			     // A single read fills at most 1000 bytes; any later bytes are never read. Any
			     // exception leaves the slot unchanged.
			     byte sample[]=new byte[1000];
			     //Read the sound data into sample[]
			     is.read(sample);
                 is.close();
			     //Create the tone sound from the data
		         Sound s=new Sound(sample,Sound.FORMAT_TONE);
			     s.init(sample,Sound.FORMAT_TONE);
			     if(s!=null)
	               sounds[current] = s;
	             }
			catch(Exception e)
			   {
			   }	   
			}
		}
//Play the sound at the given table index
private void playSound(int current)
       {    
		if(sounds[current] != null)
		   {
		      // A sound still playing is not restarted.
		      if(	((Sound)sounds[current]).getState() == Sound.SOUND_STOPPED )
			      {
				   // Column 5 negative means play(0), endless; otherwise it plays count+1 times,
				   // so 0 plays once.
				   if(table[current][5]<0)
				      ((Sound)sounds[current]).play(0);
				   else
				      ((Sound)sounds[current]).play(table[current][5] + 1);					   
				  }
			  //Release sounds that are not kept loaded
			  if(table[current][3] == 0)
			  	   sounds[current] = null;		
			}	     		
		}	 
		
/*Returns the table index of the sound with the given id
*or -1 if it is not found
*/	  
 private int indexOf(int id)
    {
 	    // First row with a matching id wins.
 	    for(int i=0;i<table.length;i++)
	        {
			 if(table[i][0]==id)
			      return i;
			}
	    return -1;
	}
	
 /*Accessors used by PlayThread
  */
  static byte[][] getTable(SoundManager sm){
	return sm.table;
  }
  
  static int getCurrent(SoundManager sm){
	return sm.current;
  }
  
  static void playSound(SoundManager sm, int id){
	sm.playSound(id);
  }
  
  static void loadSound(SoundManager sm, int id){
	sm.loadSound(id);
  }
}

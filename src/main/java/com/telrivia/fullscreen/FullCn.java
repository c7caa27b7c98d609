/*
 * Full-screen Canvas base that runs every key press, release and repeat through one code table and
 * hands the result to the upper-case hooks, which subclasses override. getGameAction maps the
 * translated codes -1 to -5 to directions and fire, and the size is always reported as 176 by 205.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

/*Clase base para que funcione el modo fullscreen en los celulares Motorola:
 * traduce los codigos de tecla de Motorola a los de Nokia.*/
public abstract class FullCn extends Canvas
{
	private int translateMotoKeyToNokiaFull(int key)
	{
		// Both signs of a code map alike, e.g. 22 or -22 gives -7; codes not listed pass through
		// unchanged.
		if (key == -22 || key == 22)
			return -7;
		else if (key == -21 || key == 21)
			return -6;
		else if (key == -6 || key == 6)
			return -2;
		else if (key == -2 || key == 2)
			return -3;
		else if (key == -5 || key == 5)
			return -4;
		else if (key == -1 || key == 1)
			return -1;
		else if (key == 20 || key == -20)
			return -5;
			
		return key;
	}
	
	public void KEYPRESSED(int keyCode) { }
		
	public void keyPressed(int keyCode)
	{
		KEYPRESSED(translateMotoKeyToNokiaFull(keyCode));
	}
	
	public void KEYRELEASED(int keyCode) { }
		
	public void keyReleased(int keyCode)
	{
		KEYRELEASED(translateMotoKeyToNokiaFull(keyCode));
	}
	
	public void KEYREPEATED(int keyCode) { }
	
	public void keyRepeated(int keyCode)
	{
		KEYREPEATED(translateMotoKeyToNokiaFull(keyCode));
	}
	
	public int getGameAction(int keyCode)
	{
		if (keyCode == -1)
			return UP;
		else if (keyCode == -2)
			return DOWN;
		else if (keyCode == -3)
			return LEFT;
		else if (keyCode == -4)
			return RIGHT;
		else if (keyCode == -5)
			return FIRE;
		// Codes outside -1 to -5 fall back to the platform mapping.
		return super.getGameAction(keyCode);
	}
	
	public int getWidth()
	{
		return 176;
	}
	
	public int getHeight()
	{
		return 205;
	}
	
	protected FullCn()
	{
		this.setFullScreenMode(true);
	}
}

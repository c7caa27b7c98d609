/*
 * Draws a white full screen with the last code stored by KEYPRESSED and that code's game action;
 * each KEYPRESSED call stores the code and asks for a repaint, and paint reads the field.
 */
package example;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.telrivia.fullscreen.FullCn;

/** Example of the FullCn library: shows the last key code its KEYPRESSED hook received. */
public class KeyCodes extends MIDlet {

    public static class Screen extends FullCn {

        public int lastCode;

        public void KEYPRESSED(int keyCode) {
            lastCode = keyCode;
            repaint();
        }

        protected void paint(Graphics g) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            g.drawString("Key code: " + lastCode, 4, 4, Graphics.TOP | Graphics.LEFT);
            // Before any key, lastCode is 0 and is shown as 0 without calling getGameAction, which
            // MIDP rejects for a value that is no key code.
            g.drawString("Game action: " + (lastCode == 0 ? 0 : getGameAction(lastCode)), 4, 24, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Screen());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

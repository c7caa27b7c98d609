package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Holds the running MIDlet and the calls it makes on its host: show a screen, end the program,
 * and start or resume it.
 */
public class Host {

    public static Townsmen midlet;
    public static Host instance = new Host();

    public static void setCurrent(Displayable displayable) {
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    public static void exit(int code) {
        midlet.notifyDestroyed();
    }

    public void start() {
        midlet.start();
    }
}

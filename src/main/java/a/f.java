package a;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Townsmen;

/**
 * Holds the running MIDlet and the calls it makes on its host: show a screen, end the program,
 * and start or resume it.
 */
public class f {

    public static Townsmen a_6;
    public static f a_8 = new f();

    public static void a(Displayable displayable) {
        Display.getDisplay(a_6).setCurrent(displayable);
    }

    public static void b(int code) {
        a_6.notifyDestroyed();
    }

    public void d() {
        a_6.b();
    }
}

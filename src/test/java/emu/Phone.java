/*
 * Static helpers that start a MIDlet with MicroEmulator's headless launcher and then act on
 * whatever MIDlet is current. Keys and commands go to its display, and each action ends by waiting
 * until the display has handled it. start must run first, since every other display call looks up
 * the current MIDlet's access. Waits poll a condition every 20 ms until a deadline, and the
 * reflection helpers read, write and call members that tests cannot reach directly.
 */
package emu;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator without a window, in this JVM (its classes and resources come
 * from the test class path), and works its keys, commands and lists as a player would.
 */
public final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet; with fresh set its record stores are deleted first. */
    public static MIDlet start(String jad, String midletClass, boolean fresh, String... options) {
        // This is set before the launcher runs, so that AWT works without a display once it loads.
        System.setProperty("java.awt.headless", "true");
        if (fresh) {
            // With the file record store chosen below, stores are kept in this folder under the
            // user's home, so deleting it gives the MIDlet a first start.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // A MIDlet whose context is already gone has ended and is left alone.
        if (old != null && MIDletBridge.getMIDletContext(old) != null) {
            // ends the running MIDlet first, as a phone does, so that none of its calls reach the next one
            try {
                MIDletBridge.getMIDletAccess(old).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getMIDletContext(old) == null);
        }
        // Extra options go between these fixed arguments and the class name, which must be last;
        // with options {"--device", "x.xml"} the array has 9 entries and the class sits at index
        // 8.
        String[] args = {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad};
        String[] all = new String[args.length + options.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        all[all.length - 1] = midletClass;
        Headless.main(all);
        // Waits for a MIDlet other than the old one and a screen on its display, then a fixed 300
        // ms more before the MIDlet is returned.
        waitFor("the MIDlet to start", 10000, () -> MIDletBridge.getCurrentMIDlet() != old && current() != null);
        pause(300);
        return MIDletBridge.getCurrentMIDlet();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion; children go
        // first because File.delete does not remove a folder that still has entries.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        settle();
    }

    public static void hold(int key) {
        display().keyPressed(key);
        display().keyRepeated(key);
        display().keyReleased(key);
        settle();
    }

    /** Waits until the events sent so far have been handled, then a little longer. */
    private static void settle() {
        // After the MIDlet has ended there is no display to wait on.
        if (MIDletBridge.getMIDletAccess() == null) {
            return;
        }
        final boolean[] done = {false};
        // callSerially runs the Runnable in turn with the event stream, so once it has run, the
        // events sent before it have been delivered; the one-element array lets the callback
        // report back to this thread.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitFor("the events to be handled", 5000, () -> done[0]);
        pause(100);
    }

    /** Sends the command of the current screen whose label is given. */
    public static void command(String label) {
        Displayable screen = current();
        // The first command whose label matches is sent; if none matches, the call fails and names
        // the screen.
        Command[] commands = commands(screen);
        for (int i = 0; i < commands.length; i++) {
            if (label.equals(commands[i].getLabel())) {
                display().commandAction(commands[i], screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /**
     * Takes the Command itself, for commands the test already holds, such as
     * Alert.DISMISS_COMMAND.
     */
    public static void command(Command command) {
        display().commandAction(command, current());
        settle();
    }

    private static Command[] commands(Displayable screen) {
        try {
            // The commands are read through Displayable's non-public getCommands method, and the
            // Vector it returns is copied into an array.
            java.lang.reflect.Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            java.util.Vector vector = (java.util.Vector) method.invoke(screen);
            Command[] commands = new Command[vector.size()];
            vector.copyInto(commands);
            return commands;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the entry of the current list that has the given text. */
    public static void select(String item) {
        // After up to 3 s for a List to show, the first entry with this text is selected and
        // SELECT_COMMAND is sent, as for an implicit list.
        waitFor("a list", 3000, () -> current() instanceof List);
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (item.equals(list.getString(i))) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + item);
    }

    public static boolean has(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (item.equals(list.getString(i))) {
                return true;
            }
        }
        return false;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that is already true returns at
        // once; otherwise it is retried every 20 ms and can run up to one pause past the time
        // given.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Reads a field of the game, private ones too. */
    public static Object get(Object target, String name) {
        try {
            // Only fields declared by the object's own class are found, not inherited ones.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game, private ones too, found by its name and number of arguments. */
    public static Object call(Object target, String name, Object... args) {
        // The first declared method with this name and argument count is invoked; an exception it
        // throws comes back as an AssertionError wrapping that exception.
        java.lang.reflect.Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                try {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

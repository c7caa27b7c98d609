package emu;

import org.microemu.app.Config;
import org.microemu.app.Main;

/**
 * Opens MicroEmulator's window as its Main does, with --id taken first: Main 2.0.4 fixes its
 * configuration folder before it reads --id, so the id alone would not choose the folder.
 */
public final class Emulator {

    private Emulator() {
    }

    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--id")) {
                Config.setEmulatorID(args[i + 1]);
            }
        }
        Main.main(args);
    }
}

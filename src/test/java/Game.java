import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Runs the MIDlet in MicroEmulator without a window, in this JVM, and plays it by keys.
final class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static GameScreen screen;

    // Starts the MIDlet, unless it runs, on record stores kept in files (emptied at the JVM's first start).
    static GameScreen start() {
        // Files are deleted only before the first start; later starts keep them, and GameStateTest
        // depends on that.
        if (screen == null) delete(new File(System.getProperty("user.home"), ".microemulator"));
        // A new MIDlet starts only after the game thread has ended.
        if (screen == null || !screen.gameThread.isAlive()) {
            // Keeping the ended screen lets the wait below tell the new game from the old one.
            GameScreen ended = screen;
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "AppMain"});
            waitFor("the start", () -> AppMain.gameScreen != null && AppMain.gameScreen != ended);
            screen = AppMain.gameScreen;
            // This waits until the menu exists and no level is loaded.
            waitFor("the title menu", () -> screen.menuScreen != null && screen.loadedLevel == 0);
        }
        return screen;
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) delete(files[i]);
        }
        file.delete();
    }

    // Ends the running game by the title menu's last item, Exit, and starts it again.
    static GameScreen restart() {
        toTitleMenu();
        // Up from the first item wraps to the last one, Exit, whether or not Continue is shown.
        press(UP);
        press(FIRE);
        waitFor("the game's end", () -> !screen.gameThread.isAlive());
        return start();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void hold(int key, long millis) {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
        // The pause after release gives the game a tick to take the key before the next one.
        sleep(150);
    }

    static void press(int key) {
        hold(key, 120);
    }

    // How many pixels of a part of the phone's screen, as last painted, have the colour.
    static int count(int colour, int x, int y, int width, int height) {
        Image shot = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[width * height];
        // With a scan length of width, rgb holds the area row by row.
        shot.getRGB(rgb, 0, width, x, y, width, height);
        int found = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off before comparing.
            if ((rgb[i] & 0xFFFFFF) == colour) found++;
        }
        return found;
    }

    // Back to the title menu: past a results screen or an intro, then the in-game menu's "main menu".
    static void toTitleMenu() {
        start();
        if (!GameScreen.subScreenActive) proceed();
        // proceed may already have ended on the title menu.
        if (GameScreen.subScreenActive) return;
        if (screen.pauseMode) press('*');
        inGameMenu(5);
        waitFor("the title menu", () -> GameScreen.subScreenActive);
    }

    // The first object of a type; static objects come after the moving ones.
    static int find(int type) {
        // Row 0 holds each object's type, and column 0 is the player.
        for (int i = 0; i < screen.objects[0].length; i++) {
            if (screen.objects[0][i] == type) return i;
        }
        throw new AssertionError("no object of type " + type);
    }

    // From the title menu: the first item, New game, then the key that ends the level's intro, if any.
    static void newGame() {
        waitFor("the title menu", () -> GameScreen.subScreenActive);
        press(FIRE);
        waitFor("level 1", () -> screen.waitingForKey || screen.gameActive);
        proceed();
    }

    // Ends the results screen, then the level's intro if one shows.
    static void proceed() {
        if (screen.resultScreen) {
            waitFor("the results", () -> screen.bannerDone);
            press(FIRE);
            waitFor("what follows", () -> screen.waitingForKey || screen.gameActive || GameScreen.subScreenActive);
        }
        if (screen.waitingForKey) {
            press(FIRE);
            waitFor("the level", () -> !screen.waitingForKey && screen.gameActive);
        }
    }

    // Clears the level by its rules: no enemy lives (their health is taken away) and the player
    // (put on each collectible) takes every collectible.
    static void clearLevel() {
        for (int i = 1; i < screen.maxObjects; i++) {
            // Types 2 to 5 count as enemies here, and row 12 holds health.
            if (screen.objects[0][i] > 1 && screen.objects[0][i] < 6) screen.objects[12][i] = 0;
        }
        for (int i = screen.maxObjects; i < screen.maxObjectsWithExtra; i++) {
            // The copy is needed because the lambda can capture only an effectively final index.
            int item = i;
            if (screen.objects[0][item] != 7) continue;
            // Rows 1 and 2 are position; putting the player onto the item lets the game take it.
            screen.objects[1][0] = screen.objects[1][item];
            screen.objects[2][0] = screen.objects[2][item];
            waitFor("the collectible taken", () -> screen.objects[0][item] == 0);
        }
        waitFor("the results", () -> screen.resultScreen && screen.levelClear);
    }

    // The in-game menu's item at a row: 0 continue, 1 sound, 4 restart level, 5 main menu, 6 exit.
    static void inGameMenu(int row) {
        if (!screen.menuOpen) press('#');
        waitFor("the in-game menu", () -> screen.menuOpen);
        while (screen.menuSelection != row) press(DOWN);
        press(FIRE);
    }
}

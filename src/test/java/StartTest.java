/*
 * Checks the start-up path, where the game opens on the title menu with two items, moves the
 * highlight with keypad keys and exits the MIDlet. It also checks that showing the canvas again
 * after another screen only repaints it and runs no game step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    static final int HIGHLIGHT = 0x000CF5;

    @Test
    public void opensOnTheTitleMenuTakesKeysAndExits() {
        GameScreen screen = Game.start();
        assertTrue(GameScreen.subScreenActive);
        assertEquals(0, GameState.level);
        int rowH = MenuScreen.textRenderer.lineHeight() + 4;
        // The two menu rows are centred vertically; for example a 320-pixel screen with a 16-pixel
        // line height gives rows of 20 and a top of (320 - 40) / 2 = 140.
        int top = (screen.screenHeight - 2 * rowH) / 2;
        Game.waitFor("New game highlighted", () -> Game.count(HIGHLIGHT, 0, top, 10, 1) == 10);
        assertTrue("the items are written", Game.count(0xFFFFFF, 0, top, screen.screenWidth, 2 * rowH) > 50);

        Game.press('8');
        Game.waitFor("Exit highlighted", () -> Game.count(HIGHLIGHT, 0, top + rowH, 10, 1) == 10);
        assertEquals(0, Game.count(HIGHLIGHT, 0, top, 10, 1));

        Game.press(Game.FIRE);
        Game.waitFor("the game's end", () -> !screen.gameThread.isAlive());
        assertFalse(screen.running);
        // Choosing Exit stops the game thread and then the MIDlet itself.
        Game.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != AppMain.midlet);
    }

    // Shown again (after another screen, as a call does), the canvas only repaints. The game
    // thread runs no game step on the title menu, and the event thread must run none either:
    // each step flips blinkFlag.
    @Test
    public void comingBackToTheScreenRunsNoGameStepOutsideTheGameThread() {
        Game.toTitleMenu();
        GameScreen screen = Game.screen;
        boolean blink = screen.blinkFlag;
        Display display = Display.getDisplay(AppMain.midlet);
        display.setCurrent(new Form(""));
        Game.waitFor("another screen", () -> !screen.isShown());
        display.setCurrent(screen);
        Game.waitFor("the game's screen", () -> screen.isShown());
        // The pause gives a wrongly run game step time to flip blinkFlag before the check.
        Game.sleep(300);
        assertEquals(blink, screen.blinkFlag);
        assertTrue(GameScreen.subScreenActive);
    }
}

/*
 * Drives the game's title menu, the level flow and its text renderers from JUnit, checking results
 * against game state and against pixel colours on screen. The game runs on its own thread, so each
 * test first brings it to a known point with Game.restart, Game.start or Game.toTitleMenu, then
 * presses keys and polls with Game.waitFor. The selected menu row is found by looking for
 * HIGHLIGHT in the leftmost pixel column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuScreenTest {
    static final int HIGHLIGHT = 0x000CF5;

    /**
     * Zero on screens such as the credits that show no selectable item; it only looks at the
     * one-pixel column at x 0.
     */
    static int highlightedRows() {
        return Game.count(HIGHLIGHT, 0, 0, 1, Game.screen.screenHeight);
    }

    @Test
    public void newGameLoadsLevelOneWithItsProgressBarAndIntro() {
        Game.restart();
        Game.press(Game.FIRE);
        // The second FIRE press is sent only once the intro is waiting for a key and its bar shows
        // in the bottom 20 rows, so it cannot be lost while the level is still loading.
        Game.waitFor("the intro's progress bar", () -> Game.screen.waitingForKey
                && Game.count(0xC0C000, 0, Game.screen.screenHeight - 20, Game.screen.screenWidth, 20) > 0);
        Game.press(Game.FIRE);
        Game.waitFor("level 1", () -> Game.screen.gameActive);
        assertEquals(1, GameState.level);
        assertEquals(1, Game.screen.objects[0][0]);
        assertEquals(40, Game.screen.objects[1][0]);
    }

    @Test
    public void continuePlaysTheSavedLevel() {
        Game.toTitleMenu();
        Game.newGame();
        Game.clearLevel();
        Game.proceed();
        assertEquals(2, GameState.level);
        Game.toTitleMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the saved level", () -> Game.screen.gameActive && Game.screen.loadedLevel == 2);
        assertEquals(29, Game.screen.mapWidthTiles);
    }

    @Test
    public void creditsFollowTheLastLevelAndAKeyReturnsToTheMenu() {
        Game.toTitleMenu();
        Game.newGame();
        Game.clearLevel();
        Game.proceed();
        // Clearing level 2 straight after proceeding ends the game, which makes level 2 the last
        // level.
        Game.clearLevel();
        Game.waitFor("the game-complete result", () -> Game.screen.gameComplete);
        Game.waitFor("the results", () -> Game.screen.bannerDone);
        Game.press(Game.FIRE);
        Game.waitFor("the credits", () -> GameScreen.subScreenActive && MenuScreen.creditsMode);
        Game.waitFor("no menu item", () -> highlightedRows() == 0);
        assertTrue("the credits' text", Game.count(0xFFFFFF, 0, 0, Game.screen.screenWidth, Game.screen.screenHeight) > 100);
        Game.press('7');
        Game.waitFor("the menu", () -> highlightedRows() > 0);
        assertEquals(0, GameState.saveSlot);
    }

    @Test
    public void menuMovesWrapsAndActsOnRelease() {
        Game.toTitleMenu();
        int rowH = MenuScreen.textRenderer.lineHeight() + 4;
        // Passing -1 only waits for the highlight to appear at all, since topOfHighlight never
        // returns -1 while a row is drawn.
        int firstRow = waitForMove(-1);
        Game.press('2');
        int lastRow = waitForMove(firstRow);
        assertTrue("up from the first item wraps to the last", lastRow > firstRow);
        Game.press(Game.DOWN);
        assertEquals(firstRow, waitForMove(lastRow));
        // A key that is held down must not move the highlight, because the move only happens on
        // keyReleased, so the highlight is still on the first row after 400 ms.
        Game.display().keyPressed('8');
        Game.sleep(400);
        assertEquals("a key held down does nothing yet", firstRow, topOfHighlight());
        Game.display().keyReleased('8');
        assertEquals(firstRow + rowH, waitForMove(firstRow));
        Game.press('2');
        waitForMove(firstRow + rowH);
    }

    static int topOfHighlight() {
        for (int y = 0; y < Game.screen.screenHeight; y++) {
            if (Game.count(HIGHLIGHT, 0, y, 1, 1) == 1) return y;
        }
        return -1;
    }

    /**
     * A frame with no highlight does not count as a move, so a redraw between frames cannot end
     * the wait early.
     */
    static int waitForMove(int from) {
        Game.waitFor("the highlight to move", () -> topOfHighlight() != from && topOfHighlight() >= 0);
        return topOfHighlight();
    }

    @Test
    public void bitmapFontMeasuresAndDrawsItsGlyphs() {
        Game.start();
        // A is 3 pixels wide and B is 2, with one spacing pixel between glyphs, so "AB" measures 6
        // and an empty string measures 0.
        TextRenderer font = TextRenderer.load("9", "9");
        assertEquals(4, font.lineHeight());
        assertEquals(3 + 1 + 2, font.measure("AB"));
        assertEquals(0, font.measure(""));
        Image image = Image.createImage(12, 4);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 12, 4);
        // Right-aligned at x 12, the top row should end at the image's edge, with A in red at
        // columns 5 to 7, B in green at 10 and 11, and columns 8 and 9 left white where '?' draws
        // nothing.
        font.draw(graphics, "A?B", 12, 0, Graphics.TOP | Graphics.RIGHT);
        int[] row = new int[12];
        image.getRGB(row, 0, 12, 0, 1, 12, 1);
        int[] expected = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
            0xFF0000, 0xFF0000, 0xFF0000, 0xFFFFFF, 0xFFFFFF, 0x00FF00, 0x00FF00};
        for (int x = 0; x < 12; x++) assertEquals("x=" + x, expected[x], row[x] & 0xFFFFFF);
    }

    @Test
    public void systemFontTextComesOutInTheTextColourWhateverTheClip() {
        Game.start();
        Image image = Image.createImage(40, 30);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 40, 30);
        // A 1x1 clip would hide almost all of the text if the renderer drew through it, so the
        // test expects more than 10 pixels in textColor while the caller's colour and clip come
        // back unchanged.
        graphics.setClip(0, 0, 1, 1);
        MenuScreen.textRenderer.draw(graphics, "88", 20, 15, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(0, graphics.getColor());
        assertEquals(1, graphics.getClipWidth());
        int[] pixels = new int[40 * 30];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 30);
        int white = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == MenuScreen.textColor) white++;
        }
        assertTrue(white > 10);
    }
}

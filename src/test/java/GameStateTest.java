/*
 * Drives the real MIDlet through the Game helper to check the in-game menu's items and that
 * settings and the checkpoint outlive quitting the program. It also tests the record's defaults
 * and round trip directly, and how resources and the text table load. Tests share one running game
 * and one record store, so each one leaves the settings it changed in a known state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameStateTest {
    @Test
    public void inGameMenuItemsWorkAndSettingsSurviveQuitting() {
        GameScreen screen = Game.start();
        Game.newGame();
        Game.press('#');
        // The menu box is found by its fill colour on the screen's centre row, then its white text
        // is counted in an 80 px band around that row.
        Game.waitFor("the menu box", () -> Game.count(0x7E3F00, 0, screen.centerY, screen.screenWidth, 1) > 0);
        assertTrue("its texts", Game.count(0xFFFFFF, 0, screen.centerY - 40, screen.screenWidth, 80) > 50);
        Game.press(Game.FIRE);
        Game.waitFor("continue", () -> !screen.menuOpen && screen.gameActive);

        // Each FIRE on row 1 flips sound, and the menu stays open on that row, so three presses
        // give off, on, off.
        Game.inGameMenu(1);
        Game.waitFor("sound off", () -> !GameState.soundOn);
        Game.press(Game.FIRE);
        Game.waitFor("sound on", () -> GameState.soundOn);
        Game.press(Game.FIRE);
        Game.waitFor("sound off", () -> !GameState.soundOn);
        Game.press('#');

        Game.hold(Game.RIGHT, 500);
        assertTrue(screen.objects[1][0] > 40);
        Game.inGameMenu(4);
        Game.waitFor("the level's intro", () -> screen.waitingForKey);
        Game.proceed();
        // Restarting the level puts the player back at the start x of 40.
        assertEquals(40, screen.objects[1][0]);

        Game.inGameMenu(5);
        Game.waitFor("the title menu", () -> GameScreen.subScreenActive);
        // Leaving to the main menu has saved a checkpoint, so Continue appears as the second item,
        // which DOWN then FIRE chooses.
        assertEquals(1, GameState.saveSlot);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("level 1 continued", () -> GameState.level == 1 && screen.gameActive);

        Game.inGameMenu(6);
        Game.waitFor("the game's end", () -> !screen.gameThread.isAlive());
        // Spoiling the fields in memory before the restart proves the values are read back from
        // the record store rather than left over in this JVM.
        GameState.soundOn = true;
        GameState.saveSlot = 0;
        GameState.saveData = null;
        Game.start();
        assertFalse(GameState.soundOn);
        assertEquals(1, GameState.saveSlot);
        assertEquals(1, GameState.saveData[9]);
    }

    @Test
    public void recordDefaultsAndRoundTripLeavingTheLevelAlone() throws Exception {
        Game.start();
        try {
            // Deleting the store makes reset fall back to its defaults; the exception is ignored
            // when no store exists.
            RecordStore.deleteRecordStore(GameScreen.storeTag);
        } catch (Exception ex) {}
        GameState.level = 2;
        GameState.reset();
        assertTrue(GameState.soundOn);
        assertFalse(GameState.vibrateOn);
        assertEquals(0, GameState.maxLevel);
        assertEquals(0, GameState.saveSlot);
        assertEquals(2, GameState.level);

        // 300 does not fit one byte and -5 is negative, so the round trip checks the two-byte
        // packing and the signed read of bonus.
        GameState.maxLevel = 300;
        GameState.bonus = -5;
        GameState.soundOn = false;
        GameState.save();
        GameState.maxLevel = 0;
        GameState.bonus = 0;
        GameState.reset();
        assertEquals(300, GameState.maxLevel);
        assertEquals(-5, GameState.bonus);
        assertFalse(GameState.soundOn);
        assertEquals(2, GameState.level);
        // The store is deleted and reset again so later tests start from the defaults, with level
        // back at 0.
        RecordStore.deleteRecordStore(GameScreen.storeTag);
        GameState.reset();
        GameState.level = 0;
    }

    @Test
    public void resourcesAnswerByNameAndTextsKeepTheirGroups() throws Exception {
        // "u3" exercises the ".png" fallback, and "cf2" shows that a missing resource loads as
        // zero bytes instead of throwing.
        assertTrue(GameState.resourceStore.size("u3") > 0);
        assertTrue(GameState.resourceStore.size("ll") > 0);
        assertEquals(0, GameState.resourceStore.size("cf2"));
        assertArrayEquals(new byte[0], GameState.resourceStore.load("cf2", -1));
        assertEquals(3, GameState.resourceStore.load("ll", 3).length);

        String[][] texts = GameState.resourceStore.loadStrings("st");
        // An empty string between two separators is kept as "", so group positions do not shift.
        assertEquals("", texts[1][1]);
        assertTrue(texts[1][5].length() > 0);
        assertEquals(9, texts[2].length);
        assertEquals(3, texts[3].length);
        assertEquals(7, texts[15].length);
    }
}

/*
 * Checks that game events start their sounds, that level music keeps looping and is replaced on
 * the next level, and that turning sound off or ending the game stops or closes the host's
 * players. It polls PauseMenu.players and PauseMenu.player and reads each player's Java Sound clip
 * by reflection.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.Test;

public class PauseMenuTest {
    // The Java Sound clip behind one of the host's players.
    static Clip clip(Player player) {
        try {
            Field field = player.getClass().getDeclaredField("clip");
            field.setAccessible(true);
            return (Clip) field.get(player);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * A short sound may already have finished and been closed by the time the test looks, so a
     * closed clip, or one past frame 0, also counts as started.
     */
    static boolean started(Player player) {
        Clip clip = clip(player);
        return clip.isRunning() || clip.getFramePosition() > 0 || !clip.isOpen();
    }

    static void waitForSound(String what, int index, Player before) {
        // Each event must put a new player in its slot, so the old instance is passed in and
        // compared by identity.
        Game.waitFor(what, () -> PauseMenu.players[index] != before && started(PauseMenu.players[index]));
    }

    @Test
    public void eventsStartTheirSoundsTheMusicLoopsAndSoundOffSilencesThem() {
        GameScreen screen = Game.start();
        Game.newGame();
        Player music = PauseMenu.player;
        assertTrue("the level music plays", clip(music).isRunning());

        Player[] before = PauseMenu.players.clone();
        Game.press(Game.FIRE);
        waitForSound("the shot", 0, before[0]);
        while (screen.itemCounts[0][0] == 0) Game.press(Game.RIGHT);
        waitForSound("the ammunition", 6, before[6]);
        screen.objects[12][Game.find(2)] = 0;
        waitForSound("the enemy's death", 9, before[9]);
        Game.clearLevel();
        waitForSound("the level's end", 3, before[3]);
        Game.proceed();
        Game.waitFor("the next level's music", () -> PauseMenu.player != music && clip(PauseMenu.player).isRunning());
        Game.sleep(1000);
        assertTrue("the music keeps playing", clip(PauseMenu.player).isRunning());
        // The previous level's music player is closed once the next level's music starts.
        assertFalse(clip(music).isOpen());

        Game.inGameMenu(1);
        Game.waitFor("the music to stop", () -> !clip(PauseMenu.player).isRunning());
        Game.press('#');
        Player shot = PauseMenu.players[0];
        Game.press(Game.FIRE);
        Game.sleep(500);
        // While sound is off, firing creates no new player, so slot 0 still holds the same
        // instance.
        assertSame("no sound while sound is off", shot, PauseMenu.players[0]);

        Player[] last = PauseMenu.players.clone();
        Game.inGameMenu(6);
        Game.waitFor("the game's end", () -> !screen.gameThread.isAlive());
        for (int i = 0; i < last.length; i++) assertFalse("player " + i + " closed", clip(last[i]).isOpen());
    }
}

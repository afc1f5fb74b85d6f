/*
 * Plays the first two levels by keys and checks movement, combat, pickups, the pause camera,
 * results and retrying. Each test starts a new game from the title menu, then reads and sometimes
 * sets screen.objects, indexed by field and then by object, with object 0 the player. The
 * assertions use field 0 as the type, 1 and 2 as positions and 12 as health; zeroing an enemy's
 * health keeps it out of a test's way. Between key presses the game thread runs on its own, so
 * checks that follow a move wait for the state rather than read it at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPlayTest {
    static GameScreen screen;

    /**
     * Going back through the title menu lets each test begin on a fresh level 1, whatever the
     * previous test left running.
     */
    static void newGame() {
        Game.toTitleMenu();
        screen = Game.screen;
        Game.newGame();
    }

    /**
     * Copies the player's first 25 fields, one value per field.
     */
    static int[] player() {
        int[] state = new int[25];
        for (int f = 0; f < state.length; f++) state[f] = screen.objects[f][0];
        return state;
    }

    // Waits until the enemy stands a little ahead of the player, turning the player towards it.
    static void faceFromNear(int enemy) {
        for (int n = 0; n < 100; n++) {
            // ahead is the enemy's distance in the direction faced; when field 4 is positive the
            // sign flips. Player at 100 and enemy at 130 with field 4 at 0 gives 30, inside 5 to
            // 60, so it returns.
            int ahead = screen.objects[1][enemy] - screen.objects[1][0];
            if (screen.objects[4][0] > 0) ahead = -ahead;
            if (ahead > 5 && ahead < 60) return;
            // An enemy more than 30 px behind makes the player turn; between -30 and 5 the test
            // only waits for the enemy to walk into range.
            if (ahead < -30) Game.press(screen.objects[4][0] > 0 ? Game.RIGHT : Game.LEFT);
            Game.sleep(100);
        }
        throw new AssertionError("the enemy never came near");
    }

    @Test
    public void playerWalksJumpsUpTheStepCrouchesAndShoots() {
        newGame();
        screen.objects[12][Game.find(2)] = 0;
        int x = screen.objects[1][0];
        Game.hold(Game.RIGHT, 400);
        assertTrue("walks", screen.objects[1][0] > x);
        // Short presses stop as soon as x reaches 380, then a longer hold checks that the step
        // blocks any further walk.
        for (int n = 0; n < 200 && screen.objects[1][0] < 380; n++) Game.press(Game.RIGHT);
        Game.hold(Game.RIGHT, 300);
        assertEquals("the step stops the walk", 380, screen.objects[1][0]);
        assertEquals(180, screen.objects[2][0]);
        Game.press(Game.UP);
        // Landing on the step means y 20 px higher than the floor's 180 and field 3 back at 0.
        Game.waitFor("on top of the step", () -> screen.objects[2][0] == 160 && screen.objects[3][0] == 0);
        assertTrue(screen.objects[1][0] > 380);

        // DOWN is pressed without a release so the crouch is still held while it is checked.
        Game.display().keyPressed(Game.DOWN);
        Game.waitFor("a crouch", () -> screen.objects[5][0] == 2 && screen.objects[11][0] < 40);
        Game.display().keyReleased(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("a shot in flight", () -> {
            for (int b = 0; b < screen.bulletSlots; b++) {
                if (screen.bullets[0][b] == 1 && screen.bullets[3][b] > 0) return true;
            }
            return false;
        });
    }

    @Test
    public void enemiesComeAtThePlayerHitBackAndDie() {
        newGame();
        int enemy = Game.find(2);
        int enemyX = screen.objects[1][enemy];
        Game.hold(Game.RIGHT, 600);
        // The enemy must walk 40 px left of where it stood, towards the player, before the test
        // looks for damage.
        Game.waitFor("the enemy to come at the player", () -> screen.objects[1][enemy] < enemyX - 40);
        Game.waitFor("the enemy to hit back", () -> screen.objects[12][0] < 100);
        for (int n = 0; n < 20 && screen.objects[0][enemy] > 0; n++) {
            faceFromNear(enemy);
            Game.press(Game.FIRE);
        }
        // A dead enemy's type turns to -2, and stats[4] counts one kill.
        Game.waitFor("the enemy dead", () -> screen.objects[0][enemy] == -2);
        assertEquals(1, screen.stats[4]);
    }

    @Test
    public void pickupsAreTakenAndCountedOnTheHud() {
        newGame();
        // The HUD box colour is counted before any pickup so that the new ammunition boxes show as
        // more than double that count.
        int hudBoxes = Game.count(0x404080, 0, screen.screenHeight - 30, screen.screenWidth, 30);
        screen.objects[12][Game.find(2)] = 0;
        for (int n = 0; n < 200 && screen.objects[1][0] < 180; n++) Game.press(Game.RIGHT);
        Game.waitFor("both kinds of ammunition", () -> screen.itemCounts[0][0] == 9 && screen.itemCounts[0][1] == 2);
        Game.waitFor("their boxes on the HUD",
                () -> Game.count(0x404080, 0, screen.screenHeight - 30, screen.screenWidth, 30) > 2 * hudBoxes);

        // Health is set to 40 so the pickup's gain shows: the test expects 90, a gain of 50.
        screen.objects[12][0] = 40;
        int health = Game.find(8);
        for (int n = 0; n < 200 && screen.objects[0][health] == 8; n++) Game.press(Game.RIGHT);
        assertEquals(90, screen.objects[12][0]);

        int collectible = Game.find(7);
        assertEquals(1, screen.collectiblesLeft);
        screen.objects[1][0] = screen.objects[1][collectible];
        screen.objects[2][0] = screen.objects[2][collectible];
        Game.waitFor("the collectible taken", () -> screen.objects[0][collectible] == 0);
        assertEquals(0, screen.collectiblesLeft);
        assertEquals(1, screen.stats[5]);
    }

    @Test
    public void heavyShotExplodesWithAreaDamageAndAShake() {
        newGame();
        int enemy = Game.find(2);
        // Health 1000 keeps the enemy alive, so the area damage can be measured as more than 100
        // lost.
        screen.objects[12][enemy] = 1000;
        for (int n = 0; n < 200 && screen.objects[1][0] < 180; n++) Game.press(Game.RIGHT);
        assertEquals(2, screen.itemCounts[0][1]);
        faceFromNear(enemy);
        // The '0' key fires a heavy shot, using one of the two heavy rounds picked up.
        Game.press('0');
        Game.waitFor("the explosion", () -> screen.effects != null && screen.effects[0][0] == 176);
        assertTrue("a shake", screen.shakeAmount > 0);
        Game.waitFor("area damage beyond the shot's", () -> screen.objects[12][enemy] < 1000 - 100);
        assertEquals(1, screen.itemCounts[0][1]);
    }

    @Test
    public void starPausesAndTheKeysLookAround() {
        newGame();
        screen.objects[12][Game.find(2)] = 0;
        // In pause the arrow and '6' keys move only the camera, so the player's x must stay the
        // same.
        Game.press('*');
        Game.waitFor("the pause", () -> screen.pauseMode);
        int cameraX = screen.cameraX;
        int playerX = screen.objects[1][0];
        Game.press(Game.RIGHT);
        Game.waitFor("the camera moved", () -> screen.cameraX > cameraX);
        int movedX = screen.cameraX;
        Game.press('6');
        Game.waitFor("the camera moved again", () -> screen.cameraX > movedX);
        assertEquals(playerX, screen.objects[1][0]);
        Game.press('*');
        Game.waitFor("the game again", () -> !screen.pauseMode && screen.gameActive);
    }

    @Test
    public void resultsShowTheStatsAndAKeyLoadsTheNextLevel() {
        newGame();
        // Leaving and starting again checks that a new game from the title menu resets the
        // attempts, so the results still show a first try.
        Game.toTitleMenu();
        Game.newGame();
        Game.clearLevel();
        assertEquals("a first try", ":01", screen.statusTexts[3]);
        assertTrue(screen.statusTexts[2].matches("\\d+:\\d\\d"));
        assertEquals(":01", screen.statusTexts[5]);
        assertEquals(":02", screen.statusTexts[4]);
        Game.waitFor("the results drawn", () -> Game.count(0xFFFFFF, 0, 0, screen.screenWidth, screen.screenHeight) > 200);
        Game.proceed();
        assertEquals(2, GameState.level);
        assertEquals(2, screen.loadedLevel);
        // Level 2 is loaded with its own map, 29 tiles wide.
        assertEquals(29, screen.mapWidthTiles);
    }

    @Test
    public void onLevelTwoTheHazardHurtsAndTheLadderClimbs() {
        newGame();
        Game.clearLevel();
        Game.proceed();
        screen.objects[12][Game.find(2)] = 0;
        screen.objects[12][Game.find(3)] = 0;
        for (int n = 0; n < 200 && screen.objects[1][0] < 150; n++) Game.press(Game.RIGHT);
        assertTrue("the hazard hurts", screen.objects[12][0] < 100);
        for (int n = 0; n < 200 && screen.objects[1][0] < 210; n++) Game.press(Game.RIGHT);
        // UP climbs only in the ladder's column, which puts the player at x 220.
        for (int n = 0; n < 40 && screen.objects[2][0] > 110; n++) Game.press(Game.UP);
        assertEquals("climbed in the ladder's column", 220, screen.objects[1][0]);
        assertTrue("up the ladder", screen.objects[2][0] <= 110);
        // More UP presses carry the player off the ladder's top onto the platform at y 80.
        for (int n = 0; n < 10 && screen.objects[1][0] == 220; n++) Game.press(Game.UP);
        Game.waitFor("on the platform", () -> screen.objects[2][0] == 80 && screen.objects[3][0] == 0);
    }

    @Test
    public void dyingShowsTheFailedResultAndAKeyRetries() {
        newGame();
        Game.hold(Game.RIGHT, 400);
        // Setting health to 0 forces the death and the failed result.
        screen.objects[12][0] = 0;
        Game.waitFor("the failed result", () -> screen.resultScreen);
        assertFalse(screen.levelClear);
        assertTrue(screen.objects[5][0] >= 24);
        Game.proceed();
        assertEquals(1, GameState.level);
        // A retry restores full health, 100, and the start x of 40 on the same level.
        assertEquals(100, screen.objects[12][0]);
        assertEquals(40, screen.objects[1][0]);
    }
}

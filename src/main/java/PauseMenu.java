import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sound effects, the level music and the player-death notice. Sound i is the resource "/s<i>.wav":
// 0 shot, 1 explosion near the player, 2 health, 3 level cleared, 4 level failed, 5 enemy dies,
// 6 ammo, 7 grenade, 8 switch, 9 enemy killed, 10 (GameScreen.musicSound) the level music.
public final class PauseMenu {
    static Player player;
    static Player[] players;

    static void init(GameScreen screen) {
        // There is one slot for each sound, 0 up to and including musicSound.
        players = new Player[GameScreen.musicSound + 1];
        // A sound that can't be created is left null; later calls on it throw and are caught.
        for (int i = 0; i < players.length; i++) players[i] = create(i);
        player = players[GameScreen.musicSound];
    }

    private static Player create(int index) {
        try {
            Player created = Manager.createPlayer(PauseMenu.class.getResourceAsStream("/s" + index + ".wav"), "audio/x-wav");
            created.realize();
            created.prefetch();
            return created;
        } catch (Exception ex) {
            return null;
        }
    }

    // Each play gets a fresh player: the host closes a player once it has stopped.
    static void play(int index) {
        // Closing a null player fails quietly inside close.
        close(players[index]);
        Player started = players[index] = create(index);
        try {
            if (index == GameScreen.musicSound) {
                player = started;
                // Only the music loops, and -1 makes it loop without end.
                started.setLoopCount(-1);
            }
            started.start();
        } catch (Exception ex) {}
    }

    static void stopAll() {
        if (players == null) return;
        for (int i = 0; i < players.length; i++) {
            try {
                // A null slot throws here and is skipped.
                players[i].stop();
            } catch (Exception ex) {}
        }
    }

    static void releaseAll() {
        if (players == null) return;
        for (int i = 0; i < players.length; i++) close(players[i]);
        // The slots now hold closed players, and play() creates a fresh one each time.
        player = null;
    }

    private static void close(Player closed) {
        try {
            closed.stop();
            closed.close();
        } catch (Exception ex) {}
    }

    static void vibrate() {
        // The vibration lasts 400 ms.
        if (GameState.vibrateOn) Display.getDisplay(AppMain.midlet).vibrate(400);
    }
}

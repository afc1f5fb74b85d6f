import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game canvas on the title menu and ends the program when the game quits.
public final class AppMain extends MIDlet {
    static AppMain midlet;
    static GameScreen gameScreen;

    protected void startApp() {
        // MIDP calls startApp again after every resume from pause, so only the first call builds
        // the game.
        if (midlet == this) return;
        midlet = this;
        GameScreen.subScreenActive = true;
        gameScreen = new GameScreen();
        gameScreen.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        midlet.notifyDestroyed();
    }
}

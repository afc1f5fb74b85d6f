import javax.microedition.lcdui.Canvas;

// Full-screen canvas that hands every key press and release to the game.
public abstract class GameCanvasBase extends Canvas {
    protected GameCanvasBase() {
        // Full-screen mode leaves no title or ticker, so the game draws on the whole display.
        setFullScreenMode(true);
    }

    protected abstract void KEYPRESSED(int keyCode);

    protected abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}

/*
 * Runs the title menu and the credits as a polled screen. Key events are only recorded, and each
 * tick applies the last released key, repaints the game canvas and sleeps 50 ms. Choosing an item
 * either stops the game loop or sets the level and hands control back to the game by resetting its
 * sub-screen and starting the music. The static fields hold the canvas size, font and logo that
 * draw and drawMessage share, so attach and initFonts must run before tick or draw.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The title menu (and the credits after the last level), run on the game canvas while
// GameScreen.subScreenActive. Its texts: group 0 of "st" the items, group 4 the credits.
public final class MenuScreen {
    static int canvasWidth;
    static int canvasHeight;
    static TextRenderer textRenderer;
    static Font menuFont;
    static int textColor = 0xFFFFFF;
    static Image logoImage;
    static boolean debugOverlay = false;
    static boolean creditsMode = false;
    static boolean continueGame = false;
    private static GameScreen screen;
    private static int selection;
    private int heldKey;
    private int chosenKey;

    MenuScreen(GameScreen gameScreen) {
        attach(gameScreen);
    }

    /**
     * Static because screen and selection are static; each attach puts the cursor back on the
     * first item.
     */
    static void attach(GameScreen gameScreen) {
        screen = gameScreen;
        selection = 0;
    }

    static void initFonts() {
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        textRenderer = new TextRenderer(menuFont);
    }

    // The items shown: 0 new game, 1 continue (only with a saved checkpoint), 2 exit.
    private static int[] items() {
        if (GameState.saveSlot == 1) return new int[]{0, 1, 2};
        return new int[]{0, 2};
    }

    // A key counts when it is released, so that no press leaks into the screen that follows.
    void handleKey(int key) {
        heldKey = key;
    }

    void handleKeyRelease() {
        chosenKey = heldKey;
        heldKey = 0;
    }

    void tick() {
        // Taking the key and clearing it makes one release act once, however many ticks pass
        // before the next release.
        int key = chosenKey;
        chosenKey = 0;
        if (key != 0) applyKey(key);
        screen.repaint();
        screen.serviceRepaints();
        try {
            Thread.sleep(50L);
        } catch (Exception ex) {}
    }

    private void applyKey(int key) {
        // In credits mode any key only closes the credits, so a key pressed there can never choose
        // a menu item.
        if (creditsMode) {
            creditsMode = false;
            return;
        }
        int[] items = items();
        // Adding items.length - 1 instead of subtracting 1 keeps the remainder non-negative: with
        // two items and selection 0, (0 + 2 - 1) % 2 = 1 wraps to the last item.
        if (key == 1 || key == 50) selection = (selection + items.length - 1) % items.length;
        if (key == 6 || key == 56) selection = (selection + 1) % items.length;
        // The modulo covers a selection left from a longer list: if Continue disappears while
        // selection is 2, 2 % 2 = 0 picks the first item.
        if (key == 20 || key == 53 || key == 21) choose(items[selection % items.length]);
    }

    private static void choose(int item) {
        if (item == 2) {
            screen.running = false;
            return;
        }
        // Continue takes the level stored in byte 9 of the record; any other non-exit item starts
        // at level 1.
        GameState.level = item == 1 ? GameState.saveData[9] : 1;
        GameScreen.levelAttempts = 0;
        GameScreen.resetSubScreen();
        GameScreen.playSound(GameScreen.musicSound, true);
    }

    void draw(Graphics graphics) {
        drawSplash(graphics);
        String[] lines = GameScreen.strings[4];
        int highlight = -1;
        if (!creditsMode) {
            int[] items = items();
            lines = new String[items.length];
            for (int i = 0; i < items.length; i++) lines[i] = GameScreen.strings[0][items[i]];
            highlight = selection;
        }
        // Each row is the line height plus 4 px, and the block is centred: with a 16 px line,
        // three rows take 60 px, so on a 320 px canvas the first starts at (320 - 60) / 2 = 130.
        int rowH = textRenderer.lineHeight() + 4;
        int y = (canvasHeight - rowH * lines.length) / 2;
        for (int i = 0; i < lines.length; i++) {
            if (i == highlight) {
                // The bar spans the full width and is filled before the text, so the text is drawn
                // on top of it.
                graphics.setColor(0, 12, 245);
                graphics.fillRect(0, y, canvasWidth, rowH);
            }
            textRenderer.draw(graphics, lines[i], canvasWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += rowH;
        }
    }

    static void drawSplash(Graphics graphics) {
        // The clip is widened first so that a clip left by earlier drawing does not cut the black
        // fill short.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if (logoImage != null) {
            graphics.drawImage(logoImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static void drawMessage(Graphics graphics, String text, boolean clearScreen) {
        if (clearScreen) drawSplash(graphics);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // The box is 12 px wider and taller than the text, leaving 6 px on each side; the border
        // uses width - 1 and height - 1 so it lies on the box's last pixels.
        int width = textRenderer.measure(text) + 12;
        int height = textRenderer.lineHeight() + 12;
        int x = (canvasWidth - width) / 2;
        int y = (canvasHeight - height) / 2;
        graphics.setColor(126, 63, 0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(255, 252, 0);
        graphics.drawRect(x, y, width - 1, height - 1);
        textRenderer.draw(graphics, text, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}

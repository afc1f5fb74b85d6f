import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws text with a system font or a bitmap font. Like a bitmap font's glyphs, which carry their own
// colour and are cut out by a clip of their own, text comes out in MenuScreen.textColor whatever the
// caller's colour and clip.
public final class TextRenderer {
    int spacing = 1;
    private Font font;
    private Image glyphs;
    private char[] chars;
    private int[] glyphX;
    private int[] glyphW;

    TextRenderer(Font font) {
        this.font = font;
    }

    // A bitmap font: resource "cf<cf>" holds (character, glyph width) byte pairs, image "/fnt<fnt>.png"
    // the glyphs side by side in that order. The system font stands in when the image can't be read.
    static TextRenderer load(String cf, String fnt) {
        // A null font is what marks bitmap mode throughout.
        TextRenderer renderer = new TextRenderer(null);
        try {
            renderer.glyphs = GameState.loadImage("/fnt" + fnt + ".png");
        } catch (IOException ex) {
            // If the image is missing, this returns the shared menu renderer, which is null until
            // MenuScreen.initFonts has run.
            return MenuScreen.textRenderer;
        }
        byte[] table = GameState.resourceStore.load("cf" + cf, -1);
        // An odd trailing byte is ignored; a missing table gives no glyphs, so each character then
        // measures 0 and draws nothing.
        int count = table.length / 2;
        renderer.chars = new char[count];
        renderer.glyphX = new int[count];
        renderer.glyphW = new int[count];
        // Glyph offsets are running sums of the widths: widths 5, 3 and 6 sit at x 0, 5 and 8.
        int x = 0;
        for (int i = 0; i < count; i++) {
            // The masks read bytes 128 to 255 as positive values.
            renderer.chars[i] = (char) (table[2 * i] & 0xFF);
            renderer.glyphX[i] = x;
            renderer.glyphW[i] = table[2 * i + 1] & 0xFF;
            x += renderer.glyphW[i];
        }
        return renderer;
    }

    private int glyph(char c) {
        // The first match wins when a character is listed twice.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) return i;
        }
        return -1;
    }

    private int charWidth(char c) {
        if (font != null) return font.charWidth(c);
        int index = glyph(c);
        return index < 0 ? 0 : glyphW[index];
    }

    int measure(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += charWidth(text.charAt(i)) + spacing;
        // Spacing goes only between characters: widths 4 and 5 with spacing 1 measure 10.
        return text.length() > 0 ? width - spacing : 0;
    }

    int lineHeight() {
        // A bitmap line is as high as the whole glyph image.
        return font != null ? font.getHeight() : glyphs.getHeight();
    }

    void draw(Graphics graphics, String text, int x, int y, int anchor) {
        // Each anchor is turned into the top-left corner; LEFT, TOP and BASELINE leave x and y as
        // given.
        if ((anchor & Graphics.HCENTER) != 0) x -= measure(text) / 2;
        if ((anchor & Graphics.RIGHT) != 0) x -= measure(text);
        if ((anchor & Graphics.VCENTER) != 0) y -= lineHeight() / 2;
        if ((anchor & Graphics.BOTTOM) != 0) y -= lineHeight();
        int color = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.setColor(MenuScreen.textColor);
        if (font != null) graphics.setFont(font);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int width = charWidth(c);
            // The clip is a single glyph cell, so only that glyph of the strip shows.
            graphics.setClip(x, y, width, lineHeight());
            if (font != null) {
                graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (width > 0) {
                // Shifting the strip left by the glyph's offset puts that glyph at x; a positive
                // width means it was found.
                graphics.drawImage(glyphs, x - glyphX[glyph(c)], y, Graphics.TOP | Graphics.LEFT);
            }
            x += width + spacing;
        }
        // The caller's clip and colour are restored afterwards.
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(color);
    }
}

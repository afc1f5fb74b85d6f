import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Settings, progress and the saved checkpoint, kept in one record, and the game's resources.
public final class GameState {
    static int level;
    static int maxLevel;
    static int saveSlot;
    static byte[] saveData;
    static boolean soundOn;
    static boolean vibrateOn;
    static int bonus;
    static boolean dirty;
    static boolean deathNoticeOn = true;
    static final GameState resourceStore = new GameState();

    // The record: [0] sound on, [1] vibration on, [2..3] highest level reached, [4..5] bonus,
    // [8] 1 when a checkpoint is saved, [9] the checkpoint's level.
    static void reset() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(GameScreen.storeTag, true);
            // Only record 1 is used; the first record added to a new store gets id 1, which save()
            // relies on too.
            if (store.getNumRecords() > 0) data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception ex) {}
        // A missing, unreadable or short record falls back to defaults: sound on, vibration off,
        // no progress and no checkpoint.
        if (data == null || data.length < 10) {
            data = new byte[10];
            data[0] = 1;
        }
        // save() writes back into this same array, so bytes it never sets, such as [9], keep what
        // was read.
        saveData = data;
        soundOn = data[0] != 0;
        vibrateOn = data[1] != 0;
        maxLevel = GameScreen.unsignedPair(data[2], data[3]);
        // The bonus is read signed, so -5 survives a save and reset, while the highest level stays
        // unsigned.
        bonus = GameScreen.signedPair(data[4], data[5]);
        saveSlot = data[8];
    }

    static void save() {
        byte[] data = saveData;
        data[0] = (byte) (soundOn ? 1 : 0);
        data[1] = (byte) (vibrateOn ? 1 : 0);
        System.arraycopy(GameScreen.shortToBytes(maxLevel), 0, data, 2, 2);
        System.arraycopy(GameScreen.shortToBytes(bonus), 0, data, 4, 2);
        data[8] = (byte) saveSlot;
        try {
            RecordStore store = RecordStore.openRecordStore(GameScreen.storeTag, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            // dirty is cleared only after a write that succeeded; a failed write leaves it as it
            // was.
            dirty = false;
        } catch (Exception ex) {}
    }

    static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    // A resource of the jar by name; images answer to their bare name too ("u3" for "/u3.png").
    // Reads n bytes, or all with n = -1; a missing resource gives no bytes.
    byte[] load(String name, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            // When neither name exists, in stays null, in.read() throws, and the catch hands back
            // the empty buffer.
            if (in == null) in = getClass().getResourceAsStream("/" + name + ".png");
            int c;
            while ((n < 0 || out.size() < n) && (c = in.read()) >= 0) out.write(c);
            in.close();
        } catch (Exception ex) {}
        return out.toByteArray();
    }

    int size(String name) {
        return load(name, -1).length;
    }

    // A text table: one group a line, its strings separated by '|'.
    String[][] loadStrings(String name) throws IOException {
        // A trailing newline makes a last group holding one empty string, and a "\r" before a
        // newline stays in that line's last string.
        String[] lines = split(new String(load(name, -1), "UTF-8"), '\n');
        String[][] table = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) table[i] = split(lines[i], '|');
        return table;
    }

    /**
     * Empty parts are kept: "a||b" gives three strings, and "" gives one empty string.
     */
    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

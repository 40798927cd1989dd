/*
 * Wraps the phone's full-screen canvas and serves the game through static methods and state that
 * the constructor sets up, so it must run before any drawing. Key events come in on the event
 * thread into bit masks guarded by a lock on the commands array; prepareFrame latches them once a
 * frame and dispatches a pressed soft key. Resources are found through the tables given to load,
 * with archive files held in memory until finishLoading. Sounds live in 32 player slots whose
 * index is the handle, and records are kept at record id index + 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas and the phone's services: resources and archives, drawing, keys and
 * soft keys, sound, vibration and the record store. Everything is static but the constructor,
 * which GameMidlet calls once.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Set by the constructor; graphics draws into this GameCanvas's off-screen buffer.
     */
    public static GameScreen canvas;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;

    /** Keys held and pressed this frame, as bits: digit d is bit d+1, '*' 11, '#' 12, left 13, right 14, up 15, down 16, fire 17. */
    public static int keysHeld;
    /**
     * Bits of the keys pressed since the previous prepareFrame.
     */
    public static int keysPressed;
    public static boolean anyKeyPressed;
    /** The command of the soft key pressed this frame, else -1. */
    public static int lastKey = -1;

    /**
     * Written by the event thread in keyPressed and keyReleased, latched and reset in
     * prepareFrame, always under the lock on commands.
     */
    private static int heldBits;
    private static int pressedBits;
    /**
     * A later soft key press in the same frame overwrites an earlier one.
     */
    private static int pendingCommand = -1;

    /**
     * Raw key codes taken as the left and right soft keys.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    /**
     * Filled by load: archives[0] is the prefix of loose files, archiveSlots maps an id's top byte
     * to an archive, names holds the loose file names, and openArchives caches archive bytes.
     */
    private static String[] archives;
    private static int[] archiveSlots;
    private static String[] names;
    private static byte[][] openArchives;

    private static byte[] commandTypes;
    /**
     * The command on the left (0) and right (1) soft key, -1 for none.
     */
    private static final int[] commands = {-1, -1};

    private static int fillColor;
    /**
     * Pixel buffer reused by fillRect, grown when too small.
     */
    private static int[] blendRow;

    private static final Player[] players = new Player[32];
    /**
     * Last loops value given to each handle; -1 marks a sound that plays for ever.
     */
    private static final int[] playerLoops = new int[32];
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;

    public GameScreen() {
        // Passing false keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        canvas = this;
        graphics = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    protected void hideNotify() {
        // Hiding and showing the canvas are passed to GameMidlet as states 5 and 6.
        GameMidlet.changeState(5);
    }

    protected void showNotify() {
        GameMidlet.changeState(6);
    }

    protected void keyPressed(int keyCode) {
        // Soft keys set no key bits; a press on a slot with no command is ignored.
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            int command = commands[keyCode == SOFT_LEFT ? 0 : 1];
            if (command >= 0) {
                pendingCommand = command;
            }
            return;
        }
        int bit = keyBit(keyCode);
        // Setting both masks makes a key pressed and released within one frame still show as
        // pressed.
        synchronized (commands) {
            heldBits |= bit;
            pressedBits |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (commands) {
            // Only the held bit is cleared; the press stays in pressedBits until prepareFrame
            // latches it.
            heldBits &= ~bit;
        }
    }

    /**
     * A digit d gives bit d+1, so KEY_NUM3 gives 1 << 4; getGameAction throws
     * IllegalArgumentException for a code that is no key, which gives 0 like any unmapped key.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0 + 1);
        }
        if (keyCode == KEY_STAR) {
            return 1 << 11;
        }
        if (keyCode == KEY_POUND) {
            return 1 << 12;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1 << 13;
            case RIGHT:
                return 1 << 14;
            case UP:
                return 1 << 15;
            case DOWN:
                return 1 << 16;
            case FIRE:
                return 1 << 17;
            default:
                return 0;
        }
    }

    /********************************************************************/
    /***     Frame                                                    ***/
    /********************************************************************/

    /** Latches the keys and the soft key of this frame; a soft key press goes to handleKey. */
    public static void prepareFrame() {
        synchronized (commands) {
            keysPressed = pressedBits;
            // A tapped key counts as held for the frame it was pressed in.
            keysHeld = heldBits | pressedBits;
            pressedBits = 0;
            lastKey = pendingCommand;
            pendingCommand = -1;
        }
        anyKeyPressed = keysPressed != 0 || lastKey >= 0;
        if (lastKey >= 0) {
            // The soft key command runs on the thread that calls prepareFrame, not on the event
            // thread.
            GameMidlet.instance.handleKey(lastKey);
        }
    }

    /** Undoes the translation and clip left by the last frame; nothing is erased. */
    public static void clearScreen() {
        // Translating by minus the current offset puts the origin back at 0,0.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void setViewport(int x, int y, int w, int h) {
        // With the origin at (5,0) and x of 20, the translation is by 15, putting the origin at
        // 20; the clip is then set in those coordinates, so it covers w by h from the new origin.
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
        graphics.setClip(0, 0, w, h);
    }

    public static void setFillColor(int argb) {
        fillColor = argb;
    }

    /** Fills with the fill colour; an alpha below 255 blends it over what is there. */
    public static void fillRect(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // A top byte of 0xff means opaque, so a plain fillRect is enough.
        if ((fillColor >>> 24) == 0xff) {
            graphics.setColor(fillColor & 0xffffff);
            graphics.fillRect(x, y, w, h);
            return;
        }
        // A 10 by 4 fill needs 40 ints; createRGBImage with processAlpha true makes the image
        // blend with what is drawn under it.
        if (blendRow == null || blendRow.length < w * h) {
            blendRow = new int[w * h];
        }
        for (int i = 0; i < w * h; i++) {
            blendRow[i] = fillColor;
        }
        graphics.drawImage(Image.createRGBImage(blendRow, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /********************************************************************/
    /***     Soft keys                                                ***/
    /********************************************************************/

    public static void setCommandTypes(byte[] types) {
        commandTypes = types;
    }

    /** Type 1 goes left, type 3 right, any other type right when free, else left. */
    public static void addCommand(int command) {
        // A command with no entry in commandTypes, or no table at all, counts as type 0.
        int type = commandTypes != null && command < commandTypes.length ? commandTypes[command] : 0;
        int slot;
        if (type == 1) {
            slot = 0;
        } else if (type == 3) {
            slot = 1;
        } else {
            // Two type-0 commands added after clearCommands go right, then left, since the right
            // slot is taken by then.
            slot = commands[1] < 0 ? 1 : 0;
        }
        commands[slot] = command;
    }

    public static void clearCommands() {
        commands[0] = -1;
        commands[1] = -1;
    }

    public static int getCommand(int slot) {
        return slot == 0 || slot == 1 ? commands[slot] : -1;
    }

    /********************************************************************/
    /***     Resources                                                ***/
    /********************************************************************/

    public static void load(String[] archivePaths, int[] archiveIndices, String[] resourceNames, int[] sizes) {
        archives = archivePaths;
        archiveSlots = archiveIndices;
        names = resourceNames;
        openArchives = new byte[archivePaths.length][];
    }

    /**
     * The bytes of a resource: the top byte of the id is the archive, the low 24 bits the index.
     * A missing resource throws an unchecked exception.
     */
    public static byte[] getResource(int id) {
        try {
            return readResource(id);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static byte[] readResource(int id) throws IOException {
        // For id 0x02000005 the archive is archiveSlots[2] and the index 5; slot 0 reads a loose
        // file named archives[0] + names[index].
        int archive = archiveSlots[id >>> 24];
        int index = id & 0xffffff;
        if (archive == 0) {
            if (index >= names.length || names[index] == null) {
                throw new IOException("no resource " + id);
            }
            return readFile(archives[0] + names[index]);
        }
        byte[] data = openArchives[archive];
        if (data == null) {
            // An archive is read from the jar once and reused until finishLoading.
            data = openArchives[archive] = readFile("/" + archives[archive]);
        }
        // archive: u16 entry count, u32 offset of each entry and of the end, then the entries
        int count = (data[0] & 0xff) << 8 | data[1] & 0xff;
        if (index >= count) {
            throw new IOException("no entry " + id);
        }
        // Entry i runs from the offset at 2 + 4i to the one after it, so entry 0 uses bytes 2-5
        // and 6-9 of the table, which holds count + 1 offsets.
        int start = readInt(data, 2 + index * 4);
        int end = readInt(data, 6 + index * 4);
        byte[] entry = new byte[end - start];
        System.arraycopy(data, start, entry, 0, entry.length);
        return entry;
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    private static byte[] readFile(String path) throws IOException {
        InputStream in = GameScreen.class.getResourceAsStream(path);
        // getResourceAsStream gives null for a path not in the jar.
        if (in == null) {
            throw new IOException("missing " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Lets go of the archives held open for a batch of loads. */
    public static void finishLoading() {
        for (int i = 0; i < openArchives.length; i++) {
            openArchives[i] = null;
        }
    }

    public static Image loadImage(int id) {
        byte[] data = getResource(id);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * A frame set entry: u16 image resource, u16 frame count, then per frame u16 x, y, width,
     * height, u8 component index and u8 component.
     */
    public static FrameSet loadFrameSet(int id, boolean prerendered) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(getResource(id)));
        int image = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        long[] rects = new long[count];
        byte[] mapIndex = new byte[count];
        byte[] mapComponent = new byte[count];
        for (int i = 0; i < count; i++) {
            long x = in.readUnsignedShort();
            long y = in.readUnsignedShort();
            long w = in.readUnsignedShort();
            long h = in.readUnsignedShort();
            // Each frame packs into one long: x in bits 48-63, y in 32-47, width in 16-31 and
            // height in 0-15.
            rects[i] = x << 48 | y << 32 | w << 16 | h;
            mapIndex[i] = in.readByte();
            mapComponent[i] = in.readByte();
        }
        return FrameSet.load(image, rects, mapIndex, mapComponent, prerendered);
    }

    public static int readResourceId(DataInputStream stream) throws IOException {
        // A resource id is stored as a 4-byte big-endian int.
        return stream.readInt();
    }

    /********************************************************************/
    /***     Sound and vibration                                      ***/
    /********************************************************************/

    /** True once a sound has been loaded, so the phone can play the game's sounds. */
    public static boolean hasSound() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                return true;
            }
        }
        return false;
    }

    /** A handle for the sound resource, or -1 when the phone cannot play it. */
    public static int loadSound(int id, boolean prefetch) {
        // The first free slot is used; if creating the player fails the slot stays free and -1 is
        // returned, and with all 32 slots taken the result is also -1.
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) {
                try {
                    Player player = Manager.createPlayer(new ByteArrayInputStream(getResource(id)), "audio/midi");
                    player.realize();
                    if (prefetch) {
                        player.prefetch();
                    }
                    players[i] = player;
                    return i;
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /** loops -1 plays for ever; nothing plays while sound is off. */
    public static void playSound(int handle, int loops) {
        if (handle < 0 || players[handle] == null || !soundOn) {
            return;
        }
        // The loops value is kept so resumeSound can find sounds that play for ever.
        playerLoops[handle] = loops;
        try {
            Player player = players[handle];
            // Stopping and rewinding makes every call start the sound from the beginning.
            player.stop();
            player.setMediaTime(0);
            // MMAPI does not accept a loop count of 0, so 0 plays once.
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopSound(int handle) {
        if (handle < 0 || players[handle] == null) {
            return;
        }
        // Clearing the loops value keeps resumeSound from starting this sound again.
        playerLoops[handle] = 0;
        try {
            players[handle].stop();
        } catch (Exception e) {
        }
    }

    public static void unloadSound(int handle) {
        if (handle < 0 || players[handle] == null) {
            return;
        }
        // Closing frees the player, and the slot can be used again by loadSound.
        players[handle].close();
        players[handle] = null;
    }

    /** Starts again the sounds that loop for ever and were stopped by turning sound off. */
    public static void resumeSound() {
        for (int i = 0; i < players.length; i++) {
            // playSound does nothing while sound is off, so this only has effect after
            // setSoundOn(true).
            if (playerLoops[i] == -1) {
                playSound(i, -1);
            }
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        // Turning sound off stops players but keeps playerLoops; turning it on starts nothing
        // until resumeSound.
        if (!on) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        players[i].stop();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /** Display.vibrate is part of every MIDP 2.0 phone. */
    public static boolean hasVibration() {
        return true;
    }

    public static void vibrate(int ms) {
        // display is checked since it may not be set yet.
        if (vibrationOn && GameMidlet.display != null) {
            GameMidlet.display.vibrate(ms);
        }
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

    /********************************************************************/
    /***     Records                                                  ***/
    /********************************************************************/

    /** Record index + 1 of the store, or null when there is none. */
    public static byte[] readRecord(String store, int index) throws RecordStoreException {
        // The store is made if missing and closed in finally on each call.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // RMS record ids start at 1, so index 0 is record id 1.
            if (rs.getNumRecords() <= index) {
                return null;
            }
            return rs.getRecord(index + 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void writeRecord(String store, int index, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // Empty records pad the store until the index exists: with one record and index 3,
            // records 2, 3 and 4 are added, then record 4 is set.
            while (rs.getNumRecords() <= index) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(index + 1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }
}

/*
 * Parses the entry list once in init into three parallel arrays held by one static instance, which
 * every other static method uses, so init must run before open, update or draw. open shows the
 * first entry, loads its image and puts the two soft key commands up. Each frame update polls the
 * keys to browse or make a request, and draw paints the current entry. handleCommand handles the
 * soft keys and leaves the screen on back; shutdown drops the instance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The extras screen, main menu item 60 and menu 15: the entries of the "moregames" resource,
 * one at a time with its image, its text and its place in the list. Left and right browse
 * round the list, select hands the entry's address to the phone, back returns to the main
 * menu. An entry is a line "image TAB text TAB address".
 */
public final class ExtrasMenu {

    /**
     * Resource id of the entry list, read by init.
     */
    private static final int MOREGAMES = 70;
    /**
     * Text id of the place template; draw fills it with the 1-based position and the entry count.
     */
    private static final int PLACE_TEXT = 134;

    private static ExtrasMenu menu;

    /**
     * Entry i's image resource id, text id and address share index i in these three arrays.
     */
    private final int[] images;
    private final int[] texts;
    private final String[] addresses;
    /**
     * Index of the entry shown, from 0 to the entry count minus 1.
     */
    private int current;
    /**
     * Set by open and cleared by back; while false, handleCommand ignores every command.
     */
    private boolean shown;
    private Image image;

    /**
     * Keeps only lines with a tab after their first character; for a line "5\t17\tx" this gives
     * image 5, text 17 and address "x".
     */
    private ExtrasMenu(String list) {
        String[] lines = CharCodec.split(list, '\n');
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf('\t') > 0) {
                // Kept lines are packed to the front of the same array; count never passes i, so
                // no line is overwritten before it is read.
                lines[count++] = lines[i].trim();
            }
        }
        images = new int[count];
        texts = new int[count];
        addresses = new String[count];
        for (int i = 0; i < count; i++) {
            int first = lines[i].indexOf('\t');
            int second = lines[i].indexOf('\t', first + 1);
            images[i] = Integer.parseInt(lines[i].substring(0, first));
            texts[i] = Integer.parseInt(lines[i].substring(first + 1, second));
            addresses[i] = lines[i].substring(second + 1).trim();
        }
    }

    public static void init() {
        // The bytes are turned into a String with the platform's default encoding.
        menu = new ExtrasMenu(new String(GameScreen.getResource(MOREGAMES)));
    }

    public static void shutdown() {
        menu = null;
    }

    public static ExtrasMenu getMenu() {
        return menu;
    }

    public boolean isAvailable() {
        // False when no line of the list had a tab.
        return addresses.length > 0;
    }

    /** Soft keys while the screen shows: 0 selects, 1 goes back; 1 is returned once the screen is left. */
    public int handleCommand(int command) {
        if (!shown) {
            return 0;
        }
        if (command == 0) {
            request();
        } else if (command == 1) {
            shown = false;
            // Dropping the image lets it be collected once the screen is left.
            image = null;
            BSC4Midlet.openMenu(2);
            return 1;
        }
        return 0;
    }

    public static void open() {
        menu.shown = true;
        menu.current = 0;
        // Only the shown entry's image is held; browse replaces it.
        menu.image = GameScreen.loadImage(menu.images[0]);
        BSC4Midlet.addCommand(0);
        BSC4Midlet.addCommand(1);
    }

    private void browse(int step) {
        // Each step reads the new entry's image resource again.
        current = BSC4Midlet.wrap(current, step, 0, addresses.length - 1);
        image = GameScreen.loadImage(images[current]);
    }

    private void request() {
        try {
            // The phone is handed the address; a ConnectionNotFoundException is caught, so the
            // screen stays as it is.
            GameMidlet.instance.platformRequest(addresses[current]);
        } catch (ConnectionNotFoundException e) {
        }
    }

    public static void update() {
        // The else-if chain acts on at most one of keys 5, 6 and 1 per frame.
        if (BSC4Midlet.isKeyPressed(5)) {
            menu.browse(-1);
        } else if (BSC4Midlet.isKeyPressed(6)) {
            menu.browse(1);
        } else if (BSC4Midlet.isKeyPressed(1)) {
            menu.request();
        }
    }

    public static void draw() {
        int x = BSC4Midlet.centerX;
        FrameSet arrows = BSC4Midlet.frameSets[8];
        BSC4Midlet.drawFrameAnchored(BSC4Midlet.frameSets[1], 2, x, BSC4Midlet.centerY,
                Graphics.HCENTER | Graphics.VCENTER);
        BSC4Midlet.selectFont(1);
        BSC4Midlet.drawTextId(92, x, 30, Graphics.BASELINE | Graphics.HCENTER);
        if (menu.image != null) {
            GameScreen.graphics.drawImage(menu.image, x, 110, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The two arrow frames sit 50 pixels either side of the centre, level with the entry
        // image.
        BSC4Midlet.drawFrameAnchored(arrows, 26, x - 50, 110, Graphics.RIGHT | Graphics.VCENTER);
        BSC4Midlet.drawFrameAnchored(arrows, 25, x + 50, 110, Graphics.LEFT | Graphics.VCENTER);
        BSC4Midlet.selectFont(0);
        BSC4Midlet.drawWrappedText(menu.texts[menu.current], x, 160, Graphics.TOP | Graphics.HCENTER,
                BSC4Midlet.viewWidth - 38);
        BSC4Midlet.selectFont(1);
        // With the second of five entries shown, the template gets the arguments "2" and "5".
        CompactText place = CharCodec.getText(PLACE_TEXT, null).format(new CompactText[] {
                new CompactText(String.valueOf(menu.current + 1)), new CompactText(String.valueOf(menu.addresses.length))});
        BSC4Midlet.drawText(place, x, 270, Graphics.BASELINE | Graphics.HCENTER);
    }
}

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Texts, languages and bitmap fonts. Texts are kept as one-byte CompactTexts: codes up to 127
 * are ASCII, codes 128-255 stand for the characters listed in the "charmap" resource, in order.
 * A language is a text resource of "id TAB text" lines; "hdr" lists the language resources, one
 * a line.
 */
public final class CharCodec {

    /**
     * Resource id of the charmap text read by init.
     */
    private static final int CHARMAP = 68;
    /**
     * drawLines skips this code between lines, so texts wrapped for drawLines must use it as their
     * breakChar; with another breakChar the break would open the next line and be drawn as a
     * character.
     */
    private static final short BREAK = 124;

    private static String charmap = "";
    /** Resource index of each language listed in hdr. */
    private static int[] languageResources = new int[0];
    private static Language[] languages = new Language[0];
    private static int current;

    private static Graphics graphics;
    private static Font font;
    /** Glyph layout of the last font made by createFont, shared by createPlainFont. */
    private static Font layout;

    private CharCodec() {
    }

    /** Texts of one language: all of them in one buffer, found by id. */
    private static final class Language {
        /**
         * All texts of the language, one byte each; codes 128-255 are held as negative bytes.
         */
        byte[] data;
        /**
         * Indexed by id; an id the resource leaves out keeps offset 0 and length 0, an empty text.
         */
        int[] offsets;
        short[] lengths;
    }

    private static final class Font {
        Image image;
        int height;
        int baseline;
        int top;
        /**
         * Sorted ascending, as glyph searches them by halves; x, y and width are indexed alike.
         */
        char[] chars;
        int[] x;
        int[] y;
        int[] width;
    }

    public static void init(MIDlet midlet) {
        // trim keeps the resource's line end out of the map. A character's code is 128 plus its
        // place here, so the map holds at most 128 characters that fit a byte.
        charmap = utf8(GameScreen.getResource(CHARMAP)).trim();
    }

    private static String utf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the phone's default encoding, which may read non-ASCII characters
            // differently.
            return new String(data);
        }
    }

    /** Reads hdr: the language resources, in the order the language indices follow. */
    public static void loadStrings(byte[] header) {
        String[] lines = split(utf8(header), '\n');
        int count = 0;
        int[] found = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String name = lines[i].trim();
            // Blank lines and names with no resource are skipped, so a language's index is its
            // place among the lines that matched.
            for (int r = 0; r < ResourceNames.resourceNames.length && name.length() > 0; r++) {
                if (name.equals(ResourceNames.resourceNames[r])) {
                    found[count++] = r;
                    break;
                }
            }
        }
        languageResources = new int[count];
        System.arraycopy(found, 0, languageResources, 0, count);
        languages = new Language[count];
    }

    /** The parts of s between separators. */
    static String[] split(String s, char separator) {
        // One more part than separators: "a\nb\n" gives "a", "b" and "", and "" gives one empty
        // part.
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    private static Language language(int index) {
        if (languages[index] == null) {
            String[] lines = split(utf8(GameScreen.getResource(languageResources[index])), '\n');
            // The first pass sizes the arrays. Whole line lengths are summed, so data is never
            // shorter than the texts it holds.
            int maxId = -1;
            int total = 0;
            for (int i = 0; i < lines.length; i++) {
                int tab = lines[i].indexOf('\t');
                // Lines without a tab, or starting with one, carry no text; a non-numeric id
                // throws NumberFormatException.
                if (tab > 0) {
                    maxId = Math.max(maxId, Integer.parseInt(lines[i].substring(0, tab).trim()));
                    total += lines[i].length();
                }
            }
            Language language = new Language();
            language.data = new byte[total];
            language.offsets = new int[maxId + 1];
            language.lengths = new short[maxId + 1];
            int at = 0;
            for (int i = 0; i < lines.length; i++) {
                int tab = lines[i].indexOf('\t');
                if (tab > 0) {
                    int id = Integer.parseInt(lines[i].substring(0, tab).trim());
                    String text = lines[i].substring(tab + 1);
                    // Lines with CRLF ends keep the CR after splitting on LF.
                    if (text.endsWith("\r")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    // A repeated id takes the later text; the earlier bytes stay in data unused.
                    language.offsets[id] = at;
                    language.lengths[id] = (short) text.length();
                    for (int c = 0; c < text.length(); c++) {
                        char ch = text.charAt(c);
                        // Characters outside the charmap are stored as '?'.
                        language.data[at++] = (byte) (ch > 127 ? encode(ch) : ch);
                    }
                }
            }
            languages[index] = language;
        }
        return languages[index];
    }

    /**
     * A saved index that exists; else 0 when there is one language; else -1 - n, n the language
     * of the phone's microedition.locale, or English when none matches.
     */
    public static int resolveLanguage(int saved) {
        int count = languageResources.length;
        if (saved >= 0 && saved < count) {
            return saved;
        }
        if (count == 1) {
            return 0;
        }
        String locale = System.getProperty("microedition.locale");
        int match = -1;
        // With no "en" code, language 0 stands for English.
        int english = 0;
        for (int i = 0; i < count; i++) {
            // Id 1 of every language holds its lowercase code, as "en" or "pt-br". Reading it
            // loads and keeps all texts of every language.
            String code = getLanguageText(i, 1, null).toString();
            if (code.equals("en")) {
                english = i;
            }
            if (locale != null && match < 0) {
                // "en_US" becomes "en-us" and matches the code "en"; a locale "pt" matches the
                // code "pt-br". The first language to match wins.
                String wanted = locale.toLowerCase().replace('_', '-');
                if (wanted.equals(code) || wanted.startsWith(code + "-") || code.startsWith(wanted + "-")) {
                    match = i;
                }
            }
        }
        // The caller gets n back as -1 - result: a match at index 2 returns -3.
        return -1 - (match >= 0 ? match : english);
    }

    public static void setLanguage(int index) {
        current = index;
    }

    /** Makes sure the texts of the current language are read. */
    public static void loadPage(int page) {
        if (current < languages.length) {
            language(current);
        }
    }

    /** A text of a language, into buf when given; null for a language that does not exist. */
    public static CompactText getLanguageText(int lang, int id, CompactText buf) {
        if (lang < 0 || lang >= languages.length) {
            return null;
        }
        Language language = language(lang);
        CompactText text = buf != null ? buf : new CompactText();
        text.flags = 1;
        // The text points into the language's buffer without copying, so writing into its bytes
        // changes the language.
        text.bytes = language.data;
        // An unknown id gives an empty text, not an exception.
        if (id < 0 || id >= language.offsets.length) {
            text.offset = 0;
            text.length = 0;
        } else {
            text.offset = language.offsets[id];
            text.length = language.lengths[id];
        }
        return text;
    }

    public static CompactText getText(int id, CompactText buf) {
        return getLanguageText(current, id, buf);
    }

    public static short encode(int unicode) {
        int index = charmap.indexOf((char) unicode);
        // The third charmap character encodes as 130.
        return (short) (index >= 0 ? index + 128 : '?');
    }

    public static short decode(int code) {
        int index = code - 128;
        return (short) (index >= 0 && index < charmap.length() ? charmap.charAt(index) : '?');
    }

    /********************************************************************/
    /***     Fonts                                                    ***/
    /********************************************************************/

    /**
     * metrics: u8 line height, u8 baseline, u8 top of capitals, u16 glyph count, then per glyph
     * u16 character, u16 x, u16 y and u8 width on the sheet.
     */
    public static Object createFont(Image image, byte[] metrics) {
        Font f = new Font();
        f.image = image;
        f.height = metrics[0] & 0xff;
        f.baseline = metrics[1] & 0xff;
        f.top = metrics[2] & 0xff;
        // Big-endian fields; metrics holds 5 + 7 * count bytes, 26 for three glyphs.
        int count = (metrics[3] & 0xff) << 8 | metrics[4] & 0xff;
        f.chars = new char[count];
        f.x = new int[count];
        f.y = new int[count];
        f.width = new int[count];
        for (int i = 0, at = 5; i < count; i++, at += 7) {
            f.chars[i] = (char) ((metrics[at] & 0xff) << 8 | metrics[at + 1] & 0xff);
            f.x[i] = (metrics[at + 2] & 0xff) << 8 | metrics[at + 3] & 0xff;
            f.y[i] = (metrics[at + 4] & 0xff) << 8 | metrics[at + 5] & 0xff;
            f.width[i] = metrics[at + 6] & 0xff;
        }
        layout = f;
        return f;
    }

    /** A font of another sheet with the glyph layout of the last createFont. */
    public static Object createPlainFont(Image image) {
        Font f = new Font();
        f.image = image;
        // Needs a createFont to have run first. The arrays are shared, not copied, so both fonts
        // keep one layout.
        f.height = layout.height;
        f.baseline = layout.baseline;
        f.top = layout.top;
        f.chars = layout.chars;
        f.x = layout.x;
        f.y = layout.y;
        f.width = layout.width;
        return f;
    }

    /** null (no font loaded yet) is allowed: nothing is drawn until a font is set. */
    public static void setFont(Object f) {
        font = (Font) f;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int lineHeight() {
        return font == null ? 0 : font.height;
    }

    public static int getBaseline() {
        return font == null ? 0 : font.baseline;
    }

    public static int getTop() {
        return font == null ? 0 : font.top;
    }

    private static int glyph(int unicode) {
        int low = 0;
        int high = font.chars.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (font.chars[mid] < unicode) {
                low = mid + 1;
            } else if (font.chars[mid] > unicode) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // A character missing from the font draws as '?', or as nothing when '?' is missing too;
        // the second lookup cannot recurse again.
        return unicode == '?' ? -1 : glyph('?');
    }

    private static int unicodeAt(CompactText text, int i) {
        short c = text.charAt(i);
        // Only encoded texts map codes above 127 through the charmap; others are taken as Unicode.
        return text.getEncoding() != 0 && c > 127 ? decode(c) : c;
    }

    private static int charWidth(CompactText text, int i) {
        int g = glyph(unicodeAt(text, i));
        return g < 0 ? 0 : font.width[g];
    }

    private static int rangeWidth(CompactText text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text, i);
        }
        return width;
    }

    public static int textWidth(CompactText text) {
        return font == null ? 0 : rangeWidth(text, 0, text.size());
    }

    public static void drawText(CompactText text, int x, int y, int anchor) {
        if (font != null) {
            drawRange(text, 0, text.size(), x, y, anchor);
        }
    }

    private static void drawRange(CompactText text, int start, int end, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int width = rangeWidth(text, start, end);
            // RIGHT moves left by the whole width, HCENTER by half, rounded down: a 45 pixel text
            // moves 22.
            x -= (anchor & Graphics.RIGHT) != 0 ? width : width / 2;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.baseline;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.height / 2;
        }
        for (int i = start; i < end; i++) {
            int g = glyph(unicodeAt(text, i));
            if (g >= 0) {
                // Each glyph is cut from the sheet at the full line height; a glyph of -1 neither
                // draws nor advances.
                graphics.drawRegion(font.image, font.x[g], font.y[g], font.width[g], font.height, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
                x += font.width[g];
            }
        }
    }

    /**
     * Breaks the text into lines no wider than width, at spaces, or anywhere in a word longer
     * than a line, and always at breakChar. Element 0 of the result is the line count, then the
     * end of each line; the next line starts there, past one space or breakChar.
     */
    public static short[] wrapText(CompactText text, short[] lines, int width, short breakChar) {
        int length = text.size();
        // Every line holds at least one character, so at most length lines plus the count slot are
        // needed.
        short[] ends = new short[length + 2];
        int count = 0;
        int start = 0;
        while (start < length) {
            int end = length;
            int lastSpace = -1;
            int used = 0;
            for (int i = start; i < length; i++) {
                short c = text.charAt(i);
                if (c == breakChar) {
                    end = i;
                    break;
                }
                // Without a font every width is 0, so lines end only at breakChar.
                int w = font == null ? 0 : charWidth(text, i);
                // i > start keeps at least one character on a line, even one wider than width.
                if (used + w > width && i > start) {
                    // A space that overflows ends the line itself; else the last space after the
                    // start; else the word is cut at i.
                    end = c == ' ' ? i : lastSpace > start ? lastSpace : i;
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                used += w;
            }
            ends[++count] = (short) end;
            // Only one space or breakChar is skipped, so a second space begins the next line. A
            // breakChar at the very end adds no empty line.
            start = next(text, end, breakChar);
        }
        ends[0] = (short) count;
        if (lines == null) {
            lines = new short[count + 1];
        }
        // A given lines array that is too short keeps the first lines and a count to match.
        int kept = Math.min(count + 1, lines.length);
        System.arraycopy(ends, 0, lines, 0, kept);
        lines[0] = (short) (kept - 1);
        return lines;
    }

    private static int next(CompactText text, int end, short breakChar) {
        if (end < text.size()) {
            short c = text.charAt(end);
            if (c == ' ' || c == breakChar) {
                return end + 1;
            }
        }
        return end;
    }

    /** Draws count lines of a wrapText result from line first (1 is the first line). */
    public static void drawLines(CompactText text, short[] lines, int first, int count, int x, int y, int anchor) {
        if (font == null || count <= 0) {
            return;
        }
        // BOTTOM and VCENTER place the whole block; BASELINE places only the first line's baseline
        // at y.
        int total = count * font.height;
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.baseline;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= total;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= total / 2;
        }
        // The vertical part is already applied to y, so each line is drawn from its top.
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int k = 0; k < count; k++) {
            int line = first + k;
            int start = line <= 1 ? 0 : next(text, lines[line - 1], BREAK);
            drawRange(text, start, lines[line], x, y + k * font.height, horizontal | Graphics.TOP);
        }
    }
}

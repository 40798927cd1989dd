/*
 * Loads archive entries, texts, glyphs and maps through the game's own loaders and checks text
 * wrapping, character encoding, text formatting and how the starting language is chosen. The host
 * is started to the main menu once, so the loaders and frame ids are ready before any test. A
 * loader or getBounds call that throws makes the test fail, so bare calls with no assert still
 * check something.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    /**
     * Added to an entry index to form the resource id that the loaders take.
     */
    private static final int BASE = 0x1000000;

    @BeforeClass
    public static void start() {
        Host.startToMainMenu(null);
    }

    /**
     * Entries 128 to 150, and 206 and up, are loaded as frame sets. Every other entry is loaded as
     * a sprite.
     */
    private static boolean isSheet(int entry) {
        return entry >= 128 && entry <= 150 || entry >= 206;
    }

    /** Every b.mbf entry loads, and every sprite of frameMap and of the title, logos and loading fits its frame set. */
    @Test
    public void everyArchiveEntryLoadsAndEverySpriteFitsItsFrameSet() throws Exception {
        for (int entry = 0; entry <= 215; entry++) {
            if (isSheet(entry)) {
                // Each sheet has to hold at least 32 frames.
                assertTrue(GameScreen.loadFrameSet(BASE + entry, false).getFrameCount() >= 32);
            } else {
                Sprite.load(BASE + entry, 0);
            }
        }
        int[] frameIds = (int[]) Host.field("frameIds");
        int[] bounds = new int[4];
        // frameMap holds triples. The first value indexes frameIds to find a frame set, and the
        // second is the id of a sprite checked against frame 0 of that set.
        for (int slot = 0; slot < BSC4Midlet.frameMap.length / 3; slot++) {
            FrameSet frames = GameScreen.loadFrameSet(frameIds[BSC4Midlet.frameMap[slot * 3]], false);
            Sprite.load(BSC4Midlet.frameMap[slot * 3 + 1], 0).getBounds(frames, 0, bounds, 0);
        }
        // Each pair is a frame-set entry followed by a sprite entry; entries 141 to 146 are each
        // used twice.
        int[][] pairs = {{149, 126}, {150, 127}, {141, 113}, {142, 114}, {143, 115}, {144, 116}, {145, 117},
                {146, 118}, {141, 119}, {142, 120}, {143, 121}, {144, 122}, {145, 123}, {146, 124}};
        for (int[] pair : pairs) {
            Sprite.load(BASE + pair[1], 0).getBounds(GameScreen.loadFrameSet(BASE + pair[0], false), 0, bounds, 0);
        }
        // Loading is finished here, before the maps are read from resources.
        GameScreen.finishLoading();
        for (int map : BSC4Midlet.mapIds) {
            // Resetting mapWidth to 0 means the width of 240 has to come from this loadMap call.
            BSC4Midlet.mapWidth = 0;
            BSC4Midlet.loadMap(new DataInputStream(new ByteArrayInputStream(GameScreen.getResource(map))));
            assertEquals(240, BSC4Midlet.mapWidth);
        }
    }

    @Test
    public void everyTextTheShellDrawsExistsAndEveryCharacterHasAGlyph() {
        int[] ids = {0, 1, 8, 9, 10, 11, 12, 13, 17, 18, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 48, 49, 50,
                51, 52, 53, 54, 55, 56, 57, 58, 59, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
                79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103,
                104, 105, 106, 107, 108, 111, 112, 113, 114, 115, 116, 117, 118, 119, 125, 126, 127, 128, 130, 155,
                156, 157, 158};
        assertEquals(5, Host.get("languageCount"));
        for (int language = 0; language < 5; language++) {
            for (int id : ids) {
                assertTrue("text " + id, CharCodec.getLanguageText(language, id, null).size() > 0);
            }
        }
        BSC4Midlet.selectFont(1);
        CompactText text = new CompactText(1, 1);
        for (int code = 32; code < 256; code++) {
            // Codes below 127 are always checked. Higher codes are checked only when they decode
            // to something other than '?'.
            if (code < 127 || CharCodec.decode(code) != '?') {
                text.setLength(0);
                text.appendString(String.valueOf((char) (code < 128 ? code : CharCodec.decode(code))));
                assertTrue("glyph " + code, CharCodec.textWidth(text) > 0);
            }
        }
    }

    @Test
    public void textsWrapAtBreaksSpacesAndLongWords() {
        BSC4Midlet.selectFont(1);
        int m = CharCodec.textWidth(new CompactText("m"));
        // The result holds the line count, then each line's end offset. Here '|' forces a break,
        // giving two lines that end at 2 and 5.
        short[] lines = CharCodec.wrapText(new CompactText("ab|cd"), null, 1000, (short) 124);
        assertEquals(2, lines[0]);
        assertEquals(2, lines[1]);
        assertEquals(5, lines[2]);
        // A width of 3m is too narrow for "mm mm", so the text breaks at the space: two lines, the
        // first ending at 2.
        lines = CharCodec.wrapText(new CompactText("mm mm"), null, 3 * m, (short) 124);
        assertEquals(2, lines[0]);
        assertEquals(2, lines[1]);
        // With no spaces, a word wider than 2m is cut: three lines, and the second ends at 4.
        lines = CharCodec.wrapText(new CompactText("mmmmm"), null, 2 * m, (short) 124);
        assertEquals(3, lines[0]);
        assertEquals(4, lines[2]);
        assertEquals(0, CharCodec.wrapText(new CompactText(""), null, 100, (short) 124)[0]);
        // Given a buffer of 3 shorts, the four lines come back as a count of 2, because the first
        // slot holds the count.
        short[] two = new short[3];
        assertEquals(2, CharCodec.wrapText(new CompactText("a|b|c|d"), two, 100, (short) 124)[0]);

        assertEquals('\u00e9', CharCodec.decode(CharCodec.encode('\u00e9')));
        assertEquals('?', CharCodec.encode('\u4e00'));
    }

    @Test
    public void formatKeepsAccentsAndEscapesWithNoArgument() {
        assertEquals("Version 1.0 b\u00eata", CharCodec.getText(88, null).concatString("1.0 b\u00eata").toString());
        // \0 is replaced by the number, while \1 and \A are left as they are.
        assertEquals("\\1 \\A 7", new CompactText("\\1 \\A \\0").concatInt(7).toString());
    }

    @Test
    public void aSavedLanguageStaysElseThePhoneLanguageOrEnglishIsPreselected() {
        // A saved language that is valid is returned unchanged.
        assertEquals(3, CharCodec.resolveLanguage(3));
        String[] locales = {"de-DE", "es-ES", "fr", "it-IT", "pt-BR", null};
        // With no valid saved language, the result is -1 minus the preselected index. For example,
        // "fr" gives -1 - 3 = -4. A missing locale gives index 1, the same as pt-BR. The first
        // case passes 5, which is past the last of the five languages, and it still falls back to
        // the locale.
        int[] preselected = {0, 2, 3, 4, 1, 1};
        for (int i = 0; i < locales.length; i++) {
            if (locales[i] == null) {
                System.clearProperty("microedition.locale");
            } else {
                System.setProperty("microedition.locale", locales[i]);
            }
            assertEquals(locales[i], -1 - preselected[i], CharCodec.resolveLanguage(i == 0 ? 5 : -1));
        }
    }
}

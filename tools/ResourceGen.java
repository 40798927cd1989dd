/*
 * Generates binary resources into src/main/resources in one run. main parses the frame table into
 * the shared frames array, then packs each frame set onto a PNG sheet and encodes its entry. It
 * encodes sprite entries whose draw offsets come from those parsed sizes and writes every entry
 * into the b.mbf archive. Then it writes solid placeholder PNGs, one glyph layout in three colours
 * with a metrics file, one-note MIDI files, and tile maps that read frame counts from frames. All
 * binary output goes through DataOutputStream, so multi-byte values are big-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Makes the binary resources from the tables below: the placeholder sheets and images, b.mbf
 * (frame sets and sprites), the three font sheets and their metrics, the MIDI placeholders and
 * the maps. Run from the repository root: java tools/ResourceGen.java
 * The fonts are drawn from DejaVu Sans (Debian's fonts-dejavu-core); the output is committed.
 */
public class ResourceGen {

    /**
     * The path is relative, so output lands in the right place only when the working directory is
     * the repository root; fonts also reads the charmap resource from here, so that file must
     * exist before a run.
     */
    static final File OUT = new File("src/main/resources");

    /** Resource names by index, as in ResourceNames. */
    static final String[] SHEETS_128 = {"b_dmy_000", "b_dmy_001", "b_dmy_002", "b_fce_001", "b_fce_002", "b_fx_001",
            "b_hud_001", "b_hud_002", "b_pcr_001", "b_sfk_000_BS", "b_sfk_000_C4", "b_spl_000_BSC4", "b_spl_001_BSC4",
            "b_spl_002_BSC4_de", "b_spl_002_BSC4_en", "b_spl_002_BSC4_es-es", "b_spl_002_BSC4_fr-fr",
            "b_spl_002_BSC4_it", "b_spl_002_BSC4_us", "b_spl_003_BSC4", "b_spl_004_BSC4", "b_spl_006_BSC4",
            "b_spl_007_BSC4"};
    /**
     * These names become entries 206 to 215, whose sheet images take indices 4 to 13; the first
     * list becomes entries 128 to 150, with image indices 14, 16, up to 58.
     */
    static final String[] SHEETS_206 = {"C4_b_fx_001", "C4_b_fx_002", "C4_b_hud_001", "C4_b_hud_002", "C4_b_hud_005",
            "C4_b_hud_007", "C4_b_pcr_000", "C4_b_pcr_001", "C4_b_pcr_005", "C4_b_tst_001"};

    /**
     * Frames of the sheets the shell lays out: entry, then per frame "width x height colour".
     * A frame of "-", and every frame after the listed ones up to 32, is an 8x8 filler. Sheets
     * not listed hold 32 frames of 16x16.
     */
    static final String[] FRAME_TABLE = {
        "139: 240x320 203060",
        "140: 240x160 304070, 240x160 304878, 240x320 283868",
        "147: 4x24 5a6aa0, 4x24 5a6aa0, -, -, 16x270 223366, 16x24 1c2a50, 16x130 223366, -, 16x18 4a6aa8, -, -,"
            + " 224x4 8090c0, 224x4 8090c0, 224x10 1c2a50, 224x10 1c2a50, 4x130 5a6aa0, 4x130 5a6aa0, -, -, -, -, -, -,"
            + " -, -, -, 8x28 2f4070, 30x28 3a4f8a, 8x28 2f4070",
        "148: 224x30 2a5a8a, 224x30 8a3a2a, 40x40 808080",
        "131: 40x40 c08040, 40x40 40a060, 40x40 6060c0, 40x40 a04080",
        "132: 40x40 a06030, 40x40 308050, 40x40 5050a0, 40x40 803060",
        "141: 200x42 1e5aa0, 200x42 b03030", "142: 200x42 1e5aa0, 200x42 b03030", "143: 200x42 1e5aa0, 200x42 b03030",
        "144: 200x42 1e5aa0, 200x42 b03030", "145: 200x42 1e5aa0, 200x42 b03030", "146: 200x42 1e5aa0, 200x42 b03030",
        "149: 200x60 2050a0, 200x60 a03030, 200x60 30a050, 200x60 c0a020",
        "150: 16x16 ffffff, 16x16 c0c0ff, 16x16 8080ff, 16x16 4040ff, -, -, -, -, -, -, -, -, -, -, -, -, -, -, -, -,"
            + " -, -, -, -, -, 8x10 ffd040, 8x10 ffd040",
        "137: 24x16 40a040, 24x16 c04040, 24x16 4060c0, 24x16 40c0c0, 24x16 c0c040, 24x16 c040c0, 24x16 808080,"
            + " 24x16 a0a0a0, 24x16 c08040, 24x16 60a0a0",
        "138: 24x16 40a040, 24x16 c04040, 24x16 4060c0, 24x16 40c0c0, 24x16 c0c040, 24x16 c040c0",
        "213: 24x24 d03030, 24x24 e0c020",
        "128: 16x16 1e4a8a, 16x16 22508f, 16x16 1a4480, 16x16 2a5a9a, 16x16 1c4d88, 16x16 245493, 16x16 20488c,"
            + " 16x16 285896",
        "129: 16x16 1a5a7a, 16x16 1e6080, 16x16 175470, 16x16 226888, 16x16 1b5c7c, 16x16 206484, 16x16 1c5878,"
            + " 16x16 24668a",
        "130: 16x16 2a3550, 16x16 2e3a56, 16x16 28324c, 16x16 303c5a, 16x16 2b3652, 16x16 2d3854, 16x16 29344e,"
            + " 16x16 2f3b58",
    };

    /**
     * Sprites the shell draws: entry, flag-free steps "frame:duration", then the offset of the
     * drawing point ("c" centred, "t" top centre, "b" bottom centre, "r" right and middle,
     * "m" centre above). Other entries show one frame of their sheet, centred.
     */
    static final String[] SPRITE_TABLE = {
        "192 m 0:0", "194 m 1:0", "125 r 2:0", "14 r 0:0", "16 r 1:0", "18 r 2:0", "20 r 3:0",
        "113 t 0:0", "114 t 0:0", "115 t 0:0", "116 t 0:0", "117 t 0:0", "118 t 0:0",
        "119 t 1:0", "120 t 1:0", "121 t 1:0", "122 t 1:0", "123 t 1:0", "124 t 1:0",
        "126 c 0:500 1:500 2:500 3:500", "127 c 0:150 1:150 2:150 3:150",
        "106 b 0:0", "97 b 1:0", "98 b 2:0", "104 b 3:0", "105 b 4:0", "100 b 5:0", "99 b 6:0", "101 b 7:0",
        "102 b 8:0", "103 b 9:0", "112 b 0:0", "107 b 1:0", "108 b 2:0", "110 b 3:0", "111 b 4:0", "109 b 5:0",
    };

    /** The frame set each sprite entry is drawn with, from frameMap and frameIds. */
    static int sheetOf(int entry) {
        // Entries 113 to 124 all share set 146; per the sprite table, 113 to 118 show its frame 0
        // and 119 to 124 its frame 1.
        if (entry >= 113 && entry <= 124) {
            return 146;
        }
        if (entry == 126) {
            return 149;
        }
        if (entry == 127) {
            return 150;
        }
        // -1 makes sprite take its frame sizes from frameSize instead.
        return -1;
    }

    /**
     * Pairs of {entry index, MIDI note number}; midi subtracts 97 from the index to pick the file
     * name, so indices have to stay within 97 to 115.
     */
    static final int[][] SOUNDS = {{97, 40}, {98, 76}, {99, 45}, {100, 36}, {101, 60}, {102, 84}, {103, 48}, {104, 72},
            {105, 55}, {106, 43}, {107, 67}, {108, 50}, {109, 38}, {110, 62}, {111, 79}, {112, 74}, {113, 81},
            {114, 57}, {115, 69}};

    /**
     * Parsed frames by entry, each frame {width, height, rgb}; main fills only entries 128 to 150
     * and 206 to 215, before sheet, sprite, frameSize or map read them.
     */
    static List<int[]>[] frames = new List[216];

    public static void main(String[] args) throws Exception {
        // Parsing has to finish first, because sprites read the frame sizes of other sets.
        for (int i = 0; i < SHEETS_128.length; i++) {
            frames[128 + i] = parseFrames(128 + i);
        }
        for (int i = 0; i < SHEETS_206.length; i++) {
            frames[206 + i] = parseFrames(206 + i);
        }
        // Archive entries by index; sheets and table sprites fill some, and the loop below fills
        // every remaining slot so writeArchive never meets a null.
        byte[][] entries = new byte[216][];
        for (int i = 0; i < SHEETS_128.length; i++) {
            entries[128 + i] = sheet(SHEETS_128[i], 14 + 2 * i, frames[128 + i]);
        }
        for (int i = 0; i < SHEETS_206.length; i++) {
            entries[206 + i] = sheet(SHEETS_206[i], 4 + i, frames[206 + i]);
        }
        for (String row : SPRITE_TABLE) {
            String[] p = row.split(" ");
            int entry = Integer.parseInt(p[0]);
            // Rows split into entry number, anchor letter, and then the steps that follow.
            entries[entry] = sprite(entry, p[1], java.util.Arrays.copyOfRange(p, 2, p.length));
        }
        for (int i = 0; i < 216; i++) {
            if (entries[i] == null) {
                // The default sprite has one step showing frame i % 32 for 0, centred, e.g. entry
                // 40 shows frame 8. Since i % 32 is below 32, the index stays within every parsed
                // sheet.
                entries[i] = sprite(i, "c", new String[] {(i % 32) + ":0"});
            }
        }
        writeArchive(entries);
        image("b_spl_008_BSC4.png", 240, 120, 0x2a5a8a);
        image("b_spl_012_BSC4.png", 64, 64, 0x606060);
        image("b_tst_001.png", 64, 64, 0x707070);
        image("bejwld.png", 64, 64, 0x8040a0);
        image("mnoply.png", 64, 64, 0x40a080);
        image("tetpop.png", 64, 64, 0xa08040);
        image("icon.png", 16, 16, 0x2a5a8a);
        // fonts needs the charmap file already present in OUT.
        fonts();
        for (int[] sound : SOUNDS) {
            midi(sound[0], sound[1]);
        }
        // The maps read frames[128] to frames[130], which were filled above.
        map("g_lvl_001.area", 128, 15, 15);
        map("g_lvl_002.area", 129, 15, 15);
        map("C4_g_lvl_001_background.area", 130, 15, 20);
    }

    /**
     * The first row starting with "entry:" wins, and its frames are padded to 32. With no matching
     * row, the entry gets 32 frames of 16x16 whose hue steps by 1/32 around the colour wheel.
     */
    static List<int[]> parseFrames(int entry) {
        List<int[]> list = new ArrayList<>();
        for (String row : FRAME_TABLE) {
            if (row.startsWith(entry + ":")) {
                for (String f : row.substring(row.indexOf(':') + 1).split(",")) {
                    f = f.trim();
                    if (f.equals("-")) {
                        list.add(new int[] {8, 8, 0x404040});
                    } else {
                        // Splitting on 'x' or space turns "240x320 203060" into width 240, height
                        // 320 and colour 0x203060, read as hex.
                        String[] p = f.split("[x ]");
                        list.add(new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2], 16)});
                    }
                }
                // every sheet has at least 32 frames, so any sprite's frame index fits
                while (list.size() < 32) {
                    // Filler hue is the frame's position over 32 at half saturation and
                    // brightness; the mask drops the alpha byte that HSBtoRGB sets.
                    list.add(new int[] {8, 8, Color.HSBtoRGB(list.size() / 32f, 0.5f, 0.5f) & 0xffffff});
                }
                return list;
            }
        }
        for (int i = 0; i < 32; i++) {
            list.add(new int[] {16, 16, Color.HSBtoRGB(i / 32f, 0.6f, 0.7f) & 0xffffff});
        }
        return list;
    }

    /** Packs the frames in rows on a sheet, writes it, and returns the frame set entry. */
    static byte[] sheet(String name, int imageIndex, List<int[]> list) throws IOException {
        // The sheet is 240 wide, or as wide as its widest frame, so every frame fits in a row by
        // itself and the first frame of a row never overruns.
        int width = 240;
        for (int[] f : list) {
            width = Math.max(width, f[0]);
        }
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int[][] at = new int[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            int[] f = list.get(i);
            // A frame that would overrun the right edge starts a new row, placed below the tallest
            // frame of the current row. For set 140 (three frames 240 wide, heights 160, 160 and
            // 320), each frame wraps, giving y of 0, 160 and 320 and a 240x640 sheet.
            if (x + f[0] > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            at[i] = new int[] {x, y};
            x += f[0];
            rowHeight = Math.max(rowHeight, f[1]);
        }
        // A height of at least 1 keeps the image valid for an empty list; ARGB leaves the unused
        // gaps transparent.
        BufferedImage image = new BufferedImage(width, Math.max(1, y + rowHeight), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Entry layout is the image index and frame count as shorts, then 10 bytes per frame: x,
        // y, width and height as shorts plus two zero bytes. Set 140's entry is 4 + 3 * 10 = 34
        // bytes.
        out.writeShort(imageIndex);
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
            int[] f = list.get(i);
            g.setColor(new Color(f[2]));
            g.fillRect(at[i][0], at[i][1], f[0], f[1]);
            out.writeShort(at[i][0]);
            out.writeShort(at[i][1]);
            out.writeShort(f[0]);
            out.writeShort(f[1]);
            out.writeByte(0);
            out.writeByte(0);
        }
        ImageIO.write(image, "png", new File(OUT, name + ".png"));
        return bytes.toByteArray();
    }

    /**
     * Writes a step count byte, then 7 bytes per step: a frame byte, a duration short, and x and y
     * offset shorts. Frame sizes come from the set sheetOf names, or from frameSize when it names
     * none.
     */
    static byte[] sprite(int entry, String anchor, String[] steps) throws IOException {
        int sheet = sheetOf(entry);
        List<int[]> list = sheet >= 0 ? frames[sheet] : null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(steps.length);
        for (String step : steps) {
            String[] p = step.split(":");
            int frame = Integer.parseInt(p[0]);
            int w = list != null ? list.get(frame)[0] : frameSize(entry, frame)[0];
            int h = list != null ? list.get(frame)[1] : frameSize(entry, frame)[1];
            out.writeByte(frame);
            out.writeShort(Integer.parseInt(p[1]));
            // Offsets move the drawing point to the frame's top left, and integer division
            // truncates. Entry 192 (set 213, frame 0, 24x24, anchor m) gets (-12, -24). Entry 106
            // (set 137, frame 0, 24x16, anchor b) gets (-12, -15), so its bottom row sits on the
            // point.
            switch (anchor) {
                case "t": out.writeShort(-w / 2); out.writeShort(0); break;
                case "b": out.writeShort(-w / 2); out.writeShort(-h + 1); break;
                case "r": out.writeShort(-w); out.writeShort(-h / 2); break;
                case "m": out.writeShort(-w / 2); out.writeShort(-h); break;
                default: out.writeShort(-w / 2); out.writeShort(-h / 2); break;
            }
        }
        return bytes.toByteArray();
    }

    /** Frame sizes of the sheets that the shell's sprites draw with. */
    static int[] frameSize(int entry, int frame) {
        // These are parallel arrays: an entry within ranges[i] takes sizes from set sheets[i]. An
        // entry outside all ranges, or a frame index past that set's list, falls back to 16x16;
        // the caller reads only the first two values.
        int[] sheets = {213, 148, 131, 137, 138};
        int[][] ranges = {{192, 194}, {125, 125}, {14, 20}, {97, 106}, {107, 112}};
        for (int i = 0; i < sheets.length; i++) {
            if (entry >= ranges[i][0] && entry <= ranges[i][1] && frame < frames[sheets[i]].size()) {
                return frames[sheets[i]].get(frame);
            }
        }
        return new int[] {16, 16};
    }

    static void writeArchive(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout is a short entry count, then count + 1 absolute int offsets, then the entries in
        // index order. The last offset equals the file length, so entry i spans offset[i] to
        // offset[i + 1].
        out.writeShort(entries.length);
        // Data starts after the header: with 216 entries, that is 2 + 4 * 217 = 870.
        int offset = 2 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            out.writeInt(offset);
            offset += e.length;
        }
        out.writeInt(offset);
        for (byte[] e : entries) {
            out.write(e);
        }
        Files.write(new File(OUT, "b.mbf").toPath(), bytes.toByteArray());
    }

    static void image(String name, int w, int h, int rgb) throws IOException {
        // The image is opaque RGB filled with one colour.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(image, "png", new File(OUT, name));
    }

    /** Glyphs of ASCII and of the charmap resource, on three sheets of one layout. */
    static void fonts() throws IOException {
        String charmap = new String(Files.readAllBytes(new File(OUT, "charmap").toPath()), StandardCharsets.UTF_8).trim();
        // TreeSet orders characters by code and drops charmap characters already in ASCII 32 to
        // 126, so each glyph is laid out once, in ascending order.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        for (char c : charmap.toCharArray()) {
            chars.add(c);
        }
        Font font = new Font("DejaVu Sans", Font.BOLD, 11);
        // A 1x1 image serves only to get a Graphics2D for metrics and the render context.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        int height = fm.getAscent() + fm.getDescent();
        int baseline = fm.getAscent();
        // top is the row, from the cell's top, where a capital H begins. The visual bounds' y is
        // negative above the baseline, and floor moves it up a row, so baseline 11 with a bound of
        // -8.2 gives 11 - 9 = 2.
        int top = baseline + (int) Math.floor(font.createGlyphVector(pg.getFontRenderContext(), "H").getVisualBounds().getY());
        int sheetWidth = 256;
        List<int[]> glyphs = new ArrayList<>();
        int x = 0;
        int y = 0;
        for (char c : chars) {
            // Each cell is the advance width plus one pixel. Cells flow left to right and wrap at
            // 256 to a new row, height pixels lower.
            int w = fm.charWidth(c) + 1;
            if (x + w > sheetWidth) {
                x = 0;
                y += height;
            }
            glyphs.add(new int[] {c, x, y, w});
            x += w;
        }
        // The sheet height is known only once layout ends, one row below the last row's top.
        int sheetHeight = y + height;
        int[] colours = {0xffd040, 0xffffff, 0x202020};
        // The three sheets share the layout and differ only in text colour, so one metrics file
        // serves all of them.
        for (int s = 0; s < 3; s++) {
            BufferedImage image = new BufferedImage(sheetWidth, sheetHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(new Color(colours[s]));
            for (int[] glyph : glyphs) {
                // drawString positions text by its baseline, hence the cell's y plus baseline.
                g.drawString(String.valueOf((char) glyph[0]), glyph[1], glyph[2] + baseline);
            }
            ImageIO.write(image, "png", new File(OUT, "BS_CO_qvga_fnt_00" + (s + 1) + ".png"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Metrics layout is height, baseline and top as bytes, a short glyph count, then per glyph
        // the char code, x and y as shorts and the cell width as a byte.
        out.writeByte(height);
        out.writeByte(baseline);
        out.writeByte(top);
        out.writeShort(glyphs.size());
        for (int[] glyph : glyphs) {
            out.writeShort(glyph[0]);
            out.writeShort(glyph[1]);
            out.writeShort(glyph[2]);
            out.writeByte(glyph[3]);
        }
        Files.write(new File(OUT, "BS_CO_qvga_fnt.rff").toPath(), bytes.toByteArray());
    }

    /** A one-note standard MIDI file. */
    static void midi(int index, int note) throws IOException {
        String[] names = {"s_bs_missile_hit", "s_bs_missile_launch", "s_bs_missile_miss", "s_bs_missile_sunk",
                "s_bs_powerbar", "s_bs_target", "s_bsc4_lose", "s_bsc4_win", "s_c4_chip_blocking",
                "s_c4_chip_crushing", "s_c4_chip_dropped", "s_c4_chip_dropping_out", "s_c4_chip_exploding",
                "s_c4_chip_landing", "s_c4_earning_points", "s_c4_fireworks", "s_c4_time_running_out",
                "s_menu_cancel", "s_menu_validate"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header chunk holds length 6, format 0, one track and 96 ticks per quarter note.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        // Events: at delta 0, a note-on on the first channel with velocity 96; after 48 ticks,
        // half a quarter note, a note-off; then the end-of-track meta event. Each delta fits in
        // one variable-length byte.
        byte[] track = {0, (byte) 0x90, (byte) note, 96, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0};
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        // index - 97 turns the SOUNDS index into a position in names, e.g. 97 gives
        // s_bs_missile_hit.
        Files.write(new File(OUT, names[index - 97] + ".mid").toPath(), bytes.toByteArray());
    }

    /** A map in loadMap's layout: one frame set, its 8 first frames and one animation of three. */
    static void map(String name, int frameSet, int columns, int rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // frameCount is 32 for sets 128 to 130, which list eight frames and are padded to 32.
        int frameCount = frames[frameSet].size();
        out.writeShort(columns);
        out.writeShort(rows);
        out.writeByte(16);
        out.writeByte(16);
        // frameCount + 1 (33 here) is one more than the set's frames, matching the tiles below
        // that use the value frameCount.
        out.writeByte(frameCount + 1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(1);
        // 0x1000000 is added to the frame set index, e.g. 0x1000080 for set 128.
        out.writeInt(0x1000000 + frameSet);
        out.writeByte(1);
        out.writeByte(3);
        // Three steps show frames 0, 1 and 2, each for 400.
        for (int f = 0; f < 3; f++) {
            out.writeByte(f);
            out.writeShort(400);
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Tiles are written row by row. A cell where (7r + 3c) % 5 == 0 gets frameCount;
                // others cycle 0 to 7 by r + c. So (0,0) gives 32, (0,1) gives 1, (1,0) gives 1
                // and (1,1) gives 32.
                out.writeByte((r * 7 + c * 3) % 5 == 0 ? frameCount : (r + c) % 8);
            }
        }
        Files.write(new File(OUT, name).toPath(), bytes.toByteArray());
    }
}

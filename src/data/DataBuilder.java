/*
 * Turns the readable sources in SOURCE_DIR (sprites.txt, levels.txt, font.txt and
 * texts_<lang>.txt) into the binary files the game loads, and writes them to OUT_DIR. main sets
 * the static src and out first, because lines(), write(), png() and font() resolve every file name
 * against them. Sprites are parsed into SpriteData and encoded up front, so later steps can pick
 * them by name. levels.txt becomes the c, m and s files. Most outputs are wrapped by table(), and
 * every number is written big-endian through DataOutputStream.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Makes the game's data files from the readable sources in this folder, in the formats that
 * GameScreen, Sprite and Actor read. Run by the build: java DataBuilder.java SOURCE_DIR OUT_DIR.
 */
public class DataBuilder
{
    /**
     * The order here fixes each language's index in the t table, and each code names a
     * texts_<code>.txt source.
     */
    static final String[] LANGUAGES = {"en", "fr", "de", "es", "it", "pt", "nl", "sv"};
    static File src;
    static File out;

    public static void main(String[] args) throws Exception
    {
        // args[0] is the source folder and args[1] the output folder; with fewer arguments this
        // throws ArrayIndexOutOfBoundsException.
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        Map<String, byte[]> sprites = readSprites();
        Levels levels = new Levels(lines("levels.txt"));
        write("c", levels.common());
        write("m", table(levels.maps));
        write("s", levels.scripts());
        // Sprites named tiles0 and tiles1 must exist: a missing one makes get() return null, and
        // table() then fails on e.length.
        write("l", table(List.of(sprites.get("tiles0"), sprites.get("tiles1"))));
        List<byte[]> preloads = new ArrayList<>();
        List<byte[]> levelSprites = new ArrayList<>();
        // Resource i is the sprite named by its decimal number. A missing one becomes an empty
        // entry, so later indices keep their positions.
        for(int i = 0; i < levels.resources; i++)
        {
            // The first preload resources go to ia and the rest to ib. With resources 10 and
            // preload 4, ia holds sprites 0-3 and entry 0 of ib is sprite "4".
            byte[] data = sprites.getOrDefault(Integer.toString(i), new byte[0]);
            (i < levels.preload ? preloads : levelSprites).add(data);
        }
        write("ia", table(preloads));
        write("ib", table(levelSprites));
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(f);
        byte[] title = sprites.get("title");
        // Each blob is stored as its length minus one, then its bytes: the title with an int and
        // the font with a short. The font therefore needs at most 65536 bytes for the length to
        // survive writeShort's 16 bits.
        d.writeInt(title.length - 1);
        d.write(title);
        byte[] font = font();
        d.writeShort(font.length - 1);
        d.write(font);
        write("f", f.toByteArray());
        byte[] logo = sprites.get("logo");
        f = new ByteArrayOutputStream();
        d = new DataOutputStream(f);
        d.writeShort(logo.length - 1);
        d.write(logo);
        // Despite its name, this file holds a short (length minus one) followed by the logo in
        // Sprite's layout, not PNG data.
        write("logo.png", f.toByteArray());
        // These are real PNG images, each filled with a single opaque colour.
        png("lg1.png", 200, 120, 0xffd8d8d8);
        png("lg2.png", 200, 120, 0xffc8c8d8);
        png("ubi.png", 120, 60, 0xff404858);
        write("t", texts());
        write("sou", songs());
    }

    /**
     * Only lines starting with "#" followed by a space are dropped; "#x", indented comments and
     * blank lines are kept. A blank line splits to a first word of "" and matches no parser case.
     */
    static List<String> lines(String name) throws IOException
    {
        List<String> result = new ArrayList<>();
        for(String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8))
        {
            if(!line.startsWith("# "))
            {
                result.add(line);
            }
        }
        return result;
    }

    static void write(String name, byte[] data) throws IOException
    {
        // Overwrites any existing file, and the stream is closed even if the write fails.
        try(FileOutputStream o = new FileOutputStream(new File(out, name)))
        {
            o.write(data);
        }
    }

    static void png(String name, int w, int h, int argb) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                img.setRGB(x, y, argb);
            }
        }
        ImageIO.write(img, "png", new File(out, name));
    }

    /**
     * A short count, the end offset of each entry as an int (relative to the table's end), then
     * the entries.
     */
    static byte[] table(List<byte[]> entries) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Entries of 3, 0 and 5 bytes give count 3, ends 3, 3 and 8, then 8 data bytes: 22 bytes
        // in all. An empty entry repeats the previous end.
        d.writeShort(entries.size());
        int end = 0;
        for(byte[] e : entries)
        {
            end += e.length;
            d.writeInt(end);
        }
        for(byte[] e : entries)
        {
            d.write(e);
        }
        return b.toByteArray();
    }

    /**
     * Parses every part from index from to the end. A non-number throws NumberFormatException.
     */
    static int[] ints(String[] parts, int from)
    {
        int[] v = new int[parts.length - from];
        for(int i = 0; i < v.length; i++)
        {
            v[i] = Integer.parseInt(parts[from + i]);
        }
        return v;
    }

    /**
     * One sprite in Sprite's layout. Each frame is {width, height, x offset, y offset} and its
     * pixels; each animation entry is {frame, dx, dy}.
     */
    static class SpriteData
    {
        /**
         * Each palette is a list of ARGB ints. pixels runs parallel to frames, one palette index
         * per byte.
         */
        List<int[]> palettes = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<byte[]> pixels = new ArrayList<>();
        /**
         * Maps each animation number to its {frame, dx, dy} entries. The TreeMap keeps the numbers
         * sorted, so lastKey() is the highest.
         */
        TreeMap<Integer, List<int[]>> anims = new TreeMap<>();
        /**
         * Maps a character to its frame index, in insertion order. Only font() fills it.
         */
        Map<Character, Integer> chars = new LinkedHashMap<>();

        void box(int w, int h, int ox, int oy, int color)
        {
            frames.add(new int[] {w, h, ox, oy});
            byte[] p = new byte[w * h];
            // The colour is cast to a byte, so values above 255 keep only their low 8 bits.
            java.util.Arrays.fill(p, (byte)color);
            pixels.add(p);
        }

        byte[] bytes() throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(palettes.size());
            // The entry count of the first palette is written as the size of every palette. At
            // least one pal line is required, or get(0) throws.
            d.writeByte(palettes.get(0).length);
            for(int[] pal : palettes)
            {
                for(int c : pal)
                {
                    d.writeInt(c);
                }
            }
            d.writeShort(frames.size());
            for(int i = 0; i < frames.size(); i++)
            {
                for(int v : frames.get(i))
                {
                    // Width, height and the two offsets go out as shorts, immediately followed by
                    // width × height pixel bytes.
                    d.writeShort(v);
                }
                d.write(pixels.get(i));
            }
            // Gaps in the numbering get a default animation, one entry showing frame 0 unmoved.
            // With keys 0 and 3, four animations are written and 1 and 2 are defaults. An empty
            // map writes one default.
            int count = anims.isEmpty() ? 1 : anims.lastKey() + 1;
            d.writeShort(count);
            for(int a = 0; a < count; a++)
            {
                List<int[]> entries = anims.getOrDefault(a, List.of(new int[] {0, 0, 0}));
                d.writeShort(entries.size());
                for(int[] e : entries)
                {
                    d.writeShort(e[0]);
                    d.writeShort(e[1]);
                    d.writeShort(e[2]);
                }
            }
            // The character table and its count appear only when chars is non-empty, so nothing
            // marks its absence in other sprites.
            if(!chars.isEmpty())
            {
                d.writeShort(chars.size());
                for(Map.Entry<Character, Integer> e : chars.entrySet())
                {
                    d.writeShort(e.getKey());
                    d.writeShort(e.getValue());
                }
            }
            return b.toByteArray();
        }
    }

    static Map<String, byte[]> readSprites() throws IOException
    {
        Map<String, SpriteData> sprites = new LinkedHashMap<>();
        SpriteData s = null;
        for(String line : lines("sprites.txt"))
        {
            // Lines whose first word matches no case are ignored. A pal, box, ramp or anim line
            // before any sprite line fails on the null s.
            String[] p = line.trim().split("\\s+");
            switch(p[0])
            {
                case "sprite":
                    s = new SpriteData();
                    // A repeated name replaces the earlier sprite's data, but the LinkedHashMap
                    // keeps the original position.
                    sprites.put(p[1], s);
                    break;
                case "pal":
                    int[] pal = new int[p.length - 1];
                    for(int i = 0; i < pal.length; i++)
                    {
                        // Parsing through long lets eight-digit colours with the top bit set, such
                        // as ff000000, fit. The cast keeps the low 32 bits.
                        pal[i] = (int)Long.parseLong(p[i + 1], 16);
                    }
                    s.palettes.add(pal);
                    break;
                case "box":
                    int[] v = ints(p, 1);
                    s.box(v[0], v[1], v[2], v[3], v[4]);
                    break;
                case "ramp":
                    int[] r = ints(p, 1);
                    for(int i = 0; i < r[0]; i++)
                    {
                        // Sizes step linearly from (r1, r2) to (r3, r4) over r0 frames, and
                        // Math.max keeps one frame from dividing by zero. For "ramp 3 4 4 8 12 1"
                        // the frames are 4×4, 6×8 and 8×12, each centred, for example at offsets
                        // -3, -4.
                        int w = r[1] + (r[3] - r[1]) * i / Math.max(1, r[0] - 1);
                        int h = r[2] + (r[4] - r[2]) * i / Math.max(1, r[0] - 1);
                        s.box(w, h, -w / 2, -h / 2, r[5]);
                    }
                    break;
                case "anim":
                    // The first word after anim is "n:" or "a-b:". With the colon removed, a
                    // single number yields a one-element range.
                    String[] range = p[1].replace(":", "").split("-");
                    List<int[]> entries = new ArrayList<>();
                    for(int i = 2; i < p.length; i++)
                    {
                        String[] e = p[i].split(",");
                        // An entry is "frame" or "frame,dx,dy"; the short form gets zero offsets.
                        entries.add(e.length == 3 ? new int[] {Integer.parseInt(e[0]), Integer.parseInt(e[1]), Integer.parseInt(e[2])}
                                : new int[] {Integer.parseInt(e[0]), 0, 0});
                    }
                    int last = Integer.parseInt(range[range.length - 1]);
                    for(int a = Integer.parseInt(range[0]); a <= last; a++)
                    {
                        // Every animation in the range shares the same entries list, and a later
                        // anim line for the same number replaces it.
                        s.anims.put(a, entries);
                    }
                    break;
            }
        }
        Map<String, byte[]> result = new LinkedHashMap<>();
        for(Map.Entry<String, SpriteData> e : sprites.entrySet())
        {
            result.put(e.getKey(), e.getValue().bytes());
        }
        return result;
    }

    /**
     * Accent marks, two rows each, and the letters composed from a base letter and a mark.
     */
    static final String[][] ACCENTS = {
        {"`", "#..", ".#."}, {"'", "..#", ".#."}, {"^", ".#.", "#.#"}, {"~", ".#.#", "#.#."},
        {":", "...", "#.#"}, {"o", "##", "##"}, {",", ".#.", "##."}};
    static final String COMPOSED =
        "ÀA` ÁA' ÂA^ ÃA~ ÄA: ÅAo ÇC, ÈE` ÉE' ÊE^ ËE: ÌI` ÍI' ÎI^ ÏI: ÑN~ ÒO` ÓO' ÔO^ ÕO~ ÖO: "
        + "ÙU` ÚU' ÛU^ ÜU: ÝY' àa` áa' âa^ ãa~ äa: åao çc, èe` ée' êe^ ëe: ìi` íi' îi^ ïi: ñn~ "
        + "òo` óo' ôo^ õo~ öo: ùu` úu' ûu^ üu: ýy' ÿy:";

    /**
     * Glyphs are 9 rows: two accent rows, then the 7 rows of font.txt. Each gets one blank
     * spacing column.
     */
    static byte[] font() throws IOException
    {
        Map<Character, String[]> glyphs = new LinkedHashMap<>();
        // Read directly rather than through lines(), so "# " lines are kept and the header ends
        // only at the first blank line. A file with no blank line makes indexOf return -1, and
        // get(-1) throws.
        List<String> rows = Files.readAllLines(new File(src, "font.txt").toPath(), StandardCharsets.UTF_8);
        // The comment block at the top ends at the first blank line.
        for(int i = rows.indexOf(""); i < rows.size(); i++)
        {
            if(rows.get(i).trim().isEmpty())
            {
                continue;
            }
            // A block is a line of space-separated characters, then 7 rows, each holding one
            // space-separated pattern per character.
            String[] header = rows.get(i).trim().split(" ");
            for(int k = 0; k < header.length; k++)
            {
                String[] g = new String[9];
                for(int r = 0; r < 7; r++)
                {
                    g[2 + r] = rows.get(i + 1 + r).trim().split(" ")[k];
                }
                // Rows 0 and 1 are blank copies of row 2, so they match the glyph's width.
                g[0] = g[1] = g[2].replace('#', '.');
                glyphs.put(header[k].charAt(0), g);
            }
            // Together with the loop's i++, this skips the header and its 7 rows.
            i += 7;
        }
        // The space is 2 columns wide, so it becomes a 3-wide frame.
        glyphs.put(' ', new String[] {"..", "..", "..", "..", "..", "..", "..", "..", ".."});
        for(String c : COMPOSED.split(" "))
        {
            // Cloning keeps the base letter's own glyph intact. A base letter absent from font.txt
            // makes get() return null and this line throws.
            String[] base = glyphs.get(c.charAt(1)).clone();
            String[] mark = null;
            for(String[] a : ACCENTS)
            {
                if(a[0].charAt(0) == c.charAt(2))
                {
                    mark = a;
                }
            }
            boolean lower = Character.isLowerCase(c.charAt(1));
            // Capitals take the mark in rows 0-1, lowercase letters in rows 1-2 (the i loses its
            // dot), and the cedilla goes under the letter.
            int top = c.charAt(2) == ',' ? 7 : lower ? 1 : 0;
            if(c.charAt(1) == 'i')
            {
                base[2] = base[2].replace('#', '.');
            }
            int width = Math.max(base[2].length(), mark[1].length());
            // A letter narrower than its mark stands in the middle, under it.
            String pad = "..".substring(0, (width - base[2].length()) / 2);
            for(int r = 0; r < 9; r++)
            {
                base[r] = pad + base[r];
                while(base[r].length() < width)
                {
                    base[r] += ".";
                }
            }
            // Centres the mark over the padded letter. With a 5-wide letter and a 3-wide mark,
            // left is 1.
            int left = (width - mark[1].length()) / 2;
            for(int r = 0; r < 2; r++)
            {
                char[] row = base[top + r].toCharArray();
                for(int k = 0; k < mark[1 + r].length(); k++)
                {
                    if(mark[1 + r].charAt(k) == '#')
                    {
                        // Only '#' cells of the mark are set, so the letter's own cells in those
                        // rows stay lit.
                        row[left + k] = '#';
                    }
                }
                base[top + r] = new String(row);
            }
            glyphs.put(c.charAt(0), base);
        }
        SpriteData s = new SpriteData();
        // Index 0 is zero, transparent black; index 1 is opaque white and draws each '#'.
        s.palettes.add(new int[] {0, 0xffffffff});
        for(Map.Entry<Character, String[]> e : glyphs.entrySet())
        {
            String[] g = e.getValue();
            // The extra column stays 0 and forms the blank spacing column.
            int w = g[2].length() + 1;
            byte[] p = new byte[w * 9];
            for(int r = 0; r < 9; r++)
            {
                for(int k = 0; k < g[r].length(); k++)
                {
                    p[r * w + k] = (byte)(g[r].charAt(k) == '#' ? 1 : 0);
                }
            }
            // Recorded before the add, so it equals the new frame's index. Frame order follows
            // glyph order: font.txt characters, then the space, then the composed letters.
            s.chars.put(e.getKey(), s.frames.size());
            s.frames.add(new int[] {w, 9, 0, 0});
            s.pixels.add(p);
        }
        return s.bytes();
    }

    /**
     * 8 languages, each a table of groups, each group a short count and the strings in modified
     * UTF-8. Every language must hold the same groups and indices as the first.
     */
    static byte[] texts() throws IOException
    {
        List<byte[]> languages = new ArrayList<>();
        for(String lang : LANGUAGES)
        {
            List<List<String>> groups = new ArrayList<>();
            for(String line : lines("texts_" + lang + ".txt"))
            {
                // Each @group line starts a new group. A text line before the first @group makes
                // groups.get(-1) throw.
                if(line.startsWith("@group"))
                {
                    groups.add(new ArrayList<>());
                } else
                if(!line.startsWith("@lang") && !line.isEmpty())
                {
                    // Drops everything up to and including the first space. A line with no space
                    // is kept whole, since indexOf gives -1.
                    groups.get(groups.size() - 1).add(line.substring(line.indexOf(' ') + 1));
                }
            }
            List<byte[]> tables = new ArrayList<>();
            for(List<String> g : groups)
            {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(g.size());
                for(String text : g)
                {
                    // writeUTF prefixes each string with its 2-byte encoded length. A string over
                    // 65535 encoded bytes throws UTFDataFormatException.
                    d.writeUTF(text);
                }
                tables.add(b.toByteArray());
            }
            // The result is nested: the outer table has one entry per language, each itself a
            // table of group blobs.
            languages.add(table(tables));
        }
        return table(languages);
    }

    /**
     * Songs 0 to 7: format 0 MIDI files of one track that sets a tempo and a program and plays
     * nothing for its length in quarter notes (96 ticks each, 120 beats a minute).
     */
    static byte[] songs() throws IOException
    {
        // The length of each song in quarter notes, in song order.
        int[] beats = {16, 8, 64, 8, 8, 16, 16, 64};
        List<byte[]> songs = new ArrayList<>();
        for(int beat : beats)
        {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            track.write(new byte[] {0, (byte)0xff, 0x51, 3, 0x07, (byte)0xa1, 0x20});
            track.write(new byte[] {0, (byte)0xc0, 0});
            // For 16 beats, ticks is 1536. The three bytes below become 0x80, 0x8C and 0x00: 7
            // bits each, with the continuation bit set on the first two.
            int ticks = beat * 96;
            // The end of the track comes after the silence, as a variable-length delta.
            track.write(0x80 | (ticks >> 14) & 0x7f);
            track.write(0x80 | (ticks >> 7) & 0x7f);
            track.write(ticks & 0x7f);
            track.write(new byte[] {(byte)0xff, 0x2f, 0});
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeBytes("MThd");
            // The header chunk: 6 bytes of data, format 0, one track, 96 ticks per quarter note.
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            // The chunk length is the byte count of the finished track.
            d.writeInt(track.size());
            d.write(track.toByteArray());
            songs.add(b.toByteArray());
        }
        return table(songs);
    }

    /**
     * levels.txt: the counts, boxes, actor kinds, maps and per-level actors and scripts.
     */
    static class Levels
    {
        /**
         * The total number of resource sprites, and how many of them are preloaded.
         */
        int resources;
        int preload;
        /**
         * Each box is four shorts, written to /s in file order.
         */
        List<short[]> boxes = new ArrayList<>();
        /**
         * Kind names run parallel to kinds; a kind's index is its position here, and actor lines
         * find their kind by this name.
         */
        List<String> kindNames = new ArrayList<>();
        List<int[]> kinds = new ArrayList<>();
        List<byte[]> maps = new ArrayList<>();
        List<Level> levels = new ArrayList<>();

        static class Level
        {
            /**
             * map indexes maps, and mask holds one bit per number listed on the level line.
             */
            int map;
            long mask;
            int text;
            List<int[]> actors = new ArrayList<>();
            List<int[]> groups = new ArrayList<>();
            /**
             * Script lines grouped by their first value, which group lines use as a slot number.
             */
            Map<Integer, List<int[]>> scripts = new TreeMap<>();
        }

        Levels(List<String> lines) throws IOException
        {
            Level level = null;
            for(int i = 0; i < lines.size(); i++)
            {
                String[] p = lines.get(i).trim().split("\\s+");
                switch(p[0])
                {
                    case "resources":
                        resources = Integer.parseInt(p[1]);
                        break;
                    case "preload":
                        preload = Integer.parseInt(p[1]);
                        break;
                    case "box":
                        int[] b = ints(p, 1);
                        // Values outside the short range wrap when cast.
                        boxes.add(new short[] {(short)b[0], (short)b[1], (short)b[2], (short)b[3]});
                        break;
                    case "kind":
                        kindNames.add(p[1]);
                        kinds.add(ints(p, 2));
                        break;
                    case "map":
                        // A map block is laid out as: the map line, one skipped line, 15
                        // background rows, another skipped line, then 16 foreground rows. With the
                        // loop's i++, parsing resumes 34 lines on. Because "# " lines are already
                        // removed, a comment inside a block shifts these rows.
                        maps.add(map(lines.subList(i + 2, i + 17), lines.subList(i + 18, i + 34)));
                        i += 33;
                        break;
                    case "level":
                        level = new Level();
                        levels.add(level);
                        level.map = Integer.parseInt(p[1]);
                        // Words 1, 3 and 5 are used; words 2 and 4 are never read. "0,3" gives
                        // mask 1 | 8 = 9, and since a long shift uses the count mod 64, 64 would
                        // set bit 0 again.
                        if(!p[3].equals("-"))
                        {
                            for(String n : p[3].split(","))
                            {
                                level.mask |= 1L << Integer.parseInt(n);
                            }
                        }
                        level.text = Integer.parseInt(p[5]);
                        break;
                    case "actor":
                        int[] a = new int[8];
                        // An unknown kind name gives -1. Up to seven numbers fill kind, x, z,
                        // flags and the four params. Fewer leave zeros, and more throw
                        // ArrayIndexOutOfBoundsException.
                        a[0] = kindNames.indexOf(p[1]);
                        int[] rest = ints(p, 2);
                        System.arraycopy(rest, 0, a, 1, rest.length);
                        level.actors.add(a);
                        break;
                    case "group":
                        level.groups.add(ints(p, 1));
                        break;
                    case "script":
                        int[] s = ints(p, 1);
                        // Several script lines with the same first value collect under that key in
                        // file order.
                        level.scripts.computeIfAbsent(s[0], k -> new ArrayList<>()).add(s);
                        break;
                }
            }
        }

        /**
         * Three layers: 0 background (15 rows), 1 foreground and 2 collision codes from the same
         * map.
         */
        static byte[] map(List<String> bg, List<String> fg) throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The layer count, then the background layer's number.
            d.writeByte(3);
            d.writeByte(0);
            // Width is taken from the first row, so every row is expected to be that long.
            d.writeShort(bg.get(0).length());
            d.writeShort(bg.size());
            for(String row : bg)
            {
                for(char c : row.toCharArray())
                {
                    // Any other character gives -1, which is written as byte 0xFF.
                    d.writeByte(".ow".indexOf(c));
                }
            }
            for(int layer = 1; layer < 3; layer++)
            {
                d.writeByte(layer);
                d.writeShort(fg.get(0).length());
                d.writeShort(fg.size());
                for(String row : fg)
                {
                    for(char c : row.toCharArray())
                    {
                        // One foreground character yields a layer-1 value and a layer-2 code: '^'
                        // gives 2 and 3, and '.' gives -1 in both. A character outside the six
                        // makes k -1, and the array lookup throws.
                        int k = ".#^EC/".indexOf(c);
                        d.writeByte(layer == 1 ? new int[] {-1, 0, 2, 3, 4, 0}[k] : new int[] {-1, 0, 3, 2, 1, -1}[k]);
                    }
                }
            }
            return b.toByteArray();
        }

        byte[] common() throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(resources);
            d.writeByte(preload);
            // Counts are written as single bytes, so only their low 8 bits survive.
            d.writeByte(levels.size());
            for(Level l : levels)
            {
                d.writeByte(l.map);
            }
            for(Level l : levels)
            {
                // All masks follow all map indices, in the same level order.
                d.writeLong(l.mask);
            }
            // Actor.readCommonData(): box count, then the kinds' values.
            d.writeShort(boxes.size());
            d.writeByte(kinds.size());
            for(int[] k : kinds)
            {
                // Actor.readCommonData() reads this count byte and then that many shorts into
                // kindData.
                d.writeByte(k.length);
                for(int v : k)
                {
                    d.writeShort(v);
                }
            }
            for(int i = 0; i <= 32; i++)
            {
                // Three fixed-point tables scaled by 4096: tan over 0-45° in 33 steps, then sin
                // and cos over 0-90° in 65 steps. For tan, i = 16 gives round(tan 22.5° × 4096) =
                // 1697, and i = 32 gives 4096.
                d.writeShort((int)Math.round(Math.tan(Math.toRadians(45.0 * i / 32)) * 4096));
            }
            for(int i = 0; i <= 64; i++)
            {
                d.writeShort((int)Math.round(Math.sin(Math.toRadians(90.0 * i / 64)) * 4096));
            }
            for(int i = 0; i <= 64; i++)
            {
                d.writeShort((int)Math.round(Math.cos(Math.toRadians(90.0 * i / 64)) * 4096));
            }
            return b.toByteArray();
        }

        /**
         * The boxes, then per level: a header (map width and height in px), the actors, the
         * object groups with their script entries, and the text group.
         */
        byte[] scripts() throws IOException
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The boxes carry no count here; the count is written in /c as boxes.size().
            for(short[] box : boxes)
            {
                for(short v : box)
                {
                    d.writeShort(v);
                }
            }
            List<byte[]> blocks = new ArrayList<>();
            for(Level l : levels)
            {
                ByteArrayOutputStream lb = new ByteArrayOutputStream();
                DataOutputStream ld = new DataOutputStream(lb);
                ld.writeInt(0);
                ld.writeShort(0);
                ld.writeShort(0);
                // Matches Actor.createActors(): a count byte, then per actor a kind byte, x and z
                // shorts, a flag byte and four param shorts.
                ld.writeByte(l.actors.size());
                for(int[] a : l.actors)
                {
                    ld.writeByte(a[0]);
                    ld.writeShort(a[1]);
                    ld.writeShort(a[2]);
                    ld.writeByte(a[3]);
                    for(int k = 4; k < 8; k++)
                    {
                        ld.writeShort(a[k]);
                    }
                }
                ld.writeByte(l.groups.size());
                for(int[] g : l.groups)
                {
                    // A group line is its id followed by slot numbers. Each slot is written with
                    // the script lines keyed by that number, and a slot with none gets a count of
                    // 0.
                    ld.writeShort(g[0]);
                    ld.writeByte(g.length - 1);
                    for(int k = 1; k < g.length; k++)
                    {
                        List<int[]> entries = l.scripts.getOrDefault(g[k], List.of());
                        ld.writeShort(g[k]);
                        ld.writeByte(entries.size());
                        for(int[] e : entries)
                        {
                            // Each entry is 8 bytes: frame, command, arg, a and b, in the layout
                            // Actor.applyEntry() reads. The key in e[0] is not written, and a
                            // script line with fewer than six numbers throws here.
                            ld.writeShort(e[1]);
                            ld.writeByte(e[2]);
                            ld.writeByte(e[3]);
                            ld.writeShort(e[4]);
                            ld.writeShort(e[5]);
                        }
                    }
                }
                ld.writeByte(l.text);
                blocks.add(lb.toByteArray());
            }
            // The level blocks follow the boxes as one table, so each level can be found by its
            // end offset.
            d.write(table(blocks));
            return b.toByteArray();
        }
    }
}

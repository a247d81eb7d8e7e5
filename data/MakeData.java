import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files into src/main/resources from the readable sources in this folder.
 * Run from the repository root: {@code java data/MakeData.java}. Paths are relative to the working
 * directory, so a copy of the data/ folder elsewhere is built the same way.
 *
 * <p>Every source is UTF-8 text. A {@code #} where a token could start begins a comment (inside a
 * word it is part of it, as in the note D#4), blank lines are ignored, tokens are separated by
 * spaces, and a text is quoted: "..." with the escapes \" \\ and \\uXXXX. A missing source is
 * skipped. All sources are read and checked first, and the outputs are written only when every
 * line is right; a wrong line stops the program with its file:line. The binary files are
 * big-endian, as the game's DataInputStream readers expect.
 *
 * <pre>
 * images.txt      name w h RRGGBB [used by]                      name.png (blank, one colour)
 * uiform.txt      form n / item x y w h [set s] [frame f]        bin/uiform.bin
 * uires.txt       image i name w h RRGGBB / set / action / repeat bin/uires.bin and its PNGs
 * animation.txt   the same                                       bin/animation.bin and its PNGs
 * items.txt       itemCount n / stage s id ...                   bin/items.bin
 * map.txt         stage / tileset / size / tiles / blocks / actor / grid   bin/map.bin, tileset PNGs
 * fonts.txt       file face style size                           bin/font.bin, bin/big_font.bin
 * strings_EN.txt  count n / index "text"                         bin/string_EN.bin
 * cards.txt       layout / ids / row r, then icon price entry values settings name long short
 *                                       bin/card.bin, bin/goods_name_EN.bin, _long_EN, _short_EN
 * stats.txt       values v ...                                   bin/stats.bin
 * tasks_EN.txt    task "name" "content" cond cond cond           bin/taskname_EN.bin, bin/taskcontent_EN.bin,
 *                                                                bin/tasks.bin
 * scripts_EN.txt  script n / "line"                              bin/script0_EN.bin, bin/script1_EN.bin
 * music.txt       track file bpm note ...                        bin/sound0.mid, bin/sound1.mid
 * </pre>
 */
public class MakeData {
  static final File DATA = new File("data");
  static final File OUT = new File("src/main/resources");
  /**
   * The range of a Java short, the width of most values in the binary files.
   */
  static final int MIN = -32768, MAX = 32767;

  /** Placeholder PNGs by name, in the order they were declared. */
  static final Map<String, Png> pngs = new LinkedHashMap<>();
  /** Data files by path under src/main/resources, written once every source has passed. */
  static final Map<String, byte[]> files = new LinkedHashMap<>();

  public static void main(String[] args) throws Exception {
    try {
      List<Line> images = read("images.txt");
      // Words after the colour are the "used by" column of images.txt.
      for (Line l : images != null ? images : Collections.<Line>emptyList()) {
        declarePng(l, l.word(0), l.num(1, 1, 4096), l.num(2, 1, 4096), l.colour(3));
      }
      // The language replacements for UI images 8 and 10 are required only when images.txt exists.
      // They are looked up in pngs, so images.txt must be read before this call.
      Sprites ui = sprites("uires.txt", 50, 16, images != null);
      Sprites anim = sprites("animation.txt", 64, 130, false);
      // The order of these calls matters: each source is checked against the sprite, item and map
      // tables returned above. A null table, from a missing source, skips that cross-check.
      uiform(ui, anim);
      Items items = items(anim);
      List<Stage> map = map(anim, items);
      cards(anim, items, map);
      fonts();
      strings();
      stats();
      tasks();
      scripts();
      music();
    } catch (DataError e) {
      System.err.println("MakeData: " + e.getMessage());
      System.exit(1);
    }
    for (Png p : pngs.values()) {
      writePng(p.name, p.w, p.h, p.rgb);
    }
    for (Map.Entry<String, byte[]> f : files.entrySet()) {
      File file = new File(OUT, f.getKey());
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), f.getValue());
    }
    System.out.println("wrote " + pngs.size() + " images and " + String.join(" ", files.keySet()) + " to " + OUT);
  }

  // ---------------------------------------------------------------- shared syntax

  static final class DataError extends RuntimeException {
    DataError(String message) {
      super(message);
    }
  }

  /** Stops the program with "where: message" unless ok. */
  static void check(boolean ok, String where, String message) {
    if (!ok) {
      throw new DataError(where + ": " + message);
    }
  }

  /** One source line: its tokens (texts marked as quoted) and its file:line for messages. */
  static final class Line {
    final String where;
    final List<String> tokens = new ArrayList<>();
    final List<Boolean> quoted = new ArrayList<>();

    Line(String where) {
      this.where = where;
    }

    void check(boolean ok, String message) {
      MakeData.check(ok, where, message);
    }

    int size() {
      return tokens.size();
    }

    String word(int i) {
      check(i < size(), "missing value after " + tokens.get(size() - 1));
      check(!quoted.get(i), "expected a word or number, found the text \"" + tokens.get(i) + "\"");
      return tokens.get(i);
    }

    String text(int i) {
      check(i < size(), "missing text after " + tokens.get(size() - 1));
      check(quoted.get(i), "expected a quoted text, found " + tokens.get(i));
      return tokens.get(i);
    }

    int num(int i, int min, int max) {
      String w = word(i);
      // Ten digits at most keeps Long.parseLong from overflowing. The range is checked on the
      // long, so 9999999999 is reported as out of range instead of wrapping when cast to int.
      check(w.matches("-?[0-9]{1,10}"), "expected a number, found " + w);
      long v = Long.parseLong(w);
      check(v >= min && v <= max, w + " is out of range " + min + ".." + max);
      return (int) v;
    }

    int colour(int i) {
      check(word(i).matches("[0-9A-Fa-f]{6}"), "expected a colour RRGGBB, found " + word(i));
      return Integer.parseInt(word(i), 16);
    }

    /** The numbers from token i to the end of the line, each a short. */
    short[] shorts(int from) {
      // A start at or past the end gives an empty array.
      short[] v = new short[Math.max(0, size() - from)];
      for (int i = 0; i < v.length; i++) {
        v[i] = (short) num(from + i, MIN, MAX);
      }
      return v;
    }

    void end(int n) {
      // The message names the first token past n.
      check(size() <= n, "unexpected " + (size() > n ? tokens.get(n) : ""));
    }
  }

  /** The non-empty lines of data/name, or null if there is no such file. */
  static List<Line> read(String name) throws IOException {
    File f = new File(DATA, name);
    if (!f.exists()) {
      System.out.println("skipped " + name + " (no such file)");
      return null;
    }
    List<String> text;
    try {
      text = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    } catch (CharacterCodingException e) {
      throw new DataError(name + ": not UTF-8 text");
    }
    List<Line> lines = new ArrayList<>();
    for (int n = 0; n < text.size(); n++) {
      // Drops a UTF-8 byte order mark so it does not become part of the first token.
      String s = n == 0 ? text.get(0).replaceFirst("^\uFEFF", "") : text.get(n);
      Line line = new Line(name + ":" + (n + 1));
      int i = 0;
      // A '#' ends the line only where a token could start. Inside a word the inner loop below
      // takes it as part of the word, so D#4 stays one token.
      while (i < s.length() && s.charAt(i) != '#') {
        if (Character.isWhitespace(s.charAt(i))) {
          i++;
        } else if (s.charAt(i) == '"') {
          i = quoted(s, i + 1, line);
        } else {
          int j = i;
          while (j < s.length() && !Character.isWhitespace(s.charAt(j))) {
            line.check(s.charAt(j++) != '"', "a quote inside a word: " + s.substring(i, j));
          }
          line.tokens.add(s.substring(i, j));
          line.quoted.add(false);
          i = j;
        }
      }
      // Lines holding only spaces or a comment are dropped, so every Line has at least one token;
      // word(0) and the messages below rely on that.
      if (line.size() > 0) {
        lines.add(line);
      }
    }
    return lines;
  }

  /** Reads the text that starts after the quote at i - 1; returns the index after its end. */
  static int quoted(String s, int i, Line line) {
    StringBuilder b = new StringBuilder();
    while (true) {
      line.check(i < s.length(), "the text has no closing quote");
      char c = s.charAt(i++);
      if (c == '"') {
        break;
      } else if (c != '\\') {
        b.append(c);
      } else if (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\\')) {
        b.append(s.charAt(i++));
      } else {
        line.check(i + 5 <= s.length() && s.substring(i, i + 5).matches("u[0-9A-Fa-f]{4}"),
            "unknown escape in text (use \\\" \\\\ or \\uXXXX)");
        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
        i += 5;
      }
    }
    // A closing quote may be followed only by a space, the end of the line or a '#', so "a"b is an
    // error rather than two tokens.
    line.check(i == s.length() || Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '#',
        "a space must follow the closing quote");
    line.tokens.add(b.toString());
    line.quoted.add(true);
    return i;
  }

  /** Bytes for one output file; record() writes an int length and then the record's bytes. */
  static final class Out extends DataOutputStream {
    Out() {
      super(new ByteArrayOutputStream());
    }

    byte[] bytes() {
      return ((ByteArrayOutputStream) out).toByteArray();
    }

    void record(Out r) throws IOException {
      // The int length prefix lets a reader skip a record without parsing it.
      writeInt(r.bytes().length);
      write(r.bytes());
    }

    void shorts(short[] v) throws IOException {
      for (short s : v) {
        writeShort(s);
      }
    }

    /** int count, then each text as UTF. */
    void texts(List<String> v) throws IOException {
      writeInt(v.size());
      for (String s : v) {
        // writeUTF writes a 2-byte length and modified UTF-8, so each text is limited to 65535
        // encoded bytes.
        writeUTF(s);
      }
    }
  }

  // ---------------------------------------------------------------- images

  static final class Png {
    final String name, where;
    final int w, h, rgb;

    Png(String name, String where, int w, int h, int rgb) {
      this.name = name;
      this.where = where;
      this.w = w;
      this.h = h;
      this.rgb = rgb;
    }
  }

  /** Declares src/main/resources/name.png; a name declared again needs the same size (first colour kept). */
  static Png declarePng(Line l, String name, int w, int h, int rgb) {
    // Only letters, digits, _, . and - are allowed, so a name cannot hold a path separator.
    l.check(name.matches("[A-Za-z0-9_.-]+"), "bad image name " + name);
    Png old = pngs.get(name);
    if (old == null) {
      old = new Png(name, l.where, w, h, rgb);
      pngs.put(name, old);
    }
    // Passes trivially for a new name. For an earlier one only the size must match, and the first
    // colour stays.
    l.check(old.w == w && old.h == h, "image " + name + " is " + w + "x" + h + " here but " + old.w + "x" + old.h
        + " at " + old.where);
    return old;
  }

  static void writePng(String name, int w, int h, int rgb) throws IOException {
    // One opaque colour, with no alpha channel.
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        img.setRGB(x, y, rgb);
      }
    }
    File f = new File(OUT, name + ".png");
    f.getParentFile().mkdirs();
    ImageIO.write(img, "png", f);
  }

  // ---------------------------------------------------------------- uires.txt, animation.txt (Palette.load)

  /** A sprite file: its image table and its sets; a set is actions of frames of flat 7-short parts. */
  static final class Sprites {
    final String file;
    final List<Png> images = new ArrayList<>();
    /**
     * Sorted, so lastKey is the highest set id and sets are written in id order.
     */
    final TreeMap<Integer, List<List<short[]>>> sets = new TreeMap<>();

    Sprites(String file) {
      this.file = file;
    }

    /** Frames in action 0 of the set (0 if it has no action), or -1 if the set is not declared. */
    int frames(int set) {
      List<List<short[]>> s = sets.get(set);
      return s == null ? -1 : s.isEmpty() ? 0 : s.get(0).size();
    }

    boolean uses(int image) {
      for (List<List<short[]>> set : sets.values()) {
        for (List<short[]> action : set) {
          for (short[] frame : action) {
            // Each part is 7 shorts, with the image index first.
            for (int p = 0; p < frame.length; p += 7) {
              if (frame[p] == image) {
                return true;
              }
            }
          }
        }
      }
      return false;
    }

    /** short images, UTF names, short sets, per set {int length, short actions, per action
     *  {short frames, per frame {short parts, 7 shorts per part}}}; sets not declared are empty. */
    byte[] bytes() throws IOException {
      Out out = new Out();
      out.writeShort(images.size());
      for (Png p : images) {
        out.writeUTF(p.name);
      }
      // Set ids need not be contiguous. The count is the highest id plus 1, and each undeclared id
      // is written as a record holding only a short 0 action count.
      int setCount = sets.isEmpty() ? 0 : sets.lastKey() + 1;
      out.writeShort(setCount);
      for (int s = 0; s < setCount; s++) {
        Out r = new Out();
        List<List<short[]>> set = sets.getOrDefault(s, Collections.emptyList());
        r.writeShort(set.size());
        for (List<short[]> action : set) {
          r.writeShort(action.size());
          for (short[] frame : action) {
            r.writeShort(frame.length / 7);
            r.shorts(frame);
          }
        }
        out.record(r);
      }
      return out.bytes();
    }
  }

  static Sprites sprites(String file, int maxImages, int maxSets, boolean haveImages) throws IOException {
    List<Line> lines = read(file);
    if (lines == null) {
      return null;
    }
    Sprites sp = new Sprites(file);
    List<List<short[]>> set = null;
    List<Line> frameLines = new ArrayList<>();
    List<short[]> frames = new ArrayList<>();
    for (Line l : lines) {
      switch (l.word(0)) {
        case "image":
          int index = l.num(1, 0, maxImages - 1);
          Png p = declarePng(l, l.word(2), l.num(3, 1, 4096), l.num(4, 1, 4096), l.colour(5));
          l.end(6);
          // Pads with nulls so images may be declared in any order. A gap that is never filled is
          // reported after the loop.
          while (sp.images.size() <= index) {
            sp.images.add(null);
          }
          l.check(sp.images.get(index) == null, "image " + index + " is declared twice");
          sp.images.set(index, p);
          break;
        case "set":
          int id = l.num(1, 0, maxSets - 1);
          l.end(2);
          l.check(!sp.sets.containsKey(id), "set " + id + " is declared twice");
          set = new ArrayList<>();
          sp.sets.put(id, set);
          break;
        case "action":
          l.check(set != null, "action before the first set line");
          l.check(l.size() > 1, "an action needs at least one frame");
          List<short[]> action = new ArrayList<>();
          for (int i = 1; i < l.size(); i++) {
            action.add(frame(l, l.word(i)));
            // frames and frameLines stay parallel, so a part checked after the loop reports the
            // line of its action.
            frames.add(action.get(i - 1));
            frameLines.add(l);
          }
          set.add(action);
          break;
        case "repeat":
          l.check(set != null && !set.isEmpty(), "repeat needs an action line before it");
          int n = l.num(1, 1, 1000);
          l.end(2);
          // Appends n more references to the same action list, not copies, so the action is
          // written n + 1 times in all.
          set.addAll(Collections.nCopies(n, set.get(set.size() - 1)));
          break;
        default:
          l.check(false, "unknown keyword " + l.word(0) + " (image, set, action or repeat)");
      }
    }
    // Image indices must run from 0 with no gap.
    check(!sp.images.contains(null), file, "image " + sp.images.indexOf(null) + " is missing (indices run from 0)");
    // Parts are checked once the image table is known: drawRegion throws outside the image.
    for (int f = 0; f < frames.size(); f++) {
      short[] fr = frames.get(f);
      for (int p = 0; p < fr.length; p += 7) {
        Line l = frameLines.get(f);
        // frame() never lets the image index be negative, so only the upper bound is checked here.
        l.check(fr[p] < sp.images.size(), "image " + fr[p] + " is not declared in " + file);
        Png png = sp.images.get(fr[p]);
        // The sums are computed in int, so srcX + w cannot wrap. For example, part 8,0 16x16 fits
        // a 24x16 image exactly, since 8 + 16 = 24.
        l.check(fr[p + 1] >= 0 && fr[p + 2] >= 0 && fr[p + 3] > 0 && fr[p + 4] > 0
            && fr[p + 1] + fr[p + 3] <= png.w && fr[p + 2] + fr[p + 4] <= png.h,
            "part " + fr[p + 1] + "," + fr[p + 2] + " " + fr[p + 3] + "x" + fr[p + 4] + " is not inside image "
            + fr[p] + " (" + png.name + ", " + png.w + "x" + png.h + ")");
      }
    }
    if (file.equals("uires.txt")) {
      // ResourceScreen replaces UiResources.panels[8] and [10] with images.txt's 0XX and 1XX
      // for the other languages, so a UI set must load them and the replacements need their size.
      for (int k = 0; k < 2; k++) {
        int index = 8 + 2 * k;
        // The size check comes first, so the get below is in range.
        check(index < sp.images.size() && sp.uses(index), file, "a set must use image " + index
            + " (ResourceScreen replaces images 8 and 10)");
        Png png = sp.images.get(index);
        for (String lang : new String[] {"FR", "GE", "IT", "SP"}) {
          // A replacement is named by k and the language, as in 0FR or 1GE.
          Png r = pngs.get(k + lang);
          check(r != null || !haveImages, "images.txt", "image " + k + lang + " is missing (it replaces UI image "
              + index + ")");
          check(r == null || (r.w == png.w && r.h == png.h), r == null ? "" : r.where, "image " + k + lang + " is "
              + (r == null ? "" : r.w + "x" + r.h) + " but UI image " + index + " is " + png.w + "x" + png.h);
        }
      }
    }
    files.put("bin/" + file.replace(".txt", ".bin"), sp.bytes());
    return sp;
  }

  /** A frame token: "-" (no part) or parts joined by '+', a part being img,srcX,srcY,w,h,dx,dy. */
  static short[] frame(Line l, String token) {
    if (token.equals("-")) {
      return new short[0];
    }
    // The -1 limit keeps empty trailing pieces, so a token ending in '+' or ',' is reported
    // instead of silently shortened.
    String[] parts = token.split("\\+", -1);
    short[] frame = new short[parts.length * 7];
    for (int p = 0; p < parts.length; p++) {
      String[] v = parts[p].split(",", -1);
      l.check(v.length == 7, "a part is 7 numbers img,srcX,srcY,w,h,dx,dy, found " + parts[p]);
      for (int k = 0; k < 7; k++) {
        // Five digits at most keeps parseInt in range. The image index (k = 0) may not be
        // negative; the other six may be any short.
        l.check(v[k].matches("-?[0-9]{1,5}") && Integer.parseInt(v[k]) >= (k == 0 ? 0 : MIN)
            && Integer.parseInt(v[k]) <= MAX, "bad number " + v[k] + " in part " + parts[p]);
        frame[p * 7 + k] = (short) Integer.parseInt(v[k]);
      }
    }
    return frame;
  }

  // ---------------------------------------------------------------- uiform.txt (UiResources)

  /**
   * short 0 text records, short forms (at least 17), per form short items and 18 shorts per item:
   * [2] set, [3] frame, [9..12] x, y, w, h, with y stored less 58 (UiResources adds 58) except in form 6.
   */
  static void uiform(Sprites ui, Sprites anim) throws IOException {
    List<Line> lines = read("uiform.txt");
    if (lines == null) {
      return;
    }
    TreeMap<Integer, TreeMap<Integer, short[]>> forms = new TreeMap<>();
    TreeMap<Integer, short[]> form = null;
    int formId = -1;
    for (Line l : lines) {
      if (l.word(0).equals("form")) {
        formId = l.num(1, 0, 1000);
        l.end(2);
        l.check(!forms.containsKey(formId), "form " + formId + " is declared twice");
        form = new TreeMap<>();
        forms.put(formId, form);
        continue;
      }
      l.check(form != null, "an item line needs a form line before it");
      int item = l.num(0, 0, 1000);
      l.check(!form.containsKey(item), "item " + item + " of form " + formId + " is declared twice");
      int lift = formId == 6 ? 0 : 58;
      short[] e = new short[18];
      e[9] = (short) l.num(1, MIN, MAX);
      // The stored y is the written y less lift, and the accepted range is shifted by the same
      // amount, so the result still fits a short. For example, y 100 is stored as 42 and y -32710
      // as -32768.
      e[10] = (short) (l.num(2, MIN + lift, MAX + lift) - lift);
      e[11] = (short) l.num(3, 0, MAX);
      e[12] = (short) l.num(4, 0, MAX);
      for (int i = 5; i < l.size(); i += 2) {
        l.check(l.word(i).equals("set") || l.word(i).equals("frame"), "expected set or frame, found " + l.word(i));
        e[l.word(i).equals("set") ? 2 : 3] = (short) l.num(i + 1, 0, l.word(i).equals("set") ? 129 : MAX);
      }
      // ImageBox draws frame [3] of action 0 of UI set [2], or else of the stage set [2].
      Sprites from = ui != null && ui.frames(e[2]) >= 0 ? ui : anim;
      // Items with only 5 tokens, and runs without sprite files, skip the check. A set declared in
      // neither file has frames -1, so any frame fails.
      l.check(l.size() == 5 || from == null || e[3] < from.frames(e[2]), "set " + e[2] + " has no frame " + e[3]
          + " in action 0 (" + (from == anim && ui != null ? "uires.txt, " : "") + (from == null ? "" : from.file) + ")");
      form.put(item, e);
    }
    Out out = new Out();
    out.writeShort(0);
    // At least 17 forms are always written; a form with no line is written with 0 items.
    int count = Math.max(17, forms.isEmpty() ? 0 : forms.lastKey() + 1);
    out.writeShort(count);
    for (int f = 0; f < count; f++) {
      TreeMap<Integer, short[]> items = forms.getOrDefault(f, new TreeMap<>());
      out.writeShort(items.isEmpty() ? 0 : items.lastKey() + 1);
      // Item indices may have gaps; each missing item is written as 18 zero shorts.
      for (int i = 0; i < (items.isEmpty() ? 0 : items.lastKey() + 1); i++) {
        out.shorts(items.getOrDefault(i, new short[18]));
      }
    }
    files.put("bin/uiform.bin", out.bytes());
  }

  // ---------------------------------------------------------------- items.txt (Strings.loadItems)

  static final class Items {
    int count = -1;
    final List<List<Integer>> stages = new ArrayList<>();
  }

  /** int itemCount, int stages, per stage int n and n shorts (animation set ids). */
  static Items items(Sprites anim) throws IOException {
    List<Line> lines = read("items.txt");
    if (lines == null) {
      return null;
    }
    Items items = new Items();
    for (Line l : lines) {
      if (l.word(0).equals("itemCount")) {
        l.check(items.count < 0, "itemCount is declared twice");
        // count stays -1 until declared, so a second itemCount and stage lines before the first
        // are both caught.
        items.count = l.num(1, 1, 130);
        l.end(2);
        continue;
      }
      l.check(l.word(0).equals("stage"), "unknown keyword " + l.word(0) + " (itemCount or stage)");
      l.check(items.count > 0, "itemCount must come first");
      // The stage number must be an existing stage, whose ids are appended, or the next new one.
      // So stages are numbered 0, 1, ... with no gap, and one stage may span several lines.
      int s = l.num(1, 0, items.stages.size());
      if (s == items.stages.size()) {
        items.stages.add(new ArrayList<>());
      }
      for (int i = 2; i < l.size(); i++) {
        int id = l.num(i, 0, items.count - 1);
        l.check(anim == null || anim.frames(id) >= 0, "set " + id + " is not declared in animation.txt");
        items.stages.get(s).add(id);
      }
    }
    check(items.stages.size() >= 2, "items.txt", "stages 0 (farm) and 1 (ranch) are both needed");
    // A set id at or above itemCount is rejected, since only ids below itemCount are loaded.
    check(anim == null || anim.sets.isEmpty() || anim.sets.lastKey() < items.count, "animation.txt", "set "
        + (anim == null || anim.sets.isEmpty() ? 0 : anim.sets.lastKey()) + " is never loaded: itemCount is " + items.count);
    Out out = new Out();
    out.writeInt(items.count);
    out.writeInt(items.stages.size());
    for (List<Integer> ids : items.stages) {
      out.writeInt(ids.size());
      for (int id : ids) {
        out.writeShort(id);
      }
    }
    files.put("bin/items.bin", out.bytes());
    return items;
  }

  // ---------------------------------------------------------------- map.txt (MapLoader.load)

  static final class Stage {
    final Line at;
    Png tileset;
    int cols, rows;
    short[] tiles, blocks;
    final List<short[]> actors = new ArrayList<>();
    final List<short[]> grids = new ArrayList<>();

    Stage(Line at) {
      this.at = at;
    }

    boolean hasActor(int key) {
      for (short[] a : actors) {
        if (a[0] == key) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * short stages, per stage {int length, UTF tileset, short cols, short rows, cols*rows short tiles,
   * cols*rows short blocks, short actors, 5 shorts each, short grids, 4 shorts each}.
   */
  static List<Stage> map(Sprites anim, Items items) throws IOException {
    List<Line> lines = read("map.txt");
    if (lines == null) {
      return null;
    }
    List<Stage> stages = new ArrayList<>();
    Stage st = null;
    for (int i = 0; i < lines.size(); i++) {
      Line l = lines.get(i);
      String key = l.word(0);
      if (key.equals("stage")) {
        // The number must equal the count so far, so stage 0 comes before stage 1 and each appears
        // once.
        l.check(l.num(1, 0, 1) == stages.size(), "stages come in order 0 (farm), 1 (ranch)");
        l.end(2);
        stages.add(st = new Stage(l));
        continue;
      }
      l.check(st != null, "a stage line must come first");
      int s = stages.size() - 1;
      switch (key) {
        case "tileset":
          st.tileset = declarePng(l, l.word(1), l.num(2, 16, 4096), l.num(3, 16, 4096), l.colour(4));
          l.end(5);
          break;
        case "size":
          // cols stays 0 until size is read.
          l.check(st.cols == 0, "size is declared twice");
          st.cols = l.num(1, 1, 1000);
          st.rows = l.num(2, 1, 1000);
          l.end(3);
          break;
        case "tiles":
        case "blocks":
          l.check(st.cols > 0, "size must come before " + key);
          // Tiles need the tileset for their value range; blocks do not.
          l.check(st.tileset != null || key.equals("blocks"), "tileset must come before tiles");
          l.end(1);
          short[] layer = new short[st.cols * st.rows];
          // A tile value runs from 0 to the number of 16x16 cells in the tileset; a 64x48 tileset
          // gives 4 * 3 = 12, so 0..12. The tileset is only read for tiles; blocks take any value
          // up to MAX.
          int tileCount = key.equals("tiles") ? (st.tileset.w / 16) * (st.tileset.h / 16) : MAX;
          for (int r = 0; r < st.rows; r++) {
            // A layer's rows are the lines after its keyword. i advances here, so the outer loop
            // resumes after them.
            l.check(++i < lines.size(), key + " needs " + st.rows + " lines, found " + r);
            Line row = lines.get(i);
            row.check(row.size() == st.cols, key + " row " + r + " needs " + st.cols + " numbers, found " + row.size());
            for (int c = 0; c < st.cols; c++) {
              layer[r * st.cols + c] = (short) row.num(c, 0, tileCount);
            }
          }
          if (key.equals("tiles")) {
            st.tiles = layer;
          } else {
            st.blocks = layer;
          }
          break;
        case "actor":
          l.check(st.cols > 0, "size must come before actor");
          short[] a = {(short) l.num(1, MIN, MAX), (short) l.num(2, MIN, MAX), (short) l.num(3, 0, 129),
              (short) l.num(4, 0, st.cols * 16 - 1), (short) l.num(5, 0, st.rows * 16 - 1)};
          l.end(6);
          l.check(!st.hasActor(a[0]), "actor key " + a[0] + " is used twice in stage " + s);
          l.check(anim == null || anim.frames(a[2]) >= 0, "set " + a[2] + " is not declared in animation.txt");
          // s is 0 or 1 here, and a read items.txt always has stages 0 and 1.
          l.check(items == null || items.stages.get(s).contains((int) a[2]), "set " + a[2] + " is not in items.txt stage "
              + s + ", so it is not loaded");
          st.actors.add(a);
          break;
        case "grid":
          st.grids.add(new short[] {(short) l.num(1, 0, MAX), (short) l.num(2, 0, MAX), (short) l.num(3, 0, MAX),
              (short) l.num(4, 0, MAX)});
          l.end(5);
          break;
        default:
          l.check(false, "unknown keyword " + key + " (stage, tileset, size, tiles, blocks, actor or grid)");
      }
    }
    check(stages.size() == 2, "map.txt", "stages 0 (farm) and 1 (ranch) are both needed");
    check(stages.get(0).grids.size() >= 2, stages.get(0).at.where, "the farm needs two grid lines (top, bottom cells)");
    Out out = new Out();
    out.writeShort(stages.size());
    for (Stage g : stages) {
      // tiles can only be set after a tileset, so tiles != null also ensures the tileset used on
      // the next line.
      check(g.tiles != null && g.blocks != null, g.at.where, "the stage needs tileset, size, tiles and blocks");
      Out r = new Out();
      r.writeUTF(g.tileset.name);
      r.writeShort(g.cols);
      r.writeShort(g.rows);
      r.shorts(g.tiles);
      r.shorts(g.blocks);
      r.writeShort(g.actors.size());
      for (short[] a : g.actors) {
        r.shorts(a);
      }
      r.writeShort(g.grids.size());
      for (short[] grid : g.grids) {
        r.shorts(grid);
      }
      out.record(r);
    }
    files.put("bin/map.bin", out.bytes());
    return stages;
  }

  // ---------------------------------------------------------------- cards.txt (CardTable.init)

  static final class Row {
    short icon = -1, price, entry;
    short[] values = {}, settings = {};
    String[] goods = {"", "", ""};
  }

  /**
   * card.bin: int 3+ layout rows and int 5 id lists, each {int n, n shorts}; int R, then per row
   * {short icon, short price, short entry, short n, n values, short m, m settings}.
   * goods_name/long/short_EN.bin: int R, R UTF.
   */
  static void cards(Sprites anim, Items items, List<Stage> map) throws IOException {
    List<Line> lines = read("cards.txt");
    if (lines == null) {
      return;
    }
    List<short[]> layout = new ArrayList<>(), ids = new ArrayList<>();
    TreeMap<Integer, Row> rows = new TreeMap<>();
    Row row = null;
    for (Line l : lines) {
      String key = l.word(0);
      if (key.equals("layout") || key.equals("ids")) {
        l.check(l.size() > 1, key + " needs at least one number");
        (key.equals("layout") ? layout : ids).add(l.shorts(1));
      } else if (key.equals("row")) {
        // Rows stop below MAX, so the row count (highest row plus 1) still fits a short.
        int r = l.num(1, 0, MAX - 1);
        l.end(2);
        l.check(!rows.containsKey(r), "row " + r + " is declared twice");
        rows.put(r, row = new Row());
      } else {
        l.check(row != null, key + " before the first row line");
        // Keywords come in keyword-value pairs. values and settings take the rest of the line, so
        // they must be last on it. A row may spread over several lines, and a repeated keyword
        // overwrites the earlier value.
        for (int i = 0; i < l.size(); i += 2) {
          switch (l.word(i)) {
            case "icon": row.icon = (short) l.num(i + 1, MIN, MAX); break;
            case "price": row.price = (short) l.num(i + 1, MIN, MAX); break;
            case "entry": row.entry = (short) l.num(i + 1, MIN, MAX); break;
            case "name": row.goods[0] = l.text(i + 1); break;
            case "long": row.goods[1] = l.text(i + 1); break;
            case "short": row.goods[2] = l.text(i + 1); break;
            case "values": row.values = l.shorts(i + 1); i = l.size(); break;
            case "settings": row.settings = l.shorts(i + 1); i = l.size(); break;
            default: l.check(false, "unknown keyword " + l.word(i)
                + " (layout, ids, row, icon, price, entry, values, settings, name, long or short)");
          }
        }
      }
    }
    // The rules the code puts on the cards.
    String f = "cards.txt";
    check(layout.size() >= 3, f, "needs 3 layout lines (clock, top grid, bottom grid and land prices)");
    for (int i = 0; i < 3; i++) {
      short[] v = layout.get(i);
      // v[1] is the row count and v[3] the column count of the grid, as the bounds check below
      // uses them.
      check(v.length >= (i == 2 ? 5 : 4) && v[1] > 0 && v[3] > 0, f, "layout line " + (i + 1) + " needs {0, n > 0, 0, n > 0"
          + (i == 2 ? ", land price ...}" : "}"));
    }
    check(ids.size() == 5, f, "needs exactly 5 ids lines (seeds, animals, farm items, ranch items, buildings)");
    check(!rows.isEmpty() && rows.lastKey() >= 81, f, "needs rows up to 81 at least (buildings 71..81)");
    int[] valueCount = {11, 12, 4, 2, 6};
    for (int list = 0; list < 5; list++) {
      for (short id : ids.get(list)) {
        String what = f + ": ids line " + (list + 1) + ": row " + id;
        // The cast matters. id is a short, and get with a boxed Short would never match the
        // Integer keys of rows. id + 1 and id + 4 below are already ints.
        Row r = rows.get((int) id);
        // Lists 0 and 1 also need row id + 1. After this check r is non-null, so the checks below
        // may read its values.
        check(r != null && (list > 1 || rows.containsKey(id + 1)), what, (r == null ? "" : "+ 1 ")
            + "is not declared" + (list < 2 ? " (crops and animals use rows id and id + 1)" : ""));
        check(list != 1 || rows.containsKey(id + 4), what, "+ 4 is not declared (an animal's products use row id + 4)");
        // The counts come from valueCount: 11 for seeds, 12 animals, 4 farm items, 2 ranch items
        // and 6 buildings.
        check(r.values.length >= valueCount[list] && (list != 1 || r.settings.length >= 3), what, "needs "
            + valueCount[list] + " values" + (list == 1 ? " and 3 settings" : ""));
        if (list == 1) {
          // An animal's sprite set is values[11], and it must be loaded on the ranch, items stage
          // 1.
          int set = r.values[11];
          check(anim == null || anim.frames(set) >= 0, what, "sprite set " + set + " (values[11]) is not in animation.txt");
          check(items == null || items.stages.get(1).contains(set), what, "sprite set " + set
              + " (values[11]) is not in items.txt stage 1");
        }
        if (list == 4) {
          int side = r.values[2];
          check(side == 0 || side == 1, what, "side values[2] must be 0 (farm) or 1 (ranch)");
          // An actor key of 0 in values[1] is not looked up in the map.
          check(r.values[1] == 0 || map == null || map.get(side).hasActor(r.values[1]), what, "map.txt stage " + side
              + " has no actor with key " + r.values[1] + " (values[1])");
        }
      }
    }
    // The farm cell grids of map.txt have the sizes of layout lines 2 and 3.
    for (int g = 0; map != null && g < 2; g++) {
      Stage farm = map.get(0);
      short[] grid = farm.grids.get(g), size = layout.get(g + 1);
      // The far corner of the grid: origin grid[0],grid[1], steps grid[2],grid[3], rows size[1],
      // columns size[3]. For example, x 16, step 32 and 4 columns reach 16 + 3 * 32 = 112, which
      // must be below cols * 16.
      int right = grid[0] + (size[3] - 1) * grid[2], bottom = grid[1] + (size[1] - 1) * grid[3];
      check(right < farm.cols * 16 && bottom < farm.rows * 16, farm.at.where, "grid " + g + " with " + size[1]
          + " rows and " + size[3] + " columns (cards.txt layout) reaches " + right + "," + bottom
          + ", outside the " + farm.cols * 16 + "x" + farm.rows * 16 + " map");
    }
    int count = rows.lastKey() + 1;
    Out out = new Out();
    for (List<short[]> table : List.of(layout, ids)) {
      out.writeInt(table.size());
      for (short[] v : table) {
        out.writeInt(v.length);
        out.shorts(v);
      }
    }
    out.writeInt(count);
    List<List<String>> goods = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    for (int r = 0; r < count; r++) {
      // A row with no lines is written with the Row defaults: icon -1, price and entry 0, no
      // values or settings, and empty texts.
      Row c = rows.getOrDefault(r, new Row());
      out.writeShort(c.icon);
      out.writeShort(c.price);
      out.writeShort(c.entry);
      out.writeShort(c.values.length);
      out.shorts(c.values);
      out.writeShort(c.settings.length);
      out.shorts(c.settings);
      for (int k = 0; k < 3; k++) {
        goods.get(k).add(c.goods[k]);
      }
    }
    files.put("bin/card.bin", out.bytes());
    String[] names = {"name", "long", "short"};
    for (int k = 0; k < 3; k++) {
      Out g = new Out();
      g.texts(goods.get(k));
      files.put("bin/goods_" + names[k] + "_EN.bin", g.bytes());
    }
  }

  // ---------------------------------------------------------------- fonts, texts, stats, tasks, scripts

  /** font.bin and big_font.bin (Font): 3 ints, the lcdui Font face, style and size. */
  static void fonts() throws IOException {
    List<Line> lines = read("fonts.txt");
    if (lines == null) {
      return;
    }
    for (Line l : lines) {
      // "font" and "font.bin" name the same file.
      String name = "bin/" + l.word(0).replaceAll("\\.bin$", "") + ".bin";
      l.check(name.equals("bin/font.bin") || name.equals("bin/big_font.bin"), "the file is font or big_font");
      // files also serves to catch a file declared twice in this source.
      l.check(!files.containsKey(name), name + " is declared twice");
      int face = l.num(1, 0, 64), style = l.num(2, 0, 7), size = l.num(3, 0, 16);
      l.end(4);
      // lcdui faces are 0, 32 and 64, and sizes 0, 8 and 16. A style of 0..7 is any combination of
      // the bold, italic and underlined bits.
      l.check(face % 32 == 0 && size % 8 == 0, "face must be 0, 32 or 64 and size 0, 8 or 16 (lcdui Font)");
      Out out = new Out();
      out.writeInt(face);
      out.writeInt(style);
      out.writeInt(size);
      files.put(name, out.bytes());
    }
    check(files.containsKey("bin/font.bin") && files.containsKey("bin/big_font.bin"), "fonts.txt",
        "font and big_font are both needed");
  }

  /** string_EN.bin (Strings.loadStrings): int count, count UTF; an index with no line is "". */
  static void strings() throws IOException {
    List<Line> lines = read("strings_EN.txt");
    if (lines == null) {
      return;
    }
    List<String> texts = null;
    for (Line l : lines) {
      if (l.word(0).equals("count")) {
        l.check(texts == null, "count is declared twice");
        // At least 102 texts. null marks an index not yet given, so a second line for it is
        // caught; nulls become "" before writing.
        texts = new ArrayList<>(Collections.nCopies(l.num(1, 102, MAX), (String) null));
        l.end(2);
        continue;
      }
      l.check(texts != null, "the count line must come first");
      int i = l.num(0, 0, texts.size() - 1);
      l.check(texts.get(i) == null, "text " + i + " is declared twice");
      texts.set(i, l.text(1));
      l.end(2);
    }
    check(texts != null, "strings_EN.txt", "no count line");
    Collections.replaceAll(texts, null, "");
    Out out = new Out();
    out.texts(texts);
    files.put("bin/string_EN.bin", out.bytes());
  }

  /** stats.bin (Stats.load): int count, count ints, the starting Stats.values. */
  static void stats() throws IOException {
    List<Line> lines = read("stats.txt");
    if (lines == null) {
      return;
    }
    Line l = lines.get(0);
    check(lines.size() == 1 && l.word(0).equals("values"), "stats.txt", "one line: values <int> ...");
    // 8 tokens are the keyword and 7 values.
    l.check(l.size() >= 8, "needs 7 values at least ([3] farm level, [4] gold, [5] clock, [6] ranch level)");
    Out out = new Out();
    out.writeInt(l.size() - 1);
    for (int i = 1; i < l.size(); i++) {
      out.writeInt(l.num(i, Integer.MIN_VALUE, Integer.MAX_VALUE));
    }
    files.put("bin/stats.bin", out.bytes());
  }

  /**
   * taskname_EN.bin and taskcontent_EN.bin (Stats.load): int count, count UTF each; tasks.bin
   * (GameCore): int count, then per task the conditions of tiers 1, 2 and 3, each three ints:
   * source (0 stat, 1 card), key (the Stats.values index or the card key) and the least value.
   */
  static void tasks() throws IOException {
    List<Line> lines = read("tasks_EN.txt");
    if (lines == null) {
      return;
    }
    List<String> names = new ArrayList<>(), contents = new ArrayList<>();
    Out r = new Out();
    // Every line must be a task, so the line count is the task count written first.
    r.writeInt(lines.size());
    for (Line l : lines) {
      l.check(l.word(0).equals("task"), "expected task \"name\" \"content\" and three conditions");
      names.add(l.text(1));
      contents.add(l.text(2));
      int i = 3;
      for (int tier = 1; tier <= 3; tier++) {
        if (l.word(i).equals("stat")) {
          r.writeInt(0);
          r.writeInt(l.num(i + 1, 0, 7));
          r.writeInt(l.num(i + 2, Integer.MIN_VALUE, Integer.MAX_VALUE));
          i += 3;
        } else {
          l.check(l.word(i).equals("card"), "expected stat <index> <min> or card <kind> <id> <state> <min>");
          r.writeInt(1);
          // Packs kind, id and state into one int: kind in bits 24..25, id in bits 16..23 and
          // state in bits 0..1. For example, card 1 5 2 gives 0x01050002 = 17104898.
          r.writeInt(l.num(i + 1, 0, 3) << 24 | l.num(i + 2, 0, 255) << 16 | l.num(i + 3, 0, 3));
          r.writeInt(l.num(i + 4, 1, MAX));
          i += 5;
        }
      }
      // Nothing may follow the third condition.
      l.end(i);
    }
    Out n = new Out(), c = new Out();
    n.texts(names);
    c.texts(contents);
    files.put("bin/taskname_EN.bin", n.bytes());
    files.put("bin/taskcontent_EN.bin", c.bytes());
    files.put("bin/tasks.bin", r.bytes());
  }

  /** script<n>_EN.bin (Stats.load(stage)): int count, count UTF; scripts 0 and 1, the same count. */
  static void scripts() throws IOException {
    List<Line> lines = read("scripts_EN.txt");
    if (lines == null) {
      return;
    }
    TreeMap<Integer, List<String>> scripts = new TreeMap<>();
    List<String> script = null;
    for (Line l : lines) {
      // A line starting with a quoted text belongs to the current script; any other line must be
      // "script n".
      if (l.quoted.get(0)) {
        l.check(script != null, "a script line must come first");
        script.add(l.text(0));
        l.end(1);
        continue;
      }
      l.check(l.word(0).equals("script"), "expected script <n> or a quoted line");
      int n = l.num(1, 0, 99);
      l.end(2);
      l.check(!scripts.containsKey(n), "script " + n + " is declared twice");
      scripts.put(n, script = new ArrayList<>());
    }
    check(scripts.containsKey(0) && scripts.containsKey(1), "scripts_EN.txt", "scripts 0 (farm) and 1 (ranch) are needed");
    // Every script, not just 0 and 1, gets its own file and must have script 0's line count.
    for (Map.Entry<Integer, List<String>> s : scripts.entrySet()) {
      check(s.getValue().size() == scripts.get(0).size(), "scripts_EN.txt", "script " + s.getKey() + " has "
          + s.getValue().size() + " lines but script 0 has " + scripts.get(0).size() + " (they need the same count)");
      Out out = new Out();
      out.texts(s.getValue());
      files.put("bin/script" + s.getKey() + "_EN.bin", out.bytes());
    }
  }

  // ---------------------------------------------------------------- music.txt (Sound.init)

  /** General MIDI program of every track: 73, flute, a soft instrument. */
  static final int PROGRAM = 73;
  static final int BEAT = 480;

  /** sound0.mid and sound1.mid: type-0 MIDI files, one note (or rest R) per beat. */
  static void music() throws Exception {
    List<Line> lines = read("music.txt");
    if (lines == null) {
      return;
    }
    for (Line l : lines) {
      l.check(l.word(0).equals("track"), "expected track <file> <bpm> <note> ...");
      String name = "bin/" + l.word(1).replaceAll("\\.mid$", "") + ".mid";
      l.check(name.equals("bin/sound0.mid") || name.equals("bin/sound1.mid"), "the file is sound0 or sound1");
      l.check(!files.containsKey(name), name + " is declared twice");
      // Microseconds per beat: 120 bpm gives 500000 (0x07A120). The 30..300 bpm range keeps the
      // value within the three bytes of the tempo event.
      int us = 60000000 / l.num(2, 30, 300);
      l.check(l.size() >= 3 + 8 && l.size() <= 3 + 16, "a track has 8 to 16 notes, found " + (l.size() - 3));
      Sequence seq = new Sequence(Sequence.PPQ, BEAT);
      Track track = seq.createTrack();
      // Meta event 0x51 is the MIDI tempo, three bytes big-endian.
      track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (us >> 16), (byte) (us >> 8), (byte) us}, 3), 0));
      track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, PROGRAM, 0), 0));
      long tick = 0;
      for (int i = 3; i < l.size(); i++, tick += BEAT) {
        int note = note(l, l.word(i));
        if (note >= 0) {
          track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 80), tick));
          // The note is released at 9/10 of the beat (432 of 480 ticks), leaving a short gap
          // before the next one.
          track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick + BEAT * 9 / 10));
        }
      }
      // The track ends at the end of the last beat, so a closing rest keeps its length.
      track.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), tick));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Type 0 allows a single track, which is all the sequence has.
      MidiSystem.write(seq, 0, b);
      files.put(name, b.toByteArray());
    }
    check(files.containsKey("bin/sound0.mid") && files.containsKey("bin/sound1.mid"), "music.txt",
        "tracks sound0 and sound1 are both needed");
  }

  /** The MIDI number of a note name (C4 = 60, sharp #, flat b), or -1 for the rest R. */
  static int note(Line l, String name) {
    if (name.equals("R")) {
      return -1;
    }
    l.check(name.matches("[A-G][#b]?-?[0-9]"), "expected a note like C4, D#4, Bb3 or R, found " + name);
    // Semitones above C for A..G. With the octave term below, C4 = 0 + 5 * 12 = 60, A4 = 69 and
    // Bb3 = 11 - 1 + 48 = 58.
    int n = new int[] {9, 11, 0, 2, 4, 5, 7}[name.charAt(0) - 'A'];
    // For a name like C4 or C-1, charAt(1) is the digit or minus sign and adds nothing.
    n += name.charAt(1) == '#' ? 1 : name.charAt(1) == 'b' ? -1 : 0;
    n += (Integer.parseInt(name.replaceAll("^[A-G][#b]?", "")) + 1) * 12;
    // Octaves -1..9 with accidentals can leave 0..127: Cb-1 gives -1 and G#9 gives 128.
    l.check(n >= 0 && n <= 127, "note " + name + " is outside the MIDI range");
    return n;
  }
}

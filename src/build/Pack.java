/*
 * Pack: makes every resource file of the game from the text sources in src/main/res.
 *   java src/build/Pack.java <source dir> <output dir>      (Maven runs it in generate-resources)
 * Output: one file per resource, named by its id in hex as GameEngine opens it ("/" + hex id), and archive
 * files, named by archive number in hex, for archive:entry ids: 30 locale (archive 48), 31 tile sets (49),
 * 2f levels and id tables, f sprite images, 9 archived images.txt images.
 * A bad source stops it with "file:line: reason" and exit code 1. Sources: one directive a line, words split
 * by blanks, '#' starts a comment line (not in map/overlay blocks), options are word=value, colours RRGGBB.
 *
 * strings.txt  entry<TAB>text: locale string (archive 48), "\n" = new line; printable ASCII.
 *              Entry 255+n is the text of script command "3 n,p".
 * images.txt   image <id> <W>x<H> <colour>[,<colour>...] [pattern] ["label|..."]   id = hex file (25e)
 *                or archive:entry (9:2cf); several colours = equal cells side by side, one label each.
 *                Patterns: frame (default, darker border) flat hs vs dots check diag rdiag up down.
 *              font <image id> <data id> <family> plain|bold <size> [cell=N] [line=N] [shadow=C]
 *                glyph strip of chars 32..126 + metrics; cell = strip height (default: ink height).
 * tiles.txt    tile <name> <colour> [pattern]: map tile kinds (16x16), tile values 1, 2, ... in order.
 *              set <hud kind 0-3> <tint>: a tile set of all tiles (colour x tint), in archive 49.
 *              key <char> <tile name|0> [flag+flag...]: map legend; flags solid mirror road bridgeR bridgeL
 *                h1 h2 water ladder spike spawn ladder2, or a number.
 * music.txt    music <id> <bpm> <program> <note>...: C4 D#4 Bb3 or R (rest), "/n" = n eighths.
 * groups.txt   group <kind 0-41> <colour> [like=K]: tile group (actor kind); like=K copies group K's lines
 *                first; 35 animations (more if an anim number is higher).
 *              frame <name> <part> [; <part>...]: frames are numbered in order of definition; a name
 *                defined again replaces its frame. x y = top-left offset from the actor's point,
 *                default centred on it. Parts: img W H <colour> [x y] (colour C = the group's, C- darker,
 *                C+ lighter); hit W H [x y]; atk W H [x y]; body W H; or a frame name (its parts).
 *              anim <numbers|*> <frame>[:ms] ...: e.g. "anim 0-3,8 a:100 b"; '*' = all numbers not given.
 * levels.txt   the nine level files (in levels/), level 1 first.
 * levels/*.txt level player=walker|vehicle hud=0-3 type=0-3 target=T bg=RRGGBB
 *              key ...: extra legend for this level.  section: starts the next section (to the right).
 *              map ... end: rows of legend chars.  overlay ... end: optional, same size, '_' = no tile.
 *              actor <kind> <x> <y> [anim=N] [flip] [hp=N] [range=x,y,w,h] [zone=x,y,w,h] [rates=a,b,c]
 *                [idle=ms] [ready=ms]: in tiles (x y = tile centre, 2.5 allowed) or "px".
 *                Only scene kinds take hp..ready (defaults hp=1 rates=40,40,40 idle=1000 ready=1000);
 *                kinds 4 5 6 14 need range=.
 *              start <col> <row>: in the first section.  zone <x> <y> <w> <h>: tiles, script lines, end.
 *              Positions count from their section's corner. Preloaded: the player's kind, every placed kind.
 *   e.g.  level player=walker hud=0 type=0 target=0 bg=102030
 *         map
 *         ###########
 *         #.........#     (the map: 11x13 tiles at least)
 *         end
 *         actor 13 3 2 hp=10
 *         start 1 1
 *         zone 9 1 1 3
 *         3 1,2
 *         ;
 *         end
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Runs the source readers in a fixed order over shared static state. strings() must run before
 * levels(), because script() looks up dialog strings. tiles() fills the global legend and tile
 * values that the level maps use. groups() builds the sprite and box tables. writeArchives() runs
 * last, because put() only collects archive entries in memory until then.
 */
@SuppressWarnings("unchecked")
public class Pack {
	/**
	 * Set once by main from its two arguments.
	 */
	static File srcDir, outDir;
	/**
	 * Name of the source being read, used as the prefix of error messages; null prints the message
	 * with no location.
	 */
	static String file;
	static String[] lines;
	/**
	 * lineIndex is the index of the next unread line. lineNo is the 1-based number of the last
	 * line read, or 0 for checks that cover a whole file. nextEntry is the next free entry number
	 * in archive 47 for level data.
	 */
	static int lineNo, lineIndex, nextEntry = 339;
	/**
	 * files holds every output name written so far. archives maps archive number to a table of
	 * entry number to bytes. strings maps entry to decoded text, read again by script(). tileNames
	 * maps a tile name to its 1-based tile value.
	 */
	static Hashtable files = new Hashtable(), archives = new Hashtable(), strings = new Hashtable(), tileNames = new Hashtable();
	/**
	 * legend maps a char to {tile value, flag byte} and is cloned for each level. slots and rects
	 * are dedup keys, "WxH:colour" and "role WxH", mapped to list indexes.
	 */
	static Hashtable legend = new Hashtable(), slots = new Hashtable(), rects = new Hashtable();
	/**
	 * tiles holds {colour, pattern} in definition order. slotImages holds PNG bytes by slot index
	 * and rectList holds {role, w, h} by box index. subIds holds the entry ids of every level
	 * section after the first, across all levels in order.
	 */
	static Vector tiles = new Vector(), slotImages = new Vector(), rectList = new Vector(), subIds = new Vector();
	/**
	 * pixel() works from the index in this list, so the order matters. Indexes 8 and 9 are
	 * triangle shapes, and indexes 0..7 select a darkening mask, where "flat" never darkens.
	 */
	static final java.util.List PATTERNS = Arrays.asList(new String[] {"flat", "frame", "hs", "vs", "dots", "check", "diag", "rdiag", "up", "down"});
	/**
	 * Indexed by hud kind: the archive 47 entry that receives that set's table of tile image ids.
	 */
	static final int[] SET_ENTRY = {334, 332, 335, 333};
	/**
	 * Framed by commas so that a lookup of ",k," matches whole numbers only; ",3," does not match
	 * inside ",30,".
	 */
	static final String SCENE = ",3,4,5,6,10,13,14,18,21,22,23,25,26,27,28,29,30,31,32,35,";
	/**
	 * Decimal string entries that strings() requires to be present.
	 */
	static final String REQUIRED = "257 268 297 350 381 452 462 470 494 507 512 525 542 550 643 696 704 707 742 749 756 783 804 812";
	/**
	 * Each word claims the bits in FLAG_MASK and sets them to FLAG_VALUE. For example, road,
	 * bridgeR and bridgeL all claim mask 12 with values 4, 8 and 12, so at most one of them fits
	 * in a flag byte. The words from h1 on share the high nibble 240; spawn's value, 96 (0x60), is
	 * what level() tests for.
	 */
	static final String[] FLAG_WORDS = {"solid", "mirror", "road", "bridgeR", "bridgeL", "h1", "h2", "water", "ladder", "spike", "spawn", "ladder2"};
	static final int[] FLAG_MASK = {1, 2, 12, 12, 12, 240, 240, 240, 240, 240, 240, 240};
	static final int[] FLAG_VALUE = {1, 2, 4, 8, 12, 16, 32, 48, 64, 80, 96, 160};

	public static void main(String[] args) {
		// Exit code 2 means wrong usage and 1 means a bad source or a failed write. The steps are
		// ordered because later readers consult tables filled by earlier ones.
		if (args.length != 2) {
			System.err.println("usage: java Pack.java <source dir> <output dir>");
			System.exit(2);
		}
		// AWT fonts and images are used with no display, so headless mode is set before any AWT
		// class loads.
		System.setProperty("java.awt.headless", "true");
		srcDir = new File(args[0]);
		outDir = new File(args[1]);
		try {
			outDir.mkdirs();
			strings();
			images();
			tiles();
			music();
			groups();
			levels();
			// index() and writeArchives() do not belong to any source, so their errors print
			// without a file prefix.
			file = null;
			index();
			writeArchives();
		} catch (Exception e) {
			// Errors raised through fail() are plain RuntimeExceptions and show only their
			// message. Any other exception, such as an IOException, also shows its class name
			// through toString().
			String m = e.getClass() == RuntimeException.class ? e.getMessage() : e.toString();
			// Prints "file:line: " when a line is known and "file: " when lineNo is 0, as after
			// whole-file checks.
			System.err.println("Pack: " + (file != null ? file + (lineNo > 0 ? ":" + lineNo : "") + ": " : "") + m);
			System.exit(1);
		}
	}

	// helpers

	static class Out extends DataOutputStream {
		/**
		 * An in-memory, big-endian DataOutputStream. bytes() returns everything written so far,
		 * and the inherited size() gives the same count.
		 */
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static RuntimeException fail(String m) {
		// Returns the exception instead of throwing it, so callers write "throw fail(...)" and the
		// compiler sees that branch end.
		return new RuntimeException(m);
	}

	static void check(boolean ok, String m) {
		if (!ok) throw fail(m);
	}

	static String[] tok(String s) {
		// Trims first, so leading blanks do not yield an empty first word.
		return s.trim().split("\\s+");
	}

	static int num(String s) {
		// Accepts a "0x" prefix for hex and otherwise decimal. parseInt takes a sign, so offsets
		// such as "-8" work.
		return s.startsWith("0x") ? hex(s.substring(2)) : parse(s, 10);
	}

	static int hex(String s) {
		return parse(s, 16);
	}

	static int parse(String s, int radix) {
		// Any parse failure, including null or empty input, becomes a readable "not a number"
		// error.
		try {
			return Integer.parseInt(s, radix);
		} catch (Exception e) {
			throw fail("not a number: '" + s + "'");
		}
	}

	static int num(String s, int min, int max, String what) {
		// Both bounds are inclusive: num("0", 0, 3, ..) passes and num("4", 0, 3, ..) fails.
		int v = num(s);
		check(v >= min && v <= max, what + " must be " + min + ".." + max + ", not " + v);
		return v;
	}

	static int rgb(String s) {
		// Checks only the length; hex() then rejects characters that are not hex digits.
		check(s.length() == 6, "colour must be RRGGBB, not '" + s + "'");
		return hex(s);
	}

	static String opt(String[] t, String key, String def) {
		// Starts at index 1, so the directive word in t[0] is never read as an option; the first
		// matching word wins. For example, opt({"level","hud=2"}, "hud", "0") gives "2".
		for (int i = 1; i < t.length; i++) {
			if (t[i].startsWith(key + "=")) return t[i].substring(key.length() + 1);
		}
		return def;
	}

	/** Fails on an option (from index i on) whose word is not one of the blank-separated keys. */
	static void known(String[] t, int i, String keys) {
		// keys must start and end with a blank, because each word is looked up as " word ". Only
		// the part before '=' is compared, so both "hp=3" and a bare "flip" are found.
		for (; i < t.length; i++) {
			int e = t[i].indexOf('=');
			check(keys.indexOf(" " + (e < 0 ? t[i] : t[i].substring(0, e)) + " ") >= 0, "'" + t[i] + "' is not one of:" + keys);
		}
	}

	static int[] list(String s) {
		// Looks for the dash from index 1, so a leading minus stays a sign. "0-3,8" gives
		// 0,1,2,3,8, and a reversed range such as "5-3" adds nothing.
		Vector v = new Vector();
		String[] p = s.split(",");
		for (int i = 0; i < p.length; i++) {
			int d = p[i].indexOf('-', 1);
			int a = num(d < 0 ? p[i] : p[i].substring(0, d));
			int b = d < 0 ? a : num(p[i].substring(d + 1));
			for (int k = a; k <= b; k++) v.addElement(Integer.valueOf(k));
		}
		int[] r = new int[v.size()];
		for (int i = 0; i < r.length; i++) r[i] = ((Integer) v.elementAt(i)).intValue();
		return r;
	}

	static void open(String name) throws Exception {
		// Resets the line counters for error messages. Splitting with limit -1 on "\r?\n" keeps
		// trailing empty lines and accepts CRLF files, so array index + 1 is the real line number.
		file = name;
		lineNo = 0;
		File f = new File(srcDir, name);
		check(f.isFile(), "missing source file");
		lines = new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\r?\n", -1);
		lineIndex = 0;
	}

	/** The next line that is not blank or a comment (untrimmed); null at the end. */
	static String next() {
		// lineIndex has already moved past the returned line, so lineNo becomes that line's
		// 1-based number.
		while (lineIndex < lines.length) {
			String s = lines[lineIndex++];
			lineNo = lineIndex;
			if (s.trim().length() > 0 && !s.trim().startsWith("#")) return s;
		}
		return null;
	}

	/** The trimmed non-blank lines up to "end". */
	static Vector block(boolean comments) {
		// first keeps the opening line for the error message. Map and overlay blocks pass
		// comments=false, so '#' can be a map character; zone scripts pass true.
		int first = lineNo;
		Vector v = new Vector();
		while (true) {
			check(lineIndex < lines.length, "block of line " + first + " has no 'end'");
			String s = lines[lineIndex++].trim();
			lineNo = lineIndex;
			if (s.equals("end")) return v;
			if (s.length() > 0 && !(comments && s.startsWith("#"))) v.addElement(s);
		}
	}

	/** Stores a resource as a file of its own or as an entry of the archive its id names. */
	static void put(int id, byte[] data) throws Exception {
		// Bit 0x20000000 marks an archive id. A plain id becomes a file named by its low 15 bits
		// in hex, so 0x25e is written as "25e".
		if ((id & 0x20000000) == 0) {
			write(Integer.toHexString(id & 0x7FFF), data);
			return;
		}
		// The archive number is bits 16..23. Higher bits, such as the 0x22 of 0x22310000, are
		// dropped here, and the entry number is the low 15 bits. Making the same entry twice
		// fails.
		Integer a = Integer.valueOf(id >> 16 & 0xFF);
		Hashtable h = (Hashtable) archives.get(a);
		if (h == null) archives.put(a, h = new Hashtable());
		check(h.put(Integer.valueOf(id & 0x7FFF), data) == null, "archive " + a + " entry " + (id & 0x7FFF) + " made twice");
	}

	static void write(String name, byte[] data) throws Exception {
		// Standalone files and archives share this name set, so a plain resource id equal to an
		// archive number collides and fails. For example, file 0x30 and archive 48 would both be
		// named "30".
		check(files.put(name, name) == null, "file /" + name + " made twice");
		FileOutputStream f = new FileOutputStream(new File(outDir, name));
		f.write(data);
		f.close();
	}

	static void writeArchives() throws Exception {
		// Archive layout: a flags short (0x8000 means consecutive ids, 0x4000 means 32-bit
		// offsets), a count short, then either the first id or one id per entry, one offset per
		// entry, an int end offset, and the data in id order. Offsets count from the start of the
		// archive file. For example, ids 5,6,7 with sizes 10,20,30 give head 8+2+6=16, offsets
		// 16,26,46 and end 76.
		for (Enumeration e = archives.keys(); e.hasMoreElements(); ) {
			Integer a = (Integer) e.nextElement();
			Hashtable h = (Hashtable) archives.get(a);
			int n = h.size(), i = 0;
			int[] ids = new int[n];
			for (Enumeration k = h.keys(); k.hasMoreElements(); ) ids[i++] = ((Integer) k.nextElement()).intValue();
			Arrays.sort(ids);
			// The ids are distinct and sorted, so a span of n-1 means there are no gaps.
			boolean consecutive = ids[n - 1] - ids[0] == n - 1;
			int data = 0;
			for (i = 0; i < n; i++) data += ((byte[]) h.get(Integer.valueOf(ids[i]))).length;
			// 8 covers the flags, count and the int end offset; the rest is the id field or fields
			// plus 2-byte offsets. When the total passes 0xFFFF, the offsets become ints and take
			// 2 more bytes each.
			int head = 8 + (consecutive ? 2 : 2 * n) + 2 * n;
			boolean wide = head + data > 0xFFFF;
			if (wide) head += 2 * n;
			Out o = new Out();
			o.writeShort((consecutive ? 0x8000 : 0) | (wide ? 0x4000 : 0));
			o.writeShort(n);
			if (consecutive) o.writeShort(ids[0]);
			int off = head;
			for (i = 0; i < n; i++) {
				if (!consecutive) o.writeShort(ids[i]);
				if (wide) {
					o.writeInt(off);
				} else {
					o.writeShort(off);
				}
				off += ((byte[]) h.get(Integer.valueOf(ids[i]))).length;
			}
			o.writeInt(off);
			for (i = 0; i < n; i++) o.write((byte[]) h.get(Integer.valueOf(ids[i])));
			write(Integer.toHexString(a.intValue()), o.bytes());
		}
	}

	static void intArray(int entry, int[] ids) throws Exception {
		// Writes a count short, then one 4-byte id per entry, as an entry of archive 47. The ids
		// keep their high bits, such as 0x22 or 0x23, which put() does not use.
		Out o = new Out();
		o.writeShort(ids.length);
		for (int i = 0; i < ids.length; i++) o.writeInt(ids[i]);
		put(0x252F0000 | entry, o.bytes());
	}

	// strings

	static void strings() throws Exception {
		// Each entry goes to archive 48 as UTF-8 bytes, which equal ASCII for the characters
		// allowed here. Only \n and \\ are escapes, and a backslash at the very end of a line
		// stays a literal backslash.
		open("strings.txt");
		String s;
		while ((s = next()) != null) {
			int t = s.indexOf('\t');
			check(t > 0, "expected entry<TAB>text");
			// The entry is limited to 1..32766 so that it fits the 15 entry bits that put() keeps.
			int n = num(s.substring(0, t).trim(), 1, 32766, "string entry");
			StringBuffer b = new StringBuffer();
			String r = s.substring(t + 1);
			for (int i = 0; i < r.length(); i++) {
				char c = r.charAt(i);
				if (c == '\\' && i + 1 < r.length()) {
					c = r.charAt(++i);
					check(c == 'n' || c == '\\', "unknown escape \\" + c);
					c = c == 'n' ? '\n' : c;
				} else {
					check(c >= 32 && c < 127, "character " + (int) c + " is not printable ASCII");
				}
				b.append(c);
			}
			check(strings.put(Integer.valueOf(n), b.toString()) == null, "string " + n + " defined twice");
			put(0x20300000 | n, b.toString().getBytes("UTF-8"));
		}
		// Runs after the whole file is read, so required strings may appear in any order.
		String[] req = tok(REQUIRED);
		for (int i = 0; i < req.length; i++) {
			check(strings.get(Integer.valueOf(num(req[i]))) != null, "string " + req[i] + " is missing");
		}
		// Splitting with limit -1 keeps empty parts, so there are three parts exactly when there
		// are two '~', even at the ends.
		check(((String) strings.get(Integer.valueOf(643))).split("~", -1).length == 3, "string 643 must hold exactly two '~'");
	}

	// images and fonts

	static int mix(int a, int b, int pct) {
		// Blends each RGB channel linearly toward b by pct percent; alpha is not included. mix(c,
		// 0, 40) darkens to 60%, so a channel of 100 becomes 60.
		int r = 0;
		for (int sh = 0; sh < 24; sh += 8) r |= (((a >> sh & 255) * (100 - pct) + (b >> sh & 255) * pct) / 100) << sh;
		return r;
	}

	static int tint(int c, int t) {
		// Multiplies each channel by the tint's channel / 255. White 0xFFFFFF keeps c, and a tint
		// of 0x80 turns a channel of 200 into 200*128/255 = 100.
		int r = 0;
		for (int sh = 0; sh < 24; sh += 8) r |= ((c >> sh & 255) * (t >> sh & 255) / 255) << sh;
		return r;
	}

	static int pixel(String p, int x, int y, int w, int h, int c) {
		// Any unknown pattern fails here; tiles() relies on this to validate a pattern when a tile
		// is declared.
		int k = PATTERNS.indexOf(p);
		check(k >= 0, "unknown pattern '" + p + "'");
		if (k >= 8) {
			// "up" (index 8) widens with y from a point at the top, and "down" narrows toward the
			// bottom. Pixels outside the shape are fully transparent. For w=h=16, row 0 is empty
			// because |2x-15| is odd, and row 1 fills x=7 and x=8.
			int half = h > 1 ? (k == 8 ? y : h - 1 - y) * (w - 1) / (h - 1) : w;
			return Math.abs(2 * x - (w - 1)) <= half ? 0xFF000000 | c : 0;
		}
		// Masks in list order: flat, frame border, every fourth row, every fourth column, dots,
		// 4x4 checker, diag, rdiag. Marked pixels are darkened 40% and every pixel is opaque.
		boolean[] m = {false, x == 0 || y == 0 || x == w - 1 || y == h - 1, y % 4 == 3, x % 4 == 3, x % 4 == 1 && y % 4 == 1,
				((x >> 2) + (y >> 2)) % 2 == 0, (x + y) % 6 == 0, (w - 1 - x + y) % 6 == 0};
		return 0xFF000000 | (m[k] ? mix(c, 0, 40) : c);
	}

	static byte[] image(int w, int h, int[] cols, String pat, String[] labels) throws Exception {
		// Each colour gets a cell of width w/n, and the pattern is computed in cell coordinates,
		// so frame borders repeat per cell.
		int n = cols.length;
		check(w > 0 && h > 0 && w < 4096 && h < 4096 && w % n == 0, "bad size " + w + "x" + h + " for " + n + " cells");
		check(labels == null || labels.length == n, "need " + n + " labels");
		int cw = w / n;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(im);
		for (int c = 0; c < n; c++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < cw; x++) im.setRGB(c * cw + x, y, pixel(pat, x, y, cw, h, cols[c]));
			}
			if (labels != null && labels[c].length() > 0) {
				// Starts at min(3h/4+1, 40) and shrinks while the label is wider than the cell
				// minus 2 and the size is above 5. The post-decrement means fm always holds the
				// size that was last measured.
				int size = Math.min(h * 3 / 4 + 1, 40);
				FontMetrics fm;
				do {
					fm = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.BOLD, size--));
				} while (size > 5 && fm.stringWidth(labels[c]) > cw - 2);
				g.setFont(fm.getFont());
				// Weighted luminance with weights 3, 6 and 1, ranging from 0 to 2550. Cells below
				// 1280 get white text and lighter cells get black.
				int lum = (cols[c] >> 16 & 255) * 3 + (cols[c] >> 8 & 255) * 6 + (cols[c] & 255);
				g.setColor(new Color(lum < 1280 ? 0xFFFFFF : 0));
				// Centres the text horizontally in its cell and places the baseline so that ascent
				// minus descent sits in the middle of the height.
				g.drawString(labels[c], c * cw + (cw - fm.stringWidth(labels[c])) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
			}
		}
		g.dispose();
		return png(im);
	}

	static Graphics2D gfx(BufferedImage im) {
		// Text antialiasing is off, so glyph pixels come out fully set or unset.
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g;
	}

	static byte[] png(BufferedImage im) throws Exception {
		// ImageIO.write returns false when no writer for the format exists.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		check(ImageIO.write(im, "png", b), "no PNG writer");
		return b.toByteArray();
	}

	static int id(String s) {
		// "25e" gives 0x25e, and "9:2cf" gives 0x20000000 | 9<<16 | 0x2cf.
		int c = s.indexOf(':');
		return c < 0 ? hex(s) & 0x7FFF : 0x20000000 | hex(s.substring(0, c)) << 16 | hex(s.substring(c + 1)) & 0x7FFF;
	}

	static void images() throws Exception {
		open("images.txt");
		String s;
		while ((s = next()) != null) {
			String[] labels = null;
			// Labels are cut out before tokenising, so they may contain blanks. Splitting with
			// limit -1 keeps empty labels, and those cells get no text.
			int q = s.indexOf('"');
			if (q >= 0) {
				check(s.lastIndexOf('"') > q, "label needs a closing quote");
				labels = s.substring(q + 1, s.lastIndexOf('"')).split("\\|", -1);
				s = s.substring(0, q);
			}
			String[] t = tok(s);
			if (t[0].equals("image")) {
				check(t.length >= 4 && t.length <= 5, "expected: image <id> <W>x<H> <colours> [pattern] [\"labels\"]");
				String[] wh = t[2].split("x");
				check(wh.length == 2, "size must be WxH");
				String[] cs = t[3].split(",");
				int[] cols = new int[cs.length];
				for (int i = 0; i < cs.length; i++) cols[i] = rgb(cs[i]);
				put(id(t[1]), image(num(wh[0]), num(wh[1]), cols, t.length > 4 ? t[4] : "frame", labels));
			} else if (t[0].equals("font")) {
				font(t);
			} else {
				throw fail("unknown line '" + t[0] + "'");
			}
		}
	}

	static void font(String[] t) throws Exception {
		// Ink height is measured from the pixel bounds of a sample of letters, digits and "/()",
		// and the shadow adds 1. ink.y is negative, above the baseline, so base centres the ink in
		// the cell: ink y=-9, height 12 and cell 14 give base 9+1=10.
		check(t.length >= 6, "expected: font <image id> <data id> <family> plain|bold <size> [options]");
		Font f = new Font(t[3], t[4].equals("bold") ? Font.BOLD : Font.PLAIN, num(t[5], 4, 60, "font size"));
		String sh = opt(t, "shadow", null);
		int extra = sh != null ? 1 : 0;
		Graphics2D g = gfx(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		FontMetrics fm = g.getFontMetrics(f);
		Rectangle ink = f.createGlyphVector(g.getFontRenderContext(),
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/()").getPixelBounds(null, 0, 0);
		int inkH = ink.height + extra;
		int cell = num(opt(t, "cell", "" + inkH), 1, 255, "cell");
		// line defaults to cell and may not be smaller than it.
		int line = num(opt(t, "line", "" + cell), cell, 255, "line height");
		check(inkH <= cell, "the font's letters are " + inkH + " px high, more than cell=" + cell + ": take a smaller size");
		int base = -ink.y + (cell - inkH) / 2;
		int[] xs = new int[95], ws = new int[95];
		int total = 0;
		for (int c = 32; c < 127; c++) {
			ws[c - 32] = fm.charWidth((char) c) + extra;
			check(ws[c - 32] > 0 && ws[c - 32] < 256, "char " + c + " has width " + ws[c - 32]);
			xs[c - 32] = total;
			total += ws[c - 32];
		}
		BufferedImage im = new BufferedImage(total, cell, BufferedImage.TYPE_INT_ARGB);
		Graphics2D d = gfx(im);
		d.setFont(f);
		Out o = new Out();
		o.writeByte(cell);
		o.writeByte(line);
		o.writeShort(95);
		for (int c = 32; c < 127; c++) {
			String ch = String.valueOf((char) c);
			// The clip keeps each glyph, and any overhang, inside its own slot of the strip.
			d.setClip(xs[c - 32], 0, ws[c - 32], cell);
			// The shadow is drawn one pixel right and down before the white glyph, which is why
			// every width and the ink height have 1 added.
			if (sh != null) {
				d.setColor(new Color(rgb(sh)));
				d.drawString(ch, xs[c - 32] + 1, base + 1);
			}
			d.setColor(Color.WHITE);
			d.drawString(ch, xs[c - 32], base);
			// Per char: code short, x short, width byte, after a header of cell byte, line byte
			// and count short.
			o.writeShort(c);
			o.writeShort(xs[c - 32]);
			o.writeByte(ws[c - 32]);
		}
		d.dispose();
		put(id(t[1]), png(im));
		put(id(t[2]), o.bytes());
	}

	// map tiles

	static int tileValue(String s) {
		// A name gives its 1-based value. Otherwise a number from 0 to the tile count is accepted,
		// where 0 is used for "no tile".
		Integer v = (Integer) tileNames.get(s);
		return v != null ? v.intValue() : num(s, 0, tiles.size(), "tile");
	}

	static int flags(String s) {
		// "solid+water" claims masks 1 and 240 and gives 1|48 = 49, while "road+bridgeR" fails
		// because both claim mask 12. A numeric word is its own mask and value, so "3" conflicts
		// with solid and with mirror.
		int acc = 0, used = 0;
		String[] w = s.split("\\+");
		for (int i = 0; i < w.length; i++) {
			int k = Arrays.asList(FLAG_WORDS).indexOf(w[i]);
			int mask = k >= 0 ? FLAG_MASK[k] : num(w[i], 0, 255, "flag byte");
			check((used & mask) == 0, "flags '" + s + "' conflict");
			acc |= k >= 0 ? FLAG_VALUE[k] : mask;
			used |= mask;
		}
		return acc;
	}

	static void key(Hashtable leg, String[] t) {
		// A later key for the same char replaces the earlier one. Levels call this on their own
		// clone, so their keys stay within that level.
		check((t.length == 3 || t.length == 4) && t[1].length() == 1, "expected: key <char> <tile> [flags]");
		leg.put(Character.valueOf(t[1].charAt(0)), new int[] {tileValue(t[2]), t.length > 3 ? flags(t[3]) : 0});
	}

	static void tiles() throws Exception {
		// Each set uses the tile kinds known when it is read, so all tile lines must come before
		// the first set.
		open("tiles.txt");
		boolean[] sets = new boolean[4];
		String s;
		while ((s = next()) != null) {
			String[] t = tok(s);
			if (t[0].equals("tile")) {
				check(t.length == 3 || t.length == 4, "expected: tile <name> <colour> [pattern]");
				check(!(sets[0] || sets[1] || sets[2] || sets[3]), "tile kinds come before the sets");
				check(tileNames.get(t[1]) == null, "tile " + t[1] + " defined twice");
				check(tiles.size() < 127, "more than 127 tiles");
				tiles.addElement(new String[] {t[2], t.length > 3 ? t[3] : "flat"});
				pixel(t.length > 3 ? t[3] : "flat", 0, 0, 1, 1, rgb(t[2]));
				// The stored value is the size after adding, so the first tile is 1.
				tileNames.put(t[1], Integer.valueOf(tiles.size()));
			} else if (t[0].equals("set")) {
				check(t.length == 3, "expected: set <hud kind> <tint>");
				int k = num(t[1], 0, 3, "hud kind");
				check(!sets[k] && tiles.size() > 0, "set " + k + " twice or before the tiles");
				sets[k] = true;
				int[] ids = new int[tiles.size()];
				for (int i = 0; i < ids.length; i++) {
					String[] d = (String[]) tiles.elementAt(i);
					// Archive 49, entry k*128+i. With at most 127 tiles, each hud kind's block of
					// 128 entries never overlaps the next.
					ids[i] = 0x22310000 | k * 128 + i;
					put(ids[i], image(16, 16, new int[] {tint(rgb(d[0]), rgb(t[2]))}, d[1], null));
				}
				intArray(SET_ENTRY[k], ids);
			} else if (t[0].equals("key")) {
				key(legend, t);
			} else {
				throw fail("unknown line '" + t[0] + "'");
			}
		}
		check(sets[0] && sets[1] && sets[2] && sets[3], "tiles.txt needs the sets of hud kinds 0, 1, 2 and 3");
	}

	// music

	static void vlq(Out o, int v) throws Exception {
		// MIDI variable-length number: 7-bit groups, high first, with bit 128 on all but the last,
		// and leading zero groups skipped. 200 gives 0x81 0x48.
		for (int sh = 21; sh > 0; sh -= 7) {
			if (v >> sh != 0) o.writeByte(v >> sh & 127 | 128);
		}
		o.writeByte(v & 127);
	}

	static void music() throws Exception {
		// Builds a one-track MIDI file for each line: a tempo event and a program change at delta
		// 0, then note pairs, then end of track.
		open("music.txt");
		String s;
		while ((s = next()) != null) {
			String[] t = tok(s);
			check(t[0].equals("music") && t.length > 4, "expected: music <id> <bpm> <program> <notes...>");
			Out trk = new Out();
			trk.write(new byte[] {0, (byte) 0xFF, 0x51, 3});
			// Microseconds per quarter note: 120 bpm gives 500000, written as 3 bytes.
			int us = 60000000 / num(t[2], 20, 400, "bpm");
			trk.write(new byte[] {(byte) (us >> 16), (byte) (us >> 8), (byte) us, 0, (byte) 0xC0});
			trk.writeByte(num(t[3], 0, 127, "program"));
			int rest = 0;
			for (int i = 4; i < t.length; i++) {
				String n = t[i];
				// 48 ticks is one eighth, against 96 ticks a beat; "/3" gives 144.
				int len = 48;
				int sl = n.indexOf('/');
				if (sl >= 0) {
					len = 48 * num(n.substring(sl + 1), 1, 64, "length");
					n = n.substring(0, sl);
				}
				if (n.equals("R")) {
					// A rest only grows the delta before the next note-on, and a trailing rest
					// becomes the delta of the end-of-track event.
					rest += len;
					continue;
				}
				// Letter index is the semitone in the octave: C=0, D=2, E=4, F=5, G=7, A=9, B=11.
				int note = "C D EF G A B".indexOf(n.charAt(0));
				check(note >= 0 && n.length() >= 2, "bad note '" + t[i] + "'");
				// 'b' gives -1 and '#' gives +1. Any other character gives -2, which means no
				// accidental, so the octave starts at index 1.
				int p = "b #".indexOf(n.charAt(1)) - 1;
				// "C4" gives 60, "D#4" gives 2+1+60 = 63, and "Bb3" gives 11-1+48 = 58.
				note += (p < -1 ? 0 : p) + 12 * (num(n.substring(p < -1 ? 1 : 2), 0, 8, "octave") + 1);
				vlq(trk, rest);
				trk.write(new byte[] {(byte) 0x90, (byte) note, 100});
				vlq(trk, len);
				trk.write(new byte[] {(byte) 0x80, (byte) note, 0});
				rest = 0;
			}
			vlq(trk, rest);
			trk.write(new byte[] {(byte) 0xFF, 0x2F, 0});
			Out o = new Out();
			o.writeBytes("MThd\0\0\0\6\0\0\0\1\0\140MTrk"); // length 6, format 0, 1 track, 96 ticks a beat
			o.writeInt(trk.size());
			o.write(trk.bytes());
			put(id(t[1]), o.bytes());
		}
	}

	// tile groups

	static int slot(int w, int h, int c) throws Exception {
		// Images are shared by size and colour across all groups, so slot indexes are global.
		// Images 5 px or less in either side use flat, since a frame border would cover them.
		String k = w + "x" + h + ":" + c;
		Integer s = (Integer) slots.get(k);
		if (s == null) {
			check(slotImages.size() < 540, "more than 540 sprite images");
			slots.put(k, s = Integer.valueOf(slotImages.size()));
			slotImages.addElement(image(w, h, new int[] {c}, w > 5 && h > 5 ? "frame" : "flat", null));
		}
		return s.intValue();
	}

	static int rect(int role, int w, int h) {
		// Boxes are shared by role and size only; their position stays in the frame part. The
		// returned gid starts at 928, so gids below 928 are images and group() tells the two apart
		// that way.
		String k = new String[] {"", "hit", "atk", "body"}[role] + " " + w + "x" + h;
		Integer r = (Integer) rects.get(k);
		if (r == null) {
			check(rectList.size() < 34, "more than 34 different boxes; already: " + rects.keySet());
			rects.put(k, r = Integer.valueOf(rectList.size()));
			rectList.addElement(new int[] {role, w, h});
		}
		return 928 + r.intValue();
	}

	static int colour(String s, int c) {
		return s.equals("C") ? c : s.equals("C-") ? mix(c, 0, 40) : s.equals("C+") ? mix(c, 0xFFFFFF, 40) : rgb(s);
	}

	static void groups() throws Exception {
		// The first pass only collects raw lines for each kind. Compiling happens after every
		// group is read, in kind order, so slot and box numbers grow in that order.
		open("groups.txt");
		Object[][] defs = new Object[42][];
		Vector cur = null;
		String s;
		while ((s = next()) != null) {
			String[] t = tok(s);
			if (t[0].equals("group")) {
				check(t.length >= 3, "expected: group <kind> <colour> [like=K]");
				int k = num(t[1], 0, 41, "kind");
				check(defs[k] == null, "group " + k + " defined twice");
				cur = new Vector();
				String like = opt(t, "like", null);
				if (like != null) {
					// like= copies the earlier group's lines, and this group's own lines are
					// appended after them, so a frame defined again replaces the copied one.
					Object[] b = defs[num(like, 0, 41, "like")];
					check(b != null, "like=" + like + ": that group comes later or is missing");
					cur.addAll((Vector) b[1]);
				}
				defs[k] = new Object[] {Integer.valueOf(rgb(t[2])), cur};
			} else {
				check(cur != null, "'" + t[0] + "' before the first group");
				// Each raw line keeps its source line number, so errors in group(), even in copied
				// lines, point at the line that was written.
				cur.addElement(new Object[] {Integer.valueOf(lineNo), s});
			}
		}
		// Missing groups are a whole-file error, so no line is reported.
		lineNo = 0;
		for (int k = 0; k < 42; k++) check(defs[k] != null, "group " + k + " is missing");
		// Each compiled group becomes its own file, 0x33c through 0x365.
		for (int k = 0; k < 42; k++) put(0x33C + k, group(k, ((Integer) defs[k][0]).intValue(), (Vector) defs[k][1]));
		Out o = new Out();
		// Table layout: 32 shorts of 64; then 928 gid records of a short slot index (0 past the
		// last image) and a short 0; then 34 box records of an int (-1 if used, else 0), short w,
		// short h and byte role. That is 64 + 3712 + 306 = 4082 bytes.
		for (int i = 0; i < 32; i++) o.writeShort(64);
		for (int g = 0; g < 928; g++) {
			o.writeShort(g < slotImages.size() ? g : 0);
			o.writeShort(0);
		}
		for (int i = 0; i < 34; i++) {
			int[] r = i < rectList.size() ? (int[]) rectList.elementAt(i) : new int[3];
			o.writeInt(i < rectList.size() ? -1 : 0);
			o.writeShort(r[1]);
			o.writeShort(r[2]);
			o.writeByte(r[0]);
		}
		check(o.size() == 4082, "tile table size");
		put(0x33B, o.bytes());
		for (int i = 0; i < slotImages.size(); i++) {
			// 64 images per archive starting at archive 15, entries 870..933. Slot 65 goes to
			// archive 16, entry 871.
			put(0x20000000 | (15 + i / 64) << 16 | 870 + i % 64, (byte[]) slotImages.elementAt(i));
		}
	}

	static byte[] group(int kind, int colour, Vector def) throws Exception {
		// Messages name the group; lineNo is set from each stored line.
		file = "groups.txt (group " + kind + ")";
		Vector names = new Vector(), frames = new Vector();
		Hashtable anims = new Hashtable();
		int[][] all = null;
		int count = 35;
		for (int i = 0; i < def.size(); i++) {
			lineNo = ((Integer) ((Object[]) def.elementAt(i))[0]).intValue();
			String s = ((String) ((Object[]) def.elementAt(i))[1]).trim();
			String[] t = tok(s);
			check(t.length >= 3, "expected: frame <name> <parts> or anim <numbers> <steps>");
			if (t[0].equals("frame")) {
				Vector parts = new Vector();
				// Drops "frame" and the name, leaving the ';'-separated parts.
				String[] ps = s.substring(5).trim().substring(t[1].length()).split(";");
				for (int j = 0; j < ps.length; j++) {
					String[] q = tok(ps[j]);
					int role = Arrays.asList(new String[] {"img", "hit", "atk", "body"}).indexOf(q[0]);
					if (role < 0) {
						int f = names.indexOf(q[0]);
						check(f >= 0 && q.length == 1, "unknown part or frame '" + ps[j].trim() + "'");
						// A named frame's parts are copied as they are at this point; redefining
						// that frame later does not change this one.
						parts.addAll((Vector) frames.elementAt(f));
						continue;
					}
					int n = role == 0 ? 4 : 3;
					check(q.length == n || q.length == n + 2 && role != 3, "part '" + ps[j].trim() + "' needs W H"
							+ (role == 0 ? " colour" : "") + (role == 3 ? "" : " [x y]"));
					int w = num(q[1], 1, 255, "width"), h = num(q[2], 1, 255, "height");
					int gid = role == 0 ? slot(w, h, colour(q[3], colour)) : rect(role, w, h);
					// Without x y, the part is centred on the actor's point: a 10x6 image gets
					// offset -5,-3.
					parts.addElement(new int[] {gid, q.length > n ? num(q[n]) : -w / 2, q.length > n ? num(q[n + 1]) : -h / 2});
				}
				check(parts.size() <= 127, "more than 127 parts");
				int f = names.indexOf(t[1]);
				if (f >= 0) {
					frames.setElementAt(parts, f);
				} else {
					names.addElement(t[1]);
					frames.addElement(parts);
				}
			} else if (t[0].equals("anim")) {
				check(t.length - 2 <= 127, "more than 127 steps");
				int[][] a = new int[2][t.length - 2];
				for (int j = 2; j < t.length; j++) {
					int c = t[j].indexOf(':');
					a[0][j - 2] = names.indexOf(c < 0 ? t[j] : t[j].substring(0, c));
					check(a[0][j - 2] >= 0, "unknown frame '" + t[j] + "'");
					// Step time is stored in tens of ms: the default 100 ms becomes 10, and 300000
					// ms becomes 30000.
					a[1][j - 2] = num(c < 0 ? "100" : t[j].substring(c + 1), 10, 300000, "step ms") / 10;
				}
				if (t[1].equals("*")) {
					all = a;
				} else {
					int[] ns = list(t[1]);
					for (int j = 0; j < ns.length; j++) {
						// Validates each expanded number in the range 0..126. count only grows, so
						// it stays at least 35.
						num("" + ns[j], 0, 126, "animation number");
						anims.put(Integer.valueOf(ns[j]), a);
						count = Math.max(count, ns[j] + 1);
					}
				}
			} else {
				throw fail("unknown line '" + t[0] + "'");
			}
		}
		check(frames.size() > 0, "no frames");
		Out o = new Out();
		// 928 bits, one per image gid: 116 bytes.
		byte[] mask = new byte[116];
		int bits = 0; // layer 0: the image gids this group uses
		o.writeShort(frames.size());
		for (int f = 0; f < frames.size(); f++) {
			Vector parts = (Vector) frames.elementAt(f);
			o.writeByte(parts.size());
			for (int p = 0; p < parts.size(); p++) {
				int[] q = (int[]) parts.elementAt(p);
				o.writeShort(q[0]);
				o.writeShort(q[1]);
				o.writeShort(q[2]);
				// Only image gids (below 928) are marked, each once, and bits counts the distinct
				// ones; box gids are skipped.
				if (q[0] < 928 && (mask[q[0] >> 3] & 1 << (q[0] & 7)) == 0) {
					mask[q[0] >> 3] |= 1 << (q[0] & 7);
					bits++;
				}
			}
		}
		o.writeShort(count);
		for (int i = 0; i < count; i++) {
			int[][] a = (int[][]) anims.get(Integer.valueOf(i));
			// A number with no anim line of its own uses the '*' steps; without '*' it fails.
			a = a != null ? a : all;
			check(a != null, "animation " + i + " is missing (give 'anim *')");
			o.writeByte(a[0].length);
			for (int j = 0; j < a[0].length; j++) {
				o.writeShort(a[0][j]);
				o.writeShort(a[1][j]);
			}
		}
		o.writeByte(1);
		o.writeShort(928);
		o.writeShort(bits);
		o.write(mask);
		return o.bytes();
	}

	// levels

	static class Sec {
		/**
		 * start packs col<<16 | row, with -1 meaning unset. ids and fl are row-major tile values
		 * and flag bytes, and ov/ovf are the overlay's. actors holds int[21] records from actor(),
		 * and zones holds {x,y,w,h, script text}.
		 */
		int cols, rows, start = -1;
		byte[] ids, fl, ov, ovf;
		Vector actors = new Vector(), zones = new Vector();
	}

	static boolean scene(int kind) {
		return SCENE.indexOf("," + kind + ",") >= 0;
	}

	static int pos(String v, boolean centre) {
		// "px" gives raw pixels; otherwise the value is in tiles times 16, plus 8 for a tile
		// centre. With centring, "2.5" gives 48 and "3px" gives 3.
		try {
			if (v.endsWith("px")) return Integer.parseInt(v.substring(0, v.length() - 2));
			return (int) Math.round(Double.parseDouble(v) * 16 + (centre ? 8 : 0));
		} catch (NumberFormatException e) {
			throw fail("not a position: '" + v + "'");
		}
	}

	static int u16(int v, String what) {
		check(v >= 0 && v <= 0xFFFF, what + " out of range: " + v);
		return v;
	}

	static void levels() throws Exception {
		// Each level() returns {head entry id, first-section entry id}. Entry 336 gets the nine
		// first-section ids followed by every extra section's id in subIds order, and entry 337
		// gets the nine head ids.
		open("levels.txt");
		Vector names = new Vector();
		String s;
		while ((s = next()) != null) names.addElement(s.trim());
		check(names.size() == 9, "levels.txt must name 9 level files, not " + names.size());
		int[] heads = new int[9];
		int[][] r = new int[9][];
		for (int i = 0; i < 9; i++) {
			r[i] = level((String) names.elementAt(i));
			heads[i] = r[i][0];
		}
		int[] m = new int[9 + subIds.size()];
		for (int i = 0; i < m.length; i++) m[i] = i < 9 ? r[i][1] : ((Integer) subIds.elementAt(i - 9)).intValue();
		file = null;
		intArray(336, m);
		intArray(337, heads);
	}

	static int entry(byte[] b) throws Exception {
		// Archive 47 entries from 339 up, past the fixed entries 332..338 that intArray() and
		// index() write.
		check(nextEntry < 32767, "too many level entries");
		int id = 0x232F0000 | nextEntry++;
		put(id, b);
		return id;
	}

	static int[] level(String name) throws Exception {
		open("levels/" + name);
		// A cloned legend lets a level's own keys override the global ones without reaching later
		// levels.
		Hashtable leg = (Hashtable) legend.clone();
		int[] layer = new int[42];
		// kinds 0, 1, 11 and 25..30 are layer 0, kinds 38..41 are layer 2, and all others are
		// layer 1; section() writes this table and counts actors per layer.
		for (int k = 0; k < 42; k++) layer[k] = k == 0 || k == 1 || k == 11 || k >= 25 && k <= 30 ? 0 : k >= 38 ? 2 : 1;
		String[] head = null;
		Vector secs = new Vector();
		Sec cur = null;
		String s;
		while ((s = next()) != null) {
			String[] t = tok(s);
			String word = t[0];
			if (word.equals("level")) {
				check(head == null, "two 'level' lines");
				head = t;
			} else if (word.equals("key")) {
				key(leg, t);
			} else if (word.equals("section")) {
				secs.addElement(cur = new Sec());
			} else {
				// Lines before any "section" start the first section implicitly.
				if (cur == null) secs.addElement(cur = new Sec());
				if (word.equals("map")) {
					check(cur.ids == null, "a section has one map");
					rows(cur, leg, block(false), false);
				} else if (word.equals("overlay")) {
					check(cur.ids != null && cur.ov == null, "an overlay follows its section's map, once");
					rows(cur, leg, block(false), true);
				} else if (word.equals("actor")) {
					cur.actors.addElement(actor(t));
				} else if (word.equals("start")) {
					check(secs.size() == 1 && t.length == 3, "expected: start <col> <row> in the first section");
					cur.start = num(t[1]) << 16 | num(t[2]) & 0xFFFF;
				} else if (word.equals("zone")) {
					check(t.length == 5, "expected: zone <x> <y> <w> <h>");
					int[] z = new int[4];
					for (int i = 0; i < 4; i++) {
						// Width and height given in tiles become pixels minus one, while px values
						// are kept as they are. "zone 9 1 1 3" gives 144, 16, 15, 47.
						z[i] = pos(t[i + 1], false) - (i > 1 && !t[i + 1].endsWith("px") ? 1 : 0);
						u16(z[i], "zone");
					}
					cur.zones.addElement(new Object[] {z, script(block(true))});
				} else {
					throw fail("unknown line '" + word + "'");
				}
			}
		}
		lineNo = 0;
		check(head != null, "no 'level' line");
		known(head, 1, " player hud type target bg ");
		String pl = opt(head, "player", "");
		check(pl.equals("walker") || pl.equals("vehicle"), "player=walker or player=vehicle");
		int player = pl.equals("vehicle") ? 1 : 0;
		boolean[] pre = new boolean[42];
		// The player's kind (3 for vehicle, 7 for walker) is always preloaded.
		pre[player == 1 ? 3 : 7] = true;
		int width = 0, height = 0;
		check(secs.size() > 0, "no map");
		Sec c0 = (Sec) secs.elementAt(0);
		for (int g = 0; g < secs.size(); g++) {
			Sec c = (Sec) secs.elementAt(g);
			check(c.ids != null, "section " + g + " has no map");
			check(c.rows == c0.rows, "section " + g + " must have as many rows as section 0");
			width += c.cols;
			height = c.rows;
			for (int i = 0; i < c.fl.length; i++) {
				// A flag byte whose high nibble is 0x60 is the spawn flag.
				check(g == 0 || (c.fl[i] & 0xF0) != 0x60, "spawn tiles belong in the first section only");
			}
			for (int i = 0; i < c.actors.size(); i++) {
				int[] a = (int[]) c.actors.elementAt(i);
				// Restores the actor's own line so the error points at it.
				lineNo = a[20];
				check(a[1] < c.cols * 16 && a[2] < c.rows * 16, "actor outside its section");
				pre[a[0]] = true;
			}
		}
		lineNo = 0;
		check(width >= 11 && height >= 13, "the map is " + width + "x" + height + " tiles, it needs at least 11x13");
		check(c0.start >= 0, "no 'start'");
		int sc = c0.start >> 16, sr = c0.start & 0xFFFF;
		check(sc < c0.cols && sr < c0.rows, "start is outside the map");
		// Bit 0 of the flag byte is solid; the start tile is looked up row-major in the first
		// section.
		check((c0.fl[sr * c0.cols + sc] & 1) == 0, "start is on a solid tile");
		Out h = new Out();
		int n = 0;
		for (int k = 0; k < 42; k++) n += pre[k] ? 1 : 0;
		check(n >= 1 && n <= 60, "preload list must hold 1..60 kinds");
		h.writeByte(n);
		for (int k = 0; k < 42; k++) {
			if (pre[k]) h.writeByte(k);
		}
		// Header byte: player in bit 0, hud in bits 1..2, type in bits 3..4. It is followed by
		// target and the bg bytes in R, G, B order.
		h.writeByte(player | num(opt(head, "hud", "0"), 0, 3, "hud") << 1 | num(opt(head, "type", "0"), 0, 3, "type") << 3);
		h.writeByte(num(opt(head, "target", "0"), 0, 255, "target"));
		int bg = rgb(opt(head, "bg", "000000"));
		h.write(new byte[] {(byte) (bg >> 16), (byte) (bg >> 8), (byte) bg});
		int headId = entry(h.bytes());
		Out m = new Out();
		int subs = secs.size() - 1;
		check(subIds.size() + subs <= 255, "more than 255 sections in all");
		if (subs > 0) {
			m.writeByte(subs);
			// Extra sections are numbered consecutively from 1 across all levels, in the order
			// they join subIds, so a level with two extras after one that had three writes 4 and
			// 5.
			for (int k = 1; k <= subs; k++) m.writeByte(subIds.size() + k);
			m.writeByte(subs + 1);
			for (int k = 0; k <= subs; k++) m.writeByte(k);
		} else {
			m.writeByte(0);
		}
		section(m, c0, layer, true);
		int mapId = entry(m.bytes());
		for (int k = 1; k <= subs; k++) {
			Out q = new Out();
			q.writeByte(0);
			// Each extra section's entry starts with a 0 byte in place of the sub-section list.
			section(q, (Sec) secs.elementAt(k), layer, false);
			subIds.addElement(Integer.valueOf(entry(q.bytes())));
		}
		return new int[] {headId, mapId};
	}

	static void rows(Sec c, Hashtable leg, Vector rows, boolean overlay) {
		// The width comes from the first row, and every row must match it. Tile values are stored
		// as bytes, which fits because there are at most 127 tiles.
		int r = rows.size();
		check(r > 0 && r < 256, "a map has 1..255 rows");
		int w = ((String) rows.elementAt(0)).length();
		check(w < 256, "a map has 1..255 columns");
		check(!overlay || r == c.rows && w == c.cols, "the overlay must be as big as the map");
		byte[] ids = new byte[r * w], fl = new byte[r * w];
		int end = lineNo;
		for (int y = 0; y < r; y++) {
			String row = (String) rows.elementAt(y);
			// block() left lineNo at the 'end' line, so this is the line of row y when the rows
			// sit directly above 'end'.
			lineNo = end - r + y;
			check(row.length() == w, "row has " + row.length() + " chars, the first has " + w);
			for (int x = 0; x < w; x++) {
				int[] e = (int[]) leg.get(Character.valueOf(row.charAt(x)));
				check(e != null, "no key for '" + row.charAt(x) + "'");
				ids[y * w + x] = (byte) e[0];
				// An overlay keeps only the mirror bit (2) of its keys' flags.
				fl[y * w + x] = (byte) (overlay ? e[1] & 2 : e[1]);
			}
		}
		if (overlay) {
			c.ov = ids;
			c.ovf = fl;
		} else {
			c.cols = w;
			c.rows = r;
			c.ids = ids;
			c.fl = fl;
		}
	}

	static int[] actor(String[] t) {
		// Record layout: 0 kind, 1..2 x y, 3 anim with flip in bit 7, 4..7 range box, 8..11 zone
		// box, 12 hp, 13..15 rates, 16 idle, 17 ready (both in tenths of a second), 18..19 zero,
		// 20 source line.
		check(t.length >= 4, "expected: actor <kind> <x> <y> [options]");
		int[] a = new int[21];
		a[0] = num(t[1], 0, 41, "kind");
		a[1] = u16(pos(t[2], true), "x");
		a[2] = u16(pos(t[3], true), "y");
		known(t, 4, scene(a[0]) ? " flip anim hp range zone rates idle ready " : " flip anim ");
		// "flip" only counts as a bare word after kind, x and y.
		a[3] = num(opt(t, "anim", "0"), 0, 127, "anim") | (Arrays.asList(t).indexOf("flip") > 3 ? 128 : 0);
		for (int b = 0; b < 2; b++) {
			String v = opt(t, b == 0 ? "range" : "zone", null);
			if (v != null) {
				String[] p = v.split(",");
				check(p.length == 4, "a box is x,y,w,h");
				for (int i = 0; i < 4; i++) a[4 + 4 * b + i] = u16(pos(p[i], false), "box");
			}
		}
		// a[6] is the range width, so a missing or zero-width range fails for kinds 4, 5, 6 and
		// 14.
		check(a[6] > 0 || ",4,5,6,14,".indexOf("," + a[0] + ",") < 0, "kind " + a[0] + " needs range=x,y,w,h");
		a[12] = num(opt(t, "hp", "1"), 1, 255, "hp");
		String[] r = opt(t, "rates", "40,40,40").split(",");
		check(r.length == 3, "rates=a,b,c");
		for (int i = 0; i < 3; i++) {
			a[13 + i] = num(r[i], 0, 255, "rate");
			check(a[13 + i] > 0 || ",3,4,5,6,18,".indexOf("," + a[0] + ",") < 0, "kind " + a[0] + " divides by its rates: no 0");
		}
		// Stored in 100 ms units to fit a byte: 1000 ms becomes 10, and 25500 ms becomes 255.
		a[16] = num(opt(t, "idle", "1000"), 0, 25500, "idle ms") / 100;
		a[17] = num(opt(t, "ready", "1000"), 0, 25500, "ready ms") / 100;
		// a[18], a[19]: sight, always 0
		a[20] = lineNo;
		return a;
	}

	static String script(Vector v) {
		// The command number is the first character's code minus '0', so commands above 9 use the
		// characters after '9' (10 is ':'). The rest of the line is its arguments.
		check(v.size() > 0, "empty script");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			String l = (String) v.elementAt(i);
			int c = l.charAt(0) - '0';
			check(c >= 1 && c <= 47, "unknown script command '" + l.charAt(0) + "'");
			String args = l.substring(1).trim();
			check(args.indexOf(", ") < 0 && args.indexOf(" ,") < 0, "no blanks around commas in '" + l + "'");
			if (c == 3) {
				// The trailing empty part is dropped by split, so "1,2" gives two fields and "1"
				// gives only one, which fails.
				String[] f = (args + ",").split(",");
				check(f.length == 2, "expected: 3 n,p");
				int n = num(f[0], 0, 32000, "dialog n");
				num(f[1], 0, 4, "portrait");
				// The dialog text must already be loaded, which is why strings() runs first.
				check(strings.get(Integer.valueOf(255 + n)) != null, "dialog " + n + " needs string " + (255 + n));
			}
			// Lines are joined with "\n" and later written with writeUTF, which takes at most
			// 65535 encoded bytes.
			b.append(i > 0 ? "\n" : "").append(l);
		}
		return b.toString();
	}

	static void section(Out o, Sec c, int[] layer, boolean first) throws Exception {
		// Layout: cols, rows, tile ids, flags, an overlay marker byte, then the overlay ids and
		// packed overlay flags, layers, counts, actors, start, zones, and scene records.
		o.writeByte(c.cols);
		o.writeByte(c.rows);
		o.write(c.ids);
		o.write(c.fl);
		o.writeByte(c.ov == null ? 0 : 1);
		if (c.ov != null) {
			o.write(c.ov);
			for (int i = 0; i < c.ovf.length; i += 2) {
				// Two overlay cells per byte, 3 bits each: the even cell in the low nibble and the
				// odd cell in the high nibble.
				o.writeByte(c.ovf[i] & 7 | (i + 1 < c.ovf.length ? (c.ovf[i + 1] & 7) << 4 : 0));
			}
		}
		o.writeByte(42);
		// Four kinds per byte at 2 bits each, highest first, 11 bytes in all. The last byte holds
		// only kinds 40 and 41.
		for (int j = 0; j < 44; j += 4) {
			o.writeByte(layer[j] << 6 | layer[j + 1] << 4 | (j + 2 < 42 ? layer[j + 2] << 2 | layer[j + 3] : 0));
		}
		int[] counts = new int[4];
		for (int i = 0; i < c.actors.size(); i++) {
			int k = ((int[]) c.actors.elementAt(i))[0];
			counts[layer[k]]++;
			counts[3] += scene(k) ? 1 : 0;
		}
		check(counts[3] <= 127, "more than 127 scene objects in a section");
		o.writeByte(counts[3]);
		o.writeShort(counts[0]);
		o.writeShort(counts[1]);
		o.writeShort(counts[2]);
		for (int i = 0; i < c.actors.size(); i++) {
			int[] a = (int[]) c.actors.elementAt(i);
			o.writeByte(a[0]);
			o.writeShort(a[1]);
			o.writeShort(a[2]);
			o.writeByte(a[3]);
		}
		// The start becomes a tile index row*cols+col: start 1 1 in an 11-column map gives 12.
		o.writeShort(first ? u16((c.start & 0xFFFF) * c.cols + (c.start >> 16), "start") : 0);
		check(c.zones.size() <= 255, "more than 255 zones in a section");
		o.writeByte(c.zones.size());
		for (int i = 0; i < c.zones.size(); i++) {
			Object[] z = (Object[]) c.zones.elementAt(i);
			for (int j = 0; j < 4; j++) o.writeShort(((int[]) z[0])[j]);
			o.writeUTF((String) z[1]);
		}
		for (int i = 0; i < c.actors.size(); i++) {
			int[] a = (int[]) c.actors.elementAt(i);
			if (scene(a[0])) {
				// The short indexes the actor's position in the actor list above; then come the
				// range and zone boxes as shorts and the bytes from hp through the two zero bytes.
				o.writeShort(i);
				for (int j = 4; j < 12; j++) o.writeShort(a[j]);
				for (int j = 12; j < 20; j++) o.writeByte(a[j]);
			}
		}
		if (first) o.writeByte(0);
	}

	// resource index

	static void index() throws Exception {
		// Archive 47, entry 338. The final 48 is the archive number that strings() fills.
		Out o = new Out();
		o.writeInt(0);
		o.writeByte(1);
		o.writeUTF("en");
		o.writeUTF("English");
		o.writeInt(48);
		put(0x202F0152, o.bytes());
	}
}

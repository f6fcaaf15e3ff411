import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: a one-row strip of glyphs and a block of metrics.
 * The id holds the strip's image id in its high int and the metrics' data id in its low int.
 * Metrics: u8 cell height, u8 line height, u16 glyph count, then per glyph (by rising char)
 * u16 char, u16 x in the strip, u8 width.
 */
public final class FontRenderer
{

	private GameEngine strip;
	private int height;
	private int lineHeight;
	private char[] glyphChars;
	private int[] glyphX;
	private int[] glyphWidths;

	public FontRenderer(long id)
	{
		strip = new GameEngine(GameEngine.loadBytes((int)(id >>> 32)));
		try
		{
			DataInputStream in = GameEngine.openResourceStream((int)id);
			height = in.readUnsignedByte();
			lineHeight = in.readUnsignedByte();
			int count = in.readUnsignedShort();
			glyphChars = new char[count];
			glyphX = new int[count];
			glyphWidths = new int[count];
			for (int i = 0; i < count; i++)
			{
				glyphChars[i] = in.readChar();
				glyphX[i] = in.readUnsignedShort();
				glyphWidths[i] = in.readUnsignedByte();
			}
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	public int getHeight()
	{
		return height;
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	/** Index of a char's glyph, or -1 when the font has none. */
	private int glyph(char c)
	{
		int low = 0;
		int high = glyphChars.length - 1;
		while (low <= high)
		{
			int mid = (low + high) >> 1;
			if (glyphChars[mid] < c) {
				low = mid + 1;
			}
			else if (glyphChars[mid] > c) {
				high = mid - 1;
			}
			else {
				return mid;
			}
		}
		return -1;
	}

	public int textWidth(char c)
	{
		if (c == '\u0002') {
			return 1;
		}
		if (c < ' ') {
			return 0;
		}
		int i = glyph(c);
		return i < 0 ? 0 : glyphWidths[i];
	}

	public int textWidth(String text)
	{
		return textWidth(text.toCharArray());
	}

	public int textWidth(char[] chars)
	{
		return textWidth(chars, 0, chars.length);
	}

	private int textWidth(char[] chars, int offset, int length)
	{
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += textWidth(chars[i]);
		}
		return width;
	}

	public void drawText(Graphics g, char[] chars, int x, int y, int anchor)
	{
		drawLine(g, chars, 0, chars.length, x, y, anchor);
	}

	public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor)
	{
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		g.clipRect(clipX, clipY, clipW, clipH);
		drawLine(g, chars, offset, length, x, y, anchor);
		g.setClip(oldX, oldY, oldW, oldH);
	}

	/** Draws a text centred on x with its last line's bottom at y, in a box of its own of w by h. */
	public void drawTextBox(Graphics g, String text, int x, int y, int w, int h)
	{
		char[][] lines = wrap(text, w);
		int top = y - lines[1].length * lineHeight;
		for (int i = 0; i < lines[1].length; i++) {
			drawChars(g, lines[0], lines[1][i], lines[2][i], x, top + i * lineHeight, x - w / 2, y - h, w, h, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawLine(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth(chars, offset, length) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth(chars, offset, length);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= height;
		}
		for (int i = offset; i < offset + length; i++)
		{
			char c = chars[i];
			int glyph = c < ' ' ? -1 : glyph(c);
			if (glyph >= 0) {
				strip.drawRegion(g, glyphX[glyph], glyphWidths[glyph], height, x, y);
			}
			x += textWidth(c);
		}
	}

	/**
	 * Breaks a text into lines no wider than maxWidth, at '\n' and at spaces.
	 * Returns {chars, line starts, line lengths, line widths}; the last three hold one value per line.
	 */
	public char[][] wrap(String text, int maxWidth)
	{
		char[] chars = text.toCharArray();
		char[] starts = new char[chars.length + 1];
		char[] lengths = new char[chars.length + 1];
		char[] widths = new char[chars.length + 1];
		int lines = 0;
		int start = 0;
		while (start < chars.length)
		{
			int end = start;
			int width = 0;
			int breakAt = -1;
			while ((end < chars.length) && (chars[end] != '\n'))
			{
				int w = textWidth(chars[end]);
				if ((width + w > maxWidth) && (end > start)) {
					break;
				}
				if (chars[end] == ' ') {
					breakAt = end;
				}
				width += w;
				end++;
			}
			int next = end + 1;
			if ((end < chars.length) && (chars[end] != '\n'))
			{
				if (breakAt > start) {
					end = breakAt;
					next = breakAt + 1;
				}
				else {
					next = end;
				}
			}
			starts[lines] = (char)start;
			lengths[lines] = (char)(end - start);
			widths[lines] = (char)textWidth(chars, start, end - start);
			lines++;
			start = next;
		}
		char[][] result = { chars, new char[lines], new char[lines], new char[lines] };
		System.arraycopy(starts, 0, result[1], 0, lines);
		System.arraycopy(lengths, 0, result[2], 0, lines);
		System.arraycopy(widths, 0, result[3], 0, lines);
		return result;
	}
}

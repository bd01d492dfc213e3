public class GlyphLayout {
	private byte[] widths;
	private short[] offsets;
	private byte height;
	private char[] glyphs;
	private short image;
	private int spacing;

	public GlyphLayout(short image, byte[] widths, byte height, char[] glyphs) {
		this.image = image;
		this.widths = widths;
		this.height = height;
		this.glyphs = glyphs;

		// Each glyph's offset is the sum of the widths of the glyphs before it.
		this.offsets = new short[widths.length];
		// Offsets stay relative to the glyph strip, so widths {5, 3, 4} give offsets {0, 5, 8},
		// and offsets[0] stays 0.
		for (int i = 1; i < widths.length; ++i) {
			offsets[i] += offsets[i - 1] + widths[i - 1];
		}
	}

	public void drawText(ImageBank bank, int x, int y, String str) {
		drawChars(bank, x, y, str.toCharArray(), 0, str.length());
	}

	public void drawChars(ImageBank bank, int x, int y, char[] chars, int start, int end) {
		int tx = 0;

		for (int i = start; i < end; ++i) {
			int index = indexOf(chars[i]);

			if (index != -1) {
				// Clip to the glyph cell and draw the image shifted so only that glyph shows.
				bank.setClip(x + tx, y, widths[index], height);
				// Subtracting the glyph's offset shifts the whole strip left, so that glyph's
				// column lands at x + tx inside the clip.
				bank.drawImage(image, x + tx - offsets[index], y);

				tx += widths[index] - spacing;
			}
		}

		// Drawing leaves the clip set to the last glyph cell, so it is reset here to a fixed 176
		// by 208 region.
		bank.setClip(0, 0, 176, 208);
	}

	public void drawAligned(ImageBank bank, int x, int y, String str, byte align) {
		drawCharsAligned(bank, x, y, str.toCharArray(), 0, str.length(), align);
	}

	public void drawCharsAligned(ImageBank bank, int x, int y, char[] chars, int start, int end, byte align) {
		// Align 1 centres the text on x and 2 right-aligns it; any other value draws from x. For a
		// measured width of 40, align 1 moves x left by 20.
		switch (align) {
			case 1:
				x -= measureRange(chars, start, end) / 2;
				break;

			case 2:
				x -= measureRange(chars, start, end);
				break;
		}

		drawChars(bank, x, y, chars, start, end);
	}

	private int indexOf(char c) {
		// Linear search that returns the first matching index, or -1 when the character has no
		// glyph.
		for (int i = 0; i < glyphs.length; ++i) {
			if (glyphs[i] == c) {
				return i;
			}
		}

		return -1;
	}

	public int charWidth(char c) {
		int index = indexOf(c);
		return (index != -1) ? widths[index] : -1;
	}

	public int measureChars(char[] chars) {
		return measureRange(chars, 0, chars.length);
	}

	public int measureRange(char[] chars, int start, int end) {
		int width = 0;

		// Characters without a glyph add nothing to the width.
		for (int i = start; i < end; ++i) {
			int charWidth = charWidth(chars[i]);

			if (charWidth != -1) {
				width += charWidth;
			}
		}

		if (chars.length > 0) {
			width -= (chars.length - 1) * spacing;
		}

		return width;
	}

	public int measureString(String str) {
		return measureChars(str.toCharArray());
	}

	// Splits text into lines no wider than maxWidth, breaking at newlines or after the last space.
	public String[] wrapLines(char[] text, int maxWidth) {
		// Each entry is the exclusive end of one line, and there are at most one per character.
		int breaks[] = new int[text.length];
		int bcount = 0;
		int start = 0;

		while (start < text.length) {
			int contentWidth = 0;
			int lastspace = 0;
			int end;
			for (end = start; end < text.length; ++end) {
				if (text[end] == '\n') {
					// This changes the caller's array; the newline becomes a trailing space on the
					// line it ends.
					text[end] = ' ';
					breaks[bcount++] = end + 1;
					start = end + 1;
					break;
				}

				contentWidth += charWidth(text[end]) - spacing;

				if (contentWidth > maxWidth) {
					// The break goes after the last space, which stays on the line; with no usable
					// space, the overflowing character starts the next line.
					if (lastspace > start) {
						breaks[bcount++] = lastspace + 1;
						start = lastspace + 1;
					} else {
						breaks[bcount++] = end;
						start = end;
					}
					break;
				}

				if (text[end] == ' ') {
					lastspace = end;
				}
			}

			// The scan reached the end without a break, so the remainder is the final line.
			if (end == text.length) {
				break;
			}
		}

		if (start != text.length) {
			breaks[bcount++] = text.length;
		}

		String[] result = new String[bcount];
		int start2 = 0;
		for (int i = 0; i < bcount; ++i) {
			int end = breaks[i];
			// Each line runs from the previous break up to this one.
			result[i] = new String(text, start2, end - start2);
			start2 = end;
		}

		return result;
	}
}

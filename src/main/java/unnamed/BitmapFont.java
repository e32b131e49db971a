/*
 * Measures, wraps and draws text using a bitmap glyph sheet whose cells are 10 by 14 pixels,
 * sixteen to a row, with a character's cell given by its position in charset. init fills charset,
 * and every measuring, wrapping and drawing call then searches it and reads widths from
 * charWidths[1], so init must run first. Text may carry a backslash, then "t", then decimal digits
 * and a space, which moves the pen to a tab column. wrapText also breaks at a backslash-n pair.
 * Drawing goes either through Graphics with a clip per glyph, or into an int pixel buffer where
 * near-white glyph pixels take a colour or the pixels of another buffer. The static arrays cursor,
 * span and pixels carry results between helpers, so one call must finish before the next starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	public static void init() {
		// charset is built only once; later calls only repeat the two Assets lookups, whose
		// results are discarded.
		if (charset == null) {
			charset = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*     \u0082\u200b\n\u00a0\u00ad".toCharArray();
		}
		Assets.getImage(9);
		Assets.getImage(10);
	}

	/**
	 * Linear search that returns the first match, so characters listed more than once resolve to
	 * their lowest index. Returns -1 for characters outside the set.
	 */
	private static final int indexOfChar(char c) {
		for (int i = 0, len = charset.length; i < len; ++i) {
			if (c == charset[i]) return i;
		}
		return -1;
	}

	public static final int charWidth(char c) {
		int idx = indexOfChar(c);
		// Indices 144 to 146 and 148 have no width, and 147 is measured as index 0. For example,
		// U+00A0 gives 147, then 0, so its width is charWidths[1][0], which is 8.
		switch (idx) {
		case 144: // U+0082
		case 145: // U+200B
		case 146: // salto de linea
		case 148: // U+00AD
			idx = -1;
			break;
		case 147: // U+00A0
			idx = 0;
			break;
		}
		return idx == -1 ? 0 : charWidths[1][idx];
	}

	public static final int stringWidth(String text) {
		return stringWidthRange(text, 0, text.length());
	}

	/**
	 * end is clamped to the text length but start is not checked. A backslash must be followed by
	 * a letter, and a tab by digits ending in a space, or charAt throws
	 * StringIndexOutOfBoundsException. Escape letters other than t are skipped and add no width.
	 */
	public static final int stringWidthRange(String text, int start, int end) {
		int width = 0;
		int length = text.length();
		if (end > length) end = length;
		for (int i = start; i < end; ++i) {
			char c = text.charAt(i);
			if (c == '\\') {
				switch (text.charAt(++i)) {
				case 't':
					int tab = 0;
					char ascii = text.charAt(++i);
					do {
						tab *= 10;
						tab += ascii - '0';
						ascii = text.charAt(++i);
					} while (ascii != ' ');
					// The width is assigned, not added, so a tab sets an absolute column from
					// start: "\t3 " gives 3 * 8 = 24, whatever came before it.
					width = tab * charWidths[1][0];
					break;
				}
			} else {
				int charWidth = charWidth(c);
				if (charWidth > 0) width += charWidth; 
			}
		}
		return width;
	}

	public static final int getHeight() {
		return 14;
	}
	
	public static final int getLineHeight() {
		return 14;
	}

	/**
	 * Drops trailing characters until the kept text plus the ellipsis fits. With maxWidth 30,
	 * "ABCDE" at 9 each is 45 and "..." is 15, so D and E, then C and B, are removed until 9 + 15
	 * = 24 fits, giving "A...". If nothing fits, the result is the ellipsis alone.
	 */
	public static final String ellipsize(String text, int maxWidth, String ellipsis) {
		int width;
		if ((width = stringWidth(text)) > maxWidth) {
			int ellipsisWidth = stringWidth(ellipsis);
			int length = text.length();
			while (length > 0 && width + ellipsisWidth > maxWidth) {
				char c = text.charAt(length - 1);
				width -= charWidth(c);
				length--;
			}
			
			// Copies the ellipsis over the text starting at the cut point, appending once past the
			// end, and setLength then removes whatever is left.
			StringBuffer sb = new StringBuffer(text);
			for (int i = 0; i < ellipsis.length(); ++i) {
			    if (length < sb.length()) sb.setCharAt(length, ellipsis.charAt(i));
			    else sb.append(ellipsis.charAt(i));
			    length++;
			}
			sb.setLength(length);
			
			text = sb.toString();
		}
		return text;
	}

	/**
	 * Cells sit sixteen to a row on the sheet: index 37 is column 5 and row 2, so its cell is at x
	 * 50, y 28.
	 */
	private static final int glyphX(int idx) {
		return (idx & 0xf) * 10;
	}

	private static final int glyphY(int idx) {
		return (idx >> 4) * 14;
	}

	/**
	 * With align 1, x is the right edge; with 2, it is the centre; any other value leaves x as the
	 * left edge. The whole string is measured, even when only a range of it is drawn.
	 */
	private static final int alignOffset(String text, int x, int align) {
		switch (align) {
		case 1:
			x -= stringWidth(text);
			break;
		case 2:
			x -= stringWidth(text) >> 1;
			break;
		}
		return x;
	}

	/**
	 * Same mapping as charWidth, but it keeps the index for drawing; -1 means draw nothing and do
	 * not advance.
	 */
	private static final int normalizeCode(int code) {
		switch (code) {
		case 144: // U+0082
		case 145: // U+200B
		case 146: // salto de linea
		case 148: // U+00AD
			code = -1;
			break;
		case 147: // U+00A0
			code = 0;
			break;
		}
		return code;
	}

	/**
	 * Leaves in cursor[0] the index of the last character consumed (the escape letter, or the
	 * space that ends a tab), so the caller's loop increment moves past it. For a tab, the pen
	 * becomes startX plus the tab count times the space width: startX 10 and "\t4 " give 42.
	 */
	private static final void parseTag(String text, int idx, int x, int startX, int[] charWidth) {
		cursor[0] = idx + 1;
		cursor[1] = x;
		switch (text.charAt(cursor[0])) {
		case 't': // \t100 equivale a un tabulador
			int tab = 0;
			char ascii = text.charAt(++cursor[0]);
			do {
				tab *= 10;
				tab += ascii - '0';
				ascii = text.charAt(++cursor[0]);
			} while (ascii != ' ');
			cursor[1] = startX + tab * charWidth[0];
			break;
		}
	}
	
	/**
	 * Results of clipSpan: [0] is the visible width, [1] is the clipped destination x, and [2] is
	 * the advance to return.
	 */
	private static int[] span = new int[3];
	/**
	 * Returns 0 when the glyph starts beyond width or lies wholly left of 0. Example with a glyph
	 * 9 wide: xs -3 gives a visible width of 6 at x 0 and an advance of 9; xs 95 with width 100
	 * gives 5 visible and an advance of 5.
	 */
	private static int clipSpan(int xs, int width, int idx) {
		if (xs > width) {
			return 0;
		}
		span[0] = charWidths[1][idx];
		span[1] = xs;
		span[2] = span[0];
		if (span[1] < 0) {
			if (span[1] < -span[0]) {
				return 0;
			}
			span[0] += span[1];
			span[1] = 0;
		} else if (span[0] + span[1] > width) {
			span[0] = width - span[1];
			span[2] = span[0];
		}
		return span[0];
	}
	
	/**
	 * Scratch space for one 10 by 14 cell, with a row stride of 10.
	 */
	public static int[] pixels = new int[10 * 14];
	/**
	 * The channel helpers ignore alpha; they are used only for the near-white test.
	 */
	private static int redOf(int rgb) {
		return (rgb & 0x00ff0000) >> 16 & 0xff;
	}

	private static int greenOf(int rgb) {
		return (rgb & 0x0000ff00) >> 8 & 0xff;
	}

	private static int blueOf(int rgb) {
		return rgb & 0x000000ff;
	}

	// copia el glifo al buffer; los pixeles casi blancos toman el color rgb
	private static int blitGlyph(int[] buffer, int xs, int width, Image src, int idx, int rgb) {
		// _x counts the glyph columns cut off on the left, so that getRGB reads from inside the
		// cell. Each destination row advances by width and each scratch row by 10. Pixels whose
		// index falls outside the buffer are skipped. Pixels above 240 in all three channels
		// become rgb; the others are copied with their alpha.
		if (clipSpan(xs, width, idx) == 0) return span[2];
		int _x = (xs < 0 ? -xs : 0);
		xs = span[1];
		int w = span[0];
		int x = glyphX(idx);
		int y = glyphY(idx);
		src.getRGB(pixels, 0, 10, x + _x, y, w, 14);
		for (int row = 0, i = xs, j = 0; row < 14; ++row, i += width, j += 10) {
			for (int col = 0; col < w; ++col) {
				int argb = pixels[j + col];
				int i2 = i + col;
				if (i2 >= 0 && i2 < buffer.length) {
					if (redOf(argb) > 240 && greenOf(argb) > 240 && blueOf(argb) > 240) argb = rgb;
					buffer[i2] = argb;
				}
			}
		}
		return span[2];
	}

	// igual que blitGlyph, pero los pixeles casi blancos toman el valor de buffer en la misma posicion
	private static int blitGlyphMasked(int[] destination, int xs, int width, Image src, int idx, int[] buffer) {
		// When buffer is null, near-white pixels are copied unchanged.
		if (clipSpan(xs, width, idx) == 0) return span[2];
		int _x = (xs < 0 ? -xs : 0);
		xs = span[1];
		int w = span[0];
		int x = glyphX(idx);
		int y = glyphY(idx);
		src.getRGB(pixels, 0, 10, x + _x, y, w, 14);
		for (int row = 0, i = xs, j = 0; row < 14; ++row, i += width, j += 10) {
			for (int col = 0; col < w; ++col) {
				int argb = pixels[j + col];
				int i2 = i + col;
				if (i2 >= 0 && i2 < destination.length) {
					if (buffer != null && redOf(argb) > 240 && greenOf(argb) > 240 && blueOf(argb) > 240) argb = buffer[i2];
					destination[i2] = argb;
				}
			}
		}
		return span[2];
	}

	private static void drawSegment(String text, int[] buffer, int width, int x, int idx, int align, int kerning, int startChar, int endChar, int rgb) {
		int drawX = alignOffset(text, x, align);
		int startX = drawX;
		// idx selects the sheet image here and is then reused to hold glyph indices.
		Image glyphs = Assets.getImage(idx);
		int[] charWidth = charWidths[1];
		if (endChar > text.length()) endChar = text.length();
		for (int i = startChar; i < endChar; ++i) {
			char c = text.charAt(i);
			if (c == '\\') {
				parseTag(text, i, drawX, startX, charWidth);
				drawX = cursor[1];
				i = cursor[0];
			} else {
				idx = normalizeCode(indexOfChar(c));
				if (idx != -1) {
					int w = blitGlyph(buffer, drawX, width, glyphs, idx, rgb);
					// Kerning is added after every drawn glyph, including the last.
					drawX += w + kerning;
				}
			}
		}
	}

	/**
	 * Same walk as drawSegment, but each glyph is blitted through blitGlyphMasked using src.
	 */
	private static void drawSegmentMasked(String text, int[] buffer, int width, int x, int idx, int align, int kerning, int startChar, int endChar, int[] src) {
		int drawX = alignOffset(text, x, align);
		int startX = drawX;
		Image glyphs = Assets.getImage(idx);
		int[] charWidth = charWidths[1];
		if (endChar > text.length()) endChar = text.length();
		for (int i = startChar; i < endChar; ++i) {
			char c = text.charAt(i);
			if (c == '\\') {
				parseTag(text, i, drawX, startX, charWidth);
				drawX = cursor[1];
				i = cursor[0];
			} else {
				idx = normalizeCode(indexOfChar(c));
				if (idx != -1) {
					int w = blitGlyphMasked(buffer, drawX, width, glyphs, idx, src);
					drawX += w + kerning;
				}
			}
		}
	}

	public static void drawText(String text, int[] buffer, int width, int x, int y, int idx, int rgb) {
		// Left-aligned, no kerning, the whole string.
		drawSegment(text, buffer, width, x, idx, 0, 0, 0, text.length(), rgb);
	}

	public static void drawText(String text, int[] buffer, int width, int x, int y, int idx, int[] src) {
		drawSegmentMasked(text, buffer, width, x, idx, 0, 0, 0, text.length(), src);
	}
	
	/**
	 * The original clip is saved first, because each glyph narrows it with clipRect and must then
	 * restore it. Drawing the whole sheet shifted by the cell's position puts only that 10 by 14
	 * cell under the clip. Glyphs of width 0 are neither drawn nor advanced.
	 */
	public static void drawTextClipped(String text, Graphics g, int x, int y, int idx, int align, int kerning, int startChar, int endChar) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		int drawX = alignOffset(text, x, align);
		int startX = drawX;
		Image glyphs = Assets.getImage(idx);
		int[] charWidth = charWidths[1];
		if (endChar > text.length()) endChar = text.length();
		for (int i = startChar; i < endChar; ++i) {
			char c = text.charAt(i);
			if (c == '\\') {
				parseTag(text, i, drawX, startX, charWidth);
				drawX = cursor[1];
				i = cursor[0];
			} else {
				idx = indexOfChar(c);
				idx = normalizeCode(idx);
				if (idx != -1) {
					int w = charWidth[idx];
					if (w > 0) {
						g.clipRect(drawX, y, 10, 14);
						g.drawImage(glyphs, drawX - glyphX(idx), y - glyphY(idx), Graphics.TOP | Graphics.LEFT);
						g.setClip(clipX, clipY, clipW, clipH);
						drawX += w + kerning;
					}
				}
			}
		}
	}

	public static void drawText(String text, Graphics g, int x, int y, int idx) {
		drawTextClipped(text, g, x, y, idx, 0, 0, 0, text.length());
	}
	
	public static void drawText(String text, Graphics g, int x, int y, int idx, int align) {
		drawTextClipped(text, g, x, y, idx, align, 0, 0, text.length());
	}

	/**
	 * offsetX is the index of the first line to draw, and offsetY shifts the block up by that many
	 * pixels. The row count is width divided by the line height, plus one when offsetY is
	 * non-zero: width 70 gives 5 rows, or 6 when scrolled. When center is set, each line is
	 * centred in a box length pixels wide.
	 */
	public static void drawLines(String[] lines, int offsetX, int offsetY, Graphics g, int x, int y, int length, int width, int idx, boolean center) {
		int lineHeight = getLineHeight();
		int h = (width + 0) / lineHeight;
		if (offsetY != 0) {
			y -= offsetY;
			h++;
		}
		int end = lines.length - offsetX;
		int max = Math.min(end, h);
		for (int i = 0; i < max; ++i) {
			String s = lines[offsetX];
			int _x = x;
			if (center) _x += (length - stringWidth(s)) >> 1;
			drawText(s, g, _x, y, idx);
			y += lineHeight;
			offsetX++;
		}
	}
	
	/**
	 * Two passes with identical scanning: the first counts the lines to size the array, the second
	 * fills it, so any change must be made to both. text must be non-empty. A space is a break
	 * opportunity unless the next character is ?, ! or » or the previous one is «. U+0082, U+200B,
	 * U+00AD and the newline are also opportunities, and the newline forces a break.
	 */
	public static String[] wrapText(String text, int width) {
		final int[] charWidth = charWidths[1];
		final int length = text.length();

		/* DETERMINAR CANTIDAD DE LINEAS */
		int lineStart = 0;
		int x = 0;
		int lastOpportunityX = 0;
		int outLength = 0;
		int i = 0;
		char prevChar = '\0';
		do {
			boolean validOp = false;
			boolean force = false;
			boolean eof = false; // "\n" escrito con barra invertida
			char c = text.charAt(i);
			if (c == '\\' && text.charAt(i + 1) == 'n') {
				eof = true;
				c = '\n';
			}
			int idx = indexOfChar(c);
			int cWidth = 0;
			switch (idx) {
			case -1:
				break;
			case 0: //espacio
				if (i + 1 < length) {
					char c2 = text.charAt(i + 1);
					if (c2 != '?' && c2 != '!' && c2 != 0x00bb && prevChar != 0x00ab) {
						validOp = true;
					}
				}
			// Falls through so that a space and U+00A0 are both measured with index 0.
			case 147: // U+00A0
				idx = 0;
			default:
				cWidth = charWidth[idx];
				break;
			// Falls through so that a forced break is also marked as an opportunity.
			case 146: // salto de linea
				force = true;
			case 144: // U+0082
			case 145: // U+200B
			case 148: // U+00AD
				validOp = true;
				break;
			}
			// A space at the very start of a line adds no width.
			if (x + cWidth <= width && !force) {
				if (x > 0 || idx != 0) x += cWidth;
				if (validOp) {
					lastOpportunityX = i;
				}
				i++;
			} else { /* no le queda espacio a esta linea */
				// At an overflowing ordinary character, the scan rewinds to just after the last
				// opportunity, if that opportunity lies beyond lineStart. Otherwise it breaks hard
				// right there. Example with width 30 and "AB CD": C overflows at 35, so the scan
				// rewinds to index 3.
				if (!force && !validOp) {
					if (lastOpportunityX > lineStart) {
						i = lastOpportunityX + 1;
					}
				} else { /* ultimo caracter donde a priori es seguro romper */
					// A break character that ends a line is dropped; a backslash-n pair drops both
					// characters.
					i += 1 + (eof ? 1 : 0);
				}
				lineStart = i;
				x = 0;
				outLength++;
			}
			prevChar = c;
		} while (i < length);
		// Counts a final partial line.
		if (i > lineStart) ++outLength;

		/* CREAR LINEAS */
		String[] lines = new String[outLength];
		lineStart = 0;
		x = 0;
		lastOpportunityX = 0;
		int lineIndex = 0;
		int k = 0;
		prevChar = '\0';
		do {
			boolean validOp = false;
			boolean force = false;
			boolean eof = false; // "\n" escrito con barra invertida
			char c = text.charAt(k);
			if (c == '\\' && text.charAt(k + 1) == 'n') {
				eof = true;
				c = '\n';
			}
			int idx = indexOfChar(c);
			int cWidth = 0;
			switch (idx) {
			case -1:
				break;
			case 0: //espacio
				if (k + 1 < length) {
					char c2 = text.charAt(k + 1);
					if (c2 != '?' && c2 != '!' && c2 != 0x00bb && prevChar != 0x00ab) {
						validOp = true;
					}
				}
			case 147: // U+00A0
				idx = 0;
			default:
				cWidth = charWidth[idx];
				break;
			case 146: // salto de linea
				force = true;
			case 144: // U+0082
			case 145: // U+200B
			case 148: // U+00AD
				validOp = true;
				break;
			}
			if (x + cWidth <= width && !force) {
				if (x > 0 || idx != 0) x += cWidth;
				if (validOp) {
					lastOpportunityX = k;
				}
				k++;
			} else { /* no le queda espacio a esta linea */
				if (!force && !validOp) {
					// An opportunity at lineStart itself does not count, so the line is cut at the
					// overflowing character.
					if (lastOpportunityX <= lineStart) {
						lines[lineIndex] = text.substring(lineStart, k);
					} else {
						// Ends the line before the break character, giving "AB" in the example
						// above.
						lines[lineIndex] = text.substring(lineStart, lastOpportunityX);
						k = lastOpportunityX + 1;
					}
				} else { /* ultimo caracter donde a priori es seguro romper */
					lines[lineIndex] = text.substring(lineStart, k);
					k += 1 + (eof ? 1 : 0);
				}
				lineStart = k;
				x = 0;
				lineIndex++;
			}
			prevChar = c;
		} while (k < length);
		// Stores the final partial line.
		if (k > lineStart) {
			lines[lineIndex] = text.substring(lineStart, k);
		}
		return lines;
	}
	
	/**
	 * Ancho de caracteres correspondientes al array charset
	 */
	private static final int[][] charWidths = new int[][] {
		{7, 3, 6, 7, 7, 7, 7, 3, 3, 3, 6, 3, 5, 3, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 3, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 0, 0, 0, 0, 0},
		{8, 4, 7, 9, 9, 9, 9, 5, 6, 6, 8, 5, 7, 5, 9, 9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 4, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 7, 9, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 9, 9, 9, 9, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 6, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 6, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 0, 0, 0, 0, 0},
		{11, 5, 9, 9, 12, 12, 12, 5, 7, 7, 8, 5, 8, 5, 10, 12, 7, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 8, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 9, 12, 7, 12, 12, 12, 12, 12, 12, 12, 9, 12, 12, 12, 12, 12, 12, 7, 12, 11, 0, 12, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 9, 9, 12, 10, 0, 0, 0, 0, 0},
		{18, 6, 12, 18, 18, 18, 18, 6, 8, 8, 14, 6, 10, 6, 18, 18, 12, 18, 18, 18, 18, 16, 18, 18, 18, 6, 6, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 16, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 14, 18, 18, 10, 16, 18, 14, 18, 18, 18, 18, 18, 18, 18, 14, 18, 18, 18, 18, 18, 18, 6, 18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12, 0, 0, 0, 0, 0}
	};
	/**
	 * Stays null until init runs.
	 */
	private static char[] charset;
	private static final int[] cursor = new int[2]; // idx, x

}

/*
 * Lays out and paints a popup of rich text. show or showAt clears the old content; parse splits
 * the string into lines, tokens, color entries and icons and wraps wide lines; measure sums the
 * box size; placeAnchors builds a hit rectangle for each marked line. The frame is opened through
 * Effects, and hide removes it by its handle. paint draws each line down from originX and originY
 * and, for style 1, highlights the line at focusIndex. font and maxWidth are static, so all
 * instances share them.
 */
package app.ui;

import app.graphics.font.Font;
import game.GameUtils;

import javax.microedition.lcdui.Graphics;

public final class TextBox {
	public int mode = 0;
	/**
	 * Hit rectangle per marked line, in marker order; clear creates ten empty slots and parse
	 * fills them, so clear must run before parse.
	 */
	public Rect[] anchors;
	public int lineCount;
	public byte style;
	private int align;
	public int layoutHandle;
	public static Font font;
	public boolean visible;
	
	/**
	 * Line index of each marked line from slot 0 up, with -1 in unused slots.
	 */
	public int[] markers;
	public int markerCount;
	private int markerIndex = 0;
	
	/**
	 * Line highlighted by paint for style 1; parse sets it to the first marker's line, which is -1
	 * when the array exists but the text has no marker.
	 */
	public int focusIndex;
	
	private int textColor = -1;
	private int highlightColor;
	
	public static int maxWidth;
	private int padding = 2;
	private int lineGap = 1;
	
	public int contentWidth;
	public int contentHeight;
	
	/**
	 * Up to 20 lines, ended by the first null; clear, measure and paint all stop there.
	 */
	private TextLine[] lines;
	public int originX;
	public int originY;
	public int anchorX;
	public int boxWidth;
	public int pageIndex;


	/**
	 * Each new instance replaces the shared font and resets maxWidth to 120 for every instance.
	 */
	public TextBox(byte style, int align) {
		this.mode = 0;
		TextBox.maxWidth = 120;
		this.lines = new TextLine[20];
		TextBox.font = new Font();
		TextBox.font.setColor(5592405);
		this.highlightColor = 11184810;
		this.visible = false;
		this.style = style;
		this.align = align;
	}
	/**
	 * Drops each line's token, icon and color arrays, and then the line itself, up to the first
	 * null. The markers array is kept but refilled with -1, anchors is replaced, and markerIndex
	 * returns to 0 so parse fills anchors from the first slot.
	 */
	public final void clear() {
		int lineIndex = 0;
		while (lineIndex < 20 && lines[lineIndex] != null) {
			TextLine line = lines[lineIndex];
			for (int tok = 0; tok < 25; tok++) {
				if (line.tokens[tok] != null) {
					line.tokens[tok] = null;
				}
			}
			for (int tok = 0; tok < 30; tok++) {
				if (line.wrappedTokens[tok] != null) {
					line.wrappedTokens[tok] = null;
				}
			}
			line.tokens = null;
			line.wrappedTokens = null;

			for (int img = 0; img < 5; img++) {
				if (line.icons[img] != null) {
					line.icons[img] = null;
				}
			}
			line.icons = null;

			if (line.colorIndices != null) {
				line.colorIndices = null;
			}
			line.colorIndices = null;
			line.colorValues = null;
			lines[lineIndex] = null;
			lineIndex++;
		}
		this.lineCount = 0;
		this.markerCount = 0;
		this.focusIndex = 0;
		this.markerIndex = 0;
		if (this.markers != null) {
			for (int slot = 0; slot < 10; slot++) {
				this.markers[slot] = -1;
			}
		}
		if (this.anchors == null) {
			this.anchors = new Rect[10];
		} else {
			this.anchors = null;
			this.anchors = new Rect[10];
		}
		this.mode = 0;
	}

	public final void show(String text) {
		this.mode = 0;
		clear();
		this.lineCount = 0;
		
		parse(text);
		measure();
		// Centres the box on (120, 189): content 104 wide and 26 tall gives originX 68 and originY
		// 176.
		this.originY = 189 - (this.contentHeight >> 1);
		this.originX = 120 - (this.contentWidth >> 1);
		this.visible = true;
		// Every style opens the same frame three pixels outside the origin and one pixel larger
		// than the content; styles other than 0 and 2 also go back to page 0.
		if (this.style == 0) {
			this.layoutHandle = Effects.openBox(this.originX - 3, this.originY - 3, this.originX - 3, this.originY - 3,
					this.contentWidth + 1, this.contentHeight + 1, 1, Effects.defaultStyle, true, -1, 1);
		} else {
			if (this.style == 2) {
				this.layoutHandle = Effects.openBox(this.originX - 3, this.originY - 3, this.originX - 3, this.originY - 3,
						this.contentWidth + 1, this.contentHeight + 1, 1, Effects.defaultStyle, true, -1, 1);
			} else {
				this.layoutHandle = Effects.openBox(this.originX - 3, this.originY - 3, this.originX - 3, this.originY - 3,
						this.contentWidth + 1, this.contentHeight + 1, 1, Effects.defaultStyle, true, -1, 1);
				this.pageIndex = 0;

			}
		}

		placeAnchors(this.originX, this.originY);
	}

	public final void showAt(String text, int x, int y) {

		clear();
		lineCount = 0;
		parse(text);
		anchorX = x;
		// The y argument is kept in boxWidth and used as the top of the content.
		boxWidth = y;
		measure();
		originY = boxWidth;
		originX = anchorX - (contentWidth >> 1);
		visible = true;
		// Styles 0 and 3 let Effects place the frame around the anchor and read its corner back
		// from Effects.boxes, adding a three-pixel inset. Style 2 opens the frame at the computed
		// origin. Any other style takes the anchored frame's corner with no inset and goes back to
		// page 0.
		if (style == 0) {
			layoutHandle = Effects.openAnchoredBox(1, anchorX, boxWidth, contentWidth, contentHeight, 20, Effects.defaultStyle, false, 1);
			originX = Effects.boxes[layoutHandle][1] + 3;
			originY = Effects.boxes[layoutHandle][2] + 3;

		} else {
			if (style == 2) {
				layoutHandle = Effects.openBox(originX - 3, originY - 3, originX - 3, originY - 3, contentWidth + 1,
						contentHeight + 1, 1, Effects.defaultStyle, true, -1, 1);

			} else {
				if (style == 3) {
					layoutHandle = Effects.openAnchoredBox(1, anchorX, boxWidth, contentWidth, contentHeight, 20, Effects.defaultStyle, true, 1);
					originX = Effects.boxes[layoutHandle][1] + 3;
					originY = Effects.boxes[layoutHandle][2] + 3;

				} else {
					layoutHandle = Effects.openAnchoredBox(1, anchorX, boxWidth, contentWidth, contentHeight, 5, Effects.defaultStyle, false, 1);
					pageIndex = 0;
					originX = Effects.boxes[layoutHandle][1];
					originY = Effects.boxes[layoutHandle][2];

				}
			}
		}

		placeAnchors(originX, originY);
	}

	// Lines are separated by '|', a line containing '@' becomes a selectable marker line,
	// and '#...#' tags are either color codes or inline icons.
	public final void parse(String text) {
		int start = 0;
		int end = 0;
		int lineIndex = 0;
		int markerSlot = 0;
		boolean hasMarker = false;
		int pos = 0;

		while (pos < text.length()) {
			// A marker drops its line's text up to and including the '@', so for "ab|@cd" the
			// second line reads "cd". Each marker takes the next anchors slot and records its line
			// index there and in markers.
			if (text.charAt(pos) == '@') {
				hasMarker = true;
				if (lineIndex == 0) {
					start = end + 1;
				} else {
					start = end;
				}
				anchors[markerIndex] = new Rect(0, 0, 0, 0);
				if (markers == null) {
					// Markers are allocated once and emptied by clear(), so there are at most 10
					// marker slots, with -1 for an unused one.
					markers = new int[10];
					for (int slot = 0; slot < 10; slot++) {
						markers[slot] = -1;
					}
				}
				markers[markerSlot++] = lineIndex;
				anchors[markerIndex++].lineIndex = (short) lineIndex;
			}

			// end equals pos here. For later lines, start sits on the previous '|' and is stepped
			// past it; on the last character, end is stepped so that character is kept.
			if (text.charAt(pos) == '|' || pos == text.length() - 1) {
				if (lineIndex > 0) {
					start++;
				}
				if (pos == text.length() - 1) {
					end++;
				}
				String lineText = text.substring(start, end);
				if (hasMarker) {
					lines[lineIndex] = new TextLine(hasMarker);
				} else {
					lines[lineIndex] = new TextLine();
				}

				TextLine line = lines[lineIndex];
				// Per line there is room for 5 icons, 25 tokens, 30 wrapped tokens and 30 color
				// entries; -1 marks an unused color slot.
				line.icons = new ImageBox[5];
				line.tokens = new String[25];
				line.wrappedTokens = new String[30];
				line.colorIndices = new int[30];
				line.colorValues = new int[30];
				for (int slot = 0; slot < 30; slot++) {
					line.colorIndices[slot] = -1;
					line.colorValues[slot] = -1;
				}
				line.colorCount = 0;

				// split the line into text tokens; "$" stands for an icon
				int tokenStart = 0;
				int charIndex = 0;
				int iconCount = 0;
				int tokenCount = 0;
				boolean inTag = false;
				int scanIndex = 0;
				while (scanIndex < lineText.length()) {
					scan: {
						// An opening '#' ends any pending text and pushes the '$' placeholder.
						// tokenStart moves to the '#', so the closing '#' cuts out the whole tag
						// with both hashes.
						if (lineText.charAt(scanIndex) == '#') {
							if (!inTag) {
								if (tokenStart == charIndex) {
									line.tokens[tokenCount++] = "$";
									tokenStart = charIndex;
									inTag = true;
									break scan;
								}
								line.tokens[tokenCount++] = lineText.substring(tokenStart, charIndex);
								inTag = true;
								line.tokens[tokenCount++] = "$";
								tokenStart = charIndex;
							} else {
								String tag = lineText.substring(tokenStart, charIndex + 1);
								String tagName = tag.substring(1, tag.length() - 1);
								int colorToken;
								if (tagName.equals("S_COLOR_1")) {
									// A color entry points at the placeholder's index, and
									// tokenCount is wound back so the next text takes that index
									// and the color. For "a#S_COLOR_1#b" the tokens end as "a" and
									// "b", with a color entry on index 1.
									line.colorIndices[line.colorCount] = tokenCount - 1;
									line.colorValues[line.colorCount++] = 16777215;
									colorToken = tokenCount - 1;
								} else if (tagName.equals("S_COLOR_2")) {
									line.colorIndices[line.colorCount] = tokenCount - 1;
									line.colorValues[line.colorCount++] = 0;
									colorToken = tokenCount - 1;
								} else if (tagName.equals("S_COLOR_3")) {
									line.colorIndices[line.colorCount] = tokenCount - 1;
									line.colorValues[line.colorCount++] = 16711680;
									colorToken = tokenCount - 1;
								} else {
									colorToken = -1;
								}
								if (colorToken != -1) {
									// a color tag replaces the icon placeholder
									tokenCount = colorToken;
									line.tokens[tokenCount] = null;
								} else {
									// Any other tag becomes an icon, and icons pair with '$'
									// placeholders in order.
									line.addIcon(tag, iconCount++);
								}
								tokenStart = charIndex + 1;
								inTag = false;
							}
						}

						// Trailing text is pushed at the last character; after a closing '#',
						// tokenStart is past charIndex, so nothing is added.
						if (scanIndex == lineText.length() - 1 && tokenStart <= charIndex) {
							line.tokens[tokenCount++] = lineText.substring(tokenStart, charIndex + 1);
						}
					}
					scanIndex++;
					charIndex++;
				}

				int lineWidth = 0;
				int lineHeight = 0;
				int iconIndex = 0;
				// Width sums icon widths and font string widths, and height is the tallest token.
				// Placeholders are matched by reference to the '$' literal, and the n-th uses the
				// n-th icon.
				for (int tok = 0; tok < 25 && line.tokens[tok] != null; tok++) {
					if (line.tokens[tok] == "$") {
						if (lineHeight < line.icons[iconIndex].bounds.height) {
							lineHeight = line.icons[iconIndex].bounds.height;
						}
						lineWidth += line.icons[iconIndex++].bounds.width;
					} else {
						lineWidth += font.stringWidth(line.tokens[tok]);
						if (lineHeight < font.getHeight()) {
							lineHeight = font.getHeight();
						}
					}
				}

				// A marked line is three times as tall, so a 12-pixel line with a marker measures
				// 36.
				if (line.marked) {
					line.height = lineHeight * 3;
				} else {
					line.height = lineHeight;
				}
				line.width = lineWidth;

				// wrap the line into rows; "&" marks a row break
				if (line.width > 0 && line.width > maxWidth) {
					int wrapCount = 0;
					// The color entries are copied first because colorIndices is rewritten below
					// to point at wrapped slots, while the lookup by original token index needs
					// the old entries.
					int[] savedIndices = new int[30];
					int[] savedColors = new int[30];
					for (int slot = 0; slot < 30; slot++) {
						savedIndices[slot] = line.colorIndices[slot];
						savedColors[slot] = line.colorValues[slot];
					}
					line.rowHeights = new int[30];
					int rowWidth = 0;
					int rowHeight = 0;
					int icon = 0;
					int out = 0;
					int row = 0;
					for (int tok = 0; tok < 25 && line.tokens[tok] != null; tok++) {
						if (line.tokens[tok] == "$") {
							if (rowHeight < line.icons[icon].bounds.height) {
								rowHeight = line.icons[icon].bounds.height;
							}
							// An icon that would overflow still goes at the end of the current
							// row, and the break comes after it.
							if (rowWidth + line.icons[icon].bounds.width > maxWidth) {
								line.wrappedTokens[out++] = "$";
								line.wrappedTokens[out++] = "&";
								line.rowHeights[row++] = rowHeight;
								rowHeight = 0;
								// The icon closes its row, so the next row starts empty.
								rowWidth = 0;
								icon++;
								continue;
							} else {
								line.wrappedTokens[out++] = "$";
							}
							rowWidth += line.icons[icon++].bounds.width;
						} else {
							int wordsWidth = 0;
							int lastBreak = 0;
							int wordIndex = 0;
							// The saved entries name tokens, so the color is the one whose index is tok.
							int tokenColor = -1;
							for (int slot = 0; slot < 30; slot++) {
								if (savedIndices[slot] == tok) {
									tokenColor = savedColors[slot];
								}
							}
							String[] words = GameUtils.split(line.tokens[tok], ' ');
							int word = 0;
							while (word < words.length) {
								int wordWidth = font.stringWidth(words[word]);
								// An overflowing word closes the row. This token's color is
								// recorded against the wrapped slot before the '&', and the row
								// height is at least the font height.
								if (rowWidth + wordsWidth + wordWidth > maxWidth) {
									if (line.wrappedTokens[out + 1] == null) {
										out++;
										line.wrappedTokens[out] = "" + words[word];
									} else {
										out++;
										line.wrappedTokens[out] = new StringBuffer().append(line.wrappedTokens[out])
												.append(words[word]).toString();
									}
									line.colorIndices[wrapCount] = out - 1;
									line.colorValues[wrapCount++] = tokenColor;
									line.wrappedTokens[out++] = "&";
									rowWidth = 0;
									wordsWidth = 0;
									if (rowHeight < font.getHeight()) {
										rowHeight = font.getHeight();
									}
									line.rowHeights[row++] = rowHeight;
									rowHeight = 0;
									lastBreak = wordIndex;
								}
								wordsWidth += wordWidth;
								if (line.wrappedTokens[out] == null) {
									line.wrappedTokens[out] = "" + words[word];
								} else {
									line.wrappedTokens[out] = new StringBuffer().append(line.wrappedTokens[out])
											.append(words[word]).toString();
								}
								if (word == words.length - 1 && lastBreak <= wordIndex) {
									if (line.wrappedTokens[out + 1] == null) {
										out++;
										line.wrappedTokens[out] = "" + words[word];
									} else {
										out++;
										line.wrappedTokens[out] = new StringBuffer().append(line.wrappedTokens[out])
												.append(words[word]).toString();
									}
									line.colorIndices[wrapCount] = out - 1;
									line.colorValues[wrapCount++] = tokenColor;
									line.wrappedTokens[out++] = "&";
									line.rowHeights[row++] = font.getHeight();
								}
								word++;
								wordIndex++;
							}
						}
					}

					// The wrapped height is the sum of the row heights and the width that of the
					// widest wrapped token; a marked wrapped line is made four times taller.
					int totalHeight = 0;
					for (int slot = 0; slot < line.rowHeights.length; slot++) {
						if (line.rowHeights[slot] != 0) {
							totalHeight += line.rowHeights[slot];
						}
					}

					int widest = 0;
					for (int slot = 0; slot < line.wrappedTokens.length; slot++) {
						if (line.wrappedTokens[slot] != null) {
							int tokenWidth = font.stringWidth(line.wrappedTokens[slot]);
							if (widest < tokenWidth) {
								widest = tokenWidth;
							}
						}
					}

					if (line.marked) {
						line.height = totalHeight << 2;
					} else {
						line.height = totalHeight;
					}
					line.width = widest;
				}
				start = end;
				lineIndex++;
				hasMarker = false;
			}

			pos++;
			end++;
		}

		lineCount = lineIndex;
		markerCount = markerSlot;

		if (markers != null) {
			focusIndex = markers[0];
		}
	}

	public final void placeAnchors(int x, int y) {

		int char_index = 0;
		if (markers != null) {
			int tag_idx = 0;

			while (tag_idx < markers.length) {
				if (markers[tag_idx] != -1) {
					anchors[char_index].lineIndex = (short) markers[tag_idx];
					int curr_state = 0;
					int token = 0;

					while (token < markers[tag_idx]) {
						curr_state += lines[token].height + (lineGap << 1);
						token++;
					}
					anchors[char_index++].setBounds(x, y + curr_state, contentWidth, lines[anchors[char_index - 1].lineIndex].height);

				}
				tag_idx++;

			}
		}
	}

	/**
	 * The width is the widest line plus padding on both sides, and the height is the summed line
	 * heights plus 2 * lineGap per line. Widths 80 and 100 with heights 10 and 12 give 104 by 26;
	 * lineCount must already be set by parse.
	 */
	public final void measure() {
		int widest = 0;
		int totalHeight = 0;

		int index = 0;
		while (index < 20 && lines[index] != null) {
			if (widest < lines[index].width) {
				widest = lines[index].width;
			}
			totalHeight += lines[index].height;
			index++;
		}

		contentWidth = widest;
		contentHeight = totalHeight;

		contentWidth += padding << 1;
		contentHeight += lineCount * (lineGap << 1);
	}

	/**
	 * Removes the frame opened by the last show or showAt, through its handle.
	 */
	public final void hide() {
		visible = false;
		Effects.remove(layoutHandle);
		mode = 0;
	}

	public final void paint(Graphics g) {
		if (visible) {
			int x = originX;
			int y = originY + lineGap + 1;

			for (int lineIdx = 0; lineIdx < 20; lineIdx++) {
				int lineX = x;
				if (lines[lineIdx] == null) {
					return;
				}
				// Alignment 3 centres each line in the content width, so a 60-pixel line in 104
				// moves right by 22.
				if (align == 3) {
					lineX += contentWidth - lines[lineIdx].width >> 1;
				}

				if (focusIndex == lineIdx && style == 1) {
					g.setColor(highlightColor);
					g.fillRect(x + padding, y, contentWidth - padding, lines[lineIdx].height);
				}

				int savedColor = 0;
				// A textColor other than -1 applies to the first line only and is restored after
				// it.
				if (textColor != -1 && lineIdx == 0) {
					savedColor = font.getColor();
					font.setColor(textColor);
				}

				TextLine line = lines[lineIdx];
				int rowY = y;
				int cursorX = lineX;
				int rowStartX = cursorX;
				int previousColor = 0;
				if (line.rowHeights != null) {
					int row = 0;
					int icon = 0;
					for (int tok = 0; tok < 30 && line.wrappedTokens[tok] != null; tok++) {
						// '&' returns to the line's left edge and moves down by the height of the
						// finished row.
						if (line.wrappedTokens[tok] == "&") {
							cursorX = rowStartX;
							rowY += line.rowHeights[row++];
						} else if (line.wrappedTokens[tok] != "$") {
							int colorChanged = -1;
							for (int slot = 0; slot < 30; slot++) {
								// In the wrapped form only color values above zero are applied,
								// while the unwrapped branch below also accepts zero; the previous
								// font color is restored after the token.
								if (line.colorIndices[slot] == tok && line.colorValues[slot] > 0) {
									previousColor = font.getColor();
									font.setColor(line.colorValues[slot]);
									colorChanged = 0;
									break;
								}
							}
							// Text is centred in its row, so an 18-pixel row with a 12-pixel font
							// draws 3 pixels below the row top.
							font.drawString(g, line.wrappedTokens[tok], cursorX, rowY + (line.rowHeights[row] - font.getHeight() >> 1), 20);
							cursorX += font.stringWidth(line.wrappedTokens[tok]);
							if (colorChanged == 0) {
								font.setColor(previousColor);
							}
						} else {
							// Icons take their position from the cursor here, so each paint moves
							// them.
							line.icons[icon].bounds.x = (short) cursorX;
							line.icons[icon].bounds.y = (short) rowY;
							line.icons[icon].setPosition(cursorX, rowY);
							line.icons[icon].paint(g);
							cursorX += line.icons[icon++].bounds.width;
						}
					}
				} else {
					int icon = 0;
					for (int tok = 0; tok < 25 && line.tokens[tok] != null; tok++) {
						if (line.tokens[tok] != "$") {
							int colorChanged = -1;
							for (int slot = 0; slot < 30; slot++) {
								if (line.colorIndices[slot] == tok && line.colorValues[slot] >= 0) {
									previousColor = font.getColor();
									font.setColor(line.colorValues[slot]);
									colorChanged = 0;
									break;
								}
							}
							font.drawString(g, line.tokens[tok], cursorX, rowY + (line.height - font.getHeight() >> 1), 20);
							cursorX += font.stringWidth(line.tokens[tok]);
							if (colorChanged == 0) {
								font.setColor(previousColor);
							}
						} else {
							line.icons[icon].bounds.x = (short) cursorX;
							line.icons[icon].bounds.y = (short) rowY;
							line.icons[icon].paint(g);
							cursorX += line.icons[icon++].bounds.width;
						}
					}
				}

				if (textColor != -1 && lineIdx == 0) {
					font.setColor(savedColor);
				}

				// Steps down by the line height plus 2 * lineGap, the same step measure and
				// placeAnchors use.
				y += lines[lineIdx].height + (lineGap << 1);
			}
		}
	}

}

package app.ui;

import game.Game;
import game.GameUtils;
import game.i.ButtonSequence;

import app.graphics.font.Font;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Component {
    public String text;
    private String caption;
    private String[] lines;
    private int lineCount;
    private int maxLines = 30;
    public Font font;
    public int page;
    public int pageCount;
    private boolean paged;
    private boolean scrollable;
    private int scrollOffset;
    private int scrollVelocity;
    private int visibleCount;
    private Label hint;
    private int linesPerPage;

    private boolean animated;
    private int direction;
    private short marqueeOffset;
    private int marqueeWidth;

    /**
     * Creates a text item whose bounds come from the given UI form entry.
     * 
     * @param confIndex form index passed to {@link UiResources#getRect}.
     * @param rectIndex entry index within that form.
     */
    public TextItem(int confIndex, int rectIndex) {
        super();
        this.caption = "";
        this.paged = false;
        this.scrollable = false;
        this.scrollOffset = 0;
        this.scrollVelocity = 0;
        this.visibleCount = 0;
        this.hint = null;
        this.animated = false;
        this.direction = -1;
        this.marqueeOffset = 0;
        this.marqueeWidth = 0;
        this.page = 0;
        this.pageCount = 0;
        this.font = Game.font;
        short[] xywh = UiResources.getRect(confIndex, rectIndex);
        this.bounds = new Rect(xywh);
        this.align = 3;
        this.visible = true;
        this.color = -1;
        this.lineCount = 0;
    }

    /**
     * Sets the caption string.
     * 
     * @param caption the caption string
     */
    public final void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Returns the current caption string.
     * 
     * @return the caption
     */
    public final String getCaption() {
        return this.caption;
    }

    /**
     * Enables single-line marquee (auto-scroll) mode; the argument is ignored.
     * 
     * @param apply ignored
     */
    public final void startMarquee(boolean apply) {
        this.animated = true;
        // This caps the line array of this item from its next setText on.
        this.maxLines = 15;
    }

    public final void enableScroll(boolean enabled) {
        // The argument is ignored and scrolling is always switched on, so the else branch never
        // runs.
        this.scrollable = true;
        if (this.scrollable) {
            this.maxLines = 80;
        }
        else {
            this.maxLines = 15;
        }
    }

    public final void enablePaging(boolean enabled) {
        // The argument is ignored and paging is always on. Setting maxLines to 150 affects this
        // item's lines from its next setText on.
        this.paged = true;
        if (this.paged) {
            this.maxLines = 150;
        }
        else {
            this.maxLines = 15;
        }
    }

    public TextItem(int confIndex, int rectIndex, String text) {
        super();
        this.caption = "";
        this.paged = false;
        this.scrollable = false;
        this.scrollOffset = 0;
        this.scrollVelocity = 0;
        this.visibleCount = 0;
        this.hint = null;
        this.animated = false;
        this.direction = -1;
        this.marqueeOffset = 0;
        this.marqueeWidth = 0;
        this.page = 0;
        this.pageCount = 0;
        this.font = Game.font;
        // Bounds always come from form 3, entry 3, whatever the arguments. The text argument is
        // also dropped, since layoutText(null) only allocates lines.
        short[] xywh = UiResources.getRect(3, 3);
        this.bounds = new Rect(xywh);
        this.align = 3;
        this.visible = true;
        this.text = null;
        this.color = -1;
        this.lineCount = 0;
        this.layoutText(null);
    }

    /**
     * Sets the display text and lays it out again from the first line.
     * 
     * @param text the string to display
     */
    public final void setText(String text) {
        this.text = text;
        this.lines = null;
        this.page = 0;
        this.lineCount = 0;
        if (this.lines == null) {
            this.lines = new String[this.maxLines];
        }

        this.layoutText(this.text);
        this.scrollOffset = 0;
    }

    /**
     * Splits input text into display lines at '|' separators and width limits.
     * 
     * @param text the raw text to lay out
     */
    private void layoutText(String text) {
        if (this.lines == null) {
            this.lines = new String[this.maxLines];
        }
        if (text == null) {
            return;
        }
        if (this.animated) {
            this.lines[0] = text;
            this.lineCount = 1;
            this.marqueeWidth = this.font.stringWidth(text);
            this.direction = -1;
            this.marqueeOffset = 0;
            return;
        }
        int segmentStart = 0;
        int charIndex = 0;
        int segmentCount = 0;
        int currentWidth = 0;
        // Segments past maxLines are dropped, as are lines past the line array.
        String[] paragraphs = new String[this.maxLines];
        for (int i = 0; i < text.length() && segmentCount < paragraphs.length; ++i, ++charIndex) {
            // A segment closes at each '|' or at the last character. At a last character other
            // than '|' the end is moved one step forward so that character is kept, e.g. "ab|c"
            // gives "ab" and "c".
            if (text.charAt(i) == '|' || charIndex == text.length() - 1) {
                if (charIndex == text.length() - 1 && text.charAt(i) != '|') {
                    ++charIndex;
                }
                paragraphs[segmentCount++] = text.substring(segmentStart, charIndex);
                segmentStart = charIndex + 1;
            }
        }

        int lineIndex = 0;
        for (int p = 0; p < paragraphs.length && paragraphs[p] != null && lineIndex < this.lines.length; ++p) {
            String[] words = GameUtils.split(paragraphs[p], ' ');
            for (int w = 0; w < words.length; ++w) {
                int wordWidth = this.font.stringWidth(words[w]);
                // A word that would go past the width starts the next line. Words are joined
                // as they are, since split keeps the separator.
                if (currentWidth + wordWidth > this.bounds.width) {
                    if (lineIndex + 1 == this.lines.length) {
                        break;
                    }
                    if (this.lines[lineIndex + 1] == null) {
                        this.lines[++lineIndex] = words[w];
                    }
                    else {
                        this.lines[++lineIndex] = new StringBuffer().append(this.lines[lineIndex]).append(words[w]).toString();
                    }
                    ++this.lineCount;
                    currentWidth = wordWidth;
                    continue;
                }
                if (this.lines[lineIndex] == null) {
                    this.lines[lineIndex] = words[w];
                }
                else {
                    this.lines[lineIndex] = new StringBuffer().append(this.lines[lineIndex]).append(words[w]).toString();
                }
                currentWidth += wordWidth;
            }
            // Each paragraph ends its line, so a '|' always forces a line break.
            ++lineIndex;
            ++this.lineCount;
            currentWidth = 0;
        }

        if (this.paged) {
            int pageLines = 0;
            int pages = 1;
            int accumHeight = 0;
            boolean newPage = false;
            // Each layout counts its pages anew; text that fits one page has one.
            this.pageCount = pages;
            for (int i = 0; i < this.lines.length && this.lines[i] != null; ++i) {
                if (accumHeight + this.font.getHeight() > this.bounds.height) {
                    accumHeight = 0;
                    ++pages;
                    newPage = true;
                    this.pageCount = pages;
                }
                accumHeight += this.font.getHeight();
                if (!newPage) {
                    // linesPerPage counts the lines on the first page: the lines that fit, or all
                    // lines when the text fits one page.
                    this.linesPerPage = ++pageLines;
                }
            }
        }
    }

    /**
     * Renders the text item, honoring scrolling, paging and marquee modes.
     * 
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        // Compares references to the empty literal, so an equal but separate empty string is still
        // drawn.
        if (!this.visible || this.text == null || this.text == "") {
            return;
        }
        int oldIndex = 0;
        if (this.color != -1) {
            oldIndex = this.font.getColor();
            this.font.setColor(this.color);
        }
        if (this.paged || this.animated || this.scrollable) {
            // The first branch runs when paged, or when both animated and scrollable are set. The
            // second runs for scroll-only. The else branch runs for marquee only.
            if (this.paged || !this.animated || this.scrollable) {
                if (this.paged || this.animated || !this.scrollable) {
                    int pageOffset = 0;
                    for (int i = this.page * this.linesPerPage; i < this.page * this.linesPerPage + this.linesPerPage; ++i) {
                        if (this.lines[i] != null && i <= this.lineCount) {
                            this.font.drawString(g, this.lines[i], this.bounds.x, this.bounds.y + this.font.getHeight() * pageOffset, 0);
                        }
                        ++pageOffset;
                    }
                }
                else {
                    this.visibleCount = this.bounds.height / this.font.getHeight();
                    g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                    int drawn = 0;
                    for (int i = this.scrollOffset; i < this.lines.length && drawn < this.visibleCount; ++i, ++drawn) {
                        if (this.lines[i] != null && i <= this.lineCount) {
                            if (this.align == 3) {
                                this.font.drawString(g, this.lines[i], this.bounds.x + (this.bounds.width - this.font.stringWidth(this.lines[i]) >> 1), this.bounds.y + this.font.getHeight() * drawn, 0);
                            }
                            else {
                                this.font.drawString(g, this.lines[i], this.bounds.x, this.bounds.y + this.font.getHeight() * drawn, 0);
                            }
                        }
                    }
                    g.setClip(0, 0, 240, 378);
                }
            }
            else {
                g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height + 20);
                this.font.drawString(g, this.lines[0], this.bounds.x + this.marqueeOffset, this.bounds.y + (this.bounds.height - this.font.getHeight() >> 1), 0);
                if (this.marqueeWidth > this.bounds.width) {
                    int extra = this.marqueeWidth - this.bounds.width;
                    // The direction flips once the text's end has passed the right edge or its
                    // start is back at the left edge, so it swings 3 pixels per frame.
                    if (this.bounds.x + this.marqueeOffset < this.bounds.x - extra || this.bounds.right + this.marqueeOffset > this.bounds.right) {
                        this.direction = -this.direction;
                    }
                    this.marqueeOffset += 3 * this.direction;
                }
                g.setClip(0, 0, 240, 378);
            }
        }
        else {
            for (int i = 0; i < this.lines.length; i++) {
                if (this.lines[i] != null) {
                    if (i > this.lineCount) {
                        continue;
                    }
                    if (this.align == 3) {
                        this.font.drawString(g, this.lines[i], this.bounds.x + (this.bounds.width - this.font.stringWidth(this.lines[i]) >> 1), this.bounds.y + this.font.getHeight() * i, 0);
                    }
                    else {
                        this.font.drawString(g, this.lines[i], this.bounds.x, this.bounds.y + this.font.getHeight() * i, 0);
                    }
                }
            }
        }
        if (this.color != -1) {
            this.font.setColor(oldIndex);
        }
        if (this.hint != null && this.visibleCount < this.lineCount) {
            int max = this.lineCount;
            if (this.scrollOffset > max) {
                this.hint.setProgress(max, max);
            }
            else {
                this.hint.setProgress(this.scrollOffset, max);
            }
            this.hint.paint(g);
        }
    }

    /**
     * Returns the component type of text items.
     * 
     * @return 6
     */
    public final int getType() {
        return 6;
    }

    /**
     * Updates TextItem state each frame, handling scroll input and paging input.
     * Returns true when a paging key was handled.
     * 
     * @return whether a paging key was handled
     */
    public final boolean update() {
        this.scrollOffset += this.scrollVelocity;
        this.scrollVelocity--;
        if (this.scrollVelocity <= 0) {
            this.scrollVelocity = 0;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        // With lineCount 0, this clamp sets the offset to -1.
        if (this.scrollOffset >= this.lineCount - 1) {
            this.scrollOffset = this.lineCount - 1;
        }
        if (this.scrollable && this.visibleCount <= this.lineCount - 1) {
            if (ButtonSequence.isNewPress(1) || ButtonSequence.isHeld(1)) {
                --this.scrollOffset;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            if (ButtonSequence.isNewPress(2) || ButtonSequence.isHeld(2)) {
                ++this.scrollOffset;
                if (this.scrollOffset >= this.lineCount - 1) {
                    this.scrollOffset = this.lineCount - 1;
                }
            }
            if (ButtonSequence.isNewPress(262144) || Engine.dragging) {
                if (this.bounds.containsPoint(Engine.pointer) && Engine.dragging) {
                    this.scrollVelocity = (Engine.pointer.y - Engine.lastPointer.y) / 10;
                }
                if (this.hint != null && this.hint.bounds.containsPoint(Engine.pointer)) {
                    // Maps the touch position on the hint bar to a line, in proportion to the bar's
                    // height.
                    this.scrollOffset = (Engine.pointer.y - this.hint.bounds.y) * (this.lineCount - 1) / this.hint.bounds.height;
                }
            }
        }
        if (this.paged) {
            if (ButtonSequence.isNewPress(1) || ButtonSequence.isNewPress(2)) {
                return true;
            }
            if (ButtonSequence.isNewPress(4)) {
                // Paging wraps around both ways: left from page 0 goes to the last page, and right
                // from the last page goes to 0.
                if (this.page - 1 < 0) {
                    this.page = this.pageCount - 1;
                }
                else {
                    --this.page;
                }
                return true;
            }
            if (ButtonSequence.isNewPress(8)) {
                if (this.page + 1 >= this.pageCount) {
                    this.page = 0;
                }
                else {
                    ++this.page;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the laid-out lines and the hint label.
     */
    public final void clear() {
        super.clear();
        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; i++) {
                this.lines[i] = null;
            }
            this.lines = null;
        }
        if (this.hint != null) {
            this.hint.clear();
        }
    }

    /**
     * Replaces the scrollbar hint label, which is always created at 14, 4.
     * 
     * @param x       not used
     * @param y       not used
     * @param caption hint text
     */
    public final void setHint(int x, int y, String caption) {
        // x and y are ignored and the hint is always placed at 14, 4. An old hint is cleared
        // before it is replaced.
        if (this.hint == null) {
            this.hint = new Label(14, 4, caption);
        }
        else {
            this.hint.clear();
            this.hint = null;
            this.hint = new Label(14, 4, caption);
        }
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A generic Canvas that displays text with scrolling and an optional pre-title.
 * Useful for displaying "about" or "licence" text, or an "about" screen. For
 * these kinds of uses, the UP and DOWN keys are used to scroll the content of
 * the canvas. Additionally, you can put command shortcuts on the LEFT and
 * RIGHT keys by using the PagedTextCanvas.setLeftCommand() and
 * PagedTextCanvas.setRightCommand() methods.
 * 
 * @see #setLeftCommand
 * @see #setRightCommand
 */
public class PagedTextCanvas extends CommandCanvas {
  /**
   * An optional command that does not display an action on the soft menu,
   * but is mapped to the LEFT key on a keypad. When not used, this will be
   * null.
   */
  protected Command leftCommand = null;

  /**
   * An optional command that does not display an action on the soft menu,
   * but is mapped to the RIGHT key on a keypad. When not used, this will be
   * null.
   */
  protected Command rightCommand = null;

  /**
   * The preferred font for the title. Default is
   * <code>Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);</code> .
   * If the title would not fit when using PagedTextCanvas.boldFont,
   * PagedTextCanvas.bodyFont is tried, then PagedTextCanvas.smallFont is used.
   */
  protected Font boldFont;

  /**
   * The font to be used for the title if it's too long to draw with
   * PagedTextCanvas.boldFont. Default is
   * <code>Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);</code>
   * . It is also the default font for the text.
   */
  protected Font bodyFont;

  /**
   * The alternate font to be used for the title if it's too long to draw with
   * PagedTextCanvas.boldFont and PagedTextCanvas.bodyFont. Default is
   * <code>Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);</code> .
   */
  protected Font smallFont;

  /**
   * The font to be used for display of the text.
   */
  protected Font textFont;

  /**
   * An override for the way the title is drawn.
   */
  protected Font overrideFont;

  /**
   * The optional text to be displayed above the text.
   * This can be used when the same text canvas is shared
   * to display various contents.
   */
  protected String title;

  /**
   * The list of text lines to be displayed, each item being a
   * {@link String String} object, that has been wrapped to fit
   * the screen width. The list must be set by a call to
   * PagedTextCanvas#setText.
   * 
   * @see PagedTextCanvas#setText(String)
   */
  protected Vector lines;

  /**
   * The top line index that will be displayed, within the PagedTextCanvas.lines list.
   */
  protected int scrollOffset;

  /**
   * The end index of the list of items in PagedTextCanvas.lines that will be displayed.
   */
  protected int visibleEnd;

  /**
   * The scrolling direction (1 = down, -1 = up). This indicates the direction
   * that the list will be scrolled when re-painted. This value is set in
   * PagedTextCanvas#scrollUp or PagedTextCanvas#scrollDown and used within
   * PagedTextCanvas#drawContent.
   * 
   * @see #scrollUp
   * @see #scrollDown
   */
  protected int scrollDir;

  /**
   * The red component of the text color.
   * Default is 255 (white).
   */
  protected int listRed;

  /**
   * The green component of the text color.
   * Default is 255 (white).
   */
  protected int listGreen;

  /**
   * The blue component of the text color.
   * Default is 255 (white).
   */
  protected int listBlue;

  /**
   * The red component of the highlight color.
   * The "highlight" color is used for the pre-title,
   * and the scroll arrows.
   */
  protected int accentRed;

  /**
   * The green component of the highlight color.
   */
  protected int accentGreen;

  /**
   * The blue component of the highlight color.
   */
  protected int accentBlue;

  /**
   * Creates a new PagedTextCanvas.
   * 
   * @param d
   *          the Display that will show the canvas.
   */
  public PagedTextCanvas(Display d) {
    super(d);
    // The background fields come from the parent class. They are reset to black here.
    this.bgBlue = 0;
    this.bgGreen = 0;
    this.bgRed = 0;
    listBlue = 255;
    listGreen = 255;
    listRed = 255;

    // The accent color is red on color displays and white otherwise.
    if (d.isColor()) {
      accentRed = 255;
      accentGreen = 0;
      accentBlue = 0;
    } else {
      accentBlue = 255;
      accentGreen = 255;
      accentRed = 255;
    }

    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // The text font refers to the same Font object as bodyFont.
    textFont = bodyFont;
    overrideFont = null;

    title = null;
    lines = null;

    scrollOffset = 0;
    scrollDir = 0;
  }

  /**
   * Sets the command that will be generated when the user presses the
   * "left" button while displaying this PagedTextCanvas.
   * 
   * @param cmd
   *          the command to send when the left button is pressed
   */
  public void setLeftCommand(Command cmd) {
    leftCommand = cmd;
  }

  /**
   * Sets the command that will be generated when the user presses the
   * "right" button while displaying this PagedTextCanvas.
   * 
   * @param cmd
   *          the command to send when the right button is pressed
   */
  public void setRightCommand(Command cmd) {
    this.rightCommand = cmd;
  }

  /*
   * Sets the color of text to be used to display the pre-title,
   * and the scroll arrows.
   */
  public void setAccentColor(int red, int green, int blue) {
    accentRed = red;
    accentGreen = green;
    accentBlue = blue;
  }

  /*
   * Sets the color of the text to be displayed in the text box.
   */
  public void setListColor(int red, int green, int blue) {
    this.listRed = red;
    this.listGreen = green;
    this.listBlue = blue;
  }

  /**
   * Sets the text that is to be displayed in this text canvas.
   * 
   * @param text
   *          the text
   */
  public void setText(String text) {
    // Clearing first makes wrapText start a new vector instead of appending to the old text.
    lines = null;
    lines = wrapText(lines, text, this.textFont, getWidth());
    // New text always shows from the top.
    scrollOffset = 0;
    scrollDir = 0;
  }

  /**
   * Appends the text followed by the given number of empty lines.
   */
  public void setTextPadded(String text, int lineCount) {
    appendText(text);
    for (int i = 0; i < lineCount; i++) {
      // Padding lines are empty strings. They are not drawn but each still takes a row.
      lines.addElement("");
    }
  }

  /**
   * Appends text that is to be displayed in this text canvas.
   * 
   * @param text
   *          the text
   */
  public void appendText(String text) {
    // Lines are wrapped at the canvas width at the time of the call. They are not re-wrapped
    // later.
    lines = wrapText(lines, text, this.textFont, getWidth());
    scrollOffset = 0;
    scrollDir = 0;
  }

  /**
   * Sets the title that is to be displayed in this text canvas.
   * This allows one text canvas to be shared between multiple
   * uses. The title may be set to null.
   * 
   * @param text
   *          the title text
   */
  public void setTitle(String text) {
    this.title = text;
  }

  /**
   * Scrolls the list up. If the list is already at the topmost item, does
   * nothing.
   */
  private void scrollUp() {
    if (scrollOffset == 0) {
      return;
    }
    // Only the direction is recorded. drawContent moves the offset by one page on the next paint.
    this.scrollDir = -1;
    repaint();
  }

  /**
   * Scrolls the list down. If the list is already completely displayed, does
   * nothing.
   */
  private void scrollDown() {
    // visibleEnd comes from the last paint, and lines must already be set.
    if (visibleEnd >= lines.size()) {
      return;
    }
    this.scrollDir = 1;
    repaint();
  }

  /**
   * Called when a key is pressed. Translates the key code to a game action and
   * scrolls up or down, or sends the matching command, as needed.
   * 
   * @param keyCode
   *          the code of the key that was pressed
   */
  protected void keyPressed(int keyCode) {
    // Game actions are checked first. The raw key codes below are tried only when nothing above
    // has handled the key.
    int keyAction = getGameAction(keyCode);
    
    // Without a listener or first command, FIRE falls through to the raw key code checks.
    if (keyAction == FIRE && commandListener != null && firstCommand != null) {
      commandListener.commandAction(firstCommand, this);
      return;
    }
    if (keyAction == UP) {
      scrollUp();
      return;
    }
    if (keyAction == DOWN) {
      scrollDown();
      return;
    }
    if(keyAction == LEFT && commandListener != null && leftCommand != null) {
      commandListener.commandAction(leftCommand, this);
      return;
    }
    if(keyAction == RIGHT && commandListener != null && rightCommand != null) {
      commandListener.commandAction(rightCommand, this);
      return;
    }

    if (keyCode == keyFire && commandListener != null && firstCommand != null) {
      commandListener.commandAction(firstCommand, this);
      return;
    }
    if (keyCode == keyUp) {
      scrollUp();
      return;
    }
    if (keyCode == keyDown) {
      scrollDown();
      return;
    }
    if(keyCode == keyLeft && commandListener != null && leftCommand != null) {
      commandListener.commandAction(leftCommand, this);
      return;
    }
    if(keyCode == keyRight && commandListener != null && rightCommand != null) {
      commandListener.commandAction(rightCommand, this);
      return;
    }
  }

  /**
   * Draws the text canvas.
   * 
   * @param g
   *          the Graphics object that will draw the canvas.
   * @see #drawContent(Graphics)
   */
  protected void paint(Graphics g) {
    drawContent(g);
  }

  /*
   * Decides if the title (at the given font) will fit on one line.
   */
  private final boolean fitsWidth(Font f, String title) {
    // A third of the font height is kept free on each side. For example, a height of 15 on a
    // 240-wide screen needs a title narrower than 230.
    int gap = f.getHeight() / 3;
    return f.stringWidth(title) < getWidth() - (gap * 2);
  }


  /**
   * Draws the text canvas. If a pre-title has been defined, it is drawn at the
   * top in the highlight color. Then the maximum number of text lines that will
   * fit on the screen are drawn, below the pre-title. If a scrolling operation
   * is active, the text is scrolled by one page.
   * 
   * @param g
   *          the Graphics object that will draw the canvas.
   */
  protected void drawContent(Graphics g) {
    int START_X = 2;
    int START_Y = 0;
    int screenWidth = getWidth();
    int screenHeight = getHeight();

    /* Draw solid background */
    g.setColor(this.bgRed, this.bgGreen, this.bgBlue);
    g.fillRect(0, 0, getWidth(), getHeight());

    /* Draw title, if supplied. */
    if (overrideFont != null) {
      g.setFont(overrideFont);
    }
    else if (title == null || fitsWidth(boldFont, title)) {
      g.setFont(boldFont);
    }
    else if (fitsWidth(bodyFont, title)) {
      g.setFont(bodyFont);
    }
    else {
      g.setFont(smallFont);
    }
    Font font = g.getFont();

    /* Gap is useful for scroll arrow too. */
    int gap = font.getHeight() / 3;
    if (title != null) {
      g.setColor(this.accentRed, this.accentGreen, this.accentBlue);
      g.drawString(title, START_X, START_Y, Graphics.LEFT | Graphics.TOP);
    }

    /* Draw separator line below title */
    START_Y += font.getHeight();
    // The separator is drawn in the current color. That is the accent color when a title was drawn
    // and the background color otherwise.
    int barHeight = START_Y;
    g.drawLine(START_X, barHeight, screenWidth - START_X, barHeight);
    START_Y += 2;

    /* Restore text font, list color */
    g.setFont(this.textFont);
    g.setColor(this.listRed, this.listGreen, this.listBlue);
    int ITEM_HEIGHT = this.textFont.getHeight();
    // This is the number of whole rows that fit. For example, (320 - 22) / 16 = 18.
    int visibleCount = (screenHeight - START_Y) / ITEM_HEIGHT;

    if (scrollDir != 0) {
      // Scrolling moves by a full page. Going down, the new offset is the old visibleEnd, which
      // scrollDown keeps below lines.size().
      scrollOffset += scrollDir * visibleCount;
    }

    visibleEnd = scrollOffset + visibleCount;
    if (visibleEnd > lines.size()) {
      visibleEnd = lines.size();
    }
    // Scrolling up past the top snaps back to the first page.
    if (scrollOffset < 0) {
      scrollOffset = 0;
      visibleEnd = Math.min(lines.size(), visibleCount);
    }

    int yPos = START_Y;
    for (int i = scrollOffset; i < visibleEnd; i++) {
      String item = (String)lines.elementAt(i);
      if (item.length() > 0) {
        // Text starts at x = 0, and empty lines are not drawn.
        g.drawString(item, START_X - START_X, yPos, Graphics.LEFT | Graphics.TOP);
      }
      yPos += ITEM_HEIGHT;
    }

    /* Show down arrow, if more text to be viewed */
    g.setColor(this.accentRed, this.accentGreen, this.accentBlue);
    if (visibleEnd < lines.size()) {
      // The rows widen as they go up from just above the separator, so the wedge points down. It
      // is gap rows tall.
      yPos = barHeight - 3;
      for (int i = 0; i < gap; i++) {
        int startX = screenWidth - (gap + START_X) - i;
        int endX = startX + 1 + i * 2;
        g.drawLine(startX, yPos, endX, yPos);
        yPos--;
      }
    }

    /* Show up arrow, if more text to be viewed */
    if (scrollOffset > 0) {
      // The rows widen going down from the top, so this wedge points up.
      yPos = 1;
      for (int i = 0; i < gap; i++) {
        int startX = screenWidth - (gap + START_X) - i;
        int endX = startX + 1 + i * 2;
        g.drawLine(startX, yPos, endX, yPos);
        yPos++;
      }
    }
    // The direction is cleared so later repaints do not scroll again.
    scrollDir = 0;
  }

  /**
   * Wraps text lines for the given font and screen width. Each line is added
   * as a separate element in the given Vector. Words too long for one line
   * are broken with a hyphen.
   */
  protected Vector wrapText(Vector v, String txt, Font f, int width) {
    if (v == null) {
      v = new Vector();
    }

    // Null or empty text still adds one empty line.
    if (txt == null || txt.length() == 0) {
      v.addElement("");
      return v;
    }

    int lineStartPos = 0;
    int lineEndPos = 0;
    boolean finished = false;
    while (!finished) {
      boolean hyphenated = false;
      while (!finished) {
        // When the end of the text is reached, the end is treated as the next break and this is
        // the last pass.
        int spacePos = lineEndPos + 1 < txt.length() ? txt.indexOf(" ", lineEndPos + 1) : txt.length();
        if (spacePos < 0 || spacePos >= txt.length()) {
          spacePos = txt.length();
          finished = true;
        }
        // Words are accepted while the text from the line start through the next word fits.
        if (f.substringWidth(txt, lineStartPos, spacePos - lineStartPos) <= width) {
          lineEndPos = spacePos;
          continue;
        }
        /* The next word does not fit, so the text is not done yet */
        finished = false;
        // When no word has fitted, lineEndPos is still at the space before this line, or at its
        // start on the first line or after a broken word.
        if (lineEndPos <= lineStartPos) {
          /* No whole word fits on this line: break the word */
          for (lineEndPos = spacePos - 1; f.substringWidth(txt, lineStartPos, lineEndPos - lineStartPos) > width; lineEndPos--) {}
          // One more character is dropped to make room for the hyphen.
          lineEndPos--;
          hyphenated = true;
        }
        break;
      }
      if (hyphenated) {
        v.addElement(txt.substring(lineStartPos, lineEndPos) + "-");
      }
      else {
        v.addElement(txt.substring(lineStartPos, lineEndPos));
      }
      // A broken word continues right at the break. Otherwise the space at lineEndPos is skipped.
      lineStartPos = hyphenated ? lineEndPos : lineEndPos + 1;
    }

    return v;
  }

}

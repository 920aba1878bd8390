import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen that displays a progress bar, a text message, and possibly an
 * image. The progress screen is also able to function as a "safe alert",
 * displaying a list of text lines instead of the image.
 * 
 * @see ProgressListener
 */
public class ProgressScreen extends PagedTextCanvas implements ProgressListener {

  /**
   * The image this progress screen will display, or null if no image will be
   * shown. Unless a position is given, the image will be centered on the
   * screen.
   */
  protected Image image;

  /**
   * The red component of the background color. This color is only used when
   * this ProgressScreen is used to display an image.
   */
  int imageBgRed;

  /**
   * The green component of the background color. This color is only used when
   * this ProgressScreen is used to display an image.
   */
  int imageBgGreen;

  /**
   * The blue component of the background color. This color is only used when
   * this ProgressScreen is used to display an image.
   */
  int imageBgBlue = 0;

  /**
   * The red component of the progress text color.
   */
  int textRed;

  /**
   * The green component of the progress text color.
   */
  int textGreen;

  /** The blue component of the progress text color. */
  int textBlue;

  /**
   * The red component of the progress bar fill color.
   */
  int barFillRed;

  /**
   * The blue component of the progress bar fill color.
   */
  int barFillBlue;

  /**
   * The green component of the progress bar fill color.
   */
  int barFillGreen;

  /**
   * The red component of the progress bar empty color.
   */
  int barEmptyRed;

  /**
   * The blue component of the progress bar empty color.
   */
  int barEmptyBlue;

  /**
   * The green component of the progress bar empty color.
   */
  int barEmptyGreen;

  /**
   * The horizontal position of the image on the screen, or -1 if the image
   * should be centered.
   */
  int imageX;

  /**
   * The vertical position of the image on the screen, or -1 if the image should
   * be centered.
   */
  int imageY;

  /**
   * A list of Strings containing the alert message to display on this
   * ProgressScreen when no image is set, if any.
   */
  Vector alertLines;

  /**
   * The message to display.
   */
  String message;

  /**
   * The amount of progress. This should be a percentage in the range
   * 0..100. The value -1 is reserved for not showing any progress bar, but only
   * a message.
   */
  int progress;

  /**
   * The ProgressListener to forward events to.
   */
  ProgressListener listener;

  /**
   * The font used to wrap and draw the text lines. The default is
   * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).
   */
  Font font;

  /**
   * Creates a new ProgressScreen.
   * 
   * @param display
   *          the Display on which to show the new ProgressScreen, used to
   *          determine default colors (for color and gray phones).
   */
  public ProgressScreen(Display display) {
    // The parent constructor sets the display field that is queried on the next lines, so it must
    // run first.
    super(display);
    imageBgGreen = 0;
    imageBgRed = 0;
    // Color displays get red text, a cyan fill and a red empty part. Other displays get white
    // text, a white fill and a gray empty part.
    if (this.display.isColor()) {
      textRed = 255;
      textBlue = 0;
      textGreen = 0;
      barFillRed = 0;
      barFillGreen = 255;
      barFillBlue = 255;
      barEmptyRed = 255;
      barEmptyGreen = 0;
      barEmptyBlue = 0;
    } else {
      textBlue = 255;
      textGreen = 255;
      textRed = 255;
      barFillRed = 255;
      barFillGreen = 255;
      barFillBlue = 255;
      barEmptyRed = 100;
      barEmptyGreen = 100;
      barEmptyBlue = 100;
    }
    // A value of -1 for either coordinate means centered on that axis.
    imageX = -1;
    imageY = -1;
    image = null;
    message = null;
    // A progress of -1 hides both the "Please Wait" line and the bar until onProgress sets a value
    // of 0 or more.
    progress = -1;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    alertLines = null;
    listener = null;
  }

  /**
   * Sets the text to display when no image is set. This can be used as an
   * "alert" message instead of having to show a separate Alert screen.
   * 
   * @param lines
   *          the list of Strings to show as the alert text. May be null.
   */
  public void setLines(Vector lines) {
    // The vector is kept as given and re-wrapped on every paint. It is shown only while no image
    // is set.
    this.alertLines = lines;
  }

  /**
   * Sets the image to show on this ProgressScreen.
   * 
   * @param image
   *          the image to show, or null.
   * @param x
   *          the X coordinate of the center of the image, or -1 for a
   *          horizontally centered image.
   * @param y
   *          the Y coordinate of the top of the image, or -1 for a
   *          vertically centered image.
   */
  public void setImage(Image image, int x, int y) {
    this.image = image;
    imageX = x;
    imageY = y;
  }

  /**
   * Sets the color to use for the background. This color is only used when the
   * ProgressScreen is used to display an image.
   * 
   * @param red
   *          the red component of the RGB color, from 0 to 255.
   * @param green
   *          the green component of the RGB color, from 0 to 255.
   * @param blue
   *          the blue component of the RGB color, from 0 to 255.
   */
  public void setBackground(int red, int green, int blue) {
    this.imageBgRed = red;
    this.imageBgGreen = green;
    this.imageBgBlue = blue;
  }

  /**
   * Sets the image to show on this ProgressScreen. The image will be centered
   * both horizontally and vertically.
   * 
   * @param image
   *          the image to show, or null.
   * @see #setImage(Image, int, int)
   */
  public void setImage(Image image) {
    // Passing -1 for both coordinates centers the image on both axes.
    setImage(image, -1, -1);
  }

  /**
   * Sets the ProgressListener to forward events to.
   * 
   * @param l
   *          ProgressListener that will receive the events forwarded by this
   *          listener.
   */
  public void setListener(ProgressListener l) {
    this.listener = l;
  }
  
  /**
   * Clears the progress bar.
   */
  public void clearProgress() {
    progress = -1;
  }
  
  /**
   * Clears the text message.
   */
  public void clearMessage() {
    message = null;
  }

  /**
   * Called during the processing. Typically this transports the progress
   * percentage and a message about what is currently happening.
   * 
   * @param percentage
   *          the percentage as an integer value between 0 and 100 (though
   *          percentage values of 0 or 100 may also mean that the progress
   *          indicator is in start or stop mode).
   * @param message
   *          most probably what is currently happening.
   * 
   * @return true to cancel the process, false to continue.
   */
  public boolean onProgress(int percentage, String message) {
    // The new value is stored as given. The bar assumes 0..100, and -1 hides it again.
    progress = percentage;
    this.message = message;
    repaint();
    // This waits for the pending repaint to be painted, so the update is visible even if the
    // caller goes on working on the same thread.
    serviceRepaints();
    // This screen never asks to cancel.
    return false;
  }

  /**
   * The bar is shown full and the text replaced. There is no serviceRepaints here, so painting may
   * happen later. The listener must be set before this is called.
   */
  public void onStatus(String msg) {
    progress = 100;
    message = msg;
    repaint();
    listener.onStatus(msg);
  }

  public void onError(String title, String msg) {
    // This only forwards the error. The screen itself is not repainted.
    listener.onError(title, msg);
  }
  
  /**
   * Does nothing on this screen.
   */
  public void setCancelled(boolean cancel) {
  }

  /**
   * Paints the screen. Shows the message and the progress bar, and possibly an
   * image.
   * 
   * @param g
   *          The graphics context to be used for rendering the component.
   */
  protected void paint(Graphics g) {
    // alertPadding stays 0 unless alert lines are drawn. Then the same top padding is added again
    // before the message and after "Please Wait".
    int alertPadding = 0;
    int y = 0;
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    int LINE_HEIGHT = font.getHeight();
    int barHeight = 12;
    boolean canDisplayPercentage = true;
    boolean canDisplayMessage = true;
    boolean canDisplayProgressBar = true;
    
    // The image takes precedence over alert lines, so lines set with setLines are hidden while an
    // image is set.
    if (image != null) {
      g.setColor(imageBgRed, imageBgGreen, imageBgBlue);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // With imageY at -1 the image is centered vertically. For example, a screen 320 high and an
      // image 100 high gives a top of 110.
      int x = imageX < 0 ? screenWidth / 2 : imageX;
      y = imageY < 0 ? (screenHeight - image.getHeight()) / 2 : imageY;
      g.drawImage(image, x, y, Graphics.HCENTER | Graphics.TOP);
      y += image.getHeight();
    }
    else if (alertLines != null) {
      Vector linesVector = new Vector();
      for (int i = 0; i < alertLines.size(); i++) {
        linesVector = wrapText(linesVector, (String)alertLines.elementAt(i), font, screenWidth);
      }
      // The alert layout uses the inherited background color, not the one from setBackground.
      g.setColor(bgRed, bgGreen, bgBlue);
      g.fillRect(0, 0, screenWidth, screenHeight);

      // Drop parts of the progress display until everything fits on the screen
      int height = linesVector.size() * LINE_HEIGHT + 2 * LINE_HEIGHT + barHeight + LINE_HEIGHT;
      if (height > screenHeight) {
        // Each step below gives up one more thing and recomputes the height. The order is bar
        // height, line spacing, percentage, message, then bar.
        barHeight = 6;
        height = linesVector.size() * LINE_HEIGHT + 2 * LINE_HEIGHT + barHeight + LINE_HEIGHT;
      }
      if (height > screenHeight) {
        // After this, text rows are spaced by the baseline instead of the full font height, for
        // the alert lines too.
        LINE_HEIGHT = font.getBaselinePosition();
        height = linesVector.size() * LINE_HEIGHT + 2 * LINE_HEIGHT + barHeight + LINE_HEIGHT;
      }
      if (height > screenHeight) {
        canDisplayPercentage = false;
        height = linesVector.size() * LINE_HEIGHT + 2 * LINE_HEIGHT + barHeight;
      }
      if (height > screenHeight) {
        canDisplayMessage = false;
        // Only one text line remains for "Please Wait".
        height = linesVector.size() * LINE_HEIGHT + LINE_HEIGHT + barHeight;
      }
      if (height > screenHeight) {
        canDisplayProgressBar = false;
        height = linesVector.size() * LINE_HEIGHT + LINE_HEIGHT;
      }
      
      // A quarter of the spare height goes above the text. For example, (320 - 207) / 4 = 28.
      int topPadding = (screenHeight - height) / 4;
      // This can go negative when even the smallest layout does not fit. The text then starts at
      // the top.
      if (topPadding < 0) {
        topPadding = 0;
      }
      g.setFont(font);
      g.setColor(textRed, textGreen, textBlue);
      y = topPadding;
      alertPadding = topPadding;
      for (int i = 0; i < linesVector.size(); i++) {
        String s = (String)linesVector.elementAt(i);
        g.drawString(s, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += LINE_HEIGHT;
      }
    }

    // In the image branch y is the image bottom and alertPadding is 0.
    y += alertPadding;
    g.setColor(textRed, textGreen, textBlue);
    if (canDisplayMessage) {
      if (message != null) {
        g.drawString(message, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      }
      // The message row is skipped even when no message is set, so "Please Wait" keeps its place.
      y += LINE_HEIGHT;
    }
    // canDisplayProgressBar and canDisplayPercentage can only turn false in the alert-lines
    // layout.
    if (progress >= 0) {
      g.drawString("Please Wait", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += LINE_HEIGHT + alertPadding;
      
      if (canDisplayProgressBar) {
        drawProgressBar(g, y, barHeight);
      }
      // The bar was drawn at y before this advance, so the percentage text goes just below it.
      if (canDisplayPercentage) {
        y += barHeight + 1;
        g.setColor(textRed, textGreen, textBlue);
        g.drawString(progress + "%", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Draws the progress bar.
   * 
   * @param g
   *          the graphics context to draw with.
   * @param y
   *          the top of the progress bar.
   * @param height
   *          the height of the progress bar.
   */
  private void drawProgressBar(Graphics g, int y, int height) {
    int screenWidth = getWidth();
    // The bar spans three quarters of the width and is centered. For example, a width of 240 gives
    // a bar 180 wide at offset 30.
    int width = 3 * screenWidth / 4;
    int offset = (screenWidth - width) / 2;
    // Multiplying before dividing keeps precision. For example, 180 * 40 / 100 = 72, while 40 /
    // 100 alone would truncate to 0.
    int fillWidth = width * progress / 100;
    int bright = 100;
    int dark = 60;
    // The body is drawn at 60% of the color, for example 255 * 60 / 100 = 153.
    g.setColor(dark * barFillRed / 100, dark * barFillGreen / 100, dark * barFillBlue / 100);
    g.fillRect(offset, y, fillWidth, height);
    g.setColor(bright * barFillRed / 100, bright * barFillGreen / 100, bright * barFillBlue / 100);
    // A full-brightness stripe, a third of the bar's height and 2 px below its top, gives the bar
    // a highlight.
    g.fillRect(offset, y + 2, fillWidth, height / 3);
    g.setColor(dark * barEmptyRed / 100, dark * barEmptyGreen / 100, dark * barEmptyBlue / 100);
    g.fillRect(offset + fillWidth, y, width - fillWidth, height);
    g.setColor(bright * barEmptyRed / 100, bright * barEmptyGreen / 100, bright * barEmptyBlue / 100);
    g.fillRect(offset + fillWidth, y + 2, width - fillWidth, height / 3);
  }

  /**
   * Handles key presses. Will forward the fire key to the first command's
   * command listener. Other keys are ignored.
   * 
   * @param keyCode
   *          the code of the key that has been pressed.
   */
  protected void keyPressed(int keyCode) {
    // Only the raw fire key code is checked here. This replaces the parent's handling, so the
    // arrow keys do not scroll this screen.
    if (keyCode == keyFire) {
      if (commandListener != null && firstCommand != null) {
        commandListener.commandAction(firstCommand, this);
      }
    }
  }

}

/*
 * A full-screen menu canvas that draws a background overlay and up to ten image items at fixed
 * positions, and moves a selection among them. keyPressed maps arrow keys and game actions to
 * moveSelection, maps fire to the first command, and sends digit keys to handleKey, then repaints.
 * paint reads selectedIndex, the item array and displayKey to draw the current state. The commands
 * and the listener come from CommandCanvas, and this canvas is passed to the listener as the
 * source.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarouselCanvas extends CommandCanvas {

    static int counter = 0;
    static boolean pulseFlag = false;

    protected int        itemCount;
    protected Image      overlayImage;
    protected Image      selectorImage;
    /**
     * Fixed capacity of 10, so an eleventh addItem throws ArrayIndexOutOfBoundsException.
     */
    protected Item[]     items;
    protected int        overlayX;
    protected int        overlayY;
    int                  selectedIndex = 0;
    int                  keyPressCount = 0;
    boolean              displayKey = false;
    int                  lastKeyPressed = 0;
    boolean              showIndicator;
    int                  lastAction = 0;
    /**
     * Fixed at construction to a value from 0 to 9, taken from the clock in tenths of a second.
     * drawIndicator shifts the dark circle left by this many pixels.
     */
    int                  indicatorOffset = (int)((System.currentTimeMillis() / 100L) % 10L);

    /**
     * Constructor
     */
    public CarouselCanvas(Display display) {
	super(display);
	itemCount = 0;
        bgBlue = 0;
        bgGreen = 0;
        bgRed = 0;
	// -1 means unset, and paint then centers the overlay horizontally at the top.
	overlayY = -1;
	overlayX = -1;
	showIndicator = false;

	items = new Item[10];
    }

    // Set overlay image drawn behind items
    public void setOverlay(Image overlay, int x, int y) {
        this.overlayImage = overlay;
	this.overlayX = x;
	this.overlayY = y;
    }

    // Set graphic that appears to the left of selected item
    public void setSelector(Image image) {
	selectorImage = image;
    }

    // Add item on image at coordinates x,y in overlay.
    public int addItem(Image normalImage, Image selectedImage, Image disabledImage, int x, int y) {
        items[itemCount] = new Item(normalImage, selectedImage, disabledImage, x, y);
        itemCount++;
        // Items are numbered in the order they are added, and digit keys 1 to 9 select items 0 to
        // 8 by this index.
        return itemCount - 1; // Index for later reference
    }

    // Simple item just needs one image
    public int addSimpleItem(Image image, int x, int y) {
        return addItem(image, null, null, x, y);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    // Digit entered after three or more presses of 0
    public int getLastAction() {
        return lastAction;
    }

    protected void keyPressed(int keyCode) {
        lastKeyPressed = keyCode;
        // Game actions are tested before raw key codes, so a device that maps a digit to a game
        // action moves the selection instead of reaching handleKey.
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.FIRE && commandListener != null && firstCommand != null) {
            commandListener.commandAction(firstCommand, this);
        } else if (gameAction == Canvas.UP) {
            moveSelection(-1);
        } else if (gameAction == Canvas.RIGHT) {
            moveSelection(1);
        } else if (gameAction == Canvas.LEFT) {
            moveSelection(-1);
        } else if (gameAction == Canvas.DOWN) {
            moveSelection(1);
        } else if (keyCode == keyFire && commandListener != null && firstCommand != null) {
            commandListener.commandAction(firstCommand, this);
        } else if (keyCode == keyUp) {
            moveSelection(-1);
        } else if (keyCode == keyRight) {
            moveSelection(1);
        } else if (keyCode == keyLeft) {
            moveSelection(-1);
        } else if (keyCode == keyDown) {
            moveSelection(1);
        } else if (keyCode != keyGameA && keyCode != keyGameB && keyCode != keyGameC
                && keyCode != keyGameD && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
	    handleKey(keyCode - '0');
	}
	repaint();
    }

    // Increment (or decrement) current selection with wrap-around,
    // skipping over disabled items.
    protected void moveSelection(int step) {
        // The loop stops when it comes back to start, so if every other item is disabled the
        // selection stays put. For example, with three items at index 2, step 1 wraps to 0, and if
        // item 0 is disabled it moves on to 1.
        int start = selectedIndex;
        do {
            selectedIndex += step;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
        } while (!items[selectedIndex].enabled && selectedIndex != start);
    }

    protected void handleKey(int digit) {
        // Zeros accumulate. Only a non-zero digit after three or more zeros counts as a code: it
        // sets lastAction, fires secondCommand, toggles the key-code display for 4 and resets the
        // count. For example, 0,0,0,4 shows the key code in place of the overlay.
        if (digit == 0) {
            keyPressCount++;
        } else if (keyPressCount >= 3) {
            if (digit == 4)
		displayKey = !displayKey;
            lastAction = digit;
            if (commandListener != null) {
		commandListener.commandAction(secondCommand, this);
            }
            keyPressCount = 0;
        } else {
            // Otherwise digit n selects item n-1, if it exists and is enabled, and fires
            // firstCommand. The zero count is left unchanged.
            int index = digit - 1;
            if (index >= 0 && index < itemCount && items[index].enabled) {
                selectedIndex = index;
                if (commandListener != null) {
		    commandListener.commandAction(firstCommand, this);
		}
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, getWidth(), getHeight());
        int x = overlayX >= 0 ? overlayX : getWidth() / 2;
        int y = overlayY >= 0 ? overlayY : 0;
	// With the key display on, the last key code is drawn in red in place of the overlay.
	if (!displayKey) {
	    g.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.HCENTER);
	} else {
	    g.setColor(0xff0000);
	    g.drawString("Key:" + lastKeyPressed, getWidth() / 2, 20, Graphics.TOP | Graphics.HCENTER);
	}
        for (int k = 0; k < itemCount; k++) {
	    if (k == selectedIndex) {
		// An item with no selected image is drawn normally, with the selector image placed so its
		// right edge meets the item's left edge.
		if (items[k].selected == null) {
		    g.drawImage(items[k].normal, items[k].x, items[k].y, Graphics.VCENTER | Graphics.LEFT);
		    g.drawImage(selectorImage, items[selectedIndex].x - selectorImage.getWidth(), items[selectedIndex].y, Graphics.VCENTER | Graphics.LEFT);
		} else {
		    g.drawImage(items[k].selected, items[k].x, items[k].y, Graphics.VCENTER | Graphics.LEFT);
		}
            } else if (items[k].enabled) {
		g.drawImage(items[k].normal, items[k].x, items[k].y, Graphics.VCENTER | Graphics.LEFT);
            } else if (items[k].disabled != null) {
                g.drawImage(items[k].disabled, items[k].x, items[k].y, Graphics.VCENTER | Graphics.LEFT);
            }
        }

        if (showIndicator) {
            drawIndicator(g);
        }
    }

    /**
     * Set the visibility of timing indicator
     */
    public void setIndicatorVisible(boolean flag) {
        showIndicator = flag;
    }

    /**
     * Draw timing indicator
     */
    private void drawIndicator(Graphics g) {
        // Draws a light circle 18 pixels right of center, then a black circle over it shifted left
        // by indicatorOffset.
        int x = getWidth() / 2 + 18;
        g.setColor(0xbebe96);
        g.fillArc(x, 10, 10, 10, 0, 360);
        g.setColor(0x0);
        g.fillArc(x - indicatorOffset, 10, 10, 10, 0, 360);
    }

    // Show button
    private class Item {
        Image normal;
        Image selected;
        Image disabled;
        int x;
        int y;
        boolean enabled; // Default to true
        
        Item(Image normalImage, Image selectedImage, Image disabledImage, int x, int y) {
	    normal = normalImage;
	    selected = selectedImage;
	    disabled = disabledImage;
	    this.x = x;
	    this.y = y;
	    enabled = true;
        }
    }
}

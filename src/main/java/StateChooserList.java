import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lists the US states and DC by their two-letter codes, the regions of the airport tables. UP and
 * DOWN move the selection, FIRE sends the first command to the listener.
 */
public class StateChooserList extends CommandCanvas
{
    private static final String[] codes = {
        "AK", "AL", "AR", "AZ", "CA", "CO", "CT", "DC", "DE", "FL", "GA", "HI", "IA",
        "ID", "IL", "IN", "KS", "KY", "LA", "MA", "MD", "ME", "MI", "MN", "MO", "MS",
        "MT", "NC", "ND", "NE", "NH", "NJ", "NM", "NV", "NY", "OH", "OK", "OR", "PA",
        "RI", "SC", "SD", "TN", "TX", "UT", "VA", "VT", "WA", "WI", "WV", "WY"
    };

    private int selectedIndex;
    private int scrollOffset;
    private Font font;

    public StateChooserList(Display display)
    {
        super(display);
        selectedIndex = 0;
        scrollOffset = 0;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * Returns the two-letter code of the selected state.
     */
    public String getSelection()
    {
        return codes[selectedIndex];
    }

    protected void keyPressed(int keyCode)
    {
        // Game actions are checked before raw key codes, as on the other canvases.
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.FIRE || keyCode == keyFire) {
            if (commandListener != null && firstCommand != null) {
                commandListener.commandAction(firstCommand, this);
            }
        } else if (gameAction == Canvas.UP || keyCode == keyUp) {
            moveSelection(-1);
        } else if (gameAction == Canvas.DOWN || keyCode == keyDown) {
            moveSelection(1);
        }
        repaint();
    }

    // The selection wraps around at both ends.
    private void moveSelection(int step)
    {
        selectedIndex += step;
        if (selectedIndex < 0) {
            selectedIndex = codes.length - 1;
        }
        if (selectedIndex >= codes.length) {
            selectedIndex = 0;
        }
    }

    protected void paint(Graphics g)
    {
        int rowHeight = font.getHeight() + 2;
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        g.setColor(255, 0, 0);
        g.drawString("Choose State", getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

        // The rows below the title scroll so that the selected one stays visible.
        int visibleCount = (getHeight() - rowHeight) / rowHeight;
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        }
        if (selectedIndex >= scrollOffset + visibleCount) {
            scrollOffset = selectedIndex - visibleCount + 1;
        }
        int y = rowHeight;
        for (int i = scrollOffset; i < codes.length && i < scrollOffset + visibleCount; i++) {
            if (i == selectedIndex) {
                g.setColor(255, 0, 0);
                g.fillRect(0, y, getWidth(), rowHeight);
            }
            g.setColor(255, 255, 255);
            g.drawString(codes[i], getWidth() / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
    }
}

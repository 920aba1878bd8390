/*
 * Shows one route step on a PagedTextCanvas. showStep clamps an index into RouteStore's range,
 * loads that RouteStep, rebuilds the title and text from its sign and instruction, and caches ETA,
 * time-to-go and distance-to-go strings. Keys move between steps, pick a font mode from digits 1
 * to 3, or toggle a metrics page that paint draws instead of the text. Moving past either end of
 * the route fires the left or right command at the listener instead of moving.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class StepScreen
    extends PagedTextCanvas
{

    private int stepIndex;
    private int mode;
    private String eta;
    private String distanceToGo;
    private String timeToGo;
    private boolean showMetrics;

    public StepScreen(Display display)
    {
        super(display);
        showStep(0);
        setMode(2);
    }

    public int getStepIndex()
    {
        return stepIndex;
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * setMode only sets the font fields and clears overrideFont. Unlike selectMode it does not
     * call showStep, so text already laid out is not rebuilt.
     */
    public void setMode(int mode)
    {
        // Any value other than 1 or 3 is stored as given and uses bodyFont; for example,
        // setMode(7) gives mode 7 with bodyFont.
        switch (mode) {
            case 1 :
                this.mode = mode;
                textFont = smallFont;
                overrideFont = null;
                break;
            case 3 :
                this.mode = mode;
                textFont = boldFont;
                overrideFont = null;
                break;
            case 2 :
            default :
                this.mode = mode;
                textFont = bodyFont;
                overrideFont = null;
                break;
        }
    }

    public void showStep(int index)
    {
        this.stepIndex = index;
        // Clamping example: index -3 becomes 0, and index 10 on a 5-step route becomes 4.
        if (stepIndex < 0) {
            stepIndex = 0;
        }
        if (stepIndex >= RouteStore.getRouteSize()) {
            stepIndex = RouteStore.getRouteSize() - 1;
        }
        RouteStep step = null;
        // On an empty route the clamp leaves -1. If getSegment throws IndexOutOfBoundsException,
        // the screen falls back to segment 0.
        try {
            step = (RouteStep) RouteStore.getSegment(stepIndex);
        } catch (IndexOutOfBoundsException ioe) {
            stepIndex = 0;
            step = (RouteStep) RouteStore.getSegment(0);
        }
        String sign = step.getSign();
        String instruction = step.getInstruction();
        // These three strings are computed from the index argument as passed, before clamping, not
        // from stepIndex.
        this.eta = RouteStore.getClockTime(index);
        this.timeToGo = RouteStore.formatDuration(index);
        this.distanceToGo = RouteStore.getDistanceTextAt(index);
        title = "Step " + (stepIndex + 1) + " of " + RouteStore.getRouteSize();
        // lines is reset so that the sign and instruction appended below replace the previous
        // step's text.
        lines = null;
        if ((sign != null) && (sign.length() > 0)) {
            appendText(sign);
        }
        if ((instruction != null) && (instruction.length() > 0)) {
            setTextPadded(instruction, 1);
        }
        // Every step change returns to the text page, even if metrics were showing.
        showMetrics = false;
        repaint();
    }

    private void previousStep()
    {
        if (stepIndex <= 0) {
            // At the first step, the left command goes to the listener instead of moving.
            if ((commandListener != null) && (leftCommand != null)) {
                commandListener.commandAction(leftCommand, this);
            }
            return;
        }
        showStep(stepIndex - 1);
    }

    private void nextStep()
    {
        if (stepIndex >= (RouteStore.getRouteSize() - 1)) {
            // At the last step, the right command goes to the listener instead of moving.
            if ((commandListener != null) && (rightCommand != null)) {
                commandListener.commandAction(rightCommand, this);
            }
            return;
        }
        showStep(stepIndex + 1);
    }

    protected void keyPressed(int keyCode)
    {
        // Game actions LEFT and RIGHT are checked before the raw keyLeft and keyRight codes.
        // Digits go to selectMode, '#' toggles the metrics page, '*' is consumed, and every other
        // key goes to the superclass.
        int action = getGameAction(keyCode);

        if (action == LEFT) {
            previousStep();
        } else if (action == RIGHT) {
            nextStep();
        } else if (keyCode == keyLeft) {
            previousStep();
        } else if (keyCode == keyRight) {
            nextStep();
        } else if ((keyCode >= '0') && (keyCode <= '9')) {
            selectMode(keyCode - '0');
        } else if (keyCode == '#') {
            showMetrics = !showMetrics;
            repaint();
        } else if (keyCode == '*') {
            // ignored
        } else {
            super.keyPressed(keyCode);
        }
    }

    /**
     * Only 1, 2 and 3 do anything, so digits such as 0 or 9 are ignored. Each valid mode calls
     * showStep again so the text is rebuilt in the new font; overrideFont is left unchanged.
     */
    protected void selectMode(int mode)
    {
        switch (mode) {
            case 1 :
                this.mode = mode;
                textFont = smallFont;
                showStep(stepIndex);
                break;
            case 3 :
                this.mode = mode;
                textFont = boldFont;
                showStep(stepIndex);
                break;
            case 2 :
                this.mode = mode;
                textFont = bodyFont;
                showStep(stepIndex);
                break;
        }
    }

    protected void paint(Graphics g)
    {
        if (showMetrics) {
            drawMetrics(g);
        }
        else {
            super.paint(g);
        }
    }

    /**
     * Fills the background, then draws three bold lines centred horizontally from y = 10, each one
     * font height below the last. For example, a font 14 pixels high puts them at y 10, 24 and 38.
     */
    protected void drawMetrics(Graphics g)
    {
        final int w = getWidth();
        final int h = getHeight();
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, getWidth(), getHeight());
        int x = w / 2;
        int y = 10;
        int fh = boldFont.getHeight();
        g.setFont(boldFont);
        g.setColor(listRed, listGreen, listBlue);
        g.drawString("ETA: " + eta, x, y, Graphics.TOP | Graphics.HCENTER);
        y += fh;
        g.drawString("TTG: " + timeToGo, x, y, Graphics.TOP | Graphics.HCENTER);
        y += fh;
        g.drawString("DTG: " + distanceToGo, x, y, Graphics.TOP | Graphics.HCENTER);
        y += fh;
    }
}

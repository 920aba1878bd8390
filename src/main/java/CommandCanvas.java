/*
 * Extends the MIDP Canvas so subclasses can compare raw key codes against cached game-action codes
 * and read the registered CommandListener, two stored commands and a background colour. The
 * constructor fills the key-code fields once, so subclasses compare keyPressed codes with them
 * directly instead of calling getGameAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

/**
 * Extends Canvas by keeping a reference to its CommandListener and
 * the key codes of the game actions.
 */
public abstract class CommandCanvas extends Canvas
{
    Display display;

    CommandListener commandListener;
    Command firstCommand;
    Command secondCommand;

    protected int keyFire, keyLeft, keyRight, keyUp, keyDown;
    protected int keyGameA, keyGameB, keyGameC, keyGameD;

    int bgRed,bgBlue,bgGreen;

    public CommandCanvas(Display display)
    {
        this.display = display;

        // getKeyCode returns one device key code per game action, so other keys a device maps to
        // the same action do not match these fields.
        keyFire = super.getKeyCode(Canvas.FIRE);
        keyLeft = super.getKeyCode(Canvas.LEFT);
        keyRight = super.getKeyCode(Canvas.RIGHT);
        keyUp = super.getKeyCode(Canvas.UP);
        keyDown = super.getKeyCode(Canvas.DOWN);
        keyGameA = super.getKeyCode(Canvas.GAME_A);
        keyGameB = super.getKeyCode(Canvas.GAME_B);
        keyGameC = super.getKeyCode(Canvas.GAME_C);
        keyGameD = super.getKeyCode(Canvas.GAME_D);

        commandListener=null;
        firstCommand=null;
        secondCommand=null;
        bgBlue = bgGreen = bgRed = 0;
    }

    public void setCommandListener(CommandListener commandListener)
    {
        super.setCommandListener(commandListener);
        // Kept here as well because Canvas offers no getter for its registered listener.
        this.commandListener = commandListener;
    }

    public void setFirstCommand(Command c)
    {
        this.firstCommand = c;
    }

    public void setSecondCommand(Command c)
    {
        this.secondCommand = c;
    }

    /**
     * Stored as given and read by subclasses when painting; Graphics.setColor throws
     * IllegalArgumentException for components outside 0 to 255.
     */
    public void setBackgroundColor(int r, int g, int b)
    {
        bgRed = r;
        bgBlue = b;
        bgGreen = g;
    }
}

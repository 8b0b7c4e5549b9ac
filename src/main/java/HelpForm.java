/*
 * Builds a help screen from the static titleText and helpText buffers, which must be filled before
 * construction because the constructor reads them once; its back command returns control to the
 * owning midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class HelpForm extends Form
    implements CommandListener
{
    private final Command exitCommand;
    public static StringBuffer helpText;
    private midlet owner;
    private StringItem textItem;
    public static StringBuffer titleText;

    public HelpForm(midlet owner)
    {
        super(titleText.toString());
        exitCommand = new Command(Assets.texts[14], Command.BACK, 2);
        this.textItem = null;
        this.owner = owner;
        textItem = new StringItem("", helpText.toString());
        append(textItem);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * Any command lands here and asks the owner for screen 1, which switchScreen builds as a new
     * Assets.
     */
    public final void commandAction(Command command, Displayable widget)
    {
        owner.switchScreen(1);
    }

    static 
    {
        helpText = new StringBuffer("");
        titleText = new StringBuffer("");
    }
}

/*
 * Builds the main menu list and acts on its selection, and loads every resource a level needs into
 * static fields of GameScreen, Entity and Monster. The static initializer reads the texts before
 * any constructor runs, so the list title and labels can come from them. Choosing Continue or New
 * game calls loadLevel, which reads tables.txt and then the current level file through one shared
 * stream, number by number in a fixed order, and then switches to screen 0. The sound level and
 * the new-game progress are written back with midlet.saveRecords when they change.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main menu; it also loads the texts, tables, images and level files that the game screen reads.
 */
public final class Assets extends List
    implements CommandListener
{
    /**
     * Has three entries; the menu's sound level runs from 0 to gainTable.length, so 3 is the
     * highest level.
     */
    public static int gainTable[];
    public static Font menuFont;
    /**
     * Lines of /texts.txt by index: 0 is the list title, 1 to 6 feed label, 7 and 8 are the two
     * vibration states with 7 also used for sound level 0, 9 is the help title, and 10 onward fill
     * the help form.
     */
    public static String texts[];
    private midlet owner;
    // Continue is listed only while a game is in progress, so the first row may be entry 1.
    private int firstEntry;
    /**
     * The one stream that nextInt reads; open replaces it and close sets it to null, so only one
     * resource file is read at a time.
     */
    private static InputStream in;

    public Assets(midlet owner)
    {
        // texts is already filled here, because the static initializer runs when the class is
        // first used, before this super call.
        super(texts[0], List.IMPLICIT);
        this.owner = owner;
        // Records load before firstEntry and the labels are set up, because those read
        // gameInProgress, soundLevel and vibration.
        midlet.loadRecords();
        HelpForm.titleText = new StringBuffer(texts[9]);
        HelpForm.helpText = new StringBuffer();
        // Text 14 is the help form's back label; the others from 10 on are the help lines.
        for(int i = 10; i < texts.length; i++)
            if(i != 14)
                HelpForm.helpText.append(texts[i]).append('\n');

        // Example: with no game in progress firstEntry is 1, so rows 0 to 4 hold entries 1 to 5
        // and Continue is absent.
        firstEntry = midlet.gameInProgress != 0 ? 0 : 1;
        for(int entry = firstEntry; entry < 6; entry++)
            append(label(entry), null);

        setCommandListener(this);
    }

    private static String label(int entry)
    {
        // Entries 0 to 5: continue, new game, sound, vibration, help, exit.
        if(entry == 2)
            return texts[3] + ": " + (midlet.soundLevel == 0 ? texts[7] : String.valueOf(midlet.soundLevel));
        if(entry == 3)
            return texts[4] + ": " + texts[midlet.vibration != 0 ? 8 : 7];
        // Entry 0 gives texts[1], entry 1 gives texts[2], entry 4 gives texts[5] and entry 5 gives
        // texts[6].
        return texts[1 + entry];
    }

    public final void commandAction(Command command, Displayable widget)
    {
        // Any command leads here, and only the selected row matters. Adding firstEntry maps the
        // row back to its entry, so row 0 with firstEntry 1 is New game.
        int row = getSelectedIndex();
        int entry = row + firstEntry;
        switch(entry)
        {
        // Progress is saved first, and the fall-through then loads level 1 just as Continue would.
        case 1:
            midlet.currentLevel = 1;
            midlet.gameInProgress = 1;
            midlet.saveRecords();
            // fall through: a new game plays level 1
        case 0:
            loadLevel();
            owner.switchScreen(0);
            break;

        case 2:
            // Cycles through 0, 1, 2, 3 and back to 0: from 3 the increment gives 4, which is
            // above the table length, so it resets. The row is then relabelled in place with set,
            // keeping its position.
            if(++midlet.soundLevel > gainTable.length)
                midlet.soundLevel = 0;
            midlet.saveRecords();
            set(row, label(entry), null);
            break;

        case 3:
            // Any nonzero value counts as on and becomes 0, and 0 becomes 1.
            midlet.vibration = (byte)(midlet.vibration != 0 ? 0 : 1);
            set(row, label(entry), null);
            break;

        case 4:
            owner.switchScreen(2);
            break;

        case 5:
            try
            {
                // Exceptions from destroyApp are caught and dropped.
                owner.destroyApp(true);
            }
            catch(Exception e) { }
            break;
        }
    }

    /**
     * Reads the shared tables, texts and images and level midlet.currentLevel into the statics
     * that GameScreen, Entity and Monster read; GameScreen loads /5.png itself.
     */
    static void loadLevel()
    {
        // Both text files are read again on every level start, not only once.
        GameScreen.strings = readLines("/strings.txt");
        GameScreen.signTexts = readLines("/signs.txt");
        GameScreen.images = new Image[20];
        // A missing image only leaves its slot null, because each createImage has its own catch.
        for(int i = 0; i < 20; i++)
            try
            {
                if(i != 5)
                    GameScreen.images[i] = Image.createImage("/" + i + ".png");
            }
            catch(Exception e) { }

        try
        {
            GameScreen.tileSheet = Image.createImage("/ground.png");
        }
        catch(Exception e) { }
        // tables.txt is read strictly in sequence, so these assignments must keep the order of the
        // tables in the file. playerFrames is the only table kept as int values.
        open("/tables.txt");
        GameScreen.tileProps = toBytes(readTable());
        Entity.sizeTable = toBytes(readTable());
        Entity.frameTable = toBytes(readTable());
        GameScreen.playerFrames = readTable();
        GameScreen.spawnOffsets = toBytes(readTable());
        Monster.animFrames = toBytes(readTable());
        GameScreen.tileSubLookup = toBytes(readTable());
        // Two loose numbers follow the last table.
        GameScreen.spriteHalfWidth = nextInt();
        GameScreen.spriteHalfHeight = nextInt();
        // open closes tables.txt before the level file takes over the shared stream.
        open("/level" + midlet.currentLevel + ".txt");
        GameScreen.diagStepX = nextInt();
        GameScreen.diagStepY = nextInt();
        // The cell count is the third number times the sum of the two steps; for example, steps 3
        // and 2 with 20 give 100 cells, which sets the length of both tileMap and tileOwner.
        GameScreen.mapSize = nextInt() * (GameScreen.diagStepX + GameScreen.diagStepY);
        GameScreen.maxScrollX = nextInt();
        GameScreen.maxScrollY = nextInt();
        GameScreen.playerX = nextInt();
        GameScreen.playerY = nextInt();
        GameScreen.tileMap = new byte[GameScreen.mapSize];
        GameScreen.tileOwner = new byte[GameScreen.mapSize];
        for(int i = 0; i < GameScreen.mapSize; i++)
        {
            GameScreen.tileMap[i] = (byte)nextInt();
            // -126 marks a cell with no owner. Stored owners are i - 125 with i at least 10, so
            // they start at -115 and never equal it.
            GameScreen.tileOwner[i] = -126;
        }

        // Slots 0 to 9 are the blast pieces; the level's own sprites follow them.
        int count = 10 + nextInt();
        GameScreen.sprites = new Entity[count];
        GameScreen.activeIndices = new int[count];
        Monster.spriteCount = count;
        for(int i = 0; i < count; i++)
        {
            if(i < 10)
            {
                // These slots start with flag bit 1 set, the bit the tests read as removed.
                GameScreen.sprites[i] = new Monster(0, 0, (byte)30);
                GameScreen.sprites[i].flags |= 1;
                continue;
            }
            byte type = (byte)nextInt();
            int x = nextInt();
            int y = nextInt();
            // Types 24 and above become Monster; all others become Throttle.
            Entity sprite = type >= 24 ? new Monster(x, y, type) : new Throttle(x, y, type);
            int n = nextInt();
            // With n of 0 or less no array is made and no frame numbers are read, so frames keeps
            // whatever the constructor left there.
            if(n > 0)
                sprite.frames = new int[n];
            for(int k = 0; k < n; k++)
                sprite.frames[k] = nextInt();

            // Map-drawn objects are found through the owner of their cell.
            if(type < 22)
                GameScreen.tileOwner[GameScreen.getTileIndex(x, y)] = (byte)(i - 125);
            // Example: sprite 12 of a type below 22 stores -113 in its cell, and adding 125 gives
            // the index back; this holds while i is at most 252, the byte limit.
            GameScreen.sprites[i] = sprite;
        }

        // Each teleport and each trigger link is a pair of numbers, and each list is preceded by
        // its count.
        GameScreen.teleports = readRows(nextInt(), 2);
        GameScreen.triggerLinks = readRows(nextInt(), 2);
        // A decoration is x, y, cell, shown flag, effect spec and animation step.
        int n = nextInt();
        // Columns 3 and 5 are not in the file, so they start at 0 from the allocation.
        GameScreen.decorations = new int[n][6];
        for(int i = 0; i < n; i++)
        {
            GameScreen.decorations[i][0] = nextInt();
            GameScreen.decorations[i][1] = nextInt();
            GameScreen.decorations[i][2] = nextInt();
            GameScreen.decorations[i][4] = nextInt();
        }

        GameScreen.steerableSprite = nextInt();
        // After this, in is null, so a later nextInt without open returns 0.
        close();
    }

    private static int[][] readTable()
    {
        // Java evaluates arguments left to right, so the row count is read before the column
        // count.
        return readRows(nextInt(), nextInt());
    }

    private static int[][] readRows(int rows, int cols)
    {
        int t[][] = new int[rows][cols];
        for(int i = 0; i < rows; i++)
            for(int j = 0; j < cols; j++)
                t[i][j] = nextInt();

        return t;
    }

    private static byte[][] toBytes(int t[][])
    {
        // Each value is narrowed by the byte cast, so 200 in the file becomes -56. Rows keep their
        // own lengths.
        byte b[][] = new byte[t.length][];
        for(int i = 0; i < t.length; i++)
        {
            b[i] = new byte[t[i].length];
            for(int j = 0; j < t[i].length; j++)
                b[i][j] = (byte)t[i][j];

        }

        return b;
    }

    private static void open(String name)
    {
        // The previous stream is closed first. If the resource is absent, getResourceAsStream
        // returns null, each read then throws, and every nextInt yields 0.
        close();
        in = Assets.class.getResourceAsStream(name);
    }

    private static void close()
    {
        try
        {
            if(in != null)
                in.close();
        }
        catch(Exception e) { }
        in = null;
    }

    /**
     * Reads the next signed integer; the numbers are separated by white space.
     */
    private static int nextInt()
    {
        int value = 0;
        boolean negative = false;
        try
        {
            // Example: for input " -12\n" it skips the space, sees the minus, builds 1 and then
            // 12, and returns -12; the newline that ended the number is consumed.
            int c = in.read();
            while(c == ' ' || c == '\n' || c == '\r' || c == '\t')
                c = in.read();
            if(c == '-')
            {
                negative = true;
                c = in.read();
            }
            // The end of the stream (-1) or any non-digit ends the number, so a lone letter
            // returns 0. Digit runs past the int range wrap around.
            while(c >= '0' && c <= '9')
            {
                value = value * 10 + (c - '0');
                c = in.read();
            }
        }
        catch(Exception e) { }
        // A read failure ends the number early, and the digits gathered so far are returned.
        return negative ? -value : value;
    }

    /**
     * Reads a UTF-8 text resource, one entry per line.
     */
    static String[] readLines(String name)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try
        {
            // If the resource is missing, this constructor throws and the method returns an empty
            // array. Each \r is dropped, so CRLF files split the same way, and an empty line in
            // the middle stays as an empty entry.
            InputStreamReader reader = new InputStreamReader(Assets.class.getResourceAsStream(name), "UTF-8");
            for(int c = reader.read(); c >= 0; c = reader.read())
                if(c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else
                if(c != '\r')
                    line.append((char)c);

            reader.close();
        }
        catch(Exception e) { }
        // A last line without a trailing newline is still kept, while a final newline adds no
        // empty entry.
        if(line.length() > 0)
            lines.addElement(line.toString());
        String t[] = new String[lines.size()];
        lines.copyInto(t);
        return t;
    }

    static 
    {
        texts = readLines("/texts.txt");
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        gainTable = (new int[] {
            60, 150, 255
        });
    }
}

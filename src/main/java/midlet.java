/*
 * Runs the application lifecycle and keeps settings and progress in static fields shared with the
 * screens. switchScreen swaps the display among a GameScreen, an Assets and a HelpForm, each built
 * fresh. startApp shows screen 1 the first time. loadRecords and saveRecords move the settings,
 * current level and GameScreen.playerStats to and from record 1 of the "rmsdat" record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet{

 
    public GameScreen gameScreen = null;
    public Assets menuScreen = null;
    public HelpForm helpScreen = null;
    public static boolean ready;
    public static byte level;
    public static byte soundLevel;
    public static byte soundOn;
    public static byte gameInProgress;
    public static byte currentLevel;
    public static byte difficulty;
    public static boolean levelAdvanced;
    public static byte levelCount;
    public static byte vibration;
    public boolean started;
    public static boolean running;
    
    static 
    {
        ready = false;
        level = 1;
        soundLevel = 1;
        soundOn = 1;
        gameInProgress = 0;
        currentLevel = 1;
        difficulty = 0;
        levelAdvanced = false;
        levelCount = 7;
        vibration = 1;
        running = false;
        
    }
    
   
    public midlet()
    {
        started = false;
    }


     protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        running = false;
        notifyDestroyed();
    }

   
    protected final void pauseApp()
    {
    }
        public final void switchScreen(int id)
    {
        // All three references are dropped first, so only the new screen stays referenced. Any id
        // other than 0, 1 or 2 leaves all three null and keeps the current display.
        gameScreen = null;
        menuScreen = null;
        helpScreen = null;
        switch(id)
        {
        case 0:
            gameScreen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            break;
        case 1:
             menuScreen = new Assets(this);
             Display.getDisplay(this).setCurrent(menuScreen);
            break;
        case 2:
            helpScreen = new HelpForm(this);
            Display.getDisplay(this).setCurrent(helpScreen);
            break;
        }
    }

    protected final void startApp()
            throws MIDletStateChangeException {
        // running is static, so when the platform calls startApp again on resume, the first screen
        // is not rebuilt.
        if (!running) {
            running = true;
            switchScreen(1);
        }
    }

    public static void loadRecords()
    {
        byte t[] = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("rmsdat", true);
            // Record layout of 13 bytes: sound level, level, game in progress, sound, current
            // level, then 8 player stats.
            t = new byte[13];
            // Record IDs in a new store start at 1, so the record added on a first run is the one
            // read here later. Any exception is swallowed, leaving the statics as they were.
            if(rs.getNumRecords() != 0)
            {
                rs.getRecord(1, t, 0);
                currentLevel = t[4];
                for(int i = 0; i < 8; i++)
                    GameScreen.playerStats[i] = t[5 + i];

            } else
            {
                // A first run writes the defaults; bytes 4 to 12 stay zero, but currentLevel and
                // the stats in memory are not reset.
                t[0] = soundLevel;
                t[1] = level;
                t[2] = 0;
                t[3] = soundOn;
                rs.addRecord(t, 0, 13);
            }
            rs.closeRecordStore();
            // These are read back from t in both branches, so gameInProgress is stored as 0 on a
            // first run.
            soundLevel = t[0];
            level = t[1];
            gameInProgress = t[2];
            soundOn = t[3];
        }
        catch(Exception e) { }
    }

    public static void saveRecords()
    {
        byte t[] = null;
        try
        {
            t = new byte[13];
            t[0] = soundLevel;
            t[1] = level;
            t[2] = gameInProgress;
            t[3] = soundOn;
            t[4] = currentLevel;
            for(int i = 0; i < 8; i++)
                t[5 + i] = GameScreen.playerStats[i];

            RecordStore rs = RecordStore.openRecordStore("rmsdat", true);
            // setRecord needs record 1 to exist, so loadRecords must have run once. Any failure,
            // including a missing record, is swallowed and nothing is saved.
            rs.setRecord(1, t, 0, 13);
            rs.closeRecordStore();
        }
        catch(Exception e) { }
    }
    
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Game entry point; it holds the saved settings and switches between the three screens.
 */
public class midlet extends MIDlet{

 
    public GameScreen gameScreen = null;
    public Assets menuScreen = null;
    public HelpForm helpScreen = null;
    public static boolean ready;
    public static byte level;
    public static byte saveVersion;
    public static byte soundOn;
    public static byte flag;
    public static byte musicVolume;
    public static byte difficulty;
    public static boolean paused;
    public static byte lives;
    public static byte vibration;
    public boolean started;
    public static boolean running;
    
    static 
    {
        ready = false;
        level = 1;
        saveVersion = 1;
        soundOn = 1;
        flag = 0;
        musicVolume = 1;
        difficulty = 0;
        paused = false;
        lives = 7;
        vibration = 1;
        running = false;
        
    }
    
   
    public midlet()
    {
        started = false;
    }


     protected final void destroyApp(boolean flag) throws MIDletStateChangeException
    {
        running = false;
        notifyDestroyed();
    }

   
    protected final void pauseApp()
    {
    }
        /**
         * The old screen references are dropped before the new one is created; an unknown id
         * leaves no screen set.
         */
        public final void switchScreen(int id)
    {
        gameScreen = null;
        menuScreen = null;
        helpScreen = null;
        switch(id)
        {
        case 0: // '\0'
            gameScreen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            break;
        case 1: // '\001'
             menuScreen = new Assets(this);
             Display.getDisplay(this).setCurrent(menuScreen);
            break;
        case 2: // '\002'
            helpScreen = new HelpForm(this);
            Display.getDisplay(this).setCurrent(helpScreen);
            break;
        }
    }

    protected final void startApp()
            throws MIDletStateChangeException {
        // startApp also runs when the app resumes from pause; the running flag stops it rebuilding
        // the menu.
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
            // Record layout of 13 bytes: version, level, flag, sound, music volume, then 8 player
            // stats.
            t = new byte[13];
            if(rs.getNumRecords() != 0)
            {
                // Only record 1 is read; a store with records but no record 1 throws, and the
                // catch skips the assignments.
                rs.getRecord(1, t, 0);
                musicVolume = t[4];
                for(int i = 0; i < 8; i++)
                    GameScreen.playerStats[i] = t[5 + i];

            } else
            {
                // A first run writes the defaults; bytes 4 to 12 stay zero, but musicVolume and
                // the stats in memory are not reset.
                t[0] = saveVersion;
                t[1] = level;
                t[2] = 0;
                t[3] = soundOn;
                rs.addRecord(t, 0, 13);
            }
            rs.closeRecordStore();
            // These are read back from t in both branches, so flag is stored as 0 on a first run.
            saveVersion = t[0];
            level = t[1];
            flag = t[2];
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
            t[0] = saveVersion;
            t[1] = level;
            t[2] = flag;
            t[3] = soundOn;
            t[4] = musicVolume;
            for(int i = 0; i < 8; i++)
                t[5 + i] = GameScreen.playerStats[i];

            RecordStore rs = RecordStore.openRecordStore("rmsdat", true);
            // setRecord assumes record 1 already exists, which depends on loadRecords having run
            // first; any failure is ignored silently.
            rs.setRecord(1, t, 0, 13);
            rs.closeRecordStore();
        }
        catch(Exception e) { }
    }
    
}

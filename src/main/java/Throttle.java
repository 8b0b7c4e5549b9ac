/**
 * A timed switch: update acts at most once per 700 ms across all instances because lastTick is
 * static, and getFrame shows the state held in flag bit 0x40.
 */
public final class Throttle extends Entity
{
    
    public static long lastTick=0;
    
    public Throttle(int x, int y, byte type)
    {
        flags &= ~0x20;
        flags |= 0x40;
        posX = x;
        posY = y;
        this.type = type;
    }
    
    public final boolean update()
    {
        // lastTick is taken before the type check, so a spent type 0 still uses up the shared
        // window.
        if(System.currentTimeMillis()-lastTick<700)
            return false;
        lastTick=System.currentTimeMillis();
        
        switch(type)
        {
        // Type 0 clears bit 0x40 once and then reports false, and type 1 toggles it. Types 2, 3
        // and 10 set bit 1 and clear bit 4.
        case 0:
            if((flags & 0x40) == 0x00)
                return false;
            flags &= ~0x40;
            break;

        case 1:
            if((flags & 0x40) != 0x00)
            {
                flags &= ~0x40;
            } else
            {
                flags |= 0x40;
            }
            break;

        case 10:
        case 2:
        case 3:
            flags &= ~0x4;
            flags |= 0x1;
            break;
        }
        return true;
    }

    public final int getFrame()
    {
        switch(type)
        {
        case 0:
            if((flags & 0x40) != 0)
                return 2;
            else
                return 3;

        case 1:
            if((flags & 0x40) != 0)
                return 4;
            else
                return 5;
        }
        return sizeTable[4][type];
    }  
}

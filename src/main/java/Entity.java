/**
 * Base for map objects that hold a position, a type used as the column into the shared static
 * sizeTable, and animation state. Subclasses supply update and getFrame and may override think.
 * sizeTable row 0 gives widths and row 1 heights, with boxes centred on posX and ending at posY.
 * collides tests two entities against each other, and touchesPlayer tests one against the player's
 * box in GameScreen.
 */
public abstract class Entity
{
    public int posX;
    public int posY;
    public byte type;
    public int frames[];
    public int frameIndex;
    public boolean friendly;
    int flags;
    public static byte sizeTable[][] = null;
    public static byte frameTable[][] = null;
    
    public Entity()
    {
        friendly = false;
    }
    
    public abstract boolean update();

    public void think()
    {
    }

    public abstract int getFrame();

    public static boolean collides(Entity entity1, Entity entity2)
    {
        // A zero width for entity2 turns collision off. Example: widths 10 at posX 0 and 8 give a
        // span of 13 - (-5) = 18, not over 20, so X overlaps.
        if(sizeTable[0][entity2.type] == 0)
            return false;
        // Two boxes overlap on an axis when the span they cover together is no larger than the sum
        // of their sizes; boxes are centred on X and bottom-anchored on Y.
        if(Math.max(entity1.posX + sizeTable[0][entity1.type] / 2, entity2.posX + sizeTable[0][entity2.type] / 2) - Math.min(entity1.posX - sizeTable[0][entity1.type] / 2, entity2.posX - sizeTable[0][entity2.type] / 2) > sizeTable[0][entity1.type] + sizeTable[0][entity2.type])
            return false;
         if(Math.max(entity1.posY, entity2.posY) - Math.min(entity1.posY - sizeTable[1][entity1.type], entity2.posY - sizeTable[1][entity2.type]) > sizeTable[1][entity1.type] + sizeTable[1][entity2.type])
            return false;
            return true;
    }

    public final boolean touchesPlayer()
    {
        if(sizeTable[0][type] == 0)
            return false;
        // The test runs only when friendly matches whether the player's tile is solid, so friendly
        // entities meet a player on solid tiles and others a player off them.
        if(GameScreen.isSolidTile(GameScreen.getTileIndex(GameScreen.playerX, GameScreen.playerY)) != friendly)
            return false;
        if(Math.max(posX + sizeTable[0][type] / 2, GameScreen.playerX + GameScreen.playerWidth / 2) - Math.min(posX - sizeTable[0][type] / 2, GameScreen.playerX - GameScreen.playerWidth / 2) > sizeTable[0][type] + GameScreen.playerWidth)
            return false;
        if(Math.max(posY, GameScreen.playerY) - Math.min(posY - sizeTable[1][type], GameScreen.playerY - GameScreen.playerHeight) > sizeTable[1][type] + GameScreen.playerHeight)
            return false;
        else
            return true;
    }
    
}

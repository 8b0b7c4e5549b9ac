/**
 * Drives a map entity whose type, 24 to 30, selects a stats table and a behaviour in think. Types
 * 24, 27 and 29 count through animation steps, then write a tile into GameScreen.tileMap and
 * become type 25. Type 28 patrols diagonally, turning whenever canStand fails, and type 30 plays a
 * timed sequence. Other types chase targets that chooseTarget sets near the player, or wander
 * between home and a roam point, one axis per step. think sets flag bit 2 when the player is in
 * range, and getFrame maps animStep and phase to a sprite.
 */
public final class Monster extends Entity
{
    public static byte animFrames[][];
    public static int spriteCount;
    public byte animStep;
    byte mode;
    public static int statsA[];
    public static int statsB[];
    /**
     * These are the steps for direction indexes 0 to 7, starting with both coordinates decreasing;
     * index 8 means no move. X steps are 2, so chasing never changes the parity of posX.
     */
    static final byte dirX[] = {
        -2, 0, 2, 2, 2, 0, -2, -2, 0
    };
    static final byte dirY[] = {
        -1, -1, -1, 0, 1, 1, 1, 0, 0
    };
    boolean wandering;
    public static int statsC[];
    int targetX;
    int targetY;
    private byte aimMode;
    public int phase;
    int lastDir;
    /**
     * Home is the spawn point, and the roam point lies 50 further on X and 140 further on Y.
     * Wandering heads to one of the two at random.
     */
    int homeX;
    int roamX;
    int lastX;
    boolean flip;
    byte turnTimer;
    int homeY;
    int roamY;
    int lastY;
    /**
     * The tables share one layout: index 2 seeds frameIndex, 5 is the squared range for bit 2, 6
     * is the squared distance beyond which the monster wanders, and a positive 7 enables chasing.
     */
    public static int statsD[] = {
        3, 3, 3, 0, 0, 200, 13000, 1
    };
    

    public Monster(int posx, int posy, byte type)
    {
        targetX = 0;
        targetY = 0;
        aimMode = 0;
        phase = 0;
        lastDir = 0;
        animStep = 0;
        mode = 0;
        wandering = true;
        flags |= 0x20;
        posX = posx;
        posY = posy;
        homeX = posX;
        homeY = posY;
        roamX = homeX + 50;
        roamY = homeY + 140;
        this.type = type;
        switch(this.type)
        {
        case 30:
            frames = statsA;
            break;

        case 26:
            frames = statsA;
            break;

        case 27:
            frames = statsC;
            posY += 5;
            break;

        case 24:
            frames = statsD;
            break;

        case 29:
            frames = statsD;
            break;

        case 25:
            frames = statsD;
            aimMode = (byte)GameScreen.randomInt(4);
            break;

        case 28:
            // mode -1 keeps a type 28 monster from moving in think until update first sets mode 0.
            mode = -1;
            frames = statsB;
            animStep = 3;
            break;
        }
        frameIndex = frames[2];
    }

    public final boolean update()
    {
        if(type==28 && mode==-1)
        {
            mode = 0;
           animStep = 1;
        }
        if(type==30)
        {
            // For type 30, update restarts the sequence at step 0 with a random phase; update
            // always returns false.
            animStep = 0;
            phase = GameScreen.randomInt(7);
        }
        return false;
    }

    public final void think()
    {
        if(type==30)
        {
            // phase counts from 0 to 7 and then wraps, so the block below runs once every 8 calls.
            phase++;
            if(phase > 7)
            {
                phase = 0;
                flags &= ~0x2;
                int myX = posX - GameScreen.playerX;
                int myY = posY - GameScreen.playerY;
                // Friendly monsters need climbState > 0 and the others need climbState 0. With
                // frames[5] at 200, dx 10 and dy 9 give 181 and set bit 2, while dx 10 and dy 10
                // give 200 and do not.
                if((friendly && GameScreen.climbState > 0 || !friendly && GameScreen.climbState == 0) && myX * myX + myY * myY < frames[5])
                    flags |= 2;
                // Once animStep reaches 7, each later wrap sets bit 1 and clears bits 4 and 2
                // instead of advancing.
                if(animStep <  7)
                {
                    animStep++;
                    return;
                } else
                {
                   
                    flags |= 1;
                    flags &= ~0x4;
                    flags &= ~0x2;
                    return;
                }
            }
        } else
        
            if(type==27 || type==24 || type==29)
        {
            phase++;
            if(phase > 7)
            {
                phase = 0;
                // Starting from phase 0 and animStep 0, animStep becomes 1 after 8 calls and 2
                // after 16, and the tile write happens on call 24.
                if(animStep < 2)
                {
                    animStep++;
                    return;
                }
                if(type == 27)
                {
                    GameScreen.tileMap[GameScreen.getTileIndex(posX, posY)] = 56;
                    GameScreen.mapDirty = true;
                }
                if(type == 29)
                {
                    GameScreen.tileMap[GameScreen.getTileIndex(posX, posY)-GameScreen.diagStepX] = 87;
                    GameScreen.mapDirty = true;
                }
                if(type == 24)
                {
                    GameScreen.tileMap[GameScreen.getTileIndex(posX, posY)-GameScreen.diagStepY] = 85;
                    GameScreen.mapDirty = true;
                }
                // As type 25, later calls take the chasing branch and getFrame reads animFrames
                // row 1, while frames keeps its table.
                type = 25;
                return;
            }
        } else
        
            if(type == 28)
        {
            int oldx = posX;
            int oldy = posY;
            int characterSpeed = 4;
            // animStep picks one of four diagonal moves of 4 on X and 2 on Y.
            if(mode >= 0)
            {
                switch(animStep)
                {
                case 0:
                    posX += characterSpeed;
                    posY -= 2;
                    break;

                case 1:
                    posX += characterSpeed;
                    posY += 2;
                    break;

                case 2:
                    posX -= characterSpeed;
                    posY += 2;
                    break;

                case 3:
                    posX -= characterSpeed;
                    posY -= 2;
                    break;

                }
            }
            // canStand is checked even when mode blocked the move. On failure the old position is
            // restored and the patrol turns to the next animStep, with 3 wrapping to 0.
            if(!canStand())
            {
                posX = oldx;
                posY = oldy;
                animStep++;
                if(animStep > 3)
                    animStep = 0;
            }
            phase++;
            if(phase > 7)
                phase = 0;
        } else
        
        {
           boolean isMoving = true;
            phase++;
            if(phase > 7)
                phase = 0;
            // Type 26 uses statsA, where this is 0, so it never moves but still gets the range
            // test below without needing to face the player.
            if(frames[7] > 0)
            {
                // This keeps targetX at the same parity as posX so 2-unit steps can land on it;
                // posX 10 with targetX 15 gives 14.
                if(posX % 2 == 0)
                {
                    if(targetX % 2 == 1)
                        targetX--;
                } else
                {
                    if(targetX % 2 == 0)
                        targetX--;
                }
                mode = animStep;
                int oldx = posX;
                int oldy = posY;
                int x = posX - GameScreen.playerX;
                int y = posY - GameScreen.playerY;
                boolean wasWandering = wandering;
                // frames[6] is 13000, so dx 100 and dy 60 (13600) switch to wandering.
                if(x * x + y * y > frames[6])
                    wandering = true;
                else
                    wandering = false;
                if(wasWandering != wandering || GameScreen.randomInt(30) < 1)
                {
                   //update ai
                    randomizeAim();
                    chooseTarget();
                }
                if(posX == targetX && posY == targetY)
                    chooseTarget();
                // dir points toward the target. For example, posX above targetX with posY below
                // targetY gives 6, a step of -2 on X and +1 on Y.
                int dir = 0;
                if(posX > targetX)
                {
                    if(posY > targetY)
                        dir = 0;
                    else
                    if(posY == targetY)
                        dir = 7;
                    else
                        dir = 6;
                } else
                if(posX == targetX)
                {
                    if(posY > targetY)
                        dir = 1;
                    else
                    if(posY == targetY)
                        dir = 8;
                    else
                        dir = 5;
                } else
                if(posY > targetY)
                    dir = 2;
                else
                if(posY == targetY)
                    dir = 3;
                else
                    dir = 4;
                if(dir != 8)
                {
                   //pick which axis to step along
                    if((flags & 0x10) != 0 || dir != lastDir || turnTimer < 0)
                    {
                        // A new axis is drawn when bit 0x10 is set, when the direction changed or
                        // when turnTimer ran out. Because turnTimer counts down once per call from
                        // 15, a steady direction keeps its axis for 16 calls.
                        if(GameScreen.randomInt(2) == 0)
                            flip = true;
                        else
                            flip = false;
                        turnTimer = 15;
                    }
                    if(turnTimer >= 0)
                        turnTimer--;
                    // When a direction has no step on one axis, the choice is forced, so true
                    // means an X step and false a Y step.
                    if(dirX[dir] == 0 && flip)
                        flip = false;
                    else
                   
                       if(dirY[dir] == 0 && !flip)
                        flip = true;
                    if(flip)
                        posX += dirX[dir];
                    else
                   
                       posY += dirY[dir];
                   //keep in map range
                    if(posX < 0 || posX + sizeTable[0][type] > GameScreen.maxScrollX || posY - sizeTable[1][type] < 0 || posY > GameScreen.maxScrollY || !canStand() || (flags & 0x10) != 0)
                    {
                        // A block at the target jitters it only if aimMode is already 4. aimMode 4
                        // has no case in chooseTarget, so the jittered target holds while chasing
                        // until randomizeAim replaces the mode.
                        if(posX == targetX && posY == targetY)
                        {
                            if(aimMode == 4)
                            {
                                targetX += GameScreen.randomInt(50) - 25;
                                targetY += GameScreen.randomInt(50) - 25;
                            }
                        } else
                        {
                           //blocked: jitter the target and step back
                            aimMode = 4;
                            targetX += GameScreen.randomInt(50) - 25;
                            targetY += GameScreen.randomInt(50) - 25;
                        }
                        // Any block undoes this call's step.
                        posX = oldx;
                        posY = oldy;
                    }
                    
                }
                 lastDir = dir;
                // animStep comes from the real move since the last call: 1 when X grew, 3 when it
                // shrank, otherwise 0 when Y shrank and 2 when it grew.
                if(posX > lastX)
                    animStep = 1;
                else
                if(posX < lastX)
                    animStep = 3;
                else
                if(posY < lastY)
                    animStep = 0;
                else
                if(posY > lastY)
                    animStep = 2;
                else
                {
                    // When standing still, the monster faces the player along the axis with the
                    // larger gap, using the same codes.
                    isMoving = false;
                    if(Math.abs(posX - GameScreen.playerX) < Math.abs(posY - GameScreen.playerY))
                    {
                        if(posY - GameScreen.playerY > 0)
                            animStep = 0;
                        else
                            animStep = 2;
                    } else
                    if(posX - GameScreen.playerX > 0)
                        animStep = 3;
                    else
                        animStep = 1;
                }
                lastX = posX;
                lastY = posY;
            }
            flags &= ~0x2;
            int myX = GameScreen.playerX - posX;
            int myY = GameScreen.playerY - posY;
            boolean facingPlayer = true;
            // facingPlayer stays true only when animStep points at the player on the dominant
            // axis, for example animStep 0 with the player at equal or smaller Y.
            if(Math.abs(myY) >= Math.abs(myX))
            {
                if(animStep!= 0 || myY > 0)
                   
                   if(animStep != 2 || myY < 0)
                   {
                       facingPlayer = false;
                       }
            } else
            if(animStep != 3 || myX > 0)
               
              if(animStep != 1 || myX < 0)
                
                
                
                {
                   facingPlayer = false;
                    
                }
            // The climbState rule is the one type 30 uses. Monsters that chase must also face the
            // player.
            if((friendly && GameScreen.climbState > 0 || !friendly && GameScreen.climbState == 0) && (facingPlayer || frames[7] == 0))
            {
                int distanceSq = myX * myX + myY * myY;
                if(distanceSq < frames[5])
                    flags |= 2;
            }
            // phase was already advanced this call, so pinning it to 4 holds an idle monster
            // without bit 2 on one frame.
            if((flags & 0x2) == 0 && !isMoving)
                phase = 4;
            
        }
        return;
    }

    private boolean canStand()
    {
        // Friendly monsters need a solid tile at posX, posY and others a non-solid one. Column 14
        // of tileProps must then be nonzero at that point and at three box corners offset by half
        // the width and height.
        if(friendly && !GameScreen.isSolidTile(GameScreen.getTileIndex(posX, posY)))
            return false;
        if(!friendly && GameScreen.isSolidTile(GameScreen.getTileIndex(posX, posY)))
            return false;
        if(GameScreen.tileProps[GameScreen.tileMap[GameScreen.getTileIndex(posX, posY)]][14] == 0)
            return false;
        if(GameScreen.tileProps[GameScreen.tileMap[GameScreen.getTileIndex(posX + sizeTable[0][type] / 2, posY - sizeTable[1][type] / 2)]][14] == 0)
            return false;
        if(GameScreen.tileProps[GameScreen.tileMap[GameScreen.getTileIndex(posX + sizeTable[0][type] / 2, posY + sizeTable[1][type] / 2)]][14] == 0)
            return false;
        if(GameScreen.tileProps[GameScreen.tileMap[GameScreen.getTileIndex(posX - sizeTable[0][type] / 2, posY - sizeTable[1][type] / 2)]][14] == 0)
            return false;
         return true;
    }

    public final int getFrame()
    {
        int startIndex = 0;
        // The index is animStep * 8 + phase, plus 32 for type 25 with bit 2 set. For example,
        // animStep 2 with phase 5 gives 21, or 53 in that case. The animFrames row is type - 24,
        // and the result is added to the base in sizeTable row 4.
        startIndex += animStep * 8;
        if(type ==25 && (flags & 2) != 0)
            startIndex +=  32;
        startIndex += phase;
        return sizeTable[4][type] + animFrames[type - 24][startIndex];
    }

    private void chooseTarget()
    {
        if(wandering)
        {
           //if wandering, go to home or other random position
            if(GameScreen.randomInt(2) == 0)
            {
                targetX = homeX;
                targetY = homeY;
            } else
            {
                targetX = roamX;
                targetY = roamY;
            }
        } else
        {//update xy target
            // Each case puts the target on the player's Y with X offset by the monster's width or
            // the player's width, offsets Y by the player's height, or puts the target on the
            // player. Type 24 is kept 40 further on X or 20 on Y.
            switch(aimMode)
            {
            case 0:
                targetY = GameScreen.playerY;
                targetX = GameScreen.playerX - sizeTable[0][type];
                if(type ==24)
                    targetX -= 40;
                break;

            case 1:
                targetY = GameScreen.playerY;
                targetX = GameScreen.playerX + GameScreen.playerWidth;
                if(type == 24)
                    targetX += 40;
                break;

            case 2:
                targetY = GameScreen.playerY - GameScreen.playerHeight;
                targetX = GameScreen.playerX;
                if(type == 24)
                    targetY -= 20;
                break;

            case 3:
                targetY = GameScreen.playerY;
                targetX = GameScreen.playerX;
                if(type == 24)
                    targetY += 20;
                break;
            }
        }
        if(posX % 2 == 0)
        {
            if(targetX % 2 == 1)
                targetX--;
        } else
        
            if(targetX % 2 == 0)
            targetX--;
    }

    private void randomizeAim()
    {
        aimMode = (byte)GameScreen.randomInt(3);
    }

    static 
    {
        spriteCount = 0;
        statsA = (new int[] {
            3, 3, 3, 2, 0, 200, 13000, 0
        });
        statsC = (new int[] {
            3, 3, 3, 2, 0, 200, 13000, 1
        });
        statsB = (new int[] {
            1000, 1000, 1000, 1000, 1000, 200, 13000, 1
        });
         
    }
}

/*
 * Models one tank on a scrolling tile map, either the player's or an AI enemy, and is driven once
 * per frame by outside code. update queues the sprite and recomputes two collision probe points
 * ahead of the tank. handleKey and move only set direction, state and time; tick then acts on the
 * state: state 2 steps through doMove and scrolls the map, state 3 spawns a Shell into shells. For
 * AI types, react picks among enAutoMove, PlayerFollow and enFollowMove, which use castAim,
 * scanAlong and TileMap queries to move or fire. All screen conversions read the static
 * TileMap.scrollX and scrollY, and doMove and enAutoMove use the probe points left by the last
 * update.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Map-space tank; screen positions add TileMap.scrollX and scrollY, and drawing adds 25 more to x.
 */
public final  class Tank
{

    /**
     * Reference point that the probes, muzzle, bar and shell spawn offsets are all measured from;
     * doMove clamps it per direction, so x can range from -150 up to map.pixelWidth.
     */
    public int posX;
    public int posY;
    public TileMap map;

    /**
     * Halved with integer division these give 18 and 12, the offsets used for probes, muzzle, bar
     * and shell spawns; PlayerFollow also uses Tankwidth/2 when shifting y.
     */
    public int Tankwidth = 36;
    public int Tankheigh = 25;

    /**
     * Only setState changes it after construction: 1 picks animations 8-11 and tick does nothing,
     * 2 picks 4-7 and tick steps, 3 picks 0-3 and tick may fire; the initial 0 matches no tick
     * case.
     */
    public int state;
    // each direction moves diagonally: -2 (+x,+y), -1 (-x,+y), 1 (+x,-y), 2 (-x,-y)
    public int direction;
    /**
     * Each step moves 5 px on x and 3 px on y together; computeMuzzle and castAim advance the aim
     * point by twice these, 10 and 6 per step.
     */
    public int speed_x;
    public int speed_y;
    public int type;
    public boolean paused;
    public boolean moving;
    /**
     * Steps still owed in state 2; move always sets it to 1, and tick decrements it after each
     * doMove.
     */
    public int time;
    public Shell shell;
    /**
     * Replaced by a fresh one-element Vector on every shot in tick, so after a shot it holds just
     * the latest shell, the same object stored in shell.
     */
    public Vector shells;
    /**
     * Written by update and read by doMove, enAutoMove and inRange, so they lag any direction
     * change made since the last update call.
     */
    public int probeX1;
    public int probeY1;
    public int probeX2;
    public int probeY2;
    /**
     * Aim point in map space, rewritten by computeMuzzle and castAim; PlayerFollow converts the
     * point castAim leaves here into level indices.
     */
    public int mouthX;
    public int mouthY;
    public int barLength;
    public Sprite mc;
    /**
     * Goes 1, 2, 0, 1 ... across update calls, since the pre-increment result is reduced mod 3 and
     * stored back.
     */
    public int count;
    private int facing;
    public long timer;
    public int shield;
    public int temp_x1;
    public int temp_y1;
    public int temp_x2;
    public int temp_y2;
    public int gateIndex;
    public int trailCount;
    /**
     * Set on the pushed tank by another tank's bumpInto when the two stay within 30 px on both
     * axes.
     */
    public boolean closeContact;

    /**
     * Reused: the constructor stores level indices for the spot below the tank, and PlayerFollow
     * overwrites them with indices for the end of the aim line.
     */
    public int back_x;
    public int back_y;
    /**
     * x, y, tx and ty are scratch points: screen coordinates inside PlayerFollow, map coordinates
     * inside enFollowMove.
     */
    public int x;
    public int y;
    public int tx;
    public int ty;
    public int front_x;
    public int front_y;
    /**
     * Values 0..3, which enAutoMove maps to directions 1, -1, 2, -2; it starts at 0, so a fresh
     * roaming tank first heads in direction 1.
     */
    public int heading;
    public int wanderTicks;
    /**
     * Both are reset by every enFollowMove call, to 100 and 15, before they bound its search
     * bands.
     */
    public int reach;
    public int halfWidth;
    /**
     * Shared fire counter: setState1 and tick both pre-increment it and act when it reaches a
     * multiple of 15.
     */
    public int rangeShell;

    public Random random;
    public boolean roaming;
    public int[] blockedTile;
    public boolean aiEnabled;
    /**
     * End point of the most recent scanAlong call, left on the first non-empty point or after the
     * last step.
     */
    public int scanX;
    public int scanY;
    /**
     * Result of the last isInLine check made in bumpInto.
     */
    public boolean aimed;
    /**
     * Counts update calls.
     */
    public int age;

    public Tank (TileMap amap,int at, int ax, int ay, Sprite meManBigImg )
    {
        state=0;
        direction = 0;
        speed_x =5;
        speed_y =3;
        type=0;
        paused=false;
        moving = true;
        time=0;
        shell=null;
        shells=null;
        mouthY =0;
        barLength=18;
        count=0;
        facing=0;
        timer=0L;
        shield=0;
        temp_x1=0;
        temp_y1 = 0;
        temp_x2=0;
        temp_y2=0;
        gateIndex=-1;
        random = new Random();
        roaming = true;
        aiEnabled = true;
        map=amap;
        type = at;
        posX =  ax;
        posY = ay;
        // Overrides the 0 set above, so a new tank faces -1 and update and setState pick their
        // direction-specific branches from the first call.
        direction = -1;
        // Replaces the 18 set above with the type's value before drawBar ever reads it.
        barLength = barLengthByType(type);
        mc = meManBigImg.createSprite();

        // X and Y here take frontLevel and backLevel the opposite way round from getBaseCol and getBaseRow.
        back_y=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,posX+TileMap.scrollX,posY+TileMap.scrollY+Tankheigh/2);
        // Both sample a point Tankheigh/2 (12 px) below posY, whereas getBaseCol and getBaseRow
        // sample 12 px above it.
        back_x=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,posX+TileMap.scrollX,posY+TileMap.scrollY+Tankheigh/2);
        rangeShell=0;
    }

    public final int barLengthByType(int tankType)
    {
        // Type 1 gives 18, types 2, 4 and 6 give 1, types 3, 5 and 7 give 2; any other type,
        // including 0 and 8, falls through to 4.
        switch (tankType)
            {
            case 1: return 18;
            case 2: return 1;
            case 3: return 2;
            case 4: return 1;
            case 5: return 2;
            case 6: return 1;
            case 7: return 2;
        }
        return 4;
    }

    public final void update(Graphics g, Sprite meManBigImg)
    {
        // Both counters advance once per frame, before the sprite is queued.
        age++;
        count = ++count % 3;
        // The sprite is queued at the screen position plus the 25 px draw offset rather than drawn
        // here.
        GameLevel.queueSpriteDraw(mc, 0, 0, posX+TileMap.scrollX+25, posY+TileMap.scrollY);
        // collision probe points in front of the tank
        switch(direction)
        {
            // The probe points keep the +25 draw offset; doMove and enAutoMove subtract 25 before
            // canMoveTo. Any other direction keeps the previous points.
            case 1:
                    // Example with scroll 0, posX 10, posY 50, direction 1: probe 1 is (39, 27)
                    // and probe 2 is (50, 37), both up and to the right of the reference point.
                    probeX1=posX+TileMap.scrollX+25+4;
                    probeY1=posY+TileMap.scrollY-Tankheigh+2;
                    probeX2=posX+TileMap.scrollX+25+Tankwidth/2-3;
                    probeY2=posY+TileMap.scrollY-Tankheigh/2-1;
                    break;
            case 2:
                    probeX1=posX+TileMap.scrollX+25-Tankwidth/2;
                    probeY1=posY+TileMap.scrollY-Tankheigh/2;
                    probeX2=posX+TileMap.scrollX+25-2;
                    probeY2=posY+TileMap.scrollY-Tankheigh+1;
                    break;
            case -2:
                    probeX1=posX+TileMap.scrollX+25;
                    probeY1=posY+TileMap.scrollY-Tankheigh/6;
                    probeX2=posX+TileMap.scrollX+25+Tankwidth/2;
                    probeY2=posY+TileMap.scrollY-Tankheigh/2;
                    break;
            case -1:
                    probeX1=posX+TileMap.scrollX-Tankwidth/2+2+25;
                    probeY1=posY+TileMap.scrollY-Tankheigh/2+4;
                    probeX2=posX+TileMap.scrollX-3+25;
                    probeY2=posY+TileMap.scrollY-3;
                    break;
        }
    }

    public final void paint(Graphics g)
    {
        // Clips to the 128x160 rectangle that the margin checks in computeMuzzle and PlayerFollow
        // also use.
        g.setClip(0,0,128,160);
        g.setColor(0x00ff00);
        computeMuzzle();
        // The aim point is converted to screen space and given the same +25 shift as the tank
        // sprite.
        GameScreen.targetSprite.draw(mouthX+TileMap.scrollX+25,mouthY+TileMap.scrollY, g);
    }

    public final void computeMuzzle() {
         // Sets the starting muzzle point for the current direction; for any other direction,
         // mouthX and mouthY keep their previous values and the loop below does not move them.
         switch (direction) {
            case -2:
                mouthX = posX + Tankwidth / 2;
                mouthY = posY - Tankheigh / 2;
                break;
            case -1:
                mouthX = posX - Tankwidth / 2;
                mouthY = posY - Tankheigh / 2;
                break;
            case 1:
                mouthX = posX + Tankwidth / 2;
                mouthY = posY - Tankheigh;
                break;
            case 2:
                mouthX = posX - Tankwidth / 2;
                mouthY = posY - Tankheigh;
                break;
        }
        // advance the aim point while it stays on open tiles inside the view
        for (int c = 4; --c != 0;) {
            // A fresh {-1} array is passed to canMoveTo on each pass, and the point is given
            // without the +25 draw offset.
            int[] ints = {-1};
            if (!map.canMoveTo(direction, mouthX + TileMap.scrollX, mouthY + TileMap.scrollY, 0, 0, ints)) {
                break;
            }

            // Stops once the point leaves the 20..108 by 20..140 screen window, so the marker
            // always stays clear of the screen edges.
            if (mouthX + TileMap.scrollX < 20 || mouthX + TileMap.scrollX > 108) {
                break;
            }

            if (mouthY + TileMap.scrollY < 20) {
                break;
            }
            if (mouthY + TileMap.scrollY > 140) {
                break;
            }
            // The loop runs at most three times (c goes 3, 2, 1), so the marker moves at most 30
            // px on x and 18 px on y from the muzzle.
            switch (direction) {
                case -2:
                    mouthX += speed_x * 2;
                    mouthY += speed_y * 2;
                    break;
                case -1:
                    mouthX -= speed_x * 2;
                    mouthY += speed_y * 2;
                    break;
                case 1:
                    mouthX += speed_x * 2;
                    mouthY -= speed_y * 2;
                    break;
                case 2:
                    mouthX -= speed_x * 2;
                    mouthY -= speed_y * 2;
                    break;
            }
        }
    }
    public final void drawBar(Graphics g, boolean color)
    {
        // The true branch always draws in red; the false branch draws in green and skips type 8.
        // Both draw 3 px high, 25 px above posY, and start 18 px right of posX without the +25
        // sprite offset.
        if(color)
        {
            g.setClip(0, 0, 128, 160);
            g.setColor(0xff0000);
            // Bar width is barLength*6: type 1 gets 108 px, types 2, 4, 6 get 6, types 3, 5, 7 get 12,
            // others 24.
            g.fillRect(posX + Tankwidth/2 + TileMap.scrollX, posY -25+ TileMap.scrollY, barLength*6, 3);
        }
        else
        {
            g.setClip(0, 0, 128, 160);
            g.setColor(0x00ff00);
            if(type!=8)
            g.fillRect(posX + Tankwidth/2+ TileMap.scrollX, posY -25+ TileMap.scrollY, barLength*6, 3);
        }
    }

    public final void setState(int ast)
    {
        state=ast;
        // Within each state, the animation index is base for -1, base+1 for -2, base+2 for 2 and
        // base+3 for 1. Any other ast value only sets state, and any other direction leaves the
        // current animation playing.
        switch(ast)
        {
            case 1:
                    switch(direction)
                    {
                        case -2: mc.setAnimation(9, Sprite.loopMode, -1); break;
                        case -1: mc.setAnimation(8, Sprite.loopMode, -1); break;
                        case 1: mc.setAnimation(11, Sprite.loopMode, -1); break;
                        case 2: mc.setAnimation(10, Sprite.loopMode, -1); break;
                    }
                    break;
            case 2:
                    switch(direction)
                    {
                        case -2: mc.setAnimation(5, Sprite.loopMode, -1); break;
                        case -1: mc.setAnimation(4, Sprite.loopMode, -1); break;
                        case 1: mc.setAnimation(7, Sprite.loopMode, -1); break;
                        case 2: mc.setAnimation(6, Sprite.loopMode, -1); break;
                    }
                    break;
            case 3:
                    switch(direction)
                    {
                        case -2: mc.setAnimation(1, Sprite.loopMode, -1); break;
                        case -1: mc.setAnimation(0, Sprite.loopMode, -1); break;
                        case 1: mc.setAnimation(3, Sprite.loopMode, -1); break;
                        case 2: mc.setAnimation(2, Sprite.loopMode, -1); break;
                    }
                    break;
        }
    }

    public final  int computeFacing()
    {
        // Directions -2 and 2 store and return 1; -1, 1 and any other value give 0.
        switch(direction)
        {
        case -2: return facing=1;
        case -1: return facing=0;
        case 1: return facing=0;
        case 2: return facing=1;
        }
        return facing=0;

    }
    /*
     * KEY DIRECTION
     */

    public final  void handleKey(int k, int _dir)
    {
        // Key code 32 requests firing, but a matching direction code in the same call runs move
        // afterwards, and that replaces state 3 with 1 or 2 at once.
        if(k==32)
        {
            if(state!=3)
                setState(3);
        }

        // Direction codes map as 256 to -1, 4 to 1, 16 to 2 and 64 to -2; these are equality
        // tests, so at most one move runs per call.
        if(_dir==256)
        {
            move(-1,1);

        }
        if(_dir==4)
        {
            move(1,1);
        }
        if(_dir==16)
        {
            move(2,1);
        }

        if(_dir==64)
        {
            move(-2,1);
        }
    }

    public final void move(int dir, int sh)
    {
        // A new direction only turns the tank: state 1 makes tick do nothing, so the first press
        // faces the new way without stepping.
        if(direction!=dir)
        {
            direction = dir;
            setState(1);
            time =1;
        }
        else{
            // Repeating the current direction enters state 2 with time 1, so the next tick makes
            // exactly one doMove step.
            if(state!=2)
                setState(2);
            time =1;
        }
     }


    public final void doMove(int[] temp)
    {
        // Both probe points must pass; the 25 px draw offset is removed so canMoveTo gets
        // scroll-adjusted screen coordinates, and the same temp array is shared by both checks.
        if(map.canMoveTo(direction, probeX1 - 25, probeY1, speed_x, speed_y, temp)
                && map.canMoveTo(direction, probeX2 - 25, probeY2, speed_x, speed_y, temp))
        {
            switch(direction)
            {
                case -2:
                        {
                        // Example: posX 100 with map.pixelWidth 102 steps to 102, not 105. The
                        // lower bounds are 0 on x for -1 and -150 elsewhere, and y is capped at
                        // map.pixelHeight when moving down.
                        posX=(posX+speed_x > map.pixelWidth? map.pixelWidth:posX+speed_x);
                        posY=(posY+speed_y > map.pixelHeight? map.pixelHeight:posY+speed_y);
                        if(!paused){
                        // scrollBy receives the negated direction code (-2 gives 2, -1 gives 1, 1
                        // gives -1, 2 gives -2) and the new screen position. With paused set the
                        // tank moves while the view stays put.
                        map.scrollBy(2, posX+ TileMap.scrollX, posY+ TileMap.scrollY, speed_x, speed_y);
                        }
                        }
                        break;
                case -1:
                        {
                        posX=(posX-speed_x< 0? 0:posX-speed_x);
                        posY=(posY+speed_y > map.pixelHeight? map.pixelHeight:posY+speed_y);

                        if(!paused){
                        map.scrollBy(1, posX+ TileMap.scrollX, posY+TileMap.scrollY, speed_x, speed_y);
                        }
                        }
                        break;
                case 1:
                        {
                        posX=(posX+speed_x > map.pixelWidth? map.pixelWidth:posX+speed_x);
                        posY=(posY-speed_y < -150? -150:posY-speed_y);
                        if(!paused){
                        map.scrollBy(-1, posX+ TileMap.scrollX, posY+ TileMap.scrollY, speed_x, speed_y);
                        }
                        }
                        break;
                case 2:
                        {
                        posX=(posX-speed_x < -150? -150:posX-speed_x);
                        posY=(posY-speed_y < -150? -150:posY-speed_y);
                        if(!paused){
                        map.scrollBy(-2, posX+ TileMap.scrollX, posY+ TileMap.scrollY, speed_x, speed_y);
                        }
                        }
                        break;
            }
        }
    }
    public final boolean inRange(Tank st,int range)
    {
        // Probe points are turned back into map space by removing scrollX/scrollY and the +25 draw
        // offset.
        temp_x1=st.posX+st.Tankwidth/2-(probeX1-25-TileMap.scrollX);
        // Distances are taken from st's point (posX+18, posY-12) to each probe point after it is
        // put back into map space.
        temp_y1=st.posY-st.Tankheigh/2-(probeY1-TileMap.scrollY);
        temp_x2=st.posX+st.Tankwidth/2-(probeX2-25-TileMap.scrollX);
        temp_y2=st.posY-st.Tankheigh/2-(probeY2-TileMap.scrollY);
        // The test uses squares and a strict less-than, so a probe exactly range away is out: with
        // range 10 and offsets 6 and 8, 36+64 = 100 is not below 100.
        if(((temp_x1)*(temp_x1) + (temp_y1)*(temp_y1) < range*range)||
                ((temp_x2)*(temp_x2) + (temp_y2)*(temp_y2) < range*range))
            return true;
        return false;
    }
    public final int getTopCol()
    {
        // Top samples sit 18 px above posY (6 + 12) and base samples 12 px above. Columns come
        // from backLevel and rows from frontLevel.
        return TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,posX+TileMap.scrollX,posY-Tankheigh/4+TileMap.scrollY-Tankheigh/2);
    }

    public final int getTopRow()
    {
        return TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,posX+TileMap.scrollX,posY-Tankheigh/4+TileMap.scrollY-Tankheigh/2);
    }
    public final int getBaseCol()
    {
        return TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,posX+TileMap.scrollX,posY+TileMap.scrollY-Tankheigh/2);
    }

    public final int getBaseRow()
    {
        return TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,posX+TileMap.scrollX,posY+TileMap.scrollY-Tankheigh/2);
    }

    /**
     * move en
     */
    public final  void react(Tank mymeMe)
    {

        // Types 1, 3 and 5 do nothing, and type 6 only tries to line up with the player. Type 7
        // lines up and then closes in. Type 4 acts only while aiEnabled, which bumpInto can clear.
        // Any other type (0, 2, 8) falls out of the switch and does nothing.
        switch(this.type)
                {
                    case 1:
                        return;
                    case 3:
                    case 5:
                        return;
                    case 4:
                        if(aiEnabled)
                         {
                            enAutoMove();
                            PlayerFollow(mymeMe);
                            // Forcing roaming back on after PlayerFollow means a type 4 tank that
                            // just lined up still wanders on its next call.
                            roaming=true;
                            enFollowMove(mymeMe);
                            return;
                         }
                        break;
                    case 6: PlayerFollow(mymeMe); return;
                    case 7: PlayerFollow(mymeMe); enFollowMove(mymeMe); break;
                }
     }

    public final void enAutoMove()
    {
        // PlayerFollow and bumpInto switch roaming off to stop the wandering.
        if(!roaming)
            return;
        wanderTicks++;
        // The heading is redrawn from GameScreen.random every 30 calls, giving values 0..3 through
        // abs of the remainder. Blocked headings below are redrawn from this tank's own random
        // instead.
        if(wanderTicks%30==0)
            heading = Math.abs(GameScreen.random.nextInt()%4);
        switch(heading)
                {
                    case 0:
                            // move only sets direction, state and time, so any actual step happens
                            // on a later tick, and only after a second call with the same
                            // direction.
                            move(1, Math.abs(random.nextInt()%5)+6);
                    // The probes come from the last update(g, sprite), so they reflect the direction faced at
                    // that call, not the one just passed to move.
                    if(map.canMoveTo(1, probeX1-25, probeY1, speed_x, speed_y, blockedTile)
                            && map.canMoveTo(1, probeX2-25, probeY2, speed_x, speed_y, blockedTile))
                        break;
                    heading = Math.abs(random.nextInt()%4);
                    return;
                    case 1:
                            move(-1, Math.abs(random.nextInt()%5)+6);
                    if(map.canMoveTo(-1, probeX1-25, probeY1, speed_x, speed_y, blockedTile)
                            && map.canMoveTo(-1, probeX2-25, probeY2, speed_x, speed_y, blockedTile))
                        break;
                    heading = Math.abs(random.nextInt()%4);
                    return;
                    case 2:
                            move(2, Math.abs(random.nextInt()%4)+6);
                    if(map.canMoveTo(2, probeX1-25, probeY1, speed_x, speed_y, blockedTile)
                            && map.canMoveTo(2, probeX2-25, probeY2, speed_x, speed_y, blockedTile))
                        break;
                    heading = Math.abs(random.nextInt()%4);
                    return;
                    case 3:
                            move(-2, Math.abs(random.nextInt()%5)+6);
                    if(map.canMoveTo(-2, probeX1-25, probeY1, speed_x, speed_y, blockedTile)
                            && map.canMoveTo(-2, probeX2-25, probeY2, speed_x, speed_y, blockedTile))
                        break;
                    heading = Math.abs(random.nextInt()%4);
                    // Heading 3 ends with break rather than return, which has the same effect here
                    // because nothing follows the switch.
                    break;
                }
    }

    /**
     * FOLLOW AI
     */
    public final void PlayerFollow(Tank meMe)
    {

        // Returns unless the player is within 70 px (20*3+10) on both axes; a gap of exactly 70
        // still passes.
        if(Math.abs(posX- meMe.posX)>20*3+10 || Math.abs(posY- meMe.posY)>20*3+10)
                    return;

       tx=  meMe.posX+TileMap.scrollX;
       // Both sample points are shifted by 15 - Tankwidth/2 = -3 px on y and put into screen
       // space.
       ty=  meMe.posY-Tankwidth/2+15+TileMap.scrollY;

       x=posX+TileMap.scrollX;
       y=posY-Tankwidth/2+15+TileMap.scrollY;
       // Acts only when this tank's point is inside the same 20..108 by 20..140 window used by
       // computeMuzzle; since tx, ty are compared strictly with x, y, at most one quadrant block
       // below runs, and none runs on a shared axis value.
       if(20<x && x<108 && 20<y && y<140)
           {
           // Player up and to the left: aim along direction 2, then require the same frontLevel
           // index and a backLevel index no greater than the target's.
           if(tx<x && ty<y)
                {
                 castAim(2, 10);
                     back_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX,mouthY+TileMap.scrollY);
                     back_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX , mouthY + TileMap.scrollY);
                  front_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
                  front_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
                if(back_y==front_y && back_x <=front_x)
                    {
                    // Once lined up, the tank stops wandering, faces the player and goes through
                    // setState1 to decide between firing and state 2.
                    roaming = false;
                 direction = 2;
                  setState1();
                  }
                    }

           // Player up and to the right: direction 1, needing equal backLevel indices and an aim
           // frontLevel index no greater than the target's.
           if(tx>x && ty<y)
                  {
                  castAim(1, 10);
                    back_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX,mouthY+TileMap.scrollY);
                    back_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX,mouthY+TileMap.scrollY);
                 front_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
                    front_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
              if(back_x==front_x && back_y<=front_y)
                 {
                roaming = false;
                direction = 1;
                setState1();
            }
                    }

           // Player down and to the left: direction -1, needing equal backLevel indices and an aim
           // frontLevel index no smaller than the target's.
           if(tx<x && ty>y)
                    {
                            castAim(-1, 10);
                    back_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX,mouthY+TileMap.scrollY);
                    back_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX,mouthY+TileMap.scrollY);
                    front_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
                    front_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
                    if(back_x==front_x &&  back_y>=front_y)
                            {
                                roaming = false;
                        direction = -1;
                        setState1();
                    }
                }
           // Player down and to the right: direction -2, needing equal frontLevel indices and an
           // aim backLevel index no smaller than the target's.
           if(tx>x && ty>y)
            {
                        castAim(-2, 10);
                back_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX,mouthY+TileMap.scrollY);
                back_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,mouthX+TileMap.scrollX,mouthY+TileMap.scrollY);
                front_x=TileMap.backLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
                front_y=TileMap.frontLevel(TileMap.scrollX,TileMap.scrollY,tx,ty);
                if(back_x>=front_x && back_y==front_y)
                    {
                roaming = false;
                direction = -2;
                setState1();
            }
                    }
          }
    }
    public final void castAim(int dir, int c)
                {
    // All four directions start from (posX, posY-12); any other dir leaves the aim point where it
    // was.
    switch(dir)
                {
                case -2:    mouthX=posX; mouthY=posY-Tankheigh/2;break;
                case -1:    mouthX=posX; mouthY=posY-Tankheigh/2;break;
                case 1:    mouthX=posX; mouthY=posY-Tankheigh/2;break;
                case 2:    mouthX=posX; mouthY=posY-Tankheigh/2;break;
                }

    int[] ints;
    do {
            // With c = 10 the point makes at most 9 steps of 10 px x and 6 px y. The loop stops
            // early right after the first step that lands on a blocked point, leaving the aim
            // there. Unlike computeMuzzle, there is no screen-window check.
            if (--c == 0) {
                return;
                }
    switch (dir) {
            case -2:
                mouthX += speed_x * 2;
                mouthY += speed_y * 2;
                break;
            case -1:
                mouthX -= speed_x * 2;
                mouthY += speed_y * 2;
                break;
            case 1:
                mouthX += speed_x * 2;
                mouthY -= speed_y * 2;
                break;
            case 2:
                mouthX -= speed_x * 2;
                mouthY -= speed_y * 2;
                break;
            }
            ints = new int[]{-1};
        } while (map.canMoveTo(dir, mouthX + TileMap.scrollX, mouthY + TileMap.scrollY, 0, 0, ints));
    }

    // starts firing: type 4 always, other types every 15th call, type 1 never
    public final void setState1()
                {
    // Type 1 never changes state here; type 4 enters state 3 and then depends on tick's own
    // 15-step counter to actually spawn a shell.
    switch(type)
                {
                    case 1:
                        return;
                    case 4:
                        setState(3);
                        return;
                    default:
                        // rangeShell is also advanced by tick for types 2 and 4, so both paths
                        // count toward the same 15-call cycle.
                        if(++rangeShell%15==0)
                        {
                            setState(3);
                            return;
                        }
                        // The other 14 calls in each cycle give state 2: the next tick steps if
                        // time is left from a recent move, otherwise it drops back to state 1.
                        setState(2);
                        return;
                }
    }

    public final void enFollowMove(Tank mymeMe)
    {
        if(Math.abs(posX- mymeMe.posX)>20*3+10 || Math.abs(posY- mymeMe.posY)>20*3+10)
            return;
        // Example: x 50, y 40, tx 60, ty 80 falls in the vertical band (|10| < 15, |40| < 100), so
        // the scan runs toward +y.
        reach=100;
        halfWidth=15;
        tx= mymeMe.posX;
        // Both points are the reference point raised by Tankheigh/2, 12 px, in map space.
        ty= mymeMe.posY-Tankheigh/2;
        x=posX;
        y= (posY) -Tankheigh/2;
        // x and y stay map points, as scanAlong and canStep take them; the margins are on screen.
        if(20<x+TileMap.scrollX && x+TileMap.scrollX<108 && 20<y+TileMap.scrollY && y+TileMap.scrollY<140)
        {
            if(tx > x-halfWidth && tx <x+halfWidth && ty < y+reach && ty > y-reach)
        {
            if(ty>y)
                {
                // scanAlong moves +y for -1. If the run of empty points reaches past the player, a
                // non-type-7 tank to the player's left steps in direction -2 when canStep allows
                // it; type 7 calls setState1 instead.
                scanAlong(-1, 10, x, y);
                if(scanY>ty)
                {
                    if(type!=7)
                    {
                        if(tx>x && map.canStep(-2, x, y))
                            move(-2, 7);
                    }
                    else
                        setState1();
                }
        }
            if(ty<y)
            {
                // Scans toward -y; if the open run ends above the player, a step in direction 2 is
                // tried.
                scanAlong(1, 10, x, y);
                if(scanY<ty)
                {
                    if(type!=7)
                    {
                        if(map.canStep(2, x, y))
                            move(2, 7);
                    }
                    else
                        setState1();
                }
            }
        }

            // The horizontal band is checked separately, so when both offsets are under 15 px the
            // vertical and horizontal branches can both run in one call.
            if(ty>y-halfWidth && ty <y+halfWidth && tx<x+reach && tx > x-reach)
            {
            if(tx>x)
                {
                // Scans toward +x, then tries direction 1 when the open run reaches past the
                // player.
                scanAlong(-2, 10, x, y);
                if(scanX>tx)
                {
                    if(type!=7)
                    {
                        if(map.canStep(1, x, y))
                            move(1, 7);
                    }
                    else
                        setState1();
                }
            }
            if(tx<x)
                        {
                // Scans toward -x, then tries direction -1, which ends the call.
                scanAlong(2, 10, x, y);
                if(scanX<tx)
                {
                    if(type!=7)
                    {
                        if(map!=null && map.canStep(-1, x, y))
                        {
                            move(-1, 7);
                            return;
                        }
                    }
                    else
                        setState1();
                }
            }
        }
    }
    }

    // walks a probe point in 20 pixel steps along an axis while the tile is empty
    public final void scanAlong(int dir, int c, int x, int y)
                                {
    // The scan starts at the given point, and scan direction codes differ from movement ones: -2
    // is +x, -1 is +y, 1 is -y, 2 is -x.
    scanX=x;
    scanY=y;
    do {
            // With c = 10, at most 9 steps of 20 px (180 px) are taken, stopping at the first
            // non-empty point. An unknown dir never moves, so the same point is re-tested until c
            // runs out.
            if (--c == 0) {
                return;
                }
    switch (dir) {
        case -2:
                scanX += 20;
                        break;
            case -1:
                    scanY += 20;
                            break;
            case 1:
                    scanY -= 20;
                        break;
            case 2:
                    scanX -= 20;
                        break;
            }
        } while (map.isEmptyAt(scanX, scanY));

    }

    public final void tick()
    {
        // Type 8 in state 2 has its timer reset on every tick while not paused.
        if(type==8 && !paused && state==2)
            timer=0L;
        switch(state)
        {
            case 1:
                return;
            case 2:
                {
                    // Each move() sets time to 1, so a move call gives one doMove step on the next
                    // tick and a return to state 1 on the tick after that.
                    if(time<=0)
                    {
                        setState(1);
                        return;
                    }
                    // A fresh {-1} array is passed through doMove to canMoveTo on each step.
                    int[] ints = {-1};
                    // With moving false, time still counts down, so the state-2 period passes
                    // without movement.
                    if(moving)
                        doMove(ints);
                    time--;
                    return;
                }
            case 3:
                // Type 1 fires on the first tick in state 3 and returns to state 2. Example:
                // facing -2 at (100, 80), the shell starts at (118, 68); facing 1, it starts at
                // (118, 52).
                if(type==1)
                {
                    setState(2);
                    shells=null;
                    shells=new Vector(1);
                    switch(direction)
                    {
                        case -2:
                            shells.addElement(shell = new Shell(this, 1, posX+Tankwidth/2, posY-Tankheigh/2, direction, 7, type, 1));
                            break;
                        case -1:
                            shells.addElement(shell = new Shell(this, 1, posX-Tankwidth/2, posY-Tankheigh/2, direction, 7, type, 1));
                            break;
                        case 1:
                            shells.addElement(shell = new Shell(this, 1, posX+Tankwidth/2, posY-Tankheigh-3, direction, 7, type, 1));
                            break;
                        case 2:
                            shells.addElement(shell = new Shell(this, 1, posX-Tankwidth/2, posY-Tankheigh-3, direction, 7, type, 1));
                            break;
                    }
                }
                // Types 2 and 4 stay in state 3 and spawn a shell only on every 15th tick, where
                // setState1 fires type 4 at once.
                if((type==2 || type==4) && ++rangeShell%15==0)
                {
                    setState(2);
                    shells=null;
                    shells=new Vector(1);
                    switch(direction)
                    {
                        case -2:
                            shells.addElement(shell = new Shell(this, 1, posX+Tankwidth/2, posY-Tankheigh/2, direction, 7, type, 1));
                            break;
                        case -1:
                            shells.addElement(shell = new Shell(this, 1, posX-Tankwidth/2, posY-Tankheigh/2, direction, 7, type, 1));
                            break;
                        case 1:
                            shells.addElement(shell = new Shell(this, 1, posX+Tankwidth/2, posY-Tankheigh-3, direction, 7, type, 1));
                            break;
                        case 2:
                            shells.addElement(shell = new Shell(this, 1, posX-Tankwidth/2, posY-Tankheigh-3, direction, 7, type, 1));
                            break;
                    }
                }
                // Types 6 and 7 fire on every tick in state 3, with last argument 2 and vertical
                // spawns at posY-Tankheigh. Types 0, 3, 5 and 8 stay in state 3 and fire nothing.
                if(type!=6 && type!=7)
                    break;
                setState(2);
                shells=null;
                shells=new Vector(1);
                switch(direction)
                {
                    case -2:
                        shells.addElement(shell = new Shell(this, 1, posX+Tankwidth/2, posY-Tankheigh/2, direction, 7, type, 2));
                        return;
                    case -1:
                        shells.addElement(shell = new Shell(this, 1, posX-Tankwidth/2, posY-Tankheigh/2, direction, 7, type, 2));
                        return;
                    case 1:
                        shells.addElement(shell = new Shell(this, 1, posX+Tankwidth/2, posY-Tankheigh, direction, 7, type, 2));
                        return;
                    case 2:
                        shells.addElement(shell = new Shell(this, 1, posX-Tankwidth/2, posY-Tankheigh, direction, 7, type, 2));
                        return;
                    default:
                        return;
                }
            // The initial state 0 lands here, so a new tank does nothing in tick until something
            // calls setState.
            default:
                break;
        }
    }

    // makes an enemy in the line of fire step away from this tank
    public final void bumpInto(Tank enemy)
    {
        // Only enemy types 2 and 4 are affected; every other type is ignored.
        if(enemy.type==4 || enemy.type==2)
        {
            aimed = isInLine(enemy);
            if(aimed)
            {
                enemy.roaming=false;
                enemy.aiEnabled=false;
                // The enemy is given the direction opposite to this tank's: -2 gives 2, -1 gives
                // 1, 1 gives -1 and 2 gives -2.
                switch(direction)
                {
                    case -2: enemy.move(2, 1); break;
                    case -1: enemy.move(1, 1); break;
                    case 1: enemy.move(-1, 1); break;
                    case 2: enemy.move(-2, 1); break;
                }
                // The step happens at once instead of waiting for a tick. It uses the enemy's new
                // direction with probe points from its last update, and this tank's blockedTile as
                // the scratch array.
                enemy.doMove(blockedTile);
                if(Math.abs(posX-enemy.posX)<30 && Math.abs(posY-enemy.posY)<30)
                {
                    enemy.closeContact=true;
                    return;
                }
            }
            else
            {
                // Being out of line restores wandering and AI on every call, so the push lasts
                // only while isInLine holds.
                enemy.roaming=true;
                enemy.aiEnabled=true;
            }
        }
    }

    // true when the enemy stands up to five tiles ahead along the current direction
    public final boolean isInLine(Tank enemy)
    {
        // Each branch needs a shared row or column and a gap of 0 to 5 level units ahead: for -2,
        // own column 3 accepts enemy columns 3..8, while 9 fails. For 2 and 1, the indices must
        // decrease instead. Any other direction returns false.
        switch(direction)
        {
            case -2:
                if(enemy.getBaseRow()==getBaseRow() && getBaseCol()-enemy.getBaseCol()<=0 && getBaseCol()-enemy.getBaseCol()>=-5)
                    return true;
                break;
            case -1:
                if(enemy.getBaseCol()==getBaseCol() && getBaseRow()-enemy.getBaseRow()<=0 && getBaseRow()-enemy.getBaseRow()>=-5)
                    return true;
                break;
            case 1:
                if(enemy.getBaseCol()==getBaseCol() && enemy.getBaseRow()-getBaseRow()<=0 && enemy.getBaseRow()-getBaseRow()>=-5)
                    return true;
                break;
            case 2:
                if(enemy.getBaseRow()==getBaseRow() && enemy.getBaseCol()-getBaseCol()<=0 && enemy.getBaseCol()-getBaseCol()>=-5)
                    return true;
                break;
        }
        return false;
    }
}

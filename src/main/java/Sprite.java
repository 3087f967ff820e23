import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation whose frames are cells of a patch image cut into colCount x rowCount cells of
 * cellWidth x cellHeight. A ".sfb" file holds nine header bytes, then the little-endian shorts
 * colCount, rowCount, cellWidth, cellHeight and the patch count, then per patch one byte and the
 * int hash of its image's file name (see ResourceManager.loadSprite). After that: a short
 * animation count, and per animation a short frame count, then per frame one byte, the patch, and
 * a short, the cell (counted left to right, then top to bottom).
 */
public final class Sprite
{
    // 播放一次后停在末帧
    public static final int defaultFlags = 0;
    // 循环播放
    public static final int loopMode = 1;

    private byte[][] patches;
    // [animation][frame][0 patch, 1 cell]
    private short[][][] frames;
    private int colCount, cellWidth, cellHeight;
    private int animation = 0;
    private int flags = defaultFlags;
    public int frame = 0;

    public Sprite(byte[][] patchData, InputStream ip, int colCount, int rowCount, int cellWidth, int cellHeight) throws IOException
    {
        patches = patchData;
        this.colCount = colCount;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        frames = new short[ResourceManager.readShort(ip)][][];
        for (int a = 0; a < frames.length; a++)
        {
            frames[a] = new short[ResourceManager.readShort(ip)][2];
            for (int f = 0; f < frames[a].length; f++)
            {
                frames[a][f][0] = (short) ip.read();
                frames[a][f][1] = ResourceManager.readShort(ip);
            }
        }
    }

    private Sprite(Sprite from)
    {
        patches = from.patches;
        frames = from.frames;
        colCount = from.colCount;
        cellWidth = from.cellWidth;
        cellHeight = from.cellHeight;
        animation = from.animation;
        flags = from.flags;
        frame = from.frame;
    }

    /**
     * start is the frame to begin on, -1 for the first.
     */
    public final void setAnimation(int anim, int mode, int start)
    {
        animation = anim;
        flags = mode;
        frame = start < 0 ? 0 : start;
    }

    public final void setAnimation(int anim)
    {
        setAnimation(anim, flags, -1);
    }

    public final void update()
    {
        if (++frame < frames[animation].length) return;
        frame = (flags & loopMode) != 0 ? 0 : frames[animation].length - 1;
    }

    /**
     * Draws the frame with the middle of its bottom edge on (x, y), the point the draw queue sorts
     * by.
     */
    public final void draw(int x, int y, Graphics g)
    {
        drawCell(x - cellWidth / 2, y - cellHeight, g);
    }

    /**
     * Draws the frame centred on (x, y).
     */
    public final void drawAt(int x, int y, Graphics g)
    {
        drawCell(x - cellWidth / 2, y - cellHeight / 2, g);
    }

    private void drawCell(int x, int y, Graphics g)
    {
        short[] f = frames[animation][frame];
        Image image = (Image) ResourceManager.images.elementAt(patches[f[0]][1]);
        if (image == null) return;
        g.drawRegion(image, f[1] % colCount * cellWidth, f[1] / colCount * cellHeight,
                cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A still copy for one queued draw; GameLevel.render drops it from the update list again.
     */
    public final Sprite copy()
    {
        Sprite c = new Sprite(this);
        ResourceManager.loadedSprites.addElement(c);
        ResourceManager.loadCount++;
        return c;
    }

    /**
     * A sprite of its own for a unit, animated with the others by ResourceManager.updateSprites.
     */
    public final Sprite createSprite()
    {
        Sprite c = new Sprite(this);
        ResourceManager.loadedSprites.addElement(c);
        return c;
    }
}

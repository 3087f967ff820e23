/*
 * A scene element is drawn either as a rectangle of a shared image or as a copy of an animated
 * Sprite, and is skipped when it lies off the 128x160 screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneSprite
{
    public int posX, posY;
    public int halfW,halfH;
    public int srcX,srcY;
    private Sprite animation = null;
    private Image image = null;
    public int cameraRelative = 0; // -1 表示坐标相对地图

    public SceneSprite(Image img, int srcx, int srcy, int sprw, int sprh, int x, int y, int relative)
    {
        posX = x;
        posY = y;
        halfW = sprw;
        halfH = sprh;
        image = img;
	srcX = srcx;
	srcY = srcy;
        cameraRelative = relative;
    }

    public SceneSprite(Sprite ani, int x, int y, int sprw, int sprh)
    {
        // This constructor leaves image null and cameraRelative 0, so an animation is never
        // shifted by the map scroll.
        animation = ani.copy();
        posX = x;
        posY = y;
        halfW = sprw;
        halfH = sprh;
    }

    public final void draw(Graphics g)
    {
        if (image != null)
        {
            // Map-relative images are shifted by TileMap's scroll before the visibility test and
            // the draw. The test treats halfW and halfH as half-extents around posX/posY, while
            // the same values go to drawImageRegion as the region size.
            if (cameraRelative == -1)
            {
		if (((TileMap.scrollX + posX + halfW) > 0) &&
		((TileMap.scrollX + posX - halfW ) < 128) &&
		((TileMap.scrollY + posY + halfH ) > 0) &&
		((TileMap.scrollY + posY - halfH ) < 160))
		{
                	GameScreen.drawImageRegion(image, srcX, srcY, halfW, halfH, TileMap.scrollX + posX, TileMap.scrollY + posY, 0);
                }
            }
            else
	    {
		
		if(((posX + halfW)>0) &&
		((posX - halfW ) < 128) &&
		((posY + halfH ) > 0) &&
		((posY - halfH ) < 160))
		GameScreen.drawImageRegion(image, srcX, srcY, halfW, halfH, posX, posY, 0);
	    }
        }

        // An animation is drawn only when its anchor point lies strictly inside the screen.
        if (animation != null && posX > 0 && posX < 128 &&
        posY > 0 && posY < 160) animation.draw(posX, posY, g);
    }

    public final int getBottom()
    {
        return posY + halfH;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A shell in map space, like Tank's position; it flies two tank steps a tick along its direction
 * and explodes when its life runs out.
 */
public final class Shell
{
    public int posX;
    public int posY;
    public int direction;
    public int damage;
    public int life;
    public int kind;
    public boolean exploded = false;
    private TileMap map;

    public Shell(Tank owner, int damage, int x, int y, int direction, int life, int type, int kind)
    {
        map = owner.map;
        this.damage = damage;
        posX = x;
        posY = y;
        this.direction = direction;
        this.life = life;
        this.kind = kind;
    }

    public final int getCol()
    {
        return TileMap.backLevel(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX, posY + TileMap.scrollY);
    }

    public final int getRow()
    {
        return TileMap.frontLevel(TileMap.scrollX, TileMap.scrollY, posX + TileMap.scrollX, posY + TileMap.scrollY);
    }

    /**
     * True while the shell's cell of the layer lets it pass; a wall gives false and is kept in
     * TileMap.hitTile.
     */
    public final boolean isBlocked(int layer)
    {
        return map.isWalkable(direction, posX + TileMap.scrollX, posY + TileMap.scrollY, 0, 0, layer);
    }

    public final boolean hits(Tank t)
    {
        return Math.abs(posX - t.posX) < t.Tankwidth / 2 && Math.abs(posY - (t.posY - t.Tankheigh / 2)) < t.Tankheigh / 2;
    }

    public final void advance()
    {
        switch (direction)
        {
            case -2: posX += 10; posY += 6; break;
            case -1: posX -= 10; posY += 6; break;
            case 1: posX += 10; posY -= 6; break;
            case 2: posX -= 10; posY -= 6; break;
        }
        if (--life <= 0) exploded = true;
    }

    /**
     * Draws the shell in the pass for its kind.
     */
    public final void draw(Graphics g, int pass)
    {
        if (pass == kind) GameScreen.shellSprite.draw(posX + TileMap.scrollX + 25, posY + TileMap.scrollY, g);
    }
}

/*
 * Loads a four-layer grid of tile bytes and maps between pixel positions and isometric cells. Each
 * step along the first index moves 25 pixels right and 15 down, and each step along the second
 * moves 25 left and 15 down. A cell value v names spriteRects entry v-1 in the static tileset, and
 * 0 means empty. scrollX, scrollY, originY and tileset are static, so the most recently
 * constructed map sets them for every instance. Drawing hands image regions to GameLevel or
 * GameScreen per cell, scrollBy moves the view within bounds, and the passability checks predict
 * the cell one movement step ahead and test layers 1 to 3.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    // 图块索引数据
    public byte[][][] layers;
    // 图块位图
    public static Image tileset = null;
    // 图块区域矩阵
    public int columns;
    /**
     * columns is the length of the first array index and rows that of the second; canMoveTo checks
     * the first index against columns.
     */
    public int rows;
    // 最近一次被阻挡的图块坐标
    public int[] hitTile = new int[3];
    // 地图纵向基准偏移
    private static int originY;
    // 地图滚动偏移
    public static int scrollX = 0;
    public static int scrollY = 0;

    // 地图画面尺寸（像素）
    public int pixelWidth;
    public int pixelHeight;

    /**
     * 构造函数
     */
    public TileMap(String mapFileName)
    {
    	tileset = GameScreen.jianzhuImage;
        layers = null;
        columns = 0;
        rows = 0;
        pixelWidth = 0;
        pixelHeight = 0;
        layers = loadLayers(mapFileName.trim());
        // loadLayers returns null when the resource can't be read, and layers[0] then throws
        // NullPointerException.
        columns = layers[0].length;
        rows = layers[0][0].length;
        pixelWidth = columns * 50;
        pixelHeight = rows * 30;
        // For a 20x20 map this gives 1000x600 pixels and originY = 300 - 15 = 285, which is where
        // the depth lines of frontLevel and backLevel are anchored.
        originY = pixelHeight / 2 - 15;
    }

    /**
     * 加载地图资源
     */
    private final static byte[][][] loadLayers(String path)
    {
        boolean done = false;
        byte[][][] layerData = new byte[4][22][22];

        // The body runs once: it either sets done or returns null, and the 4x22x22 array above is
        // replaced by one sized from the header.
        while (!done)
        {
            try
            {
                System.gc();

                InputStream ip = (new String()).getClass().getResourceAsStream("/"+path);
                // 文件头：两个小端16位数，第一个右移2位为第一维长度
                int columns=((ip.read()&0xff) + ((ip.read()&0xff) << 8)) >> 2;
                int rows=(ip.read()&0xff) + ((ip.read()&0xff) << 8);
                // Layers follow one another in the file, each as columns runs of rows bytes;
                // header bytes 0x50 0x00 and 0x14 0x00 give 80 >> 2 = 20 and 20.
                layerData = new byte[4][columns][rows];

                for (int layer = 0; layer < layerData.length; ++layer)
                {
                    for (int row = 0; row < columns; ++row)
                    {
                        // Each row is read till it is full or the file ends; bytes past the end stay
                        // 0, which every later check treats as an empty cell.
                        for (int got = 0, n = 0; n < rows && got >= 0; n += got)
                            got = ip.read(layerData[layer][row], n, rows - n);
                    }
                }

                ip.close();
                System.gc();
                done = true;
            }
            catch (Exception e)
            {
                return null;
            }
        }

        return layerData;
    }

    /**
     * 屏幕坐标到图块列方向的偏移
     */
    private final static int depthFront(int scrollX, int scrollY, int px, int py)
    {
        // The 3/5 slope matches the 30-by-50 cell shape; the product is divided afterwards, and
        // integer division truncates toward zero.
        return (px - scrollX) * 3 / 5 - originY - py + scrollY;
    }

    /**
     * 屏幕坐标转图块列索引，越界返回-1
     */
    public final static int frontLevel(int scrollX, int scrollY, int px, int py)
    {
        int sth = depthFront(scrollX, scrollY, px, py);
        // A positive offset means the point lies before index 0; otherwise each 30 pixels is one
        // cell. With originY 285, zero scroll, px 500 and py 75, this gives 300 - 285 - 75 = -60,
        // so index 2.
        if (sth > 0) return -1;
        else return -sth / 30;
    }

    /**
     * 屏幕坐标到图块行方向的偏移
     */
    private final static int depthBack(int scrollX, int scrollY, int px, int py)
    {
        return originY - (px - scrollX) * 3 / 5 - py + scrollY;
    }

    /**
     * 屏幕坐标转图块行索引，越界返回-1
     */
    public final static int backLevel(int scrollX, int scrollY, int px, int py)
    {
        int sth = depthBack(scrollX, scrollY, px, py);
        // Same rule on the mirrored line: px 500, py 75 and originY 285 give 285 - 300 - 75 = -90,
        // so index 3.
        if (sth > 0) return -1;
        else return -sth / 30;
        
    }

    /**
     * 图块绘制（前三层）
     */
    public final void drawBelow(Graphics g, int worldClipX, int worldClipY)
    {
        // Covers layers 0 to 2, each restarting at the map's horizontal centre plus clip and
        // scroll. The fixed 22 passes of the row loop expect the first dimension to have at least
        // 22 entries.
        for (int layer = 0; layer < layers.length - 1; layer++)
        {
            int worldX = worldClipX + (pixelWidth - 50)/2 + scrollX;
            int worldY = worldClipY + scrollY;

            int lineX;
            int posX = lineX = worldX;
            int lineY = worldY;
            int posY = lineY;
            int columnY = lineY;

            for (int row = 0; row < 22; ++row)
            {
            	int column = layers[layer][row].length;
                for (int col = 0; col < column; ++col)
                {
                    // Values 0 and 1 (index -1 and 0) are skipped here, but the position still
                    // advances so later cells stay aligned.
                    int index = layers[layer][row][col] - 1;
                    if (index < 1) {
                        posX -= 25;
                        posY += 15;
                        columnY = posY;
                        continue;
                    }

                    int w = GameScreen.spriteRects[index][2];
                    int h = GameScreen.spriteRects[index][3];

                    // 第1层图块按底边对齐
                    if (layer == 1){
                    	// Bottom-aligns a tall tile on the 30-pixel cell base: a tile with h of 80
                    	// starts 50 pixels above posY.
                    	columnY = posY - h + 30;
                    }

                    // 不在屏幕内则跳过
                    if (posX >= 128 ||
                        columnY >= 128 ||
                        posX + w <= 0 ||
                        columnY + h <= 0)
                    {
                    	// Cells outside a 128x128 area are culled, yet still advance the position.
                    	posX -= 25;
                        posY += 15;
                        columnY = posY;
                        continue;
                	}

                    switch (layer)
                    {
                    case 1:{
					  // Layer-1 tiles 13 and 14 are placed at posY instead of being
					  // bottom-aligned.
					  if(index == 13 || index == 14)
                      GameLevel.queueImageDraw(tileset,GameScreen.spriteRects[index][0],
						   GameScreen.spriteRects[index][1],w, h,posX,posY,row);
					else
                      GameLevel.queueImageDraw(tileset,GameScreen.spriteRects[index][0],
						   GameScreen.spriteRects[index][1],w, h,posX, columnY,row);
                      break;	
					}					  					      
                    default: 
                    // On layers 0 and 2, index 6 is bottom-aligned and 17 to 19 are not drawn.
                    // Each drawn tile also has its index written as text at its bottom-aligned
                    // spot.
                    switch(index){
					 case 15:
					g.drawString("15",posX, posY - h +30,0);
                    GameLevel.queueImageDraw(tileset,GameScreen.spriteRects[index][0],
					GameScreen.spriteRects[index][1],w, h,posX, columnY,row);
					break;
					case 6:
                    g.drawString("6",posX, posY - h +30,0);
                    GameLevel.queueImageDraw(tileset,GameScreen.spriteRects[index][0],
					GameScreen.spriteRects[index][1],w, h,posX, posY - h + 30,row);
					break;
                	case 17:case 18:case 19:            	   
                	break;
                	default:
                    g.drawString(index+"",posX, posY - h +30,0);//显示图片编号
                    GameLevel.queueImageDraw(tileset,GameScreen.spriteRects[index][0],
					GameScreen.spriteRects[index][1],w, h,posX, columnY,row);
					break;
					}
					  break;
                    }
                 posX -= 25;
                 posY += 15;
                 columnY = posY;
                }
                // Each new first-index line starts 25 right and 15 below the previous one, so cell
                // (a, b) sits at worldX + 25(a - b), worldY + 15(a + b).
                lineX += 25;
                posX = lineX;
				lineY += 15;
                posY = lineY;
				columnY = lineY;
            }
        }
    }
    
    
    /**
     * In the given layer only index 15 and 19 produce output: 15 through drawImageRegion directly,
     * and 19 through GameLevel.queueImageDraw. Every other cell just advances the position as in
     * drawBelow, and unlike there index 0 is not skipped.
     */
    public final void drawLayer(Graphics g, int worldClipX, int worldClipY, int layer)
    {
        int worldX = worldClipX + (pixelWidth - 50)/2 + scrollX;
        int worldY = worldClipY + scrollY ;
        int lineX;
        int posX = lineX = worldX;
        int lineY = worldY;
        int posY = lineY;
        int columnY = lineY;
        for (int row = 0; row <22; row++)
        {
              int column = layers[layer][row].length;
                for (int col = 0; col < column; col++)
                {                           
                	int  index = layers[layer][row][col] - 1;//获得图片索引
					
                    if (index >= 0)//-1，不绘制
                    {
                    	int  w = GameScreen.spriteRects[index][2];
                        int h = GameScreen.spriteRects[index][3];
                        
                        if (layer == 1)
							columnY = posY - h + 30;
                       if (posX >= 128 || columnY >= 128 || posX + w <= 0|| columnY + h <= 0)
                        			{
                        	posX -= 25;
                            posY += 15;
                            columnY = posY;
                    
                        	continue; 
                        } 
                      // 这两种图块叠加绘制其后一个图块
                      if(index == 15){
                        	GameScreen.drawImageRegion(tileset,GameScreen.spriteRects[index+1][0],
						    GameScreen.spriteRects[index+1][1],GameScreen.spriteRects[index+1][2], GameScreen.spriteRects[index+1][3],
						    posX,columnY,0);
							}
                        	if(index == 19)
		                      GameLevel.queueImageDraw(tileset,GameScreen.spriteRects[index+1][0],
							   GameScreen.spriteRects[index+1][1],GameScreen.spriteRects[index+1][2],GameScreen.spriteRects[index+1][3],
							   posX,columnY,0);

                     }
		      posX -= 25;
              posY += 15;
              columnY = posY;
                }
                lineX += 25;
                posX = lineX;
                
                lineY += 15;
                posY = lineY;
				columnY = lineY;

        }
  }

    /**
     * 地图视窗控制
     */
    public final void scrollBy(int direction, int pressX, int pressY, int speed, int distance)
    {
        // scrollX is kept between 128 - pixelWidth and 150. scrollY is kept at most 150 and at
        // least 128 - pixelHeight - 150, except that direction 2 uses 128 - pixelHeight. With
        // pixelWidth 1000, left is -872, so scrollX -870 moving by 5 stops at -872.
        int left = 128 - pixelWidth;
        int bottom = 150;
        int right = 150;
        int top = 128 - pixelHeight - bottom;
        int middle = 256;
        int center = 256;

        if (pressX > 64 && pressX < middle && pressY < center && pressY > center) return;

        // Each direction changes x by speed and y by distance with the same signs locateTile uses;
        // any other value leaves the view unchanged.
        switch (direction)
        {
            case -1:
                scrollX = (scrollX-speed < left) ? left : scrollX-speed;
                scrollY= (scrollY+distance > bottom) ? bottom : scrollY+distance;
                break;
            case  1:
                scrollX = (scrollX+speed > right) ? right : scrollX+speed;
                scrollY = (scrollY-distance < top) ? top : scrollY-distance;
                break;
            case -2:
            	scrollX = (scrollX+speed > right) ? right : scrollX+speed;
                scrollY= (scrollY+distance > bottom) ? bottom : scrollY+distance;
                break;
            case 2:
                scrollX = (scrollX-speed < left) ? left : scrollX-speed;
                scrollY = (scrollY-distance < 128 - pixelHeight) ? 128 - pixelHeight : scrollY-distance;
                break;
        }
    }

    /**
     * 滚动位置限制计算
     */
    public final static int clampLimit(int clipStart, int screenWhole, int scroll, int num)
    {
	int sth = 0;
        // Only a span wider than the screen is clamped; otherwise scroll comes back unchanged.
        // With screenWhole 128 and clipStart 1000, num 50 gives 14 > 0 and so 0, num 100 gives
        // -36, and num 1000 gives -936, limited to -872.
        if (clipStart > screenWhole)
        {
            if ((sth = screenWhole / 2 - num) > 0) scroll = 0;
            else
                if (sth < screenWhole - clipStart) scroll = screenWhole - clipStart;
                else scroll = sth;
        }
        return scroll;
    }

    public final void setTile(int x, int y, int layer, byte index)
    {
        // x is the first array index and y the second.
        layers[layer][x][y] = index;
    }
    
     /**
     * 获取相应图块坐标
     */
    public final static int tileRowAt(int direction, int worldX, int worldY, int speed, int distance)
    {
        return locateTile(direction, worldX, worldY, true, speed, distance);
    }

    /**
     * 获取相应图块坐标
     */
    public final static int tileColAt(int direction, int worldX, int worldY, int speed, int distance)
    {
        return locateTile(direction, worldX, worldY, false, speed, distance);
    }
    
    /**
     * 获取相应图块坐标
     */
    private final static int locateTile(int direction, int worldX, int worldY, boolean horizontal, int speed, int distance)
    {
        // Shifts the point by one step as scrollBy would, so the result is the cell the mover
        // would enter.
        switch (direction)
        {
            case -1:
            worldX -= speed;
            worldY += distance;
            break;
	    case -2:
            worldX += speed;
            worldY += distance;
            break;
            case 1:
            worldX += speed;
            worldY -= distance;
            break;
            case 2:
            worldX -= speed;
            worldY -= distance;
            break;
        }

        // horizontal picks backLevel, which yields the first array index, and otherwise
        // frontLevel, which yields the second; either can be -1.
        if (horizontal) return backLevel(scrollX, scrollY, worldX, worldY);
        return frontLevel(scrollX, scrollY, worldX, worldY);
    }
    

    /**
     * 查阅图块是否可通过，不可通过时记录图块坐标
     */
    private boolean markBlockedTile(int row, int col, int layer)
    {
        int sth = layers[layer][row][col] - 1;

        // Values 0 and 17 to 20 pass. Any other value blocks, and its cell goes into hitTile[0]
        // and hitTile[1], where it stays until the next block.
        if (sth >= 0 && sth != 16 && sth != 17 && sth != 18 && sth != 19)
        {
	          hitTile[0] = row;
        	  hitTile[1] = col;
	          return false;
        }

        return true;
    }

    /**
     * 图块是否可通过
     */
    public final boolean canMoveTo(int direction,
                                    int posX, int posY,
                                    int speedMagnitude, int distance,
                                    int[] collisionTile)
    {
        // 获取当前（英雄）图块坐标
    	int currTileRow = tileRowAt(direction, posX, posY, speedMagnitude, distance);
        // The first index is checked against columns and the second against rows, and a layer-3
        // value of 16 blocks outright. Layer 2 is tested only when layer 1 passes.
        int currTileCol = tileColAt(direction, posX, posY, speedMagnitude, distance);
        // 确定边界
        if (currTileCol < 0 || currTileCol >= this.rows ||currTileRow < 0 || currTileRow >= this.columns || layers[3][currTileRow][currTileCol]==16) return false;
        // 检测第1、2层图块
        return markBlockedTile(currTileRow, currTileCol, 1) && markBlockedTile(currTileRow, currTileCol, 2);
    }

    public final boolean isWalkable(int direction, int posX, int posY,
                                    int speedMagnitude, int distance, int layer)
    {
        // No range check here: the predicted indices, including -1, go straight into the array.
        return markBlockedTile(tileRowAt(direction, posX, posY, speedMagnitude, distance),
                               tileColAt(direction, posX, posY, speedMagnitude, distance), layer);
    }
    
     /**
     * 图块坐标转换
     */
    public final int tileToPixelX(int col, int row)
    {
        // Matches drawBelow's placement when the first argument is the first array index;
        // tileToPixelX(2, 1) is 25 + (pixelWidth - 50)/2 and tileToPixelY(2, 1) is 45.
        return (col-row) * 25 + (pixelWidth - 50)/2;
    }

    /**
     * 图块坐标转换
     */
    public final int tileToPixelY(int col, int row)
    {
        return (col + row) * 15;
    }

    /**
     * 图块空闲测试
     */
    public final boolean isEmptyAt(int posX, int posY)
    {
	// Adding scrollX and scrollY cancels the scroll inside the depth formulas, so posX and posY
	// are taken relative to the map.
	int currTileRow1 = backLevel(scrollX, scrollY, posX + scrollX, posY + scrollY);
	int currTileCol1 = frontLevel(scrollX, scrollY, posX + scrollX, posY + scrollY);

        // Indices, including -1, are clamped into the grid rather than rejected. Empty means a raw
        // 0 on layers 1 and 2, which is stricter than markBlockedTile, since that also passes 17
        // to 20.
        if (currTileRow1 >= layers[0].length) currTileRow1 = layers[0].length - 1;
        if (currTileCol1 >= layers[0][0].length) currTileCol1 = layers[0][0].length - 1;
        if (currTileRow1 <= 0) currTileRow1 = 0;
        if (currTileCol1 <= 0) currTileCol1 = 0;
        return layers[1][currTileRow1][currTileCol1] == 0 && layers[2][currTileRow1][currTileCol1] == 0;
    }

    /**
     * 图块通过测试
     */
    public final boolean canStep(int direction, int posX, int posY)
    {
	int currTileRow1 = backLevel(scrollX, scrollY, posX + scrollX, posY + scrollY);
	int currTileCol1 = frontLevel(scrollX, scrollY, posX + scrollX, posY + scrollY);

        // Tests the neighbouring cell: -1 and 1 move the second index by +1 and -1, while -2 and 2
        // move the first index by +1 and -1.
        switch (direction)
        {
            case -1:
            currTileCol1++;
            break;
            case -2:
                currTileRow1++;
            break;
            case 1:
                currTileCol1--;
            break;
            case 2:
                currTileRow1--;
            break;
        }

        if (currTileRow1 >= layers[0].length) currTileRow1 = layers[0].length - 1;
        if (currTileCol1 >= layers[0][0].length) currTileCol1 = layers[0][0].length - 1;
        if (currTileRow1 <= 0) currTileRow1 = 0;
        if (currTileCol1 <= 0) currTileCol1 = 0;
        return layers[1][currTileRow1][currTileCol1] == 0 && layers[2][currTileRow1][currTileCol1] == 0;
    }
}

/*
 * Registers image paths under a hash of their base file names, parses sprite files whose patch
 * entries name images by that hash, and creates only the images that some parsed sprite
 * referenced. Calls must run in this order: every registerImage, then loadSprite, then loadImages.
 * The order matters because each registerImage replaces imageLoaded with a fresh all-false array.
 * Sprites are kept in allSprites and loadedSprites, and updateSprites walks the latter.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceManager
{
    // 单例
    private static ResourceManager instance = new ResourceManager();
    private ResourceManager(){}
    // 向量集
    private static Vector imageNames = new Vector();
    private static Vector imageIds = new Vector();
    public static Vector images = new Vector();
    private static boolean imageLoaded[];
    public static Vector allSprites = new Vector();
    public static Vector loadedSprites = new Vector();
    public static int loadCount = 0;
    // 资源总数
    private static int imageCount = 0;
    
    
    
        // 计算hash
    public final static int hashName(String name)
    {
        // Multiplies the running value by 33 and adds each char, wrapping silently on int
        // overflow; "ab" gives 97*33 + 98 = 3299.
        int hashId=0;
        for (int nameIndex=0; nameIndex < name.length(); ++nameIndex)
            hashId = ((hashId << 5)+hashId)+name.charAt(nameIndex);
        return hashId;
    }
    
    
    public final static void registerImage(String pic)
    {
        imageNames.addElement(pic);
        // The hash key is the text between the last '/' and the last '.', so "/img/hero.png"
        // registers as "hero"; a path with no '.' makes substring throw. imageNames, imageIds and
        // images stay parallel by index.
        String name=pic.substring(pic.lastIndexOf('/')+1, pic.lastIndexOf('.'));
        Integer hash=new Integer(hashName(name));
        imageIds.addElement(hash);
        images.addElement(null);
        ++imageCount;
        imageLoaded = new boolean[imageCount];
    }
    
    
    public final static Sprite loadSprite(String path)
    {
     try{
        InputStream ip = instance.getClass().getResourceAsStream(path);
        byte[] buffer = new byte[256*2];
        // Skips a 9-byte header; the five little-endian shorts after it give the grid, the cell
        // size and the patch count.
        ip.read(buffer, 0, 4*2+1);
        short colCount = readShort(ip);
        short rowCount = readShort(ip);
        short cellWidth= readShort(ip);
        short cellHeight = readShort(ip);
        short patches = readShort(ip);
        Integer hash;
        
        int image;
        byte[][] patchData = new byte[patches][];
        
        for (int i = 0; i < patches; ++i)
        {
            patchData[i] = new byte[2];
            ip.read(patchData[i], 0, 1);
            hash = new Integer(readInt(ip));
            // An unregistered hash gives index -1, and imageLoaded[-1] throws; the catch then
            // returns null, as it does for a missing resource, and adds nothing to either list.
            // The index is stored as a byte, so it survives unchanged only up to 127.
            image = imageIds.indexOf(hash);
            imageLoaded[image] = true;
            patchData[i][1] = (byte)image;
        }
        
        Sprite sprite = new Sprite(patchData, ip, colCount, rowCount, cellWidth, cellHeight);
        ip.close();
        // In both lists; updateSprites updates loadedSprites, which GameScreen refills from
        // allSprites for each level.
        loadedSprites.addElement(sprite);
        allSprites.addElement(sprite);
        return sprite;
        }
        catch (Exception e){
        	System.out.println("555555555~~~~bad");
	    System.out.println(e);
        	return null;
        }
       
    }

    public final static void loadImages()
    {
        for (int i = 0; i < imageCount; ++i)
        {
            if (!imageLoaded[i]) continue;
            try
            {
            	// A failed image is only printed, leaving null in that slot.
            	images.setElementAt(Image.createImage((String)imageNames.elementAt(i)), i);
            }
            catch (Exception e) {System.out.println("mei tu pian a !!!");}
        }
    }
    
    public final static void updateSprites()
    {
        for (int i = 0; i < loadedSprites.size(); ++i)
        	((Sprite) loadedSprites.elementAt(i)).update();
    }
    

    public final static void unloadAll()
    {
        for (int i = 0; i < imageCount; i++)
        {
            // Names, hashes and imageCount survive, so a later loadSprite and loadImages can bring
            // the same images back.
            images.setElementAt(null, i);
            imageLoaded[i] = false;
        }
        loadedSprites.removeAllElements();
        allSprites.removeAllElements();
    }        
        
	public final static short readShort(InputStream ip)
    {
        byte[] buffer = new byte[2];
        try{
        	ip.read(buffer, 0, 2);}
        catch(Exception e){}
        // Little-endian: bytes 0x34, 0x12 give 0x1234. A failed or short read leaves zeros in the
        // buffer, so missing bytes count as 0.
        return (short)((buffer[1]<<8&0xff00)+(buffer[0]&0x00ff));
    }
    public final static int readInt(InputStream ip)
    {
        byte[] buffer = new byte[4];
        try{
        	ip.read(buffer, 0, 4);}
        catch(Exception e){}
        // Same little-endian layout over four bytes; bytes 1, 0, 0, 0 give 1.
        return (buffer[3]<<24&0xff000000)+(buffer[2]<<16&0x00ff0000)+(buffer[1]<<8&0x0000ff00)+(buffer[0]&0x000000ff);
    }
}

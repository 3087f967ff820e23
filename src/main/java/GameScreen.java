/*
 * Runs a 128x160 game on one MIDP canvas driven by a fixed-rate loop. run() calls repaintNow()
 * about every 80 ms, and each paint() does four things in order: load resources for a newly
 * entered state, work out the frame's new key presses, draw the current state, then handle keys,
 * which may change state for the next frame. The integer field state selects the screen: splash,
 * menus, help pages, stage select, play, pause, minimap or results. The flag dirty tells the next
 * paint() to call loadStateImages(). Key events only set bit masks that paint() turns into single
 * presses. The class also pages tagged text from a resource, plays MIDI tracks and keeps a 68-byte
 * save record.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Passed to ResultScreen when scores are shown or submitted.
     */
    public int gameId = 112;
    /**
     * Loop condition of run(); the main menu's exit item clears it, after which run() ends and
     * calls destroyApp.
     */
    private boolean running = true;
    /**
     * Set by markResumePending(); the next resumeCanvas() then makes this canvas current again
     * before repainting.
     */
    private boolean resumePending;
    /**
     * Re-entry guard for paint(): it starts true and stays true until initScreen() runs, and
     * paint() sets it true while a frame is in progress, so paint calls in either window return
     * without drawing.
     */
    private boolean needsPaint = true;
    /**
     * Bit of the key currently down, set by keyPressed and keyRepeated; it holds one mapKeyCode
     * bit at a time because those calls assign rather than OR.
     */
    private static int keyState;
    /**
     * Bits of keys released before any frame saw them pressed; while this is non-zero, paint()
     * clears keyState at its end, so a quick tap still lasts exactly one frame.
     */
    private static int keyReleasedBits;
    /**
     * keyState as it was at the previous paint(); new presses are found by comparing against it.
     */
    private static int prevKeyState;
    /**
     * Keys that went down since the last frame, computed as ~prevKeyState & keyState. Handlers
     * compare it with a single bit using ==, so each press acts only once.
     */
    private static int pressedKeys;
    /**
     * Frames left during which keyPressed and keyRepeated are ignored; run() lowers it by one per
     * loop pass.
     */
    private static long keyLockFrames;
    /**
     * Screen code used by both switches in paint(); -2 is the first splash, 0 the main menu and 20
     * active play.
     */
    public static int state = -2;
    /**
     * Valid only while paint() runs, because drawImageRegion() draws through it; paint() sets it
     * at the start and sets it back to null at the end.
     */
    public static Graphics graphics; //当前绘制用的Graphics
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The value 2 is the MIDP Sprite.TRANS_MIRROR transform, so the right arrows and the help
     * cursor are mirrored copies of the left half of the button image.
     */
    public static int drawFlag = 2;     //绘制翻转标记
    /**
     * Splash images for state -2; loadStateImages() sets all three to null on every state change.
     */
    private Image[] logoImages = new Image[3];
    /**
     * Image slots with fixed indexes. loadStateImages() empties and refills them whenever dirty is
     * set, so a slot the current state does not load is null.
     */
    public static Image[] images = new Image[22];
    /**
     * Retry flag for the state -1 image loads in loadStateImages().
     */
    public boolean loading = false;
    /**
     * Built in loadStateImages() on entering state 20 and set to null when the pause menu returns
     * to the main menu; states 20, 23 and 24 draw through it.
     */
    public GameLevel game = null; //进入游戏初始化处理器实例
    //进入到新的游戏状态时为[true]，调用状态过图片加载完成后为[false]
    public static boolean dirty = true;
    /**
     * Sprite slots filled on entering state 20. Several Back and trail fields are assigned the
     * same object as a partner field rather than a separate sprite.
     */
    public static Sprite tankSprite;
    public static Sprite shellSprite;
    public static Sprite tankSpriteBack;
    public static Sprite blastSprite;
    public static Sprite blastSpriteBack;
    public static Sprite targetSprite;
    public static Sprite targetSpriteBack;
    public static Sprite trailSprite;
    public static Sprite lightSprite;
    public static Sprite trailSpriteA;
    public static Sprite trailSpriteB;
    public static Sprite trailSpriteC;
    public static Sprite iconSprite;
    public static Sprite shellSpriteBack;
    /**
     * Raised by one for each cleared level; entering stage select sets level back to this value.
     */
    public int stage;           //已开放的关卡
    /**
     * Stepped between 1 and stage (10 with the cheat) on the stage-select screen, then passed to
     * new GameLevel when play starts.
     */
    public int level;        //当前选择的关卡
    public static Random random;
    /**
     * 1-based page passed to drawText(); the help and stage screens keep it between 1 and
     * pageCount.
     */
    public int pageIndex = 1;       //页码
    /**
     * Frame countdowns for the left [0] and right [1] main-menu arrows. A press sets one to 5, and
     * while it is non-zero that arrow shows the highlighted half of the button image.
     */
    public int[] buttonFlash = new int[2]; //按键闪动标记
    public String[] menuItems = {         //游戏菜单项
            "新游戏", "继续", "音乐 ", "积分榜", "帮助", "关于", "制作组", "退出游戏"
    };
    /**
     * Cursor pair for advanceCursor and retreatCursor: [0] is the selected index and [1] the last
     * index, here 7 for the eight menuItems.
     */
    public int[] mainMenuCursor = new int[] {0, 7}; 
    /**
     * Same {selected, last} layout, with last 4 for the five helpItems.
     */
    public int[] helpMenuCursor = new int[] {0, 4}; 
    public String[] helpItems = {       //帮助项
            "游戏简介", "操作说明", "玩法指南", "客服信息", "返回"
    };
    /**
     * Same {selected, last} layout for the five pauseItems; hideNotify and the pause key reset [0]
     * to 0.
     */
    public int[] pauseMenuCursor = new int[] {0, 4};
    public String[] pauseItems = {         //游戏中菜单项	
            "继续", "保存", "音乐 ", "主菜单", "返回"
    };
    public String[] onOffLabels = {
            "开", "关"
    };    
    public int animTick = 0;       //帮助中闪动计数		
    /**
     * Source rectangles read from resource 0.sid; drawNinePatch() uses rows 0 to 5 as {x, y, w,
     * h}.
     */
    public int[][] frameRects;      //菜单边框矩形尺寸
    /**
     * Read from 1.sid when the main menu is entered.
     */
    public int[][] buttonRects;
    /**
     * Read from 3.sid when the main menu is entered.
     */
    public static int[][] spriteRects;
    /**
     * Indexed by stage number 1 to 10; slot 0 is empty so indexes match stage numbers.
     */
    public String[] stageNames = {         //关卡名称		
            "", "突破外围", "冲入基地", "城市之战I", "城市之战II", "城市之战III", "基地战I",
            "基地战II", "基地战III", "军营之战I", "军营之战II"
    };    
    /**
     * Shown during play, spent 20 per frame on bar refills, written to the save record and
     * submitted as the score.
     */
    public static int gold = 0;            //金币
    /**
     * The 14 values stored after base index, stage and gold in the save record; a new game
     * replaces them with zeros.
     */
    public static int[] saveData;    //游戏存档
    public static Image jianzhuImage = null;
    public int scrollOffset = 0;         //滚动位置
    /**
     * Milliseconds measured for the last loop pass in run(), never less than the 80 ms wait; it is
     * added to GameLevel timers during play.
     */
    public long frameTime;
    public static boolean soundOn = true; //背景音乐
    public Player player;            //音乐播放
    public VolumeControl volumeControl;  //音量控制
    /**
     * Track id of the last playMusic() call that built a player; -1 before any.
     */
    public int currentMusic = -1;       //正在播放的背景音乐
    public static int killCount;
    /**
     * Each arrow press on the main menu shifts a 4-bit code in from the right, so only the last
     * eight presses remain in the int.
     */
    private int cheatCode = 0;        //作弊按键序列
    private boolean cheatUnlocked = false;   //作弊开关
    /**
     * Starts at 0 and drops by one per frame in states -2 and -1; the thresholds -15, -30 and -45
     * time the splash steps.
     */
    private int splashTimer;         //启动画面计时
    /**
     * Frames the save message stays up in the pause menu; when it reaches 0, play resumes.
     */
    private int messageTimer;    //信息显示提示标记
    private String savedMessage = "保存成功"; //提示信息
    /**
     * While positive, the base index on the HUD blinks; drawHud() lowers it by one per frame.
     */
    private int hitFlashTimer;   //基地指数闪动计数器
    /**
     * Gold spent on refills since the last bar unit was bought; every 300 buys one unit.
     */
    private int bonusAccum;           //奖励积累
    /**
     * Shows this canvas and starts the loop thread right away; paint() stays inert until run()
     * calls initScreen(), because needsPaint starts true.
     */
    public GameScreen() {           //构造函数
        Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        random = new Random();
    }
    /**
     * Makes the canvas current again only if markResumePending() ran since the last resume, then
     * asks for a repaint in either case.
     */
    public final void resumeCanvas() {
        if (resumePending) {
            resumePending = false;
            Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Clears the display's current screen; the null check skips this when no MIDlet instance is
     * set.
     */
    public final void hideCanvas() {
        if (GTSMIDlet.instance != null) {
            Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
        }
    }

    public final void markResumePending() {
        resumePending = true;
    }

    /**
     * Called by MIDP when the canvas leaves the screen. It clears all key masks so no key stays
     * held while hidden and stops the music. It also moves active play (20) into the pause menu
     * with the first item selected, so game.update() stops being called while hidden.
     */
    public final void hideNotify() {
        prevKeyState = 0;
        keyState = 0;
        pressedKeys = 0;
        // Any exception from stop() is swallowed, so the state change below is always reached.
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception exception) {
        }
        if (state == 20) {
            state = 23;
            pauseMenuCursor[0] = 0;
        }
    }

    /**
     * Restarts the looping menu track (4) when the canvas is shown again on any screen from 0 to
     * 19; the splash screens and states 20 and up stay silent.
     */
    public final void showNotify() {
        if (state < 20 && state >= 0) {
            playMusic(4);
        }
    }

    /**
     * Draws one frame; repaintNow() in run() waits for it to finish. Because the key handling
     * comes last, any state it picks is first loaded and drawn on the next frame.
     */
    public final void paint(Graphics g) {
        // Skip if a frame is already in progress or initScreen() has not run yet.
        if (needsPaint) {
            return;
        }
        needsPaint = true;
        if (dirty) {         //进入新的游戏状态时加载该状态的资源
            loadStateImages();
        }
        // Example: with prevKeyState 0 and keyState 64 this gives 64; on the next frame both are
        // 64 and it gives 0, so holding a key counts as one press.
        pressedKeys = ~prevKeyState & keyState;
        prevKeyState = keyState;
        // Make g available to the static drawImageRegion(); it is cleared again at the end of this
        // method.
        graphics = g;
        graphics.setColor(0);
        g.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setFont(font);
        //绘制当前状态
        switch (state) {
            // splashTimer falls from 0. The first logo shows while it is above -15 (14 frames),
            // and the two-image logo while it runs from -16 to -29. At -30 the state moves to -1
            // and a reload is flagged. At exactly -15 neither branch draws, so that frame stays
            // black.
            case -2: {          //启动画面
                splashTimer--;
                if (splashTimer > -15) {
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, 128, 160);
                    drawImageRegion(logoImages[0], 0, 0, logoImages[0].getWidth(), logoImages[0].getHeight(),
                            (128 - logoImages[0].getWidth()) / 2, (160 - logoImages[0].getHeight()) / 2, 0);
                }
                if (splashTimer > -30 && splashTimer < -15) {
                    g.setColor(0xffffff);
                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, 128, 160);
                    drawImageRegion(logoImages[1], 0, 0, logoImages[1].getWidth(), logoImages[1].getHeight(),
                            0, 0, 0);
                    drawImageRegion(logoImages[2], 0, 0, logoImages[2].getWidth(), logoImages[2].getHeight(),
                            (128 - logoImages[2].getWidth()) / 2, (160 - logoImages[2].getHeight()) / 2, 0);
                }
                if (splashTimer <= -30) {
                    state = -1;
                    dirty = true;
                }
            }
            break;
            // Second splash: splashTimer keeps falling from -30, and the key switch leaves this
            // screen on any press or once the count passes -45, about 16 frames later.
            case -1: {
                splashTimer--;
                g.setColor(0x00f0f0f0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                drawImageRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(),
                        (128 - images[0].getWidth()) / 2, (160 - images[0].getHeight()) / 2, 0);
            }
            break;

            case 0: {             //主菜单
                drawImageRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(),
                        (128 - images[0].getWidth()) / 2, 0, 0);
                drawImageRegion(images[2], 0, 0, images[2].getWidth(), images[2].getHeight(),
                        (128 - images[2].getWidth()) / 2, 160 - images[2].getHeight(), 0);
                if (scrollOffset < 55) {
                    scrollOffset += 6;
                }
                // 菜单选项左右按钮
                drawImageRegion(images[4], 0, 0, images[4].getWidth() / 2,
                        images[4].getHeight(),
                        14 - images[4].getWidth() / 2, 117, 0);
                // The right arrow is the same left half, drawn with the mirror transform at x 114.
                drawImageRegion(images[4], 0, 0, images[4].getWidth() / 2,
                        images[4].getHeight(),
                        114, 117, drawFlag);
                // While a countdown runs, the right (highlighted) half of the button image is
                // drawn over the arrow; a press sets the countdown to 5, so the flash lasts five
                // frames.
                if (buttonFlash[0] != 0) {
                    buttonFlash[0]--;
                    drawImageRegion(images[4], images[4]
                                    .getWidth() / 2, 0,
                            images[4].getWidth() / 2, images[4]
                                    .getHeight(),
                            14 - images[4].getWidth() / 2, 117,
                            0);
                }
                if (buttonFlash[1] != 0) {
                    buttonFlash[1]--;
                    drawImageRegion(images[4], images[4]
                                    .getWidth() / 2, 0,
                            images[4].getWidth() / 2, images[4]
                                    .getHeight(),
                            114, 117, drawFlag);
                }
                g.setClip(0, 0, 128, 160);
                g.setColor(0xFFAD);
                // Only the music item (index 2) has the on/off label appended.
                if (mainMenuCursor[0] != 2) {
                    g.drawString(menuItems[mainMenuCursor[0]], 128 / 2, 117, Graphics.HCENTER
                            | Graphics.TOP);
                    } else {
                        g.drawString(menuItems[mainMenuCursor[0]] + onOffLabel(soundOn), 128 / 2, 117, Graphics.HCENTER
                                | Graphics.TOP);
                    }
                drawImageRegion(images[19], 0, 0, images[19].getWidth(), images[19]
                                .getHeight(),
                        (128 - images[19].getWidth()) / 2,
                        160 - 3 - images[19].getHeight(), 0);
            }
            break;
            // Help pages, about and credits share one renderer; loadStateImages() laid out the
            // text for the state when it was entered.
            case 3:                //[游戏帮助]相关
             case 4:
             case 5:
             case 6:
             case 7:
             case 8: {
                g.setColor(0xFDE5BD);
                g.setClip(0, 0, 128, 160);
                drawText(g, pageIndex, 0, 15);     //输出游戏帮助文字内容	
            }
            break;
            // The level is drawn frozen under a framed menu; game.update() is only called in state
            // 20, so nothing moves here.
            case 23: {             //菜单-游戏暂停
                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);
                game.render(g);
                g.setClip(0, 0, 128, 160);
                g.setColor(0x00000000);
                drawFrame(g, 20, 20, 88, 90);
                g.setClip(0, 0, 128, 160);
                g.setColor(0xFDE5BD);
                // pauseMenuCursor[1] is 4, the last index, so the loop draws all five pauseItems,
                // 20 px apart.
                for (int i = 0; i <= pauseMenuCursor[1]; i++) {
                    if (i == 2) {
                        g.drawString(pauseItems[i] + onOffLabel(soundOn), 64, 30 + i * 20, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString(pauseItems[i], 64, 30 + i * 20, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                g.setClip(0, 0, 128, 160);
                // Selection marker: a 5x5 square left of the items, moved 20 px per step to match
                // the item spacing; item 0 puts it at y 37.
                g.fillRect(25, 37 + 20 * pauseMenuCursor[0], 5, 5);
                // After a successful save, the frame is drawn again over the menu with the message
                // for messageTimer frames; when the count reaches 0, play resumes without a
                // reload.
                if (messageTimer != 0) {
                    messageTimer--;
                    drawFrame(g, 20, 20, 88, 90);
                    g.setColor(0xFDE5BD);
                    g.drawString(savedMessage, 64, 80, Graphics.HCENTER | Graphics.TOP);
                    if (messageTimer == 0) {
                        state = 20;
                    }
                }
            }
            break;
            case 2:                //帮助菜单
                g.setClip(0, 0, 128, 160);
                g.setColor(0xFDE5BD);
                // helpMenuCursor[1] is 4, so all five helpItems are drawn, 15 px apart.
                for (int i = 0; i <= helpMenuCursor[1]; i++) {
                    g.drawString(helpItems[i], 64, 30 + i * 15, Graphics.HCENTER | Graphics.TOP);
                }
                // animTick cycles from 0 to 9: seven frames show the normal half of the cursor and
                // three the highlighted half, so the cursor blinks.
                animTick = ++animTick % 10;
                if (animTick < 7) {       
                    drawImageRegion(images[4], 0, 0, images[4].getWidth() / 2,
                            images[4].getHeight(),
                            20, 30 + helpMenuCursor[0] * 15, drawFlag);           
                } else {
                    drawImageRegion(images[4], images[4].getWidth() / 2, 0,
                            images[4].getWidth() / 2, images[4].getHeight(),
                            20, 30 + helpMenuCursor[0] * 15, drawFlag);           
                }
                break;

            case 9: {          //卷首页面
                drawStageMenu(images, stage, menuItems, g);
            }
            break;
            // The numbers level-1, level and level+1 go at x offsets -35, 4 and 43, each as two
            // zero-padded digits from drawNumber; the left number is left out at level 1.
            case 10: { //选择关卡  
                drawStageMenu(images, level, menuItems, g);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFFFF00);
                if (level - 1 > 0) {
                    drawNumber(level - 1, images[6], buttonRects, g, -35, 133, 1);
                }
                drawNumber(level, images[6], buttonRects, g, 4, 133, 1);
                if (level + 1 < 19) {
                    g.setClip(0, 0, 176, 208);
                }
                drawNumber(level + 1, images[0], buttonRects, g, 43, 133, 1);
                g.setClip(0, 0, 128, 160);
                g.setColor(0xFDE5BD);
                // The stage description goes below; it was laid out at width 115 and height 80
                // when the stage last changed.
                drawText(g, pageIndex, 8, 28);
            }
            break;

            // The HUD sits on top of the level: the bar and base index come from drawHud(), then
            // gold is drawn as eight digits along the bottom.
            case 20: {           //绘制游戏
                ResourceManager.updateSprites();
                g.setColor(0x00f0f0f0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                game.render(g);
                drawHud(images, 4, 4, buttonRects, g);
                drawNumber(gold, images[6], buttonRects, g, 0, 145, 9);
            }
            break;
            // Next-level and clear screens draw two pieces of the result image, from source x 0
            // (39 px) and x 78 (40 px); failure draws the first 78 px as one piece.
            case 21:              //Next level
                drawImageRegion(images[17], 0, 0, 39,18,    25, 71, 0);
                drawImageRegion(images[17], 78, 0, 40,18,    64, 71, 0);  
                break;
            case 22:           //游戏失败
                drawImageRegion(images[17], 0, 0, 78,18,    25, 71, 0);
                break;
            case 25:           //通关
                drawImageRegion(images[17], 0, 0, 39, 18,   25, 71, 0);
                drawImageRegion(images[17], 78, 0, 40,18,    64, 71, 0);  
                break;
            case 24:              //游戏中小地图
                game.drawMinimap(g);
                break;
        }
        //根据按键更新状态
        switch (state) {
            case -1:
                if ((pressedKeys != 0) || (splashTimer < -45)) {
                    state = 0;
                    dirty = true;
                }
                break;
            case 0: {
                //作弊按键序列：下下上上右左右左
                if (pressedKeys == 8192) {
                    cheatCode = 0;
                }
                // Each direction bit shifts one nibble in: 256 adds 2, 4 adds 1, 16 adds 3 and 64
                // adds 4. For example, 256, 256, 4 gives 0x221. The constant 0x22114343 is the
                // nibble sequence 2,2,1,1,4,3,4,3 made by the last eight presses.
                if (pressedKeys == 256) {
                    cheatCode = (cheatCode << 4) | 2;
                    if (cheatCode == 0x22114343) {
                        cheatUnlocked = true;
                    }
                }
                if (pressedKeys == 4) {
                    cheatCode = (cheatCode << 4) | 1;
                    if (cheatCode == 0x22114343) {
                        cheatUnlocked = true;
                    }
                }
                if (pressedKeys == 16) {
                    cheatCode = (cheatCode << 4) | 3;
                    if (cheatCode == 0x22114343) {
                        cheatUnlocked = true;
                    }
                }
                if (pressedKeys == 64) {
                    cheatCode = (cheatCode << 4) | 4;
                    if (cheatCode == 0x22114343) {
                        cheatUnlocked = true;
                    }
                }
                // Bits 16 and 64 also move the menu cursor, so entering the sequence changes the
                // selection as well; the shift code above runs first.
                if (pressedKeys == 16) {
                    retreatCursor(mainMenuCursor);
                    buttonFlash[0] = 5;
                }
                if (pressedKeys == 64) {
                    advanceCursor(mainMenuCursor);
                    buttonFlash[1] = 5;
                }
                // Bit 32 or 4096 activates the item under the cursor.
                if (pressedKeys ==  32 || pressedKeys == 4096) {  //当处在选择项上时操作如下：
                    switch (mainMenuCursor[0]) {
                        // Fresh run: stage 1, 14 zeroed save values, no gold and base index 4.
                        case 0:         //新游戏
                            stage = 1; //默认进入关卡
                            level = 1;
                            dirty = true;
                            saveData = new int[14];
                            gold = 0;
                            GameLevel.baseIndex = 4;
                            state = 10; //跳转到关卡选择
                            break;
                        case 1:           //继续
                        {
                            // 17 ints: [0] base index, [1] stage, [2] gold, then [3..16] are
                            // copied into the 14 saveData slots.
                            int[] gameInfo = new int[17];
                            if (loadGame(gameInfo)) {
                                GameLevel.baseIndex = gameInfo[0];
                                stage = gameInfo[1];
                                level = gameInfo[1];
                                gold = gameInfo[2];
                                if (saveData == null) {
                                    saveData = new int[14];
                                }
                                System.arraycopy(gameInfo, 3, saveData, 0, gameInfo.length - 3);
                            } else {
                                stage = 1; //默认进入关卡
                                level = 1;
                                dirty = true;
                                saveData = new int[14];
                                gold = 0;
                                GameLevel.baseIndex = 4;
                                state = 10; //跳转到关卡选择
                            }
                            // Both paths end on stage select, where loadStateImages() sets level
                            // to stage.
                            dirty = true;
                            state = 10; //顺序跳到关卡选择
                            dirty = true;
                        }
                        break;
                        case 2:          //音乐开关
                            // Turning music on builds the menu track again; turning it off stops,
                            // closes and drops the player.
                            soundOn = !soundOn;
                            if (soundOn) {
                                playMusic(4);
                            } else {
                                // Any exception here, including one from a null player, is
                                // ignored, and player is cleared either way.
                                try {
                                    player.stop();
                                    player.close();
                                } catch (Exception err) {
                                }
                                player = null;
                            }
                            break;
                        case 3:       //积分榜
                        {
                            // Scores are handled by ResultScreen, which receives the display and
                            // this canvas; state does not change here.
                            ResultScreen ms = new ResultScreen(Display.
                                    getDisplay(GTSMIDlet.instance), this);
                            ms.showScores(gameId);
                        }
                        break;

                        case 4: {
                            state = 2;
                            dirty = true;             // 帮助
                            break;
                        }
                        case 5: {
                            state = 7;
                            dirty = true;             // 关于
                            break;
                        }
                        case 6: {
                            state = 8;
                            dirty = true;              //制作组
                            break;
                        }
                        // Exit: run() leaves its loop after this frame and calls destroyApp.
                        case 7:
                            running = false;
                            needsPaint = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            // Bits 4 and 256 move the cursor with wraparound, 8192 backs out to the main menu, and
            // 32 or 4096 opens the chosen text; item 4 also returns to the main menu.
            case 2:             //帮助菜单的选择处理
                if (pressedKeys ==  4) {
                    retreatCursor(helpMenuCursor);
                }
                if (pressedKeys == 256) {
                    advanceCursor(helpMenuCursor);
                }
                if (pressedKeys == 8192) {
                    state = 0;
                    dirty = true;
                }
                if ((pressedKeys == 32) || (pressedKeys == 4096)) {
                    switch (helpMenuCursor[0]) {
                        case 0:
                            state = 3;
                            dirty = true;
                            break;
                        case 1:
                            state = 4;
                            dirty = true;
                            break;
                        case 2:
                            state = 5;
                            dirty = true;
                            break;
                        case 3:
                            state = 6;
                            dirty = true;
                            break;
                        case 4:
                            state = 0;
                            dirty = true;
                            break;
                    }
                }
                break;
            // Paged help texts: 256 turns forward, or returns to the help menu from the last page;
            // 4 turns back but never below page 1; 8192 returns at once and resets the page.
            case 3:
            case 4:
            case 5:
            case 6:
                if (pressedKeys == 256) {
                    if (pageIndex < pageCount) {
                        pageIndex++;
                    } else {
                        state = 2;   //返回帮助菜单
                        dirty = true;
                    }
                }
                if (pressedKeys ==  4 && pageIndex > 1) {
                    pageIndex--;
                }
                if (pressedKeys ==  8192) {
                    state = 2;
                    pageIndex = 1;
                    dirty = true;
                }

                break;
            // About and credits page the same way but return to the main menu.
            case 7:
             case 8:
                if (pressedKeys ==  4 && pageIndex > 1) {
                    pageIndex--;
                }
                if (pressedKeys == 256) {
                    if (pageIndex < pageCount) {
                        pageIndex++;
                    } else {
                        state = 0;   //返回主菜单
                        dirty = true;
                    }
                }
                if (pressedKeys ==  8192) {
                    state = 0;
                    pageIndex = 1;
                    dirty = true;
                }
                break;

            case 9:                  //卷首页面处理
                if (pressedKeys ==  8192) {
                    state = 0;
                    pageIndex = 1;
                    dirty = true;
                }
                break;
            // Bits 16 and 64 step level down to 1 or up to stage (10 with the cheat) and re-read
            // that stage's description. Level 3, for example, reads the tag D103. Each step starts
            // again at page 1.
            case 10:                //选择关卡
                if ((pressedKeys == 16) && (level > 1)) {
                    level--;
                    resetText();
                    loadText("/word.txt", 5, String.valueOf(level + 100));
                    layoutText(font, 1, 115, 80);
                    pageIndex = 1;
                }
                if (pressedKeys == 64) {
                    int maxStage = stage;
                    if (cheatUnlocked == true) {
                        maxStage = 10;
                    }
                    if (level < maxStage) {
                        level++;
                        resetText();
                        loadText("/word.txt", 5, String.valueOf(level + 100));
                        layoutText(font, 1, 115, 80);
                        pageIndex = 1;
                    }
                }
                // Bits 256 and 4 page the description; unlike the help pages, they never leave the
                // screen.
                if (pressedKeys == 256) {
                    if (pageIndex < pageCount) {
                        pageIndex++;
                    }
                }
                if (pressedKeys ==  4 && pageIndex > 1) {
                    pageIndex--;
                }
                // Only bit 32 starts play; the try swallows the exception when no player exists.
                if (pressedKeys == 32) {
                    try {
                        player.stop();
                    } catch (Exception err) {
                    }
                    state = 20;   //进入游戏
                    dirty = true;
                }
                break;
            case 20: {
                // With the cheat on, the bar is forced to 5 at the start of every play frame.
                if (cheatUnlocked == true) {
                    game.player.barLength = 5;
                }
                game.update();
                // Input and end checks run only after GameLevel.ready turns true;
                // loadStateImages() sets it false just before building the level.
                if (GameLevel.ready) {
                    game.onKeyPressed(pressedKeys, prevKeyState);
                    //如果血槽为0，跳入游戏结束界面
                    if (game.player.barLength <= 0) {
                        state = 22;
                        dirty = true;
                    }
                    // The goal check compares the back and front tile levels at the player's
                    // position, half the player's height above posY, with two stored pairs in
                    // plotTiles: (0,1) and (2,3).
                    for (int i = 0; i < 2; i++) {
                        if (game.plotTiles[i * 2] == TileMap.backLevel(TileMap.scrollX, TileMap.scrollY, game.player.posX + TileMap.scrollX, game.player.posY + TileMap.scrollY - game.player.Tankheigh / 2) &&
                                                game.plotTiles[i * 2 + 1] == TileMap.frontLevel(TileMap.scrollX, TileMap.scrollY, game.player.posX + TileMap.scrollX, game.player.posY + TileMap.scrollY - game.player.Tankheigh / 2)) {
                            state = 21;
                            // Keys are locked for 9 frames so a press made in that moment cannot
                            // dismiss the result screen, which closes on any new key.
                            setKeyLock(9);
                            dirty = true;
                            if (GameLevel.levelId == 10) { //若是到达第十关的终点，则跳转到游戏完成状态
                                state = 25;                        
                            }
                        }
                    }
                    // Bit 8 (KEY_NUM3) adds ten frames of blinking to the base index.
                    if (pressedKeys ==  8) {
                        hitFlashTimer += 10;
                    }
                    //游戏菜单
                    if ((pressedKeys ==  4096   ) || (pressedKeys ==  2048   )) {
                        state = 23;
                        pauseMenuCursor[0] = 0;
                    }
                    // Bit 1 (KEY_NUM0) opens the minimap; the key lock keeps the same press from
                    // closing it right away.
                    if (pressedKeys ==  1) {
                        state = 24;      //小地图状态
                        setKeyLock(9);
                    }
                    // prevKeyState now equals this frame's key, so while key 9 is the one held, 20
                    // gold is spent every frame as long as the bar is under 18. Fifteen frames add
                    // up to 300 and buy one bar unit, about 1.2 s at 80 ms per frame.
                    if ((prevKeyState == 512) && gold >= 20) {
                        if ((game != null) && (game.player != null) && (game.player.barLength < 18)) {
                            gold -= 20;
                            bonusAccum += 20;
                            if (bonusAccum >= 300) {
                                bonusAccum = 0;
                                game.player.barLength++;
                            }
                        }
                    }
                }
            }
            break;
            // Any key returns to stage select with stage raised by one. The base index grows by 4,
            // plus 2 for every full 5 of the new stage: going from stage 4 to 5 adds 4 + 1*2 = 6,
            // and from 2 to 3 adds 4. It is capped at 99.
            case 21:    //进入下一关
                if (pressedKeys != 0) {
                        state = 10;
                        dirty = true; //重新调入图片资源        
                        stage++;
                        GameLevel.baseIndex += 4+(stage/5)*2;
                        if (GameLevel.baseIndex > 99) {
                            GameLevel.baseIndex = 99;
                        }
                }
                break;
            // Failure: any key submits gold as the score and returns to the main menu.
            case 22:
                if (pressedKeys != 0) {
                    state = 0; //结束游戏
                    ResultScreen ms  =  new ResultScreen(Display.getDisplay(GTSMIDlet.instance), this);
                    ms.submitScore(gameId, gold);
                    dirty = true;      
                }
                break;
            case 23:  //游戏中菜单
                if (pressedKeys == 4) {
                    retreatCursor(pauseMenuCursor);
                }
                if (pressedKeys == 256) {
                    advanceCursor(pauseMenuCursor);
                }
                if (pressedKeys == 8192) {
                    state = 20; //游戏中继续
                }
                // Items 0 and 4 resume; item 1 saves and shows the message only on success; item 2
                // only flips soundOn; item 3 drops the level and its resources and returns to the
                // main menu.
                if ((pressedKeys == 32) || (pressedKeys == 4096)) {
                    switch (pauseMenuCursor[0]) {
                        case 0:
                        case 4:
                            state = 20;
                            break;
                        case 1:
                            if (saveGame(GameLevel.baseIndex, stage, gold, saveData)) {
                                messageTimer = 10;
                            }
                            break;
                        case 2:
                            soundOn = !soundOn;
                            break;
                        case 3:
                            state = 0; //游戏中退出
                            game = null;
                            ResourceManager.unloadAll();
                            dirty = true;
                            break;
                         default:
                            break;
                    }
                }
                break;
            case 24:                //地图查看(任意键重回游戏)
                if (pressedKeys !=  0) {
                    state = 20;
                }
                break;
            // Clear: like failure, any key submits gold and returns to the main menu.
            case 25:
                if (pressedKeys !=  0) {
                    ResultScreen ms = new ResultScreen(Display.getDisplay(GTSMIDlet.instance), this);
                    ms.submitScore(gameId, gold);                  
                    state = 0;
                    dirty = true;                    
                }
                break;
            default:
                break;
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0xff0000);
        g.drawLine(0, 160, 176, 160);
        g.drawLine(128, 0, 128, 208);
        // A key released before any frame saw it pressed was kept in keyState for this one frame;
        // it is cleared now.
        if (keyReleasedBits != 0) {
            keyState = 0; //复位按键状态
        }
        keyReleasedBits = 0;
        // After this, drawImageRegion() has no Graphics to draw on until the next paint().
        graphics = null;
        needsPaint = false;
    }

    /**
     * Frame loop: each pass repaints, then yields until about 80 ms have passed. During play it
     * keeps the GameLevel timers in step with the measured frame time.
     */
    public final void run() {
        int sleepTime = 80;
        Thread.yield();
        initScreen();
        while (running) {
            long engineStart = System.currentTimeMillis();
            // The key lock counts loop passes, not milliseconds.
            if (keyLockFrames > 0) {
                keyLockFrames--;
            }
            repaintNow();
            // Waits by yielding rather than sleeping, so frameTime below is at least sleepTime.
            while (System.currentTimeMillis() - engineStart < sleepTime) {
                Thread.yield();         //让出CPU的控制权
            }
            frameTime = System.currentTimeMillis() - engineStart;
            // Timers advance only in state 20, so they stand still during pause, the minimap and
            // the result screens.
            if ((state == 20) && (game != null) && (game.player != null)) {
                game.frameCounter += frameTime;
                if (game.player.state == 1) {
                    game.player.timer += frameTime;
                }
                game.spawnTimer += frameTime;
                if (game.difficulty > 0) {
                    game.difficulty -= frameTime;
                }
            }
            // Asks for garbage collection when free heap drops below 11 KB.
            if ((Runtime.getRuntime().freeMemory() / 1024L) < 11) {
                System.gc();
            }
        }
        // Reached only after the exit item clears running.
        GTSMIDlet.instance.destroyApp(true);

    }

    /**
     * Draws a double-outlined box: a black fill inset by 3 px, then the outer and inner outlines
     * in the border color, which is still set on return. For example, (20, 20, 88, 90) fills 82x84
     * at (23, 23) and outlines 88x90 at (20, 20) and 82x84 at (23, 23).
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        // 填充选框内部
        g.setClip(0, 0, 128, 160);
        g.setColor(0x00000000);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        // 边框颜色
        g.setColor(0x000dc6f3);
        // 绘制各边框
        g.drawRect(x, y, w, h);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
    }


    /**
     * First step of run(): full-screen mode, paint() unlocked, the splash state with a load
     * pending, and line spacing taken from the font.
     */
    public final void initScreen() {
        setFullScreenMode(true);
        needsPaint = false;
        state = -2;       //设定状态值，从而进入相应的页面操作
        dirty = true;
        setLineSpacing(font.getHeight());
        System.gc();
    }

    /**
     * Cursor arrays hold {selected, last}, and stepping past last wraps to 0: {7, 7} becomes {0,
     * 7}.
     */
    public final void advanceCursor(int[] cursor) {
        if (++cursor[0] > cursor[1]) {
            cursor[0] = 0;    
        }
    }
    /**
     * Stepping below 0 wraps to last: {0, 4} becomes {4, 4}.
     */
    public final void retreatCursor(int[] cursor) {
        if (--cursor[0] < 0) {
            cursor[0] = cursor[1];
        }
    }
    /**
     * Draws a header box, the stage name, a nine-patch frame, a centered icon, a ground strip and
     * three number plates. index picks the name from stageNames, so it must be 0 to 10.
     */
    public final void drawStageMenu(Image[] images, int index, String[] items, Graphics g) {
                            //卷首页面
        drawImageRegion(images[10], 0, 0, images[10]
                                        .getWidth(),
                                images[10]
                                        .getHeight(),
                                (128 - images[10].getWidth()) / 2 - 10, 5, 0);
        drawImageRegion(images[10], 0, 0, images[10]
                                        .getWidth(),
                                images[10]
                                        .getHeight(),
                                (128 - images[10].getWidth()) / 2 + 10, 5, 0);
        // Middle of the header: the central half of images[10]'s width, placed between the two
        // full copies, which sit 10 px to either side.
        drawImageRegion(images[10], images[10]
                                        .getWidth() / 4, 0,
                                images[10].getWidth() / 2,
                                images[10].getHeight(),
                                (128 - images[10].getWidth())
                                        / 2 - 5, 5,
                                0);     
        g.setColor(0x00FDE5BD);
        g.setClip(0, 0, 128, 160);
        g.drawString(stageNames[index], 128 / 2, 5, Graphics.HCENTER | Graphics.TOP);
        // A frame of 8 by 6 pieces at (2, 25), built from frameRects.
        drawNinePatch(images[5], frameRects, 2, 25, 8, 6);
        drawImageRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(),
                            (128 - images[7].getWidth()) / 2, (160 - images[7].getHeight()) / 2 + 40, 0);
        // Tiles images[12] across the width with 128 / width + 1 copies; a 30 px tile gives 5
        // copies, so the last one can run past the edge.
        for (int i = 0; i <= 128/images[12].getWidth(); i++) {
                        drawImageRegion(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(),
                                        i * images[12].getWidth(), 140, 0);
        }                   
        // Three plates at x 15, 55 and 95, 40 px apart, behind the stage numbers drawn at y 133.
        for (int i = 0; i < 3; i++) {
                            drawImageRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(),
                                        15 + i * 40, 133, 0);
        }
    }
    /**
     * Draws the durability label and bar, then the blinking base index. The bar is 5 px per unit
     * from x 20, so the refill limit of 18 gives 90 px.
     */
    public final void drawHud(Image[] images,
                              int stage,
                              int cheat,
                              int[][] rects,
                              Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xff0000);
        g.drawString("耐", 2, 2, 0);
        g.setColor(0xff00);
        if (game.player.barLength > 0) {
            g.fillRect(20, 6, game.player.barLength * 5, 6);
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000055ff);
        //绘制基地指数
        if (hitFlashTimer > 0) {
            hitFlashTimer--;
        }
        // The number is hidden on frames where the timer leaves remainder 1 mod 3; after adding 10
        // it hides at 7, 4 and 1 and stays visible from 0 on.
        if ((hitFlashTimer % 3) != 1) {
            drawNumber(GameLevel.baseIndex, images[6], buttonRects, g, 55, 145, 1);
        }
    }
    /**
     * Builds a frame from rows of r used as source rectangles {x, y, w, h}: rows 0 to 3 are
     * corners, row 4 the horizontal edge piece and row 5 the vertical one, so r needs at least six
     * rows. w counts horizontal pieces and h vertical ones. The top and bottom edges lay w-1
     * pieces, the bottom one at y + h*r[5][3] + 4, and the right edge sits at x + w*r[4][2] - 5.
     * Corners are drawn last, over the ends of the edges.
     */
    private void drawNinePatch(Image image, int[][] r, int x, int y, int w, int h) {
        int i; //绘制小细线
        for (i = 0; i < w - 1; i++) {
            drawImageRegion(image, r[4][0], r[4][1], r[4][2], r[4][3],
                                   x + i * r[4][2], y, 0);
            drawImageRegion(image, r[4][0], r[4][1], r[4][2], r[4][3],
                                   x + i * r[4][2], y + r[5][3] * h + 4, 0);
        }           //绘制小细线
        for (i = 0; i < h; i++) {
            drawImageRegion(image, r[5][0], r[5][1], r[5][2], r[5][3],
                                   x, y + i * r[5][3], 0);
            drawImageRegion(image, r[5][0], r[5][1], r[5][2], r[5][3],
                                   x + r[4][2] * w - 5, y + i * r[5][3], 0);
        }
        drawImageRegion(image, r[0][0], r[0][1], r[0][2], r[0][3],
                               x, y, 0); //左上角
        drawImageRegion(image, r[1][0], r[1][1], r[1][2], r[1][3],
                               x + r[4][2] * w - r[1][2] - 1, y, 0); //右上角
        drawImageRegion(image, r[2][0], r[2][1], r[2][2], r[2][3],
                               x, y + r[5][3] * h - r[4][3] / 2 - 2, 0); //左下角
        drawImageRegion(image, r[3][0], r[3][1], r[3][2], r[3][3],
                               x + r[4][2] * w - r[1][2] - 2, y + r[5][3] * h - r[4][3] / 2-2, 0); //右下角
    }

    /**
     * Drops the current text and layout; scrollPos -1 makes a scrolling drawText() start again
     * from its first position.
     */
    public final void resetText() {
        textLength = 0;
        textChars = null;
        lineStart = null;
        pageStart = null;
        scrollPos = -1;
    }

    /**
     * Draws page cursor (1-based) of the laid-out text. pageStart holds 1-based line numbers, so a
     * page runs from pageStart[cursor - 1] to the line before the next page's start, or to the
     * last line on the final page. Mode 3 centers each line in lineWidth, mode 4 scrolls the whole
     * text, and other modes draw left-aligned; empty lines only move y down.
     */
    public final void drawText(Graphics g, int cursor, int left, int top) {
        int x = left, y = top;
        char[] chars = textChars;
        int line = pageStart[cursor - 1];
        int endLine;
        if (cursor < pageCount) {
            endLine = pageStart[cursor] - 1;
        } else {
            endLine = lineCount;
        }
        Font font = g.getFont();
        int lineNo;
        switch (textMode) {
            // Scrolling: scrollPos grows by one per call, starting at lineSpacing, and starts over
            // once it passes textHeight + lineHeight. Lines are placed upward from the window's
            // bottom edge minus scrollPos, and only lines inside the clipped window are drawn.
            case 4: {         //居中滚动显示全部文字
                int paraLine = pageStart[0];
                int totalLines = lineCount;
                int endY = top + lineHeight;
                if ((scrollPos < 0) || (scrollPos > (textHeight + lineHeight))) {
                    scrollPos = lineSpacing;
                } else {
                    scrollPos++;
                }
                y = endY - scrollPos;
                g.setClip(left, top, lineWidth, lineHeight);
                do {
                    lineNo = paraLine - 1;
                    int start = lineStart[lineNo];
                    int end = lineEnd[lineNo];
                    int len = end - start;
                    if ((len != 0) && (y > (top - lineSpacing)) && (y < endY)) {
                        x = left + (lineWidth - font.charsWidth(chars, start, len)) / 2;
                        g.drawChars(chars, start, len, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineSpacing;
                    paraLine++;
                } while (paraLine <= totalLines);
            }
            break;
            case 3: {         //居中显示当前页
                // The do-while draws at least one line, so every page needs one.
                do {
                    lineNo = line - 1;
                    int start = lineStart[lineNo];
                    int end = lineEnd[lineNo];
                    int len = end - start;
                    if (len != 0) {
                        x = left + (lineWidth - font.charsWidth(chars, start, len)) / 2;
                        g.drawChars(chars, start, len, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineSpacing;
                    line++;
                } while (line <= endLine);
            }
            break;
            default: {
                do {
                    lineNo = line - 1;
                    int start = lineStart[lineNo];
                    int end = lineEnd[lineNo];
                    int len = end - start;
                    if (len != 0) {
                        g.drawChars(chars, start, len, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += lineSpacing;
                    line++;
                } while (line <= endLine);
            }
            break;
        }
    }

    /**
     * Also resets wrapMode to 0. Leading is 3 px on top of the given height, so a 12 px font gives
     * 15 px from line to line.
     */
    public final void setLineSpacing(int spacing) {
        setLineSpacingAndMode(spacing, 0);
    }

    public final void setLineSpacingAndMode(int spacing, int mode) {
        lineSpacing = spacing + 3;
        wrapMode = mode;
    }

    /**
     * Breaks textChars into lines narrower than width and groups them into pages of height. It
     * fills lineStart and lineEnd with char offsets, pageStart with the 1-based first line of each
     * page, and paragraphStart with the 1-based page where each paragraph began; mode is kept for
     * drawText(). The scratch tables hold at most 100 lines and 30 pages. Only wrapMode 0 produces
     * lines; any other value leaves every table empty.
     */
    public final void layoutText(Font font, int mode, int width, int height) {
        char[] chars;
        int pos, len, cWidth, brk, y,
                tmpParagraphCount, tmpLineNo, tmpPageCount, newParagraph;
        final int batchSize = 100, pageSize = 30;
        // loadText() must run first.
        if (textChars == null) {
            throw new NullPointerException();
        }
        lineWidth = width;
        lineHeight = height;
        chars = textChars;
        textMode = mode;
        int[] tmpLineStart = new int[batchSize];
        int[] tmpLineEnd = new int[batchSize];
        int[] tmpPageStart = new int[pageSize];
        int[] tmpParagraphStart = new int[batchSize];
        tmpLineNo = tmpPageCount = tmpParagraphCount = 0;
        pos = 0;
        brk = 0;
        newParagraph = 1;
        // y starts at height so the first line opens page 1.
        y = (height);
        len = textLength;
        if (wrapMode == 0) {
            while (pos < len) {
                tmpLineStart[tmpLineNo++] = pos;
                // When y has reached height, this line opens a new page, recorded by its 1-based
                // line number, and y restarts at the font height (lineSpacing - 3). With 15 px
                // spacing and height 130, lines start at y 12, 27, ..., 117, so eight lines fit
                // and the ninth opens page 2.
                if (y >= height) {
                    tmpPageStart[tmpPageCount++] = tmpLineNo;
                    y = lineSpacing - 3;
                    if (newParagraph != 0) {
                        tmpParagraphStart[tmpParagraphCount++] = tmpPageCount;
                        newParagraph = 0;
                    }
                }
                // cWidth always includes the next unread char, so the loop stops before the char
                // that would make the line reach width.
                cWidth = font.charWidth(chars[pos]);
                while ((cWidth < width) && (pos < len)) {
                    //"\n"换行，"\p"换页
                    if (chars[pos++] == '\\') {
                        if (chars[pos] == tagMarkers[0]) {
                            pos++;
                            brk = 1;
                            break;
                        } else if (chars[pos] == tagMarkers[1]) {
                            pos++;
                            brk = 1;
                            y = height;
                            newParagraph = 1;
                            break;
                        }
                    }
                    // At the end of the text the guard measures the last char again instead of
                    // reading past the array.
                    cWidth += font.charWidth(chars[pos < len ? pos : len - 1]);
                }
                // pos - 2 drops the two-char escape from the end of the line.
                tmpLineEnd[tmpLineNo - 1] = (brk != 0) ? (pos - 2) : pos;
                brk = 0;
                y = (y + lineSpacing);
            }
        }
        // The scratch tables are copied down to their used length.
        lineStart = new int[tmpLineNo];
        System.arraycopy(tmpLineStart, 0, lineStart, 0, tmpLineNo);
        lineEnd = new int[tmpLineNo];
        System.arraycopy(tmpLineEnd, 0, lineEnd, 0, tmpLineNo);
        pageStart = new int[tmpPageCount];
        System.arraycopy(tmpPageStart, 0, pageStart, 0, tmpPageCount);
        paragraphStart = new int[tmpParagraphCount];
        System.arraycopy(tmpParagraphStart, 0, paragraphStart, 0, tmpParagraphCount);
        lineCount = tmpLineNo;
        pageCount = tmpPageCount;
        // Total scroll height for drawText() mode 4: all lines plus 10 px.
        textHeight = (lineSpacing * tmpLineNo) + 10;
    }

    /**
     * Reads resourcePath as little-endian 16-bit chars and keeps the text between the first and
     * second closing tag named tagNames[tag]; for tag 5 the number is appended, so tag 5 with
     * "103" matches "</D103>". Line feeds and carriage returns are dropped. The result, at most
     * 1024 chars, replaces textChars. Reaching the end of the stream keeps what was captured so
     * far, and an I/O error becomes IllegalArgumentException.
     */
    public final void loadText(String resourcePath, int tag, String number) {
        try {
            DataInputStream stream =  new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
            int tagLen = tagNames[tag].length;
            char[] tagChars = null;
            if (tag == 5) {
                int prefixLen = tagLen;
                tagLen += number.length();
                tagChars = new char[tagLen];
                System.arraycopy(tagNames[tag], 0, tagChars, 0, prefixLen);
                char[] numberChars = number.toCharArray();
                System.arraycopy(numberChars, 0, tagChars, prefixLen, numberChars.length);
            } else {
                tagChars = new char[tagLen];
                System.arraycopy(tagNames[tag], 0, tagChars, 0, tagLen);
            }
            char[] nameChars = new char[10];
            char[] buffer = new char[1024];
            int nameLen = 0;
            int textLen = 0;
            boolean capturing = false;
            boolean captured = false;
            boolean write = false;
            char ch = '\0';
            readChar(stream);  //跳过首个字符
            try {
                do {
                    if (((ch = readChar(stream)) == '\n' || ch == '\r')) {
                        continue;
                    }
                    // A '<' is never copied. For "</" the name up to '>' is read and compared with
                    // tagChars: the first match starts capturing and the second ends it.
                    if (ch == '<') {
                        ch = readChar(stream);
                        if (ch == '/') {        //找尾标签
                            do {
                                nameChars[nameLen++] = readChar(stream);
                            } while (nameChars[nameLen - 1] != '>');
                            // nameLen counts the '>', so it is lowered by one before the lengths
                            // are compared; a mismatched char sets nameLen to 0, which means no
                            // match.
                            if (--nameLen == tagLen) {
                                for (int i = 0; i < nameLen; i++) {
                                    if (nameChars[i] != tagChars[i]) {
                                        nameLen = 0;
                                        break;
                                    }
                                }
                                if (nameLen != 0) {
                                    if (capturing) {
                                        captured = true;
                                    } else {
                                        capturing = true;
                                    }
                                }
                            }
                            nameLen = 0;
                        }
                    } else if (capturing) {
                        write = true;
                    }
                    // Once captured is set, the next pass here stops reading, so the closing tag
                    // is not copied.
                    if (capturing && write) {
                        if (captured) {
                            break;
                        }
                        buffer[textLen++] = ch;
                    }
                } while (true);
            } catch (EOFException e) {
            }
            stream.close();
            // Exactly textLen chars are kept, so a tag that never matches gives an empty text.
            textChars = null;
            textLength = textLen;
            textChars = new char[textLength];
            System.arraycopy(buffer, 0, textChars, 0, textLength);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Ignored during a key lock; otherwise keyState is replaced with this key's single bit, so
     * pressing a second key drops the first.
     */
    public final void keyPressed(int key) {
        if (keyLockFrames > 0) {
            return;
        }
        keyState = mapKeyCode(key);
    }
    /**
     * A repeat sets the same bit again; prevKeyState already holds it, so no new press is
     * reported.
     */
    public final void keyRepeated(int key) {
        if (keyLockFrames > 0) {
            return;
        }
        keyState = mapKeyCode(key);
    }

    /**
     * If the last frame already saw the key down, its bit is cleared now. Otherwise it is
     * remembered, so paint() still reports the press once and clears keyState afterwards.
     */
    public final void keyReleased(int key) {
        int code = mapKeyCode(key);
        if ((prevKeyState & code) != 0) {
            keyState &= ~code;
        } else {
            keyReleasedBits |=  code;
        }
    }

    /**
     * Turns MIDP key codes into the bit masks paint() tests. Each code from 1 to 7 maps the same
     * as its negative, some digit keys share a bit with them, and unknown codes give 0.
     */
    private int mapKeyCode(int keyCode) {
        int keyPressCode = 0;
        switch (keyCode) {
            case -7: case 7:
                keyPressCode |=  8192;
                break;
            case -6: case 6:
                keyPressCode |=  4096;
                break;
            case -5: case 5: case KEY_NUM5:
                keyPressCode |=  32;
                break;
            case -4: case 4: case KEY_NUM6:
                keyPressCode |=  64;
                break;
            case -3: case 3: case KEY_NUM4:
                keyPressCode |=  16;
                break;
            case -2: case 2: case KEY_NUM8:
                keyPressCode |=  256;
                break;
            case -1: case 1: case KEY_NUM2:
                keyPressCode |=  4;
                break;
            case KEY_NUM0:
                keyPressCode |=  1;
                break;
            case KEY_NUM1:
                keyPressCode |=  2;
                break;
            case KEY_NUM3:
                keyPressCode |=  8;
                break;
            case KEY_NUM7:
                keyPressCode |=  128;
                break;
            case KEY_NUM9:
                keyPressCode |=  512;
                break;
            case KEY_POUND:
                keyPressCode |=  2048;
                break;
            case KEY_STAR:
                keyPressCode |=  1024;
                break;
        }
        return keyPressCode;
    }

    /**
     * Ignores key presses for lockTime frames and clears all key masks. No press is reported until
     * a key event arrives after the lock; a repeat from a key still held then counts as one press.
     */
    public static final void setKeyLock(long lockTime) {
        keyLockFrames = lockTime;
        keyState = prevKeyState = pressedKeys = 0;
    }

    /**
     * serviceRepaints() blocks until the pending paint() has run, so each pass of run() holds one
     * complete frame.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }
    public final String onOffLabel(boolean on) {
        if (on) {
            return onOffLabels[0];
        }
        return onOffLabels[1];
    }
    /**
     * Does nothing while sound is off. For the same track with a live player it just calls start()
     * again; otherwise it stops and closes the old player and builds a new one from a MIDI
     * resource. Tracks 2 and 3 play once, 4 loops without end, and 5 is only prefetched with the
     * default loop count. An unknown id leaves player null. Any exception is printed and
     * swallowed.
     */
    public final void playMusic(int trackId) {
        try {
                if (soundOn) {
                    if ((currentMusic !=  trackId) || (player == null)) {
                        currentMusic = trackId;
                        if (player != null) {
                            player.stop();
                            player.close();
                            player = null;
                        }
                        switch (trackId) {
                            case 2:
                                player = Manager.createPlayer(getClass().getResourceAsStream("/4.mid"), "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.setLoopCount(1);
                                // The volume control is kept in volumeControl; only track 2 sets
                                // its level.
                                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                                volumeControl.setLevel(150);
                                break;
                            case 3:
                                player = Manager.createPlayer(getClass().getResourceAsStream("/9.mid"), "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.setLoopCount(1);
                                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                                break;
                            case 4:
                                player = Manager.createPlayer(getClass().getResourceAsStream("/logo.mid"), "audio/midi");
                                player.realize();
                                player.prefetch();
                                player.setLoopCount(-1);
                                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                                break;
                            case 5:
                                player = Manager.createPlayer(getClass().getResourceAsStream("/1.mid"), "audio/midi");
                                player.prefetch();
                                break;
                        }
                        if (player != null) {
                            player.start();
                        }
                    } else {
                        player.start();
                    }
                }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Packs the three int arguments and 14 saveData values into 68 bytes as 17 little-endian ints;
     * gold 300 (0x12C), for example, becomes 2C 01 00 00 at bytes 8 to 11. The pause menu passes
     * the base index as level. saveData is read before the try, so it must hold 14 values. Returns
     * false if any record store call fails.
     */
    public final boolean saveGame(int level, int stage, int gold, int[] saveData) {
        boolean saved = true;
        byte[] dataBack = new byte[68];
        dataBack[0] = (byte) level;
        dataBack[1] = (byte) (level >> 8);
        dataBack[2] = (byte) (level >> 16);
        dataBack[3] = (byte) (level >> 24);
        dataBack[4] = (byte) stage;
        dataBack[5] = (byte) (stage >> 8);
        dataBack[6] = (byte) (stage >> 16);
        dataBack[7] = (byte) (stage >> 24);
        dataBack[8] = (byte) gold;
        dataBack[9] = (byte) (gold >> 8);
        dataBack[10] = (byte) (gold >> 16);
        dataBack[11] = (byte) (gold >> 24);
        for (int i = 0; i < 14; i++) {
            dataBack[12 + i * 4] = (byte) saveData[i];
            dataBack[13 + i * 4] = (byte) (saveData[i] >> 8);
            dataBack[14 + i * 4] = (byte) (saveData[i] >> 16);
            dataBack[15 + i * 4] = (byte) (saveData[i] >> 24);
        }
        try {
            // The store "Save" is created on first use, and a record is added when it is empty so
            // that record 1 exists; record 1 is then overwritten on every save.
            RecordStore rs = RecordStore.openRecordStore("Save", true);
            int recordCount = rs.getNumRecords();
            if (recordCount <= 0) {
                rs.addRecord(dataBack, 0, dataBack.length);
            }
            rs.setRecord(1, dataBack, 0, dataBack.length);
            rs.closeRecordStore();
        } catch (Exception err) {
            saved = false;
        }
        return saved;
    }

    /**
     * Reads record 1 of "Save" and decodes 17 little-endian ints into saveData, which needs room
     * for 17. A missing store makes openRecordStore throw, so the method returns false; an empty
     * store also returns false.
     */
    public final boolean loadGame(int[] saveData) {
        boolean loaded = true;
        byte[] dataBack = new byte[68];
        try {
            RecordStore rs = RecordStore.openRecordStore("Save", false);
            int recordCount = rs.getNumRecords();
            if (recordCount <= 0) {
                rs.closeRecordStore();
                return false;
            }
            rs.getRecord(1, dataBack, 0);
            rs.closeRecordStore();
            // Bytes 2C 01 00 00 give 0x0000012C = 300; the & 0xff keeps negative bytes from
            // sign-extending.
            for (int i = 0; i < 17; i++) {
                saveData[i] = ((dataBack[3 + 4 * i] & 0xff) << 24) | ((dataBack[2 + i * 4] & 0xff) << 16) | ((dataBack[1 + i * 4] & 0xff) << 8) | (dataBack[0 + i * 4] & 0xff);
            }
        } catch (Exception err) {
            loaded = false;
        }

        return loaded;
    }

    //从低位起逐位绘制数字，共绘制 maxDigit+1 位
    private void drawNumber(int value, Image image, int[][] rects, Graphics g, int x, int y, int maxDigit) {
        // Digits come from the low end: i = 0 is the units digit at x + 64, and each higher digit
        // sits 8 px further left, with leading zeros. The loop stops after eight digits, so
        // maxDigit 9 draws eight. For example, 7 with maxDigit 1 draws "0" at x + 56 and "7" at x
        // + 64.
        int rest = value;
        for (int i = 0; i < 8; i++) {
            int digit = rest - rest / 10 * 10;
            if (i <= maxDigit) {
                g.drawString(String.valueOf(digit), (8 - i) * 8 + x, y, 0);
            }
            rest /= 10;
        }
    }

    /**
     * Every call resets the clip to the full screen, so a caller's clip has no effect.
     */
    public static final void drawImageRegion(Image image, int src_x, int src_y, int w, int h, int dst_x, int dst_y, int transform) {
        graphics.setClip(0, 0, 128, 160);
        // Anchored at the top-left of the destination after the transform is applied (0 none, 2
        // mirror).
        graphics.drawRegion(image, src_x, src_y, w, h, transform, dst_x, dst_y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Loads "/name.png"; on failure it prints the name and returns null instead of throwing.
     */
    public static final Image loadImage(String imageName) {
    	Image image = null;
    	try {
    		image = Image.createImage("/" + imageName + ".png");
    	} catch (Exception err) {
    		err.printStackTrace();
    		System.out.println("lack " + imageName + ".png");
    	}
    	return image;
    }

    /**
     * Reads "/id.sid": one count byte, then for each rectangle one skipped byte and four
     * little-endian shorts. On an error it prints a message and returns the array as far as it was
     * filled, or null if the count was never read.
     */
    private int[][] loadRects(int rectFileID) {
        int[][] res = null;
        try {
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream("/" + rectFileID + ".sid"));
            byte rectSize = dis.readByte();
            res = new int[rectSize][4];
            for (int i = 0; i < rectSize; i++) {
                dis.readByte();
                for (int j = 0; j < 4; j++) {
                    res[i][j] = readShort(dis);
                }
            }
            dis.close();
            return res;
        } catch (Exception err) {
            System.out.println("create rectangle error.");
        }
        return res;
    }   

    /**
     * Two bytes, low byte first, as a signed short: 10 00 is 16 and FF FF is -1. (ch1 | ch2) < 0
     * holds when either read returned -1 at the end of the stream.
     */
    public static final short readShort(DataInputStream v) throws IOException {
        int ch1 = v.read();
        int ch2 = v.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (short) ((ch2 << 8) + (ch1 << 0));
    }

    /**
     * Same byte order as readShort but unsigned, so each call reads one little-endian UTF-16 unit.
     */
    public static final char readChar(DataInputStream dis) throws IOException {
        int ch0 = dis.read();
        int ch1 = dis.read();
        if ((ch0 | ch1) < 0) {
            throw new EOFException();
        }
        return (char) ((ch1 << 8) + (ch0 << 0));
    }


    /**
     * Runs at the start of paint() while dirty is set. It empties all image slots and splash
     * images and always reloads the button (4) and header (10) images. Then it loads what the
     * current state needs and clears dirty. The help, about, credits and stage-select states lay
     * out their text here and reset pageIndex to 1.
     */
    public final void loadStateImages() {
        for (int i = 0; i < 22; i++) {
            images[i] = null;
        }
        logoImages[0] = null;
        logoImages[1] = null;
        logoImages[2] = null;
        images[4] = loadImage("anjian");
        images[10] = loadImage("kuang40");
        switch (state) {
            case -2: {
                try {
                    logoImages[0] = loadImage("logo1");
                    logoImages[1] = loadImage("logo2");
                    logoImages[2] = loadImage("logo21");
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            break;

            case -1:
                loading = false;
                do {
                    try {
                        images[0] = loadImage("logo3");
                        loading = true;
                    } catch (Exception err) {
                        loading = false;
                    }
                } while (loading == false);
                loading = false;
                do {
                    try {
                        jianzhuImage = loadImage("jianzhu");
                        loading = true;
                    } catch (Exception err) {
                        loading = false;
                    }
                } while (loading == false);
                break;

            // Entering the main menu loads the menu art and the rectangle tables for frames,
            // buttons and sprites, and starts the looping track 4.
            case 0: {
                scrollOffset = 0;
                System.gc();
                loading = false;
                images[0] = loadImage("logo40-01");

                images[2] = loadImage("logo40-02");
                images[4] = loadImage("anjian");
                images[5] = loadImage("juezhan-01");
                images[7] = loadImage("icon");
                images[8] = loadImage("icon-1");
                images[10] = loadImage("kuang40");
                images[11] = loadImage("juezhan-02");
                images[12] = loadImage("juezhan-03");
                images[19] = loadImage("GTS");
                images[20] = loadImage("jiantou");
                frameRects = loadRects(0);
                buttonRects = loadRects(1);
                spriteRects = loadRects(3);
                playMusic(4);
            }
            break;

            case 3:
                images[4] = loadImage("anjian");
                images[10] = loadImage("kuang40");
                resetText();
                loadText("/word.txt", 6, null);
                layoutText(font, 1, 128, 130);
                pageIndex = 1;
                break;
            case 4:
                resetText();
                loadText("/word.txt", 8, null);
                layoutText(font, 1, 128, 130);
                pageIndex = 1;
                break;
            case 5:
                resetText();
                loadText("/word.txt", 7, null);
                layoutText(font, 1, 128, 130);
                pageIndex = 1;
                break;
            case 6:
                resetText();
                loadText("/word.txt", 1, null);
                layoutText(font, 1, 128, 130);
                pageIndex = 1;
                break;
            case 7:
                resetText();
                loadText("/word.txt", 4, null);
                layoutText(font, 1, 128, 130);
                pageIndex = 1;
                break;
            case 8:
                resetText();
                loadText("/word.txt", 2, null);
                layoutText(font, 3, 128, 130);
                pageIndex = 1;
                break;
            // Entering stage select lays out the description for stage (tag D followed by stage +
            // 100) and sets level back to stage, so the newest open stage is selected first.
            case 10:
                images[0] = loadImage("logo40-01");
                images[2] = loadImage("logo40-02");
                images[4] = loadImage("anjian");
                images[5] = loadImage("juezhan-01");
                images[7] = loadImage("icon");
                images[8] = loadImage("icon-1");
                images[10] = loadImage("kuang40");
                images[11] = loadImage("juezhan-02");
                images[12] = loadImage("juezhan-03");
                images[20] = loadImage("jiantou");
                resetText();
                loadText("/word.txt", 5, String.valueOf(stage + 100));
                layoutText(font, 1, 115, 80);
                pageIndex = 1;
                level = stage;
                break;
            // Entering play calls ResourceManager.unloadAll() and empties image slots 0 to 19. It
            // then registers the game images, loads the sprites and sets up the shared aliases,
            // copies allSprites into loadedSprites, and builds a new GameLevel for level with
            // ready cleared.
            case 20:
            {                  //加载游戏资源初始化类   
                ResourceManager.unloadAll();
                for (int i = 0; i < 20; i++) {
                    images[i] = null;
                }
                images[20] = loadImage("jiantou");
                System.gc();
                ResourceManager.registerImage("/tk1.png");
                ResourceManager.registerImage("/zidan-1.png");
                ResourceManager.registerImage("/miaozunqi.png");
                ResourceManager.registerImage("/miaozunqi-1.png");
                ResourceManager.registerImage("/baozha-3.png");
                ResourceManager.registerImage("/guiji.png");
                ResourceManager.registerImage("/dianguang.png");
                ResourceManager.registerImage("/19.png");
                tankSprite     = ResourceManager.loadSprite("/tk1.sfb");
                tankSpriteBack = tankSprite;
                shellSpriteBack = ResourceManager.loadSprite("/zidan-1.sfb");
                shellSprite     = shellSpriteBack;
                blastSprite  = ResourceManager.loadSprite("/baozha-3.sfb");
                targetSprite = ResourceManager.loadSprite("/miaozhun4060green.sfb");
                targetSpriteBack = targetSprite;      
                trailSprite  = ResourceManager.loadSprite("/guiji.sfb");
                lightSprite  = ResourceManager.loadSprite("/dianguang.sfb");
                iconSprite   = ResourceManager.loadSprite("/19.sfb");
                ResourceManager.loadImages();//加载图片                
                iconSprite.setAnimation(  4, Sprite.defaultFlags, -1);
                tankSprite.setAnimation(  4, Sprite.defaultFlags, -1);
                tankSpriteBack.setAnimation(  4, Sprite.defaultFlags, -1);
                blastSprite.setAnimation( 0, Sprite.defaultFlags, -1);
                blastSpriteBack = blastSprite;
                targetSprite.setAnimation( 0, Sprite.defaultFlags, -1);
                targetSpriteBack.setAnimation( 0, Sprite.defaultFlags, -1);
                trailSprite.setAnimation( 0, Sprite.defaultFlags, -1);
                lightSprite.setAnimation( 0, Sprite.defaultFlags, -1);
                trailSpriteC = trailSprite;
                trailSpriteB = trailSprite;
                trailSpriteA = trailSprite;
                ResourceManager.loadedSprites.removeAllElements();
                for (int i = 0; i < ResourceManager.allSprites.size(); i++) {
                   ResourceManager.loadedSprites.addElement(ResourceManager.allSprites.elementAt(i));
                }
                GameLevel.ready = false;

                game = new GameLevel(this, level);
            }
            break;
            // All three result screens use the same image; only the clear screen (25) also plays
            // track 3.
            case 21:
                images[17] = loadImage("shenglishibai");
                break;
            case 22:
                images[17] = loadImage("shenglishibai");
                break;
            case 25:
                playMusic(3);
                images[17] = loadImage("shenglishibai");
                break;
        }
        dirty = false;
    }

    /**
     * Char offsets into textChars: line i spans from lineStart[i] up to lineEnd[i], with the end
     * excluded.
     */
    private int[] lineStart;
    private int[] lineEnd;
    /**
     * 1-based line number that opens each page.
     */
    private int[] pageStart;
    /**
     * 1-based page number at which each paragraph began.
     */
    private int[] paragraphStart;
    private char[] textChars;
    private int textLength;
    /**
     * Page count of the current layout; the help and stage keys page up to it.
     */
    public int pageCount;
    private int lineCount;
    /**
     * Scroll height used by drawText() mode 4.
     */
    private int textHeight;
    private int lineWidth;                          //文本显示区域宽度
    private int lineHeight;                         //文本显示区域高度
    /**
     * Font height plus 3, set by setLineSpacingAndMode().
     */
    private int lineSpacing;
    /**
     * Draw mode from layoutText(): 3 centered, 4 scrolling, any other left-aligned.
     */
    private int textMode;
    /**
     * Scroll distance in pixels for mode 4; -1 means start over.
     */
    private int scrollPos;
    /**
     * Only the value 0 makes layoutText() produce lines.
     */
    private int wrapMode;                           //回流模式
    /**
     * Closing-tag names for loadText(), picked by index; index 5 gets a number appended. The help
     * states use indexes 6, 8, 7 and 1, about uses 4, credits 2 and stage descriptions 5.
     */
    public static final char[][] tagNames = {
            {'H'},         {'A'},         {'S'},
            {'P'},         {'E'},         {'D'},
            {'I'},         {'G'}, {'C'}
    };
    /**
     * Second char of the \n and \p escapes that layoutText() recognizes.
     */
    public static final char[] tagMarkers = {        //标记：
            'n', 'p'
    };

}

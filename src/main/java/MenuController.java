/*
 * Drives the menu screens of a 176x208 display through a stack of screen ids, with update()
 * running the input handler of currentScreen and paint() drawing every stacked screen from bottom
 * to top. Screens 0 to 5 are the main menu, ranking, settings, help, about and exit confirmation.
 * Each screen is entered through pushScreen, which calls enterScreen for its setup, and
 * sub-screens return by popping themselves and pushing 0. Shared helpers wrap and scroll text,
 * place labels by Graphics anchor flags, draw dialog backgrounds and draw sprite frames cut from a
 * clip table with optional rotation or flipping.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单系统，管理游戏的菜单界面和页面切换
 */
public final class MenuController {
    // 精灵配置表
    private static final short spriteInfo[][] = new short[][] {};
    // 精灵布局：页面/分组/帧 -> (精灵ID, X偏移, Y偏移)...
    public static final short[][][][] spriteLayout = new short[0][][][];

    /**
     * Must run before the main menu is painted, because drawFrames indexes the images array that
     * loadImages fills.
     */
    public static void initMenu()
    {
        loadImages(); // 加载资源
    }

    /**
     * Filled by buildSpriteIndex. Keys are decimal strings of (page << 16) | (group << 8) | frame,
     * and values are arrays of {imageId, left, top, width, height} rows, one per resolved sprite
     * of that frame.
     */
    private static Hashtable layoutCache;
    
    private static void buildSpriteIndex() {
        layoutCache = new Hashtable();
        Hashtable spriteMap = new Hashtable(); // spriteId -> spriteInfo[spriteId]
        for (int i = 0; i < spriteInfo.length; i++) {
            // Only rows whose first element is negative are indexed, each keyed by its own row
            // index as a decimal string; spriteLayout triples refer to that row index.
            if (spriteInfo[i][0] >= 0) continue; // 只处理负数ID
            spriteMap.put(String.valueOf(i), spriteInfo[i]);
        }
        // With no qualifying rows the cache stays empty and the layout walk is skipped.
        if (spriteMap.size() == 0) {
            return;
        }
        // 遍历所有页面/分组/帧
        for (int page = 0; page < spriteLayout.length; page++) {
            for (int group = 0; group < spriteLayout[page].length; group++) {
                for (int frame = 0; frame < spriteLayout[page][group].length; frame++) {
                    Vector list = new Vector();
                    // A frame is a flat list of (spriteId, x, y) triples; a frame shorter than
                    // three entries is still visited once.
                    int imgCount = spriteLayout[page][group][frame].length / 3;
                    if (imgCount == 0) imgCount = 1;
                    for (int imgIdx = 0; imgIdx < imgCount; imgIdx++) {
                        String key = String.valueOf(spriteLayout[page][group][frame][imgIdx * 3]);
                        // Triples whose id has no indexed row are dropped without error.
                        if (!spriteMap.containsKey(key)) continue;
                        short[] info = (short[])spriteMap.get(key);
                        short imgId = info[0];
                        short w = info[4];
                        short h = info[5];
                        short x2 = spriteLayout[page][group][frame][imgIdx * 3 + 1];
                        short y2 = spriteLayout[page][group][frame][imgIdx * 3 + 2];
                        // Converts a centre offset from the screen middle (88, 104) into a
                        // top-left corner: for x2 = 10 and w = 40, x1 = 10 - 20 + 88 = 78.
                        int x1 = x2 - (w >> 1) + 88;
                        int y1 = y2 - (h >> 1) + 104;
                        list.addElement(new int[]{imgId, x1, y1, w, h});
                    }
                    // Frames with no resolved sprite get no cache entry, so a missing key means
                    // nothing to draw.
                    if (list.size() == 0) continue;
                    int[][] arr = new int[list.size()][5];
                    for (int i = 0, j = 0; i < arr.length; i++, j++) {
                        arr[i] = (int[])list.elementAt(j);
                    }
                    // Packing gives each frame a distinct key while group and frame stay below
                    // 256: page 1, group 2, frame 3 gives 65536 + 512 + 3 = 66051.
                    layoutCache.put(String.valueOf((page << 16) | (group << 8) | frame), arr);
                }
            }
        }
    }

    /**
     * Returns the point inside rect = {id, x, y, w, h} named by the Graphics anchor flags summed
     * in align (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64). For rect
     * {-1, 8, 161, 160, 44} and align 65, x = 8 + 80 = 88 and y = 161 + 22 +
     * GameConfig.bottomOffset.
     */
    private static int[] computeLabelPos(int[] rect, int align)
    {
        int[] pos = new int[2];
              switch (align) {
											   case 3: // 水平垂直居中
													pos[0] = rect[1] + (rect[3] >> 1);
													pos[1] = rect[2] + (rect[4] >> 1);
													break;
											   case 6: // 左对齐，垂直居中
													pos[0] = rect[1];
													pos[1] = rect[2] + (rect[4] >> 1);
													break;
											   case 10: // 右对齐，垂直居中
													pos[0] = rect[1] + rect[3];
													pos[1] = rect[2] + (rect[4] >> 1);
													break;
											   case 17: // 顶部居中
														   pos[0] = rect[1] + (rect[3] >> 1);
														   pos[1] = rect[2];
														   break;
											   case 20: // 左上角对齐
														   pos[0] = rect[1];
														   pos[1] = rect[2];
														   break;
											   case 24: // 右上角对齐
														   pos[0] = rect[1] + rect[3];
														   pos[1] = rect[2];
														   break;
											   case 33: // 底部居中
														   pos[0] = rect[1] + (rect[3] >> 1);
														   pos[1] = rect[2] + rect[4];
														   break;
											   case 36: // 左下角对齐
														   pos[0] = rect[1];
														   pos[1] = rect[2] + rect[4];
														   break;
											   case 40: // 右下角对齐
														   pos[0] = rect[1] + rect[3];
														   pos[1] = rect[2] + rect[4];
														   break;
											   case 65: // 居中，附加底部偏移
														   pos[0] = rect[1] + (rect[3] >> 1);
														   pos[1] = rect[2] + (rect[4] >> 1)+GameConfig.bottomOffset;
														   break;
				}

        // Any align value not listed leaves both coordinates at 0.
        return pos;
    }

    /**
     * Draws text line by line inside rect {id, x, y, w, h}, breaking at each '&' and wherever the
     * running width of the current font's characters would exceed the rect width. It returns the
     * unscrolled y just below the last line. Each line is placed by computeLabelPos in a band
     * lineHeight + 2 tall and shifted by scrollY, so callers scroll by changing scrollY and
     * compare it with the result to see when the text has left the screen. Empty text draws
     * nothing and returns 0.
     */
    public static final int drawWrappedText(Graphics g, String text, int scrollY, int[] rect, int align)
    {
        String subStr = null;
        int charWidth = 0;
        int contentX = rect[1];
        int contentY = rect[2];
        int contentW = rect[3];
        
        int endY = 0;
        int lineStart = 0;
        int textStartIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            // 累加当前行的字符宽度
            charWidth += g.getFont().charWidth(text.charAt(i));
        
            // '&' 为换行符
            if (text.charAt(i) == '&') {
                // The line ends just before the '&', which is never drawn; its width was counted,
                // but the reset discards it.
                subStr = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                charWidth = 0;
            }
            // 超出宽度，当前字符放到下一行
            else if (charWidth > contentW) {
                // Stepping i back makes the loop revisit the overflowing character as the first
                // one of the next line, with charWidth back at 0; the line drawn now ends at the
                // character before it.
                i--;
                subStr = text.substring(lineStart, i+1);
                charWidth = 0;
                lineStart = i;

                lineStart++;

            } else if (i == text.length() - 1) {
                // Flushes whatever remains after the last break once the final character is
                // reached.
                subStr = text.substring(lineStart, i+1);
                charWidth = 0;
            }
        
        
            // No line was completed by this character, so nothing is drawn yet.
            if (subStr == null) {
                continue;
            }
 
           
            // Clipping to the panel hides lines scrolled above or below it; the full-screen clip
            // is restored after each line.
            g.setClip(rect[1], rect[2], rect[3], rect[4]);
            // 绘制这一行文字
            int[] pos = computeLabelPos(new int[]{-1, contentX, contentY, rect[3], GameConfig.lineHeight + 2}, align);
            // Only the drawing position is scrolled; contentY keeps the unscrolled layout, which
            // is what the return value reports.
            g.drawString(subStr,pos[0], pos[1] + scrollY, align);
            
            // 准备绘制下一行
            contentY += (GameConfig.lineHeight + 2);
            endY = contentY;
            
            subStr = null;
            g.setClip(0, 0, 176, 208);
          
        }
        return endY;
    }

    /*-------- 公共变量 ----------*/
    private static int screenStack[] = new int[15];
    /**
     * Index of the top entry in screenStack; -1 means the stack is empty. The array holds at most
     * 15 entries.
     */
    private static int screenStackTop = -1;
    /**
     * Set to -1 when the stack is emptied, which makes update() run no handler.
     */
    public static int currentScreen = -1; // 当前界面

    private static final String PATHS[] = new String[] {
        "xx",
        "yy"
};
  /**
   * Cursor triple used by initCursor and readCursorInput: {selected index, option count, key
   * mode}.
   */
  private static byte menuCursor[] = new byte[3];
  
  /**
   * Resets the selection to the first option. The count is stored as a byte, so more than 127
   * options would not fit.
   */
  private static void initCursor(byte[] _cursor, int _options, int _keyOption) {
        _cursor[0] = 0; // 当前选项
        _cursor[1] = (byte)_options; // 选项总数
        _cursor[2] = (byte) _keyOption; // 操作选项  
  }
  	
  // 返回值：0 = 无，-1 = 确定，-2 = 返回
  private static int readCursorInput(byte[] _cursor) {
     // Moves the selection with key 4 (back) and key 8 (forward), wrapping at both ends, then
     // reports confirm or back. Movement and a result can both come from one call, and confirm
     // wins when 327680 and 131072 are both pressed.
     int ret = 0;
             if((_cursor[2] == 0 && KeyInput.isPressed(4)) || _cursor[2] == 1 && KeyInput.isPressed(4))
             {
                // Wraps backward: with 7 options and index 0, the decrement gives -1, so the index
                // becomes 6.
                _cursor[0] = --_cursor[0] < 0 ? (byte)(_cursor[1] - 1) : _cursor[0];
                } 
                if((_cursor[2] == 0 && KeyInput.isPressed(8)) || _cursor[2] == 1 && KeyInput.isPressed(8))
                {
                // Wraps forward: with 7 options and index 6, the increment gives 7, past the last
                // index, so the index becomes 0.
                _cursor[0] = ++_cursor[0] > _cursor[1] - 1? (byte)0 : _cursor[0];
                }
                if(KeyInput.isPressed(327680))
                {
                    ret = -1;
                }
                else if(KeyInput.isPressed(131072))
                {
                ret = -2;
                }
                return(ret);
  }
  /* 主菜单值 */
 private static byte mainMenuCursor[] = new byte[3];
 /**
  * Labels shown by paintMainMenu; handleMainMenu maps items 2 to 6 to screens 1 to 5, the item
  * index minus one.
  */
 private static final String MENU_STR[] = new String[] {"新游戏", "继续游戏", "排行榜", "设置", "帮助", "关于", "退出"};

    static {
        // Java runs this block after the static fields declared above it and before those declared
        // below it, so it works only with earlier fields such as screenStack, spriteInfo,
        // spriteLayout, PATHS, MENU_STR and both cursors.
        int[] fullScreenRect = {0, 0, 0, 176, 208};
        // 清空界面栈
        for (int i = screenStack.length - 1; i >= 0; i--) {
            // Every slot starts as -1, meaning no screen.
            screenStack[i] = -1;
        }
        buildSpriteIndex();
        String[][] tableHeaders = {{"名称", "价格", "数量"}, {"名称", "熟练度", "消耗MP"}};
        // menuCursor gets 2 options (PATHS.length) and mainMenuCursor gets 7 (MENU_STR.length).
        initCursor(menuCursor, PATHS.length, 0);
        initCursor(mainMenuCursor, MENU_STR.length, 0);
    }

   /* 退出确认值 */
    private static boolean exitConfirmActive; // 控制确认对话框的显示
    /**
     * Loaded on first use by paintDialog for modes 0 and 1 and kept for later calls.
     */
    public static Image dialogImage;
    public static Image dialogImage2; // 模式3使用的对话框图片
    /* 帮助文字值 */
    public static int textArea[] = new int[] { -1, 5, 5, 166, 163 }; // 文字显示面板
    /**
     * Shared by the help and about screens. Both reset it to the panel height on entry and reduce
     * it by 3 on every paint, which scrolls the text upward.
     */
    private static int textScroll; // 文字滚动的Y轴偏移量
    /* 按钮矩形定义 */
    private static int[][][] buttonRects = new int[][][] {
        // 327680
        {
            {-1, 8, 161, 160, 44},
            {-1, 0, 134, 16, 16}
        },
        // 327681
        {
            {-1, 0, 0, 176, 58},
            {-1, 160, 134, 16, 16}
        },
        // 327682
        {
            {-1, 0, 150, 176, 58},
            {-1, 0, 134, 16, 16}
        },
        // 327683
        {
            {-1, 50, 140, 136, 36}
        }
    };
/**
 * Only paintHelp increments it.
 */
public static int frameCounter = 0; // 画面帧计数自增

    /* 菜单图片资源 */
    public static Image[] images;
    /**
     * Paths for loadImages: images[i] is loaded from imagePaths[i], and clipTable rows name an
     * image by this index.
     */
    public static String[] imagePaths = new String[] {"ui/menu"};
    // 图片切片：图片索引, 源X, 源Y, 宽, 高[, 变换]
    public static short[][] clipTable = new short[][] {{0, 0, 0, 176, 208}};
    // 帧数据：页面/分组/帧 -> (切片索引, X偏移, Y偏移)...
    public static short[][][][] spriteFrames = new short[][][][] {{{{0, 0, 0}}}, {{{0, 0, 0}}}};

/**
 * Starting at the panel height (163) puts the first line at y = 5 + 163 = 168, the panel's bottom
 * edge, so the text enters from below.
 */
public static final void resetHelpScroll() {
      textScroll = textArea[4]; // 重置滚动
}

/**
 * 处理帮助的人机交互
 */
private static final void handleHelpInput() {
    // Popping the help screen and pushing 0 puts the main menu back on top; entering screen 0
    // needs no setup.
    if (KeyInput.isPressed(131072)) {
        popScreen ();
    		pushScreen(0);
    }
}

/**
 * 绘制帮助页面
 * 
 * @param graphics
 */
public static final void paintHelp(Graphics graphics) {
    frameCounter++;
   
    // 重置可用范围
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(0xffe4aa);
    /*帮助*/int endY = drawWrappedText(graphics, "主菜单操作：&方向键:移动选项&左软键:确定&右软键:返回&&游戏操作：&方向键或(2,4,6,8键):控制主角移动&"
            + "连续按2下方向键或(连续按2下2,4,6,8键):控制主角跑动&中间键或(5键):攻击&1，3，7，9键:控制主角释放大招。", textScroll -= 3, textArea, Graphics.TOP | Graphics.LEFT);
    
    // Once the scroll offset is larger than the unscrolled height of the text, every line is above
    // the top of the screen, so scrolling restarts from the bottom.
    if (-textScroll > endY)
    {
        textScroll = textArea[4];
    }
    
    Collision.drawLabel(graphics, "返回", 
        134, 178,
        0, 0xfcfbba, 0x613205);
}

    /**
     * Uses the same textScroll field as the help screen, so either screen starts its text from the
     * panel bottom.
     */
    private static final void resetCreditsScroll()
    {
        textScroll = textArea[4]; // 重置滚动
    }

    private static final void handleCreditsInput()
    {
        if(KeyInput.isPressed(131072))
        { // 返回
 popScreen ();
 pushScreen(0);
        }
    }

    /**
     * Draws the dialog background for the current Game.mode and a cursor at the second button rect
     * of labelKey, which must be one of the four ids accepted by getButtonRects. Mode 0 or 1 uses
     * the dlg image pinned to the screen bottom, mode 3 uses the dlg2 image centred on the screen,
     * and any other mode draws no background. The graphics colour is restored before returning.
     */
    public static final void paintDialog(Graphics g, int labelKey, int dimAlpha, boolean cacheBuffer)
    {
        int old = g.getColor(); // 颜色缓存
        int[][] buttonRectArrData = getButtonRects(labelKey); // 通用按钮
        // 加载Dialog 的背景图片
        try
        {
            // Each image is loaded only once and reused by later calls.
            if (Game.mode == 0 || Game.mode == 1)
            {
                if (dialogImage == null)
                {
                    dialogImage = Collision.loadImage("dlg");
                }
            }
            else if (Game.mode == 3)
            {
                if (dialogImage2 == null)
                {
                    dialogImage2 = Collision.loadImage("dlg2");
                }
            }
        }
        catch (Exception e)
        {
            // A failed load leaves the image null, so its drawing is skipped and the load is tried
            // again on the next call.
            e.printStackTrace();
        }

        // 绘制Dialog 的背景图片
        if (Game.mode == 0 || Game.mode == 1)
        {
            if (dialogImage != null)
            {
                // Subtracting the image height from 208 places the image's bottom edge on the
                // bottom of the screen.
                g.drawImage(dialogImage, 0, 208 - dialogImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (Game.mode == 3)
        {
            if (dialogImage2 != null)
            {
                g.drawImage(dialogImage2, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // 绘制确定按钮的提示
        if (buttonRectArrData.length > 1) // 最后一组按钮数据只有一项
        {
            // Anchor 65 centres horizontally and adds GameConfig.bottomOffset to the vertical
            // middle: for {-1, 0, 134, 16, 16} this gives x = 8 and y = 142 + bottomOffset.
            int[] labelXY = computeLabelPos(buttonRectArrData[1], 65);
            Game.drawCursor(g, (byte) 1, dimAlpha, labelXY[0], labelXY[1]);
        }

        // 复原
        g.setColor(old);
    }

    /**
     * Maps the ids 327680 to 327683 onto buttonRects[0] to [3], the id minus 327680, and returns
     * null for any other id.
     */
    public static final int[][] getButtonRects(int buttonID)
    {
        switch(buttonID) {
            case 327680:
                return buttonRects[0];
            case 327681:
                return buttonRects[1];
            case 327682:
                return buttonRects[2];
            case 327683:
                return buttonRects[3];
        }
        return null;
    }

     /**
      * Makes _screen the top of the stack and runs its entry setup. If _screen is already stacked,
      * the entries above it are discarded instead of a duplicate being added, so each id appears
      * at most once: with [0, 3] stacked, pushing 0 leaves [0]. Setup runs again even for a screen
      * that was already stacked.
      */
     public static void pushScreen(int _screen) {
        // 若该界面已在栈中，则把栈截断到该界面
        boolean found = false;
        for (int i = 0; i <= screenStackTop; i++) {
            if (screenStack[i] == _screen) {
                found = true;
                // 记录屏幕位置
                int screenPos = i;
                // 调整栈顶
                screenStackTop = screenPos;
                // 设置当前屏幕
                        currentScreen = screenStack[screenStackTop];
                if (screenPos > 0) {
                }
                break;
            }
        }
        // 如果不存在，则添加新屏幕
        if (!found) {
            currentScreen = _screen;
            screenStack[++screenStackTop] = currentScreen;
        }
        
        // 初始化屏幕
         enterScreen (currentScreen);
    }

    // 返回上一个菜单
    private static void popScreen() {
        // Removing the top can empty the stack. currentScreen then becomes -1, and update() and
        // paint() do nothing until another push.
        screenStackTop--;
        if (screenStackTop >= 0) {
            currentScreen = screenStack[screenStackTop];
        } else {
            currentScreen = -1;
            // 栈为空，重置栈顶为-1
            if (screenStackTop < -1)
                screenStackTop = -1;
        }
    }

    private static final void handleMainMenu()
    {
        // Acts only on a confirm result; a back result is ignored. Every confirmed item first pops
        // the main menu. Items 2 to 6 then replace it with their screen, while items 0 and 1 leave
        // the stack and hand control to the game.
        switch (readCursorInput(mainMenuCursor))
        {
            case -1: // 确定
            {
                int next;
                switch (mainMenuCursor[0])
                {
                    case 0: // 新游戏
                        Game.stageIndex = 0;
                        popScreen();
                        Game.startStage(0);
                        Game.frameDelay = Game.msPerTick;
                        return;
                    case 1: // 继续游戏
                        Game.loadSavedGame();
                        popScreen();
                        // Starts at whatever Game.stageIndex holds after loadSavedGame, whereas a
                        // new game sets stage 0 first.
                        Game.startStage(Game.stageIndex);
                        Game.frameDelay = Game.msPerTick;
                        return;
                    case 2: // 排行榜
                        popScreen();
                        next = 1;
                        break;
                    case 3: // 设置
                        popScreen();
                        next = 2;
                        break;
                    case 4: // 帮助
                        popScreen();
                        next = 3;
                        break;
                    case 5: // 关于
                        popScreen();
                        next = 4;
                        break;
                    case 6: // 退出
                        popScreen();
                        next = 5;
                        break;
                    default:
                        return;
                }
                // Pushing after the pop puts the chosen screen where the main menu was and runs
                // its entry setup, such as loading records for screen 1 or setting the exit flag
                // for screen 5.
                pushScreen(next);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws frame 0 of page 0, group 0 centred on the screen, then only the label of the selected
     * item below it. The next-frame index returned by drawFrames is not kept, so the background
     * always shows frame 0.
     */
    private static final void paintMainMenu(Graphics g)
    {
        drawFrames(g, 0, 0, 0, 88, 104); // 菜单背景
        g.setColor(0xffffff);
        g.drawString(MENU_STR[mainMenuCursor[0]], 88, 196, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Screen ids without a case, including -1 for an empty stack, run no handler.
     */
    private static void updateScreen(int screen) {
        switch(screen) {
            case 0: // 主菜单
                handleMainMenu();
                break;   
            case 1: // 排行榜
                handleRankingInput();
                break;          
            case 3: // 帮助
               handleHelpInput();
                break;   
            case 2: // 设置
                handleSettingsInput();
                break;
            case 4: // 关于
                handleCreditsInput();
                break;
                case 5: // 退出确认
             handleExitDialog();
                break;          
        }
    
    }

    public static void update()
    {
        updateScreen(currentScreen);
    }

    private static void paintScreen(Graphics g, int screen) {
        switch(screen) {
            case 0: // 主菜单
                paintMainMenu( g );
                break;   
            case 1: // 排行榜
     paintRanking(g);
                break;    
            case 3: // 帮助
                paintHelp(g);
                break;  
            case 2: // 设置
                paintSettings(g);     
                break;
            case 4: // 关于
                paintCredits(g);      
                break;     
                case 5: // 退出确认
                paintExitDialog(g);      
                break;                         
        }
    }

    /**
     * Painting from the bottom up lets screens lower in the stack show beneath the ones above
     * them; an empty stack paints nothing.
     */
    public static void paint(Graphics g) // 绘制画面
    {
            for (int i = 0; i <= screenStackTop; ++i) {
            paintScreen(g, screenStack[i]);
            }
    }
    /**
     * Per-screen setup, run by pushScreen every time a screen becomes the top.
     */
    private static void enterScreen(int screen) {
        switch(screen) 
        {
            case 0: // 主菜单
            break;   
            case 1: // 排行榜
                initGame();
                break;         
            case 3: // 帮助
                    resetHelpScroll();
                break;   
            case 2: // 设置
              break;
            case 4: // 关于
    resetCreditsScroll();
                break;
              case 5: // 退出确认
    openExitDialog();
                break;               
        }
    }

    /**
     * Sets the flag that handleExitDialog and paintExitDialog need before they react or draw.
     */
    private static final void openExitDialog()
    {
        exitConfirmActive = true;
    }

    /**
     * Confirm pops the dialog and calls Game.exitGame. Back clears the flag and returns to the
     * main menu.
     */
    private static final void handleExitDialog()
    {
        if(exitConfirmActive)
        {
            if(KeyInput.isPressed(327680))
            { // YES
                popScreen();
                Game.exitGame();
            }
            else if(KeyInput.isPressed(131072))
            { // NO
                exitConfirmActive = false;
              popScreen();
                pushScreen (0);
            }
        }
    }

    /**
     * Draws the game background, darkens the whole screen with a translucent fill whose alpha byte
     * is 0x66, then draws the question and the two button labels.
     */
    private static final void paintExitDialog(Graphics g)
    {
        if(exitConfirmActive)
        {
            // 绘制背景和菜单
            Game.drawBackground(g, 0);
            // 绘制半透明背景
            Collision.fillTranslucent(g, 0, 0, 176, 208, 0x66000000);
            g.setColor(0xffffff);
            Collision.drawLabel(g, "确信退出游戏吗？", 88, 104, Graphics.HCENTER | Graphics.BASELINE, 0xfcfbba, 0x613205);
            Collision.drawLabel(g, "确定", 0, 178, 0, 0xfcfbba, 0x613205);
            Collision.drawLabel(g, "返回", 140, 178, 0, 0xfcfbba, 0x613205);
        }
    }

/**
 * Runs every time the ranking screen is entered, so the records and both images are loaded again
 * on each visit.
 */
private static void initGame() // 初始化排行榜数据
    {
        Game.loadRecords();
        Game.rankings = new PageIndex(Game.records.length, 5 );
        Game.digitImage = Collision.loadImage("shizi");
        Game.fontImage = Collision.loadImage("font");
    }
    /**
     * Back replaces the ranking screen with the main menu; all other keys are ignored.
     */
    private static final void handleRankingInput()
{
		if(KeyInput.isPressed(131072))
		    { // 返回
		        popScreen ();
		         pushScreen (0);
		    }
}
    /**
     * Back releases game resources through Game.releaseGame before returning to the main menu.
     * Otherwise any of keys 65536, 262144 or 512 flips the difficulty.
     */
    private static final void handleSettingsInput()
{
    if(KeyInput.isPressed(131072))
        { // 返回
            Game.releaseGame();
            popScreen ();
              pushScreen (0);
        }
        else {
            // 判定是否切换"游戏难度"
            if(KeyInput.isPressed(65536) || KeyInput.isPressed(262144) || KeyInput.isPressed(512))
            {
                Game.hardMode = !Game.hardMode; // 切换难度模式
                
            }
        }
}
/**
 * Fills the screen in the current colour in two halves. It then draws either one row per slot
 * reported by Game.rankings or a message when there are no records, and finally the back label.
 */
private static final void paintRanking(Graphics g)
{
   g.fillRect(0, 0, 176, 104);
  g.fillRect(0, 104, 176, 104);
              	g.setClip(0, 0, 176, 208);  
	   if(Game.records.length !=0)
    { 
    // Row i sits 20 pixels below row i - 1, with the rank text at y = 5 + 20i and the values at y
    // = 8 + 20i, so row 2 uses 45 and 48.
    byte count=Game.rankings.getCurrentSlot();  
   for(int i = 0; i < count; i++)
   {
   g.setColor(0xffffff);  
g.drawString("第" + (i + 1) + "名", 2, 5+i*20, 0);
      // Value rects follow the {id, x, y, w, h} layout, with the first value at x = 50 and the
      // second at x = 100.
      Game.drawRecordValue(g, Game.records[i][1], new int[]{0, 50, 8+i*20, 55, 12}, 0);
                Collision.drawDigits(g, Game.digitImage,  Game.records[i][2], new int[]{0, 100, 8+i*20, 55, 12}, 6, 10);
    // Resetting the clip after each row means the next row starts with the full-screen clip.
    g.setClip(0, 0, 176, 208);
                                }}
                                    else
                                    {
  g.setColor(0xffffff);
  g.drawString("没有任何记录快玩游戏留下的记录", 88, 104, Graphics.HCENTER | Graphics.TOP);
                    }
       Collision.drawLabel(g, "返回", 
                    134, 178,
                    0, 0xfcfbba, 0x613205);
}
/**
 * Shows the difficulty held in hardMode and a back label; handleSettingsInput does the switching.
 */
private static final void paintSettings(Graphics g)
{
   g.setColor(0xa7a7a7);  
      g.setColor(0xffffff);
    g.drawString((Game.hardMode ? "难度：困难" : "难度：容易"), 88, 124, Graphics.HCENTER | Graphics.TOP);
       g.drawString("返回", 140, 178, 0);
}
/**
 * Scrolls the about text the same way as the help screen, but with anchor 65, so each line is
 * centred on x = 5 + 83 = 88 and placed at its band's vertical middle plus
 * GameConfig.bottomOffset.
 */
private static final void paintCredits(Graphics g)
{
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                int endY = drawWrappedText(g, "示例公司-中国地区发行商&010－00000000&www.publisher.example&support@publisher.example", 
                textScroll -= 3, textArea, 65);
                if (-textScroll > endY)
                {
                    textScroll = textArea[4]; // 重置滚动
                }
                Collision.drawLabel(g, "返回", 
                    134, 178, 0, 0xfcfbba, 0x613205);
}

    /**
     * Loads every path once; later calls do nothing until releaseImages clears the array.
     */
    private static void loadImages()
    {
        if (images == null)
        {
            images = new Image[imagePaths.length];
            for (int i = 0; i < images.length; i++)
            {
                images[i] = Collision.loadImage(imagePaths[i]);
            }
        }
    }

    /**
     * Clearing the array reference makes the next loadImages call load every image again.
     */
    public static void releaseImages()
    {
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
            {
                if (images[i] != null)
                {
                    images[i] = null;
                }
            }
            images = null;
        }
    }

    /**
     * 绘制一帧的所有切片，返回下一帧的索引
     */
    private static int drawFrames(Graphics g, int page, int group, int frame, int x, int y)
    {
        // Returns the index of the next frame in the group, wrapping to 0 after the last one, so a
        // caller can animate by passing the result back in.
        int length = spriteFrames[page][group].length;
        // A frame is a flat list of (clip index, dx, dy) triples; a one-element frame holds only a
        // clip index and is drawn with no offset.
        int count = spriteFrames[page][group][frame].length / 3;
        if (count == 0)
        {
            count = 1;
        }
        for (int k = 0; k < count; k++)
        {
            short dy;
            short dx;
            if (spriteFrames[page][group][frame].length == 1)
            {
                dy = 0;
                dx = 0;
            }
            else
            {
                dx = spriteFrames[page][group][frame][k * 3 + 1];
                dy = spriteFrames[page][group][frame][k * 3 + 2];
            }
            short clipId = spriteFrames[page][group][frame][k * 3];
            short transform = 0;
            // A sixth clipTable element selects a drawRegion transform; clips with five elements
            // are drawn untransformed.
            if (clipTable[clipId].length > 5)
            {
                transform = clipTable[clipId][5];
            }
            // Each clip is centred on (x + dx, y + dy) and drawn with anchor 20 (TOP | LEFT). The
            // full-screen 176x208 clip drawn at (88, 104) gets its top-left corner at (0, 0).
            drawRegion(g, images[clipTable[clipId][0]], clipTable[clipId][1], clipTable[clipId][2], clipTable[clipId][3], clipTable[clipId][4],
                    x + dx - clipTable[clipId][3] / 2, y + dy - clipTable[clipId][4] / 2, 20, transform);
        }
        if (frame >= length - 1)
        {
            frame = 0;
        }
        else
        {
            frame++;
        }
        return frame;
    }

    /**
     * 绘制图片的一个区域，transform：0 原样，1/2/3 旋转90/180/270，4 水平翻转，5 垂直翻转
     */
    private static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int x, int y, int anchor,
            int transform)
    {
        // An untransformed region is cut out by clipping to the destination rectangle and drawing
        // the whole image shifted by the source offset, so only the source region shows.
        if (transform == 0)
        {
            g.setClip(x, y, w, h);
            g.drawImage(image, x - srcX, y - srcY, anchor);
        }
        else
        {
            DirectGraphics dg;
            int drawX;
            int drawY;
            int manipulation;
            if (transform == 1)
            {
                dg = DirectUtils.getDirectGraphics(g);
                // A quarter turn swaps width and height, so the clip is h wide and w tall.
                g.setClip(x, y, h, w);
                drawX = x - srcY;
                // The offsets are taken in the manipulated image. Here the source column range,
                // counted from the right edge of the original, becomes the vertical offset.
                drawY = y - (image.getWidth() - srcX - w);
                manipulation = 90;
            }
            else if (transform == 2)
            {
                dg = DirectUtils.getDirectGraphics(g);
                g.setClip(x, y, w, h);
                // A half turn reverses both axes, so both offsets count from the far edges of the
                // image.
                drawX = x - (image.getWidth() - srcX - w);
                drawY = y - (image.getHeight() - srcY - h);
                manipulation = 180;
            }
            else if (transform == 3)
            {
                dg = DirectUtils.getDirectGraphics(g);
                g.setClip(x, y, h, w);
                drawX = x - (image.getHeight() - srcY - h);
                drawY = y - srcX;
                manipulation = 270;
            }
            else if (transform == 4)
            {
                dg = DirectUtils.getDirectGraphics(g);
                g.setClip(x, y, w, h);
                // Horizontal flipping mirrors x only. For an image 100 wide with srcX 10 and w 30,
                // the region starts 100 - 10 - 30 = 60 pixels into the flipped image, so drawX = x
                // - 60.
                drawX = x - (image.getWidth() - srcX - w);
                drawY = y - srcY;
                manipulation = 8192; // 水平翻转
            }
            else
            {
                // Values other than 0 to 5 return without drawing anything or changing the clip.
                if (transform != 5)
                {
                    return;
                }
                dg = DirectUtils.getDirectGraphics(g);
                g.setClip(x, y, w, h);
                drawX = x - srcX;
                drawY = y - (image.getHeight() - srcY - h);
                manipulation = 16384; // 垂直翻转
            }
            dg.drawImage(image, drawX, drawY, anchor, manipulation);
        }
        // Every path that draws ends by restoring the full-screen clip, so the next drawing starts
        // unclipped.
        g.setClip(0, 0, 176, 208);
    }
} // MenuController 类结束

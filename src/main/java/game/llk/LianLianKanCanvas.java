/*
 * Runs one player's side of a networked 连连看 tile-matching round on an 8-row by 9-column board,
 * along with its waiting screen, tool tray and result screen. readMap, or restoreState for message
 * 25, builds the board from server parameters. keyAction routes keys by state to moveCursor or
 * trayAction, and a matched pair is cleared, reported by submitRecord as a 203 message and queued
 * as a LinkEffect trail. Game data lives in static fields, including the effects queue that
 * drawBoard walks each frame and from which updateBlink starts one tool effect at a time. A 200 ms
 * timer toggles blinkOn and counts blinkCountdown down, which drives blinking and delays each tool
 * effect, and onSecond periodically queues a shuffle when no pair can link.
 */
package game.llk;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import chat.BaseCanvas;
import chat.ChatManager;
import chat.GameMidlet;
import chat.Options;
import chat.QueryString;
import chat.ResponseHandler;

/**
 LianLianKanCanvas 连连看的主要控制和显示类
8*9(8行9列）的格子
 */
public final class LianLianKanCanvas extends ChatManager {
    /**
     * board[row][col] holds an index into tileImages, or -1 for an empty cell; findPath treats
     * only -1 as passable, moveCursor treats any value of 0 or more as a tile, and values below 5
     * are tools that a match moves into the tray.
     */
    static int[][] board;//游戏盘
    final int screenWidth = super.getWidth();//屏幕宽
    final int screenHeight = super.getHeight();//屏幕高
    /**
     * originX and originY center a 128 by 128 play area on the screen; on a 176-pixel-wide screen
     * originX is (176 - 128) / 2 = 24, and every other position below is derived from these two.
     */
    final int originX = (screenWidth - 128) / 2;
    final int originY = (screenHeight - 128) / 2;
    final int panelX = originX + 4;
    final int panelY = originY + 2;
    /**
     * The tile grid starts one pixel right of the score panel and 3 pixels below it, so boardY is
     * originY + 2 + 14 + 3 = originY + 19; nine 13-pixel columns span 117 pixels and eight rows
     * span 104, which keeps the grid inside the 128-pixel area.
     */
    final int boardX = originX + 4 + 1;
    final int boardY = panelY + PLAYER_PANEL_HEIGHT + 3;
    /**
     * Set in initResources; the blink timer task compares it with the class name of the current
     * screen.
     */
    static String canvasClassName;
    /**
     * Queue of LinkEffect objects: type 5 is a link trail drawn every frame, and types 0 to 4 are
     * tool effects that updateBlink starts one at a time.
     */
    static Vector effects = new Vector();
    /**
     * Six slots, each an int[6]: [0] tool id or -1 when empty, [1] x, [2] y, [3] width, [4]
     * height, [5] 1 when this is the selected slot. Occupied slots stay packed at the front,
     * because removal shifts the later slots left.
     */
    static int[][] tray; //道具吧
    /**
     * 1 marks a cell that held a tile when the map was loaded. clearPercent and spawnPair use it
     * to tell layout cells from cells that were never part of the layout.
     */
    static int[][] visibleTiles;
    /**
     * Values of state: STATE_WAIT shows the waiting screen, STATE_TRAY routes keys to the tray,
     * and the last three show drawResult until a key is pressed.
     */
    private static final int STATE_PLAYING = 0;
    private static final int STATE_TRAY = 1;
    private static final int STATE_WAIT = 2;
    private static final int STATE_LOSE = 3;
    private static final int STATE_WIN = 4;
    private static final int STATE_SINGLE_OVER = 5;
    static int state;//状态标志
    /**
     * selectedRow and selectedCol hold the first tile of a pending pair, or -1 when nothing is
     * selected.
     */
    static int selectedRow;//选择的行
    static int selectedCol;//选择的列
    static int cursorCol; //游标列
    static int cursorRow;//游标行
    static Random random;//随机函数
    /**
     * Clear percentage per seat, sized to Options.playerCount by reset and filled from 203
     * messages, restoreState and this player's own submitRecord.
     */
    static int[] scores; // 各玩家的完成百分比
    /**
     * Best streak per seat; the entry at myTurn is raised whenever the current streak grows past
     * it or ends, and is reported as LianJi.
     */
    static int[] comboCounts = new int[4];// 最多四个人一个局
    static final int TILE_WIDTH = 13;//游戏盘格子的宽
    static final int TILE_HEIGHT = 13;//游戏盘格子的高
    private static final int PLAYER_PANEL_HEIGHT = TILE_HEIGHT + 1;//分数板的高
    static Image boardImage;//游戏盘背景图片
    static Image downPanelImage;//控制tray的工具栏背景图片
    static Image arrowImage;//图标选择
    static Image waitImage;//停顿道具的图片
    static Image disappearImage;//消失动画
    static Image magicImage;//道具图片
    static Image[] tileImages;//游戏盘的方图
    /**
     * Set to 50 when a wait effect starts; while it lies between 1 and 49, moveCursor ignores keys
     * and the cursor is hidden.
     */
    static int animDelay = -1;// 停顿道具剩余的帧数
    static int streak = 0;// 当前连消数
    /**
     * Reset to 15 when a tool effect starts and decremented every 200 ms by the timer task, so an
     * effect waits 16 ticks, about 3.2 seconds, before drawBoard runs it.
     */
    static int blinkCountdown = 15;// 道具效果开始前的倒计数，负数时效果才执行
    static boolean blinkOn = false;// 闪烁开关
    static Timer blinkTimer;   // 设备的时钟，用于窗口闪烁
    static TimerTask blinkTask;// 闪烁任务
    static Displayable returnScreen;//跳转的屏幕显示
    /**
     * Counts onSecond calls; each multiple of 30 triggers a check for a board with no linkable
     * pair.
     */
    static int idleTicks = 0; // 秒计数，用于定期检查游戏盘是否无解

    /**
     * 构造方法
     */
    public LianLianKanCanvas() {
    }

    /**
     * 按下某个键，或放开某个键的响应事件
     * @param keyCode
     * @param gameAction
     */
    public final void keyAction(int keyCode, int gameAction) {
        // Key 1 toggles between board and tray, and the same key press then still falls through to
        // the switch below under the new state.
        if (LianLianKanCanvas.state == STATE_PLAYING && keyCode == KEY_NUM1) {
            LianLianKanCanvas.state = STATE_TRAY;

            // 清除当前选中的trayToy，若有的话选中第一个trayToy
            int index = findSelectedTray();
            if (index >= 0)
                tray[index][5] = 0; // 清除当前选中的trayToy

            // Slot 0 is occupied whenever any slot is, so checking it alone decides whether the
            // tray gets a selection; with an empty tray, trayAction later finds no selected slot
            // and does nothing.
            if (tray[0][0] != -1)
                tray[0][5] = 1;   // 选中第一个trayToy
        } else if (LianLianKanCanvas.state == STATE_TRAY && keyCode == KEY_NUM1) {
            LianLianKanCanvas.state = STATE_PLAYING;
        }
        // STATE_WAIT has no case, so keys are ignored on the waiting screen.
        switch (LianLianKanCanvas.state) {
            case STATE_PLAYING:
                moveCursor(keyCode, gameAction);
                break;
            case STATE_TRAY:
                trayAction(keyCode, gameAction);
                break;
            case STATE_LOSE:
                // Any key on a win or lose screen sets ChatManager.clientState to -4, while the
                // single-player result returns straight to returnScreen.
                ChatManager.clientState = -4;
                break; // 按任意键退出输赢画面
            case STATE_WIN:
                ChatManager.clientState = -4;
                break; // 按任意键退出输赢画面
            case STATE_SINGLE_OVER:
                GameMidlet.display.setCurrent(returnScreen);
                break; // 按任意键退出输赢画面
        }
    }

    /**
     * 显示界面
     * @param g
     */
    public final void drawScreen(Graphics g) {
        if (GameMidlet.display.getCurrent() != this)
            return;

        // The waiting screen takes priority: it is shown for clientState -2 or STATE_WAIT, the
        // board only for clientState 1, and any other clientState draws nothing.
        if (ChatManager.clientState == -2 || LianLianKanCanvas.state == STATE_WAIT) {
            drawWaiting(g);
        } else if (ChatManager.clientState == 1) {
            drawBoard(g);
        }
    }

    /**
     * 得到玩家的称呼
     * @param viewID
     * @return
     */
    private String playerLabel(int viewID) {
        String label = null;
        // The own seat gets a fixed label; other seats are named by their number, for example
        // 玩家2：.
        if (viewID == ChatManager.myTurn) {
            label = "本 家：";
        } else {
            label = "玩家" + viewID + "：";
        }
        return label;
    }

    /**
     * 初始化资源
     */
    public final void initResources() {
        // Kept for the blink task, which counts down and toggles only while a screen whose class
        // name contains this one is current.
        canvasClassName = this.getClass().getName();
        random = new Random();
        try {
            downPanelImage = Image.createImage("/game/llk/image/downPanelImg.png"); //下面的点点板
            waitImage = Image.createImage("/game/llk/image/waitImg.png"); //停顿图片
            arrowImage = Image.createImage("/game/llk/image/arrowImg.png"); //箭头图片
            disappearImage = Image.createImage("/game/llk/image/disImg.png"); //消失动画
            magicImage = Image.createImage("/game/llk/image/magicImg.png"); //道具图片
            // The board background is drawn once into an off-screen 128 by 128 image: a filled
            // blue square with lighter and darker lines along the edges.
            boardImage = Image.createImage(128, 128); //游戏盘图片
            Graphics imgGraphic = boardImage.getGraphics();
            imgGraphic.setColor(51, 102, 255);
            imgGraphic.fillRect(0, 0, 128, 128);
            imgGraphic.setColor(51, 51, 204);
            imgGraphic.drawRect(0, 0, 128, 128);
            imgGraphic.setColor(49, 197, 255);
            imgGraphic.drawLine(1, 2, 1, 126);
            imgGraphic.drawLine(127, 2, 127, 126);
            imgGraphic.setColor(51, 51, 204);
            imgGraphic.drawLine(3, 2, 3, 126);
            imgGraphic.drawLine(125, 2, 125, 126);
            imgGraphic.setColor(102, 102, 255);
            imgGraphic.drawLine(2, 2, 2, 126);
            imgGraphic.drawLine(126, 2, 126, 126);
            imgGraphic.drawLine(1, 1, 127, 1);
            imgGraphic.drawLine(1, 127, 127, 127);
            // 21 tiles: indices 0 to 4 are tools cut from fixed spots of the sprite sheet, and 5
            // to 20 are ordinary tiles taken two per sheet row.
            tileImages = new Image[5 + 16];
            Image spriteSheet = Image.createImage("/game/llk/image/spriteImg.png");
            for (int i = 0; i < tileImages.length; i++) {
                Image img = Image.createImage(TILE_WIDTH, TILE_HEIGHT);

                // Drawing the sheet at a negative offset into a 13 by 13 image copies just one
                // cell. From i = 5 on, the cell alternates between two columns and moves down one
                // row every two tiles: i = 5 gives (0, -39), i = 6 gives (-13, -39) and i = 7
                // gives (0, -52).
                int x = i == 0 ? -13 : i == 1 ? 0 : i == 2 ? -13 : i == 3 ? 0 : i == 4 ? 0 : (i + 1) % 2 * TILE_WIDTH * -1;
                int y = i == 0 ? -13 : i == 1 ? -26 : i == 2 ? 0 : i == 3 ? -13 : i == 4 ? 0 : (i + 1) / 2 * TILE_HEIGHT * -1;
                img.getGraphics().drawImage(spriteSheet, x, y, Graphics.LEFT | Graphics.TOP);
                tileImages[i] = img;
            }
        } catch (Exception e) {
        }

        // Only positions are laid out here, and slot contents start at -1. Slots are 17 pixels
        // apart and centered across the screen: on a 176-pixel screen the first x is (176 - 102) /
        // 2 + 1 = 38, then 55, 72 and so on, and all slots share y = originY + 57.
        tray = new int[6][6];
        for (int i = 0; i < tray.length; i++) {
            tray[i][0] = -1;
            if (i == 0)
                tray[i][1] = (screenWidth - (tray.length) * 17) / 2 + 1; // x
            else
                tray[i][1] = tray[i - 1][1] + tray[i - 1][3];          // x

            tray[i][3] = 17; // w 宽
            tray[i][4] = 17; // h 高
            tray[i][2] = originY + (128 - tray[i][4]) / 2 + 2; // y
            tray[i][5] = 0; // 未选中
        }
    }

    // 供效果类提交记录
    static final void submitRecordFor(LianLianKanCanvas canvas, String posMess) {
        // Static entry point so that code holding a canvas can report through the private
        // submitRecord.
        canvas.submitRecord(posMess);
    }

    /**
     * 将一个道具添加到道具吧中
     * @param toy 要添加的道具
     */
    private void addToTray(int toy) {
        // Negative ids are ignored. A tool goes into the first empty slot, and when all six slots
        // are full it is dropped without notice.
        if (toy < 0)
            return;
        int i = 0;
        for (i = 0; i < tray.length; i++) {
            if (tray[i][0] == -1) {
                tray[i][0] = toy;
                return;
            }
        }
    }

    /**
     * 生成所有玩家的说明
     */
    public final void refreshLabels() {
        // Each label joins the seat label, the name, a full-width space and the seat's points;
        // names and points must be at least as long as labels.
        for (int i = 0; i < ChatManager.labels.length; i++)
            ChatManager.labels[i] =
                  playerLabel(i) +
                  ChatManager.names[i] +
                  "　" +
                  ChatManager.points[i];
    }

    /**
     * 显示一个玩家的界面
     * @param g
     * @param viewID
     * @param clipWidth
     */
    public final void drawPlayerPanel(Graphics g, int viewID, int clipWidth) {
        // 如果位置不正确
        if (viewID < 0 || ChatManager.seatStates[viewID] < 0)
            return;

        int x = 0, y = 0;
        // Avatar positions inside the 128-pixel area: the own seat always sits bottom center. With
        // two players the other seat is top center; with four, seats 1, 2 and 3 sit left, top and
        // right, and seat 0 takes the place that the own seat's number would have had. Any other
        // player count leaves x and y at 0.
        if (Options.playerCount == 2) // 两个人
        {
            if(viewID == ChatManager.myTurn)
            {
                // spriteWidth / 4 serves as the avatar's width, so this centers one avatar
                // horizontally in the area.
                x = originX + (128 - spriteWidth / 4) / 2;
                y = originY + 128 - spriteHeight - 15;
            }else
            {
                x = originX + (128 - spriteWidth / 4) / 2;
                y = originY + 3;
            }
        }
        else if (Options.playerCount == 4)   // 四个人
        {
            if(viewID == ChatManager.myTurn)
            {
                // 是本人（当前的人）
                // 显示在中下
                x = originX + (128 - spriteWidth / 4) / 2;
                y = originY + 128 - spriteHeight - 15;
            }else if(viewID == 0)
            {
                // 0号玩家，位置取决于本家的座位
                if(ChatManager.myTurn == 1)
                {
                    // 本家排第二
                    x = originX + 4;
                    y = originY + (128 - spriteHeight) / 2;
                }
                else if(ChatManager.myTurn == 2)
                {
                    // 本家排第三
                    x = originX + (128 - spriteWidth / 4) / 2;
                    y = originY + 3;
                }else if(ChatManager.myTurn == 3)
                {
                    // 本家排第四
                    x = originX + 128 - spriteWidth / 4 - 4;
                    y = originY + (128 - spriteHeight) / 2;
                }
            }else if(viewID == 1)
            {
                // 在左方
                x = originX + 4;
                y = originY + (128 - spriteHeight) / 2;
            }else if(viewID == 2)
            {
                // 在中上
                x = originX + (128 - spriteWidth / 4) / 2;
                y = originY + 3;
            }else if(viewID == 3)
            {
                // 在右方
                x = originX + 128 - spriteWidth / 4 - 4;
                y = originY + (128 - spriteHeight) / 2;
            }
        }

        // A seat whose seated flag is false draws nothing, not even its message, although its
        // position was computed above.
        if(viewID < 0 || ChatManager.seatStates[viewID] < 0 || ChatManager.seated[viewID] == false)
        {
            return;
        }
        ChatManager.drawSprite(g, avatar, x, y, 4, 1, ChatManager.seatStates[viewID], 0);

        if (messages[viewID] == null) // 如果没有内容，就不用画文字了
            return;

        // Avatars at the top and bottom get the message on one centered line under the avatar, and
        // side avatars wrap it to clipWidth.
        if (Options.playerCount == 2 )
        {
            g.drawString(messages[viewID], x + ChatManager.spriteWidth / 4 / 2, y + avatar.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }else if (Options.playerCount == 4 &&
            (viewID == ChatManager.myTurn || viewID == 2 || (ChatManager.myTurn == 2 && viewID == 0)))
        {
            g.drawString(messages[viewID], x + ChatManager.spriteWidth / 4 / 2, y + avatar.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }else if (Options.playerCount == 4)
        {
            // Side players get their message wrapped to clipWidth. When a character makes the line
            // too wide, the line without it is drawn and that character starts the next line. After
            // the final character the last line is drawn.
            Font font = g.getFont();

            // 按宽度折行显示
            String line = "", fitted = "";
            String text = messages[viewID];
            int lineY = y + avatar.getHeight() + 2;
            for (int i = 0; i < text.length(); i++) {
                line = line + text.substring(i, i + 1);
                // Example with clipWidth 20 and 8-pixel characters for "abcd": "ab" fits, "abc" is
                // 24 pixels so "ab" is drawn and "c" starts a new line one font height plus 2
                // pixels lower, and at the last character "cd" is drawn.
                if (font.stringWidth(line) > clipWidth) {
                    g.drawString(fitted, originX + 4 + clipWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);

                    line = text.substring(i, i + 1);
                    lineY += font.getHeight() + 2;
                }
                if (i == text.length() - 1)
                    g.drawString(line, originX + 4 + clipWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP); // 结尾

                fitted = line;
            }

            return;
        }
    }

    protected final void readMap(QueryString q) {
        // Loading a map restarts the round: timeout is set to 1800, state to playing, and reset
        // clears scores, selection, effects and tray contents before fresh 8 by 9 arrays replace
        // the old board. reset walks the tray array, so initResources must have run first.
        ChatManager.timeout = 1800;
        state = STATE_PLAYING;
        reset();

        board = null;
        board = new int[8][9];

        visibleTiles = null;
        visibleTiles = new int[8][9];


        String map;
        // 恢复地图
        if((map = q.getParam("map")) != null && map.indexOf(';') > 0)
        {
            Vector lineList;//行vector
            Vector numList;//列vector
            // map lists rows separated by ',' and cells separated by ';', so "5;-1;7,6;6;-1" gives
            // row 0 = 5, -1, 7 and row 1 = 6, 6, -1. A map with no ';' after its first character
            // is ignored, and the new arrays keep their zero defaults.
            if((lineList = QueryString.split(map, ',')) != null) //行
            {
                for (int i = 0; i < lineList.size(); i++) {
                    if ((numList = QueryString.split((String) lineList.elementAt(i), ';')) != null)//列
                    {
                        for (int j = 0; j < numList.size(); j++) {
                            // Values are narrowed to byte before storing; -1 marks an empty cell,
                            // and every value of 0 or more is marked as a layout cell in
                            // visibleTiles.
                            board[i][j] = (byte) QueryString.parseInt((String) numList.elementAt(j));
                            if (board[i][j] >= 0)
                                visibleTiles[i][j] = 1;
                            else
                                visibleTiles[i][j] = 0;
                        }
                    }
                }
            }
        }

        // 闪烁
        startBlink();
        ChatManager.refresh();
    }

    /**
     * 还原状态
     * @param q
     */
    private final void restoreState(QueryString q) {
        // 恢复地图
        readMap(q);

        // 当前状态，谁的回合的设置
        clientState = q.getIntParam("CurClientState");
        q.getIntParam("CurwhosTurn");

        String mapArr;
        // 恢复地图的出现情况，用来进行道具的刷新
        if((mapArr = q.getParam("mapArr")) != null && mapArr.indexOf(';') > 0)
        {
            // mapArr uses the same ',' and ';' layout and overwrites the visibleTiles that readMap
            // derived, so cells cleared before the restore still count as layout cells for
            // clearPercent.
            Vector arrList;
            if((arrList = QueryString.split(mapArr, ',')) != null)
            {
                for(int i=0; i<arrList.size(); i++)
                {
                    Vector numList;
                    if((numList = QueryString.split((String)arrList.elementAt(i), ';')) != null)
                    {
                        for(int j=0; j<numList.size(); j++)
                        {
                            String value = (String) numList.elementAt(j);
                            visibleTiles[i][j] = QueryString.parseInt(value);
                        }
                    }
                }
            }
        }

        // 恢复所有用户的分数
        String score;
        // score holds one ';'-separated percentage per seat, in seat order. It needs at least one
        // ';', so a single value is ignored, and it must not list more seats than
        // Options.playerCount, the length reset gave scores.
        if((score = q.getParam("score")) != null && score.indexOf(';') > 0)
        {
            Vector numList;
            if((numList = QueryString.split(score, ';')) != null)
            {
                for(int i=0; i<numList.size(); i++)
                {
                    String value = (String) numList.elementAt(i);
                    scores[i] = QueryString.parseInt(value);
                }
            }
        }

        // 恢复自己myTurn
        ChatManager.myTurn = q.getIntParam("myTurn");
        ChatManager.refresh();
    }

    // 消连类
    public final int[] findPath(int fcol, int frow, int tcol, int trow) {
        // Returns null when both cells are the same or cannot be linked with at most two turns
        // through empty cells. Otherwise it returns {col1, row1, col2, row2}: all -1 for a
        // neighbor or a straight link, one corner in slots 0 and 1, or two corners. The end cells
        // themselves are never tested, so moveCursor checks first that they hold equal tiles.
        int[] result = new int[4];
        result[0] = -1;
        result[1] = -1;
        result[2] = -1;
        result[3] = -1;
        if((fcol == tcol)&&(frow == trow))
        {
            // 错误的选择，选择了同样的位置。
            return null;
        }

        // Orthogonal neighbors link directly, without looking at the board.
        if (fcol + 1 == tcol && frow == trow || fcol - 1 == tcol && frow == trow || fcol == tcol && frow - 1 == trow || fcol == tcol && frow + 1 == trow) {
            // 相邻的点，直接能消掉
            return result;
        }

        // First pass: each row i is tried as the horizontal leg. The start column is checked from
        // row i toward frow, the target column from row i toward trow, and then row i between the
        // two columns; each check stops short of the end cell it leads to.
        if (fcol != tcol) {
            // 以每一行作为转折行
            for (int i = 0; i < 8; i++)
            {
                // Rows are tried in order 0 to 7, the first clear one wins, and no leg may leave
                // the 8 rows. On an empty board, a link from column 1 row 2 to column 4 row 5
                // already succeeds at row 0, giving corners (1, 0) and (4, 0).
                boolean flag = true;
                int fromMin = Math.abs(frow - i);
                int toMin = Math.abs(trow - i);
                int horizontal = Math.abs(fcol - tcol);

                // 判断起点所在列到转折行是否有障碍
                for (int temp = 0; temp < fromMin; temp++) {
                    if (frow > i) {
                        if (board[i + temp][fcol] != -1) {
                            flag = false;
                            break;
                        }
                    } else {
                        if (board[i - temp][fcol] != -1) {
                            flag = false;
                            break;
                        }
                    }
                }
                if (flag) {
                    // 判断终点所在列到转折行是否有障碍
                    for (int temp = 0; temp < toMin; temp++) {
                        if (trow > i) {
                            if (board[i + temp][tcol] != -1) {
                                flag = false;
                                break;
                            }
                        } else {
                            if (board[i - temp][tcol] != -1) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    // 判断转折行上两列之间是否有障碍
                    for (int temp = 0; temp < horizontal; temp++) {
                        // The smaller column is where the scan starts: an end cell lying on row i
                        // at that column is skipped at temp 0, and the far end is excluded by the
                        // loop bound.
                        if (fcol > tcol) {
                            // 跳过终点自身所在的格子
                            if (trow == i && temp == 0)
                                continue;

                            if (board[i][tcol + temp] != -1) {
                                flag = false;
                                break;
                            }
                        } else if (frow == i && temp == 0)
                            continue;
                        else {
                            if (board[i][fcol + temp] != -1) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    // The corners reported depend on whether row i is an end row. The row of both
                    // ends means a straight link; the start row puts the only corner in the target
                    // column; the target row puts it in the start column; otherwise the two
                    // corners are ordered by column, not by nearness to the start.
                    if(i == frow && i == trow)
                    {
                        // 在直道上的消连，不转换结果
                    }else if(i == frow)
                    {
                        // 转折点在终点所在列
                        result[0] = tcol;
                        result[1] = i;
                    } else if (i == trow) {
                        // 转折点在起点所在列
                        result[0] = fcol;
                        result[1] = i;
                    } else {
                        // 两个转折点
                        result[0] = Math.min(fcol, tcol);
                        result[1] = i;
                        result[2] = Math.max(fcol, tcol);
                        result[3] = i;
                    }
                    return result;
                }
            }
        }
        // Second pass: the same search with columns 0 to 8 as the vertical leg. It is reached when
        // the columns match or no turning row worked, and it covers paths whose middle leg is
        // vertical.
        if (frow != trow) {
            // 以每一列作为转折列
            for (int i = 0; i < 9; i++) {
                boolean flag = true;
                int fromMin = Math.abs(fcol - i);
                int toMin = Math.abs(tcol - i);
                int vertical = Math.abs(frow - trow);
                // 判断起点所在行到转折列是否有障碍
                for (int temp = 0; temp < fromMin; temp++) {
                    if (fcol > i) {
                        if (board[frow][i + temp] != -1) {
                            flag = false;
                            break;
                        }
                    } else {
                        if (board[frow][i - temp] != -1) {
                            flag = false;
                            break;
                        }
                    }
                }
                if (flag) {
                    // 判断终点所在行到转折列是否有障碍
                    for (int temp = 0; temp < toMin; temp++) {
                        if (tcol > i) {
                            if (board[trow][i + temp] != -1) {
                                flag = false;
                                break;
                            }
                        } else {
                            if (board[trow][i - temp] != -1) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    // 判断转折列上两行之间是否有障碍
                    for (int temp = 0; temp < vertical; temp++) {
                        if (frow > trow) {
                            // 跳过终点自身所在的格子
                            if (tcol == i && temp == 0)
                                continue;

                            if (board[trow + temp][i] != -1) {
                                flag = false;
                                break;
                            }
                        } else if (fcol == i && temp == 0) {
                            continue;
                        } else {
                            if (board[frow + temp][i] != -1) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    // Corner reporting mirrors the row pass: (fcol, trow) or (tcol, frow) for one
                    // turn, or two corners in column i ordered by row.
                    if(i == fcol && i == tcol)
                    {
                        // 在直道上的消连，不转换结果
                    }else if (i == fcol) {
                        // 转折点在终点所在行
                        result[0] = fcol;
                        result[1] = trow;
                    } else if (i == tcol) {
                        // 转折点在起点所在行
                        result[0] = tcol;
                        result[1] = frow;
                    } else {
                        // 两个转折点
                        result[0] = i;
                        result[1] = Math.min(frow, trow);
                        result[2] = i;
                        result[3] = Math.max(frow, trow);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    // 获取完成比例的方法
    private final String clearPercent() {
        // Only cells marked in visibleTiles count, and the result is an integer percent rounded
        // down, so 27 cleared out of 60 layout cells gives 2700 / 60 = 45.
        int layoutCells = 0;
        int clearedCells = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                if(visibleTiles[i][j] == 1)
                {
                    layoutCells++;
                    if (board[i][j] == -1)
                        clearedCells++;
                }
            }
        }

        return Integer.toString(clearedCells * 100 / layoutCells);
    }

    // 找出当前选中的道具的下标
    private final int findSelectedTray() {
        // Returns the first slot flagged 1, or -1; keyAction and trayAction move a single flag, so
        // at most one slot is flagged.
        for (int i = 0; i < tray.length; i++)
            if (tray[i][5] == 1)
                return i;

        return -1;
    }

    // 重置函数
    public final void reset() {
        // Called by readMap before the board arrays are rebuilt. scores is reallocated with
        // Options.playerCount entries, and tray contents are emptied while slot positions and
        // selection flags stay as they were.
        for(int i=0; i<4; i++)
        {
            comboCounts[i] = 0;
        }
        streak = 0;

        scores = null;
        scores = new int[Options.playerCount];
        for(int i=0; i<scores.length; i++)
        {
            scores[i] = 0;
        }

        selectedRow = selectedCol = -1;

        cursorCol = 0;

        cursorRow = 0;

        idleTicks = 0;

        effects.removeAllElements();

        blinkCountdown = 15;
        animDelay = -1;

        for(int i=0; i< comboCounts.length; i++)
        {
           comboCounts[i] = 0;
        }

        for (int i = 0; i < tray.length; i++)
            tray[i][0] = -1;

        streak = 0;
        returnScreen = null;
    }

    /**
     * 光标移动时的一些判断
     * @param keyCode
     * @param gameAction
     */
    private final void moveCursor(int keyCode, int gameAction) {
        // Keys are ignored while animDelay lies between 1 and 49; -1, 0 and the starting value 50
        // all let input through.
        if (animDelay > 0 && animDelay < 50)   // 停顿道具生效期间不能操作
            return;

        switch (gameAction)
        {
            case Canvas.UP:
                // 如果当前不是第一行
                if (cursorRow > 0)
                {
                    cursorRow--;
                } else
                {
                    cursorRow = 7;
                }
                // After the step, the cursor keeps moving up past rows with no tile but never
                // beyond row 0: from row 3, with rows 2 and 1 empty, it lands on row 0 whether or
                // not that row has a tile. UP on row 0 first wraps to row 7.
                while (cursorRow > 0)
                {
                    boolean flag = false;
                    for (int i = 0; i < 9; i++) {
                        if (board[cursorRow][i] >= 0) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag)
                        break;

                    cursorRow--;
                }
                break;
            case Canvas.DOWN:
                // 如果不是最后一行
                if (cursorRow < 7) {
                    cursorRow++;
                } else {
                    cursorRow = 0;
                }
                // The same skipping applies downward and stops at row 7; LEFT and RIGHT below skip
                // empty columns in the same way, stopping at columns 0 and 8.
                while (cursorRow < 7) {
                    boolean flag = false;
                    for (int i = 0; i < 9; i++) {
                        if (board[cursorRow][i] >= 0) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag)
                        break;

                    cursorRow++;
                }
                break;
            case Canvas.LEFT:
                if (cursorCol > 0)
                {
                    cursorCol--;
                }else
                {
                    cursorCol = 8;
                }
                while (cursorCol > 0) {
                    boolean flag = false;
                    for (int i = 0; i < 8; i++) {
                        if (board[i][cursorCol] >= 0) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag)
                        break;
                    cursorCol--;
                }
                break;
            case Canvas.RIGHT:
                if (cursorCol < 8)
                {
                    cursorCol++;
                }else
                {
                    cursorCol = 0;
                }
                while (cursorCol < 8) {
                    boolean flag = false;
                    for (int i = 0; i < 8; i++) {
                        if (board[i][cursorCol] >= 0) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag)
                        break;
                    cursorCol++;
                }
                break;
            case Canvas.FIRE:
                // FIRE on an empty cell ends the current streak, saving it into comboCounts if it
                // is a new best, and leaves any selection in place.
                if (board[cursorRow][cursorCol] == -1)
                {
                    if (streak > comboCounts[ChatManager.myTurn])
                    {
                        comboCounts[ChatManager.myTurn] = streak;
                    }
                    streak = 0;

                    return;
                }

                // 如果还没有选择
                if (selectedCol == -1)
                {
                    selectedCol = cursorCol;
                    selectedRow = cursorRow;
                    break;
                }

                // 如果两个不一样则重新选择
                if (board[selectedRow][selectedCol] != board[cursorRow][cursorCol])
                {
                    // Each failed attempt ends the streak after keeping its best value for this
                    // seat, and the pressed tile becomes the new selection.
                    if (streak > comboCounts[ChatManager.myTurn]) {
                        comboCounts[ChatManager.myTurn] = streak;
                    }
                    streak = 0;

                    selectedCol = cursorCol;
                    selectedRow = cursorRow;
                    break;
                }
                int[] corners;
                // findPath also returns null for the selected cell itself, so pressing FIRE on it
                // again keeps it selected but ends the streak.
                if ((corners = findPath(selectedCol, selectedRow, cursorCol, cursorRow)) == null) {
                    if (streak > comboCounts[ChatManager.myTurn]) {
                        comboCounts[ChatManager.myTurn] = streak;
                    }
                    streak = 0;

                    // 选择的是不正确的
                    selectedCol = cursorCol;
                    selectedRow = cursorRow;
                    break;
                }

                // 满足消除条件，消除，并发送数据
                streak++;
                // comboCounts is raised before submitRecord, so the report carries the streak
                // including this pair.
                if (streak > comboCounts[ChatManager.myTurn])
                {
                    comboCounts[ChatManager.myTurn] = streak;
                }

                // 小于5的方块是道具，放入道具吧
                if (board[cursorRow][cursorCol] < 5)
                    addToTray(board[cursorRow][cursorCol]);

                // The tool check above reads the tile before these cells are cleared, and clearing
                // comes before submitRecord so that its percentage already counts this pair. The m
                // value is selRow,selCol;curRow,curCol, for example 2,4;5,4.
                board[selectedRow][selectedCol] = -1;
                board[cursorRow][cursorCol] = -1;
                submitRecord(Integer.toString(selectedRow) + "," + Integer.toString(selectedCol) + ";" +
                        Integer.toString(cursorRow) + "," + Integer.toString(cursorCol));
                // 添加消除效果
                LinkEffect e = new LinkEffect(this);
                // Type 5 is the link trail, which drawBoard draws every frame without waiting for
                // updateBlink.
                e.effectType = 5;
                e.fromCol = selectedCol;
                e.fromRow = selectedRow;
                e.toCol = cursorCol;
                e.toRow = cursorRow;
                // 让中转点与起点同行或同列
                if(selectedCol == corners[0] || selectedRow == corners[1])
                {
                    // findPath orders two corners by column or by row, so they are swapped when
                    // the first is not in line with the start, making bend1 the corner next to the
                    // start. For a start at column 4 row 5 with corners (1, 0) and (4, 0), neither
                    // test holds, so bend1 becomes (4, 0). A single corner always shares a row or
                    // column with the start, and all -1 results stay -1 either way.
                    e.bend1Col = corners[0];
                    e.bend1Row = corners[1];
                    e.bend2Col = corners[2];
                    e.bend2Row = corners[3];
                }
                else
                {
                    e.bend1Col = corners[2];
                    e.bend1Row = corners[3];
                    e.bend2Col = corners[0];
                    e.bend2Row = corners[1];
                }
                effects.addElement(e);

                // 清空已选择的位置
                selectedCol = -1;
                selectedRow = -1;
                break;
        }
    }

    // 道具吧的操作事件
    private final void trayAction(int keyCode, int gameAction) {
        // Keys act only when some slot is selected, so with an empty tray nothing happens.
        int si = findSelectedTray();
        if (si == -1)
            return;

        if (gameAction == LEFT) {
            if (si > 0) {
                tray[si][5] = 0;
                tray[si - 1][5] = 1;
            }
        } else if (gameAction == RIGHT) {
            // Selection moves right only onto an occupied slot, so it never passes the packed end
            // of the tray.
            if (si == tray.length - 1)
                return;

            if (si < tray.length - 1 && tray[si + 1][0] >= 0) {
                tray[si][5] = 0;
                tray[si + 1][5] = 1;
            }
        } else if (gameAction == FIRE) {
            // 提示、刷新、迅雷道具作用于自己，其它道具发送出去
            if (tray[si][0] == 0 || tray[si][0] == 1 || tray[si][0] == 2) {
                // Tool ids 0, 1 and 2 are queued as effects on this board, and updateBlink starts
                // them later in queue order.
                LinkEffect e = new LinkEffect(this);
                e.effectType = tray[si][0];
                effects.addElement(e);

                // 移除
                for (int i = si; i < tray.length; i++) {
                    // Removal shifts every later slot left by one and empties the last, keeping
                    // tools packed; if the selected slot is now empty, the selection moves to the
                    // previous slot, or disappears when it was slot 0.
                    if (i == tray.length - 1)
                        tray[i][0] = -1;
                    else
                        tray[i][0] = tray[i + 1][0];
                }
                if (tray[si][0] == -1) {
                    tray[si][5] = 0;
                    if (si > 0) {
                        tray[si - 1][5] = 1;
                    }
                }
            } else {
                // 发送数据
                sendTrayAdd(si);

                // 移除选中的trayToy
                for (int i = si; i < tray.length; i++) {
                    // sendTrayAdd reads tray[si][0], so it must run before this shift overwrites
                    // that slot.
                    if (i == tray.length - 1)
                        tray[i][0] = -1;
                    else
                        tray[i][0] = tray[i + 1][0];
                }

                // 如果移除后当前位置为空
                if (tray[si][0] == -1) {
                    // 移除选中
                    tray[si][5] = 0;

                    // 选中前一个
                    if (si > 0)
                        tray[si - 1][5] = 1;
                }
            }
        }
    }

    //  绘图函数
    private final void drawBoard(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 画面盘
        g.drawImage(boardImage, originX, originY, Graphics.LEFT | Graphics.TOP);

        // 显示棋盘
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                // The selected tile is skipped on frames where blinkOn is false, which makes it
                // blink at the timer's 200 ms pace.
                if (board[i][j] == -1 || j == selectedCol && i == selectedRow && !blinkOn)
                    continue;

                // The tile value indexes tileImages directly, so board values must stay within 0
                // to 20.
                g.drawImage(tileImages[board[i][j]], boardX + j * TILE_WIDTH, boardY + i * TILE_HEIGHT, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Runs once per frame, after the tiles, to start the next queued tool effect when none is
        // running.
        updateBlink();

        // 绘制连连消效果
        boolean cursorClip = true;
        // Tool effects draw only after they have started and blinkCountdown has gone negative; a
        // link trail whose end sits on the cursor cell hides the cursor for that frame.
        for (int i = 0; i < effects.size(); i++) {
            LinkEffect e = (LinkEffect) effects.elementAt(i);
            switch (e.effectType) {
                case 1: // 刷新
                    if (blinkCountdown < 0 && e.started)
                        e.shuffleBoard(g);
                    break;
                case 2: // 迅雷
                    if (blinkCountdown < 0 && e.started)
                        e.autoClearPair(g);
                    break;
                case 3: // 局部恢复
                    if (blinkCountdown < 0 && e.started)
                        e.spawnPair(g);
                    break;
                case 0: // 提示
                    if (blinkCountdown < 0 && e.started)
                        e.drawHintPath(g);
                    break;
                case 4: // 停顿
                    if (blinkCountdown < 0 && e.started)
                        e.drawWait(g);
                    break;
                case 5: // 描画连连看效果
                    e.drawMovePath(g);
                    if (cursorCol == e.fromCol && cursorRow == e.fromRow || cursorCol == e.toCol && cursorRow == e.toRow) {
                        cursorClip = false;
                    }
                    break;
                default:
                    break;
            }
        }

        // 画光标
        if (state == STATE_PLAYING && cursorClip && (animDelay <= 0 || animDelay >= 50)) {
            g.setColor(0xff0000);
            g.drawRect(boardX + cursorCol * TILE_WIDTH, boardY + cursorRow * TILE_HEIGHT, TILE_WIDTH - 1, TILE_HEIGHT - 1);
        }

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);

        // 黑色背景的分数板
        g.setColor(0x000000);	 //黑色
        g.fillRect(panelX, panelY, 120, PLAYER_PANEL_HEIGHT);
        g.setColor(0x0000ff);	 //蓝色
        g.drawRect(panelX, panelY, 120, PLAYER_PANEL_HEIGHT);
        // 画竖线
        int width = 107 / Options.playerCount;
        // The score panel leaves a 13-pixel margin and splits 107 pixels evenly, so with four
        // players each column is 26 pixels wide and dividers fall at panelX + 39, 65 and 91.
        for (int i = 0; i < scores.length - 1; i++)
            g.drawLine(panelX + 13 + width * (i + 1), panelY, panelX + 13 + width * (i + 1), panelY + PLAYER_PANEL_HEIGHT);

        for (int i = 0; i < scores.length; i++) {
            int drawX = 0;
            // The own score always fills column 0; seats below myTurn move right one column and
            // seats above keep their number. With myTurn 2 of 4, seats 0, 1, 2 and 3 go to columns
            // 1, 2, 0 and 3.
            if(i == myTurn){
                // 本家总在第一格
                drawX = 13 + panelX;
            }else {
                int seat = 0;
                if(i < myTurn){
                    seat = i + 1;
                } else{
                    seat = i;
                }
                drawX = 13 + panelX + (width * seat);
            }
            //显示玩家的分数
            g.setColor(0x00ff00);
            String value = ""+scores[i]+"%";
            // The text is centered horizontally within its column and vertically within the panel.
            g.drawString(value, drawX + (width - f.stringWidth(value)) / 2, panelY + (PLAYER_PANEL_HEIGHT - f.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }

        if (state == STATE_TRAY) { //当按1键时候工具栏上显示
            drawTray(g);
        } else if (state == STATE_LOSE || state == STATE_WIN || state == STATE_SINGLE_OVER) {
            drawResult(g);
        }
    }

    // 画道具面板
    private final void drawTray(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.drawImage(downPanelImage, originX + (128 - downPanelImage.getWidth()) / 2, originY + (128 - downPanelImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < tray.length; i++) {
            // Only ids 0 to 5 are drawn, each passed with magicImage to drawSprite; the selected
            // slot blinks with blinkOn and gets the arrow centered above it.
            if (tray[i][0] >= 0 && tray[i][0] <= 5) {
                if (tray[i][5] == 1 && blinkOn || tray[i][5] == 0) {
                    ChatManager.drawSprite(g, magicImage, tray[i][1], tray[i][2], 5, 1, tray[i][0], 0);
                }
                if (tray[i][5] == 1)
                    g.drawImage(arrowImage, tray[i][1] + tray[i][3] / 2 - arrowImage.getWidth() / 2, tray[i][2] - arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * 显示输赢
     * @param g
     */
    private final void drawResult(Graphics g) {
        try {
            g.setColor(0xff0000);
            String message = null;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // The message is placed at the board's center point, boardX + 64 and boardY + 64, with
            // the prompt one line plus 2 pixels below it.
            if (state == STATE_LOSE)
                message = "你输了！";
            else if (state == STATE_WIN)
                message = "你赢了！";
            else
                message = "练习结束！";

            g.drawString(message,
                    boardX + 64,
                    boardY + 64,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("任意键继续...",
                    boardX + 64,
                    g.getFont().getHeight() + 2 + (boardY + 64),
                    Graphics.HCENTER | Graphics.TOP);
        } catch (Exception e) {
        }
    }
    /**
     * 画等待界面
     * @param g
     */
    private final void drawWaiting(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 画面盘
        g.drawImage(boardImage, originX, originY, Graphics.LEFT | Graphics.TOP);

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);

        String waitLabel = "请等待...";
        String playerCount = "[" + joined + "/" + Options.playerCount + "]";

        // The box is as wide as the wait text plus 2 pixels on each side and tall enough for two
        // lines with padding; the count line shows joined players out of Options.playerCount, for
        // example [2/4].
        int controlWidth = g.getFont().stringWidth(waitLabel) + 4;  // 等待信息板的宽，左右各留2像素
        int controlHeight = g.getFont().getHeight() * 2 + 6; // 画面中间标签高
        int controlX = originX + (128 - controlWidth) / 2;
        int controlY = originY + (128 - controlHeight) / 2;

        drawBox(g, controlX, controlY, controlWidth, controlHeight); //显示等待信息的展示板
        g.setColor(0x000000);
        g.drawString(waitLabel, controlX + (controlWidth - f.stringWidth(waitLabel)) / 2, controlY + 2, Graphics.LEFT | Graphics.TOP);

        g.drawString(playerCount, controlX + (controlWidth - f.stringWidth(playerCount)) / 2, controlY + 2 + f.getHeight() + 2, Graphics.LEFT | Graphics.TOP); //显示人数，“已加入人数/总人数”格式

        // Each avatar's message width is the gap between the area's edge and the box, minus 2
        // pixels, which is the width side avatars wrap to.
        try {
            // 显示每位玩家的头像和消息
            for (int i = 0; i < Options.playerCount; i++) {
                // 传入本家面板的宽度
                drawPlayerPanel(g, i, (128 - controlWidth) / 2 - 2);
            }
        } catch (Exception e) {
        }
    }

    // 消息的处理
    public final void onMessage(QueryString q) {
        // The first value picks the action: 25 restores a full game state, 202 is a tool sent by
        // another player, and 203 is a player's record.
        int action = q.getInt();
        switch (action) {
            case 25:
            {
                // 恢复状态
                restoreState(q);
            }break;
            case 202: {  //202 道具消息，游戏中增加道具
                int toy = Integer.parseInt(q.getParam("value"));
                // Only ids below 5 are queued, as an effect on this board; they are not put in the
                // tray.
                if(toy < 5){
                    // 添加到界面以显示增加工具
                    LinkEffect e = new LinkEffect(this);
                    e.effectType = toy;
                    effects.addElement(e);
                }
            }
            break;
            case 203: { //203，提交记录
                // Records that arrive before reset has created scores are dropped.
                if(scores == null || comboCounts == null)
                    return;

                int posID = Integer.parseInt(q.getParam("posID"));
                int score = Integer.parseInt(q.getParam("score"));
                int comboCount = Integer.parseInt(q.getParam("LianJi"));
                // The reported percentage and best streak overwrite that seat's values; result 1
                // or 2 also switches to the win or lose screen and passes the message to
                // ResponseHandler.
                scores[posID] = score;
                comboCounts[posID] = comboCount;

                int result = Integer.parseInt(q.getParam("result")); //1赢，2输
                if(result == 1){
                    LianLianKanCanvas.state = LianLianKanCanvas.STATE_WIN;
                    ResponseHandler.handle(q);
                }else if (result == 2){
                    LianLianKanCanvas.state = LianLianKanCanvas.STATE_LOSE;
                    ResponseHandler.handle(q);
                }

            }
            break;
        }
    }

    // 提交记录
    private final void submitRecord(String posMess) {
        // 计算完成的比例
        String percent = clearPercent();

        // Builds a 203 message, for example 203&posID=1&score=45&LianJi=3&m=2,4;5,4, and leaves m
        // out when posMess is null.
        StringBuffer buffer = new StringBuffer();
        int cmd = 203;
        buffer.append(Integer.toString(cmd));
        buffer.append("&posID=");
        buffer.append(ChatManager.myTurn);
        buffer.append("&score=");
        buffer.append(percent);
        buffer.append("&LianJi=");
        buffer.append(Integer.toString(comboCounts[ChatManager.myTurn]));
        // 发送消除的位置
        if(posMess != null)
        {
            buffer.append("&m=");
            buffer.append(posMess);
        }

        BaseCanvas.getConnection().send(buffer.toString());
        // The local score is set from the same percentage that was sent, so the panel updates
        // without waiting for a reply.
        scores[ChatManager.myTurn] = Integer.parseInt(percent);
    }

    // 每秒的响应
    public final void onSecond() {
        try {
            // Every 30 seconds in play, if no pair can link, a shuffle is queued and the count
            // restarts. findPathOf only searches, so the scratch effect is dropped when a pair exists.
            ++idleTicks;

            if (idleTicks % 30 == 0 && state == STATE_PLAYING) { //如果游戏盘上没有解了，就刷新游戏盘
                LinkEffect e = new LinkEffect(this);
                int[] pos = LinkEffect.findPathOf(e);
                if(pos == null)
                {
                    e.effectType = 1; //刷新效果
                    effects.addElement(e); //存入一个动画效果
                    idleTicks = 0;
                }
            }
        } catch (Exception e) {
            System.out.println("secondAction.error  " + e.toString());
        }
    }

    // 发送道具增加的消息
    private final void sendTrayAdd(int si) {
        StringBuffer buffer = new StringBuffer();
        // Message 202 carries the sender's seat and the tool id, the same value that onMessage
        // reads back from value.
        buffer.append(Integer.toString(202));
        buffer.append("&posID=");
        buffer.append(ChatManager.myTurn);
        buffer.append("&value=");
        buffer.append(tray[si][0]);

        BaseCanvas.getConnection().send(buffer.toString());
    }

    // 激活下一个道具效果
    private final void updateBlink() {
        // Tool effects start only while playing, so the tray and result screens hold the queue.
        if (state != STATE_PLAYING)
            return;

        // 已有效果在播放则返回
        for (int i = 0; i < effects.size(); i++) {
            // Only one tool effect runs at a time, and any started effect blocks the rest.
            if (((LinkEffect) effects.elementAt(i)).started) {
                return;
            }
        }

        for (int i = 0; i < effects.size(); i++) {
            LinkEffect e = (LinkEffect) effects.elementAt(i);
            // The first queued tool effect in list order starts, and link trails are passed over
            // because they draw without starting. Starting resets blinkCountdown to 15, and a wait
            // effect also sets animDelay to 50.
            if (e.effectType != 5) { // 5是连线印迹，其它是道具效果
                blinkCountdown = 15;
                if (e.effectType == 4) {
                    animDelay = 50;
                }
                e.started = true;
                return;
            }
        }
    }
    // 闪烁代码，屏幕闪烁效果
    private final void startBlink() {
        // The previous task and timer are cancelled before new ones are made, so only one 200 ms
        // tick runs however often readMap is called.
        if ( blinkTask != null ){
            blinkTask.cancel();
        }
        blinkTask = null;
        blinkTask = new TimerTask() {
            public final void run() {
                // Ticks do nothing while another screen is current, so blinkCountdown stops and
                // effects stay delayed until the game screen returns.
                String name = GameMidlet.display.getCurrent().getClass().getName();
                if (name.indexOf(canvasClassName) < 0)
                    return;
                blinkCountdown--;
                blinkOn = !blinkOn;    // 切换闪烁状态
                ChatManager.refresh();
            }
        };
        if ( blinkTimer != null ){
            blinkTimer.cancel();
        }
        blinkTimer = null;
        blinkTimer = new Timer();
        blinkTimer.schedule(blinkTask, 0, 200);  //每200毫秒一次
    }
}

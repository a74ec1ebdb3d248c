/*
 * Runs one player's side of a pair-matching tile game on an 8-row by 9-column board drawn inside a
 * 176-pixel square centred on the screen. Key and pointer input go through handleKey and
 * handlePointer, which switch between board play and the item tray and pass control to the board
 * or tray handlers. findPath checks whether a picked pair can be linked, submitResult reports a
 * cleared pair, and a queued LinkEffect animates it. The board, scores, tray, effect queue and
 * state are static fields that LinkEffect reads and edits directly. loadResources must run before
 * loadMap, because resetState clears the tray that loadResources allocates, and loadMap starts the
 * 200 ms timer that drives blinking and effect delays.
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

import common.BaseCanvas;
import common.GameController;
import common.GameMenu;
import common.GameMidlet;
import common.Message;
import common.ResultHandler;
import common.Room;

/**
 * Reads and writes static fields of BaseCanvas (stateName, myPosID, turnCount and others) for
 * seat, turn and screen state, and only draws the board while BaseCanvas.stateName allows it.
 */
public final class TileBoardCanvas extends BaseCanvas {
    /**
     * Pixel origin of grid cell (0, 0) and of the score panel. Every cell is 18 pixels square, so
     * cell (row, col) is drawn at gridX + col * 18, gridY + row * 18.
     */
    final int gridX, gridY, panelX, panelY;
    final int screenWidth, screenHeight;
    /**
     * Top-left corner of the 176 by 176 board square, centred on the screen.
     */
    final int originX, originY;

    // --- states ---
    static final int STATE_PLAY = 0;
    /**
     * The item tray popup is open over the board; KEY_NUM1 or a tap on the item icon toggles
     * between this state and STATE_PLAY.
     */
    static final int STATE_MAGIC_BAR = 1;
    /**
     * Shows the waiting box instead of the board; keys and taps do nothing in this state.
     */
    static final int STATE_WAITING = 2;
    /**
     * STATE_LOSE and STATE_WIN are set only from a server result message, and in them any key or
     * tap sets BaseCanvas.stateName to -4.
     */
    static final int STATE_LOSE = 3;
    static final int STATE_WIN = 4;
    /**
     * Set only offline, when submitResult finds 100 percent cleared; the next key or tap switches
     * the display to returnScreen.
     */
    static final int STATE_FINISHED = 5;

    /**
     * Holds one of the constants above. It is static, so every instance shares it, and loadMap
     * resets it to STATE_PLAY.
     */
    static int state;
    /**
     * Screen shown after a finished practice game; resetState sets it to null.
     */
    static Displayable returnScreen;
    /**
     * Countdown for the wait effect. It is -1 when idle, is set to 50 when a type 4 effect starts,
     * and LinkEffect.drawWait lowers it by one per drawn frame. Board input and the cursor are
     * suppressed while it is between 1 and 49.
     */
    static int busyTicks = -1;
    /**
     * Flipped on every 200 ms timer tick. The selected tile and the selected tray slot are drawn
     * only while it is true, which makes them blink.
     */
    static boolean blinkOn;
    /**
     * Counts onTick calls; every 30th call in play checks whether any move is left.
     */
    static int tickCount;
    /**
     * Fully qualified name of this class; the timer task acts only while the class name of the
     * displayed screen contains it.
     */
    static String className;
    
    // --- images and graphics ---
    static Image[] tileImages;
    /**
     * boardImage is the board background, drawn in code by loadResources. magicImage is a
     * five-frame strip of item icons indexed by item type.
     */
    static Image boardImage, magicImage;
    static Image waitImage, downPanelImage;
    static Image arrowImage, magicMenuImage;
    /**
     * Four-frame strip that LinkEffect plays over each end of a cleared pair.
     */
    static Image disappearImage;
    
    // --- board data ---
    static int[][] tiles;
    /**
     * tiles[row][col] holds a tile type, or -1 for an empty cell. Types below 5 also go to the
     * tray when cleared. tileFilled marks with 1 the cells that held a tile in the loaded map, and
     * clearedPercent and spawnPair treat those cells as the playable area.
     */
    static int[][] tileFilled;
    /**
     * Cleared percentage per seat. resetState sizes it to Room.playerCount, and it is filled from
     * local moves and server results.
     */
    static int[] scores;
    /**
     * Best combo per seat. The local entry is raised whenever comboCount passes it; other seats
     * are set from server messages.
     */
    static int[] maxCombos = new int[4];
    /**
     * Consecutive successful pairs by the local player. Picking an empty cell, a tile of another
     * type or a pair with no path saves it into maxCombos and resets it to 0.
     */
    static int comboCount = 0;

    // --- cursor and selection ---
    static int cursorRow, cursorCol;
    /**
     * Grid cell of the first tile of a pending pair; both are -1 when nothing is selected.
     */
    static int selRow, selCol;

    // --- effects ---
    static Vector effects = new Vector();
    // tray columns: 0 item, 1 x, 2 y, 3 width, 4 height, 5 selected flag
    static int[][] tray;
    /**
     * Shared with LinkEffect for shuffling and spawning; created in loadResources.
     */
    static Random random;

    // --- timing ---
    static Timer timer;
    /**
     * Single repeating task. startTimer cancels the previous task and timer before creating new
     * ones, so only one 200 ms tick runs at a time.
     */
    static TimerTask timerTask;
    /**
     * Timer ticks left before a started item effect may draw. It is set to 15 when an effect
     * starts and lowered on every 200 ms tick, so an effect waits 16 ticks, about 3.2 seconds,
     * until the value reaches -1.
     */
    static int delayTicks = 15;
    /**
     * When true, nothing is sent to the server: the score comes only from clearedPercent, and
     * reaching 100 percent ends the game locally.
     */
    static boolean offlineMode = false;

    /**
     * Centres the 176-pixel board on the screen and places the score panel and grid inside it. On
     * a 240 by 320 screen originX is 32 and originY is 72, which gives gridX 39 and gridY 101. The
     * 9 by 8 grid spans 162 by 144 pixels.
     */
    public TileBoardCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        originX = (screenWidth - 176) / 2;
        originY = (screenHeight - 176) / 2;
        panelX = originX + 4;
        panelY = originY + 2;
        gridX = originX + 4 + 3;
        gridY = panelY + 24 + 2 + 1;
    }

    /**
     * Handle a key press during gameplay
     */
    public final void handleKey(int keyCode, int gameAction) {
        // KEY_NUM1 toggles the tray. Opening it clears any old slot selection and selects slot 0
        // if it holds an item; with an empty tray nothing is selected and tray keys are ignored.
        if (state == STATE_PLAY && keyCode == Canvas.KEY_NUM1) {
            state = STATE_MAGIC_BAR;
            int selectedIndex = selectedSlot();
            if (selectedIndex >= 0) {
                tray[selectedIndex][5] = 0;
            }
            if (tray[0][0] != -1) {
                tray[0][5] = 1;
            }
        } else if (state == STATE_MAGIC_BAR && keyCode == Canvas.KEY_NUM1) {
            state = STATE_PLAY;
        }

        // The state, possibly changed just above, picks the handler, so the toggling key itself is
        // then passed to the mode just entered.
        switch (state) {
            default:
                return;
            case STATE_PLAY:
                handleBoardKey(keyCode, gameAction);
                return;
            case STATE_MAGIC_BAR:
                handleTrayKey(keyCode, gameAction);
                return;
            case STATE_FINISHED:
                // Any key after a finished practice game returns to the saved screen.
                GameMidlet.display.setCurrent(returnScreen);
                return;
            case STATE_WIN:
                // After a win or a loss, any key sets BaseCanvas.stateName to -4, the same as a
                // tap does in handlePointer.
                BaseCanvas.stateName = -4;
                break;
            case STATE_LOSE:
                BaseCanvas.stateName = -4;
                break;
        }
    }
    
    /**
     * Render the waiting screen or the board, depending on the state
     */
    public final void paintFrame(Graphics g) {
        // Guard against rendering after screen change
        if (GameMidlet.display.getCurrent() != this) {
            return;
        }
        
        // A BaseCanvas.stateName of -2, or STATE_WAITING, shows the waiting box. The board is
        // drawn only when stateName is 1; any other value draws nothing.
        if (BaseCanvas.stateName == -2 || state == STATE_WAITING) {
            drawWaiting(g);
            return;
        } else if (BaseCanvas.stateName != 1) {
            return;
        }

        drawBoard(g);
    }
    
    /**
     * Get the player display label
     */
    private final String playerLabel(int pos) {
        // The local seat gets a fixed label. Any other seat gets a prefix, then its seat number,
        // then a full-width colon, so seat 2 ends in "2：".
        String label = null;
        if (pos == BaseCanvas.myPosID) {
            label = "本 家：";
        } else {
            label = "玩家" + pos + "：";
        }
        return label;
    }
    
    /**
     * Load game static resources and initialize the item tray
     */
    public final void loadResources() {
        // The timer task uses className to tell whether this canvas is still on screen.
        className = this.getClass().getName();
        random = new Random();
        try {
            // Images are stored beside the class. For game.llk.TileBoardCanvas the package is
            // game.llk, so the folder is /game/llk/image/.
            String fullName = this.getClass().getName();
            String packageName = fullName.substring(0, fullName.lastIndexOf('.'));
            String imgPath = '/' + packageName.replace('.', '/') + "/image/";
            
            downPanelImage = Image.createImage(imgPath + "downPanelImg.png");
            waitImage = Image.createImage(imgPath + "waitImg.png");
            arrowImage = Image.createImage(imgPath + "arrowImg.png");
            disappearImage = Image.createImage(imgPath + "disImg.png");
            magicImage = Image.createImage(imgPath + "magicImg.png");
            magicMenuImage = Image.createImage(imgPath + "magicMenuImg.png");
            
            // The board background is not loaded from a file; it is drawn in code as a filled
            // square with bevelled edges.
            boardImage = Image.createImage(176, 176);
            Graphics bg = boardImage.getGraphics();
            bg.setColor(51, 102, 255);
            bg.fillRect(0, 0, 176, 176);
            bg.setColor(51, 51, 204);
            bg.drawRect(0, 0, 176, 176);
            bg.setColor(49, 197, 255);
            bg.drawLine(1, 2, 1, 174);
            bg.drawLine(175, 2, 175, 174);
            bg.setColor(51, 51, 204);
            bg.drawLine(3, 2, 3, 174);
            bg.drawLine(173, 2, 173, 174);
            bg.setColor(102, 102, 255);
            bg.drawLine(2, 2, 2, 174);
            bg.drawLine(174, 2, 174, 174);
            bg.drawLine(1, 1, 175, 1);
            bg.drawLine(1, 175, 175, 175);
            
            // Builds 21 tile images of 18 by 18 by drawing the whole sprite sheet at a negative
            // offset into a small image, so that only one cell shows. Types 0 to 4 use hand-picked
            // cells. From 5 on, two tiles share each sheet row: i = 5 gives offset (0, -54), which
            // is column 0 row 3, and i = 6 gives (-18, -54), which is column 1 row 3.
            tileImages = new Image[21];
            Image tileSheet = Image.createImage(imgPath + "spriteImg.png");
            for (int i = 0; i < tileImages.length; i++) {
                Image img = Image.createImage(18, 18);
                int imgX, imgY;
                if (i == 0) {
                    imgX = -18;
                } else if (i == 1) {
                    imgX = 0;
                } else if (i == 2) {
                    imgX = -18;
                } else if (i == 3) {
                    imgX = 0;
                } else if (i == 4) {
                    imgX = 0;
                } else {
                    imgX = -1 * 18 * ((i + 1) % 2);
                }

                if (i == 0) {
                    imgY = -18;
                } else if (i == 1) {
                    imgY = -2 * 18;
                } else if (i == 2) {
                    imgY = 0;
                } else if (i == 3) {
                    imgY = -18;
                } else if (i == 4) {
                    imgY = 0;
                } else {
                    imgY = -1 * 18 * ((i + 1) / 2);
                }
                img.getGraphics().drawImage(tileSheet, imgX, imgY, Graphics.LEFT | Graphics.TOP);
                tileImages[i] = img;
            }
        } catch (Exception e) {
            // A failed load only prints a message. Images not yet loaded stay null, and the tray
            // below is still built.
            System.out.println("error");
        }
        
        // Six 22 by 22 slots are laid side by side and centred. On a 176-pixel-wide screen the
        // first starts at x 22 and each next one at the previous x plus its width; all sit at y =
        // originY + 77.
        tray = new int[6][6];
        int slot = 0;
        for (slot = 0; slot < tray.length; slot++) {
            tray[slot][0] = -1;
            if (slot == 0) {
                tray[slot][1] = (screenWidth - 22 * tray.length) / 2;
            } else {
                tray[slot][1] = tray[slot - 1][1] + tray[slot - 1][3];
            }
            tray[slot][3] = 22;
            tray[slot][4] = 22;
            tray[slot][2] = originY + (176 - tray[slot][4]) / 2;
            tray[slot][5] = 0;
        }
    }

    /**
     * Static helper to dispatch a move result
     */
    static final void sendMoveTo(TileBoardCanvas tileBoardCanvas, String param) {
        // Lets LinkEffect report a pair it cleared, or a board change, through the private
        // submitResult.
        tileBoardCanvas.submitResult(param);
    }
    
    /**
     * Add an item to the player's inventory tray
     */
    private final void addToTray(int tileType) {
        // An item goes into the first empty slot, so items stay packed from slot 0. A negative
        // type is ignored, and an item that arrives when all six slots are full is dropped without
        // notice.
        if (tileType < 0) {
            return;
        }
        int i = 0;
        for (i = 0; i < tray.length; i++) {
            if (tray[i][0] == -1) {
                tray[i][0] = tileType;
                return;
            }
        }
    }

    /**
     * Rebuilds BaseCanvas.informStr for each seat as label, player info, a full-width space and
     * the seat's received result. The loop length follows informStr, so playerInfo and
     * reviceResultVector must be at least as long.
     */
    public final void refreshLabels() {
        for (int i = 0; i < BaseCanvas.informStr.length; i++) {
            StringBuffer sb = new StringBuffer();
            sb.append(playerLabel(i))
              .append(BaseCanvas.playerInfo[i])
              .append("\u3000")
              .append(BaseCanvas.reviceResultVector[i]);
            BaseCanvas.informStr[i] = sb.toString();
        }
    }

    /**
     * Draws one seat's avatar and name on the waiting screen. With two players the local seat is
     * at the bottom and the other at the top. With four, the local seat is at the bottom, seat 1
     * on the left, seat 2 at the top and seat 3 on the right, while seat 0 takes the place the
     * local seat leaves free: left when local is 1, top when 2, right when 3. Nothing is drawn for
     * a negative seat, a negative turnCount or a seat that is not playing.
     */
    public final void drawPlayerInfo(Graphics g, int posID, int panelWidth) {
        int x = 0, y = 0;
        if (posID < 0) {
            return;
        }
        if (BaseCanvas.turnCount[posID] < 0) {
            return;
        }
        int side = -1;

        if (Room.playerCount == 2) {
            if (posID == BaseCanvas.myPosID) {
                x = originX + (176 - BaseCanvas.avatarWidth / 4) / 2;
                y = originY + 176 - BaseCanvas.avatarHeight - 22;
            } else {
                x = originX + (176 - BaseCanvas.avatarWidth / 4) / 2;
                y = originY + 3;
            }
        } else if (Room.playerCount == 4) {
            if (posID == BaseCanvas.myPosID) {
                x = originX + (176 - BaseCanvas.avatarWidth / 4) / 2;
                y = originY + 176 - BaseCanvas.avatarHeight - 22;
            } else if (posID == 0) {
                if (BaseCanvas.myPosID == 1) {
                    side = 1;
                    x = originX + 4;
                    y = originY + (176 - BaseCanvas.avatarHeight) / 2;
                } else if (BaseCanvas.myPosID == 2) {
                    x = originX + (176 - BaseCanvas.avatarWidth / 4) / 2;
                    y = originY + 3;
                } else if (BaseCanvas.myPosID == 3) {
                    side = 3;
                    x = originX + 176 - BaseCanvas.avatarWidth / 4 - 4;
                    y = originY + (176 - BaseCanvas.avatarHeight) / 2;
                }
            } else if (posID == 1) {
                side = 1;
                x = originX + 4;
                y = originY + (176 - BaseCanvas.avatarHeight) / 2;
            } else if (posID == 2) {
                x = originX + (176 - BaseCanvas.avatarWidth / 4) / 2;
                y = originY + 3;
            } else if (posID == 3) {
                side = 3;
                x = originX + 176 - BaseCanvas.avatarWidth / 4 - 4;
                y = originY + (176 - BaseCanvas.avatarHeight) / 2;
            }
        }

        if (posID < 0 || BaseCanvas.turnCount[posID] < 0 || !BaseCanvas.isPlaying[posID]) {
            return;
        }
        // Side avatars are centred in the side panel width instead of sitting at the board edge;
        // avatarImage.getWidth() / 4 is the width of one of its four frames.
        int iconX = x;
        if (side == 1) {
            iconX = originX + 4 + (panelWidth - BaseCanvas.avatarImage.getWidth() / 4) / 2;
        } else if (side == 3) {
            iconX = originX + 176 - 4 - BaseCanvas.avatarImage.getWidth() / 4 - (panelWidth - BaseCanvas.avatarImage.getWidth() / 4) / 2;
        }

        BaseCanvas.drawFrame(g, BaseCanvas.avatarImage, iconX, y, 4, 1, BaseCanvas.turnCount[posID], 0);
        if (BaseCanvas.playerListArr[posID] == null) {
            return;
        }

        // Bottom and top seats get their name on one centred line under the avatar. In a
        // four-player game these are the local seat, seat 2, and seat 0 when the local seat is 2.
        // Player counts other than 2 and 4 draw no name.
        if (Room.playerCount == 2) {
            g.drawString(BaseCanvas.playerListArr[posID], x + BaseCanvas.avatarWidth / 4 / 2, y + BaseCanvas.avatarImage.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            return;
        } else if (Room.playerCount == 4) {
            if (posID == BaseCanvas.myPosID || posID == 2 || (BaseCanvas.myPosID == 2 && posID == 0)) {
                g.drawString(BaseCanvas.playerListArr[posID], x + BaseCanvas.avatarWidth / 4 / 2, y + BaseCanvas.avatarImage.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }
        } else {
            return;
        }
        // Side players: wrap the name into lines that fit the side panel
        Font f = g.getFont();
        // currentLine collects characters one at a time. Once it grows wider than panelWidth, the
        // previous line, which still fit, is drawn, and currentLine restarts with this character
        // one line lower. With panelWidth 30 and 12-pixel characters, ABCD draws AB, then CD on
        // the next line.
        String currentLine = "";
        String line = "";
        String name = BaseCanvas.playerListArr[posID];
        int lineY = y + BaseCanvas.avatarImage.getHeight() + 2;
        for (int i = 0; i < name.length(); i++) {
            currentLine = currentLine + name.substring(i, i + 1);
            if (f.stringWidth(currentLine) > panelWidth) {
                if (side == 1) {
                    g.drawString(line, originX + 4 + panelWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                } else if (side == 3) {
                    g.drawString(line, originX + 176 - 4 - panelWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                }
                currentLine = name.substring(i, i + 1);
                // Each wrapped line moves down by the font height plus a 2-pixel gap.
                lineY = lineY + f.getHeight() + 2;
            }
            if (i == name.length() - 1) {
                if (side == 1) {
                    g.drawString(currentLine, originX + 4 + panelWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                } else if (side == 3) {
                    g.drawString(currentLine, originX + 176 - 4 - panelWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            line = currentLine;
        }
    }

    /**
     * Taps follow the same flow as keys. A tap on the menu frame opens the game menu unless the
     * game has ended, a tap on the item icon opens the tray, and a tap outside the tray panel
     * closes it. The resulting state then picks the tap handler.
     */
    public final void handlePointer(int x, int y) {
        if (BaseCanvas.hitTest(x, y, BaseCanvas.frameArrX, BaseCanvas.frameArrY, BaseCanvas.frameArrW, BaseCanvas.frameArrH) && state != STATE_WIN && state != STATE_LOSE && state != STATE_FINISHED) {
            GameMenu.show();
            return;
        }
        if (state == STATE_PLAY) {
            // Hit box of the item icon: the icon's own size, 4 pixels from the right screen edge
            // and level with the menu frame.
            if (x > screenWidth - magicMenuImage.getWidth() - 4 && x < screenWidth - 4 && y > BaseCanvas.frameArrY && y < BaseCanvas.frameArrY + magicMenuImage.getHeight()) {
                state = STATE_MAGIC_BAR;
                int sel = selectedSlot();
                if (sel >= 0) {
                    tray[sel][5] = 0;
                }
                if (tray[0][0] != -1) {
                    tray[0][5] = 1;
                }
            }
        } else if (state == STATE_MAGIC_BAR) {
            int pw = downPanelImage.getWidth();
            int ph = downPanelImage.getHeight();
            // The tray panel is centred in the board square. A tap outside its rectangle returns
            // to play, and the same tap is then handled as a board tap.
            if (x < originX + (176 - pw) / 2 || x > originX + (176 - pw) / 2 + pw || y < originY + (176 - ph) / 2 || y > originY + (176 - ph) / 2 + ph) {
                state = STATE_PLAY;
            }
        }

        switch (state) {
            default:
                return;
            case STATE_PLAY:
                handleBoardTap(x, y);
                return;
            case STATE_MAGIC_BAR:
                handleTrayTap(x, y);
                return;
            case STATE_FINISHED:
                GameMidlet.display.setCurrent(returnScreen);
                return;
            case STATE_LOSE:
                BaseCanvas.stateName = -4;
                return;
            case STATE_WIN:
                BaseCanvas.stateName = -4;
                break;
        }
    }

    /**
     * Starts a round from a server message: it resets per-round state, rebuilds the 8 by 9 board
     * from the map parameter, starts the timer and repaints. In the map, commas separate rows and
     * semicolons separate cells, so a first row of "5;-1;7" gives cells 5, -1 and 7 in row 0, and
     * a negative value is an empty cell.
     */
    protected final void loadMap(Message it) {
        BaseCanvas.timeMax = 1800;
        state = STATE_PLAY;
        resetState();
        tiles = null;
        tiles = new int[8][9];
        tileFilled = null;
        tileFilled = new int[8][9];
        String s = it.getParam("map");
        if (s != null && s.indexOf(';') > 0) {
            Vector rows = Message.split(s, ',');
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    Vector cells = Message.split((String) rows.elementAt(i), ';');
                    if (cells != null) {
                        for (int j = 0; j < cells.size(); j++) {
                            // The cast to byte keeps values from -128 to 127 unchanged. Cells with
                            // a non-negative type count as playable in tileFilled.
                            tiles[i][j] = (byte) Message.toInt((String) cells.elementAt(j));
                            if (tiles[i][j] >= 0) {
                                tileFilled[i][j] = 1;
                            } else {
                                tileFilled[i][j] = 0;
                            }
                        }
                    }
                }
            }
        }
        startTimer();
        BaseCanvas.refresh();
    }

    /**
     * Restores a game in progress. loadMap rebuilds tiles and resets scores, then stateName,
     * tileFilled, scores and the local seat are overwritten from the message. The order matters,
     * because loadMap would otherwise clear the values set after it.
     */
    private final void restoreState(Message it) {
        loadMap(it);
        BaseCanvas.stateName = it.getInt("CurClientState");
        it.getInt("CurwhosTurn");
        String s = it.getParam("mapArr");
        if (s != null && s.indexOf(';') > 0) {
            Vector rows = Message.split(s, ',');
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    Vector cells = Message.split((String) rows.elementAt(i), ';');
                    if (cells != null) {
                        for (int j = 0; j < cells.size(); j++) {
                            // mapArr replaces tileFilled so that cells cleared before the restore
                            // still count toward clearedPercent, while the tiles themselves come
                            // from map.
                            tileFilled[i][j] = Message.toInt((String) cells.elementAt(j));
                        }
                    }
                }
            }
        }
        s = it.getParam("score");
        if (s != null && s.indexOf(';') > 0) {
            Vector values = Message.split(s, ';');
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    // Scores arrive separated by semicolons, in seat order.
                    scores[i] = Message.toInt((String) values.elementAt(i));
                }
            }
        }
        BaseCanvas.myPosID = it.getInt("myTurn");
        BaseCanvas.refresh();
    }

    /**
     * Core pathfinding algorithm: determines if two tiles can be connected
     * within the allowed number of corners. Returns the corner coordinates
     * if a valid path exists, or null otherwise.
     */
    public final int[] findPath(int x1, int y1, int x2, int y2) {
        // Arguments are column then row for each tile. The result holds up to two corners as (col,
        // row, col, row); all -1 means a direct link, and unused corner slots stay -1. Identical
        // cells give null, so picking the same tile twice never matches it with itself.
        int[] result = new int[4];
        result[0] = -1;
        result[1] = -1;
        result[2] = -1;
        result[3] = -1;

        if (x1 == x2 && y1 == y2) return null;
        // Orthogonal neighbours always connect, whatever the other cells hold.
        if (x1 + 1 == x2 && y1 == y2) return result;
        if (x1 - 1 == x2 && y1 == y2) return result;
        if (x1 == x2 && y1 + 1 == y2) return result;
        if (x1 == x2 && y1 - 1 == y2) return result;

        // First tries paths whose horizontal leg runs along some row called start: a vertical leg
        // from each tile to that row, then along the row between the two columns. Only rows inside
        // the grid are tried, from 0 to 7, and the first clear one wins, so the path found is not
        // always the shortest.
        if (x1 != x2) {
            for (int start = 0; start < 8; start++) {
                int lenA = Math.abs(y1 - start);
                int lenB = Math.abs(y2 - start);
                int lenC = Math.abs(x1 - x2);

                boolean pathAClear = true;
                // Checks column x1 between row start and the tile, leaving out the tile's own
                // cell: for y1 = 5 and start = 2 that is rows 2, 3 and 4.
                for (int i = 0; i < lenA; i++) {
                    if (y1 > start) {
                        if (tiles[start + i][x1] != -1) {
                            pathAClear = false;
                            break;
                        }
                    } else {
                        if (tiles[start - i][x1] != -1) {
                            pathAClear = false;
                            break;
                        }
                    }
                }
                if (!pathAClear) continue;

                boolean pathBClear = true;
                for (int i = 0; i < lenB; i++) {
                    if (y2 > start) {
                        if (tiles[start + i][x2] != -1) {
                            pathBClear = false;
                            break;
                        }
                    } else {
                        if (tiles[start - i][x2] != -1) {
                            pathBClear = false;
                            break;
                        }
                    }
                }
                if (!pathBClear) continue;

                boolean hClear = true;
                // Checks row start from the smaller column up to, but not including, the larger
                // one. The first cell is skipped when it is that tile's own cell. The larger
                // column's cell is either covered by its vertical leg or is the other tile.
                for (int i = 0; i < lenC; i++) {
                    if (x1 > x2) {
                        if (y2 == start && i == 0) continue;
                        if (tiles[start][x2 + i] != -1) {
                            hClear = false;
                            break;
                        }
                    } else {
                        if (y1 == start && i == 0) continue;
                        if (tiles[start][x1 + i] != -1) {
                            hClear = false;
                            break;
                        }
                    }
                }
                if (!hClear) continue;

                // Straight line: no corners
                if (start == y1 && start == y2) return result;
                // One corner when a tile lies on row start, placed in the other tile's column; two
                // corners otherwise, ordered by column, so the caller must work out which corner
                // touches which tile. Tiles (1,2) and (4,6) with start 2 give a single corner at
                // (4,2).
                if (start == y1) { result[0] = x2; result[1] = start; }
                else if (start == y2) { result[0] = x1; result[1] = start; }
                else {
                    result[0] = Math.min(x1, x2); result[1] = start;
                    result[2] = Math.max(x1, x2); result[3] = start;
                }
                return result;
            }
        }

        // Same search turned ninety degrees: a vertical leg along column start, from 0 to 8,
        // joined to each tile by a horizontal leg in its row. It also handles tiles in the same
        // column, which the row search skips.
        if (y1 != y2) {
            for (int start = 0; start < 9; start++) {
                int lenA = Math.abs(x1 - start);
                int lenB = Math.abs(x2 - start);
                int lenC = Math.abs(y1 - y2);

                boolean pathAClear = true;
                for (int i = 0; i < lenA; i++) {
                    if (x1 > start) {
                        if (tiles[y1][start + i] != -1) {
                            pathAClear = false;
                            break;
                        }
                    } else {
                        if (tiles[y1][start - i] != -1) {
                            pathAClear = false;
                            break;
                        }
                    }
                }
                if (!pathAClear) continue;

                boolean pathBClear = true;
                for (int i = 0; i < lenB; i++) {
                    if (x2 > start) {
                        if (tiles[y2][start + i] != -1) {
                            pathBClear = false;
                            break;
                        }
                    } else {
                        if (tiles[y2][start - i] != -1) {
                            pathBClear = false;
                            break;
                        }
                    }
                }
                if (!pathBClear) continue;

                boolean vClear = true;
                for (int i = 0; i < lenC; i++) {
                    if (y1 > y2) {
                        if (x2 == start && i == 0) continue;
                        if (tiles[y2 + i][start] != -1) {
                            vClear = false;
                            break;
                        }
                    } else {
                        if (x1 == start && i == 0) continue;
                        if (tiles[y1 + i][start] != -1) {
                            vClear = false;
                            break;
                        }
                    }
                }
                if (!vClear) continue;

                // Straight line: no corners
                if (start == x1 && start == x2) return result;
                // When start equals x1 the path runs down column x1 to row y2, so the corner is
                // (x1, y2). When start equals x2 the corner is (x2, y1). Otherwise there are two
                // corners in column start, ordered by row.
                if (start == x1) { result[0] = x1; result[1] = y2; }
                else if (start == x2) { result[0] = x2; result[1] = y1; }
                else {
                    result[0] = start; result[1] = Math.min(y1, y2);
                    result[2] = start; result[3] = Math.max(y1, y2);
                }
                return result;
            }
        }
        // No path with at most two corners exists inside the grid.
        return null;
    }

    /**
     * Returns the percent of the map's cells that are now empty, rounded down: with 72 filled
     * cells of which 18 are cleared, 1800 / 72 gives "25". Cells refilled by spawnPair lower it
     * again.
     */
    private final String clearedPercent() {
        int filledCount = 0;
        int clearedCount = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 9; col++) {
                if (tileFilled[row][col] == 1) {
                    filledCount++;
                    if (tiles[row][col] == -1) {
                        clearedCount++;
                    }
                }
            }
        }
        return Integer.toString(clearedCount * 100 / filledCount);
    }

    /**
     * Index of the first slot whose selected flag is set, or -1 when none is.
     */
    private final int selectedSlot() {
        int i = 0;
        for (i = 0; i < tray.length; i++) {
            if (tray[i][5] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears per-round data: combos, scores resized to the current Room.playerCount, selection,
     * cursor, queued effects, tick counters and tray items. Slot selected flags are left as they
     * were. Needs the tray that loadResources allocates.
     */
    public final void resetState() {
        int i = 0;
        for (i = 0; i < 4; i++) {
            maxCombos[i] = 0;
        }
        comboCount = 0;
        scores = null;
        scores = new int[Room.playerCount];
        for (i = 0; i < scores.length; i++) {
            scores[i] = 0;
        }
        selCol = -1;
        selRow = -1;
        cursorRow = 0;
        cursorCol = 0;
        tickCount = 0;
        effects.removeAllElements();
        delayTicks = 15;
        busyTicks = -1;
        for (i = 0; i < maxCombos.length; i++) {
            maxCombos[i] = 0;
        }
        for (i = 0; i < tray.length; i++) {
            tray[i][0] = -1;
        }
        comboCount = 0;
        returnScreen = null;
    }

    /**
     * Board input is ignored while a wait effect counts busyTicks down from 49 to 1.
     */
    private final void handleBoardKey(int keyCode, int gameAction) {
        if (busyTicks > 0 && busyTicks < 50) {
            return;
        }
        int hasTile;
        switch (gameAction) {
            default:
                return;
            // Right from column 8 wraps to column 0 and left from column 0 wraps to column 8; rows
            // wrap between 0 and 7 the same way.
            case Canvas.RIGHT:
                // Navigate right, skip empty columns
                if (cursorCol < 8) {
                    cursorCol++;
                } else {
                    cursorCol = 0;
                }
                while (cursorCol < 8) {
                    hasTile = 0;
                    for (int i = 0; i < 8; i++) {
                        if (tiles[i][cursorCol] >= 0) {
                            hasTile = 1;
                            break;
                        }
                    }
                    if (hasTile != 0) {
                        return;
                    }
                    cursorCol++;
                }
                return;
            case Canvas.LEFT:
                // Navigate left, skip empty columns
                if (cursorCol > 0) {
                    cursorCol--;
                } else {
                    cursorCol = 8;
                }
                while (cursorCol > 0) {
                    hasTile = 0;
                    for (int i = 0; i < 8; i++) {
                        if (tiles[i][cursorCol] >= 0) {
                            hasTile = 1;
                            break;
                        }
                    }
                    if (hasTile != 0) {
                        return;
                    }
                    cursorCol--;
                }
                return;
            case Canvas.UP:
                // Navigate up, skip empty rows
                if (cursorRow > 0) {
                    cursorRow--;
                } else {
                    cursorRow = 7;
                }
                while (cursorRow > 0) {
                    hasTile = 0;
                    for (int i = 0; i < 9; i++) {
                        if (tiles[cursorRow][i] >= 0) {
                            hasTile = 1;
                            break;
                        }
                    }
                    if (hasTile != 0) {
                        return;
                    }
                    cursorRow--;
                }
                return;
            case Canvas.DOWN:
                // Navigate down, skip empty rows
                if (cursorRow < 7) {
                    cursorRow++;
                } else {
                    cursorRow = 0;
                }
                while (cursorRow < 7) {
                    hasTile = 0;
                    for (int i = 0; i < 9; i++) {
                        if (tiles[cursorRow][i] >= 0) {
                            hasTile = 1;
                            break;
                        }
                    }
                    if (hasTile != 0) {
                        return;
                    }
                    cursorRow++;
                }
                return;
            case Canvas.FIRE:
                // Attempt to clear a pair
                {
                    // An empty cell breaks the combo but keeps any pending selection.
                    if (tiles[cursorRow][cursorCol] == -1) {
                        // Selecting empty cell breaks combo
                        if (comboCount > maxCombos[BaseCanvas.myPosID]) {
                            maxCombos[BaseCanvas.myPosID] = comboCount;
                        }
                        comboCount = 0;
                        return;
                    }
                    // First pick of a pair: remember it and wait for the second.
                    if (selCol == -1) {
                        selCol = cursorCol;
                        selRow = cursorRow;
                        return;
                    }
                    // A mismatch and a missing path both play sound 1, end the combo and make the
                    // new cell the pending selection, so a new pair can start without picking the
                    // tile again.
                    if (tiles[selRow][selCol] != tiles[cursorRow][cursorCol]) {
                        // Different tile type: select the new tile instead
                        GameController.playSound(1);
                        if (comboCount > maxCombos[BaseCanvas.myPosID]) {
                            maxCombos[BaseCanvas.myPosID] = comboCount;
                        }
                        comboCount = 0;
                        selCol = cursorCol;
                        selRow = cursorRow;
                        return;
                    }
                    // Picking the selected tile again also lands here, because findPath returns
                    // null for equal cells.
                    int[] links = findPath(selCol, selRow, cursorCol, cursorRow);
                    if (links == null) {
                        GameController.playSound(1);
                        if (comboCount > maxCombos[BaseCanvas.myPosID]) {
                            maxCombos[BaseCanvas.myPosID] = comboCount;
                        }
                        comboCount = 0;
                        selCol = cursorCol;
                        selRow = cursorRow;
                        return;
                    }

                    // Valid pair: play sound, update combo, collect item
                    GameController.playSound(0);
                    comboCount++;
                    if (comboCount > maxCombos[BaseCanvas.myPosID]) {
                        maxCombos[BaseCanvas.myPosID] = comboCount;
                    }
                    // A cleared tile of type below 5 is an item, and one copy goes to the tray per
                    // pair.
                    if (tiles[cursorRow][cursorCol] < 5) {
                        addToTray(tiles[cursorRow][cursorCol]);
                    }
                    // Tiles are cleared before submitResult so that clearedPercent already counts
                    // this pair.
                    tiles[selRow][selCol] = -1;
                    tiles[cursorRow][cursorCol] = -1;
                    // The move is sent as "row,col;row,col", selected tile first, for example
                    // "3,1;3,4".
                    submitResult(selRow + "," + selCol + ";" + cursorRow + "," + cursorCol);
                    LinkEffect effect = new LinkEffect(this);
                    effect.effectType = 5;
                    effect.fromCol = selCol;
                    effect.fromRow = selRow;
                    effect.toCol = cursorCol;
                    effect.toRow = cursorRow;
                    // findPath orders two corners by column or by row; this swaps them so that
                    // bend1 is the corner next to the selected tile, which drawMovePath draws
                    // first. With one corner the test always keeps it as bend1; with none, both
                    // bends stay -1.
                    if (selCol == links[0] || selRow == links[1]) {
                        effect.bend1Col = links[0];
                        effect.bend1Row = links[1];
                        effect.bend2Col = links[2];
                        effect.bend2Row = links[3];
                    } else {
                        effect.bend1Col = links[2];
                        effect.bend1Row = links[3];
                        effect.bend2Col = links[0];
                        effect.bend2Row = links[1];
                    }
                    effects.addElement(effect);
                    selCol = -1;
                    selRow = -1;
                    break;
                }
        }
    }

    /**
     * Tray keys need a selected slot. Left and right move the flag, but right stops at an empty
     * slot, so the flag always rests on an item.
     */
    private final void handleTrayKey(int keyCode, int gameAction) {
        int i;
        int slot = selectedSlot();
        if (slot == -1) {
            return;
        }
        if (gameAction == Canvas.LEFT) {
            // Move selection left
            if (slot > 0) {
                tray[slot][5] = 0;
                tray[slot - 1][5] = 1;
            }
            return;
        }
        if (gameAction == Canvas.RIGHT) {
            // Move selection right
            if (slot == tray.length - 1) {
                return;
            }
            if (slot < tray.length - 1 && tray[slot + 1][0] >= 0) {
                tray[slot][5] = 0;
                tray[slot + 1][5] = 1;
            }
            return;
        }
        if (gameAction != Canvas.FIRE) {
            return;
        }

        // Use the selected item
        if (tray[slot][0] != 0 && tray[slot][0] != 1 && tray[slot][0] != 2) {
            // Send item use to server
            sendTrayUse(slot);
            // Remove from tray
            for (i = slot; i < tray.length; i++) {
                // Removing an item shifts every later slot one to the left and empties the last,
                // which keeps items packed from slot 0: using slot 1 of [2, 3, 4, -1, ...] leaves
                // [2, 4, -1, ...].
                if (i == tray.length - 1) {
                    tray[i][0] = -1;
                } else {
                    tray[i][0] = tray[i + 1][0];
                }
            }
            // If the used slot is now empty, it held the last item. The flag moves to the previous
            // slot, or is dropped when slot 0 emptied, and then nothing is selected until the tray
            // is reopened.
            if (tray[slot][0] == -1) {
                tray[slot][5] = 0;
                if (slot > 0) {
                    tray[slot - 1][5] = 1;
                }
            }
            return;
        }
        // Items 0, 1 and 2 act locally as a queued LinkEffect of the same type (hint, shuffle,
        // auto-clear); other items are only sent to the server.
        int effectType = tray[slot][0];
        LinkEffect effect = new LinkEffect(this);
        effect.effectType = effectType;
        effects.addElement(effect);
        for (i = slot; i < tray.length; i++) {
            if (i == tray.length - 1) {
                tray[i][0] = -1;
            } else {
                tray[i][0] = tray[i + 1][0];
            }
        }
        if (tray[slot][0] == -1) {
            tray[slot][5] = 0;
            if (slot > 0) {
                tray[slot - 1][5] = 1;
            }
        }
    }

    /**
     * Handles a touch pick on the board with the same rules as FIRE in handleBoardKey, but plays
     * no sounds.
     */
    private final void handleBoardTap(int x, int y) {
        if (busyTicks > 0 && busyTicks < 50) {
            return;
        }
        // Converts pixels to a cell: a tap at gridY + 40 is row 2 (40 / 18). Taps left of or above
        // the grid are rejected separately, because integer division rounds -17..-1 toward zero
        // and would map them to row or column 0.
        int cellRow = (y - gridY) / 18;
        int cellCol = (x - gridX) / 18;
        if (cellCol < 0 || cellCol >= 9 || cellRow < 0 || cellRow >= 8 || y <= gridY || x <= gridX) {
            return;
        }
        // A tap also moves the keyboard cursor to the tapped cell.
        cursorCol = cellCol;
        cursorRow = cellRow;
        if (tiles[cursorRow][cursorCol] == -1) {
            if (comboCount > maxCombos[BaseCanvas.myPosID]) {
                maxCombos[BaseCanvas.myPosID] = comboCount;
            }
            comboCount = 0;
            return;
        }
        if (selCol == -1) {
            selCol = cursorCol;
            selRow = cursorRow;
            return;
        }
        if (tiles[selRow][selCol] != tiles[cursorRow][cursorCol]) {
            if (comboCount > maxCombos[BaseCanvas.myPosID]) {
                maxCombos[BaseCanvas.myPosID] = comboCount;
            }
            comboCount = 0;
            selCol = cursorCol;
            selRow = cursorRow;
            return;
        }
        int[] links = findPath(selCol, selRow, cursorCol, cursorRow);
        if (links == null) {
            if (comboCount > maxCombos[BaseCanvas.myPosID]) {
                maxCombos[BaseCanvas.myPosID] = comboCount;
            }
            comboCount = 0;
            selCol = cursorCol;
            selRow = cursorRow;
            return;
        }

        // Valid pair found
        comboCount++;
        if (comboCount > maxCombos[BaseCanvas.myPosID]) {
            maxCombos[BaseCanvas.myPosID] = comboCount;
        }
        if (tiles[cursorRow][cursorCol] < 5) {
            addToTray(tiles[cursorRow][cursorCol]);
        }
        tiles[selRow][selCol] = -1;
        tiles[cursorRow][cursorCol] = -1;
        submitResult(selRow + "," + selCol + ";" + cursorRow + "," + cursorCol);
        LinkEffect effect = new LinkEffect(this);
        effect.effectType = 5;
        effect.fromCol = selCol;
        effect.fromRow = selRow;
        effect.toCol = cursorCol;
        effect.toRow = cursorRow;
        if (selCol == links[0] || selRow == links[1]) {
            effect.bend1Col = links[0];
            effect.bend1Row = links[1];
            effect.bend2Col = links[2];
            effect.bend2Row = links[3];
        } else {
            effect.bend1Col = links[2];
            effect.bend1Row = links[3];
            effect.bend2Col = links[0];
            effect.bend2Row = links[1];
        }
        effects.addElement(effect);
        selCol = -1;
        selRow = -1;
    }

    /**
     * A tap on a slot other than the selected one only moves the selection. A tap on the selected
     * slot uses its item, so using another item takes two taps. Empty slots and taps outside the
     * slots are ignored.
     */
    private final void handleTrayTap(int x, int y) {
        int tappedSlot = -1;
        int slot = selectedSlot();
        if (slot == -1) {
            return;
        }
        for (int i = 0; i < tray.length; i++) {
            // Edges are inclusive, so a tap on the border shared by two neighbouring slots selects
            // the lower-indexed one.
            if (x >= tray[i][1] && x <= tray[i][1] + tray[i][3] && y >= tray[i][2] && y <= tray[i][2] + tray[i][4]) {
                tappedSlot = i;
                break;
            }
        }
        if (tappedSlot == -1) {
            return;
        }

        // Ignore empty slots
        if (tray[tappedSlot][0] < 0) {
            return;
        }
        if (tappedSlot != slot) {
            // Deselect the current slot, select the tapped slot
            for (int i = 0; i < tray.length; i++) {
                tray[slot][5] = 0;
            }
            tray[tappedSlot][5] = 1;
            return;
        }

        // Use the selected item
        if (tray[slot][0] != 0 && tray[slot][0] != 1 && tray[slot][0] != 2) {
            sendTrayUse(slot);
            // Shift tray items left
            for (int i = slot; i < tray.length; i++) {
                if (i == tray.length - 1) {
                    tray[i][0] = -1;
                } else {
                    tray[i][0] = tray[i + 1][0];
                }
            }
            if (tray[slot][0] == -1) {
                tray[slot][5] = 0;
                if (slot > 0) {
                    tray[slot - 1][5] = 1;
                }
            }
            return;
        }
        int effectType = tray[slot][0];
        LinkEffect effect = new LinkEffect(this);
        effect.effectType = effectType;
        effects.addElement(effect);
        // Shift tray items left
        for (int i = slot; i < tray.length; i++) {
            if (i == tray.length - 1) {
                tray[i][0] = -1;
            } else {
                tray[i][0] = tray[i + 1][0];
            }
        }
        if (tray[slot][0] == -1) {
            tray[slot][5] = 0;
            if (slot > 0) {
                tray[slot - 1][5] = 1;
            }
        }
    }

    /**
     * Main board rendering: tiles, cursor, scoreboard, and menus
     */
    private final void drawBoard(Graphics g) {
        // Draws one frame in this order: background, tiles, effects, cursor, score panel, menu
        // icons and any overlay, so later parts paint over earlier ones.
        int i;
        boolean drawCursor = true;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(boardImage, originX, originY, Graphics.LEFT | Graphics.TOP);

        // Draw tiles
        for (i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                // The pending selection is hidden on frames where blinkOn is false.
                if (tiles[i][j] == -1) {
                    // Empty cell
                } else if (j == selCol && i == selRow && !blinkOn) {
                    // Blink selected tile
                } else {
                    g.drawImage(tileImages[tiles[i][j]], gridX + j * 18, gridY + i * 18, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Start the next queued effect
        startNextEffect();

        // Item effects (types 0 to 4) draw only once started and after delayTicks has fallen below
        // 0. Move animations (type 5) draw on every frame.
        LinkEffect effect = null;
        for (i = 0; i < effects.size(); i++) {
            effect = (LinkEffect) effects.elementAt(i);
            switch (effect.effectType) {
                default:
                    break;
                case 0:
                    if (delayTicks >= 0) {
                        break;
                    } else if (!effect.started) {
                        break;
                    } else {
                        effect.drawHintPath(g);
                        break;
                    }
                case 1:
                    if (delayTicks >= 0) {
                        break;
                    } else if (!effect.started) {
                        break;
                    } else {
                        effect.shuffleBoard(g);
                        break;
                    }
                case 2:
                    if (delayTicks >= 0) {
                        continue;
                    } else if (!effect.started) {
                        continue;
                    } else {
                        effect.autoClearPair(g);
                        continue;
                    }
                case 3:
                    if (delayTicks >= 0) {
                        continue;
                    } else if (!effect.started) {
                        continue;
                    } else {
                        effect.spawnPair(g);
                        continue;
                    }
                case 4:
                    if (delayTicks >= 0) {
                        continue;
                    } else if (!effect.started) {
                        continue;
                    } else {
                        effect.drawWait(g);
                        continue;
                    }
                case 5:
                    effect.drawMovePath(g);
                    // The cursor is not drawn while it sits on either end of a running move
                    // animation.
                    if ((cursorCol != effect.fromCol || cursorRow != effect.fromRow) && (cursorCol != effect.toCol || cursorRow != effect.toRow)) {
                        continue;
                    } else {
                        drawCursor = false;
                        continue;
                    }
            }
        }

        // Draw cursor
        if (state == STATE_PLAY && drawCursor && (busyTicks <= 0 || busyTicks >= 50)) {
            // A red 17 by 17 frame inside the 18-pixel cell, drawn only in play, when no move
            // animation is on the cell, and not during a wait countdown.
            g.setColor(255, 0, 0);
            g.drawRect(gridX + cursorCol * 18, gridY + cursorRow * 18, 17, 17);
        }

        // Draw scoreboard
        if (!offlineMode) {
            // Multiplayer scoreboard
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            g.setColor(0, 0, 255);
            g.fillRect(panelX, panelY, 169, 24);
            g.setColor(51, 51, 204);
            g.drawLine(panelX, 24 + panelY, panelX + 168, panelY + 24);
            g.setColor(102, 102, 255);
            g.drawLine(panelX, 24 + panelY + 1, panelX + 168, panelY + 24 + 1);
            // Box width per seat is (162 - 2 * players) / players, which is 79 for two players and
            // 38 for four; boxes are 3 pixels apart.
            int boxW = (162 - 2 * Room.playerCount) / Room.playerCount;
            for (i = 0; i < scores.length; i++) {
                g.setColor(0);
                g.fillRect(panelX + boxW * i + 3 + i * 3, panelY + 2, boxW, 20);
                g.setColor(0, 255, 255);
                g.drawRect(panelX + boxW * i + 3 + i * 3, panelY + 2, boxW, 20);
            }
            i = 0;
            g.setColor(0, 255, 0);
            for (i = 0; i < scores.length; i++) {
                int textX;
                // The local score always goes in the first box, and the other seats follow in seat
                // order: with two players and local seat 1, seat 0's score shows in the second
                // box.
                if (i == BaseCanvas.myPosID) {
                    textX = panelX + 3 + boxW / 2;
                } else {
                    int pos;
                    if (i < BaseCanvas.myPosID) {
                        pos = i + 1;
                    } else {
                        pos = i;
                    }
                    textX = panelX + pos * boxW + 3 + pos * 3 + boxW / 2;
                }
                g.drawString(scores[i] + "%", textX, panelY + (24 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Offline scoreboard
            g.setColor(0, 0, 255);
            g.fillRect(panelX, panelY, 169, 24);
            g.setColor(51, 51, 204);
            g.drawLine(panelX, 24 + panelY, panelX + 168, panelY + 24);
            g.setColor(102, 102, 255);
            g.drawLine(panelX, 24 + panelY + 1, panelX + 168, panelY + 24 + 1);
            g.setColor(0);
            g.fillRect(panelX + 2, panelY + 2, 164, 20);
            g.setColor(0, 255, 255);
            g.drawRect(panelX + 2, panelY + 2, 164, 20);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            // Offline play shows only the local cleared percent, computed again on each frame.
            g.drawString(clearedPercent() + "%", panelX + 84, panelY + (24 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }

        // Draw menu
        if (BaseCanvas.frameShow && state != STATE_WIN && state != STATE_LOSE && state != STATE_FINISHED) {
            // The item icon and the menu frame are hidden once the game has ended; these are the
            // same areas that handlePointer reacts to.
            g.drawImage(magicMenuImage, screenWidth - magicMenuImage.getWidth() - 4, BaseCanvas.frameArrY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(BaseCanvas.frameImage, BaseCanvas.frameArrX, BaseCanvas.frameArrY, Graphics.LEFT | Graphics.TOP);
        }

        // Draw state overlays
        if (state == STATE_MAGIC_BAR) {
            drawTray(g);
        } else if (state == STATE_LOSE || state == STATE_WIN || state == STATE_FINISHED) {
            drawResult(g);
        }
    }

    /**
     * Render the item tray popup
     */
    private final void drawTray(Graphics g) {
        // Each slot shows its item as one frame of the five-frame magicImage. The selected slot
        // blinks with blinkOn and has an arrow centred above it.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.drawImage(downPanelImage, originX + (176 - downPanelImage.getWidth()) / 2, originY + (176 - downPanelImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < tray.length; i++) {
            if (tray[i][0] >= 0 && tray[i][0] <= 5) {
                if ((tray[i][5] == 1 && blinkOn) || tray[i][5] == 0) {
                    BaseCanvas.drawFrame(g, magicImage, tray[i][1], tray[i][2], 5, 1, tray[i][0], 0);
                }
                if (tray[i][5] == 1) {
                    g.drawImage(arrowImage, tray[i][1] + tray[i][3] / 2 - arrowImage.getWidth() / 2, tray[i][2] - arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Draw game result overlay (win/lose/finished)
     */
    private final void drawResult(Graphics g) {
        // The result text is centred at gridX + 88, gridY + 88, with a prompt line below it; any
        // drawing error only ends this overlay.
        try {
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            String result;
            if (state == STATE_LOSE) {
                result = "你输了！";
            } else if (state == STATE_WIN) {
                result = "你赢了！";
            } else {
                result = "练习结束！";
            }
            g.drawString(result, gridX + 88, gridY + 88, Graphics.TOP | Graphics.HCENTER);
            g.drawString("任意键继续...", gridX + 88, g.getFont().getHeight() + 2 + gridY + 88, Graphics.TOP | Graphics.HCENTER);
            return;
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Render waiting screen with info bars and player portraits
     */
    private final void drawWaiting(Graphics g) {
        // The box is as wide as the first line plus 4 and two lines tall, centred in the board.
        // Its second line shows joined players over the room size, for example [1/4].
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(boardImage, originX, originY, Graphics.LEFT | Graphics.TOP);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);

        String line1 = "请等待...";
        String line2 = "[" + BaseCanvas.joinedCount + "/" + Room.playerCount + "]";
        int boxW = g.getFont().stringWidth(line1) + 4;
        int boxH = g.getFont().getHeight() * 2 + 6;
        int boxX = originX + (176 - boxW) / 2;
        int boxY = originY + (176 - boxH) / 2;

        BaseCanvas.drawBox(g, boxX, boxY, boxW, boxH);
        g.setColor(0);
        g.drawString(line1, boxX + (boxW - font.stringWidth(line1)) / 2, boxY + 2, Graphics.LEFT | Graphics.TOP);
        g.drawString(line2, boxX + (boxW - font.stringWidth(line2)) / 2, boxY + 2 + font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);

        try {
            for (int i = 0; i < Room.playerCount; i++) {
                // Side names are limited to the width between the board edge and the box, minus 2.
                // An error stops drawing the remaining seats but not the rest of the frame.
                drawPlayerInfo(g, i, (176 - boxW) / 2 - 2);
            }
        } catch (Exception e) { }

        if (BaseCanvas.frameShow) {
            g.drawImage(BaseCanvas.frameImage, BaseCanvas.frameArrX, BaseCanvas.frameArrY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Message 25 restores a saved game. Message 203 carries a seat's score and best combo plus a
     * result, and message 202 is an item use whose value below 5 queues the matching local effect.
     * Other message types are ignored.
     */
    public final void onServerMessage(Message it) {
        int messageID = it.getType();
        switch (messageID) {
            default:
                return;
            case 25:
                restoreState(it);
                return;
            case 203:
                {
                    // Result 1 sets STATE_WIN and result 2 sets STATE_LOSE; any other value only
                    // updates the seat's score and combo.
                    if (scores != null && maxCombos != null) {
                        int posID = Integer.parseInt(it.getParam("posID"));
                        int score = Integer.parseInt(it.getParam("score"));
                        int maxCombo = Integer.parseInt(it.getParam("LianJi"));
                        scores[posID] = score;
                        maxCombos[posID] = maxCombo;
                        int result = Integer.parseInt(it.getParam("result"));
                        if (result == 1) {
                            state = STATE_WIN;
                            GameController.playSound(3);
                            ResultHandler.onResult(it);
                            return;
                        } else if (result == 2) {
                            state = STATE_LOSE;
                            GameController.playSound(3);
                            ResultHandler.onResult(it);
                            return;
                        }
                    }
                    return;
                }
            case 202:
                // Items arriving here include 3 and 4, which the tray never runs locally, so
                // spawned pairs and wait screens come only from server messages.
                int popValue = Integer.parseInt(it.getParam("value"));
                if (popValue < 5) {
                    LinkEffect effect = new LinkEffect(this);
                    effect.effectType = popValue;
                    effects.addElement(effect);
                    break;
                } else {
                    break;
                }
        }
    }

    /**
     * Game timer tick: every 30 ticks, shuffles the board if no pair can be cleared.
     */
    public final void onTick() {
        // tickCount resets only when a shuffle is queued; while a move exists, the check repeats
        // every 30 calls. findPathOf builds a throwaway effect just to run the search.
        try {
            tickCount++;
            if (tickCount % 30 == 0 && state == STATE_PLAY) {
                LinkEffect effect = new LinkEffect(this);
                int[] pair = LinkEffect.findPathOf(effect);
                if (pair == null) {
                    effect.effectType = 1;
                    effects.addElement(effect);
                    tickCount = 0;
                    return;
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Send a magic item use event to the server
     */
    private final void sendTrayUse(int slot) {
        // Offline, the caller still removes the item from the tray, but nothing is sent. Online
        // the message is "202&posID=<seat>&value=<item>".
        if (offlineMode) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(202));
        sb.append("&posID=").append(BaseCanvas.myPosID);
        sb.append("&value=").append(tray[slot][0]);
        GameController.getInstance().send(sb.toString());
    }

    /**
     * Submit a move result to the server
     */
    private final void submitResult(String param) {
        // Offline, reaching 100 percent ends the practice game locally and nothing is sent.
        // Online, the message carries seat, cleared percent and best combo, plus
        // "&m=row,col;row,col" when a move is given, and the local score is then set from the same
        // percent. A null param, as from spawnPair, reports only the score.
        String percent = clearedPercent();
        if (offlineMode) {
            if (Integer.parseInt(percent) >= 100) {
                state = STATE_FINISHED;
            }
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(203));
        sb.append("&posID=").append(BaseCanvas.myPosID);
        sb.append("&score=").append(percent);
        sb.append("&LianJi=").append(Integer.toString(maxCombos[BaseCanvas.myPosID]));
        if (param != null) {
            sb.append("&m=").append(param);
        }
        GameController.getInstance().send(sb.toString());
        scores[BaseCanvas.myPosID] = Integer.parseInt(percent);
    }

    // Start the next queued non-move effect once no other effect is running
    private final void startNextEffect() {
        // Move animations (type 5) are never marked started, so they never block this. An item
        // effect counts as running from here until it removes itself.
        if (state != STATE_PLAY) {
            return;
        }
        int i = 0;
        for (i = 0; i < effects.size(); i++) {
            if (((LinkEffect) effects.elementAt(i)).started) {
                return;
            }
        }
        // Find first non-move effect and start it
        for (i = 0; i < effects.size(); i++) {
            LinkEffect effect = (LinkEffect) effects.elementAt(i);
            if (effect.effectType != 5) {
                // Resetting delayTicks to 15 gives the new effect its 16-tick pause. A wait effect
                // also sets busyTicks to 50, which leaves input open until drawWait first lowers
                // it.
                delayTicks = 15;
                if (effect.effectType == 4) {
                    busyTicks = 50;
                }
                effect.started = true;
                return;
            }
        }
    }

    /**
     * Replaces any running timer so that a reloaded map never has two ticking tasks. On each 200
     * ms tick while this canvas class is on screen, it lowers delayTicks, flips blinkOn and
     * requests a repaint; ticks while another screen shows do nothing.
     */
    private final void startTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = null;
        timerTask = new TimerTask() {
            public final void run() {
                String current = GameMidlet.display.getCurrent().getClass().getName();
                if (current.indexOf(className) < 0) {
                    return;
                }
                delayTicks--;
                blinkOn = !blinkOn;
                BaseCanvas.refresh();
            }
        };
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        timer = new Timer();
        timer.schedule(timerTask, 0L, 200L);
    }
}

/*
 * Runs the board effects of the tile game, each advanced by one step per drawn frame by
 * LianLianKanCanvas.drawBoard according to effectType. Type 0 flashes a hint path, 1 shuffles the
 * remaining tiles, 2 clears a matchable pair, 3 adds a new pair to empty cells, 4 shows a wait
 * image while counting animDelay down, and 5 animates the link and vanishing of a cleared pair.
 * Types 0 to 4 first play a short icon flash and then act. Every effect reads and edits the
 * board's static arrays directly and removes itself from LianLianKanCanvas.effects when done.
 */
package game.llk;

import javax.microedition.lcdui.Graphics;

import chat.ChatManager;
import chat.GameController;

final class LinkEffect {
    /**
     * Cells at the two ends of the path, as grid row and column.
     */
    public int fromRow;
    public int fromCol;
    public int toRow;
    public int toCol;
    public int effectType;
    /**
     * Corner cells in drawing order starting from the from-cell; a column of -1 means there is no
     * such corner.
     */
    public int bend1Row;
    public int bend1Col;
    public int bend2Row;
    public int bend2Col;
    /**
     * Frame counter that drives drawMovePath and drawHintPath.
     */
    public int step;
    /**
     * Corners of the last pair found by findPair, as returned by LianLianKanCanvas.findPath.
     */
    public int[] hintPath;
    /**
     * Set by LianLianKanCanvas.updateBlink; item effects do nothing until it is true.
     */
    public boolean started;
    /**
     * flashFrame counts icon-flash frames. flashing stays true until the flash ends.
     */
    public int flashFrame;
    public boolean flashing;
    private final LianLianKanCanvas canvas;

    /**
     * Every effect, move animations included, starts at step 0 with the flash pending; only the
     * item effects check flashing.
     */
    public LinkEffect(LianLianKanCanvas canvas) {
        this.canvas = canvas;
        this.step = 0;
        this.flashFrame = 0;
        this.flashing = true;
    }

    /**
     * Static entry used by the board's periodic check: returns the first matchable pair, or null
     * when no move is left, and sets the effect's hintPath.
     */
    static final int[] findPathOf(LinkEffect linkEffect) {
        return linkEffect.findPair();
    }

    /**
     * Draws the link one segment per frame, then flickers it while the vanishing strip plays on
     * both ends. A two-corner path draws at steps 0, 1 and 2; shorter paths skip ahead by setting
     * step to 3, and adjacent tiles draw no line. The vanishing uses frame step - 4, so it plays
     * at steps 4 to 7, and the effect removes itself at step 7; a two-corner link therefore lasts
     * 8 frames.
     */
    public final void drawMovePath(Graphics g) {
        g.setColor(0x00ffff);
        if (step == 0) {
            if (fromCol + 1 == toCol && fromRow == toRow || fromCol - 1 == toCol && fromRow == toRow || fromCol == toCol && fromRow - 1 == toRow || fromCol == toCol && fromRow + 1 == toRow) {
                step = 3;
            } else if (bend1Col >= 0) {
                drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            } else {
                drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
                step = 3;
            }
        } else if (step == 1) {
            drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            if (bend2Col >= 0) {
                drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
            } else {
                drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
                step = 3;
            }
        } else if (step == 2) {
            drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
            drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
        } else if (step >= 3) {
            // The colour changes every frame through three values chosen by step % 3, so the
            // finished line flickers.
            if (step % 3 == 0) {
                g.setColor(0x00ffff);
            } else if (step % 3 == 1) {
                g.setColor(0);
            } else if (step % 3 == 2) {
                g.setColor(0xff00ff);
            }
            if (bend1Col >= 0) {
                drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            } else {
                drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
            }
            if (bend2Col >= 0) {
                drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
            } else {
                drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
            }
            if (bend2Col >= 0) {
                drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
            }
            drawDisappear(g, fromCol, fromRow, step - 4);
            drawDisappear(g, toCol, toRow, step - 4);
        }
        if (step >= 7) {
            LianLianKanCanvas.effects.removeElement(this);
        }
        step++;
    }

    /**
     * On odd calls only, shows the item icon, frame effectType of the five-frame magicImage, near
     * the grid's top-left corner, so it blinks. After the ninth call flashing ends and sound 2
     * plays; the effect's action starts on the next frame.
     */
    private final void drawFlash(Graphics g) {
        flashFrame++;
        if (flashFrame % 2 == 0) {
            return;
        }
        ChatManager.drawSprite(g, LianLianKanCanvas.magicImage, canvas.boardX + 6, canvas.boardY + 6, 5, 1, effectType, 0);
        if (flashFrame > 8) {
            flashing = false;
            GameController.playSound(2);
        }
    }

    /**
     * Plays one frame of the four-frame vanishing strip centred on a cell: the clip shows one
     * frame's width, and the strip is shifted left by frame * w. Frames outside 0 to 3 draw
     * nothing. The clip is reset to the whole screen afterwards.
     */
    private final void drawDisappear(Graphics g, int col, int row, int frame) {
        if (frame >= 4 || frame < 0) {
            return;
        }
        int w = LianLianKanCanvas.disappearImage.getWidth() / 4;
        int h = LianLianKanCanvas.disappearImage.getHeight();
        int x = canvas.boardX + col * LianLianKanCanvas.TILE_WIDTH + (LianLianKanCanvas.TILE_WIDTH - w) / 2;
        int y = canvas.boardY + row * LianLianKanCanvas.TILE_HEIGHT + (LianLianKanCanvas.TILE_HEIGHT - h) / 2;
        g.setClip(x, y, w, h);
        g.drawImage(LianLianKanCanvas.disappearImage, x - frame * w, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    // type 0: first segment, 1: middle segment, 2: last segment, 3: single segment
    private final void drawSegment(int fromCol, int fromRow, int toCol, int toRow, Graphics g, int type) {
        // Endpoints sit on cell edges or centres. A first segment starts at the edge of the
        // from-cell that faces the corner and ends at the corner's centre, a middle one joins
        // centres, a last one runs from a centre to the facing edge of the to-cell, and a single
        // segment joins facing edges. A first segment from column 2 to column 5 in one row runs
        // from x = boardX + 39 to boardX + 71. Segments that are neither in one row nor in one
        // column draw nothing.
        if (fromCol == toCol && fromRow == toRow) {
            return;
        }
        if (type == 0 && fromRow == toRow && toCol > fromCol) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + LianLianKanCanvas.TILE_WIDTH, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 0 && fromRow == toRow && toCol < fromCol) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 0 && fromCol == toCol && toRow > fromRow) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + LianLianKanCanvas.TILE_HEIGHT, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 0 && fromCol == toCol && toRow < fromRow) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 1) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 2 && fromRow == toRow && toCol > fromCol) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 2 && fromRow == toRow && toCol < fromCol) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + LianLianKanCanvas.TILE_WIDTH, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 2 && fromCol == toCol && toRow > fromRow) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY);
        } else if (type == 2 && fromCol == toCol && toRow < fromRow) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + LianLianKanCanvas.TILE_HEIGHT);
        } else if (type == 3 && fromRow == toRow && toCol > fromCol) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + LianLianKanCanvas.TILE_WIDTH, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 3 && fromRow == toRow && toCol < fromCol) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + LianLianKanCanvas.TILE_WIDTH, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + 6);
        } else if (type == 3 && fromCol == toCol && toRow > fromRow) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + LianLianKanCanvas.TILE_HEIGHT, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY);
        } else if (type == 3 && fromCol == toCol && toRow < fromRow) {
            g.drawLine(fromCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, fromRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY, toCol * LianLianKanCanvas.TILE_WIDTH + canvas.boardX + 6, toRow * LianLianKanCanvas.TILE_HEIGHT + canvas.boardY + LianLianKanCanvas.TILE_HEIGHT);
        }
    }

    // Finds a clearable pair; returns {col1, row1, col2, row2} and stores its path in hintPath
    private final int[] findPair() {
        // Lists every non-empty cell as (type, row, col) in row-major order. The 72 entries cover
        // the whole 8 by 9 grid, and unused entries keep type -1, which stops the outer loop. Each
        // tile is then tried against later tiles of the same type, so the first linkable pair
        // nearest the top-left wins.
        int[][] tiles = new int[72][3];
        int i = 0;
        for (i = 0; i < 72; i++) {
            tiles[i][0] = -1;
        }
        int index = 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 9; c++) {
                if (LianLianKanCanvas.board[r][c] != -1) {
                    tiles[index][0] = LianLianKanCanvas.board[r][c];
                    tiles[index][1] = r;
                    tiles[index][2] = c;
                    index++;
                }
            }
        }
        for (i = 0; i < tiles.length && tiles[i][0] != -1; i++) {
            for (int j = i + 1; j < tiles.length; j++) {
                if (tiles[i][0] != tiles[j][0]) continue;
                int[] links = canvas.findPath(tiles[i][2], tiles[i][1], tiles[j][2], tiles[j][1]);
                if (links == null) continue;
                hintPath = links;
                return new int[] { tiles[i][2], tiles[i][1], tiles[j][2], tiles[j][1] };
            }
        }
        return null;
    }

    /**
     * After the flash, finds a pair once at step 0 and draws its path in a 10-step cycle: steps 0
     * to 2 build the line segment by segment, 3 to 6 flicker it with frames round both tiles, and
     * 7 to 9 show nothing. Short paths jump ahead as in drawMovePath. The hint ends at step 29,
     * after about three cycles, or earlier if no pair exists or both ends get cleared.
     */
    public final void drawHintPath(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        // Stop once both ends of the hint have been cleared
        if (step != 0 && LianLianKanCanvas.board[fromRow][fromCol] < 0 && LianLianKanCanvas.board[toRow][toCol] < 0) {
            LianLianKanCanvas.effects.removeElement(this);
            return;
        }
        if (step == 0) {
            int[] pair = findPair();
            if (pair == null) {
                LianLianKanCanvas.effects.removeElement(this);
                return;
            }
            int[] links = hintPath;
            if (links == null) {
                LianLianKanCanvas.effects.removeElement(this);
                return;
            }
            fromCol = pair[0];
            fromRow = pair[1];
            toCol = pair[2];
            toRow = pair[3];
            // Same corner ordering as the board handlers: bend1 must be the corner next to the
            // pair's first tile.
            if (pair[0] == links[0] || pair[1] == links[1]) {
                bend1Col = links[0];
                bend1Row = links[1];
                bend2Col = links[2];
                bend2Row = links[3];
            } else {
                bend1Col = links[2];
                bend1Row = links[3];
                bend2Col = links[0];
                bend2Row = links[1];
            }
        }
        if (step % 10 == 0) {
            if (bend1Col >= 0) {
                drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            } else {
                drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
                step += 3;
            }
        } else if (step % 10 == 1) {
            drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            if (bend2Col >= 0) {
                drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
            } else {
                drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
                step += 2;
            }
        } else if (step % 10 == 2) {
            drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
            drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
        } else if (step % 10 <= 6) {
            if (step % 3 == 0) {
                g.setColor(0x00ffff);
            } else if (step % 3 == 1) {
                g.setColor(0);
            } else if (step % 3 == 2) {
                g.setColor(0xff00ff);
            }
            if (bend1Col >= 0) {
                drawSegment(fromCol, fromRow, bend1Col, bend1Row, g, 0);
            } else {
                drawSegment(fromCol, fromRow, toCol, toRow, g, 3);
            }
            if (bend2Col >= 0) {
                drawSegment(bend1Col, bend1Row, bend2Col, bend2Row, g, 1);
            } else {
                drawSegment(bend1Col, bend1Row, toCol, toRow, g, 2);
            }
            if (bend2Col >= 0) {
                drawSegment(bend2Col, bend2Row, toCol, toRow, g, 2);
            }
            g.drawRect(canvas.boardX + fromCol * LianLianKanCanvas.TILE_WIDTH, canvas.boardY + LianLianKanCanvas.TILE_HEIGHT * fromRow, LianLianKanCanvas.TILE_WIDTH - 1, LianLianKanCanvas.TILE_HEIGHT - 1);
            g.drawRect(canvas.boardX + toCol * LianLianKanCanvas.TILE_WIDTH, canvas.boardY + LianLianKanCanvas.TILE_HEIGHT * toRow, LianLianKanCanvas.TILE_WIDTH - 1, LianLianKanCanvas.TILE_HEIGHT - 1);
        }
        if (step >= 29) {
            LianLianKanCanvas.effects.removeElement(this);
        }
        step++;
    }

    /**
     * After the flash, lifts every tile off the board and puts the same tiles back on the same
     * cells in a new arrangement, then removes itself without telling the server. Each pass takes
     * the top entry i and a random earlier entry, other, swaps their types onto each other's
     * cells, deletes other by shifting later entries down, and lowers i by two.
     */
    public final void shuffleBoard(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        int tileCount = 0;
        int i = 0;
        for (i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                if (LianLianKanCanvas.board[i][j] != -1) {
                    tileCount++;
                }
            }
        }
        int[][] shuffleData = new int[tileCount][3];
        int index = 0;
        for (i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                if (LianLianKanCanvas.board[i][j] != -1) {
                    shuffleData[index][0] = LianLianKanCanvas.board[i][j];
                    shuffleData[index][1] = i;
                    shuffleData[index][2] = j;
                    LianLianKanCanvas.board[i][j] = -1;
                    index++;
                }
            }
        }
        // With an even tile count the loop ends at i = 1, where other is always 0. With four tiles
        // A, B, C, D: i = 3 and other = 1 put B on D's cell and D on B's; then A, C, D sit at
        // indices 0 to 2, and i = 1 swaps A and C.
        for (i = shuffleData.length - 1; i >= 0 && shuffleData[i][0] != -1; i -= 2) {
            int other = Math.abs(LianLianKanCanvas.random.nextInt()) % i;
            LianLianKanCanvas.board[shuffleData[i][1]][shuffleData[i][2]] = shuffleData[other][0];
            LianLianKanCanvas.board[shuffleData[other][1]][shuffleData[other][2]] = shuffleData[i][0];
            for (int k = other; k < i; k++) {
                shuffleData[k][0] = shuffleData[k + 1][0];
                shuffleData[k][1] = shuffleData[k + 1][1];
                shuffleData[k][2] = shuffleData[k + 1][2];
            }
        }
        LianLianKanCanvas.effects.removeElement(this);
    }

    /**
     * After the flash, removes the first matchable pair, queues a move animation for it and
     * reports it to the server as a normal move through LianLianKanCanvas.submitRecordFor;
     * comboCount is left unchanged. With no pair left, the effect just removes itself.
     */
    public final void autoClearPair(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        int[] pair = findPair();
        if (pair == null) {
            LianLianKanCanvas.effects.removeElement(this);
            return;
        }
        int[] links = hintPath;
        if (links == null) {
            LianLianKanCanvas.effects.removeElement(this);
            return;
        }
        // board is indexed [row][col], while pair holds (col, row, col, row).
        LianLianKanCanvas.board[pair[1]][pair[0]] = -1;
        LianLianKanCanvas.board[pair[3]][pair[2]] = -1;
        LinkEffect moveEff = new LinkEffect(canvas);
        moveEff.effectType = 5;
        moveEff.fromCol = pair[0];
        moveEff.fromRow = pair[1];
        moveEff.toCol = pair[2];
        moveEff.toRow = pair[3];
        if (pair[0] == links[0] || pair[1] == links[1]) {
            moveEff.bend1Col = links[0];
            moveEff.bend1Row = links[1];
            moveEff.bend2Col = links[2];
            moveEff.bend2Row = links[3];
        } else {
            moveEff.bend1Col = links[2];
            moveEff.bend1Row = links[3];
            moveEff.bend2Col = links[0];
            moveEff.bend2Row = links[1];
        }
        LianLianKanCanvas.effects.addElement(moveEff);
        LianLianKanCanvas.effects.removeElement(this);
        String param = moveEff.fromRow + "," + moveEff.fromCol + ";" + moveEff.toRow + "," + moveEff.toCol;
        LianLianKanCanvas.submitRecordFor(canvas, param);
    }

    /**
     * After the flash, places two tiles of one random type from 5 to 20 on two different cells
     * that were filled in the map but are now empty, then reports the new percent with no move.
     * The type 5 + r % 16 stays within the 21 tile images and never gives an item type. When no
     * such cell exists, the effect only removes itself.
     */
    public final void spawnPair(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        int type = 5 + Math.abs(LianLianKanCanvas.random.nextInt()) % 16;
        int[][] emptyCells = new int[72][2];
        int count = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                if (LianLianKanCanvas.visibleTiles[i][j] == 1 && LianLianKanCanvas.board[i][j] == -1) {
                    emptyCells[count][0] = i;
                    emptyCells[count][1] = j;
                    count++;
                }
            }
        }
        if (count == 0) {
            LianLianKanCanvas.effects.removeElement(this);
            return;
        }
        int idx1, idx2;
        // Draws new indices until they differ, so that the two tiles land on distinct cells.
        do {
            idx1 = Math.abs(LianLianKanCanvas.random.nextInt()) % count;
            idx2 = Math.abs(LianLianKanCanvas.random.nextInt()) % count;
        } while (idx1 == idx2);

        LianLianKanCanvas.board[emptyCells[idx1][0]][emptyCells[idx1][1]] = type;
        LianLianKanCanvas.board[emptyCells[idx2][0]][emptyCells[idx2][1]] = type;
        LianLianKanCanvas.effects.removeElement(this);
        LianLianKanCanvas.submitRecordFor(canvas, null);
    }

    /**
     * After the flash, lowers animDelay once per frame and draws the wait image over the board,
     * and removes itself when the count reaches 0. Starting from 50 this takes 50 frames, and
     * board input and the cursor are blocked during 49 of them.
     */
    public final void drawWait(Graphics g) {
        if (flashing) {
            drawFlash(g);
            return;
        }
        LianLianKanCanvas.animDelay--;
        // Centred horizontally in the board square and vertically in the 104-pixel grid below boardY.
        g.drawImage(LianLianKanCanvas.waitImage, canvas.originX + (128 - LianLianKanCanvas.waitImage.getWidth()) / 2, canvas.boardY + (104 - LianLianKanCanvas.waitImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        if (LianLianKanCanvas.animDelay > 0) {
            return;
        }
        LianLianKanCanvas.effects.removeElement(this);
    }
}

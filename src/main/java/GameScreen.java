/*
 * Drives a timed tile-grid maze game on a full-screen canvas: a background thread started by init
 * calls handleInput and paintFrame about ten times a second, and the integer field state selects
 * which screen paintFrame draws and which keys act. loadMap copies level data into the map grid,
 * loadLevel mirrors that grid into a TiledLayer, and play edits both as cells are collected or
 * cleared. Soft keys arrive through keyPressed on the platform's event thread and change the same
 * state and exitRequested fields that the loop reads. Progress and unlock counts are written to
 * records 1 and 2 of MyMidlet.recordStore.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable {
    public Graphics graphics;
    /**
     * Loop condition for run; init sets it before starting the thread and stop clears it, which
     * ends the loop after its current pass.
     */
    public boolean running;
    public Thread gameThread;
    public int screenWidth;
    public int screenHeight;
    /**
     * Snapshot from getKeyStates, taken once per frame in handleInput.
     */
    public int keyStates;
    /**
     * Each Held flag records that its key was down at the previous poll, so handleInput can act
     * once on release instead of on every frame.
     */
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    /**
     * Set by init; until then handleInput does nothing.
     */
    private boolean initialized;
    /**
     * Screen selector: 5 unlock prompt, 6 load level, 7 play, 8 map overview, 9 all levels done,
     * 10 pause menu, 11 time up. It starts at 6, so the first frame shows imgLoading and then
     * loads level levelIndex.
     */
    public int state = 6;
    /**
     * Pause menu choice in the range 0 to 2, wrapped by left and right releases in handleInput; on
     * fire release 0 exits, 1 resumes and 2 restarts the level.
     */
    public int menuIndex = 0;
    /**
     * Half-size of the level grid: the map has mapRows*2-1 rows and columns, so 7 gives 13.
     * loadLevel always sets both fields to the same value.
     */
    public int mapCols = 10;
    public int mapRows = 10;
    /**
     * Time left in frames. It drops by one per play frame (about 100 ms) and is shown as
     * countdown/10, so 200 reads as 20; going below zero switches to state 11.
     */
    public int countdown = 0;
    /**
     * Count of code-4 cells collected this level; the exit cell (code 7) only completes the level
     * once this is above zero.
     */
    public int eggCount = 0;
    /**
     * Charges for clearing a code-1 cell with fire; code-5 cells add to it, and it is reset on
     * every level load.
     */
    public int bonusCount = 0;
    /**
     * Zero-based level number; loadLevel has a branch for each of 0 to 19 and loads no layout for
     * any other value.
     */
    public int levelIndex = 0;
    /**
     * Square grid of cell codes indexed [row][col], replaced by loadMap on each level.
     */
    public int[][] map;
    public LayerManager layerManager;
    /**
     * Tile mirror of map; each write to map during play is paired with a setCell here, so what is
     * drawn stays in step with the rules.
     */
    public TiledLayer mapLayer;
    /**
     * A frame of tile 1 that is one cell wider on each side, placed at (-42,-42) around mapLayer.
     */
    public TiledLayer wallLayer;
    public SlideSprite player;
    public NumberDisplay timerDisplay;
    public NumberDisplay levelDisplay;
    public NumberDisplay bonusDisplay;
    public NumberDisplay eggDisplay;
    /**
     * Pixel size of one cell in the state-8 overview, chosen per level so (mapRows*2+1)*cellSize
     * fits 240 pixels; level 0 gives 15*15 = 225.
     */
    public int cellSize;
    public Image imgLoading;
    public Image imgPlayerSheet;
    public Image imgTileSet;
    public Image imgNumbers;
    public Image imgCounter;
    public Image imgBottomBar;
    public Image imgWin;
    public Image imgMenu;
    public Image imgBtnA;
    public Image imgBtnB;
    public Image imgBtnC;
    public Image imgTimer;
    public Image imgGameOver;
    public LevelBank levelBank;
    public LevelBankTwo levelBankTwo;
    public LevelBankThree levelBankThree;
    /**
     * Makes loadLevel load the win, menu, button and game-over images only on its first call.
     */
    public boolean resourcesLoaded = false;
    /**
     * Set by keys or the menu and checked by run after the frame, which then releases resources
     * and switches the display to a new MenuCanvas.
     */
    public boolean exitRequested = false;
    public Font font;

    public static final String[] messages = {
        "亲爱的玩家，感谢您支持正版游", 
        "戏为了能让您更好的享受游戏，", 
        "我们设置了开启关卡的功能，由", 
        "[demo－user]破解，开启该关卡", 
        "选择取消则返回游戏,是否继续?"
    };

    public static final String[] buttonLabels = {
        "发送", 
        "取消"
    };

    /**
     * Passing false to super keeps key events flowing to keyPressed, which the soft-key handling
     * needs.
     */
    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        
        // Off-screen buffer graphics; paintFrame draws into it and flushGraphics shows it.
        this.graphics = this.getGraphics();
        this.running = false;
        this.gameThread = null;
        
        // Used by paintFrame to clear the whole canvas at the start of each frame.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
    }

    /**
     * Game loop: each pass polls keys, draws and advances one frame, handles a pending exit, then
     * sleeps out the rest of a 100 ms slot. A 30 ms frame sleeps 70 ms, and a frame of 100 ms or
     * more does not sleep.
     */
    public final void run() {
        while (this.running) {
            long frameStart = System.currentTimeMillis();

            this.handleInput();
            this.paintFrame();

            // Drops every image, layer and level reference and stops MyMidlet.session, then calls
            // System.gc and waits a second before building the menu canvas, so the old screen's
            // memory can be collected first.
            if (this.exitRequested) {
                this.exitRequested = false;

                this.imgTileSet = null;
                this.imgLoading = null;
                this.imgCounter = null;
                this.imgBottomBar = null;
                this.imgNumbers = null;
                this.imgTimer = null;
                this.imgWin = null;
                this.imgMenu = null;
                this.imgBtnA = null;
                this.imgBtnB = null;
                this.imgBtnC = null;
                this.imgGameOver = null;

                this.layerManager = null;
                this.mapLayer = null;
                this.wallLayer = null;
                this.imgPlayerSheet = null;
                this.map = null;
                this.player = null;

                MyMidlet.session.stop();
                MyMidlet.session = null;

                System.gc();

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                MyMidlet.screen = new MenuCanvas();
                MyMidlet.screen.loadAndStart();
                MyMidlet.display.setCurrent(MyMidlet.screen);
            }

            long frameEnd = System.currentTimeMillis();
            if ((frameEnd - frameStart) < 100) {
                try {
                    Thread.sleep(100 - (frameEnd - frameStart));
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Handles only the two soft keys. Each branch just changes state or sets exitRequested,
     * leaving drawing and loading to the game thread. The right key requests exit from the unlock
     * prompt, the win screen or time up, and opens the pause menu during play. The left key
     * switches between play and the overview, retries from time up (state 6 reloads the same
     * levelIndex) and, on the unlock prompt, calls SmsBilling.send.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // Right soft key
            case -7:
                if (this.state == 5) {
                    this.exitRequested = true;
                    return;
                }
                if (this.state == 7) {
                    this.state = 10;
                    return;
                }
                if (this.state == 9) {
                    this.exitRequested = true;
                    return;
                }
                if (this.state == 11) {
                    this.exitRequested = true;
                }
                break;
            // Left soft key
            case -6:
                if (this.state == 5) {
                    // Only a true result unlocks: secondRecord rises by one, which lifts the gate
                    // in paintFrame by five levels, and the new value is stored in record 2. On
                    // false the prompt stays.
                    if (SmsBilling.send("D48C10G002Q01")) {
                        MyMidlet.secondRecord++;
                        byte[] bytes = MyMidlet.encodeInt(MyMidlet.secondRecord);
                        try {
                            MyMidlet.recordStore.setRecord(2, bytes, 0, bytes.length);
                        } catch (RecordStoreNotOpenException e) {
                            e.printStackTrace();
                        } catch (InvalidRecordIDException e) {
                            e.printStackTrace();
                        } catch (RecordStoreFullException e) {
                            e.printStackTrace();
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        }
                        // The level was already loaded before the prompt appeared, so play goes
                        // straight into it.
                        this.state = 7;
                        return;
                    }
                    break;
                }
                if (this.state == 7) {
                    this.state = 8;
                    return;
                }
                if (this.state == 8) {
                    this.state = 7;
                    return;
                }
                if (this.state == 11) {
                    this.state = 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must be called once to start play: it loads the images used across states, builds the four
     * number displays and starts the game thread. A failed image load is only printed and leaves
     * that field null.
     */
    public final void init() {
        this.initialized = true;
        try {
            this.imgTileSet = Image.createImage("/tk01.png");
            this.imgLoading = Image.createImage("/zr01.png");
            this.imgCounter = Image.createImage("/ck03.png");
            Image.createImage("/jz01.png");
            this.imgBottomBar = Image.createImage("/cai.png");
            this.imgNumbers = Image.createImage("/number.png");
            this.imgTimer = Image.createImage("/ts06.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        new SmsBilling();
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Each display takes 13x20 frames from imgNumbers. Hiding digit 2 on the level, bonus and
        // egg displays leaves them two visible digits, while the timer shows three.
        this.timerDisplay = new NumberDisplay(this.imgNumbers, 13, 20);
        this.levelDisplay = new NumberDisplay(this.imgNumbers, 13, 20);
        this.bonusDisplay = new NumberDisplay(this.imgNumbers, 13, 20);
        this.eggDisplay = new NumberDisplay(this.imgNumbers, 13, 20);
        this.levelDisplay.digits[2].setVisible(false);
        this.bonusDisplay.digits[2].setVisible(false);
        this.eggDisplay.digits[2].setVisible(false);
        System.gc();
        // The running check stops a second call from starting another thread.
        if (!this.running) {
            this.running = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Draws the screen for the current state and, in play, also advances the game: the timer, the
     * sprite animation and the effect of the cell under the player. After flushing, it loads the
     * level for state 6 and checks for time up, so a state set in this frame is drawn from the
     * next frame on.
     */
    private void paintFrame() {
        // Clear the screen with black background
        this.graphics.setColor(0x000000);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (state == 5) {
            // State: level unlock prompt
            this.graphics.setFont(font);
            this.graphics.setColor(0xffffff);
            this.graphics.drawString(messages[0], 0, 10, 0);
            this.graphics.drawString(messages[1], 0, 30, 0);
            this.graphics.drawString(messages[2], 0, 50, 0);
            this.graphics.drawString(messages[3], 0, 70, 0);
            this.graphics.drawString(messages[4], 0, 90, 0);
            this.graphics.drawString(buttonLabels[0], 0, 270, 0);
            this.graphics.drawString(buttonLabels[1], 200, 270, 0);
        }
        else if (state == 6) {
            // State: level intro/reset screen
            this.graphics.drawImage(this.imgLoading, 0, 10, Graphics.LEFT | Graphics.TOP);
        }
        else if (state == 7) {
            // State: gameplay
            this.graphics.drawImage(this.imgCounter, 0, 5, Graphics.LEFT | Graphics.TOP);
            // One tick per frame: 200 ticks show 20 and last about 20 seconds at ten frames a
            // second.
            this.countdown--;

            this.timerDisplay.value = this.countdown / 10;
            this.player.animate();

            // Cell effects are read after animate has run for this frame. Each consumed cell
            // becomes code 2 and tile 0, which a TiledLayer draws as empty, so it acts only once.
            if (this.map[this.player.rowIndex][this.player.colIndex] == 3) {
                // Bonus: extra time
                if (MyMidlet.roleIndex == 0) {
                    // 80 ticks adds 8 shown units for role 0; roles 1 and 2 get 50, and any other
                    // role gets nothing.
                    this.countdown += 80;
                } else if (MyMidlet.roleIndex == 1) {
                    this.countdown += 50;
                } else if (MyMidlet.roleIndex == 2) {
                    this.countdown += 50;
                }
                this.map[this.player.rowIndex][this.player.colIndex] = 2;
                this.mapLayer.setCell(this.player.colIndex, this.player.rowIndex, 0);
            }
            else if (this.map[this.player.rowIndex][this.player.colIndex] == 4) {
                // Egg collected
                this.eggCount++;
                this.map[this.player.rowIndex][this.player.colIndex] = 2;
                this.mapLayer.setCell(this.player.colIndex, this.player.rowIndex, 0);
            }
            else if (this.map[this.player.rowIndex][this.player.colIndex] == 5) {
                // Bonus pickup
                this.bonusCount++;
                // Role 1 gains two charges per pickup instead of one.
                if (MyMidlet.roleIndex == 1) {
                    this.bonusCount++;
                }
                this.map[this.player.rowIndex][this.player.colIndex] = 2;
                this.mapLayer.setCell(this.player.colIndex, this.player.rowIndex, 0);
            }
            else if (this.map[this.player.rowIndex][this.player.colIndex] == 6) {
                // Map item -> enter "show map" state
                this.state = 8;
                this.map[this.player.rowIndex][this.player.colIndex] = 2;
                this.mapLayer.setCell(this.player.colIndex, this.player.rowIndex, 0);
            }
            else if (this.map[this.player.rowIndex][this.player.colIndex] == 7 && this.eggCount > 0) {
                // Level complete
                if (this.levelIndex == MyMidlet.levelReached) {
                    MyMidlet.levelReached = this.levelIndex + 1;
                    if (MyMidlet.levelReached == 20) {
                        MyMidlet.levelReached = 19;
                    }
                    byte[] bytes = MyMidlet.encodeInt(MyMidlet.levelReached);
                    try {
                        MyMidlet.recordStore.setRecord(1, bytes, 0, bytes.length);
                    } catch (RecordStoreNotOpenException e) {
                        e.printStackTrace();
                    } catch (InvalidRecordIDException e) {
                        e.printStackTrace();
                    } catch (RecordStoreFullException e) {
                        e.printStackTrace();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                }
                // Setting state 6 here makes the check after flushGraphics load the next level in
                // this same frame, so no loading image appears between levels. Past index 19 the
                // win screen is used and nothing is loaded.
                this.state = 6;
                this.levelIndex++;

                if (this.levelIndex > 19) {
                    this.state = 9;
                }
            }

            this.bonusDisplay.value = this.bonusCount;
            this.eggDisplay.value = this.eggCount;

            // Layers are drawn with their origin at (5,40), below the top counter image.
            this.layerManager.paint(this.graphics, 5, 40);

            this.graphics.setColor(200, 0, 0);

            // Scroll view to follow the player
            this.layerManager.setViewWindow(player.posX - 50, player.posY - 50, 231, 216);

            // The view window set just above is used by the next frame's layerManager.paint,
            // because this frame's layers are already drawn; it is a 231x216 area starting 50
            // pixels up and left of the player. Digits are laid 15 pixels apart from the positions
            // set in loadLevel.
            this.timerDisplay.paintDigits(this.graphics, 15);
            this.levelDisplay.paintDigits(this.graphics, 15);
            this.bonusDisplay.paintDigits(this.graphics, 15);
            this.eggDisplay.paintDigits(this.graphics, 15);

            this.graphics.setColor(0xffffff);
            this.graphics.drawImage(this.imgBottomBar, 0, 270, Graphics.LEFT | Graphics.TOP);
        }
        else if (state == 8) {
            // State: minimap preview
            this.timerDisplay.value = this.countdown / 10;
            this.graphics.drawImage(this.imgCounter, 0, 5, Graphics.LEFT | Graphics.TOP);

            this.timerDisplay.paintDigits(this.graphics, 15);
            this.levelDisplay.paintDigits(this.graphics, 15);

            // The colour is still black from the clear at the top, so this blanks the play area
            // under the overview.
            this.graphics.fillRect(0, 40, 240, 270);

            // Border of minimap
            this.graphics.setColor(0xff0000);
            // The four bars frame a grid of mapRows*2-1 cells with one cell of border on each
            // side, (mapRows*2+1)*cellSize pixels across; for level 19 that is 43*5 = 215.
            this.graphics.fillRect(0, 40, this.cellSize, this.cellSize * (this.mapRows * 2));
            this.graphics.fillRect(0, 40 + this.cellSize * (this.mapRows * 2), this.cellSize * (this.mapCols * 2), this.cellSize);
            this.graphics.fillRect(0, 40, this.cellSize * (this.mapCols * 2), this.cellSize);
            this.graphics.fillRect(this.cellSize * (this.mapCols * 2), 40, this.cellSize, this.cellSize * (this.mapRows * 2 + 1));

            // Draw map grid based on map values
            for (int row = 0; row < this.mapRows * 2 - 1; row++) {
                // Both loops run to mapRows*2-1, relying on loadLevel keeping mapCols equal to
                // mapRows. Code 2 and any unlisted code are left black.
                for (int col = 0; col < this.mapRows * 2 - 1; col++) {
                    if (this.map[row][col] == 1) {
                        this.graphics.setColor(0xff0000);
                        this.graphics.fillRect(this.cellSize + col * this.cellSize, 40 + this.cellSize + row * this.cellSize, this.cellSize, this.cellSize);
                    } else if (this.map[row][col] == 3) {
                        this.graphics.setColor(0x0000ff);
                        this.graphics.fillRect(this.cellSize + col * this.cellSize, 40 + this.cellSize + row * this.cellSize, this.cellSize, this.cellSize);
                    } else if (this.map[row][col] == 4) {
                        this.graphics.setColor(0xffff00);
                        this.graphics.fillRect(this.cellSize + col * this.cellSize, 40 + this.cellSize + row * this.cellSize, this.cellSize, this.cellSize);
                    } else if (this.map[row][col] == 5) {
                        this.graphics.setColor(0xff00ff);
                        this.graphics.fillRect(this.cellSize + col * this.cellSize, 40 + this.cellSize + row * this.cellSize, this.cellSize, this.cellSize);
                    } else if (this.map[row][col] == 6) {
                        this.graphics.setColor(0x006464);
                        this.graphics.fillRect(this.cellSize + col * this.cellSize, 40 + this.cellSize + row * this.cellSize, this.cellSize, this.cellSize);
                    } else if (this.map[row][col] == 7) {
                        this.graphics.setColor(0x00ff00);
                        this.graphics.fillRect(this.cellSize + col * this.cellSize, 40 + this.cellSize + row * this.cellSize, this.cellSize, this.cellSize);
                    }
                }
            }

            // Player indicator on minimap
            this.graphics.setColor(0xffffff);
            // Drawn after the grid, so the player's square covers whatever cell it stands on.
            this.graphics.fillRect(this.cellSize + this.cellSize * this.player.colIndex, 40 + this.cellSize + this.cellSize * this.player.rowIndex, this.cellSize, this.cellSize);

            this.graphics.setColor(0xffffff);
            this.graphics.drawImage(this.imgTimer, 3, 270, Graphics.LEFT | Graphics.TOP);
        }
        else if (state == 9) {
            // State: all levels complete
            this.graphics.drawImage(this.imgWin, 0, 10, Graphics.LEFT | Graphics.TOP);
        }
        else if (state == 10) {
            // State: pause/menu screen
            this.graphics.setColor(0x000000);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.drawImage(this.imgMenu, 0, 10, Graphics.LEFT | Graphics.TOP);

            // Highlight current menu option
            if (this.menuIndex == 0) {
                this.graphics.drawImage(this.imgBtnA, 43, 238, Graphics.LEFT | Graphics.TOP);
            } else if (this.menuIndex == 1) {
                this.graphics.drawImage(this.imgBtnB, 43, 238, Graphics.LEFT | Graphics.TOP);
            } else if (this.menuIndex == 2) {
                this.graphics.drawImage(this.imgBtnC, 45, 238, Graphics.LEFT | Graphics.TOP);
            }
        } else if (state == 11) {
            // State: game over
            this.graphics.drawImage(this.imgGameOver, 0, 10, Graphics.LEFT | Graphics.TOP);
        }

        // What was drawn above becomes visible here. The level load below sleeps for 1.8 s (2.3 s
        // on its first call), and this frame stays on screen meanwhile, which is how imgLoading is
        // seen during a load.
        this.flushGraphics();

        // Level setup before starting gameplay
        if (this.state == 6) {
            this.loadLevel();
            // Unlock gate: levels up to secondRecord*5+4 play directly. With secondRecord 0,
            // levels 0 to 4 are open and index 5 shows the prompt; each successful send in
            // keyPressed opens five more.
            if (this.levelIndex > MyMidlet.secondRecord * 5 + 4) {
                this.state = 5;
            } else {
                this.state = 7;
            }
        }

        // Checked every frame in any state; it only trips after play has run the counter down,
        // since loadLevel always sets a positive value. In state 11 the value stays negative until
        // a retry reloads the level.
        if (this.countdown < 0) {
            this.state = 11;
        }
    }

    /**
     * Rebuilds everything for levelIndex: releases the last level, loads the role's sprite sheet,
     * resets the counters, picks the grid size, timer and overview cell size, copies the layout
     * into map, then builds the tile layers and places the player at the top-left cell. It blocks
     * the game thread for its sleeps.
     */
    public final void loadLevel() {

        // The previous level's objects are dropped before System.gc, so their memory can be freed
        // before new images and layers are made.
        this.layerManager = null;
        this.mapLayer = null;
        this.wallLayer = null;
        this.imgPlayerSheet = null;
        this.map = null;
        this.player = null;

        System.gc();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!this.resourcesLoaded) {
            this.resourcesLoaded = true;

            try {
                this.imgWin = Image.createImage("/win.png");
                this.imgMenu = Image.createImage("/caidan11.png");
                this.imgBtnA = Image.createImage("/bta.png");
                this.imgBtnB = Image.createImage("/btb.png");
                this.imgBtnC = Image.createImage("/btc.png");
                this.imgGameOver = Image.createImage("/gameover.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            System.gc();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // roleIndex 0, 1 or 2 picks the sprite sheet; any other value leaves imgPlayerSheet null.
        if (MyMidlet.roleIndex == 0) {
            try {
                this.imgPlayerSheet = Image.createImage("/rolew2.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (MyMidlet.roleIndex == 1) {
            try {
                this.imgPlayerSheet = Image.createImage("/rolew1.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (MyMidlet.roleIndex == 2) {
            try {
                this.imgPlayerSheet = Image.createImage("/rolew3.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        this.eggCount = 0;
        this.bonusCount = 0;
        this.countdown = 0;

        // Role 2 starts each level with one clearing charge.
        if (MyMidlet.roleIndex == 2) {
            this.bonusCount++;
        }

        // Only the bank that holds this level's array is created; the ranges 0–12, 13–17 and 18–19
        // match the branches below.
        if (this.levelIndex < 13) {
            this.levelBank = new LevelBank();
        } else if (this.levelIndex < 18) {
            this.levelBankTwo = new LevelBankTwo();
        } else {
            this.levelBankThree = new LevelBankThree();
        }

        // Each level sets a half-size n and passes 2n-1 to loadMap as the side, so n = 7 gives a
        // 13x13 grid; cellSize shrinks as n grows so the overview still fits.
        if (this.levelIndex == 0) {
            this.cellSize = 15;
            this.mapCols = this.mapRows = 7;
            this.countdown = 200;
            this.loadMap(this.levelBank.level0, 13);
        } else if (this.levelIndex == 1) {
            this.cellSize = 15;
            this.mapCols = this.mapRows = 7;
            this.countdown = 200;
            this.loadMap(this.levelBank.level1, 13);
        } else if (this.levelIndex == 2) {
            this.cellSize = 12;
            this.mapCols = this.mapRows = 9;
            this.countdown = 250;
            this.loadMap(this.levelBank.level2, 17);
        } else if (this.levelIndex == 3) {
            this.cellSize = 12;
            this.mapCols = this.mapRows = 9;
            this.countdown = 250;
            this.loadMap(this.levelBank.level3, 17);
        } else if (this.levelIndex == 4) {
            this.cellSize = 12;
            this.mapCols = this.mapRows = 9;
            this.countdown = 250;
            this.loadMap(this.levelBank.level4, 17);
        } else if (this.levelIndex == 5) {
            this.cellSize = 12;
            this.mapCols = this.mapRows = 9;
            this.countdown = 250;
            this.loadMap(this.levelBank.level5, 17);
        } else if (this.levelIndex == 6) {
            this.cellSize = 10;
            this.mapCols = this.mapRows = 11;
            this.countdown = 300;
            this.loadMap(this.levelBank.level6, 21);
        } else if (this.levelIndex == 7) {
            this.cellSize = 10;
            this.mapCols = this.mapRows = 11;
            this.countdown = 300;
            this.loadMap(this.levelBank.level7, 21);
        } else if (this.levelIndex == 8) {
            this.cellSize = 10;
            this.mapCols = this.mapRows = 11;
            this.countdown = 300;
            this.loadMap(this.levelBank.level8, 21);
        } else if (this.levelIndex == 9) {
            this.cellSize = 8;
            this.mapCols = this.mapRows = 13;
            this.countdown = 300;
            this.loadMap(this.levelBank.level9, 25);
        } else if (this.levelIndex == 10) {
            this.cellSize = 8;
            this.mapCols = this.mapRows = 13;
            this.countdown = 300;
            this.loadMap(this.levelBank.level10, 25);
        } else if (this.levelIndex == 11) {
            this.cellSize = 8;
            this.mapCols = this.mapRows = 13;
            this.countdown = 300;
            this.loadMap(this.levelBank.level11, 25);
        } else if (this.levelIndex == 12) {
            this.cellSize = 7;
            this.mapCols = this.mapRows = 15;
            this.countdown = 300;
            this.loadMap(this.levelBank.level12, 29);
        } else if (this.levelIndex == 13) {
            this.cellSize = 7;
            this.mapCols = this.mapRows = 15;
            this.countdown = 300;
            this.loadMap(this.levelBankTwo.level13, 29);
        } else if (this.levelIndex == 14) {
            this.cellSize = 7;
            this.mapCols = this.mapRows = 15;
            this.countdown = 320;
            this.loadMap(this.levelBankTwo.level14, 29);
        } else if (this.levelIndex == 15) {
            this.cellSize = 6;
            this.mapCols = this.mapRows = 17;
            this.countdown = 320;
            this.loadMap(this.levelBankTwo.level15, 33);
        } else if (this.levelIndex == 16) {
            this.cellSize = 6;
            this.mapCols = this.mapRows = 17;
            this.countdown = 390;
            this.loadMap(this.levelBankTwo.level16, 33);
        } else if (this.levelIndex == 17) {
            this.cellSize = 6;
            this.mapCols = this.mapRows = 19;
            this.countdown = 400;
            this.loadMap(this.levelBankTwo.level17, 37);
        } else if (this.levelIndex == 18) {
            this.cellSize = 6;
            this.mapCols = this.mapRows = 19;
            this.countdown = 400;
            this.loadMap(this.levelBankThree.level18, 37);
        } else if (this.levelIndex == 19) {
            this.cellSize = 5;
            this.mapCols = this.mapRows = 21;
            this.countdown = 500;
            this.loadMap(this.levelBankThree.level19, 41);
        }

        // The banks are released once map holds its own copy of the layout.
        this.levelBank = null;
        this.levelBankTwo = null;
        this.levelBankThree = null;

        System.gc();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.layerManager = new LayerManager();

        // mapLayer has one 42x42 tile per map entry; wallLayer is two tiles larger in each
        // direction so it can surround it.
        this.mapLayer = new TiledLayer(this.mapCols * 2 - 1, this.mapRows * 2 - 1, this.imgTileSet, 42, 42);
        this.wallLayer = new TiledLayer(this.mapCols * 2 + 1, this.mapRows * 2 + 1, this.imgTileSet, 42, 42);
        // The player uses 28x42 frames and starts at pixel and grid position 0,0, idle with
        // moveState 0.
        this.player = new SlideSprite(this.imgPlayerSheet, 28, 42);

        this.player.posX = 0;
        this.player.posY = 0;
        this.player.rowIndex = 0;
        this.player.colIndex = 0;
        this.player.moveState = 0;
        this.player.moveStep = 0;

        // Display positions are set again on every level; the level display shows the zero-based
        // levelIndex.
        this.timerDisplay.x = 165;
        this.timerDisplay.y = 10;

        this.levelDisplay.x = 50;
        this.levelDisplay.y = 10;
        this.levelDisplay.value = this.levelIndex;

        this.bonusDisplay.x = 75;
        this.bonusDisplay.y = 270;

        this.eggDisplay.x = 135;
        this.eggDisplay.y = 270;

        System.gc();

        System.out.println("-------------------------------------");

        // Maps codes to tiles: code 2 becomes tile 0 (empty), code 1 becomes tile 1, and codes 3
        // to 7 become tiles 2 to 6. Any other code leaves the tile at its initial empty value.
        for (int row = 0; row < this.mapRows * 2 - 1; row++) {
            for (int col = 0; col < this.mapRows * 2 - 1; col++) {
                if (this.map[row][col] == 2) {
                    this.mapLayer.setCell(col, row, 0);
                }
                if (this.map[row][col] == 1) {
                    this.mapLayer.setCell(col, row, 1);
                }
                if (this.map[row][col] == 3) {
                    this.mapLayer.setCell(col, row, 2);
                }
                if (this.map[row][col] == 4) {
                    this.mapLayer.setCell(col, row, 3);
                }
                if (this.map[row][col] == 5) {
                    this.mapLayer.setCell(col, row, 4);
                }
                if (this.map[row][col] == 6) {
                    this.mapLayer.setCell(col, row, 5);
                }
                if (this.map[row][col] == 7) {
                    this.mapLayer.setCell(col, row, 6);
                }
            }
            System.out.println();
        }

        System.out.println("-------------------------------------");

        // Edge cells of wallLayer get tile 1 and the inside stays empty, so with the offset below
        // the frame sits just outside mapLayer.
        for (int row = 0; row < this.mapRows * 2 + 1; row++) {
            for (int col = 0; col < this.mapRows * 2 + 1; col++) {
                if (row == 0 || col == 0 || row == this.mapRows * 2 || col == this.mapRows * 2) {
                    this.wallLayer.setCell(col, row, 1);
                } else {
                    this.wallLayer.setCell(col, row, 0);
                }
            }
        }

        // Append order sets depth: the player, appended first, is drawn over mapLayer, which is
        // drawn over wallLayer.
        this.layerManager.append(this.player);
        this.layerManager.append(this.mapLayer);
        this.layerManager.append(this.wallLayer);

        this.wallLayer.setPosition(-42, -42);
        this.player.setPosition(this.player.posX, this.player.posY);

        System.gc();
        try {
            Thread.sleep(800L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a flat row-major array into a new size-by-size grid, where [row][col] comes from
     * layout[row*size+col]; for size 13, cell [1][0] is layout[13]. layout must hold at least
     * size*size values.
     */
    public final void loadMap(int[] layout, int size) {
        this.map = new int[size][size];
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                this.map[row][col] = layout[row * size + col];
            }
        }
    }

    /**
     * Ends the game loop after its current pass; the thread is not joined.
     */
    public final void stop() {
        this.running = false;
    }

    /**
     * Polls keys once per frame. Direction keys act while held, and left and right also step
     * menuIndex on release in the pause menu. Fire acts only on release, so one press counts once
     * even though polling runs ten times a second.
     */
    private void handleInput() {
        if (initialized) {

            this.keyStates = this.getKeyStates();

            if ((this.keyStates & UP_PRESSED) != 0) {
                this.upHeld = true;
                // A new move starts only when moveState is 0, so a move in progress is not
                // redirected. Facing and frame change even when the move is blocked.
                if (this.state == 7 && this.player.moveState == 0) {
                    this.player.facing = 1;
                    this.player.setFrame(12);
                    // Up and left test the lower bound 0, while down and right test against the
                    // last index, mapRows*2-2 or mapCols*2-2. A move starts only into a cell that
                    // is not code 1.
                    if (this.player.rowIndex - 1 >= 0 && this.map[this.player.rowIndex - 1][this.player.colIndex] != 1) {
                        this.player.moveState = 1;
                    }
                }
            } else if ((this.keyStates & UP_PRESSED) == 0 && this.upHeld) {
                this.upHeld = false;
            }

            if ((this.keyStates & DOWN_PRESSED) != 0) {
                this.downHeld = true;
                if (this.state == 7 && this.player.moveState == 0) {
                    this.player.facing = 2;
                    this.player.setFrame(0);
                    if (this.player.rowIndex + 1 != this.mapRows * 2 - 1 && this.map[this.player.rowIndex + 1][this.player.colIndex] != 1) {
                        this.player.moveState = 2;
                        this.player.facing = 2;
                    }
                }
            } else if ((this.keyStates & DOWN_PRESSED) == 0 && this.downHeld) {
                this.downHeld = false;
            }

            if ((this.keyStates & LEFT_PRESSED) != 0) {
                this.leftHeld = true;
                if (this.state == 7 && this.player.moveState == 0) {
                    this.player.facing = 3;
                    this.player.setFrame(4);
                    if (this.player.colIndex - 1 >= 0 && this.map[this.player.rowIndex][this.player.colIndex - 1] != 1) {
                        this.player.moveState = 3;
                        this.player.facing = 3;
                    }
                }
            } else if ((this.keyStates & LEFT_PRESSED) == 0 && this.leftHeld) {
                this.leftHeld = false;
                if (this.state == 10) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 2;
                    }
                }
            }

            if ((this.keyStates & RIGHT_PRESSED) != 0) {
                this.rightHeld = true;
                if (this.state == 7 && this.player.moveState == 0) {
                    this.player.facing = 4;
                    this.player.setFrame(8);
                    if (this.player.colIndex + 1 != this.mapCols * 2 - 1 && this.map[this.player.rowIndex][this.player.colIndex + 1] != 1) {
                        this.player.moveState = 4;
                        this.player.facing = 4;
                    }
                }
            } else if ((this.keyStates & RIGHT_PRESSED) == 0 && this.rightHeld) {
                this.rightHeld = false;
                if (this.state == 10) {
                    this.menuIndex++;
                    if (this.menuIndex > 2) {
                        this.menuIndex = 0;
                    }
                }
            }

            // While fire is held nothing else happens; the action waits for the release below.
            if ((this.keyStates & FIRE_PRESSED) != 0) {
                this.fireHeld = true;
                return;
            }

            if ((this.keyStates & FIRE_PRESSED) == 0 && this.fireHeld) {
                this.fireHeld = false;
                if (this.state == 7) {
                    // Clearing: if the cell ahead in the facing direction is code 1 and a charge
                    // is left, one charge is spent and that cell becomes code 2 with tile 0.
                    // Facing 1 to 4 means up, down, left and right, as set by the direction keys.
                    if (this.player.facing == 1) {
                        if (this.player.rowIndex - 1 >= 0 && this.map[this.player.rowIndex - 1][this.player.colIndex] == 1 && this.bonusCount > 0) {
                            this.bonusCount--;
                            this.map[this.player.rowIndex - 1][this.player.colIndex] = 2;
                            this.mapLayer.setCell(this.player.colIndex, this.player.rowIndex - 1, 0);
                            return;
                        }
                    } else if (this.player.facing == 2) {
                        if (this.player.rowIndex + 1 != this.mapRows * 2 - 1 && this.map[this.player.rowIndex + 1][this.player.colIndex] == 1 && this.bonusCount > 0) {
                            this.bonusCount--;
                            this.map[this.player.rowIndex + 1][this.player.colIndex] = 2;
                            this.mapLayer.setCell(this.player.colIndex, this.player.rowIndex + 1, 0);
                            return;
                        }
                    } else if (this.player.facing == 3) {
                        if (this.player.colIndex - 1 >= 0 && this.map[this.player.rowIndex][this.player.colIndex - 1] == 1 && this.bonusCount > 0) {
                            this.bonusCount--;
                            this.map[this.player.rowIndex][this.player.colIndex - 1] = 2;
                            this.mapLayer.setCell(this.player.colIndex - 1, this.player.rowIndex, 0);
                            return;
                        }
                    } else if (this.player.facing == 4) {
                        if (this.player.colIndex + 1 != this.mapCols * 2 - 1 && this.map[this.player.rowIndex][this.player.colIndex + 1] == 1 && this.bonusCount > 0) {
                            this.bonusCount--;
                            this.map[this.player.rowIndex][this.player.colIndex + 1] = 2;
                            this.mapLayer.setCell(this.player.colIndex + 1, this.player.rowIndex, 0);
                            return;
                        }
                    }
                } else {
                    if (this.state == 8) {
                        this.state = 7;
                        return;
                    }
                    // Menu choice 0 exits to the menu canvas, 1 resumes play and 2 reloads the
                    // current level through state 6.
                    if (this.state == 10) {
                        if (this.menuIndex == 0) {
                            this.exitRequested = true;
                        } else if (this.menuIndex == 1) {
                            this.state = 7;
                        } else if (this.menuIndex == 2) {
                            this.state = 6;
                        }
                    }
                }
            }
        }
    }

}

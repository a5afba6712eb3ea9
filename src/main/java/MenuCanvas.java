/*
 * Shows the game's start menu on a full-screen canvas and reacts to its keys. loadAndStart sets
 * the font and starts one thread whose run loop repaints about every 100 ms until running turns
 * false. When screenState is -1, the canvas shows a question about music and only the two soft
 * keys answer it. Otherwise the arrows move the yellow highlight, change the chosen level or role,
 * and FIRE either starts a GameScreen for the chosen level or exits. The level choice and the role
 * stay shared with MyMidlet.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;

public final class MenuCanvas extends GameCanvas implements Runnable {
    public Graphics graphics;
    /**
     * This flag is both the loop condition of run and the guard that stops a second thread from
     * starting. Starting a level clears it, which ends the loop.
     */
    public boolean running;
    public Thread menuThread;
    public int screenWidth;
    public int screenHeight;
    // -1 music question, 0 main menu
    public int screenState = 0;
    public int menuIndex = 0;
    /**
     * Starts at MyMidlet.levelReached, and keyPressed keeps it within 0..levelReached.
     */
    public int levelChoice;
    public Font font;

    public static final String[] menuLabels = {
        "开始关卡 ",
        "角色 ",
        "退出"
    };

    public MenuCanvas() {
        super(false);
        this.setFullScreenMode(true);

        this.graphics = this.getGraphics();
        this.running = false;
        this.menuThread = null;

        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.levelChoice = MyMidlet.levelReached;
    }

    public final void loadAndStart() {
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        if (!this.running) {
            this.running = true;
            this.menuThread = new Thread(this);
            this.menuThread.start();
        }
    }

    public final void run() {
        while (this.running) {
            long frameStart = System.currentTimeMillis();

            this.paintFrame();

            long elapsed = System.currentTimeMillis() - frameStart;
            // This paces the frames. If a paint takes 30 ms, the thread sleeps 70 ms. If a paint
            // takes 100 ms or longer, the next frame follows at once.
            if (elapsed < 100) {
                try {
                    Thread.sleep(100 - elapsed);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.screenState == -1) {
            // Left soft key: music on, right soft key: silent
            if (keyCode == -6) {
                try {
                    // The null check lets the answer still open the main menu when no player
                    // exists. A MediaException is printed, and the menu opens anyway.
                    if (MyMidlet.player != null) MyMidlet.player.start();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
                this.screenState = 0;
            } else if (keyCode == -7) {
                this.screenState = 0;
            }
            // Returning here keeps the answer keys from also moving the menu.
            return;
        }
        int action = this.getGameAction(keyCode);
        if (action == UP) {
            // Adding 2 mod 3 steps back by one without going negative: 0 becomes 2, and 1 becomes
            // 0.
            this.menuIndex = (this.menuIndex + 2) % 3;
        } else if (action == DOWN) {
            this.menuIndex = (this.menuIndex + 1) % 3;
        } else if (action == LEFT || action == RIGHT) {
            int step = action == LEFT ? -1 : 1;
            if (this.menuIndex == 0) {
                // The choice wraps within 0..levelReached. With levelReached 4, LEFT from 0 gives
                // (0-1+5)%5 = 4, and RIGHT from 4 gives (4+1+5)%5 = 0.
                this.levelChoice = (this.levelChoice + step + MyMidlet.levelReached + 1) % (MyMidlet.levelReached + 1);
            } else if (this.menuIndex == 1) {
                // Roles 0..2 wrap the same way, so LEFT from 0 gives 2.
                MyMidlet.roleIndex = (MyMidlet.roleIndex + step + 3) % 3;
            }
        } else if (action == FIRE) {
            if (this.menuIndex == 0) {
                // Clearing the flag stops this canvas's paint loop before the game screen takes
                // the display.
                this.running = false;
                MyMidlet.session = new GameScreen();
                MyMidlet.session.levelIndex = this.levelChoice;
                MyMidlet.session.init();
                MyMidlet.display.setCurrent(MyMidlet.session);
            } else if (this.menuIndex == 2) {
                MyMidlet.exitGame();
            }
        }
    }

    private void paintFrame() {
        this.graphics.setColor(0x000000);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.graphics.setFont(font);
        this.graphics.setColor(0xffffff);

        if (screenState == -1) {
            // State: ask whether to play music
            this.graphics.drawString("是否开启音乐?", 0, 90, 0);
            this.graphics.drawString("是", 0, 270, 0);
            this.graphics.drawString("否", 200, 270, 0);
        } else {
            // State: main menu, the chosen line in yellow
            String[] values = {"" + this.levelChoice, "" + MyMidlet.roleIndex, ""};
            for (int i = 0; i < 3; i++) {
                this.graphics.setColor(i == this.menuIndex ? 0xffff00 : 0xffffff);
                this.graphics.drawString(menuLabels[i] + values[i], 40, 90 + i * 40, 0);
            }
        }

        // With getGraphics on a GameCanvas, drawing goes to an off-screen buffer, and only this
        // call shows the frame.
        this.flushGraphics();
    }
}

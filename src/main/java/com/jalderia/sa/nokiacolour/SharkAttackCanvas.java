/*
 * Runs a side-scrolling underwater level game on a Nokia MIDP canvas. It loads tile levels from
 * resources, moves the player, a single shot and the sharks on a game thread, and paints tiles,
 * sprites, a cached status bar and text banners. run() is the game loop. Each 66 ms tick it turns
 * the key flags into player speed, calls stepOrPaint(null) for pixel-by-pixel movement and tile
 * collisions, moves the shot and sharks, tests hits and the chest, and then calls repaint(); paint
 * reaches the same synchronized stepOrPaint with a real Graphics. A level must be loaded through
 * startGame, nextLevel or loadGame before start(). saveGame and loadGame share one byte layout,
 * with loadLevel reading the coin part between the player fields and the shark records.
 */
package com.jalderia.sa.nokiacolour;

import com.jalderia.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen for the shark level game. Physics and painting share stepOrPaint, which is
 * synchronized so that a movement step never runs in the middle of a repaint.
 */
public class SharkAttackCanvas extends BSCanvas implements Runnable {

    private Image statusBarImage;
    private Image[] tiles;
    private Image endScreen;
    private Image playerImages;
    private Image sharkImages;
    private Image[] digits;
    private Image chestImage;
    private Image bubbles;
    private Image shotImages;
    private Image optionsImage;
    private Image livesImage, coinsImage, shotsImage;
    /**
     * Drawing surface of statusBarImage. The status bar is rendered here only when updateStatus is
     * set and then copied to the screen on every paint.
     */
    private Graphics statusBarSurface;
    private Thread thread;
    /**
     * Positions are in world pixels. pXPos is the player's left edge and pYPos its bottom edge, so
     * the sprite covers pYPos - pHeight up to pYPos. xOffSet and yOffSet are zero or negative
     * shifts from world to screen. pDX and pDY are speeds in pixels per tick.
     */
    private int screenHeight, halfScreenHeight, screenWidth, halfScreenWidth, statusBarHeight, levelWidth,
            levelHeight, xOffSet, xOffSetAdjust, xOffSetCounter, yOffSet, extraLifeCounter, totalCoins, currentLevel,
            tileWidth, tileHeight, bubblesCounter, bubblesFrame, pWidth, pHeight, pHalfWidth, pHalfHeight, pXPos,
            pOrigXPos, pYPos, pOrigYPos, pDX, pMaxDX, pDY, pMaxDY, pXSlowDown, pYSlowDown, pCurrentMove,
            pCurrentFrame, pFrameCounter, pLives, pCoins, pTotalCoins, pShots, shotSpeed, chestX, chestY,
            chestWidth, chestHeight;
    /**
     * Written by key events, the game thread and paint, so these flags are volatile. keyPressed
     * gates every game-loop update in run().
     */
    private volatile boolean up, down, left, right, fire, running, levelClear, gameover, won, dead, start, keyPressed,
            updateStatus, extraLife, gameFinished;
    /**
     * Indexed level[row][col]. Values 0 to 2 are passable. Larger values block movement unless
     * checkTiles handles them as pickups or hazards.
     */
    private byte[][] level;
    private Shark[] sharks;
    private Shot shot;
    public static final int P_UP = 0, P_DOWN = 1, P_LEFT = 2, P_RIGHT = 3, P_DEAD = 4;
    /**
     * Number of animation frames for each move row of the player sheet, indexed by P_UP to P_DEAD.
     * For example, moving left or right cycles frames 0 to 3.
     */
    public static final int[] P_FRAMES = {0, 0, 4, 4, 1}, F_FRAMES = {0, 0, 2, 2, 0};
    private Sound[] sounds;
    /**
     * Each row is passed as a tone-format sound to a Sound object in the constructor, at the index
     * given by the constants below.
     */
    private final byte[][] soundBytes = {
        {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 4, -32, 86, 5, -96, 98, 0, 0},
        {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 98, 5, -96, 86, 4, -32, 70, 0, 0},
        {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 69, -123, 96, 90, 6, 32, -94, 44, 65, 22, 0, 0},
        {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -125, 12, 0, 0},
        {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 86, 0, 0},
        {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -94, -84, 0, 0},};
    /**
     * Indexes into sounds and soundBytes.
     */
    private final int WONMELODY = 0, DEADMELODY = 1, BONUSMELODY = 2, BEEP_LOW = 3, BEEP_MED = 4, BEEP_HIGH = 5;

    /**
     * Sets up the screen geometry, the sounds and all images. The images must exist before any
     * paint or loadLevel, because loadLevel hands sharkImages to each Shark.
     */
    public SharkAttackCanvas() {
        statusBarHeight = 7;
        screenWidth = super.getWidth();
        halfScreenWidth = screenWidth / 2;
        // The playfield excludes a 7-pixel status bar, which is drawn below it at y =
        // screenHeight.
        screenHeight = super.getHeight() - statusBarHeight;
        halfScreenHeight = screenHeight / 2;
        tileWidth = 12;
        tileHeight = 12;
        pMaxDX = 3;
        pMaxDY = 3;
        shotSpeed = 6;
        statusBarImage = Image.createImage(screenWidth, statusBarHeight);
        statusBarSurface = statusBarImage.getGraphics();
        sounds = new Sound[soundBytes.length];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = new Sound(soundBytes[i], Sound.FORMAT_TONE);
            sounds[i].init(soundBytes[i], Sound.FORMAT_TONE);
        }
        try {
            // Tile codes index this array directly. Only the codes that a loop below fills get an
            // image. Any other code above 0 in a level would hit a null entry in paint.
            tiles = new Image[100];
            Image tilesImage = Image.createImage("/Tiles.png");
            for (int i = 0; i < 3; i++) {
                // Code i is cut from column i % 10 and row i / 10 of Tiles.png. For example, code
                // 75 gives column 5 and row 7, so the sheet is offset by (-60, -84).
                tiles[i] = getImage(tilesImage, tileWidth, tileHeight, -(i - (i / 10 * 10)) * tileWidth, -(i / 10) * tileHeight);
            }
            for (int i = 60; i < 61; i++) {
                tiles[i] = getImage(tilesImage, tileWidth, tileHeight, -(i - (i / 10 * 10)) * tileWidth, -(i / 10) * tileHeight);
            }
            for (int i = 75; i < 76; i++) {
                tiles[i] = getImage(tilesImage, tileWidth, tileHeight, -(i - (i / 10 * 10)) * tileWidth, -(i / 10) * tileHeight);
            }
            for (int i = 90; i < 92; i++) {
                tiles[i] = getImage(tilesImage, tileWidth, tileHeight, -(i - (i / 10 * 10)) * tileWidth, -(i / 10) * tileHeight);
            }
            for (int i = 99; i < 100; i++) {
                tiles[i] = getImage(tilesImage, tileWidth, tileHeight, -(i - (i / 10 * 10)) * tileWidth, -(i / 10) * tileHeight);
            }
            playerImages = Image.createImage("/PlayerImages.png");
            bubbles = Image.createImage("/Bubbles.png");
            sharkImages = Image.createImage("/SharkImages.png");
            shotImages = Image.createImage("/ShotImages.png");
            Image statusImage = Image.createImage("/Status.png");
            // Status.png is a strip: ten 3x5 digits at x = 3i, icons at x = 30, 37 and 44, and the
            // options graphic from x = 49 to the end.
            livesImage = getImage(statusImage, 7, 7, -30, 0);
            coinsImage = getImage(statusImage, 7, 7, -37, 0);
            shotsImage = getImage(statusImage, 5, 6, -44, 0);
            optionsImage = getImage(statusImage, statusImage.getWidth() - 49, 7, -49, 0);
            digits = new Image[10];
            for (int i = 0; i < digits.length; i++) {
                digits[i] = getImage(statusImage, 3, 5, -3 * i, 0);
            }
            chestImage = Image.createImage("/Chest.png");
            endScreen = Image.createImage("/endscreen.png");
        } catch (Exception ex) {
        }
        pWidth = 24;
        pHeight = 12;
        pHalfWidth = pWidth / 2;
        pHalfHeight = pHeight / 2;
        // Chest size is taken from the image; it sets the horizontal win window used in run().
        chestWidth = chestImage.getWidth();
        chestHeight = chestImage.getHeight();
    }

    /**
     * Crops a region by drawing the whole source at a negative offset onto a new width x height
     * mutable image. For example, x = -30 makes source column 30 land at column 0.
     */
    public Image getImage(Image source, int width, int height, int x, int y) {
        Image result = Image.createImage(width, height);
        result.getGraphics().drawImage(source, x, y, Graphics.LEFT | Graphics.TOP);
        return result;
    }

    /**
     * Loads level 0 and resets lives (10), shots (3), coins, score and the starting pose. It then
     * asks the listener to show this canvas.
     */
    public void startGame(int startLevel, Gauge gauge) {
        currentLevel = 0;
        try {
            loadLevel(gauge, null);
        } catch (IOException ex) {
        }
        // The gauge only ends at 100 here. loadLevel leaves it at 75.
        gauge.setValue(100);
        score = 0;
        // The spawn point that loadLevel just read becomes the respawn point until a continue tile
        // changes it.
        pOrigXPos = pXPos;
        pOrigYPos = pYPos;
        pDX = 0;
        pDY = 0;
        pCurrentMove = 3;
        pLives = 10;
        pCoins = 0;
        pShots = 3;
        pTotalCoins = 0;
        commandListener.commandAction(DISPLAY_CANVAS, this);
    }

    /**
     * Reads "/Levels/level<n>.txt" as big-endian data: ints width, height, start column and start
     * row; then width*height tile bytes, column by column; a shark-count byte; each shark's
     * fields; and finally the chest column and row. With savedData, the start position is skipped,
     * and coins come from the saved stream instead of the file.
     */
    public void loadLevel(Gauge gauge, DataInputStream savedData) throws IOException {
        InputStream resourceStream = getClass().getResourceAsStream(
                "/Levels/level" + currentLevel + ".txt");
        DataInputStream levelData = new DataInputStream(resourceStream);
        int width = levelData.readInt();
        int height = levelData.readInt();
        if (savedData == null) {
            // Converts the start cell to pixels with the bottom-edge convention. Row 3 gives pYPos
            // 3*12 + 12 = 48, so the sprite's top sits at 36, the top of row 3.
            pXPos = levelData.readInt() * tileWidth;
            pYPos = levelData.readInt() * tileHeight + pHeight;
        } else {
            levelData.readInt();
            levelData.readInt();
        }
        level = new byte[height][width];
        totalCoins = 0;
        gauge.setValue(20);
        // The file stores tiles column-major, so x is the outer loop. Coin tiles (99) are counted
        // into totalCoins.
        if (savedData == null) {
            for (int x = 0; x < level[0].length; x++) {
                for (int y = 0; y < level.length; y++) {
                    level[y][x] = levelData.readByte();
                    if (level[y][x] != (byte) 0) {
                        if (level[y][x] == (byte) 99) {
                            totalCoins++;
                        }
                    }
                }
                if (x % 5 == 0) {
                    // x*800/width runs from 0 to 799, and >> 4 divides by 16, so the gauge moves
                    // from 20 up to 69. For width 100 and x = 50: 400 >> 4 = 25, giving 45.
                    gauge.setValue(20 + ((x * 800 / level[0].length) >> 4));
                }
            }
        } else {
            // Restores only the coins still uncollected at save time, as row/column pairs. Java
            // evaluates the left index first, so the first int read is the row.
            int coinCount = savedData.readInt();
            for (int i = 0; i < coinCount; i++) {
                level[savedData.readInt()][savedData.readInt()] = (byte) 99;
            }
            for (int x = 0; x < level[0].length; x++) {
                for (int y = 0; y < level.length; y++) {
                    byte tile = levelData.readByte();
                    if (tile != (byte) 0) {
                        // File coins are counted but not copied, so coins collected before the
                        // save stay empty (0).
                        if (tile != (byte) 99) {
                            level[y][x] = tile;
                        } else {
                            totalCoins++;
                        }
                    }
                }
                if (x % 5 == 0) {
                    gauge.setValue(20 + ((x * 800 / level[0].length) >> 4));
                }
            }
        }
        // Sharks are built from the file even when loading a save; loadGame then overwrites their
        // state or clears their slots.
        sharks = new Shark[levelData.readByte()];
        for (int i = 0; i < sharks.length; i++) {
            sharks[i] = new Shark(levelData.readInt() * tileWidth, levelData.readByte(),
                    levelData.readInt() * tileHeight, levelData.readByte(), levelData.read(),
                    24, 17, sharkImages);
        }
        chestX = levelData.readInt() * tileWidth;
        chestY = levelData.readInt() * tileHeight;
        levelData.close();
        gauge.setValue(75);
        // World size in pixels. It bounds scrolling, shark removal and the death fall.
        levelWidth = level[0].length * tileWidth;
        levelHeight = level.length * tileHeight;
        xOffSet = 0;
        yOffSet = 0;
        bubblesCounter = 0;
        bubblesFrame = 0;
        shot = null;
        dead = false;
        gameover = false;
        levelClear = false;
        won = false;
        // start makes run() show the level banner for 2 seconds. xOffSetAdjust = -40 matches the
        // initial right-facing pose.
        start = true;
        keyPressed = false;
        updateStatus = true;
        gameFinished = false;
        xOffSetCounter = 0;
        xOffSetAdjust = -40;
    }

    /**
     * Advances to the next level while keeping lives, score, shots and the running coin total.
     * Only the level's own coin count resets.
     */
    public void nextLevel(Gauge gauge) {
        currentLevel++;
        try {
            loadLevel(gauge, null);
        } catch (Exception ex) {
            currentLevel = 0;
            try {
                loadLevel(gauge, null);
            } catch (Exception ex2) {
            }
        }
        gauge.setValue(100);
        pOrigXPos = pXPos;
        pOrigYPos = pYPos;
        pDX = 0;
        pDY = 0;
        pCurrentMove = 3;
        pCoins = 0;
        commandListener.commandAction(DISPLAY_CANVAS, this);
    }

    /**
     * Reads fields in exactly the order saveGame writes them. loadLevel then consumes the coin
     * block from the same stream before the shark records are read here. Any exception abandons
     * the load silently and can leave the state partly set.
     */
    public void loadGame(byte[] data, Gauge gauge) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            currentLevel = input.readInt();
            pLives = input.readInt();
            pXPos = input.readInt();
            pYPos = input.readInt();
            pOrigXPos = input.readInt();
            pOrigYPos = input.readInt();
            pDX = input.readInt();
            pDY = input.readInt();
            pCurrentMove = input.readInt();
            pCurrentFrame = input.readInt();
            pFrameCounter = input.readInt();
            pCoins = input.readInt();
            pTotalCoins = input.readInt();
            score = input.readInt();
            pShots = input.readInt();
            loadLevel(gauge, input);
            // Shark records map to array slots by position. A false flag empties the slot, so a
            // shark removed before saving stays removed.
            int sharkCount = input.readInt();
            for (int i = 0; i < sharkCount; i++) {
                if (!input.readBoolean()) {
                    sharks[i] = null;
                } else {
                    sharks[i].xPos = input.readInt();
                    sharks[i].yPos = input.readInt();
                    sharks[i].dx = input.readInt();
                    sharks[i].dy = input.readInt();
                    sharks[i].currentMove = input.readInt();
                    sharks[i].moveCounter = input.readInt();
                    sharks[i].currentFrame = input.readInt();
                    sharks[i].frameCounter = input.readInt();
                    sharks[i].dead = input.readBoolean();
                }
            }
            input.close();
            gauge.setValue(100);
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the player fields in loadGame's order, then the remaining coin count and their
     * positions, then one record for each shark slot. It returns null if writing fails.
     */
    public byte[] saveGame(Gauge gauge) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeInt(currentLevel);
            output.writeInt(pLives);
            output.writeInt(pXPos);
            output.writeInt(pYPos);
            output.writeInt(pOrigXPos);
            output.writeInt(pOrigYPos);
            output.writeInt(pDX);
            output.writeInt(pDY);
            output.writeInt(pCurrentMove);
            output.writeInt(pCurrentFrame);
            output.writeInt(pFrameCounter);
            output.writeInt(pCoins);
            output.writeInt(pTotalCoins);
            output.writeInt(score);
            output.writeInt(pShots);
            // Tells loadLevel how many row/column pairs follow. It is the level's coin total minus
            // the coins collected on this level.
            output.writeInt(totalCoins - pCoins);
            gauge.setValue(10);
            // Scans column-major like loadLevel. Each remaining coin is written row first, to
            // match the read order there.
            for (int x = 0; x < level[0].length; x++) {
                for (int y = 0; y < level.length; y++) {
                    if (level[y][x] == (byte) 99) {
                        output.writeInt(y);
                        output.writeInt(x);
                    }
                }
                if (x % 5 == 0) {
                    gauge.setValue(10 + ((x * 800 / level[0].length) >> 4));
                }
            }
            output.writeInt(sharks.length);
            for (int i = 0; i < sharks.length; i++) {
                if (sharks[i] == null) {
                    output.writeBoolean(false);
                } else {
                    output.writeBoolean(true);
                    output.writeInt(sharks[i].xPos);
                    output.writeInt(sharks[i].yPos);
                    output.writeInt(sharks[i].dx);
                    output.writeInt(sharks[i].dy);
                    output.writeInt(sharks[i].currentMove);
                    output.writeInt(sharks[i].moveCounter);
                    output.writeInt(sharks[i].currentFrame);
                    output.writeInt(sharks[i].frameCounter);
                    output.writeBoolean(sharks[i].dead);
                }
            }
            return byteStream.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Painting goes through stepOrPaint so it shares the lock with the movement step.
     */
    public void paint(Graphics g) {
        stepOrPaint(g);
    }

    /**
     * Creates and starts a game thread only when there is none or the old one has ended and is not
     * paused. A live thread just gets running set again.
     */
    public void start() {
        if (thread != null && (running || paused || thread.isAlive())) {
            if (thread.isAlive()) {
                running = true;
            }
        } else {
            thread = new Thread(this);
            running = true;
            thread.start();
        }
    }

    public void pause() {
        running = false;
        // Clearing keyPressed freezes the game loop until the next key press. When dead or won it
        // is kept, so the death or win sequence runs on.
        if (!dead && !won) {
            keyPressed = false;
        }
    }

    /**
     * running = false makes run() leave its loop at the next check.
     */
    public void destroy() {
        running = false;
        thread = null;
    }

    public void hideNotify() {
        pause();
    }

    public void showNotify() {
        start();
    }

    /**
     * Each coin gives 10 points. Every 100 coins collected in total gives an extra life, capped at
     * 99 so the two-digit status display holds, and shows the banner for 30 ticks.
     */
    public void collectCoin(int x, int y) {
        level[y][x] = (byte) 0;
        pCoins++;
        pTotalCoins++;
        score += 10;
        updateStatus = true;
        if (pTotalCoins == 100) {
            pTotalCoins = 0;
            if (pLives != 99) {
                pLives++;
            }
            extraLife = true;
            extraLifeCounter = 30;
            playSound(sounds[BONUSMELODY]);
        }
    }

    /**
     * Clears the tile and makes it the respawn point, using the same bottom-edge convention as the
     * level start.
     */
    public void continueFrom(int x, int y) {
        level[y][x] = 0;
        pOrigXPos = x * tileWidth;
        pOrigYPos = y * tileHeight + pHeight;
        playSound(sounds[BEEP_HIGH]);
    }

    /**
     * Ammo is capped at 9 because the status bar shows a single shots digit.
     */
    public void collectAmmo(int x, int y) {
        level[y][x] = 0;
        pShots += 3;
        if (pShots > 9) {
            pShots = 9;
        }
        playSound(sounds[BEEP_HIGH]);
        updateStatus = true;
    }

    /**
     * Handles the special tile codes at a cell: 75 kills, 99 is a coin, 90 sets a checkpoint and
     * 91 gives ammo. It returns true when the tile was handled, so the caller does not treat it as
     * a wall.
     */
    public boolean checkTiles(int x, int y) {
        if (level[y][x] == (byte) 75) {
            dead();
            return true;
        } else if (level[y][x] == (byte) 99) {
            collectCoin(x, y);
            return true;
        } else if (level[y][x] == (byte) 90) {
            continueFrom(x, y);
            return true;
        } else if (level[y][x] == (byte) 91) {
            collectAmmo(x, y);
            return true;
        }
        return false;
    }

    /**
     * Runs on the game thread and blocks it for 4 seconds, or 7 on the last level. During that
     * time levelClear stops all updates in run().
     */
    public void won() {
        won = true;
        repaint();
        try {
            Thread.sleep(1000);
            playSound(sounds[WONMELODY]);
            extraLifeCounter = 0;
            extraLife = false;
            levelClear = true;
            repaint();
            Thread.sleep(3000);
            // Level index 9 is the last one. Finishing it shows the end screen and ends the game;
            // any other level reports LEVEL_ENDED.
            if (currentLevel == 9) {
                gameFinished = true;
                repaint();
                Thread.sleep(3000);
                commandListener.commandAction(GAME_ENDED, this);
            } else {
                commandListener.commandAction(LEVEL_ENDED, this);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the death sequence. The game loop then moves the body without collision checks until
     * it leaves the level, and respawns or ends the game there.
     */
    public void dead() {
        pDX = 0;
        // The body starts moving down at full speed. Each tick in run() then lowers pDY by 1 until
        // it reaches -3, so it sinks briefly and then floats up.
        pDY = pMaxDY;
        pLives--;
        dead = true;
        updateStatus = true;
        left = false;
        right = false;
        repaint();
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }
        pCurrentMove = P_DEAD;
        pCurrentFrame = 0;
        playSound(sounds[DEADMELODY]);
        vibrate(50, 500);
    }

    // A null graphics context performs one movement and collision step instead of painting.
    private synchronized void stepOrPaint(Graphics g) {
        // Vertical speed decays toward 0 by 1 every 10 steps, the same way run() decays horizontal
        // speed.
        if (g == null) {
            if (pDY != 0) {
                pYSlowDown++;
                if (pYSlowDown == 10) {
                    pYSlowDown = 0;
                    if (pDY < 0) {
                        pDY++;
                    } else {
                        pDY--;
                    }
                }
            }
            // dx and dy are the pixels still to move this step. Movement goes one pixel at a time
            // on both axes, with a collision check after each pixel, so a speed of 3 cannot skip
            // through a 12-pixel tile.
            int dx = pDX;
            int dy = pDY;
            int xIncrement = 0;
            int yIncrement = 0;
            if (pDX > 0) {
                xIncrement = 1;
            } else if (pDX < 0) {
                xIncrement = -1;
            }
            if (pDY > 0) {
                yIncrement = 1;
            } else if (pDY < 0) {
                yIncrement = -1;
            }
            int leftCollideCol1 = 0;
            int leftCollideCol2 = 0;
            int rightCollideCol1 = 0;
            int rightCollideCol2 = 0;
            int topCollideRow1 = 0;
            int topCollideRow2 = 0;
            int bottomCollideRow1 = 0;
            int bottomCollideRow2 = 0;
            int vCollisionCheckRow1 = 0;
            int vCollisionCheckRow2 = 0;
            int hCollisionCheckCol1 = 0;
            int hCollisionCheckCol2 = 0;
            // Ends early when checkTiles hits a hazard and dead() sets dead, so no further
            // movement happens in that step.
            while (!dead && (dx != 0 || dy != 0)) {
                if (dx != 0) {
                    pXPos += xIncrement;
                    dx -= xIncrement;
                }
                if (dy != 0) {
                    pYPos += yIncrement;
                    dy -= yIncrement;
                }
                // The head probe uses points 4 pixels inside each side. With pXPos = 30, the
                // columns are 34/12 = 2 and 50/12 = 4.
                leftCollideCol1 = (pXPos + 4) / tileWidth;
                leftCollideCol2 = (pXPos + pWidth - 4) / tileWidth;
                topCollideRow1 = (pYPos - pHeight) / tileHeight;
                if (level[topCollideRow1][leftCollideCol1] > 2 || level[topCollideRow1][leftCollideCol2] > 2) {
                    // checkTiles runs before the direction test, so pickups happen in any
                    // direction. The snap applies only when moving up. If the first call handles a
                    // tile, the second cell is not checked in this pixel.
                    if (!checkTiles(leftCollideCol1, topCollideRow1) && !checkTiles(leftCollideCol2, topCollideRow1)
                            && pDY < 0) {
                        dy = 0;
                        // Puts the sprite's top at the bottom of the blocking row. With row 2,
                        // pYPos = 3*12 + 12 = 48, so the top is at 36.
                        pYPos = (topCollideRow1 + 1) * tileHeight + pHeight;
                        if (pDY < 0) {
                            pDY = 0;
                        }
                    }
                }
                leftCollideCol1 = (pXPos + 4) / tileWidth;
                leftCollideCol2 = (pXPos + pWidth - 4) / tileWidth;
                // pYPos - 1 is the last pixel row the sprite covers. The snap below places the
                // bottom edge on the top of that tile row.
                bottomCollideRow1 = (pYPos - 1) / tileHeight;
                if (level[bottomCollideRow1][leftCollideCol1] > 2 || level[bottomCollideRow1][leftCollideCol2] > 2) {
                    if (!checkTiles(leftCollideCol1, bottomCollideRow1) && !checkTiles(leftCollideCol2, bottomCollideRow1)
                            && pDY > 0) {
                        dy = 0;
                        pYPos = bottomCollideRow1 * tileHeight;
                        pDY = 0;
                    }
                }
                // The side probes use rows 2 pixels inside the top and bottom. This stops floor
                // and ceiling contact from counting as a wall. They are tested whatever the
                // direction of travel.
                hCollisionCheckCol1 = pXPos / tileWidth;
                vCollisionCheckRow1 = (pYPos - pHeight + 2) / tileHeight;
                vCollisionCheckRow2 = (pYPos - 2) / tileHeight;
                if (level[vCollisionCheckRow1][hCollisionCheckCol1] > 2 || level[vCollisionCheckRow2][hCollisionCheckCol1] > 2) {
                    if (!checkTiles(hCollisionCheckCol1, vCollisionCheckRow1) && !checkTiles(hCollisionCheckCol1, vCollisionCheckRow2)) {
                        dx = 0;
                        // Pushes the player to the right edge of the blocking column on the left.
                        pXPos = hCollisionCheckCol1 * tileWidth + tileWidth;
                        pDX = 0;
                    }
                }
                // pXPos + pWidth is one pixel past the sprite's right edge, so a wall is found
                // when the sprite touches it.
                hCollisionCheckCol2 = (pXPos + pWidth) / tileWidth;
                vCollisionCheckRow1 = (pYPos - pHeight + 2) / tileHeight;
                vCollisionCheckRow2 = (pYPos - 2) / tileHeight;
                if (level[vCollisionCheckRow1][hCollisionCheckCol2] > 2 || level[vCollisionCheckRow2][hCollisionCheckCol2] > 2) {
                    if (!checkTiles(hCollisionCheckCol2, vCollisionCheckRow1) && !checkTiles(hCollisionCheckCol2, vCollisionCheckRow2)) {
                        dx = 0;
                        // Aligns the right edge with the blocking column's left edge.
                        pXPos = hCollisionCheckCol2 * tileWidth - pWidth;
                        pDX = 0;
                    }
                }
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight + statusBarHeight);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            g.setFont(f);
            if (!gameFinished) {
                // The status bar is redrawn into its own image only after a change, and is copied
                // to the screen below on every paint.
                if (updateStatus) {
                    statusBarSurface.setColor(0xFFFFFF);
                    statusBarSurface.fillRect(0, 0, screenWidth, statusBarHeight);
                    statusBarSurface.drawImage(optionsImage, screenWidth - optionsImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                    int curPos = 0;
                    // Draws the score as 6 digits from 100000 down. For example, 1230 shows as
                    // 001230, and higher digits are dropped above 999999.
                    int place = 100000;
                    for (int i = 6; i > 0; i--) {
                        statusBarSurface.drawImage(digits[(score / place) % 10], curPos, 1, Graphics.LEFT | Graphics.TOP);
                        place /= 10;
                        curPos += digits[0].getWidth() + 1;
                    }
                    statusBarSurface.drawImage(livesImage, curPos, 0, Graphics.LEFT | Graphics.TOP);
                    curPos += livesImage.getWidth() + 1;
                    // Lives and total coins use two digits each, and shots use one. Each curPos +=
                    // moves past the previous image plus a 1-pixel gap.
                    statusBarSurface.drawImage(digits[(pLives / 10) % 10], curPos, 1, Graphics.LEFT | Graphics.TOP);
                    statusBarSurface.drawImage(digits[pLives % 10], curPos += digits[0].getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                    statusBarSurface.drawImage(coinsImage, curPos += digits[0].getWidth() + 1, 0, Graphics.LEFT | Graphics.TOP);
                    statusBarSurface.drawImage(digits[(pTotalCoins / 10) % 10], curPos += coinsImage.getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                    statusBarSurface.drawImage(digits[pTotalCoins % 10], curPos += digits[0].getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                    statusBarSurface.drawImage(shotsImage, curPos += digits[0].getWidth() + 1, 0, Graphics.LEFT | Graphics.TOP);
                    statusBarSurface.drawImage(digits[pShots % 10], curPos + shotsImage.getWidth() + 1, 1, Graphics.LEFT | Graphics.TOP);
                    updateStatus = false;
                }
                // The camera targets the player's centre at halfScreenWidth + xOffSetAdjust -
                // xOffSetCounter. It is recomputed only when the player is past that target and
                // the level can still scroll that way.
                if ((pXPos + pHalfWidth > halfScreenWidth + xOffSetAdjust - xOffSetCounter && levelWidth + xOffSet > screenWidth)
                        || (pXPos + pHalfWidth < halfScreenWidth + xOffSetAdjust - xOffSetCounter - xOffSet && xOffSet < 0)) {
                    xOffSet = halfScreenWidth + xOffSetAdjust - xOffSetCounter - (pXPos + pHalfWidth);
                    // Clamps the offset to the range -(levelWidth - screenWidth) to 0, so no space
                    // beyond the level edges shows.
                    if (levelWidth + xOffSet < screenWidth) {
                        xOffSet = -(levelWidth - screenWidth);
                    } else if (xOffSet > 0) {
                        xOffSet = 0;
                    }
                }
                // Turning adds plus or minus 80 to xOffSetCounter. It shrinks by counter/5 + 1 per
                // frame, for example 80, 63, 50, 39, and so on, so the view glides to the new
                // look-ahead side.
                if (xOffSetCounter > 0) {
                    xOffSetCounter -= (xOffSetCounter / 5) + 1;
                } else if (xOffSetCounter < 0) {
                    xOffSetCounter += (-xOffSetCounter / 5) + 1;
                }
                // Vertical scrolling works like horizontal scrolling but has no look-ahead. It
                // centres the player's middle (pYPos - pHalfHeight), clamped to the level height.
                if ((pYPos - pHalfHeight > halfScreenHeight && levelHeight + yOffSet > screenHeight)
                        || (pYPos - pHalfHeight < halfScreenHeight - yOffSet && yOffSet < 0)) {
                    yOffSet = halfScreenHeight - pYPos + pHalfHeight;
                    if (levelHeight + yOffSet < screenHeight) {
                        yOffSet = -(levelHeight - screenHeight);
                    } else if (yOffSet > 0) {
                        yOffSet = 0;
                    }
                }
                g.setColor(0x99CCFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Draws only the cells that can be visible, with one extra cell on each axis for
                // partial tiles. With xOffSet = -30, the first column is 2.
                int tilesAcross = screenWidth / tileWidth + 1;
                int tilesDown = screenHeight / tileHeight + 1;
                int firstTileX = -xOffSet / tileWidth;
                int firstTileY = -yOffSet / tileHeight;
                for (int col = firstTileX; col <= firstTileX + tilesAcross; col++) {
                    for (int row = firstTileY; row <= firstTileY + tilesDown; row++) {
                        // Cells outside the level are skipped. Only codes above 0 are drawn, so 0
                        // leaves the background colour.
                        if (col >= 0 && row >= 0 && row < level.length && col < level[row].length) {
                            if (level[row][col] > 0) {
                                g.drawImage(tiles[level[row][col]],
                                        xOffSet + col * tileWidth,
                                        yOffSet + row * tileHeight, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
                g.drawImage(chestImage, xOffSet + chestX, yOffSet + chestY + 8, Graphics.LEFT | Graphics.BOTTOM);
                // The clip limits the sprite sheet to the player's rectangle, 24 x 12.
                g.setClip(xOffSet + pXPos, yOffSet + pYPos - pHeight, pWidth, pHeight);
                // Shifts the sheet so that column pCurrentFrame and row pCurrentMove fall inside
                // the clip. For move 2 and frame 1, the sheet is drawn 24 pixels left and 24
                // pixels up.
                g.drawImage(playerImages, xOffSet + pXPos - pWidth * pCurrentFrame,
                        yOffSet + pYPos - pHeight - pCurrentMove * pHeight, Graphics.LEFT | Graphics.TOP);
                // Bubbles show for ticks 16 to 44 of the 45-tick cycle. They are drawn through a 6
                // x 12 clip above the player's left or right edge, depending on facing.
                if (bubblesCounter > 15) {
                    switch (pCurrentMove) {
                        case P_LEFT:
                            g.setClip(xOffSet + pXPos - 3, yOffSet + pYPos - pHeight - 12, 6, 12);
                            g.drawImage(bubbles, xOffSet + pXPos - 6 * bubblesFrame - 3, yOffSet + pYPos - pHeight, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        case P_RIGHT:
                            g.setClip(xOffSet + pXPos + pWidth - 3, yOffSet + pYPos - pHeight - 12, 6, 12);
                            g.drawImage(bubbles, xOffSet + pXPos + pWidth - 6 * bubblesFrame - 3, yOffSet + pYPos - pHeight, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                    }
                }
                // The game thread clears the shot and the shark slots without the lock, so each
                // is read once.
                Shot currentShot = shot;
                if (currentShot != null) {
                    currentShot.paint(g, xOffSet, yOffSet);
                }
                for (int i = 0; i < sharks.length; i++) {
                    Shark shark = sharks[i];
                    if (shark != null) {
                        shark.paint(g, xOffSet, yOffSet);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight + statusBarHeight);
                // Restores the full clip before drawing the status bar and banners.
                g.drawImage(statusBarImage, 0, screenHeight, Graphics.LEFT | Graphics.TOP);
                if (extraLife) {
                    // Banner text comes from bannerTexts and bannerFontSizes, chosen by index.
                    // parseString splits each entry into lines at commas.
                    drawText(g, parseString(bannerTexts[2]), getFont(bannerFontSizes[2]), true, halfScreenWidth, 5);
                }
                if (levelClear) {
                    drawText(g, parseString(bannerTexts[0]), getFont(bannerFontSizes[0]), true, halfScreenWidth, halfScreenHeight);
                } else if (gameover) {
                    drawText(g, parseString(bannerTexts[1]), getFont(bannerFontSizes[1]), true, halfScreenWidth, halfScreenHeight);
                }
                // The start banner adds the 1-based level number to its text.
                if (start) {
                    drawText(g, parseString(bannerTexts[3] + (currentLevel + 1)), getFont(bannerFontSizes[3]), true, halfScreenWidth, halfScreenHeight);
                }
                if (paused) {
                    drawText(g, parseString(bannerTexts[4]), getFont(bannerFontSizes[4]), true, halfScreenWidth, halfScreenHeight);
                }
            } else {
                // gameFinished replaces the whole scene with the end image.
                g.drawImage(endScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * The game thread. Each pass does nothing until a key has been pressed since the last load or
     * pause. Level clear and game over stop the simulation.
     */
    public void run() {
        while (running) {
            try {
                // Shows the level banner for 2 seconds before play begins.
                if (start) {
                    repaint();
                    Thread.sleep(2000);
                    start = false;
                    repaint();
                }
                if (!levelClear && !gameover) {
                    if (keyPressed) {
                        if (extraLife) {
                            extraLifeCounter--;
                            if (extraLifeCounter <= 0) {
                                extraLife = false;
                            }
                        }
                        // Held directions add 1 per tick up to plus or minus 3. Horizontal speed
                        // decays by 1 every 10 ticks and vertical speed in stepOrPaint.
                        if (up) {
                            if (pDY > -pMaxDY) {
                                pDY--;
                            }
                        }
                        if (down) {
                            if (pDY < pMaxDY) {
                                pDY++;
                            }
                        }
                        if (left) {
                            if (pDX > -pMaxDX) {
                                pDX--;
                            }
                        }
                        if (right) {
                            if (pDX < pMaxDX) {
                                pDX++;
                            }
                        }
                        if (fire) {
                            fire();
                            fire = false;
                        }
                        // Horizontal speed falls back toward 0 by 1 every 10 ticks while moving.
                        // For example, a held-then-released speed of 3 drops to 0 after 30 ticks.
                        if (pDX != 0) {
                            pXSlowDown++;
                            if (pXSlowDown == 10) {
                                pXSlowDown = 0;
                                if (pDX < 0) {
                                    pDX++;
                                } else {
                                    pDX--;
                                }
                            }
                        }
                        // The animation frame advances every 3 ticks and wraps at P_FRAMES for the
                        // current row. It stays 0 when standing still.
                        if (pDX == 0 && pDY == 0) {
                            pCurrentFrame = 0;
                        } else {
                            pFrameCounter++;
                            if (pFrameCounter == 3) {
                                pFrameCounter = 0;
                                pCurrentFrame++;
                                if (pCurrentFrame == P_FRAMES[pCurrentMove]) {
                                    pCurrentFrame = 0;
                                }
                            }
                        }
                        // While alive, movement goes through the synchronized step. The dead
                        // branch below moves the body directly, with no tile checks.
                        if (!dead) {
                            stepOrPaint(null);
                            if (shot != null) {
                                shot.move();
                                // -xOffSet and -yOffSet are the world coordinates of the screen's
                                // top-left, so the shot is dropped once it leaves the visible
                                // area.
                                if (shot.xPos < -xOffSet || shot.xPos > -xOffSet + screenWidth
                                        || shot.yPos < -yOffSet || shot.yPos > -yOffSet + screenHeight) {
                                    shot = null;
                                }
                            }
                            for (int i = 0; i < sharks.length; i++) {
                                if (sharks[i] != null) {
                                    sharks[i].move();
                                    // Dead sharks are removed when above the level top, and any
                                    // shark is removed when below the level bottom.
                                    if ((sharks[i].dead && sharks[i].yPos < 0)
                                            || sharks[i].yPos > levelHeight) {
                                        sharks[i] = null;
                                    } else if (!sharks[i].dead) {
                                        // Shark and shot positions are centres with half sizes.
                                        // The player box runs from pXPos to pXPos + pWidth and
                                        // from pYPos - pHeight to pYPos. A shot hit is tested
                                        // first, so a shark shot this tick cannot also kill the
                                        // player.
                                        if ((shot != null)
                                                && (shot.xPos + shot.halfWidth >= sharks[i].xPos - sharks[i].halfWidth)
                                                && (shot.xPos - shot.halfWidth <= sharks[i].xPos + sharks[i].halfWidth)
                                                && (shot.yPos + shot.halfHeight >= sharks[i].yPos - sharks[i].halfHeight)
                                                && (shot.yPos - shot.halfHeight <= sharks[i].yPos + sharks[i].halfHeight)) {
                                            playSound(sounds[BEEP_MED]);
                                            sharks[i].dead = true;
                                            shot = null;
                                            score += 100;
                                            updateStatus = true;
                                        } else if (pXPos + pWidth >= sharks[i].xPos - sharks[i].halfWidth
                                                && pXPos <= sharks[i].xPos + sharks[i].halfWidth
                                                && pYPos >= sharks[i].yPos - sharks[i].halfHeight
                                                && pYPos - pHeight <= sharks[i].yPos + sharks[i].halfHeight) {
                                            dead();
                                        }
                                    }
                                }
                            }
                            // The level is won when the player's centre is inside the chest's
                            // width and between chestY - 7 and chestY + 8. The chest is painted
                            // with its bottom at chestY + 8.
                            if (pXPos + pHalfWidth >= chestX && pXPos + pHalfWidth <= chestX + chestWidth
                                    && pYPos - pHalfHeight >= chestY - 7 && pYPos - pHalfHeight <= chestY + 8) {
                                won();
                            }
                        } else {
                            // The dead body accelerates to -3, so it floats up until it crosses a
                            // level edge.
                            if (pDY > -pMaxDY) {
                                pDY--;
                            }
                            // Once any edge leaves the level, the loop waits a second and then
                            // ends the game or respawns.
                            if (pYPos > levelHeight || pYPos - pHeight < 0
                                    || pXPos + pWidth > levelWidth || pXPos < 0) {
                                Thread.sleep(1000);
                                if (pLives == 0) {
                                    gameover = true;
                                    repaint();
                                    Thread.sleep(3000);
                                    commandListener.commandAction(GAME_ENDED, this);
                                }
                                // Respawn returns the player to the last checkpoint facing right,
                                // restores at least 3 shots and resets every live shark. It resets
                                // the camera look-ahead to match.
                                if (!gameover) {
                                    pXPos = pOrigXPos;
                                    pDX = 0;
                                    pYPos = pOrigYPos;
                                    pCurrentMove = 3;
                                    pCurrentFrame = 0;
                                    pDY = 0;
                                    xOffSetCounter = 0;
                                    xOffSetAdjust = -40;
                                    if (pShots < 3) {
                                        pShots = 3;
                                    }
                                    updateStatus = true;
                                    for (int i = 0; i < sharks.length; i++) {
                                        if (sharks[i] != null && !sharks[i].dead) {
                                            sharks[i].reset();
                                        }
                                    }
                                    dead = false;
                                    repaint();
                                    Thread.sleep(1000);
                                }
                            }
                            pXPos += pDX;
                            pYPos += pDY;
                        }
                        // bubblesCounter cycles 0 to 44. bubblesFrame toggles between 0 and 1 when
                        // the counter is 2, 5, 8 and so on, which is every third tick.
                        bubblesCounter++;
                        if (bubblesCounter == 45) {
                            bubblesCounter = 0;
                        }
                        if (bubblesCounter % 3 == 2) {
                            bubblesFrame++;
                            if (bubblesFrame == 2) {
                                bubblesFrame = 0;
                            }
                        }
                        repaint();
                        // About 15 ticks per second.
                        Thread.sleep(66);
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Only one shot can exist at a time. It starts at the player's vertical middle on the facing
     * edge, moving at shotSpeed, 6 pixels per tick.
     */
    public void fire() {
        if (pShots > 0 && shot == null) {
            switch (pCurrentMove) {
                case P_LEFT:
                    shot = new Shot(pXPos, pYPos - pHalfHeight, -shotSpeed, 0, 2, shotImages);
                    break;
                case P_RIGHT:
                    shot = new Shot(pXPos + pWidth, pYPos - pHalfHeight, shotSpeed, 0, 3, shotImages);
                    break;
            }
            playSound(sounds[BEEP_LOW]);
            pShots--;
            updateStatus = true;
        }
    }

    /**
     * Any key sets keyPressed, which starts or resumes the loop in run(), even while dead or won.
     * Direction and fire input is ignored in those states.
     */
    public void keyPressed(int keyCode) {
        keyPressed = true;
        if (!dead && !won) {
            int gameAction = getGameAction(keyCode);
            // Key code -7 opens the menu instead of acting as a game key.
            if (keyCode == -7) {
                commandListener.commandAction(DISPLAY_MENU, this);
            } else {
                switch (gameAction) {
                    case UP:
                        up = true;
                        break;
                    case DOWN:
                        down = true;
                        break;
                    case LEFT:
                        left = true;
                        // Turning shifts the camera target 80 pixels with xOffSetCounter and moves
                        // the look-ahead to the other side. Pressing the current direction again
                        // only resets the frame.
                        if (pCurrentMove != P_LEFT) {
                            pCurrentMove = P_LEFT;
                            xOffSetCounter += 80;
                            xOffSetAdjust = 40;
                        }
                        pCurrentFrame = 0;
                        break;
                    case RIGHT:
                        right = true;
                        if (pCurrentMove != P_RIGHT) {
                            pCurrentMove = P_RIGHT;
                            xOffSetCounter -= 80;
                            xOffSetAdjust = -40;
                        }
                        pCurrentFrame = 0;
                        break;
                    case FIRE:
                        fire = true;
                        break;
                    default:
                        // Number keys 2, 4, 6 and 8 act as up, left, right and down when the
                        // device maps them to no game action.
                        switch (keyCode) {
                            case KEY_NUM8:
                                down = true;
                                break;
                            case KEY_NUM6:
                                right = true;
                                if (pCurrentMove != P_RIGHT) {
                                    pCurrentMove = P_RIGHT;
                                    xOffSetCounter -= 80;
                                    xOffSetAdjust = -40;
                                }
                                pCurrentFrame = 0;
                                break;
                            case KEY_NUM4:
                                left = true;
                                if (pCurrentMove != P_LEFT) {
                                    pCurrentMove = P_LEFT;
                                    xOffSetCounter += 80;
                                    xOffSetAdjust = 40;
                                }
                                pCurrentFrame = 0;
                                break;
                            case KEY_NUM2:
                                up = true;
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Clears direction flags whatever the game state, so a direction cannot stay held after death.
     */
    public void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:
                up = false;
                break;
            case DOWN:
                down = false;
                break;
            case LEFT:
                left = false;
                break;
            case RIGHT:
                right = false;
                break;
            default:
                switch (keyCode) {
                    case KEY_NUM8:
                        down = false;
                        break;
                    case KEY_NUM6:
                        right = false;
                        break;
                    case KEY_NUM4:
                        left = false;
                        break;
                    case KEY_NUM2:
                        up = false;
                        break;
                }
                break;
        }
    }

    /**
     * Splits a banner string into lines at each comma. For example, "a,,b" gives "a", "" and "b",
     * and a string with no comma gives a single line.
     */
    public String[] parseString(String string) {
        int commaCount = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == ',') {
                commaCount++;
            }
        }
        String[] result = new String[commaCount + 1];
        for (int i = 0; i < commaCount; i++) {
            result[i] = string.substring(0, string.indexOf(','));
            string = string.substring(string.indexOf(',') + 1);
        }
        result[commaCount] = string;
        return result;
    }

    /**
     * Uses the same font for every line.
     */
    public void drawText(Graphics g, String[] text, Font font, boolean showBox, int x, int y) {
        Font[] fonts = new Font[text.length];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = font;
        }
        drawText(g, text, fonts, showBox, x, y);
    }

    /**
     * Draws the lines top-aligned and centred on x, starting at y. The white box behind them is
     * sized from the widest line and the summed font heights.
     */
    public void drawText(Graphics g, String[] text, Font[] fonts, boolean showBox, int x, int y) {
        int startX = 0;
        int startY = 0;
        int maxLineWidth, totalHeight;
        maxLineWidth = totalHeight = 0;
        for (int i = 0; i < text.length; i++) {
            maxLineWidth = Math.max(fonts[i].stringWidth(text[i]), maxLineWidth);
            totalHeight += fonts[i].getHeight();
        }
        g.setColor(0xFFFFFF);
        // The box starts 2 pixels left of half the widest line and 2 pixels above y.
        g.fillRect(x - (maxLineWidth / 2) - 2, (y - 2), maxLineWidth + 2, totalHeight + 2);
        g.setColor(0x000000);
        for (int i = 0; i < text.length; i++) {
            fonts[i].stringWidth(text[i]);
            g.setFont(fonts[i]);
            g.drawString(text[i], x, (y + startY), Graphics.TOP | Graphics.HCENTER);
            startY += fonts[i].getHeight();
        }
        if (showBox) {
            g.drawRect(x - (maxLineWidth / 2) - 2, (y - 2), maxLineWidth + 2, totalHeight + 2);
        }
    }
}

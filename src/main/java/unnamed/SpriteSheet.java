/*
 * Treats an image as a vertical strip of equal-height frames and draws one frame by clipping to it
 * and shifting the image up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    protected int x;
    protected int y;
    protected boolean visible = true;
    protected int frame;
    public int height;
    public int width;
    private int frameCount;
    Image image;

    SpriteSheet(Image image, int count) {
        frameCount = count;
        // Integer division drops any leftover rows below the last full frame.
        height = image.getHeight() / count;
        width = image.getWidth();
        this.image = image;
    }

    void setFrame(int i) {
        // The frame wraps, so with 4 frames setFrame(6) gives frame 2.
        frame = i % this.frameCount;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void draw(Graphics g) {
        if (visible) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x, y - frame * height, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to a fixed 128x128 area afterward.
            g.setClip(0, 0, 128, 128);
        }
    }

}

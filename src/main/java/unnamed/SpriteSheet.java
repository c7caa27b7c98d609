package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    protected int x;
    protected int y;
    protected boolean visible = true;
    protected int frame;
    public int d;
    public int e;
    private int frameCount;
    Image image;

    /**
     * Frames are stacked vertically: a 64-pixel-high image with count 4 gives 16-pixel frames.
     * count 0 throws.
     */
    SpriteSheet(Image image, int count) {
        frameCount = count;
        d = image.getHeight() / count;
        e = image.getWidth();
        this.image = image;
    }

    void a(int i) {
        // Wraps the index; a negative i stays negative.
        frame = i % this.frameCount;
    }

    void a(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void a(Graphics g) {
        if (visible) {
            g.setClip(x, y, e, d);
            g.drawImage(image, x, y - frame * d, Graphics.TOP | Graphics.LEFT);
            // Restores a fixed 128x128 clip for the next drawer.
            g.setClip(0, 0, 128, 128);
        }
    }

}

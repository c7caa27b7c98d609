/*
 * Draws one frame of a vertical strip of equally tall frames at a settable position. It clips to a
 * frame-sized box and shifts the whole strip up so that only the chosen frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedImage {
    protected int x;
    protected int y;
    protected boolean visible = true;
    protected int frame;
    public int height;
    public int width;
    private int frameCount;

    Image image;

    AnimatedImage(Image image, int nframes) {
        frameCount = nframes;
        // Integer division: for example, a 64-pixel-tall strip with 4 frames gives 16-pixel
        // frames, and any leftover rows are never shown.
        height = image.getHeight() / nframes;
        width = image.getWidth();
        this.image = image;
    }

    void setFrame(int i) {
        // Wraps the index, so with 4 frames setFrame(6) selects frame 2.
        frame = i % frameCount;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void draw(Graphics g) {
        if (visible) {
            // frames are stacked vertically; clip to the current one
            g.setClip(x, y, width, height);
            g.drawImage(image, x, y - (frame * height), Graphics.TOP | Graphics.LEFT);
            // Resets the clip to a fixed 128 by 128 area, not to the clip that was set before.
            g.setClip(0, 0, 128, 128);
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite
 *
 * Un simbolo, un singolo elemento del gioco, che ha una grafica caratteristica
 */
public class Sprite
{
    protected int x;
    protected int y;
    protected boolean visible = true;
    protected int frame;
    public int frameHeight;
    public int width;
    private int frameCount;
    /**
     * Image
     *
     * Immagine
     */
    Image image;


/**
 * Costruttore
 * 
 * @param img Image contenente l'immagine per lo sprite
 * @param f int contenente numero di frames (in verticale)
 */
    Sprite(Image img, int f)
    {
        frameCount = f;
        // Frames are stacked vertically, so each frame is the image height divided by f. For
        // example, a 64-pixel-tall image with 4 frames gives 16. An f of zero throws
        // ArithmeticException.
        frameHeight = img.getHeight() / f;
        width = img.getWidth();
        image = img;
    }


    /**
     * Scegli frame
     * 
     * @param f int contenente indice del frame
     */
    void setFrame(int f)
    {
        // Indexes wrap around, so with 4 frames setFrame(5) selects frame 1. A negative f stays
        // negative because Java's % keeps the sign.
        frame = f % frameCount;
    }


    /**
     * Cambia posizione
     * 
     * @param xp int contenente posizione x nella schermata
     * @param yp int contenente posizione y nella schermata
     */
    void setPosition(int xp, int yp)
    {
        x = xp;
        y = yp;
    }


    /**
     * Disegna
     *
     * Disegna lo sprite
     *
     * @param g Graphics
     */
    void draw(Graphics g)
    {
        if (visible)
        {
            // The clip is limited to one frame-sized box so only the selected frame of the tall
            // image shows. A negative x or y shrinks the box by the part that lies off screen.
            g.setClip((x < 0) ? 0 : x,
                      (y < 0) ? 0 : y,
                      width + ((x < 0) ? x : 0),
                      frameHeight + ((y < 0) ? y : 0));
            // Controllo se l'immagine è nella schermata
            // Se lo è, disegno
            if ((frameHeight + y > 1) && (y < 79))
            {
                // Shifting the image up by frame * frameHeight brings the chosen frame into the
                // clip. For example, frame 2 with height 16 draws at y - 32.
                g.drawImage(image, x, y - frame * frameHeight, Graphics.LEFT | Graphics.TOP);
            }
            // This restores the full 101x80 clip for later drawing.
            g.setClip(0, 0, 101, 80);
        }

    }
}

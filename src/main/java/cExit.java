import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The exit screen: shows the app's name until a key is pressed, then ends the MIDlet
public class cExit
    extends Canvas
{
    Main main;

    public cExit(Main main) {
        this.main = main;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString("MiniPlayer", getWidth() / 2, getHeight() / 2,
                     Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void keyPressed(int keyCode) {
        main.exit();
    }
}

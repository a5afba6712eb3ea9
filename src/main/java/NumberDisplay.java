/*
 * Shows a non-negative integer using digit sprites cut from one image, with the ones digit
 * rightmost.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class NumberDisplay {
    public int value = 0;
    public int x;
    public int y;
    public Sprite[] digits = new Sprite[4];

    public NumberDisplay(Image image, int w, int h) {
        for (int i = 0; i < digits.length; i++) {
            digits[i] = new Sprite(image, w, h);
        }
    }

    /**
     * Clamps value to the range 0 to 9999 and spaces the digits spacing pixels apart from x; only
     * the three lowest digits are painted, so 1234 shows as 234.
     */
    public final void paintDigits(Graphics g, int spacing) {
        if (value < 0) { value = 0; }
        if (value > 9999) { value = 9999; }
        digits[0].setFrame(value % 10);
        digits[1].setFrame(value % 100 / 10);
        digits[2].setFrame(value % 1000 / 100);
        digits[3].setFrame(value / 1000);
        digits[0].setPosition(x + spacing * 3, y);
        digits[1].setPosition(x + spacing * 2, y);
        digits[2].setPosition(x + spacing, y);
        digits[3].setPosition(x, y);
        digits[0].paint(g);
        digits[1].paint(g);
        digits[2].paint(g);
    }
}

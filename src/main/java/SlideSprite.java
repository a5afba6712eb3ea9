/*
 * Moves a sprite across a grid of cells in 14-pixel steps. While moveState is 1-4, each call to
 * animate moves 14 pixels and shows the next walk frame. After three calls, which is 42 pixels,
 * the row or column index changes and the sprite stands still again. The pixel position and the
 * cell indices are kept apart, so during a move the indices still name the cell being left.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SlideSprite extends Sprite {
    public int posX;
    public int posY;
    public int rowIndex;
    public int colIndex;
    // 0 still, 1 up, 2 down, 3 left, 4 right
    public int moveState;
    public int moveStep;
    // The way the player faces, 1-4 as moveState
    public int facing;

    public SlideSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public final void animate() {
        if (this.moveState != 0) {
            if (this.moveState == 1) {
                this.posY -= 14;
            } else if (this.moveState == 2) {
                this.posY += 14;
            } else if (this.moveState == 3) {
                this.posX -= 14;
            } else if (this.moveState == 4) {
                this.posX += 14;
            }
            // Walk frames: down 0-3, left 4-7, right 8-11, up 12-15
            int firstFrame = this.moveState == 1 ? 12 : (this.moveState - 2) * 4;
            // Steps 0, 1 and 2 show the first frame plus 1, 2 and 3.
            this.setFrame(firstFrame + (this.moveStep + 1) % 4);
            this.moveStep++;

            if (this.moveStep == 3) {
                if (this.moveState == 1) {
                    this.rowIndex--;
                } else if (this.moveState == 2) {
                    this.rowIndex++;
                } else if (this.moveState == 3) {
                    this.colIndex--;
                } else if (this.moveState == 4) {
                    this.colIndex++;
                }
                this.moveState = 0;
                this.moveStep = 0;
            }
        }
        // This runs even when standing still, so posX and posY set from outside also take effect.
        this.setPosition(this.posX, this.posY);
    }
}

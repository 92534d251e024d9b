import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one Animation: the current sequence and frame, drawn on GameScreen.canvasGraphics as it is
 * at the call, from row data.imageId of GameScreen.images (slot highlight when that is loaded).
 */
public final class InputHandler {

    public Animation data;
    public Image[] images;
    public int frame;
    public int frameWidth;
    public byte highlight;
    public int sequenceId;
    public boolean finished;
    public int tick;
    public int startFrame;
    public int endFrame;
    public boolean loop;

    public InputHandler(Animation data) {
        this.data = data;
    }

    public final void play(int seq) {
        short[] sequence = data.sequences[seq];
        sequenceId = seq;
        startFrame = sequence[0];
        endFrame = sequence[1];
        loop = sequence[2] != 0;
        tick = 0;
        finished = false;
        setFrame(startFrame);
    }

    public final void setFrame(int f) {
        frame = f;
        frameWidth = 0;
        int first = (data.frameTable[f * 4] & 0xFF | (data.frameTable[f * 4 + 1] & 0xFF) << 8) & 0x1FFF;
        for (int p = first * 6; p < (first + (data.frameTable[f * 4 + 2] & 0xFF)) * 6; p += 6) {
            frameWidth = Math.max(frameWidth, data.partTable[p + 3] + (data.partTable[p + 2] & 0xFF));
        }
    }

    public final void draw(int x, int y) {
        images = GameScreen.images[data.imageId];
        Image image = images[highlight < images.length && images[highlight] != null ? highlight : 0];
        int word = data.frameTable[frame * 4] & 0xFF | (data.frameTable[frame * 4 + 1] & 0xFF) << 8;
        int transform = GameScreen.pairOrder[word >> 13 & 7];
        byte[] parts = data.partTable;
        for (int p = (word & 0x1FFF) * 6; p < ((word & 0x1FFF) + (data.frameTable[frame * 4 + 2] & 0xFF)) * 6; p += 6) {
            GameScreen.canvasGraphics.drawRegion(image, parts[p] & 0xFF, parts[p + 1] & 0xFF, parts[p + 2] & 0xFF,
                    parts[p + 4] & 0xFF, transform, x + parts[p + 3], y + parts[p + 5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the current frame at (x, y), then moves the sequence on by one tick. */
    public final void playRange(int x, int y) {
        draw(x, y);
        if (finished || ++tick < (data.frameTable[frame * 4 + 3] & 0xFF)) {
            return;
        }
        tick = 0;
        if (frame + 1 < endFrame) {
            setFrame(frame + 1);
        } else if (loop) {
            setFrame(startFrame);
        } else {
            finished = true;
        }
    }
}

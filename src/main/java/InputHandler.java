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

    /**
     * Restarts from the first frame even when seq is already playing, since tick and finished are
     * reset.
     */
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
        // Width is the furthest right edge over the frame's parts, dx + width: a part at dx -4, 20
        // wide, gives 16.
        for (int p = partStart(f), end = partEnd(f); p < end; p += 6) {
            frameWidth = Math.max(frameWidth, data.partTable[p + 3] + (data.partTable[p + 2] & 0xFF));
        }
    }

    public final void draw(int x, int y) {
        images = GameScreen.images[data.imageId];
        // Falls back to slot 0 when slot highlight is out of range or not loaded.
        Image image = images[highlight < images.length && images[highlight] != null ? highlight : 0];
        // The top 3 bits of the frame's first word pick the transform through
        // GameScreen.pairOrder; one transform serves every part.
        int transform = GameScreen.pairOrder[(data.frameTable[frame * 4 + 1] & 0xFF) >> 5];
        byte[] parts = data.partTable;
        for (int p = partStart(frame), end = partEnd(frame); p < end; p += 6) {
            GameScreen.canvasGraphics.drawRegion(image, parts[p] & 0xFF, parts[p + 1] & 0xFF, parts[p + 2] & 0xFF,
                    parts[p + 4] & 0xFF, transform, x + parts[p + 3], y + parts[p + 5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Offset in partTable of frame f's first part: the low 13 bits of its little-endian word, 6 bytes a part. */
    private int partStart(int f) {
        return ((data.frameTable[f * 4] & 0xFF | (data.frameTable[f * 4 + 1] & 0xFF) << 8) & 0x1FFF) * 6;
    }

    private int partEnd(int f) {
        return partStart(f) + (data.frameTable[f * 4 + 2] & 0xFF) * 6;
    }

    /** Draws the current frame at (x, y), then moves the sequence on by one tick. */
    public final void playRange(int x, int y) {
        draw(x, y);
        // A frame stays for its byte-3 tick count; a count of 0 or 1 moves on at every call.
        if (finished || ++tick < (data.frameTable[frame * 4 + 3] & 0xFF)) {
            return;
        }
        tick = 0;
        // endFrame is exclusive: start 2, end 5 shows frames 2, 3 and 4, then loops or finishes.
        if (frame + 1 < endFrame) {
            setFrame(frame + 1);
        } else if (loop) {
            setFrame(startFrame);
        } else {
            finished = true;
        }
    }
}

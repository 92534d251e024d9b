import java.io.DataInputStream;
import java.io.InputStream;

/**
 * One entry of /ANIM.pak: the frames, parts, sequences and collision boxes of an animation, and
 * the row of GameScreen.images its parts are cut from. Entry layout (little-endian):
 * u8 image, u16 F, F x {u16 firstPart (low 13 bits, top 3 bits the transform), u8 parts,
 * u8 ticks}, u16 P, P x {u8 srcX, u8 srcY, u8 width, s8 dx, u8 height, s8 dy}, u8 S,
 * S x {u16 start, u16 end, u8 loop}, then per frame u8 B, B x {s8 cx, s8 cy, u8 hw, u8 hh, u8 flag}.
 */
public final class Animation {

    public int imageId;
    public byte[] frameTable;
    public byte[] partTable;
    public short[][] sequences;
    public byte[][][] boxes;

    /**
     * Reads entry id, seeking to it or advancing the buffered pak. With a buffer (bufferPos not
     * -1) the stream stays open and bufferPos moves past the entry; otherwise the stream is
     * closed.
     */
    public final void init(int id) {
        GameScreen.openResource("/ANIM.pak");
        if (GameScreen.bufferPos == -1) {
            GameScreen.seekResource(id);
        } else {
            GameScreen.advanceStream(id);
        }
        InputStream in = GameScreen.resourceStream;
        try {
            imageId = in.read();
            frameTable = new byte[readShort(in) * 4];
            new DataInputStream(in).readFully(frameTable);
            partTable = new byte[readShort(in) * 6];
            new DataInputStream(in).readFully(partTable);
            sequences = new short[in.read()][3];
            // Bytes so far: 6 = u8 image + u16 F + u16 P + u8 S, plus 5 a sequence. Example: 2
            // frames, 3 parts, 1 sequence give 6 + 8 + 18 + 5 = 37.
            int read = 6 + frameTable.length + partTable.length + sequences.length * 5;
            for (int i = 0; i < sequences.length; i++) {
                sequences[i][0] = (short) readShort(in);
                sequences[i][1] = (short) readShort(in);
                sequences[i][2] = (short) in.read();
            }
            // One box list per frame, so boxes[f] lines up with frame f.
            boxes = new byte[frameTable.length / 4][][];
            for (int f = 0; f < boxes.length; f++) {
                boxes[f] = new byte[in.read()][5];
                read += 1 + boxes[f].length * 5;
                for (int b = 0; b < boxes[f].length; b++) {
                    new DataInputStream(in).readFully(boxes[f][b]);
                }
            }
            if (GameScreen.bufferPos != -1) {
                GameScreen.bufferPos += read;
            }
        } catch (Exception exception) {
        }
        if (GameScreen.bufferPos == -1) {
            GameScreen.closeStream();
        }
    }

    static int readShort(InputStream in) throws java.io.IOException {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return in.read() & 0xFF | (in.read() & 0xFF) << 8;
    }

    public final void release() {
        frameTable = null;
        partTable = null;
        sequences = null;
        boxes = null;
    }
}

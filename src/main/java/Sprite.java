/**
 * A game object: it sits in one of GameScreen.spriteLists, moves in 8.8 fixed point (x, y) on its
 * layer, and is drawn through its animation player at its screen position (screenX, screenY).
 */
public final class Sprite {

    public Sprite next;
    public Sprite prev;
    public Sprite linked;
    public Sprite attachment;
    public int type;
    public int flags;
    public boolean active;
    public boolean hidden;
    public boolean halted;
    public boolean knocked;
    public boolean pinned;
    public boolean shown;
    public int health;
    public int hits;
    public short groupId = -1;
    public short groupOffset;
    public int groupInfo;
    public int payload;
    public int velocityY;
    public int mode;
    public int priority;
    public int timer;
    public short duration;
    public int x;
    public int y;
    public short screenX;
    public short screenY;
    public int[] offset = new int[2];
    public int vx;
    public int vy;
    public int height;
    public int[] layer;
    public byte moveFlags;
    public byte moveSpeed;
    public byte movePattern;
    public byte moveStep;
    public byte moveCount;
    public short moveDelay;
    public short[] behavior;
    public byte[] behaviorData;
    public int[] actions = new int[5];
    public int action;
    public int previousAction;
    public InputHandler anim = new InputHandler(null);
    public InputHandler overlay;
    public short[] frameSet = new short[2];
    public int baseFrame;
    public int[][] boxes;
    public int boxCount;
    public int[][] hitBoxes;
    public int hitCount;

    public Sprite(int n) {
        boxes = new int[n][5];
        hitBoxes = new int[n][4];
    }

    public final void init(int type, int x, int y, int param, boolean cells) {
    }

    public final boolean update() {
        return !active;
    }

    public final void draw() {
    }

    public final void drawEffects() {
    }

    public final void deactivate() {
        active = false;
    }

    public final void setAction(int a) {
        action = a;
    }
}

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

    /**
     * n caps the collision boxes kept per frame; place copies no more than n.
     */
    public Sprite(int n) {
        boxes = new int[n][5];
        hitBoxes = new int[n][4];
        overlay = new InputHandler(null);
    }

    /**
     * (Re)starts the sprite as row type of the level's entity table: [0] its animation, [5] its
     * flags, [6] its health (or an item's effect), and param the first of its five action
     * sequences (0 for -1). x and y are in 10-pixel cells when cells is set, else in 8.8.
     */
    public final void init(int type, int x, int y, int param, boolean cells) {
        short[] row = GameScreen.typeData[type];
        this.type = type;
        // x * 10 is taken before the shift: cell 3 gives 30 pixels, 7680 in 8.8.
        this.x = cells ? x * 10 << 8 : x;
        this.y = cells ? y * 10 << 8 : y;
        flags = row[5];
        health = row[6];
        // Only rows with a positive [6] keep the row as behavior, which the item drift in update
        // needs.
        behavior = row[6] > 0 ? row : null;
        active = true;
        hidden = halted = knocked = pinned = false;
        linked = attachment = null;
        groupId = -1;
        groupInfo = payload = velocityY = vx = vy = hits = mode = timer = 0;
        moveFlags = moveSpeed = movePattern = moveStep = moveCount = 0;
        moveDelay = 0;
        layer = GameScreen.layers[GameScreen.mainLayer];
        anim.data = overlay.data = GameScreen.animationSets[row[0]];
        for (int k = 0; k < 5; k++) {
            // Five consecutive sequences from param: 10 gives 10 to 14, -1 gives 0 to 4.
            actions[k] = Math.max(param, 0) + k;
        }
        setAction(actions[0]);
        baseFrame = anim.startFrame;
        frameSet[0] = 0;
        frameSet[1] = (short) actions[3];
        // Screen position and boxes are set now, so a draw before the first update is in place.
        place();
    }

    /**
     * One frame of the sprite's life; true when it is finished and goes back to its pool: it died
     * and its last sequence ended, it was deactivated, or it left the screen.
     */
    public final boolean update() {
        // Flag 0x2000 marks a dying sprite; it is kept until its sequence ends.
        if (!active || (flags & 0x2000) != 0 && anim.finished) {
            active = false;
            return true;
        }
        // Sequence actions[3] finished leads into actions[4]; actions[1] finished returns to
        // previousAction.
        if (action == actions[3] && anim.finished && actions[4] != -1) {
            setAction(actions[4]);
        } else if (action == actions[1] && anim.finished) {
            setAction(previousAction);
        }
        if (type == 3) {
            aim();
        } else if (type < 3) {
            // The party walks in from the left while the stage starts; play begins when it is in
            // and the stage's opening lightning is over.
            if (GameScreen.autoPlay && GameScreen.gameState == 29 && x < 10 << 8) {
                // One pixel a frame until x reaches 10 pixels.
                x += 256;
            } else if (type == 0 && GameScreen.autoPlay && !GameScreen.transitionActive) {
                // Only type 0 ends autoPlay, once the transition is over.
                GameScreen.autoPlay = false;
            }
        } else if (timer > 0) {
            // A dropped attachment is tossed up and back, falling, for its timer.
            x += vx;
            y += vy;
            // Gravity of 32/256, an eighth of a pixel a frame, added each frame.
            vy += 32;
            if (--timer == 0) {
                active = false;
            }
        } else if ((flags & 0x80000000) != 0 && !hidden && behavior != null) {
            // A dropped item drifts to the player, who picks it up.
            x += Integer.signum(GameScreen.player.x - x) << 9;
            y += Integer.signum(GameScreen.player.y - y) << 9;
        } else if (!halted && (flags & 0x2000) == 0) {
            move();
        }
        place();
        // Wider than the -16..144 range in place, so a sprite leaves only well off screen.
        return screenX < -40 || screenX > 168;
    }

    /** The move fields that the level's command set: a delay, then speed and pattern, turning moveCount times. */
    private void move() {
        if (moveDelay > 0) {
            moveDelay--;
            return;
        }
        // moveSpeed 16 gives 256, one pixel a frame; a negative byte reverses the direction.
        int speed = moveSpeed << 4;
        // Low 2 bits: 0 left, 1 right, 2 up, 3 down; the ^ 1 below swaps each with its opposite.
        int pattern = movePattern & 3;
        x += pattern == 0 ? -speed : pattern == 1 ? speed : 0;
        y += pattern == 2 ? -speed : pattern == 3 ? speed : 0;
        if ((moveFlags & 4) != 0) {
            // Bit 4 of moveFlags adds half a pixel a frame toward the player's y.
            y += Integer.signum(GameScreen.player.y - y) << 7;
        }
        if (moveStep > 0 && ++timer % moveStep == 0 && moveCount > 0) {
            moveCount--;
            movePattern ^= 1;
        }
        timer %= 256;
    }

    /** The aim cursor: the direction keys move it, and 5 or select launches an attack at it. */
    private void aim() {
        if (GameScreen.autoPlay) {
            return;
        }
        byte[] keys = GameScreen.inputBuffer;
        x += (keys[4] > 0 ? 3 << 8 : 0) - (keys[5] > 0 ? 3 << 8 : 0);
        y += (keys[7] > 0 ? 3 << 8 : 0) - (keys[6] > 0 ? 3 << 8 : 0);
        // Keeps the cursor within screen pixels 0..108 across and 0..80 down.
        x = Math.max(layer[6], Math.min(layer[6] + (108 << 8), x));
        y = Math.max(0, Math.min(80 << 8, y));
        // keys[1] is cleared after a launch, so a held key fires once.
        if (keys[1] < 0 && GameScreen.cooldown == 0) {
            byte[] shots = GameScreen.stageImageIds[GameScreen.gaugeLevel];
            // Up to two shots, the list ending at -1; a full pool (null) skips a shot. Each lands
            // 10 + 4i pixels right of and 10 below the cursor.
            for (int i = 0; i < 2 && shots[i] != -1; i++) {
                Sprite shot = GameScreen.acquireObject(2);
                if (shot != null) {
                    shot.init(shots[i], x + (10 + 4 * i << 8), y + (10 << 8), 0, false);
                }
            }
            GameScreen.enemySprite.anim.play(22);
            GameScreen.aimProgress = 7;
            // More charges, shorter wait: 3 charges give 5 frames.
            GameScreen.cooldown = 8 - GameScreen.charges;
            keys[1] = 0;
        }
    }

    /** Screen position and collision boxes, in pixels, from the position and the current frame. */
    private void place() {
        // Subtraction binds before the shift: x 5120 with layer[6] 2560 gives 10.
        screenX = (short) (x - layer[6] >> 8);
        screenY = (short) (9 + (y >> 8));
        if (screenX > -16 && screenX < 144) {
            // Set once the sprite comes near the screen; nothing here clears it.
            flags |= 0x200000;
        }
        byte[][] frameBoxes = anim.data.boxes[anim.frame];
        boxCount = hitCount = Math.min(frameBoxes.length, boxes.length);
        for (int b = 0; b < boxCount; b++) {
            boxes[b][0] = hitBoxes[b][0] = screenX + frameBoxes[b][0];
            boxes[b][1] = hitBoxes[b][1] = screenY + frameBoxes[b][1];
            boxes[b][2] = hitBoxes[b][2] = frameBoxes[b][2];
            boxes[b][3] = hitBoxes[b][3] = frameBoxes[b][3];
            // Only boxes keeps the fifth byte; hitBoxes holds position and half sizes.
            boxes[b][4] = frameBoxes[b][4];
        }
    }

    public final void draw() {
        if (!hidden) {
            // playRange also advances the animation, so one draw a frame sets its pace and a
            // hidden sprite's animation stands still.
            anim.playRange(screenX, screenY);
        }
    }

    /** The damage frame that a hit shows over the sprite for a few frames. */
    public final void drawEffects() {
        if (mode > 0) {
            mode--;
            overlay.draw(screenX, screenY);
        }
    }

    public final void deactivate() {
        active = false;
    }

    public final void setAction(int a) {
        // action is kept even when a is out of range; the current sequence then plays on.
        action = a;
        if (a >= 0 && a < anim.data.sequences.length) {
            anim.play(a);
        }
    }
}

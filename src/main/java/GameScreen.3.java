import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's shared state as statics. Sprites live in linked lists in spriteLists, where
 * lists 7 to 13 are free pools for lists 0 to 6.
 */
public final class GameScreen extends FullCn implements Runnable {
    public static boolean paused = false;
    public static int[] swapTable = {0, 2, 1, 3, 5, 4, 7, 6};
    public static int stateIndex = -1;
    public static long timer = 0L;
    public static short[][] layerData;
    public static animation[] animations = null;
    public static Graphics bufferGraphics = null;
    public static int[] workValues = null;
    public static int[] tempValues = null;
    public static Image[] tileImages = null;
    public static Image[] layerBuffers = null;
    public static byte[][] tileMaps = (byte[][]) null;
    public static int[][] layers = (int[][]) null;
    public static int layerCount;
    public static int mainLayer;
    public static boolean mainLayerDirty = false;
    public static Graphics screenGraphics = null;
    public static int counter = 0;
    public static int step = 0;
    public static int phase = 0;
    public static int delay = 0;
    public static boolean vibrationOn = true;
    public static int stageIndex = 0;
    public static int roundIndex = 0;
    public static byte hitCount = 0;
    public static boolean wasHit = false;
    public static boolean invincible = false;
    public static byte shakeLevel = 0;
    public static int tally = 0;
    public static short[][][] segments = (short[][][]) null;
    public static short[][] typeData = (short[][]) null;
    public static int charges = 0;
    public static int storedCharges = 0;
    public static int chargeTimer = 0;
    public static int chargeBonus = 0;
    public static Sprite[] spriteLists = null;
    public static soundPlayer sound;

    public static final void releasePartner(Sprite unit, boolean force) {
        // Bit 22 marks a sprite with a mirror in list 0. The mirror goes back to pool 7, and both
        // links are cleared before the unit is removed.
        if ((unit.flags & 4194304) != 0) {
            Sprite mirror = unit.partner;
            mirror.detach();
            unlinkSprite(0, mirror);
            pushSprite(7, mirror);
            unit.partner = null;
            mirror.partner = null;
            removeSprite(unit, unit.flags & 16384, force);
            return;
        }
        if ((unit.flags & 2) != 0) {
            if (unit.partner != null) {
                unit.partner.partner = null;
                unit.partner = null;
            }
            if (unit.action == unit.actions[0]) {
                unit.setAction(unit.actions[1]);
                return;
            }
        } else {
            if ((unit.flags & 256) != 0) {
                Sprite partner = unit.partner;
                unit.detach();
                // Clearing bit 22 on the partner keeps it from taking the mirror path above later.
                partner.flags &= -4194305;
                partner.flags |= 2048;
                unit.partner = null;
                partner.partner = null;
                return;
            }
            removeSprite(unit, unit.flags & 16384, force);
        }
    }

    public static final void defeatSprite(Sprite unit, boolean forced, boolean exact, boolean ignoreGauge) {
        if (unit.anim.data == animations[8]) {
            return;
        }
        if (unit.health > 0 && !forced) {
            // Frames come in groups of three from frame 1. A living sprite that is not forced only
            // steps from the first to the second frame of its group.
            if ((unit.anim.frame - 1) % 3 == 0) {
                unit.anim.setFrame(unit.anim.frame + 1);
                return;
            }
        } else {
            if (ignoreGauge && vibrationOn) {
                vibrate(500);
            }
            Sprite top = unit;
            // Earlier sprites in the list at the same x form the stack above the unit.
            while (top.prev != null && top.prev.x == top.x) {
                top = top.prev;
            }
            if ((top.groupInfo & 128) > 0 && top.payload > 0) {
                // Bit 128 is cleared first, so the stack spawns units only once. The remaining
                // value sets the third argument to 1 to 4.
                top.groupInfo &= -129;
                int spawned = 0;
                int variation;
                if (top.groupInfo < 1) {
                    variation = 1;
                } else if (top.groupInfo < 3) {
                    variation = 2;
                } else if (top.groupInfo < 5) {
                    variation = 3;
                } else {
                    variation = 4;
                }
                spawnUnits(top, top.payload, variation);
            }
            if ((unit.anim.frame - 1) % 3 != 2) {
                // Jumps to the third frame of the group, so frame 4 or 5 both become 6. The sound
                // plays only when this jump happens.
                unit.anim.setFrame(unit.anim.frame + 2 - (unit.anim.frame - 1) % 3);
                sound.play(13, 1, 100);
            }
            if (unit.prev != null && unit.prev.x == unit.x && !forced) {
                unit.flags |= 8192;
            } else {
                if (unit.next != null && unit.x == unit.next.x) {
                    if ((unit.next.anim.frame - 1) % 3 != 2) {
                        unit.next.flags |= 8192;
                        unit.next.health = 0;
                        unit.next.anim.setFrame(unit.next.anim.frame + 2 - (unit.next.anim.frame - 1) % 3);
                    }
                    unit.next.knocked = true;
                    int chainLength = 0;
                    Sprite top2 = unit;
                    while (top2.next != null && top2.next.x == top2.x) {
                        top2 = top2.next;
                        chainLength++;
                    }
                    // shakeLevel is only raised here, never lowered.
                    if (chainLength > 2 && shakeLevel <= 6) {
                        shakeLevel = 9;
                    } else if (chainLength >= 1 && shakeLevel <= 3) {
                        shakeLevel = 6;
                    }
                    // Bit 128 is masked off before comparing the number of sprites below with
                    // groupInfo.
                    if (exact && chainLength == (unit.groupInfo & -129)) {
                        showPopup(34);
                    }
                }
                if (unit.prev != null && unit.prev.x == unit.x) {
                    unit.flags |= 8192;
                }
            }
            if (unit.partner != null) {
                // The partner is acted on before the links are cleared, since both steps go
                // through unit.partner.
                if ((unit.partner.flags & 2) != 0) {
                    unit.partner.setAction(unit.partner.actions[1]);
                } else {
                    removeSprite(unit.partner, unit.flags & 16384, false);
                }
                unit.partner.partner = null;
                unit.partner = null;
            }
            addScore(typeData[unit.type][7]);
            if (unit.holder != null && !ignoreGauge) {
                unit.holder.x = unit.x;
                if ((unit.flags & 1024) != 0) {
                    // With bit 10 set, the holder is moved from the unit's layer into main layer
                    // coordinates by the difference of their fixed-point positions.
                    unit.holder.x += layers[mainLayer][6] - unit.layer[6];
                }
                unit.holder.y = unit.y;
                unit.holder.attached = false;
                // A holder with no route is tossed up and back for 25 ticks.
                if (unit.holder.route == null) {
                    unit.holder.vx = -160;
                    unit.holder.vy = -320;
                    unit.holder.timer = 25;
                }
                unit.holder = null;
            }
        }
    }

    public static final void spawnUnits(Sprite unit, int variation, int count) {
        int spawned = 0;
        Sprite image = spawnSprite(typeData[variation][4]);
        for (int i = 0; i < count; i++) {
            Sprite object;
            // Once pool 4 is empty no more units are placed, so fewer than count may appear.
            if ((object = acquireObject(4)) != null) {
                // Positions are shifted from the last layer into main layer coordinates. Units sit
                // 10 << 8 apart, above the unit.
                object.init(variation, unit.x - (layers[layers.length - 1][6] - layers[mainLayer][6]), unit.y - 768, -1, false);
                object.vx = randomInRange(80, 120);
                object.flags |= 64;
                // A random start tick keeps the spawned animations out of step.
                object.anim.tick += randomInRange(0, object.anim.endFrame - object.anim.startFrame - 1);
                object.x += 10 * i << 8;
                object.y -= (randomInRange(0, 5) << 8) + 2;
                object.holder = image;
            }
        }
    }

    public static final void destroySprite(Sprite sp) {
        sp.anim.setFrame(3);
        sp.flags |= 8192;
        sp.payload = 0;
        sp.dead = true;
        addScore(typeData[sp.type][7]);
        if (sp.holder != null) {
            // The holder stays active while any other sprite in the same list still uses it.
            if (!sharesTrack(sp)) {
                sp.holder.active = false;
                sp.holder.anim.stopped = true;
            }
            sp.holder = null;
        }
    }

    public static final void takeHit(int count) {
        // While invincible, a hit is not counted at all.
        if (!invincible) {
            hitCount++;
            wasHit = true;
            // Shake rises with the hit count, to 6, 9, then 14, and is never lowered.
            if (hitCount == 1) {
                if (shakeLevel <= 3) {
                    shakeLevel = 6;
                }
            } else if (hitCount == 2) {
                if (shakeLevel <= 6) {
                    shakeLevel = 9;
                }
            } else if (shakeLevel <= 11) {
                shakeLevel = 14;
            }
            if (hitCount < 2) {
                sound.play(12, 1, 100);
            } else {
                sound.play(11, 1, 100);
            }
            removeHealth(count > 1 ? 2 : 1);
            showPopup(25);
            decreaseGauge();
        }
    }

    public static final void useCharge() {
        if (storedCharges > 0) {
            storedCharges--;
            charges++;
            // A stored charge is used up even when charges is already at the cap of 4.
            if (charges > 4) {
                charges = 4;
            }
            chargeTimer = 0;
        }
    }

    public static final void resolveHit(Sprite unit, Sprite other, boolean alt) {
        if (other != null && (alt || !hitsFromFront(other, unit)) && (!alt || !hitsFromBehind(other, unit))) {
            if (!alt && hitsFromAbove(other, unit) || alt && hitsFromFront(unit, other)) {
                if (!alt) {
                    if (other.payload == 768000) {
                        useCharge();
                    }
                    damage(other, 20);
                    unit.hitCount++;
                    // Every third hit sets bit 25 and resets the count.
                    if (unit.hitCount == 3) {
                        unit.hitCount = 0;
                        unit.flags |= 33554432;
                        return;
                    }
                } else {
                    removeSprite(other, other.flags & 16384, false);
                }
            }
        } else {
            if (other != null) {
                if (!alt && other.payload == 768000) {
                    useCharge();
                }
                if (!alt) {
                    damage(other, 20);
                } else {
                    removeSprite(other, other.flags & 16384, false);
                }
            } else if (unit.action == unit.actions[3] || unit.action == unit.actions[4]) {
                return;
            }
            // Bit 24 skips all health and stage changes. Bit 12 without bit 14 lets health drop by
            // the other sprite's health, or by 10 when there is none.
            if ((unit.flags & 16777216) == 0) {
                if ((unit.flags & 4096) != 0 && (unit.flags & 16384) == 0) {
                    if (other != null) {
                        unit.health -= other.health;
                    } else {
                        unit.health -= 10;
                    }
                }
                if (unit.health <= 0) {
                    unit.health = typeData[unit.type][6];
                    // move the damage stage flag (bits 26-29) one step up
                    int bit = 26;
                    while (bit < 30) {
                        if ((unit.flags & 1 << bit) == 0) {
                            bit++;
                            continue;
                        }
                        unit.flags &= ~(1 << bit);
                        if (bit + 1 < 30) {
                            unit.flags |= 1 << bit + 1;
                        }
                        break;
                    }
                    // 1006632960 masks bits 26-29. Once the stage flag moves past bit 29 none is
                    // set, and the unit is destroyed for 100 times its score.
                    if ((unit.flags & 1006632960) == 0) {
                        unit.setAction(unit.actions[3]);
                        addScore(typeData[unit.type][7] * 100);
                        if (shakeLevel <= 6) {
                            shakeLevel = 9;
                        }
                        if (typeData[unit.type][4] == 1) {
                            unit.anim.setSequence(unit.frameSet[1]);
                            return;
                        }
                        return;
                    }
                    int stage;
                    // stage is 0..3 for bits 26..29. Example: bit 27 gives frame baseFrame + 1.
                    for (stage = 26; stage < 30 && (unit.flags & 1 << stage) == 0; stage++) {}
                    stage -= 26;
                    if (typeData[unit.type][4] == 1) {
                        unit.frameSet[0] = (short) stage;
                    }
                    if (stage < 4) {
                        unit.anim.setFrame(unit.baseFrame + stage);
                        return;
                    }
                    return;
                }
                if ((unit.flags & 4096) != 0 && (unit.flags & 16384) == 0) {
                    if (unit.actions[1] != -1) {
                        unit.previousAction = unit.action;
                        unit.setAction(unit.actions[1]);
                        return;
                    }
                    // Bit 14 is set unless the other sprite has 3 health or less.
                    if (other == null || other != null && other.health > 3) {
                        unit.flags |= 16384;
                    }
                    if (typeData[unit.type][4] == 1) {
                        unit.anim.setSequence(typeData[unit.type][3]);
                    } else {
                        unit.altAnim.setFrame(typeData[unit.type][3]);
                    }
                    unit.mode = 4;
                    return;
                }
            }
        }
    }

    public static final void collectItem(Sprite item) {
        item.active = false;
        item.anim.stopped = true;
        // typeData[6] picks the effect: 1 gives an extra life, 2 a shield, 3 score.
        switch (typeData[item.type][6]) {
            case 1:
                showPopup(27);
                grantExtraLife();
                return;
            case 2:
                showPopup(28);
                resetEffects();
                sound.play(10, 1, 100);
                grantShield();
                return;
            case 3:
                showPopup(26);
                addScore(typeData[item.type][7]);
                break;
            default:
                break;
        }
    }

    public static final boolean sharesTrack(Sprite unit) {
        // Walks both directions of the unit's list. A null holder matches other sprites whose
        // holder is also null.
        for (Sprite before = unit.prev; before != null; before = before.prev) {
            if (before.holder == unit.holder) {
                return true;
            }
        }
        for (Sprite after = unit.next; after != null; after = after.next) {
            if (after.holder == unit.holder) {
                return true;
            }
        }
        return false;
    }

    public static final void clearSharedHolder(Sprite unit) {
        // Clears the holder on every other sprite sharing it, but leaves the unit's own.
        for (Sprite before = unit.prev; before != null; before = before.prev) {
            if (before.holder == unit.holder) {
                before.holder = null;
            }
        }
        for (Sprite after = unit.next; after != null; after = after.next) {
            if (after.holder == unit.holder) {
                after.holder = null;
            }
        }
    }

    public static final void drawLayer(int layer, int x, int y) {
        if (tileMaps[layer] == null) {
            // A layer with no tile map is drawn as a repeating image strip.
            drawPlainLayer(layer, x, y);
            return;
        }
        drawTiledLayer(layer, x, y);
    }

    public static final void drawPlainLayer(int layer, int x, int y) {
        int[] state;
        int segment = (state = layers[layer])[10];
        int row = 0;
        // Segment lengths are counted in 10 pixel tiles; start is where the previous segment ends.
        int span = segments[layer][segment][1] * 10;
        int column = 0;
        int top = 0;
        int start = 0;
        int end = 0;
        int drawn = 0;
        int scroll = state[0];
        if (segment != 0) {
            start = segments[layer][segment - 1][2] * 10;
        }
        int srcX = (scroll - start) % span;
        // Repeats the strip until 130 pixels are covered. Example: span 60 and srcX 15 draw 45, 60
        // and 60 pixels.
        while (drawn < 130) {
            screenGraphics.drawRegion(tileImages[layer], srcX, 0, span - srcX, tileImages[layer].getHeight(), 0, x + drawn, y, 20);
            drawn += span - srcX;
            srcX = 0;
        }
    }

    public static final void drawTiledLayer(int layer, int x, int y) {
        int[] state;
        // Integer division truncates toward zero, so for a negative scroll the column is moved one
        // further left.
        int column = (state = layers[layer])[0] / 10;
        if (state[0] < 0) {
            column--;
        }
        int row = state[1] / 10;
        int tileX = 0;
        int tileY = 0;
        // New columns are rendered only when the last pixel step in state[4] carried the scroll
        // into another 10 pixel column.
        int scrolled = state[4] != 0 && (state[0] - state[4]) / 10 != column ? 1 : 0;
        int srcX = 0;
        int srcY = 0;
        int dstX = 0;
        int dstY = 0;
        if (scrolled != 0) {
            if (state[4] > 0) {
                // A jump wider than the 140 pixel buffer is clamped, so at most one full buffer of
                // columns is redrawn.
                if (state[4] > 140) {
                    state[4] = 140;
                }
                int pending = 0;
                renderColumns(layer, column, row, column + 1 - state[4] / 10, column + 1, 13);
            } else {
                if (state[4] <= -140) {
                    state[4] = -139;
                }
                int pending = 0;
                renderColumns(layer, column, row, column, column - state[4] / 10, 1);
            }
        }
        // the layer buffer is a 140 pixel wide ring; draw it in two pieces
        int bufferX = state[0] % 140;
        // Java's % keeps the sign of the dividend, so -5 stays -5 and is shifted to 135.
        if (state[0] < 0) {
            bufferX += 140;
        }
        int bufferY = state[1] % ((state[3] + 1) * 10);
        // The first 10 pixels past bufferX are skipped, so the two pieces cover 130 pixels.
        // Example: state[0] = 25 gives bufferX 25 and rightWidth 105, drawing buffer 35..139 at x
        // and 0..24 at x + 105.
        int rightWidth = 140 - bufferX - 10;
        int height = state[3] * 10 - bufferY;
        if (rightWidth > 0) {
            screenGraphics.drawRegion(layerBuffers[layer], bufferX + 10, bufferY, rightWidth, height, 0, x, y, 20);
        }
        screenGraphics.drawRegion(layerBuffers[layer], 0, bufferY, bufferX, height, 0, x + rightWidth, y, 20);
        // A step clamped to 140 is reset to 0 here; smaller steps are left for updateLayers to
        // overwrite.
        if (state[4] == 140) {
            state[4] = 0;
        }
    }

    public static final void renderColumns(int layer, int column, int row, int from, int to, int shift) {
        int[] state = layers[layer];
        bufferGraphics = layerBuffers[layer].getGraphics();
        if (layer == mainLayer) {
            mainLayerDirty = true;
        }
        for (int col = from; col <= to; col++) {
            int tileColumn;
            int bufferX;
            // Columns map onto the 140 pixel ring in 10 pixel slots; a negative remainder is moved
            // back into 0..139.
            if ((bufferX = (tileColumn = shift + col) * 10 % 140) < 0) {
                bufferX += 140;
            }
            tileColumn--;
            int segment;
            // The segment index in state[10] changes by at most one per rendered column.
            if ((segment = state[10]) < segments[layer].length - 1 && tileColumn >= segments[layer][segment][2]) {
                state[10]++;
                segment++;
            } else if (segment > 0 && tileColumn < segments[layer][segment - 1][2]) {
                state[10]--;
                segment--;
            }
            short segmentStart = segment == 0 ? (short) 0 : segments[layer][segment - 1][2];
            short segmentLength = segments[layer][segment][1];
            short segmentBase = segments[layer][segment][0];
            int tile;
            // Columns left of the segment start are wrapped back into the segment's tile range.
            if ((tile = (tileColumn - segmentStart) % segmentLength + segmentBase) < 0) {
                int wrapped;
                tile = (wrapped = (tile - segmentStart) % segmentLength) + (segmentLength + segmentBase);
            }
            for (int r = 0; r <= state[3]; r++) {
                int tileRow;
                // Rows wrap in a buffer of state[3] rows of 10 pixels, while r runs to state[3]
                // inclusive.
                int bufferY = ((tileRow = row + r) - 1) * 10 % (state[3] * 10);
                drawTile(layer, tile + (tileRow - 1) * state[2], bufferX, bufferY);
            }
        }
    }

    public static final void drawTile(int layer, int index, int x, int y) {
        // Indexes outside the tile map are skipped, so positions past the map edges draw nothing.
        if (index >= 0 && index < tileMaps[layer].length) {
            int tile;
            // The byte is masked to 0..255. Tiles are 10x10 cells in row-major order: with an 80
            // pixel wide sheet, tile 19 comes from x 30, y 20.
            int srcX = (tile = tileMaps[layer][index] & 0xff) * 10 % tileImages[layer].getWidth();
            int srcY = tile / (tileImages[layer].getWidth() / 10) * 10;
            bufferGraphics.drawRegion(tileImages[layer], srcX, srcY, 10, 10, 0, x, y, 20);
            return;
        }
    }

    public static final void updateLayers() {
        if (paused) {
            return;
        }
        for (int i = 0; i < layerCount; i++) {
            // Position [6] is fixed point with 8 fraction bits, and [7] is added to it each frame.
            // [0] follows its integer part and [4] holds this frame's pixel step. Example: [6]
            // going from 0x0F0 to 0x110 moves [0] from 0 to 1 with [4] = 1.
            layers[i][6] += layers[i][7];
            int position;
            int pixel;
            int delta;
            if ((delta = (pixel = (position = layers[i][6]) >> 8) - layers[i][0]) != 0) {
                layers[i][4] = delta;
            } else {
                layers[i][4] = 0;
            }
            layers[i][0] += layers[i][4];
        }
        // Cleared after the positions move; renderColumns sets it again when it redraws the main
        // layer.
        mainLayerDirty = false;
    }

    public static final void setScrollSpeed(int speed) {
        layers[mainLayer][7] = speed * 10;
        for (int i = 0; i < layerCount; i++) {
            if (i != mainLayer) {
                int base = layers[mainLayer][7];
                int factor = layers[i][8];
                int offset = layers[i][9];
                // Other layers move at factor/256 of the main speed plus an offset. Example: speed
                // 3 gives 30, and factor 128 with offset 2 gives 17.
                layers[i][7] = base * factor / 256 + offset;
            }
        }
    }

    /**
     * The unit must already be unlinked, since its prev and next are overwritten.
     */
    public static final void pushSprite(int list, Sprite unit) {
        unit.prev = null;
        unit.next = spriteLists[list];
        if (spriteLists[list] != null) {
            spriteLists[list].prev = unit;
        }
        spriteLists[list] = unit;
    }

    public static final void unlinkSprite(int list, Sprite unit) {
        if (unit.next != null) {
            unit.next.prev = unit.prev;
        }
        // The head is checked before prev, so the list slot is updated for a head that has no
        // prev.
        if (spriteLists[list] == unit) {
            spriteLists[list] = unit.next;
        } else if (unit.prev != null) {
            unit.prev.next = unit.next;
        }
        unit.prev = null;
        unit.next = null;
    }

    public static final Sprite acquireObject(int type) {
        // An empty pool, or a type outside 0..6, yields null.
        if (type >= 7 || type < 0 || spriteLists[type + 7] == null) {
            return null;
        }
        Sprite object = spriteLists[type + 7];
        unlinkSprite(type + 7, object);
        pushSprite(type, object);
        return object;
    }
}

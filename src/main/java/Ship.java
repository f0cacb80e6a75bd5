/**
 * Keeps display objects in six static doubly linked lists, one per bucket, and drives them each
 * frame: updateAll and then paintAll walk buckets 0 to 5 in index order. A Ship's behaviour is
 * chosen by kind. Kind is set from a level record in the short-array constructor, or by the
 * createAnimated and createText factories, which also link the object into a bucket. Most kinds
 * leave animation to a Marker through attach, playSequence and playFrame, and paint copies the
 * position and any frame override into that Marker before rendering. Unlinking is the only way out
 * of a list, and update unlinks finished kind 2 and expired kind 4 objects by itself.
 */
public final class Ship {
    /**
     * Heads of the bucket lists, indexed 0 to 5; a null head means an empty bucket. Every bucket
     * loop below is hardwired to six, so resizing this array means changing those loops too.
     */
    static Ship[] buckets = new Ship[6];

    /**
     * Index of the list this object is in, or -1 when unlinked; unlink uses it to repoint the
     * bucket head when prev is null.
     */
    private int bucket;
    /**
     * Neighbours in the bucket list; prev is null only for the head, next is null only for the
     * tail.
     */
    private Ship next;
    private Ship prev;
    /**
     * Animation player for this object; update advances it by the frame time and paint positions
     * it before drawing.
     */
    Marker player;
    /**
     * When false, the bucket-5 path and the fallback path of paint draw nothing.
     */
    private boolean visible;
    /**
     * Start point of kind 4's motion; tile coordinates for kinds 5, 6, 8 and 10; projected camera
     * coordinates for kind 0.
     */
    int baseX;
    int baseY;
    /**
     * Camera depth for kind 0, or a record multiplier times a range-mapped value for kinds 5, 6, 8
     * and 10.
     */
    int extent;
    /**
     * Screen position; kinds 6, 8 and 10 overwrite it on every paint from their tracked base
     * position.
     */
    private int posX;
    private int posY;
    /**
     * Total offset that kind 4 adds to baseX and baseY, spread linearly as elapsed runs from 0 to
     * duration.
     */
    private int dx;
    private int dy;
    private int color;
    int kind;
    private int scale;
    int variant;
    /**
     * Index into ArrayUtil.spriteTable, taken from source[6] for kind 0.
     */
    private int imageIndex;
    /**
     * Given to the source sheet and the draw context through setFrame once painting is done.
     */
    private int palette;
    /**
     * Frame forced into the player for a single paint; -1 means no override.
     */
    private int pendingFrame;
    /**
     * Frame time accumulated by kind 4; the object unlinks itself once this passes duration.
     */
    private int elapsed;
    private int duration;
    int frameIndex;
    /**
     * Sequence ids for kind 0, filled from a contiguous range; null makes the first sequence start
     * with -1 and turns off random re-picking.
     */
    private int[] frames;
    private String label;
    /**
     * Index into ArrayUtil.spriteStore, used for bucket-2 ordering, for pausing and for the kind 7
     * height.
     */
    int typeIndex;
    boolean reversed;
    boolean flag;
    private int subType;
    boolean hidden;
    boolean clipped;
    boolean solid;
    /**
     * Effect id for kind 1, taken from source[5].
     */
    private int sound;

    /**
     * Updates buckets 0 through 5 in order; any update may unlink the object being visited.
     */
    static void updateAll() {
        int idx = 0;
        while (idx < 6) {
            updateBucket(idx);
            idx++;
        }
    }

    /**
     * Reads next before calling update, because update may unlink current and clear its next
     * pointer, which would otherwise end the walk early.
     */
    static void updateBucket(int bucketIndex) {
        Ship current = buckets[bucketIndex];
        while (current != null) {
            Ship next = current.next;
            current.update();
            current = next;
        }
    }

    /**
     * Bucket order is draw order: bucket 0 is painted first and bucket 5 last.
     */
    static void paintAll() {
        int idx = 0;
        while (idx < 6) {
            paintBucket(idx);
            idx++;
        }
    }

    /**
     * Unlike updateBucket, this reads next after paint; that holds because paint never unlinks.
     */
    static void paintBucket(int bucketIndex) {
        Ship current = buckets[bucketIndex];
        while (current != null) {
            current.paint();
            current = current.next;
        }
    }

    static void freeAll() {
        int idx = 0;
        while (idx < 6) {
            freeBucket(idx);
            idx++;
        }
    }

    /**
     * Keeps unlinking the current head; unlinking a head moves buckets[i] to its successor, so the
     * loop ends when the list is empty.
     */
    static void freeBucket(int bucketIndex) {
        while (buckets[bucketIndex] != null) {
            buckets[bucketIndex].unlink();
        }
    }

    /**
     * Inserts at the head in constant time. The ship must not already be linked, because its old
     * neighbours are not updated here.
     */
    private static void pushBucket(Ship ship, int bucketIndex) {
        ship.bucket = bucketIndex;
        Ship head = buckets[bucketIndex];
        ship.prev = null;
        ship.next = head;
        if (head != null) {
            head.prev = ship;
        }
        buckets[bucketIndex] = ship;
    }

    /**
     * Ordering key for bucket 2: the y position of the Marker of the spriteStore entry chosen by
     * typeIndex.
     */
    private static int sortKey(Ship ship) {
        return ArrayUtil.spriteStore[ship.typeIndex].player.posY;
    }

    // Keeps bucket 2 ordered by descending sort key.
    static void insertSorted(Ship ship, int key) {
        // Any earlier bucket value is overwritten, so the ship must be unlinked before this call.
        ship.bucket = 2;
        Ship before = null;
        Ship after = buckets[2];

        // Stops at the first node whose key is not greater than the new one, so among equal keys
        // the new ship goes first; keys 30, 20, 10 plus a new 20 give 30, new, 20, 10.
        while (after != null) {
            if (sortKey(ship) >= sortKey(after)) {
                break;
            }
            before = after;
            after = after.next;
        }

        ship.prev = before;
        ship.next = after;

        // A null before means the ship becomes the head, which also covers an empty bucket.
        if (before == null) {
            buckets[2] = ship;
        } else {
            before.next = ship;
        }

        if (after != null) {
            after.prev = ship;
        }
    }

    /**
     * Pauses or resumes the spriteStore entry of every ship in bucket 2.
     */
    static void setPaused(int bucketIndex, boolean paused, boolean flagB) {
        Ship current = buckets[2];
        while (current != null) {
            ArrayUtil.spriteStore[current.typeIndex].setPaused(paused);
            current = current.next;
        }
    }

    /** A paused object is hidden. */
    final void setPaused(boolean paused) {
        this.hidden = paused;
    }

    /** The base y of the object. */
    final int getPendingHeight() {
        return this.baseY;
    }

    /**
     * Splices this object out of its list and patches the bucket head when it was first. On an
     * object that is already unlinked it only resets the fields, so calling it twice changes
     * nothing more.
     */
    private void unlink() {
        if (this.bucket >= 0) {
            if (this.prev != null) {
                this.prev.next = this.next;
            } else {
                buckets[this.bucket] = this.next;
            }

            if (this.next != null) {
                this.next.prev = this.prev;
            }
        }

        this.bucket = -1;
        this.next = null;
        this.prev = null;
    }

    /**
     * Creates an unlinked, visible object with its own Marker and kind -1; the factories then set
     * kind and link it.
     */
    public Ship() {
        this.bucket = -1;
        this.pendingFrame = -1;
        this.frames = null;
        this.player = new Marker();
        this.visible = true;
        this.kind = -1;
        this.clipped = false;
        this.solid = false;
    }

    /**
     * Builds an object from a level record chosen by kind; indices 2 and 3 hold the position and
     * indices 5 onward hold kind-specific values. Kinds other than -1, 0, 2, 5, 6, 8 and 10 leave
     * player null here.
     */
    public Ship(int type, short[] source) {
        this.bucket = -1;
        this.solid = false;
        this.kind = type;
        this.pendingFrame = -1;
        this.clipped = false;
        
        if (this.kind == -1 || this.kind == 2) {
            this.player = new Marker();
            this.visible = true;
        }
        
        if (this.kind == 0) {
            // The position is taken relative to the camera matrix, with y flipped (matrix minus
            // record), before placeCamera projects it; the projected cameraX, cameraY and cameraZ
            // become baseX, baseY and extent.
            int offsetX = source[2] - ArrayUtil.cameraMatrix[0][2];
            int offsetY = ArrayUtil.cameraMatrix[0][3] - source[3];
            ArrayUtil.placeCamera(offsetX, offsetY, source[5], 0);
            this.baseX = ArrayUtil.cameraX;
            this.baseY = ArrayUtil.cameraY;
            this.extent = ArrayUtil.cameraZ;
            this.imageIndex = 0 + source[6];
            this.frameIndex = source[7];
            this.palette = source[8];
            this.player = new Marker();
            // Only a value of exactly 1 sets these flags.
            this.visible = source[9] == 1 ? true : false;
            this.clipped = source[13] == 1 ? true : false;
            this.solid = source[14] == 1 ? true : false;
            int first = source[23];
            int last = source[24];
            // source[23] and source[24] give an inclusive range of sequence ids, and a negative
            // bound on either end leaves frames null; 4 and 6 give frames {4, 5, 6}.
            if (first >= 0 && last >= 0) {
                int count = last - first + 1;
                this.frames = new int[count];
                int idx = 0;
                int cur = first;
                while (idx < count) {
                    this.frames[idx] = cur;
                    cur++;
                    idx++;
                }
            }
            // attach passes -1 to startAnimation when frames is null and 1 otherwise; in the second
            // case update swaps in a random entry of frames each time the player finishes.
            boolean loop = this.frames == null;
            this.attach(ArrayUtil.spriteTable[this.imageIndex], this.frameIndex, loop);
        }
        
        if (this.kind == 1) {
            this.clipped = false;
            this.solid = false;
            // Kind 1 only keeps an effect id, which paint plays on every call instead of drawing
            // anything.
            this.sound = source[5];
        }
        
        if (this.kind == 5) {
            int speed = source[6];
            this.scale = speed;
            // reversed is set only when source[5] is 0.
            this.reversed = source[5] == 0 ? true : false;

            ArrayUtil.placeCamera(source[2], source[3], -1, 0);
            // The base position is kept in 16.16, converted from the placed camera
            // coordinates.
            this.baseX = ArrayUtil.toFixed(ArrayUtil.cameraX);
            this.baseY = ArrayUtil.toFixed(ArrayUtil.cameraY);

            // Maps camera y from rangeStart..rangeEnd through valueMin..valueMax onto
            // outMin..outMax, and extent is speed times the result. norm is cut down by integer
            // division before it is scaled, so a progress of 50 over a range of 100 gives 0.
            int delta = ArrayUtil.cameraY - ArrayUtil.rangeStart;
            int progress = ArrayUtil.toFixed(delta);
            int norm = progress / (ArrayUtil.rangeEnd - ArrayUtil.rangeStart);
            int mapped = ArrayUtil.fromFixed(norm * (ArrayUtil.valueMax - ArrayUtil.valueMin));
            int offset = ArrayUtil.outMin + ((ArrayUtil.outMax - ArrayUtil.outMin) * mapped) / (ArrayUtil.valueMax - ArrayUtil.valueMin);
            this.extent = speed * offset;

            this.player = new Marker();
            this.frameIndex = 5;
            this.attach(ArrayUtil.spriteTable[16], this.frameIndex, true);
        }
        
        if (this.kind == 8) {
            // Uses the same range mapping as kind 5, with source[6] as the multiplier.
            int multiplier = source[6];
            this.scale = multiplier;
            this.reversed = source[5] == 0 ? true : false;

            ArrayUtil.placeCamera(source[2], source[3], -1, 0);
            this.baseX = ArrayUtil.toFixed(ArrayUtil.cameraX);
            this.baseY = ArrayUtil.toFixed(ArrayUtil.cameraY);

            int rangeY = ArrayUtil.cameraY - ArrayUtil.rangeStart;
            int wRatio = ArrayUtil.toFixed(rangeY) / (ArrayUtil.rangeEnd - ArrayUtil.rangeStart);
            int wScaled = ArrayUtil.fromFixed(wRatio * (ArrayUtil.valueMax - ArrayUtil.valueMin));
            int wHeight = ArrayUtil.outMin + ((ArrayUtil.outMax - ArrayUtil.outMin) * wScaled) / (ArrayUtil.valueMax - ArrayUtil.valueMin);
            this.extent = multiplier * wHeight;

            this.player = new Marker();
            this.frameIndex = 5;
            // All range-mapped kinds share spriteTable entry 16 and start their sequence with -1.
            this.attach(ArrayUtil.spriteTable[16], this.frameIndex, true);
        }
        
        if (this.kind == 6) {
            this.hidden = false;
            int actorSubtype_6 = source[5];
            int size = source[6];

            this.scale = size;
            this.variant = actorSubtype_6;
            this.subType = source[7];

            // subType 0 starts at sequence 0 and 1 at sequence 3; any other value keeps frameIndex
            // at its default of 0.
            if (this.subType == 0) {
                this.frameIndex = 0;
            } else if (this.subType == 1) {
                this.frameIndex = 3;
            }

            ArrayUtil.placeCamera(source[2], source[3], -1, 0);
            this.baseX = ArrayUtil.toFixed(ArrayUtil.cameraX);
            this.baseY = ArrayUtil.toFixed(ArrayUtil.cameraY);

            int dY = ArrayUtil.cameraY - ArrayUtil.rangeStart;
            int ratio_6 = ArrayUtil.toFixed(dY) / (ArrayUtil.rangeEnd - ArrayUtil.rangeStart);
            int scaled = ArrayUtil.fromFixed(ratio_6 * (ArrayUtil.valueMax - ArrayUtil.valueMin));
            int val_6 = ArrayUtil.outMin + ((ArrayUtil.outMax - ArrayUtil.outMin) * scaled) / (ArrayUtil.valueMax - ArrayUtil.valueMin);
            this.extent = size * val_6;

            this.player = new Marker();
            this.attach(ArrayUtil.spriteTable[16], this.frameIndex, true);
        }
        
        if (this.kind == 10) {
            this.hidden = false;
            int bgMode = source[5];

            // The background mode from source[5] is stored in variant, and the starting sequence
            // is fixed at 9.
            this.variant = bgMode;
            this.frameIndex = 9;
            this.scale = source[6];

            ArrayUtil.placeCamera(source[2], source[3], -1, 0);
            this.baseX = ArrayUtil.toFixed(ArrayUtil.cameraX);
            this.baseY = ArrayUtil.toFixed(ArrayUtil.cameraY);

            int yDiff = ArrayUtil.cameraY - ArrayUtil.rangeStart;
            int scaleRatio = ArrayUtil.toFixed(yDiff) / (ArrayUtil.rangeEnd - ArrayUtil.rangeStart);
            int mappedVal = ArrayUtil.fromFixed(scaleRatio * (ArrayUtil.valueMax - ArrayUtil.valueMin));
            int finalVal = ArrayUtil.outMin + ((ArrayUtil.outMax - ArrayUtil.outMin) * mappedVal) / (ArrayUtil.valueMax - ArrayUtil.valueMin);
            this.extent = this.scale * finalVal;

            this.player = new Marker();
            this.attach(ArrayUtil.spriteTable[16], this.frameIndex, true);
        }
    }

    /**
     * Binds the player to a sheet and starts sequence sequenceId, passing -1 to startAnimation when
     * loop is true and 1 otherwise; playSequence and playFrame use the same mapping.
     */
    final void attach(FrameSet sheet, int sequenceId, boolean loop) {
        this.player.setSource(sheet);
        int reps = loop ? -1 : 1;
        this.player.startAnimation(sequenceId, reps);
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    final int getCurrentFrame() {
        return this.player.mediaId;
    }

    final boolean isFinished() {
        return this.player.isFinished();
    }

    /**
     * When force is set, Marker.noValue is started first with 1, so the player always gets two
     * starts in a row; loop true maps to -1.
     */
    final void playSequence(int sequenceId, boolean loop, boolean force) {

        int reps = loop ? -1 : 1;
        if (force) {
            this.player.startAnimation(Marker.noValue, 1);
        }
        this.player.startAnimation(sequenceId, reps);
    }

    /**
     * Uses the same mapping as attach but does not rebind the sheet.
     */
    final void playFrame(int sequenceId, boolean loop) {
        int reps = loop ? -1 : 1;
        this.player.startAnimation(sequenceId, reps);
    }

    final boolean isDone() {
        return this.player.isFinished();
    }

    /**
     * Reads the tick count from the sheet bound to the player by attach.
     */
    final int getFrameTicks(int sequenceId) {
        return this.player.source.getFrameTicks(sequenceId);
    }

    /**
     * Advances one object by ArrayUtil.frameTime. Kind 4 moves by elapsed time alone and never touches
     * the player; other kinds advance their Marker, and kind 2 unlinks once its animation
     * finishes.
     */
    final void update() {
        Ship self = this;
        
        if (self.kind == 4) {
            self.elapsed += ArrayUtil.frameTime;
            // The test is strictly greater, so a step where elapsed equals duration is still
            // placed at the full offset.
            if (self.elapsed > self.duration) {
                self.unlink();
                return;
            }
            // Linear interpolation: baseY 100, dy 40, duration 500 and elapsed 250 give y = 100 +
            // 250 * 40 / 500 = 120.
            int newX = self.baseX + self.elapsed * self.dx / self.duration;
            int newY = self.baseY + self.elapsed * self.dy / self.duration;
            self.setPosition(newX, newY);
            return;
        }
        
        if (self.player != null) {
            self.player.update(ArrayUtil.frameTime);
        }
        
        if (self.kind == 2 && self.player.isFinished()) {
            self.unlink();
            return;
        }
        
        // Kind 0 with a frame list takes frames[randomIndex(0, length)] each time its sequence
        // ends and forces a restart with it.
        if (self.kind == 0 && self.frames != null && self.player.isFinished()) {
            int randIndex = ArrayUtil.randomIndex(0, self.frames.length);
            int pickedFrame = self.frames[randIndex];
            self.playSequence(pickedFrame, false, true);
        }
    }

    /**
     * Picks one drawing path. Kind 1 plays its effect, even inside bucket 5. Anything else in
     * bucket 5 is drawn node by node. Kinds 6, 8 and 10 are projected from their tile base, kind 4
     * draws its label, kind 9 draws nothing, and every other kind renders the player directly.
     */
    final void paint() {
        if (this.kind == 1) {
            ArrayUtil.playEffect(this.sound, ArrayUtil.soundVolume, true);
            return;
        }
        
        if (this.bucket == 5) {
            if (!this.visible) return;
            if (this.pendingFrame != -1) {
                this.player.pendingId = this.pendingFrame;
            }
            this.player.posX = this.posX;
            this.player.posY = this.posY;

            // Bucket-5 objects are drawn as the nodes of their current frame instead of through
            // render, and nothing is drawn once the player has finished.
            if (!this.player.isFinished()) {
                Marker m = this.player;
                int curFrame = m.getCurrentValue();
                FrameSet src = m.source;
                int counter = src.groupCounts[curFrame] & 0xff;
                int flagVal = 0;
                int idx = 0;
                // Text source for glyph nodes: node kinds 0 to 7 each draw the character at that
                // same index, and the length checks skip any node whose character is missing.
                String str = ArrayUtil.getString(2143);

                while (idx < counter) {
                    int nodeKind = src.subframeData[src.groupStarts[curFrame] + idx << 2] & 0xff;
                    int flag = 0;

                    int x = src.subframeData[(src.groupStarts[curFrame] + idx << 2) + 1];
                    int y = src.subframeData[(src.groupStarts[curFrame] + idx << 2) + 2];

                    // Kinds 8 and 9 set flag 1 or 2, and kinds 10 to 13 draw nothing and keep the
                    // flag. The flag therefore applies to the next drawable node only: nodes 8, 0,
                    // 0 draw the first glyph with flag 1 and the second with 0.
                    if (nodeKind == 8) {
                        flagVal = 1;
                        flag = 1;
                    } else if (nodeKind == 9) {
                        flagVal = 2;
                        flag = 1;
                    } else if (nodeKind == 10) {
                        flag = 1;
                    } else if (nodeKind == 11) {
                        flag = 1;
                    } else if (nodeKind == 12) {
                        flag = 1;
                    } else if (nodeKind == 13) {
                        flag = 1;
                    }

                    // The source sheet and draw context 2 get the same flag, so glyph text and
                    // sheet nodes are drawn under one setting.
                    src.setFrame(flagVal);
                    ArrayUtil.fonts[2].setFrame(flagVal);

                    if (flag == 0) {
                        switch (nodeKind) {
                            case 0:
                                if (str.length() >= 1) {
                                    // Glyphs are drawn 5 below the node position, with anchor
                                    // value 17.
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(0), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            case 7:
                                if (str.length() >= 8) {
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(7), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            case 6:
                                if (str.length() >= 7) {
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(6), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            case 5:
                                if (str.length() >= 6) {
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(5), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            case 1:
                                if (str.length() >= 2) {
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(1), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            case 4:
                                if (str.length() >= 5) {
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(4), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            case 3:
                                if (str.length() >= 4) {
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(3), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            case 2:
                                if (str.length() >= 3) {
                                    ArrayUtil.fonts[2].drawString(ArrayUtil.textTarget, "" + str.charAt(2), this.posX + x, this.posY + y + 5, 17);
                                }
                                break;
                            // Kinds 14 to 16 are drawn by the sheet itself at this object's
                            // position; any other unlisted kind draws nothing.
                            case 14:
                            case 15:
                            case 16:
                                src.drawNode(ArrayUtil.textTarget, curFrame, idx, this.posX, this.posY, 0, 0, 0);
                                break;
                        }
                    }

                    if (flag == 0) {
                        flagVal = 0;
                    }
                    idx++;
                }

                // Clears the single-paint override and leaves palette as the active flag for both
                // targets.
                this.player.pendingId = -1;
                this.player.source.setFrame(this.palette);
                ArrayUtil.fonts[2].setFrame(this.palette);
            }
        } else if (this.kind == 8) {
            // The tile base goes through trackPosition on every paint, so the screen position
            // follows the camera; the frame is 3/2 of the mapped y value, so 10 gives 15 and 5
            // gives 7.
            ArrayUtil.trackPosition(ArrayUtil.fromFixed(this.baseX), ArrayUtil.fromFixed(this.baseY), 0);
            this.posX = ArrayUtil.resultX;
            this.posY = ArrayUtil.resultY;
            int mappedY = ArrayUtil.mapValue(ArrayUtil.fromFixed(this.baseY), ArrayUtil.mapMin, ArrayUtil.mapMax);
            this.player.pendingId = (mappedY * 3) / 2;
            this.player.posX = this.posX;
            this.player.posY = this.posY;
            this.player.render();
            this.player.pendingId = -1;
        } else if (this.kind == 4) {
            // Draws the label in a 20 by 20 box centred on the current position, in the colour
            // that createText took from color.
            ArrayUtil.drawText(this.label, this.posX - 10, this.posY - 10, 20, 20, 1, 1, this.color, 0, false);
        } else if (this.kind == 6) {
            ArrayUtil.trackPosition(ArrayUtil.fromFixed(this.baseX), ArrayUtil.fromFixed(this.baseY), 0);
            this.posX = ArrayUtil.resultX;
            this.posY = ArrayUtil.resultY;
            int mappedY = ArrayUtil.mapValue(ArrayUtil.fromFixed(this.baseY), ArrayUtil.mapMin, ArrayUtil.mapMax);
            this.player.pendingId = (mappedY * 3) / 2;
            this.player.posX = this.posX;
            this.player.posY = this.posY;
            this.player.render();
            this.player.pendingId = -1;
        } else if (this.kind == 10) {
            ArrayUtil.trackPosition(ArrayUtil.fromFixed(this.baseX), ArrayUtil.fromFixed(this.baseY), 0);
            this.posX = ArrayUtil.resultX;
            this.posY = ArrayUtil.resultY;
            // Kind 10 uses the mapped y value directly as its frame, without the 3/2 scaling of
            // kinds 6 and 8.
            this.player.pendingId = ArrayUtil.mapValue(ArrayUtil.fromFixed(this.baseY), ArrayUtil.mapMin, ArrayUtil.mapMax);
            this.player.posX = this.posX;
            this.player.posY = this.posY;
            this.player.render();
            this.player.pendingId = -1;
        } else if (this.kind == 9) {
        } else {
            // Default path for kinds such as 0, 2, 3, 5 and 7 outside bucket 5: applies the
            // single-paint frame override, renders, then sets palette on the source only.
            if (!this.visible) return;
            if (this.pendingFrame != -1) {
                this.player.pendingId = this.pendingFrame;
            }
            this.player.posX = this.posX;
            this.player.posY = this.posY;
            this.player.render();
            this.player.pendingId = -1;
            this.player.source.setFrame(this.palette);
        }
    }

    /**
     * Makes an animated object at a screen position. loop selects kind 3, started with -1;
     * otherwise it is kind 2, started with 1, and update unlinks it when its animation ends. A
     * negative bucketIndex leaves it unlinked, toHead pushes it to the head, and otherwise
     * it is appended.
     */
    public static Ship createAnimated(FrameSet sourceScreen, int palette, int screenX, int screenY, int animationFrame, int bucketIndex, boolean toHead, int frameCount, boolean loop) {
        Ship ship = new Ship();

        ship.setPosition(screenX, screenY);

        if (loop) {
            ship.kind = 3;
        } else {
            ship.kind = 2;
        }

        ship.palette = palette;
        ship.pendingFrame = -1;

        if (loop) {
            ship.attach(sourceScreen, animationFrame, true);
        } else {
            ship.attach(sourceScreen, animationFrame, false);
        }

        ship.bucket = -1;
        ship.next = null;
        ship.prev = null;

        if (bucketIndex >= 0) {
            if (toHead) {
                pushBucket(ship, bucketIndex);
            } else {
                ship.bucket = bucketIndex;
                Ship tail = null;
                // Walks to the tail; cur is always null after the loop, so the new ship's next is
                // null and the old tail now points to it. Appending costs time linear in the
                // bucket length.
                Ship cur = buckets[bucketIndex];
                while (cur != null) {
                    tail = cur;
                    cur = cur.next;
                }
                ship.prev = tail;
                ship.next = cur;
                if (tail == null) {
                    buckets[bucketIndex] = ship;
                } else {
                    tail.next = ship;
                }
                if (cur != null) {
                    cur.prev = ship;
                }
            }
        }
        
        return ship;
    }

    /**
     * Makes a kind 4 label at (tx, ty) that moves by dy in y over 500 frame-time units and then
     * unlinks itself; it always goes to the head of bucket 0, with color as its colour.
     */
    public static Ship createText(int color, int targetImg, int tx, int ty, int tw, int dy, int f, int bucketIndex, String text) {
        Ship s = new Ship();
        s.baseX = tx;
        s.baseY = ty;
        s.setPosition(tx, ty);
        s.kind = 4;
        s.palette = 0;
        s.dx = 0;
        s.dy = dy;
        s.duration = 500;
        s.label = new String(text);
        s.color = color;
        s.bucket = -1;
        s.next = null;
        s.prev = null;
        pushBucket(s, 0);
        return s;
    }

    /**
     * Shorthand for createAnimated: appends a palette-0, non-looping object to bucket 5 at
     * (screenX, screenY), starting sequence 1.
     */
    public static Ship createDefault(FrameSet targetScreen, int srcScreen, int screenX, int screenY, int cloneObj, int x, int y) {
        return createAnimated(targetScreen, 0, screenX, screenY, 1, 5, false, -1, false);
    }

    /**
     * Kind 7 asks for the pending height of its spriteStore entry, kinds 6, 8 and 10 report their
     * tile base y, and every other kind reports 0.
     */
    final int getHeight() {
        if (this.kind == 7) {
            return ArrayUtil.spriteStore[this.typeIndex].getPendingHeight();
        }
        if (this.kind == 8 || this.kind == 10 || this.kind == 6) {
            return this.baseY;
        }
        return 0;
    }
}

/*
 * Runs the game on a MIDP Canvas and holds the static rules that act on HorseEngine's shared
 * tables: entity int arrays addressed by field number, stable boxes, map places, route nodes,
 * breeding slots, missions and races. The thread started by startGame loops in run(). Each pass
 * calls engine.update() and repaints, sleeps so that a frame lasts at least 100 ms, then counts
 * keyLockMs down and fires the pending command when it expires. Each call to updateEntities drives
 * type 2 entities, short-lived type 3 entities and horses, and calls updateHorseNeeds for every
 * horse. updateMovement steps each entity through moveEntity, which also opens gates and changes
 * zones. handleCommand turns menu and dialog choices into changes of the same tables, and horse
 * stats live as 7-bit values packed into fields 27 to 31, read and written through getStat,
 * setStat and their secondary counterparts.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Instances only handle the display, the keys and the loop thread. Every game rule below is a
 * static method working on HorseEngine's static tables, so it can be called without holding a
 * canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor and used by paint, the key handlers and run. Because it is static,
     * the last canvas constructed decides which engine all of them use.
     */
    private static HorseEngine engine;

    /**
     * While positive, key presses are swallowed and key releases are ignored. run() subtracts each
     * frame's duration from it and, when it reaches zero, fires pendingCommand. A key press during
     * the lock cuts the value to 1 ms, so the command fires at the end of the next frame instead
     * of waiting out the rest.
     */
    public int keyLockMs;
    /**
     * Command fired when the key lock runs out. With bit 0x400 set, its low 10 bits go to
     * HorseEngine.runAction together with pendingFlag; otherwise the whole value is posted as an
     * event with three zero arguments.
     */
    private int pendingCommand;
    /**
     * Passed unchanged to HorseEngine.runAction when pendingCommand carries bit 0x400; unused for
     * plain events.
     */
    private boolean pendingFlag;

    /**
     * The loop in run() repeats only while this is true; startGame copies its first argument here
     * before starting a thread.
     */
    public static boolean running;
    /**
     * Wall-clock time taken right after each frame's repaint has been serviced; it stays -1 until
     * the first frame completes.
     */
    public static long lastFrameTime = -1L;
    /**
     * Start time of the previous frame's measurement. It begins at 0, so the first frame's elapsed
     * time is huge: that frame does not sleep and does not count down the key lock.
     */
    private long previousFrameTime;
    /**
     * run() keeps looping only while this field refers to the thread running it, so when startGame
     * replaces it, any older loop ends after its current frame.
     */
    private static Thread gameThread = null;
    /**
     * paint switches to full-screen mode once and then sets this; showNotify clears it so the mode
     * is applied again after the canvas has been hidden and shown.
     */
    private static boolean fullScreenSet = false;

    /**
     * Fills one banner slot; any slot above 1 is ignored. drawBanner draws only slot 0 and lowers
     * the duration by 2 per draw, so a duration of 30 gives 16 drawn frames (30, 28 ... 0).
     */
    public static final void showBanner(String text, int duration, int font, int slot) {
        if (slot > 1) {
            return;
        }
        HorseEngine.bannerTimers[slot] = duration;
        HorseEngine.bannerTexts[slot] = text;
        HorseEngine.bannerFonts[slot] = font;
    }

    public static final void drawBanner(Graphics graphics) {
        // Draws while the slot-0 timer is zero or above, a text is set and banners are not hidden.
        // The timer drops by 2 after each draw, so drawing stops after the draw at which it was 0
        // or 1.
        if (HorseEngine.bannerTimers[0] >= 0 && HorseEngine.bannerTexts[0] != null && !HorseEngine.bannersHidden) {
            // Base line: above the screen bottom by half of uiSizes[39] plus one line of the font
            // that is set on entry, measured before the banner's own font is selected below.
            int y = HorseEngine.screenHeight - HorseEngine.uiSizes[39] / 2 - graphics.getFont().getHeight();
            // the banner slides in during the first frames of its lifetime
            if (HorseEngine.bannerTimers[0] > 15) {
                // Rises by 30 - timer pixels: timer 30 gives 0, timer 16 gives 14, and from timer
                // 15 on the box stays 15 pixels up until it disappears.
                y -= 30 - HorseEngine.bannerTimers[0];
            } else {
                y -= 15;
            }
            // Set on every draw; nothing in this method clears it again.
            HorseEngine.bannerVisible = true;
            graphics.setFont(HorseEngine.fonts[HorseEngine.bannerFonts[0]]);
            // The whole screen becomes the clip so a clip left by earlier drawing cannot cut off
            // the box.
            graphics.setClip(0, 0, HorseEngine.screenWidth, HorseEngine.screenHeight);
            HorseEngine.drawTextBox(graphics, HorseEngine.bannerTexts[0], 10, HorseEngine.screenWidth - 10, y,
                    y + graphics.getFont().getHeight(), 16580352, true, 1);
            HorseEngine.bannerTimers[0] -= 2;
        }
    }

    /**
     * Rebuilds the objects of one zone. Type 4 entities keep the index of their spawn record in
     * field 11, and field 10 of that record is its zone. All such entities of the zone are removed
     * first. Then each record of the zone with bit 1 of field 5 set is spawned again, with bit 0
     * of the same field passed on, so records without bit 1 end up removed and not replaced.
     */
    public static final void respawnZoneObjects(int zone, boolean resume) {
        // 180 is the size of the entity table that every scan in this class walks.
        for (int i = 0; i < 180; i++) {
            if (HorseEngine.entities[i] != null && HorseEngine.entities[i][3] == 4
                    && HorseEngine.spawnData[HorseEngine.entities[i][11]][10] == zone) {
                HorseEngine.removeEntity(HorseEngine.entities[i]);
            }
        }
        for (int i = 0; i < HorseEngine.spawnCount; i++) {
            if (HorseEngine.spawnData[i][10] == zone && (HorseEngine.spawnData[i][5] >> 1 & 1) == 1) {
                HorseEngine.spawnObject(HorseEngine.spawnData[i][0], HorseEngine.spawnData[i][1],
                        HorseEngine.spawnData[i][3], HorseEngine.spawnData[i][4], i, HorseEngine.spawnData[i][5] & 1,
                        HorseEngine.spawnData[i][6], HorseEngine.spawnData[i][7], HorseEngine.spawnData[i][8],
                        HorseEngine.spawnData[i][9], false);
            }
        }
    }

    /**
     * Prepares a route between two tiles for a unit and returns searchRoute's packed result. Nodes
     * are matched on bits 16-31 of their word, which hold the x tile in bits 24-31 and the y tile
     * in bits 16-23. It returns 0 when start and end resolve to the same node, which includes the
     * case where neither tile has a node, and -1 when the nearest-node fallback lands on the end
     * node.
     */
    public static final synchronized long findRoute(int startX, int startY, int endX, int endY, int[] unit) {
        int startNode = -1;
        int endNode = -1;
        // Example: tile (5, 7) gives 5 << 8 | 7 = 1287, which is compared with bits 16-31 of each
        // node word.
        int startKey = startX << 8 | startY;
        int endKey = endX << 8 | endY;
        // nodeDepth must be cleared before each search, since searchRoute enters a node only when
        // its mark is 0 or deeper than the current depth; stale marks from an earlier search would
        // block nodes.
        for (int i = 0; i < HorseEngine.nodeCount; i++) {
            HorseEngine.nodeDepth[i] = 0;
        }
        for (int i = 0; i < HorseEngine.nodeCount; i++) {
            // When several nodes share a key, the later node in the table wins for both start and
            // end.
            if (((int) (HorseEngine.routeNodes[i] >>> 16) & 0xffff) == startKey) {
                startNode = i;
            }
            if (((int) (HorseEngine.routeNodes[i] >>> 16) & 0xffff) == endKey) {
                endNode = i;
            }
        }
        // In this equal case unit[4] is left exactly as it was.
        if (startNode != endNode) {
            if (startNode == -1) {
                // no node at the start: take the nearest reachable one
                int nearest = -1;
                int bestDistance = 9999999;
                for (int i = 0; i < HorseEngine.nodeCount; i++) {
                    int distance;
                    // Node centres are tile * 12 + 6 pixels, e.g. tile 10 gives 126. A node is
                    // taken only if it is closer to the unit's position than the best so far and
                    // isPathClear reports a clear line to it for this unit.
                    if ((distance = HorseEngine.distanceSquared((int) (HorseEngine.routeNodes[i] >>> 24 & 0xffL) * 12 + 6,
                            (int) (HorseEngine.routeNodes[i] >>> 16 & 0xffL) * 12 + 6, unit[0], unit[1])) < bestDistance
                            && HorseEngine.isPathClear((int) (HorseEngine.routeNodes[i] >>> 24 & 0xffL) * 12 + 6,
                            (int) (HorseEngine.routeNodes[i] >>> 16 & 0xffL) * 12 + 6, unit[0], unit[1], unit)) {
                        bestDistance = distance;
                        nearest = i;
                    }
                }
                // If no node is reachable, startNode stays -1 and is stored as such below.
                if (nearest >= 0) {
                    startNode = nearest;
                }
            }
            // The low byte of unit[4] gets the start node and the top byte the end node; bits 8-23
            // are kept. A -1 is stored as 0xff. routeToTarget later reads the low byte to steer.
            unit[4] = unit[4] & ~0xff | startNode & 0xff;
            unit[4] = unit[4] & 0xffffff | (endNode & 0xff) << 24;
            // Checked again because the nearest-node fallback can pick the end node itself.
            if (startNode != endNode) {
                // A depth budget of 29 lets searchRoute go 30 levels deep; -1 as previous node
                // means no neighbour is excluded on the first step, and depth 0 marks the start
                // node.
                return searchRoute(startNode, endNode, 29, -1, 0, unit[11]);
            }
            return -1L;
        }
        return 0L;
    }

    /**
     * Depth-first search over the route nodes. The result packs the route length in the top bits
     * and two bits per step for the chosen exit direction.
     */
    public static final long searchRoute(int node, int target, int depthLeft, int previous, int depth, int zone) {
        // 0 is the not-found result, since any found route has a nonzero length in bits 58-63. A
        // direct hit reports 2 there and each level above adds 1, so a route of n steps carries n
        // + 1.
        long best = 0L;
        // A negative budget or a node index outside the table ends this branch with 0.
        if (depthLeft >= 0 && node >= 0 && node < HorseEngine.nodeCount) {
            // Marks the depth at which this node was reached so that later branches can compare
            // against it.
            HorseEngine.nodeDepth[node] = (byte) depth;
            int first;
            // The four directions are tried from a random start, so among routes of equal length
            // the one kept is not always the same.
            for (int k = first = HorseEngine.random(4); k < first + 4; k++) {
                int dir = k & 3;
                int next;
                // The neighbour in direction dir is byte dir of the node's upper 32 bits, stored
                // as index + 1, so a 0 byte gives -1, meaning no neighbour. The node just left is
                // skipped so the search does not step straight back.
                if ((next = (int) (HorseEngine.routeNodes[node] >>> 32 + dir * 8 & 0xffL) - 1) >= 0
                        && next < HorseEngine.nodeCount && next != previous) {
                    // The target is returned at once, without trying this node's remaining
                    // directions.
                    if (next == target) {
                        return dir | 0x800000000000000L;
                    }
                    long subRoute;
                    // A neighbour is searched only if it is unvisited or was first reached deeper
                    // than now, so a shorter path can enter it again while longer detours are cut
                    // off.
                    if ((HorseEngine.nodeDepth[next] == 0 || HorseEngine.nodeDepth[next] > depth)
                            && (subRoute = searchRoute(next, target, depthLeft - 1, node, depth + 1, zone)) != 0L) {
                        // Example: a child result with length 2 (one step) makes length 3 here, a
                        // two-step route.
                        long length = (subRoute >>> 58) + 1L;
                        // A route of equal length replaces the earlier one, so the last of several
                        // equal routes is kept.
                        if (length <= best >>> 58 || best == 0L) {
                            // This node's direction goes into the lowest two bits and the child's
                            // steps move up by two, so the first step is always in bits 0-1. The
                            // 26-bit mask keeps the first 13 steps and also drops the child's
                            // shifted length bits before the new length goes into bits 58-63.
                            best = (subRoute << 2 | dir) & 0x3ffffffL | length << 58;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Reads a map from the stream in a fixed order and replaces the map tables in HorseEngine.
     * Counts read with read() are unsigned bytes from 0 to 255, while width and height use
     * readByte and are therefore signed.
     */
    public static final void loadMap(DataInputStream stream) throws Exception {
        // Width and height are tile counts; pixel sizes elsewhere are tiles * 12.
        HorseEngine.mapWidth = stream.readByte();
        HorseEngine.mapHeight = stream.readByte();
        // Tiles are stored row by row at index y * mapWidth + x, the same index that moveEntity,
        // pushHistory and updateEntities compute from pixel positions divided by 12.
        HorseEngine.tiles = new int[HorseEngine.mapWidth * HorseEngine.mapHeight];
        for (int i = 0; i < HorseEngine.mapWidth * HorseEngine.mapHeight; i++) {
            HorseEngine.tiles[i] = stream.readInt();
        }
        // At the end of the stream read() returns -1, and the array allocation that follows then
        // throws NegativeArraySizeException.
        HorseEngine.gateCount = stream.read();
        HorseEngine.gates = new int[HorseEngine.gateCount];
        for (int i = 0; i < HorseEngine.gateCount; i++) {
            HorseEngine.gates[i] = stream.readInt();
        }
        HorseEngine.landmarkCount = stream.read();
        // Room for 10 landmarks is allocated whatever the count, and entries past the count stay
        // 0.
        HorseEngine.landmarks = new short[10][2];
        for (int i = 0; i < HorseEngine.landmarkCount; i++) {
            int packed = stream.readInt();
            // The x tile comes from bits 8-15 and the y tile from bits 0-7; callers turn them into
            // pixel centres with * 12 + 6.
            HorseEngine.landmarks[i][0] = (short) (packed >> 8 & 0xff);
            HorseEngine.landmarks[i][1] = (short) (packed & 0xff);
        }
        HorseEngine.nodeCount = stream.read();
        // nodeDepth is sized together with the nodes so findRoute can clear one mark per node
        // before every search.
        HorseEngine.routeNodes = new long[HorseEngine.nodeCount];
        HorseEngine.nodeDepth = new byte[HorseEngine.nodeCount];
        for (int i = 0; i < HorseEngine.nodeCount; i++) {
            HorseEngine.routeNodes[i] = stream.readLong();
        }
        HorseEngine.spawnCount = stream.read();
        // With a count of 0, spawnData is not replaced and keeps the array of any earlier load.
        if (HorseEngine.spawnCount > 0) {
            HorseEngine.spawnData = new short[HorseEngine.spawnCount][11];
            for (int i = 0; i < HorseEngine.spawnCount; i++) {
                // Coordinates are stored at twice the scale used in the game and halved here with
                // integer division; field 2 is not read from the stream and stays 0.
                HorseEngine.spawnData[i][0] = (short) (stream.readShort() / 2);
                HorseEngine.spawnData[i][1] = (short) (stream.readShort() / 2);
                // The type byte is offset by 40 before storing, so stored type 51 comes from byte
                // 11.
                HorseEngine.spawnData[i][3] = (short) (stream.readByte() + 40);
                for (int field = 4; field < 11; field++) {
                    HorseEngine.spawnData[i][field] = stream.readByte();
                    // For type 51, fields 7 and 9 are raised by 58 after reading.
                    if (HorseEngine.spawnData[i][3] == 51 && (field == 7 || field == 9)) {
                        HorseEngine.spawnData[i][field] += 58;
                    }
                }
            }
        }
        HorseEngine.placeCount = stream.read();
        // As with spawns, a count of 0 leaves any earlier place arrays in place.
        if (HorseEngine.placeCount > 0) {
            HorseEngine.placeOccupants = new int[HorseEngine.placeCount];
            // Two ints per place: the even one holds type and flags, the odd one the position.
            // placeOccupants gets one entry per place and is left zero-filled by this method.
            HorseEngine.places = new int[HorseEngine.placeCount * 2];
            for (int i = 0; i < HorseEngine.placeCount * 2; i += 2) {
                // odd entries hold the position (x << 16 | y), even entries the type and flags
                HorseEngine.places[i + 1] = stream.readShort() / 2 << 16;
                // Example: stored x 300 and y 100 give 150 << 16 | 50 after halving.
                HorseEngine.places[i + 1] |= stream.readShort() / 2;
                int type = stream.read();
                // The type ends up in bits 16-23, the high five bits of the packed byte in bits
                // 8-15 and its low three bits in bits 0-2. Example: type 2 and packed 29 give 29
                // >>> 3 = 3 and 29 & 7 = 5, so 0x020305. findFreeSlotOfType and findHorseSlot read
                // the type with >>> 16 & 0xff.
                HorseEngine.places[i] = type << 8;
                int packed = stream.read();
                HorseEngine.places[i] = (HorseEngine.places[i] | packed >>> 3) << 8;
                HorseEngine.places[i] |= packed & 7;
            }
        }
        // Pixel centre of the map, e.g. 40 tiles wide gives 40 * 12 / 2 = 240.
        HorseEngine.mapCenterX = HorseEngine.mapWidth * 12 / 2;
        HorseEngine.mapCenterY = HorseEngine.mapHeight * 12 / 2;
    }

    /**
     * Carries out a menu or dialog command. Only the low 10 bits of command select the case, so
     * bit 0x400 and higher bits have no effect here. choice is the selected entry, option is read
     * only by case 126, and most cases end by posting follow-up events, opening the next menu or
     * setting HorseEngine's selection fields for a later case.
     */
    public static final void handleCommand(int command, int choice, int option, int extra) {
        switch (command & 0x3ff) {
            case 100:
                // Runs only when the player entity is of type 1; otherwise the command does
                // nothing.
                if (HorseEngine.player[3] != 1) {
                    return;
                }
                HorseEngine.openMenu(12, 300 + choice, 101, false);
                break;
            case 101:
                {
                    int[] horse;
                    // choice 1 takes the first horse returned by collectHorses. Otherwise
                    // selectedIndex points into horseList, or straight into the entity table when
                    // there is no list.
                    if (choice == 1) {
                        HorseEngine.horseList = HorseEngine.collectHorses(5, 6, -1, false);
                        horse = HorseEngine.horseList[0];
                    } else if (HorseEngine.horseList == null) {
                        horse = HorseEngine.entities[HorseEngine.selectedIndex];
                    } else {
                        horse = HorseEngine.horseList[HorseEngine.selectedIndex];
                    }
                    // Taking a meadow horse (zone 5) while breeding waits in stage 0 empties that
                    // horse's gender slot and ends the breeding; case 139 asks for confirmation
                    // before this for that reason.
                    if (HorseEngine.breedingStage == 0 && horse[11] == 5) {
                        HorseEngine.breedingHorses[horse[27] & 1] = null;
                        HorseEngine.breedingStage = -1;
                    }
                    // Horses in activity 15 or 16 cannot be taken out. Taking a horse out of its
                    // lesson (activity 12) ends the lesson.
                    if (horse[15] != 16 && horse[15] != 15) {
                        if (horse[15] == 12) {
                            HorseEngine.cancelCourse(HorseEngine.entityId(horse));
                            setActivity(horse, -1, -1, 0);
                        }
                        // In zone 2 the player first walks to the horse's box column on landmark
                        // 2's row and mounts on arrival through steerPlayer; in any other zone the
                        // horse is mounted at once.
                        if (HorseEngine.player[11] == 2) {
                            // findHorseSlot returns -1 when the horse is in no box, and then
                            // landmark 2's column centre is used as the target x.
                            int box = findHorseSlot(horse);
                            int x = HorseEngine.landmarks[2][0] * 12 + 6;
                            if (box >= 0 && box < HorseEngine.stableBoxes.length) {
                                // The high 16 bits of a place's position word are its x in pixels,
                                // cast to short as everywhere else in this class.
                                x = (short) (HorseEngine.places[HorseEngine.stableBoxes[box][0] * 2 + 1] >>> 16);
                            }
                            // Waypoint type 4 mounts the entity with this id on arrival, so a list
                            // changed on the way does not change the horse.
                            setWaypoint(x, HorseEngine.landmarks[2][1] * 12 + 6, HorseEngine.entityId(horse), 4);
                        } else {
                            mountHorse(horse, HorseEngine.player);
                        }
                        HorseEngine.postEvent(506, 0, 0, 0);
                        return;
                    }
                    // Reached only for horses in activity 15 or 16.
                    HorseEngine.postEvent(21, 346, 157, 0);
                    return;
                }
            case 102:
                {
                    int[][] found;
                    // When the player is not riding, the first horse collectHorses returns is
                    // mounted before anything else.
                    if (HorseEngine.player[12] < 0 && (found = HorseEngine.collectHorses(5, 6, -1, false)) != null) {
                        mountHorse(found[0], HorseEngine.player);
                    }
                    // Still not riding means no horse was found to mount.
                    if (HorseEngine.player[12] < 0) {
                        HorseEngine.postEvent(21, 312, 370, 0);
                        return;
                    }
                    HorseEngine.selectedChoice = choice;
                    // The fixed 200 in this text matches the amount case 135 checks and charges
                    // when the choice is carried out.
                    HorseEngine.setText(512,
                            HorseEngine.replaceToken(HorseEngine.replaceToken(HorseEngine.getText(368), "<horse>",
                            HorseEngine.horseName(HorseEngine.entities[HorseEngine.player[12]])), "<cash>", "200\u20ac"));
                    HorseEngine.openMenu(12, 306, 6, false);
                    return;
                }
            case 103:
                {
                    int[] horse;
                    // The price is recomputed so the affordability check and the confirmation text
                    // both use current stats.
                    computePrice(horse = HorseEngine.horseList[HorseEngine.selectedIndex]);
                    if (!HorseEngine.canAfford(horse[21])) {
                        HorseEngine.postEvent(21, 20, 248, 0);
                        return;
                    }
                    // findIdleStable holds one free box back while breeding may still produce a
                    // foal, so a purchase can be refused even though a box is free.
                    if (findIdleStable() == -1) {
                        HorseEngine.postEvent(21, 20, 251, 0);
                        return;
                    }
                    HorseEngine.setText(513,
                            HorseEngine.replaceToken(HorseEngine.replaceToken(HorseEngine.getText(6), "<horse>",
                            HorseEngine.horseName(horse)), "<cash>",
                            new StringBuffer().append(horse[21]).append("\u20ac").toString()));
                    HorseEngine.prepareDialog();
                    // 104 is the case below that performs the purchase.
                    HorseEngine.postEvent(20, 513, 104, 0);
                    return;
                }
            case 104:
                {
                    // Recomputed once more because stats can change while the dialog is open;
                    // buyHorse charges field 21 as set here.
                    computePrice(HorseEngine.horseList[HorseEngine.selectedIndex]);
                    // buyHorse detaches the horse at HorseEngine.selectedIndex, the same index
                    // passed here, and puts it into a free box.
                    buyHorse(HorseEngine.selectedIndex, HorseEngine.horseList[HorseEngine.selectedIndex][21]);
                    boolean anyLeft = false;
                    // When horseList is marketHorses, as case 123 sets it, detachHorse has already
                    // cleared this entry; the assignment makes sure the market offer is gone
                    // either way.
                    HorseEngine.marketHorses[HorseEngine.selectedIndex] = null;
                    for (int k = 0; k < HorseEngine.horseList.length; k++) {
                        if (HorseEngine.horseList[k] != null) {
                            anyLeft = true;
                        }
                    }
                    // With horses left, 501 is posted once, and a second time when no box is free
                    // any more; with no horse left it is posted once.
                    if (anyLeft) {
                        HorseEngine.postEvent(501, 0, 0, 0);
                        if (findIdleStable() == -1) {
                            HorseEngine.postEvent(501, 0, 0, 0);
                            return;
                        }
                        break;
                    }
                    HorseEngine.postEvent(501, 0, 0, 0);
                    return;
                }
            case 105:
                // 105 is the list action case 123 installs, so a row chosen from the market list
                // arrives here as choice.
                HorseEngine.selectedIndex = choice;
                HorseEngine.openMenu(12, 316, 104, false);
                return;
            case 106:
                {
                    // itemPrices is indexed by choice; choices other than 1 to 3 keep the name
                    // from text 22.
                    int price = HorseEngine.itemPrices[choice];
                    String item = HorseEngine.getText(22);
                    switch (choice) {
                        case 1:
                            item = HorseEngine.getText(288);
                            break;
                        case 2:
                            item = HorseEngine.getText(287);
                            break;
                        case 3:
                            item = HorseEngine.getText(289);
                            break;
                        default:
                            break;
                    }
                    // The affordable text lists item, price and current money and asks for
                    // confirmation leading to case 107 with the same choice; the other text has
                    // text 248 as heading, the same text the other unaffordable paths post.
                    if (HorseEngine.canAfford(price)) {
                        HorseEngine.setText(513,
                                new StringBuffer().append(item).append("\n").append(HorseEngine.getText(291)).append("\n")
                                .append(HorseEngine.getText(48)).append(": ").append(price).append("\u20ac")
                                .append("\n").append(HorseEngine.getText(237)).append(": ")
                                .append(HorseEngine.money).append("\u20ac").toString());
                        HorseEngine.postEvent(20, 513, 107, choice);
                        return;
                    }
                    HorseEngine.setText(513,
                            new StringBuffer().append(HorseEngine.getText(248)).append("\n").append(item).append("\n")
                            .append(HorseEngine.getText(48)).append(": ").append(price).append("\u20ac")
                            .append("\n").append(HorseEngine.getText(237)).append(": ")
                            .append(HorseEngine.money).append("\u20ac").toString());
                    HorseEngine.postEvent(21, 304, 513, 0);
                    return;
                }
            case 107:
                {
                    // Each purchase adds 100 units to the item's count.
                    HorseEngine.spendMoney(HorseEngine.itemPrices[choice]);
                    HorseEngine.itemCounts[choice] += 100;
                    HorseEngine.postEvent(501, 0, 0, 0);
                    return;
                }
            case 108:
                {
                    // player[13]: carried hay in bits 0-6, carried feed in bits 7-13, feed type in bits 14-20
                    HorseEngine.foodType = choice;
                    // Food type 0 is hay, carried in bits 0-6 of player[13]; any other type is
                    // feed, carried in bits 7-13 with its type in bits 14-20.
                    if (HorseEngine.foodType == 0) {
                        if (HorseEngine.options[3] == 1) {
                            HorseEngine.playSound(13);
                        }
                        int hay = HorseEngine.player[13] & 0x7f;
                        // Only the amount missing up to 100 is requested, and buyFood's result is
                        // added to what is carried. Example: carrying 30 asks for 70, and a full
                        // purchase leaves 100.
                        int total = hay + HorseEngine.buyFood(0, 100 - hay);
                        HorseEngine.player[13] &= ~0x7f;
                        HorseEngine.player[13] |= total & 0x7f;
                        HorseEngine.openMenu(12, 304, 106, false);
                        return;
                    }
                    if (HorseEngine.options[3] == 1) {
                        HorseEngine.playSound(14);
                    }
                    int feed = HorseEngine.player[13] >> 7 & 0x7f;
                    int feedType;
                    // Carried feed of another type is handed back through refundFood first, since
                    // player[13] can record only one feed type.
                    if ((feedType = HorseEngine.player[13] >> 14 & 0x7f) != 0 && feedType != HorseEngine.foodType) {
                        HorseEngine.refundFood(feedType, feed);
                        feed = 0;
                    }
                    int bought = HorseEngine.buyFood(HorseEngine.foodType, 100 - feed);
                    // 0x1fc000 clears the type bits 14-20 and 0x3f80 the amount bits 7-13; a total
                    // of up to 100 fits those 7 bits.
                    HorseEngine.player[13] &= ~0x1fc000;
                    HorseEngine.player[13] |= (HorseEngine.foodType & 0x7f) << 14;
                    int total = feed + bought;
                    HorseEngine.player[13] &= ~0x3f80;
                    HorseEngine.player[13] |= (total & 0x7f) << 7;
                    HorseEngine.openMenu(12, 304, 106, false);
                    return;
                }
            case 109:
                {
                    int[] horse;
                    // Applies when the ridden horse belongs to the meadow and its own gender slot
                    // holds another horse; the two then trade places between saddle and meadow.
                    if ((horse = HorseEngine.entities[HorseEngine.player[12]])[11] == 5
                            && HorseEngine.breedingHorses[horse[27] & 1] != null) {
                        int riddenId = HorseEngine.player[12];
                        String riddenName = HorseEngine.horseName(horse);
                        String partnerName = HorseEngine.horseName(HorseEngine.breedingHorses[horse[27] & 1]);
                        // mountHorse empties the partner's breeding slot and sets player[12] to
                        // the partner. The ridden id is put back first so releaseRiddenHorse
                        // releases the ridden horse, which fills that same slot. Only then does
                        // the player hold the partner.
                        mountHorse(HorseEngine.breedingHorses[horse[27] & 1], HorseEngine.player);
                        // partnerId is the horse mountHorse just put the player on.
                        int partnerId = HorseEngine.player[12];
                        HorseEngine.player[12] = riddenId;
                        releaseRiddenHorse(HorseEngine.player);
                        HorseEngine.player[12] = partnerId;
                        HorseEngine.setText(513,
                                HorseEngine.replaceToken(HorseEngine.replaceToken(HorseEngine.getText(271), "<horse>",
                                riddenName), "<horse2>", partnerName));
                        HorseEngine.postEvent(506, 0, 0, 0);
                        HorseEngine.postEvent(21, 382, 513, 0);
                        return;
                    }
                    // Otherwise the ridden horse is just released, and releaseRiddenHorse sets it
                    // up by its zone.
                    releaseRiddenHorse(HorseEngine.player);
                    HorseEngine.postEvent(506, 0, 0, 0);
                    return;
                }
            case 110:
                {
                    HorseEngine.selectedBox = choice;
                    // The title is text 135, the 1-based box number and, if occupied, the
                    // occupant's name; e.g. box index 2 shows number 3.
                    String title = new StringBuffer().append(HorseEngine.getText(135)).append(" ").append(choice + 1)
                            .append(": ").toString();
                    // An occupant id of 0 or more means the box's place is taken by that entity.
                    if (HorseEngine.placeOccupants[HorseEngine.stableBoxes[choice][0]] >= 0) {
                        title = new StringBuffer().append(title)
                                .append(HorseEngine.horseName(HorseEngine.entities[HorseEngine.placeOccupants[HorseEngine.stableBoxes[choice][0]]]))
                                .toString();
                    }
                    HorseEngine.setText(512, title);
                    HorseEngine.openMenu(12, 302, 107, false);
                    return;
                }
            case 111:
                {
                    // bits 18-24 of a box word hold its cleanliness
                    HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= 0xfe03ffff;
                    // 99 << 18 sets cleanliness to its maximum; updateHorseNeeds lowers it every
                    // 300 ticks.
                    HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= 99 << 18;
                    short x;
                    short y;
                    // Box 10 has no place of its own in this case, so the walk goes to the first
                    // free place of type 3.
                    if (HorseEngine.selectedBox == 10) {
                        x = (short) (HorseEngine.places[findFreeSlotOfType(3) * 2 + 1] >>> 16);
                        y = (short) (HorseEngine.places[findFreeSlotOfType(3) * 2 + 1] & 0xffff);
                    } else {
                        x = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.selectedBox][0] * 2 + 1] >>> 16);
                        y = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.selectedBox][0] * 2 + 1] & 0xffff);
                    }
                    // On arrival, steerPlayer's waypoint case 3 spawns effects at this spot and
                    // plays sound 12 if option 3 is on.
                    setWaypoint(x, y, HorseEngine.selectedBox, 3);
                    HorseEngine.postEvent(506, 0, 0, 0);
                    return;
                }
            case 112:
                switch (choice) {
                    case 0:
                        {
                            // Hay in a box lives in bits 0-6 of its word and holds up to 40, or 80
                            // for box 10.
                            int boxHay = HorseEngine.stableBoxes[HorseEngine.selectedBox][1] & 0x7f;
                            int carried;
                            if ((carried = HorseEngine.player[13] & 0x7f) > 0) {
                                // Example: the box has 25 and the player carries 30, so space is
                                // 15; the box ends at 40 and 15 stay carried.
                                int space = 40 - boxHay;
                                if (HorseEngine.selectedBox == 10) {
                                    space = 80 - boxHay;
                                }
                                // A full box takes nothing, but the sound and the message below
                                // still follow.
                                if (space > 0) {
                                    if (carried > space) {
                                        int filled = space + boxHay;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0x7f;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= filled & 0x7f;
                                        int rest = carried - space;
                                        HorseEngine.player[13] &= ~0x7f;
                                        HorseEngine.player[13] |= rest & 0x7f;
                                    } else {
                                        // supplyEmpty is set whenever everything carried went into
                                        // the box.
                                        HorseEngine.supplyEmpty = 1;
                                        int filled = carried + boxHay;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0x7f;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= filled & 0x7f;
                                        HorseEngine.player[13] &= ~0x7f;
                                    }
                                }
                                if (HorseEngine.options[3] == 1) {
                                    HorseEngine.playSound(13);
                                }
                                HorseEngine.postEvent(21, 292, 380, 0);
                                break;
                            }
                            // Reached when the player carries no hay.
                            HorseEngine.postEvent(21, 292, 253, 0);
                            break;
                        }
                    case 1:
                        {
                            int carried;
                            if ((carried = HorseEngine.player[13] >> 7 & 0x7f) > 0) {
                                // The feed type sits in bits 7-8 and the amount in bits 9-15 of
                                // the box word; the player's type from bits 14-20 is stored with
                                // only its low two bits.
                                int boxFeedType = HorseEngine.stableBoxes[HorseEngine.selectedBox][1] >> 7 & 3;
                                int boxFeed = HorseEngine.stableBoxes[HorseEngine.selectedBox][1] >> 9 & 0x7f;
                                int feedType = HorseEngine.player[13] >> 14 & 0x7f;
                                // Feed of a different type already in the box needs confirmation
                                // first; 113 is the case that then replaces it.
                                if (boxFeed > 0 && boxFeedType > 0 && boxFeedType != feedType) {
                                    HorseEngine.setText(513,
                                            HorseEngine.replaceToken(HorseEngine.replaceToken(HorseEngine.getText(13), "<boxfood>",
                                            HorseEngine.getText(HorseEngine.foodNameIds[boxFeedType])), "<playerfood>",
                                            HorseEngine.getText(HorseEngine.foodNameIds[feedType])));
                                    HorseEngine.postEvent(20, 513, 113, 0);
                                    break;
                                }
                                int space = 40 - boxFeed;
                                if (HorseEngine.selectedBox == 10) {
                                    space = 80 - boxFeed;
                                }
                                if (space > 0) {
                                    if (carried > space) {
                                        int filled = boxFeed + space;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0xfe00;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= (filled & 0x7f) << 9;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0x180;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= (feedType & 3) << 7;
                                        int rest = carried - space;
                                        HorseEngine.player[13] &= ~0x3f80;
                                        HorseEngine.player[13] |= (rest & 0x7f) << 7;
                                    } else {
                                        HorseEngine.supplyEmpty = 1;
                                        int filled = boxFeed + carried;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0xfe00;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= (filled & 0x7f) << 9;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0x180;
                                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= (feedType & 3) << 7;
                                        HorseEngine.player[13] &= ~0x3f80;
                                    }
                                }
                                if (HorseEngine.options[3] == 1) {
                                    HorseEngine.playSound(14);
                                }
                                HorseEngine.postEvent(21, 286, 81, 0);
                                break;
                            }
                            HorseEngine.postEvent(21, 286, 252, 0);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 113:
                {
                    // Replaces the box feed: the type becomes the player's and the amount becomes
                    // what is carried, capped at the box size; the feed that was in the box is
                    // discarded, not added.
                    int carried = HorseEngine.player[13] >> 7 & 0x7f;
                    int feedType = HorseEngine.player[13] >> 14 & 0x7f;
                    if (HorseEngine.options[3] == 1) {
                        HorseEngine.playSound(14);
                    }
                    HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0x180;
                    HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= (feedType & 3) << 7;
                    if (HorseEngine.selectedBox == 10) {
                        // Example for box 10: carrying 100 leaves 80 in the box and 20 carried.
                        if (carried < 80) {
                            HorseEngine.stableBoxes[10][1] &= ~0xfe00;
                            HorseEngine.stableBoxes[10][1] |= (carried & 0x7f) << 9;
                            HorseEngine.player[13] &= ~0x3f80;
                        } else {
                            HorseEngine.stableBoxes[10][1] &= ~0xfe00;
                            HorseEngine.stableBoxes[10][1] |= 80 << 9;
                            int rest = carried - 80;
                            HorseEngine.player[13] &= ~0x3f80;
                            HorseEngine.player[13] |= (rest & 0x7f) << 7;
                        }
                    } else if (carried < 40) {
                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0xfe00;
                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= (carried & 0x7f) << 9;
                        HorseEngine.player[13] &= ~0x3f80;
                    } else {
                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] &= ~0xfe00;
                        // 0x5000 is 40 << 9, a full standard box.
                        HorseEngine.stableBoxes[HorseEngine.selectedBox][1] |= 0x5000;
                        int rest = carried - 40;
                        HorseEngine.player[13] &= ~0x3f80;
                        HorseEngine.player[13] |= (rest & 0x7f) << 7;
                    }
                    HorseEngine.postEvent(21, 286, 81, 0);
                    // supplyEmpty is set only when nothing is left carried.
                    if ((HorseEngine.player[13] >> 7 & 0x7f) == 0) {
                        HorseEngine.supplyEmpty = 1;
                    }
                    HorseEngine.postEvent(501, 0, 0, 0);
                    return;
                }
            case 114:
                // 501 is posted whether or not the unlock happens.
                HorseEngine.postEvent(501, 0, 0, 0);
                if (HorseEngine.canAfford(10000)) {
                    // unlock the first locked box (bit 17 marks an unlocked box)
                    int box = 0;
                    // Only boxes 0-9 can be bought here; if all ten are already unlocked the loop
                    // ends without charging.
                    while (box < 10) {
                        if ((HorseEngine.stableBoxes[box][1] >> 17 & 1) != 0) {
                            box++;
                            continue;
                        }
                        HorseEngine.stableBoxes[box][1] &= ~0x20000;
                        HorseEngine.stableBoxes[box][1] |= 1 << 17;
                        HorseEngine.unlockBox(box);
                        HorseEngine.spendMoney(10000);
                        break;
                    }
                    return;
                }
                HorseEngine.postEvent(21, 21, 248, 0);
                return;
            case 115:
                {
                    int[] horse;
                    // The offer is field 21 after computePrice; while the market is closed only
                    // half is offered, e.g. 2332 becomes 1166.
                    computePrice(horse = HorseEngine.horseList[HorseEngine.selectedIndex]);
                    // Horses taking part in breeding, and a client's horse, cannot be sold; the
                    // command is dropped without a message.
                    if (HorseEngine.breedingStage >= 0 && pairSlotOf(horse) >= 0 || horse == HorseEngine.missionHorse) {
                        return;
                    }
                    String message = HorseEngine.replaceToken(HorseEngine.replaceToken(HorseEngine.getText(14), "<horse>",
                            HorseEngine.horseName(horse)), "<cash>",
                            new StringBuffer().append(horse[21] / (HorseEngine.marketOpen ? 1 : 2))
                            .append("\u20ac").toString());
                    if (!HorseEngine.marketOpen) {
                        // A closed market adds text 84 under the offer.
                        message = new StringBuffer().append(message).append("\n").append(HorseEngine.getText(84)).toString();
                    }
                    HorseEngine.prepareDialog();
                    HorseEngine.setText(513, message);
                    HorseEngine.postEvent(20, 513, 116, 0);
                    return;
                }
            case 116:
                {
                    int[] horse;
                    computePrice(horse = HorseEngine.horseList[HorseEngine.selectedIndex]);
                    // The same halving as the offer in case 115, so the money paid matches what
                    // was shown.
                    sellHorse(horse, horse[21] / (HorseEngine.marketOpen ? 1 : 2));
                    // The list is rebuilt because the sold horse is gone; 124 is the case that
                    // opens the sell list again.
                    HorseEngine.horseList = HorseEngine.collectHorses(5, 9999, -1, true);
                    if (HorseEngine.marketOpen) {
                        HorseEngine.postEvent(501, 1, 0, 0);
                        HorseEngine.postEvent(124, 0, 0, 0);
                        return;
                    }
                    HorseEngine.postEvent(501, 0, 0, 0);
                    HorseEngine.postEvent(124, 0, 0, 0);
                    return;
                }
            case 117:
                {
                    // Adding 99 to a stat that is clamped at 99 sets it to the maximum whatever
                    // its value, e.g. 40 + 99 = 139 becomes 99.
                    addStat(HorseEngine.horseList[HorseEngine.selectedIndex], 3, 99);
                    int x;
                    int y;
                    // For box 10 the walk goes 6 pixels right of the horse and activity 23 is set;
                    // for other boxes it goes to the box place and activity 3 is set. Activity 16
                    // is left alone in both cases.
                    if (HorseEngine.selectedBox == 10) {
                        x = HorseEngine.horseList[HorseEngine.selectedIndex][0] + 6;
                        y = HorseEngine.horseList[HorseEngine.selectedIndex][1];
                        if (HorseEngine.horseList[HorseEngine.selectedIndex][15] != 16) {
                            HorseEngine.horseList[HorseEngine.selectedIndex][15] = 23;
                        }
                    } else {
                        x = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.selectedBox][0] * 2 + 1] >>> 16);
                        y = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.selectedBox][0] * 2 + 1] & 0xffff);
                        if (HorseEngine.horseList[HorseEngine.selectedIndex][15] != 16) {
                            HorseEngine.horseList[HorseEngine.selectedIndex][15] = 3;
                        }
                    }
                    // Waypoint type 1 makes steerPlayer spawn effects at the box and play sound 12
                    // when the player arrives.
                    setWaypoint(x, y, HorseEngine.selectedBox, 1);
                    HorseEngine.postEvent(506, 0, 0, 0);
                    return;
                }
            case 118:
                {
                    // Stat 5 below 60 is raised to 70 and a type 2 walk begins; at 60 or more only
                    // a message is shown.
                    if (getStat(HorseEngine.horseList[HorseEngine.selectedIndex], 5) < 60) {
                        setStat(HorseEngine.horseList[HorseEngine.selectedIndex], 5, 70);
                        int x;
                        int y;
                        if (HorseEngine.selectedBox == 10) {
                            x = HorseEngine.horseList[HorseEngine.selectedIndex][0] + 6;
                            y = HorseEngine.horseList[HorseEngine.selectedIndex][1];
                            if (HorseEngine.horseList[HorseEngine.selectedIndex][15] != 16) {
                                HorseEngine.horseList[HorseEngine.selectedIndex][15] = 22;
                            }
                        } else {
                            x = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.selectedBox][0] * 2 + 1] >>> 16);
                            y = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.selectedBox][0] * 2 + 1] & 0xffff);
                            if (HorseEngine.horseList[HorseEngine.selectedIndex][15] != 16) {
                                HorseEngine.horseList[HorseEngine.selectedIndex][15] = 3;
                            }
                        }
                        setWaypoint(x, y, HorseEngine.selectedBox, 2);
                        HorseEngine.postEvent(506, 0, 0, 0);
                        return;
                    }
                    HorseEngine.setText(512,
                            HorseEngine.replaceToken(HorseEngine.replaceToken(HorseEngine.getText(77), "<horse>",
                            HorseEngine.horseName(HorseEngine.horseList[HorseEngine.selectedIndex])), "<horse>",
                            HorseEngine.horseName(HorseEngine.horseList[HorseEngine.selectedIndex])));
                    HorseEngine.postEvent(21, 76, 512, 0);
                    return;
                }
            case 119:
                HorseEngine.postEvent(501, 0, 0, 0);
                // 500 is charged, stat 2 rises by 10 and activity 16 starts; updateEntities then
                // adds 10 to stat 2 every 200 ticks until it reaches 99.
                if (HorseEngine.canAfford(500)) {
                    if (HorseEngine.options[3] == 1) {
                        HorseEngine.playSound(18);
                    }
                    addStat(HorseEngine.horseList[HorseEngine.selectedIndex], 2, 10);
                    HorseEngine.horseList[HorseEngine.selectedIndex][15] = 16;
                    HorseEngine.spendMoney(500);
                    HorseEngine.postEvent(506, 0, 0, 0);
                    return;
                }
                HorseEngine.postEvent(21, 103, 248, 0);
                return;
            case 120:
                HorseEngine.selectedIndex = choice;
                // Text 517 gets the horse's name before the menu opens.
                HorseEngine.setText(517, HorseEngine.horseName(HorseEngine.horseList[HorseEngine.selectedIndex]));
                HorseEngine.openMenu(12, 305, 125, false);
                return;
            case 121:
                {
                    // forMission is true when the breeding belongs to a type 4 mission.
                    boolean forMission = HorseEngine.breedingMission >= 0
                            && HorseEngine.missions[HorseEngine.breedingMission][0] == 4;
                    int stage = HorseEngine.breedingStage;
                    // The stage is cleared while the foal is placed because findIdleStable holds
                    // one box back in stages 0 to 2; with -1 the foal can take that very box. The
                    // saved stage is restored right after.
                    HorseEngine.breedingStage = -1;
                    // With no free box the foal cannot be kept, and breeding ends.
                    if (!forMission && findIdleStable() < 0) {
                        HorseEngine.foalCache = null;
                        HorseEngine.postEvent(501, 0, 0, 0);
                        HorseEngine.postEvent(21, 339, 282, 0);
                        return;
                    }
                    // The foal starts as an origin-0 horse of gender foalGender and breed choice;
                    // its skills and colour variant are overwritten below.
                    int[] foal = prepareHorse(createHorse(HorseEngine.foalGender, choice, 0), forMission);
                    HorseEngine.breedingStage = stage;
                    // foalStats has 11 entries: 0-9 are the skills written by updateBreeding, and
                    // 10 is the colour variant. The variant is read after the loop and is not
                    // reset.
                    for (int k = 0; k < HorseEngine.foalStats.length - 1; k++) {
                        // Each skill is copied into the foal and cleared in foalStats so the next
                        // breeding starts from 0.
                        setSecondaryStat(foal, k, HorseEngine.foalStats[k]);
                        HorseEngine.foalStats[k] = 0;
                    }
                    int variant = HorseEngine.foalStats[10];
                    foal[26] &= ~7;
                    foal[26] |= variant & 7;
                    foal[11] = 5;
                    int paddock;
                    // Finds the first place of type 3, occupied or not, and the foal is put there.
                    for (paddock = 0; paddock < HorseEngine.placeOccupants.length
                            && (HorseEngine.places[paddock * 2] >>> 16 & 0xff) != 3; paddock++) {}
                    // prepareHorse already recorded the foal as its box's occupant; the occupied
                    // bit is then cleared because the foal is out in the meadow, with box 10 as
                    // its home below.
                    HorseEngine.placeOccupants[HorseEngine.stableBoxes[foal[18]][0]] = HorseEngine.entityId(foal);
                    HorseEngine.stableBoxes[foal[18]][1] &= ~0x10000;
                    // Field 13 stays 1 until stage 5 of updateBreeding sets it back to 0.
                    foal[13] = 1;
                    foal[0] = (short) (HorseEngine.places[paddock * 2 + 1] >>> 16);
                    foal[1] = (short) (HorseEngine.places[paddock * 2 + 1] & 0xffff);
                    foal[18] = 10;
                    foal[15] = -1;
                    // Outside missions, box 10 is marked occupied; for a type 4 mission the
                    // client's field 17 records the foal instead.
                    if (!forMission) {
                        HorseEngine.stableBoxes[foal[18]][1] &= ~0x10000;
                        HorseEngine.stableBoxes[foal[18]][1] |= 1 << 16;
                    } else {
                        HorseEngine.entities[HorseEngine.missions[HorseEngine.breedingMission][1]][17] = HorseEngine.entityId(foal);
                    }
                    // Only the slot-1 parent pays this stat 6 cost at birth; slot 0 paid 20 at
                    // conception. A mare taken out of the meadow since then pays none.
                    if (HorseEngine.breedingHorses[1] != null) {
                        addStat(HorseEngine.breedingHorses[1], 6, -50);
                    }
                    // Slot 2 now holds the foal, and computeMatchScore returns 0 while it is
                    // filled.
                    HorseEngine.breedingHorses[2] = foal;
                    // horseList and the cached foal data are cleared so the next list is built
                    // fresh.
                    HorseEngine.horseList = null;
                    HorseEngine.foalCache = null;
                    HorseEngine.postEvent(501, 0, 0, 0);
                    return;
                }
            case 122:
                {
                    // Type 1 missions whose horse is the slot-1 parent need the mission's field-4
                    // horse in slot 0; if another horse is there, text 224 names the required one
                    // and nothing starts.
                    HorseEngine.breedingMission = -1;
                    if (HorseEngine.activeMission >= 0 && HorseEngine.missions[HorseEngine.activeMission][0] == 1
                            && HorseEngine.missionHorse == HorseEngine.breedingHorses[1]) {
                        if (HorseEngine.entities[HorseEngine.missions[HorseEngine.activeMission][4]] != HorseEngine.breedingHorses[0]) {
                            HorseEngine.setText(513,
                                    HorseEngine.replaceToken(HorseEngine.getText(224), "<horse>",
                                    HorseEngine.horseName(HorseEngine.entities[HorseEngine.missions[HorseEngine.activeMission][4]])));
                            HorseEngine.postEvent(21, 337, 513, 0);
                            return;
                        }
                        HorseEngine.breedingMission = HorseEngine.activeMission;
                        HorseEngine.breedingStage = 0;
                        HorseEngine.postEvent(21, 337, 338, 0);
                        return;
                    }
                    // choice 1 ties breeding to the active mission.
                    if (choice == 1) {
                        HorseEngine.breedingMission = HorseEngine.activeMission;
                        HorseEngine.breedingStage = 0;
                        HorseEngine.postEvent(501, 0, 0, 0);
                        HorseEngine.postEvent(21, 339, 340, 0);
                        return;
                    }
                    // A free box is checked while the stage is still -1; once stage 0 is set,
                    // findIdleStable holds one box back for the foal.
                    if (findIdleStable() < 0) {
                        HorseEngine.postEvent(21, 339, 282, 0);
                        return;
                    }
                    HorseEngine.breedingStage = 0;
                    HorseEngine.postEvent(21, 339, 340, 0);
                    return;
                }
            case 123:
                // Shows the market; buying in case 104 then changes this same array.
                HorseEngine.horseList = HorseEngine.marketHorses;
                HorseEngine.setListAction(105);
                HorseEngine.openMenu(12, 315, 103, false);
                return;
            case 124:
                // The player's horses; a row chosen here goes to case 125.
                HorseEngine.horseList = HorseEngine.collectHorses(5, 2, -1, true);
                if (HorseEngine.horseList != null && HorseEngine.horseList.length > 0) {
                    HorseEngine.setListAction(125);
                    HorseEngine.openMenu(12, 315, 103, false);
                    return;
                }
                if (HorseEngine.marketOpen) {
                    HorseEngine.postEvent(21, 150, 324, 0);
                    return;
                }
                HorseEngine.postEvent(21, 322, 324, 77);
                return;
            case 125:
                HorseEngine.selectedIndex = choice;
                HorseEngine.openMenu(12, 316, 114, false);
                return;
            case 126:
                {
                    HorseEngine.selectedIndex = choice;
                    int[] horse;
                    // option 1 makes selectedIndex an entity table index even when a list exists.
                    if (HorseEngine.horseList != null && option != 1) {
                        horse = HorseEngine.horseList[HorseEngine.selectedIndex];
                    } else {
                        horse = HorseEngine.entities[HorseEngine.selectedIndex];
                    }
                    // Three menus: one for the active mission's horse while the player is in zone
                    // 0, one for any horse while the player is in zone 1, and a default.
                    if (HorseEngine.activeMission >= 0 && HorseEngine.player[11] == 0
                            && horse == HorseEngine.getEntity(HorseEngine.missions[HorseEngine.activeMission][3])) {
                        HorseEngine.openMenu(12, 301, 121, false);
                        return;
                    }
                    if (HorseEngine.player[11] == 1) {
                        HorseEngine.openMenu(12, 301, 110, false);
                        return;
                    }
                    HorseEngine.openMenu(12, 301, 115, false);
                    return;
                }
            case 127:
                {
                    // -1 means the player rides no horse.
                    if (HorseEngine.player[12] == -1) {
                        HorseEngine.postEvent(21, 360, 359, 0);
                        return;
                    }
                    // The mission horse may race only during a type 5 mission.
                    if (HorseEngine.missionHorse != null && HorseEngine.entities[HorseEngine.player[12]] == HorseEngine.missionHorse
                            && HorseEngine.activeMission >= 0 && HorseEngine.missions[HorseEngine.activeMission][0] != 5) {
                        HorseEngine.postEvent(21, 360, 352, 0);
                        return;
                    }
                    HorseEngine.selectedRace = choice;
                    // Races come in pairs per class, races 0-1 being class 0 up to 6-7 class 3;
                    // e.g. race 5 is class 2. The class picks the fee and the class name.
                    int raceClass = HorseEngine.selectedRace / 2;
                    String intro = HorseEngine.replaceToken(HorseEngine.getText(11), "<horse>",
                            HorseEngine.horseName(HorseEngine.entities[HorseEngine.player[12]]));
                    String details = new StringBuffer().append(intro).append("\n \n ")
                            .append(HorseEngine.getText(HorseEngine.raceNameIds[HorseEngine.raceSchedule[HorseEngine.selectedRace]]))
                            .append("\n").append(HorseEngine.getText(HorseEngine.raceClassNameIds[raceClass])).toString();
                    HorseEngine.setText(513,
                            new StringBuffer().append(details).append("\n \n ")
                            .append(HorseEngine.replaceToken(HorseEngine.getText(12), "<cash>",
                            new StringBuffer().append(HorseEngine.raceFees[raceClass]).append("\u20ac").toString()))
                            .toString());
                    // The class goes along as the dialog's argument, and case 128 reads it as
                    // choice.
                    HorseEngine.postEvent(20, 513, 128, raceClass);
                    return;
                }
            case 128:
                {
                    int[] horse;
                    int horseId = HorseEngine.entityId(horse = HorseEngine.entities[HorseEngine.player[12]]);
                    // Entry needs stats 0 and 1 at 10 or more, stat 2 at 40, stat 3 at 50 and stat
                    // 6 at 20.
                    if (getStat(horse, 0) >= 10 && getStat(horse, 1) >= 10 && getStat(horse, 2) >= 40
                            && getStat(horse, 3) >= 50 && getStat(horse, 6) >= 20) {
                        if (!HorseEngine.canAfford(HorseEngine.raceFees[choice])) {
                            HorseEngine.postEvent(21, 360, 358, 0);
                            return;
                        }
                        // Zone 9 must be set before the release so releaseRiddenHorse starts the
                        // race activity.
                        horse[11] = 9;
                        HorseEngine.spendMoney(HorseEngine.raceFees[choice]);
                        int[] entrant = releaseRiddenHorse(HorseEngine.player);
                        // Field 22 packs the class in bits 8-15 and the race type in bits 0-7,
                        // e.g. class 2 and type 5 give 0x205; activity 8 in updateEntities unpacks
                        // it when the race ends.
                        entrant[22] = choice << 8 | HorseEngine.raceSchedule[HorseEngine.selectedRace];
                        // -200 keeps the entrant off the map while the race runs.
                        entrant[0] = -200;
                        entrant[1] = -200;
                        // Marks the class as entered for this race type; advanceCycle clears all
                        // marks every 6000 ticks.
                        HorseEngine.raceEntries[HorseEngine.raceSchedule[HorseEngine.selectedRace]][choice] = 1;
                        if (HorseEngine.options[3] == 1) {
                            HorseEngine.playSound(15);
                        }
                        HorseEngine.postEvent(501, 2, 0, 0);
                        HorseEngine.postEvent(21, 360, 361, 0);
                        return;
                    }
                    // A horse that is not fit enough stays ridden, and text 366 is shown for its
                    // id.
                    HorseEngine.postEvent(506, 0, 0, 0);
                    HorseEngine.postEvent(21, 61, 366, horseId);
                    return;
                }
            case 129:
                {
                    // Hay goes from the player into the common stock of up to 1000, which paddock
                    // horses eat in updateEntities.
                    int stock = HorseEngine.hayStock;
                    int carried;
                    if ((carried = HorseEngine.player[13] & 0x7f) > 0) {
                        int space;
                        // A full stock takes nothing and shows no message.
                        if ((space = 1000 - stock) > 0) {
                            if (carried > space) {
                                // Example: stock 980 with 50 carried leaves 1000 in stock and 30
                                // carried.
                                HorseEngine.hayStock = 1000;
                                int rest = carried - space;
                                HorseEngine.player[13] &= ~0x7f;
                                HorseEngine.player[13] |= rest & 0x7f;
                                return;
                            }
                            HorseEngine.supplyEmpty = 1;
                            HorseEngine.hayStock = carried + stock;
                            HorseEngine.player[13] &= ~0x7f;
                            return;
                        }
                        break;
                    }
                    HorseEngine.postEvent(21, 292, 253, 0);
                    return;
                }
            case 130:
                // Ends the course: player and horse return to their normal modes, the course
                // counters are reset, and sound 2 plays when option 2 is on.
                if (HorseEngine.courseMode) {
                    int[] horse = HorseEngine.entities[HorseEngine.player[12]];
                    HorseEngine.player[9] = 2;
                    horse[9] = 2;
                    // Clears the player's trail, which the horse follows in mode 3.
                    clearHistory(HorseEngine.player);
                    horse[11] = 0;
                    // Mode 3 makes the horse follow the player again, and zone 0 is set for both.
                    horse[6] = 3;
                    horse[17] = 1;
                    HorseEngine.player[11] = 0;
                    HorseEngine.courseScore = 0;
                    HorseEngine.courseFaults = 0;
                    HorseEngine.courseTimer = 0;
                    HorseEngine.courseProgress = 0;
                    HorseEngine.courseBonus = 0;
                    HorseEngine.courseFinished = false;
                    HorseEngine.courseMode = false;
                    if (HorseEngine.options[2] == 1) {
                        HorseEngine.stopSound();
                        HorseEngine.playSound(2);
                    }
                    resetSelectedHorse();
                    HorseEngine.postEvent(506, 0, 0, 0);
                    // Tile indices become pixel centres, index % width being the column and index
                    // / width the row. Example with width 40: 1208 gives column 8 and row 30, so
                    // (102, 366).
                    if (HorseEngine.courseLocation == 1) {
                        horse[0] = 1208 % HorseEngine.mapWidth * 12 + 6;
                        horse[1] = 1208 / HorseEngine.mapWidth * 12 + 6;
                        HorseEngine.player[0] = 1207 % HorseEngine.mapWidth * 12 + 6;
                        HorseEngine.player[1] = 1207 / HorseEngine.mapWidth * 12 + 6;
                    } else if (HorseEngine.courseLocation == 2) {
                        horse[0] = 1186 % HorseEngine.mapWidth * 12 + 6;
                        horse[1] = 1186 / HorseEngine.mapWidth * 12 + 6;
                        HorseEngine.player[0] = 1185 % HorseEngine.mapWidth * 12 + 6;
                        HorseEngine.player[1] = 1185 / HorseEngine.mapWidth * 12 + 6;
                    }
                    // Runs once: bit 0x20 is set so this tutorial step is not shown again.
                    if (HorseEngine.tutorialActive && (HorseEngine.tutorialFlags & 0x20) == 0) {
                        HorseEngine.postEvent(21, 105, 129, 0);
                        HorseEngine.tutorialBlocking = false;
                        HorseEngine.clearPopups();
                        HorseEngine.tutorialFlags |= 0x20;
                        HorseEngine.showTutorial(130, -1);
                        HorseEngine.tutorialActive = false;
                    }
                }
                // Posted even outside course mode, and a second time after the branch above.
                HorseEngine.postEvent(506, 0, 0, 0);
                return;
            case 131:
                HorseEngine.selectedMission = choice;
                HorseEngine.openMenu(12, 301, 124, false);
                return;
            case 132:
                {
                    // Only one mission can be active at a time.
                    if (HorseEngine.activeMission >= 0) {
                        HorseEngine.postEvent(21, 164, 177, 0);
                        return;
                    }
                    // A mission with its own horse in field 3 needs a free box; the horse is
                    // placed there and the box's occupied bit is cleared.
                    if (HorseEngine.missions[HorseEngine.selectedMission][3] >= 0) {
                        int box;
                        if ((box = findIdleStable()) < 0) {
                            HorseEngine.postEvent(21, 164, 182, 0);
                            return;
                        }
                        HorseEngine.missionHorse = HorseEngine.entities[HorseEngine.missions[HorseEngine.selectedMission][3]];
                        HorseEngine.missionHorse[18] = box;
                        HorseEngine.placeOccupants[HorseEngine.stableBoxes[box][0]] = HorseEngine.missions[HorseEngine.selectedMission][3];
                        HorseEngine.stableBoxes[HorseEngine.missionHorse[18]][1] &= ~0x10000;
                        HorseEngine.activeMission = HorseEngine.selectedMission;
                    } else {
                        HorseEngine.activeMission = HorseEngine.selectedMission;
                    }
                    // Field 6 is paid on acceptance.
                    HorseEngine.addMoney(HorseEngine.missions[HorseEngine.selectedMission][6]);
                    int[] client = HorseEngine.entities[HorseEngine.missions[HorseEngine.selectedMission][1]];
                    // State 3 makes the client route away in updateEntities.
                    client[16] = 3;
                    // missionRoutes keeps planRoute's result per mission.
                    HorseEngine.missionRoutes[HorseEngine.selectedMission] = HorseEngine.planRoute(client[0], client[1], 0, client);
                    HorseEngine.postEvent(501, 2, 0, 0);
                    return;
                }
            case 133:
                {
                    int[] client = HorseEngine.entities[HorseEngine.missions[HorseEngine.selectedMission][1]];
                    client[16] = 3;
                    // Type -1 marks the mission slot as free.
                    HorseEngine.missions[HorseEngine.selectedMission][0] = -1;
                    HorseEngine.missionRoutes[HorseEngine.selectedMission] = HorseEngine.planRoute(client[0], client[1], 0, client);
                    HorseEngine.selectedMission = -1;
                    HorseEngine.postEvent(501, 0, 0, 0);
                    return;
                }
            case 134:
                // Type 4 missions get a menu first; others go straight to case 122.
                if (HorseEngine.activeMission >= 0 && HorseEngine.missions[HorseEngine.activeMission][0] == 4) {
                    HorseEngine.openMenu(12, 305, 122, false);
                    return;
                }
                HorseEngine.postEvent(122, 0, 0, 0);
                return;
            case 135:
                {
                    // Training needs a ridden horse with stats 0 and 1 at 10 or more and stat 2 at
                    // 40 or more, plus 200 in money.
                    if (HorseEngine.player[12] >= 0) {
                        int[] horse;
                        int horseId = HorseEngine.entityId(horse = HorseEngine.getEntity(HorseEngine.player[12]));
                        if (getStat(horse, 0) < 10 || getStat(horse, 1) < 10 || getStat(horse, 2) < 40) {
                            HorseEngine.postEvent(506, 0, 0, 0);
                            HorseEngine.postEvent(21, 61, 369, horseId);
                            return;
                        }
                    } else {
                        HorseEngine.postEvent(506, 0, 0, 0);
                        HorseEngine.postEvent(21, 312, 370, 0);
                        return;
                    }
                    if (!HorseEngine.canAfford(200)) {
                        HorseEngine.postEvent(506, 0, 0, 0);
                        HorseEngine.postEvent(21, 312, 358, 0);
                        return;
                    }
                    HorseEngine.spendMoney(200);
                    // Field 22 records the trained skill; activity 21 reads it as a secondary stat
                    // index and as an index into raceNameIds when training ends.
                    int[] trainee = releaseRiddenHorse(HorseEngine.player);
                    trainee[22] = choice;
                    HorseEngine.postEvent(506, 0, 0, 0);
                    return;
                }
            case 137:
                {
                    if (HorseEngine.marketOpen) {
                        HorseEngine.openMenu(12, 316, 101, false);
                        return;
                    }
                    // Days until the next 12000-tick boundary, with 600 ticks per day. Example:
                    // gameTime 15000 leaves 9000 ticks, so 15.
                    int days = (12000 - HorseEngine.gameTime % 12000) / 600;
                    HorseEngine.setText(512, HorseEngine.replaceToken(HorseEngine.getText(151), "<days>", String.valueOf(days)));
                    HorseEngine.openMenu(12, 316, 113, false);
                    return;
                }
            case 138:
                HorseEngine.selectedIndex = choice;
                HorseEngine.openMenu(12, 306, 126, false);
                return;
            case 139:
                // Taking out a meadow horse can end a waiting breeding (case 101), so stage 0 asks
                // first.
                if (HorseEngine.breedingStage == 0) {
                    HorseEngine.postEvent(20, 280, 101, 0);
                    return;
                }
                HorseEngine.postEvent(101, 0, 0, 0);
                return;
            case 141:
                {
                    HorseEngine.tutorialActive = true;
                    HorseEngine.tutorialChosen = true;
                    HorseEngine.postEvent(21, 105, 123, 97);
                    HorseEngine.showTutorial(124, -1);
                    return;
                }
            case 142:
                HorseEngine.tutorialActive = false;
                HorseEngine.tutorialChosen = true;
                HorseEngine.postEvent(506, 0, 0, 0);
                // -1 sets every flag bit, so each tutorial step that tests for a zero bit is
                // skipped.
                HorseEngine.tutorialFlags = -1;
                return;
            case 143:
                {
                    // Needs an active mission, since index -1 would be out of range.
                    int mission = HorseEngine.activeMission;
                    int missionType = HorseEngine.missions[mission][0];
                    int fee;
                    // Field 7 is charged as the fee for giving up.
                    HorseEngine.spendMoney(fee = HorseEngine.missions[mission][7]);
                    HorseEngine.breedingMission = -1;
                    HorseEngine.activeMission = -1;
                    // Breeding stops when the mission horse sits in the breeding slot of its own
                    // gender.
                    if (missionType == 1 && HorseEngine.breedingStage >= 0
                            && HorseEngine.missionHorse == HorseEngine.breedingHorses[HorseEngine.missionHorse[27] & 1]) {
                        HorseEngine.breedingStage = -1;
                    }
                    int[] horse;
                    // Type 4 missions have no client horse to send away.
                    if (missionType != 4 && (horse = HorseEngine.getEntity(HorseEngine.missions[mission][3])) != null) {
                        removeHorse(horse);
                    }
                    HorseEngine.clearMission(mission);
                    HorseEngine.missionHorse = null;
                    HorseEngine.postEvent(506, 0, 0, 0);
                    switch (missionType) {
                        case 1:
                            HorseEngine.postEvent(21, 337, 222, fee);
                            break;
                        case 2:
                            HorseEngine.showCashMessage(HorseEngine.getText(185), "<cash>",
                                    new StringBuffer().append(fee).append("\u20ac").toString(), 184);
                            break;
                        case 3:
                            HorseEngine.showCashMessage(HorseEngine.getText(168), "<cash>",
                                    new StringBuffer().append(fee).append("\u20ac").toString(), 167);
                            break;
                        case 4:
                            HorseEngine.showCashMessage(HorseEngine.getText(172), "<cash>",
                                    new StringBuffer().append(fee).append("\u20ac").toString(), 276);
                            break;
                        case 5:
                            HorseEngine.showCashMessage(HorseEngine.getText(192), "<cash>",
                                    new StringBuffer().append(fee).append("\u20ac").toString(), 190);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Moves the horse's target tile (field 24) to the oldest cell of its rider's trail; field 12
     * holds the rider's id. An empty trail leaves the target as it was.
     */
    public static final void refreshTarget(int[] horse) {
        int cell;
        if ((cell = popHistory(HorseEngine.entities[horse[12]])) >= 0) {
            horse[24] = cell;
        }
    }

    /**
     * Four trails of ten cells each; -1 marks an empty cell.
     */
    public static final void clearAllHistory() {
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 10; k++) {
                HorseEngine.trails[i][k] = -1;
            }
        }
    }

    /**
     * Field 2 picks the unit's trail; a unit whose value is outside the table has none.
     */
    public static final void clearHistory(int[] unit) {
        int trail;
        if ((trail = unit[2]) >= 0 && trail < HorseEngine.trails.length) {
            for (int k = 0; k < 10; k++) {
                HorseEngine.trails[trail][k] = -1;
            }
        }
    }

    /**
     * Keeps cell 0, the newest position, so a horse mounted right after still has one cell to aim
     * for.
     */
    public static final void clearHistoryTail(int[] unit) {
        int trail;
        if ((trail = unit[2]) >= 0 && trail < HorseEngine.trails.length) {
            for (int k = 1; k < 10; k++) {
                HorseEngine.trails[trail][k] = -1;
            }
        }
    }

    /**
     * Trail 0 records only for units of type 1; any other trail records any unit.
     */
    public static final void pushHistory(int[] unit) {
        int trail;
        if ((trail = unit[2]) == 0 && unit[3] != 1) {
            return;
        }
        if (trail >= 0 && trail < HorseEngine.trails.length) {
            // Shifts the ten cells back one place, dropping the oldest, then stores the current
            // tile at cell 0.
            for (int k = 9; k > 0; k--) {
                HorseEngine.trails[trail][k] = HorseEngine.trails[trail][k - 1];
            }
            HorseEngine.trails[trail][0] = unit[1] / 12 * HorseEngine.mapWidth + unit[0] / 12;
            // These four tiles are recorded as the tile one to their left.
            if (HorseEngine.trails[trail][0] == 330 || HorseEngine.trails[trail][0] == 280
                    || HorseEngine.trails[trail][0] == 272 || HorseEngine.trails[trail][0] == 264) {
                HorseEngine.trails[trail][0]--;
            }
            return;
        }
    }

    /**
     * Returns the oldest recorded tile and empties its cell, except cell 0, which is kept.
     * Example: cells 50, 49, 48 give 48, then 49, then 50 on every later call.
     */
    public static final int popHistory(int[] unit) {
        int trail;
        if ((trail = unit[2]) >= 0 && trail < HorseEngine.trails.length) {
            // Searching from the end finds the oldest cell that is still set.
            for (int k = 9; k >= 0; k--) {
                if (HorseEngine.trails[trail][k] >= 0) {
                    int cell = HorseEngine.trails[trail][k];
                    if (k > 0) {
                        HorseEngine.trails[trail][k] = -1;
                    }
                    return cell;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Directions: 0 +y, 1 +x, 2 -y, 3 -x, 4 -x+y, 5 +x+y, 6 +x-y, 7 -x-y. The step is the unit's
     * speed in field 25. Only the destination is set; the position changes in moveEntity.
     */
    public static final void moveUnit(int[] unit, int direction) {
        int x = unit[0];
        int y = unit[1];
        switch (direction) {
            case 0:
                y += unit[25];
                break;
            case 1:
                x += unit[25];
                break;
            case 2:
                y -= unit[25];
                break;
            case 3:
                x -= unit[25];
                break;
            case 4:
                x -= unit[25];
                y += unit[25];
                break;
            case 5:
                y += unit[25];
                x += unit[25];
                break;
            case 6:
                y -= unit[25];
                x += unit[25];
                break;
            case 7:
                y -= unit[25];
                x -= unit[25];
                break;
            default:
                break;
        }
        // setDestination also clears field 17, so the movement block in updateEntities steers
        // toward this point on the same tick.
        setDestination(unit, x, y);
    }

    /**
     * Maps key bits to a direction: bit 1 +y, bit 2 +x, bit 3 -y, bit 4 -x. Diagonals come from
     * two of these or from bits 6 to 9 and win over single bits; bit 5 gives -1, and no known bit
     * gives -999. Example: bits 3 and 4 (0x18) give 7.
     */
    public static final int directionFromBits(int flags) {
        if ((flags >> 3 & 1) == 1 && (flags >> 4 & 1) == 1 || (flags >> 9 & 1) == 1) {
            return 7;
        }
        if ((flags >> 3 & 1) == 1 && (flags >> 2 & 1) == 1 || (flags >> 8 & 1) == 1) {
            return 6;
        }
        if ((flags >> 1 & 1) == 1 && (flags >> 2 & 1) == 1 || (flags >> 7 & 1) == 1) {
            return 5;
        }
        if ((flags >> 1 & 1) == 1 && (flags >> 4 & 1) == 1 || (flags >> 6 & 1) == 1) {
            return 4;
        }
        if ((flags >> 5 & 1) == 1) {
            return -1;
        }
        if ((flags >> 3 & 1) == 1) {
            return 2;
        }
        if ((flags >> 1 & 1) == 1) {
            return 0;
        }
        if ((flags >> 4 & 1) == 1) {
            return 3;
        }
        if ((flags >> 2 & 1) == 1) {
            return 1;
        }
        return -999;
    }

    /**
     * Starts a walk of the player: mode 4 hands control to steerPlayer, which reads the type from
     * field 16, the target index from field 18 and the packed point from field 17.
     */
    public static final void setWaypoint(int targetX, int targetY, int targetIndex, int type) {
        HorseEngine.player[16] = type;
        HorseEngine.player[6] = 4;
        HorseEngine.player[18] = targetIndex;
        switch (type) {
            case 1:
            case 2:
            case 3:
                // In zone 2, walks of types 1 to 3 stop one tile above landmark 2's row centre,
                // e.g. row 10 gives 126 - 12 = 114.
                if (HorseEngine.player[11] == 2) {
                    targetY = HorseEngine.landmarks[2][1] * 12 + 6 - 12;
                }
                break;
            default:
                break;
        }
        // Packed as x << 16 | y; steerPlayer unpacks y with & 0xffff and x with >> 16.
        HorseEngine.player[17] = targetX << 16 | targetY & 0xffff;
    }

    /**
     * True if a horse (type 5) with this gender bit and this breed in bits 1-7 of field 27 exists
     * in horseList or anywhere in the entity table.
     */
    public static final boolean hasMatchingHorse(int gender, int breed) {
        if (HorseEngine.horseList != null) {
            for (int k = 0; k < HorseEngine.horseList.length; k++) {
                if (HorseEngine.horseList[k] != null && HorseEngine.horseList[k][3] == 5
                        && (HorseEngine.horseList[k][27] & 1) == gender
                        && (HorseEngine.horseList[k][27] >> 1 & 0x7f) == breed) {
                    return true;
                }
            }
        }
        for (int k = 0; k < 180; k++) {
            if (HorseEngine.entities[k] != null && HorseEngine.entities[k][3] == 5
                    && (HorseEngine.entities[k][27] & 1) == gender
                    && (HorseEngine.entities[k][27] >> 1 & 0x7f) == breed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Integer mean of stats 0, 1, 2, 3 and 5, leaving stat 6 out. Example: 80, 70, 60, 90 and 50
     * give 350 / 5 = 70.
     */
    public static final int averageStat(int[] horse) {
        return (getStat(horse, 1) + getStat(horse, 0) + getStat(horse, 3) + getStat(horse, 5) + getStat(horse, 2)) / 5;
    }

    /**
     * Example for a newly created gender-0 horse: the skills sum to 120, then 120*30*90/100 = 3240,
     * *(50+30) = 259200, *90 (mean of stats 0, 1 and 3) = 23328000, /10000 = 2332, plus a fifth of
     * the prize money in horse[32]. Even with every value at 99 the product stays below 2^31
     * (about 3.76e8 before the last division).
     */
    public static final void computePrice(int[] horse) {
        int total = 0;
        for (int k = 0; k < 10; k++) {
            total += getSecondaryStat(horse, k);
        }
        total *= 30 * getStat(horse, 2);
        total /= 100;
        total *= getStat(horse, 6) + 30;
        total *= (getStat(horse, 0) + getStat(horse, 1) + getStat(horse, 3)) / 3;
        total /= 10000;
        horse[21] = total + horse[32] / 5;
    }

    /**
     * Schedule slots start as race types 0 to 7; results keep three placings per race type and
     * entries four classes per type.
     */
    public static final void initState() {
        for (int k = 0; k < 8; k++) {
            HorseEngine.raceSchedule[k] = k;
        }
        HorseEngine.raceResults = new int[10][3];
        HorseEngine.raceEntries = new int[10][4];
    }

    /**
     * Every 6000 ticks, clears all entries and moves each schedule slot two race types on,
     * wrapping at 8: 0, 2, 4, 6, 0.
     */
    public static final void advanceCycle() {
        if (HorseEngine.gameTime > 0 && HorseEngine.gameTime % 6000 == 0) {
            for (int i = 0; i < 10; i++) {
                HorseEngine.raceEntries[i][0] = 0;
                HorseEngine.raceEntries[i][1] = 0;
                HorseEngine.raceEntries[i][2] = 0;
                HorseEngine.raceEntries[i][3] = 0;
            }
            for (int k = 0; k < 8; k++) {
                HorseEngine.raceSchedule[k] += 2;
                if (HorseEngine.raceSchedule[k] > 7) {
                    HorseEngine.raceSchedule[k] -= 8;
                }
            }
        }
    }

    /**
     * The market opens when gameTime + 600 is a multiple of 12000 (gameTime 11400, 23400 ...) and
     * is restocked and repriced in the same call. It closes 3000 ticks later, when the horses
     * still in marketHorses are removed.
     */
    public static final void updateSeasonal() {
        if (HorseEngine.gameTime > 0 && (HorseEngine.gameTime + 600) % 12000 == 0) {
            HorseEngine.marketOpen = true;
            HorseEngine.showTimedMessage(152, 3000);
        }
        if (HorseEngine.marketOpen) {
            // True on the same tick as the opening above, since marketOpen was just set.
            if ((HorseEngine.gameTime + 600) % 12000 == 0) {
                restockMarket();
                for (int k = 0; k < 180; k++) {
                    if (HorseEngine.entities[k] != null && HorseEngine.entities[k][3] == 5) {
                        // All horses are repriced, so sale prices follow their current stats.
                        computePrice(HorseEngine.entities[k]);
                    }
                }
            } else if ((HorseEngine.gameTime + 600) % 12000 == 3000) {
                HorseEngine.marketOpen = false;
                for (int k = 0; k < 5; k++) {
                    if (HorseEngine.marketHorses[k] != null) {
                        HorseEngine.removeEntity(HorseEngine.marketHorses[k]);
                    }
                }
            }
        }
    }

    /**
     * Score from 0 to 99: each parent adds twice stat 6 plus stats 5 and 2, and the sum is divided
     * by 8. Example: both parents at 80 in all three give 2 * 320 / 8 = 80. Returns 0 unless both
     * parent slots are filled and the foal slot is empty.
     */
    public static final int computeMatchScore() {
        if (HorseEngine.breedingHorses[0] != null && HorseEngine.breedingHorses[1] != null
                && HorseEngine.breedingHorses[2] == null) {
            int total = 0;
            for (int k = 0; k < 2; k++) {
                total += 2 * getStat(HorseEngine.breedingHorses[k], 6) + getStat(HorseEngine.breedingHorses[k], 5)
                        + getStat(HorseEngine.breedingHorses[k], 2);
            }
            return total / 8;
        }
        return 0;
    }

    /**
     * Advances breeding. breedingStage -1 means no breeding. Stage 0 waits
     * for conception, which is tried every 602 ticks. Stage 1 is conception. Stage 2 is birth.
     * Stage 5 ends the cycle. The stage steps once per 602 ticks.
     */
    public static final void updateBreeding() {
        // Checked every tick, but acting only when gameTime is a multiple of 602.
        if (HorseEngine.breedingStage >= 0 && HorseEngine.gameTime % 602 == 0) {
            // The stage rises first, so stage 0 becomes 1 and every test below sees the new value.
            HorseEngine.breedingStage++;
            boolean forMission = HorseEngine.breedingMission >= 0
                    && HorseEngine.missions[HorseEngine.breedingMission][0] == 4;
            if (HorseEngine.breedingStage == 1) {
                int score = computeMatchScore();
                // Each try costs the slot-0 parent 20 of stat 6, whether or not it succeeds.
                addStat(HorseEngine.breedingHorses[0], 6, -20);
                // For a type 1 mission whose horse is the slot-1 parent, success ends the mission
                // with field 7 paid, and failure stays at stage 0 for another try.
                if (HorseEngine.breedingMission >= 0 && HorseEngine.missions[HorseEngine.breedingMission][0] == 1
                        && HorseEngine.missionHorse != null && HorseEngine.missionHorse == HorseEngine.breedingHorses[1]) {
                    HorseEngine.breedingStage = 0;
                    if (HorseEngine.random(100) < score) {
                        HorseEngine.breedingStage = -1;
                        // The mission horse (field 3) leaves through removeHorse before the
                        // mission is cleared.
                        removeHorse(HorseEngine.getEntity(HorseEngine.missions[HorseEngine.breedingMission][3]));
                        int reward;
                        HorseEngine.addMoney(reward = HorseEngine.missions[HorseEngine.breedingMission][7]);
                        HorseEngine.clearMission(HorseEngine.breedingMission);
                        HorseEngine.missionHorse = null;
                        HorseEngine.showCashMessage(HorseEngine.getText(223), "<cash>",
                                new StringBuffer().append(reward).append("\u20ac").toString(), 337);
                        if (HorseEngine.options[3] == 1) {
                            HorseEngine.playSound(9);
                        }
                        HorseEngine.breedingMission = -1;
                        HorseEngine.selectedMission = -1;
                        HorseEngine.activeMission = -1;
                        return;
                    }
                } else {
                    // A draw above the score fails and waits another 602 ticks at stage 0.
                    if (HorseEngine.random(100) > score) {
                        HorseEngine.breedingStage = 0;
                        return;
                    }
                    // the foal inherits the parents' average skills with a little variation
                    for (int k = 0; k < 10; k++) {
                        int skill;
                        // Example: parents at 40 and 51 give 45, plus 2 - random(5); a negative
                        // result becomes 0, and setSecondaryStat caps the value at 99 later.
                        if ((skill = (getSecondaryStat(HorseEngine.breedingHorses[0], k)
                                + getSecondaryStat(HorseEngine.breedingHorses[1], k)) / 2 + (2 - HorseEngine.random(5))) < 0) {
                            skill = 0;
                        }
                        HorseEngine.foalStats[k] = skill;
                    }
                    // The colour variant (bits 0-2 of field 26) is taken from one parent at
                    // random.
                    HorseEngine.foalStats[10] = HorseEngine.random(2) == 0 ? HorseEngine.breedingHorses[0][26] & 7
                            : HorseEngine.breedingHorses[1][26] & 7;
                    HorseEngine.postEvent(21, 63, 283, 0);
                }
            }
            if (HorseEngine.breedingStage == 2) {
                // A type 4 mission is settled at birth instead of producing a foal.
                if (forMission) {
                    HorseEngine.breedingStage = -1;
                    // Mission field 4 picks the foal skill and field 5 is the bound. A margin of 0
                    // or more pays field 6 plus 50 per point, e.g. bound 30 and skill 25 pay field
                    // 6 + 250; otherwise field 7 is charged.
                    int margin = HorseEngine.missions[HorseEngine.breedingMission][5]
                            - HorseEngine.foalStats[HorseEngine.missions[HorseEngine.breedingMission][4]];
                    int reward = HorseEngine.missions[HorseEngine.breedingMission][6];
                    int penalty = HorseEngine.missions[HorseEngine.breedingMission][7];
                    HorseEngine.clearMission(HorseEngine.breedingMission);
                    if (margin >= 0) {
                        if (HorseEngine.options[3] == 1) {
                            HorseEngine.playSound(9);
                        }
                        int total;
                        HorseEngine.addMoney(total = reward + margin * 50);
                        HorseEngine.showCashMessage(HorseEngine.getText(175), "<cash>",
                                new StringBuffer().append(total).append("\u20ac").toString(), 276);
                    } else {
                        HorseEngine.spendMoney(penalty);
                        HorseEngine.showCashMessage(HorseEngine.getText(174), "<cash>",
                                new StringBuffer().append(penalty).append("\u20ac").toString(), 276);
                    }
                    HorseEngine.breedingMission = -1;
                    HorseEngine.selectedMission = -1;
                    HorseEngine.activeMission = -1;
                    return;
                }
                // Outside missions, stage 2 opens a menu; stages 3 and 4 pass without action.
                HorseEngine.openMenu(12, 315, 112, false);
            }
            // Stage 5 comes three steps (1806 ticks) after birth and ends the cycle.
            if (HorseEngine.breedingStage == 5) {
                HorseEngine.breedingStage = -1;
                if (HorseEngine.breedingHorses[2] != null) {
                    HorseEngine.breedingHorses[2][13] = 0;
                }
                HorseEngine.postEvent(21, 276, 277, 0);
                return;
            }
        }
    }

    /**
     * Finds the type-2 place holding this horse's id (the last one if several), then the box among
     * 0-9 that uses that place. If no place matches, place stays -2 and the box search looks for
     * that value. Box 10 is never returned.
     */
    public static final int findHorseSlot(int[] horse) {
        int horseId = HorseEngine.entityId(horse);
        int place = -2;
        for (int k = 0; k < HorseEngine.placeOccupants.length; k++) {
            if ((HorseEngine.places[k * 2] >>> 16 & 0xff) == 2 && HorseEngine.placeOccupants[k] == horseId) {
                place = k;
            }
        }
        for (int box = 0; box < 10; box++) {
            if (HorseEngine.stableBoxes[box][0] == place) {
                return box;
            }
        }
        return -1;
    }

    /**
     * Slots 0 and 1 hold parents by gender bit and slot 2 holds the foal; returns -1 for null or
     * for a horse in no slot.
     */
    public static final int pairSlotOf(int[] horse) {
        if (horse == null) {
            return -1;
        }
        for (int k = 0; k < 3; k++) {
            if (HorseEngine.breedingHorses[k] == horse) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Draws breeds until it finds one that no horse of this gender has; the loop ends only when
     * such a breed exists.
     */
    public static final int pickUnusedBreed(int gender) {
        int breed;
        do {
            breed = HorseEngine.random(HorseEngine.breedsByGender[gender].length);
        } while (hasMatchingHorse(gender, breed));
        return breed;
    }

    /**
     * Money is added before removeHorse, which can also charge mission fees.
     */
    public static final void sellHorse(int[] horse, int price) {
        HorseEngine.addMoney(price);
        removeHorse(horse);
    }

    /**
     * Charges the price and moves the list entry at HorseEngine.selectedIndex into a free box.
     */
    public static final void buyHorse(int index, int price) {
        HorseEngine.spendMoney(price);
        detachHorse(HorseEngine.selectedIndex, false);
    }

    /**
     * Expects the horse to occupy a type-2 place of boxes 0-9: with none, findHorseSlot gives -1
     * and the box lookup throws.
     */
    public static final void removeHorse(int[] horse) {
        // box word: bit 16 marks an occupied box, bit 17 an unlocked one
        horse[18] = findHorseSlot(horse);
        int[] box = HorseEngine.stableBoxes[horse[18]];
        int place = box[0];
        HorseEngine.placeOccupants[place] = -1;
        // Clears the occupied bit; bit 17 is cleared and set again, which leaves the box unlocked.
        box[1] &= ~0x10000;
        box[1] &= ~0x20000;
        box[1] |= 1 << 17;
        int slot;
        // Removing a parent in stages 2 to 5 ends breeding only when it is the slot-1 parent with
        // a foal, and the foal goes too. Before stage 2, removing any slot holder ends breeding.
        if ((slot = pairSlotOf(horse)) >= 0) {
            if (HorseEngine.breedingStage > 1 && HorseEngine.breedingStage <= 5) {
                if (slot == 1 && HorseEngine.breedingHorses[2] != null) {
                    HorseEngine.breedingHorses[2][18] = findHorseSlot(HorseEngine.breedingHorses[2]);
                    int[] foalBox = HorseEngine.stableBoxes[HorseEngine.breedingHorses[2][18]];
                    int foalPlace = foalBox[0];
                    HorseEngine.placeOccupants[foalPlace] = -1;
                    foalBox[1] &= ~0x10000;
                    foalBox[1] &= ~0x20000;
                    foalBox[1] |= 1 << 17;
                    HorseEngine.removeEntity(HorseEngine.breedingHorses[2]);
                    HorseEngine.breedingHorses[2] = null;
                    HorseEngine.breedingStage = -1;
                }
            } else {
                HorseEngine.breedingStage = -1;
            }
            HorseEngine.breedingHorses[slot] = null;
        }
        // The player is unmounted if this was the ridden horse.
        if (HorseEngine.player[12] >= 0 && HorseEngine.player[12] == HorseEngine.entityId(horse)) {
            HorseEngine.player[12] = -1;
        }
        for (int m = 0; m < 3; m++) {
            // A type 1 mission that depends on this horse through field 4 is aborted. If it is the
            // active mission (the client's field 15 matches), field 7 is charged and the mission
            // horse leaves its box and the farm. If the client is still waiting (field 16 == 2), the client is
            // made to leave on its next countdown tick.
            if (HorseEngine.missions[m][0] == 1 && HorseEngine.entityId(horse) == HorseEngine.missions[m][4]) {
                int[] client;
                if ((client = HorseEngine.getEntity(HorseEngine.missions[m][1]))[15] == HorseEngine.activeMission) {
                    HorseEngine.breedingMission = -1;
                    HorseEngine.activeMission = -1;
                    if (HorseEngine.breedingStage >= 0 && HorseEngine.missionHorse == HorseEngine.breedingHorses[1]) {
                        HorseEngine.breedingStage = -1;
                    }
                    int fee;
                    HorseEngine.spendMoney(fee = HorseEngine.missions[m][7]);
                    int[] missionMount;
                    if ((missionMount = HorseEngine.getEntity(HorseEngine.missions[m][3])) != null) {
                        missionMount[18] = findHorseSlot(missionMount);
                        int[] mountBox = HorseEngine.stableBoxes[missionMount[18]];
                        int mountPlace = mountBox[0];
                        HorseEngine.placeOccupants[mountPlace] = -1;
                        mountBox[1] &= ~0x10000;
                        mountBox[1] &= ~0x20000;
                        mountBox[1] |= 1 << 17;
                        // The client takes the mission horse home: its box is marked as its own
                        // again so that removeHorse finds and frees it.
                        HorseEngine.placeOccupants[mountPlace] = HorseEngine.missions[m][3];
                        removeHorse(missionMount);
                    }
                    HorseEngine.clearMission(m);
                    HorseEngine.missionHorse = null;
                    HorseEngine.selectedMission = -1;
                    HorseEngine.postEvent(21, 337, 222, fee);
                } else if (client[16] == 2) {
                    client[18] = 1;
                    HorseEngine.missions[m][0] = 0;
                }
            }
        }
        // A horse in a lesson or a race is taken out of it before it is deleted.
        if (horse[15] == 12) {
            HorseEngine.cancelCourse(HorseEngine.entityId(horse));
        } else if (horse[11] == 9) {
            HorseEngine.cancelRace(HorseEngine.entityId(horse));
        }
        HorseEngine.removeEntity(horse);
    }

    public static final int routeToTarget(int[] unit) {
        int direction = -1;
        // Heads for the start node kept in the low byte of unit[4]. A negative direction stops
        // the entity.
        if ((unit[4] & 0xff) >= 0) {
            direction = HorseEngine.directionToward(unit[0], unit[1],
                    (int) (HorseEngine.routeNodes[unit[4] & 0xff] >>> 24 & 0xffL) * 12 + 6,
                    (int) (HorseEngine.routeNodes[unit[4] & 0xff] >>> 16 & 0xffL) * 12 + 6, 4, 50);
        }
        // A walking frame starts at 1 only when the unit was standing.
        if (direction >= 0) {
            unit[9] = direction;
            if (unit[10] == 0) {
                unit[10] = 1;
            }
        } else {
            HorseEngine.stopEntity(unit, false);
            unit[10] = 0;
        }
        return direction;
    }

    /**
     * gender < 0 picks a random gender and breed < 0 a breed not yet in use for that gender. origin
     * 0 gives the fixed per-gender starting horse, 2 gives random skills, and any other value
     * gives market skills that grow with game time.
     */
    public static final int[] createHorse(int gender, int breed, int origin) {
        // horse[27] packs gender (bit 0), breed (bits 1-7) and three stats; horse[28] the other stats
        int[] horse = HorseEngine.createEntity(5, -1);
        if (gender < 0) {
            gender = HorseEngine.random(2);
        }
        horse[27] &= ~1;
        horse[27] |= gender & 1;
        if (breed < 0) {
            breed = pickUnusedBreed(gender);
        }
        horse[27] &= ~0xfe;
        horse[27] |= (breed & 0x7f) << 1;
        // Origin 0 uses fixed values; the two genders share their stats and differ only in the
        // skill pattern.
        if (origin == 0) {
            if (gender == 0) {
                setStat(horse, 0, 90);
                setStat(horse, 1, 90);
                setStat(horse, 2, 90);
                setStat(horse, 3, 90);
                setStat(horse, 6, 50);
                setStat(horse, 5, 50);
                setSecondaryStat(horse, 0, 2);
                setSecondaryStat(horse, 1, 25);
                setSecondaryStat(horse, 2, 6);
                setSecondaryStat(horse, 3, 4);
                setSecondaryStat(horse, 4, 30);
                setSecondaryStat(horse, 5, 0);
                setSecondaryStat(horse, 6, 8);
                setSecondaryStat(horse, 7, 10);
                setSecondaryStat(horse, 8, 15);
                setSecondaryStat(horse, 9, 20);
            } else {
                setStat(horse, 0, 90);
                setStat(horse, 1, 90);
                setStat(horse, 2, 90);
                setStat(horse, 3, 90);
                setStat(horse, 6, 50);
                setStat(horse, 5, 50);
                setSecondaryStat(horse, 0, 25);
                setSecondaryStat(horse, 1, 8);
                setSecondaryStat(horse, 2, 10);
                setSecondaryStat(horse, 3, 20);
                setSecondaryStat(horse, 4, 6);
                setSecondaryStat(horse, 5, 30);
                setSecondaryStat(horse, 6, 15);
                setSecondaryStat(horse, 7, 2);
                setSecondaryStat(horse, 8, 4);
                setSecondaryStat(horse, 9, 0);
            }
        } else {
            // Other origins draw stats from ranges: 70-99 for stats 0-2, 80-99 for stat 3, 70-90
            // for stat 6 and 10-90 for stat 5.
            setStat(horse, 0, HorseEngine.randomRange(70, 99));
            setStat(horse, 1, HorseEngine.randomRange(70, 99));
            setStat(horse, 2, HorseEngine.randomRange(70, 99));
            setStat(horse, 3, HorseEngine.randomRange(80, 99));
            setStat(horse, 6, HorseEngine.randomRange(70, 90));
            setStat(horse, 5, HorseEngine.randomRange(10, 90));
            if (origin == 2) {
                for (int k = 0; k < 10; k++) {
                    setSecondaryStat(horse, k, HorseEngine.random(HorseEngine.randomRange(0, 75)));
                }
            } else {
                // market horses get better the longer the game runs
                for (int k = 0; k < 10; k++) {
                    int skill;
                    // The upper bound grows by 75 per 600 ticks and the draw is divided by 100.
                    // With draws within the bounds, gameTime 0 gives a bound of 75, so every skill
                    // is 0; at 72000 the bound is 75 * 121 = 9075, so up to 90, the cap.
                    if ((skill = HorseEngine.randomRange(0, 75 * (HorseEngine.gameTime / 600 + 1)) / 100) > 90) {
                        skill = 90;
                    }
                    setSecondaryStat(horse, k, skill);
                }
            }
        }
        // Stat 4 already follows each setStat; this sets it once more from the final values.
        setStat(horse, 4, averageStat(horse));
        // Variant in bits 0-2 of field 26, from random(1000) % 3.
        int variant = HorseEngine.random(1000) % 3;
        horse[26] &= ~7;
        horse[26] |= variant & 7;
        horse[9] = 0;
        horse[17] = 1;
        // Field 32 collects prize money, a fifth of which computePrice adds to the price.
        horse[32] = 0;
        computePrice(horse);
        return horse;
    }

    public static final void restockMarket() {
        HorseEngine.marketHorses = new int[5][];
        for (int k = 0; k < 5; k++) {
            HorseEngine.marketHorses[k] = createHorse(-1, -1, 1);
            // 98 marks a horse outside the boxes; updateHorseNeeds leaves horses with field 18 at
            // 98 or above out of its box, feeding, cleanliness and stat 2 rules.
            HorseEngine.marketHorses[k][18] = 98;
        }
    }

    /**
     * The list entry is cleared so the same horse cannot be taken twice.
     */
    public static final int[] detachHorse(int index, boolean outsideBox) {
        int[] horse = prepareHorse(HorseEngine.horseList[index], outsideBox);
        HorseEngine.horseList[index] = null;
        return horse;
    }

    /**
     * A null horse is replaced by a new market-style horse in zone 2. Placed in a box, the horse
     * gets the box's position, activity 3, mode 2, zone 2 and the box's occupied bit; with no idle
     * box it is returned with nothing set. Outside a box it gets field 18 = 99 and zone 0, which
     * releaseRiddenHorse's zone 0 case checks for.
     */
    public static final int[] prepareHorse(int[] horse, boolean outsideBox) {
        int[] prepared;
        if (horse != null) {
            prepared = horse;
        } else {
            prepared = createHorse(-1, -1, 1);
            prepared[11] = 2;
        }
        if (prepared != null) {
            if (!outsideBox) {
                int slot;
                if ((slot = findIdleStable()) >= 0) {
                    prepared[18] = slot;
                    HorseEngine.placeOccupants[HorseEngine.stableBoxes[slot][0]] = HorseEngine.entityId(prepared);
                    prepared[0] = (short) (HorseEngine.places[HorseEngine.stableBoxes[slot][0] * 2 + 1] >>> 16);
                    prepared[1] = (short) (HorseEngine.places[HorseEngine.stableBoxes[slot][0] * 2 + 1] & 0xffff);
                    prepared[15] = 3;
                    prepared[6] = 2;
                    prepared[11] = 2;
                    prepared[19] = -1;
                    prepared[20] = 0;
                    HorseEngine.stableBoxes[slot][1] &= ~0x10000;
                    HorseEngine.stableBoxes[slot][1] |= 1 << 16;
                }
            } else {
                prepared[18] = 99;
                prepared[11] = 0;
                prepared[19] = -1;
                prepared[20] = 0;
            }
            return prepared;
        }
        return null;
    }

    public static final int findIdleStable() {
        // while a foal may still arrive, one free box stays reserved
        int reserved = 0;
        if (HorseEngine.breedingStage <= 2 && HorseEngine.breedingStage >= 0) {
            reserved = 1;
        }
        // A box counts if its place has no occupant and bit 17 (unlocked) is set. Example: in
        // stage 1 with boxes 2 and 5 free, box 2 is held back and 5 is returned.
        for (int box = 0; box < 10; box++) {
            if (HorseEngine.placeOccupants[HorseEngine.stableBoxes[box][0]] < 0
                    && (HorseEngine.stableBoxes[box][1] >> 17 & 1) == 1) {
                if (reserved <= 0) {
                    return box;
                }
                reserved--;
            }
        }
        return -1;
    }

    /**
     * stat 0 or 1 draws the bar inverted as 99 - value. A nonzero value gets one extra pixel. The
     * frame is always 100 pixels wide, and centered shifts the bar 50 pixels left.
     */
    public static final void drawBar(Graphics graphics, int x, int y, int value, int stat, boolean centered) {
        // The bottom uiSizes[30] pixels are left out of the clip.
        graphics.setClip(0, 0, HorseEngine.screenWidth, HorseEngine.screenHeight - HorseEngine.uiSizes[30]);
        int length = value;
        if (stat == 0 || stat == 1) {
            length = 99 - value;
        }
        if (value != 0) {
            length++;
        }
        int color;
        // Colour follows the raw value in 20-point bands, also for the inverted stats 0 and 1;
        // e.g. stat 0 at 30 draws a 70-pixel bar in the 20-39 colour.
        if (value < 20) {
            color = 16711680;
        } else if (value < 40) {
            color = 16744448;
        } else if (value < 60) {
            color = 16776960;
        } else if (value < 80) {
            color = 12648192;
        } else {
            color = 65280;
        }
        if (centered) {
            x -= 50;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, length, 10);
        // Below 10 the frame alternates between two colours every 5 frames.
        if (value < 10 && HorseEngine.frameCounter % 10 < 5) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }
        graphics.drawRect(x, y, 100, 10);
    }

    /**
     * Thresholds are squared pixels: closer than 5 gives 0, 5 to under 25 gives 1, 25 to under 45
     * gives 3, and 45 or more gives 4. updateEntities moves field 25 one step per tick toward this
     * value.
     */
    public static final int speedForDistance(int distanceSquared) {
        if (distanceSquared >= 25 && distanceSquared < 625) {
            return 1;
        }
        if (distanceSquared >= 625 && distanceSquared < 2025) {
            return 3;
        }
        if (distanceSquared >= 2025) {
            return 4;
        }
        return 0;
    }

    /**
     * A jump needs a speed above 3. Its length is 10 times the speed in course mode and 5 times
     * elsewhere, e.g. speed 8 on the course gives 80. For diagonal directions 4-7, only x moves in
     * this check.
     */
    public static final void startJump(int[] horse) {
        if (horse[25] <= 3) {
            return;
        }
        int length;
        if (HorseEngine.courseMode) {
            length = horse[25] * 10;
        } else {
            length = horse[25] * 5;
        }
        int x = horse[0];
        int y = horse[1];
        switch (horse[9]) {
            case 0:
                y += length;
                break;
            case 1:
                x += length;
                break;
            case 2:
                y -= length;
                break;
            case 3:
                x -= length;
                break;
            case 4:
                x -= length;
                break;
            case 5:
                x += length;
                break;
            case 6:
                x += length;
                break;
            case 7:
                x -= length;
                break;
            default:
                break;
        }
        // Course mode jumps without the path check.
        if (HorseEngine.isPathClear(horse[0], horse[1], x, y, horse) || HorseEngine.courseMode) {
            horse[23] = 1;
            // Field 23 keeps 1 in its low byte as the jump flag and the speed from bit 8 up;
            // updateEntities adds the speed to jumpProgress each tick until jumpLength is reached.
            horse[23] = horse[25] << 8 | horse[23] & 0xff;
            HorseEngine.jumpLength = length;
            HorseEngine.jumpProgress = 0;
        }
    }

    /**
     * Needs a ridden horse: player[12] must be a valid entity index.
     */
    public static final void resetSelectedHorse() {
        int[] horse = HorseEngine.entities[HorseEngine.player[12]];
        HorseEngine.player[6] = 0;
        horse[6] = 3;
        horse[15] = -1;
        horse[25] = 0;
        horse[23] = 0;
        clearHistory(HorseEngine.player);
    }

    /**
     * Unmounts the rider and sets the horse up by its zone (field 11). Zone 0 horses with field 18
     * = 99 get activity 13, zone 2 horses go back into their box, zone 3 horses get activity 0 for
     * paddock wandering, zone 5 horses rejoin the meadow and their breeding slot, zone 6 starts a
     * lesson and zone 9 a race. Returns the horse, or null if none was ridden or found.
     */
    public static final int[] releaseRiddenHorse(int[] rider) {
        if (rider[12] >= 0) {
            int[] horse = HorseEngine.getEntity(rider[12]);
            rider[12] = -1;
            if (horse != null) {
                horse[12] = -1;
                switch (horse[11]) {
                    case 0:
                        if (horse[18] == 99) {
                            horse[6] = 2;
                            horse[17] = 1;
                            setActivity(horse, 13, 14, 0);
                        }
                        break;
                    case 2:
                        {
                            horse[17] = 1;
                            horse[6] = 2;
                            horse[15] = 3;
                            horse[19] = -1;
                            horse[20] = 0;
                            horse[18] = findHorseSlot(horse);
                            HorseEngine.stableBoxes[horse[18]][1] &= ~0x10000;
                            HorseEngine.stableBoxes[horse[18]][1] |= 1 << 16;
                            horse[0] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] >>> 16);
                            horse[1] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] & 0xffff);
                            horse[9] = 0;
                            horse[10] = 0;
                            break;
                        }
                    case 3:
                        horse[15] = 0;
                        horse[6] = 2;
                        break;
                    case 5:
                        {
                            // Fallback 6 becomes the activity when the timer in field 20 runs out,
                            // which lets the horse wander the meadow.
                            horse[19] = 6;
                            horse[6] = 2;
                            horse[18] = 10;
                            HorseEngine.stableBoxes[10][1] &= ~0x10000;
                            HorseEngine.stableBoxes[10][1] |= 1 << 16;
                            HorseEngine.breedingHorses[horse[27] & 1] = horse;
                            break;
                        }
                    case 6:
                        {
                            horse[17] = 1;
                            horse[6] = 6;
                            // Activity 12 turns into 21 when its 120-step timer ends;
                            // updateEntities counts it down every 10 ticks, so about 1200 ticks.
                            setActivity(horse, 12, 21, 120);
                            // The lesson starts at the first free place of type 8 and uses the 12
                            // places after it as course points.
                            HorseEngine.courseStart = findFreeSlotOfType(8);
                            horse[13] = HorseEngine.courseStart;
                            horse[0] = (short) (HorseEngine.places[HorseEngine.courseStart * 2 + 1] >>> 16) + 12;
                            horse[1] = (short) (HorseEngine.places[HorseEngine.courseStart * 2 + 1] & 0xffff);
                            horse[9] = 1;
                            horse[25] = 4;
                            horse[10] = 0;
                            HorseEngine.courseState = 0;
                            int[] companion;
                            // The type 2 companion in zone 6 is created once and reused; it gets
                            // this horse's id in field 12.
                            if (HorseEngine.companionId == -1) {
                                companion = HorseEngine.spawnEntityAt(2, HorseEngine.landmarks[6][0] * 12 + 6,
                                        HorseEngine.landmarks[6][1] * 12 + 6);
                                companion[11] = 6;
                                HorseEngine.companionId = HorseEngine.entityId(companion);
                            } else {
                                companion = HorseEngine.getEntity(HorseEngine.companionId);
                            }
                            companion[12] = HorseEngine.entityId(horse);
                            break;
                        }
                    case 9:
                        horse[17] = 1;
                        // The race result is decided when the 180-step timer of activity 8 ends,
                        // about 1800 ticks.
                        setActivity(horse, 8, 3, 180);
                        horse[25] = 0;
                        horse[6] = 2;
                        break;
                    default:
                        break;
                }
                return horse;
            }
        }
        return null;
    }

    /**
     * Only horses (type 5) can be mounted; the horse switches to mode 3 and follows the rider's
     * trail.
     */
    public static final void mountHorse(int[] horse, int[] rider) {
        if (horse[3] == 5) {
            rider[12] = HorseEngine.entityId(horse);
            // Cell 0 of the rider's trail stays, so refreshTarget below finds the rider's latest
            // tile.
            clearHistoryTail(rider);
            horse[6] = 3;
            horse[12] = HorseEngine.entityId(rider);
            horse[15] = -1;
            horse[9] = 0;
            refreshTarget(horse);
            // A mounted horse leaves its box, so the occupied bit is cleared; 98 and 99 are not
            // boxes. Box 10 stays taken while another horse is in the meadow.
            if (horse[18] < 10 || horse[18] == 10 && HorseEngine.countHorses(5, 5, -1, false) <= 1) {
                HorseEngine.stableBoxes[horse[18]][1] &= ~0x10000;
            }
            // A meadow horse leaves every breeding slot it held.
            if (horse[11] == 5) {
                for (int k = 0; k < 3; k++) {
                    if (horse == HorseEngine.breedingHorses[k]) {
                        HorseEngine.breedingHorses[k] = null;
                    }
                }
            }
        }
    }

    /**
     * Field 17 at 0 means moving; updateEntities sets it back to 1 when the horse stops. The
     * target is packed as x << 16 | y.
     */
    public static final void setDestination(int[] horse, int targetX, int targetY) {
        horse[17] = 0;
        horse[16] = targetX << 16 | targetY & 0xffff;
    }

    /**
     * Builds horseList from the filled breeding slots in slot order, or sets it to null if all are
     * empty, and returns it.
     */
    public static final int[][] collectBreedingHorses() {
        int count = 0;
        HorseEngine.horseList = null;
        for (int k = 0; k < 3; k++) {
            if (HorseEngine.breedingHorses[k] != null) {
                count++;
            }
        }
        if (count > 0) {
            HorseEngine.horseList = new int[count][];
            int next = 0;
            for (int k = 0; k < 3; k++) {
                if (HorseEngine.breedingHorses[k] != null) {
                    HorseEngine.horseList[next] = HorseEngine.breedingHorses[k];
                    next++;
                }
            }
        }
        return HorseEngine.horseList;
    }

    /**
     * First place of the given type with occupant -1; returns -1 if none.
     */
    public static final int findFreeSlotOfType(int type) {
        for (int k = 0; k < HorseEngine.placeCount; k++) {
            if ((HorseEngine.places[k * 2] >>> 16 & 0xff) == type && HorseEngine.placeOccupants[k] == -1) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The activity goes in field 15, the activity to switch to in field 19, and a timer in field
     * 20 that updateEntities lowers by 1 every 10 ticks while the horse stands or is in activity
     * 12; e.g. duration 10 lasts about 100 ticks.
     */
    public static final void setActivity(int[] horse, int activity, int fallback, int duration) {
        horse[15] = activity;
        horse[19] = fallback;
        horse[20] = duration;
    }

    /**
     * Changes a horse's needs over time. Nothing happens on ticks not divisible by 10, in a race
     * (zone 9) or in a lesson (activity 12), and the box-based rules need field 18 below 98. Stats
     * fall, a horse inside its box eats from it, and stat 2 moves with the others, which can post
     * warnings or send the horse back to its box.
     */
    public static final void updateHorseNeeds(int[] horse) {
        if (HorseEngine.gameTime % 10 == 0 && horse[11] != 9 && horse[15] != 12) {
            if (HorseEngine.gameTime % 100 == 0 && horse[18] < 98) {
                // Bit 16 set means the horse is in its box and can eat from it; outside the box it
                // only loses 1.
                if ((HorseEngine.stableBoxes[horse[18]][1] >> 16 & 1) == 1) {
                    addStat(horse, 0, -1);
                    // Eats only below 91 and only if the box holds feed.
                    if (getStat(horse, 0) < 91) {
                        if ((HorseEngine.stableBoxes[horse[18]][1] >> 9 & 0x7f) > 0) {
                            // richer feed types fill the horse up with smaller portions
                            int box = horse[18];
                            int portion = 0;
                            switch (HorseEngine.stableBoxes[box][1] >> 7 & 3) {
                                case 1:
                                    // Example: stat 0 at 60 with type 2 feed gives 39 / 4 = 9,
                                    // capped at 6.
                                    if ((portion = (99 - getStat(horse, 0)) / 2) > 12) {
                                        portion = 12;
                                    }
                                    break;
                                case 2:
                                    if ((portion = (99 - getStat(horse, 0)) / 4) > 6) {
                                        portion = 6;
                                    }
                                    break;
                                case 3:
                                    if ((portion = (99 - getStat(horse, 0)) / 8) > 3) {
                                        portion = 3;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // consumeFood returns the units actually taken, and they are
                            // multiplied back below, e.g. 6 units of type 2 give 24.
                            int eaten = HorseEngine.consumeFood(1, portion, box);
                            switch (HorseEngine.stableBoxes[box][1] >> 7 & 3) {
                                case 1:
                                    portion = eaten * 2;
                                    break;
                                case 2:
                                    portion = eaten * 4;
                                    break;
                                case 3:
                                    portion = eaten * 8;
                                    break;
                                default:
                                    break;
                            }
                            addStat(horse, 0, portion);
                            if (horse[15] != 16 && horse[15] != 15) {
                                setActivity(horse, 5, -1, 10);
                            }
                        } else if (getStat(horse, 0) < 20) {
                            if (horse[18] == 10) {
                                HorseEngine.showNotice(329, 10, 1200, false, true);
                            } else {
                                HorseEngine.showNotice(327, 9, 1200, false, true);
                            }
                        }
                    }
                } else {
                    addStat(horse, 0, -1);
                }
            }
            if (HorseEngine.gameTime % 100 == 0 && horse[18] < 98) {
                if ((HorseEngine.stableBoxes[horse[18]][1] >> 16 & 1) == 1) {
                    addStat(horse, 1, -1);
                    if (getStat(horse, 1) < 91) {
                        if ((HorseEngine.stableBoxes[horse[18]][1] & 0x7f) > 0) {
                            int box = horse[18];
                            int portion;
                            // Same for hay at 2 points per unit, e.g. stat 1 at 70 gives 29 / 2 =
                            // 14, capped at 12.
                            if ((portion = (99 - getStat(horse, 1)) / 2) > 12) {
                                portion = 12;
                            }
                            addStat(horse, 1, HorseEngine.consumeFood(0, portion, box) * 2);
                            if (horse[15] != 16 && horse[15] != 15) {
                                setActivity(horse, 4, -1, 5);
                            }
                        } else if (getStat(horse, 1) < 20) {
                            if (horse[18] == 10) {
                                HorseEngine.showNotice(329, 10, 1200, false, true);
                            } else {
                                HorseEngine.showNotice(327, 9, 1200, false, true);
                            }
                        }
                    }
                } else {
                    addStat(horse, 1, -1);
                }
            }
            if (HorseEngine.gameTime % 300 == 0 && horse[18] < 98) {
                // Every 300 ticks stat 3 falls by 3 in a dirty box (cleanliness below 20), by 2 in
                // the paddock and by 1 otherwise.
                if ((HorseEngine.stableBoxes[horse[18]][1] >> 16 & 1) == 1
                        && (HorseEngine.stableBoxes[horse[18]][1] >> 18 & 0x7f) < 20) {
                    addStat(horse, 3, -3);
                } else if (horse[11] == 3) {
                    addStat(horse, 3, -2);
                } else {
                    addStat(horse, 3, -1);
                }
            }
            if (HorseEngine.gameTime % 300 == 0 && horse[18] < 98) {
                int cleanliness = HorseEngine.stableBoxes[horse[18]][1] >> 18 & 0x7f;
                if ((HorseEngine.stableBoxes[horse[18]][1] >> 16 & 1) == 1) {
                    // A horse in its box dirties it by (100 - stat 3) / 10 * 2 + 3, e.g. stat 3 at
                    // 45 gives 13; an empty box loses 1.
                    cleanliness -= (100 - getStat(horse, 3)) / 10 * 2 + 3;
                } else {
                    cleanliness--;
                }
                // Kept within 0 to 99 before going back into bits 18-24.
                int clamped = Math.min(99, Math.max(0, cleanliness));
                HorseEngine.stableBoxes[horse[18]][1] &= 0xfe03ffff;
                HorseEngine.stableBoxes[horse[18]][1] |= (clamped & 0x7f) << 18;
            }
            if (HorseEngine.gameTime % 100 == 0) {
                // Outside paddock and meadow, or when countHorses for its zone gives 1 or less,
                // stat 5 falls by 1, but only while the horse is in its box. Otherwise it rises by
                // 1 and activity 20 runs for 3 steps before returning to the current one.
                if (horse[11] != 3 && horse[11] != 5 || HorseEngine.countHorses(5, horse[11], -1, false) <= 1) {
                    if (horse[18] < 98 && (HorseEngine.stableBoxes[horse[18]][1] >> 16 & 1) == 1) {
                        addStat(horse, 5, -1);
                    }
                } else if (horse != HorseEngine.breedingHorses[2] && horse[15] != 16 && horse[15] != 15) {
                    setActivity(horse, 20, horse[15], 3);
                    addStat(horse, 5, 1);
                }
            }
            // Every 200 ticks stat 6 falls by (70 - stat 2) / 10, at least 1, except for paddock
            // horses with stat 2 of 50 or more. Example: stat 2 at 30 gives -4, and at 65 gives
            // -1.
            if (HorseEngine.gameTime % 200 == 0 && (horse[11] != 3 || getStat(horse, 2) < 50) && horse[18] < 98) {
                int change;
                if ((change = -(70 - getStat(horse, 2)) / 10) > -1) {
                    change = -1;
                }
                addStat(horse, 6, change);
            }
            if (horse[18] < 98 && HorseEngine.gameTime % 300 == 0 && !HorseEngine.courseMode && horse[15] != 16
                    && horse[15] != 15 && getStat(horse, 6) < 30) {
                int skill = HorseEngine.random(10);
                int loss;
                // The loss is nonzero only at stat 6 of 20 or less, e.g. 15 takes 1 point off a
                // random skill.
                if ((loss = (30 - getStat(horse, 6)) / 10) != 0) {
                    setActivity(horse, 18, horse[15], 20);
                    addSecondaryStat(horse, skill, -loss);
                }
            }
            if (HorseEngine.gameTime % 200 == 0 && horse[18] < 98) {
                // A dirty box costs stat 2 another 2 points.
                if ((HorseEngine.stableBoxes[horse[18]][1] >> 16 & 1) == 1
                        && (HorseEngine.stableBoxes[horse[18]][1] >> 18 & 0x7f) < 20) {
                    addStat(horse, 2, -2);
                }
                // Each other stat adds to the change by bands. Example: stat 6 at 85 (+2), stat 5
                // at 85 (+1), stats 0 and 1 at 50 (0) and stat 3 at 85 (+1) give +4.
                int mood = getStat(horse, 6);
                int change = 0;
                if (mood == 0) {
                    change -= 4;
                } else if (mood < 21) {
                    change -= 2;
                } else if (mood < 41) {
                    change--;
                } else if (mood == 99) {
                    change += 3;
                } else if (mood > 80) {
                    change += 2;
                } else if (mood > 60) {
                    change++;
                }
                int stat;
                if ((stat = getStat(horse, 5)) == 0) {
                    change -= 2;
                } else if (stat < 21) {
                    change--;
                } else if (stat == 99) {
                    change += 2;
                } else if (stat > 80) {
                    change++;
                }
                if ((stat = getStat(horse, 0)) == 0) {
                    change -= 4;
                } else if (stat < 21) {
                    change -= 2;
                } else if (stat == 99) {
                    change++;
                }
                if ((stat = getStat(horse, 1)) == 0) {
                    change -= 4;
                } else if (stat < 21) {
                    change -= 2;
                } else if (stat == 99) {
                    change++;
                }
                if ((stat = getStat(horse, 3)) == 0) {
                    change -= 4;
                } else if (stat < 21) {
                    change -= 2;
                } else if (stat < 41) {
                    change--;
                } else if (stat == 99) {
                    change += 2;
                } else if (stat > 80) {
                    change++;
                }
                addStat(horse, 2, change);
                if (horse[15] != 16) {
                    // Below 10 one warning is posted and further warnings are switched off; meadow
                    // horses in breeding stages 0 to 2 are skipped.
                    if (getStat(horse, 2) < 10) {
                        if (horse[11] == 5 && HorseEngine.breedingStage >= 0 && HorseEngine.breedingStage <= 2) {
                            return;
                        }
                        if (HorseEngine.warningsEnabled) {
                            int horseId = HorseEngine.entityId(horse);
                            HorseEngine.warningsEnabled = false;
                            HorseEngine.postEvent(21, 61, 60, horseId);
                            return;
                        }
                    } else if (getStat(horse, 2) < 40 && horse[11] != 5 && HorseEngine.warningsEnabled) {
                        // a sick horse is sent back to its box
                        setActivity(horse, 15, 3, 0);
                        // Activity 15 is set with duration 0, and updateEntities keeps activity 15
                        // when its timer is out, so it lasts until something else changes it. The
                        // horse is only moved if it is not already inside its box (bit 16 clear).
                        horse[18] = findHorseSlot(horse);
                        if ((HorseEngine.stableBoxes[horse[18]][1] >> 16 & 1) == 0) {
                            int horseId = HorseEngine.entityId(horse);
                            horse[11] = 2;
                            horse[0] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] >>> 16);
                            horse[1] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] & 0xffff);
                            HorseEngine.stableBoxes[horse[18]][1] &= ~0x10000;
                            HorseEngine.stableBoxes[horse[18]][1] |= 1 << 16;
                            horse[9] = 0;
                            horse[10] = 0;
                            horse[17] = 1;
                            horse[25] = 0;
                            horse[23] = 0;
                            // A ridden horse is taken from the player.
                            if (HorseEngine.player[12] >= 0 && HorseEngine.entities[HorseEngine.player[12]] == horse) {
                                horse[12] = -1;
                                HorseEngine.player[12] = -1;
                            }
                            HorseEngine.warningsEnabled = false;
                            HorseEngine.postEvent(21, 61, 143, horseId);
                            return;
                        }
                    } else if (getStat(horse, 2) < 50) {
                        // Between 40 and 49 only a notice is shown.
                        HorseEngine.showNotice(144, 12, HorseEngine.entityId(horse), false, true);
                    }
                }
            }
        }
    }

    /**
     * Runs one tick of behaviour for every entity. Type 2 entities act by their state in field 16,
     * type 3 entities by a lifetime in field 5, and horses (type 5) by their mode in field 6,
     * followed by movement toward field 16, the activity timer and updateHorseNeeds. One gate per
     * tick, chosen as gameTime % gateCount, is then checked for closing.
     */
    public static final void updateEntities() {
        int gate;
        // gateCount must not be 0 here.
        boolean gateActive = HorseEngine.isGateActive(gate = HorseEngine.gameTime % HorseEngine.gateCount);
        for (int e = 0; e < 180; e++) {
            int[] horse;
            if ((horse = HorseEngine.entities[e]) != null) {
                switch (horse[3]) {
                    case 2:
                        {
                            switch (horse[16]) {
                                case 1:
                                    {
                                        // In state 1 a type 2 entity releases the horse it rides
                                        // when the low byte of its field 4 is 5 and the horse in
                                        // its field 17 is in mode 3.
                                        if ((horse[4] & 0xff) == 5 && HorseEngine.entities[horse[17]][6] == 3) {
                                            releaseRiddenHorse(horse);
                                        }
                                        routeToTarget(horse);
                                        continue;
                                    }
                                case 2:
                                    // State 2 counts field 18 down. At 0 the entity leaves, and
                                    // the mission in its field 15 is dropped unless it is the
                                    // active one.
                                    horse[18]--;
                                    if (horse[18] == 0) {
                                        horse[16] = 3;
                                        if (HorseEngine.activeMission != horse[15]) {
                                            HorseEngine.missions[horse[15]][0] = -1;
                                        }
                                        HorseEngine.missionRoutes[horse[15]] = HorseEngine.planRoute(horse[0], horse[1], 0, horse);
                                    }
                                    continue;
                                case 3:
                                    {
                                        // In state 3, once the low byte of field 4 is 0, an entity
                                        // whose mission is not active mounts the horse in its
                                        // field 17 and takes it along.
                                        if (HorseEngine.activeMission != horse[15] && (horse[4] & 0xff) == 0) {
                                            mountHorse(HorseEngine.entities[horse[17]], horse);
                                        }
                                        routeToTarget(horse);
                                        continue;
                                    }
                                default:
                                    continue;
                            }
                        }
                    case 3:
                        // Field 5 is a lifetime: a start value of 5 gives 5 animated ticks and
                        // removal on the sixth. Meanwhile frame field 7 cycles 0-3 every field 6
                        // ticks and the position moves by fields 9 and 10 every field 8 ticks.
                        if (horse[5] >= 0) {
                            horse[5]--;
                        }
                        if (horse[5] >= 0) {
                            if (horse[6] != 0 && HorseEngine.gameTime % horse[6] == 0) {
                                horse[7]++;
                                if (horse[7] > 3) {
                                    horse[7] = 0;
                                }
                            }
                            if (horse[8] != 0 && HorseEngine.gameTime % horse[8] == 0) {
                                horse[0] += horse[9];
                                horse[1] += horse[10];
                            }
                            break;
                        }
                        // When the lifetime runs out during a player walk, the walk is ended
                        // before the entity is removed.
                        if (HorseEngine.player[6] == 4) {
                            HorseEngine.player[17] = 0;
                            HorseEngine.player[18] = 1;
                            HorseEngine.player[9] = 0;
                            HorseEngine.player[6] = 0;
                        }
                        HorseEngine.removeEntity(horse);
                        break;
                    case 5:
                        switch (horse[6]) {
                            case 2:
                                switch (horse[11]) {
                                    case 0:
                                        // Activity 13 walks to place 3 plus the index of the
                                        // mission whose field 3 is this horse, or place 3 if none.
                                        if (horse[15] == 13) {
                                            int place = 3;
                                            for (int m = 0; m < HorseEngine.missions.length; m++) {
                                                if (HorseEngine.missions[m][3] == HorseEngine.entityId(horse)) {
                                                    place += m;
                                                    m = HorseEngine.missions.length;
                                                }
                                            }
                                            setDestination(horse, (short) (HorseEngine.places[place * 2 + 1] >>> 16),
                                                    (short) (HorseEngine.places[place * 2 + 1] & 0xffff));
                                            break;
                                        }
                                        if (horse[15] == 14) {
                                            horse[9] = 0;
                                        }
                                        break;
                                    case 3:
                                        // Paddock grazing adds 30 to stat 0 without using any
                                        // stock.
                                        if (HorseEngine.gameTime % 100 == 0 && getStat(horse, 0) < 91) {
                                            addStat(horse, 0, 30);
                                        }
                                        if (HorseEngine.gameTime % 100 == 0) {
                                            if (HorseEngine.hayStock > 0) {
                                                if (getStat(horse, 1) < 91) {
                                                    int wanted;
                                                    // Hay comes from the common stock: half the gap, at
                                                    // most 12, limited by the stock; e.g. stat 1 at 70
                                                    // with stock 5 eats 5 for +10.
                                                    if ((wanted = (99 - getStat(horse, 1)) / 2) > 12) {
                                                        wanted = 12;
                                                    }
                                                    int eaten = wanted;
                                                    if (wanted > HorseEngine.hayStock) {
                                                        eaten = HorseEngine.hayStock;
                                                    }
                                                    HorseEngine.hayStock = Math.min(1000, Math.max(0, HorseEngine.hayStock - eaten));
                                                    addStat(horse, 1, eaten * 2);
                                                }
                                            } else {
                                                HorseEngine.showNotice(330, 11, 1800, false, true);
                                            }
                                        }
                                        if (horse[17] > 0) {
                                            switch (horse[15]) {
                                                case 0:
                                                    // An idle paddock horse picks a random paddock point
                                                    // on about one try in 10.
                                                    if (HorseEngine.random(10) == 0) {
                                                        setDestination(horse,
                                                                HorseEngine.random(HorseEngine.paddockMaxX - HorseEngine.paddockMinX)
                                                                + HorseEngine.paddockMinX,
                                                                HorseEngine.random(HorseEngine.paddockMaxY - HorseEngine.paddockMinY)
                                                                + HorseEngine.paddockMinY);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case 5:
                                        switch (horse[15]) {
                                            case 6:
                                            case 20:
                                                // Meadow horses wander at one try in 20; the foal
                                                // stays put.
                                                if (horse != HorseEngine.breedingHorses[2] && HorseEngine.random(20) == 0) {
                                                    setDestination(horse,
                                                            HorseEngine.random(HorseEngine.meadowMaxX - HorseEngine.meadowMinX)
                                                            + HorseEngine.meadowMinX,
                                                            HorseEngine.random(HorseEngine.meadowMaxY - HorseEngine.meadowMinY)
                                                            + HorseEngine.meadowMinY);
                                                }
                                                break;
                                            case 22:
                                            case 23:
                                                // Activities 22 and 23 hold the horse while the
                                                // player walks to it, then return it to wandering.
                                                if (HorseEngine.player[6] == 4) {
                                                    horse[9] = 0;
                                                    horse[10] = 0;
                                                    horse[17] = 1;
                                                    break;
                                                }
                                                horse[15] = 6;
                                                horse[10] = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                if (horse[12] != -1) {
                                    int[] target = HorseEngine.entities[horse[12]];
                                    // Within 8 pixels of the rider, the trail tail is cleared and
                                    // the horse targets its own tile; otherwise it takes the next
                                    // trail cell once it reaches its target or stops.
                                    if (HorseEngine.isNear(horse[0], horse[1], target[0], target[1], 8)) {
                                        clearHistoryTail(target);
                                        horse[24] = horse[1] / 12 * HorseEngine.mapWidth + horse[0] / 12;
                                    } else if (horse[1] / 12 * HorseEngine.mapWidth + horse[0] / 12 == horse[24] || horse[17] > 0) {
                                        refreshTarget(horse);
                                    }
                                    setDestination(horse, target[0], target[1]);
                                }
                                break;
                            case 6:
                                // During a jump the horse keeps moving in its direction. When
                                // jumpProgress reaches jumpLength the jump ends, the added 4 speed
                                // is removed and a new course point is taken.
                                if (horse[23] != 0) {
                                    moveUnit(horse, horse[9]);
                                    HorseEngine.jumpProgress += horse[25];
                                    if (HorseEngine.jumpProgress >= HorseEngine.jumpLength) {
                                        horse[23] = 0;
                                        horse[25] -= 4;
                                        horse[17] = 1;
                                    }
                                }
                                if (horse[17] == 1) {
                                    // follow the course points; points 4, 8 and 11 are jumps
                                    horse[13]++;
                                    // Course points run from courseStart to courseStart + 12 and
                                    // wrap.
                                    if (horse[13] > HorseEngine.courseStart + 12) {
                                        horse[13] = HorseEngine.courseStart;
                                    }
                                    if (horse[13] != HorseEngine.courseStart + 4 && horse[13] != HorseEngine.courseStart + 8
                                            && horse[13] != HorseEngine.courseStart + 11) {
                                        setDestination(horse, (short) (HorseEngine.places[horse[13] * 2 + 1] >>> 16),
                                                (short) (HorseEngine.places[horse[13] * 2 + 1] & 0xffff));
                                    } else {
                                        // Jump points set a fixed direction, add 4 speed and start
                                        // the jump; with the lesson's speed of 4 this makes 8, an
                                        // 80-pixel jump in course mode.
                                        if (horse[13] == HorseEngine.courseStart + 4) {
                                            horse[9] = 0;
                                        } else if (horse[13] == HorseEngine.courseStart + 8) {
                                            horse[9] = 3;
                                        } else if (horse[13] == HorseEngine.courseStart + 11) {
                                            horse[9] = 2;
                                        }
                                        horse[25] += 4;
                                        startJump(horse);
                                    }
                                    horse[17] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Steering: field 17 at 0 means the horse is moving toward field 16.
                        if (horse[17] == 0) {
                            int nextDirection = -1;
                            int distance = HorseEngine.distanceSquared(horse[0], horse[1], horse[16] >> 16, horse[16] & 0xffff);
                            if (horse[23] != 0) {
                                if (horse[6] == 6) {
                                    nextDirection = horse[9];
                                }
                            } else {
                                // Speed moves one step per tick toward speedForDistance, except in
                                // modes 5 and 6.
                                if (horse[6] != 5 && horse[6] != 6) {
                                    int speed;
                                    if ((speed = speedForDistance(distance)) > horse[25]) {
                                        horse[25]++;
                                    } else if (speed < horse[25]) {
                                        horse[25]--;
                                    }
                                }
                                // Modes other than 3 head for field 16. A zone 2 horse in mode 3
                                // within 12 pixels of its box place faces direction 0, and other
                                // mode 3 horses go for the centre of trail tile field 24.
                                if (horse[6] != 3) {
                                    nextDirection = HorseEngine.directionToward(horse[0], horse[1], horse[16] >> 16,
                                            horse[16] & 0xffff, 5, 10);
                                } else if (horse[11] == 2 && HorseEngine.isNear(horse[0], horse[1],
                                        (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] >>> 16),
                                        (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] & 0xffff), 12)) {
                                    nextDirection = 0;
                                } else {
                                    nextDirection = HorseEngine.directionToward(horse[0], horse[1],
                                            horse[24] % HorseEngine.mapWidth * 12 + 6, horse[24] / HorseEngine.mapWidth * 12 + 6, 5, 10);
                                }
                            }
                            // Walk frames 1-4 advance every (4 - speed) / 3 + 1 ticks: speeds 2 to
                            // 4 give every tick, speeds 0 and 1 every second tick.
                            if (nextDirection >= 0 && horse[25] != 0) {
                                horse[9] = nextDirection;
                                if (horse[10] == 0) {
                                    horse[10] = 1;
                                } else if (HorseEngine.animationHold == 0 && horse[23] == 0
                                        && HorseEngine.gameTime % ((4 - horse[25]) / 3 + 1) == 0 && ++horse[10] > 4) {
                                    horse[10] = 1;
                                }
                            } else {
                                // No direction, or zero speed, stops the horse and marks it
                                // standing.
                                horse[10] = 0;
                                horse[17] = 1;
                            }
                        }
                        // The activity timer runs every 10 ticks while the horse stands, and
                        // always during a lesson.
                        if ((horse[17] > 0 || horse[15] == 12) && HorseEngine.gameTime % 10 == 0) {
                            if (horse[20] > 0) {
                                horse[20]--;
                            }
                            if (horse[20] == 0) {
                                // A finished lesson becomes activity 21 at once, with no fallback.
                                if (horse[15] == 12) {
                                    horse[15] = 21;
                                    horse[19] = -1;
                                }
                                switch (horse[15]) {
                                    case 0:
                                    case 3:
                                    case 6:
                                    case 11:
                                    case 14:
                                    case 15:
                                    case 17:
                                    case 22:
                                    case 23:
                                        break;
                                    // Activity 7 ends with the horse back in its box.
                                    case 7:
                                        horse[15] = 3;
                                        horse[12] = -1;
                                        horse[18] = findHorseSlot(horse);
                                        horse[9] = 0;
                                        HorseEngine.stableBoxes[horse[18]][1] &= ~0x10000;
                                        HorseEngine.stableBoxes[horse[18]][1] |= 1 << 16;
                                        horse[0] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] >>> 16);
                                        horse[1] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] & 0xffff);
                                        horse[10] = 0;
                                        break;
                                    case 8:
                                        {
                                            // race finished: the placing depends on the score and the race class
                                            int raceClass = horse[22] >> 8 & 0xff;
                                            int raceType = horse[22] & 0xff;
                                            int score;
                                            // Score: (5 * race skill + 2 * stat 6 + stats 2, 0 and
                                            // 1) / 10. Example: skill 50, stat 6 at 60 and the
                                            // others at 70, 80 and 80 give 60, which in class 1
                                            // gives a place drawn by randomRange(3, 5).
                                            if ((score = (getSecondaryStat(horse, raceType) * 5 + getStat(horse, 6) * 2
                                                    + getStat(horse, 2) + getStat(horse, 0) + getStat(horse, 1)) / 10) < 0) {
                                                score = 0;
                                            }
                                            int place = 12;
                                            switch (raceClass) {
                                                case 0:
                                                    if (score <= 29) {
                                                        place = HorseEngine.randomRange(7, 12);
                                                        break;
                                                    }
                                                    if (score <= 49) {
                                                        place = HorseEngine.randomRange(4, 6);
                                                        break;
                                                    }
                                                    if (score <= 59) {
                                                        place = HorseEngine.randomRange(3, 5);
                                                        break;
                                                    }
                                                    if (score <= 69) {
                                                        place = HorseEngine.randomRange(2, 3);
                                                        break;
                                                    }
                                                    if (score <= 94) {
                                                        place = HorseEngine.randomRange(1, 2);
                                                        break;
                                                    }
                                                    place = 1;
                                                    break;
                                                case 1:
                                                    if (score <= 39) {
                                                        place = HorseEngine.randomRange(7, 12);
                                                        break;
                                                    }
                                                    if (score <= 59) {
                                                        place = HorseEngine.randomRange(4, 6);
                                                        break;
                                                    }
                                                    if (score <= 69) {
                                                        place = HorseEngine.randomRange(3, 5);
                                                        break;
                                                    }
                                                    if (score <= 79) {
                                                        place = HorseEngine.randomRange(2, 3);
                                                        break;
                                                    }
                                                    if (score <= 95) {
                                                        place = HorseEngine.randomRange(1, 2);
                                                        break;
                                                    }
                                                    place = 1;
                                                    break;
                                                case 2:
                                                    if (score <= 49) {
                                                        place = HorseEngine.randomRange(7, 12);
                                                        break;
                                                    }
                                                    if (score <= 69) {
                                                        place = HorseEngine.randomRange(4, 6);
                                                        break;
                                                    }
                                                    if (score <= 79) {
                                                        place = HorseEngine.randomRange(3, 5);
                                                        break;
                                                    }
                                                    if (score <= 89) {
                                                        place = HorseEngine.randomRange(2, 3);
                                                        break;
                                                    }
                                                    if (score <= 96) {
                                                        place = HorseEngine.randomRange(1, 2);
                                                        break;
                                                    }
                                                    place = 1;
                                                    break;
                                                case 3:
                                                    if (score <= 59) {
                                                        place = HorseEngine.randomRange(7, 12);
                                                        break;
                                                    }
                                                    if (score <= 79) {
                                                        place = HorseEngine.randomRange(4, 6);
                                                        break;
                                                    }
                                                    if (score <= 89) {
                                                        place = HorseEngine.randomRange(3, 5);
                                                        break;
                                                    }
                                                    if (score <= 94) {
                                                        place = HorseEngine.randomRange(2, 3);
                                                        break;
                                                    }
                                                    if (score <= 97) {
                                                        place = HorseEngine.randomRange(1, 2);
                                                        break;
                                                    }
                                                    place = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Only the first three places count in raceResults.
                                            if (place <= 3) {
                                                HorseEngine.raceResults[raceType][place - 1]++;
                                            }
                                            HorseEngine.selectedIndex = HorseEngine.entityId(horse);
                                            // Field 22 now also carries the place from bit 16 up.
                                            horse[22] = place << 16 | raceClass << 8 | raceType;
                                            HorseEngine.prizeMoney = 0;
                                            // The prize is a multiple of the class fee: 10 for
                                            // 1st, 7 for 2nd, 2 for 3rd and 1 for 4th to 6th; e.g.
                                            // fee 100 and 2nd place give 700.
                                            switch (place) {
                                                case 1:
                                                    HorseEngine.prizeMoney = 10 * HorseEngine.raceFees[raceClass];
                                                    break;
                                                case 2:
                                                    HorseEngine.prizeMoney = 7 * HorseEngine.raceFees[raceClass];
                                                    break;
                                                case 3:
                                                    HorseEngine.prizeMoney = 2 * HorseEngine.raceFees[raceClass];
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                    HorseEngine.prizeMoney = HorseEngine.raceFees[raceClass];
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The prize always counts in the horse's field 32, but
                                            // is paid out only outside a type 5 mission.
                                            horse[32] += HorseEngine.prizeMoney;
                                            if (HorseEngine.activeMission < 0 || HorseEngine.missions[HorseEngine.activeMission][0] != 5) {
                                                HorseEngine.addMoney(HorseEngine.prizeMoney);
                                            }
                                            horse[11] = 2;
                                            horse[6] = 2;
                                            horse[15] = 3;
                                            horse[19] = 3;
                                            horse[18] = findHorseSlot(horse);
                                            horse[9] = 0;
                                            HorseEngine.stableBoxes[horse[18]][1] &= ~0x10000;
                                            HorseEngine.stableBoxes[horse[18]][1] |= 1 << 16;
                                            horse[0] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1] >>> 16);
                                            horse[1] = (short) (HorseEngine.places[HorseEngine.stableBoxes[horse[18]][0] * 2 + 1]
                                                    & 0xffff);
                                            horse[10] = 0;
                                            // Stats 4, 3, 0 and 1 are set to 15 plus random(20)
                                            // after the race.
                                            setStat(horse, 4, HorseEngine.random(20) + 15);
                                            setStat(horse, 3, HorseEngine.random(20) + 15);
                                            setStat(horse, 0, HorseEngine.random(20) + 15);
                                            setStat(horse, 1, HorseEngine.random(20) + 15);
                                            addStat(horse, 6, -30);
                                            HorseEngine.openMenu(12, 307, 117, false);
                                            break;
                                        }
                                    case 16:
                                        // Activity 16 adds 10 to stat 2 every 200 ticks; at 99 the
                                        // horse returns to activity 6 in the meadow, or to 3
                                        // elsewhere.
                                        if (HorseEngine.gameTime % 200 == 0) {
                                            addStat(horse, 2, 10);
                                            if (getStat(horse, 2) == 99) {
                                                if (horse[11] == 5) {
                                                    horse[15] = 6;
                                                    break;
                                                }
                                                horse[15] = 3;
                                            }
                                        }
                                        break;
                                    case 21:
                                        {
                                            // training finished: improve the trained skill and wear the horse out
                                            int skill;
                                            // The skill grows by ((99 - skill) / 5 + 5) * average
                                            // / 100. Example: skill 40 with average 80 gives (11 +
                                            // 5) * 80 / 100 = 12, so 52.
                                            int improved = (skill = getSecondaryStat(horse, horse[22]))
                                                    + ((99 - skill) / 5 + 5) * averageStat(horse) / 100;
                                            setSecondaryStat(horse, horse[22], improved);
                                            // The lesson ends: the course start is freed and the
                                            // horse stands at the start place in zone 6.
                                            HorseEngine.courseState = -1;
                                            horse[0] = (short) (HorseEngine.places[HorseEngine.courseStart * 2 + 1] >>> 16) + 12;
                                            horse[1] = (short) (HorseEngine.places[HorseEngine.courseStart * 2 + 1] & 0xffff);
                                            horse[17] = 1;
                                            horse[16] = horse[0] << 16 | horse[1] & 0xffff;
                                            HorseEngine.courseStart = -1;
                                            horse[13] = 0;
                                            horse[9] = 1;
                                            horse[25] = 0;
                                            horse[10] = 0;
                                            horse[11] = 6;
                                            horse[6] = 2;
                                            int feedChange = 0;
                                            int hayChange = 0;
                                            int moodChange = 0;
                                            int groomingChange = 0;
                                            int companyChange = 0;
                                            // The trained skill sets how much stats 0, 1 and 3
                                            // fall and how much stats 6 and 5 rise.
                                            switch (horse[22]) {
                                                case 0:
                                                    feedChange = -30;
                                                    hayChange = -30;
                                                    moodChange = 30;
                                                    companyChange = 20;
                                                    groomingChange = -10;
                                                    break;
                                                case 1:
                                                    feedChange = -35;
                                                    hayChange = -40;
                                                    moodChange = 40;
                                                    companyChange = 10;
                                                    groomingChange = -20;
                                                    break;
                                                case 2:
                                                    feedChange = -30;
                                                    hayChange = -35;
                                                    moodChange = 35;
                                                    companyChange = 15;
                                                    groomingChange = -15;
                                                    break;
                                                case 3:
                                                    feedChange = -20;
                                                    hayChange = -30;
                                                    moodChange = 20;
                                                    companyChange = 20;
                                                    groomingChange = -10;
                                                    break;
                                                case 4:
                                                    feedChange = -40;
                                                    hayChange = -50;
                                                    moodChange = 50;
                                                    companyChange = 10;
                                                    groomingChange = -30;
                                                    break;
                                                case 5:
                                                    feedChange = -20;
                                                    hayChange = -20;
                                                    moodChange = 20;
                                                    companyChange = 30;
                                                    groomingChange = -10;
                                                    break;
                                                case 6:
                                                    feedChange = -20;
                                                    hayChange = -20;
                                                    moodChange = 20;
                                                    companyChange = 5;
                                                    groomingChange = -10;
                                                    break;
                                                case 7:
                                                    feedChange = -30;
                                                    hayChange = -40;
                                                    moodChange = 40;
                                                    companyChange = 30;
                                                    groomingChange = -40;
                                                    break;
                                                case 8:
                                                    feedChange = -40;
                                                    hayChange = -45;
                                                    moodChange = 50;
                                                    companyChange = 20;
                                                    groomingChange = -40;
                                                    break;
                                                case 9:
                                                    feedChange = -40;
                                                    hayChange = -30;
                                                    moodChange = 40;
                                                    companyChange = 10;
                                                    groomingChange = -50;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            addStat(horse, 0, feedChange);
                                            addStat(horse, 1, hayChange);
                                            addStat(horse, 6, moodChange);
                                            addStat(horse, 3, groomingChange);
                                            addStat(horse, 5, companyChange);
                                            setStat(horse, 4, averageStat(horse));
                                            setActivity(horse, 19, -1, 8);
                                            int horseId = HorseEngine.entityId(horse);
                                            HorseEngine.postEvent(21, HorseEngine.raceNameIds[horse[22]], 367, horseId);
                                            break;
                                        }
                                    default:
                                        // Any other activity switches to its fallback when its
                                        // timer ends.
                                        horse[15] = horse[19];
                                        horse[19] = -1;
                                        break;
                                }
                            }
                        }
                        updateHorseNeeds(horse);
                        break;
                    default:
                        break;
                }
            }
        }
        // close the current gate once neither the player nor the ridden horse stands on a gate tile
        if (gateActive
                && (HorseEngine.tiles[HorseEngine.player[1] / 12 * HorseEngine.mapWidth + HorseEngine.player[0] / 12] & 0xf) != 3
                && (HorseEngine.tiles[(HorseEngine.player[1] - 12) / 12 * HorseEngine.mapWidth + HorseEngine.player[0] / 12] & 0xf) != 3
                && (HorseEngine.tiles[(HorseEngine.player[1] - 24) / 12 * HorseEngine.mapWidth + HorseEngine.player[0] / 12] & 0xf) != 3
                && (HorseEngine.tiles[HorseEngine.player[1] / 12 * HorseEngine.mapWidth + (HorseEngine.player[0] - 12) / 12] & 0xf) != 3
                && (HorseEngine.tiles[(HorseEngine.player[1] - 12) / 12 * HorseEngine.mapWidth + (HorseEngine.player[0] - 12) / 12] & 0xf)
                != 3) {
            // On foot, the gate closes once the player is clear of it; when riding, the horse must
            // also be in the player's zone and clear of it.
            if (HorseEngine.player[12] < 0) {
                HorseEngine.gates[gate] &= ~1;
                return;
            }
            int[] horse;
            if ((horse = HorseEngine.entities[HorseEngine.player[12]])[11] == HorseEngine.player[11]
                    && (HorseEngine.tiles[horse[1] / 12 * HorseEngine.mapWidth + horse[0] / 12] & 0xf) != 3
                    && (HorseEngine.tiles[(horse[1] - 12) / 12 * HorseEngine.mapWidth + horse[0] / 12] & 0xf) != 3
                    && (HorseEngine.tiles[(horse[1] - 24) / 12 * HorseEngine.mapWidth + horse[0] / 12] & 0xf) != 3
                    && (HorseEngine.tiles[horse[1] / 12 * HorseEngine.mapWidth + (horse[0] - 12) / 12] & 0xf) != 3
                    && (HorseEngine.tiles[(horse[1] - 12) / 12 * HorseEngine.mapWidth + (horse[0] - 12) / 12] & 0xf) != 3) {
                HorseEngine.gates[gate] &= ~1;
            }
        }
    }

    /**
     * Turns key bits into the player's facing, or drives a walk started by setWaypoint while the
     * player is in mode 4.
     */
    public static final void steerPlayer(int keyBits) {
        int dir = directionFromBits(keyBits);
        switch (HorseEngine.player[6]) {
            case 4:
                // An arrow key breaks off the walk, so a walk that cannot arrive does not hold the
                // player.
                if (dir >= 0) {
                    HorseEngine.player[16] = 0;
                    HorseEngine.player[6] = 0;
                    break;
                }
                if (HorseEngine.player[16] != 0) {
                    int targetY = HorseEngine.player[17] & 0xffff;
                    int targetX = HorseEngine.player[17] >> 16;
                    HorseEngine.player[9] = -1;
                    // Vertical first, with 3 pixels of slack; x is looked at only once y is within
                    // range. Example: y 100 with target y 110 gives direction 0.
                    if (HorseEngine.player[1] < targetY - 3) {
                        HorseEngine.player[9] = 0;
                    }
                    if (HorseEngine.player[1] > targetY + 3) {
                        HorseEngine.player[9] = 2;
                    }
                    if (HorseEngine.player[9] == -1) {
                        if (HorseEngine.player[0] > targetX + 3) {
                            HorseEngine.player[9] = 3;
                        }
                        if (HorseEngine.player[0] < targetX - 3) {
                            HorseEngine.player[9] = 1;
                        }
                    }
                    switch (HorseEngine.player[16]) {
                        case 1:
                            // -1 here means the player has arrived.
                            if (HorseEngine.player[9] == -1) {
                                int x;
                                int y;
                                // At box 10 the player turns to -x and the effects appear 6 pixels
                                // to the left; at other boxes the player faces -y and they appear
                                // at the box place.
                                if (HorseEngine.player[18] == 10) {
                                    HorseEngine.player[9] = 3;
                                    x = HorseEngine.player[0] - 6;
                                    y = HorseEngine.player[1];
                                } else {
                                    HorseEngine.player[9] = 2;
                                    x = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.player[18]][0] * 2 + 1] >>> 16);
                                    y = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.player[18]][0] * 2 + 1]
                                            & 0xffff);
                                }
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 70, 50, 1, 1, 0,
                                        10, 0, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 70, 50, 1, 0, 1,
                                        10, 1, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 70, 50, 1, -1, 0,
                                        10, 2, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 70, 50, 1, 0, -1,
                                        10, 3, true);
                                if (HorseEngine.options[3] == 1) {
                                    HorseEngine.playSound(12);
                                }
                                // Field 18 is set to 1 after each arrival, and the walk type is
                                // cleared.
                                HorseEngine.player[18] = 1;
                                HorseEngine.player[10] = 0;
                                HorseEngine.player[16] = 0;
                                break;
                            }
                            if (HorseEngine.player[10] == 0) {
                                HorseEngine.player[10] = 1;
                            }
                            break;
                        case 2:
                            if (HorseEngine.player[9] == -1) {
                                int x;
                                int y;
                                if (HorseEngine.player[18] == 10) {
                                    HorseEngine.player[9] = 3;
                                    x = HorseEngine.player[0] - 6;
                                    y = HorseEngine.player[1] - 12;
                                } else {
                                    HorseEngine.player[9] = 2;
                                    x = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.player[18]][0] * 2 + 1] >>> 16);
                                    y = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.player[18]][0] * 2 + 1]
                                            & 0xffff) - 12;
                                }
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 69, 50, 1, 0, 0,
                                        0, 0, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 69, 50, 1, 0, 0,
                                        0, 1, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 69, 50, 1, 0, 0,
                                        0, 2, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 69, 50, 1, 0, 0,
                                        0, 3, true);
                                if (HorseEngine.options[3] == 1) {
                                    HorseEngine.playSound(11);
                                }
                                HorseEngine.player[18] = 1;
                                HorseEngine.player[10] = 0;
                                HorseEngine.player[16] = 0;
                                break;
                            }
                            if (HorseEngine.player[10] == 0) {
                                HorseEngine.player[10] = 1;
                            }
                            break;
                        case 3:
                            if (HorseEngine.player[9] == -1) {
                                HorseEngine.player[9] = 2;
                                short x;
                                short y;
                                if (HorseEngine.player[18] == 10) {
                                    x = (short) (HorseEngine.places[findFreeSlotOfType(3) * 2 + 1] >>> 16);
                                    y = (short) (HorseEngine.places[findFreeSlotOfType(3) * 2 + 1] & 0xffff);
                                } else {
                                    x = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.player[18]][0] * 2 + 1] >>> 16);
                                    y = (short) (HorseEngine.places[HorseEngine.stableBoxes[HorseEngine.player[18]][0] * 2 + 1]
                                            & 0xffff);
                                }
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, 1, 0, 5,
                                        0, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, 0, 1, 5,
                                        1, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, -1, 0,
                                        5, 2, true);
                                HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, 0, -1,
                                        5, 3, true);
                                // Box 10 gets four more effects.
                                if (HorseEngine.player[18] == 10) {
                                    HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, 2,
                                            1, 4, 0, true);
                                    HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, 0,
                                            2, 5, 1, true);
                                    HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, -2,
                                            0, 4, 2, true);
                                    HorseEngine.spawnParticle(x + HorseEngine.random(15) - 7, y + HorseEngine.random(15) - 7, 68, 50, 1, -1,
                                            -2, 6, 3, true);
                                }
                                if (HorseEngine.options[3] == 1) {
                                    HorseEngine.playSound(12);
                                }
                                HorseEngine.player[18] = 1;
                                HorseEngine.player[10] = 0;
                                HorseEngine.player[16] = 0;
                                break;
                            }
                            if (HorseEngine.player[10] == 0) {
                                HorseEngine.player[10] = 1;
                            }
                            break;
                        case 4:
                            if (HorseEngine.player[9] == -1) {
                                HorseEngine.player[9] = 2;
                                // Arrival for type 4 mounts entities[player[18]], the horse id given
                                // to setWaypoint.
                                HorseEngine.player[17] = 0;
                                HorseEngine.player[6] = 0;
                                mountHorse(HorseEngine.entities[HorseEngine.player[18]], HorseEngine.player);
                                HorseEngine.player[18] = 1;
                                HorseEngine.player[16] = 0;
                                break;
                            }
                            if (HorseEngine.player[10] == 0) {
                                HorseEngine.player[10] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            default:
                // No keys stops the walk animation.
                if (keyBits == 0) {
                    HorseEngine.player[10] = 0;
                    return;
                }
                // A direction sets the facing and starts the animation if the player was standing.
                if (dir != -1) {
                    HorseEngine.player[9] = dir;
                    if (HorseEngine.player[10] == 0) {
                        HorseEngine.player[10] = 1;
                    }
                }
                break;
        }
    }

    /**
     * Players (type 1) move 3 pixels per tick, type 2 entities 2 and horses their field 25; in
     * course mode players and horses are not moved here.
     */
    public static final void updateMovement() {
        for (int i = 0; i < 180; i++) {
            if (HorseEngine.entities[i] != null) {
                switch (HorseEngine.entities[i][3]) {
                    case 1:
                        if (HorseEngine.courseMode) {
                            break;
                        }
                        moveEntity(HorseEngine.entities[i], 3);
                        break;
                    case 2:
                        moveEntity(HorseEngine.entities[i], 2);
                        break;
                    case 5:
                        if (HorseEngine.courseMode) {
                            break;
                        }
                        moveEntity(HorseEngine.entities[i], HorseEngine.entities[i][25]);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Moves a unit one step in its facing. It computes the target, clamps it to the map, probes 4
     * pixels left and right of it, slides along walls, records the trail, and handles gates and
     * zone changes.
     */
    public static final void moveEntity(int[] unit, int speed) {
        int newX = unit[0];
        int newY = unit[1];
        int dir = unit[9];
        // Only non-horses advance their frame here; horses do it in updateEntities.
        if (unit[3] != 5 && unit[10] > 0 && HorseEngine.animationHold == 0 && ++unit[10] > 4) {
            unit[10] = 1;
        }
        // Standing units stay where they are, except a horse in a jump.
        if (unit[10] <= 0 && (unit[3] != 5 || unit[23] == 0)) {
            return;
        }
        switch (dir) {
            case 0:
                // Clamped to the map; past the far edge the target becomes mapHeight * 12 - 1.
                newY = unit[1] + speed > HorseEngine.mapHeight * 12 ? HorseEngine.mapHeight * 12 - 1 : unit[1] + speed;
                break;
            case 1:
                newX = unit[0] + speed > HorseEngine.mapWidth * 12 ? HorseEngine.mapWidth * 12 - 1 : unit[0] + speed;
                break;
            case 2:
                newY = unit[1] - speed < 0 ? 0 : unit[1] - speed;
                break;
            case 3:
                newX = unit[0] - speed < 0 ? 0 : unit[0] - speed;
                break;
            case 4:
                newX = unit[0] - speed < 0 ? 0 : unit[0] - speed;
                newY = unit[1] + speed > HorseEngine.mapHeight * 12 ? HorseEngine.mapHeight * 12 - 1 : unit[1] + speed;
                break;
            case 5:
                newX = unit[0] + speed > HorseEngine.mapWidth * 12 ? HorseEngine.mapWidth * 12 - 1 : unit[0] + speed;
                newY = unit[1] + speed > HorseEngine.mapHeight * 12 ? HorseEngine.mapHeight * 12 - 1 : unit[1] + speed;
                break;
            case 6:
                newY = unit[1] - speed < 0 ? 0 : unit[1] - speed;
                newX = unit[0] + speed > HorseEngine.mapWidth * 12 ? HorseEngine.mapWidth * 12 - 1 : unit[0] + speed;
                break;
            case 7:
                newY = unit[1] - speed < 0 ? 0 : unit[1] - speed;
                newX = unit[0] - speed < 0 ? 0 : unit[0] - speed;
                break;
            default:
                break;
        }
        boolean leftClear = true;
        boolean rightClear = true;
        if (unit[3] != 5 || unit[6] != 6) {
            int offsetY = 0;
            // When moving toward -y the probes sit one pixel higher.
            if (unit[9] == 2 || unit[9] == 6 || unit[9] == 7) {
                offsetY--;
            }
            // Horses test only walkability, while other units are also blocked by entities.
            if (unit[3] == 5) {
                rightClear = HorseEngine.isWalkable(newX + 4, newY + offsetY, unit);
                leftClear = HorseEngine.isWalkable(newX - 4, newY + offsetY, unit);
            } else {
                leftClear = HorseEngine.isWalkable(newX - 4, newY + offsetY, unit) && HorseEngine.entityAt(newX - 4, newY + offsetY, unit) == -1;
                rightClear = HorseEngine.isWalkable(newX + 4, newY + offsetY, unit) && HorseEngine.entityAt(newX + 4, newY + offsetY, unit) == -1;
            }
        }
        // For the player, the right probe is marked blocked when the new y is above landmark 2's
        // row centre minus 12 in zone 2, or above landmark 4's row centre in zone 4.
        if (unit[3] == 1) {
            if (unit[11] == 2) {
                if (newY < HorseEngine.landmarks[2][1] * 12 + 6 - 12) {
                    rightClear = false;
                }
            } else if (unit[11] == 4 && newY < HorseEngine.landmarks[4][1] * 12 + 6) {
                rightClear = false;
            }
        }
        if (leftClear || rightClear) {
            // Right blocked: the row is kept, and straight moves shift x left by speed; e.g.
            // facing 0 becomes facing 3 with x - speed. A diagonal keeps its x and faces -x.
            if (!rightClear) {
                newY = unit[1];
                if (dir == 2 || dir == 0) {
                    unit[9] = 3;
                }
                if (dir < 4 && dir >= 0) {
                    newX -= speed;
                } else {
                    newX = unit[0];
                    unit[9] = 3;
                }
            } else if (!leftClear) {
                // Left blocked: the row is kept, and straight moves shift x right by speed.
                newY = unit[1];
                if (dir == 2 || dir == 0) {
                    unit[9] = 1;
                }
                if (dir < 4 && dir >= 0) {
                    newX += speed;
                } else {
                    newX = unit[0];
                    unit[9] = 3;
                }
            }
            // isBlocked gates only the trail and gate handling; the position below is written
            // whenever either probe was clear.
            if (!HorseEngine.isBlocked(unit[0], unit[1], newX, newY)) {
                // The trail is not recorded by the player in zones 1 and 4, nor while the player
                // stands on tile 382 or 340.
                if (unit[2] >= 0 && (HorseEngine.player != unit || unit[11] != 4 && unit[11] != 1)
                        && HorseEngine.player[1] / 12 * HorseEngine.mapWidth + HorseEngine.player[0] / 12 != 382
                        && HorseEngine.player[1] / 12 * HorseEngine.mapWidth + HorseEngine.player[0] / 12 != 340) {
                    pushHistory(unit);
                }
                // Gates are opened only by non-horses and by the ridden horse.
                if (unit[3] != 5 || unit[3] == 5 && HorseEngine.player[12] >= 0 && HorseEngine.entities[HorseEngine.player[12]] == unit) {
                    // tiles of type 3 are gates; the gate index sits in bits 4-10
                    int enteredGate = -1;
                    // Cells checked: the target tile, one and two tiles above, one to the left and
                    // up-left; from the last three only gates 0 to 3 count.
                    if ((HorseEngine.tiles[newY / 12 * HorseEngine.mapWidth + newX / 12] & 0xf) == 3) {
                        enteredGate = HorseEngine.tiles[newY / 12 * HorseEngine.mapWidth + newX / 12] >>> 4 & 0x7f;
                    } else if ((HorseEngine.tiles[(newY - 12) / 12 * HorseEngine.mapWidth + newX / 12] & 0xf) == 3) {
                        enteredGate = HorseEngine.tiles[(newY - 12) / 12 * HorseEngine.mapWidth + newX / 12] >>> 4 & 0x7f;
                    } else if ((HorseEngine.tiles[(newY - 24) / 12 * HorseEngine.mapWidth + newX / 12] & 0xf) == 3) {
                        if ((enteredGate = HorseEngine.tiles[(newY - 24) / 12 * HorseEngine.mapWidth + newX / 12] >>> 4 & 0x7f) >= 4) {
                            enteredGate = -1;
                        }
                    } else if ((HorseEngine.tiles[newY / 12 * HorseEngine.mapWidth + (newX - 12) / 12] & 0xf) == 3) {
                        if ((enteredGate = HorseEngine.tiles[newY / 12 * HorseEngine.mapWidth + (newX - 12) / 12] >>> 4 & 0x7f) >= 4) {
                            enteredGate = -1;
                        }
                    } else if ((HorseEngine.tiles[(newY - 12) / 12 * HorseEngine.mapWidth + (newX - 12) / 12] & 0xf) == 3
                            && (enteredGate = HorseEngine.tiles[(newY - 12) / 12 * HorseEngine.mapWidth + (newX - 12) / 12] >>> 4 & 0x7f) >= 4) {
                        enteredGate = -1;
                    }
                    if (enteredGate != -1) {
                        HorseEngine.openGate(enteredGate);
                    }
                    int currentGate = -1;
                    if ((HorseEngine.tiles[unit[1] / 12 * HorseEngine.mapWidth + unit[0] / 12] & 0xf) == 3) {
                        currentGate = HorseEngine.tiles[unit[1] / 12 * HorseEngine.mapWidth + unit[0] / 12] >>> 4 & 0x7f;
                    }
                    // The tile left of the current one counts only for gates 0 to 3.
                    if (currentGate == -1 && unit[0] >= 12
                            && (HorseEngine.tiles[unit[1] / 12 * HorseEngine.mapWidth + (unit[0] - 12) / 12] & 0xf) == 3
                            && (currentGate = HorseEngine.tiles[unit[1] / 12 * HorseEngine.mapWidth + (unit[0] - 12) / 12] >>> 4 & 0x7f) >= 4) {
                        currentGate = -1;
                    }
                    if (currentGate != -1) {
                        int zone = -1;
                        // Facings with +y (0, 4, 5) take the zone from bits 8-11 of the gate word,
                        // all other facings from bits 12-15.
                        switch (unit[9]) {
                            case 0:
                            case 4:
                            case 5:
                                zone = HorseEngine.gates[currentGate] >> 8 & 0xf;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                            case 7:
                                zone = HorseEngine.gates[currentGate] >> 12 & 0xf;
                                break;
                            default:
                                break;
                        }
                        // unit[11] still holds the zone being left when the tutorial is chosen.
                        if (HorseEngine.tutorialActive) {
                            switch (zone) {
                                case 0:
                                    if (unit[11] == 1 && (HorseEngine.tutorialFlags & 2) == 0) {
                                        HorseEngine.postEvent(21, 105, 125, 0);
                                        HorseEngine.showTutorial(125, -1);
                                        break;
                                    }
                                    if (unit[11] == 2 && (HorseEngine.tutorialFlags & 4) == 0) {
                                        HorseEngine.postEvent(21, 105, 126, 0);
                                        HorseEngine.showTutorial(126, -1);
                                        break;
                                    }
                                    if (unit[11] == 4 && (HorseEngine.tutorialFlags & 8) == 0) {
                                        if (HorseEngine.companionId == -1) {
                                            int[] companion = HorseEngine.spawnEntityAt(2, HorseEngine.landmarks[6][0] * 12 + 6,
                                                    HorseEngine.landmarks[6][1] * 12 + 6);
                                            companion[11] = 6;
                                            HorseEngine.companionId = HorseEngine.entityId(companion);
                                        }
                                        HorseEngine.postEvent(21, 105, 127, 0);
                                        HorseEngine.showTutorial(127, -1);
                                        break;
                                    }
                                    if (unit[11] == 6 && (HorseEngine.tutorialFlags & 0x10) == 0) {
                                        HorseEngine.postEvent(21, 105, 128, 0);
                                        HorseEngine.showTutorial(128, -1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // 99 marks a zone change, which shows the zone's name as a banner when the
                        // camera follows this unit.
                        if (zone >= 0 && unit[11] != zone) {
                            unit[11] = zone;
                            zone = 99;
                        }
                        if (HorseEngine.cameraTarget == unit && zone == 99) {
                            showBanner(HorseEngine.zoneNames[unit[11]], 30, 2, 0);
                        }
                    }
                }
            }
            unit[0] = newX;
            unit[1] = newY;
        }
    }

    /**
     * Reads a 7-bit stat. Field 27 holds stat 0 at bits 8-14, stat 1 at 15-21 and stat 3 at 22-28.
     * Field 28 holds stat 2 at 0-6, stat 6 at 7-13, stat 4 at 14-20 and stat 5 at 21-27. Other
     * numbers give 0.
     */
    public static final int getStat(int[] horse, int stat) {
        switch (stat) {
            case 0:
                return horse[27] >> 8 & 0x7f;
            case 1:
                return horse[27] >> 15 & 0x7f;
            case 2:
                return horse[28] & 0x7f;
            case 3:
                return horse[27] >> 22 & 0x7f;
            case 4:
                return horse[28] >> 14 & 0x7f;
            case 5:
                return horse[28] >> 21 & 0x7f;
            case 6:
                return horse[28] >> 7 & 0x7f;
            default:
                return 0;
        }
    }

    /**
     * Clamps to 0..99 before packing, so callers may pass any value, including results of adding
     * deltas.
     */
    public static final void setStat(int[] horse, int stat, int value) {
        int clamped = Math.min(99, Math.max(0, value));
        switch (stat) {
            case 0:
                horse[27] &= ~0x7f00;
                horse[27] |= (clamped & 0x7f) << 8;
                break;
            case 1:
                horse[27] &= ~0x3f8000;
                horse[27] |= (clamped & 0x7f) << 15;
                break;
            case 2:
                horse[28] &= ~0x7f;
                horse[28] |= clamped & 0x7f;
                break;
            case 3:
                // 0xe03fffff clears bits 22-28.
                horse[27] &= 0xe03fffff;
                horse[27] |= (clamped & 0x7f) << 22;
                break;
            case 4:
                horse[28] &= ~0x1fc000;
                horse[28] |= (clamped & 0x7f) << 14;
                break;
            case 5:
                // 0xf01fffff clears bits 21-27.
                horse[28] &= 0xf01fffff;
                horse[28] |= (clamped & 0x7f) << 21;
                break;
            case 6:
                horse[28] &= ~0x3f80;
                horse[28] |= (clamped & 0x7f) << 7;
                break;
            default:
                break;
        }
        // stat 4 is the average of the others and follows every change
        if (stat != 4) {
            setStat(horse, 4, averageStat(horse));
        }
    }

    /**
     * Returns the value before the change, not the clamped result.
     */
    public static final int addStat(int[] horse, int stat, int delta) {
        int oldValue = getStat(horse, stat);
        setStat(horse, stat, oldValue + delta);
        return oldValue;
    }

    /**
     * Skills 0-3 are in field 29, 4-7 in field 30 and 8-9 in field 31, 7 bits each from bit 0.
     * Values are clamped to 0..99, and other skill numbers are ignored.
     */
    public static final void setSecondaryStat(int[] horse, int stat, int value) {
        int clamped = Math.min(99, Math.max(0, value));
        switch (stat) {
            case 0:
                horse[29] &= ~0x7f;
                horse[29] |= clamped & 0x7f;
                return;
            case 1:
                horse[29] &= ~0x3f80;
                horse[29] |= (clamped & 0x7f) << 7;
                return;
            case 2:
                horse[29] &= ~0x1fc000;
                horse[29] |= (clamped & 0x7f) << 14;
                return;
            case 3:
                horse[29] &= 0xf01fffff;
                horse[29] |= (clamped & 0x7f) << 21;
                return;
            case 4:
                horse[30] &= ~0x7f;
                horse[30] |= clamped & 0x7f;
                return;
            case 5:
                horse[30] &= ~0x3f80;
                horse[30] |= (clamped & 0x7f) << 7;
                return;
            case 6:
                horse[30] &= ~0x1fc000;
                horse[30] |= (clamped & 0x7f) << 14;
                return;
            case 7:
                horse[30] &= 0xf01fffff;
                horse[30] |= (clamped & 0x7f) << 21;
                return;
            case 8:
                horse[31] &= ~0x7f;
                horse[31] |= clamped & 0x7f;
                return;
            case 9:
                horse[31] &= ~0x3f80;
                horse[31] |= (clamped & 0x7f) << 7;
                break;
            default:
                break;
        }
    }

    public static final int addSecondaryStat(int[] horse, int stat, int delta) {
        int oldValue = getSecondaryStat(horse, stat);
        setSecondaryStat(horse, stat, oldValue + delta);
        return oldValue;
    }

    /**
     * Mirrors setSecondaryStat's layout; other skill numbers give 0.
     */
    public static final int getSecondaryStat(int[] horse, int stat) {
        switch (stat) {
            case 0:
                return horse[29] & 0x7f;
            case 1:
                return horse[29] >> 7 & 0x7f;
            case 2:
                return horse[29] >> 14 & 0x7f;
            case 3:
                return horse[29] >> 21 & 0x7f;
            case 4:
                return horse[30] & 0x7f;
            case 5:
                return horse[30] >> 7 & 0x7f;
            case 6:
                return horse[30] >> 14 & 0x7f;
            case 7:
                return horse[30] >> 21 & 0x7f;
            case 8:
                return horse[31] & 0x7f;
            case 9:
                return horse[31] >> 7 & 0x7f;
            default:
                return 0;
        }
    }

    /**
     * Stores the engine in the static field shared by every canvas.
     */
    public GameCanvas(HorseEngine engine) {
        GameCanvas.engine = engine;
    }

    /**
     * Example: a keyLock of 300 with 100 ms frames fires the command after about three frames.
     */
    public final void setPendingAction(int keyLock, int command, boolean flag) {
        this.keyLockMs = keyLock;
        pendingCommand = command;
        this.pendingFlag = flag;
    }

    /**
     * A thread is started only if none exists or the loop is not running; an older thread then
     * ends because gameThread no longer refers to it.
     */
    public final void startGame(boolean isRunning, boolean resume) {
        if (gameThread == null || !running) {
            running = isRunning;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void paint(Graphics graphics) {
        if (!fullScreenSet) {
            setFullScreenMode(true);
            fullScreenSet = true;
        }
        engine.draw(graphics);
    }

    public final void keyPressed(int key) {
        if (keyLockMs > 0) {
            keyLockMs = 1;
            return;
        }
        engine.onKeyPressed(key);
    }

    /**
     * Key repeats are ignored.
     */
    public final void keyRepeated(int key) {}

    public final void keyReleased(int key) {
        if (keyLockMs <= 0) {
            engine.onKeyReleased(key);
        }
    }

    public final void hideNotify() {
        HorseEngine.pause();
    }

    public final void showNotify() {
        // Full-screen mode is applied again at the next paint.
        fullScreenSet = false;
        HorseEngine.resume();
    }

    public final void run() {
        do {
            engine.update();
            repaint();
            try {
                // Waits for the repaint to finish before timing the frame; exceptions are ignored.
                serviceRepaints();
            } catch (Exception e) {}
            lastFrameTime = System.currentTimeMillis();
            long elapsed;
            // keep a frame at 100 ms at least
            if ((elapsed = lastFrameTime - previousFrameTime) < 100L) {
                try {
                    // Example: a frame that took 30 ms sleeps 70 ms.
                    Thread.sleep(100L - elapsed);
                } catch (Exception e) {}
            }
            // Frame time is measured from the previous start, sleep included; values of 0, or of
            // 1000 ms and above such as the first frame, do not count down the lock.
            long frameTime = System.currentTimeMillis() - previousFrameTime;
            previousFrameTime = System.currentTimeMillis();
            if (keyLockMs > 0 && frameTime > 0L && frameTime < 1000L) {
                keyLockMs -= (int) frameTime;
                // At 0 the pending command fires once and the lock stays at 0.
                if (keyLockMs <= 0) {
                    keyLockMs = 0;
                    if ((pendingCommand & 0x400) != 0) {
                        HorseEngine.runAction(pendingCommand & 0x3ff, pendingFlag);
                    } else {
                        HorseEngine.postEvent(pendingCommand, 0, 0, 0);
                    }
                }
            }
        } while (running && gameThread == Thread.currentThread());
    }
}

/*
 * Runs a horse-farm game as a MIDlet. It loads a numbered text table, builds a new farm from the
 * map resource and keeps nearly all game state in static fields that GameCanvas reads and writes.
 * update runs one frame: it first drains a 64-slot event queue, then sends the frame's key presses
 * to the open dialog, the top menu or the farm tick, in that order of priority. Menu items and
 * dialogs do not act directly; they post commands to the queue, so commands run in order and only
 * while no dialog is open. Commands 100-143 go to GameCanvas.handleCommand and 1000 and up are
 * handled in select. draw paints the farm or title, then the menu, then the dialog on top.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;

/**
 * The engine of the horse farm: state, map, menus, drawing and keys. GameCanvas holds the rules
 * and calls the static members here; the MIDlet part starts the canvas and its game thread.
 */
public final class HorseEngine extends MIDlet {

    // ---- state that GameCanvas reads and writes ----
    public static int[] player;
    /**
     * Entity slots: the index is the entity id and null marks a free slot. Each entity is a 33-int
     * array with pixel x and y in fields 0 and 1 and the type in field 3 (1 player, 2 client, 3
     * effect, 4 map object, 5 horse, as the lookups and drawing here treat them). Field 12 holds
     * the id of a linked entity or -1, and field 11 the zone, or for a map object its spawn
     * record.
     */
    public static int[][] entities = new int[180][];
    /**
     * Eleven boxes of two ints: the place index, then a packed word with hay in bits 0-6, feed in
     * bits 9-15, bit 16 read by the box menu, bit 17 unlocked and bits 18-24 a 0-99 cleanliness.
     * newGame fills rows 0-9 from type-2 places and row 10 from the type-3 place.
     */
    public static int[][] stableBoxes = new int[11][2];
    /**
     * Two ints per place: bits 16-23 of the first are the place type; the second packs pixel x in
     * its high 16 bits and y in its low 16 bits, as startCourse unpacks it.
     */
    public static int[] places;
    /**
     * Entity id standing on each place, or -1 when the place is free; newGame clears every entry.
     */
    public static int[] placeOccupants;
    public static int placeCount;
    /**
     * One int per 12-pixel tile, row by row: bits 0-3 are the kind (1 blocked, 3 gate), bits 4-10
     * the gate index and bits 16-23 the ground colour index, where 1 marks paddock and 6 meadow.
     */
    public static int[] tiles;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One int per gate; bit 0 set means open, and openGate only ever sets it.
     */
    public static int[] gates;
    public static int gateCount;
    public static short[][] landmarks;
    public static int landmarkCount;
    /**
     * One long per route node: bits 16-23 tile y, bits 24-31 tile x, and from bit 32 up one byte
     * per branch holding the next node index plus one.
     */
    public static long[] routeNodes;
    public static int nodeCount;
    public static byte[] nodeDepth;
    public static short[][] spawnData;
    public static int spawnCount;
    public static int mapCenterX;
    public static int mapCenterY;
    public static int[][] trails = new int[4][10];
    /**
     * The horses a list menu shows; selectedIndex points into it, and when it is null
     * selectedIndex is read as an entity id instead.
     */
    public static int[][] horseList;
    public static int[][] marketHorses = new int[5][];
    /**
     * Slots 0 and 1 hold the pair to breed and slot 2 the foal; drawHorse draws slot 2 small while
     * breedingStage is not -1.
     */
    public static int[][] breedingHorses = new int[3][];
    public static int breedingStage = -1;
    public static int breedingMission = -1;
    /**
     * Three mission slots of eight ints: type (0 free, 1-5), client id, an unused-here slot, horse
     * id, a parameter (stallion id, stat or skill index), a target, a fee and a reward.
     */
    public static int[][] missions = new int[3][8];
    /**
     * Per mission, the client's remaining route: 2-bit branch choices in the low 26 bits and, in
     * the top six bits, the number of choices plus one.
     */
    public static long[] missionRoutes = new long[3];
    /**
     * Index of the mission the player has accepted, or -1; updateMissions checks only this one for
     * completion.
     */
    public static int activeMission = -1;
    public static int selectedMission = -1;
    public static int[] missionHorse;
    /**
     * Index into horseList, or an entity id when horseList is null; see selectedHorse.
     */
    public static int selectedIndex;
    /**
     * Box 0-10 the box menus act on; 10 is the meadow row.
     */
    public static int selectedBox;
    public static int selectedRace;
    public static int selectedChoice;
    /**
     * Eight indices into raceNameIds; menu 4 pairs them so entries 2k and 2k+1 share class k.
     */
    public static int[] raceSchedule = new int[8];
    public static int[][] raceResults = new int[10][3];
    /**
     * Entry flags by race and class; a horse's field 22 holds its race in the low byte and class
     * in the next, which cancelRace uses to clear its entry.
     */
    public static int[][] raceEntries = new int[10][4];
    public static int[] raceFees = {100, 300, 800, 2000};
    /**
     * Text ids of the ten race names, which also serve as the names of the ten skills in drawInfo
     * and missionTerms.
     */
    public static int[] raceNameIds = {600, 601, 602, 603, 604, 605, 606, 607, 608, 609};
    public static int[] raceClassNameIds = {610, 611, 612, 613};
    public static int prizeMoney;
    public static int foodType;
    /**
     * Shop goods: name ids, prices and stock counts share the same index 0-3.
     */
    public static int[] foodNameIds = {22, 288, 287, 289};
    public static int[] itemPrices = {100, 200, 400, 800};
    public static int[] itemCounts = new int[4];
    public static int hayStock;
    public static int money;
    /**
     * Option 2 turns music on and off, option 3 is the other toggle in menus 1 and 2; 1 means on.
     */
    public static int[] options = {0, 0, 1, 1};
    /**
     * Frame count since the new game; 600 frames make one day for the status bar and
     * updateMissions.
     */
    public static int gameTime;
    public static int frameCounter;
    /**
     * One bit per tutorial hint already shown: hint text 124 + n sets bit n.
     */
    public static int tutorialFlags;
    public static boolean tutorialActive;
    public static boolean tutorialChosen;
    public static boolean tutorialBlocking;
    public static boolean courseMode;
    /**
     * Place index of the first course point while a lesson runs, else -1.
     */
    public static int courseStart = -1;
    public static int courseState = -1;
    public static int courseScore;
    public static int courseFaults;
    public static int courseTimer;
    public static int courseProgress;
    public static int courseBonus;
    public static boolean courseFinished;
    public static int courseLocation;
    /**
     * Entity id of the trainer, drawn in red, or -1.
     */
    public static int companionId = -1;
    public static int jumpLength;
    public static int jumpProgress;
    public static int animationHold;
    /**
     * The entity the view centres on: the player, or the course horse during a ride.
     */
    public static int[] cameraTarget;
    public static String[] zoneNames = new String[7];
    /**
     * Name text ids per gender: row 0 holds 620-649 and row 1 holds 650-679; a horse's field 27
     * picks row and column.
     */
    public static int[][] breedsByGender = new int[2][30];
    public static int foalGender;
    public static int[] foalStats = new int[11];
    /**
     * Name indices not yet used for the current foal's gender; built on the first open of menu 112
     * and kept until cleared.
     */
    public static int[] foalCache;
    /**
     * Defaults until startApp reads the canvas size in full-screen mode.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * Entry 30 is the status bar height, font height plus 4 pixels; entry 39 copies it.
     */
    public static int[] uiSizes = new int[40];
    /**
     * Small plain, small bold and medium bold proportional fonts, set in startApp before any
     * drawing.
     */
    public static Font[] fonts = new Font[3];
    public static int[] bannerTimers = {-1, -1};
    public static String[] bannerTexts = new String[2];
    public static int[] bannerFonts = new int[2];
    public static boolean bannersHidden;
    public static boolean bannerVisible;
    public static boolean marketOpen;
    public static boolean warningsEnabled = true;
    /**
     * Set to 1 elsewhere to ask for the empty-supply notice; tick shows it once and clears the
     * flag.
     */
    public static int supplyEmpty;
    /**
     * Bounds of the paddock and meadow as pixel centres of their tiles; newGame starts minima at
     * 9999 and maxima at 0 before scanning.
     */
    public static int paddockMinX;
    public static int paddockMaxX;
    public static int paddockMinY;
    public static int paddockMaxY;
    public static int meadowMinX;
    public static int meadowMaxX;
    public static int meadowMinY;
    public static int meadowMaxY;

    // ---- the engine's own state ----
    static HorseEngine midlet;
    static GameCanvas canvas;
    static final Random RANDOM = new Random();
    /**
     * Text table indexed by id; a missing id reads as "" through getText.
     */
    static String[] texts = new String[700];
    static boolean gameStarted;
    static boolean pauseRequested;
    /**
     * Keys held now, one bit per key as keyBit maps them.
     */
    static int keyBits;
    /**
     * Keys pressed since the last update; update takes and clears it each frame, so a press lasts
     * exactly one frame even if the key is released first.
     */
    static int pressedBits;
    /**
     * Ring buffer of 64 events of four ints each (kind and three arguments), with eventTexts as a
     * parallel slot of attached text.
     */
    static int[] events = new int[256];
    static String[] eventTexts = new String[64];
    /**
     * Slot of the oldest queued event; eventCount is how many follow it.
     */
    static int eventHead;
    static int eventCount;
    /**
     * 0 when no dialog is open, 20 for a yes/no question, 21 for a message.
     */
    static int dialogKind;
    static String dialogTitle;
    static String dialogText;
    /**
     * Command a yes answer posts, with dialogChoice as its first argument.
     */
    static int dialogCommand;
    static int dialogChoice;
    static int dialogSelection;
    /**
     * Open menus from the bottom up, with the title text id and highlighted row of each; menuDepth
     * is how many are open.
     */
    static int[] menuStack = new int[12];
    static int[] menuTitles = new int[12];
    static int[] menuSelections = new int[12];
    static int menuDepth;
    /**
     * Command the rows of list menu 103 post, with the row's index into horseList as choice.
     */
    static int listAction;
    /**
     * Rows of the menu being built: label, command and choice share an index, itemCount long.
     */
    static String[] itemLabels = new String[32];
    static int[] itemCommands = new int[32];
    static int[] itemChoices = new int[32];
    static int itemCount;
    static String menuText;
    /**
     * Horse shown by the info screen, menu 9.
     */
    static int[] infoHorse;
    static String noticeText;
    static int noticeKind;
    /**
     * Frames left for the top notice; tick counts it down and drawFarm shows the notice while it
     * is positive.
     */
    static int noticeTimer;
    static String timedText;
    static int timedTimer;
    /**
     * Text id of the standing tutorial hint, or -1; tutorialHintTime is the gameTime it was set.
     */
    static int tutorialHint = -1;
    static int tutorialHintTime;
    /**
     * Looping tune player, or null when no tune plays.
     */
    static Player musicPlayer;

    // ---- MIDlet ----

    public HorseEngine() {
        // Kept so select can call notifyDestroyed when the player quits.
        midlet = this;
    }

    protected final void startApp() {
        // startApp runs again after each pause; the existing canvas is kept so a resume does not
        // rebuild the game.
        if (canvas != null) {
            return;
        }
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // The status bar is one small-font line tall plus 4 pixels of padding.
        uiSizes[30] = fonts[0].getHeight() + 4;
        uiSizes[39] = uiSizes[30];
        loadResources();
        canvas = new GameCanvas(this);
        canvas.setFullScreenMode(true);
        // Read after switching to full screen, so the size includes the area softkey labels would
        // take.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        Display.getDisplay(this).setCurrent(canvas);
        // The title stays for three seconds (a key cuts it short), then runAction(1) opens the
        // main menu.
        canvas.setPendingAction(3000, 0x400 | 1, false);
        canvas.startGame(true, false);
    }

    protected final void pauseApp() {
        // The platform hid the game: the pause menu opens on the next update.
        pause();
    }

    protected final void destroyApp(boolean unconditional) {
        // Stops the game loop flag and releases the tune player before the MIDlet ends.
        GameCanvas.running = false;
        stopSound();
    }

    /** Loads the texts once; the map is loaded by each new game. */
    public static final void loadResources() {
        // Text 400 is the title, so its presence marks the table as loaded and later calls return
        // at once.
        if (texts[400] != null) {
            return;
        }
        try {
            InputStream in = HorseEngine.class.getResourceAsStream("/text.txt");
            // Reads the whole resource into a buffer that doubles whenever it fills, so any file
            // size fits.
            byte[] buffer = new byte[4096];
            int length = 0;
            int read;
            // read returns -1 at the end; since the buffer grows as soon as it is full, the length
            // asked for is never 0.
            while ((read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
                if (length == buffer.length) {
                    byte[] bigger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, length);
                    buffer = bigger;
                }
            }
            in.close();
            // Decodes the whole file as UTF-8 before splitting, so multi-byte characters are never
            // split across reads.
            String all = new String(buffer, 0, length, "UTF-8");
            int start = 0;
            while (start < all.length()) {
                // Each line is "id text" with a decimal id; the last line needs no newline.
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int space = line.indexOf(' ');
                // Lines without a space after a non-empty id are skipped; a literal backslash-n in
                // the text becomes a line break.
                if (space > 0) {
                    texts[Integer.parseInt(line.substring(0, space))] = replaceToken(line.substring(space + 1), "\\n", "\n");
                }
                start = end + 1;
            }
        } catch (Exception e) {
            // A missing or bad text file stops startup with the resource name in the message.
            throw new RuntimeException("text.txt: " + e);
        }
        // Zone names come from texts 300-306, which are also the titles placeItems switches on.
        for (int z = 0; z < 7; z++) {
            zoneNames[z] = getText(300 + z);
        }
        // Example: gender 1, name index 3 gives text id 653.
        for (int k = 0; k < 30; k++) {
            breedsByGender[0][k] = 620 + k;
            breedsByGender[1][k] = 650 + k;
        }
    }

    /** Starts a new farm: the map, the player in the house, two horses in their boxes. */
    public static final void newGame() {
        // Makes sure the texts exist even when a game starts without startApp's loading.
        loadResources();
        // Entities are cleared before the map loads so nothing of the previous farm survives into
        // the new one.
        entities = new int[180][];
        try {
            GameCanvas.loadMap(new DataInputStream(HorseEngine.class.getResourceAsStream("/map.dat")));
        } catch (Exception e) {
            throw new RuntimeException("map.dat: " + e);
        }
        int box = 0;
        // Walks places in order: the first ten of type 2 become boxes 0-9, and a type-3 place
        // becomes box 10 (the last one found if there are several).
        for (int i = 0; i < placeCount; i++) {
            placeOccupants[i] = -1;
            int type = places[i * 2] >>> 16 & 0xff;
            if (type == 2 && box < 10) {
                stableBoxes[box++][0] = i;
            } else if (type == 3) {
                stableBoxes[10][0] = i;
            }
        }
        for (int b = 0; b < 11; b++) {
            // boxes 0-3 and the meadow's are unlocked and clean
            stableBoxes[b][1] = b < 4 || b == 10 ? 1 << 17 | 99 << 18 : 0;
        }
        paddockMinX = meadowMinX = 9999;
        paddockMaxX = meadowMaxX = 0;
        paddockMinY = meadowMinY = 9999;
        paddockMaxY = meadowMaxY = 0;
        // Tile i sits at column i % mapWidth and row i / mapWidth; adding 6 gives its pixel
        // centre, for example tile 45 on a 40-wide map is centred at (66, 18).
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            int x = i % mapWidth * 12 + 6;
            int y = i / mapWidth * 12 + 6;
            switch (tiles[i] >> 16 & 0xff) {
                case 1:
                    paddockMinX = Math.min(paddockMinX, x);
                    paddockMaxX = Math.max(paddockMaxX, x);
                    paddockMinY = Math.min(paddockMinY, y);
                    paddockMaxY = Math.max(paddockMaxY, y);
                    break;
                case 6:
                    meadowMinX = Math.min(meadowMinX, x);
                    meadowMaxX = Math.max(meadowMaxX, x);
                    meadowMinY = Math.min(meadowMinY, y);
                    meadowMaxY = Math.max(meadowMaxY, y);
                    break;
                default:
                    break;
            }
        }
        GameCanvas.clearAllHistory();
        horseList = null;
        marketHorses = new int[5][];
        breedingHorses = new int[3][];
        missions = new int[3][8];
        missionRoutes = new long[3];
        breedingStage = -1;
        breedingMission = -1;
        activeMission = -1;
        selectedMission = -1;
        missionHorse = null;
        foalCache = null;
        // Starting funds, shop stock and hay for a new farm.
        money = 5000;
        itemCounts = new int[] {500, 300, 200, 100};
        hayStock = 500;
        gameTime = 0;
        tutorialFlags = 0;
        tutorialActive = false;
        tutorialChosen = false;
        tutorialHint = -1;
        courseMode = false;
        courseStart = -1;
        courseState = -1;
        companionId = -1;
        marketOpen = false;
        warningsEnabled = true;
        supplyEmpty = 0;
        // The player takes the first free slot, centred on tile (5, 6), that is pixel (66, 78), in
        // zone 1.
        player = createEntity(1, 0);
        player[0] = 5 * 12 + 6;
        player[1] = 6 * 12 + 6;
        player[11] = 1;
        // The view follows the player unless a course ride moves it.
        cameraTarget = player;
        // Two starting horses; the existing doc comment says they go to their boxes.
        GameCanvas.prepareHorse(GameCanvas.createHorse(0, -1, 0), false);
        GameCanvas.prepareHorse(GameCanvas.createHorse(1, -1, 0), false);
        GameCanvas.initState();
        // Fills map objects for all seven zones.
        for (int z = 0; z < 7; z++) {
            GameCanvas.respawnZoneObjects(z, false);
        }
        gameStarted = true;
        menuDepth = 0;
        dialogKind = 0;
        eventCount = 0;
        if (options[2] == 1) {
            playSound(2);
        }
        // tutorialChosen was cleared above, so every new game opens menu 3 with title 409 as its
        // only menu.
        if (!tutorialChosen) {
            openMenu(12, 409, 3, false);
        }
    }

    // ---- helpers ----

    public static final int random(int n) {
        // A bound of 0 or less gives 0 instead of the exception Random.nextInt throws.
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    public static final int randomRange(int low, int high) {
        // Both ends are inclusive: randomRange(2, 5) returns 2, 3, 4 or 5.
        return low + random(high - low + 1);
    }

    public static final int distanceSquared(int x1, int y1, int x2, int y2) {
        // Squared distance avoids a square root; callers compare it with squared limits.
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static final boolean isNear(int x1, int y1, int x2, int y2, int distance) {
        // The limit is inclusive: points exactly 20 pixels apart are near for distance 20.
        return distanceSquared(x1, y1, x2, y2) <= distance * distance;
    }

    /** Blocked tiles stop everyone; a closed gate lets only the player, a client or the led horse through. */
    public static final boolean isWalkable(int x, int y, int[] unit) {
        // Coordinates are pixels; anything off the map is not walkable.
        if (x < 0 || y < 0 || x >= mapWidth * 12 || y >= mapHeight * 12) {
            return false;
        }
        int tile = tiles[y / 12 * mapWidth + x / 12];
        switch (tile & 0xf) {
            case 1:
                return false;
            case 3:
                // Bits 4-10 of a gate tile name the gate; bit 0 of that gate is open. Player[12]
                // is the led horse's id, so the horse being led passes a closed gate too. On a
                // closed gate unit is read, so it must not be null there.
                return (gates[tile >>> 4 & 0x7f] & 1) == 1 || unit[3] == 1 || unit[3] == 2
                        || player != null && player[12] >= 0 && entities[player[12]] == unit;
            default:
                return true;
        }
    }

    /**
     * Only the destination point is tested, and gates do not count as blocking here, unlike
     * isWalkable.
     */
    public static final boolean isBlocked(int x0, int y0, int x1, int y1) {
        return x1 < 0 || y1 < 0 || x1 >= mapWidth * 12 || y1 >= mapHeight * 12
                || (tiles[y1 / 12 * mapWidth + x1 / 12] & 0xf) == 1;
    }

    /** Walks the line in 6-pixel steps. */
    public static final boolean isPathClear(int x1, int y1, int x2, int y2, int[] unit) {
        // Example: from (0, 0) to (30, 12) gives 30 / 6 + 1 = 6 steps; k runs 0 to 6, so both ends
        // and x = 0, 5, 10 and so on up to 30 are tested.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 6 + 1;
        for (int k = 0; k <= steps; k++) {
            if (!isWalkable(x1 + (x2 - x1) * k / steps, y1 + (y2 - y1) * k / steps, unit)) {
                return false;
            }
        }
        return true;
    }

    /** The player and map objects occupy the ground; clients pass each other, horses and effects do not count. */
    public static final int entityAt(int x, int y, int[] self) {
        // Returns the lowest id of a player or map object whose point lies within 5 pixels across
        // and 4 down or up of (x, y); self is skipped so a mover does not find itself.
        for (int i = 0; i < 180; i++) {
            int[] e = entities[i];
            if (e != null && e != self && (e[3] == 1 || e[3] == 4) && Math.abs(e[0] - x) < 6
                    && Math.abs(e[1] - y) < 5) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 0 +y, 1 +x, 2 -y, 3 -x, 4 -x+y, 5 +x+y, 6 +x-y, 7 -x-y; -1 within near. An axis closer than
     * near, or one that leads the other by more than straight, gives a straight step.
     */
    public static final int directionToward(int x, int y, int tx, int ty, int near, int straight) {
        // Example: dx = 10, dy = 3 with near 4 gives 1, since the y gap is within near; dx = -8,
        // dy = 6 with near 2 and straight 5 gives neither straight case and returns 4.
        int dx = tx - x;
        int dy = ty - y;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax <= near && ay <= near) {
            return -1;
        }
        // A y gap that leads the x gap by more than straight gives a straight y step even when
        // both exceed near.
        if (ax <= near || ay - ax > straight) {
            return dy > 0 ? 0 : 2;
        }
        if (ay <= near || ax - ay > straight) {
            return dx > 0 ? 1 : 3;
        }
        if (dx < 0) {
            return dy > 0 ? 4 : 7;
        }
        return dy > 0 ? 5 : 6;
    }

    public static final int entityId(int[] entity) {
        // Search by reference, so it needs the very array stored in the slot; null or an array not
        // in any slot gives -1.
        for (int i = 0; i < 180; i++) {
            if (entity != null && entities[i] == entity) {
                return i;
            }
        }
        return -1;
    }

    public static final int[] getEntity(int id) {
        // Ids out of range, including -1, give null, so a stored -1 link reads as no entity.
        return id < 0 || id >= 180 ? null : entities[id];
    }

    public static final int[] createEntity(int type, int trail) {
        // The first free slot wins, so ids are reused as soon as removeEntity frees a slot; with
        // all 180 slots taken the result is null.
        for (int i = 0; i < 180; i++) {
            if (entities[i] == null) {
                // Fields not set here start at 0; the link fields 12, 15, 19 and 24 start at -1
                // meaning none.
                int[] e = new int[33];
                e[2] = trail;
                e[3] = type;
                e[12] = -1;
                e[15] = -1;
                e[17] = 1;
                e[18] = 99;
                e[19] = -1;
                e[24] = -1;
                entities[i] = e;
                return e;
            }
        }
        return null;
    }

    public static final int[] spawnEntityAt(int type, int x, int y) {
        // Relies on a free slot, as the position is written into the result at once.
        int[] e = createEntity(type, -1);
        e[0] = x;
        e[1] = y;
        return e;
    }

    /** A map object; what it shows is its spawn record's type. */
    public static final int[] spawnObject(int x, int y, int type, int variant, int index, int flag, int a, int b, int c,
            int d, boolean moving) {
        // Only the position and the spawn record index are kept; drawFarm looks the shape up as
        // spawnData[index][3].
        int[] e = spawnEntityAt(4, x, y);
        e[11] = index;
        return e;
    }

    /** A short effect: sprite in field 13, lifetime, frame and drift as updateEntities runs them. */
    public static final int[] spawnParticle(int x, int y, int sprite, int life, int framePeriod, int dx, int dy, int movePeriod,
            int frame, boolean flag) {
        // Note the field order differs from the parameters: frame goes to field 7 and the move
        // period to field 8.
        int[] e = spawnEntityAt(3, x, y);
        e[13] = sprite;
        e[5] = life;
        e[6] = framePeriod;
        e[7] = frame;
        e[8] = movePeriod;
        e[9] = dx;
        e[10] = dy;
        return e;
    }

    public static final void removeEntity(int[] entity) {
        // Only the slot is freed; other entities holding this id keep it, and it may later name a
        // new entity in the same slot.
        int id = entityId(entity);
        if (id >= 0) {
            entities[id] = null;
        }
    }

    /**
     * A client reached the route node it headed for: it takes the next step of its mission route,
     * or ends the walk (arrived: waits; left: hides while its mission is active, else goes).
     */
    public static final void stopEntity(int[] unit, boolean flag) {
        // Only mission clients are routed; their trail field is their mission slot plus one, so it
        // is at least 1.
        if (unit[3] != 2 || unit[2] < 1) {
            return;
        }
        int m = unit[15];
        long route = missionRoutes[m];
        // The top six bits count the choices left plus one, so steps is the number of choices
        // still to take.
        int steps = (int) (route >>> 58) - 1;
        if (route > 0L && steps > 0) {
            // Unit field 4 holds the current node in its low byte; the low 2 bits of the route
            // pick which byte of that node's long, from bit 32 up, names the next node plus one.
            int next = (int) (routeNodes[unit[4] & 0xff] >>> 32 + ((int) route & 3) * 8 & 0xffL) - 1;
            unit[4] = unit[4] & ~0xff | next & 0xff;
            // Drops the used 2 bits and stores the count one lower. Example: count 3 with low bits
            // 10 then 01 takes branch 2, then branch 1, and the third arrival ends the walk.
            missionRoutes[m] = (route & 0x3ffffffL) >>> 2 | (long) steps << 58;
            return;
        }
        // The walk is over: field 9 is cleared and field 16 says whether the client was arriving
        // (1) or leaving (3).
        unit[9] = 0;
        switch (unit[16]) {
            case 1:
                unit[16] = 2;
                // An arriving client starts waiting, which is state 2 that interact and the menus
                // look for, with field 18 set to 1800.
                unit[18] = 1800;
                break;
            case 3:
                // While its mission is the active one the client is parked at -100, -100, a spot
                // drawFarm never draws, and kept.
                if (activeMission == m) {
                    unit[16] = 0;
                    unit[0] = -100;
                    unit[1] = -100;
                    break;
                }
                int[] horse = getEntity(unit[17]);
                // The client's horse goes with it only if that horse still points back to this
                // client in field 12.
                if (horse != null && horse != unit && horse[12] == entityId(unit)) {
                    removeEntity(horse);
                }
                // clearMission also removes the client itself.
                clearMission(m);
                break;
            default:
                break;
        }
    }

    public static final long planRoute(int x, int y, int node, int[] unit) {
        // The client's pixel position becomes a tile, and the target tile comes from bits 24-31
        // and 16-23 of the node.
        return GameCanvas.findRoute(x / 12, y / 12, (int) (routeNodes[node] >>> 24 & 0xffL),
                (int) (routeNodes[node] >>> 16 & 0xffL), unit);
    }

    public static final void openGate(int gate) {
        gates[gate] |= 1;
    }

    public static final boolean isGateActive(int gate) {
        return (gates[gate] & 1) == 1;
    }

    /** Horses of a type in a zone (9999 any); owned ones stand in a box 0-10. Null when none. */
    public static final int[][] collectHorses(int type, int zone, int unused, boolean ownedOnly) {
        // Counts first so the array is exactly as long as the matches; both passes use the same
        // test, so it fills completely. Zone 9999 means any zone.
        int count = countHorses(type, zone, unused, ownedOnly);
        if (count == 0) {
            return null;
        }
        int[][] found = new int[count][];
        int next = 0;
        for (int i = 0; i < 180; i++) {
            if (matches(entities[i], type, zone, ownedOnly)) {
                found[next++] = entities[i];
            }
        }
        return found;
    }

    public static final int countHorses(int type, int zone, int unused, boolean ownedOnly) {
        int count = 0;
        for (int i = 0; i < 180; i++) {
            if (matches(entities[i], type, zone, ownedOnly)) {
                count++;
            }
        }
        return count;
    }

    static final boolean matches(int[] e, int type, int zone, boolean ownedOnly) {
        // Owned horses have field 18 at most 10, the box numbers 0-10; larger values such as 98
        // and the default 99 are excluded when ownedOnly is set.
        return e != null && e[3] == type && (zone == 9999 || e[11] == zone) && (!ownedOnly || e[18] <= 10);
    }

    public static final String horseName(int[] horse) {
        // Field 27 bit 0 picks the gender row and bits 1-7 the name; example 7 gives row 1, column
        // 3, text 653. A null horse gives "".
        return horse == null ? "" : getText(breedsByGender[horse[27] & 1][horse[27] >> 1 & 0x7f]);
    }

    public static final boolean canAfford(int amount) {
        return money >= amount;
    }

    public static final void spendMoney(int amount) {
        money -= amount;
    }

    public static final void addMoney(int amount) {
        money += amount;
    }

    public static final int buyFood(int type, int amount) {
        // Never takes more than the stock or less than 0; example stock 300, asked 500, returns
        // 300 and leaves 0.
        int taken = Math.max(0, Math.min(amount, itemCounts[type]));
        itemCounts[type] -= taken;
        return taken;
    }

    public static final void refundFood(int type, int amount) {
        itemCounts[type] += amount;
    }

    /** Takes up to amount of hay (kind 0, bits 0-6) or feed (kind 1, bits 9-15) from a box. */
    public static final int consumeFood(int kind, int amount, int box) {
        // Hay sits in bits 0-6 and feed in bits 9-15 of the box word.
        int shift = kind == 0 ? 0 : 9;
        int stock = stableBoxes[box][1] >> shift & 0x7f;
        // Example: 30 hay and 50 asked gives 30 taken and 0 left; a negative amount takes 0.
        int taken = Math.max(0, Math.min(amount, stock));
        // Arithmetic binds tighter than the shift, so (stock - taken) is what goes back into the
        // cleared 7-bit field.
        stableBoxes[box][1] = stableBoxes[box][1] & ~(0x7f << shift) | stock - taken << shift;
        return taken;
    }

    /** A newly unlocked box comes clean. */
    public static final void unlockBox(int box) {
        // The mask 0xfe03ffff clears bits 18-24 only, then 99 goes there; the other bits of the
        // word stay as they were.
        stableBoxes[box][1] = stableBoxes[box][1] & 0xfe03ffff | 99 << 18;
    }

    /** Frees a mission slot; its client, if still here, goes with it. */
    public static final void clearMission(int m) {
        int[] client = getEntity(missions[m][1]);
        // The client is removed only if its slot still holds this mission's client: type 2,
        // mission field and trail all match, as the slot may have been reused.
        if (client != null && client[3] == 2 && client[15] == m && client[2] == m + 1) {
            removeEntity(client);
        }
        // Type 0 marks the slot free for updateMissions; ids go to -1 so getEntity reads them as
        // none.
        missions[m] = new int[] {0, -1, 0, -1, -1, 0, 0, 0};
        missionRoutes[m] = 0L;
    }

    /** A horse sold or removed during a race gives its entry back. */
    public static final void cancelRace(int id) {
        int[] horse = entities[id];
        // Field 22's low byte is the race and the next byte the class of the horse's entry.
        raceEntries[horse[22] & 0xff][horse[22] >> 8 & 0xff] = 0;
    }

    /** A horse removed while it runs the lesson course ends the lesson and frees the trainer. */
    public static final void cancelCourse(int id) {
        courseStart = -1;
        courseState = -1;
        // The trainer's link field is cleared so it is no longer tied to the horse.
        int[] companion = getEntity(companionId);
        if (companion != null) {
            companion[12] = -1;
        }
    }

    // ---- texts, events, menus and messages ----

    public static final String getText(int id) {
        // Any id out of range or never loaded reads as an empty string, so callers need not check.
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    public static final void setText(int id, String text) {
        texts[id] = text;
    }

    public static final String replaceToken(String text, String token, String value) {
        // Replaces every occurrence left to right without overlap; example "a<x>b<x>" with "<x>"
        // and "1" gives "a1b1". Text without the token comes back unchanged.
        StringBuffer out = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(token, start)) >= 0) {
            out.append(text.substring(start, found)).append(value);
            start = found + token.length();
        }
        return out.append(text.substring(start)).toString();
    }

    /** Pushes a menu; the menu already on top is refreshed instead. */
    public static final void openMenu(int font, int title, int menu, boolean flag) {
        // Menu 112 names a new foal: a gender is drawn once and only name indices with no matching
        // horse, per hasMatchingHorse, are offered.
        if (menu == 112 && foalCache == null) {
            // a new foal: its gender, and the names not yet taken for it
            foalGender = random(2);
            int free = 0;
            int[] names = new int[breedsByGender[foalGender].length];
            for (int k = 0; k < names.length; k++) {
                if (!GameCanvas.hasMatchingHorse(foalGender, k)) {
                    names[free++] = k;
                }
            }
            foalCache = new int[free];
            System.arraycopy(names, 0, foalCache, 0, free);
        }
        // Reopening the menu already on top only changes its title and keeps its highlighted row.
        if (menuDepth > 0 && menuStack[menuDepth - 1] == menu) {
            menuTitles[menuDepth - 1] = title;
            return;
        }
        menuStack[menuDepth] = menu;
        menuTitles[menuDepth] = title;
        menuSelections[menuDepth] = 0;
        menuDepth++;
    }

    static final void closeMenus(int levels) {
        // Never goes below 0, so closeMenus(99) closes all menus.
        menuDepth = Math.max(0, menuDepth - levels);
    }

    /** Queued; update dispatches the queue in order while no dialog is open. */
    public static final void postEvent(int kind, int a, int b, int c) {
        postEvent(kind, a, b, c, null);
    }

    static final void postEvent(int kind, int a, int b, int c, String text) {
        // A full queue of 64 drops the new event without notice.
        if (eventCount == 64) {
            return;
        }
        // Example: head 62 with 3 queued puts the new event in slot (62 + 3) % 64 = 1.
        int slot = (eventHead + eventCount) % 64;
        events[slot * 4] = kind;
        events[slot * 4 + 1] = a;
        events[slot * 4 + 2] = b;
        events[slot * 4 + 3] = c;
        eventTexts[slot] = text;
        eventCount++;
    }

    static final void dispatchEvents() {
        // Stops as soon as an event opens a dialog; the rest stay queued until dialogKeys closes
        // it.
        while (eventCount > 0 && dialogKind == 0) {
            int slot = eventHead;
            eventHead = (eventHead + 1) % 64;
            eventCount--;
            int kind = events[slot * 4];
            int a = events[slot * 4 + 1];
            int b = events[slot * 4 + 2];
            int c = events[slot * 4 + 3];
            switch (kind) {
                // Yes/no question: a is the text, b the command a yes posts and c that command's
                // first argument.
                case 20:
                    dialogKind = 20;
                    dialogTitle = null;
                    dialogText = getText(a);
                    dialogCommand = b;
                    dialogChoice = c;
                    dialogSelection = 0;
                    break;
                case 21:
                    {
                        // A message uses its attached text if any, else text b; <horse> is filled
                        // from entity c and <cash> from c as an amount in euros.
                        String text = eventTexts[slot] != null ? eventTexts[slot] : getText(b);
                        if (text.indexOf("<horse>") >= 0) {
                            text = replaceToken(text, "<horse>", horseName(getEntity(c)));
                        }
                        if (text.indexOf("<cash>") >= 0) {
                            text = replaceToken(text, "<cash>", new StringBuffer().append(c).append("\u20ac").toString());
                        }
                        dialogKind = 21;
                        dialogTitle = getText(a);
                        dialogText = text;
                        break;
                    }
                case 501:
                    // Closes a + 1 menus, so a posted 501 with a = 0 closes the top one.
                    closeMenus(a + 1);
                    break;
                case 506:
                    closeMenus(99);
                    break;
                default:
                    // Kinds outside the cases and outside 100-143 are dropped.
                    if (kind >= 100 && kind <= 143) {
                        GameCanvas.handleCommand(kind, a, b, c);
                    }
                    break;
            }
        }
    }

    public static final void setListAction(int command) {
        listAction = command;
    }

    /** Banners hide until the dialog closes. */
    public static final void prepareDialog() {
        // drawFarm does not use this flag directly; dialogKeys clears it when the dialog closes.
        bannersHidden = true;
    }

    /** A line at the top for a while; a notice of a kind already showing is not repeated. */
    public static final void showNotice(int text, int kind, int value, boolean flag, boolean replace) {
        // While a notice of the same kind is still counting down, a new one is ignored; a
        // different kind replaces it at once.
        if (noticeTimer > 0 && noticeKind == kind) {
            return;
        }
        // Value is an entity id for <horse>; -1 gives an empty name.
        noticeText = replaceToken(getText(text), "<horse>", horseName(getEntity(value)));
        noticeKind = kind;
        // 60 frames; tick counts down only while the farm runs, not while a menu or dialog is
        // open.
        noticeTimer = 60;
    }

    /** The standing tutorial hint; it marks its step done. */
    public static final void showTutorial(int text, int duration) {
        tutorialHint = text;
        tutorialHintTime = gameTime;
        // Example: hint text 130 sets bit 6. Text ids below 124 are not expected here.
        tutorialFlags |= 1 << text - 124;
    }

    public static final void showCashMessage(String text, String token, String value, int title) {
        // Queued as a message event with the text already built, so it waits behind earlier events
        // and any open dialog.
        postEvent(21, title, 0, 0, replaceToken(text, token, value));
    }

    public static final void showTimedMessage(int text, int ticks) {
        timedText = getText(text);
        timedTimer = ticks;
    }

    public static final void clearPopups() {
        noticeTimer = 0;
        timedTimer = 0;
    }

    /** Wraps text at spaces and "\n" between left and right; align 1 centres the lines. */
    public static final void drawTextBox(Graphics g, String text, int left, int right, int top, int bottom, int colour,
            boolean boxed, int align) {
        // Wraps with the font currently set on g, so callers set the font first.
        Font font = g.getFont();
        String[] lines = new String[24];
        int count = 0;
        int start = 0;
        // Builds at most 24 lines; a line grows word by word until the next word would pass the
        // width or a line break ends it.
        while (start < text.length() && count < 24) {
            int end = start;
            int lineEnd = start;
            while (end <= text.length()) {
                int next = end;
                while (next < text.length() && text.charAt(next) != ' ' && text.charAt(next) != '\n') {
                    next++;
                }
                // The lineEnd > start test keeps a single word wider than the box on its own line
                // instead of looping forever.
                if (font.substringWidth(text, start, next - start) > right - left && lineEnd > start) {
                    break;
                }
                lineEnd = next;
                end = next + 1;
                if (next >= text.length() || text.charAt(next) == '\n') {
                    break;
                }
            }
            lines[count++] = text.substring(start, lineEnd);
            // Skips the space or newline that ended the line.
            start = lineEnd + 1;
        }
        int height = font.getHeight();
        if (boxed) {
            g.setColor(0x302010);
            // The frame is at least bottom - top tall and grows with the line count; passing top
            // as bottom sizes it to the text.
            g.fillRect(left - 4, top - 2, right - left + 8, Math.max(bottom - top, count * height) + 4);
            g.setColor(0xe0c080);
            g.drawRect(left - 4, top - 2, right - left + 8, Math.max(bottom - top, count * height) + 4);
        }
        g.setColor(colour);
        for (int k = 0; k < count; k++) {
            if (align == 1) {
                // Align 1 centres each line between left and right; any other value left-aligns.
                g.drawString(lines[k], (left + right) / 2, top + k * height, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[k], left, top + k * height, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Id 2 is the farm tune and 3 the course tune (looping); the others are single tones. */
    public static final void playSound(int id) {
        try {
            // A looping tune replaces any tune already playing.
            if (id == 2 || id == 3) {
                stopSound();
                // A ToneControl block of six notes played forever; the two tunes differ only in
                // the last note, 72 or 74. Tempo is given as beats per minute divided by four.
                byte[] tune = {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.BLOCK_START, 0, 67, 8, 64, 8, 60, 8,
                        64, 8, 67, 16, (byte) (id == 2 ? 72 : 74), 16, ToneControl.BLOCK_END, 0, ToneControl.PLAY_BLOCK, 0};
                musicPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                musicPlayer.realize();
                ((ToneControl) musicPlayer.getControl("ToneControl")).setSequence(tune);
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            } else {
                // Other ids play one 120 ms tone at volume 60, two semitones higher per id: id 5
                // gives note 70.
                Manager.playTone(60 + id * 2, 120, 60);
            }
        } catch (Throwable t) {
            // no audio on this host: the game goes on silently
        }
    }

    public static final void stopSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
            }
        } catch (Throwable t) {
            // nothing to stop
        }
        // Cleared even when close fails, so the next tune always builds a fresh player.
        musicPlayer = null;
    }

    /** Actions given to GameCanvas.setPendingAction with bit 0x400: 1 opens the main menu. */
    public static final void runAction(int action, boolean flag) {
        // Nothing happens if a menu is already open, for example one the player opened before the
        // title timed out.
        if (action == 1 && menuDepth == 0) {
            openMenu(12, 400, 1, false);
        }
    }

    /** The canvas is hidden: the farm waits in the pause menu. */
    public static final void pause() {
        // The pause menu itself is opened by the next update, not from the platform's callback.
        pauseRequested = true;
        stopSound();
    }

    public static final void resume() {
        // Only the music restarts here; the pause menu opened by pause stays until the player
        // leaves it.
        if (gameStarted && options[2] == 1) {
            playSound(2);
        }
    }

    // ---- keys and the tick ----

    public final void onKeyPressed(int key) {
        int bit = keyBit(key);
        // A press sets both the held bit and the latched bit, so a tap shorter than a frame is
        // still seen once.
        keyBits |= bit;
        pressedBits |= bit;
    }

    public final void onKeyReleased(int key) {
        keyBits &= ~keyBit(key);
    }

    /** Bit 1 down, 2 right, 3 up, 4 left, 5 fire, 6-9 keys 7, 9, 3, 1; 10 left soft, 11 right soft. */
    static final int keyBit(int key) {
        // Negative codes and digit keys both map to the same bits; keys not listed give 0 and are
        // ignored. The mask 0x3fe used by tick covers bits 1-9, which leaves out both soft keys.
        switch (key) {
            case -2:
            case '8':
                return 1 << 1;
            case -4:
            case '6':
                return 1 << 2;
            case -1:
            case '2':
                return 1 << 3;
            case -3:
            case '4':
                return 1 << 4;
            case -5:
            case '5':
                return 1 << 5;
            case '7':
                return 1 << 6;
            case '9':
                return 1 << 7;
            case '3':
                return 1 << 8;
            case '1':
                return 1 << 9;
            case -6:
                return 1 << 10;
            case -7:
                return 1 << 11;
            default:
                return 0;
        }
    }

    /** One frame: events, then the dialog, the menu or the farm. */
    public final void update() {
        frameCounter++;
        // Takes this frame's presses and clears the latch so each press is handled once.
        int pressed = pressedBits;
        pressedBits = 0;
        if (pauseRequested) {
            pauseRequested = false;
            // Opens the pause menu, title 412, only in a running game and only if it is not
            // already on top.
            if (gameStarted && (menuDepth == 0 || menuStack[menuDepth - 1] != 2)) {
                openMenu(12, 412, 2, false);
            }
        }
        // Queued events go first, so a dialog they open takes this frame's keys.
        dispatchEvents();
        if (dialogKind != 0) {
            dialogKeys(pressed);
            return;
        }
        if (menuDepth > 0) {
            menuKeys(pressed);
            return;
        }
        // On the title screen without a menu the farm does not run.
        if (!gameStarted) {
            return;
        }
        // The right soft key pauses the farm.
        if ((pressed & 1 << 11) != 0) {
            openMenu(12, 412, 2, false);
            return;
        }
        if ((pressed & 1 << 5) != 0) {
            // Events posted by interact are dispatched right away; if they opened a dialog or menu
            // the farm skips its tick this frame.
            interact();
            dispatchEvents();
            if (dialogKind != 0 || menuDepth > 0) {
                return;
            }
        }
        tick();
    }

    /** The farm's rules for one frame. */
    static final void tick() {
        gameTime++;
        if (!courseMode) {
            // Steering uses held keys, so movement continues while a key stays down; during a ride
            // the course horse moves instead.
            GameCanvas.steerPlayer(keyBits & 0x3fe);
        }
        GameCanvas.updateMovement();
        GameCanvas.updateEntities();
        GameCanvas.advanceCycle();
        GameCanvas.updateSeasonal();
        GameCanvas.updateBreeding();
        // Missions and the course run after movement so they see this frame's positions.
        updateMissions();
        updateCourse();
        if (!courseMode) {
            // Puts the view back on the player every frame outside a ride.
            cameraTarget = player;
        }
        // The flag is consumed so the notice shows once per request.
        if (supplyEmpty == 1) {
            supplyEmpty = 0;
            showNotice(475, 13, -1, false, true);
        }
        if (noticeTimer > 0) {
            noticeTimer--;
        }
        if (timedTimer > 0) {
            timedTimer--;
        }
    }

    static final void dialogKeys(int pressed) {
        // Any direction flips between the two answers of a yes/no dialog.
        if (dialogKind == 20 && (pressed & (1 << 1 | 1 << 2 | 1 << 3 | 1 << 4)) != 0) {
            dialogSelection = 1 - dialogSelection;
        }
        // Fire or left soft means yes only on the left answer; a message has no answer and just
        // closes.
        boolean yes = (pressed & (1 << 5 | 1 << 10)) != 0 && (dialogKind == 21 || dialogSelection == 0);
        // The right soft key also closes a dialog, but never as yes.
        if ((pressed & (1 << 5 | 1 << 10 | 1 << 11)) != 0) {
            int kind = dialogKind;
            dialogKind = 0;
            bannersHidden = false;
            // The yes command is queued, then dispatched at once so it runs this frame.
            if (kind == 20 && yes) {
                postEvent(dialogCommand, dialogChoice, 0, 0);
            }
            dispatchEvents();
        }
    }

    static final void menuKeys(int pressed) {
        int depth = menuDepth - 1;
        int menu = menuStack[depth];
        // Rows are rebuilt from game state every frame, so they follow changes made by earlier
        // commands.
        buildMenu(menu, menuTitles[depth]);
        // The info screen has no rows: any key closes it.
        if (menu == 9) {
            if (pressed != 0) {
                closeMenus(1);
            }
            return;
        }
        // If the menu lost rows the highlight moves to the last one, or 0 when empty.
        if (menuSelections[depth] >= itemCount) {
            menuSelections[depth] = Math.max(0, itemCount - 1);
        }
        if ((pressed & 1 << 3) != 0 && itemCount > 0) {
            // Up wraps: with 4 rows, up from row 0 goes to row 3.
            menuSelections[depth] = (menuSelections[depth] + itemCount - 1) % itemCount;
        }
        if ((pressed & 1 << 1) != 0 && itemCount > 0) {
            menuSelections[depth] = (menuSelections[depth] + 1) % itemCount;
        }
        if ((pressed & (1 << 5 | 1 << 10)) != 0 && itemCount > 0) {
            select(menu, itemCommands[menuSelections[depth]], itemChoices[menuSelections[depth]]);
        } else if ((pressed & 1 << 11) != 0 && menu != 1 && menu != 3 && menu != 112) {
            postEvent(501, 0, 0, 0);
        }
        dispatchEvents();
    }

    static final void addItem(String label, int command, int choice) {
        itemLabels[itemCount] = label;
        itemCommands[itemCount] = command;
        itemChoices[itemCount] = choice;
        itemCount++;
    }

    static final void addItem(int text, int command, int choice) {
        addItem(getText(text), command, choice);
    }

    /** The horse a menu speaks of: horseList[selectedIndex], or entities[selectedIndex] without a list. */
    static final int[] selectedHorse() {
        // Both indexing modes rely on selectedIndex having been set for the list or entity that
        // menu shows.
        return horseList != null ? horseList[selectedIndex] : entities[selectedIndex];
    }

    static final boolean waitingClients() {
        for (int m = 0; m < 3; m++) {
            int[] client = getEntity(missions[m][1]);
            // A client counts as waiting only in state 2, reached in stopEntity after its walk in.
            if (missions[m][0] > 0 && client != null && client[16] == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the items of a menu. Commands 100-143 go to GameCanvas with the item's choice; the
     * engine's own are 1000 and up. Items whose command would read a missing horse are left out.
     */
    static final void buildMenu(int menu, int title) {
        itemCount = 0;
        menuText = null;
        // True while the player leads a horse; some place menus offer a row only then.
        boolean led = player != null && player[12] >= 0;
        switch (menu) {
            case 1:
            case 2:
                if (menu == 1) {
                    // Menu 1 is the main menu and menu 2 the pause menu; they differ only in the
                    // first row.
                    addItem(402, 1015, 0);
                } else {
                    addItem(406, 1016, 0);
                }
                // The option rows show their state with text 407 or 408 and toggle through
                // commands 1012 and 1013.
                addItem(new StringBuffer(getText(403)).append(": ").append(getText(options[3] == 1 ? 407 : 408)).toString(), 1012, 0);
                addItem(new StringBuffer(getText(404)).append(": ").append(getText(options[2] == 1 ? 407 : 408)).toString(), 1013, 0);
                addItem(405, 1014, 0);
                break;
            case 3:
                addItem(410, 141, 0);
                addItem(411, 142, 0);
                break;
            case 4:
                for (int k = 0; k < 8; k++) {
                    // Row k shows race raceSchedule[k] in class k / 2, so two races per class.
                    addItem(new StringBuffer(getText(raceNameIds[raceSchedule[k]])).append(" - ")
                            .append(getText(raceClassNameIds[k / 2])).toString(), 127, k);
                }
                break;
            case 5:
                for (int m = 0; m < 3; m++) {
                    int[] client = getEntity(missions[m][1]);
                    if (missions[m][0] > 0 && client != null && client[16] == 2) {
                        // A waiting client's row label depends on the mission type: text 485 +
                        // type.
                        addItem(485 + missions[m][0], 131, m);
                    }
                }
                break;
            case 6:
                menuText = getText(512);
                for (int k = 0; k < 10; k++) {
                    addItem(raceNameIds[k], 135, k);
                }
                break;
            case 7:
                for (int b = 0; b < 10; b++) {
                    // Only unlocked boxes 0-9 are listed; an empty box shows text 456.
                    if ((stableBoxes[b][1] >> 17 & 1) == 1) {
                        int occupant = placeOccupants[stableBoxes[b][0]];
                        addItem(new StringBuffer(getText(135)).append(" ").append(b + 1).append(": ")
                                .append(occupant >= 0 ? horseName(entities[occupant]) : getText(456)).toString(), 110, b);
                    }
                }
                break;
            case 8:
                for (int k = 0; k < 4; k++) {
                    addItem(new StringBuffer(getText(foodNameIds[k])).append(" ").append(itemPrices[k]).append("\u20ac")
                            .toString(), 106, k);
                }
                break;
            case 101:
                placeItems(title, led);
                break;
            case 103:
                for (int k = 0; horseList != null && k < horseList.length; k++) {
                    if (horseList[k] != null) {
                        addItem(horseName(horseList[k]), listAction, k);
                    }
                }
                break;
            case 104:
                addItem(438, 103, 0);
                addItem(440, 1011, 0);
                break;
            case 106:
                for (int k = 0; k < 4; k++) {
                    addItem(new StringBuffer(getText(foodNameIds[k])).append(" (").append(itemCounts[k]).append(")").toString(),
                            108, k);
                }
                break;
            case 107:
                {
                    int word = stableBoxes[selectedBox][1];
                    // Shows hay from bits 0-6, feed from bits 9-15 and cleanliness from bits 18-24
                    // of the box word.
                    menuText = new StringBuffer(getText(512)).append("\n").append(getText(443)).append(" ").append(word & 0x7f)
                            .append("  ").append(getText(444)).append(" ").append(word >> 9 & 0x7f).append("  ")
                            .append(getText(442)).append(" ").append(word >> 18 & 0x7f).toString();
                    addItem(442, 111, 0);
                    addItem(443, 112, 0);
                    addItem(444, 112, 1);
                    // Rows 117-119 need a horse in a box 0-9 and bit 16 of the box word set.
                    if (selectedBox < 10 && placeOccupants[stableBoxes[selectedBox][0]] >= 0 && (word >> 16 & 1) == 1) {
                        addItem(445, 117, 0);
                        addItem(446, 118, 0);
                        addItem(447, 119, 0);
                    }
                    break;
                }
            case 110:
                addItem(440, 1011, 0);
                break;
            case 112:
                menuText = getText(470 + foalGender);
                // Each row names the foal with one free name; the choice is the name index.
                for (int k = 0; k < foalCache.length; k++) {
                    addItem(breedsByGender[foalGender][foalCache[k]], 121, foalCache[k]);
                }
                break;
            case 113:
                menuText = getText(512);
                addItem(439, 124, 0);
                break;
            case 114:
                addItem(439, 115, 0);
                addItem(440, 1011, 0);
                break;
            case 115:
            case 121:
            case 125:
            case 126:
                {
                    int[] horse = selectedHorse();
                    menuText = menu == 125 ? getText(517) : horseName(horse);
                    // Row 139 is left out when field 18 is 98 or more.
                    if (horse[18] < 98) {
                        addItem(menu == 125 ? 448 : 441, 139, 0);
                    }
                    addItem(440, 1011, 0);
                    // Menu 115 adds rows 117-119 for a horse in zone 2 standing in a box below 10;
                    // menu 125 adds them for a horse in box 10.
                    if (menu == 115 && horse[11] == 2 && horse[18] < 10 || menu == 125 && horse[18] == 10) {
                        addItem(445, 117, 0);
                        addItem(446, 118, 0);
                        addItem(447, 119, 0);
                    }
                    break;
                }
            case 117:
                {
                    int[] horse = entities[selectedIndex];
                    // Field 22 holds race and class in its low two bytes and, from bit 16, the
                    // number shown after text 458.
                    menuText = new StringBuffer(horseName(horse)).append("\n").append(getText(raceNameIds[horse[22] & 0xff]))
                            .append("\n").append(getText(raceClassNameIds[horse[22] >> 8 & 0xff])).append("\n").append(getText(458))
                            .append(": ").append(horse[22] >> 16).append("\n").append(getText(469)).append(": ").append(prizeMoney)
                            .append("\u20ac").toString();
                    addItem(413, 1017, 0);
                    break;
                }
            case 122:
                addItem(449, 122, 1);
                addItem(450, 122, 0);
                break;
            case 124:
                menuText = missionTerms(selectedMission);
                addItem(451, 132, 0);
                addItem(452, 133, 0);
                break;
            default:
                break;
        }
    }

    /** The place menu's items follow its title: 300 + zone, or 316 the open market. */
    static final void placeItems(int title, boolean led) {
        // Title 300 + n picks zone n's rows; each row depends on the current state, such as a led
        // horse or horses present.
        switch (title) {
            case 300:
                if (waitingClients()) {
                    addItem(420, 1002, 0);
                }
                if (led) {
                    addItem(421, 109, 0);
                }
                break;
            case 301:
                addItem(422, 137, 0);
                addItem(423, 1001, 0);
                // Horses of any zone, owned only, for command 1003 with choice 9999.
                if (countHorses(5, 9999, -1, true) > 0) {
                    addItem(424, 1003, 9999);
                }
                if (waitingClients()) {
                    addItem(420, 1002, 0);
                }
                if (activeMission >= 0) {
                    addItem(425, 1009, 0);
                }
                break;
            case 302:
                addItem(426, 1006, 0);
                if (countHorses(5, 2, -1, false) > 0) {
                    addItem(427, 1003, 2);
                }
                addItem(428, 1010, 0);
                if (led) {
                    addItem(429, 109, 0);
                }
                break;
            case 303:
                addItem(430, 129, 0);
                if (countHorses(5, 3, -1, false) > 0) {
                    addItem(427, 1003, 3);
                }
                if (led) {
                    addItem(421, 109, 0);
                }
                break;
            case 304:
                addItem(431, 1007, 0);
                addItem(432, 1008, 0);
                break;
            case 305:
                if (breedingHorses[0] != null && breedingHorses[1] != null && breedingHorses[2] == null) {
                    addItem(433, 134, 0);
                }
                if (breedingHorses[0] != null || breedingHorses[1] != null || breedingHorses[2] != null) {
                    addItem(434, 1005, 0);
                }
                addItem(435, 110, 10);
                if (led) {
                    addItem(421, 109, 0);
                }
                break;
            case 306:
                // one lesson at a time: the course and the trainer are shared
                if ((led || countHorses(5, 6, -1, false) > 0) && courseState < 0) {
                    addItem(436, 102, 0);
                }
                if (countHorses(5, 6, -1, false) > 0) {
                    addItem(437, 101, 1);
                    addItem(427, 1004, 6);
                }
                break;
            case 316:
                addItem(438, 123, 0);
                addItem(439, 124, 0);
                break;
            default:
                break;
        }
    }

    /** The offer on top of menu 124, its tokens filled from the mission's fields. */
    static final String missionTerms(int m) {
        int[] mission = missions[m];
        // Text 479 + type is the offer; tokens missing from a text are left alone by replaceToken.
        String text = getText(479 + mission[0]);
        text = replaceToken(text, "<horse>", horseName(getEntity(mission[3])));
        if (mission[0] == 1) {
            // Only type 1 has a second horse, the stallion whose id is in field 4.
            text = replaceToken(text, "<horse2>", horseName(getEntity(mission[4])));
        }
        // Field 4 is a stat index for type 2 and a skill index for types 3 and 4; the % 10 keeps
        // other values inside the ten names.
        text = replaceToken(text, "<stat>", getText(460 + mission[4]));
        text = replaceToken(text, "<skill>", getText(raceNameIds[mission[4] % 10]));
        text = replaceToken(text, "<target>", String.valueOf(mission[5]));
        text = replaceToken(text, "<cash>", new StringBuffer().append(mission[6]).append("\u20ac").toString());
        return replaceToken(text, "<reward>", new StringBuffer().append(mission[7]).append("\u20ac").toString());
    }

    /** Carries out a menu item. */
    static final void select(int menu, int command, int choice) {
        // Commands 1000 and up are carried out here and return; every other command falls through
        // to be posted with the row's choice.
        switch (command) {
            case 1001:
                openMenu(12, 423, 4, false);
                return;
            case 1002:
                openMenu(12, 420, 5, false);
                return;
            case 1003:
            case 1004:
                // Choice is the zone; 9999 lists owned horses of any zone. Rows then post 126 or
                // 138 with the row index.
                horseList = collectHorses(5, choice, -1, choice == 9999);
                setListAction(command == 1003 ? 126 : 138);
                openMenu(12, choice == 9999 ? 424 : 427, 103, false);
                return;
            case 1005:
                // selectedBox 10 makes the list's actions apply to the meadow box.
                GameCanvas.collectBreedingHorses();
                selectedBox = 10;
                setListAction(120);
                openMenu(12, 434, 103, false);
                return;
            case 1006:
                openMenu(12, 426, 7, false);
                return;
            case 1007:
                openMenu(12, 431, 8, false);
                return;
            case 1008:
                openMenu(12, 304, 106, false);
                return;
            case 1009:
                // The reward is put into text slot 513 so the yes/no event can name it by id; yes
                // posts 143.
                setText(513, replaceToken(getText(453), "<cash>",
                        new StringBuffer().append(missions[activeMission][7]).append("\u20ac").toString()));
                postEvent(20, 513, 143, 0);
                return;
            case 1010:
                postEvent(20, 454, 114, 0);
                return;
            case 1011:
                infoHorse = selectedHorse();
                openMenu(12, 440, 9, false);
                return;
            case 1012:
                // Both toggles flip between 0 and 1.
                options[3] = 1 - options[3];
                return;
            case 1013:
                options[2] = 1 - options[2];
                // Switching music on starts the farm tune only in a running game; switching it
                // off, or on at the title, stops any tune.
                if (options[2] == 1 && gameStarted) {
                    playSound(2);
                } else {
                    stopSound();
                }
                return;
            case 1014:
                GameCanvas.running = false;
                stopSound();
                // Stops the loop and sound before ending the MIDlet, as destroyApp does.
                midlet.notifyDestroyed();
                return;
            case 1015:
                newGame();
                return;
            case 1016:
            case 1017:
                closeMenus(1);
                return;
            case 117:
            case 118:
            case 119:
            case 139:
                // these commands read horseList[selectedIndex]: it must hold the menu's horse
                if (menu == 107) {
                    horseList = new int[][] {entities[placeOccupants[stableBoxes[selectedBox][0]]]};
                    selectedIndex = 0;
                } else if (horseList == null) {
                    horseList = new int[][] {entities[selectedIndex]};
                    selectedIndex = 0;
                }
                // From menu 115 the horse's field 18, its box, becomes the selected box.
                if (menu == 115 && command != 139) {
                    selectedBox = horseList[selectedIndex][18];
                }
                break;
            case 141:
            case 142:
                // The tutorial choice menu closes before its answer is posted.
                closeMenus(1);
                break;
            default:
                break;
        }
        // The choice becomes the command's first argument, as GameCanvas.handleCommand receives
        // it.
        postEvent(command, choice, 0, 0);
    }

    // ---- the farm: fire, missions and the course ----

    /**
     * Fire in the farm: at a course entrance with a led horse the course starts; next to a horse
     * of the player's zone its menu opens, next to a waiting client its offer; else the place menu.
     */
    static final void interact() {
        if (courseMode) {
            // During a ride fire is the jump key; field 23 nonzero means a jump is under way, so a
            // second press does nothing.
            int[] horse = entities[player[12]];
            if (!courseFinished && horse[23] == 0) {
                // Field 25 is the step moveEntity uses each frame; each jump adds 4, and
                // courseBonus marks it for the next jump point.
                horse[25] += 4;
                GameCanvas.startJump(horse);
                courseBonus = 1;
            }
            return;
        }
        // In state 4 the player ignores fire.
        if (player[6] == 4) {
            return;
        }
        if (player[12] >= 0 && courseState < 0) {
            int location = 0;
            // The two course entrances are at the centres of tiles (8, 30) and (26, 29); within 20
            // pixels of one, a led horse starts a ride.
            if (isNear(player[0], player[1], 8 * 12 + 6, 30 * 12 + 6, 20)) {
                location = 1;
            } else if (isNear(player[0], player[1], 26 * 12 + 6, 29 * 12 + 6, 20)) {
                location = 2;
            }
            if (location > 0) {
                startCourse(entities[player[12]], location);
                return;
            }
        }
        int best = -1;
        // Only targets within 26 pixels count, as the limit is 26 squared plus 1 and the test is
        // strict.
        int bestDistance = 26 * 26 + 1;
        for (int i = 0; i < 180; i++) {
            int[] e = entities[i];
            // Candidates are horses in the player's zone other than the led one and not in state
            // 98, and waiting clients.
            if (e != null && i != player[12] && e[11] == player[11] && (e[3] == 5 && e[18] != 98 || e[3] == 2 && e[16] == 2)) {
                int distance = distanceSquared(player[0], player[1], e[0], e[1]);
                if (distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
        }
        if (best >= 0 && entities[best][3] == 5) {
            // Clearing the list makes selectedHorse read the event's entity id.
            horseList = null;
            postEvent(126, best, 1, 0);
        } else if (best >= 0) {
            // A client's field 15 is its mission slot.
            postEvent(131, entities[best][15], 0, 0);
        } else {
            // Nothing near: the place menu of the player's zone opens.
            postEvent(100, player[11], 0, 0);
        }
    }

    /** The led horse runs the course points from the first course place; fire makes it jump. */
    static final void startCourse(int[] horse, int location) {
        courseLocation = location;
        courseMode = true;
        courseFinished = false;
        // The course is a run of consecutive places starting at the one GameCanvas finds for type
        // 8.
        courseStart = GameCanvas.findFreeSlotOfType(8);
        courseProgress = courseStart;
        courseScore = 0;
        courseFaults = 0;
        courseTimer = 0;
        courseBonus = 0;
        GameCanvas.setActivity(horse, 12, -1, 9999);
        horse[6] = 6;
        horse[11] = 6;
        horse[13] = courseStart;
        // The horse starts 12 pixels to the right of the first point; the x is read as a signed
        // 16-bit value.
        horse[0] = (short) (places[courseStart * 2 + 1] >>> 16) + 12;
        horse[1] = (short) (places[courseStart * 2 + 1] & 0xffff);
        horse[9] = 1;
        horse[10] = 1;
        horse[17] = 1;
        horse[23] = 0;
        // Ride speed starts at 4 pixels per frame, the same amount each jump adds.
        horse[25] = 4;
        cameraTarget = horse;
        showTimedMessage(477, 40);
        if (options[2] == 1) {
            playSound(3);
        }
    }

    /**
     * Moves the course horse (updateMovement skips horses in course mode). Reaching a jump point (+4,
     * +8, +11) with the player's jump under way scores, without one is a fault; back at the start
     * the ride ends with its result and command 130.
     */
    static final void updateCourse() {
        if (!courseMode || courseFinished) {
            return;
        }
        int[] horse = entities[player[12]];
        courseTimer++;
        // The horse moves itself here, and the player rides it.
        GameCanvas.moveEntity(horse, horse[25]);
        player[0] = horse[0];
        // One pixel lower than the horse so the back-to-front sort in drawFarm paints the rider in
        // front.
        player[1] = horse[1] + 1;
        // Field 13 is the point the horse is at; a change means it reached a new one.
        if (horse[13] != courseProgress) {
            int point = horse[13] - courseStart;
            // Points 4, 8 and 11 past the start are jumps: a jump under way scores 10, none is a
            // fault.
            if (point == 4 || point == 8 || point == 11) {
                if (courseBonus > 0) {
                    courseScore += 10;
                } else {
                    courseFaults++;
                }
            }
            // Cleared at every point, so a jump counts only for the next point reached.
            courseBonus = 0;
            courseProgress = horse[13];
            // Offset 0 means the horse is back at the start and the ride is over.
            if (point == 0) {
                courseFinished = true;
                // Shows score, faults and time in the same units as the ride display, timer / 10;
                // command 130 follows after the 3000 delay.
                setText(514, replaceToken(replaceToken(replaceToken(getText(473), "<score>", String.valueOf(courseScore)),
                        "<faults>", String.valueOf(courseFaults)), "<time>", String.valueOf(courseTimer / 10)));
                showTimedMessage(514, 30);
                canvas.setPendingAction(3000, 130, false);
            }
        }
    }

    /**
     * Each new day: warnings are allowed again, an active mission of type 2, 3 or 5 is checked,
     * and a free slot may get a new mission whose client walks in from the farm gate.
     */
    static final void updateMissions() {
        // Runs once per 600-frame day, including frame 0.
        if (gameTime % 600 != 0) {
            return;
        }
        warningsEnabled = true;
        // not while the player rides the course or walks to a horse, who may be the mission's
        if (activeMission >= 0 && !courseMode && player[6] != 4) {
            int[] mission = missions[activeMission];
            int[] horse = getEntity(mission[3]);
            // Type 2 needs a stat, type 3 a skill and type 5 field 32 to reach the target in field
            // 5.
            if (horse != null && (mission[0] == 2 && GameCanvas.getStat(horse, mission[4]) >= mission[5]
                    || mission[0] == 3 && GameCanvas.getSecondaryStat(horse, mission[4]) >= mission[5]
                    || mission[0] == 5 && horse[32] >= mission[5])) {
                String text = replaceToken(getText(485), "<horse>", horseName(horse));
                // The local mission array survives clearMission, which stores a new array in the
                // slot, so its reward is still read below.
                addMoney(mission[7]);
                GameCanvas.removeHorse(horse);
                clearMission(activeMission);
                missionHorse = null;
                activeMission = -1;
                showCashMessage(text, "<cash>", new StringBuffer().append(mission[7]).append("\u20ac").toString(), 164);
            }
        }
        // Only the lowest free slot is considered, and it gets a mission half the time, so at most
        // one new mission a day.
        for (int m = 0; m < 3; m++) {
            if (missions[m][0] == 0) {
                if (random(2) == 0) {
                    createMission(m);
                }
                return;
            }
        }
    }

    static final void createMission(int m) {
        int type = randomRange(1, 5);
        int stallion = -1;
        // Type 1 needs an owned horse with gender bit 0 clear; the last one found is chosen.
        // Without one the mission becomes type 2.
        for (int i = 0; i < 180 && type == 1; i++) {
            if (matches(entities[i], 5, 9999, true) && (entities[i][27] & 1) == 0) {
                stallion = i;
            }
        }
        if (type == 1 && stallion < 0) {
            type = 2;
        }
        // The client appears at the centre of node 0's tile.
        int[] client = spawnEntityAt(2, (int) (routeNodes[0] >>> 24 & 0xffL) * 12 + 6, (int) (routeNodes[0] >>> 16 & 0xffL) * 12 + 6);
        client[2] = 1 + m;
        client[15] = m;
        client[16] = 1;
        // Field 17 first points to the client itself, which stopEntity skips when removing a
        // horse.
        client[17] = entityId(client);
        int[] mission = missions[m];
        mission[0] = type;
        mission[1] = entityId(client);
        mission[3] = -1;
        // Fee 200-500 and reward 1000-3000, in steps of 100.
        mission[6] = randomRange(2, 5) * 100;
        mission[7] = randomRange(10, 30) * 100;
        GameCanvas.clearHistory(client);
        // Every type but 4 brings a horse, created at the client's position with field 24 set to
        // its tile index and mounted on the client.
        if (type != 4) {
            int[] horse = GameCanvas.createHorse(type == 1 ? 1 : -1, -1, 2);
            horse[0] = client[0];
            horse[1] = client[1];
            horse[24] = horse[1] / 12 * mapWidth + horse[0] / 12;
            GameCanvas.mountHorse(horse, client);
            client[17] = entityId(horse);
            mission[3] = client[17];
        }
        switch (type) {
            case 1:
                mission[4] = stallion;
                break;
            case 2:
                {
                    int[] horse = entities[mission[3]];
                    // Type 2 picks stat 2, 3, 5 or 6, lowers it to 15-35 and sets the target at
                    // 60-80.
                    mission[4] = new int[] {2, 3, 5, 6}[random(4)];
                    GameCanvas.setStat(horse, mission[4], randomRange(15, 35));
                    mission[5] = randomRange(60, 80);
                    break;
                }
            case 3:
                mission[4] = random(10);
                // Type 3 asks for 10-25 more in a random skill, never more than 99.
                mission[5] = Math.min(99, GameCanvas.getSecondaryStat(entities[mission[3]], mission[4]) + randomRange(10, 25));
                break;
            case 4:
                mission[4] = random(10);
                mission[5] = randomRange(20, 50);
                break;
            default:
                mission[4] = 0;
                // Type 5 compares field 32 with 500-2000 when the day's check runs.
                mission[5] = randomRange(5, 20) * 100;
                break;
        }
        // The client walks to node 5, following the branch choices packed into the route.
        missionRoutes[m] = planRoute(client[0], client[1], 5, client);
    }

    // ---- drawing ----

    /** Ground colours by the tile word's colour index (bits 16-23). */
    static final int[] GROUND_COLOURS = {0x4a8c3a, 0x5aa040, 0xc8b27a, 0xa0703c, 0xb89a60, 0xe0c860, 0x6cbf4a, 0xe2cf9a,
        0x6b4a2b, 0x8b5a2b, 0x9a9a9a, 0x9c8c78};
    /**
     * Coat colours; drawHorse picks one with (field 26 & 7) % 3.
     */
    static final int[] HORSE_COLOURS = {0x8b4513, 0x303030, 0xd8d0c0};

    public final void draw(Graphics g) {
        g.setFont(fonts[0]);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Without a game the title screen shows text 400, with prompt 401 only while no menu
        // covers it.
        if (!gameStarted) {
            g.setColor(0x3a6a2a);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(fonts[2]);
            drawTextBox(g, getText(400), 10, screenWidth - 10, screenHeight / 3, screenHeight / 3, 0xfff0c0, false, 1);
            g.setFont(fonts[0]);
            if (menuDepth == 0) {
                drawTextBox(g, getText(401), 10, screenWidth - 10, screenHeight * 2 / 3, screenHeight * 2 / 3, 0xffffff, false, 1);
            }
        } else {
            drawFarm(g);
        }
        g.setFont(fonts[0]);
        // Reset as drawFarm narrows the clip to the map view.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (menuDepth > 0) {
            drawMenu(g);
        }
        if (dialogKind != 0) {
            drawDialog(g);
        }
    }

    static final void drawFarm(Graphics g) {
        int viewHeight = screenHeight - uiSizes[30];
        // Keeps the view inside the map: on a 40-tile (480-pixel) map with a 176-pixel screen,
        // cameraX stays between 0 and 304.
        int cameraX = Math.max(0, Math.min(mapWidth * 12 - screenWidth, cameraTarget[0] - screenWidth / 2));
        // Centres 12 pixels above the target's point, as figures extend up from their feet; the
        // status bar is left out of the view height.
        int cameraY = Math.max(0, Math.min(mapHeight * 12 - viewHeight, cameraTarget[1] - 12 - viewHeight / 2));
        g.setClip(0, 0, screenWidth, viewHeight);
        for (int row = cameraY / 12; row <= (cameraY + viewHeight) / 12 && row < mapHeight; row++) {
            for (int col = cameraX / 12; col <= (cameraX + screenWidth) / 12 && col < mapWidth; col++) {
                int tile = tiles[row * mapWidth + col];
                int x = col * 12 - cameraX;
                int y = row * 12 - cameraY;
                g.setColor(GROUND_COLOURS[(tile >> 16 & 0xff) % GROUND_COLOURS.length]);
                g.fillRect(x, y, 12, 12);
                // Blocked tiles get an outline; gate tiles get two posts and, while closed, two
                // bars.
                if ((tile & 0xf) == 1) {
                    g.setColor(0x402a18);
                    g.drawRect(x, y, 11, 11);
                } else if ((tile & 0xf) == 3) {
                    g.setColor(0x5a3a1a);
                    g.fillRect(x, y, 2, 12);
                    g.fillRect(x + 10, y, 2, 12);
                    if (!isGateActive(tile >>> 4 & 0x7f)) {
                        g.setColor(0xa06a30);
                        g.fillRect(x, y + 3, 12, 3);
                        g.fillRect(x, y + 8, 12, 2);
                    }
                }
            }
        }
        // entities from back to front
        int[] order = new int[180];
        int count = 0;
        for (int i = 0; i < 180; i++) {
            int[] e = entities[i];
            // Skips parked entities at negative coordinates and horses in state 98 or in zone 9.
            if (e != null && e[0] >= 0 && e[1] >= 0 && !(e[3] == 5 && (e[18] == 98 || e[11] == 9))) {
                int k = count++;
                // Insertion sort by y, so lower entities are drawn later and appear in front;
                // equal y keeps slot order.
                while (k > 0 && entities[order[k - 1]][1] > e[1]) {
                    order[k] = order[k - 1];
                    k--;
                }
                order[k] = i;
            }
        }
        for (int k = 0; k < count; k++) {
            int[] e = entities[order[k]];
            int x = e[0] - cameraX;
            int y = e[1] - cameraY;
            // The margins are wider above and below because shapes reach up to about 24 pixels
            // above their point.
            if (x < -30 || x > screenWidth + 30 || y < -10 || y > viewHeight + 40) {
                continue;
            }
            switch (e[3]) {
                case 1:
                case 2:
                    drawPerson(g, e, x, y);
                    break;
                case 3:
                    g.setColor(e[13] == 69 ? 0xff3050 : e[13] == 70 ? 0x80d0ff : 0xffffff);
                    // Effects are small squares whose offset follows field 7's frame bits.
                    g.fillRect(x - 2 + (e[7] & 1), y - 2 - (e[7] >> 1), 4, 4);
                    break;
                case 4:
                    drawObject(g, spawnData[e[11]][3], x, y);
                    break;
                case 5:
                    drawHorse(g, e, x, y);
                    break;
                default:
                    break;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int line = fonts[0].getHeight();
        if (noticeTimer > 0) {
            drawTextBox(g, noticeText, 6, screenWidth - 6, 2, 2, 0xffffff, true, 1);
        }
        // The hint stays while the tutorial runs, else for 600 frames; it sits under the notice
        // when both show.
        if (tutorialHint >= 0 && (tutorialActive || gameTime - tutorialHintTime < 600)) {
            drawTextBox(g, getText(tutorialHint), 6, screenWidth - 6, noticeTimer > 0 ? line * 2 + 8 : 2, 0, 0xa0ffa0, true, 0);
        }
        if (timedTimer > 0) {
            drawTextBox(g, timedText, 6, screenWidth - 6, viewHeight / 2, viewHeight / 2, 0xffff80, true, 1);
        }
        if (courseMode) {
            g.setColor(0xffffff);
            g.drawString(new StringBuffer().append(courseScore).append("  x").append(courseFaults).append("  ")
                    .append(courseTimer / 10).append("s").toString(), screenWidth - 4, viewHeight - line - 2, Graphics.TOP | Graphics.RIGHT);
        }
        GameCanvas.drawBanner(g);
        g.setFont(fonts[0]);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x302010);
        g.fillRect(0, viewHeight, screenWidth, uiSizes[30]);
        g.setColor(0xffe0a0);
        g.drawString(new StringBuffer().append(money).append("\u20ac").toString(), 3, viewHeight + 2, Graphics.TOP | Graphics.LEFT);
        // Day number starts at 1: gameTime 0-599 is day 1.
        g.drawString(new StringBuffer(getText(472)).append(" ").append(gameTime / 600 + 1).toString(), screenWidth / 2,
                viewHeight + 2, Graphics.TOP | Graphics.HCENTER);
        // Player field 13 packs two 7-bit values shown as a/b.
        g.drawString(new StringBuffer().append(player[13] & 0x7f).append("/").append(player[13] >> 7 & 0x7f).toString(),
                screenWidth - 3, viewHeight + 2, Graphics.TOP | Graphics.RIGHT);
    }

    static final void drawPerson(Graphics g, int[] e, int x, int y) {
        // Legs swing by one pixel: odd field 10 gives +1, even positive -1, and 0 stands still.
        int step = e[10] > 0 ? (e[10] & 1) * 2 - 1 : 0;
        g.setColor(0x303030);
        g.drawLine(x - 2, y - 5, x - 2 + step, y);
        g.drawLine(x + 2, y - 5, x + 2 - step, y);
        g.setColor(e[3] == 1 ? 0x2050c0 : entityId(e) == companionId ? 0xc03030 : 0x30a050);
        g.fillRect(x - 3, y - 14, 7, 9);
        g.setColor(0xf0c090);
        g.fillArc(x - 3, y - 20, 7, 7, 0, 360);
    }

    static final void drawHorse(Graphics g, int[] e, int x, int y) {
        // The foal is drawn at size 2 instead of 3.
        boolean foal = e == breedingHorses[2] && breedingStage >= 0;
        int size = foal ? 2 : 3;
        // A horse in a jump is lifted 8 pixels above its shadow.
        int lift = e[23] != 0 ? 8 : 0;
        if (lift > 0) {
            g.setColor(0x404040);
            g.fillArc(x - 3 * size, y - 2, 6 * size, 4, 0, 360);
        }
        y -= lift;
        int step = e[10] > 0 ? e[10] % 2 * 2 - 1 : 0;
        g.setColor(0x202020);
        g.drawLine(x - 2 * size, y - 4, x - 2 * size + step, y);
        g.drawLine(x + 2 * size, y - 4, x + 2 * size - step, y);
        g.setColor(HORSE_COLOURS[(e[26] & 7) % 3]);
        g.fillArc(x - 3 * size, y - 4 - 3 * size, 6 * size, 3 * size + 1, 0, 360);
        // Directions 3, 4 and 7 face left and 1, 5 and 6 face right, matching directionToward's
        // codes; 0 and 2 face the viewer.
        int facing = e[9] == 3 || e[9] == 4 || e[9] == 7 ? -1 : e[9] == 1 || e[9] == 5 || e[9] == 6 ? 1 : 0;
        int headX = x + facing * 3 * size - size;
        g.fillRect(headX, y - 6 - 4 * size, 2 * size, 3 * size);
        g.setColor(0x201008);
        // The mane sits on the side away from the facing direction.
        g.fillRect(headX + (facing < 0 ? size : 0), y - 6 - 4 * size, size, 2 * size);
    }

    static final void drawObject(Graphics g, int type, int x, int y) {
        // Shapes follow the spawn record's type; types without a case are drawn as a post with a
        // sign.
        switch (type) {
            case 40:
                g.setColor(0x6b4a2b);
                g.fillRect(x - 2, y - 8, 4, 8);
                g.setColor(0x2f7a2a);
                g.fillArc(x - 9, y - 24, 18, 18, 0, 360);
                break;
            case 41:
                g.setColor(0x6b4a2b);
                g.fillRect(x - 10, y - 6, 20, 7);
                g.setColor(0x4090e0);
                g.fillRect(x - 8, y - 5, 16, 3);
                break;
            case 42:
                g.setColor(0xe8d070);
                g.fillRect(x - 9, y - 12, 18, 12);
                g.setColor(0xa08030);
                g.drawRect(x - 9, y - 12, 18, 12);
                break;
            case 43:
                g.setColor(0xffffff);
                g.fillRect(x - 10, y - 6, 20, 3);
                g.setColor(0xd02020);
                g.fillRect(x - 10, y - 6, 5, 3);
                g.fillRect(x + 5, y - 6, 5, 3);
                break;
            case 44:
                g.setColor(0xd8c8a0);
                g.fillRect(x - 6, y - 9, 12, 9);
                break;
            case 45:
                g.setColor(0x7a4a20);
                g.fillRect(x - 10, y - 8, 20, 8);
                break;
            default:
                g.setColor(0x6b4a2b);
                g.fillRect(x - 1, y - 12, 2, 12);
                g.setColor(0xf0e0b0);
                g.fillRect(x - 6, y - 16, 12, 6);
                break;
        }
    }

    static final void drawMenu(Graphics g) {
        int depth = menuDepth - 1;
        int menu = menuStack[depth];
        // Rows are rebuilt here too so the painted menu matches the one menuKeys uses.
        buildMenu(menu, menuTitles[depth]);
        int line = fonts[0].getHeight();
        g.setColor(0x20160c);
        g.fillRect(4, 4, screenWidth - 8, screenHeight - 8);
        g.setColor(0xe0c080);
        g.drawRect(4, 4, screenWidth - 8, screenHeight - 8);
        g.setFont(fonts[1]);
        drawTextBox(g, getText(menuTitles[depth]), 8, screenWidth - 8, 8, 8, 0xffe080, false, 1);
        g.setFont(fonts[0]);
        int y = 10 + fonts[1].getHeight();
        if (menu == 9) {
            drawInfo(g, y);
            return;
        }
        if (menuText != null) {
            drawTextBox(g, menuText, 10, screenWidth - 10, y, y, 0xffffff, false, 0);
            int lines = 1;
            for (int k = 0; k < menuText.length(); k++) {
                lines += menuText.charAt(k) == '\n' ? 1 : 0;
            }
            // Estimates the text height from its line breaks plus its total width over the box
            // width, then starts the rows below it.
            y += (lines + fonts[0].stringWidth(menuText) / (screenWidth - 20)) * line + 4;
        }
        int visible = Math.max(1, (screenHeight - 12 - y) / (line + 2));
        // Scrolls so the highlight stays visible: with 5 visible rows, row 7 of 10 selected gives
        // first = 3, so rows 3-7 show.
        int first = Math.max(0, Math.min(menuSelections[depth] - visible + 1, itemCount - visible));
        for (int k = first; k < itemCount && k < first + visible; k++) {
            if (k == menuSelections[depth]) {
                g.setColor(0x806020);
                g.fillRect(8, y - 1, screenWidth - 16, line + 2);
            }
            g.setColor(0xffffff);
            g.drawString(itemLabels[k], 12, y, Graphics.TOP | Graphics.LEFT);
            y += line + 2;
        }
    }

    /** The horse info screen: stats 0-6 as bars, the ten skills and the price. */
    static final void drawInfo(Graphics g, int y) {
        int[] horse = infoHorse;
        int line = fonts[0].getHeight();
        g.setColor(0xffffff);
        g.drawString(new StringBuffer(horseName(horse)).append(", ").append(getText(470 + (horse[27] & 1))).toString(), 10, y,
                Graphics.TOP | Graphics.LEFT);
        y += line + 2;
        for (int stat = 0; stat < 7; stat++) {
            g.setColor(0xffffff);
            g.drawString(getText(460 + stat), 10, y - 1, Graphics.TOP | Graphics.LEFT);
            // The clip is reset after each bar so the next labels are drawn in full.
            GameCanvas.drawBar(g, 66, y + 1, GameCanvas.getStat(horse, stat), stat, false);
            g.setClip(0, 0, screenWidth, screenHeight);
            y += 13;
        }
        g.setColor(0xffe080);
        g.drawString(getText(467), 10, y, Graphics.TOP | Graphics.LEFT);
        y += line;
        g.setColor(0xffffff);
        for (int k = 0; k < 10; k++) {
            // Ten skills in two columns of five, left and right aligned.
            g.drawString(new StringBuffer(getText(raceNameIds[k])).append(" ").append(GameCanvas.getSecondaryStat(horse, k))
                    .toString(), k < 5 ? 10 : screenWidth - 10, y + k % 5 * line, Graphics.TOP | (k < 5 ? Graphics.LEFT : Graphics.RIGHT));
        }
        y += 5 * line + 2;
        // computePrice fills fields 21 and 32, so it must run before they are shown.
        GameCanvas.computePrice(horse);
        g.setColor(0xffe080);
        g.drawString(new StringBuffer(getText(468)).append(": ").append(horse[21]).append("\u20ac  ").append(getText(469))
                .append(": ").append(horse[32]).append("\u20ac").toString(), 10, y, Graphics.TOP | Graphics.LEFT);
    }

    static final void drawDialog(Graphics g) {
        int line = fonts[0].getHeight();
        int top = screenHeight / 4;
        g.setColor(0x302010);
        // The dialog box covers the middle half of the screen.
        g.fillRect(10, top, screenWidth - 20, screenHeight / 2);
        g.setColor(0xe0c080);
        g.drawRect(10, top, screenWidth - 20, screenHeight / 2);
        int y = top + 4;
        if (dialogTitle != null) {
            g.setFont(fonts[1]);
            drawTextBox(g, dialogTitle, 14, screenWidth - 14, y, y, 0xffe080, false, 1);
            g.setFont(fonts[0]);
            y += fonts[1].getHeight() + 2;
        }
        drawTextBox(g, dialogText, 16, screenWidth - 16, y, y, 0xffffff, false, 1);
        int bottom = top + screenHeight / 2 - line - 4;
        if (dialogKind == 20) {
            g.setColor(0x806020);
            // The highlight marks answer 410 on the left (yes) or 411 on the right (no), as
            // dialogSelection 0 or 1.
            g.fillRect(dialogSelection == 0 ? 20 : screenWidth / 2 + 4, bottom - 1, screenWidth / 2 - 24, line + 2);
            g.setColor(0xffffff);
            g.drawString(getText(410), screenWidth / 4 + 6, bottom, Graphics.TOP | Graphics.HCENTER);
            g.drawString(getText(411), screenWidth * 3 / 4 - 6, bottom, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(0xffffff);
            g.drawString(getText(413), screenWidth / 2, bottom, Graphics.TOP | Graphics.HCENTER);
        }
    }
}

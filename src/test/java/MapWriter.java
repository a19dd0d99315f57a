/*
 * MapWriter builds the farm map file src/main/resources/map.dat, which GameCanvas.loadMap reads.
 * It is a build-time tool only and is not part of the game.
 *
 * Run from the repository root:
 *   javac -d target/mapwriter src/test/java/MapWriter.java && java -cp target/mapwriter MapWriter src/main/resources/map.dat
 *
 * The file is written in loadMap's order: size, tiles, gates, landmarks, route nodes, spawns,
 * places. Spawn and place positions are pixels and are written doubled, as the loader halves them.
 */

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MapWriter {

    static final int WIDTH = 40;
    static final int HEIGHT = 40;
    /** Tile size in pixels. */
    static final int TILE = 12;

    /** Tile kinds, bits 0-3 of a tile word. */
    static final int GROUND = 0;
    static final int BLOCKED = 1;
    static final int GATE = 3;

    /**
     * One character per tile, row 0 first. Legend (kind, ground colour):
     * '#' wall (blocked, 8), 'f' fence (blocked, 9), 'x' box divider (blocked, 8),
     * '.' yard (0, 2), 'r' road (0, 10), 'h' house floor (0, 3), 's' stable floor (0, 4),
     * 'b' box straw (0, 5), 'c' feed-store floor (0, 11), 'p' paddock grass (0, 1),
     * 'm' meadow grass (0, 6), 't' training sand (0, 7), '0'-'5' gate with that index (3, 2).
     */
    static final String[] LAYOUT = {
        "########################################", // 0
        "########################################", // 1
        "#hhhhhhhhh#xbxbxbxbxbxbxbxbxbxb#ccccccc#", // 2
        "#hhhhhhhhh#xbxbxbxbxbxbxbxbxbxb#ccccccc#", // 3
        "#hhhhhhhhh#bbbbbbbbbbbbbbbbbbbb#ccccccc#", // 4
        "#hhhhhhhhh#ssssssssssssssssssss#ccccccc#", // 5
        "#hhhhhhhhh#ssssssssssssssssssss#ccccccc#", // 6
        "#hhhhhhhhh#ssssssssssssssssssss#ccccccc#", // 7
        "#hhhhhhhhh#ssssssssssssssssssss#ccccccc#", // 8
        "####00#############11#############22####", // 9
        "#......................................#", // 10
        "#......................................#", // 11
        "#......................................#", // 12
        "#......................................r", // 13
        "#......................................r", // 14
        "#......................................#", // 15
        "#......................................#", // 16
        "#......................................#", // 17
        "#........ffffff33ffffffff....ffff44ffff#", // 18
        "#........fttttttttttttttf....fppppppppp#", // 19
        "#........fttttttttttttttf....fppppppppp#", // 20
        "#........fttttttttttttttf....fppppppppp#", // 21
        "#........fttttttttttttttf....fppppppppp#", // 22
        "#........fttttttttttttttf....fppppppppp#", // 23
        "#........fttttttttttttttf....fppppppppp#", // 24
        "#........fttttttttttttttf....fppppppppp#", // 25
        "#........fttttttttttttttf....fppppppppp#", // 26
        "#........fttttttttttttttf....fppppppppp#", // 27
        "#........fttttttttttttttf....fppppppppp#", // 28
        "#........fttttttttttttttf....fppppppppp#", // 29
        "#........fttttttttttttttf....fppppppppp#", // 30
        "#ff55fffffttttttttttttttf....fppppppppp#", // 31
        "#mmmmmmmmfttttttttttttttf....fppppppppp#", // 32
        "#mmmmmmmmfttttttttttttttf....fppppppppp#", // 33
        "#mmmmmmmmfttttttttttttttf....fppppppppp#", // 34
        "#mmmmmmmmfttttttttttttttf....fppppppppp#", // 35
        "#mmmmmmmmfttttttttttttttf....fppppppppp#", // 36
        "#mmmmmmmmfttttttttttttttf....fppppppppp#", // 37
        "#mmmmmmmmfttttttttttttttf....fppppppppp#", // 38
        "########################################", // 39
    };

    /** Gates in index order: zone above the gate, zone below it. */
    static final int[][] GATES = {
        {1, 0}, // 0 house door
        {2, 0}, // 1 stable door
        {4, 0}, // 2 feed-store door
        {0, 6}, // 3 training ground
        {0, 3}, // 4 paddock
        {0, 5}, // 5 meadow
    };

    /** Landmarks as tile {col, row}. */
    static final int[][] LANDMARKS = {
        {5, 5},
        {5, 5},
        {20, 6}, // stable aisle
        {34, 24},
        {35, 4}, // feed-store counter
        {5, 35},
        {12, 20}, // trainer
    };

    static final int NODE_COUNT = 6;

    /** Spawns as {type, tile col, tile row, zone}. */
    static final int[][] SPAWNS = {
        {40, 3, 11, 0}, // tree
        {40, 37, 16, 0}, // tree
        {40, 2, 16, 0}, // tree
        {41, 6, 34, 5}, // trough
        {42, 36, 21, 3}, // hay store
        {43, 21, 27, 6}, // jump obstacle
        {43, 14, 35, 6}, // jump obstacle
        {43, 11, 27, 6}, // jump obstacle
        {44, 33, 3, 4}, // feed sacks
        {44, 37, 3, 4}, // feed sacks
        {45, 5, 3, 1}, // table
        {46, 9, 30, 0}, // course sign
        {46, 24, 29, 0}, // course sign
    };

    /** Places as {type, tile col, tile row}, in file order. */
    static final int[][] PLACES = {
        {0, 4, 12}, {0, 8, 12}, {0, 12, 12},
        // yard spots where mission horses wait
        {1, 24, 11}, {1, 28, 11}, {1, 32, 11},
        // stable boxes 0-9
        {2, 12, 3}, {2, 14, 3}, {2, 16, 3}, {2, 18, 3}, {2, 20, 3},
        {2, 22, 3}, {2, 24, 3}, {2, 26, 3}, {2, 28, 3}, {2, 30, 3},
        // meadow trough
        {3, 6, 35},
        // course points
        {8, 12, 22}, {8, 15, 22}, {8, 18, 22}, {8, 21, 22}, {8, 21, 27}, {8, 21, 31},
        {8, 21, 34}, {8, 18, 35}, {8, 14, 35}, {8, 11, 34}, {8, 11, 31}, {8, 11, 27},
        {8, 11, 24},
    };

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java MapWriter <out-path>");
            System.exit(2);
        }
        File file = new File(args[0]);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            writeMap(out);
        } finally {
            out.close();
        }
        System.out.println("wrote " + file + " (" + file.length() + " bytes)");
    }

    static final void writeMap(DataOutputStream out) throws IOException {
        if (LAYOUT.length != HEIGHT) {
            throw new IllegalStateException("layout has " + LAYOUT.length + " rows");
        }
        out.writeByte(WIDTH);
        out.writeByte(HEIGHT);
        for (int row = 0; row < HEIGHT; row++) {
            if (LAYOUT[row].length() != WIDTH) {
                throw new IllegalStateException("layout row " + row + " has " + LAYOUT[row].length() + " chars");
            }
            for (int col = 0; col < WIDTH; col++) {
                out.writeInt(tileWord(LAYOUT[row].charAt(col), col, row));
            }
        }

        out.writeByte(GATES.length);
        for (int i = 0; i < GATES.length; i++) {
            // bit 0 (open) stays 0
            out.writeInt(GATES[i][0] << 12 | GATES[i][1] << 8);
        }

        out.writeByte(LANDMARKS.length);
        for (int i = 0; i < LANDMARKS.length; i++) {
            out.writeInt(LANDMARKS[i][0] << 8 | LANDMARKS[i][1]);
        }

        out.writeByte(NODE_COUNT);
        for (int i = 0; i < NODE_COUNT; i++) {
            out.writeLong(routeNode(i));
        }

        out.writeByte(SPAWNS.length);
        for (int i = 0; i < SPAWNS.length; i++) {
            int[] spawn = SPAWNS[i];
            out.writeShort(centre(spawn[1]) * 2);
            out.writeShort(centre(spawn[2]) * 2);
            out.writeByte(spawn[0] - 40);
            // fields 4..10; field 5 = 2 marks a respawned object, field 10 is its zone
            out.writeByte(0);
            out.writeByte(2);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(spawn[3]);
        }

        out.writeByte(PLACES.length);
        for (int i = 0; i < PLACES.length; i++) {
            int[] place = PLACES[i];
            out.writeShort(centre(place[1]) * 2);
            out.writeShort(centre(place[2]) * 2);
            out.writeByte(place[0]);
            out.writeByte(0); // packed
        }
    }

    /** Pixel centre of a tile column or row. */
    static final int centre(int tile) {
        return tile * TILE + TILE / 2;
    }

    /** Tile word: kind in bits 0-3, gate index in bits 4-10, ground colour in bits 16-23. */
    static final int tileWord(char c, int col, int row) {
        switch (c) {
            case '#': return BLOCKED | 8 << 16;
            case 'f': return BLOCKED | 9 << 16;
            case 'x': return BLOCKED | 8 << 16;
            case '.': return GROUND | 2 << 16;
            case 'r': return GROUND | 10 << 16;
            case 'h': return GROUND | 3 << 16;
            case 's': return GROUND | 4 << 16;
            case 'b': return GROUND | 5 << 16;
            case 'c': return GROUND | 11 << 16;
            case 'p': return GROUND | 1 << 16;
            case 'm': return GROUND | 6 << 16;
            case 't': return GROUND | 7 << 16;
            default:
                if (c >= '0' && c <= '5') {
                    return GATE | (c - '0') << 4 | 2 << 16;
                }
                throw new IllegalStateException("unknown tile '" + c + "' at col " + col + " row " + row);
        }
    }

    /**
     * Route node i lies on row 14 at column 39 - 5i. Column in bits 24-31, row in bits 16-23,
     * and neighbours in bits 32-63, one byte per direction slot stored as index + 1 (0 = none):
     * slot 0 is node i - 1, slot 1 is node i + 1.
     */
    static final long routeNode(int i) {
        long word = (long) (39 - 5 * i) << 24 | 14L << 16;
        if (i > 0) {
            word |= (long) i << 32; // (i - 1) + 1
        }
        if (i < NODE_COUNT - 1) {
            word |= (long) (i + 2) << 40; // (i + 1) + 1
        }
        return word;
    }
}

/*
 * Runs one game level, keeping all of its state in static fields that the loader, the per-frame
 * update, the painter and the tile queries share. handleAction(100) and advanceLoading build the
 * level over many calls, stepping stepIndex from 0 to 100: they read a header, the map sections,
 * the actors and the text zones, then create the player and the HUD. Once levelLoaded is true,
 * updateFrame runs the game each frame and returns the next screen id, and paint draws the map
 * from a wrapping tile cache, then the actors and the HUD. Script text found in text zones drives
 * cutscenes, camera pans, chases and pursuits, one line per frame. resetLevel must run before the
 * next level loads, because loading adds to the map size and actor counts instead of resetting
 * them.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Screen id that updateFrame returns when the dialog opened by handleAction is dismissed; the
     * values 28 and 18 also set levelFinished.
     */
    private static int nextScreen;
    public static boolean levelFinished = false;
    public static boolean menuRequested;
    /**
     * Three dialog flags: index 0 marks a dialog closed by any key or by timer 0, index 1 marks
     * one closed by particular keys, and index 2 is a signal that a dialog just closed, which the
     * next updateFrame consumes.
     */
    private static boolean[] stateFlags;
    private static String dialogTitle;
    private static String dialogBody;
    /**
     * Tile images for the current theme; a tile id k in the map draws image k - 1, and id 0 draws
     * nothing.
     */
    private static GameEngine[] tileImages;
    /**
     * Map width in tiles; with horizontally stacked sections it is the sum of their widths, so
     * resetLevel must zero it before the next load.
     */
    public static int mapColumns;
    public static int mapRows;
    /**
     * Camera position in map pixels, at the top-left corner of the view; scrollCamera keeps it
     * inside the clamp rectangle and the map.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Tiles held by the back buffer in each direction; one or two more than fit on screen, so that
     * a view scrolled into the middle of a tile still has whole tiles cached.
     */
    private static int viewTilesX;
    private static int viewTilesY;
    /**
     * True when map sections are stacked top to bottom, false when they sit side by side; the high
     * bit of the first map byte selects it.
     */
    private static boolean layoutVertical = false;
    private static int[] tileSetIds;
    /**
     * Per section, the size as {rows, columns}; drawTiles and tileAt subtract these to find the
     * section that holds a tile.
     */
    private static int[][] tileSetSizes;
    /**
     * Section order read from the map; its length is the number of sections that the loader,
     * drawTiles and tileAt iterate over.
     */
    private static int[] tileSetOrder;
    /**
     * Actor the camera centres on during normal play; script command 33 can move it to a named
     * actor and back.
     */
    private static Actor2 focusActor;
    /**
     * Tile ids per section, indexed [section][row][column]; each row of the map belongs to one
     * section.
     */
    private static byte[][][] tileIds;
    /**
     * Flag byte per tile: bit 0 blocks walking, bit 1 is passed as the draw transform, bits 2 and
     * 3 give the type read by getTileType and isRoadTile, and the high nibble is tested by the
     * water, ladder, spike and ground checks.
     */
    private static byte[][][] tileFlags;
    /**
     * Optional second tile layer per section; a section without one keeps a null entry and
     * drawTiles skips it.
     */
    private static byte[][][] overlayIds;
    private static byte[][][] overlayFlags;
    /**
     * Spawn table read from the first section only, as parallel arrays of spawnCount one-byte
     * values.
     */
    private static int spawnCount;
    private static int[] spawnXs;
    private static int[] spawnYs;
    private static int[] spawnKinds;
    private static int[] spawnDelays;
    private static int[] spawnCounts;
    private static int[] spawnLimits;
    private static int[] spawnBonuses;
    private static int scriptIndex;
    private static Vector scriptLines = new Vector();
    /**
     * Actors created by script command 22, keyed by an Integer taken from a script field, so later
     * commands can animate, move or remove them.
     */
    private static Hashtable namedActors = new Hashtable();
    /**
     * Script state: 0 means no script runs and normal play updates, 1 waits for the current
     * command to finish, and 2 runs one new line per frame.
     */
    public static int scriptMode;
    /**
     * Text zones as parallel arrays of pixel rectangles with a script each; a script entry becomes
     * null once it has run, unless it must stay armed.
     */
    private static int textCount;
    private static int[] textX;
    private static int[] textY;
    private static int[] textWidth;
    private static int[] textHeight;
    private static String[] textMessages;
    /**
     * Clock for chase and pursuit in frame-time units; -1 means the chase has not been started by
     * script command 17.
     */
    private static long elapsedTime = -1L;
    public static boolean chaseActive;
    private static int chaserCount;
    private static int caughtCount;
    /**
     * Chase waypoints as flat pairs {column, row}; chasers walk them in order and reaching past
     * the last one fails the level.
     */
    private static int[] pathPoints;
    /**
     * Per chaser, the index of the waypoint pair it is heading for.
     */
    private static int[] pathProgress;
    /**
     * Delay between releasing one chaser and the next; chaser k starts once elapsedTime exceeds k
     * times this value.
     */
    private static int spawnInterval = 4000;
    /**
     * Frame time per one-pixel chaser step; derived by command 19 from a speed value.
     */
    private static int pathStepDivisor;
    private static Actor[] chasers;
    public static boolean rangedAttackActive = false;
    /**
     * Divisor for the automatic scroll: the camera moves frameTime / rangedAttackRate pixels to
     * the right each frame.
     */
    public static int rangedAttackRate = 0;
    public static boolean sideScrollActive = false;
    /**
     * Divisor for the side scroll, used the same way as rangedAttackRate but set by command 37
     * without scaling.
     */
    public static int sideScrollRate = 0;
    public static boolean sideScrollPaused = false;
    public static boolean pursuitActive = false;
    /**
     * Actors captured during a pursuit, in capture order; the array length is the number needed to
     * win.
     */
    private static Actor[] capturedActors;
    private static int capturedCount = 0;
    /**
     * History of the leader's positions, newest at index 0, with three entries per possible
     * capture plus one; followers are placed at fixed distances along it.
     */
    private static int[][] waypointTrail;
    /**
     * Actor spawned during a pursuit that has not yet been caught; at most one exists at a time.
     */
    private static Actor pendingActor;
    /**
     * Pursuit speed value; each fifth capture lowers it by pursuitRateStep.
     */
    public static int pursuitRate;
    private static int pursuitRateStep;
    /**
     * Pursuit time limit; 0 disables the limit and its warning.
     */
    private static int pursuitTimeLimit;
    /**
     * Time a spawned actor waits to be caught before it is removed; each fifth capture lowers it
     * by catchTimeoutStep.
     */
    private static int catchTimeout;
    private static int catchTimeoutStep;
    /**
     * Row and column pairs of tiles whose flag high nibble is 6, inside the clamp area; script
     * command 27 fills it and specialTileCount counts the used entries.
     */
    public static int[][] specialTiles = null;
    public static int specialTileCount = 0;
    /**
     * Pursuit spawn timing: spawnCounter accumulates frame time and a new actor spawns when it
     * reaches spawnThreshold.
     */
    private static int spawnThreshold = 0;
    private static int spawnCounter = 0;
    /**
     * Hit points read from the scene object of kind 5; the gauge shrinks toward currentHp / maxHp.
     */
    private static int maxHp;
    public static int currentHp;
    /**
     * When true, scrollCamera keeps the view inside the clampLeft, clampTop, clampRight and
     * clampBottom pixel rectangle before applying the map bounds.
     */
    public static boolean cameraClamped = false;
    public static int clampTop;
    public static int clampLeft;
    public static int clampRight;
    public static int clampBottom;
    /**
     * Pixels per frame that approachCameraX and approachCameraY move during a scripted camera pan;
     * set by command 13.
     */
    private static int cameraSpeed = 4;
    /**
     * When true, paint covers the whole screen in black after drawing, hiding the view while a
     * script changes actors.
     */
    private static boolean screenFlash = false;
    /**
     * Dialog texts loaded in the last loading step; handleAction uses entries 1, 2 and 4.
     */
    private static String[] dialogStrings;
    /**
     * Only one of the two player objects is created per level, chosen by the header's player bit;
     * code tests which one is non-null.
     */
    public static PlayerSprite playerVehicle;
    public static PlayerWalker playerWalker;
    private static int totalActors;
    private static int backActorCount;
    /**
     * Number of used slots in activeActors; runtime additions append at this index and removals
     * take from the end.
     */
    public static int activeCount;
    private static int frontActorCount;
    private static Actor2[] backActors;
    /**
     * Actors drawn sorted by y; sized with 20 spare slots for the player, chasers, named script
     * actors and pursuit spawns added after loading.
     */
    public static Actor2[] activeActors;
    private static Actor2[] frontActors;
    /**
     * Actors with parameters that update every frame; the update loop stops at the first null, and
     * five spare slots take actors moved in by command 29.
     */
    public static Actor[] sceneObjects;
    /**
     * Index permutation that paint refills and sorts each frame to draw activeActors from back to
     * front.
     */
    private static int[] drawOrder;
    public static Actor specialActor;
    public static Actor effectActor;
    public static Actor2 hudIcon;
    private static Actor2 markerSprite;
    private static int hudIconX;
    private static int hudIconY;
    static byte shotRange;
    static int shotDistance;
    static long randomSeed;
    /**
     * Health bar size and fill in units; paint draws barMaxUnits units as the outline and lives
     * units as the filled part.
     */
    static int barMaxUnits = 6;
    static int lives = 6;
    /**
     * Size of the map view in pixels: the full screen width and the screen height less the
     * 25-pixel HUD strip at the top.
     */
    static int viewWidth;
    static int viewHeight;
    private static FontRenderer font;
    static int score = 0;
    /**
     * Score at the last checkpoint; loading restores score from it, so restarting a level discards
     * points earned since.
     */
    static int checkpointScore = 0;
    /**
     * Paint passes left until the hit icon is replaced again; while above 0 the HUD is redrawn
     * every paint.
     */
    static int hitFlashTimer = 0;
    static int savedScore;
    static int savedBarUnits;
    static int levelNumber = 1;
    static int highestLevel = 0;
    static int progress = 0;
    /**
     * Play time counted in timed levels; it only grows while no script, chase or pursuit runs.
     */
    private static int playTimer = 0;
    /**
     * Set by triggerFailure; paint then shows only the player on black, and updateFrame skips the
     * dialog and menu handling.
     */
    public static boolean transitionActive = false;
    public static boolean cutsceneActive = false;
    public static boolean menuActive = false;
    public static boolean replayActive = false;
    private static GameEngine scoreLabel;
    private static GameEngine coinIcon;
    private static GameEngine hitIconA;
    private static GameEngine hitIconB;
    private static GameEngine bonusIcon;
    private static int gaugeFillWidth;
    private static int gaugeDisplayWidth;
    /**
     * True once advanceLoading has finished all steps; handleAction(100) uses it to decide between
     * loading and showing the start message.
     */
    public static boolean levelLoaded;
    /**
     * Loading progress from 0 to 100; each call to advanceLoading runs the branch for the current
     * range and moves it on.
     */
    public static int stepIndex;
    /**
     * Entry table for the mode set up by commands 40 and 41: entryTotal is the declared size and
     * pendingCount the number filled.
     */
    public static int entryTotal;
    public static int pendingCount;
    public static int entryIndex;
    public static int[] entryIds;
    public static int[] entryDelays;
    public static int[] entryTargets;
    public static int[] entryScales;
    /**
     * Counter compared with half of levelGoal to start the next text-zone script and drawn as the
     * right-hand bar of the entry panel.
     */
    public static int timerAccum;
    private static GameEngine splashImage;
    private static int musicTrack;
    /**
     * Score text buffer: the first two characters are rewritten with the score digits and the rest
     * stays fixed.
     */
    private static char[] scoreChars = { '0', '0', '/', '1', '0', '0' };
    /**
     * Off-screen tile cache reused across levels; tiles are stored at their map position modulo
     * the buffer size, so scrolling only redraws new rows and columns.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Range of tile columns and rows currently cached in the back buffer; paint compares them with
     * the camera tile to find what to redraw.
     */
    private static int drawLeft;
    private static int drawTop;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int drawRight;
    private static int drawBottom;
    /**
     * Forces paint to clear the buffer and redraw every cached tile; set when a level finishes
     * loading.
     */
    private static boolean fullRedraw;
    /**
     * HUD panel and gauge sizes in pixels, set outside this class and used by layoutHud, drawPanel
     * and the gauge code.
     */
    public static int hudWidth;
    public static int hudHeight;
    public static int gaugeMaxWidth;
    public static int gaugeHeight;
    /**
     * Tile groups to load before the map, one per loading call, read from the level header.
     */
    private static byte[] stepData;
    private static int stepDataPos;
    /**
     * Player start position in tiles within the first section, derived from the map's start tile
     * index.
     */
    private static int startTileY = 0;
    private static int startTileX = 0;
    private static int playerKind = 0;
    private static int themeKind = 0;
    /**
     * Level header flags: bit 0 selects the player type, bits 1 and 2 the theme, and bits 3 and 4
     * the level type.
     */
    private static int headerByte;
    /**
     * Background colour used to clear the back buffer on a full redraw.
     */
    private static int bgRed;
    private static int bgGreen;
    private static int bgBlue;
    /**
     * Asks paint to redraw the HUD strip at the top; paint clears it after drawing unless the hit
     * flash keeps it set.
     */
    public static boolean redrawNeeded;
    public static boolean dialogVisible;
    /**
     * String id of the dialog being shown; pendingDialogId queues another to open when the current
     * one closes.
     */
    public static int dialogId;
    public static int pendingDialogId;
    /**
     * Number of leader positions recorded so far; the pursuit samples a new position only when
     * elapsedTime / 2 has reached this count.
     */
    private static int trailSampleCount = 0;

    /**
     * Loads the level in small steps so that each frame does only part of the work.
     * {@code stepIndex} tracks the progress from 0 to 100.
     */
    private static void advanceLoading(int index) {
        // First step: frees the previous screen's data and reads the level header; the level
        // number starts at 1, so index is lowered to select an entry of the header table.
        if (stepIndex == 0) {
            GameEngine.stopSound();
            GameEngine.stringCache.clear();
            GameStateManager.menuBackground = null;
            GameEngine.collectGarbage();
            viewWidth = GameEngine.screenWidth;
            // The top 25 pixels hold the HUD strip, so the map view is that much shorter than the
            // screen.
            viewHeight = GameEngine.screenHeight - 25;
            progress = 0;
            timerAccum = 0;
            playTimer = 0;
            index--;
            try {
                int resId = GameEngine.getIntArray(623837521)[index];
                DataInputStream stream = GameEngine.openResourceStream(resId);
                // The first byte gives the length of the preload list; steps 1 to 59 then load one
                // entry per call.
                stepData = new byte[stream.read()];
                stream.read(stepData);
                stepDataPos = 0;
                // Example header byte 27: 27 & 1 = 1 selects the vehicle player, (27 & 6) >> 1 = 1
                // selects theme 1, and (27 & 24) >> 3 = 3 gives level type 3.
                playerKind = (headerByte = stream.read()) & 1;
                themeKind = (headerByte & 6) >> 1;
                GameEngine.levelType = (headerByte & 24) >> 3;
                GameEngine.levelGoal = stream.read() & 255;
                // Timed level types measure the goal in play time, so the byte is multiplied: a
                // goal byte of 9 becomes 90000 frame-time units for playTimer to reach.
                if (GameEngine.levelType == 2 || GameEngine.levelType == 3) {
                    GameEngine.levelGoal *= 10000;
                }
                bgRed = stream.read() & 255;
                bgGreen = stream.read() & 255;
                bgBlue = stream.read() & 255;
                stream.close();
                GameEngine.collectGarbage();
            } catch (Exception e) {
                // a missing or truncated header leaves the defaults in place
            }

            // Moving to 1 makes the next call start on the preload list instead of repeating the
            // header step.
            stepIndex = 1;
        } else if (stepIndex < 60) {
            // Loads one preload entry and maps the list position onto 1 to 59; with a 10-entry
            // list, after the fifth load stepIndex is 5 * 60 / 10 = 30, and after the tenth it is
            // 60, which ends this phase. Math.max keeps it at 1 for long lists, since 0 would
            // rerun the header step.
            GameEngine.loadTileGroup(stepData[stepDataPos++], 0);
            stepIndex = Math.max(1, stepDataPos * 60 / stepData.length);
        } else if (stepIndex < 70) {
            // Each call gets the 1-based level number again, so it is lowered here as in the
            // header step.
            index--;
            DataInputStream stream = GameEngine.openResourceStream(GameEngine.getIntArray(623837520)[index]);

            try {
                int read;
                // The first map byte carries the layout in its high bit and the number of extra
                // sections in the low seven bits; for example 130 means vertical with 2 extra
                // sections.
                if ((read = stream.read()) >= 128) {
                    layoutVertical = true;
                    read -= 128;
                } else {
                    layoutVertical = false;
                }

                (tileSetIds = new int[read + 1])[0] = index;
                int baseX = 0;
                int baseY = 0;
                int sceneCount = 0;
                int textTotal = 0;
                Actor2[][] backList;
                Actor2[][] activeList;
                Actor2[][] frontList;
                Actor[][] sceneList;
                int[][] textXs;
                int[][] textYs;
                int[][] textWidths;
                int[][] textHeights;
                String[][] groupMessages;
                // Entry 0 of tileSetIds holds the level's own map index. With extra sections, the
                // order list read next decides how many sections load and every per-section array
                // gets that length; without, a single section 0 is loaded.
                if (read > 0) {
                    for (int group = 1; group <= read; ++group) {
                        tileSetIds[group] = (stream.read() & 255) - 1;
                    }

                    int groupCount;
                    tileSetOrder = new int[groupCount = stream.read()];

                    for (int group = 0; group < groupCount; ++group) {
                        tileSetOrder[group] = stream.read() & 255;
                    }

                    tileIds = new byte[groupCount][][];
                    tileFlags = new byte[groupCount][][];
                    overlayIds = new byte[groupCount][][];
                    overlayFlags = new byte[groupCount][][];
                    tileSetSizes = new int[groupCount][2];
                    backList = new Actor2[groupCount][];
                    activeList = new Actor2[groupCount][];
                    frontList = new Actor2[groupCount][];
                    sceneList = new Actor[groupCount][];
                    textXs = new int[groupCount][];
                    textYs = new int[groupCount][];
                    textWidths = new int[groupCount][];
                    textHeights = new int[groupCount][];
                    groupMessages = new String[groupCount][];
                } else {
                    (tileSetOrder = new int[1])[0] = 0;
                    tileIds = new byte[1][][];
                    tileFlags = new byte[1][][];
                    overlayIds = new byte[1][][];
                    overlayFlags = new byte[1][][];
                    tileSetSizes = new int[1][2];
                    backList = new Actor2[1][];
                    activeList = new Actor2[1][];
                    frontList = new Actor2[1][];
                    sceneList = new Actor[1][];
                    textXs = new int[1][];
                    textYs = new int[1][];
                    textWidths = new int[1][];
                    textHeights = new int[1][];
                    groupMessages = new String[1][];
                }

                // Each section supplies, in order: its size, tile ids and flags, an optional
                // overlay, the actor layer table, the actors, a start tile, text zones, scene
                // object parameters and, for the first section only, the spawn table.
                for (int group = 0; group < tileSetOrder.length; ++group) {
                    if (group > 0) {
                        // skip the header of the following map section
                        int skipCount;
                        // Later sections come from their own resource, whose header has the same
                        // layout as the first map's; its group list and order list are read and
                        // discarded so the stream stands at the size bytes.
                        if ((skipCount = (stream = GameEngine.openResourceStream(GameEngine.getIntArray(623837520)[tileSetIds[tileSetOrder[group]] + (tileSetOrder[group] == 0 ? 0 : 9)])).read()) > 0) {
                            if (skipCount >= 128) {
                                skipCount -= 128;
                            }

                            for (int k = 0; k < skipCount; ++k) {
                                stream.read();
                            }

                            int read2 = stream.read();

                            for (int k = 0; k < read2; ++k) {
                                stream.read();
                            }
                        }

                        // A section is placed after the map built so far; with 20 rows already
                        // loaded and vertical stacking, baseY becomes 20 << 4 = 320 pixels, and
                        // every position read for this section is shifted by it.
                        if (layoutVertical) {
                            baseY = mapRows << 4;
                        } else {
                            baseX = mapColumns << 4;
                        }
                    }

                    // The stream gives columns then rows, while tileSetSizes stores them as {rows,
                    // columns}.
                    int blockCols = stream.read() & 255;
                    int blockRows = stream.read() & 255;
                    tileSetSizes[group][0] = blockRows;
                    tileSetSizes[group][1] = blockCols;
                    // Stacked sections add up along the stacking axis; the other dimension takes
                    // the value of the last section read.
                    if (layoutVertical) {
                        mapRows += blockRows;
                        mapColumns = blockCols;
                    } else {
                        mapRows = blockRows;
                        mapColumns += blockCols;
                    }

                    // Two bytes per cell: all tile ids row by row, then all flag bytes in the same
                    // order; a 10 by 8 section reads 160 bytes.
                    byte[] tileBytes = new byte[blockRows * blockCols << 1];
                    // One id byte per cell plus one flag byte per two cells, rounded up: 80 cells
                    // need 80 + 40 = 120 bytes and 81 cells need 81 + 41 = 122.
                    byte[] overlayBytes = new byte[blockRows * blockCols + (blockRows * blockCols + 1) / 2];
                    tileIds[group] = new byte[blockRows][blockCols];
                    tileFlags[group] = new byte[blockRows][blockCols];
                    stream.read(tileBytes);
                    int srcIndex = 0;
                    int specialCount = 0;

                    for (int row = 0; row < blockRows; ++row) {
                        for (int col = 0; col < blockCols; ++col) {
                            tileIds[group][row][col] = tileBytes[srcIndex];
                            ++srcIndex;
                        }
                    }

                    for (int row = 0; row < blockRows; ++row) {
                        for (int col = 0; col < blockCols; ++col) {
                            tileFlags[group][row][col] = tileBytes[srcIndex];
                            // Tiles with high nibble 6 are counted so that specialTiles has room
                            // when script command 27 later collects them; the array is only
                            // replaced when the count is above zero.
                            if ((tileFlags[group][row][col] & 240) == 96) {
                                ++specialCount;
                            }

                            ++srcIndex;
                        }
                    }

                    if (specialCount > 0) {
                        specialTiles = new int[specialCount][2];
                    }

                    // A byte of 1 means an overlay layer follows; any other value leaves this
                    // section's overlay arrays null.
                    if (stream.read() == 1) {
                        int overlayIndex = 0;
                        overlayIds[group] = new byte[blockRows][blockCols];
                        overlayFlags[group] = new byte[blockRows][blockCols];
                        stream.read(overlayBytes);

                        for (int row = 0; row < blockRows; ++row) {
                            for (int col = 0; col < blockCols; ++col) {
                                overlayIds[group][row][col] = overlayBytes[overlayIndex];
                                ++overlayIndex;
                            }
                        }

                        // overlay flags are packed as two 3-bit values per byte
                        byte[] overlayFlagNibbles = new byte[blockCols * blockRows];
                        int nibble = 0;

                        while (nibble < overlayFlagNibbles.length) {
                            // The even cell takes the low three bits and the odd cell bits 4 to 6;
                            // byte 0x35 gives 5 and 3. With an odd cell count the loop stops after
                            // the last even cell.
                            overlayFlagNibbles[nibble] = (byte) (overlayBytes[overlayIndex] & 7);
                            if (nibble + 1 >= overlayFlagNibbles.length) {
                                break;
                            }

                            overlayFlagNibbles[nibble + 1] = (byte) (overlayBytes[overlayIndex] >> 4 & 7);
                            nibble += 2;
                            ++overlayIndex;
                        }

                        for (int row = 0; row < blockRows; ++row) {
                            for (int col = 0; col < blockCols; ++col) {
                                // The flat flag list is read back in row-major order, matching how
                                // the ids were read.
                                overlayFlags[group][row][col] = overlayFlagNibbles[row * blockCols + col];
                            }
                        }
                    }

                    // draw layer of each actor kind, packed as four 2-bit values per byte
                    int actorTypeCount;
                    // One entry per actor kind, four kinds per byte with the first in the top two
                    // bits; byte 0x1B gives 0, 1, 2 and 3. Value 0 puts the kind in the back
                    // layer, 1 in the sorted active layer and any other value in the front layer.
                    byte[] actorGroups = new byte[actorTypeCount = stream.read()];

                    for (int k = 0; k < actorTypeCount; k += 4) {
                        byte packed;
                        actorGroups[k] = (byte) ((packed = (byte) stream.read()) >> 6);
                        if (k + 1 < actorTypeCount) {
                            actorGroups[k + 1] = (byte) ((packed & 48) >> 4);
                        }

                        if (k + 2 < actorTypeCount) {
                            actorGroups[k + 2] = (byte) ((packed & 12) >> 2);
                        }

                        if (k + 3 < actorTypeCount) {
                            actorGroups[k + 3] = (byte) (packed & 3);
                        }
                    }

                    // Read as a signed byte, so this count is limited to 127 scene objects per
                    // section.
                    byte sceneObjectCount = (byte) stream.read();
                    // Each count is a 16-bit big-endian value; the running totals across sections
                    // size the merged arrays after the loop.
                    int backCount = stream.read() << 8 | stream.read() & 255;
                    int activeCountLocal = stream.read() << 8 | stream.read() & 255;
                    int frontCount = stream.read() << 8 | stream.read() & 255;
                    int totalCount = backCount + activeCountLocal + frontCount;
                    backActorCount += backCount;
                    activeCount += activeCountLocal;
                    frontActorCount += frontCount;
                    totalActors += totalCount;
                    sceneCount += sceneObjectCount;
                    // Maps each actor entry to its slot in the scene list, so the scene parameter
                    // records later in the stream can name scene objects by entry index.
                    int[] sceneSlots = new int[totalCount];
                    backList[group] = new Actor2[backCount];
                    activeList[group] = new Actor2[activeCountLocal];
                    frontList[group] = new Actor2[frontCount];
                    sceneList[group] = new Actor[sceneObjectCount];
                    int sceneIdx = 0;
                    int backIdx = 0;
                    int frontIdx = 0;
                    int activeIdx = 0;

                    // Each entry holds a kind byte, 16-bit x and y offset by the section base, and
                    // a flag byte whose low seven bits pick the animation and whose top bit
                    // mirrors it.
                    for (int entry = 0; entry < totalCount; ++entry) {
                        int kind = stream.read() & 255;
                        int actorX = baseX + (stream.read() << 8 | stream.read() & 255);
                        int actorY = baseY + (stream.read() << 8 | stream.read() & 255);
                        int packedFlags;
                        byte actorFlags = (byte) ((packedFlags = stream.read()) & 127);
                        boolean facingBit = packedFlags >> 7 != 0;
                        // The sprite group of the kind is loaded before the actor is built.
                        GameEngine.loadTileGroup(kind, 0);
                        Actor2 actor;
                        // The listed kinds become Actor scene objects that get parameters and
                        // per-frame updates; any other kind is a plain Actor2 that is only drawn
                        // and ticked.
                        if (kind != 14 && kind != 4 && kind != 5 && kind != 13 && kind != 18 && kind != 6 && kind != 21 && kind != 22 && kind != 10 && kind != 23 && kind != 25 && kind != 26 && kind != 27 && kind != 28 && kind != 29 && kind != 30 && kind != 31 && kind != 32 && kind != 35 && kind != 3) {
                            actor = new Actor2(kind);
                        } else {
                            sceneList[group][sceneIdx] = new Actor(kind);
                            sceneSlots[entry] = sceneIdx;
                            if (kind == 4) {
                                sceneList[group][sceneIdx].state = 0;
                                if (actorFlags == 0) {
                                    if (facingBit) {
                                        sceneList[group][sceneIdx].direction = 3;
                                    } else {
                                        sceneList[group][sceneIdx].direction = 1;
                                    }
                                } else if (actorFlags == 9) {
                                    sceneList[group][sceneIdx].direction = 2;
                                } else if (actorFlags == 16) {
                                    sceneList[group][sceneIdx].direction = 0;
                                }
                            } else if (kind == 18) {
                                sceneList[group][sceneIdx].state = 1;
                                if (facingBit) {
                                    sceneList[group][sceneIdx].direction = 3;
                                } else {
                                    sceneList[group][sceneIdx].direction = 1;
                                }
                            } else if (kind != 6 && kind != 5 && kind != 23) {
                                if (kind == 10 || kind == 31) {
                                    sceneList[group][sceneIdx].state = 0;
                                } else if (kind == 32 || kind == 26 || kind == 27 || kind == 29 || kind == 30) {
                                    sceneList[group][sceneIdx].state = 0;
                                }
                            } else {
                                sceneList[group][sceneIdx].state = 0;
                            }

                            actor = sceneList[group][sceneIdx++];
                        }

                        // The layer table is indexed by kind, so every kind in the section must be
                        // below the table size read above.
                        if (actorGroups[actor.kind] == 0) {
                            backList[group][backIdx++] = actor;
                        } else if (actorGroups[actor.kind] == 1) {
                            activeList[group][activeIdx++] = actor;
                        } else {
                            frontList[group][frontIdx++] = actor;
                        }

                        actor.setSpawnPosition(actorX, actorY);
                        // The mirror bit becomes variant 2 of the animation, which the chase and
                        // follower code also uses for facing left.
                        actor.setAnimation(actorFlags, true, facingBit ? 2 : 0);
                        if (kind == 14) {
                            if (!facingBit) {
                                actor.direction = 1;
                            } else {
                                actor.direction = 3;
                            }
                        } else if (kind == 4) {
                            actor.direction = 3;
                        } else if (kind == 5) {
                            // Kinds 5 and 6 get a fixed direction and restart at animation 0,
                            // replacing the animation from the flag byte.
                            actor.direction = 2;
                            actor.setAnimation(0, true, 0);
                        } else if (kind == 6) {
                            actor.direction = 1;
                            actor.setAnimation(0, true, 0);
                        }
                    }

                    // The start tile is a linear index into the first section; with 40 columns,
                    // index 125 gives row 3 and column 5, and the player later spawns at pixel (5
                    // << 4) + 8 = 88, (3 << 4) + 8 = 56.
                    int startTile = stream.read() << 8 | stream.read() & 255;
                    if (group == 0) {
                        startTileY = startTile / mapColumns;
                        startTileX = startTile % mapColumns;
                    }

                    // Text zones are 16-bit x, y, width and height followed by a modified-UTF-8
                    // script, with positions shifted by the section base.
                    int textN = stream.read() & 255;
                    textTotal += textN;
                    textXs[group] = new int[textN];
                    textYs[group] = new int[textN];
                    textWidths[group] = new int[textN];
                    textHeights[group] = new int[textN];
                    groupMessages[group] = new String[textN];

                    for (int k = 0; k < textN; ++k) {
                        textXs[group][k] = baseX + (stream.read() << 8 | stream.read() & 255);
                        textYs[group][k] = baseY + (stream.read() << 8 | stream.read() & 255);
                        textWidths[group][k] = stream.read() << 8 | stream.read() & 255;
                        textHeights[group][k] = stream.read() << 8 | stream.read() & 255;
                        groupMessages[group][k] = stream.readUTF();
                    }

                    // Each record names a scene object by its actor entry index, then gives a
                    // range rectangle, a zone rectangle, a count, three rates, two times and two
                    // sight sizes.
                    for (int k = 0; k < sceneObjectCount; ++k) {
                        int slot = sceneSlots[stream.read() << 8 | stream.read() & 255];
                        sceneList[group][slot].rangeX = baseX + (stream.read() << 8 | stream.read() & 255);
                        sceneList[group][slot].rangeY = baseY + (stream.read() << 8 | stream.read() & 255);
                        sceneList[group][slot].rangeWidth = stream.read() << 8 | stream.read() & 255;
                        sceneList[group][slot].rangeHeight = stream.read() << 8 | stream.read() & 255;
                        sceneList[group][slot].zoneX = baseX + (stream.read() << 8 | stream.read() & 255);
                        sceneList[group][slot].zoneY = baseY + (stream.read() << 8 | stream.read() & 255);
                        sceneList[group][slot].zoneWidth = stream.read() << 8 | stream.read() & 255;
                        sceneList[group][slot].zoneHeight = stream.read() << 8 | stream.read() & 255;
                        sceneList[group][slot].count = stream.read() & 255;
                        if (sceneList[group][slot].kind == 5) {
                            // The count of the kind 5 object sets the hit points that the gauge
                            // tracks.
                            currentHp = maxHp = sceneList[group][slot].count;
                        }

                        int rateA;
                        // A rate byte r becomes a divisor of 1000 / r; a zero byte keeps the
                        // divisor the object already had, which avoids a division by zero.
                        if ((rateA = stream.read() & 255) != 0) {
                            sceneList[group][slot].speedDivisor = 1000 / rateA;
                        }

                        int rateB;
                        if ((rateB = stream.read() & 255) != 0) {
                            sceneList[group][slot].altDivisor = 1000 / rateB;
                        }

                        int rateC;
                        if ((rateC = stream.read() & 255) != 0) {
                            sceneList[group][slot].slowDivisor = 1000 / rateC;
                        }

                        // All three divisors are scaled by 24 / 16; a rate of 40 gives 1000 / 40 =
                        // 25 and then 25 * 24 / 16 = 37.
                        sceneList[group][slot].speedDivisor = sceneList[group][slot].speedDivisor * 24 / 16;
                        sceneList[group][slot].altDivisor = sceneList[group][slot].altDivisor * 24 / 16;
                        sceneList[group][slot].slowDivisor = sceneList[group][slot].slowDivisor * 24 / 16;
                        // Times are stored in hundreds, and sight sizes as a byte scaled by 16 /
                        // 24, so a sight byte of 30 gives 480 / 24 = 20.
                        sceneList[group][slot].idleTime = (stream.read() & 255) * 100;
                        sceneList[group][slot].readyTime = (stream.read() & 255) * 100;
                        sceneList[group][slot].sightWidth = ((stream.read() & 255) << 4) / 24;
                        sceneList[group][slot].sightHeight = ((stream.read() & 255) << 4) / 24;
                    }

                    // Only the first section carries a spawn table; the short-circuit means later
                    // sections do not read the count byte.
                    if (group == 0 && (spawnCount = stream.read() & 255) > 0) {
                        spawnXs = new int[spawnCount];
                        spawnYs = new int[spawnCount];
                        spawnKinds = new int[spawnCount];
                        spawnDelays = new int[spawnCount];
                        spawnCounts = new int[spawnCount];
                        spawnLimits = new int[spawnCount];
                        spawnBonuses = new int[spawnCount];

                        for (int k = 0; k < spawnCount; ++k) {
                            spawnXs[k] = stream.read() & 255;
                            spawnYs[k] = stream.read() & 255;
                            spawnKinds[k] = stream.read() & 255;
                            spawnDelays[k] = stream.read() & 255;
                            spawnCounts[k] = stream.read() & 255;
                            spawnLimits[k] = stream.read() & 255;
                            spawnBonuses[k] = stream.read() & 255;
                        }
                    }

                    // Closing each stream before the next section opens its own keeps one map
                    // stream open at a time.
                    stream.close();
                    stream = null;
                    GameEngine.collectGarbage();
                }

                // The per-section lists are merged into single arrays; spare slots are added for
                // actors created at run time.
                backActors = new Actor2[backActorCount];
                activeActors = new Actor2[activeCount + 20];
                frontActors = new Actor2[frontActorCount];
                sceneObjects = new Actor[sceneCount + 5];
                int backFill = 0;
                int activeFill = 0;
                int frontFill = 0;
                int sceneFill = 0;

                // Sections are copied in load order, so the first section's actors keep the lowest
                // indices in each merged array.
                for (int gi = 0; gi < tileSetOrder.length; ++gi) {
                    for (int k = 0; k < backList[gi].length; ++k) {
                        backActors[backFill++] = backList[gi][k];
                    }

                    for (int k = 0; k < activeList[gi].length; ++k) {
                        activeActors[activeFill++] = activeList[gi][k];
                    }

                    for (int k = 0; k < frontList[gi].length; ++k) {
                        frontActors[frontFill++] = frontList[gi][k];
                    }

                    for (int k = 0; k < sceneList[gi].length; ++k) {
                        sceneObjects[sceneFill++] = sceneList[gi][k];
                    }
                }

                // Text zones are flattened the same way, keeping the zones of each section
                // together and in order.
                textCount = textTotal;
                textX = new int[textTotal];
                textY = new int[textCount];
                textWidth = new int[textCount];
                textHeight = new int[textCount];
                textMessages = new String[textCount];
                int tX = 0;
                int tY = 0;
                int tW = 0;
                int tH = 0;
                int tM = 0;

                for (int gi = 0; gi < tileSetOrder.length; ++gi) {
                    for (int k = 0; k < textXs[gi].length; ++k) {
                        textX[tX++] = textXs[gi][k];
                    }

                    for (int k = 0; k < textYs[gi].length; ++k) {
                        textY[tY++] = textYs[gi][k];
                    }

                    for (int k = 0; k < textWidths[gi].length; ++k) {
                        textWidth[tW++] = textWidths[gi][k];
                    }

                    for (int k = 0; k < textHeights[gi].length; ++k) {
                        textHeight[tH++] = textHeights[gi][k];
                    }

                    for (int k = 0; k < groupMessages[gi].length; ++k) {
                        textMessages[tM++] = groupMessages[gi][k];
                    }
                }

                // Mode flags and the entry table are cleared so the new level does not carry on a
                // chase, pursuit or scroll from the previous one.
                chaseActive = false;
                pursuitActive = false;
                rangedAttackActive = false;
                transitionActive = false;
                replayActive = false;
                cutsceneActive = false;
                sideScrollActive = false;
                entryTotal = 0;
                pendingCount = 0;
                entryIndex = 0;
                timerAccum = 0;
                entryIds = null;
                entryDelays = null;
                entryTargets = null;
                entryScales = null;
                GameEngine.stringCache.clear();
                GameEngine.collectGarbage();
            } catch (Exception e) {
                // a broken map file leaves the level partially loaded
            }

            // Loading moves on even when the map stream failed part way, so a broken map does not
            // stall the loading screen.
            stepIndex = 70;
        } else if (stepIndex < 80) {
            // Creates the HUD icon, then chooses tile images and music track from themeKind; the
            // theme comes from two header bits, so it is always 0 to 3 and one branch runs.
            GameEngine.loadTileGroup(24, 0);
            (hudIcon = new Actor2(24)).setSprite(24, 0);
            hudIcon.setAnimation(0, false, 0);
            if (themeKind == 0) {
                loadTileImages(623837518);
                musicTrack = 1;
            } else if (themeKind == 1) {
                loadTileImages(623837516);
                musicTrack = 3;
            } else if (themeKind == 2) {
                loadTileImages(623837519);
                musicTrack = 4;
            } else if (themeKind == 3) {
                loadTileImages(623837517);
                musicTrack = 2;
            }

            // Level types 1 and 2 place the gauge next to the HUD icon with a starting animation;
            // other types draw their panels at fixed positions in paint.
            if (GameEngine.levelType == 1) {
                layoutHud();
                hudIcon.setAnimation(11, true, 0);
            } else if (GameEngine.levelType == 2) {
                layoutHud();
                hudIcon.setAnimation(2, true, 0);
            }

            GameEngine.stringCache.clear();
            GameEngine.collectGarbage();
            stepIndex = 80;
        } else if (stepIndex < 90) {
            // The header's player bit decides which player type is built; the player takes one of
            // the spare activeActors slots and starts at the centre of the start tile.
            if (playerKind == 0) {
                playerWalker = new PlayerWalker();
            } else {
                playerVehicle = new PlayerSprite();
            }

            if (playerVehicle != null) {
                activeActors[activeCount++] = playerVehicle;
                playerVehicle.setSpawnPosition((startTileX << 4) + 8, (startTileY << 4) + 8);
                focusActor = playerVehicle;
            } else {
                activeActors[activeCount++] = playerWalker;
                playerWalker.setSpawnPosition((startTileX << 4) + 8, (startTileY << 4) + 8);
                focusActor = playerWalker;
            }

            // Passing the difference from the current camera lets scrollCamera apply the map
            // bounds to the centred position.
            int camX = focusActor.x - viewWidth / 2;
            int camY = focusActor.y - viewHeight / 2;
            scrollCamera(camX - cameraX, camY - cameraY);
            // Sized from the active count that now includes the player, plus room for runtime
            // additions.
            drawOrder = new int[activeCount + 20];
            stepIndex = 90;
        } else if (stepIndex < 100) {
            // The font is created once and kept across levels, since resetLevel does not clear it.
            if (font == null) {
                font = new FontRenderer(144116704249643513L);
            }

            scoreLabel = new GameEngine(GameEngine.loadBytes(33554777));
            coinIcon = new GameEngine(GameEngine.loadBytes(33554803));
            hitIconA = new GameEngine(GameEngine.loadBytes(33555090));
            hitIconB = new GameEngine(GameEngine.loadBytes(33555094));
            // The bonus icon is only loaded when the level number is 9; paint draws it in the
            // entry panel.
            if (index == 9) {
                bonusIcon = new GameEngine(GameEngine.loadBytes(33555088));
            }

            scriptLines = new Vector();
            GameEngine.loadTileGroup(20, 0);
            (markerSprite = new Actor2(20)).setSprite(20, 0);
            markerSprite.setAnimation(0, false, 0);
            GameEngine.loadTileGroup(2, 0);
            (effectActor = new Actor(2)).setAnimation(5, true, 0);
            // Fresh dialog flags so no open dialog carries over into the new level.
            stateFlags = new boolean[3];
            dialogStrings = new String[] { GameEngine.getString(570360065), GameEngine.getString(570360270), GameEngine.getString(570360260), GameEngine.getString(570360591), GameEngine.getString(570360358) };
            stepIndex = 100;
            // The score and the health bar are restored from the checkpoint values, and lives
            // refills to the saved bar size.
            score = checkpointScore;
            savedScore = checkpointScore;
            lives = barMaxUnits = savedBarUnits;
        } else {
            // The back buffer is created once, using the viewTilesX and viewTilesY computed by
            // loadTileImages, and then reused by every later level.
            if (backBuffer == null) {
                bufferWidth = (backBuffer = Image.createImage(viewTilesX << 4, viewTilesY << 4)).getWidth();
                bufferHeight = backBuffer.getHeight();
                backGraphics = backBuffer.getGraphics();
            }

            // The final step asks paint to rebuild the tile cache and the HUD strip.
            fullRedraw = true;
            levelLoaded = true;
            redrawNeeded = true;
        }
    }

    /**
     * Places the HUD gauge icon near the bottom of the screen.
     */
    public static void layoutHud() {
        gaugeDisplayWidth = 0;
        // With a pending boss gauge the display starts full and paint lowers it one pixel per
        // frame toward the current hit points.
        if (GameEngine.pendingDialog) {
            gaugeDisplayWidth = gaugeMaxWidth;
        }

        hudIconX = 22;
        // Centres the panel vertically on the 22-pixel icon; a panel 10 pixels high sits (22 - 10)
        // / 2 = 6 pixels lower.
        hudIconY = 22 - hudHeight >> 1;
        // Centres the icon and panel together; on a 240-pixel screen with a 100-pixel panel the
        // icon goes at (240 - 122) / 2 = 59.
        int hudX = GameEngine.screenWidth - (hudWidth + hudIconX) >> 1;
        // 22 pixels above the bottom less a sixty-fourth of the height; a 320-pixel screen gives
        // 320 - 22 - 5 = 293.
        int hudY = GameEngine.screenHeight - 22 - (GameEngine.screenHeight >> 6);
        hudIcon.setPosition(hudX, hudY);
    }

    private static void loadTileImages(int index) {
        // The integer array lists one image resource per tile id.
        int[] ids = GameEngine.getIntArray(index);
        tileImages = new GameEngine[ids.length];

        for (int i = 0; i < tileImages.length; ++i) {
            tileImages[i] = new GameEngine(GameEngine.loadBytes(ids[i]), 5);
        }

        if (tileImages[0] != null) {
            // One extra tile when the view is a whole number of tiles and two otherwise: 240
            // pixels give 15 + 1 = 16 tiles and 172 give 10 + 2 = 12.
            viewTilesX = viewWidth / 16 + (viewWidth % 16 == 0 ? 1 : 2);
            viewTilesY = viewHeight / 16 + (viewHeight % 16 == 0 ? 1 : 2);
        }

    }

    /**
     * Releases everything that belongs to the current level.
     */
    public static void resetLevel() {
        scriptMode = 0;
        GameEngine.pendingDialog = false;
        GameEngine.shakeActive = false;
        GameEngine.effectActive = false;
        menuActive = false;
        elapsedTime = -1L;
        int i;
        // Each player type owns its sprite group, which is unloaded before the reference is
        // dropped.
        if (playerVehicle != null) {
            GameEngine.unloadTileGroup(3, 0);
            playerVehicle = null;
        }

        if (playerWalker != null) {
            GameEngine.unloadTileGroup(7, 0);
            playerWalker = null;
        }

        // Actors in the three draw lists release their sprites; scene objects are among them, so
        // the scene array is only cleared afterwards.
        if (backActors != null) {
            for (i = 0; i < backActors.length; ++i) {
                if (backActors[i] != null) {
                    backActors[i].unloadSprite();
                }
            }
        }

        if (activeActors != null) {
            for (i = 0; i < activeActors.length; ++i) {
                if (activeActors[i] != null) {
                    activeActors[i].unloadSprite();
                }
            }
        }

        if (frontActors != null) {
            for (i = 0; i < frontActors.length; ++i) {
                if (frontActors[i] != null) {
                    frontActors[i].unloadSprite();
                }
            }
        }

        if (sceneObjects != null) {
            for (i = 0; i < sceneObjects.length; ++i) {
                sceneObjects[i] = null;
            }
        }

        backActors = null;
        activeActors = null;
        frontActors = null;
        sceneObjects = null;
        drawOrder = null;
        backActorCount = 0;
        activeCount = 0;
        frontActorCount = 0;
        spawnXs = null;
        spawnYs = null;
        spawnKinds = null;
        spawnDelays = null;
        spawnCounts = null;
        spawnLimits = null;
        spawnBonuses = null;
        spawnCount = 0;
        cameraClamped = false;
        clampTop = 0;
        clampBottom = 0;
        clampRight = 0;
        clampLeft = 0;

        // Captured pursuit actors are dropped before the array itself.
        for (i = capturedCount - 1; i >= 0; --i) {
            capturedActors[i] = null;
        }

        waypointTrail = null;
        capturedActors = null;
        capturedCount = 0;
        pendingActor = null;
        specialTiles = null;
        specialTileCount = 0;
        // Releases every tile group loaded for the level.
        GameEngine.unloadAllTiles();
        if (specialActor != null) {
            specialActor.unloadSprite();
        }

        specialActor = null;
        if (effectActor != null) {
            effectActor.unloadSprite();
        }

        effectActor = null;
        if (chasers != null) {
            for (i = 0; i < chasers.length; ++i) {
                chasers[i].unloadSprite();
            }

            chasers = null;
        }

        // Script actors, script lines and the string cache are emptied so the next level starts
        // without script state.
        if (!namedActors.isEmpty()) {
            namedActors.clear();
        }

        GameEngine.stringCache.clear();
        if (!scriptLines.isEmpty()) {
            scriptLines.removeAllElements();
        }

        scriptMode = 0;
        scriptIndex = -1;
        GameEngine.clearPressedKeys();
        tileImages = null;
        tileIds = null;
        tileFlags = null;
        overlayIds = null;
        overlayFlags = null;
        // Zeroing the map size is required because loading adds each section's size to these
        // values.
        mapRows = 0;
        mapColumns = 0;
        splashImage = null;
        scoreLabel = null;
        hitIconA = null;
        coinIcon = null;
        GameEngine.overlayCount = 0;
        caughtCount = 0;
        replayActive = false;
        dialogTitle = null;
        dialogBody = null;
        levelFinished = false;
        GameEngine.collectGarbage();
    }

    /**
     * Opens a dialog or screen for the given action code.
     */
    public static void handleAction(int action) {
        // Clears the menu request first, so the action replaces any pending request.
        menuRequested = false;
        switch (action) {
            case 100:
                // While the level is not loaded and screen 27 is active, each call runs one
                // loading step; once it is loaded, the start message is set up and stepIndex goes
                // back to 0, so that the next load starts with the header step.
                if (!levelLoaded) {
                    if (GameStateManager.screenId == 27) {
                        advanceLoading(levelNumber);
                    }
                    break;
                }

                dialogTitle = dialogStrings[2];
                nextScreen = 101;
                levelLoaded = false;
                stepIndex = 0;
                stateFlags[0] = true;
                // Timer 0 closes the start message after its delay unless a key is pressed first.
                GameEngine.setTimer(0, 3000);
                GameEngine.setSoftkeyMode(1);
                break;
            case 101:
                // Returns to normal softkeys and drops any pending relayout.
                GameEngine.needsRelayout = false;
                GameEngine.setSoftkeyMode(8);
                break;
            case 102:
                // The pause question; while menuActive is set, updateFrame waits for either of its
                // two keys.
                dialogTitle = dialogStrings[1];
                dialogBody = dialogStrings[4];
                menuActive = true;
                startMusic(0);
                GameEngine.setSoftkeyMode(3);
                break;
            case 105:
                // Clears the level, then shows a text screen with a splash image; this branch
                // returns early below, so no dialog flag is set.
                resetLevel();
                GameEngine.overlayCount = 0;
                dialogTitle = GameEngine.getString(570360350);
                dialogBody = GameEngine.getString(570360504);
                cutsceneActive = true;
                GameEngine.setSoftkeyMode(1);
                GameEngine.showBigMessage(GameEngine.getString(570360278));
                splashImage = new GameEngine(GameEngine.loadResourceBytes(33555052));
                GameEngine.setLayout(GameEngine.screenWidth >> 4, GameEngine.screenHeight * 3 / 5, GameEngine.screenWidth * 7 / 8, GameEngine.screenHeight >> 2, 5);
                break;
            default:
                break;
        }

        // Shows the dialog for any action that set a title; the two question buttons swap places
        // when softkeysReversed is set.
        if (dialogTitle != null) {
            GameEngine.needsRelayout = true;
            if (action == 102) {
                if (GameEngine.softkeysReversed) {
                    GameEngine.showQuestion(dialogTitle, dialogBody, GameEngine.getString(570360315), GameEngine.getString(570360550));
                } else {
                    GameEngine.showQuestion(dialogTitle, dialogBody, GameEngine.getString(570360550), GameEngine.getString(570360315));
                }
            } else {
                if (action == 105) {
                    GameEngine.showText(dialogTitle, dialogBody);
                    return;
                }

                if (action != 100) {
                    GameEngine.setSoftkeyMode(0);
                }

                GameEngine.showMessage(dialogTitle);
            }

            GameEngine.setLayout(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight, 0, 0, 432);
            // The start message sets both flags; updateFrame checks flag 0 first, so either any
            // key or the timer closes it.
            if (action == 100) {
                stateFlags[1] = true;
                return;
            }

            stateFlags[0] = true;
        }
    }

    /**
     * Starts a capture of the player: the fire key is mashed to break free.
     */
    public static void beginPlayerDeath() {
        // Each countMashPress call that sees one of its keys held adds to this counter.
        GameEngine.mashCount = 0;
        GameEngine.suppressHud = true;
    }

    /**
     * The boss has engaged the player: lay the HUD out again so that its gauge shows.
     */
    public static void startEncounter() {
        layoutHud();
    }

    public static void startMusic(int id) {
        // Any playing sound is stopped first; a negative id only stops.
        GameEngine.stopSound();
        if (id >= 0) {
            GameEngine.playSound(id, false);
        }

    }

    /**
     * Moves the camera and keeps it inside the clamp area and the map.
     */
    public static void scrollCamera(int dx, int dy) {
        // The delta is applied first, then the clamp rectangle, then the map bounds, so the map
        // bounds win where they disagree. With 30 columns (480 pixels) and a 240-pixel view,
        // cameraX 300 is set back to 240.
        cameraX += dx;
        cameraY += dy;
        if (cameraClamped) {
            if (cameraX < clampLeft) {
                cameraX = clampLeft;
            } else if (cameraX + viewWidth > clampRight) {
                cameraX = clampRight - viewWidth;
            }

            if (cameraY < clampTop) {
                cameraY = clampTop;
            } else if (cameraY + viewHeight > clampBottom) {
                cameraY = clampBottom - viewHeight;
            }
        }

        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + viewWidth > mapColumns << 4) {
            cameraX = (mapColumns << 4) - viewWidth;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + viewHeight > mapRows << 4) {
            cameraY = (mapRows << 4) - viewHeight;
        }

    }

    /**
     * Advances the game by one frame and returns the next screen id, or 0 to stay.
     */
    public static int updateFrame(int frameTime) {
        // A sequence of held keys advances cheatStage one stage at a time; the last stage does
        // what script command 11 does and moves to the next level, and another key opens the text
        // screen.
        if (GameEngine.cheatsEnabled) {
            if (GameEngine.isKeyHeld(524288)) {
                GameEngine.cheatStage = 1;
            } else if (GameEngine.isKeyHeld(131072) && GameEngine.cheatStage == 1) {
                GameEngine.cheatStage = 2;
            } else if (GameEngine.isKeyHeld(8192) && GameEngine.cheatStage == 2) {
                GameEngine.cheatStage = 3;
            } else if (GameEngine.isKeyHeld(2048) && GameEngine.cheatStage == 3) {
                resetLevel();
                ++levelNumber;
                if (GameEngine.featureFlags[2] && GameEngine.demoGameLimit < levelNumber) {
                    GameEngine.unusedFlagB = true;
                }

                savedScore = checkpointScore = score;
                savedBarUnits = barMaxUnits;
                handleAction(100);
                GameStateManager.setLevel(levelNumber);
                GameStateManager.changeState(27);
                // highestLevel only advances when the feature flag does not limit it; the record
                // stores each value truncated to one byte.
                if (highestLevel < levelNumber - 1 && (!GameEngine.featureFlags[2] || GameEngine.demoGameLimit >= levelNumber || !GameEngine.unusedFlagB)) {
                    highestLevel = levelNumber - 1;
                }

                GameEngine.writeRecord(1, 1, new byte[]{(byte) highestLevel, (byte) (GameEngine.specialPickupMask >> 8), (byte) GameEngine.specialPickupMask, (byte) barMaxUnits, (byte) savedScore});
            }

            if (GameEngine.isKeyHeld(512)) {
                cutsceneActive = true;
                handleAction(105);
            }
        }

        // Capping the frame time keeps a long stall from moving actors, timers and the camera too
        // far in a single frame.
        if (frameTime > 100) {
            frameTime = 100;
        }

        int result = 0;
        int screenId = GameStateManager.screenId;
        // A dialog closed in the previous frame: a queued dialog opens now, otherwise the dialog
        // state is cleared.
        if (stateFlags[2]) {
            if (pendingDialogId > 0) {
                showDialog(pendingDialogId);
                pendingDialogId = 0;
            } else {
                GameEngine.needsRelayout = false;
                dialogVisible = false;
                dialogId = 0;
            }

            stateFlags[2] = false;
        }

        // Leaves for screen 29. In script mode 2 the index is stepped back so the last line runs
        // again on return; in mode 1 the waiting code reads the current line, so it is kept.
        if (menuRequested && !transitionActive && !cutsceneActive) {
            reloadWith(101);
            GameEngine.softkeyBarHeight = GameEngine.softkeyIcons.getHeight();
            GameEngine.drawAllowed = true;
            redrawNeeded = true;
            GameEngine.stopSound();
            stateFlags[0] = false;
            stateFlags[1] = false;
            stateFlags[2] = true;
            if (scriptMode != 1) {
                --scriptIndex;
            }

            return 29;
        }

        // A dialog closed by any key or by timer 0 halts the game; the method returns 0 until it
        // closes, then returns nextScreen once.
        if (stateFlags[0] && !transitionActive) {
            if (GameEngine.heldKeys != 0 || GameEngine.tickTimer(0, frameTime)) {
                if ((result = nextScreen) == 28 || result == 18) {
                    levelFinished = true;
                }

                dialogTitle = null;
                stateFlags[0] = false;
                stateFlags[1] = false;
                stateFlags[2] = true;
            }

            return result;
        }

        // A key-closed dialog: one key closes it and returns nextScreen, another leaves for screen
        // 29 the way the menu request does.
        if (stateFlags[1] && !transitionActive) {
            if ((GameEngine.heldKeys & 16777216) != 0) {
                if ((result = nextScreen) == 28 || result == 18) {
                    levelFinished = true;
                }

                dialogTitle = null;
                stateFlags[0] = false;
                stateFlags[1] = false;
                stateFlags[2] = true;
            }

            if (GameEngine.isKeyHeld(2097152)) {
                reloadWith(101);
                GameEngine.softkeyBarHeight = GameEngine.softkeyIcons.getHeight();
                result = 29;
                redrawNeeded = true;
                GameEngine.stopSound();
                stateFlags[0] = false;
                stateFlags[1] = false;
                stateFlags[2] = true;
                if (scriptMode != 1) {
                    --scriptIndex;
                }
            }

            return result;
        }

        // Game logic only runs on screen 101; any other screen returns 0.
        switch (screenId) {
            case 101: {
                boolean okHeld = GameEngine.isKeyHeld(2097152);
                boolean altHeld = GameEngine.isKeyHeld(16777216);
                boolean backHeld = GameEngine.isKeyHeld(4194304);
                // The pause question: one key leaves for screen 18 with the menu background
                // loaded, the back key clears the level, restores the checkpoint values and starts
                // loading again on screen 27.
                if (menuActive) {
                    if (okHeld) {
                        levelFinished = true;
                        dialogTitle = null;
                        stateFlags[0] = false;
                        stateFlags[1] = false;
                        stateFlags[2] = true;
                        if (GameStateManager.menuBackground == null) {
                            GameStateManager.menuBackground = new GameEngine(GameEngine.loadResourceBytes(571015887));
                        }

                        GameEngine.softkeyBarHeight = GameEngine.softkeyIcons.getHeight();
                        GameEngine.playSound(184549897, false);
                        return 18;
                    }

                    if (backHeld) {
                        resetLevel();
                        dialogTitle = null;
                        stateFlags[0] = false;
                        stateFlags[1] = false;
                        stateFlags[2] = true;
                        checkpointScore = savedScore;
                        barMaxUnits = savedBarUnits;
                        advanceLoading(levelNumber);
                        handleAction(100);
                        GameStateManager.setLevel(levelNumber);
                        return 27;
                    }
                } else if (cutsceneActive) {
                    // On the text screen one key leaves for screen 46.
                    if (altHeld) {
                        dialogTitle = null;
                        stateFlags[0] = false;
                        stateFlags[1] = false;
                        stateFlags[2] = true;
                        if (GameStateManager.menuBackground == null) {
                            GameStateManager.menuBackground = new GameEngine(GameEngine.loadResourceBytes(571015887));
                        }

                        GameEngine.softkeyBarHeight = GameEngine.softkeyIcons.getHeight();
                        return 46;
                    }
                } else if ((okHeld || menuRequested) && !transitionActive) {
                    reloadWith(101);
                    GameEngine.softkeyBarHeight = GameEngine.softkeyIcons.getHeight();
                    result = 29;
                    redrawNeeded = true;
                    GameEngine.stopSound();
                } else {
                    // Timed levels: with a goal of 60000, the icon switches to its warning
                    // animation after 54000 and the level fails past 60000; setting levelType to 0
                    // stops these checks and the timer panel from running again.
                    if (GameEngine.levelType == 2 || GameEngine.levelType == 3) {
                        if (scriptMode == 0 && !chaseActive && !pursuitActive) {
                            playTimer += frameTime;
                        }

                        if (hudIcon.animIndex != 3 && playTimer > GameEngine.levelGoal * 90 / 100) {
                            hudIcon.setAnimation(3, true, 0);
                        }

                        if (playTimer > GameEngine.levelGoal) {
                            GameEngine.levelType = 0;
                            triggerFailure();
                        }
                    }

                    // Once timerAccum passes half the goal while no script runs, the first
                    // remaining text-zone script starts and is consumed; clearing entryTotal makes
                    // this happen once.
                    if (entryTotal > 0 && timerAccum > GameEngine.levelGoal >> 1 && scriptMode == 0) {
                        for (int t = 0; t < textMessages.length; ++t) {
                            if (textMessages[t] != null) {
                                loadScript(textMessages[t]);
                                textMessages[t] = null;
                                break;
                            }
                        }

                        scriptMode = 2;
                        entryTotal = 0;
                    }

                    // The hit flag is cleared before the updates below, so it only reflects this
                    // frame.
                    if (playerVehicle != null) {
                        playerVehicle.hit = false;
                    } else if (playerWalker != null) {
                        playerWalker.hit = false;
                    }

                    // The loop stops at the first null slot; kinds 5 and 3 update even when not
                    // visible.
                    for (int k = 0; k < sceneObjects.length && sceneObjects[k] != null; ++k) {
                        if (sceneObjects[k].isVisible() || sceneObjects[k].kind == 5 || sceneObjects[k].kind == 3) {
                            sceneObjects[k].update(frameTime);
                        }
                    }

                    // Normal play updates the player, effect and camera; while a script runs, the
                    // else branch below only animates the player so scripted moves are not undone
                    // by input.
                    if (scriptMode == 0) {
                        if (playerVehicle != null && playerVehicle.active) {
                            playerVehicle.update(frameTime);
                        } else if (playerWalker != null && playerWalker.active) {
                            playerWalker.update(frameTime);
                        }

                        if (effectActor != null && GameEngine.effectActive) {
                            effectActor.update(frameTime);
                        }

                        // The camera follows focusActor except during automatic scrolling; during
                        // a chase only the horizontal position follows.
                        if (!rangedAttackActive && !sideScrollActive) {
                            int targetX = focusActor.x - viewWidth / 2;
                            int targetY = focusActor.y - viewHeight / 2;
                            int dx = targetX - cameraX;
                            int dy = targetY - cameraY;
                            if (chaseActive) {
                                dy = 0;
                            }

                            scrollCamera(dx, dy);
                        }

                        if (specialActor != null && specialActor.active) {
                            specialActor.update(frameTime);
                        }

                        // The chase runs only after command 17 has started the clock and command
                        // 15 has created the chasers.
                        if (elapsedTime >= 0L && chaseActive && chasers != null) {
                            elapsedTime += frameTime;

                            for (int k = 0; k < chasers.length; ++k) {
                                if (chasers[k] != null) {
                                    Actor chaser = chasers[k];
                                    if (chaser.engaged) {
                                        chaser.advance(frameTime);
                                    }

                                    pathStep: {
                                        // Chaser k is released once elapsedTime exceeds k *
                                        // spawnInterval; with 4000, chaser 0 starts at once,
                                        // chaser 1 after 4000 and chaser 2 after 8000.
                                        if (!chaser.engaged) {
                                            // chasers are released one after another
                                            if (elapsedTime > k * spawnInterval) {
                                                chaser.engaged = true;
                                            }
                                        } else if (chaser.animIndex == 7) {
                                            if (chaser.cooldown <= 0) {
                                                chaser.active = false;
                                            }
                                        } else {
                                            int pathIdx;
                                            // pathProgress counts waypoint pairs, so doubling it
                                            // gives the array index; it is held at the last pair.
                                            if ((pathIdx = pathProgress[k] << 1) >= pathPoints.length) {
                                                pathIdx = pathPoints.length - 2;
                                            }

                                            if (chaser.path == null) {
                                                // findPath takes the start and goal as row then
                                                // column; the returned path is a flat list of {row,
                                                // column} pairs whose first pair is the next cell.
                                                chaser.path = GameEngine.findPath(chaser.y / 16, chaser.x / 16, pathPoints[pathIdx + 1], pathPoints[pathIdx], true);
                                            }

                                            // Reaching the waypoint cell moves on to the next;
                                            // with three waypoints the array holds six values, and
                                            // when progress reaches 3, 3 << 1 = 6 is past the end
                                            // and the level fails.
                                            if (chaser.x / 16 == pathPoints[pathIdx] && chaser.y / 16 == pathPoints[pathIdx + 1]) {
                                                ++pathProgress[k];
                                                if (pathProgress[k] << 1 >= pathPoints.length) {
                                                    triggerFailure();
                                                    chaseActive = false;
                                                    GameEngine.effectActive = false;
                                                    break pathStep;
                                                }

                                                int nextIdx;
                                                if ((nextIdx = pathProgress[k] << 1) >= pathPoints.length) {
                                                    nextIdx = pathPoints.length - 2;
                                                }

                                                chaser.path = GameEngine.findPath(chaser.y / 16, chaser.x / 16, pathPoints[nextIdx + 1], pathPoints[nextIdx], true);
                                            } else if (chaser.x / 16 == chaser.path[1] && chaser.y / 16 == chaser.path[0]) {
                                                for (int p = 0; p < chaser.path.length - 2; ++p) {
                                                    chaser.path[p] = chaser.path[p + 2];
                                                }
                                            }

                                            if (chaser.path != null && chaser.path.length > 1) {
                                                int steps;
                                                // Number of one-pixel steps this frame, at least
                                                // one; with a divisor of 37 and 80 units of frame
                                                // time the chaser takes 2 steps.
                                                if ((steps = frameTime / pathStepDivisor) == 0) {
                                                    steps = 1;
                                                }

                                                for (int step = 0; step < steps; ++step) {
                                                    int goalX = (chaser.path[1] << 4) + 8;
                                                    int goalY = (chaser.path[0] << 4) + 8;
                                                    int curX = chaser.x;
                                                    int curY = chaser.y;
                                                    // The animation follows the larger distance: 12 for
                                                    // down, 19 for up, and 3 with variant 0 for right or
                                                    // variant 2 for left; it is only restarted when it
                                                    // changes.
                                                    if (Math.abs(goalY - curY) >= Math.abs(goalX - curX)) {
                                                        if (goalY > curY && chaser.animIndex != 12) {
                                                            chaser.setAnimation(12, true, 0);
                                                        } else if (goalY <= curY && chaser.animIndex != 19) {
                                                            chaser.setAnimation(19, true, 0);
                                                        }
                                                    } else if (goalX > curX && (chaser.animIndex != 3 || chaser.variant != 0)) {
                                                        chaser.setAnimation(3, true, 0);
                                                    } else if (goalX <= curX && (chaser.animIndex != 3 || chaser.variant != 2)) {
                                                        chaser.setAnimation(3, true, 2);
                                                    }

                                                    // Each step moves one pixel on both axes at once, so
                                                    // diagonal moves are as fast per axis as straight
                                                    // ones.
                                                    if (goalY != curY) {
                                                        if (goalY < curY) {
                                                            --chaser.y;
                                                        } else {
                                                            ++chaser.y;
                                                        }
                                                    }

                                                    if (goalX != curX) {
                                                        if (goalX < curX) {
                                                            --chaser.x;
                                                        } else {
                                                            ++chaser.x;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // A chaser is caught when specialActor is in animation 4 and
                                    // its attack box hits the chaser; checking animation 7 makes
                                    // each chaser count once. This line reads specialActor, so
                                    // chase scripts need it set.
                                    if (specialActor.active && specialActor.animIndex == 4 && chaser.hitTest(specialActor.x + specialActor.atkOffsetX, specialActor.y + specialActor.atkOffsetY, specialActor.atkWidth, specialActor.atkHeight) > 0 && chaser.animIndex != 7) {
                                        chaser.cooldown = 16;
                                        chaser.setAnimation(7, true, chaser.variant);
                                        ++caughtCount;
                                        hudIcon.setAnimation(1, false, 0);
                                    }
                                }
                            }
                        }

                        // Pursuit: the player leads, actors spawn one at a time, and each one
                        // caught joins a line of followers that the leader must not touch.
                        if (pursuitActive) {
                            boolean stopped = false;
                            Actor2 leader;
                            if (playerVehicle != null) {
                                leader = playerVehicle;
                                // Keeps the player in state 1 during the pursuit unless it is in
                                // one of the listed states.
                                if (playerVehicle.state != 3 && playerVehicle.state != 6 && playerVehicle.state != 12) {
                                    playerVehicle.state = 1;
                                }
                            } else {
                                leader = playerWalker;
                                if (playerWalker.state != 3 && playerWalker.state != 6) {
                                    playerWalker.state = 1;
                                }
                            }

                            spawnCounter += frameTime;
                            // record the leader's positions so that captured actors can follow in a line
                            if ((elapsedTime += frameTime) / 2L >= trailSampleCount && (waypointTrail[0][0] != leader.x || waypointTrail[0][1] != leader.y)) {
                                // A sample is added at most once per frame and only when the
                                // leader has moved; every entry shifts down one and the oldest
                                // drops off.
                                for (int k = waypointTrail.length - 1; k > 0; --k) {
                                    waypointTrail[k][0] = waypointTrail[k - 1][0];
                                    waypointTrail[k][1] = waypointTrail[k - 1][1];
                                }

                                waypointTrail[0][0] = leader.x;
                                waypointTrail[0][1] = leader.y;
                                ++trailSampleCount;
                            }

                            // A new actor spawns only when none is waiting and the spawn counter
                            // has reached the threshold; it is appended to activeActors.
                            if (pendingActor == null && spawnCounter >= spawnThreshold) {
                                pendingActor = GameEngine.spawnRandomActor();
                                activeActors[activeCount++] = pendingActor;
                                spawnCounter = 0;
                            } else if (pendingActor != null) {
                                pendingActor.tick(frameTime);
                                // The waiting actor becomes a follower once its grab animation,
                                // started by contact below, has finished; follower k is placed at
                                // trail entry k * 3. After the 1st, 6th, 11th and every fifth
                                // capture the rate and timeout drop.
                                if (pendingActor.animIndex == 5 && pendingActor.animDone()) {
                                    pendingActor.setSprite(12, 0);
                                    pendingActor.setAnimation(5, true, 0);
                                    capturedActors[capturedCount++] = pendingActor;
                                    pendingActor.x = waypointTrail[capturedCount * 3][0];
                                    pendingActor.y = waypointTrail[capturedCount * 3][1];
                                    pendingActor = null;
                                    if ((capturedCount - 1) % 5 == 0) {
                                        pursuitRate -= pursuitRateStep;
                                        catchTimeout -= catchTimeoutStep;
                                    }
                                }
                            }

                            // A limit of 0 disables the time check; the warning animation appears
                            // past 90 per cent of the limit.
                            if (pursuitTimeLimit != 0 && elapsedTime > pursuitTimeLimit) {
                                pursuitActive = false;
                                stopped = true;
                                triggerFailure();
                            }

                            if (pursuitTimeLimit != 0 && hudIcon.animIndex != 3 && elapsedTime > pursuitTimeLimit * 90 / 100) {
                                hudIcon.setAnimation(3, true, 0);
                            }

                            // The leader touching a follower fails the level: the squared distance
                            // below 25 means closer than 5 pixels.
                            for (int k = 0; k < capturedCount; ++k) {
                                int dxC = leader.x - capturedActors[k].x;
                                int dyC = leader.y - capturedActors[k].y;
                                if (dxC * dxC + dyC * dyC < 25) {
                                    pursuitActive = false;
                                    stopped = true;
                                    triggerFailure();
                                    break;
                                }
                            }

                            if (pendingActor != null && leader.hitTest(pendingActor.x + pendingActor.hitOffsetX, pendingActor.y + pendingActor.hitOffsetY, pendingActor.hitWidth, pendingActor.hitHeight) > 0) {
                                pendingActor.setAnimation(5, false, 0);
                            }

                            // Filling every capture slot ends the pursuit with a dialog.
                            if (capturedCount == capturedActors.length) {
                                pursuitActive = false;
                                stopped = true;
                                startMusic(0);
                                showDialog(570360302);
                            }

                            // A waiting actor that was not caught in time, or is left when the
                            // pursuit stops, is removed from the last active slot.
                            if (pendingActor != null && (stopped || spawnCounter >= catchTimeout)) {
                                pendingActor = null;
                                activeActors[--activeCount] = null;
                                spawnCounter = 0;
                            }

                            // Stopping removes one active slot per follower from the end of
                            // activeActors and resets all pursuit state.
                            if (stopped) {
                                for (int k = capturedCount - 1; k >= 0; --k) {
                                    capturedActors[k] = null;
                                    activeActors[--activeCount] = null;
                                }

                                cameraClamped = false;
                                capturedActors = null;
                                waypointTrail = null;
                                capturedCount = 0;
                                specialTileCount = 0;
                                spawnCounter = 0;
                                trailSampleCount = 0;
                            } else if (capturedCount > 0) {
                                // Follower k stands at trail entry k * 3 + 1, so follower 2 uses
                                // entry 7; it faces the way it is about to move before snapping
                                // there.
                                for (int k = 1; k <= capturedCount; ++k) {
                                    int trailX = waypointTrail[k * 3 + 1][0];
                                    int trailY = waypointTrail[k * 3 + 1][1];
                                    Actor2 follower;
                                    if ((follower = capturedActors[k - 1]).x < trailX && (follower.animIndex != 1 || follower.variant != 0)) {
                                        follower.direction = 1;
                                        follower.setAnimation(1, true, 0);
                                    } else if (follower.x > trailX && (follower.animIndex != 1 || follower.variant != 2)) {
                                        follower.direction = 3;
                                        follower.setAnimation(1, true, 2);
                                    } else if (follower.y < trailY && follower.animIndex != 5) {
                                        follower.direction = 2;
                                        follower.setAnimation(5, true, 0);
                                    } else if (follower.y > trailY && follower.animIndex != 3) {
                                        follower.direction = 0;
                                        follower.setAnimation(3, true, 0);
                                    }

                                    follower.x = trailX;
                                    follower.y = trailY;
                                    follower.tick(frameTime);
                                }
                            }
                        }

                        if (rangedAttackActive) {
                            // Moves the camera frameTime / rate pixels; with rate 37 and 80 units
                            // of frame time that is 2 pixels, and a rate above the frame time
                            // gives no movement that frame.
                            scrollCamera(frameTime / rangedAttackRate, 0);
                        }

                        if (sideScrollActive && !sideScrollPaused) {
                            scrollCamera(frameTime / sideScrollRate, 0);
                        }

                        // The HUD icon only animates while a chase, pursuit or boss gauge is
                        // shown.
                        if (chaseActive || pursuitActive || GameEngine.pendingDialog) {
                            if (chaseActive && hudIcon.animDone()) {
                                hudIcon.setAnimation(0, true, 0);
                            }

                            // With a boss gauge and the walking player, the icon switches to
                            // animation 4 unless animation 5 is still playing.
                            if (GameEngine.pendingDialog && playerWalker != null && (hudIcon.animIndex != 5 || hudIcon.animDone())) {
                                hudIcon.setAnimation(4, true, 0);
                            }

                            hudIcon.tick(frameTime);
                        }

                        // shake the view by two pixels every half second
                        if (GameEngine.shakeActive) {
                            // The offset is 2 only in the frame in which the timer passes 500 and
                            // wraps, and 0 in every other frame; paint adds it to the map's y
                            // position.
                            if ((GameEngine.shakeTimer += frameTime) > 500) {
                                GameEngine.shakeTimer = 0;
                                GameEngine.shakeOffset = 2;
                            } else {
                                GameEngine.shakeOffset = 0;
                            }
                        } else {
                            GameEngine.shakeOffset = 0;
                        }
                    } else {
                        // While a script runs the player and effect only animate; their movement
                        // comes from script commands.
                        if (playerVehicle != null && playerVehicle.active) {
                            playerVehicle.tick(frameTime);
                        } else if (playerWalker != null && playerWalker.active) {
                            playerWalker.tick(frameTime);
                        }

                        if (effectActor != null) {
                            effectActor.update(frameTime);
                        }
                    }

                    GameEngine.tickTimers();
                    // Script actors update in every frame of screen 101 play, whether or not a
                    // script runs; the emptiness check makes the do-while loop valid.
                    if (!namedActors.isEmpty()) {
                        Enumeration enumeration = namedActors.elements();

                        do {
                            ((Actor) enumeration.nextElement()).update(frameTime);
                        } while (enumeration.hasMoreElements());
                    }

                    // Mode 2 runs one line per frame. The command number is the first character's
                    // code minus 48: '1' gives 1, ':' gives 10, '>' gives 14 and '_' gives 47.
                    if (scriptMode == 2) {
                        // Past the last line, the else branch ends the script and returns to
                        // normal play.
                        if (scriptIndex < scriptLines.size() - 1) {
                            ++scriptIndex;
                            String s;
                            int cmd = (s = (String) scriptLines.elementAt(scriptIndex)).charAt(0) - 48;
                            screenFlash = false;
                            switch (cmd) {
                                case 1:
                                    cameraClamped = false;
                                    break;
                                case 2:
                                    cameraClamped = true;
                                    // Script coordinates use 100 units per tile, turned into
                                    // pixels by * 16 / 100: a value of 250 gives 40 pixels.
                                    clampLeft = (GameEngine.getConfigInt(s, 1) << 4) / 100;
                                    clampTop = (GameEngine.getConfigInt(s, 2) << 4) / 100;
                                    clampRight = (GameEngine.getConfigInt(s, 3) << 4) / 100;
                                    clampBottom = (GameEngine.getConfigInt(s, 4) << 4) / 100;
                                    // The clamp rectangle is kept inside the map.
                                    clampTop = clampTop < 0 ? 0 : clampTop;
                                    clampLeft = clampLeft < 0 ? 0 : clampLeft;
                                    clampRight = clampRight > mapColumns << 4 ? mapColumns << 4 : clampRight;
                                    clampBottom = clampBottom > mapRows << 4 ? mapRows << 4 : clampBottom;
                                    break;
                                case 3: {
                                    // Shows a text by offset from a base string id; with a
                                    // portrait overlay the text box starts right of the overlay
                                    // plus 4 pixels, and the game waits for the closing key.
                                    dialogVisible = true;
                                    replayActive = false;
                                    int textKey = 570360063 + GameEngine.getConfigInt(s, 1);
                                    GameEngine.overlayCount = GameEngine.getConfigInt(s, 2);
                                    String text = GameEngine.getString(textKey);
                                    GameEngine.needsRelayout = true;
                                    GameEngine.showBigMessage(text);
                                    if (GameEngine.overlayCount > 0) {
                                        GameEngine.setLayout(GameEngine.overlays[GameEngine.overlayCount - 1].getWidth() + 4, GameEngine.halfScreenHeight, GameEngine.screenWidth - GameEngine.overlays[GameEngine.overlayCount - 1].getWidth() - 4, 0, 161);
                                    } else {
                                        GameEngine.setLayout(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight, 0, 0, 432);
                                    }

                                    stateFlags[1] = true;
                                    break;
                                }
                                case 4:
                                    triggerFailure();
                                    break;
                                case 5: {
                                    // Walks the player to a target, with the animation read from
                                    // the field after '#' and a step time; mode 1 runs the walk.
                                    GameEngine.playerTargetX = (GameEngine.getConfigInt(s, 1) << 4) / 100;
                                    GameEngine.playerTargetY = (GameEngine.getConfigInt(s, 2) << 4) / 100;
                                    int anim = GameEngine.getConfigIntAfterHash(s);
                                    int facing = GameEngine.getConfigInt(s, 4) != 0 ? 2 : 0;
                                    GameEngine.playerStepTime = GameEngine.getConfigInt(s, 5);
                                    if (playerVehicle != null) {
                                        playerVehicle.setAnimation(anim, true, facing);
                                    } else if (playerWalker != null) {
                                        playerWalker.setAnimation(anim, true, facing);
                                    }

                                    scriptMode = 1;
                                    break;
                                }
                                case 10:
                                    // Ends the script.
                                    scriptMode = 0;
                                    scriptLines.removeAllElements();
                                    break;
                                case 11:
                                    // Completes the level: stores the checkpoint, starts loading
                                    // the next level on screen 27 and writes the save record.
                                    resetLevel();
                                    ++levelNumber;
                                    if (GameEngine.featureFlags[2] && GameEngine.demoGameLimit < levelNumber) {
                                        GameEngine.unusedFlagB = true;
                                    }

                                    savedScore = checkpointScore = score;
                                    savedBarUnits = barMaxUnits;
                                    handleAction(100);
                                    GameStateManager.setLevel(levelNumber);
                                    GameStateManager.changeState(27);
                                    if (highestLevel < levelNumber - 1 && (!GameEngine.featureFlags[2] || GameEngine.demoGameLimit >= levelNumber || !GameEngine.unusedFlagB)) {
                                        highestLevel = levelNumber - 1;
                                    }

                                    GameEngine.writeRecord(1, 1, new byte[]{(byte) highestLevel, (byte) (GameEngine.specialPickupMask >> 8), (byte) GameEngine.specialPickupMask, (byte) barMaxUnits, (byte) savedScore});
                                    break;
                                case 12:
                                    // Starts the chase and places the gauge.
                                    chaseActive = true;
                                    layoutHud();
                                    break;
                                case 13:
                                    cameraSpeed = GameEngine.getConfigInt(s, 1);
                                    break;
                                case 14:
                                    // Pans the camera so the given point is centred, kept inside
                                    // the map using the full screen size; mode 1 runs the pan.
                                    GameEngine.cameraTargetX = (GameEngine.getConfigInt(s, 1) << 4) / 100 - GameEngine.halfScreenWidth;
                                    GameEngine.cameraTargetY = (GameEngine.getConfigInt(s, 2) << 4) / 100 - GameEngine.halfScreenHeight;
                                    if (GameEngine.cameraTargetX < 0) {
                                        GameEngine.cameraTargetX = 0;
                                    }

                                    if (GameEngine.cameraTargetY < 0) {
                                        GameEngine.cameraTargetY = 0;
                                    }

                                    if (GameEngine.cameraTargetX > (mapColumns << 4) - GameEngine.screenWidth) {
                                        GameEngine.cameraTargetX = (mapColumns << 4) - GameEngine.screenWidth;
                                    }

                                    if (GameEngine.cameraTargetY > (mapRows << 4) - GameEngine.screenHeight) {
                                        GameEngine.cameraTargetY = (mapRows << 4) - GameEngine.screenHeight;
                                    }

                                    scriptMode = 1;
                                    break;
                                case 15:
                                    // Allocates the chasers and their path progress for the given
                                    // count.
                                    chaserCount = GameEngine.getConfigInt(s, 1);
                                    caughtCount = 0;
                                    pathProgress = new int[chaserCount];
                                    chasers = new Actor[chaserCount];
                                    hudIcon.setAnimation(0, true, 0);
                                    break;
                                case 16: {
                                    // Creates every chaser at the same point, not yet released, at
                                    // the end of activeActors.
                                    int spawnX = (GameEngine.getConfigInt(s, 1) << 4) / 100;
                                    int spawnY = (GameEngine.getConfigInt(s, 2) << 4) / 100;

                                    for (int k = 0; k < chaserCount; ++k) {
                                        GameEngine.loadTileGroup(4, 0);
                                        chasers[k] = new Actor(4);
                                        chasers[k].setPosition(spawnX, spawnY);
                                        chasers[k].setAnimation(0, true, 0);
                                        chasers[k].direction = 1;
                                        chasers[k].engaged = false;
                                        activeActors[activeCount++] = chasers[k];
                                    }
                                    break;
                                }
                                case 17:
                                    // Reads a waypoint count and then that many column and row
                                    // pairs, and starts the chase clock.
                                    pathPoints = new int[GameEngine.getConfigInt(s, 1) << 1];

                                    for (int k = 0; k < pathPoints.length; ++k) {
                                        pathPoints[k] = GameEngine.getConfigInt(s, k + 2);
                                    }

                                    elapsedTime = 0L;
                                    break;
                                case 18:
                                    // The release interval is given in hundreds.
                                    spawnInterval = GameEngine.getConfigInt(s, 1) * 100;
                                    break;
                                case 19:
                                    // Converts a speed into frame time per pixel; the division
                                    // comes first, so a speed of 20 gives 1000 / 20 = 50 and then
                                    // 50 * 24 / 16 = 75.
                                    pathStepDivisor = 1000 / GameEngine.getConfigInt(s, 1) * 24 / 16;
                                    break;
                                case 22: {
                                    // Creates a hidden script actor of the kind after '~',
                                    // registers it under its key and appends it to activeActors;
                                    // on screens wider than 176 pixels a visible one blanks the
                                    // view.
                                    int kind = GameEngine.getConfigIntAfterTilde(s);
                                    int posX = (GameEngine.getConfigInt(s, 2) << 4) / 100;
                                    int posY = (GameEngine.getConfigInt(s, 3) << 4) / 100;
                                    int key = GameEngine.getConfigIntField(s, 4);
                                    GameEngine.loadTileGroup(kind, 0);
                                    Actor2 actor;
                                    (actor = new Actor(kind)).setPosition(posX, posY);
                                    actor.setAnimation(0, true, 0);
                                    actor.active = false;
                                    namedActors.put(new Integer(key), actor);
                                    activeActors[activeCount++] = actor;
                                    if (GameEngine.screenWidth > 176 && actor.isVisible()) {
                                        screenFlash = true;
                                    }
                                    break;
                                }
                                case 23: {
                                    // Plays an animation on a script actor and shows it; a
                                    // non-looping animation makes the script wait in mode 1 until
                                    // it ends.
                                    int anim = GameEngine.getConfigIntAfterHash(s);
                                    int facing = GameEngine.getConfigInt(s, 2) != 0 ? 2 : 0;
                                    boolean loop = GameEngine.getConfigBool(s, 3);
                                    int key = GameEngine.getConfigIntField(s, 4);
                                    Actor2 actor;
                                    (actor = (Actor) namedActors.get(new Integer(key))).setAnimation(anim, loop, facing);
                                    actor.active = true;
                                    if (!loop) {
                                        scriptMode = 1;
                                    }
                                    break;
                                }
                                case 24:
                                    // Sets up moves for script actors: each mover has four fields
                                    // starting at field 2, namely key, x, y and speed, and the
                                    // speed becomes pixels per frame as value * 16 / 24, at least
                                    // 1, so 3 gives 2.
                                    GameEngine.moveTargetsX = new int[GameEngine.moveCount = GameEngine.getConfigInt(s, 1)];
                                    GameEngine.moveTargetsY = new int[GameEngine.moveCount];
                                    GameEngine.moveSteps = new int[GameEngine.moveCount];

                                    for (int k = 0; k < GameEngine.moveCount; ++k) {
                                        GameEngine.moveTargetsX[k] = (GameEngine.getConfigInt(s, (k << 2) + 3) << 4) / 100;
                                        GameEngine.moveTargetsY[k] = (GameEngine.getConfigInt(s, (k << 2) + 4) << 4) / 100;
                                        GameEngine.moveSteps[k] = (GameEngine.getConfigInt(s, (k << 2) + 5) << 4) / 24;
                                        if (GameEngine.moveSteps[k] == 0) {
                                            GameEngine.moveSteps[k] = 1;
                                        }
                                    }

                                    scriptMode = 1;
                                    break;
                                case 26: {
                                    // Removes a script actor from the map and clears the last
                                    // active slot.
                                    if (GameEngine.screenWidth > 176 && activeActors[activeCount - 1].isVisible()) {
                                        screenFlash = true;
                                    }

                                    int key = GameEngine.getConfigIntField(s, 1);
                                    namedActors.remove(new Integer(key));
                                    activeActors[activeCount - 1] = null;
                                    --activeCount;
                                    break;
                                }
                                case 27: {
                                    // Sets up a pursuit; with 5 captures the trail holds 5 * 3 + 1
                                    // = 16 positions. It also collects the tiles of the clamp area
                                    // whose high nibble is 6.
                                    waypointTrail = new int[(capturedActors = new Actor[GameEngine.getConfigInt(s, 1)]).length * 3 + 1][2];
                                    pursuitTimeLimit = GameEngine.getConfigInt(s, 2);
                                    pursuitRate = GameEngine.getConfigInt(s, 3) * 24 / 16;
                                    pursuitRateStep = GameEngine.getConfigInt(s, 4);
                                    catchTimeout = GameEngine.getConfigInt(s, 5);
                                    catchTimeoutStep = GameEngine.getConfigInt(s, 6);
                                    spawnThreshold = GameEngine.getConfigInt(s, 7);
                                    pursuitActive = true;
                                    elapsedTime = 0L;
                                    specialTileCount = 0;
                                    int firstRow = clampTop / 16;
                                    int lastRow = clampBottom / 16;
                                    int firstCol = clampLeft / 16;
                                    int lastCol = clampRight / 16;

                                    for (int row = firstRow; row <= lastRow; ++row) {
                                        for (int col = firstCol; col <= lastCol; ++col) {
                                            if ((tileFlags[0][row][col] & 240) == 96) {
                                                specialTiles[specialTileCount][0] = row;
                                                specialTiles[specialTileCount++][1] = col;
                                            }
                                        }
                                    }

                                    GameEngine.loadTileGroup(13, 0);
                                    GameEngine.loadTileGroup(12, 0);
                                    layoutHud();
                                    hudIcon.setAnimation(2, true, 0);
                                    break;
                                }
                                case 28: {
                                    // Sets the player's animation, facing and state directly.
                                    int anim = GameEngine.getConfigIntAfterHash(s);
                                    int facing = GameEngine.getConfigInt(s, 2) != 0 ? 2 : 0;
                                    int state = GameEngine.getConfigInt(s, 3);
                                    if (playerVehicle != null) {
                                        playerVehicle.setAnimation(anim, true, facing);
                                        playerVehicle.state = state;
                                    } else if (playerWalker != null) {
                                        playerWalker.setAnimation(anim, true, facing);
                                        playerWalker.state = state;
                                    }
                                    break;
                                }
                                case 29: {
                                    // Moves a script actor into the first free scene slot, so that
                                    // it updates with the scene objects.
                                    int key = GameEngine.getConfigIntField(s, 1);
                                    Actor removed = (Actor) namedActors.remove(new Integer(key));

                                    for (int slot = 0; slot < sceneObjects.length; ++slot) {
                                        if (sceneObjects[slot] == null) {
                                            sceneObjects[slot] = removed;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 32:
                                    // Starts the automatic scroll with the rate scaled by 24 / 16
                                    // and puts the vehicle player in state 7.
                                    rangedAttackActive = true;
                                    rangedAttackRate = GameEngine.getConfigInt(s, 1) * 24 / 16;
                                    if (playerVehicle != null) {
                                        playerVehicle.setAnimation(22, true, 0);
                                        playerVehicle.state = 7;
                                    }
                                    break;
                                case 33: {
                                    int key = GameEngine.getConfigIntField(s, 1);
                                    boolean follow = GameEngine.getConfigBool(s, 2);
                                    // The key of "pc" selects the player. With follow set the
                                    // camera switches at once; otherwise it pans to the actor
                                    // first in mode 1.
                                    Actor2 actor = key == "pc".hashCode() ? (playerVehicle != null ? playerVehicle : playerWalker) : (Actor) namedActors.get(new Integer(key));
                                    if (follow) {
                                        focusActor = actor;
                                    } else {
                                        GameEngine.cameraTargetX = actor.x;
                                        GameEngine.cameraTargetY = actor.y;
                                        scriptMode = 1;
                                    }
                                    break;
                                }
                                case 34:
                                    // Ends the automatic scroll and returns the vehicle player to
                                    // its base animation and state 0.
                                    rangedAttackActive = false;
                                    if (playerVehicle != null) {
                                        playerVehicle.setAnimation(1, true, 0);
                                        playerVehicle.state = 0;
                                    }
                                    break;
                                case 35:
                                    screenFlash = true;
                                    break;
                                case 36:
                                    screenFlash = false;
                                    break;
                                case 37:
                                    // Starts the side scroll; this rate is not scaled, unlike
                                    // command 32.
                                    sideScrollActive = true;
                                    sideScrollRate = GameEngine.getConfigInt(s, 1);
                                    if (playerWalker != null) {
                                        playerWalker.setAnimation(22, true, 0);
                                        playerWalker.state = 11;
                                    }
                                    break;
                                case 39:
                                    if (playerWalker != null) {
                                        // Stops the player.
                                        playerWalker.velocityX = 0;
                                        playerWalker.velocityY = 0;
                                    } else {
                                        playerVehicle.velocityX = 0;
                                        playerVehicle.velocityY = 0;
                                    }

                                    // skip ahead to the next "8" line
                                    if (progress < GameEngine.levelGoal) {
                                        for (int k = scriptIndex; k < scriptLines.size() && ((String) scriptLines.elementAt(k)).compareTo("8") != 0; ++k) {
                                            ++scriptIndex;
                                        }
                                    }
                                    break;
                                case 40:
                                    // Creates the entry table for the given count; command 41
                                    // fills it.
                                    entryIds = new int[entryTotal = GameEngine.getConfigInt(s, 1)];
                                    entryDelays = new int[entryTotal];
                                    entryTargets = new int[entryTotal];
                                    entryScales = new int[entryTotal];
                                    break;
                                case 41:
                                    // Adds one entry; lines past the declared count are ignored.
                                    if (pendingCount < entryIds.length) {
                                        entryIds[pendingCount] = GameEngine.getConfigInt(s, 1);
                                        entryDelays[pendingCount] = GameEngine.getConfigInt(s, 2);
                                        entryTargets[pendingCount] = GameEngine.getConfigIntAfterHash(s);
                                        entryScales[pendingCount] = GameEngine.getConfigInt(s, 4) * 24 / 16;
                                        ++pendingCount;
                                    }
                                    break;
                                case 42:
                                    // Runs the block up to the next "8" line only when progress is
                                    // past half the goal.
                                    if (progress <= GameEngine.levelGoal / 2) {
                                        for (int k = scriptIndex; k < scriptLines.size() && ((String) scriptLines.elementAt(k)).compareTo("8") != 0; ++k) {
                                            ++scriptIndex;
                                        }
                                    }
                                    break;
                                case 43:
                                    // The same test on timerAccum.
                                    if (timerAccum <= GameEngine.levelGoal / 2) {
                                        for (int k = scriptIndex; k < scriptLines.size() && ((String) scriptLines.elementAt(k)).compareTo("8") != 0; ++k) {
                                            ++scriptIndex;
                                        }
                                    }
                                    break;
                                case 44: {
                                    // random branch: skip ahead unless the roll is below the given percentage
                                    int chance = GameEngine.getConfigInt(s, 1);
                                    // The shifted value is never negative, so the roll is 0 to 99;
                                    // a chance of 30 runs the block on rolls 0 to 29.
                                    if ((GameEngine.random.nextInt() >>> 1) % 100 >= chance) {
                                        for (int k = scriptIndex; k < scriptLines.size(); ++k) {
                                            String line = (String) scriptLines.elementAt(k);
                                            if (line.compareTo("8") == 0) {
                                                break;
                                            }

                                            ++scriptIndex;
                                        }
                                    }
                                    break;
                                }
                                case 45:
                                    // Saves the checkpoint, ends the script and opens the text
                                    // screen.
                                    savedScore = score;
                                    savedBarUnits = barMaxUnits;
                                    scriptMode = 0;
                                    scriptLines.removeAllElements();
                                    scriptIndex = -1;
                                    handleAction(105);
                                    break;
                                case 46: {
                                    int endingId;
                                    // Chooses the music for the given id.
                                    if ((endingId = GameEngine.getConfigInt(s, 1)) == 1) {
                                        startMusic(184550056);
                                    } else if (endingId == 2) {
                                        startMusic(184549785);
                                    } else if (endingId == 3) {
                                        startMusic(184549813);
                                    } else if (endingId == 4) {
                                        startMusic(184549847);
                                    } else if (endingId == 5) {
                                        startMusic(0);
                                    } else if (endingId == 6) {
                                        startMusic(0);
                                    } else if (endingId == 7) {
                                        startMusic(0);
                                    } else if (endingId == 8) {
                                        startMusic(0);
                                    }
                                    break;
                                }
                                case 47: {
                                    // Shows a message at a quarter of the screen height, closed by
                                    // any key or by timer 0.
                                    GameEngine.overlayCount = 0;
                                    GameEngine.needsRelayout = true;
                                    replayActive = true;
                                    GameEngine.showMessage(GameEngine.getString(570360065));
                                    int quarterHeight = GameEngine.screenHeight >>> 2;
                                    GameEngine.setLayout(GameEngine.halfScreenWidth, quarterHeight, 0, 0, 432);
                                    stateFlags[0] = true;
                                    GameEngine.setTimer(0, 3000);
                                    GameEngine.setSoftkeyMode(1);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            scriptMode = 0;
                            scriptLines.removeAllElements();
                            screenFlash = false;
                        }
                    } else if (scriptMode == 1) {
                        // wait until the running script command has finished
                        int cmd;
                        // Mode 1 runs the current command each frame until it reports done and
                        // switches back to mode 2.
                        String s;
                        if ((cmd = (s = (String) scriptLines.elementAt(scriptIndex)).charAt(0) - 48) == 14) {
                            // Both axes move every frame; the pan is done when both reach their
                            // targets.
                            boolean xReached = approachCameraX(GameEngine.cameraTargetX);
                            boolean yReached = approachCameraY(GameEngine.cameraTargetY);
                            if (xReached && yReached) {
                                scriptMode = 2;
                            }
                        } else if (cmd == 33) {
                            // Pans to the target actor and then hands the camera to it.
                            int key = GameEngine.getConfigIntField(s, 1);
                            Actor target = null;
                            if (key == "pc".hashCode()) {
                                if (playerVehicle != null) {
                                    target = playerVehicle;
                                } else if (playerWalker != null) {
                                    target = playerWalker;
                                }
                            } else {
                                target = (Actor) namedActors.get(new Integer(key));
                            }

                            boolean xReached = approachCameraX(GameEngine.cameraTargetX);
                            boolean yReached = approachCameraY(GameEngine.cameraTargetY);
                            if (xReached && yReached) {
                                focusActor = target;
                                scriptMode = 2;
                            }
                        } else if (cmd == 23) {
                            // Waits for the script actor's animation to finish.
                            int key = GameEngine.getConfigIntField(s, 4);
                            if (((Actor) namedActors.get(new Integer(key))).animDone()) {
                                scriptMode = 2;
                            }
                        } else if (cmd == 24) {
                            // Each mover steps toward its target on both axes and snaps to it once
                            // within half a step, rounded up; a step of 2 snaps within 1 pixel.
                            boolean allArrived = true;

                            for (int k = 0; k < GameEngine.moveCount; ++k) {
                                int key = GameEngine.getConfigIntField(s, (k << 2) + 2);
                                Actor2 mover;
                                if ((mover = (Actor) namedActors.get(new Integer(key))).x > GameEngine.moveTargetsX[k]) {
                                    mover.x -= GameEngine.moveSteps[k];
                                } else if (mover.x < GameEngine.moveTargetsX[k]) {
                                    mover.x += GameEngine.moveSteps[k];
                                }

                                if (mover.y > GameEngine.moveTargetsY[k]) {
                                    mover.y -= GameEngine.moveSteps[k];
                                } else if (mover.y < GameEngine.moveTargetsY[k]) {
                                    mover.y += GameEngine.moveSteps[k];
                                }

                                if (mover.x >= GameEngine.moveTargetsX[k] - (GameEngine.moveSteps[k] + 1) / 2 && mover.x <= GameEngine.moveTargetsX[k] + (GameEngine.moveSteps[k] + 1) / 2 && mover.y >= GameEngine.moveTargetsY[k] - (GameEngine.moveSteps[k] + 1) / 2 && mover.y <= GameEngine.moveTargetsY[k] + (GameEngine.moveSteps[k] + 1) / 2) {
                                    mover.x = GameEngine.moveTargetsX[k];
                                    mover.y = GameEngine.moveTargetsY[k];
                                } else {
                                    allArrived = false;
                                }
                            }

                            if (allArrived) {
                                scriptMode = 2;
                            }
                        } else if (cmd == 5) {
                            Actor2 mover;
                            if (playerVehicle != null) {
                                mover = playerVehicle;
                            } else {
                                mover = playerWalker;
                            }

                            int dxM = GameEngine.playerTargetX - mover.x;
                            int dyM = GameEngine.playerTargetY - mover.y;
                            if (dxM == 0 && dyM == 0) {
                                scriptMode = 2;
                            } else {
                                int stepX = 0;
                                int stepY = 0;
                                if (dxM > 0) {
                                    stepX = frameTime / GameEngine.playerStepTime;
                                } else if (dxM < 0) {
                                    stepX = -frameTime / GameEngine.playerStepTime;
                                }

                                if (dyM > 0) {
                                    stepY = frameTime / GameEngine.playerStepTime;
                                } else if (dyM < 0) {
                                    stepY = -frameTime / GameEngine.playerStepTime;
                                }

                                if (Math.abs(dxM) > Math.abs(stepX)) {
                                    mover.x += stepX;
                                } else {
                                    mover.x = GameEngine.playerTargetX;
                                    stepX = dxM;
                                }

                                if (Math.abs(dyM) > Math.abs(stepY)) {
                                    mover.y += stepY;
                                } else {
                                    mover.y = GameEngine.playerTargetY;
                                    stepY = dyM;
                                }

                                if (playerVehicle != null) {
                                    // The vehicle's ground line follows its y during the walk.
                                    playerVehicle.groundY = playerVehicle.y;
                                }

                                scrollCamera(stepX, stepY);
                                mover.tick(frameTime);
                            }
                        }
                    }

                    // The game stays on this screen.
                    result = 0;
                }
                break;
            }
            default:
                break;
        }

        return result;
    }

    /**
     * Refreshes the state manager as if screen 101 were active, then restores the current screen.
     */
    private static void reloadWith(int index) {
        int savedScreen = GameStateManager.screenId;
        GameStateManager.screenId = 101;
        GameStateManager.refresh();
        GameStateManager.screenId = savedScreen;
    }

    /**
     * Draws the given tile range into the wrapping back buffer.
     */
    private static void drawTiles(int minCol, int minRow, int maxCol, int maxRow) {
        // Tile columns and rows outside the map are skipped, so callers may pass ranges that reach
        // past the edges.
        backGraphics.setColor(0);

        for (int col = minCol; col <= maxCol; ++col) {
            if (col >= 0 && col < mapColumns) {
                // Tiles go to their map position modulo the buffer size; with 16 buffer columns,
                // column 20 lands at pixel 64.
                int screenX = col % viewTilesX << 4;

                for (int row = minRow; row <= maxRow; ++row) {
                    if (row >= 0 && row < mapRows) {
                        int tileRow = row;
                        int tileCol = col;
                        int group = 0;
                        if (tileSetOrder != null) {
                            // find the map section that holds this tile
                            if (layoutVertical) {
                                // Finds the section by subtracting section sizes along the
                                // stacking axis; with widths 30 and 25, column 40 becomes column
                                // 10 of section 1.
                                for (group = 0; group < tileSetOrder.length; ++group) {
                                    if ((tileRow -= tileSetSizes[group][0]) < 0) {
                                        tileRow += tileSetSizes[group][0];
                                        break;
                                    }
                                }
                            } else {
                                for (group = 0; group < tileSetOrder.length; ++group) {
                                    if ((tileCol -= tileSetSizes[group][1]) < 0) {
                                        tileCol += tileSetSizes[group][1];
                                        break;
                                    }
                                }
                            }
                        }

                        int screenY = row % viewTilesY << 4;
                        // Tile id 0 draws nothing; the flag's bit 1 is passed as the draw
                        // transform.
                        if (tileIds[group][tileRow][tileCol] != 0) {
                            tileImages[tileIds[group][tileRow][tileCol] - 1].drawWithAnchor(backGraphics, screenX, screenY, tileFlags[group][tileRow][tileCol] & 2);
                        }

                        if (overlayIds[group] != null && overlayIds[group][tileRow][tileCol] != 0) {
                            tileImages[overlayIds[group][tileRow][tileCol] - 1].drawWithAnchor(backGraphics, screenX, screenY, overlayFlags[group][tileRow][tileCol] & 2);
                        }
                    }
                }
            }
        }

    }

    public static void paint(Graphics g) {
        // During a failure the screen is black and only the player is drawn, at the screen
        // position triggerFailure gave it.
        if (transitionActive) {
            GameEngine.fillScreen(g, 0);
            if (playerVehicle != null) {
                playerVehicle.paint(g);
            } else {
                if (playerWalker != null) {
                    playerWalker.paint(g);
                }

            }
        } else if (cutsceneActive) {
            // The text screen shows the splash image at two fifths of the screen height.
            GameEngine.fillScreen(g, 0);
            if (splashImage != null) {
                splashImage.drawFrame(g, GameEngine.halfScreenWidth, (GameEngine.screenHeight << 1) / 5, 3, 0);
            }
        } else {
            Graphics clipGraphics = g;
            // The map is clipped to the view below the HUD strip.
            g.setClip(0, 25, viewWidth, viewHeight);
            int camTileX = cameraX / 16;
            int camTileY = cameraY / 16;
            int lastTileX = camTileX + viewTilesX - 1;
            int lastTileY = camTileY + viewTilesY - 1;
            // A full redraw clears the buffer, caches every visible tile and starts the level
            // music, which therefore happens once per load.
            if (fullRedraw) {
                fullRedraw = false;
                backGraphics.setColor(bgRed, bgGreen, bgBlue);
                backGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                drawTiles(camTileX, camTileY, lastTileX, lastTileY);
                drawLeft = camTileX;
                drawRight = lastTileX;
                drawTop = camTileY;
                drawBottom = lastTileY;
                if (musicTrack == 1) {
                    startMusic(184550056);
                } else if (musicTrack == 2) {
                    startMusic(184549785);
                } else if (musicTrack == 3) {
                    startMusic(184549813);
                } else if (musicTrack == 4) {
                    startMusic(184549847);
                }
            }

            // only the columns and rows that scrolled into view are redrawn
            if (drawLeft != camTileX) {
                int fromCol;
                int toCol;
                // Scrolling left draws from the new first column up to the old first; scrolling
                // right draws from the old last column plus one to the new last. With columns 10
                // to 25 cached, a move to 12 with 16 visible tiles draws 26 and 27; a jump of more
                // than a screen is limited to the visible range.
                if (camTileX < drawLeft) {
                    fromCol = camTileX;
                    if ((toCol = drawLeft - 1) > lastTileX) {
                        toCol = lastTileX;
                    }
                } else {
                    fromCol = drawRight + 1;
                    toCol = lastTileX;
                    if (fromCol < camTileX) {
                        fromCol = camTileX;
                    }
                }

                drawTiles(fromCol, drawTop, toCol, drawBottom);
                drawLeft = camTileX;
                drawRight = lastTileX;
            }

            if (drawTop != camTileY) {
                int fromRow;
                int toRow;
                if (camTileY < drawTop) {
                    fromRow = camTileY;
                    if ((toRow = drawTop - 1) > lastTileY) {
                        toRow = lastTileY;
                    }
                } else {
                    fromRow = drawBottom + 1;
                    toRow = lastTileY;
                    if (fromRow < camTileY) {
                        fromRow = camTileY;
                    }
                }

                // Rows use the range just updated for the columns, so the corner that both moves
                // uncover is drawn.
                drawTiles(drawLeft, fromRow, drawRight, toRow);
                drawTop = camTileY;
                drawBottom = lastTileY;
            }

            // the back buffer wraps around, so it may take up to four blits
            int bufX = cameraX % bufferWidth;
            // With a 256-pixel buffer, cameraX 300 and a 240-pixel view, the start is 44 and the
            // end 540 % 256 = 28, which is less than 44, so the view is split into a left and a
            // right part.
            int bufXEnd = (cameraX + viewWidth) % bufferWidth;
            int bufY = cameraY % bufferHeight;
            int bufYEnd = (cameraY + viewHeight) % bufferHeight;
            // The shake offset only moves the map, not the actors or the HUD.
            int baseYOff = 25 + GameEngine.shakeOffset;
            if (bufXEnd > bufX) {
                if (bufYEnd > bufY) {
                    clipGraphics.drawImage(backBuffer, -bufX, -bufY + baseYOff, 0);
                } else {
                    clipGraphics.setClip(0, baseYOff, viewWidth, bufferHeight - bufY);
                    clipGraphics.drawImage(backBuffer, -bufX, -bufY + baseYOff, 0);
                    clipGraphics.setClip(0, bufferHeight - bufY + baseYOff, viewWidth, bufYEnd);
                    clipGraphics.drawImage(backBuffer, -bufX, bufferHeight - bufY + baseYOff, 0);
                }
            } else if (bufYEnd > bufY) {
                clipGraphics.setClip(0, baseYOff, bufferWidth - bufX, viewHeight);
                clipGraphics.drawImage(backBuffer, -bufX, -bufY + baseYOff, 0);
                clipGraphics.setClip(bufferWidth - bufX, baseYOff, bufXEnd, viewHeight);
                clipGraphics.drawImage(backBuffer, bufferWidth - bufX, -bufY + baseYOff, 0);
            } else {
                clipGraphics.setClip(0, baseYOff, bufferWidth - bufX, bufferHeight - bufY);
                clipGraphics.drawImage(backBuffer, -bufX, -bufY + baseYOff, 0);
                clipGraphics.setClip(bufferWidth - bufX, baseYOff, bufXEnd, bufferHeight - bufY);
                clipGraphics.drawImage(backBuffer, bufferWidth - bufX, -bufY + baseYOff, 0);
                clipGraphics.setClip(0, bufferHeight - bufY + baseYOff, bufferWidth - bufX, bufYEnd);
                clipGraphics.drawImage(backBuffer, -bufX, bufferHeight - bufY + baseYOff, 0);
                clipGraphics.setClip(bufferWidth - bufX, bufferHeight - bufY + baseYOff, bufXEnd, bufYEnd);
                clipGraphics.drawImage(backBuffer, bufferWidth - bufX, bufferHeight - bufY + baseYOff, 0);
            }

            clipGraphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            Graphics actorGraphics = g;
            g.setClip(0, 25, viewWidth, viewHeight);

            int i;
            // Layers draw in order: back actors, the marker, active actors sorted by y, front
            // actors, then the player during automatic scroll, the special actor and the effect.
            for (i = 0; i < backActorCount; ++i) {
                backActors[i].draw(actorGraphics, -cameraX, -cameraY);
            }

            // During the automatic scroll a ground marker is drawn under the vehicle at the first
            // ground level found: level 0 two rows down, level 1 one row down or level 2 at the
            // current row, moving it 32, 16 or 0 pixels lower.
            if (rangedAttackActive && playerVehicle != null) {
                int markX = playerVehicle.x / 16;
                int markY = playerVehicle.groundY;
                if (playerVehicle.state == 7) {
                    markY = playerVehicle.y;
                }

                int markRow;
                if ((markRow = (markY + 28) / 16) + 2 < mapRows) {
                    if (getGroundLevel(markX, markRow + 2) == 0) {
                        markerSprite.drawWithAnchor(actorGraphics, playerVehicle.x - cameraX, markY - cameraY + 25 + 32 + 28, 0);
                    } else if (getGroundLevel(markX, markRow + 1) == 1) {
                        markerSprite.drawWithAnchor(actorGraphics, playerVehicle.x - cameraX, markY - cameraY + 25 + 16 + 28, 0);
                    } else if (getGroundLevel(markX, markRow) == 2) {
                        markerSprite.drawWithAnchor(actorGraphics, playerVehicle.x - cameraX, markY - cameraY + 25 + 28, 0);
                    }
                }
            }

            // The index list is rebuilt each frame before sorting, since the sort reorders it.
            for (i = 0; i < drawOrder.length; ++i) {
                drawOrder[i] = i;
            }

            GameEngine.sortActorsByY(drawOrder, activeCount - 1);

            for (i = 0; i < activeCount; ++i) {
                int idx = drawOrder[i];
                // During the automatic scroll the kind 3 actor is skipped because it is drawn
                // after the front layer; kind 5 stays hidden until a script runs or it is engaged.
                if ((!rangedAttackActive || activeActors[idx].kind != 3) && (activeActors[idx].kind != 5 || scriptMode > 0 || activeActors[idx].engaged)) {
                    activeActors[idx].draw(actorGraphics, -cameraX, -cameraY);
                }
            }

            for (i = 0; i < frontActorCount; ++i) {
                frontActors[i].draw(actorGraphics, -cameraX, -cameraY);
            }

            if (rangedAttackActive && playerVehicle != null) {
                playerVehicle.draw(actorGraphics, -cameraX, -cameraY);
            }

            if (specialActor != null && specialActor.active) {
                specialActor.draw(g, -cameraX, -cameraY);
            }

            // The effect is drawn on the player, 40 pixels higher unless it plays animation 11.
            if (GameEngine.effectActive) {
                int effectLift = 0;
                if (effectActor.animIndex != 11) {
                    effectLift = 40;
                }

                if (playerWalker != null) {
                    effectActor.draw(g, playerWalker.x - cameraX, playerWalker.y - cameraY - effectLift);
                } else {
                    effectActor.draw(g, playerVehicle.x - cameraX, playerVehicle.y - cameraY - effectLift);
                }
            }

            // The black fill covers the HUD too, so the HUD is redrawn in the next paint.
            if (screenFlash) {
                g.setColor(0);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                redrawNeeded = true;
            }

            if (redrawNeeded) {
                redrawNeeded = false;
                Graphics hudGraphics = g;
                GameEngine.resetClip(g);
                hudGraphics.setColor(13099502);
                hudGraphics.fillRect(0, 0, GameEngine.screenWidth, 25);
                scoreLabel.draw(hudGraphics, GameEngine.screenWidth - scoreLabel.getWidth() - 2, 25 - scoreLabel.getHeight() >> 1);
                // One bar unit is a twelfth of the space between the player icon and the score
                // label; 240 - 30 - 60 - 2 = 148 gives 12 pixels, so 6 units draw a 73-pixel
                // outline and 4 lives a 48-pixel fill.
                int barSpacing = (GameEngine.screenWidth - GameEngine.overlays[0].getWidth() - scoreLabel.getWidth() - 2) / 12;
                int barX;
                if (playerVehicle != null) {
                    GameEngine.overlays[0].draw(hudGraphics, 0, 25 - GameEngine.overlays[0].getHeight() >> 1);
                    barX = GameEngine.overlays[0].getWidth() + barSpacing;
                } else {
                    GameEngine.overlays[1].draw(hudGraphics, 0, 25 - GameEngine.overlays[1].getHeight() >> 1);
                    barX = GameEngine.overlays[1].getWidth() + barSpacing;
                }

                hudGraphics.setColor(16777215);
                hudGraphics.fillRect(barX, 8, barSpacing * barMaxUnits + 1, 8);
                hudGraphics.setColor(10027008);
                hudGraphics.drawRect(barX, 8, barSpacing * barMaxUnits + 1, 8);
                hudGraphics.setColor(16737792);
                hudGraphics.fillRect(barX + 1, 9, barSpacing * lives, 7);
                coinIcon.draw(hudGraphics, GameEngine.screenWidth - scoreLabel.getWidth() - 2 + scoreLabel.getWidth() / 15, 25 - coinIcon.getHeight() >> 1);
                if (hitFlashTimer > 0) {
                    // The hit icon shows for the paints counted by hitFlashTimer, with the second
                    // image in the last one; the HUD stays flagged for redraw until it runs out.
                    if (--hitFlashTimer >= 2) {
                        hitIconA.draw(hudGraphics, GameEngine.screenWidth - scoreLabel.getWidth() - 2 + scoreLabel.getWidth() / 15, 25 - hitIconA.getHeight() >> 1);
                    } else {
                        hitIconB.draw(hudGraphics, GameEngine.screenWidth - scoreLabel.getWidth() - 2 + scoreLabel.getWidth() / 15, 25 - hitIconB.getHeight() >> 1);
                    }

                    redrawNeeded = true;
                }

                // The score is written as two digits with a leading zero hidden; a score of 7
                // starts drawing from index 1.
                scoreChars[0] = (char) (score / 10 + 48);
                scoreChars[1] = (char) (score % 10 + 48);
                int charStart = 1;
                if (score / 10 > 0) {
                    charStart = 0;
                }

                font.drawChars(hudGraphics, scoreChars, charStart, scoreChars.length - charStart, GameEngine.screenWidth - scoreLabel.getWidth() / 15 - 2, 25 - font.getHeight() >> 1, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, 24);
            }

            Graphics hudG = g;
            // Level type 2 shows remaining time: with an 80-pixel gauge, a goal of 60000 and 15000
            // played, the fill is 80 * 45000 / 60000 = 60.
            if (GameEngine.levelType == 2) {
                drawPanel(hudG, hudIcon.x + hudIconX, hudIcon.y + hudIconY);
                gaugeFillWidth = gaugeMaxWidth * (GameEngine.levelGoal - playTimer) / GameEngine.levelGoal;
                drawProgressBar(hudG, gaugeFillWidth, gaugeHeight, hudIcon.x + hudIconX + (hudWidth - gaugeMaxWidth) / 2, hudIcon.y + hudIconY + (hudHeight - gaugeHeight) / 2);
                hudIcon.paint(hudG);
            } else if (GameEngine.levelType == 3 && !pursuitActive) {
                int panelX = GameEngine.screenWidth - hudWidth >> 1;
                int panelY = GameEngine.screenHeight - (GameEngine.screenHeight >> 3);
                drawPanel(hudG, panelX, panelY);
                if (playTimer >= GameEngine.levelGoal) {
                    gaugeFillWidth = gaugeMaxWidth;
                } else {
                    gaugeFillWidth = gaugeMaxWidth * playTimer / GameEngine.levelGoal;
                }

                int innerX = panelX + (hudWidth - gaugeMaxWidth) / 2;
                int innerY = panelY + (hudHeight - gaugeHeight) / 2;
                drawProgressBar(hudG, gaugeFillWidth, gaugeHeight, innerX, innerY);
                hudIcon.drawWithAnchor(hudG, panelX - 22, panelY + hudHeight / 2 - 11, 4);
                hudIcon.drawWithAnchor(hudG, panelX + hudWidth, panelY + hudHeight / 2 - 11, 7);
            } else if (GameEngine.levelType == 1) {
                drawPanel(hudG, hudIcon.x + hudIconX, hudIcon.y + hudIconY);
                // Level type 1 fills with progress, full once the goal is reached.
                if (progress >= GameEngine.levelGoal) {
                    gaugeFillWidth = gaugeMaxWidth;
                } else {
                    gaugeFillWidth = gaugeMaxWidth * progress / GameEngine.levelGoal;
                }

                drawProgressBar(hudG, gaugeFillWidth, gaugeHeight, hudIcon.x + hudIconX + (hudWidth - gaugeMaxWidth) / 2, hudIcon.y + hudIconY + (hudHeight - gaugeHeight) / 2);
                hudIcon.paint(hudG);
            } else if (entryIds != null && entryIds.length > 0) {
                // The entry panel fills progress from the left and timerAccum from the right, both
                // rounded to the nearest pixel: progress 7 of 20 on 80 pixels gives (560 + 10) /
                // 20 = 28. A one-pixel line marks the centre.
                int panelX = GameEngine.screenWidth - hudWidth >> 1;
                int panelY = GameEngine.screenHeight - (GameEngine.screenHeight >> 3);
                drawPanel(hudG, panelX, panelY);
                int progressFill = (progress * gaugeMaxWidth + GameEngine.levelGoal / 2) / GameEngine.levelGoal;
                int innerX = panelX + (hudWidth - gaugeMaxWidth) / 2;
                int innerY = panelY + (hudHeight - gaugeHeight) / 2;
                drawProgressBar(hudG, progressFill, gaugeHeight, innerX, innerY);
                // the timer bar grows from the right end
                int timerFill = (timerAccum * gaugeMaxWidth + GameEngine.levelGoal / 2) / GameEngine.levelGoal;
                int timerX = panelX + (gaugeMaxWidth - timerFill) + (hudWidth - gaugeMaxWidth) / 2;
                hudG.setColor(255);
                hudG.fillRect(timerX + 1, innerY + 1, timerFill, gaugeHeight);
                hudIcon.drawWithAnchor(hudG, panelX - 22, panelY + hudHeight / 2 - 11, 10);
                hudIcon.drawWithAnchor(hudG, panelX + hudWidth, panelY + hudHeight / 2 - 11, 8);
                hudG.setColor(16711680);
                hudG.fillRect(GameEngine.halfScreenWidth - 1, panelY + 1, 1, hudHeight - 1);
                bonusIcon.draw(hudG, GameEngine.screenWidth - bonusIcon.getWidth() >> 1, panelY + hudHeight);
            }

            // One gauge serves the pursuit time, the chase and the boss hit points. The pursuit
            // shows the time left; the chase gauge grows one pixel per paint toward the share
            // caught; the boss gauge shrinks one pixel per paint toward currentHp / maxHp.
            if (pursuitActive && pursuitTimeLimit > 0 || chaseActive && chaserCount > 0 || GameEngine.pendingDialog && playerWalker != null && gaugeDisplayWidth > 0) {
                drawPanel(hudG, hudIcon.x + hudIconX, hudIcon.y + hudIconY);
                if (pursuitActive) {
                    gaugeDisplayWidth = (int) (gaugeMaxWidth * (pursuitTimeLimit - elapsedTime) / pursuitTimeLimit);
                } else if (chaseActive) {
                    if (gaugeDisplayWidth < gaugeMaxWidth * caughtCount / chaserCount) {
                        ++gaugeDisplayWidth;
                    }

                    // When every chaser is caught and the gauge has caught up, the chase ends, the
                    // chasers are taken off the end of activeActors and a dialog opens; the HUD
                    // icon returns to the level type's animation.
                    if (caughtCount == chaserCount && gaugeDisplayWidth >= gaugeMaxWidth * caughtCount / chaserCount) {
                        chaseActive = false;
                        GameEngine.effectActive = false;
                        startMusic(0);

                        for (int k = 0; k < chaserCount; ++k) {
                            activeActors[activeCount - 1] = null;
                            --activeCount;
                        }

                        showDialog(570360515);
                        if (GameEngine.levelType == 1) {
                            hudIcon.setAnimation(11, true, 0);
                        } else if (GameEngine.levelType == 2) {
                            hudIcon.setAnimation(2, true, 0);
                        }
                    }
                } else if (GameEngine.pendingDialog && gaugeDisplayWidth > gaugeMaxWidth * currentHp / maxHp) {
                    --gaugeDisplayWidth;
                }

                drawProgressBar(hudG, gaugeDisplayWidth, gaugeHeight, hudIcon.x + hudIconX + (hudWidth - gaugeMaxWidth) / 2, hudIcon.y + hudIconY + (hudHeight - gaugeHeight) / 2);
                hudIcon.paint(hudG);
            }

            // While godMode is set a label is drawn near the top of the screen.
            if (GameEngine.godMode) {
                hudG.setColor(0);
                hudG.fillRect(0, GameEngine.screenHeight >> 3, 80, 20);
                hudG.setColor(16711680);
                hudG.drawString("Cheat Mode", 10, GameEngine.screenHeight >> 3, 0);
            }

        }
    }

    public static void drawPanel(Graphics g, int x, int y) {
        // Fills the panel and then outlines it, so the outline is one pixel larger than the fill.
        g.setColor(2571085);
        g.fillRect(x, y, hudWidth, hudHeight);
        g.setColor(6190000);
        g.drawRect(x, y, hudWidth, hudHeight);
    }

    public static void drawProgressBar(Graphics g, int barWidth, int barHeight, int x, int y) {
        // Drawn one pixel inside the panel origin; a width of 0 fills nothing.
        g.setColor(16776960);
        g.fillRect(x + 1, y + 1, barWidth, barHeight);
    }

    /**
     * Moves the camera's y by up to {@code cameraSpeed} pixels toward the target; true once reached.
     */
    private static boolean approachCameraY(int target) {
        if (cameraY == target) {
            return true;
        } else if (cameraY > target) {
            // Moves one pixel at a time so it stops exactly on the target; at speed 4, a target 10
            // pixels away takes three frames of 4, 4 and 2. The map bounds are not applied here.
            for (int i = 0; i < cameraSpeed; ++i) {
                if (--cameraY <= target) {
                    return true;
                }
            }
        } else if (cameraY < target) {
            for (int i = 0; i < cameraSpeed; ++i) {
                if (++cameraY >= target) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves the camera's x by up to {@code cameraSpeed} pixels toward the target; true once reached.
     */
    private static boolean approachCameraX(int target) {
        if (cameraX == target) {
            return true;
        } else if (cameraX > target) {
            for (int i = 0; i < cameraSpeed; ++i) {
                if (--cameraX <= target) {
                    return true;
                }
            }
        } else if (cameraX < target) {
            for (int i = 0; i < cameraSpeed; ++i) {
                if (++cameraX >= target) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the flag byte of the tile at the given column and row, or -1 outside the map.
     */
    private static int tileAt(int col, int row) {
        // Uses the same section search as drawTiles; any position outside the sections returns -1.
        int group = 0;
        if (tileSetOrder != null) {
            if (layoutVertical) {
                for (group = 0; group < tileSetOrder.length; ++group) {
                    if ((row -= tileSetSizes[group][0]) < 0) {
                        row += tileSetSizes[group][0];
                        break;
                    }
                }
            } else {
                for (group = 0; group < tileSetOrder.length; ++group) {
                    if ((col -= tileSetSizes[group][1]) < 0) {
                        col += tileSetSizes[group][1];
                        break;
                    }
                }
            }
        }

        if (row >= 0 && col >= 0 && group < tileFlags.length && row < tileFlags[group].length && col < tileFlags[group][row].length) {
            // Masking gives 0 to 255, so only the off-map case is negative; callers that test bit
            // 0 treat -1 as blocked, and those that shift it right by 4 get -1, which matches no
            // type.
            return tileFlags[group][row][col] & 255;
        }
        return -1;
    }

    public static int getTileType(int x, int y) {
        int tx = x / 16;
        int ty = y / 16;
        // Reads bits 2 and 3 from pixel coordinates and reports only types 2 and 3; flag 12 gives
        // 3, while type 1 is reported as 0 and is left to isRoadTile.
        int type = tileAt(tx, ty) >> 2 & 3;
        return type != 2 && type != 3 ? 0 : type;
    }

    /**
     * Checks whether a tile is free to walk on; {@code checkTileIndex} selects tile instead of pixel coordinates.
     */
    public static boolean isWalkable(boolean checkTileIndex, int x, int y) {
        // In tile mode x and y are tile coordinates; otherwise they are pixels divided by 16. A
        // tile is free when it is inside the map and its bit 0 is clear.
        if (checkTileIndex) {
            int flag = tileAt(x, y);
            if (x >= 0 && x < mapColumns && y >= 0 && y < mapRows && (flag & 1) == 0) {
                return true;
            }
        } else if (x >= 0 && x / 16 < mapColumns && y >= 0 && y / 16 < mapRows) {
            int tx = x / 16;
            int ty = y / 16;
            if ((tileAt(tx, ty) & 1) == 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean isWaterTile(int x, int y) {
        // Takes tile coordinates, like the other high-nibble checks below.
        return tileAt(x, y) >> 4 == 3;
    }

    public static boolean isLadderTile(int x, int y) {
        int type = tileAt(x, y);
        // High nibble 4 or 10 counts as a ladder.
        return type >> 4 == 4 || type >> 4 == 10;
    }

    public static boolean isSpikeTile(int x, int y) {
        return tileAt(x, y) >> 4 == 5;
    }

    public static int getGroundLevel(int x, int y) {
        // Returns -1 for the last two rows and for columns past the map; nibble 10 counts as level
        // 2 and any nibble above 2 as 0, so nibble 1 gives 1 and nibble 7 gives 0.
        if (y + 2 < mapRows && x < mapColumns) {
            int level;
            if ((level = tileAt(x, y) >> 4) == 10) {
                level = 2;
            }

            if (level > 2) {
                level = 0;
            }

            return level;
        } else {
            return -1;
        }
    }

    public static boolean isRoadTile(int x, int y) {
        // Takes pixel coordinates and reports tile type 1 from bits 2 and 3.
        if (x / 16 < mapColumns && y / 16 < mapRows) {
            int tx = x / 16;
            int ty = y / 16;
            return (tileAt(tx, ty) >> 2 & 3) == 1;
        } else {
            return false;
        }
    }

    /**
     * Starts the script of every text zone that contains the given pixel position.
     */
    public static void checkTextTriggers(int pixelX, int pixelY) {
        // Zone edges are inclusive. Once one zone starts a script, scriptMode is 2 and the
        // remaining zones are skipped in this call.
        for (int i = 0; i < textCount; ++i) {
            if (pixelX >= textX[i] && pixelX <= textX[i] + textWidth[i] && pixelY >= textY[i] && pixelY <= textY[i] + textHeight[i] && textMessages[i] != null && scriptMode == 0 && !cutsceneActive) {
                scriptMode = 1;
                loadScript(textMessages[i]);
                // scripts starting with command 39 or 42 stay armed
                if (textMessages[i].charAt(0) - 48 != 39 && textMessages[i].charAt(0) - 48 != 42) {
                    // Scripts starting with command 39 or 42 stay armed because they skip ahead
                    // and can run again; all other zones run once.
                    textMessages[i] = null;
                }

                scriptMode = 2;
            }
        }

    }

    /**
     * Splits a script into its non-empty lines.
     */
    private static boolean loadScript(String script) {
        // The added newline ensures the last line is taken; lines are trimmed and empty ones
        // dropped.
        String text = script + '\n';
        int lineBegin = 0;
        scriptIndex = -1;
        scriptLines.removeAllElements();

        for (int pos = 0; pos < text.length(); ++pos) {
            if (text.charAt(pos) == '\n') {
                String line = text.substring(lineBegin, pos).trim();
                lineBegin = pos;
                if (line.length() > 0) {
                    scriptLines.addElement(line);
                }
            }
        }

        GameEngine.collectGarbage();
        return true;
    }

    public static void showDialog(int dialog) {
        // Shows the text for a string id centred and waits for the closing key through flag 1.
        dialogVisible = true;
        dialogId = dialog;
        String text = GameEngine.getString(dialog);
        GameEngine.overlayCount = 0;
        GameEngine.needsRelayout = true;
        GameEngine.showBigMessage(text);
        GameEngine.setLayout(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight, 0, 0, 432);
        stateFlags[1] = true;
    }

    /**
     * Applies a hit to the player: costs a life and plays the hurt animation.
     */
    public static void hurtPlayer() {
        // Nothing happens in godMode or during the failure transition.
        if (GameEngine.godMode) {
            return;
        }

        if (transitionActive) {
            return;
        }

        // The vehicle player only takes a hit while its cooldown has run out and it is active, not
        // in state 6 and still has lives; skipLives keeps the count.
        if (playerVehicle != null && playerVehicle.cooldown <= 0 && playerVehicle.active && playerVehicle.state != 6 && lives > 0) {
            if (!GameStateManager.skipLives) {
                --lives;
            }

            redrawNeeded = true;
            GameEngine.effectActive = false;
            if (lives <= 0) {
                triggerFailure();
                return;
            }

            // During the automatic scroll the hit uses state 11; otherwise the knockback animation
            // follows direction, 20 for directions 3 and 0 and 19 for 1 and 2.
            if (rangedAttackActive) {
                playerVehicle.state = 11;
                playerVehicle.setAnimation(25, false, 0);
            } else if (playerVehicle.state != 6 && playerVehicle.state != 2) {
                playerVehicle.state = 6;
                if (playerVehicle.direction == 3) {
                    playerVehicle.setAnimation(20, false, 0);
                } else if (playerVehicle.direction == 1) {
                    playerVehicle.setAnimation(19, false, 0);
                } else if (playerVehicle.direction == 0) {
                    playerVehicle.setAnimation(20, false, 0);
                } else if (playerVehicle.direction == 2) {
                    playerVehicle.setAnimation(19, false, 0);
                }
            }

            playerVehicle.velocityX = 0;
            playerVehicle.velocityY = 0;
            // A cooldown of 16 keeps the next hit from landing at once.
            playerVehicle.cooldown = 16;
        } else {
            // The walking player is not hurt during the side scroll; the mirrored variant 2 is
            // used for directions 3 and 0.
            if (playerWalker != null && playerWalker.cooldown <= 0 && !sideScrollActive && playerWalker.active && playerWalker.state != 6 && lives > 0) {
                if (!GameStateManager.skipLives) {
                    --lives;
                }

                redrawNeeded = true;
                GameEngine.effectActive = false;

                if (lives <= 0) {
                    triggerFailure();
                    return;
                }

                if (playerWalker.direction == 3) {
                    playerWalker.setAnimation(15, false, 2);
                } else if (playerWalker.direction == 1) {
                    playerWalker.setAnimation(15, false, 0);
                } else if (playerWalker.direction == 0) {
                    playerWalker.setAnimation(15, false, 2);
                } else if (playerWalker.direction == 2) {
                    playerWalker.setAnimation(15, false, 0);
                }

                playerWalker.state = 6;
                playerWalker.cooldown = 16;
            }

        }
    }

    /**
     * Ends the level as failed and shows the player's defeat animation.
     */
    public static void triggerFailure() {
        // In godMode failure is ignored, which also skips stopping the script.
        if (GameEngine.godMode) {
            return;
        }

        if (playerVehicle != null) {
            if (playerVehicle.direction == 3) {
                playerVehicle.setAnimation(29, false, 0);
            } else if (playerVehicle.direction == 1) {
                playerVehicle.setAnimation(31, false, 0);
            } else if (playerVehicle.direction == 0) {
                playerVehicle.setAnimation(29, false, 0);
            } else if (playerVehicle.direction == 2) {
                playerVehicle.setAnimation(31, false, 0);
            }

            playerVehicle.state = 12;
            transitionActive = true;
            // The player moves to the screen centre because paint draws it alone on black, in
            // screen coordinates.
            playerVehicle.setPosition(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight);
            playerVehicle.active = true;
            rangedAttackActive = false;
        } else if (playerWalker != null) {
            if (playerWalker.direction == 3) {
                playerWalker.setAnimation(20, false, 2);
            } else if (playerWalker.direction == 1) {
                playerWalker.setAnimation(20, false, 0);
            } else if (playerWalker.direction == 0) {
                playerWalker.setAnimation(20, false, 2);
            } else if (playerWalker.direction == 2) {
                playerWalker.setAnimation(20, false, 0);
            }

            // The walking player uses state 9, the vehicle state 12.
            playerWalker.state = 9;
            transitionActive = true;
            playerWalker.setPosition(GameEngine.halfScreenWidth, GameEngine.halfScreenHeight);
            playerWalker.active = true;
        }

        // The running script stops so it does not continue during the failure transition.
        scriptMode = 0;
        scriptLines.removeAllElements();
    }

    public static void loseLife() {
        // Restarts the mash counter; with lives left the effect appears on the player, otherwise
        // the level fails.
        GameEngine.mashCount = 0;
        if (!GameStateManager.skipLives) {
            --lives;
        }

        redrawNeeded = true;
        if (lives <= 0) {
            triggerFailure();
        } else {
            GameEngine.effectActive = true;
            if (effectActor.animIndex != 5) {
                effectActor.setAnimation(5, true, 0);
            }

        }
    }

    public static void countMashPress() {
        // Any of three keys held counts one press per call, so a key held across calls keeps
        // counting.
        if (GameEngine.isKeyHeld(16) || GameEngine.isKeyHeld(32768) || GameEngine.isKeyHeld(16777216)) {
            ++GameEngine.mashCount;
        }

    }

}

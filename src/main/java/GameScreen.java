/*
 * Runs the whole game on one LCDUI Canvas through a self-rescheduling frame loop. run() requests a
 * paint, waits for it and sleeps so each frame takes about 68 ms, and paint() dispatches on the
 * global gameState to the loaders, menus, play screens and ending screens before queuing the next
 * run() with callSerially. Loading is split into step functions (title, sprites, level sprites,
 * maps, actors, tiles, state init, unload), each doing one step's work per call so the progress
 * screen redraws between steps. All of them read through the single shared dataStream that
 * openStream() swaps, so one loader must close its stream before the next opens one. Key events
 * are stored as bitmasks and turned once per frame into pressed, released and double-tap edges,
 * and progress is kept in a 144-byte record that saveRecord() loads or writes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener{
    /**
     * Screen selector switched on by paint(). Changes go through setGameState(), which also
     * records prevState and runs the entry side effects such as music changes and cursor resets.
     */
    public static int gameState = 0;
    /**
     * State before the latest setGameState(). Several screens return to it with the right soft
     * key, and drawConfirmation() overwrites it with 16 after a data reset so the info screen
     * behaves as if opened from the options menu.
     */
    public static int prevState = -1;
    /**
     * Phase inside gameState 7, dispatched by drawState(): 1 play, 2 respawn at checkpoint, 3
     * unload towards the next level, 5 dying, 6 unload back to the menu, 7 fade out, 8 stats, 9
     * intro text. drawEndingScreen() reuses it for its own steps 0 to 3.
     */
    public static int subState;
    /**
     * Holds the title background (frame 0) and one title frame per language. setGameState(6)
     * releases it, and drawMainMenu() reloads it through loadTitleImage() when it is null.
     */
    public static Sprite titleSprite;
    /**
     * Font sprite used for every string and text block on screen, loaded by stepTitleLoad().
     */
    public static Sprite textSprite;
    /**
     * Both objects are recreated on every run() call. Drawing methods call
     * background.setGraphics(g) before they use the static ScaledGraphics helpers.
     */
    public static ScaledGraphics loadingScreen;
    public static ScaledGraphics background;
    /**
     * Taken from the current Graphics on every paint(). drawShadeBox() uses it to set an ARGB
     * colour.
     */
    public static DirectGraphics directGraphics;
    /**
     * Multi-use value whose meaning depends on the screen: scroll velocity in 1/256 pixel units
     * for updateScroll(), scroll speed on the score table, right edge of the game-over curtain,
     * and the string index that alternates on the ending screen.
     */
    public static int scrollOffset;
    /**
     * Zero-based current level. It selects the map through levelIds, the sprite mask, the actor
     * block and the title strings 46 + levelIndex.
     */
    public static int levelIndex;
    /**
     * Set only by confirming message 39. run() then calls exitGame() instead of running another
     * frame.
     */
    public static boolean exitRequested;
    /**
     * True between hideNotify() and showNotify(). While it is set, paint() only reschedules the
     * loop.
     */
    public static boolean paused;
    /**
     * Sized resourceCount. Entries below preloadCount stay loaded for the whole game, and
     * stepUnload() releases the entries at or above it between levels.
     */
    public static Sprite[] sprites;
    /**
     * For each level, the entry number of its map in the "/m" resource table, used by
     * stepLoadMaps().
     */
    public static byte[] levelIds;
    /**
     * levelCount, resourceCount and preloadCount are read in that order from the start of "/c".
     */
    public static int levelCount;
    public static int resourceCount;
    public static int preloadCount;
    /**
     * One 64-bit mask per level. Bit i set means sprite resource i is loaded for that level.
     */
    public static long[] levelSpriteMasks;
    /**
     * Index into dialogLines shown by drawDialogBox(), or -1 when no dialog box is shown.
     */
    public static int dialogIndex;
    /**
     * Set from the BLOOD application property in readAppSettings(). It stays false when the
     * property is absent.
     */
    public static boolean bloodEnabled;
    /**
     * Frame counter for the fade-out (subState 7) and dying (subState 5) phases, reset to 0 when
     * each phase ends.
     */
    public static int frameTimer;
    /**
     * Menu position chosen on the difficulty screen. 0 never costs lives, 1 to 3 start with 10, 3
     * and 1 lives, and 2 or more also splits the focus bar into halves.
     */
    public static int difficulty;
    /**
     * Remaining lives, decremented in drawState() subState 5 only when difficulty > 0. Reaching 0
     * leads to the game-over screen.
     */
    public static int lives;
    /**
     * Shared by stepTitleLoad() and stepLoadSprites(), so resetLoadState() must run before each of
     * them starts.
     */
    public static int loadStep;
    /**
     * Incremented once per run() call. Blinking and looping animations take it modulo small
     * numbers.
     */
    public static int frameCounter;
    /**
     * General per-screen tick counter. Scrolling screens also use it as the scroll position in
     * pixels, and the score table uses it as a non-positive list offset.
     */
    public static int animTick;
    /**
     * Boot logo, loaded in gameState 0 and released at animTick 45 of the logo sequence.
     */
    public static Sprite logoSprite;
    /**
     * Full-screen image for the logo and publisher screens, loaded by loadImage() and cleared when
     * the screen ends.
     */
    public static Image overlayImage;
    /**
     * unloadStep through actorStep are the counters of the loaders named after them. Each start
     * method sets its counter to 1, and each call of the matching step method does one step's
     * work.
     */
    public static int unloadStep;
    public static int initStep;
    public static int playStep;
    public static int levelSpriteStep;
    public static int mapStep;
    public static int tileStep;
    public static int actorStep;
    /**
     * showFlashWhite fills the screen white and showFlashRed draws a 2-pixel red frame. Both are
     * drawn only while gameState is 7 and are cleared on resume, restart and level reset.
     */
    public static boolean showFlashWhite;
    public static boolean showFlashRed;
    /**
     * Summary shown at the top of the ending screen, built in drawState() subState 3 by replacing
     * the kill and treasure markers of strings[74].
     */
    public static String endingText;
    /**
     * Frames spent in ending step 2. It drives the slowing alternation of the two ending titles.
     */
    public static int scoreTimer;
    /**
     * String index of the ending title, 77 or 78. It also chooses the body text (75 or 76) and the
     * song (5 or 6).
     */
    public static int endingType;
    /**
     * String index shown by drawConfirmation(). Its value (5, 16, 25, 39 or 40) also selects the
     * action taken on confirm.
     */
    public static int confirmMessage = -1;
    /**
     * Each menu byte is both the strings index of its label and the action id handled by
     * handleMenuSelect(). Position 0 (31) is the default, so confirming at once leaves sound off.
     */
    public static final byte[] yesNoItems = new byte[] {31, 29};
    /**
     * Item 15 (restart from checkpoint) is removed by drawPauseMenu() when play is not in subState
     * 1 or the player has no health.
     */
    public static final byte[] pauseMenuItems = new byte[] {13, 15, 14, 12, 9, 11};
    /**
     * Item 6 (level picker) is removed by drawMainMenu() while unlockedLevels is 0.
     */
    public static final byte[] titleMenuItems = new byte[] {6, 4, 7, 9, 10, 8, 11};
    public static final byte[] optionMenuItems = new byte[] {12, 19, 2, 24};
    /**
     * Positions 0 to 3 become the difficulty value directly. Item 23 is last, so hiding it does
     * not shift the other positions.
     */
    public static final byte[] difficultyMenuItems = new byte[] {20, 21, 22, 23};
    /**
     * Cached copy of the current menu with one item removed. setGameState() drops it when leaving
     * states 3 or 8 so the next menu is rebuilt.
     */
    public static byte[] filteredMenu;
    /**
     * Highlighted position in the current menu. navigateMenu() keeps it in 0..length-1 by
     * wrapping.
     */
    public static int menuCursor;
    /**
     * Main-menu cursor saved before opening options or the difficulty menu, restored when
     * returning with the right soft key.
     */
    public static int savedCursor;
    /**
     * Colours for the 11 rows of the health bar. Rows 3 to 7 take healthBarFills instead, so
     * entries 3 to 7 here are never read.
     */
    public static int[] healthBarColors = {1048576, 12425777, 5921081, 0, 0, 0, 0, 0, 13016633, 4333584, 1048576};
    /**
     * Fill colours for health rows 3 to 7, indexed by row - 3. Set 1 is used while the HUD
     * portrait is 3, set 0 otherwise.
     */
    public static int[][] healthBarFills = {{16765201, 16776977, 16776977, 16776977, 16765201, 14786833},
            {16720657, 16732177, 16732177, 16732177, 16720657, 15859721}};
    /**
     * Colours for the 8 rows of the energy bar. Rows 2 to 5 take energyBarFills instead, so
     * entries 2 to 5 are not read.
     */
    public static int[] energyBarColors = {1048576, 5395761, 0, 0, 0, 0, 13016633, 4858896};
    /**
     * Fill colours for energy rows 2 to 5, indexed by row - 2. While hitFlashTimer runs, the set
     * is frameCounter % 3, so the bar cycles through all three.
     */
    public static int[][] energyBarFills = {{1551359, 4908543, 4908543, 1551359, 430335},
            {1541375, 4900607, 4900607, 1541375, 422143}, {1531647, 4892927, 4892927, 1531647, 409855}};
    /**
     * Same object as sprites[6], assigned once the preload finishes. The HUD, combo digits, arrows
     * and focus bar caps are frames of it.
     */
    public static Sprite hudSprite;
    /**
     * Frame of the current portrait animation. It restarts at 0 when the portrait changes or runs
     * past the frame count.
     */
    public static int hudAnimFrame;
    /**
     * Portrait drawn on the previous HUD frame. A change restarts hudAnimFrame.
     */
    public static int lastPortrait = -1;
    /**
     * Decremented once per energy fill row while the HUD is drawn, so four per frame. While
     * positive it cycles the energy colours and blinks strings[34].
     */
    public static int hitFlashTimer;
    /**
     * Decremented once per HUD frame. While positive it blinks strings[73] over a black box.
     */
    public static int damageFlashTimer;
    /**
     * 272 is the parked position of the combo counter. drawComboCounter() slides it to 172 while
     * a combo runs.
     */
    public static int comboCounterX = 272;
    /**
     * Frames the counter keeps blinking after a combo ends. drawComboCounter() sets it to 6 while
     * the combo runs.
     */
    public static int comboCounterTimer;
    /**
     * Seeded with the current time by seedRandom() during the sprite load.
     */
    public static Random random = new Random();
    /**
     * Read from "/c" by readTrigTables(). arctan2() searches angleTable's 33 entries, and the two
     * 65-entry tables cover a quarter turn of 64 units with values scaled by 4096 (results are
     * shifted right by 12).
     */
    public static short[] angleTable = new short[33];
    public static short[] sinTable = new short[65];
    public static short[] cosTable = new short[65];
    /**
     * Number of playable levels. 0 means no game has been started, which hides the level picker
     * and skips the new-game confirmation.
     */
    public static int unlockedLevels;
    /**
     * Per-level records, 14 entries each, saved and loaded through
     * packSaveData()/unpackSaveData(). Values are cast to short when stored.
     */
    public static short[] levelMaxHealth = new short[14];
    public static short[] levelMaxEnergy = new short[14];
    public static short[] levelBestScores = new short[14];
    public static short[] levelKills = new short[14];
    public static short[] levelTreasures = new short[14];
    /**
     * Set the first time the last level is completed on difficulty 2. It reveals difficulty item
     * 23 and lets the options cycle reach difficulty 3.
     */
    public static boolean extraDifficultyUnlocked;
    /**
     * Column given to the latest saveCheckpoint(). stepStateInit() stores -1 for the level start.
     */
    public static short[] checkpointColumn = new short[1];
    /**
     * Stays false until the first saveCheckpoint(). restoreCheckpoint() does nothing before then.
     */
    public static boolean checkpointSaved = false;
    /**
     * Key bits as seen by the current frame, copied from keysHeld in updateKeyState(). isHeld()
     * tests it.
     */
    public static int keysDown;
    /**
     * Bits that went from up to down since the previous frame, tested by isPressed().
     */
    public static int keysPressed;
    /**
     * Bits that went from down to up since the previous frame, tested by isReleased().
     */
    public static int keysReleased;
    /**
     * The pressed mask when the same mask was pressed twice within 4 frames. It is cleared on the
     * next frame with no press.
     */
    public static int keysDoubleTapped;
    /**
     * Mask of the last press that may start a double tap. It is reset to 0 once a double tap is
     * recorded.
     */
    public static int doubleTapKeys;
    /**
     * Frames since the last press that started a double-tap window. It grows without reset while
     * no key is pressed.
     */
    public static int doubleTapTimer;
    /**
     * Written by keyPressed() and keyReleased() on the event side, and read once per frame.
     */
    public static int keysHeld;
    /**
     * Releases that arrived before any frame saw the press. clearPendingKeys() applies them after
     * the frame, so a tap shorter than one frame still counts as pressed once.
     */
    public static int keysReleasedPending;
    /**
     * The one resource stream all loaders read. openStream() closes the previous stream whenever a
     * new one is set.
     */
    public static DataInputStream dataStream;
    /**
     * Load percentage on the progress screens. updateScroll() reuses it as the scroll position in
     * 1/256 pixel units, so screens reset it to 0 before scrolling.
     */
    public static int progressPercent;
    /**
     * Loop index for whatever loader is running. stepLoadActors() also stores the dialog table
     * index in it.
     */
    public static int resourceIndex;
    /**
     * Entry count and cumulative end offsets of the last resource table read. Entry i spans
     * resourceOffsets[i] to resourceOffsets[i + 1], measured from the byte after the table.
     */
    public static int resourceTotal;
    public static int[] resourceOffsets;
    /**
     * Language used for strings, 0 to 7.
     */
    public static int langIndex;
    /**
     * Saved language choice. -1 means none was chosen, which makes the boot sequence show the
     * language menu.
     */
    public static int selectedLang = -1;
    /**
     * Cursor of the language menu, 0 to 7.
     */
    public static int menuIndex;
    /**
     * For each of the 8 languages: title, language name, and left and right soft key labels, each
     * in that language.
     */
    public static String[][] menuEntries;
    /**
     * String table of the current language, group 0. Most screens index it with fixed numbers.
     */
    public static String[] strings;
    /**
     * Level dialog strings. Entry 0 is the intro text, and later entries are shown through
     * dialogIndex. It is null when the level has none.
     */
    public static String[] dialogLines;
    /**
     * Top-left of the 176x208 view in world pixels, set by updateCamera().
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera position before the latest updateCamera() call.
     */
    public static int prevCameraX;
    public static int prevCameraY;
    /**
     * Background offset: parallaxX is cameraX / 6 and parallaxY is always 0.
     */
    public static int parallaxX;
    public static int parallaxY;
    /**
     * Previous frame's parallaxX, or cameraX while parallaxX is 0.
     */
    public static int viewX;
    /**
     * Scroll limits applied before shake. setCameraBounds() sets them.
     */
    public static int minScrollX;
    public static int maxScrollX;
    public static int minScrollY;
    public static int maxScrollY;
    /**
     * View rectangle in world pixels as left, top, right, bottom, refreshed by every
     * updateCamera().
     */
    public static short[] cameraBounds = new short[4];
    /**
     * Instance fields, unlike most state here. They hold the world point the camera tries to
     * centre (88, 104 is half the 176x208 screen).
     */
    public int targetX = 88;
    public int targetY = 104;
    /**
     * When non-zero, the smooth camera moves by delta / scrollDamping. At 0 it moves three
     * quarters of the delta.
     */
    public static int scrollDamping = 0;
    /**
     * Set true in initGame(). While false, drawWorld() paints black instead of the background.
     */
    public static boolean mapReady;
    /**
     * Forces the next updateTileWindow() to redraw the whole buffer. It is set on level start and
     * respawn.
     */
    public static boolean mapDirty;
    /**
     * Tile range of layer 0 currently drawn into bufferImage, inclusive on both ends.
     */
    public static int tileMinX;
    public static int tileMaxX;
    public static int tileMinY;
    public static int tileMaxY;
    /**
     * Logical buffer size, 208x240 pixels, which is 13x15 tiles. The image itself is allocated at
     * twice these sizes.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Wrapping off-screen copy of the background layer. Tile (tx, ty) sits at ((tx*16) % 208,
     * (ty*16) % 240).
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    /**
     * Map layers of the level. Layer 0 is the repeating background drawn through the buffer, layer
     * 1 is drawn over the rear actors, and layer 2 supplies collision tiles and camera limits.
     */
    public static int layerCount;
    public static int[] layerCols;
    public static int[] layerRows;
    public static int[] layerPixelW;
    public static int[] layerPixelH;
    /**
     * Row-major tile bytes per layer, cols * rows each. -1 is empty, bit 7 flips, and the low 7
     * bits pick the tile.
     */
    public static byte[][] layerTiles;
    public static int[] layerIds;
    /**
     * Tile sprite per layer, chosen by that layer's id in stepLoadTiles(). It is null when no "/l"
     * entry matched.
     */
    public static Sprite[] tileSprites;
    /**
     * Index of the running object script in the object arrays, or -1. activeObjectFrame counts its
     * frames from -1 upward.
     */
    public static int activeObjectIndex;
    public static int activeObjectFrame;
    /**
     * Per object type from "/s": frame count, number of actor slots, the actor index of each slot,
     * script length per slot, and 8 bytes per script entry.
     */
    public static int objectTypeCount;
    public static short[] objectFrameCounts;
    public static byte[] objectSlotCounts;
    public static short[][] objectActorSlots;
    public static byte[][] objectScriptLengths;
    public static byte[][][] objectFrameData;
    /**
     * Actor that owns the running script. releaseActiveObject() sets it to null, which ends
     * runObjectLoop().
     */
    public static Actor activeObject;
    /**
     * Up to 4 actor pairs, each the ends of a slope line from (x0, z0) to (x1, z1). The first end
     * needs the smaller x for the range tests to match.
     */
    public static Actor[][] collisionPairs;
    /**
     * Flag stored with each pair by addCollisionPair().
     */
    public static boolean[] pairFlags;
    /**
     * Per pair, whether the first end has the greater z.
     */
    public static boolean[] pairFirstLower;
    /**
     * Slot that addCollisionPair() fills next, or -1 to search for an empty one.
     */
    public static int freePairSlot;
    // first entry of each combo is the position of the next expected key
    public static final int[][] inputCombos = {
        {1, 32768, 16384, 16, 32768},
        {1, 32768, 16, 2048, 8192},
        {1, 32768, 128, 2048, 8192},
        {1, 32768, 16, 32768, 16},
        {1, 32768},
        {1, 32, 16384, 128, 16384, 32768}
    };
    /**
     * Mask of key presses not yet checked against inputCombos, set in keyPressed(). Presses on
     * screens that never call processInputFlags() keep accumulating until the next call.
     */
    public static int pendingInputFlags = 0;
    /**
     * Toggled by combo 4 during play, and only while cheatUnlocked is set. It is cleared at every
     * level start.
     */
    public static boolean cheatMode = false;
    /**
     * Toggled by combo 5 on the help screen. It also lets the better ending be reached regardless
     * of score.
     */
    public static boolean cheatUnlocked = false;
    /**
     * Full health of focusActor. A bar is drawn under the play view while the actor has health
     * above 0.
     */
    public static int focusMaxHealth;
    public static Actor focusActor;
    /**
     * Fill length in units at the last draw. A change starts the white flash.
     */
    public static int focusBarCells;
    /**
     * Unit up to which the white flash extends.
     */
    public static int focusBarShown;
    /**
     * Remaining flash decrements. drawFocusBar() spends one per tint row on even frames.
     */
    public static int focusBarFlashTimer;
    /**
     * Rows 0 to 2 use entries 0 to 2, and rows 8 to 10 use entries 3 to 5.
     */
    public static final int[] barColors = {1710103, 14600265, 4275497, 6376992, 3881001, 2105376};
    /**
     * Colour sets for bar rows 3 to 7. The fill uses set tintIndex and the empty part behind it
     * uses set tintIndex + 1.
     */
    public static final int[][] focusBarTints = {
        {16777094, 16776977, 15973896, 13604113, 15842827},
        {16711680, 16740464, 16711680, 13369344, 9699328},
        {1710618, 3026478, 2368548, 1710618, 0}
    };
    /**
     * Highest tint set index, 2 for three sets.
     */
    public static final int maxTint = focusBarTints.length - 1;
    /**
     * Reset to 20 + random.nextInt() % 80 when it is at most 1 during play.
     */
    private static int sparkTimer;
    /**
     * The first drawSparkles() call seeds the 20 streaks and draws nothing.
     */
    private static boolean sparklesInitialized = false;
    /**
     * When false, the streaks stop moving but are still drawn.
     */
    public static boolean sparklesEnabled = true;
    /**
     * World position, speed, size and kind of the 20 streaks. Kind 0 draws a short streak and any
     * other kind a long one.
     */
    private static short[] sparkX = new short[20];
    private static short[] sparkY = new short[20];
    private static byte[] sparkSize = new byte[20];
    private static byte[] sparkSpeed = new byte[20];
    private static byte[] sparkKind = new byte[20];
    /**
     * Chosen on the sound question screen and toggled by menu item 12. playSong() does nothing
     * while it is false.
     */
    public static boolean soundEnabled;
    /**
     * Single MMAPI player. A different song closes it and builds a new one.
     */
    public static Player currentPlayer;
    /**
     * Index of the song started last, or -1 after a stop or end of media.
     */
    public static int currentSong;
    /**
     * Song to restart after a pause or hide, -1 for none.
     */
    public static int resumeSong = -1;
    /**
     * Raw song data sliced from "/sou", indexed by song number. Empty entries stay null.
     */
    public static byte[][] soundData;
    /**
     * Set by run() for the paint of its frame and cleared by that paint. Any other paint, such as
     * the second one MicroEmulator makes for a repaint that serviceRepaints() already served,
     * neither updates nor queues a frame, so only one frame loop runs.
     */
    private static boolean framePaint;
    
    /**
     * Every release or large allocation in the loaders is followed by this call to ask for
     * collection on low-memory devices.
     */
    public static void runGc()
    {
        System.gc();
    }
    
    /**
     * Returns null when the image resource can't be created, instead of throwing.
     */
    private static Image loadImage(String file)
    {
        try
        {
            return Image.createImage(file);
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Both loaders then start at case 1. stepTitleLoad()'s case 0 only runs when loadStep is 0.
     */
    private static void resetLoadState()
    {
        loadStep = 1;
    }
    
    /**
     * Loads shared data and the preloaded sprites one step per call. It returns true only in step
     * 7, after the stream is closed and hudSprite assigned. An exception is swallowed and leaves
     * loadStep as it was.
     */
    private boolean stepLoadSprites()
    {
        boolean ready = false;
        try
        {
            switch(loadStep)
            {
                case 1:
                    progressPercent = 0;
                    loadStep++;
                    break;
                case 2:
                    // "/c" is read in this order: three counts, level ids, one long mask per
                    // level, Actor's common data, then the trig tables. The reads must keep that
                    // order.
                    openStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                    resourceCount = readSignedByte();
                    preloadCount = readSignedByte();
                    levelCount = readSignedByte();
                    levelIds = new byte[levelCount];
                    levelSpriteMasks = new long[levelCount];
                    readFully(levelIds);
                    for(int i = 0; i < levelCount; i++)
                        levelSpriteMasks[i] = readLongValue();
                    Actor.readCommonData();
                    seedRandom();
                    readTrigTables();
                    openStream(null);
                    loadStep++;
                    progressPercent = 15;
                    break;
                case 3:
                    loadStep++;
                    progressPercent = 30;
                    break;
                case 4:
                    // "/ia" holds a resource table followed by the preloaded sprite blocks.
                    openStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                    // Sized for every resource. Only indices below preloadCount are filled here,
                    // and stepLoadLevelSprites() fills the rest per level.
                    sprites = new Sprite[resourceCount];
                    loadStep++;
                    progressPercent = 40;
                    break;
                case 5:
                    // Replaces resourceOffsets with the "/ia" table and leaves the stream at the
                    // first sprite block.
                    readResourceTable();
                    loadStep++;
                    progressPercent = 50;
                    resourceIndex = 0;
                    break;
                case 6:
                    // One sprite per call. The blocks are read in table order, so resourceIndex
                    // has to follow the stream.
                    if(resourceIndex < preloadCount)
                    {
                        int size = resourceOffsets[resourceIndex + 1] - resourceOffsets[resourceIndex];
                        loadSprite(resourceIndex, size);
                        resourceIndex++;
                        // Maps the sprite count onto 50..100. With preloadCount 20, ten loaded
                        // sprites give 50 + 500/20 = 75.
                        progressPercent = 50 + (50 * resourceIndex) / preloadCount;
                    } else
                    {
                        loadStep++;
                        progressPercent = 100;
                    }
                    break;
                case 7:
                    ready = true;
                    openStream(null);
                    // Requires preloadCount above 6, because hudSprite is taken from sprites[6].
                    assignHudSprite();
                    break;
            }
        }
        catch (Exception e) {}
        return ready;
    }
    
    /**
     * Loads the title and font sprites from "/f" and the save record, one step per call. The steps
     * with no work only stretch the sequence over more frames. It returns true at step 9.
     */
    private static boolean stepTitleLoad()
    {
        boolean ready = false;
        try
        {
            switch(loadStep)
            {
                case 0:
                    loadStep++;
                    break;
                case 1:
                    openStream(new DataInputStream("".getClass().getResourceAsStream("/f")));
                    loadStep++;
                    break;
                case 2:
                    loadStep++;
                    break;
                case 3:
                    // Sprites already loaded are kept, and their bytes are not read.
                    if(titleSprite == null)
                    {
                        titleSprite = new Sprite();
                        int len1 = readIntValue();
                        // The stored length is one less than the block, so len1 + 1 bytes are
                        // read.
                        byte block[] = new byte[len1 + 1];
                        readFully(block);
                        titleSprite.load(block, 0, -1, 2);
                    }
                    loadStep++;
                    break;
                case 4:
                    if(textSprite == null)
                    {
                        textSprite = new Sprite();
                        // The font block is prefixed by an unsigned short, not an int like the
                        // title block.
                        int len2 = readUnsignedShortValue();
                        byte block[] = new byte[len2 + 1];
                        readFully(block);
                        textSprite.load(block, 0, 0, 6);
                        textSprite.lineHeight = 7;
                    }
                    loadStep++;
                    break;
                case 5:
                    loadStep++;
                    break;
                case 6:
                    openStream(null);
                    // Loads the save, or creates one with defaults on first run. This sets
                    // selectedLang before gameState 1 decides whether to show the language menu.
                    saveRecord(false);
                    loadStep++;
                    break;
                case 7:
                    textSprite.charSpacing = 0;
                    loadStep++;
                    break;
                case 8:
                    loadStep++;
                    break;
                case 9:
                    ready = true;
                    break;
            }
        }
        catch(Exception e) { }
        return ready;
    }
    
    /**
     * Rereads the title block at the start of "/f" after releaseTitle(). It passes 1 where
     * stepTitleLoad() passes -1, and any failure leaves titleSprite as a fresh, unloaded Sprite.
     */
    private static void loadTitleImage()
    {
        try
        {
            openStream(new DataInputStream("".getClass().getResourceAsStream("/f")));
            titleSprite = new Sprite();
            int len = readIntValue();
            byte block[] = new byte[len + 1];
            readFully(block);
            titleSprite.load(block, 0, 1, 2);
            openStream(null);
        }
        catch(Exception e) { }
    }
    
    /**
     * Drops the title sprite so its memory is free while a level loads.
     */
    private static void releaseTitle()
    {
        if(titleSprite != null)
        {
            titleSprite.release();
            titleSprite = null;
        }
    }
    
    /**
     * BLOOD must read "1" after trimming to enable the setting. Any other value disables it, and
     * an absent property leaves the current value.
     */
    private static void readAppSettings()
    {
        try
        {
            String blood = GloftBEOW.midlet.getAppProperty("BLOOD");
            if(blood != null)
            {
                bloodEnabled = blood.trim().equals("1");
            }
        }
        catch(Exception e) { }
        runGc();
    }
    
    /**
     * Reads exactly size bytes from the current stream into sprites[index], replacing any earlier
     * sprite there. The stream position must be at the start of that block.
     */
    private static Sprite loadSprite(int index, int size)
        throws Exception
    {
        sprites[index] = null;
        sprites[index] = new Sprite();
        byte buffer[] = new byte[size];
        readFully(buffer);
        if(index == 31)
        {
            // 0x404 has bits 2 and 10 set, so this branch is taken for level indices 2 and 10. The
            // same test picks the tile palette and turns on sparkles.
            if((1 << levelIndex & 0x404) != 0)
            {
                sprites[index].load(buffer, 0, 1, 2);
            } else
            {
                sprites[index].load(buffer, 0, 0, 2);
            }
        } else
        {
            sprites[index].load(buffer, 0, -1, 2);
        }
        runGc();
        return sprites[index];
    }

    /**
     * Runs one frame per call. framePaint lets only this repaint through paint().
     * serviceRepaints() blocks until it is painted, and the sleep pads the frame to 68 ms. paint()
     * queues the next call with callSerially, so after the first call from initGame()'s thread the
     * loop continues on the display thread.
     */
    public final void run()
    {
        loadingScreen = new ScaledGraphics();
        background = new ScaledGraphics();
        // one frame per call; paint() schedules the next call through callSerially
        if(!exitRequested)
        {
            long start = System.currentTimeMillis();
            framePaint = true;
            repaint();
            serviceRepaints();
            long end = System.currentTimeMillis();
            // A clock that went backwards gives 1 ms. Otherwise a 20 ms frame sleeps 48 ms, and
            // any frame of 67 ms or more sleeps the 1 ms minimum.
            long delay = end < start ? 1L : 68L - (end - start);
            if(delay < 1L)
            {
                delay = 1L;
            }
            try
            {
                Thread.sleep(delay);
            }
            catch(Exception ex) { }
            frameCounter++;
            return;
        }
        exitGame();
    }
    
    /**
     * Closes the player before notifyDestroyed() so the audio resources are released.
     */
    private static void exitGame()
    {
        closePlayer();
        GloftBEOW.midlet.notifyDestroyed();
    }
    
    /**
     * Ignores paints it did not request. Otherwise it computes this frame's key edges, draws and
     * updates the current state, applies late key releases and queues the next frame. An exception
     * in a state is printed and the loop still continues.
     */
    public final void paint(Graphics g)
    {
        if(!framePaint)
        {
            return;
        }
        framePaint = false;
        // While hidden, the loop keeps rescheduling itself without drawing, so it resumes on its
        // own after showNotify().
        if(paused)
        {
            GloftBEOW.display.callSerially(this);
            return;
        }
        background.setGraphics(g);
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Must run before the state code so isPressed() sees this frame's edges.
        updateKeyState();
        try
        {
            switch(gameState)
            {
                // One-shot boot: application settings, sound data and the logo sprite, then the
                // title loader.
                case 0:
                {
                    readAppSettings();
                    loadSoundData();
                    openStream(new DataInputStream("".getClass().getResourceAsStream("/logo.png")));
                    logoSprite = new Sprite();
                    // The logo block is prefixed by an unsigned short length, one less than its
                    // size.
                    int len = readUnsignedShortValue();
                    byte block[] = new byte[len + 1];
                    readFully(block);
                    logoSprite.load(block, 0, -1, 2);
                    openStream(null);
                    resetLoadState();
                    setGameState(1);
                    break;
                }
                // Logo sequence: ticks 0 to 44 show the logo sprite, 45 to 74 the first image and
                // 75 onward the second. It leaves once the title load has finished and animTick
                // has reached 105.
                case 1:
                    animTick++;
                    if(stepTitleLoad() && animTick >= 105)
                    {
                        animTick = 0;
                        overlayImage = null;
                        // A saved language skips the language menu and goes straight to state 11.
                        if(selectedLang >= 0 && selectedLang < 8)
                        {
                            langIndex = selectedLang;
                            loadMenuTexts();
                            setGameState(11);
                        } else
                        {
                            loadMenuTexts();
                            menuIndex = langIndex;
                            setGameState(80);
                        }
                    } else
                    if(animTick < 45)
                    {
                        clearScreen(0);
                        logoSprite.setPalette(0);
                        logoSprite.drawAnimFrame(g, 0, 0, 88, 104, 0, 0, 0);
                        if(animTick < 30)
                        {
                            logoSprite.setPalette(1);
                            // The second animation holds frame 0 for the first 10 ticks, then runs
                            // until tick 29.
                            int i = animTick - 10;
                            if(i < 0)
                            {
                                i = 0;
                            }
                            logoSprite.drawAnimFrame(g, 1, i, 88, 104, 0, 0, 0);
                        }
                    } else
                    {
                        if(animTick == 45)
                        {
                            logoSprite.release();
                            logoSprite = null;
                            overlayImage = loadImage("/lg1.png");
                        } else
                        if(animTick == 75)
                        {
                            overlayImage = loadImage("/lg2.png");
                        }
                        clearScreen(0xffffff);
                        // Shift binds looser than minus, so x is (352 - width) >> 2. A
                        // 200-pixel-wide image gives x 38.
                        ScaledGraphics.drawImage(overlayImage, 352 - overlayImage.getWidth() >> 2, 416 - overlayImage.getHeight() >> 2, 0);
                    }
                    break;
                case 2:
                    updateTitleAnim();
                    break;
                case 3:
                    drawMainMenu();
                    break;
                case 4:
                    // Sprite preload, then the sound question (state 12) with the cursor on its
                    // first item.
                    if(stepLoadSprites())
                    {
                        menuCursor = 0;
                        setGameState(12);
                    } else
                    {
                        drawProgress(progressPercent);
                    }
                    break;
                case 5:
                    drawLevelPicker();
                    break;
                case 6:
                    // stepPlay() returns 101 only after its last step, so values up to 100 keep
                    // the progress screen up.
                    if(stepPlay(levelIndex) > 100)
                    {
                        setGameState(7);
                        // Play begins in the intro text phase. scrollOffset 256 gives one pixel
                        // per frame in updateScroll(), which starts from progressPercent 0.
                        subState = 9;
                        animTick = 0;
                        progressPercent = 0;
                        scrollOffset = 256;
                    } else
                    {
                        drawProgress(progressPercent);
                        // The loading screen shows strings[45] with the one-based level number,
                        // and the level's own text strings[46 + levelIndex].
                        textSprite.drawString(g, new StringBuffer().append(strings[45]).append(" ").append(levelIndex + 1).toString(), 88, 44, 17);
                        textSprite.drawText(g, strings[46 + levelIndex], 88, 64, 176, 17);
                    }
                    break;
                case 7:
                    drawState(g);
                    break;
                case 8:
                    drawPauseMenu(g);
                    break;
                case 9:
                    drawLifeLostScreen();
                    break;
                case 10:
                    drawConfirmation(g);
                    break;
                // Shows strings[35] for 52 frames, then loads the next image and moves to state
                // 26.
                case 11:
                    if(animTick++ > 50)
                    {
                        animTick = 0;
                        overlayImage = loadImage("/ubi.png");
                        setGameState(26);
                    } else
                    {
                        clearScreen(0);
                        textSprite.setPalette(0);
                        textSprite.drawText(g, strings[35], 88, 104, 176, 3);
                    }
                    break;
                // Sound question. Confirming item 29 turns sound on and item 31 leaves it off,
                // then the title screen starts.
                case 12:
                    clearScreen(0);
                    textSprite.setPalette(0);
                    textSprite.drawString(g, strings[36], 88, 76, 33);
                    drawMenuItems(yesNoItems);
                    navigateMenu(yesNoItems.length);
                    drawSoftKeys(strings[27], null);
                    // 328192 is the left soft key (65536) plus fire (262144), so either confirms.
                    if(isPressed(328192))
                    {
                        soundEnabled = yesNoItems[menuCursor] == 29;
                        menuCursor = 0;
                        setGameState(2);
                    }
                    break;
                case 13:
                    drawSplash();
                    break;
                case 16:
                    drawOptionsMenu();
                    break;
                case 17:
                    drawInfoScreen();
                    break;
                case 18:
                    drawHelpScreen();
                    break;
                case 19:
                    drawMessageScreen();
                    break;
                case 20:
                    drawGameOver();
                    break;
                case 21:
                    drawScoreTable();
                    break;
                case 22:
                    drawDifficultyMenu();
                    break;
                case 23:
                    drawEndingScreen();
                    break;
                // Shown once, when the extra difficulty is first unlocked. The left soft key
                // continues to the ending.
                case 24:
                    clearScreen(0);
                    textSprite.drawText(g, strings[81], 88, 104, 176, 3);
                    drawSoftKeys(strings[30], null);
                    if(isPressed(65536))
                    {
                        setGameState(23);
                    }
                    break;
                // Shows the image and strings[83] for 32 frames, then starts the sprite preload.
                case 26:
                    if(animTick++ > 30)
                    {
                        animTick = 0;
                        overlayImage = null;
                        resetLoadState();
                        setGameState(4);
                    } else
                    {
                        clearScreen(0);
                        ScaledGraphics.drawImage(overlayImage, 88, 120, 17);
                        textSprite.drawText(g, strings[83], 88, 40, 156, 17);
                    }
                    break;
                case 80:
                    drawLanguageMenu();
                    break;
                default:
                    // Unknown states throw here. The catch below prints the exception and the
                    // frame is still rescheduled.
                    throw new Exception(new StringBuffer().append("Illegal Game State: ").append(gameState).toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Applied after the state code, so a key tapped and released between two frames counts as
        // pressed for exactly this frame.
        clearPendingKeys();
        GloftBEOW.display.callSerially(this);
    }
    
    /**
     * Records prevState and runs entry and exit side effects. Entering 8 resets the cursor and
     * parks the playing song in resumeSong. Entering 2 plays song 0. Entering 4 or 6 stops music,
     * and 6 also frees the title sprite. Entering 3 from 7 resets the cursor. Leaving 3 or 8 drops
     * filteredMenu.
     */
    private static void setGameState(int s)
    {
        prevState = gameState;
        gameState = s;
        if(gameState == 3)
        {
            if(prevState == 7)
            {
                menuCursor = 0;
            }
        } else
        if(gameState == 8)
        {
            menuCursor = 0;
        } else
        if(gameState == 6)
        {
            releaseTitle();
        }
        if(gameState == 2)
        {
            playSong(0);
        }
        if(gameState == 4 || gameState == 6)
        {
            stopSong();
        }
        if(gameState == 8 && currentSong >= 0)
        {
            resumeSong = currentSong;
            stopSong();
        }
        if(prevState == 3 || prevState == 8)
        {
            filteredMenu = null;
        }
    }
    
    /**
     * Prepares the canvas and the collision pair arrays, which stepStateInit() and
     * restoreCheckpoint() clear, then starts the thread that makes the first run() call.
     */
    public final void initGame()
    {
        setFullScreenMode(true);
        progressPercent = 0;
        paused = false;
        exitRequested = false;
        mapReady = true;
        collisionPairs = new Actor[4][2];
        pairFlags = new boolean[4];
        pairFirstLower = new boolean[4];
        for(int i = 0; i < 4; i++)
        {
            pairFlags[i] = false;
            pairFirstLower[i] = false;
        }
        new Thread(this).start();
    }
    
    /**
     * Only resets the counter. stepUnload() then does one step per call until it returns true.
     */
    public static void startUnload()
    {
        unloadStep = 1;
    }
    
    /**
     * Frees level-only data in seven steps: per-level sprites, map layers, tile sprites, actor
     * level data and object script tables, then dialog lines. It returns true at step 7 and keeps
     * returning true until startUnload() is called again.
     */
    private boolean stepUnload()
    {
        boolean finished = false;
        switch(unloadStep)
        {
            case 1:
                unloadStep++;
                break;
            case 2:
                // Preloaded sprites below preloadCount stay in memory for the next level.
                for(int i = preloadCount; i < resourceCount; i++)
                {
                    if(sprites[i] != null)
                    {
                        sprites[i].release();
                        sprites[i] = null;
                        runGc();
                    }
                }
                unloadStep++;
                break;
            case 3:
                releaseLayers();
                unloadStep++;
                break;
            case 4:
                tileSprites = null;
                unloadStep++;
                break;
            case 5:
                Actor.unloadLevel();
                objectFrameCounts = null;
                objectSlotCounts = null;
                if(objectActorSlots != null)
                {
                    for(int i = 0; i < objectActorSlots.length; i++)
                    {
                        objectActorSlots[i] = null;
                    }
                    objectActorSlots = null;
                }
                if(objectScriptLengths != null)
                {
                    for(int i = 0; i < objectScriptLengths.length; i++)
                    {
                        objectScriptLengths[i] = null;
                    }
                    objectScriptLengths = null;
                }
                if(objectFrameData != null)
                {
                    for(int i = 0; i < objectFrameData.length; i++)
                    {
                        if(objectFrameData[i] != null)
                        {
                            for(int j = 0; j < objectFrameData[i].length; j++)
                            {
                                objectFrameData[i][j] = null;
                            }
                            objectFrameData[i] = null;
                        }
                    }
                    objectFrameData = null;
                }
                runGc();
                objectFrameData = null;
                unloadStep++;
                break;
            case 6:
                dialogLines = null;
                runGc();
                // Yields and sleeps 200 ms once, so other threads and collection can run before
                // the next level is loaded.
                Thread.yield();
                try
                {
                    Thread.sleep(200L);
                }
                catch(InterruptedException e) { }
                unloadStep++;
                break;
            case 7:
                finished = true;
                break;
        }
        return finished;
    }
    
    private static void startStateInit()
    {
        initStep = 1;
    }
    
    /**
     * Prepares play after maps, actors and tiles are loaded, in four steps. It resets transient
     * state, initialises the level and player, places the camera, sets lives and allocates the
     * background buffer. It returns true in step 4.
     */
    private boolean stepStateInit()
    {
        boolean finished = false;
        switch(initStep)
        {
            case 1:
                activeObjectIndex = -1;
                activeObjectFrame = -1;
                dialogIndex = -1;
                showFlashWhite = false;
                showFlashRed = false;
                Actor.player.comboCount = 0;
                comboCounterTimer = 0;
                initStep++;
                break;
            case 2:
                Actor.initLevel();
                Actor.player.resetPlayer();
                clearFocus();
                // Levels with index 9 and above use player costume 1.
                if(levelIndex >= 9)
                {
                    Actor.player.costume = 1;
                } else
                {
                    Actor.player.costume = 0;
                }
                clearCollisionPairs();
                // Snapshots every actor right after level init and restores it at once. A respawn
                // before the first real checkpoint therefore returns to this start state.
                saveCheckpoint(-1);
                restoreCheckpoint();
                resourceIndex = 0;
                initStep++;
                break;
            case 3:
                mapDirty = true;
                // Edge code -1 makes each bound follow layer 2's edges.
                setCameraBounds(-1, -1, 0);
                setCameraBounds(-1, -1, 1);
                setCameraBounds(-1, -1, 2);
                setCameraBounds(-1, -1, 3);
                // Places the player, snaps the camera with no easing, then runs two actor refresh
                // and update passes before the first drawn frame.
                Actor.player.respawn();
                updateCamera(false);
                Actor.refreshList();
                Actor.updateAll(false, false);
                Actor.refreshList();
                Actor.updateAll(false, false);
                initStep++;
                break;
            case 4:
                cheatMode = false;
                // Difficulty 0 leaves lives unchanged. Lives are only checked when difficulty > 0.
                if(difficulty == 1)
                {
                    lives = 10;
                } else
                if(difficulty == 2)
                {
                    lives = 3;
                } else
                if(difficulty == 3)
                {
                    lives = 1;
                }
                // Created here, after stepUnload() has released the previous level's buffer.
                createBuffer();
                finished = true;
                break;
        }
        return finished;
    }
    
    /**
     * Draws the frozen scene and covers it with nine black bars at 20-pixel spacing, each
     * frameTimer pixels wide. At frameTimer 10 the bars cover x 0-10, 20-30 and so on, and from 20
     * up the screen is black.
     */
    private void drawFadeOut()
    {
        drawPlayScene(ScaledGraphics.getGraphics());
        ScaledGraphics.setColorRgb(0);
        ScaledGraphics.setClip(0, 0, 176, 208);
        if(frameTimer <= 20)
        {
            for(int i = 0; i < 9; i++)
            {
                ScaledGraphics.fillRect(i * 20, 0, frameTimer, 208);
            }
        } else
        {
            ScaledGraphics.fillRect(0, 0, 176, 208);
        }
    }
    
    /**
     * Counts up the level stats with timed reveals. row holds the animTick at which each item
     * starts. Counts rise by 1 per frame, or 51 for time bonus and score, with 3-frame gaps. With
     * 5 kills, the kills count runs from tick 6 to 11 and the next label appears at tick 14.
     */
    private static void drawStats()
    {
        int score = Actor.player.score;
        String rankText = strings[MathUtil.rankIndex(score)];
        ScaledGraphics.setClip(0, 0, 176, 208);
        ScaledGraphics.setColorRgb(0);
        ScaledGraphics.fillRect(0, 0, 176, 208);
        textSprite.setPalette(0);
        textSprite.drawString(ScaledGraphics.getGraphics(), strings[60], 88, 15, 17);
        int row = 0;
        int listY = 50;
        int scale = 3;
        if(animTick >= 3)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), strings[61], 10, listY, 20);
        }
        if(animTick >= 6)
        {
            int displayEnemies = animTick - 6;
            if(displayEnemies > Actor.player.killCount)
            {
                displayEnemies = Actor.player.killCount;
            }
            textSprite.drawString(ScaledGraphics.getGraphics(), Integer.toString(displayEnemies), 166, listY, 24);
        }
        row += 6;
        row += scale + Actor.player.killCount;
        listY = 50 + 20;
        if(animTick >= row)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), strings[62], 10, listY, 20);
        }
        row += scale;
        if(animTick >= row)
        {
            int bestCombo = animTick - row;
            if(bestCombo > Actor.player.comboBest)
            {
                bestCombo = Actor.player.comboBest;
            }
            textSprite.drawString(ScaledGraphics.getGraphics(), Integer.toString(bestCombo), 166, listY, 24);
        }
        row += scale + Actor.player.comboBest;
        listY += 20;
        if(animTick >= row)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), strings[63], 10, listY, 20);
        }
        row += scale;
        if(animTick >= row)
        {
            int x = animTick - row;
            if(x > Actor.player.treasureCount)
            {
                x = Actor.player.treasureCount;
            }
            textSprite.drawString(ScaledGraphics.getGraphics(), Integer.toString(x), 166, listY, 24);
        }
        row += scale + Actor.player.treasureCount;
        listY += 20;
        if(animTick >= row)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), strings[64], 10, listY, 20);
        }
        row += scale;
        if(animTick >= row)
        {
            int x = animTick - row;
            if(x > Actor.player.deathCount)
            {
                x = Actor.player.deathCount;
            }
            textSprite.drawString(ScaledGraphics.getGraphics(), Integer.toString(x), 166, listY, 24);
        }
        row += scale + Actor.player.deathCount;
        listY += 20;
        if(animTick >= row)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), strings[65], 10, listY, 20);
        }
        row += scale;
        if(animTick >= row)
        {
            int x = (animTick - row) * 51;
            if(x > MathUtil.timeBonus())
            {
                x = MathUtil.timeBonus();
            }
            textSprite.drawString(ScaledGraphics.getGraphics(), Integer.toString(x), 166, listY, 24);
        }
        row += scale + MathUtil.timeBonus() / 51;
        listY += 20;
        if(animTick >= row)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), strings[66], 10, listY, 20);
        }
        row += scale;
        if(animTick >= row)
        {
            int x = (animTick - row) * 51;
            if(x > score)
            {
                x = score;
            }
            textSprite.drawString(ScaledGraphics.getGraphics(), Integer.toString(x), 166, listY, 24);
        }
        // The score row adds two gaps, so the rank appears 6 frames after the score finishes
        // counting.
        row += scale * 2 + score / 51;
        listY += 27;
        if(animTick >= row)
        {
            // The rank blinks: it is drawn on 3 of every 6 frames.
            if(animTick % 6 > 2)
            {
                textSprite.drawString(ScaledGraphics.getGraphics(), rankText, 88, listY, 17);
            }
        }
        String softRight = null;
        if(levelIndex + 1 < levelCount)
        {
            softRight = strings[28];
        }
        drawSoftKeys(strings[32], softRight);
        // The left soft key goes on to the next level, or to the ending after the last one. The
        // right soft key asks to quit, and only when more levels remain. Fire jumps animTick far
        // ahead so every row shows at once.
        if(isPressed(65536))
        {
            subState = 3;
        } else
        if(levelIndex + 1 < levelCount && isPressed(131072))
        {
            confirmMessage = 40;
            setGameState(10);
        } else
        if(isPressed(328192))
        {
            animTick = 50000;
        }
        animTick++;
    }
    
    /**
     * Records a finished level and writes the save. Finishing levelIndex 3 unlocks at least 5
     * levels, capped at levelCount. Health, energy, kills and treasures are overwritten, while the
     * score is kept only when it beats the stored best.
     */
    public static void saveLevelResult()
    {
        playSong(4);
        int nextLevel = levelIndex + 1;
        if(nextLevel >= levelCount)
        {
            nextLevel = levelCount - 1;
        }
        if(unlockedLevels < nextLevel + 1)
        {
            unlockedLevels = nextLevel + 1;
        }
        levelMaxHealth[levelIndex] = (short)Actor.player.maxHealth;
        levelMaxEnergy[levelIndex] = (short)Actor.player.maxEnergy;
        // The score is recomputed here, before drawStats() reads Actor.player.score.
        Actor.player.score = Actor.player.computeScore();
        if(Actor.player.score > levelBestScores[levelIndex])
        {
            levelBestScores[levelIndex] = (short)Actor.player.score;
        }
        levelKills[levelIndex] = (short)Actor.player.killCount;
        levelTreasures[levelIndex] = (short)Actor.player.treasureCount;
        saveRecord(true);
    }
    
    /**
     * Plays song 3, counts the death and aborts any running object script.
     */
    private static void onLifeLost()
    {
        playSong(3);
        Actor.player.deathCount++;
        releaseActiveObject();
    }
    
    /**
     * Restarts the level loader at step 1 and also resets unloadStep.
     */
    private static void startPlayState()
    {
        playStep = 1;
        startUnload();
        progressPercent = 0;
    }
    
    /**
     * Runs the level load one step per call. The order is level sprites, maps, actors (step 5),
     * tiles (step 4), state init (step 6), then 7 reports 101. Percentages rise by 1 per waiting
     * call and jump to 60, 75, 95 and 100 at the boundaries. The parameter shadows the field of
     * the same name.
     */
    private int stepPlay(int levelIndex)
    {
        try
        {
            switch(playStep)
            {
                case 1:
                    playStep++;
                    startLoadLevelSprites();
                    progressPercent++;
                    break;
                case 2:
                    if(stepLoadLevelSprites(levelIndex))
                    {
                        startLoadMaps();
                        playStep++;
                    } else
                    {
                        progressPercent++;
                    }
                    break;
                case 3:
                    if(stepLoadMaps(levelIndex))
                    {
                        // Skips to step 5 so actors load before tiles. Step 5 steps back to 4, and
                        // step 4 jumps to 6.
                        playStep += 2;
                        startLoadActors();
                        progressPercent = 60;
                    } else
                    {
                        progressPercent++;
                    }
                    break;
                case 4:
                    if(stepLoadTiles())
                    {
                        playStep += 2;
                        startStateInit();
                        progressPercent = 95;
                    } else
                    {
                        progressPercent++;
                    }
                    break;
                case 5:
                    if(stepLoadActors(levelIndex))
                    {
                        playStep--;
                        startLoadTiles();
                        progressPercent = 75;
                    } else
                    {
                        progressPercent++;
                    }
                    break;
                case 6:
                    if(stepStateInit())
                    {
                        playStep++;
                        progressPercent = 100;
                    } else
                    {
                        progressPercent++;
                    }
                    break;
                case 7:
                    progressPercent = 101;
                    break;
            }
        }
        catch(Exception e) { }
        return progressPercent;
    }
    
    private static void startLoadLevelSprites()
    {
        levelSpriteStep = 1;
    }
    
    /**
     * Walks the "/ib" table, which lists the resources from preloadCount on. Each block is loaded
     * when the level's mask bit is set and skipped otherwise, so the stream stays aligned with the
     * next block.
     */
    private boolean stepLoadLevelSprites(int levelIndex)
        throws Exception
    {
        boolean spritesReady = false;
        switch(levelSpriteStep)
        {
            case 1:
                openStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                levelSpriteStep++;
                break;
            case 2:
                readResourceTable();
                resourceIndex = 0;
                levelSpriteStep++;
                break;
            case 3:
                int index = resourceIndex + preloadCount;
                if(index < resourceCount)
                {
                    int size = resourceOffsets[resourceIndex + 1] - resourceOffsets[resourceIndex];
                    long levelMask = levelSpriteMasks[levelIndex];
                    // Bit index of the level's 64-bit mask selects the sprite. For example, with
                    // preloadCount 20 and entry 3, bit 23 is tested.
                    long mask = 1L << index;
                    if((levelMask & mask) != 0L)
                    {
                        loadSprite(index, size);
                    } else
                    {
                        // Skipped blocks must still be consumed, because the blocks are read in
                        // sequence.
                        skipBytes(size);
                    }
                    resourceIndex++;
                } else
                {
                    levelSpriteStep++;
                }
                break;
            case 4:
                openStream(null);
                spritesReady = true;
                break;
        }
        return spritesReady;
    }
    
    private static void startLoadMaps()
    {
        mapStep = 1;
    }
    
    /**
     * Loads the layers of the level's map from "/m". The table is indexed through levelIds, not by
     * levelIndex. Each layer is an id byte, column and row shorts, then cols * rows tile bytes.
     */
    private static boolean stepLoadMaps(int levelIndex)
        throws Exception
    {
        boolean mapsReady = false;
        switch(mapStep)
        {
            case 1:
                openStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
                mapStep++;
                break;
            case 2:
                readResourceTable();
                // Offsets count bytes after the table, so skipping offsets[k] bytes lands on entry
                // k.
                skipBytes(resourceOffsets[levelIds[levelIndex]]);
                mapStep++;
                break;
            case 3:
                layerCount = readSignedByte();
                layerCols = new int[layerCount];
                layerRows = new int[layerCount];
                layerPixelW = new int[layerCount];
                layerPixelH = new int[layerCount];
                layerTiles = new byte[layerCount][];
                layerIds = new int[layerCount];
                mapStep++;
                resourceIndex = 0;
                break;
            case 4:
                if(resourceIndex < layerCount)
                {
                    layerIds[resourceIndex] = readSignedByte();
                    layerCols[resourceIndex] = readShortValue();
                    layerRows[resourceIndex] = readShortValue();
                    // Tiles are 16 pixels square, so 40 columns give a layer 640 pixels wide.
                    layerPixelW[resourceIndex] = layerCols[resourceIndex] * 16;
                    layerPixelH[resourceIndex] = layerRows[resourceIndex] * 16;
                    int size = layerCols[resourceIndex] * layerRows[resourceIndex];
                    layerTiles[resourceIndex] = new byte[size];
                    readFully(layerTiles[resourceIndex]);
                    resourceIndex++;
                } else
                {
                    mapStep++;
                }
                break;
            case 5:
                openStream(null);
                mapsReady = true;
                break;
        }
        return mapsReady;
    }
    
    private static void startLoadTiles()
    {
        tileStep = 1;
    }
    
    /**
     * Returns the first layer whose id equals the given tile set number, or -1 when no layer uses
     * it.
     */
    private static int findLayerIndex(int layerId)
    {
        int count = layerIds.length;
        for(int i = 0; i < count; i++)
        {
            if(layerIds[i] == layerId)
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Reads "/l" and gives each layer the tile set whose table index equals the layer's id. Unused
     * tile sets are skipped to keep the stream aligned, and if two layers share an id only the
     * first gets a sprite.
     */
    private boolean stepLoadTiles()
        throws Exception
    {
        boolean tilesReady = false;
        switch(tileStep)
        {
            case 1:
                openStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
                tileStep++;
                break;
            case 2:
                readResourceTable();
                tileStep++;
                break;
            case 3:
                tileSprites = new Sprite[layerCount];
                resourceIndex = 0;
                tileStep++;
                break;
            case 4:
                if(resourceIndex < resourceTotal)
                {
                    int layer = findLayerIndex(resourceIndex);
                    int size = resourceOffsets[resourceIndex + 1] - resourceOffsets[resourceIndex];
                    if(layer != -1)
                    {
                        byte block[] = new byte[size];
                        readFully(block);
                        tileSprites[layer] = new Sprite();
                        // Level indices 2 and 10 load the tile set with the alternate argument and
                        // switch it to palette 1.
                        if((1 << levelIndex & 0x404) != 0)
                        {
                            tileSprites[layer].load(block, 0, 1, 16);
                            tileSprites[layer].setPalette(1);
                        } else
                        {
                            tileSprites[layer].load(block, 0, 0, 16);
                        }
                    } else
                    {
                        skipBytes(size);
                    }
                    resourceIndex++;
                } else
                {
                    tileStep++;
                }
                break;
            case 5:
                openStream(null);
                tilesReady = true;
                break;
        }
        return tilesReady;
    }
    
    private static void startLoadActors()
    {
        actorStep = 1;
    }
    
    /**
     * Reads "/s": collision boxes for all levels, then the level's block located through the table
     * by levelIndex. The block holds a discarded header, the actors, the object script tables and
     * a final byte naming the dialog table. It returns true at step 9.
     */
    private boolean stepLoadActors(int levelIndex)
        throws Exception
    {
        boolean actorsReady = false;
        switch(actorStep)
        {
            case 1:
                openStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                actorStep++;
                break;
            case 2:
                // Actor.boxCount boxes of four shorts each are read before the resource table.
                Actor.boxes = new short[Actor.boxCount][];
                for(int j = 0; j < Actor.boxCount; j++)
                {
                    Actor.boxes[j] = new short[4];
                    for(int i = 0; i < 4; i++)
                    {
                        Actor.boxes[j][i] = readShortValue();
                    }
                }
                actorStep++;
                break;
            case 3:
                readResourceTable();
                skipBytes(resourceOffsets[levelIndex]);
                actorStep++;
                break;
            case 4:
                // An int and two shorts are read and discarded so that Actor.createActors() starts
                // at the actor data.
                readIntValue();
                readShortValue();
                readShortValue();
                actorStep++;
                break;
            case 5:
                Actor.createActors();
                actorStep++;
                break;
            case 6:
                objectTypeCount = readSignedByte();
                objectFrameCounts = new short[objectTypeCount];
                objectSlotCounts = new byte[objectTypeCount];
                objectActorSlots = new short[objectTypeCount][];
                objectScriptLengths = new byte[objectTypeCount][];
                objectFrameData = new byte[objectTypeCount][][];
                for(int i = 0; i < objectTypeCount; i++)
                {
                    objectFrameCounts[i] = readShortValue();
                    byte count = readSignedByte();
                    objectSlotCounts[i] = count;
                    objectActorSlots[i] = new short[count];
                    objectScriptLengths[i] = new byte[count];
                    objectFrameData[i] = new byte[count][];
                    for(int j = 0; j < count; j++)
                    {
                        objectActorSlots[i][j] = readShortValue();
                        byte len = readSignedByte();
                        objectScriptLengths[i][j] = len;
                        // Each script entry is 8 bytes, so a slot with len 3 reads 24 bytes.
                        objectFrameData[i][j] = new byte[len * 8];
                        readFully(objectFrameData[i][j]);
                    }
                }
                actorStep++;
                // Dialog table index, -1 for none. The stream is closed before step 7 because
                // loadStringTable() opens "/t" through the same stream.
                resourceIndex = readSignedByte();
                openStream(null);
                break;
            case 7:
                if(resourceIndex >= 0)
                {
                    dialogLines = loadStringTable(resourceIndex);
                }
                actorStep++;
                break;
            case 8:
                actorStep++;
                break;
            case 9:
                actorsReady = true;
                break;
        }
        return actorsReady;
    }
    
    /**
     * Draws the play view back to front. The order matters because each pass overdraws the
     * previous one: the background buffer, actors behind, layer 1 tiles, flash overlays, actors in
     * front, then sparkles on levels 2 and 10.
     */
    private void drawPlayScene(Graphics g)
    {
        background.setGraphics(g);
        ScaledGraphics.setClip(0, 0, 176, 208);
        // The background is passed parallaxX (cameraX / 6) and parallaxY (0), so it scrolls at one
        // sixth of the camera speed and never vertically.
        updateTileWindow(parallaxX, parallaxY, mapDirty);
        drawWorld(g, parallaxX, parallaxY);
        Actor.sortForDraw();
        Actor.drawBack(g, cameraX, cameraY);
        drawLayerTiles(g, cameraX, cameraY, 1);
        // Checking gameState keeps the flash off the frozen scene behind the pause and confirm
        // screens.
        if(showFlashWhite && gameState == 7)
        {
            ScaledGraphics.setClip(0, 0, 176, 208);
            ScaledGraphics.setColorRgb(0xffffff);
            ScaledGraphics.fillRect(0, 0, 176, 208);
        }
        if(showFlashRed && gameState == 7)
        {
            ScaledGraphics.setClip(0, 0, 176, 208);
            ScaledGraphics.setColorRgb(0xff0000);
            ScaledGraphics.drawRect(0, 0, 176, 208);
            ScaledGraphics.drawRect(1, 1, 174, 206);
        }
        ScaledGraphics.setClip(0, 0, 176, 208);
        Actor.drawFront(g, cameraX, cameraY);
        if((1 << levelIndex & 0x404) != 0)
        {
            drawSparkles(g);
        }
    }
    
    /**
     * Runs one frame of play and draws it. Input and pause are only read when no object script
     * runs or the script's actor is in state 7. The camera snaps during other scripts and while
     * the player has flag 1024. The left soft key during a script whose params[1] is 1 plays the
     * rest of it at once.
     */
    private void drawGameScene(Graphics g)
    {
        background.setGraphics(g);
        boolean hadActiveObject = activeObject != null;
        boolean isRoom = false;
        if(hadActiveObject)
        {
            isRoom = activeObject.state == 7;
        }
        if(!hadActiveObject || isRoom)
        {
            // Checks key combos before the pause test, so the pause key press also reaches
            // processInputFlags().
            processInputFlags();
            if(isPressed(65536))
            {
                setGameState(8);
                return;
            }
        }
        Actor.refreshList();
        Actor.updateAll(hadActiveObject, isRoom);
        if((hadActiveObject && !isRoom) || Actor.player.hasFlag(1024))
        {
            updateCamera(false);
        } else
        {
            updateCamera(true);
        }
        if(hadActiveObject)
        {
            // Advances one script frame, unless the script is skippable and left soft was pressed
            // this frame, in which case runObjectLoop() runs it to the end.
            if(isRoom || activeObject.params[1] != 1 || !isPressed(65536))
            {
                advanceObjectFrame();
            } else
            {
                runObjectLoop();
            }
        }
        drawPlayScene(g);
        // On difficulty 2 and up, the focus bar shows health in two halves.
        int focusDivisor = difficulty >= 2 ? 2 : 1;
        drawFocusBar(g, focusDivisor);
        // The HUD hides during scripts, except for state 7 scripts once Actor.scriptTimer has gone
        // below 0.
        if(activeObject == null || (activeObject.state == 7 && Actor.scriptTimer < 0))
        {
            drawHudPanel(g);
            drawComboCounter(g);
        }
        if(activeObject != null)
        {
            activeObject.draw(g);
        }
        if(dialogIndex != -1)
        {
            drawDialogBox(g);
        }
        if((activeObject == null || activeObject.state == 7) && gameState == 7)
        {
            hudSprite.drawFrame(g, 18, 5, 198, 0, 0, 0);
        }
    }
    
    /**
     * Dispatches the play phases held in subState, including respawn, level transitions, death,
     * fade, stats and intro text. Each branch either draws or switches state in the same call.
     */
    private void drawState(Graphics g)
    {
        background.setGraphics(g);
        switch(subState)
        {
            // Respawn at the last checkpoint, then continue in normal play on the next frame.
            case 2:
                resetLevel();
                restoreCheckpoint();
                mapDirty = true;
                Actor.player.respawn();
                updateCamera(false);
                Actor.refreshList();
                Actor.updateAll(false, false);
                subState = 1;
                break;
            case 1:
                drawGameScene(g);
                break;
            // After the stats the level unloads. Then either the next level loads (state 6) or,
            // past the last level, the ending text is built and the ending begins.
            case 3:
                if(stepUnload())
                {
                    levelIndex++;
                    if(levelIndex >= levelCount)
                    {
                        levelIndex = levelCount - 1;
                        // The template has "XXX" for the kill total and "XXXX" for the treasure
                        // total. indexOf("XXX") finds the first run of Xs, so the kill marker must
                        // come first. "Kills XXX Gold XXXX" with 12 and 7 gives "Kills 12 Gold 7".
                        String template = strings[74];
                        StringBuffer buf = new StringBuffer(template.length());
                        int openX = template.indexOf("XXX");
                        int closeX = template.indexOf("XXXX");
                        int total = 0;
                        for(int i = 0; i < levelCount; i++)
                        {
                            total += levelKills[i];
                        }
                        String killsText = Integer.toString(total);
                        total = 0;
                        for(int i = 0; i < levelCount; i++)
                        {
                            total += levelTreasures[i];
                        }
                        String treasuresText = Integer.toString(total);
                        buf.append(template.substring(0, openX));
                        buf.append(killsText);
                        buf.append(template.substring(openX + 3, closeX));
                        buf.append(treasuresText);
                        buf.append(template.substring(closeX + 4));
                        endingText = buf.toString();
                        total = 0;
                        for(int i = 0; i < levelCount; i++)
                        {
                            total += levelBestScores[i];
                        }
                        // A best-score total under 30000, without cheatUnlocked, selects ending
                        // 78. Anything else selects 77.
                        if(total < 30000 && !cheatUnlocked)
                        {
                            endingType = 78;
                        } else
                        {
                            endingType = 77;
                        }
                        animTick = 0;
                        progressPercent = 0;
                        scrollOffset = 0;
                        subState = 0;
                        // Finishing on difficulty 2 the first time unlocks the extra difficulty,
                        // saves it, and shows the notice screen (24) before the ending.
                        if(!extraDifficultyUnlocked && difficulty == 2)
                        {
                            extraDifficultyUnlocked = true;
                            saveRecord(true);
                            setGameState(24);
                            return;
                        }
                        setGameState(23);
                        return;
                    }
                    startPlayState();
                    setGameState(6);
                    return;
                }
                break;
            case 6:
                if(stepUnload())
                {
                    playSong(0);
                    setGameState(3);
                    return;
                }
                // Shows unload progress in sevenths, so step 3 shows 42%.
                drawProgress((unloadStep * 100) / 7);
                break;
            // Level-complete fade, entered from combo 1 with frameTimer at 0. After 25 frames it
            // resets the level state and shows the stats from tick 0.
            case 7:
                if(++frameTimer > 25)
                {
                    resetLevel();
                    subState = 8;
                    animTick = 0;
                    scrollOffset = 0;
                    frameTimer = 0;
                } else
                {
                    drawFadeOut();
                }
                break;
            // The dying phase keeps the game running for 15 frames before the life is charged.
            case 5:
                if(++frameTimer > 15)
                {
                    frameTimer = 0;
                    onLifeLost();
                    if(difficulty > 0)
                    {
                        lives--;
                        if(lives <= 0)
                        {
                            // Game over. The curtain runs from the left edge of the centred text
                            // (animTick) to its right edge (scrollOffset). A 100-pixel string
                            // gives 38 to 138.
                            textSprite.measureString(strings[18]);
                            animTick = (176 - Sprite.measuredWidth) / 2;
                            scrollOffset = animTick + Sprite.measuredWidth;
                            setGameState(20);
                            return;
                        }
                    }
                    setGameState(9);
                    return;
                }
                drawGameScene(g);
                break;
            case 8:
                drawStats();
                break;
            case 9:
                // Skips the intro when the level has no dialog table or its first line is empty.
                if(dialogLines == null || dialogLines[0].equals(""))
                {
                    playSong(2);
                    subState = 1;
                    return;
                }
                clearScreen(0);
                ScaledGraphics.setClip(0, 30, 176, 148);
                // The text starts at the bottom of the clip band (y 30 to 178) and moves up as
                // animTick grows.
                textSprite.drawText(g, dialogLines[0], 88, 178 - animTick, 176, 17);
                ScaledGraphics.setClip(0, 0, 176, 208);
                drawSoftKeys(strings[33], null);
                if(updateScroll() || isPressed(65536))
                {
                    playSong(2);
                    subState = 1;
                    return;
                }
                break;
        }
    }
    
    /**
     * Clears the transient combat and script state only. Actors and their positions are left as
     * they are.
     */
    private static void resetLevel()
    {
        releaseActiveObject();
        showFlashWhite = false;
        showFlashRed = false;
        clearFocus();
        Actor.player.comboCount = 0;
        comboCounterTimer = 0;
        Actor.player.stunTimer = 0;
        MathUtil.lockedTarget = null;
        damageFlashTimer = 0;
        hitFlashTimer = 0;
    }
    
    /**
     * Scrolls text smoothly. progressPercent is the position and scrollOffset the velocity, both
     * in 1/256 pixel units, with 256 meaning one pixel per frame. Up (65) accelerates backwards to
     * -2048 and down (4098) forwards to 2048, and release settles back to 256. It returns true
     * once the text is past the top.
     */
    private static boolean updateScroll()
    {
        progressPercent += scrollOffset;
        animTick = progressPercent >> 8;
        if(isHeld(65))
        {
            if(scrollOffset > -2048)
            {
                scrollOffset -= 256;
            }
            // The velocity drops to 0 above the start, so scrolling back stops near position 0.
            if(animTick < 0)
            {
                scrollOffset = 0;
            }
        } else
        if(scrollOffset < 256)
        {
            scrollOffset += 256;
        }
        if(isHeld(4098))
        {
            if(scrollOffset < 2048)
            {
                scrollOffset += 256;
            }
        } else
        if(scrollOffset > 256)
        {
            scrollOffset -= 256;
        }
        // Position y = 178 - animTick puts the text bottom above the clip top at 30 once animTick
        // exceeds wrappedHeight + 148.
        if(animTick > (Sprite.wrappedHeight + 208 - 60))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Frame 0 is the shared background and frame 1 + langIndex the title for the current language.
     */
    private static void drawBgLayers()
    {
        titleSprite.drawFrame(ScaledGraphics.getGraphics(), 0, 0, 0, 0, 0, 0);
        titleSprite.drawFrame(ScaledGraphics.getGraphics(), 1 + langIndex, 0, 0, 0, 0, 0);
    }
    
    private void updateTitleAnim()
    {
        drawBgLayers();
        // The prompt shows on 5 of every 10 frames.
        if(frameCounter % 10 < 5)
        {
            textSprite.setPalette(0);
            textSprite.drawString(ScaledGraphics.getGraphics(), strings[41], 88, 94, 17);
        }
        if(isAnyPressed())
        {
            // Frees frame 0's data before the main menu, which redraws through
            // drawMenuBackground().
            titleSprite.freeFrames(0);
            setGameState(3);
        }
    }
    
    private void drawMenuBackground()
    {
        if(titleSprite != null)
        {
            titleSprite.setPalette(1);
            drawBgLayers();
        } else
        {
            clearScreen(0);
        }
    }
    
    /**
     * Reloads the title sprite if a level freed it. Item 6 stays hidden until a level is unlocked.
     * Key combos are also checked here, so combo 0 on this screen unlocks every level.
     */
    private void drawMainMenu()
    {
        if(titleSprite == null)
        {
            loadTitleImage();
        }
        drawMenuBackground();
        byte menu[] = filteredMenu != null ? filteredMenu : titleMenuItems;
        if(filteredMenu == null && unlockedLevels == 0)
        {
            menu = filterMenuItems(menu, 6);
        }
        drawMenuItems(menu);
        navigateMenu(menu.length);
        handleMenuSelect(menu[menuCursor]);
        drawSoftKeys(strings[27], null);
        processInputFlags();
    }
    
    private void drawOptionsMenu()
    {
        drawMenuBackground();
        drawSoftKeys(strings[27], strings[28]);
        drawMenuItems(optionMenuItems);
        navigateMenu(optionMenuItems.length);
        handleMenuSelect(optionMenuItems[menuCursor]);
        // The right soft key returns to the main menu at the cursor saved on entry.
        if(isPressed(131072))
        {
            menuCursor = savedCursor;
            setGameState(3);
        }
    }
    
    /**
     * Shows strings[26] only when prevState is 16 and the options cursor is on item 24, which is
     * the state drawConfirmation() leaves after a data reset. From the main menu nothing is drawn
     * but the soft key.
     */
    private void drawInfoScreen()
    {
        drawMenuBackground();
        int idx = -1;
        if(prevState == 16)
        {
            if(optionMenuItems[menuCursor] == 24)
            {
                idx = 26;
            }
        }
        if(idx >= 0)
        {
            textSprite.drawText(ScaledGraphics.getGraphics(), strings[idx], 88, 104, 176, 3);
        }
        drawSoftKeys(null, strings[28]);
        if(isPressed(131072))
        {
            setGameState(prevState);
        }
    }
    
    private void drawHelpScreen()
    {
        drawMenuBackground();
        // The help text loops: once it has scrolled past, it restarts from the bottom.
        if(updateScroll())
        {
            animTick = 0;
            progressPercent = 0;
        }
        ScaledGraphics.setClip(0, 30, 176, 148);
        textSprite.drawText(ScaledGraphics.getGraphics(), strings[42], 88, 178 - animTick, 176, 17);
        ScaledGraphics.setClip(0, 0, 176, 208);
        drawSoftKeys(null, strings[28]);
        if(isPressed(131072))
        {
            animTick = 0;
            setGameState(prevState);
        }
        drawSoftKeys(null, strings[28]);
        // Key combos are checked here, so combo 5 on this screen toggles cheatUnlocked.
        processInputFlags();
    }
    
    private void drawMessageScreen()
    {
        drawMenuBackground();
        if(updateScroll())
        {
            animTick = 0;
            progressPercent = 0;
        }
        ScaledGraphics.setClip(0, 30, 176, 148);
        // strings[37] has already had its markers replaced by patchVersionString().
        textSprite.drawText(ScaledGraphics.getGraphics(), strings[37], 88, 178 - animTick, 156, 17);
        ScaledGraphics.setClip(0, 0, 176, 208);
        // After the ending (prevState 23) only the left soft key continues, to the splash screen.
        // From the menu only the right soft key returns.
        if(prevState == 23)
        {
            drawSoftKeys(strings[32], null);
            if(isPressed(65536))
            {
                setGameState(13);
            }
        } else
        {
            drawSoftKeys(null, strings[28]);
            if(isPressed(131072))
            {
                animTick = 0;
                setGameState(3);
            }
        }
    }
    
    private void drawDifficultyMenu()
    {
        drawMenuBackground();
        byte menu[] = filteredMenu != null ? filteredMenu : difficultyMenuItems;
        // The fourth difficulty (item 23) stays hidden until extraDifficultyUnlocked is set.
        if(!extraDifficultyUnlocked && filteredMenu == null)
        {
            menu = filterMenuItems(difficultyMenuItems, 23);
        }
        drawMenuItems(menu);
        navigateMenu(menu.length);
        drawSoftKeys(strings[27], strings[28]);
        // Starts a new game. Level data resets but best scores and the extra difficulty survive,
        // level 1 is unlocked, and the cursor position becomes the difficulty.
        if(isPressed(328192))
        {
            // resetLevelData() sets unlockedLevels to 0, so the line after it must run afterwards.
            resetLevelData(true);
            unlockedLevels = 1;
            difficulty = menuCursor;
            saveRecord(true);
            levelIndex = 0;
            startPlayState();
            setGameState(6);
            filteredMenu = null;
            return;
        }
        if(isPressed(131072))
        {
            setGameState(3);
            menuCursor = savedCursor;
            filteredMenu = null;
        }
    }
    
    /**
     * Lists the 8 languages, each label in its own language from menuEntries. Confirming reloads
     * the strings only when the language changed, saves the choice, then goes back to options or
     * on to the boot sequence (11).
     */
    private void drawLanguageMenu()
    {
        if(prevState == 16)
        {
            drawMenuBackground();
        } else
        {
            clearScreen(0);
        }
        textSprite.drawText(ScaledGraphics.getGraphics(), menuEntries[menuIndex][0], 88, 20, 176, 17);
        for(int i = 0; i < 8; i++)
        {
            int y = 44 + i * 15;
            if(menuIndex == i)
            {
                textSprite.drawString(ScaledGraphics.getGraphics(), new StringBuffer().append("> ").append(menuEntries[i][1]).append(" <").toString(), 88, y, 17);
            } else
            {
                textSprite.drawString(ScaledGraphics.getGraphics(), menuEntries[i][1], 88, y, 17);
            }
        }
        drawSoftKeys(menuEntries[menuIndex][2], prevState == 16 ? menuEntries[menuIndex][3] : null);
        if(isPressed(65))
        {
            menuIndex--;
            if(menuIndex < 0)
            {
                menuIndex = 7;
            }
        } else
        if(isPressed(4098))
        {
            menuIndex++;
            if(menuIndex >= 8)
            {
                menuIndex = 0;
            }
        } else
        if(isPressed(328192))
        {
            // Changing language reloads strings and repeats the version patch, which
            // loadMenuTexts() did for the old table.
            if(langIndex != menuIndex)
            {
                langIndex = menuIndex;
                strings = loadStringTable(0);
                patchVersionString();
            }
            selectedLang = langIndex;
            saveRecord(true);
            setGameState(prevState == 16 ? 16 : 11);
        } else
        if(prevState == 16 && isPressed(131072))
        {
            setGameState(16);
        }
    }
    
    /**
     * Lists each level's best score in a scrollable band. animTick is the list offset, from 0 down
     * to -maxScroll. The arrows show while more rows lie in that direction. A held key speeds
     * scrolling by 1 per frame up to 10 pixels, and release slows it back to 3.
     */
    private void drawScoreTable()
    {
        drawMenuBackground();
        textSprite.setPalette(0);
        textSprite.drawString(ScaledGraphics.getGraphics(), strings[10], 88, 10, 3);
        ScaledGraphics.setClip(0, 30, 176, 149);
        for(int i = 0; i < levelCount; i++)
        {
            int y = 40 + i * 15 + animTick;
            textSprite.drawString(ScaledGraphics.getGraphics(), new StringBuffer().append(strings[45]).append(" ").append(i + 1).toString(), 20, y, 6);
            textSprite.drawString(ScaledGraphics.getGraphics(), Integer.toString(levelBestScores[i]), 156, y, 10);
        }
        ScaledGraphics.setClip(0, 0, 176, 208);
        int frame;
        if(animTick < 0)
        {
            frame = frameCounter % 4;
            if(isHeld(65))
            {
                frame = 3;
            }
            hudSprite.drawAnimFrame(ScaledGraphics.getGraphics(), 7, frame, 88, 20, 0, 0, 0);
        }
        // With 14 levels, maxScroll is 13 * 15 - 128 = 67. With fewer than 10 levels it is
        // negative and scrolling stays off.
        int maxScroll = (levelCount - 1) * 15 - 128;
        if(maxScroll > 0 && animTick > -maxScroll)
        {
            frame = frameCounter % 4;
            if(isHeld(4098))
            {
                frame = 3;
            }
            hudSprite.drawAnimFrame(ScaledGraphics.getGraphics(), 8, frame, 88, 188, 0, 0, 0);
        }
        drawSoftKeys(null, strings[28]);
        if(maxScroll > 0)
        {
            if(isHeld(65))
            {
                scrollOffset++;
                scrollOffset = scrollOffset > 10 ? 10 : scrollOffset;
                animTick += scrollOffset;
                if(animTick >= 0)
                {
                    animTick = 0;
                }
            } else
            if(isHeld(4098))
            {
                scrollOffset++;
                scrollOffset = scrollOffset > 10 ? 10 : scrollOffset;
                animTick -= scrollOffset;
                if(animTick <= -maxScroll)
                {
                    animTick = -maxScroll;
                }
            } else
            if(scrollOffset > 3)
            {
                scrollOffset--;
            }
        }
        if(isPressed(131072))
        {
            animTick = 0;
            scrollOffset = 0;
            setGameState(3);
        }
    }
    
    private static void drawSplash()
    {
        clearScreen(0);
        textSprite.setPalette(0);
        textSprite.drawText(ScaledGraphics.getGraphics(), strings[44], 88, 104, 176, 3);
        drawSoftKeys(strings[32], null);
        if(isPressed(65536))
        {
            playSong(0);
            setGameState(3);
        }
    }
    
    /**
     * Up and down cycle through the unlocked levels only, wrapping at both ends. Confirming starts
     * the level loader.
     */
    private void drawLevelPicker()
    {
        if(isPressed(65))
        {
            levelIndex--;
        }
        if(isPressed(4098))
        {
            levelIndex++;
        }
        if(levelIndex < 0)
        {
            levelIndex = unlockedLevels - 1;
        }
        if(levelIndex >= unlockedLevels)
        {
            levelIndex = 0;
        }
        if(isPressed(328192))
        {
            startPlayState();
            setGameState(6);
        } else
        if(isPressed(131072))
        {
            setGameState(3);
        }
        drawMenuBackground();
        textSprite.setPalette(0);
        textSprite.drawString(ScaledGraphics.getGraphics(), new StringBuffer().append(strings[45]).append(" ").append(levelIndex + 1).toString(), 88, 100, 17);
        if(unlockedLevels > 1)
        {
            hudSprite.drawAnimFrame(ScaledGraphics.getGraphics(), 7, frameCounter % 4, 88, 84, 0, 0, 0);
            hudSprite.drawAnimFrame(ScaledGraphics.getGraphics(), 8, frameCounter % 4, 88, 124, 0, 0, 0);
        }
        textSprite.setPalette(0);
        drawSoftKeys(strings[27], strings[28]);
    }
    
    /**
     * Between lives: the left soft key respawns at the checkpoint, and the right soft key unloads
     * the level and returns to the menu. The remaining lives are shown only when difficulty limits
     * them.
     */
    private static void drawLifeLostScreen()
    {
        if(isPressed(65536))
        {
            stopSong();
            setGameState(7);
            subState = 2;
        } else
        if(isPressed(131072))
        {
            stopSong();
            setGameState(7);
            subState = 6;
            startUnload();
        } else
        {
            clearScreen(0);
            textSprite.setPalette(0);
            textSprite.drawText(ScaledGraphics.getGraphics(), strings[43], 88, 104, 176, 3);
            if(difficulty > 0)
            {
                textSprite.drawText(ScaledGraphics.getGraphics(), new StringBuffer().append(strings[17]).append(" ").append(lives).toString(), 88, 128, 176, 17);
            }
            drawSoftKeys(strings[29], strings[31]);
        }
    }
    
    /**
     * Draws strings[18] behind a black block that shrinks by 2 pixels per frame from the left. The
     * left soft key is accepted only after the text is fully shown.
     */
    private static void drawGameOver()
    {
        clearScreen(0);
        textSprite.setPalette(0);
        textSprite.drawText(ScaledGraphics.getGraphics(), strings[18], 88, 104, 176, 3);
        if(animTick < scrollOffset)
        {
            // The block uses the black set by clearScreen(). A 100-pixel text starting at 38 is
            // fully shown after 50 frames.
            ScaledGraphics.fillRect(animTick, 0, scrollOffset - animTick + 1, 208);
            animTick += 2;
        } else
        {
            drawSoftKeys(strings[30], null);
            if(isPressed(65536))
            {
                animTick = 0;
                scrollOffset = 0;
                setGameState(7);
                subState = 6;
                startUnload();
                stopSong();
            }
        }
    }
    
    /**
     * Runs the ending in steps. 0 draws the summary, 1 scrolls the body text, 2 alternates titles
     * 77 and 78 more and more slowly, and 3 settles on endingType with music, an animation and the
     * left soft key leading to the message screen.
     */
    private void drawEndingScreen()
    {
        clearScreen(0);
        if(subState >= 0)
        {
            textSprite.drawText(ScaledGraphics.getGraphics(), endingText, 88, 5, 176, 17);
            if(subState == 0)
            {
                subState = 1;
            }
        }
        if(subState >= 1)
        {
            ScaledGraphics.setClip(0, 52, 176, 137);
            int y = 189 - animTick;
            textSprite.drawText(ScaledGraphics.getGraphics(), strings[endingType == 77 ? 75 : 76], 88, y, 176, 17);
            ScaledGraphics.setClip(0, 0, 176, 208);
            if(subState == 1)
            {
                // The body scrolls until its bottom reaches y 50, just above the clip band that
                // starts at 52.
                if(y + Sprite.wrappedHeight <= 50)
                {
                    scoreTimer = 0;
                    subState = 2;
                    scrollOffset = 77;
                } else
                {
                    updateScroll();
                }
            }
        }
        if(subState >= 2)
        {
            int type = endingType;
            if(subState <= 2)
            {
                // The swap period is scoreTimer / 10, clamped to 1..7. The titles swap every frame
                // at first and every 7th frame near the end.
                int blink = scoreTimer / 10;
                blink = blink <= 0 ? 1 : blink;
                blink = blink > 7 ? 7 : blink;
                if(frameCounter % blink == 0)
                {
                    scrollOffset = scrollOffset == 77 ? 78 : 77;
                }
                type = scrollOffset;
            }
            // The settled title blinks, drawn on 3 of every 6 frames.
            if(frameCounter % 6 > 2 || subState <= 2)
            {
                textSprite.drawString(ScaledGraphics.getGraphics(), strings[type], 88, 57, 17);
            }
            if(subState == 2)
            {
                // Step 2 lasts 82 frames.
                if(scoreTimer++ > 80)
                {
                    scrollOffset = 256;
                    subState = 3;
                    playSong(endingType == 77 ? 5 : 6);
                }
            }
        }
        if(subState == 3)
        {
            Sprite sp = sprites[0];
            int frameCount = sp.getFrameCount(46);
            sp.setPalette(1);
            sp.drawAnimFrame(ScaledGraphics.getGraphics(), 46, frameCounter % frameCount, 88, 188, 0, 0, 0);
            drawSoftKeys(strings[30], null);
            if(isPressed(65536))
            {
                animTick = 0;
                progressPercent = 0;
                setGameState(19);
            }
        }
    }
    
    /**
     * Backdrop for the pause and confirm screens: the still game view, the fade, or black during
     * the stats and intro. Over it go black bars top and bottom and a shaded band from y 44 to
     * 164.
     */
    private void drawFrozenScene(Graphics g)
    {
        background.setGraphics(g);
        if(subState != 8 && subState != 9)
        {
            if(subState == 7)
            {
                drawFadeOut();
            } else
            {
                drawPlayScene(g);
            }
        } else
        {
            clearScreen(0);
        }
        ScaledGraphics.setColorRgb(0);
        ScaledGraphics.setClip(0, 0, 176, 208);
        ScaledGraphics.fillRect(0, 0, 176, 20);
        ScaledGraphics.fillRect(0, 188, 176, 20);
        drawShadeBox(g, 104, 120, 1);
    }
    
    private void drawPauseMenu(Graphics g)
    {
        background.setGraphics(g);
        drawFrozenScene(g);
        byte menu[] = filteredMenu != null ? filteredMenu : pauseMenuItems;
        // Restart-from-checkpoint is hidden outside normal play and while the player has no
        // health.
        if(filteredMenu == null && (subState != 1 || Actor.player.health <= 0))
        {
            menu = filterMenuItems(menu, 15);
        }
        drawMenuItems(menu);
        navigateMenu(menu.length);
        handleMenuSelect(menu[menuCursor]);
        drawSoftKeys(strings[27], null);
    }
    
    /**
     * Carries out the action of confirmMessage on the left soft key. 39 exits, 40 unloads to the
     * menu, 5 opens the difficulty menu, 16 respawns at the checkpoint, and 25 resets saved data
     * and shows the info screen. The right soft key returns to prevState.
     */
    private void drawConfirmation(Graphics g)
    {
        if(prevState == 8)
        {
            drawFrozenScene(g);
        } else
        {
            drawMenuBackground();
        }
        textSprite.drawText(g, strings[confirmMessage], 88, 89, 176, 3);
        drawSoftKeys(strings[29], strings[31]);
        if(isPressed(65536))
        {
            if(confirmMessage == 39)
            {
                exitRequested = true;
            } else
            if(confirmMessage == 40)
            {
                resetLevel();
                resumeSong = -1;
                stopSong();
                setGameState(7);
                subState = 6;
                startUnload();
            } else
            if(confirmMessage == 5)
            {
                savedCursor = menuCursor;
                menuCursor = 0;
                setGameState(22);
            } else
            if(confirmMessage == 16)
            {
                setGameState(7);
                subState = 2;
            } else
            if(confirmMessage == 25)
            {
                // Keeps nothing: best scores and the extra difficulty are cleared too.
                resetLevelData(false);
                saveRecord(true);
                setGameState(17);
                // Set after setGameState(), so drawInfoScreen() treats this visit as coming from
                // options and shows the reset message.
                prevState = 16;
            }
        } else
        if(isPressed(131072))
        {
            setGameState(prevState);
        }
    }
    
    public final void hideNotify()
    {
        onHide();
    }
    
    /**
     * Parks the playing song in resumeSong, resets the cursor on the sound question, stops the
     * frame loop from drawing and forgets held keys.
     */
    private static void onHide()
    {
        if(currentSong >= 0)
        {
            resumeSong = currentSong;
            stopSong();
        }
        if(gameState == 12)
        {
            menuCursor = 0;
        }
        paused = true;
        clearKeys();
        runGc();
    }
    
    public final void showNotify()
    {
        onShow();
    }
    
    /**
     * During active play, coming back opens the pause menu. Otherwise the parked song resumes,
     * except on the pause, confirm and pause-opened info screens, where it waits for the player to
     * resume.
     */
    private static void onShow()
    {
        if(gameState == 7 && subState != 6 && subState != 3 && subState != 9 && subState != 8)
        {
            setGameState(8);
        } else
        if(gameState != 8 && gameState != 10 && resumeSong >= 0)
        {
            if(gameState != 17 || prevState != 8)
            {
                playSong(resumeSong);
                resumeSong = -1;
            }
        }
        paused = false;
        runGc();
    }
    
    /**
     * Resets the clip to the full 176x208 screen before filling it.
     */
    private static void clearScreen(int color)
    {
        ScaledGraphics.setClip(0, 0, 176, 208);
        ScaledGraphics.setColorRgb(color);
        ScaledGraphics.fillRect(0, 0, 176, 208);
    }
    
    /**
     * With bit 1 of flags set, y is the centre, so (104, 120, 1) spans y 44 to 164.
     */
    private static void drawShadeBox(Graphics g, int y, int height, int flags)
    {
        background.setGraphics(g);
        int top = y;
        if((flags & 1) != 0)
        {
            top = y - (height >> 1);
        }
        ScaledGraphics.setColorRgb(0);
        ScaledGraphics.setClip(0, 0, 176, 208);
        // The ARGB value -989855744 is 0xC5000000, black with alpha 0xC5.
        directGraphics.setARGBColor(-989855744);
        ScaledGraphics.fillRect(0, top, 176, height);
        ScaledGraphics.setColorRgb(0x999999);
        ScaledGraphics.drawThickLine(0, top, 176, top);
        ScaledGraphics.drawThickLine(0, top + height, 176, top + height);
    }
    
    /**
     * The anchor values match the Graphics constants: 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
     * Both labels sit on the bottom row at y 203.
     */
    public static void drawSoftKeys(String left, String right)
    {
        if(left != null)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), left, 2, 203, 36);
        }
        if(right != null)
        {
            textSprite.drawString(ScaledGraphics.getGraphics(), right, 174, 203, 40);
        }
    }
    
    /**
     * Returns a copy of set without the first entry equal to itemId and caches it in filteredMenu.
     * {6, 4, 7} without 4 gives {6, 7}. itemId must occur in set, because the result is always one
     * entry shorter.
     */
    private static byte[] filterMenuItems(byte[] set, int itemId)
    {
        filteredMenu = new byte[set.length - 1];
        int srcIdx = 0;
        int destIdx = 0;
        while(srcIdx < set.length)
        {
            if(set[srcIdx] == itemId)
            {
                srcIdx++;
            }
            if(srcIdx < set.length)
            {
                filteredMenu[destIdx] = set[srcIdx];
            }
            srcIdx++;
            destIdx++;
        }
        return filteredMenu;
    }
    
    /**
     * Centres the list vertically at 15-pixel spacing. Seven items start at y (208 - 105) / 2 =
     * 51. Item 12 gets strings[29] or strings[31] for sound on or off, and item 19 in the options
     * gets the name of the current difficulty.
     */
    private static void drawMenuItems(byte[] items)
    {
        int spacing = 15;
        int linesCount = items.length;
        for(int index = 0; index < linesCount; index++)
        {
            int verticalOffset = 208 - spacing * linesCount;
            int y = verticalOffset / 2 + index * spacing;
            String formattedOption = strings[items[index]];
            if(items[index] == 12)
            {
                int type = soundEnabled ? 29 : 31;
                formattedOption = new StringBuffer().append(formattedOption).append(strings[type]).toString();
            }
            if(items == optionMenuItems && items[index] == 19)
            {
                formattedOption = new StringBuffer().append(formattedOption).append(strings[20 + difficulty]).toString();
            }
            if(menuCursor == index)
            {
                textSprite.drawString(ScaledGraphics.getGraphics(), new StringBuffer().append("> ").append(formattedOption).append(" <").toString(), 88, y, 17);
            } else
            {
                textSprite.drawString(ScaledGraphics.getGraphics(), formattedOption, 88, y, 17);
            }
        }
    }
    
    /**
     * 65 is UP or key 2 and 4098 is DOWN or key 8. The cursor wraps at both ends, and the return
     * value says whether it moved.
     */
    private static boolean navigateMenu(int entryCount)
    {
        if(isPressed(65))
        {
            menuCursor--;
            if(menuCursor < 0)
            {
                menuCursor = entryCount - 1;
            }
            return true;
        }
        if(isPressed(4098))
        {
            menuCursor++;
            if(menuCursor >= entryCount)
            {
                menuCursor = 0;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Runs the action of itemId when left soft or fire is pressed this frame. Every menu calls it
     * every frame with the highlighted item.
     */
    private static void handleMenuSelect(int itemId)
    {
        if(isPressed(328192))
        {
            switch(itemId)
            {
                case 13:
                    // Resume restarts the song parked by setGameState(8) and clears keys, so the
                    // confirming key does not act in play.
                    if(resumeSong >= 0)
                    {
                        playSong(resumeSong);
                        resumeSong = -1;
                    }
                    showFlashWhite = false;
                    showFlashRed = false;
                    setGameState(7);
                    clearKeys();
                    break;
                case 15:
                    resumeSong = -1;
                    showFlashWhite = false;
                    showFlashRed = false;
                    confirmMessage = 16;
                    setGameState(10);
                    break;
                case 4:
                    // With progress saved, a new game asks first, because it overwrites the save.
                    if(unlockedLevels > 0)
                    {
                        confirmMessage = 5;
                        setGameState(10);
                    } else
                    {
                        menuCursor = 0;
                        savedCursor = menuCursor;
                        setGameState(22);
                    }
                    break;
                case 11:
                    confirmMessage = 39;
                    setGameState(10);
                    break;
                case 14:
                    confirmMessage = 40;
                    setGameState(10);
                    break;
                case 24:
                    confirmMessage = 25;
                    setGameState(10);
                    break;
                case 6:
                    // The level picker opens on the last unlocked level.
                    levelIndex = unlockedLevels - 1;
                    setGameState(5);
                    break;
                case 7:
                    savedCursor = menuCursor;
                    menuCursor = 0;
                    setGameState(16);
                    break;
                case 2:
                    menuIndex = langIndex;
                    setGameState(80);
                    break;
                case 9:
                    animTick = 0;
                    progressPercent = 0;
                    setGameState(17);
                    break;
                case 8:
                    animTick = 0;
                    progressPercent = 0;
                    setGameState(18);
                    break;
                case 10:
                    animTick = 0;
                    scrollOffset = 3;
                    setGameState(21);
                    break;
                case 12:
                    soundEnabled = !soundEnabled;
                    // Turning sound on plays song 0 on the options screen and song 7 anywhere
                    // else.
                    if(!soundEnabled)
                    {
                        stopSong();
                    } else
                    if(gameState == 16)
                    {
                        playSong(0);
                    } else
                    {
                        playSong(7);
                    }
                    break;
                case 19:
                    // Cycles 0..2, or 0..3 once extraDifficultyUnlocked is set.
                    difficulty++;
                    // Cycles 0, 1, 2 and back, or 0 to 3 with the extra difficulty, and saves at
                    // once.
                    difficulty %= extraDifficultyUnlocked ? 4 : 3;
                    saveRecord(true);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Clears to black and shows strings[38] with the percentage below it.
     */
    private static void drawProgress(int percent)
    {
        ScaledGraphics.setClip(0, 0, 176, 208);
        ScaledGraphics.setColorRgb(0);
        ScaledGraphics.fillRect(0, 0, 176, 208);
        textSprite.setPalette(0);
        textSprite.drawString(ScaledGraphics.getGraphics(), strings[38], 88, 148, 17);
        textSprite.drawString(ScaledGraphics.getGraphics(), new StringBuffer().append(percent).append("%").toString(), 88, 168, 17);
    }
    
    private static void assignHudSprite()
    {
        hudSprite = sprites[6];
    }
    
    /**
     * Draws the player HUD. The portrait animation is chosen by the player's state, and the two
     * slanted bars are 7/10 of a pixel per point of maximum. The treasure count and the blinking
     * notices share y 178 and draw in sequence. maxHealth and maxEnergy must be positive.
     */
    private void drawHudPanel(Graphics g)
    {
        if(hudSprite == null)
        {
            return;
        }
        background.setGraphics(g);
        ScaledGraphics.setClip(0, 0, 176, 208);
        hudSprite.drawAnimFrame(g, 4, 0, 0, 0, 0, 0, 0);
        int portrait = 0;
        switch(Actor.player.state)
        {
            case 23:
            case 24:
            case 25:
            case 29:
            case 30:
                portrait = 1;
                break;
            case 26:
            case 27:
            case 28:
                portrait = 2;
                break;
            case 36:
            case 42:
            case 67:
            case 68:
            case 144:
            case 145:
                portrait = 3;
                break;
            default:
                break;
        }
        // A new portrait starts its animation from frame 0.
        if(lastPortrait != portrait)
        {
            hudAnimFrame = 0;
        }
        int frames = hudSprite.getFrameCount(portrait);
        if(hudAnimFrame >= frames)
        {
            hudAnimFrame = 0;
        }
        hudSprite.drawAnimFrame(g, portrait, hudAnimFrame, 0, 0, 0, 0, 0);
        hudAnimFrame++;
        lastPortrait = portrait;
        int scale = 7;
        // With maxHealth 30 the bar is 21 pixels, and health 15 fills 15 * 21 / 30 = 10 of them.
        int maxWidth = Actor.player.maxHealth * scale / 10;
        int energy = Actor.player.health;
        if(energy < 0)
        {
            energy = 0;
        }
        int curWidth = energy * maxWidth / Actor.player.maxHealth;
        ScaledGraphics.setClip(0, 0, 176, 208);
        int colorSet = 0;
        if(portrait == 3)
        {
            colorSet = 1;
        }
        for(int row = 0; row < 11; row++)
        {
            if(row >= 3 && row < 8)
            {
                int color = healthBarFills[colorSet][row - 3];
                ScaledGraphics.setColorRgb(color);
                if(energy > 0)
                {
                    // Each row starts one pixel further left (46 - row) and one lower, which
                    // slants the bar.
                    ScaledGraphics.drawThickLine(46 - row, 2 + row, 46 - row + curWidth, 2 + row);
                }
            } else
            {
                ScaledGraphics.setColorRgb(healthBarColors[row]);
                ScaledGraphics.drawThickLine(46 - row, 2 + row, 46 - row + maxWidth, 2 + row);
            }
        }
        // The end cap is placed 14 pixels left of the bar's end, so it moves with maxHealth.
        hudSprite.drawAnimFrame(g, 5, 0, 46 + maxWidth - 14, 0, 0, 0, 0);
        if(MathUtil.healthBoostTimer > 0)
        {
            hudSprite.drawAnimFrame(g, 9, frameCounter % 5, 46 + curWidth, 2, 0, 0, 0);
        }
        maxWidth = Actor.player.maxEnergy * scale / 10;
        energy = Actor.player.energy;
        if(energy < 0)
        {
            energy = 0;
        }
        curWidth = energy * maxWidth / Actor.player.maxEnergy;
        ScaledGraphics.setClip(0, 0, 176, 208);
        for(int row = 0; row < 8; row++)
        {
            if(row >= 2 && row < 6)
            {
                if(hitFlashTimer > 0)
                {
                    // Decremented inside the row loop, so the timer loses 4 per drawn frame.
                    hitFlashTimer--;
                    colorSet = frameCounter % 3;
                    ScaledGraphics.setColorRgb(energyBarFills[colorSet][row - 2]);
                } else
                {
                    colorSet = 0;
                    ScaledGraphics.setColorRgb(energyBarFills[colorSet][row - 2]);
                }
                if(energy > 0)
                {
                    ScaledGraphics.drawThickLine(38 - row, 15 + row, 38 - row + curWidth, 15 + row);
                }
            } else
            {
                ScaledGraphics.setColorRgb(energyBarColors[row]);
                ScaledGraphics.drawThickLine(38 - row, 15 + row, 38 - row + maxWidth, 15 + row);
            }
        }
        hudSprite.drawAnimFrame(g, 6, 0, 38 + maxWidth - 14, 0, 0, 0, 0);
        if(MathUtil.energyBoostTimer > 0)
        {
            hudSprite.drawAnimFrame(g, 9, frameCounter % 5, 38 + curWidth, 15, 0, 0, 0);
            // The boost notice blinks over its box, drawn on 3 of every 4 values of the timer.
            drawTextBackground(strings[82], 88, 178);
            if(MathUtil.energyBoostTimer % 4 < 3)
            {
                textSprite.drawText(g, strings[82], 88, 178, 136, 3);
            }
        }
        textSprite.drawString(g, Integer.toString(Actor.player.treasureCount), 149, 5, 20);
        hudSprite.drawAnimFrame(g, 17, 0, 141, 8, 0, 0, 0);
        if(damageFlashTimer > 0)
        {
            drawTextBackground(strings[73], 88, 178);
            damageFlashTimer--;
            if(damageFlashTimer % 4 < 3)
            {
                textSprite.drawString(g, strings[73], 88, 178, 3);
            }
        }
        if(hitFlashTimer > 0)
        {
            drawTextBackground(strings[34], 88, 178);
            if(hitFlashTimer % 4 < 3)
            {
                textSprite.drawString(g, strings[34], 88, 178, 3);
            }
        }
    }
    
    // black box behind a centered text line
    private static void drawTextBackground(String text, int centerX, int y)
    {
        textSprite.measureString(text);
        // The box extends 4 pixels beyond the text on each side and 5 above and below.
        int boxWidth = Sprite.measuredWidth + 8;
        int boxHeight = Sprite.measuredHeight + 10;
        int left = centerX - (boxWidth >> 1);
        int top = y - (boxHeight >> 1);
        ScaledGraphics.setColorRgb(0);
        ScaledGraphics.fillRect(left, top, boxWidth, boxHeight);
    }
    
    /**
     * While a combo of more than one hit runs, the counter slides in 25 pixels per frame, taking
     * 272, 247, 222, 197 and then 172. After the combo it blinks on odd frames for 6 frames, then
     * parks at 272 and resets comboCount.
     */
    private static void drawComboCounter(Graphics g)
    {
        if(Actor.player.comboActive && Actor.player.comboCount > 1)
        {
            if(comboCounterX > 172)
            {
                comboCounterX -= 25;
            }
            if(comboCounterX <= 172)
            {
                comboCounterX = 172;
                comboCounterTimer = 6;
            }
        } else
        {
            if(comboCounterTimer > 0 && --comboCounterTimer <= 0)
            {
                comboCounterX = 272;
                Actor.player.comboCount = 0;
            }
            if(frameCounter % 2 == 0 || comboCounterTimer <= 0)
            {
                return;
            }
        }
        int x = comboCounterX;
        int count = Actor.player.comboCount;
        // Counts are capped at 99. The units digit is drawn at x and the tens digit 12 pixels to
        // its left, using frames 8 + digit.
        if(count >= 10)
        {
            if(count > 99)
            {
                count = 99;
            }
            hudSprite.drawFrame(g, 8 + count % 10, x, 24, 0, 0, 0);
            x -= 12;
            hudSprite.drawFrame(g, 8 + count / 10, x, 24, 0, 0, 0);
        } else
        {
            hudSprite.drawFrame(g, 8 + count, x, 24, 0, 0, 0);
        }
        hudSprite.drawFrame(g, 6, x, 24, 0, 0, 0);
    }
    
    private static void seedRandom()
    {
        random.setSeed(System.currentTimeMillis());
    }
    
    /**
     * Returns a value in min..max inclusive from the sign-stripped nextInt() modulo the range. min
     * 2 and max 5 give range 4, so 2 to 5.
     */
    public static int randomRange(int min, int max)
    {
        int r = random.nextInt();
        if(r < 0)
        {
            r = -r;
        }
        int range = max - min + 1;
        r = r % range;
        r += min;
        return r;
    }
    
    /**
     * Reads 33, then 65, then 65 big-endian shorts from the current stream, in this order.
     */
    private static void readTrigTables()
        throws Exception
    {
        for(int i = 0; i < 33; i++)
        {
            angleTable[i] = readShortValue();
        }
        for(int i = 0; i < 65; i++)
        {
            sinTable[i] = readShortValue();
        }
        for(int i = 0; i < 65; i++)
        {
            cosTable[i] = readShortValue();
        }
    }
    
    /**
     * Returns an angle in 0..255, a full turn, where 64 is a quarter turn. The smaller-over-larger
     * ratio in 12-bit fixed point is matched in angleTable to get an angle in 0..32. That angle is
     * reflected as 64 minus it when |y| exceeds |x|, then moved into the quadrant given by the
     * signs. (0, 0) returns 0.
     */
    public static int arctan2(int x, int y)
    {
        if(x == 0 && y == 0)
        {
            return 0;
        }
        int result = 0;
        int absX = 0;
        if(x >= 0)
        {
            absX = x;
        } else
        {
            absX = -x;
        }
        int absY = 0;
        if(y >= 0)
        {
            absY = y;
        } else
        {
            absY = -y;
        }
        int ratio = 0;
        if(absX >= absY)
        {
            ratio = (absY << 12) / absX;
            result = lookupAngle(ratio);
        } else
        {
            ratio = (absX << 12) / absY;
            result = 64 - lookupAngle(ratio);
        }
        if(x >= 0)
        {
            if(y < 0)
            {
                // x ≥ 0 with y < 0 mirrors the angle into 192..256. x = -10, y = 0 gives 128 minus
                // lookupAngle(0).
                result = 256 - result;
            }
        } else
        {
            if(y >= 0)
            {
                result = 128 - result;
            } else
            {
                result = 128 + result;
            }
        }
        if(result < 0)
        {
            result = 0;
        } else
        if(result > 255)
        {
            result = 255;
        }
        return result;
    }
    
    /**
     * Binary search for the largest index at most 31 whose value is not above input, checking five
     * midpoints. It then returns whichever of that index and the next larger candidate (32 at
     * most) is closer to input. angleTable must be ascending.
     */
    private static int lookupAngle(int input)
    {
        int index = 0;
        int high = 32;
        int mid = 16;
        int delta = 16;
        while(delta > 0)
        {
            delta >>= 1;
            if(angleTable[mid] > input)
            {
                high = mid;
                mid -= delta;
            } else
            {
                index = mid;
                mid += delta;
            }
        }
        if(angleTable[high] - input < input - angleTable[index])
        {
            index = high;
        }
        return index;
    }
    
    /**
     * Returns value times the cosine of angle, shifted right by 12. The angle folds into 0..64 by
     * symmetry, and the result is negated for 65..191. Angle 128 folds to 0 and is negated; angle
     * 192 folds to 64 and keeps its sign.
     */
    public static int cosScale(int value, int angle)
    {
        int a = angle;
        if(angle >= 128)
        {
            a = 256 - a;
        }
        if(a > 64)
        {
            a = 128 - a;
        }
        int c = (value * cosTable[a]) >> 12;
        if(angle > 64 && angle < 192)
        {
            c = -c;
        }
        return c;
    }
    
    /**
     * Same folding as cosScale(), but negated only above 128, so 192 reads entry 64 and negates
     * it.
     */
    public static int sinScale(int value, int angle)
    {
        int a = angle;
        if(angle >= 128)
        {
            a = 256 - a;
        }
        if(a > 64)
        {
            a = 128 - a;
        }
        int s = (value * sinTable[a]) >> 12;
        if(angle > 128)
        {
            s = -s;
        }
        return s;
    }
    
    /**
     * Big-endian, high byte first, matching writeShortAt() and the layout of packSaveData().
     */
    private static short readShortAt(byte buffer[], int offset)
    {
        return (short)(((buffer[offset] & 255) << 8) | (buffer[offset + 1] & 255));
    }
    
    private static void writeShortAt(byte buffer[], int offset, short value)
    {
        buffer[offset + 1] = (byte)(value & 255);
        buffer[offset] = (byte)((value >> 8) & 255);
    }
    
    /**
     * Default per-level values are 30 health and 20 energy. true keeps best scores and the
     * extra-difficulty flag, false clears them as well. The difficulty always drops to 0.
     */
    private static final void resetLevelData(boolean preserveProgress)
    {
        unlockedLevels = 0;
        for(int i = 0; i < 14; i++)
        {
            levelMaxHealth[i] = 30;
            levelMaxEnergy[i] = 20;
            if(!preserveProgress)
            {
                levelBestScores[i] = 0;
            }
            levelKills[i] = 0;
            levelTreasures[i] = 0;
        }
        difficulty = 0;
        if(!preserveProgress)
        {
            extraDifficultyUnlocked = false;
        }
    }
    
    /**
     * Layout: 1 byte unlocked count, 14 health shorts, 14 energy shorts, 1 byte difficulty, 14
     * best-score shorts, 1 byte language, 14 kill shorts, 14 treasure shorts and 1 flag byte. That
     * is 144 bytes, the size saveRecord() uses.
     */
    private static final void packSaveData(byte buffer[])
    {
        int idx = 0;
        buffer[idx++] = (byte)unlockedLevels;
        for(int i = 0; i < 14; i++)
        {
            writeShortAt(buffer, idx, levelMaxHealth[i]);
            idx += 2;
        }
        for(int i = 0; i < 14; i++)
        {
            writeShortAt(buffer, idx, levelMaxEnergy[i]);
            idx += 2;
        }
        buffer[idx++] = (byte)difficulty;
        for(int i = 0; i < 14; i++)
        {
            writeShortAt(buffer, idx, levelBestScores[i]);
            idx += 2;
        }
        buffer[idx++] = (byte)selectedLang;
        for(int i = 0; i < 14; i++)
        {
            writeShortAt(buffer, idx, levelKills[i]);
            idx += 2;
        }
        for(int i = 0; i < 14; i++)
        {
            writeShortAt(buffer, idx, levelTreasures[i]);
            idx += 2;
        }
        buffer[idx] = (byte)(extraDifficultyUnlocked ? 1 : 0);
    }
    
    private static final void unpackSaveData(byte buffer[])
    {
        int idx = 0;
        // Bytes are read signed, so a saved language of -1 reads back as -1.
        unlockedLevels = buffer[idx++];
        for(int i = 0; i < 14; i++)
        {
            levelMaxHealth[i] = readShortAt(buffer, idx);
            idx += 2;
        }
        for(int i = 0; i < 14; i++)
        {
            levelMaxEnergy[i] = readShortAt(buffer, idx);
            idx += 2;
        }
        difficulty = buffer[idx++];
        for(int i = 0; i < 14; i++)
        {
            levelBestScores[i] = readShortAt(buffer, idx);
            idx += 2;
        }
        selectedLang = buffer[idx++];
        for(int i = 0; i < 14; i++)
        {
            levelKills[i] = readShortAt(buffer, idx);
            idx += 2;
        }
        for(int i = 0; i < 14; i++)
        {
            levelTreasures[i] = readShortAt(buffer, idx);
            idx += 2;
        }
        extraDifficultyUnlocked = buffer[idx] == 1;
    }
    
    /**
     * With write true, stores the current data. With false, loads it. On first run a record is
     * added: defaults when loading, current values when writing. Later calls overwrite or read
     * record 1. Errors are ignored, and the store is closed in every case.
     */
    private static void saveRecord(boolean write)
    {
        RecordStore store = null;
        byte[] buffer = new byte[144];
        try
        {
            store = RecordStore.openRecordStore("bw_save_mul", true);
            if(store.getNumRecords() <= 0)
            {
                if(!write)
                {
                    resetLevelData(false);
                }
                packSaveData(buffer);
                store.addRecord(buffer, 0, 144);
            } else
            if(write)
            {
                packSaveData(buffer);
                store.setRecord(1, buffer, 0, 144);
            } else
            {
                store.getRecord(1, buffer, 0);
                unpackSaveData(buffer);
            }
        }
        catch(Exception e) { }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e) { }
        }
    }
    
    /**
     * Stores the checkpoint's tile column and snapshots every actor. restoreCheckpoint() returns
     * to that snapshot.
     */
    public static void saveCheckpoint(int column)
    {
        checkpointColumn[0] = (short)column;
        // Actor slots that are null are skipped, so only existing actors take a snapshot.
        for(int i = 0; i < Actor.actorCount; i++)
        {
            if(Actor.actors[i] != null)
            {
                Actor.actors[i].saveState();
            }
        }
        checkpointSaved = true;
    }
    
    /**
     * Restores camera bounds, pairs and actor states saved by the last saveCheckpoint(). It does
     * nothing before the first saveCheckpoint().
     */
    private void restoreCheckpoint()
    {
        if(!checkpointSaved)
        {
            return;
        }
        // Camera bounds go back to layer 2's edges and all pairs are cleared before the actors
        // restore their snapshots.
        setCameraBounds(-1, -1, 0);
        setCameraBounds(-1, -1, 1);
        setCameraBounds(-1, -1, 2);
        setCameraBounds(-1, -1, 3);
        Actor.resetActors();
        clearCollisionPairs();
        for(int i = 0; i < Actor.actorCount; i++)
        {
            if(Actor.actors[i] != null)
            {
                Actor.actors[i].restoreState();
            }
        }
        // Hides any dialog left open before the restore.
        dialogIndex = -1;
        runGc();
    }
    
    /**
     * Turns the asynchronous key bits into per-frame edges. For example, held 0 then 1 gives
     * pressed 1. The same key pressed again within 4 frames records the second press in
     * keysDoubleTapped.
     */
    private static void updateKeyState()
    {
        // With keys 0101 down last frame and 0110 now held, pressed is 0010 and released is 0001.
        keysPressed = ~keysDown & keysHeld;
        keysReleased = keysDown & ~keysHeld;
        keysDown = keysHeld;
        doubleTapTimer++;
        if(keysPressed != 0)
        {
            // same key pressed again within a few frames
            if(doubleTapKeys != 0 && doubleTapTimer < 4)
            {
                // The second press must have exactly the same mask. Returning here leaves
                // doubleTapTimer as it was, and the next frame with no press clears
                // keysDoubleTapped.
                if(doubleTapKeys == keysPressed)
                {
                    keysDoubleTapped = keysPressed;
                    doubleTapKeys = 0;
                    return;
                }
            }
            doubleTapTimer = 0;
            keysDoubleTapped = 0;
            doubleTapKeys = keysPressed;
        } else
        if(keysDoubleTapped != 0)
        {
            keysDoubleTapped = 0;
        }
    }
    
    /**
     * Drops keys whose release came before any frame saw them, now that this frame has seen them
     * as pressed.
     */
    private static void clearPendingKeys()
    {
        if(keysReleasedPending != 0)
        {
            keysHeld &= ~keysReleasedPending;
        }
        keysReleasedPending = 0;
    }
    
    /**
     * Forgets all held keys. A key still held down gives no new press until it is released and
     * pressed again.
     */
    public static void clearKeys()
    {
        keysDown = 0;
        keysHeld = 0;
    }
    
    /**
     * True when any bit of mask is down. 65, for example, matches UP or key 2.
     */
    public static boolean isHeld(int mask)
    {
        if((keysDown & mask) != 0)
        {
            return true;
        }
        return false;
    }
    
    private static boolean isAnyPressed()
    {
        if(keysPressed != 0)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isPressed(int mask)
    {
        if((keysPressed & mask) != 0)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isReleased(int mask)
    {
        if((keysReleased & mask) != 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Called on the event side. The press also goes into pendingInputFlags for the combo checker.
     */
    public final void keyPressed(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);
        keysHeld |= mask;
        pendingInputFlags |= mask;
    }
    
    /**
     * A release the frame loop has not yet seen as a press is deferred, so the press still
     * registers for one frame.
     */
    public final void keyReleased(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);
        if((keysDown & mask) != 0)
        {
            keysHeld &= ~mask;
        } else
        {
            keysReleasedPending |= mask;
        }
    }
    
    /**
     * Turns device key codes into bits. Unknown codes give 0 and are ignored. Elsewhere the code
     * combines bits: 65 is UP|key 2, 4098 is DOWN|key 8, and 328192 is left soft|fire.
     */
    private static int keyCodeToMask(int keyCode)
    {
        switch(keyCode)
        {
            case -7: // RIGHT soft
                return 131072;
            case -6: // LEFT soft
                return 65536;
            case -5: // FIRE
                return 262144;
            case -4: // RIGHT
                return 8;
            case -3: // LEFT
                return 4;
            case -2: // DOWN
                return 2;
            case -1: // UP
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 256;
            case KEY_NUM5:
                return 512;
            case KEY_NUM6:
                return 1024;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM8:
                return 4096;
            case KEY_NUM9:
                return 8192;
            default: return 0;
        }
    }
    
    /**
     * Closes any open stream and clears resourceOffsets, then keeps the new stream. null just
     * closes. Callers that need offsets after closing have to copy the array reference first.
     */
    private static void openStream(DataInputStream stream)
        throws Exception
    {
        if(dataStream != null)
        {
            resourceOffsets = null;
            dataStream.close();
        }
        dataStream = stream;
        runGc();
    }
    
    /**
     * Reads a short count and that many int end offsets. Count 3 with 100, 250 and 400 gives entry
     * sizes 100, 150 and 150.
     */
    private static void readResourceTable()
        throws Exception
    {
        resourceIndex = 0;
        resourceTotal = readShortValue();
        resourceOffsets = new int[resourceTotal + 1];
        resourceOffsets[0] = 0;
        for(int i = 1; i < resourceTotal + 1; i++)
        {
            resourceOffsets[i] = readIntValue();
        }
    }
    
    /**
     * Skips by reading single bytes, so the whole skipped length is read from the stream.
     */
    private static void skipBytes(long bytesToSkip)
        throws Exception
    {
        for(long i = bytesToSkip; i-- > 0L; dataStream.readByte()) { }
    }
    
    /**
     * These wrappers read from the shared dataStream, which is big-endian as DataInputStream
     * defines it, and pass any read exception on.
     */
    public static byte readSignedByte()
        throws Exception
    {
        return dataStream.readByte();
    }
    
    public static void readFully(byte buffer[])
        throws Exception
    {
        dataStream.readFully(buffer);
    }
    
    public static short readShortValue()
        throws Exception
    {
        return dataStream.readShort();
    }
    
    private static int readUnsignedShortValue()
        throws Exception
    {
        return dataStream.readUnsignedShort();
    }
    
    private static int readIntValue()
        throws Exception
    {
        return dataStream.readInt();
    }
    
    private static long readLongValue()
        throws Exception
    {
        return dataStream.readLong();
    }
    
    /**
     * Reads group 0 for each of the 8 languages, from 7 down to 0, to collect the language menu
     * labels, then restores the current language. The loop leaves langIndex at 0, so the reload
     * only happens when the current language isn't 0.
     */
    private static void loadMenuTexts()
        throws Exception
    {
        menuEntries = new String[8][];
        int current = langIndex;
        for(int i = 7; i >= 0; i--)
        {
            if(menuEntries[i] == null)
            {
                menuEntries[i] = new String[4];
                langIndex = i;
                strings = loadStringTable(0);
                menuEntries[i][0] = strings[0];
                menuEntries[i][1] = strings[1];
                menuEntries[i][2] = strings[27];
                menuEntries[i][3] = strings[28];
            }
        }
        if(langIndex != current)
        {
            langIndex = current;
            strings = loadStringTable(0);
        }
        patchVersionString();
    }
    
    /**
     * "/t" nests two tables: the outer one per language, and one per string group inside each
     * language. After skipping to the group it reads a short count and that many UTF strings. Any
     * failure returns null.
     */
    private static String[] loadStringTable(int groupIndex)
    {
        String strings[] = null;
        try
        {
            openStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
            readResourceTable();
            skipBytes(resourceOffsets[langIndex]);
            readResourceTable();
            skipBytes(resourceOffsets[groupIndex]);
            short total = readShortValue();
            strings = new String[total];
            for (int i = 0; i < total; i++)
            {
                strings[i] = dataStream.readUTF();
            }
            openStream(null);
        }
        catch(Exception ex)
        {
        }
        return strings;
    }
    
    /**
     * Puts the MIDlet-Version property in place of "XXXX" in strings[37], with "1.0.0" as the
     * default when reading the property throws. It then replaces a "|AAAA" marker with a fixed
     * name line.
     */
    private static void patchVersionString()
    {
        String version = "1.0.0";
        try
        {
            version = GloftBEOW.midlet.getAppProperty("MIDlet-Version");
        }
        catch(Exception e1) { }
        String template = strings[37];
        int openX = template.indexOf("XXXX");
        if(openX >= 0)
        {
            template = new StringBuffer().append(template.substring(0, openX)).append(version).append(template.substring(openX + 4)).toString();
            strings[37] = template;
        }
        try
        {
            openX = template.indexOf("|AAAA");
            if(openX >= 0)
            {
                version = new StringBuffer().append(template.substring(0, openX)).append("|Dana Whitfield").append(template.substring(openX + 5)).toString();
                strings[37] = version;
            }
        }
        catch(Exception e2) { }
    }
    
    /**
     * edge 0..3 sets the min X, max X, min Y or max Y scroll limit from x or y. -1 means the edge
     * of layer 2. Otherwise the value is a world edge, so a right edge of 640 gives maxScrollX 464.
     */
    public static void setCameraBounds(int x, int y, int edge)
    {
        if(edge == 0)
        {
            minScrollX = x == -1 ? 0 : x;
        } else
        if(edge == 1)
        {
            maxScrollX = x == -1 ? layerPixelW[2] : x - 176;
        } else
        if(edge == 2)
        {
            minScrollY = y == -1 ? 0 : y;
        } else
        if(edge == 3)
        {
            maxScrollY = y == -1 ? layerPixelH[2] : y - 208;
        }
    }
    
    /**
     * Only stores the point. updateCamera() moves the view towards it.
     */
    public final void setCameraTarget(int x, int y)
    {
        targetX = x;
        targetY = y;
    }
    
    /**
     * Centres the view on the target, clamps it to the scroll limits, adds shake and clamps to
     * layer 2's size, then snaps or eases there. Easing caps the step at 30 pixels on the dominant
     * axis and moves three quarters of it. A delta of (90, 45) becomes (30, 15) and then moves
     * (22, 11).
     */
    public final void updateCamera(boolean smooth)
    {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        int newX = targetX - 88;
        if(newX < minScrollX)
        {
            newX = minScrollX;
        }
        if(newX > maxScrollX)
        {
            newX = maxScrollX;
        }
        newX += MathUtil.shakeX;
        if(newX < 0)
        {
            newX = 0;
        }
        int maxX = layerPixelW[2] - 176;
        if(newX >= maxX)
        {
            // Stays one pixel inside the layer. A 640-pixel-wide layer 2 gives at most 463.
            newX = maxX - 1;
        }
        int newY = targetY - 104;
        if(newY < minScrollY)
        {
            newY = minScrollY;
        }
        if(newY > maxScrollY)
        {
            newY = maxScrollY;
        }
        newY += MathUtil.shakeY;
        int maxY = layerPixelH[2] - 208;
        if(newY >= maxY)
        {
            newY = maxY - 1;
        }
        if(smooth)
        {
            int deltaX = newX - cameraX;
            int deltaY = newY - cameraY;
            int absDx = deltaX >= 0 ? deltaX : -deltaX;
            int absDy = deltaY >= 0 ? deltaY : -deltaY;
            // limit the step to 30 pixels along the dominant axis
            if(absDx > absDy)
            {
                if(absDx > 30)
                {
                    // The ratio is kept in 8.8 fixed point so the minor axis shrinks in proportion
                    // to the capped major axis.
                    int ratio = (deltaY << 8) / deltaX;
                    deltaX = deltaX > 0 ? 30 : -30;
                    deltaY = (deltaX * ratio) >> 8;
                }
            } else
            if(absDx < absDy && absDy > 30)
            {
                int ratio = (deltaX << 8) / deltaY;
                deltaY = deltaY > 0 ? 30 : -30;
                deltaX = (deltaY * ratio) >> 8;
            }
            if(scrollDamping != 0)
            {
                cameraX += deltaX / scrollDamping;
                cameraY += deltaY / scrollDamping;
            } else
            {
                cameraX += (deltaX * 3) / 4;
                // In the listed player states the camera does not follow upward, while downward
                // moves still apply.
                if(deltaY < 0 && Actor.player != null && 
                        (Actor.player.state == 6 || Actor.player.state == 8 || 
                        Actor.player.state == 9 || Actor.player.state == 10 || 
                        Actor.player.state == 129 || Actor.player.state == 130))
                {
                    cameraY += 0;
                } else
                {
                    cameraY += (deltaY * 3) / 4;
                }
            }
        } else
        {
            // Snapping also moves the target, so it stays the centre of the clamped view.
            cameraX = newX;
            cameraY = newY;
            targetX = cameraX + 88;
            targetY = cameraY + 104;
        }
        viewX = parallaxX == 0 ? cameraX : parallaxX;
        // A camera at 600 gives a background offset of 100.
        parallaxX = cameraX / 6;
        parallaxY = 0;
        cameraBounds[0] = (short)cameraX;
        cameraBounds[1] = (short)cameraY;
        cameraBounds[2] = (short)(cameraX + 176);
        cameraBounds[3] = (short)(cameraY + 208);
    }
    
    /**
     * Drops all map layers, releases the tile sprites and frees the background buffer.
     */
    private static void releaseLayers()
    {
        layerCols = null;
        layerRows = null;
        layerPixelW = null;
        layerPixelH = null;
        layerTiles = null;
        layerIds = null;
        if(tileSprites != null)
        {
            for(int i = 0; i < tileSprites.length; i++)
            {
                if(tileSprites[i] != null)
                {
                    tileSprites[i].release();
                    tileSprites[i] = null;
                    runGc();
                }
            }
            tileSprites = null;
            runGc();
        }
        bufferImage = null;
        bufferGraphics = null;
        runGc();
    }
    
    /**
     * 208x240 holds 13 columns and 15 rows of 16-pixel tiles, the span that updateTileWindow()
     * keeps drawn.
     */
    private static void createBuffer()
    {
        bufferHeight = 240;
        bufferWidth = 208;
        bufferImage = Image.createImage(bufferWidth << 1, bufferHeight << 1);
        bufferGraphics = bufferImage.getGraphics();
    }
    
    /**
     * Keeps bufferImage holding layer-0 tiles minX..minX+12 and minY..minY+14 for the given
     * offset. It redraws everything when forced, or only the columns and rows that entered the
     * window. A move from x 160 to 176 redraws just column 23, which wraps over the slot column 10
     * used.
     */
    private void updateTileWindow(int x, int y, boolean forceRedraw)
    {
        int minX = x / 16;
        int maxX = minX + 11 + 1;
        int minY = y / 16;
        int maxY = minY + 13 + 1;
        if(forceRedraw)
        {
            drawTiles(minX, minY, maxX, maxY);
            tileMinX = minX;
            tileMinY = minY;
            tileMaxX = maxX;
            tileMaxY = maxY;
            mapDirty = false;
        }
        if(tileMinX != minX)
        {
            int startX;
            int endX;
            if(tileMinX < minX)
            {
                startX = tileMaxX + 1;
                endX = maxX;
            } else
            {
                startX = minX;
                endX = tileMinX - 1;
            }
            drawTiles(startX, minY, endX, maxY);
            tileMinX = minX;
            tileMaxX = maxX;
        }
        // A vertical change redraws only the new rows, as the column branch does for columns.
        if(tileMinY != minY || tileMaxY != maxY)
        {
            int startY;
            int endY;
            if(tileMinY < minY)
            {
                startY = tileMaxY + 1;
                endY = maxY;
            } else
            {
                startY = minY;
                endY = tileMinY - 1;
            }
            drawTiles(minX, startY, maxX, endY);
            tileMinY = minY;
            tileMaxY = maxY;
        }
    }
    
    /**
     * Copies the 176x208 view out of the wrapping buffer, in up to four pieces. With x 100, the
     * end wraps to 276 % 208 = 68. Buffer columns 100 to 207 then go to screen x 0, and columns 0
     * to 67 to screen x 108.
     */
    private void drawWorld(Graphics g, int x, int y)
    {
        background.setGraphics(g);
        if(!mapReady)
        {
            ScaledGraphics.setColorRgb(0);
            ScaledGraphics.setClip(0, 0, 176, 208);
            ScaledGraphics.fillRect(0, 0, 176, 208);
            return;
        }
        // the buffer wraps around, so the view may need up to four pieces
        int sx = x % bufferWidth;
        int sy = y % bufferHeight;
        int ex = (x + 176) % bufferWidth;
        int ey = (y + 208) % bufferHeight;
        if(ex > sx)
        {
            if(ey > sy)
            {
                drawBufferRegion(g, sx, sy, 176, 208, 0, 0);
            } else
            {
                drawBufferRegion(g, sx, sy, 176, 208 - ey, 0, 0);
                drawBufferRegion(g, sx, 0, 176, ey, 0, 208 - ey);
            }
        } else
        if(ey > sy)
        {
            drawBufferRegion(g, sx, sy, 176 - ex, 208, 0, 0);
            drawBufferRegion(g, 0, sy, ex, 208, 176 - ex, 0);
        } else
        {
            drawBufferRegion(g, sx, sy, 176 - ex, 208 - ey, 0, 0);
            drawBufferRegion(g, sx, 0, 176 - ex, ey, 0, 208 - ey);
            drawBufferRegion(g, 0, sy, ex, 208 - ey, 176 - ex, 0);
            drawBufferRegion(g, 0, 0, ex, ey, 176 - ex, 208 - ey);
        }
    }
    
    /**
     * Draws layer 0 tiles into the buffer at wrapped positions. Row and column are taken modulo
     * the layer size, so the background repeats: column 45 of a 40-column layer draws column 5.
     */
    private static void drawTiles(int minX, int minY, int maxX, int maxY)
    {
        if(minX < 0)
        {
            minX = 0;
        }
        if(minY < 0)
        {
            minY = 0;
        }
        int dy = (minY * 16) % bufferHeight;
        for(int ty = minY; ty <= maxY; ty++)
        {
            int dx = (minX * 16) % bufferWidth;
            for(int tx = minX; tx <= maxX; tx++)
            {
                for(int layer = 0; layer < 1; layer++)
                {
                    int idx;
                    if(layer == 0)
                    {
                        idx = layerCols[layer] * (ty % layerRows[layer]) + tx % layerCols[layer];
                    } else
                    {
                        idx = layerCols[layer] * ty + tx;
                    }
                    drawTileAt(bufferGraphics, layer, idx, dx, dy);
                }
                dx += 16;
                if(dx >= bufferWidth)
                {
                    dx -= bufferWidth;
                }
            }
            dy += 16;
            if(dy >= bufferHeight)
            {
                dy -= bufferHeight;
            }
        }
    }
    
    /**
     * Draws the tiles of one layer that overlap the view straight to the screen, clamped to the
     * layer. x 100 covers columns 6 to 18 and starts 4 pixels left of the screen.
     */
    private static void drawLayerTiles(Graphics g, int x, int y, int layer)
    {
        int minX = x / 16;
        int maxX = (x + 176 + 16 - 1) / 16;
        int minY = y / 16;
        int maxY = (y + 208 + 16 - 1) / 16;
        if(minX < 0)
        {
            minX = 0;
        }
        if(minY < 0)
        {
            minY = 0;
        }
        if(maxX >= layerCols[layer])
        {
            maxX = layerCols[layer] - 1;
        }
        if(maxY >= layerRows[layer])
        {
            maxY = layerRows[layer] - 1;
        }
        int widthPx = (maxX - minX + 1) * 16;
        int heightPx = (maxY - minY + 1) * 16;
        int dy = minY * 16 - y;
        int dxStart = minX * 16 - x;
        ScaledGraphics.setClip(0, 0, 176, 208);
        for(int ty = minY; ty <= maxY; ty++)
        {
            int dx = dxStart;
            for(int tx = minX; tx <= maxX; tx++)
            {
                int idx = layerCols[layer] * ty + tx;
                drawTileAt(g, layer, idx, dx, dy);
                dx += 16;
                if(dx >= widthPx)
                {
                    dx -= widthPx;
                }
            }
            dy += 16;
            if(dy >= heightPx)
            {
                dy -= heightPx;
            }
        }
    }
    
    /**
     * Clips to the destination rectangle and draws the whole buffer shifted, so buffer point (sx,
     * sy) lands on screen point (dx, dy).
     */
    private static void drawBufferRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy)
    {
        background.setGraphics(g);
        ScaledGraphics.setClip(dx, dy, w, h);
        ScaledGraphics.drawImage(bufferImage, dx - sx, dy - sy, 20);
    }
    
    /**
     * Byte 0x85 draws tile 5 flipped, and -1 draws nothing.
     */
    private static void drawTileAt(Graphics g, int layer, int index, int x, int y)
    {
        byte tile = layerTiles[layer][index];
        if(tile == -1)
        {
            return;
        }
        int value = tile & 255;
        int flipFlag = 0;
        if((value & 128) != 0)
        {
            flipFlag = 1;
        }
        tileSprites[layer].drawTile(g, value & 127, x, y, flipFlag);
    }
    
    /**
     * Returns the first object type whose slots list the actor index, or -1.
     */
    public static int findObjectType(int objectId)
    {
        for(int i = 0; i < objectTypeCount; i++)
        {
            for(int j = 0; j < objectSlotCounts[i]; j++)
            {
                if(objectActorSlots[i][j] == objectId)
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * activeObjectIndex must already be set to a valid type.
     */
    public static void spawnActiveObject()
    {
        Actor.activateGroup(objectActorSlots[activeObjectIndex], objectSlotCounts[activeObjectIndex]);
    }
    
    /**
     * Deactivates the script's actors and clears the script state. It does nothing when no script
     * runs.
     */
    public static void releaseActiveObject()
    {
        if(activeObjectIndex >= 0)
        {
            Actor.deactivateGroup(objectActorSlots[activeObjectIndex], objectSlotCounts[activeObjectIndex]);
            activeObjectFrame = -1;
            activeObjectIndex = -1;
            activeObject = null;
            Actor.refreshList();
        }
    }
    
    /**
     * Plays the rest of the running script in one frame. Each slot actor finishes its script and
     * the frame advances until advanceObjectFrame() releases the object. Then the camera snaps,
     * the tile window is redrawn fully unless the script was a room, and keys are cleared.
     */
    private void runObjectLoop()
    {
        try
        {
            boolean isNotRoom = activeObject.state != 7;
            while(activeObject != null)
            {
                if(activeObjectFrame >= 0)
                {
                    int count = objectActorSlots[activeObjectIndex].length;
                    for(int k = 0; k < count; k++)
                    {
                        int slot = objectActorSlots[activeObjectIndex][k];
                        Actor.actors[slot].finishScript();
                    }
                }
                advanceObjectFrame();
            }
            updateCamera(false);
            updateTileWindow(parallaxX, parallaxY, isNotRoom);
            clearKeys();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * After the last frame the script is released. Keys are cleared too unless the script's actor
     * is in state 7.
     */
    private static void advanceObjectFrame()
    {
        if(activeObjectIndex >= 0)
        {
            activeObjectFrame++;
            if(activeObjectFrame >= objectFrameCounts[activeObjectIndex])
            {
                if(activeObject.state != 7)
                {
                    clearKeys();
                }
                releaseActiveObject();
            }
        }
    }
    
    public static boolean containsInt(int value, int values[])
    {
        for(int i = 0; i < values.length; i++)
        {
            if(value == values[i])
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads a collision tile from layer 2. Columns outside the map give 12, and rows outside give
     * -1.
     */
    public static byte tileAt(int tx, int ty)
    {
        int cols = layerCols[2];
        int rows = layerRows[2];
        if(tx < 0 || tx >= cols)
        {
            return 12;
        }
        if(ty < 0 || ty >= rows)
        {
            return -1;
        }
        return layerTiles[2][cols * ty + tx];
    }
    
    /**
     * Java division truncates towards zero, so pixels -15 to 15 all map to tile 0. (40, 70) maps
     * to tile (2, 4).
     */
    public static byte tileAtPixel(int px, int py)
    {
        return tileAt(px / 16, py / 16);
    }
    
    public static final boolean isWalkableTile(int t)
    {
        // -1, the value of empty tiles and of rows off the map, counts as walkable.
        return t == -1 || t == 2 || t == 3 || t == 1 || t == 5 || t == 8 || t == 4 || t == 6
                || t == 11 || t == 10;
    }
    
    public static final boolean isSolidTile(int t)
    {
        return t == 0 || t == 1 || t == 2 || t == 3 || t == 4 || t == 8 || t == 9;
    }
    
    public static final boolean isHazardTile(int t)
    {
        return t == 0 || t == 1 || t == 2 || t == 3 || t == 4 || t == 8 || t == 9;
    }
    
    public static final boolean isExitTile(int t)
    {
        return t == 2;
    }
    
    public static final int tileColor(int t)
    {
        switch(t)
        {
            case 2:
                return 0x00FFFFFF;
            case 3:
                return 0x00000014;
            default:
                return 0x00000000;
        }
    }
    
    public static final boolean isSpecialTile(int t)
    {
        return t == 1;
    }
    
    public static final boolean isTriggerTile(int t)
    {
        return t == 1;
    }
    
    /**
     * Stores the pair in the cached free slot or the first empty one. When all 4 slots are in use
     * the pair is dropped without notice.
     */
    public static void addCollisionPair(Actor first, Actor second, boolean flag)
    {
        if(freePairSlot == -1)
        {
            for(int i = 0; i < 4; i++)
            {
                if(collisionPairs[i][0] == null)
                {
                    freePairSlot = i;
                    break;
                }
            }
            if(freePairSlot == -1)
            {
                return;
            }
        }
        collisionPairs[freePairSlot][0] = first;
        collisionPairs[freePairSlot][1] = second;
        // Records whether the first end lies lower (greater z), for isOnPair().
        pairFirstLower[freePairSlot] = first.z > second.z;
        pairFlags[freePairSlot] = flag;
        freePairSlot = -1;
    }
    
    /**
     * Clears the first pair that has this actor at either end and caches that slot for the next
     * addCollisionPair().
     */
    public static void removeCollisionPair(Actor end)
    {
        for(int i = 0; i < 4; i++)
        {
            if(collisionPairs[i][0] == end || collisionPairs[i][1] == end)
            {
                freePairSlot = i;
                collisionPairs[i][0] = null;
                collisionPairs[i][1] = null;
                return;
            }
        }
    }
    
    /**
     * Empties all four slots and makes slot 0 the next one filled.
     */
    private static void clearCollisionPairs()
    {
        freePairSlot = 0;
        for(int i = 0; i < 4; i++)
        {
            collisionPairs[i][0] = null;
            collisionPairs[i][1] = null;
        }
    }
    
    /**
     * Snaps y onto the pair's line when x is within its span and y lies within 20 of it. A y on or
     * above the line with z at most 0 is kept. From (0, 100) to (100, 50), x 40 gives 100 - 50 *
     * 40 / 100 = 80.
     */
    public static int clampToPair(int pairIndex, int x, int y, int z)
    {
        if(pairIndex == -1 || collisionPairs[pairIndex][0] == null || collisionPairs[pairIndex][1] == null)
        {
            return y;
        }
        int x0 = collisionPairs[pairIndex][0].x;
        int x1 = collisionPairs[pairIndex][1].x;
        if(x > x1 || x < x0)
        {
            return y;
        }
        int z0 = collisionPairs[pairIndex][0].z;
        int z1 = collisionPairs[pairIndex][1].z;
        int clamped = (z1 - z0) * (x - x0) / (x1 - x0) + z0;
        if((y <= clamped && z <= 0) || Math.abs(y - clamped) >= 20)
        {
            return y;
        }
        return clamped;
    }
    
    /**
     * Tests whether the actor stands on its pair's line. From 10 above the line to 1 below counts
     * as on it. The player further above counts when its next fixed-point position (>> 8) would
     * pass more than 1 below the line, and only when pairFirstLower differs from its flag 1.
     */
    public static final boolean isOnPair(Actor actor)
    {
        short pairIndex = actor.pairIndex;
        int x = actor.x;
        int z = actor.z;
        if(pairIndex == -1 || collisionPairs[pairIndex][0] == null || collisionPairs[pairIndex][1] == null)
        {
            return false;
        }
        int x0 = collisionPairs[pairIndex][0].x;
        int x1 = collisionPairs[pairIndex][1].x;
        if(x > x1 || x < x0)
        {
            return false;
        }
        int z0 = collisionPairs[pairIndex][0].z;
        int z1 = collisionPairs[pairIndex][1].z;
        int surfaceZ = (z1 - z0) * (x - x0) / (x1 - x0) + z0;
        if(z - surfaceZ > 1)
        {
            return false;
        }
        if(z - surfaceZ > -10)
        {
            return true;
        }
        if(actor != Actor.player || pairFirstLower[pairIndex] == actor.hasFlag(1))
        {
            return false;
        }
        int otherSurfaceZ = (z1 - z0) * ((actor.fixedX + actor.fixedStepX >> 8) - x0) / (x1 - x0) + z0;
        if((actor.fixedZ + actor.fixedStepZ >> 8) - otherSurfaceZ > 1)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Picks the first pair whose x span contains x and whose z range, widened by 20, contains z.
     * Stores its index in actor.pairIndex, or -1 when none matches.
     */
    public static boolean findPair(Actor actor, int x, int z)
    {
        for(int i = 0; i < 4; i++)
        {
            if(collisionPairs[i][0] == null || collisionPairs[i][1] == null)
            {
                continue;
            }
            int x0 = collisionPairs[i][0].x;
            int x1 = collisionPairs[i][1].x;
            int z0 = collisionPairs[i][0].z;
            int z1 = collisionPairs[i][1].z;
            if(x <= x1 && x >= x0)
            {
                int maxZ = z0;
                if(z1 > z0)
                {
                    maxZ = z1;
                }
                // Both tests allow 20 units outside the pair's z range. A pair spanning z 50 to
                // 100 matches z from 30 to 120.
                if(z - maxZ <= 20)
                {
                    int minZ = z0;
                    if(z1 < z0)
                    {
                        minZ = z1;
                    }
                    if(minZ - z <= 20)
                    {
                        actor.pairIndex = (short)i;
                        return true;
                    }
                }
            }
        }
        actor.pairIndex = -1;
        return false;
    }
    
    /**
     * Advances each combo by one position when the expected key is among the pending presses, and
     * resets it to 1 otherwise. On the main menu combo 0 unlocks every level, and on the help
     * screen combo 5 toggles cheatUnlocked. During play combos 1 to 4 finish the level, refill,
     * make the player invincible or toggle cheatMode.
     */
    private static void processInputFlags()
    {
        if(pendingInputFlags == 0)
        {
            return;
        }
        for(int i = 0; i < inputCombos.length; i++)
        {
            int keyCount = inputCombos[i][0];
            if((pendingInputFlags & inputCombos[i][keyCount]) != 0)
            {
                if(++keyCount == inputCombos[i].length)
                {
                    if(gameState == 3)
                    {
                        if(i == 0)
                        {
                            unlockedLevels = levelCount;
                            saveRecord(true);
                            filteredMenu = null;
                        }
                    } else
                    if(gameState == 18)
                    {
                        if(i == 5)
                        {
                            cheatUnlocked = !cheatUnlocked;
                        }
                    } else
                    {
                        switch(i)
                        {
                            case 1:
                                saveLevelResult();
                                subState = 7;
                                frameTimer = 0;
                                startUnload();
                                break;
                            case 3:
                                Actor.player.invincibleTimer = 500;
                                break;
                            case 2:
                                Actor.player.health = Actor.player.maxHealth;
                                Actor.player.energy = Actor.player.maxEnergy;
                                break;
                            case 4:
                                if(cheatUnlocked && gameState == 7)
                                {
                                    cheatMode = !cheatMode;
                                    Actor.player.setAction(0, 0);
                                }
                                break;
                        }
                    }
                    // A finished combo starts over, so it can be entered again.
                    keyCount = 1;
                }
            } else
            {
                keyCount = 1;
            }
            inputCombos[i][0] = keyCount;
        }
        pendingInputFlags = 0;
    }
    
    /**
     * Fast distance estimate: the longer side plus 3/8 of the shorter. (30, 40) gives 70 - 15 - 7
     * + 3 = 51, against an exact 50.
     */
    public static int approxLength(int dx, int dy)
    {
        int adx = dx >= 0 ? dx : -dx;
        int ady = dy >= 0 ? dy : -dy;
        int min = adx;
        if(adx > ady)
        {
            min = ady;
        }
        return adx + ady - (min >> 1) - (min >> 2) + (min >> 3);
    }
    
    /**
     * Black band from y 148 to the bottom, with the line centred at y 178 and wrapped to 156
     * pixels.
     */
    private static void drawDialogBox(Graphics g)
    {
        background.setGraphics(g);
        ScaledGraphics.setColorRgb(0);
        ScaledGraphics.fillRect(0, 148, 176, 60);
        textSprite.drawText(g, dialogLines[dialogIndex], 88, 178, 156, 3);
    }
    
    /**
     * Starts a bar at full length for this actor. On difficulty 2 and up each page of the bar
     * holds half the health.
     */
    public static void setFocusActor(Actor actor, int maxHealth)
    {
        focusMaxHealth = maxHealth;
        focusActor = actor;
        focusBarFlashTimer = 0;
        int div = 1;
        if(difficulty >= 2)
        {
            div = 2;
        }
        focusBarCells = focusBarShown = focusMaxHealth / div;
    }
    
    public static void clearFocus()
    {
        focusMaxHealth = 0;
        focusActor = null;
    }
    
    /**
     * Draws focusActor's health in pages of unitMax units. Each lower page takes the next tint,
     * with the fill over the next page's colour. A drop flashes the lost part white. With max 40
     * and divisor 2, health 30 shows 10/20 in tint 0, and health 20 a full bar in tint 1.
     */
    private static void drawFocusBar(Graphics g, int divisor)
    {
        background.setGraphics(g);
        if(focusActor == null || focusActor.health <= 0)
        {
            return;
        }
        int barHeight = 11;
        int barY = 188;
        int startX = 16;
        int endX = 160;
        int unitMax = focusMaxHealth / divisor;
        int unitCur = focusActor.health < 0 ? 0 : focusActor.health;
        int tintIndex = maxTint - ((unitCur - 1) * divisor) / focusMaxHealth - 1;
        if(tintIndex < 0)
        {
            tintIndex = 0;
        }
        int cells = unitCur % unitMax;
        int rem = focusMaxHealth % unitMax;
        // A count of exactly 0 in the page, or within the leftover units of an uneven max, shows
        // as a full bar while health is above that leftover.
        if(cells <= rem && unitCur > rem)
        {
            cells = unitMax;
        }
        int maxPixels = 144;
        if(cells != focusBarCells)
        {
            if(focusBarFlashTimer == 0)
            {
                focusBarShown = focusBarCells;
            }
            // When the fill grew, as on a new page, the flash runs from the fill to the end of the
            // bar.
            if(focusBarShown < cells)
            {
                focusBarShown = unitMax;
            }
            focusBarFlashTimer = 20;
        }
        hudSprite.drawFrame(g, 19, startX, barY, 0, 0, 0);
        hudSprite.drawFrame(g, 19, endX, barY, 1, 0, 0);
        ScaledGraphics.setClip(0, 0, 176, 208);
        for(int row = 0; row < barHeight; row++)
        {
            if(row < 3)
            {
                ScaledGraphics.setColorRgb(barColors[row]);
                ScaledGraphics.drawThickLine(startX, barY + row, endX, barY + row);
            } else
            if(row > 7)
            {
                ScaledGraphics.setColorRgb(barColors[(row - 7) + 3 - 1]);
                ScaledGraphics.drawThickLine(startX, barY + row, endX, barY + row);
            }
        }
        for(int row = 0; row < barHeight; row++)
        {
            if(row >= 3 && row <= 7)
            {
                int tintColor = focusBarTints[tintIndex + 1][row - 3];
                ScaledGraphics.setColorRgb(tintColor);
                ScaledGraphics.drawThickLine(startX, barY + row, endX, barY + row);
                tintColor = focusBarTints[tintIndex][row - 3];
                ScaledGraphics.setColorRgb(tintColor);
                ScaledGraphics.drawThickLine(startX, barY + row, startX + (maxPixels * cells) / unitMax, barY + row);
                if(focusBarShown != cells && frameCounter % 2 == 0 && focusBarFlashTimer > 0)
                {
                    focusBarFlashTimer--;
                    ScaledGraphics.setColorRgb(0xffffff);
                    ScaledGraphics.drawThickLine(startX + (maxPixels * cells) / unitMax, barY + row, 
                            startX + (maxPixels * focusBarShown) / unitMax, barY + row);
                }
            }
        }
        focusBarCells = cells;
    }
    
    /**
     * Draws 20 diagonal grey streaks over the play view. During play they move down-left each
     * frame and are wrapped back into the current screen, so they follow the camera. Kind 0 is
     * short and slower, and other kinds are long and faster.
     */
    private static void drawSparkles(Graphics g)
    {
        background.setGraphics(g);
        if(!sparklesInitialized)
        {
            for(int i = 0; i < 20; i++)
            {
                sparkX[i] = (short)(i << 3);
                sparkY[i] = (short)((random.nextInt() % 100) * 208 / 100 + cameraY);
                sparkSize[i] = (byte)(15 + random.nextInt() % 6);
                sparkSpeed[i] = (byte)Math.abs(3 + random.nextInt() % 5);
                sparkKind[i] = (byte)(random.nextInt() % 6);
            }
            sparklesInitialized = true;
            return;
        }
        ScaledGraphics.setColor(167, 167, 167);
        if(sparklesEnabled && gameState == 7 && sparkTimer <= 1)
        {
            sparkTimer = 20 + random.nextInt() % 80;
        }
        for(int i = 0; i < 20; i++)
        {
            int roll;
            if(sparklesEnabled && gameState == 7)
            {
                if(sparkKind[i] == 0)
                {
                    sparkY[i] += 5;
                    sparkX[i] -= 3;
                } else
                {
                    sparkY[i] += 7;
                    sparkX[i] -= 5;
                }
                // Wraps into the screen rectangle. With cameraY 100, a streak at 312 becomes (212
                // + 208) % 208 + 100 = 104.
                sparkY[i] = (short)((sparkY[i] - cameraY + 208) % 208 + cameraY);
                sparkX[i] = (short)((sparkX[i] - cameraX + 176) % 176 + cameraX);
                roll = random.nextInt() % 10;
                if(roll > 8)
                {
                    sparkSpeed[i]++;
                }
                if(roll < 2)
                {
                    sparkSpeed[i]--;
                }
                if(sparkSpeed[i] < 0)
                {
                    sparkSpeed[i] = 0;
                }
                if(sparkSpeed[i] > 5)
                {
                    sparkSpeed[i] = 4;
                }
            }
            if(sparkKind[i] == 0)
            {
                ScaledGraphics.drawThickLine(sparkX[i] - cameraX, sparkY[i] - cameraY, sparkX[i] - cameraX - 2, sparkY[i] - cameraY + 4);
            } else
            {
                ScaledGraphics.drawThickLine(sparkX[i] - cameraX, sparkY[i] - cameraY, sparkX[i] - cameraX - 6, sparkY[i] - cameraY + 11);
            }
        }
    }
    
    /**
     * Reads the whole "/sou" payload at once and slices it into soundData by table entry. The
     * offsets are kept in a local because openStream(null) clears resourceOffsets.
     */
    private static void loadSoundData()
    {
        try
        {
            openStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readResourceTable();
            soundData = new byte[resourceTotal][];
            byte buffer[] = new byte[resourceOffsets[resourceTotal]];
            int offsets[] = resourceOffsets;
            readFully(buffer);
            openStream(null);
            runGc();
            for(int i = 0; i < resourceTotal; i++)
            {
                int len = offsets[i + 1] - offsets[i];
                if(len > 0)
                {
                    soundData[i] = new byte[len];
                    System.arraycopy(buffer, offsets[i], soundData[i], 0, len);
                }
            }
            runGc();
            currentSong = -1;
        }
        catch(Exception e) { }
    }
    
    /**
     * Builds a realized MIDI player over the song bytes and registers GloftBEOW.listener for its
     * events.
     */
    private static void createPlayer(int songIndex)
    {
        ByteArrayInputStream input = null;
        try
        {
            if(songIndex < 0)
            {
                input = new ByteArrayInputStream(soundData[songIndex]);
                currentPlayer = Manager.createPlayer(input, "audio/amr");
            } else
            {
                input = new ByteArrayInputStream(soundData[songIndex]);
                currentPlayer = Manager.createPlayer(input, "audio/midi");
            }
            currentPlayer.addPlayerListener(GloftBEOW.listener);
            currentPlayer.realize();
            input.close();
        }
        catch(Exception e) { }
    }
    
    /**
     * Starts a song when sound is on. A different song closes the old player and builds a new one,
     * while the same song restarts the existing player. The volume is set to 50 each time.
     */
    public static void playSong(int songIndex)
    {
        if(!soundEnabled)
        {
            return;
        }
        if(songIndex < 0)
        {
            return;
        }
        try
        {
            int currentState;
            if(songIndex < 0)
            {
                currentState = currentSong;
                if(currentState >= 0)
                {
                    currentState = 0;
                }
                if(currentState > songIndex)
                {
                    if(currentPlayer.getState() == Player.STARTED)
                    {
                        return;
                    }
                }
            }
            if(songIndex != currentSong)
            {
                closePlayer();
                createPlayer(songIndex);
            }
            setVolume(50);
            currentPlayer.start();
            currentSong = songIndex;
        }
        catch(Exception e) { }
    }
    
    /**
     * Stops and deallocates the player but keeps it. currentSong becomes -1, so the next
     * playSong() builds a fresh player even for the same song.
     */
    private static void stopSong()
    {
        try
        {
            if(currentPlayer == null)
            {
                return;
            }
            if(currentPlayer.getState() == Player.STARTED)
            {
                currentPlayer.stop();
            }
            if(currentPlayer.getState() == Player.PREFETCHED)
            {
                currentPlayer.deallocate();
            }
            currentSong = -1;
        }
        catch(Exception e) { }
    }
    
    /**
     * Closes and drops the player.
     */
    private static void closePlayer()
    {
        if(currentPlayer != null)
        {
            try
            {
                currentPlayer.close();
                currentPlayer.deallocate();
            }
            catch(Exception ex) { }
            currentPlayer = null;
        }
    }
    
    /**
     * Compares the event by identity with the listener constants. End of media or stop marks no
     * song as playing.
     */
    public final void playerUpdate(Player player, String event, Object data)
    {
        try
        {
            if(event == END_OF_MEDIA || event == STOPPED)
            {
                currentSong = -1;
            }
        }
        catch(Exception e) { }
    }
    
    /**
     * VolumeControl levels run from 0 to 100, so 50 is half volume.
     */
    private static void setVolume(int level)
    {
        if(currentPlayer != null)
        {
            VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
            vc.setLevel(level);
        }
    }
}

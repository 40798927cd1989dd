/*
 * Runs the application as static state driven by the GameMidlet callbacks: update applies a
 * requested state or overlay change or advances the current one, draw paints the state screen and
 * then the overlay, and afterDraw releases what the finished frame no longer needs, so
 * pendingState and pendingAction requests take effect over the next frames. States cover the title
 * sequence, play through SceneA or GameState, the menus, a stop request and a timed splash; the
 * pause menu is the only overlay. Shared services include grouped resource loading by table index,
 * a delayed sound queue, an animated text box, soft-key command levels, record-store settings, a
 * loading worker thread and a tile map renderer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field and helper is static, so the instance callbacks and the public static helpers all
 * read and write one shared set of state.
 */
public final class BSC4Midlet extends GameMidlet {
    /**
     * Set to true just before draw paints the overlay, and back to false right after the state
     * screen has been painted in a frame that repaints it.
     */
    public static boolean drawingOverlay = false;
    /**
     * Current game state, or -1 if none is active.
     */
    private static int state = -1;
    /**
     * State to enter on the next update, or -1 if no change is pending.
     */
    public static int pendingState = -1;
    /**
     * Summed from timeIntervalAux; stateElapsed sums timeInterval instead.
     */
    private static int stateTicks;
    /**
     * Milliseconds spent in the current state.
     */
    private static int stateElapsed;
    /**
     * Current sub-state shown over the state, or -1 if none.
     */
    private static int subState = -1;
    /**
     * Sub-state to enter on the next update; -1 if none, -2 to close the current one.
     */
    public static int pendingAction = -1;
    /**
     * Time counters for the open sub-state, zeroed whenever a sub-state starts; subElapsed sums
     * timeInterval and subTicks sums timeIntervalAux, as stateElapsed and stateTicks do for the
     * state.
     */
    private static int subTicks;
    private static int subElapsed;
    /**
     * Set when the state screen must be repainted.
     */
    private static boolean redrawNeeded;
    /**
     * Counts draw calls made while the pause menu is shown over play. On the fourth such call,
     * commands 0 and 1 are added again unless the soft keys already show 1 on the left and 0 on
     * the right. Any other combination of state and sub-state resets it to 0.
     */
    private int overlayFrames = 0;
    /**
     * Sound switch as it was when the application was paused; onPause mutes the sound and onResume
     * restores this value.
     */
    private static boolean soundBeforePause;
    // key code, dx, dy for each direction
    private static final byte[] directionKeys = {3, 0, -1, 4, 0, 1, 5, -1, 0, 6, 1, 0, 7, -1, -1, 8, 1, -1, 9, -1, 1,
            10, 1, 1};
    /**
     * Key whose hold started the current repeat sequence, or 0 when no key is held; update resets
     * it once GameScreen.keysHeld becomes 0, which lets the next isKeyRepeated call fire at once.
     */
    private static int repeatKey = 0;
    /**
     * Countdown in timeIntervalAux units until the next repeat; update lowers it every frame, so
     * it can drop below zero, which isKeyRepeated treats as due.
     */
    private static int repeatTimer = 0;
    /**
     * Fourteen stats per player for four player rows (4 × 14 = 56); getStat, setStat and
     * incrementStat choose the row, and the results menus read stats 0–13 of players 0 and 1.
     */
    private static int[] stats = new int[56];
    /**
     * Selects the play branch: 0 routes load, update, draw and unload to SceneA, any other value
     * (applyOptions sets 1) to GameState.
     */
    private static int mode = 0;
    /**
     * Game settings used by the next round. applyOptions sets them from the menu options and
     * enterMenu converts them back, so opponent is the option + 2 and gameVariant the option + 4
     * in both directions.
     */
    public static int opponent = 2;
    public static int gameVariant = 4;
    public static int gridSize = 7;
    public static int unusedH = 0;
    public static int firstCommander = 0;
    public static int secondCommander = 0;
    public static int flagK = 0;
    public static int flagL = 0;
    /**
     * Values the option menus edit, each a small index stepped with wrap by changeOption and shown
     * through setupItem; they reach the game settings only when applyOptions copies them.
     */
    public static int fleetOpponentOption;
    public static int fleetGameOption;
    public static int classicGridOption;
    public static int salvoGridOption;
    private static int firstCommanderOption;
    private static int secondCommanderOption;
    public static int fourOpponentOption;
    public static int fourGameOption;
    private static int phoneLevelOption;
    public static int powerChipsOption;
    private static int firstChipOption;
    private static int secondChipOption;
    /**
     * Whether swapSideSprites is currently applied to frameMap and frameIds; applyOptions compares
     * it with firstChipOption so the swap is done or undone only when the choice changes.
     */
    public static boolean sidesSwapped;
    /**
     * Four flags stored as bytes 3 to 6 of the settings record; loadSettings and defaultSettings
     * set them and saveSettings writes them back.
     */
    public static boolean settingA = true;
    public static boolean settingB = true;
    public static boolean settingC = true;
    public static boolean settingD = true;
    /**
     * Resource id of each frame set slot, read by loadResources. A slot whose id equals the
     * previous slot's reuses that loaded object, while equal ids further apart, such as slots 2
     * and 11, load separately. setLanguage rewrites slot 7 and swapSideSprites toggles slot 18.
     */
    private static int[] frameIds = {16777355, 16777356, 16777347, 16777348, 16777429, 16777364, 16777363, 16777362,
            16777366, 16777350, 16777351, 16777347, 16777348, 16777352, 16777349, 16777345, 16777344, 16777346,
            16777424, 16777426, 16777427, 16777429, 16777430, 16777422, 16777423, 16777431, 16777353, 16777354};
    public static final int[] mapIds = {90, 91, 95};
    /**
     * Three entries per sprite: frame set index, sprite resource id, load flag.
     */
    public static final int[] frameMap = {4, 16777408, 0, 4, 16777410, 0, 5, 16777341, 0, 2, 16777230, 0, 3, 16777230, 0, 2,
            16777232, 0, 3, 16777232, 0, 2, 16777234, 0, 3, 16777234, 0, 2, 16777236, 0, 3, 16777236, 0, 7, 16777334, 0,
            7, 16777340, 0, 8, 16777343, 1, 9, 16777283, 1, 9, 16777292, 1, 10, 16777302, 0, 10, 16777301, 0, 10,
            16777300, 1, 10, 16777297, 0, 10, 16777298, 0, 10, 16777299, 0, 10, 16777299, 1, 15, 16777228, 0, 15,
            16777225, 0, 15, 16777222, 0, 15, 16777220, 0, 15, 16777218, 1, 15, 16777221, 0, 15, 16777219, 0, 14,
            16777238, 0, 14, 16777239, 0, 9, 16777286, 1, 9, 16777279, 1, 9, 16777281, 0, 9, 16777287, 0, 9, 16777288,
            0, 9, 16777280, 0, 16, 16777216, 0, 17, 16777216, 0, 16, 16777217, 0, 17, 16777217, 0, 15, 16777226, 0, 15,
            16777223, 0, 15, 16777227, 0, 15, 16777224, 0, 13, 16777304, 0, 13, 16777306, 0, 13, 16777308, 0, 13,
            16777310, 0, 13, 16777312, 0, 13, 16777303, 0, 13, 16777305, 0, 13, 16777307, 0, 13, 16777309, 0, 13,
            16777311, 0, 9, 16777295, 0, 9, 16777296, 0, 9, 16777277, 0, 9, 16777278, 0, 9, 16777290, 0, 9, 16777291, 0,
            9, 16777282, 0, 9, 16777293, 0, 9, 16777289, 0, 9, 16777240, 0, 9, 16777241, 0, 9, 16777242, 0, 9, 16777243,
            0, 9, 16777244, 0, 9, 16777245, 0, 9, 16777246, 0, 9, 16777247, 0, 9, 16777248, 0, 9, 16777249, 0, 9,
            16777250, 0, 9, 16777251, 0, 9, 16777252, 0, 9, 16777253, 0, 9, 16777254, 0, 9, 16777255, 0, 9, 16777256, 0,
            9, 16777257, 0, 9, 16777258, 0, 9, 16777259, 0, 9, 16777260, 0, 9, 16777261, 0, 9, 16777262, 0, 9, 16777263,
            0, 9, 16777264, 0, 9, 16777265, 0, 9, 16777266, 0, 9, 16777267, 0, 9, 16777268, 0, 9, 16777269, 0, 9,
            16777270, 0, 9, 16777271, 0, 9, 16777272, 0, 9, 16777273, 0, 9, 16777274, 0, 9, 16777275, 0, 9, 16777284, 0,
            9, 16777285, 0, 11, 16777233, 0, 12, 16777233, 0, 11, 16777231, 0, 12, 16777231, 0, 11, 16777229, 0, 12,
            16777229, 0, 11, 16777235, 0, 12, 16777235, 0, 18, 16777378, 0, 18, 16777381, 0, 18, 16777380, 1, 18,
            16777383, 1, 18, 16777379, 0, 18, 16777382, 0, 18, 16777387, 0, 18, 16777388, 0, 18, 16777386, 0, 18,
            16777384, 0, 18, 16777385, 0, 19, 16777393, 0, 19, 16777398, 0, 19, 16777403, 0, 19, 16777389, 0, 19,
            16777394, 0, 19, 16777399, 0, 19, 16777390, 0, 19, 16777395, 0, 19, 16777400, 0, 19, 16777392, 0, 19,
            16777397, 0, 19, 16777402, 0, 19, 16777391, 0, 19, 16777396, 0, 19, 16777401, 0, 20, 16777404, 0, 25,
            16777405, 0, 25, 16777406, 0, 25, 16777407, 0, 21, 16777408, 0, 21, 16777410, 0, 22, 16777416, 0, 22,
            16777421, 0, 22, 16777412, 0, 22, 16777417, 0, 22, 16777413, 0, 22, 16777418, 0, 22, 16777415, 0, 22,
            16777420, 0, 22, 16777414, 0, 22, 16777419, 0, 21, 16777409, 0, 21, 16777411, 0, 23, 16777370, 0, 23,
            16777371, 0, 23, 16777372, 0, 23, 16777369, 1, 24, 16777373, 0, 24, 16777374, 0, 24, 16777375, 0, 24,
            16777376, 0, 24, 16777377, 0, 26, 16777322, 1, 26, 16777313, 1, 26, 16777314, 1, 26, 16777320, 1, 26,
            16777321, 1, 26, 16777316, 1, 26, 16777315, 1, 26, 16777317, 1, 26, 16777318, 1, 26, 16777319, 1, 27,
            16777328, 1, 27, 16777323, 1, 27, 16777324, 1, 27, 16777326, 1, 27, 16777327, 1, 27, 16777325, 1};
    /**
     * Two entries per sound: resource id (or -1) and load flag.
     */
    private static int[] soundTable = {-1, 0, 114, 1, 115, 1, 107, 1, 111, 1, 110, 1, -1, 1, 108, 1, 113, 1, 105, 1, 106, 1,
            109, 1, 112, 1, -1, 0, -1, 0, -1, 1, 102, 1, 97, 1, 99, 1, 98, 1, 100, 1, -1, 1, -1, 1, -1, 1, -1, 0, -1, 0};
    /**
     * Loaded frame sets, one slot per frameIds entry; a slot stays null until its group or
     * loadExtraFrameSet fills it.
     */
    public static final FrameSet[] frameSets = new FrameSet[28];
    /**
     * Loaded sprites by sprite id; the id also selects the frameMap triple that names its frame
     * set slot, resource and load flag. Neighbouring ids with the same resource and flag share one
     * object, for example ids 3 and 4, which then draw with frame sets 2 and 3.
     */
    public static final Sprite[] sprites = new Sprite[180];
    /**
     * Animation state of each sprite, passed to and returned by Sprite.update and draw; loading
     * and unloading set it to 1.
     */
    private static int[] spriteStates = new int[180];
    /**
     * Sound handle per slot, -1 when the slot holds no loaded sound; the 26 slots match the 26
     * pairs of soundTable.
     */
    private static int[] soundHandles = new int[26];
    /**
     * Countdown in ms before a slot plays, or -1 when nothing is scheduled; updateSounds runs it
     * down.
     */
    private static int[] soundDelays = new int[26];
    /**
     * Loop count passed to GameScreen.playSound on the slot's next play; slot 0 is scheduled with
     * -1.
     */
    private static int[] soundLoops = new int[26];
    /**
     * Vibration length requested since the last updateSounds, which performs it and clears it; a
     * later request in the same frame replaces an earlier one.
     */
    private static int pendingVibration;
    public static boolean stateFlagA;
    public static boolean stateFlagB;
    public static boolean stateFlagC;
    /**
     * True while slot 0 has been scheduled as menu music; onResume, sound toggling and setMenu
     * reschedule it, finishMenu stops it.
     */
    private static boolean musicPlaying;
    /**
     * Device capabilities recorded by initialize; they decide which settings items are removed and
     * whether the title leads to menu 1 or straight to the main menu.
     */
    private static boolean soundAvailable;
    private static boolean vibrationAvailable;
    /**
     * Title screen resources: a still image shown first and an animation loaded after 3 seconds;
     * exitState drops all of them when the title state ends.
     */
    private static Image titleImage;
    private static FrameSet titleFrames;
    private static Sprite titleSprite;
    private static int titleSpriteState;
    /**
     * Value of the BSC4-Chip-Color application property; "us" makes draw use the plain title
     * animation, anything else, including no value, draws variant 0.
     */
    private static String chipColor;
    /**
     * Step of the title sequence: 0 before initialize has run, 1 waiting for the animation, 2
     * animating.
     */
    private static int titleStep;
    /**
     * Shared buffer for texts loaded by id.
     */
    private static final CompactText textBuffer;
    /**
     * Shared buffer for wrapped line data.
     */
    private static short[] wrappedLines;
    /**
     * Bounds filled by loadSpriteBounds; callers take [2] - [0] + 1 as the width and [3] - [1] + 1
     * as the height.
     */
    private static int[] spriteBounds;
    /**
     * Language to read texts from, or -1 for the current one; setupItem resets it on every call
     * and sets it for language names and item 52.
     */
    private static int textLanguage;
    /**
     * When true, the move phases 1 and 4 follow a quadratic curve through curveOpen or curveClose
     * instead of a straight line; easedResize likewise switches size changes from linear to eased.
     */
    private static boolean curvedMove;
    private static int curveOpenX;
    private static int curveOpenY;
    private static int curveCloseX;
    private static int curveCloseY;
    private static boolean easedResize;
    /**
     * Six keyframes of five ints each (duration, x, y, width, height), one for each box phase 0–5;
     * phases 0–2 open the box and 3–5 close it.
     */
    private static int[] boxKeyframes;
    /**
     * Box phase: -1 closed, 0–2 opening keyframes, 7 items revealing, 6 open, 8 items hiding, 3–5
     * closing keyframes. updateBox steps through them in that order after showBox.
     */
    private static int boxPhase;
    /**
     * Time in timeIntervalAux units since the current phase began; setBoxPhase zeroes it.
     */
    private static int boxPhaseTime;
    /**
     * Rectangle at the start of the current phase, captured by setBoxPhase; each phase
     * interpolates from here to its own keyframe.
     */
    private static int boxFromX;
    private static int boxFromY;
    /**
     * Current rectangle of the box, measured from the point boxAnchor names, the centre by
     * default.
     */
    private static int boxX;
    private static int boxY;
    /**
     * Final open rectangle given to setupBox; opening keyframes 1 and 2 and closing keyframe 3 use
     * this position, and the style's scales apply to this size.
     */
    private static int boxBaseX;
    private static int boxBaseY;
    private static int boxBaseWidth;
    private static int boxBaseHeight;
    private static int boxFromWidth;
    private static int boxFromHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxAnchor;
    /**
     * Colours and border width copied from the box style; the fill covers the whole box and the
     * inner colour the area inside the border.
     */
    private static int boxInnerColor;
    private static int boxFillColor;
    private static int boxBorderColor;
    private static int boxBorderSize;
    /**
     * Up to eight items of 17 ints: type, text or sprite id, width, height, anchor x and y, clip x
     * and y, anchor, open effect, delay and duration, close effect, delay and duration, curve flag
     * and sprite state.
     */
    private static int[] boxItems;
    private static int boxItemCount;
    /**
     * Longest delay + duration over the items, in timeIntervalAux units; phases 7 and 8 last this
     * long before moving on.
     */
    private static int boxOpenDuration;
    private static int boxCloseDuration;
    /**
     * Four ints reused by drawBox for one item's animated clip rectangle.
     */
    private static int[] clipBuffer;
    /**
     * Whether a text item has been added; its layout is kept in the boxText fields so setupBoxText
     * can rebuild the scroll after a menu reused the shared scroll state.
     */
    private static boolean boxHasText;
    private static int boxTextWidth;
    private static int boxTextHeight;
    private static int boxTextX;
    private static int boxTextY;
    private static int boxTextAnchor;
    private static int boxTextId;
    private static Object boxTextFont;
    private static int boxTextAlign;
    /**
     * Box styles as records of 33 ints addressed by their offset: +5 border width, +6 to +8
     * colours, +9 to +15 opening durations and 16.16 size scales, +16/+17 start point, +18/+19
     * opening curve control, +20 to +26 closing durations and scales, +27/+28 end point, +29/+30
     * closing curve control, +31 eased resize, +32 curved move.
     */
    private static final int[] boxStyles;
    /**
     * Box item styles as records of 18 ints addressed by offset: 16.16 width and height scales of
     * the inner area, pixel additions, 16.16 x and y scales, pixel additions, anchor, open
     * effect/delay/duration, close effect/delay/duration, curve flag, text alignment and font
     * index.
     */
    private static final int[] boxItemStyles;
    /**
     * List storage handed out by openList and dropped by closeList; clearList only resets
     * listCount.
     */
    private static int[] listBuffer;
    private static int listCount;
    /**
     * Scroll amount per timeIntervalAux unit in 16.16 pixels, set by setupScroll from the line
     * height.
     */
    private static int scrollStep;
    /**
     * Top-left corner and size of the scroll area once setupScroll has resolved the anchor.
     */
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    private static int scrollHeight;
    /**
     * Font, text and wrapped line data of the scroll area; entry 0 of the line data is the line
     * count.
     */
    private static Object scrollFont;
    private static CompactText scrollText;
    private static short[] scrollLines;
    private static int scrollAlign;
    /**
     * Height in pixels of all wrapped lines; when it exceeds scrollHeight the bar is shown and
     * scrolling moves the text.
     */
    private static int scrollContentHeight;
    public static boolean scrollBarVisible;
    /**
     * Side of the bar: 0 draws it along the right edge, any other value at x = 10.
     */
    private static int scrollBarSide;
    /**
     * Scroll position in 16.16 pixels, kept between 0 and (scrollContentHeight - scrollHeight) <<
     * 16 by scroll.
     */
    private static int scrollOffset;
    private static int scrollUpIcon;
    private static int scrollDownIcon;
    /**
     * Drawing style of each menu item, indexed by item id; itemStyle turns style 0 into 1 outside
     * menus 0–2.
     */
    private static final int[] itemStyles;
    /**
     * Height in pixels for each item style, except style 9, which itemHeight measures. Style 12,
     * used by placeholder item 50, has height 0 and no drawing case, so a placeholder takes no
     * space.
     */
    private static final int[] itemHeights;
    /**
     * One bit per menu item id; a set bit skips the item when moving the selection.
     */
    private static long skippedItems;
    /**
     * Skip mask that resetting menu 4's options restores, with bit 10 kept as it currently is.
     */
    private static final long DEFAULT_SKIPPED_ITEMS = 4503598770717696L;
    /**
     * Title-bar text id for each menu id, -1 for none; only menus 3–11 draw a title bar.
     */
    private static final int[] menuTitles;
    /**
     * Y of the first item for each menu id; used for menus 2–11, while menus 0–1 are centred and
     * 12 and up follow the dialog frame.
     */
    private static final int[] menuTops;
    /**
     * Pairs of text ids (title, body), one pair per help page, seven pages in each array.
     */
    private static final int[] fleetHelpPages;
    private static final int[] fourHelpPages;
    /**
     * Menus as lists of item ids, drawn top to bottom; 20 is a separator, 49 and 51 are blank
     * gaps, and removeItem or updateExtrasItem may write placeholder 50 into them at run time.
     */
    private static final int[] mainMenu;
    private static final int[] fleetOptionsMenu;
    private static final int[] fourOptionsMenu;
    private static final int[] settingsMenu;
    private static final int[] soundMenu;
    private static final int[] fleetHelpMenu;
    private static final int[] fourHelpMenu;
    private static final int[] aboutMenu;
    private static final int[] quitMenu;
    private static final int[] fleetPauseMenu;
    private static final int[] fourPauseMenu;
    private static final int[] quitDialog;
    private static final int[] fleetResultsMenu;
    private static final int[] salvoResultsMenu;
    private static final int[] fourResultsMenu;
    private static final int[] powerChipsResultsMenu;
    /**
     * Items of the language menu, ids 53 onward; built by init and released by finishMenu.
     */
    private static int[] languageMenu;
    /**
     * Active menu id; setMenu maps 0 languageMenu, 1 soundMenu, 2 mainMenu, 3 fleetOptionsMenu, 4
     * fourOptionsMenu, 5 settingsMenu, 6 fleetHelpMenu, 7 fourHelpMenu, 8 aboutMenu, 9 quitMenu,
     * 10 and 11 the results lists, 12 and 13 the pause lists, 14 quitDialog and 15 the extras
     * menu.
     */
    private static int menuId;
    /**
     * Menu to install once the main menu has finished sliding out.
     */
    private static int nextMenuId;
    /**
     * Time since setMenu in timeIntervalAux units; it drives the staggered entrance of panel,
     * title bar, banners, headers and items.
     */
    private static int menuTime;
    /**
     * Items of the active menu.
     */
    private static int[] menuItems;
    /**
     * Selected index in the active menu.
     */
    private static int menuSelection;
    /**
     * Repaint requests: promptRepaint clears the screen under an overlay menu once, menuRepaint
     * redraws a menu background once; setMenu and onResume raise them and drawMenu clears them
     * when done.
     */
    private static boolean promptRepaint;
    private static boolean menuRepaint;
    /**
     * 0 while the menu slides in, 1 while it slides out, -1 otherwise.
     */
    private static int menuTransition;
    private static int transitionTime;
    /**
     * What item 28 confirms: 0 ends the round and returns to the main menu, 1 stops through the
     * splash screen; it also picks the question text of item 27.
     */
    private static int confirmAction;
    /**
     * Index of the help page shown, wrapped within the page count.
     */
    private static int helpPage;
    /**
     * Output of setupItem for the item being drawn: text id, value text id and icon sprite id,
     * each -1 when absent.
     */
    private static int itemText;
    private static int itemValue;
    private static int itemIcon;
    /**
     * Left and right column texts for stat items, refilled by setupItem and left empty for items
     * without stats.
     */
    private static final CompactText leftValue;
    private static final CompactText rightValue;
    /**
     * Menu opened when a menu sub-state starts.
     */
    public static int returnMenu;
    /**
     * Title text followed by the version line, rebuilt whenever the language changes.
     */
    private static CompactText aboutText;
    private static Image splashImage;
    /**
     * Flips between 0 and 1 each time a results menu is left with back; on 0 the splash comes
     * before the main menu.
     */
    private static int resultsToggle;
    /**
     * State the splash screen moves to after a key press or 5 seconds.
     */
    private static int splashNextState;
    /**
     * Three fonts created by loadFonts: slot 0 from an image and a resource, slots 1 and 2 from
     * images alone.
     */
    public static final Object[] fonts;
    private static boolean fontsLoaded;
    /**
     * Number of languages found by countLanguages, the current index (-1 while none is set) and
     * its code text.
     */
    private static int languageCount;
    private static int languageIndex;
    private static String languageCode;
    /**
     * Set while the worker loads a game; update animates sprite 13 and draw shows it in the
     * centre.
     */
    private static boolean loading;
    /**
     * Command type table handed to GameScreen.setCommandTypes.
     */
    private static final byte[] commandTypes;
    /**
     * Saved soft key commands: a count followed by the command ids, three bytes per level.
     */
    private static final byte[] commandStack;
    /**
     * Offset of the current command level in commandStack: 0 for the state, 3 while an overlay is
     * open. Each level has room for a count and two ids.
     */
    private static int commandStackTop;
    /**
     * Set by finishSub when the pause menu closes; restoreCommands consumes it once.
     */
    private static boolean resumePending;
    /**
     * Lock guarding workerTask and workerRunning; queueAction and the worker loop wait and notify
     * on it.
     */
    private static final Object workerLock;
    /**
     * Task number waiting for or being run by the worker, 0 when idle.
     */
    private static int workerTask;
    private static boolean workerRunning;
    private static Thread workerThread;
    /**
     * Set by the worker once the scene for the current mode has loaded; update and draw skip play
     * until then.
     */
    private static boolean gameLoaded;
    /**
     * Tile map data from loadMap: frame sets and animated sprites used by tiles, their animation
     * states, the two-byte tile index and one byte per map cell.
     */
    private static FrameSet[] tileFrameSets;
    private static Sprite[] tileSprites;
    private static int[] tileSpriteStates;
    /**
     * Two bytes per tile: frame set index and frame, or -(frame set index)-1 and sprite index.
     */
    private static byte[] tileIndex;
    private static byte[] tileMap;
    /**
     * Map width in tiles and tile size in pixels.
     */
    private static int mapColumns;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Map size in pixels, columns × tile width and rows × tile height.
     */
    public static int mapWidth;
    public static int mapHeight;
    private static Random randomSource;
    /**
     * Current drawing area; resetViewport sets it to the full screen and drawBox narrows it to a
     * box's inner area. centerX and centerY are half its width and height, relative to its own
     * origin.
     */
    private static int viewX;
    private static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;

    static {
        new CompactText(32, 0);
        textBuffer = new CompactText("");
        wrappedLines = new short[64];
        spriteBounds = new int[4];
        textLanguage = -1;
        boxTextId = -1;
        // Six style records of 33 ints, at offsets 0, 33, 66, 99, 132 and 165. With style 0 the
        // first opening keyframe lasts 100 units and scales a 200-pixel base width by 8192/65536:
        // (200 × 8192 + 32768) >> 16 = 25.
        boxStyles = new int[]{0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822, 100, 8192, 2048, 350, 65536, 2048, 350, 120, 40,
                240, 240, 350, 65536, 2048, 350, 8192, 1024, 100, 120, 40, 240, 240, 1, 0, 0, 0, 0, 0, 3, 2, -4827048,
                -4521944, -1387822, 100, 8192, 2048, 200, 65536, 2048, 200, 120, 40, 240, 240, 0, 65536, 2048, 0, 8192,
                1024, 0, 120, 40, 240, 240, 1, 0, 0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822, 0, 8192, 2048, 0,
                65536, 2048, 0, 120, 40, 240, 240, 0, 65536, 2048, 0, 8192, 1024, 0, 120, 40, 240, 240, 1, 0, 0, 0, 0,
                0, 3, 2, -4827048, -4521944, -1387822, 0, 8192, 2048, 0, 65536, 2048, 0, 120, 40, 240, 240, 200, 65536,
                2048, 200, 8192, 1024, 100, 120, 40, 240, 240, 1, 0, 0, 0, 0, 0, 3, 2, -11055762, -9602680, -3346723,
                120, 1638, 4096, 250, 1638, 65536, 250, 120, 192, 240, 240, 250, 65536, 1638, 250, 1638, 1638, 120, 120,
                192, 240, 240, 1, 0, 0, 0, 0, 0, 3, 2, -4827048, -4521944, -1387822, 100, 2048, 2048, 500, 65536, 2730,
                500, 8, 312, 240, 240, 500, 65536, 2730, 500, 2048, 1365, 100, 8, 312, 240, 240, 1, 1};
        // Records of 18 ints. Offset 0 fills the inner area less 2 pixels each way, anchored at
        // its centre (anchor 3), and reveals and hides with effect 7 over 250 units.
        boxItemStyles = new int[]{65536, 65536, -2, -2, 0, 0, 0, 0, 3, 7, 0, 250, 7, 0, 250, 0, 3, 1, 65536, 65536, 0, 0, 0, 0, 0,
                0, 3, 7, 0, 250, 7, 0, 250, 0, 3, 1, 65536, 65536, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 3, 1,
                65536, 65536, 0, 0, 0, 0, 0, 0, 3, 3, 0, 450, 2, 0, 450, 0, 3, 1, 65536, 0, 0, 124, 0, 0, 0, 9, 3, 2, 0,
                450, 3, 0, 450, 0, 3, 1, 65536, 65536, -8, -8, 0, 0, 0, 0, 3, 7, 0, 500, 7, 0, 500, 1, 20, 1, 65536,
                65536, -8, -8, 0, 0, 0, 0, 3, 7, 0, 250, 0, 0, 0, 1, 20, 1, 65536, 65536, -8, -8, 0, 0, 0, 0, 3, 0, 0,
                0, 0, 0, 0, 1, 20, 1, 65536, 65536, -8, -8, 0, 0, 0, 0, 3, 0, 0, 0, 7, 0, 250, 1, 20, 1};
        listBuffer = null;
        listCount = 0;
        // Indexed by item id 0–60; for example separator item 20 has style 7 and placeholder item
        // 50 style 12.
        itemStyles = new int[]{2, 2, 0, 0, 0, 0, 3, 3, 3, 4, 4, 3, 3, 3, 5, 5, 1, 3, 3, 6, 7, 8, 9, 9, 1, 1, 3, 9, 1, 1, 8, 10,
                10, 10, 10, 10, 10, 10, 10, 8, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 12, 13, 3, 1, 1, 1, 1, 1, 1, 1,
                0};
        // Indexed by style 0–13; the style 9 entry goes unread because itemHeight measures wrapped
        // text instead.
        itemHeights = new int[]{20, 18, 45, 18, 56, 30, 91, 4, 18, 0, 18, 18, 0, 9};
        skippedItems = DEFAULT_SKIPPED_ITEMS;
        // Menus 3 and 4 share title text 48, menus 10 and 11 share 101.
        menuTitles = new int[]{-1, -1, -1, 48, 48, 8, -1, -1, 86, 99, 101, 101, -1, -1, -1, -1};
        menuTops = new int[]{0, 0, 35, 88, 88, 119, 0, 0, 88, 110, 88, 88, 0, 0, 0, 0};
        fleetHelpPages = new int[]{64, 68, 65, 69, 66, 70, 71, 75, 72, 76, 73, 77, 74, 78};
        fourHelpPages = new int[]{64, 79, 64, 80, 65, 81, 67, 82, 67, 83, 67, 84, 67, 85};
        // Index 3 of mainMenu is later set to 60 or 50 by updateExtrasItem.
        mainMenu = new int[]{0, 1, 51, 60, 51, 2, 3, 4, 5};
        fleetOptionsMenu = new int[]{6, 20, 7, 20, 8, 20, 9, 20, 10, 20, 16};
        fourOptionsMenu = new int[]{11, 20, 12, 20, 13, 20, 26, 20, 14, 20, 15, 20, 16};
        settingsMenu = new int[]{17, 20, 18, 20, 52};
        soundMenu = new int[]{17, 20, 18};
        fleetHelpMenu = new int[]{19, 20, 21, 22};
        fourHelpMenu = new int[]{19, 20, 21, 22};
        aboutMenu = new int[]{23};
        quitMenu = new int[]{27, 49, 29, 20, 28};
        fleetPauseMenu = new int[]{24, 20, 2, 20, 3, 20, 25, 20, 5};
        fourPauseMenu = new int[]{24, 20, 2, 20, 3, 20, 25, 20, 5};
        quitDialog = new int[]{27, 49, 29, 20, 28};
        fleetResultsMenu = new int[]{30, 31, 32, 20, 33};
        salvoResultsMenu = new int[]{30, 31, 32, 20, 33, 49, 35, 20, 36, 37, 38};
        fourResultsMenu = new int[]{39, 40, 20, 42, 43};
        powerChipsResultsMenu = new int[]{39, 40, 41, 20, 42, 43, 49, 45, 20, 46, 47, 48};
        leftValue = new CompactText(10, 0);
        rightValue = new CompactText(10, 0);
        fonts = new Object[3];
        languageIndex = -1;
        loading = false;
        commandTypes = new byte[]{0, 1, 3, 0, 0, 0, 2, 2, 0, 0};
        // Three levels of a count plus two command ids.
        commandStack = new byte[9];
        resumePending = false;
        workerLock = new Object();
        randomSource = new Random();
    }

    /**
     * Releases what the state being left loaded, then clears the commands of the current level.
     * Only afterDraw calls it, after the last frame of that state has been drawn, and update
     * installs the new state on its next call.
     */
    private static void exitState() {
        switch (state) {
            case 0: {
                titleImage = null;
                titleSprite = null;
                titleFrames = null;
                GameMidlet.collectGarbage();
                break;
            }
            case 1: {
                // The play state unloads whichever scene mode selected, matching the branch used
                // to load and update it.
                if (mode == 0) {
                    SceneA.unload();
                    break;
                }
                GameState.unload();
                break;
            }
            case 2: {
                // Leaving the menu state also stops the menu music and may release the menu
                // artwork; see finishMenu.
                finishMenu();
                break;
            }
            case 4: {
                splashImage = null;
                GameMidlet.collectGarbage();
                break;
            }
            default:
                break;
        }
        // Clears only the current command level; a level saved below an overlay stays intact.
        clearStack();
    }

    /**
     * Runs when the overlay is replaced or closed, before the next one starts; for the pause menu
     * it also marks the game's soft keys for restoreCommands.
     */
    private static void finishSub() {
        switch (subState) {
            case 0: {
                finishMenu();
                resumePending = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares screen, strings and settings, then picks the first state: with a usable language
     * the title state 0, otherwise the language menu inside the menu state. An IOException stops
     * the application.
     */
    protected final void init() {
        resetViewport();
        GameScreen.load(ResourceNames.archivePaths, ResourceNames.archiveIndices, ResourceNames.resourceNames,
                ResourceNames.resourceSizes);
        GameScreen.clearScreen();
        try {
            // keeps the IOException handler valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            // Strings have to be loaded before countLanguages and loadSettings, since both read
            // language texts.
            CharCodec.init(GameMidlet.instance);
            CharCodec.loadStrings(GameScreen.getResource(69));
            countLanguages();
            loadSettings();
            // A negative result carries the preselected list index as -1 - index, so -1 preselects
            // entry 0 and -3 entry 2; menuSelection below turns it back into the index.
            int lang = CharCodec.resolveLanguage(languageIndex);
            if (lang >= 0) {
                setLanguage(lang);
            }
            if (lang < 0) {
                // no language chosen yet: start with the language menu
                // Language menu items are ids 53 and up, one per language. setupItem handles ids
                // 53-59, so at most seven languages can be listed.
                languageMenu = new int[languageCount];
                for (int ii = 0; ii < languageCount; ii++) {
                    languageMenu[ii] = ii + 53;
                }
                menuSelection = -1 - lang;
                // The language menu runs before initialize, so only what it needs is prepared
                // here: sound slot tables, resource group 3, the command sprites and the fonts.
                resetSprites();
                loadGroup(3);
                loadCommandResources();
                loadFonts();
                pendingState = 2;
                returnMenu = 0;
                return;
            }
            pendingState = 0;
        } catch (IOException e) {
            GameMidlet.requestStop();
        }
    }

    /**
     * The pause overlay is requested only during play with no overlay open; update starts it on
     * the next frame. Sound is muted in every case and its previous setting kept for onResume.
     */
    protected final void onPause() {
        if (state == 1 && subState == -1) {
            pendingAction = 0;
        }
        soundBeforePause = GameScreen.isSoundOn();
        GameScreen.setSoundOn(false);
    }

    /**
     * The repaint flags make the next draw paint the state screen and menu background again; slot
     * 0 is rescheduled with loop count -1 if music was playing.
     */
    protected final void onResume() {
        GameScreen.setSoundOn(soundBeforePause);
        GameScreen.resumeSound();
        promptRepaint = true;
        menuRepaint = true;
        if (musicPlaying) {
            scheduleSound(0, -1, 0);
        }
        redrawNeeded = true;
    }

    /**
     * Tears down in a fixed order: commands, command sprites (group 4), the worker, then groups 3
     * and 5 and the extras menu. Clearing workerRunning and notifying under the lock ends the loop
     * in onInvalidThread; a running task finishes first, since it holds the lock.
     */
    protected final void onExit() {
        commandStackTop = 0;
        clearStack();
        unloadGroup(4);
        if (workerRunning) {
            synchronized (workerLock) {
                workerRunning = false;
                workerTask = 0;
                workerLock.notifyAll();
            }
        }
        workerThread = null;
        unloadGroup(3);
        unloadGroup(5);
        ExtrasMenu.shutdown();
    }

    /**
     * Worker loop, run only by the thread stored in workerThread. It sets workerRunning, then
     * waits for a positive workerTask, runs it and sets workerTask back to 0, notifying
     * queueAction callers each time. Tasks run while workerLock is held, so another thread
     * entering queueAction blocks until the task ends.
     */
    protected final void onInvalidThread() {
        if (Thread.currentThread() == workerThread) {
            synchronized (workerLock) {
                workerRunning = true;
                workerTask = 0;
                workerLock.notifyAll();
                while (workerRunning) {
                    while (workerTask == 0 && workerRunning) {
                        try {
                            workerLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (workerTask > 0 && workerRunning) {
                        runAction(workerTask);
                    }
                    workerTask = 0;
                    workerLock.notifyAll();
                }
            }
        }
    }

    /**
     * Only the menu state forwards commands to the extras menu; a result of 1 makes
     * updateExtrasItem check again whether main-menu slot 3 shows the extras item.
     */
    public final void handleKey(int command) {
        if (state == 2 && ExtrasMenu.getMenu() != null && ExtrasMenu.getMenu().handleCommand(command) == 1) {
            updateExtrasItem();
        }
    }

    /**
     * Handles exactly one of four cases per call, in priority order: start a requested overlay,
     * advance the open overlay, switch to a requested state, or advance the current state. While
     * an overlay is open the state is neither advanced nor switched, which holds play still; the
     * soft-key sprites and key repeat run every frame regardless.
     */
    protected final void update() {
        if (pendingAction >= 0) {
            if (subState == -1) {
                // Opening an overlay from none pushes a command level, keeping the state's
                // commands in the level below for afterDraw to restore; replacing one overlay with
                // another keeps the level.
                commandStackTop += 3;
                clearStack();
            }
            subState = pendingAction;
            pendingAction = -1;
            subTicks = 0;
            subElapsed = 0;
            redrawNeeded = true;
            switch (subState) {
                case 0:
                    enterMenu();
                    break;
                default:
                    break;
            }
        } else if (subState >= 0) {
            subElapsed += GameMidlet.timeInterval;
            subTicks += GameMidlet.timeIntervalAux;
            switch (subState) {
                case 0:
                    updateMenu();
                    break;
                default:
                    break;
            }
            updateSounds();
        } else if (pendingState >= 0) {
            // The new state's time counters start at zero; the switch below loads only what that
            // state needs before its first update.
            state = pendingState;
            pendingState = -1;
            stateTicks = 0;
            stateElapsed = 0;
            switch (state) {
                case 0: {
                    loadTitle(56);
                    titleStep = 0;
                    // Read on every entry to the title state and compared with "us" in draw.
                    chipColor = GameMidlet.instance.getAppProperty("BSC4-Chip-Color");
                    break;
                }
                case 1: {
                    selectFont(1);
                    // The game loads on the worker thread through task 2; gameLoaded stays false
                    // and the loading indicator spins until that task finishes.
                    gameLoaded = false;
                    queueAction(2);
                    break;
                }
                case 2: {
                    enterMenu();
                    break;
                }
                case 3: {
                    GameMidlet.requestStop();
                    break;
                }
                case 4: {
                    try {
                        // On failure the image stays null and draw centres the text on the whole
                        // screen instead.
                        splashImage = GameScreen.loadImage(60);
                    } catch (Exception e) {
                        splashImage = null;
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (state >= 0) {
            stateElapsed += GameMidlet.timeInterval;
            stateTicks += GameMidlet.timeIntervalAux;
            switch (state) {
                case 0: {
                    switch (titleStep) {
                        case 0: {
                            // initialize runs on the first update of the title state, after the
                            // title image was loaded on entry.
                            initialize();
                            titleStep++;
                            break;
                        }
                        case 1: {
                            // Thresholds are stateElapsed milliseconds: the still image shows for
                            // 3 s and the animation runs until 6 s.
                            if (stateElapsed >= 3000) {
                                loadTitleAnimation(16777365, 16777342);
                                titleStep++;
                            }
                            break;
                        }
                        case 2: {
                            titleSpriteState = titleSprite.update(titleSpriteState, GameMidlet.timeIntervalAux);
                            if (stateElapsed >= 6000) {
                                pendingState = 2;
                                // Without sound and vibration, initialize has replaced both items
                                // of soundMenu by placeholders, so the main menu opens directly.
                                if (!soundAvailable && !vibrationAvailable) {
                                    returnMenu = 2;
                                } else {
                                    returnMenu = 1;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 1: {
                    // Play is updated only after the worker has set gameLoaded.
                    if (gameLoaded) {
                        if (mode == 0) {
                            SceneA.update();
                            break;
                        }
                        GameState.update();
                    }
                    break;
                }
                case 2: {
                    updateMenu();
                    break;
                }
                case 4: {
                    // The splash holds until any key is pressed or 5000 ms pass, then moves to
                    // splashNextState.
                    if (!GameScreen.anyKeyPressed && stateElapsed < 5000) {
                        break;
                    }
                    pendingState = splashNextState;
                    break;
                }
                default:
                    break;
            }
            updateSounds();
            if (loading) {
                updateSprite(13);
            }
        }
        // The soft-key sprites keep animating every frame, whatever state or overlay is active.
        int left = GameScreen.getCommand(0);
        int right = GameScreen.getCommand(1);
        if (left >= 0) {
            updateSprite(mapKey(left));
        }
        if (right >= 0) {
            updateSprite(mapKey(right));
        }
        // The shared repeat countdown runs every frame; releasing all keys clears repeatKey so the
        // next press fires at once.
        if (repeatTimer > 0) {
            repeatTimer -= GameMidlet.timeIntervalAux;
        }
        if (GameScreen.keysHeld == 0 && repeatKey != 0) {
            repeatKey = 0;
        }
    }

    /**
     * Paints the state screen, then the overlay, then the soft-key sprites. With an overlay open
     * the state screen is repainted only when redrawNeeded is set, for example when the overlay
     * opens or changes menu, so the overlay is drawn over the last painted game frame.
     */
    protected final void draw() {
        if (subState == 0 && state == 1) {
            int left = GameScreen.getCommand(0);
            int right = GameScreen.getCommand(1);
            if (overlayFrames++ == 3 && (left != 1 || right != 0)) {
                addCommand(0);
                addCommand(1);
            }
        } else {
            overlayFrames = 0;
        }
        CharCodec.setGraphics(GameScreen.graphics);
        resetViewport();
        if (state >= 0 && (subState < 0 || redrawNeeded)) {
            selectFont(1);
            switch (state) {
                case 0: {
                    resetViewport();
                    clearScreen(-1);
                    if (titleStep == 2) {
                        if (chipColor != null && chipColor.equals("us")) {
                            titleSprite.draw(titleSpriteState, titleFrames, centerX, centerY, 0);
                            break;
                        }
                        titleSprite.drawVariant(titleSpriteState, titleFrames, 0, centerX, centerY, 0);
                        break;
                    }
                    GameScreen.graphics.drawImage(titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 1: {
                    if (gameLoaded) {
                        if (mode == 0) {
                            SceneA.draw();
                            break;
                        }
                        GameState.draw();
                    }
                    break;
                }
                case 2: {
                    drawMenu();
                    break;
                }
                case 4: {
                    resetViewport();
                    clearScreen(-1);
                    if (splashImage != null) {
                        GameScreen.graphics.drawImage(splashImage, centerX - splashImage.getWidth() / 2, 0, 0);
                    }
                    selectFont(2);
                    // The text sits in the middle of the space below the image: with a 320-pixel
                    // view and a 120-pixel image, y = 120 + (320 − 120) / 2 = 220.
                    drawWrappedText(130, centerX, splashImage == null ? viewHeight / 2
                            : splashImage.getHeight() + (viewHeight - splashImage.getHeight()) / 2,
                            Graphics.HCENTER | Graphics.VCENTER, viewWidth);
                    break;
                }
                default:
                    break;
            }
            if (loading) {
                drawSprite(13, centerX, centerY);
            }
            redrawNeeded = false;
            // Cleared after the state layer; set again below before the overlay is drawn.
            drawingOverlay = false;
        }
        if (subState >= 0) {
            drawingOverlay = true;
            switch (subState) {
                case 0:
                    drawMenu();
                    break;
                default:
                    break;
            }
        }
        resetViewport();
        int left = GameScreen.getCommand(0);
        int right = GameScreen.getCommand(1);
        if (left >= 0) {
            // Soft-key sprites are anchored 15 pixels in from the bottom corners, after the
            // viewport has been reset to the full screen.
            drawSprite(mapKey(left), 15, viewHeight - 1);
        }
        if (right >= 0) {
            drawSprite(mapKey(right), viewWidth - 15, viewHeight - 1);
        }
    }

    /**
     * Runs after each frame to release what the previous overlay or state used, so the frame that
     * requested the change could still draw it.
     */
    protected final void afterDraw() {
        if (subState >= 0) {
            // A new overlay replaces the open one: the old one is finished here and update starts
            // the new one next frame on the same command level.
            if (pendingAction >= 0) {
                finishSub();
                return;
            }
            // -2 closes the overlay: the level is popped and the state's saved commands are shown
            // again. If a state change was requested at the same time, for example by confirming
            // quit, the state is released now as well, because the branch below is not reached in
            // this call.
            if (pendingAction == -2) {
                clearStack();
                commandStackTop -= 3;
                byte count = commandStack[commandStackTop];
                for (int ii = 0; ii < count; ii++) {
                    GameScreen.addCommand(commandStack[commandStackTop + 1 + ii]);
                }
                finishSub();
                subState = -1;
                pendingAction = -1;
                if (pendingState >= 0) {
                    exitState();
                    return;
                }
            }
        } else if (state >= 0 && pendingState >= 0) {
            exitState();
        }
    }

    /**
     * True on the first call while the key is held, again after 300 timeIntervalAux units, then
     * every 100. A single timer is shared by all keys: repeatKey only records that a hold has started.
     */
    public static boolean isKeyRepeated(int key) {
        if (matchesKey(key, GameScreen.keysHeld)) {
            if (repeatKey == 0) {
                repeatKey = key;
                repeatTimer = 300;
                return true;
            }
            // repeatTimer may have gone below zero between calls; any non-positive value counts as
            // due, and the next repeat is then 100 units away.
            if (repeatTimer <= 0) {
                repeatTimer = 100;
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyPressed(int key) {
        return matchesKey(key, GameScreen.keysPressed);
    }

    public static boolean isKeyHeld(int key) {
        return matchesKey(key, GameScreen.keysHeld);
    }

    /**
     * Maps logical keys 1–12 to masks of GameScreen key bits. Diagonal keys 7–10 also match when
     * the bits of their two straight neighbours are both held: key 7 (dx −1, dy −1 in
     * directionKeys) matches bit 4 alone or 0x8000 together with 0x2000, bits taken from the masks
     * of key 3 (dy −1) and key 5 (dx −1).
     */
    private static boolean matchesKey(int key, int keyBits) {
        switch (key) {
            case 1: {
                return 0 != (keyBits & 0x20040);
            }
            case 2: {
                return 0 != (keyBits & 2);
            }
            case 3: {
                return 0 != (keyBits & 0x8008);
            }
            case 4: {
                return 0 != (keyBits & 0x10200);
            }
            case 5: {
                return 0 != (keyBits & 0x2020);
            }
            case 6: {
                return 0 != (keyBits & 0x4080);
            }
            case 7: {
                return 0 != (keyBits & 4) || 0xa000 == (keyBits & 0xa000);
            }
            case 8: {
                return 0 != (keyBits & 0x10) || 0xc000 == (keyBits & 0xc000);
            }
            case 9: {
                return 0 != (keyBits & 0x100) || 0x12000 == (keyBits & 0x12000);
            }
            case 10: {
                return 0 != (keyBits & 0x400) || 0x14000 == (keyBits & 0x14000);
            }
            case 11: {
                return 0 != (keyBits & 0x1000);
            }
            case 12: {
                return 0 != (keyBits & 0x800);
            }
            default:
                return false;
        }
    }

    /**
     * Eight directions of three bytes each; index i reads key, dx and dy at 3i, 3i + 1 and 3i + 2.
     */
    public static int directionCount() {
        return directionKeys.length / 3;
    }

    public static int directionKey(int index) {
        return directionKeys[index * 3];
    }

    public static int directionDx(int index) {
        return directionKeys[index * 3 + 1];
    }

    public static int directionDy(int index) {
        return directionKeys[index * 3 + 2];
    }

    /**
     * Copies one option set into the settings used by the next round: 0 for menu 3's options, 1
     * for menu 4's.
     */
    private static void applyOptions(int which) {
        switch (which) {
            case 0: {
                mode = 0;
                // The offsets +2 and +4 are undone by enterMenu when the pause menu shows the
                // options again.
                opponent = fleetOpponentOption + 2;
                gameVariant = fleetGameOption + 4;
                // With fleetGameOption 0 the grid size is classicGridOption + 6 (6-8); otherwise
                // salvoGridOption 1 gives 9 and salvoGridOption 0 gives 7. enterMenu recovers
                // classicGridOption or salvoGridOption from gridSize.
                gridSize = fleetGameOption == 0 ? classicGridOption + 6 : salvoGridOption == 1 ? 9 : 7;
                firstCommander = firstCommanderOption;
                // With fleetOpponentOption 1, secondCommanderOption is drawn at random (0-3) on
                // every start. The menu skips item 10 in that case, so the player never sets it.
                if (fleetOpponentOption == 1) {
                    secondCommanderOption = randomBetween(0, 3);
                }
                secondCommander = secondCommanderOption;
                return;
            }
            case 1: {
                mode = 1;
                opponent = fourOpponentOption + 2;
                gameVariant = fourGameOption + 4;
                // The level option goes straight into GameState.level; enterMenu reads it back
                // from there.
                GameState.level = phoneLevelOption;
                // firstChipOption decides whether the side sprites are swapped. sidesSwapped holds the swap
                // currently in effect, so swapping happens only on a change; swapping twice would
                // restore the original.
                if (firstChipOption == 0) {
                    if (sidesSwapped) {
                        swapSideSprites();
                        sidesSwapped = false;
                        return;
                    }
                    break;
                }
                if (!sidesSwapped) {
                    swapSideSprites();
                    sidesSwapped = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restores the defaults of option set 0 or 1. It leaves skippedItems alone; the reset item in
     * updateMenu adjusts the skip bits itself.
     */
    private static void resetOptions(int which) {
        switch (which) {
            case 0: {
                fleetOpponentOption = 1;
                fleetGameOption = 0;
                classicGridOption = 0;
                salvoGridOption = 1;
                firstCommanderOption = 1;
                secondCommanderOption = 0;
                return;
            }
            case 1: {
                fourOpponentOption = 1;
                fourGameOption = 0;
                phoneLevelOption = 1;
                powerChipsOption = 0;
                // firstChipOption and secondChipOption start as opposites, and changeOption keeps them that way.
                firstChipOption = 0;
                secondChipOption = 1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * stats holds 14 stats for each of four players. With opponent 3, players 0 and 1 use
     * rows 2 and 3, so each layout keeps its own results. Player 1, stat 3 is index 17 normally
     * and 45 with opponent 3.
     */
    public static int getStat(int player, int index) {
        int offset = opponent == 3 ? 2 : 0;
        return stats[(player + offset) * 14 + index];
    }

    public static void setStat(int player, int index, int value) {
        int offset = opponent == 3 ? 2 : 0;
        stats[(player + offset) * 14 + index] = value;
    }

    /**
     * Adds one to the stat, choosing the row the same way as getStat.
     */
    public static void incrementStat(int player, int index, int unused) {
        int offset = opponent == 3 ? 2 : 0;
        stats[(player + offset) * 14 + index]++;
    }

    /**
     * Frame set slot of a sprite, the first value of its frameMap triple.
     */
    public static int spriteFrameSet(int id) {
        return frameMap[id * 3];
    }

    /**
     * Resets the tables of all 26 sound slots: no handle, nothing scheduled, loop count 1. Sprite
     * tables are not touched.
     */
    private static void resetSprites() {
        for (int ii = 0; ii < 26; ii++) {
            soundHandles[ii] = -1;
            soundDelays[ii] = -1;
            soundLoops[ii] = 1;
        }
    }

    /**
     * Releases a resource group; the ranges must match loadGroup: 0 frame sets 9–15 and sprites
     * 14–110; 1 frame sets 18–25 with sprites 111–163 plus frame set 27 with sprites 174–179; 2
     * frame sets 0–4 with sprites 0–10; 3 frame sets 5–8 with sprites 11–13; 4 frame set 26 with
     * sprites 164–173; 5, 6, 7 sound slots 0–2, 15–25 and 3–14.
     */
    public static void unloadGroup(int group) {
        switch (group) {
            case 0: {
                unloadResources(9, 7, 14, 97);
                return;
            }
            case 1: {
                unloadResources(18, 8, 111, 53);
                unloadResources(27, 1, 174, 6);
                return;
            }
            case 2: {
                unloadResources(0, 5, 0, 11);
                return;
            }
            case 3: {
                unloadResources(5, 4, 11, 3);
                return;
            }
            case 4: {
                unloadResources(26, 1, 164, 10);
                return;
            }
            case 5: {
                unloadSounds(0, 3);
                return;
            }
            case 6: {
                unloadSounds(15, 11);
                return;
            }
            case 7: {
                unloadSounds(3, 12);
                break;
            }
            default:
                break;
        }
    }

    /**
     * spriteStates go back to 1, the same value loadResources gives, so a reloaded sprite plays
     * from the start.
     */
    private static void unloadResources(int frameStart, int frameCount, int spriteStart, int spriteCount) {
        // Only the listed slots are cleared; another slot sharing the same object keeps its
        // reference.
        while (--frameCount >= 0) {
            frameSets[frameStart++] = null;
        }
        while (--spriteCount >= 0) {
            sprites[spriteStart] = null;
            spriteStates[spriteStart++] = 1;
        }
        GameMidlet.collectGarbage();
    }

    /**
     * Frees each slot's handle and clears its schedule and loop count, so loadSounds loads the
     * slot again next time.
     */
    private static void unloadSounds(int start, int count) {
        while (--count >= 0) {
            GameScreen.unloadSound(soundHandles[start]);
            soundHandles[start] = -1;
            soundDelays[start] = -1;
            soundLoops[start] = 1;
            start++;
        }
    }

    /**
     * Loads a resource group (ranges as in unloadGroup) and then calls GameScreen.finishLoading.
     * Filled slots are kept, so loading a group again only restarts its sprite animations; an
     * exception abandons the rest of the group and skips finishLoading, leaving later slots null.
     */
    public static void loadGroup(int group) {
        try {
            switch (group) {
                case 0: {
                    loadResources(9, 7, 14, 97);
                    break;
                }
                case 1: {
                    loadResources(18, 8, 111, 53);
                    loadResources(27, 1, 174, 6);
                    break;
                }
                case 2: {
                    loadResources(0, 5, 0, 11);
                    break;
                }
                case 3: {
                    loadResources(5, 4, 11, 3);
                    break;
                }
                case 4: {
                    loadResources(26, 1, 164, 10);
                    break;
                }
                case 5: {
                    loadSounds(0, 3);
                    break;
                }
                case 6: {
                    loadSounds(15, 11);
                    break;
                }
                case 7: {
                    loadSounds(3, 12);
                    break;
                }
                default:
                    break;
            }
            GameScreen.finishLoading();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads frame set slot 16 + index directly, outside any group; index 0 and 1 address the two
     * slots unloadExtraFrameSets clears. A failure leaves the slot unchanged.
     */
    public static void loadExtraFrameSet(int index) {
        try {
            frameSets[index + 16] = GameScreen.loadFrameSet(frameIds[index + 16], false);
        } catch (Exception e) {
            return;
        }
    }

    public static void unloadExtraFrameSets() {
        frameSets[16] = null;
        frameSets[17] = null;
    }

    /**
     * Fills empty slots only. A slot whose id matches the slot just before it reuses that object;
     * for sprites both the resource id and the load flag must match, as with sprites 3 and 4,
     * which share one Sprite but draw with frame sets 2 and 3.
     */
    private static void loadResources(int frameStart, int frameCount, int spriteStart, int spriteCount) throws IOException {
        for (int ii = frameStart; ii < frameStart + frameCount; ii++) {
            if (frameSets[ii] == null) {
                if (ii > 0 && frameSets[ii - 1] != null && frameIds[ii - 1] == frameIds[ii]) {
                    frameSets[ii] = frameSets[ii - 1];
                } else {
                    frameSets[ii] = GameScreen.loadFrameSet(frameIds[ii], false);
                }
            }
        }
        for (int ii = spriteStart; ii < spriteStart + spriteCount; ii++) {
            if (sprites[ii] == null) {
                if (ii > 0 && sprites[ii - 1] != null && frameMap[(ii - 1) * 3 + 1] == frameMap[ii * 3 + 1]
                        && frameMap[(ii - 1) * 3 + 2] == frameMap[ii * 3 + 2]) {
                    sprites[ii] = sprites[ii - 1];
                } else {
                    sprites[ii] = Sprite.load(frameMap[ii * 3 + 1], frameMap[ii * 3 + 2]);
                }
            }
            // The state reset also applies to sprites that were already loaded, restarting their
            // animations.
            spriteStates[ii] = 1;
        }
        GameMidlet.collectGarbage();
    }

    /**
     * Sound slot i uses soundTable[2i] as its resource id and soundTable[2i+1] as its load flag.
     * An id of -1 leaves the slot without sound. Consecutive slots with the same id share one
     * handle. Any scheduled play for a slot is dropped here.
     */
    private static void loadSounds(int start, int count) {
        while (--count >= 0) {
            if (soundHandles[start] < 0) {
                // start - 1 << 1 is (start − 1) × 2, since subtraction binds tighter than the
                // shift. Sharing needs the previous slot to hold a handle; slots 13 and 14, both
                // with id -1, stay without one.
                if (start > 0 && soundHandles[start - 1] >= 0 && soundTable[start - 1 << 1] == soundTable[start << 1]) {
                    soundHandles[start] = soundHandles[start - 1];
                } else if (soundTable[start << 1] >= 0) {
                    soundHandles[start] = GameScreen.loadSound(soundTable[start << 1], soundTable[(start << 1) + 1] == 1);
                }
            }
            soundDelays[start] = -1;
            soundLoops[start] = 1;
            start++;
        }
    }

    /**
     * Exchanges the frameMap triples of paired sprite ids (141/142, 143/144 to 151/152, 153/154,
     * 156/157, 160/161, 162/163, 164/165) and toggles frame set id 18, so applying it twice
     * restores the tables. Only the tables change: loaded sprites and frame sets keep their
     * objects until their slots are emptied and loaded again.
     */
    private static void swapSideSprites() {
        swapSprites(141, 142);
        swapSpriteRange(143, 151);
        swapSprites(153, 154);
        swapSprites(156, 157);
        swapSpriteRange(160, 164);
        // Slot 18 alternates between its two ids; any other value is left as it is.
        switch (frameIds[18]) {
            case 16777424: {
                frameIds[18] = 16777425;
                return;
            }
            case 16777425: {
                frameIds[18] = 16777424;
                break;
            }
            default:
                break;
        }
    }

    private static void swapSpriteRange(int first, int last) {
        for (int ii = first; ii <= last; ii += 2) {
            swapSprites(ii, ii + 1);
        }
    }

    /**
     * Swaps the three frameMap values of two sprite ids in place.
     */
    private static void swapSprites(int first, int second) {
        int firstBase = first * 3;
        int secondBase = second * 3;
        int frameSet = frameMap[firstBase];
        int resource = frameMap[firstBase + 1];
        int flag = frameMap[firstBase + 2];
        frameMap[firstBase] = frameMap[secondBase];
        frameMap[firstBase + 1] = frameMap[secondBase + 1];
        frameMap[firstBase + 2] = frameMap[secondBase + 2];
        frameMap[secondBase] = frameSet;
        frameMap[secondBase + 1] = resource;
        frameMap[secondBase + 2] = flag;
    }

    /**
     * soundDelays is a per-slot countdown in ms, -1 when nothing is pending. Once it drops below
     * zero the slot plays once with its loop count. A request for a slot with no handle stays
     * pending until loadSounds discards it.
     */
    private static void updateSounds() {
        for (int ii = 0; ii < 26; ii++) {
            if (soundHandles[ii] >= 0 && soundDelays[ii] >= 0) {
                soundDelays[ii] -= GameMidlet.timeInterval;
                if (soundDelays[ii] < 0) {
                    GameScreen.playSound(soundHandles[ii], soundLoops[ii]);
                    soundDelays[ii] = -1;
                }
            }
        }
        // Vibration requested during the frame is performed once and then forgotten; a value of 0
        // or below is dropped without vibrating.
        if (pendingVibration > 0) {
            GameScreen.vibrate(pendingVibration);
        }
        pendingVibration = 0;
    }

    /**
     * Even a delay of 0 waits for updateSounds. It fires on the first update whose timeInterval
     * takes the countdown below zero.
     */
    public static void scheduleSound(int sound, int loops, int delay) {
        // A new request for the same slot replaces any pending loop count and delay.
        soundLoops[sound] = loops;
        soundDelays[sound] = delay;
    }

    /**
     * Shortcuts for scheduleSound with no delay: a given loop count, or a single play.
     */
    public static void playSoundLooped(int sound, int loops) {
        scheduleSound(sound, loops, 0);
    }

    public static void playSound(int sound) {
        scheduleSound(sound, 1, 0);
    }

    /**
     * Stored only; the next updateSounds performs it.
     */
    public static void requestVibration(int duration) {
        pendingVibration = duration;
    }

    /**
     * Loads title image resource 56; failure stops the application.
     */
    private static void loadTitle(int unused) {
        try {
            titleImage = null;
            titleImage = GameScreen.loadImage(56);
        } catch (Exception e) {
            GameMidlet.requestStop();
        }
    }

    /**
     * If loading fails the application stops. titleSpriteState is the animation state passed to
     * draw.
     */
    private static void loadTitleAnimation(int frameSetId, int spriteId) {
        try {
            titleFrames = GameScreen.loadFrameSet(frameSetId, false);
            titleSprite = Sprite.load(spriteId, 0);
            titleSpriteState = 1;
        } catch (Exception e) {
            GameMidlet.requestStop();
        }
    }

    /**
     * One-time setup run from the title state: sound slots, resource groups 3, 2 and 5, the worker
     * thread, fonts, text pages, commands, option defaults, and the menu items that depend on
     * device features and the language count. A worker thread is created only when none exists
     * yet.
     */
    private static void initialize() {
        resetSprites();
        loadGroup(3);
        loadGroup(2);
        loadGroup(5);
        if (workerThread == null) {
            workerThread = new Thread(GameMidlet.instance);
            workerThread.start();
        }
        try {
            // Fonts may already exist from the language menu path in init, in which case loadFonts
            // returns at once; a failure here is ignored.
            loadFonts();
        } catch (Exception e) {
        }
        selectFont(1);
        CharCodec.loadPage(1);
        CharCodec.loadPage(2);
        loadCommandResources();
        resetOptions(0);
        resetOptions(1);
        soundAvailable = GameScreen.hasSound();
        vibrationAvailable = GameScreen.hasVibration();
        // Items for missing features are removed: removeItem replaces each by placeholder 50
        // together with a neighbouring separator.
        if (!soundAvailable) {
            removeItem(settingsMenu, 17);
            removeItem(soundMenu, 17);
        }
        if (!vibrationAvailable) {
            removeItem(settingsMenu, 18);
            removeItem(soundMenu, 18);
        }
        if (languageCount <= 1) {
            removeItem(settingsMenu, 52);
        }
        // With nothing left to configure, item 2, which opens menu 5, is removed from the main and
        // pause menus as well.
        if (!soundAvailable && !vibrationAvailable && languageCount <= 1) {
            removeItem(mainMenu, 2);
            removeItem(fleetPauseMenu, 2);
            removeItem(fourPauseMenu, 2);
        }
        buildAboutText();
        ExtrasMenu.init();
    }

    /**
     * Texts go into the single shared textBuffer, so each load replaces the last one.
     * Callers draw or measure before loading another. A set textLanguage reads the text from that
     * language instead of the current one.
     */
    private static void loadText(int id) {
        if (textLanguage >= 0) {
            CharCodec.getLanguageText(textLanguage, id, textBuffer);
            return;
        }
        CharCodec.getText(id, textBuffer);
    }

    /**
     * id packs the frame set slot above bit 8 and the frame in the low byte: 0x0603 draws frame 3
     * of frame set 6.
     */
    public static void drawFrame(int id, int x, int y) {
        FrameSet frames = frameSets[id >> 8];
        frames.drawMapped(id & 0xff, 0, x, y);
    }

    /**
     * Draws a sprite at its current animation state with the frame set its frameMap triple names;
     * both have to be loaded.
     */
    public static void drawSprite(int id, int x, int y) {
        FrameSet frames = frameSets[frameMap[id * 3]];
        sprites[id].draw(spriteStates[id], frames, x, y, 0);
    }

    /**
     * Same as drawSprite, passing a variant number to Sprite.drawVariant.
     */
    public static void drawSpriteVariant(int id, int variant, int x, int y, int unused) {
        FrameSet frames = frameSets[frameMap[id * 3]];
        sprites[id].drawVariant(spriteStates[id], frames, variant, x, y, 0);
    }

    /**
     * Advances the animations of the loaded sprites among ids 14–33 by one timeIntervalAux step.
     */
    public static void updateRangeSprites(int unused, int unused2) {
        for (int ii = 14; ii <= 33; ii++) {
            if (sprites[ii] != null) {
                spriteStates[ii] = sprites[ii].update(spriteStates[ii], GameMidlet.timeIntervalAux);
            }
        }
    }

    /**
     * Advances one sprite's animation; an unloaded sprite is ignored.
     */
    public static void updateSprite(int id) {
        if (sprites[id] != null) {
            spriteStates[id] = sprites[id].update(spriteStates[id], GameMidlet.timeIntervalAux);
        }
    }

    /**
     * Restarts a sprite's animation with the state returned by reset(0); an unloaded sprite is
     * ignored.
     */
    public static void resetSprite(int id) {
        if (sprites[id] != null) {
            spriteStates[id] = sprites[id].reset(0);
        }
    }

    /**
     * Whether sprite 21's animation is still playing; false while it is unloaded.
     */
    public static boolean isIndicatorPlaying(int unused) {
        if (sprites[21] != null) {
            return Sprite.playingFlag(spriteStates[21]) != 0;
        }
        return false;
    }

    /**
     * Writes the sprite's bounds into the caller's array at offset, in the layout of spriteBounds.
     */
    public static void getSpriteBounds(int id, int unused, int[] bounds, int offset) {
        FrameSet frames = frameSets[frameMap[id * 3]];
        sprites[id].getBounds(frames, 0, bounds, offset);
    }

    /**
     * Same as getSpriteBounds but into the shared spriteBounds, which the next call overwrites.
     */
    private static void loadSpriteBounds(int id, int unused) {
        FrameSet frames = frameSets[frameMap[id * 3]];
        sprites[id].getBounds(frames, 0, spriteBounds, 0);
    }

    /**
     * Clamps elapsed time to 0..duration: time 350, start 100, duration 200 gives 200, and time 50
     * gives 0.
     */
    private static int clampProgress(int time, int start, int duration) {
        int progress = time - start;
        if (progress < 0) {
            return 0;
        }
        if (progress > duration) {
            return duration;
        }
        return progress;
    }

    /**
     * Smoothstep in 16.16 fixed point: with r = 1 − progress, factor = 1 − (3r² − 2r³). At a
     * quarter, r = 0.75 gives 3 × 0.5625 − 2 × 0.421875 = 0.84375, so factor 0.15625, and from 0
     * with delta 100 yields 15. duration must be positive and below 32768, because the shifts are
     * done in int before widening.
     */
    public static int easeValue(int time, int start, int duration, int from, int delta) {
        long scaledProgress = clampProgress(time, start, duration) << 16;
        long scaledDuration = duration << 16;
        long remaining = (scaledDuration - scaledProgress << 16) / scaledDuration;
        long squared = remaining * remaining >> 16;
        long factor = 65536L - (3L * squared - 2L * (squared * remaining >> 16));
        return from + ((int) factor * delta >> 16);
    }

    /**
     * Linear interpolation truncated toward zero: time 50, duration 200, from 10, delta 40 gives
     * 10 + 40 × 50 / 200 = 20. duration must not be 0.
     */
    private static int lerpValue(int time, int start, int duration, int from, int delta) {
        return from + delta * clampProgress(time, start, duration) / duration;
    }

    /**
     * Quadratic curve from from through control to to, at the clamped progress.
     */
    private static int curveValue(int time, int start, int duration, int from, int control, int to) {
        return bezier(from, control, to, clampProgress(time, start, duration), duration);
    }

    public static void drawText(CompactText text, int x, int y, int anchor) {
        CharCodec.drawText(text, x, y, anchor);
    }

    /**
     * Loads text id into the shared textBuffer, honouring textLanguage, and draws it.
     */
    public static void drawTextId(int id, int x, int y, int anchor) {
        loadText(id);
        CharCodec.drawText(textBuffer, x, y, anchor);
    }

    /**
     * The result goes into the shared wrappedLines buffer, whose element 0 receives the line count
     * that drawWrappedText and itemHeight use.
     */
    private static void wrapText(CompactText text, int width) {
        CharCodec.wrapText(text, wrappedLines, width, (short) 124);
    }

    /**
     * Wraps text id to width and draws every wrapped line, starting at entry 1 of wrappedLines,
     * with the whole block placed by anchor.
     */
    public static void drawWrappedText(int id, int x, int y, int anchor, int width) {
        loadText(id);
        wrapText(textBuffer, width);
        CharCodec.drawLines(textBuffer, wrappedLines, 1, wrappedLines[0], x, y, anchor);
    }

    /**
     * Width in the current font of text id; the text stays in textBuffer afterwards.
     */
    private static int textWidth(int id) {
        loadText(id);
        return CharCodec.textWidth(textBuffer);
    }

    /**
     * Bounds value to min..max.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Adds delta and wraps once into 0..max: value 0, delta −1, max 3 gives 3, and value 3, delta
     * 1 gives 0. |delta| must not exceed max + 1 for the result to land in range.
     */
    public static int wrap(int value, int delta, int min, int max) {
        int result = value + delta;
        if (result < 0) {
            result += max + 1;
        } else if (result > max) {
            result -= max + 1;
        }
        return result;
    }

    /**
     * Fills pattern with the two texts through CompactText.format.
     */
    private static CompactText format(CompactText pattern, CompactText first, CompactText second) {
        return pattern.format(new CompactText[]{first, second});
    }

    /**
     * Minutes within the hour: 125000 ms gives 2 minutes, and seconds gives 5.
     */
    private static int minutes(int millis) {
        return millis / 60000 % 60;
    }

    private static int seconds(int millis) {
        return millis / 1000 % 60;
    }

    /**
     * Writes n with at least two digits: 7 becomes 07, 0 becomes 00 and 123 stays 123; a negative
     * number gets its minus sign before the padding, so −5 becomes −05.
     */
    private static CompactText formatNumber(int n, CompactText unused, int minDigits) {
        CompactText buffer = new CompactText(16, 0);
        buffer.setLength(0);
        if (n < 0) {
            buffer.appendString("-");
            n = -n;
        }
        int digits = 0;
        int rest = n;
        do {
            rest /= 10;
            digits++;
        } while (rest != 0);
        for (int ii = 2 - digits; ii > 0; ii--) {
            buffer.appendInt(0);
        }
        buffer.appendInt(n);
        return buffer;
    }

    /**
     * Allocates the box storage, room for six keyframes and eight items; it must come before
     * setupBox and addBoxItem, and closeBox releases it.
     */
    public static void openBox() {
        boxHasText = false;
        clipBuffer = new int[4];
        boxKeyframes = new int[30];
        boxItems = new int[136];
        boxItemCount = 0;
    }

    /**
     * Releases the box storage and, when a text item exists, the shared scroll state with it.
     */
    public static void closeBox() {
        clipBuffer = null;
        clearBoxItems();
        boxItems = null;
        boxKeyframes = null;
    }

    /**
     * Advances the box animation. Phases 0–5 interpolate towards their keyframe and move on once
     * its duration has passed; after phase 2 come 7 (items reveal for boxOpenDuration) and 6
     * (open), then 8 (items hide for boxCloseDuration), 3–5 and finally -1. SceneA.onBoxStep is
     * called after each interpolated step.
     */
    public static void updateBox() {
        boxPhaseTime += GameMidlet.timeIntervalAux;
        switch (boxPhase) {
            case -1:
                return;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // skip keyframes without duration
                while (boxPhase >= 0 && boxPhase <= 5 && boxKeyframes[boxPhase * 5] == 0) {
                    // Zero-length keyframes are passed over at once; setBoxPhase snaps the box to
                    // each skipped keyframe's rectangle, and skipping phase 5 closes the box.
                    if (boxPhase == 2) {
                        setBoxPhase(7);
                        continue;
                    }
                    if (boxPhase == 5) {
                        setBoxPhase(-1);
                        continue;
                    }
                    setBoxPhase(boxPhase + 1);
                }
                if (boxPhase >= 0 && boxPhase <= 5) {
                    break;
                }
                return;
            }
            case 6: {
                // Phase 6 ends by itself only when every item is a sprite whose animation has
                // stopped; a text item sets done to false and keeps the box open until hideBox.
                boolean done = true;
                for (int ii = (boxItemCount - 1) * 17; ii >= 0; ii -= 17) {
                    if (boxItems[ii] == 1) {
                        int spriteState = boxItems[ii + 16];
                        if (Sprite.playingFlag(spriteState) != 0) {
                            boxItems[ii + 16] = sprites[boxItems[ii + 1]].update(spriteState, GameMidlet.timeIntervalAux);
                            done = false;
                        }
                    } else {
                        done = false;
                    }
                }
                if (done) {
                    setBoxPhase(8);
                }
                return;
            }
            case 7: {
                if (boxPhaseTime >= boxOpenDuration) {
                    setBoxPhase(6);
                }
                return;
            }
            case 8: {
                if (boxPhaseTime >= boxCloseDuration) {
                    setBoxPhase(3);
                }
                return;
            }
            default:
                break;
        }
        // Each phase interpolates from the rectangle captured when it began to its own keyframe
        // over that keyframe's duration.
        int base = boxPhase * 5;
        if (curvedMove && (boxPhase == 1 || boxPhase == 4)) {
            int controlX;
            int controlY;
            if (boxPhase == 1) {
                controlX = curveOpenX;
                controlY = curveOpenY;
            } else {
                controlX = curveCloseX;
                controlY = curveCloseY;
            }
            // curvePoint bends the move through the opening or closing control point.
            boxX = curvePoint(boxFromX, boxKeyframes[base + 1], controlX, boxPhaseTime, boxKeyframes[base]);
            boxY = curvePoint(boxFromY, boxKeyframes[base + 2], controlY, boxPhaseTime, boxKeyframes[base]);
        } else {
            boxX = lerpValue(boxPhaseTime, 0, boxKeyframes[base], boxFromX, boxKeyframes[base + 1] - boxFromX);
            boxY = lerpValue(boxPhaseTime, 0, boxKeyframes[base], boxFromY, boxKeyframes[base + 2] - boxFromY);
        }
        if (easedResize) {
            boxWidth = easeValue(boxPhaseTime, 0, boxKeyframes[base], boxFromWidth, boxKeyframes[base + 3] - boxFromWidth);
            boxHeight = easeValue(boxPhaseTime, 0, boxKeyframes[base], boxFromHeight, boxKeyframes[base + 4] - boxFromHeight);
        } else {
            boxWidth = lerpValue(boxPhaseTime, 0, boxKeyframes[base], boxFromWidth, boxKeyframes[base + 3] - boxFromWidth);
            boxHeight = lerpValue(boxPhaseTime, 0, boxKeyframes[base], boxFromHeight, boxKeyframes[base + 4] - boxFromHeight);
        }
        // Overshooting time is not carried over: setBoxPhase snaps to the keyframe and the next
        // phase starts at 0.
        if (boxPhaseTime >= boxKeyframes[base]) {
            if (boxPhase == 2) {
                setBoxPhase(7);
            } else if (boxPhase == 5) {
                setBoxPhase(-1);
            } else {
                setBoxPhase(boxPhase + 1);
            }
        }
        SceneA.onBoxStep();
    }

    /**
     * Draws the box frame at its anchored position, then its items, last added first. A box 100
     * wide with border 2 has an inner area starting at x + 4 that is 100 − 2 − 4 − 2 = 92 wide.
     * Each item is drawn with the viewport set to that inner area, so item positions are relative
     * to it.
     */
    public static void drawBox() {
        if (boxPhase == -1) {
            return;
        }
        int x = boxX;
        int y = boxY;
        // boxX and boxY give the anchor point; these steps turn it into the top-left corner.
        if ((boxAnchor & Graphics.HCENTER) != 0) {
            x -= boxWidth >> 1;
        } else if ((boxAnchor & Graphics.RIGHT) != 0) {
            x -= boxWidth;
        }
        if ((boxAnchor & Graphics.VCENTER) != 0) {
            y -= boxHeight >> 1;
        } else if ((boxAnchor & Graphics.BOTTOM) != 0) {
            y -= boxHeight;
        }
        setColor(boxFillColor);
        GameScreen.graphics.fillRect(x + 1, y + 1, boxWidth - 2, boxHeight - 2);
        GameScreen.setFillColor(boxInnerColor);
        GameScreen.fillRect(x + 1 + boxBorderSize + 1, y + 1 + boxBorderSize + 1,
                boxWidth - 2 - (boxBorderSize << 1) - 2, boxHeight - 2 - (boxBorderSize << 1) - 2);
        setColor(boxBorderColor);
        GameScreen.graphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        GameScreen.graphics.drawRect(x + 1 + boxBorderSize, y + 1 + boxBorderSize,
                boxWidth - 2 - (boxBorderSize << 1) - 1, boxHeight - 2 - (boxBorderSize << 1) - 1);
        int[] inner = {x + 1 + boxBorderSize + 1, y + 1 + boxBorderSize + 1, boxWidth - 2 - (boxBorderSize << 1) - 2,
                boxHeight - 2 - (boxBorderSize << 1) - 2};
        for (int ii = (boxItemCount - 1) * 17; ii >= 0; ii -= 17) {
            // While the box itself opens (phases 0–2), items with an opening effect are hidden,
            // and while it closes (3–5), items with a closing effect; items with effect 0 show
            // throughout.
            if ((boxPhase < 0 || boxPhase > 2 || boxItems[ii + 9] == 0)
                    && (boxPhase < 3 || boxPhase > 5 || boxItems[ii + 12] == 0)) {
                viewX = inner[0];
                viewY = inner[1];
                viewWidth = inner[2];
                viewHeight = inner[3];
                GameScreen.setViewport(viewX, viewY, viewWidth, viewHeight);
                centerX = viewWidth / 2;
                centerY = viewHeight / 2;
                // Phases 7 and 8 clip each item to an animated rectangle; offset 3 switches from
                // the opening fields (+9 to +11) to the closing ones (+12 to +14).
                if (boxPhase == 7 || boxPhase == 8) {
                    int offset = boxPhase == 7 ? 0 : 3;
                    if (boxItems[ii + offset + 11] > 0) {
                        // clip the item to its reveal or hide effect
                        int[] out = clipBuffer;
                        // The rectangle is relative to the item's clip origin; its start and end
                        // values depend on the effect and on revealing or hiding.
                        int width = boxItems[ii + 2];
                        int height = boxItems[ii + 3];
                        int duration = boxItems[ii + offset + 11];
                        int delay = boxItems[ii + offset + 10];
                        int effect = boxItems[ii + offset + 9];
                        int reveal = boxPhase == 7 ? 1 : 0;
                        int curve = boxItems[ii + 15];
                        int fromX = 0;
                        int toX = 0;
                        int fromY = 0;
                        int toY = 0;
                        int fromWidth = width;
                        int toWidth = width;
                        int fromHeight = height;
                        int toHeight = height;
                        // Effects 2–4 change only x and width, effects 5–7 only y and height.
                        // Revealing starts from zero size, hiding ends at zero size, and the start
                        // or end offset of 0, the full size or half of it places the moving edge.
                        // Other effect values keep the full rectangle.
                        switch (effect) {
                            case 2:
                                if (reveal != 0) {
                                    fromWidth = 0;
                                    break;
                                }
                                toX = width;
                                toWidth = 0;
                                break;
                            case 3:
                                if (reveal != 0) {
                                    fromX = width;
                                    fromWidth = 0;
                                    break;
                                }
                                toWidth = 0;
                                break;
                            case 4:
                                if (reveal != 0) {
                                    fromX = width >> 1;
                                    fromWidth = 0;
                                    break;
                                }
                                toX = width >> 1;
                                toWidth = 0;
                                break;
                            case 5:
                                if (reveal != 0) {
                                    fromHeight = 0;
                                    break;
                                }
                                toHeight = 0;
                                break;
                            case 6:
                                if (reveal != 0) {
                                    fromY = height;
                                    fromHeight = 0;
                                    break;
                                }
                                toHeight = 0;
                                break;
                            case 7:
                                if (reveal != 0) {
                                    fromY = height >> 1;
                                    fromHeight = 0;
                                    break;
                                }
                                toY = height >> 1;
                                toHeight = 0;
                                break;
                            default:
                                break;
                        }
                        // curve 0 interpolates linearly, any other value eases.
                        if (curve == 0) {
                            out[0] = lerpValue(boxPhaseTime, delay, duration, fromX, toX - fromX);
                            out[1] = lerpValue(boxPhaseTime, delay, duration, fromY, toY - fromY);
                            out[2] = lerpValue(boxPhaseTime, delay, duration, fromWidth, toWidth - fromWidth);
                            out[3] = lerpValue(boxPhaseTime, delay, duration, fromHeight, toHeight - fromHeight);
                        } else {
                            out[0] = easeValue(boxPhaseTime, delay, duration, fromX, toX - fromX);
                            out[1] = easeValue(boxPhaseTime, delay, duration, fromY, toY - fromY);
                            out[2] = easeValue(boxPhaseTime, delay, duration, fromWidth, toWidth - fromWidth);
                            out[3] = easeValue(boxPhaseTime, delay, duration, fromHeight, toHeight - fromHeight);
                        }
                        GameScreen.graphics.clipRect(clipBuffer[0] + boxItems[ii + 6], clipBuffer[1] + boxItems[ii + 7],
                                clipBuffer[2], clipBuffer[3]);
                    }
                }
                // Text items draw the shared scroll. While the pause menu is open that scroll
                // holds the menu's text, so box text is skipped; finishMenu rebuilds it
                // afterwards.
                if (boxItems[ii] == 0) {
                    if (subState != 0) {
                        drawScroll();
                    }
                } else {
                    // Sprite items are clipped to their own rectangle and drawn at their anchor
                    // point with their own animation state.
                    GameScreen.graphics.clipRect(boxItems[ii + 6], boxItems[ii + 7], boxItems[ii + 2], boxItems[ii + 3]);
                    sprites[boxItems[ii + 1]].draw(boxItems[ii + 16], frameSets[frameMap[boxItems[ii + 1] * 3]],
                            boxItems[ii + 4], boxItems[ii + 5], 0);
                }
            }
        }
    }

    /**
     * Starts opening from phase 0; sprite items restart their animations there.
     */
    public static final void showBox() {
        setBoxPhase(0);
    }

    /**
     * Jumps to hiding the items from whatever phase the box is in; a box still in phases 0–5 first
     * snaps to that keyframe's rectangle.
     */
    public static final void hideBox() {
        setBoxPhase(8);
    }

    /**
     * True only while the box is fully open with its items shown (phase 6).
     */
    public static final boolean isBoxShown() {
        return boxPhase == 6;
    }

    public static final boolean isBoxClosed() {
        return boxPhase == -1;
    }

    /**
     * Entering phase 0 restarts the sprite items. Leaving a keyframe phase snaps the box to that
     * keyframe's rectangle, so a late frame cannot leave it short, and that rectangle becomes the
     * start of the new phase.
     */
    private static void setBoxPhase(int phase) {
        if (phase == 0) {
            for (int ii = (boxItemCount - 1) * 17; ii >= 0; ii -= 17) {
                if (boxItems[ii] == 1) {
                    boxItems[ii + 16] = sprites[boxItems[ii + 1]].reset(0);
                }
            }
        }
        if (boxPhase >= 0 && boxPhase <= 5) {
            int base = boxPhase * 5;
            boxX = boxKeyframes[base + 1];
            boxY = boxKeyframes[base + 2];
            boxWidth = boxKeyframes[base + 3];
            boxHeight = boxKeyframes[base + 4];
        }
        boxFromX = boxX;
        boxFromY = boxY;
        boxFromWidth = boxWidth;
        boxFromHeight = boxHeight;
        boxPhase = phase;
        boxPhaseTime = 0;
    }

    /**
     * Forgets all items and their timings, releasing the scroll when a text item was set; the box
     * rectangle and phase are kept.
     */
    public static void clearBoxItems() {
        boxOpenDuration = 0;
        boxCloseDuration = 0;
        if (boxHasText) {
            clearScroll();
            boxTextId = -1;
        }
        boxItemCount = 0;
    }

    /**
     * Prepares a closed box with no items at the given rectangle, with style as an offset into
     * boxStyles (0, 33, …). Opening runs keyframe 0 from the style's start point at a scaled size,
     * 1 to the final position and 2 to the final size; closing runs 3 at a scaled size, 4 to the
     * style's end point and 5 to zero size there.
     */
    public static void setupBox(int x, int y, int width, int height, int unused, int style) {
        boxHasText = false;
        boxOpenDuration = 0;
        boxCloseDuration = 0;
        boxKeyframes[0] = 0;
        boxKeyframes[1] = x;
        boxKeyframes[2] = y;
        boxKeyframes[3] = width;
        boxKeyframes[4] = height;
        boxAnchor = Graphics.HCENTER | Graphics.VCENTER;
        boxBaseX = x;
        boxBaseY = y;
        boxBaseWidth = width;
        boxBaseHeight = height;
        boxX = boxBaseX;
        boxY = boxBaseY;
        boxWidth = boxBaseWidth;
        boxHeight = boxBaseHeight;
        curveOpenX = boxBaseX;
        curveOpenY = boxBaseY;
        curveCloseX = boxBaseX;
        curveCloseY = boxBaseY;
        curvedMove = false;
        easedResize = false;
        setBoxPhase(-1);
        boxInnerColor = boxStyles[style + 6];
        boxFillColor = boxStyles[style + 7];
        boxBorderColor = boxStyles[style + 8];
        boxBorderSize = boxStyles[style + 5];
        // opening keyframes
        boxKeyframes[0] = boxStyles[style + 9];
        boxKeyframes[1] = boxStyles[style + 16];
        boxKeyframes[2] = boxStyles[style + 17];
        // Sizes scale by a 16.16 factor with 32768 added before the shift: a 200-pixel base width
        // with 8192 gives exactly 25, and 203 pixels give 25.375, which becomes 25.
        boxKeyframes[3] = boxBaseWidth * boxStyles[style + 10] + 32768 >> 16;
        boxKeyframes[4] = boxBaseHeight * boxStyles[style + 11] + 32768 >> 16;
        boxKeyframes[5] = boxStyles[style + 12];
        boxKeyframes[6] = boxBaseX;
        boxKeyframes[7] = boxBaseY;
        boxKeyframes[8] = boxBaseWidth * boxStyles[style + 13] + 32768 >> 16;
        boxKeyframes[9] = boxBaseHeight * boxStyles[style + 14] + 32768 >> 16;
        boxKeyframes[10] = boxStyles[style + 15];
        boxKeyframes[11] = boxBaseX;
        boxKeyframes[12] = boxBaseY;
        boxKeyframes[13] = boxBaseWidth;
        boxKeyframes[14] = boxBaseHeight;
        // The box starts at the style's start point with zero size, so phase 0 grows it from
        // there.
        boxX = boxStyles[style + 16];
        boxY = boxStyles[style + 17];
        boxWidth = 0;
        boxHeight = 0;
        curveOpenX = boxStyles[style + 18];
        curveOpenY = boxStyles[style + 19];
        // closing keyframes
        boxKeyframes[15] = boxStyles[style + 20];
        boxKeyframes[16] = boxBaseX;
        boxKeyframes[17] = boxBaseY;
        boxKeyframes[18] = boxBaseWidth * boxStyles[style + 21] + 32768 >> 16;
        boxKeyframes[19] = boxBaseHeight * boxStyles[style + 22] + 32768 >> 16;
        boxKeyframes[20] = boxStyles[style + 23];
        boxKeyframes[21] = boxStyles[style + 27];
        boxKeyframes[22] = boxStyles[style + 28];
        boxKeyframes[23] = boxBaseWidth * boxStyles[style + 24] + 32768 >> 16;
        boxKeyframes[24] = boxBaseHeight * boxStyles[style + 25] + 32768 >> 16;
        boxKeyframes[25] = boxStyles[style + 26];
        boxKeyframes[26] = boxStyles[style + 27];
        boxKeyframes[27] = boxStyles[style + 28];
        boxKeyframes[28] = 0;
        boxKeyframes[29] = 0;
        curveCloseX = boxStyles[style + 29];
        curveCloseY = boxStyles[style + 30];
        // The last two style ints are flags: +32 curves the moves, +31 eases the resizes.
        curvedMove = boxStyles[style + 32] == 1;
        easedResize = boxStyles[style + 31] == 1;
    }

    /**
     * Rebuilds the shared scroll from the saved text item with a fresh copy of its text; does
     * nothing when no text item is set.
     */
    private static void setupBoxText() {
        if (boxTextId >= 0) {
            setupScroll(boxTextWidth, boxTextHeight, boxTextX, boxTextY, boxTextAnchor,
                    CharCodec.getText(boxTextId, null), boxTextFont, boxTextAlign);
        }
    }

    /**
     * Adds an item laid out inside the inner area of the base rectangle; items beyond eight are
     * ignored. type is 0 here, so every item added is text and sets up the box scroll. With style
     * 0 and a 92-pixel inner width the item is 90 wide, anchored at x = 46, and its clip starts at
     * 46 − 45 = 1.
     */
    public static void addBoxItem(int reserved, int textId, int style) {
        int widthScale = boxItemStyles[style];
        int heightScale = boxItemStyles[style + 1];
        int widthAdd = boxItemStyles[style + 2];
        int heightAdd = boxItemStyles[style + 3];
        int xScale = boxItemStyles[style + 4];
        int yScale = boxItemStyles[style + 5];
        int xAdd = boxItemStyles[style + 6];
        int yAdd = boxItemStyles[style + 7];
        int anchor = boxItemStyles[style + 8];
        int openEffect = boxItemStyles[style + 9];
        int openDelay = boxItemStyles[style + 10];
        int openDuration = boxItemStyles[style + 11];
        int closeEffect = boxItemStyles[style + 12];
        int closeDelay = boxItemStyles[style + 13];
        int closeDuration = boxItemStyles[style + 14];
        int curve = boxItemStyles[style + 15];
        int align = boxItemStyles[style + 16];
        Object font = fonts[boxItemStyles[style + 17]];
        int type = 0;
        if (boxItemCount != 8) {
            int innerWidth = boxBaseWidth - 2 - (boxBorderSize << 1) - 2;
            int innerHeight = boxBaseHeight - 2 - (boxBorderSize << 1) - 2;
            int base = boxItemCount * 17;
            boxItems[base] = type;
            boxItems[base + 1] = textId;
            boxItems[base + 2] = (innerWidth * widthScale + 32768 >> 16) + widthAdd;
            boxItems[base + 3] = (innerHeight * heightScale + 32768 >> 16) + heightAdd;
            boxItems[base + 4] = (innerWidth * xScale + 32768 >> 16) + xAdd;
            boxItems[base + 5] = (innerHeight * yScale + 32768 >> 16) + yAdd;
            boxItems[base + 8] = anchor;
            boxItems[base + 9] = openEffect;
            boxItems[base + 10] = openDelay;
            boxItems[base + 11] = openDuration;
            boxItems[base + 12] = closeEffect;
            boxItems[base + 13] = closeDelay;
            boxItems[base + 14] = closeDuration;
            boxItems[base + 15] = curve;
            // The longest delay + duration among the items sets how long phases 7 and 8 last.
            boxOpenDuration = Math.max(boxOpenDuration, openDelay + openDuration);
            boxCloseDuration = Math.max(boxCloseDuration, closeDelay + closeDuration);
            // Anchor flags move the anchor point by half or all of the inner size; the clip origin
            // at +6 and +7 then becomes the item's top-left corner.
            if ((anchor & Graphics.HCENTER) != 0) {
                boxItems[base + 4] += innerWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                boxItems[base + 4] += innerWidth;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                boxItems[base + 5] += innerHeight >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                boxItems[base + 5] += innerHeight;
            }
            boxItems[base + 6] = boxItems[base + 4];
            boxItems[base + 7] = boxItems[base + 5];
            int shiftX = 0;
            int shiftY = 0;
            if ((anchor & Graphics.HCENTER) != 0) {
                shiftX = boxItems[base + 2] >> 1;
                boxItems[base + 6] -= shiftX;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                shiftX = boxItems[base + 2];
                boxItems[base + 6] -= shiftX;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                shiftY = boxItems[base + 3] >> 1;
                boxItems[base + 7] -= shiftY;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                shiftY = boxItems[base + 3];
                boxItems[base + 7] -= shiftY;
            }
            if (type == 0) {
                boxHasText = true;
                boxTextWidth = boxItems[base + 2];
                boxTextHeight = boxItems[base + 3];
                // Adding the shift back gives the anchor point again, because setupScroll resolves
                // the anchor itself.
                boxTextX = boxItems[base + 6] + shiftX;
                boxTextY = boxItems[base + 7] + shiftY;
                boxTextAnchor = anchor;
                boxTextId = textId;
                boxTextFont = font;
                boxTextAlign = align;
                setupBoxText();
            } else {
                if ((anchor & Graphics.LEFT) != 0) {
                    boxItems[base + 4] -= innerWidth >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    boxItems[base + 4] += innerWidth >> 1;
                }
                if ((anchor & Graphics.TOP) != 0) {
                    boxItems[base + 5] -= innerHeight;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    boxItems[base + 5] -= innerHeight >> 1;
                }
            }
            boxItemCount++;
        }
    }

    /**
     * Allocates a fresh list buffer and empties it.
     */
    public static void openList(int capacity) {
        listBuffer = new int[6];
        listCount = 0;
    }

    public static void closeList() {
        listBuffer = null;
    }

    public static void clearList() {
        listCount = 0;
    }

    /**
     * Places a scroll area from an anchor point and wraps text to its width in font. When the text
     * is taller than the area it is wrapped again 10 pixels narrower to leave room for the bar: 20
     * lines of 12 pixels make 240, more than a 176-pixel area, so the bar appears. Scrolling
     * restarts at the top.
     */
    private static void setupScroll(int width, int height, int x, int y, int anchor, CompactText text, Object font,
            int align) {
        scrollWidth = width;
        scrollHeight = height;
        scrollX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            scrollX -= scrollWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            scrollX -= scrollWidth;
        }
        scrollY = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            scrollY -= scrollHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            scrollY -= scrollHeight;
        }
        scrollText = text;
        scrollFont = font;
        CharCodec.setFont(font);
        scrollAlign = align;
        scrollLines = CharCodec.wrapText(text, null, scrollWidth, (short) 124);
        scrollContentHeight = scrollLines[0] * CharCodec.lineHeight();
        scrollBarVisible = scrollHeight < scrollContentHeight;
        if (scrollBarVisible) {
            // rewrap narrower to leave room for the scroll bar
            scrollLines = CharCodec.wrapText(text, null, scrollWidth - 10, (short) 124);
            scrollContentHeight = scrollLines[0] * CharCodec.lineHeight();
            scrollBarSide = 0;
            scrollUpIcon = -1;
            scrollDownIcon = -1;
        }
        // scrollOffset is in 16.16 pixels. scrollStep moves 196/65536 of a line per
        // timeIntervalAux unit, about 3 lines per 1000 units.
        scrollStep = 196 * CharCodec.lineHeight();
        scrollOffset = 0;
    }

    private static void clearScroll() {
        scrollLines = null;
        scrollText = null;
        scrollFont = null;
        scrollBarVisible = false;
    }

    private static void drawScroll() {
        // translate moves the origin to the area's corner, so the clip and the text use area
        // coordinates.
        GameScreen.graphics.translate(scrollX, scrollY);
        GameScreen.graphics.clipRect(0, 0, scrollWidth, scrollHeight);
        CharCodec.setFont(scrollFont);
        int offset = scrollOffset + 32768 >> 16;
        int lineOffset = offset % CharCodec.lineHeight();
        int textX = 0;
        int textY = -lineOffset;
        if ((scrollAlign & Graphics.HCENTER) != 0) {
            textX = scrollWidth >> 1;
        } else if ((scrollAlign & Graphics.RIGHT) != 0) {
            textX = scrollWidth;
        }
        int alignShift = 0;
        if ((scrollAlign & Graphics.VCENTER) != 0) {
            textY += scrollHeight >> 1;
            alignShift = Math.max(0, scrollContentHeight - scrollHeight) >> 1;
        } else if ((scrollAlign & Graphics.BOTTOM) != 0) {
            textY += scrollHeight;
            alignShift = Math.max(0, scrollContentHeight - scrollHeight);
        }
        int firstLine = offset / CharCodec.lineHeight();
        int lineCount = Math.min(scrollLines[0] - firstLine,
                (scrollHeight + lineOffset + CharCodec.lineHeight() - 1) / CharCodec.lineHeight());
        CharCodec.drawLines(scrollText, scrollLines, firstLine + 1, lineCount, textX, textY + alignShift, scrollAlign);
        if (scrollBarVisible) {
            int barX = 10;
            if (scrollBarSide == 0) {
                barX = scrollWidth;
            }
            // The bar leaves 10 pixels at each end; the thumb's height is the visible share of the
            // content and its top the scrolled share, rounded up. With a 176-pixel area and 240
            // pixels of content the bar is 156 long, the thumb 156 × 176 / 240 = 114, and at the
            // last offset, 64, its top is 42.
            int barHeight = scrollHeight - 20;
            setColor(-5599152);
            GameScreen.graphics.fillRect(barX - 7, 10, 4, barHeight);
            int thumbY = (barHeight * offset + scrollContentHeight - 1) / scrollContentHeight;
            int thumbHeight = barHeight * scrollHeight / scrollContentHeight;
            setColor(-2052000);
            GameScreen.graphics.fillRect(barX - 7, thumbY + 10, 4, thumbHeight);
            if (scrollUpIcon >= 0 && scrollDownIcon >= 0) {
                drawSprite(scrollUpIcon, barX - 5, 8);
                drawSprite(scrollDownIcon, barX - 5, scrollHeight);
            }
        }
    }

    public static void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Moves by direction × scrollStep × time in 16.16 pixels and clamps to the scrollable range;
     * when the content fits the upper bound is negative and the result stays 0. With line height
     * 12, 50 units move 196 × 12 × 50 = 117600, about 1.8 pixels.
     */
    public static void scroll(int time, int direction) {
        scrollOffset = Math.max(0, Math.min(scrollContentHeight - scrollHeight << 16,
                scrollOffset + direction * scrollStep * time));
    }

    /**
     * Menu 2 slides its items in; leaving menu 2 first slides its items out and switches in
     * updateMenu; any other change is immediate.
     */
    public static void openMenu(int menu) {
        if (menu == 2) {
            menuTransition = 0;
            transitionTime = 0;
            setMenu(2);
            return;
        }
        if (menuId == 2) {
            // let the main menu slide out first
            menuTransition = 1;
            transitionTime = 0;
            nextMenuId = menu;
            return;
        }
        menuTransition = -1;
        setMenu(menu);
    }

    /**
     * Installs a menu: releases the previous scroll and commands, chooses items and soft keys, and
     * selects the first selectable item. Inside an overlay it also asks for the game screen and
     * the overlay background to be repainted.
     */
    private static void setMenu(int menu) {
        clearScroll();
        clearStack();
        menuId = menu;
        menuTime = 0;
        // Menus 12 and up are dialogs drawn over play and leave menuRepaint alone.
        if (menu < 12) {
            menuRepaint = true;
        }
        if (subState >= 0) {
            redrawNeeded = true;
            promptRepaint = true;
        }
        switch (menu) {
            case 0: {
                menuItems = languageMenu;
                addCommand(0);
                break;
            }
            case 1: {
                menuItems = soundMenu;
                addCommand(0);
                break;
            }
            case 2: {
                menuItems = mainMenu;
                updateExtrasItem();
                addCommand(0);
                // Menu music starts only if slot 0 has a resource id and is not already scheduled.
                if (!musicPlaying && soundTable[0] >= 0) {
                    scheduleSound(0, -1, 0);
                    musicPlaying = true;
                }
                break;
            }
            case 3: {
                menuItems = fleetOptionsMenu;
                addCommand(3);
                addCommand(1);
                break;
            }
            case 4: {
                menuItems = fourOptionsMenu;
                addCommand(3);
                addCommand(1);
                break;
            }
            case 5: {
                menuItems = settingsMenu;
                addCommand(0);
                addCommand(1);
                break;
            }
            case 6: {
                menuItems = fleetHelpMenu;
                helpPage = 0;
                addCommand(5);
                addCommand(1);
                // Help text scrolls in a 176-pixel area with its top at y 112 and 19 pixels free
                // at each side; page 0's body is entry 1 of the page pairs.
                setupScroll(viewWidth - 19 - 19, 176, viewWidth >> 1, 112, Graphics.TOP | Graphics.HCENTER,
                        CharCodec.getText(fleetHelpPages[1], null), fonts[0], Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 7: {
                menuItems = fourHelpMenu;
                helpPage = 0;
                addCommand(5);
                addCommand(1);
                setupScroll(viewWidth - 19 - 19, 176, viewWidth >> 1, 112, Graphics.TOP | Graphics.HCENTER,
                        CharCodec.getText(fourHelpPages[1], null), fonts[0], Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 8: {
                menuItems = aboutMenu;
                addCommand(1);
                buildAboutText();
                setupScroll(viewWidth - 19 - 19, 132, viewWidth >> 1, 90, Graphics.TOP | Graphics.HCENTER, aboutText,
                        fonts[0], Graphics.TOP | Graphics.HCENTER);
                GameMidlet.collectGarbage();
                break;
            }
            case 9: {
                menuItems = quitMenu;
                addCommand(0);
                addCommand(1);
                break;
            }
            case 10: {
                // The results items follow the game option of the round just played.
                menuItems = fleetGameOption == 0 ? fleetResultsMenu : salvoResultsMenu;
                addCommand(3);
                addCommand(1);
                break;
            }
            case 11: {
                menuItems = fourGameOption == 0 ? fourResultsMenu : powerChipsResultsMenu;
                addCommand(3);
                addCommand(1);
                break;
            }
            case 12: {
                menuItems = fleetPauseMenu;
                addCommand(0);
                addCommand(1);
                break;
            }
            case 13: {
                menuItems = fourPauseMenu;
                addCommand(0);
                addCommand(1);
                break;
            }
            case 14: {
                menuItems = quitDialog;
                addCommand(0);
                addCommand(1);
                break;
            }
            case 15: {
                ExtrasMenu.open();
                break;
            }
            default:
                break;
        }
        // Selection starts at the first item not skipped by skippedItems: starting from the last
        // index, the first step wraps to 0. The language menu keeps the preselection made in init.
        if (menu != 0) {
            menuSelection = nextEnabledItem(menuItems.length - 1, 1, menuItems.length - 1);
        }
    }

    /**
     * Opens returnMenu after what the context needs: in the menu state, resource group 2 is loaded
     * unless menu 0 or 1 opens; in the pause overlay, the options are read back from the current
     * game settings so the menu shows them, and the loading indicator is stopped.
     */
    private static void enterMenu() {
        if (state == 2) {
            if (returnMenu > 1) {
                loadGroup(2);
            }
        } else if (subState == 0) {
            switch (mode == 0 ? 0 : 1) {
                case 0: {
                    fleetOpponentOption = opponent - 2;
                    fleetGameOption = gameVariant - 4;
                    if (fleetGameOption == 0) {
                        classicGridOption = gridSize - 6;
                    } else {
                        salvoGridOption = gridSize == 9 ? 1 : 0;
                    }
                    firstCommanderOption = firstCommander;
                    secondCommanderOption = secondCommander;
                    break;
                }
                case 1: {
                    fourOpponentOption = opponent - 2;
                    fourGameOption = gameVariant - 4;
                    phoneLevelOption = GameState.level;
                    break;
                }
                default:
                    break;
            }
            setLoading(false);
        }
        openMenu(returnMenu);
    }

    /**
     * Ends a menu: in the menu state group 2 is released unless returnMenu is 0, the language list
     * is dropped and the music stopped. Returning to play in mode 1 at GameState.phase 0, or with
     * a box still open, rebuilds the box text, since the menu reused the shared scroll.
     */
    private static void finishMenu() {
        if (state == 2 && returnMenu != 0) {
            unloadGroup(2);
        }
        languageMenu = null;
        if (musicPlaying) {
            GameScreen.stopSound(soundHandles[0]);
            soundDelays[0] = -1;
            musicPlaying = false;
        }
        if (state != 2 && (mode == 1 && GameState.phase == 0 || !isBoxClosed())) {
            setupBoxText();
        }
    }

    /**
     * Per-frame menu logic. No input is read during a slide. Otherwise held keys 3 and 4 scroll
     * the text, and the first matching press becomes one action: 0 next item, 1 previous item, 2
     * select, 3 and 4 change the value, 5 next help page, 6 back.
     */
    private static void updateMenu() {
        menuTime += GameMidlet.timeIntervalAux;
        if (menuTransition >= 0) {
            transitionTime += GameMidlet.timeIntervalAux;
            switch (menuTransition) {
                case 0: {
                    // The slide-in lasts 800 units plus 100 per item.
                    if (transitionTime >= 800 + 100 * menuItems.length) {
                        menuTransition = -1;
                        return;
                    }
                    break;
                }
                case 1: {
                    // The slide-out ends when the last item's 200-unit slide, starting at 600 +
                    // 100 × index, is complete, and then the waiting menu is installed.
                    if (transitionTime >= 700 + 100 * menuItems.length) {
                        menuTransition = -1;
                        setMenu(nextMenuId);
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (menuId == 15) {
            ExtrasMenu.update();
            return;
        }
        // Held keys scroll every frame; the same keys pressed also move the selection below.
        if (matchesKey(4, GameScreen.keysHeld)) {
            scroll(GameMidlet.timeIntervalAux, 1);
        } else if (matchesKey(3, GameScreen.keysHeld)) {
            scroll(GameMidlet.timeIntervalAux, -1);
        }
        int action;
        if (matchesKey(4, GameScreen.keysPressed)) {
            action = 0;
        } else if (matchesKey(3, GameScreen.keysPressed)) {
            action = 1;
        } else if (matchesKey(1, GameScreen.keysPressed) || isGameKey(0) || isGameKey(3) || isGameKey(8)) {
            action = 2;
        } else if (matchesKey(6, GameScreen.keysPressed)) {
            action = 3;
        } else if (matchesKey(5, GameScreen.keysPressed)) {
            action = 4;
        } else if (isGameKey(5)) {
            action = 5;
        } else if (isGameKey(1)) {
            action = 6;
        } else {
            action = -1;
        }
        switch (action) {
            case 0: {
                moveSelection(1);
                return;
            }
            case 1: {
                moveSelection(-1);
                return;
            }
            case 2: {
                boolean handled;
                // Labelled blocks route the outcome: break select counts as handled and plays the
                // select sound, break items falls through to handled = false with no sound.
                select: {
                    if (menuItems != null) {
                        items: switch (menuItems[menuSelection]) {
                            case 0:
                                openMenu(3);
                                handled = true;
                                break select;
                            case 1:
                                openMenu(4);
                                handled = true;
                                break select;
                            case 2:
                                openMenu(5);
                                handled = true;
                                break select;
                            case 3:
                                // The help item opens menu 6 from menus 2 and 12 and menu 7 from
                                // any other menu.
                                if (menuId != 2 && menuId != 12) {
                                    openMenu(7);
                                } else {
                                    openMenu(6);
                                }
                                handled = true;
                                break select;
                            case 4:
                                openMenu(8);
                                handled = true;
                                break select;
                            case 5:
                                // Quit goes through menu 9 in the menu state and through dialog 14
                                // over play; both confirm with item 28.
                                if (menuId < 12) {
                                    openMenu(9);
                                    confirmAction = 1;
                                } else {
                                    openMenu(14);
                                    confirmAction = 1;
                                }
                                handled = true;
                                break select;
                            case 16:
                                // The reset item restores menu 3's or menu 4's defaults and sets
                                // the skip bits to match: menu 3's default opponent option 1 skips
                                // item 10, and menu 4 restores the default mask while keeping bit
                                // 10 as it was.
                                if (menuId == 3) {
                                    resetOptions(0);
                                    skippedItems |= 0x400L;
                                } else {
                                    resetOptions(1);
                                    skippedItems = DEFAULT_SKIPPED_ITEMS & ~0x400L | skippedItems & 0x400L;
                                }
                                handled = true;
                                break select;
                            case 24:
                                pendingAction = -2;
                                handled = true;
                                break select;
                            case 25:
                                openMenu(14);
                                confirmAction = 0;
                                handled = true;
                                break select;
                            case 28:
                                switch (confirmAction) {
                                    case 0:
                                        pendingAction = -2;
                                        pendingState = 2;
                                        returnMenu = 2;
                                        break;
                                    case 1:
                                        pendingAction = -2;
                                        pendingState = 4;
                                        splashNextState = 3;
                                        break;
                                    default:
                                        break;
                                }
                                handled = true;
                                break select;
                            case 29:
                                openMenu(returnMenu);
                                handled = true;
                                break select;
                            case 60:
                                openMenu(15);
                                handled = true;
                                break select;
                            default:
                                // Items without their own case act by menu: the language menu sets
                                // and saves the language and restarts at the title; the sound menu
                                // continues to the main menu; options menus 3 and 4 apply their
                                // options and results menus 10 and 11 keep the current ones, all
                                // then starting play; the settings menu returns and saves.
                                switch (menuId) {
                                    case 0:
                                        setLanguage(menuSelection);
                                        saveSettings();
                                        pendingState = 0;
                                        break items;
                                    case 1:
                                        openMenu(2);
                                        saveSettings();
                                        returnMenu = 2;
                                        handled = true;
                                        break select;
                                    case 3:
                                        applyOptions(0);
                                        break;
                                    case 4:
                                        applyOptions(1);
                                    // Menu 4 falls through into menu 11's case after applying its
                                    // options.
                                    case 11:
                                        pendingState = 1;
                                        handled = true;
                                        break select;
                                    case 5:
                                        openMenu(returnMenu);
                                        saveSettings();
                                        handled = true;
                                        break select;
                                    case 10:
                                        break;
                                    default:
                                        break items;
                                }
                                pendingState = 1;
                                handled = true;
                                break select;
                        }
                    }
                    handled = false;
                }
                if (handled) {
                    // Handled selections play sound slot 2; handled back actions play slot 1.
                    scheduleSound(2, 1, 0);
                    return;
                }
                break;
            }
            case 3: {
                changeOption(1);
                return;
            }
            case 4: {
                changeOption(-1);
                return;
            }
            case 5: {
                // Only help menus 6 and 7 turn pages; the page after the last wraps to 0, and the
                // new body replaces the scroll text.
                int page = -1;
                switch (menuId) {
                    case 6:
                        // fleetHelpPages holds (title, body) pairs, so the page count is half the
                        // length and the body is the odd entry.
                        helpPage = wrap(helpPage, 1, 0, fleetHelpPages.length / 2 - 1);
                        page = fleetHelpPages[(helpPage << 1) + 1];
                        break;
                    case 7:
                        helpPage = wrap(helpPage, 1, 0, fourHelpPages.length / 2 - 1);
                        page = fourHelpPages[(helpPage << 1) + 1];
                        break;
                    default:
                        break;
                }
                if (page >= 0) {
                    setupScroll(viewWidth - 19 - 19, menuId == 8 ? 132 : 176, viewWidth >> 1, menuId == 8 ? 90 : 112,
                            Graphics.TOP | Graphics.HCENTER, CharCodec.getText(page, null), fonts[0],
                            Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            // Back returns to returnMenu from menus 3–9, alternates results menus between the
            // splash and the main menu, closes the pause overlay from menus 12–13 and is ignored
            // in menu 2.
            case 6: {
                boolean handled;
                switch (menuId) {
                    case 2:
                        handled = false;
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Leaving menu 5 reloads the stored settings, dropping changes that were
                        // not saved by selecting an item, and restarts the music if sound is on.
                        if (menuId == 5) {
                            loadSettings();
                            if (GameScreen.isSoundOn() && musicPlaying) {
                                scheduleSound(0, -1, 0);
                            }
                        }
                        openMenu(returnMenu);
                        handled = true;
                        break;
                    case 10:
                    case 11:
                        resultsToggle = (resultsToggle + 1) % 2;
                        if (0 == resultsToggle) {
                            pendingState = 4;
                            splashNextState = 2;
                            returnMenu = 2;
                        } else {
                            returnMenu = 2;
                            openMenu(2);
                        }
                        handled = true;
                        break;
                    case 12:
                    case 13:
                        pendingAction = -2;
                        handled = true;
                        break;
                    case 14:
                        openMenu(returnMenu);
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                if (handled) {
                    scheduleSound(1, 1, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the selection past skipped items and swaps the soft keys when reset item 16 becomes or
     * stops being selected; returns false when the list has one item or the selection could not
     * move.
     */
    private static boolean moveSelection(int step) {
        if (menuItems == null) {
            return false;
        }
        if (menuItems.length > 1) {
            int previous = menuSelection;
            menuSelection = nextEnabledItem(menuSelection, step, menuItems.length - 1);
            if (menuSelection == previous) {
                return false;
            }
            if (menuItems[menuSelection] == 16) {
                clearStack();
                addCommand(8);
                addCommand(1);
            } else if (menuItems[previous] == 16) {
                clearStack();
                addCommand(3);
                addCommand(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Steps with wrap-around past items whose bit is set in skippedItems, stopping back at start if
     * every other item is skipped. Item ids must stay below 64 for 1L << id to reach their own
     * bit.
     */
    private static int nextEnabledItem(int start, int step, int max) {
        int item = start;
        // skip items whose bit is set in skippedItems
        while ((item = wrap(item, step, 0, max)) != start && 0L != (skippedItems & 1L << menuItems[item])) {
        }
        // Example: in [6, 20, 7] with bit 20 set and bit 7 clear, stepping +1 from index 0 passes
        // the separator and stops at index 2.
        return item;
    }

    /**
     * Changes the value of the selected item by step and returns true when the item has a value.
     * Some options also set bits in skippedItems so that dependent items are skipped; bit n skips item
     * n.
     */
    private static boolean changeOption(int step) {
        if (menuItems == null) {
            return false;
        }
        // Items without a value, such as separators, return false and change nothing.
        switch (menuItems[menuSelection]) {
            case 6: {
                // fleetOpponentOption 1 fixes item 10's value, so bit 10 (0x400) makes the selection skip it.
                fleetOpponentOption = wrap(fleetOpponentOption, step, 0, 1);
                if (fleetOpponentOption == 1) {
                    skippedItems |= 0x400L;
                } else {
                    skippedItems &= ~0x400L;
                }
                return true;
            }
            case 7: {
                fleetGameOption = wrap(fleetGameOption, step, 0, 1);
                return true;
            }
            case 8: {
                // Item 8's range follows the game option: classicGridOption takes 0–2,
                // salvoGridOption 0–1, and the other one keeps its value.
                if (fleetGameOption == 0) {
                    classicGridOption = wrap(classicGridOption, step, 0, 2);
                } else {
                    salvoGridOption = wrap(salvoGridOption, step, 0, 1);
                }
                return true;
            }
            case 9: {
                firstCommanderOption = wrap(firstCommanderOption, step, 0, 3);
                return true;
            }
            case 10: {
                secondCommanderOption = wrap(secondCommanderOption, step, 0, 3);
                return true;
            }
            case 11: {
                // fourOpponentOption 1 enables item 13 (clears 0x2000, bit 13) and skips item 15 (sets 0x8000,
                // bit 15); fourOpponentOption 0 does the reverse.
                fourOpponentOption = wrap(fourOpponentOption, step, 0, 1);
                if (fourOpponentOption == 1) {
                    skippedItems = (skippedItems & ~0x2000L) | 0x8000L;
                } else {
                    skippedItems = (skippedItems | 0x2000L) & ~0x8000L;
                }
                return true;
            }
            case 12: {
                // fourGameOption 0 skips item 26 (0x4000000 is bit 26), whose value is then fixed.
                fourGameOption = wrap(fourGameOption, step, 0, 1);
                if (fourGameOption == 0) {
                    skippedItems |= 0x4000000L;
                } else {
                    skippedItems &= ~0x4000000L;
                }
                return true;
            }
            case 13: {
                phoneLevelOption = wrap(phoneLevelOption, step, 0, 2);
                return true;
            }
            case 14: {
                // firstChipOption and secondChipOption always differ: secondChipOption is the new
                // firstChipOption stepped once more, which in the range 0-1 is the other value.
                firstChipOption = wrap(firstChipOption, step, 0, 1);
                secondChipOption = wrap(firstChipOption, step, 0, 1);
                return true;
            }
            case 15: {
                // Mirror of item 14: secondChipOption is stepped and firstChipOption takes the
                // other value.
                secondChipOption = wrap(secondChipOption, step, 0, 1);
                firstChipOption = wrap(secondChipOption, step, 0, 1);
                return true;
            }
            case 17: {
                // Turning sound on gives feedback at once: the music is rescheduled if it was
                // playing, otherwise the select sound plays.
                GameScreen.setSoundOn(!GameScreen.isSoundOn());
                if (GameScreen.isSoundOn()) {
                    if (musicPlaying) {
                        scheduleSound(0, -1, 0);
                    } else {
                        scheduleSound(2, 1, 0);
                    }
                }
                return true;
            }
            case 18: {
                // Switching vibration on requests a 100 ms pulse as feedback.
                GameScreen.setVibrationOn(!GameScreen.isVibrationOn());
                if (GameScreen.isVibrationOn()) {
                    pendingVibration = 100;
                }
                return true;
            }
            case 19: {
                // Left or right on item 19 switches between help menus 6 and 7.
                if (menuId == 6) {
                    openMenu(7);
                } else if (menuId == 7) {
                    openMenu(6);
                }
                return true;
            }
            case 26: {
                powerChipsOption = wrap(powerChipsOption, step, 0, 2);
                return true;
            }
            case 52: {
                // Steps through the languages with wrap-around; setLanguage swaps the language
                // artwork, and the about text is rebuilt in the new language.
                setLanguage(wrap(languageIndex, step, 0, languageCount - 1));
                buildAboutText();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Style of an item id; style 0 items are drawn with style 1 in menus above 2.
     */
    private static int itemStyle(int item) {
        int style = itemStyles[item];
        if (style == 0 && menuId > 2) {
            style = 1;
        }
        return style;
    }

    /**
     * Draws the active menu: the background, then a panel and title bar for menus 3–11 or the
     * dialog frame for 12 and up, banners and headers, and finally each item in its style. Each
     * item's y is the previous one plus its itemHeight.
     */
    private static void drawMenu() {
        if (menuId == 15) {
            ExtrasMenu.draw();
            return;
        }
        resetViewport();
        if (state == 2) {
            if (menuId <= 1) {
                // vertical gradient background
                int bottom = viewHeight - 1;
                // Each screen row gets its own colour, every channel following a quadratic curve
                // from top to bottom: red 85 to 53 through 19, green 83 to 53 through 19, blue 120
                // to 104 through 72.
                int right = viewWidth - 1;
                for (int row = 0; row <= bottom; row++) {
                    int color = bezier(85, 19, 53, row, bottom) << 16 | bezier(83, 19, 53, row, bottom) << 8
                            | bezier(120, 72, 104, row, bottom);
                    GameScreen.graphics.setColor(color);
                    GameScreen.graphics.drawLine(0, row, right, row);
                }
            } else if (menuId == 2) {
                // Main menu intro: frame 0 of frame set 0 alone until 400 units, then two halves
                // from frame set 1 meet at the centre by 600, a cleared screen until 700, and the
                // full frame 2 afterwards.
                if (menuTransition == 0) {
                    drawFrameAnchored(frameSets[0], 0, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    if (transitionTime >= 400) {
                        if (transitionTime <= 600) {
                            int middle = centerY;
                            int control = middle * 3 / 4;
                            int y = curveValue(transitionTime, 400, 200, 0, control, middle);
                            drawFrameAnchored(frameSets[1], 0, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
                            drawFrameAnchored(frameSets[1], 1, centerX, viewHeight - y, Graphics.HCENTER);
                        } else if (transitionTime <= 700) {
                            clearScreen(-1);
                        } else {
                            drawFrameAnchored(frameSets[1], 2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else {
                    drawFrameAnchored(frameSets[1], 2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (menuRepaint && frameSets[1] != null) {
                drawFrameAnchored(frameSets[1], 2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                menuRepaint = false;
            }
        } else if (promptRepaint) {
            clearScreen(Integer.MIN_VALUE);
            promptRepaint = false;
        }
        if (menuId > 2) {
            if (menuId < 12) {
                // The panel drops in over the first 500 units along a curve whose control point
                // lies three quarters of the way to the target, so it slows as it arrives; frames
                // 5 and 4 are tiled across the width of frame 13.
                FrameSet frames = frameSets[6];
                int panelWidth = frames.getFrameWidth(13);
                int panelX = centerX - panelWidth / 2;
                int tileStep = frames.getFrameWidth(5);
                int topHeight = frames.getFrameHeight(5);
                int bottomY = topHeight + frames.getFrameHeight(4);
                int tileCount = panelWidth / tileStep;
                int x = panelX;
                int hidden = -(frames.getFrameHeight(5) + frames.getFrameHeight(4) + frames.getFrameHeight(13));
                int control = hidden + (0 - hidden) * 3 / 4;
                int y = curveValue(menuTime, 0, 500, hidden, control, 0);
                for (int ii = 0; ii < tileCount; ii++) {
                    drawFrameAnchored(frames, 5, x, y, 0);
                    drawFrameAnchored(frames, 4, x, topHeight + y, 0);
                    x += tileStep;
                }
                drawFrameAnchored(frames, 13, panelX, bottomY + y, 0);
                drawFrameAnchored(frames, 0, panelX, y, 0);
                drawFrameAnchored(frames, 0, panelX, topHeight + y, 0);
                drawFrameAnchored(frames, 1, x, y, Graphics.RIGHT);
                drawFrameAnchored(frames, 1, x, topHeight + y, Graphics.RIGHT);
                int titleY = titleBarY();
                int barTile = frames.getFrameWidth(27);
                // Title bar: frame 27 tiled across 200 pixels centred on the view, rounded up to
                // whole tiles, with frames 26 and 28 as caps outside both ends.
                int barCount = (barTile + 200 - 1) / barTile;
                int barLeft = centerX - 100;
                int barX = barLeft;
                for (int ii = 0; ii < barCount; ii++) {
                    drawFrameAnchored(frames, 27, barX, titleY, 0);
                    barX += barTile;
                }
                drawFrameAnchored(frames, 26, barLeft, titleY, Graphics.RIGHT);
                drawFrameAnchored(frames, 28, barLeft + 200, titleY, Graphics.LEFT);
                int title = menuTitles[menuId];
                if (title >= 0) {
                    selectFont(1);
                    drawTextId(title, centerX, titleY + 19, Graphics.BASELINE | Graphics.HCENTER);
                }
            } else {
                drawDialogFrame();
            }
        }
        // Headers of dialog menus sit 24 pixels above the dialog frame.
        int headerY = dialogY() - 24;
        switch (menuId) {
            case 3:
            case 6: {
                drawBanner(true, 46);
                drawHeader(true, 35);
                break;
            }
            case 4:
            case 7: {
                drawBanner(false, 46);
                drawHeader(false, 35);
                break;
            }
            case 5:
            case 8:
            case 9: {
                drawBanner(true, 46);
                drawHeader(true, 35);
                drawBanner(false, 235);
                drawHeader(false, 224);
                break;
            }
            case 10: {
                drawBanner(true, 46);
                drawHeader(true, 35);
                break;
            }
            case 11: {
                drawBanner(false, 46);
                drawHeader(false, 35);
                break;
            }
            case 12: {
                drawHeader(true, headerY);
                break;
            }
            case 13: {
                drawHeader(false, headerY);
                break;
            }
            case 14: {
                drawHeader(mode == 0, headerY);
                break;
            }
            default:
                break;
        }
        int y;
        // Menus 0 and 1 are centred vertically: soundMenu's items 18, 4 and 18 high on a 320-pixel
        // view start at 160 − 40 / 2 = 140.
        if (menuId <= 1) {
            int middle = centerY;
            int[] items = menuItems;
            int total = 0;
            for (int ii = 0; ii < items.length; ii++) {
                total += itemHeight(items[ii]);
            }
            y = middle - total / 2;
        } else if (menuId < 12) {
            y = menuTops[menuId];
        } else {
            y = dialogY() + 12;
        }
        for (int index = 0; index < menuItems.length; index++) {
            int itemY = y;
            selectFont(1);
            int font = 0;
            int delay = 0;
            // In menus 3–11, item i appears after i × 100 units and uses font 1 for its first 100
            // units, then font 0.
            if (menuId > 2 && menuId < 12) {
                delay = index * 100;
                font = menuTime < delay + 100 ? 1 : 0;
            }
            if (menuTime >= delay) {
                int item = menuItems[index];
                setupItem(item);
                int style = itemStyle(item);
                boolean selected = menuTransition < 0 && menuSelection == index;
                int text = itemText;
                int value = itemValue;
                CompactText left = leftValue;
                CompactText right = rightValue;
                switch (style) {
                    case 0: {
                        // Main-menu text slides in and out; isItemVisible hides items that have
                        // not started sliding and blinks the chosen one.
                        if (isItemVisible(index)) {
                            selectFont(1);
                            int textY = itemY + 15;
                            int width = textWidth(text);
                            int x = itemX(index, width);
                            if (selected) {
                                drawArrows(x, textY, Graphics.BOTTOM | Graphics.HCENTER, width, true);
                            }
                            drawTextId(text, x, textY, Graphics.BASELINE | Graphics.HCENTER);
                        }
                        break;
                    }
                    case 1: {
                        if (menuId < 2) {
                            selectFont(selected ? 0 : 1);
                        } else {
                            selectFont(font);
                        }
                        int textY = itemY + 13;
                        if (selected) {
                            drawHighlight(textY);
                            drawArrows(centerX, textY, Graphics.BOTTOM | Graphics.HCENTER, textWidth(text), true);
                        }
                        drawTextId(text, centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
                        break;
                    }
                    case 2: {
                        if (isItemVisible(index)) {
                            // Items 0 and 1 take the width of sprite 11 or 12 for their position
                            // and arrows.
                            boolean first = menuItems[index] == 0;
                            loadSpriteBounds(first ? 11 : 12, 0);
                            int width = spriteBounds[2] - spriteBounds[0] + 1;
                            int x = itemX(index, width);
                            if (selected) {
                                drawArrows(x, itemY + (headerHeight(first) >> 1), Graphics.HCENTER | Graphics.VCENTER,
                                        width, true);
                            }
                            drawSprite(itemIcon, x, itemY);
                        }
                        break;
                    }
                    // Label on the left and value on the right of a 240-pixel row centred on the
                    // view.
                    case 3: {
                        int labelX = centerX - 120 + 16;
                        int valueX = centerX + 120 - 24;
                        if (menuId < 2) {
                            selectFont(selected ? 0 : 1);
                        } else {
                            selectFont(font);
                        }
                        int textY = itemY + 13;
                        if (selected) {
                            drawHighlight(textY);
                            drawArrows(valueX, textY, Graphics.BOTTOM | Graphics.RIGHT, textWidth(value), false);
                        }
                        drawTextId(value, valueX, textY, Graphics.BASELINE | Graphics.RIGHT);
                        // Item 52 reads its value in the language set through textLanguage;
                        // clearing it here makes the label use the current language lookup.
                        textLanguage = -1;
                        if (text >= 0) {
                            drawTextId(text, labelX, textY, Graphics.BASELINE);
                        }
                        break;
                    }
                    case 4: {
                        int labelX = centerX - 120 + 16;
                        int valueX = centerX + 120 - 24;
                        selectFont(font);
                        int textY = itemY + 32;
                        loadSpriteBounds(itemIcon, 0);
                        int iconWidth = spriteBounds[2] - spriteBounds[0] + 1;
                        int iconHeight = spriteBounds[3] - spriteBounds[1] + 1;
                        if (selected) {
                            drawHighlight(textY);
                            drawArrows(valueX, textY, Graphics.BOTTOM | Graphics.RIGHT, iconWidth, false);
                        }
                        if (text >= 0) {
                            drawTextId(text, labelX, textY, Graphics.BASELINE);
                        }
                        // The icon is centred on the text's vertical middle, half the distance
                        // between baseline and top above the baseline.
                        int iconY = textY - (CharCodec.getBaseline() - CharCodec.getTop()) / 2;
                        drawSprite(itemIcon, valueX, iconY);
                        if (value >= 0) {
                            drawTextId(value, valueX - 4 - iconWidth, iconY + iconHeight / 2,
                                    Graphics.BASELINE | Graphics.RIGHT);
                        }
                        break;
                    }
                    case 5: {
                        int labelX = centerX - 120 + 16;
                        int valueX = centerX + 120 - 24;
                        selectFont(font);
                        int textY = itemY + 21;
                        loadSpriteBounds(itemIcon, 0);
                        int iconWidth = spriteBounds[2] - spriteBounds[0] + 1;
                        int iconHeight = spriteBounds[3] - spriteBounds[1] + 1;
                        if (selected) {
                            drawHighlight(textY);
                            drawArrows(valueX, textY, Graphics.BOTTOM | Graphics.RIGHT, iconWidth, false);
                        }
                        if (text >= 0) {
                            drawTextId(text, labelX, textY, Graphics.BASELINE);
                        }
                        int iconY = textY - (CharCodec.getBaseline() - CharCodec.getTop()) / 2;
                        drawSprite(itemIcon, valueX - iconWidth / 2, iconY + iconHeight / 2);
                        break;
                    }
                    case 6: {
                        int textY = titleBarY() + 19;
                        if (selected) {
                            drawArrows(centerX, textY, Graphics.BOTTOM | Graphics.HCENTER, textWidth(text), false);
                        }
                        selectFont(1);
                        drawTextId(text, centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
                        break;
                    }
                    case 7: {
                        drawFrameAnchored(frameSets[6], 12, centerX, itemY, Graphics.HCENTER);
                        break;
                    }
                    case 8: {
                        selectFont(1);
                        int textY = itemY + 13;
                        int lineY = textY - (CharCodec.getBaseline() - CharCodec.getTop()) / 2;
                        int lineX = centerX - 112;
                        int lineHeight = CharCodec.lineHeight() - 2;
                        GameScreen.graphics.setColor(5464154);
                        GameScreen.graphics.fillRect(lineX, lineY - lineHeight / 2, 224, lineHeight + 1);
                        drawTextId(text, centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
                        break;
                    }
                    case 9: {
                        // Help and about menus draw their text through the scroll area; elsewhere
                        // style 9 text is wrapped and drawn in full.
                        if (menuId != 6 && menuId != 7 && menuId != 8) {
                            selectFont(0);
                            drawWrappedText(text, viewWidth / 2, itemY, Graphics.TOP | Graphics.HCENTER,
                                    viewWidth - 19 - 19);
                            break;
                        }
                        drawScroll();
                        break;
                    }
                    // Stats row: columns 48 pixels in from each view edge with the label in the
                    // middle; items without stat texts show text and value in the columns, or only
                    // the text, centred.
                    case 10: {
                        selectFont(font);
                        int leftX = viewX + 48;
                        int middle = centerX;
                        int rightX = viewWidth - 48;
                        int textY = itemY + 13;
                        if (left.size() == 0 && right.size() == 0) {
                            if (text >= 0 && value >= 0) {
                                drawTextId(text, leftX, textY, Graphics.BASELINE | Graphics.HCENTER);
                                drawTextId(value, rightX, textY, Graphics.BASELINE | Graphics.HCENTER);
                                break;
                            }
                            drawTextId(text, middle, textY, Graphics.BASELINE | Graphics.HCENTER);
                            break;
                        }
                        CharCodec.drawText(left, leftX, textY, Graphics.BASELINE | Graphics.HCENTER);
                        CharCodec.drawText(right, rightX, textY, Graphics.BASELINE | Graphics.HCENTER);
                        if (text >= 0) {
                            drawTextId(text, middle, textY, Graphics.BASELINE | Graphics.HCENTER);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // itemHeight may call setupItem and load text, overwriting the item fields and
            // textBuffer, so it runs only after the item has been drawn.
            y += itemHeight(menuItems[index]);
        }
    }

    /**
     * Fixed height from itemHeights, or for wrapped text the line count in font 0 at the view
     * width less 38, times the line height.
     */
    private static int itemHeight(int item) {
        int style = itemStyle(item);
        int height;
        if (style == 9) {
            setupItem(item);
            selectFont(0);
            loadText(itemText);
            wrapText(textBuffer, viewWidth - 19 - 19);
            height = wrappedLines[0] * CharCodec.lineHeight();
        } else {
            height = itemHeights[style];
        }
        return height;
    }

    /**
     * Draws the dialog frame with header sprite 11 or 12 above it and text id wrapped to the frame
     * width and centred inside.
     */
    public static void drawDialog(boolean left, int text) {
        drawDialogFrame();
        drawSprite(left ? 11 : 12, centerX, dialogY() - 24);
        selectFont(0);
        int width = dialogWidth();
        int height = dialogHeight();
        int x = dialogX();
        int y = dialogY();
        drawWrappedText(text, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER, width);
    }

    /**
     * Title bar y: drops from minus its height to 0 between 500 and 1000 units.
     */
    private static int titleBarY() {
        int hidden = -frameSets[6].getFrameHeight(27);
        int control = hidden + (0 - hidden) * 3 / 4;
        return curveValue(menuTime, 500, 500, hidden, control, 0);
    }

    /**
     * Tiles frame 6 across the width of frame 13, adds frame 14 above, frame 13 below and caps 15
     * and 16 at the sides; its size comes from frame set 6, which has to be loaded.
     */
    private static void drawDialogFrame() {
        int width = dialogWidth();
        int height = dialogHeight();
        int x = dialogX();
        int y = dialogY();
        FrameSet frames = frameSets[6];
        int tileStep = frames.getFrameWidth(6);
        int tileCount = width / tileStep;
        int tileX = x;
        for (int ii = 0; ii < tileCount; ii++) {
            drawFrameAnchored(frames, 6, tileX, y, 0);
            tileX += tileStep;
        }
        drawFrameAnchored(frames, 14, x, y, Graphics.BOTTOM);
        drawFrameAnchored(frames, 13, x, y + height, 0);
        drawFrameAnchored(frames, 15, x, y, 0);
        drawFrameAnchored(frames, 16, x + width, y, Graphics.RIGHT);
    }

    /**
     * The dialog is centred in the view; its width is frame 13's and its height frame 6's.
     */
    private static int dialogX() {
        return centerX - dialogWidth() / 2;
    }

    private static int dialogY() {
        return centerY - dialogHeight() / 2;
    }

    private static int dialogHeight() {
        return frameSets[6].getFrameHeight(6);
    }

    private static int dialogWidth() {
        return frameSets[6].getFrameWidth(13);
    }

    /**
     * Banner frame 0 or 1 of frame set 5 drops to y between 700 and 1200 units, with frames 11 and
     * 12 of frame set 6 attached above and below it.
     */
    private static void drawBanner(boolean left, int y) {
        FrameSet frames = frameSets[6];
        FrameSet bannerFrames = frameSets[5];
        int frame = left ? 0 : 1;
        int bannerHeight = bannerFrames.getFrameHeight(frame);
        int hidden = -bannerHeight;
        int target = y;
        int control = hidden + (target - hidden) * 3 / 4;
        int bannerY = curveValue(menuTime, 700, 500, hidden, control, target);
        drawFrameAnchored(bannerFrames, frame, centerX, bannerY, Graphics.HCENTER);
        drawFrameAnchored(frames, 11, centerX, bannerY, Graphics.BOTTOM | Graphics.HCENTER);
        drawFrameAnchored(frames, 12, centerX, bannerY + bannerHeight, Graphics.HCENTER);
    }

    /**
     * The header sprite drops in between 900 and 1400 units in menus below 12; dialog menus place
     * it directly.
     */
    private static void drawHeader(boolean left, int y) {
        if (menuId < 12) {
            int hidden = -headerHeight(left);
            int target = y;
            int control = hidden + (target - hidden) * 3 / 4;
            y = curveValue(menuTime, 900, 500, hidden, control, target);
        }
        drawSprite(left ? 11 : 12, centerX, y);
    }

    /**
     * Height of header sprite 11 or 12; overwrites spriteBounds.
     */
    private static int headerHeight(boolean left) {
        loadSpriteBounds(left ? 11 : 12, 0);
        return spriteBounds[3] - spriteBounds[1] + 1;
    }

    /**
     * x of a main-menu item during slides. Sliding in, even items come from the right and odd ones
     * from the left: index 0, 80 wide, on a 240-pixel view starts at 120 + 120 + 40 = 280 and
     * reaches 120 between 800 and 1000. Sliding out, the selected item stays while the others
     * leave from 600 + 100 × index, towards the opposite sides.
     */
    private static int itemX(int index, int width) {
        if (menuTransition < 0) {
            return centerX;
        }
        if (menuTransition == 0) {
            // items slide in from alternating sides
            int side = (index & 1) == 0 ? 1 : -1;
            int half = viewWidth >> 1;
            int middle = centerX;
            int start = middle + side * (half + (width >> 1));
            int begin = 800 + index * 100;
            if (transitionTime < begin) {
                return start;
            }
            int control = start + (middle - start) * 3 / 4;
            return curveValue(transitionTime, begin, 200, start, control, middle);
        }
        int middle = centerX;
        if (index == menuSelection) {
            return middle;
        }
        int end = middle + ((index & 1) == 0 ? -1 : 1) * ((viewWidth >> 1) + (width >> 1));
        int begin = index * 100 + 600;
        if (transitionTime < begin) {
            return middle;
        }
        int control = middle + (end - middle) * 3 / 4;
        return curveValue(transitionTime, begin, 200, middle, control, end);
    }

    /**
     * During slide-in an item shows once its own slide begins; during slide-out the selected item
     * blinks every 100 units for the first 400.
     */
    private static boolean isItemVisible(int index) {
        switch (menuTransition) {
            case 0: {
                return transitionTime >= 800 + index * 100;
            }
            case 1: {
                // the chosen item blinks while the menu slides out
                if (menuSelection == index && transitionTime < 400 && (transitionTime / 100 & 1) == 0) {
                    return false;
                }
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Highlight band: frame 8 tiled from 112 pixels left of centre across 224 pixels, rounded up
     * to whole tiles, with its top at the text's top.
     */
    private static void drawHighlight(int textY) {
        int x = centerX - 112;
        int y = textY - CharCodec.getBaseline();
        FrameSet frames = frameSets[6];
        int tileStep = frames.getFrameWidth(8);
        int tileCount = (tileStep + 224 - 1) / tileStep;
        for (int ii = 0; ii < tileCount; ii++) {
            drawFrameAnchored(frames, 8, x, y, 0);
            x += tileStep;
        }
    }

    /**
     * Arrows around a width: the horizontal anchor is turned into a centre x, and the arrows sit
     * half the width plus 4 away, 1 pixel further out in alternate 100-unit periods. inward
     * decides which of frames 25 and 26 goes on which side.
     */
    private static void drawArrows(int x, int y, int anchor, int width, boolean inward) {
        int half = width / 2;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= half;
        } else if ((anchor & Graphics.HCENTER) == 0) {
            x += half;
        }
        int vertical = anchor & ~(Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int gap = half + 4;
        if (menuTime / 100 % 2 == 0) {
            gap++;
        }
        int leftFrame;
        int rightFrame;
        if (inward) {
            leftFrame = 26;
            rightFrame = 25;
        } else {
            leftFrame = 25;
            rightFrame = 26;
        }
        drawFrameAnchored(frameSets[8], leftFrame, x - gap, y, Graphics.RIGHT | vertical);
        drawFrameAnchored(frameSets[8], rightFrame, x + gap, y, Graphics.LEFT | vertical);
    }

    /**
     * Describes an item for drawing: text id, value id and icon sprite into itemText, itemValue
     * and itemIcon (-1 when absent), and stat strings into leftValue and rightValue. The result
     * depends on the current options, menuId, helpPage, confirmAction and stats.
     */
    private static void setupItem(int item) {
        textLanguage = -1;
        int text = -1;
        int value = -1;
        int icon = -1;
        CompactText left = leftValue;
        left.setLength(0);
        CompactText right = rightValue;
        right.setLength(0);
        switch (item) {
            case 0: {
                icon = 11;
                break;
            }
            case 1: {
                icon = 12;
                break;
            }
            case 2: {
                text = 8;
                break;
            }
            case 3: {
                text = 9;
                break;
            }
            case 4: {
                text = 86;
                break;
            }
            case 5: {
                text = 91;
                break;
            }
            case 6: {
                text = 25;
                switch (fleetOpponentOption) {
                    case 0:
                        value = 126;
                        break;
                    case 1:
                        value = 100;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7: {
                text = 26;
                switch (fleetGameOption) {
                    case 0:
                        value = 27;
                        break;
                    case 1:
                        value = 28;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 8: {
                text = 30;
                if (fleetGameOption == 0) {
                    switch (classicGridOption) {
                        case 0:
                            value = 31;
                            break;
                        case 1:
                            value = 36;
                            break;
                        case 2:
                            value = 32;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (salvoGridOption) {
                    case 0:
                        value = 36;
                        break;
                    case 1:
                        value = 35;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9: {
                text = 127;
                switch (firstCommanderOption) {
                    case 0:
                        value = 49;
                        icon = 5;
                        break;
                    case 1:
                        value = 51;
                        icon = 9;
                        break;
                    case 2:
                        value = 52;
                        icon = 7;
                        break;
                    case 3:
                        value = 50;
                        icon = 3;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 10: {
                // With fleetOpponentOption 1 the item shows a fixed value, and changeOption sets
                // bit 10 so the selection skips it.
                text = fleetOpponentOption == 0 ? 128 : 100;
                if (fleetOpponentOption == 1) {
                    value = 33;
                    icon = 2;
                    break;
                }
                switch (secondCommanderOption) {
                    case 0:
                        value = 49;
                        icon = 6;
                        break;
                    case 1:
                        value = 51;
                        icon = 10;
                        break;
                    case 2:
                        value = 52;
                        icon = 8;
                        break;
                    case 3:
                        value = 50;
                        icon = 4;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 11: {
                text = 25;
                switch (fourOpponentOption) {
                    case 0:
                        value = 126;
                        break;
                    case 1:
                        value = 100;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 12: {
                text = 26;
                switch (fourGameOption) {
                    case 0:
                        value = 27;
                        break;
                    case 1:
                        value = 29;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Item 13 shows a fixed value unless fourOpponentOption is 1, when it shows the level.
            case 13: {
                text = 37;
                value = 55;
                if (fourOpponentOption == 1) {
                    switch (phoneLevelOption) {
                        case 0:
                            value = 56;
                            break;
                        case 1:
                            value = 57;
                            break;
                        case 2:
                            value = 58;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 14: {
                text = 53;
                switch (firstChipOption) {
                    case 0:
                        icon = 0;
                        break;
                    case 1:
                        icon = 1;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 15: {
                text = fourOpponentOption == 0 ? 54 : 100;
                switch (secondChipOption) {
                    case 0:
                        icon = 0;
                        break;
                    case 1:
                        icon = 1;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 16: {
                text = 59;
                break;
            }
            case 17: {
                text = 10;
                value = GameScreen.isSoundOn() ? 13 : 12;
                break;
            }
            case 18: {
                text = 11;
                value = GameScreen.isVibrationOn() ? 13 : 12;
                break;
            }
            case 19: {
                if (menuId == 6) {
                    text = 62;
                    break;
                }
                if (menuId == 7) {
                    text = 63;
                }
                break;
            }
            case 21: {
                if (menuId == 6) {
                    text = fleetHelpPages[helpPage << 1];
                    break;
                }
                if (menuId == 7) {
                    text = fourHelpPages[helpPage << 1];
                }
                break;
            }
            case 22:
            case 23: {
                text = 87;
                break;
            }
            case 24: {
                text = 89;
                break;
            }
            case 25: {
                text = 90;
                break;
            }
            case 26: {
                text = 34;
                if (fourGameOption == 0) {
                    value = 93;
                    break;
                }
                switch (powerChipsOption) {
                    case 0:
                        value = 94;
                        break;
                    case 1:
                        value = 95;
                        break;
                    case 2:
                        value = 96;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 27: {
                switch (confirmAction) {
                    case 0:
                        text = 97;
                        break;
                    case 1:
                        text = 98;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 28: {
                text = 17;
                break;
            }
            case 29: {
                text = 18;
                break;
            }
            case 30: {
                // Winner line: equal stat 0 gives one text, player 0 ahead another, and player 1
                // ahead a text chosen by the opponent option.
                int first = getStat(0, 0);
                int second = getStat(1, 0);
                if (first == second) {
                    text = 105;
                    break;
                }
                if (first > second) {
                    text = 102;
                    break;
                }
                text = fleetOpponentOption == 1 ? 104 : 103;
                break;
            }
            case 31: {
                text = 127;
                value = fleetOpponentOption == 1 ? 100 : 128;
                break;
            }
            case 32: {
                text = 106;
                left.appendInt(getStat(0, 0));
                right.appendInt(getStat(1, 0));
                break;
            }
            case 33: {
                text = 107;
                CompactText percent = CharCodec.getText(108, null);
                int hits = getStat(0, 1);
                int misses = getStat(0, 2);
                // Hit rate in whole percent, 0 when no shots were made: 12 hits and 8 misses give
                // 60.
                int rate = hits + misses == 0 ? 0 : hits * 100 / (hits + misses);
                left.appendText(percent.concatInt(rate));
                int otherHits = getStat(1, 1);
                int otherMisses = getStat(1, 2);
                int otherRate = otherHits + otherMisses == 0 ? 0 : otherHits * 100 / (otherHits + otherMisses);
                right.appendText(percent.concatInt(otherRate));
                break;
            }
            case 34: {
                text = 109;
                CompactText pattern = CharCodec.getText(110, null);
                int time = getStat(0, 3);
                // Stat 3 is read as milliseconds and shown as two-digit minutes and seconds
                // through pattern text 110: 125000 gives 02 and 05.
                left.appendText(format(pattern, formatNumber(minutes(time), null, 2), formatNumber(seconds(time), null, 2)));
                int otherTime = getStat(1, 3);
                right.appendText(format(pattern, formatNumber(minutes(otherTime), null, 2),
                        formatNumber(seconds(otherTime), null, 2)));
                break;
            }
            case 35: {
                text = 28;
                break;
            }
            case 36:
            case 37:
            case 38: {
                // Items 36–38 show stats 4–6 for both players.
                int row = item - 36;
                switch (row) {
                    case 0:
                        text = 111;
                        break;
                    case 1:
                        text = 112;
                        break;
                    case 2:
                        text = 113;
                        break;
                    default:
                        break;
                }
                left.appendInt(getStat(0, row + 4));
                right.appendInt(getStat(1, row + 4));
                break;
            }
            case 39: {
                int first;
                int second;
                // With fourGameOption 1 the winner compares stat 10, otherwise stat 7.
                if (fourGameOption == 1) {
                    first = getStat(0, 10);
                    second = getStat(1, 10);
                } else {
                    first = getStat(0, 7);
                    second = getStat(1, 7);
                }
                if (first == second) {
                    text = 105;
                    break;
                }
                if (first > second) {
                    text = 102;
                    break;
                }
                text = fourOpponentOption == 1 ? 104 : 103;
                break;
            }
            case 40: {
                text = 127;
                value = fourOpponentOption == 1 ? 100 : 128;
                break;
            }
            case 41: {
                text = 119;
                left.appendInt(getStat(0, 10));
                right.appendInt(getStat(1, 10));
                break;
            }
            case 42: {
                text = 106;
                left.appendInt(getStat(0, 7));
                right.appendInt(getStat(1, 7));
                break;
            }
            case 43: {
                text = 114;
                left.appendInt(getStat(0, 8));
                right.appendInt(getStat(1, 8));
                break;
            }
            case 44: {
                text = 109;
                CompactText pattern = CharCodec.getText(110, null);
                int time = getStat(0, 9);
                left.appendText(format(pattern, formatNumber(minutes(time), null, 2), formatNumber(seconds(time), null, 2)));
                int otherTime = getStat(1, 9);
                right.appendText(format(pattern, formatNumber(minutes(otherTime), null, 2),
                        formatNumber(seconds(otherTime), null, 2)));
                break;
            }
            case 45: {
                text = 115;
                break;
            }
            case 46:
            case 47:
            case 48: {
                // Items 46–48 show stats 11–13 for both players.
                int row = item - 46;
                switch (row) {
                    case 0:
                        text = 116;
                        break;
                    case 1:
                        text = 117;
                        break;
                    case 2:
                        text = 118;
                        break;
                    default:
                        break;
                }
                left.appendInt(getStat(0, row + 11));
                right.appendInt(getStat(1, row + 11));
                break;
            }
            case 52: {
                text = 125;
                value = 0;
                textLanguage = languageIndex;
                break;
            }
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59: {
                // language names are shown in their own language
                text = 0;
                textLanguage = item - 53;
                break;
            }
            case 60: {
                text = 92;
                break;
            }
            default:
                break;
        }
        itemText = text;
        itemValue = value;
        itemIcon = icon;
    }

    /**
     * Main-menu slot 3 shows extras item 60 when the extras menu is available, otherwise
     * placeholder 50, which takes no space.
     */
    private static void updateExtrasItem() {
        if (ExtrasMenu.getMenu().isAvailable()) {
            mainMenu[3] = 60;
            return;
        }
        mainMenu[3] = 50;
    }

    /**
     * Text 87 followed by text 88 and the MIDlet-Version property, sized exactly for both parts.
     */
    private static void buildAboutText() {
        CompactText title = CharCodec.getText(87, null);
        String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
        CompactText versionLine = CharCodec.getText(88, null).concatString(version);
        aboutText = new CompactText(title.size() + versionLine.size(), title.getEncoding());
        aboutText.appendText(title).appendText(versionLine);
    }

    /**
     * Replaces the first occurrence of item with placeholder 50, along with the separator after
     * it, or for the last item the separator before it. {17, 20, 18, 20, 52} loses 17 as {50, 50,
     * 18, 20, 52} and 52 as {17, 20, 18, 50, 50}; the array keeps its length.
     */
    private static void removeItem(int[] items, int item) {
        int ii = 0;
        while (ii < items.length) {
            if (items[ii] != item) {
                ii++;
                continue;
            }
            // 50 marks a hidden item; a neighbouring separator (20) goes with it
            items[ii] = 50;
            if (ii < items.length - 1 && items[ii + 1] == 20) {
                items[ii + 1] = 50;
            }
            if (ii > 0 && ii == items.length - 1 && items[ii - 1] == 20) {
                items[ii - 1] = 50;
                return;
            }
            break;
        }
    }

    /**
     * Reads record 0 of store "bsc4": language, sound, vibration and the four flags, one byte each
     * in that order. No record gives the defaults, a record store error keeps the current values,
     * and any other error gives the defaults. Bytes missing at the end read as -1, which counts as
     * true for the flags.
     */
    private static void loadSettings() {
        try {
            byte[] data = GameScreen.readRecord("bsc4", 0);
            if (data == null) {
                defaultSettings();
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            setLanguage(stream.read());
            GameScreen.setSoundOn(stream.read() != 0);
            GameScreen.setVibrationOn(stream.read() != 0);
            settingA = stream.read() != 0;
            settingB = stream.read() != 0;
            settingC = stream.read() != 0;
            settingD = stream.read() != 0;
            stream.close();
        } catch (RecordStoreException e) {
            return;
        } catch (Exception e) {
            defaultSettings();
        }
    }

    private static void defaultSettings() {
        setLanguage(-1);
        GameScreen.setSoundOn(true);
        GameScreen.setVibrationOn(true);
        settingA = true;
        settingB = true;
        settingC = true;
        settingD = true;
    }

    /**
     * Writes the seven-byte layout loadSettings reads; failures are ignored, leaving the stored
     * settings unchanged.
     */
    public static void saveSettings() {
        try {
            byte[] data = new byte[7];
            data[0] = (byte) languageIndex;
            data[1] = GameScreen.isSoundOn() ? (byte) 1 : (byte) 0;
            data[2] = GameScreen.isVibrationOn() ? (byte) 1 : (byte) 0;
            data[3] = settingA ? (byte) 1 : (byte) 0;
            data[4] = settingB ? (byte) 1 : (byte) 0;
            data[5] = settingC ? (byte) 1 : (byte) 0;
            data[6] = settingD ? (byte) 1 : (byte) 0;
            GameScreen.writeRecord("bsc4", 0, data);
        } catch (RecordStoreException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Creates the three fonts once; later calls return at once. Font 0 becomes the current font.
     */
    private static void loadFonts() {
        if (fontsLoaded) {
            return;
        }
        CharCodec.init(GameMidlet.instance);
        fonts[0] = CharCodec.createFont(GameScreen.loadImage(1), GameScreen.getResource(0));
        CharCodec.setFont(fonts[0]);
        fonts[1] = CharCodec.createPlainFont(GameScreen.loadImage(2));
        fonts[2] = CharCodec.createPlainFont(GameScreen.loadImage(3));
        fontsLoaded = true;
    }

    public static void selectFont(int index) {
        CharCodec.setFont(fonts[index]);
    }

    /**
     * Sets the current language; a negative index only records it. The language code, text 1 of
     * that language, picks the artwork for frame set slot 7 and sprites 11 and 12, whose resource
     * ids sit at frameMap[34] and [37] (3 × 11 + 1 and 3 × 12 + 1). Loaded ones are reloaded at
     * once; unloaded ones use the new ids on their next load.
     */
    private static void setLanguage(int index) {
        languageIndex = index;
        if (index >= 0) {
            CharCodec.setLanguage(index);
            String code = languageCode = CharCodec.getLanguageText(index, 1, null).toString();
            // language specific artwork
            int logoFrames = 16777362;
            int firstSprite = 16777334;
            int secondSprite = 16777340;
            // For "en" the artwork also depends on the BSC4-Chip-Color property; codes without a
            // case keep the defaults set above.
            if (code.equals("en")) {
                String chip = GameMidlet.instance.getAppProperty("BSC4-Chip-Color");
                if (chip != null && chip.equals("eu")) {
                    logoFrames = 16777358;
                    firstSprite = 16777330;
                    secondSprite = 16777336;
                }
            } else if (code.equals("fr-fr")) {
                logoFrames = 16777360;
                firstSprite = 16777332;
                secondSprite = 16777338;
            } else if (code.equals("it")) {
                logoFrames = 16777361;
                firstSprite = 16777333;
                secondSprite = 16777339;
            } else if (code.equals("de")) {
                logoFrames = 16777357;
                firstSprite = 16777329;
                secondSprite = 16777335;
            } else if (code.equals("es-es")) {
                logoFrames = 16777359;
                firstSprite = 16777331;
                secondSprite = 16777337;
            }
            frameIds[7] = logoFrames;
            frameMap[34] = firstSprite;
            frameMap[37] = secondSprite;
            try {
                if (frameSets[7] != null) {
                    frameSets[7] = GameScreen.loadFrameSet(frameIds[7], false);
                }
                if (sprites[11] != null) {
                    sprites[11] = Sprite.load(frameMap[34], frameMap[35]);
                    spriteStates[11] = 1;
                }
                if (sprites[12] != null) {
                    sprites[12] = Sprite.load(frameMap[37], frameMap[38]);
                    spriteStates[12] = 1;
                }
                GameScreen.finishLoading();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Counts language names (text 0 of each language) until one is missing or reading fails.
     */
    private static void countLanguages() {
        int count = 0;
        try {
            CompactText name;
            do {
                name = CharCodec.getLanguageText(count, 0, null);
                if (name != null) {
                    count++;
                }
            } while (name != null);
        } catch (Exception e) {
        }
        languageCount = count;
    }

    /**
     * Turning loading on restarts the animation of indicator sprite 13.
     */
    public static void setLoading(boolean value) {
        loading = value;
        if (value) {
            resetSprite(13);
        }
    }

    public static boolean isLoading() {
        return loading;
    }

    /**
     * Shows a command and records it in the current level so afterDraw can show it again after an
     * overlay; a level has room for two commands.
     */
    public static void addCommand(int command) {
        byte count = commandStack[commandStackTop];
        commandStack[commandStackTop + 1 + count] = (byte) command;
        commandStack[commandStackTop]++;
        GameScreen.addCommand(command);
    }

    /**
     * Adds command 0 when text equals text 155 or 157 and command 1 when it equals 156 or 158;
     * anything else, or null, adds nothing.
     */
    public static void addAnswerCommands(CompactText text) {
        if (text == null) {
            return;
        }
        if (0 != text.compareTo(CharCodec.getText(155, null)) && 0 != text.compareTo(CharCodec.getText(157, null))) {
            if (0 == text.compareTo(CharCodec.getText(156, null)) || 0 == text.compareTo(CharCodec.getText(158, null))) {
                addCommand(1);
            }
            return;
        }
        addCommand(0);
    }

    /**
     * Empties the current level and removes every command from the screen; lower levels stay
     * saved.
     */
    public static void clearStack() {
        commandStack[commandStackTop] = 0;
        GameScreen.clearCommands();
    }

    private static void loadCommandResources() {
        loadGroup(4);
        GameScreen.setCommandTypes(commandTypes);
    }

    /**
     * Runs once after the pause menu has closed: shows commands 2 and 5 again unless they are
     * already shown or an overlay is open.
     */
    public static void restoreCommands() {
        if (!resumePending) {
            return;
        }
        resumePending = false;
        try {
            int left = GameScreen.getCommand(0);
            int right = GameScreen.getCommand(1);
            if ((left != 5 || right != 2) && subState == -1) {
                addCommand(2);
                addCommand(5);
            }
        } catch (Exception e) {
            return;
        }
    }

    public static boolean isGameKey(int key) {
        return key == GameScreen.lastKey;
    }

    /**
     * Sprite for a soft-key command: commands 0–5 use sprites 174–179 when loaded, otherwise 164 +
     * command. Command 1 uses 175, or 165 while that sprite is unloaded.
     */
    private static int mapKey(int command) {
        int sprite;
        if (command < 6 && sprites[command + 174] != null) {
            sprite = command + 174;
        } else {
            sprite = command + 164;
        }
        return sprite;
    }

    /**
     * Worker tasks. Task 1 starts a GameState round chosen by fourGameOption. Task 2 loads the scene for the
     * current mode, and only after that load returns are the loading flag cleared and gameLoaded
     * set.
     */
    private static void runAction(int task) {
        switch (task) {
            case 1: {
                if (fourGameOption == 1) {
                    GameState.startAlternate();
                    return;
                }
                if (fourGameOption == 0) {
                    GameState.startStandard();
                    return;
                }
                break;
            }
            case 2: {
                if (mode == 0) {
                    SceneA.load();
                } else {
                    GameState.load();
                }
                setLoading(false);
                gameLoaded = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Hands a task to the worker thread, or runs it directly when called from the worker. Other
     * callers wait until the worker is running and idle, then return without waiting for the task
     * to finish. Task 2 turns the loading indicator on first.
     */
    public static void queueAction(int task) {
        if (task == 2) {
            setLoading(true);
        }
        synchronized (workerLock) {
            if (Thread.currentThread() == workerThread) {
                runAction(task);
            } else {
                while (workerTask > 0 || !workerRunning) {
                    try {
                        workerLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                workerTask = task;
                workerLock.notifyAll();
            }
        }
    }

    /**
     * True once the worker has no task pending or running; read without the lock.
     */
    public static boolean isWorkerIdle() {
        return workerTask == 0;
    }

    /**
     * Releases the tile map; drawMap needs a successful loadMap before it can run again.
     */
    public static void unloadMap() {
        tileFrameSets = null;
        tileSprites = null;
        tileIndex = null;
        tileMap = null;
        tileSpriteStates = null;
    }

    /**
     * Draws the map so that map pixel offsetX, offsetY lands at the view's top-left, limited to
     * width × height and to the map's own size. Offset 37 with 16-pixel tiles starts at column 2
     * at x = −5; offset −20 gives column −1 and x 4, corrected to column 0 at x 20.
     */
    public static void drawMap(int offsetX, int offsetY, int width, int height) {
        int y = -offsetY % tileHeight;
        int rowOffset = offsetY / tileHeight * mapColumns;
        int startX = -offsetX % tileWidth;
        int column = offsetX / tileWidth;
        int right = mapWidth - offsetX;
        int bottom = mapHeight - offsetY;
        if (column < 0) {
            startX += -column * tileWidth;
            column = 0;
        }
        if (rowOffset < 0) {
            y += -(rowOffset / mapColumns) * tileHeight;
            rowOffset = 0;
        }
        if (right > width) {
            right = width;
        }
        if (bottom > height) {
            bottom = height;
        }
        while (y < bottom) {
            int index = rowOffset + column;
            for (int x = startX; x < right; x += tileWidth) {
                // tile 255 is empty
                int entry = (tileMap[index++] & 0xff) << 1;
                // Each cell byte indexes the two-byte tile index; 255 doubles to 510 and marks an
                // empty cell. A non-negative first byte names a frame set and frame, a negative
                // one an animated tile.
                if (entry != 510) {
                    byte target = tileIndex[entry++];
                    if (target >= 0) {
                        tileFrameSets[target].drawFrame(tileIndex[entry], x, y);
                    } else {
                        int frameSetIndex = -target - 1;
                        byte spriteIndex = tileIndex[entry];
                        tileSprites[spriteIndex].draw(tileSpriteStates[spriteIndex], tileFrameSets[frameSetIndex], x, y, 0);
                    }
                }
            }
            y += tileHeight;
            rowOffset += mapColumns;
        }
    }

    /**
     * Reads columns and rows as unsigned shorts, then tile width, height and count, two ignored
     * bytes, sprite count and frame set count as bytes; per frame set a resource id and its
     * animations (a frame count, then a byte and a short per frame); then one byte per cell. Tiles
     * are numbered in read order, each set's frames before its animations. Fields change only
     * after everything is read, so a failure keeps the previous map.
     */
    public static void loadMap(DataInputStream stream) {
        try {
            int columns = stream.readUnsignedShort();
            int rows = stream.readUnsignedShort();
            int tileW = stream.readUnsignedByte();
            int tileH = stream.readUnsignedByte();
            int tileCount = stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int spriteCount = stream.readUnsignedByte();
            int frameSetCount = stream.readUnsignedByte();
            FrameSet[] frameSetList = new FrameSet[frameSetCount];
            Sprite[] spriteList = new Sprite[spriteCount];
            int spriteIndex = 0;
            byte[] index = new byte[tileCount * 2];
            int tile = 0;
            for (int set = 0; set < frameSetCount; set++) {
                frameSetList[set] = GameScreen.loadFrameSet(GameScreen.readResourceId(stream), false);
                for (int frame = 0; frame < frameSetList[set].getFrameCount(); frame++) {
                    index[tile << 1] = (byte) set;
                    index[(tile << 1) + 1] = (byte) frame;
                    tile++;
                }
                int animationCount = stream.readUnsignedByte();
                for (int animation = 0; animation < animationCount; animation++) {
                    int frameCount = stream.readUnsignedByte();
                    Sprite sprite = new Sprite(frameCount, frameCount, 1, 0);
                    for (int frame = 0; frame < frameCount; frame++) {
                        sprite.setFrame(frame, frame, stream.readByte(), stream.readUnsignedShort(), 0, 0);
                    }
                    index[tile << 1] = (byte) (-set - 1);
                    index[(tile << 1) + 1] = (byte) spriteIndex;
                    tile++;
                    spriteList[spriteIndex] = sprite;
                    spriteIndex++;
                }
            }
            byte[] map = new byte[rows * columns];
            for (int ii = 0; ii < map.length; ii++) {
                map[ii] = (byte) stream.readUnsignedByte();
            }
            tileFrameSets = frameSetList;
            tileSprites = spriteList;
            tileSpriteStates = new int[spriteList.length];
            for (int ii = 0; ii < tileSpriteStates.length; ii++) {
                tileSpriteStates[ii] = 1;
            }
            tileIndex = index;
            tileMap = map;
            mapColumns = columns;
            tileWidth = tileW;
            tileHeight = tileH;
            mapWidth = columns * tileW;
            mapHeight = rows * tileH;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Integer in min..max inclusive: for n = max − min + 1 the remainder of nextInt lies in −(n −
     * 1)..n − 1, and abs folds it into 0..n − 1.
     */
    public static int randomBetween(int min, int max) {
        return Math.abs(randomSource.nextInt() % (max - min + 1)) + min;
    }

    public static void setColor(int color) {
        if (GameScreen.graphics != null) {
            GameScreen.graphics.setColor(color);
        }
    }

    /**
     * Draws a frame placed by a Graphics anchor: RIGHT shifts left by the full width and HCENTER
     * by half, BOTTOM and VCENTER likewise upward; LEFT and TOP need no shift.
     */
    public static void drawFrameAnchored(FrameSet frames, int frame, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int width = frames.getFrameWidth(frame);
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            } else {
                x -= width >>> 1;
            }
        }
        if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
            int height = frames.getFrameHeight(frame);
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            } else {
                y -= height >>> 1;
            }
        }
        frames.drawFrame(frame, x, y);
    }

    /**
     * Counts the set bits of the lowest byte: pair, nibble and byte sums are formed in parallel
     * and the final mask keeps only byte 0's count, so 0x1FF gives 8.
     */
    public static int lowByteBitCount(int n) {
        int pairs = n - (n >>> 1 & 0x55555555);
        int nibbles = (pairs & 0x33333333) + (pairs >>> 2 & 0x33333333);
        int bytes = nibbles + (nibbles >>> 4) & 0xf0f0f0f;
        return bytes & 0x7f;
    }

    /**
     * Quadratic point from two nested linear steps at time / duration: first runs from from to
     * control, the result from first to the point between control and to. From 0, control 100, to
     * 100 at half time gives 50 and 100, so 75.
     */
    private static int curvePoint(int from, int to, int control, int time, int duration) {
        if (time >= duration) {
            return to;
        }
        int first = from - (int) ((long) (from - control) * time / duration);
        return first - (int) ((long) (first - (control - (int) ((long) (control - to) * time / duration))) * time / duration);
    }

    /**
     * Quadratic curve with 16.16 weights (1 − t)², 2t(1 − t) and t²: from 0, control 75, to 100 at
     * t = 0.5 gives 0 + 37.5 + 25 = 62.5, truncated to 62. Times at or beyond either end return
     * that end exactly.
     */
    private static int bezier(int from, int control, int to, int time, int duration) {
        if (time == 0) {
            return from;
        }
        if (time >= duration) {
            return to;
        }
        long t = ((long) time << 16) / duration;
        long inverse = 65536L - t;
        return (int) (((inverse * inverse >> 16) * from + (t * inverse >> 16 << 1) * control
                + (t * t >> 16) * to) >> 16);
    }

    /**
     * Makes the whole screen the drawing area and recomputes its centre.
     */
    private static void resetViewport() {
        viewX = 0;
        viewY = 0;
        viewWidth = GameScreen.screenWidth;
        viewHeight = GameScreen.screenHeight;
        GameScreen.setViewport(viewX, viewY, viewWidth, viewHeight);
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
    }

    /**
     * Fills the current drawing area with the colour, from its origin.
     */
    public static void clearScreen(int color) {
        GameScreen.setFillColor(color);
        GameScreen.fillRect(0, 0, viewWidth, viewHeight);
    }
}

/*
 * Play runs as a phase machine driven by update once a frame: startTurn picks PASS, AIM or PHONE;
 * aim or the phone's phoneTarget fills marks; volley fires them through fire, counts stats and
 * enters RESULT; NEXT then either ends the game or swaps turn. All state is static and shared
 * between update and paint. paint redraws only when dirty is set (by enter, cursor moves, marks or
 * box steps) or an overlay is drawn, and it parses the map of the grid on screen only when that
 * grid changes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 0, the fleet game. Each player has a square grid of side gridSize with a fleet placed at
 * random; players take turns firing at the other's grid, one shot a turn (classic, gameVariant 4)
 * or one shot for each ship still afloat (salvo, gameVariant 5). The first fleet sunk ends the
 * game. Player 1 is the phone when opponent is 3; with two players (opponent 2) the phone is
 * passed between turns.
 */
public final class SceneA {

    /**
     * Outcomes are ranked by value: volley keeps the Math.max over a volley, so SUNK outranks HIT
     * and HIT outranks MISS, and REFUSED, below MISS, never raises it.
     */
    static final int MISS = 1;
    static final int HIT = 2;
    static final int SUNK = 3;
    static final int REFUSED = -1;

    /** The fleet of each grid side from 6 to 9: the length of each ship. */
    static final int[][] FLEETS = {{3, 2, 2}, {4, 3, 2, 2}, {4, 3, 3, 2, 2}, {5, 4, 3, 3, 2}};

    /** Commander names (texts) and the two players' portraits (sprites), by firstCommander and secondCommander. */
    private static final int[] NAMES = {49, 51, 52, 50};
    /**
     * The row is the player and the column the commander index, the same index NAMES takes.
     */
    private static final int[][] PORTRAITS = {{5, 9, 7, 3}, {6, 10, 8, 4}};

    /**
     * Values of phase; load sets -1, which matches no case, so nothing runs until the first update
     * calls startTurn.
     */
    private static final int PASS = 0;
    private static final int AIM = 1;
    private static final int PHONE = 2;
    private static final int RESULT = 3;
    private static final int NEXT = 4;
    private static final int OVER = 5;

    /** Sound slots of group 6 and group 5's refusal. */
    private static final int SOUND_TARGET = 16;
    private static final int SOUND_HIT = 17;
    private static final int SOUND_MISS = 18;
    private static final int SOUND_LAUNCH = 19;
    private static final int SOUND_SUNK = 20;
    private static final int SOUND_REFUSED = 1;

    /**
     * Pixel side of one cell; a side-9 grid is 216 pixels wide and is centred horizontally in
     * paint.
     */
    private static final int CELL = 24;
    private static final int GRID_Y = 62;

    /**
     * Grid side; cell index is row * size + col, so indices mean different cells for different
     * sides, and the 81-cell arrays fit the largest side, 9.
     */
    static int size;
    /** Per player, the ship (index + 1) on each cell of the player's grid, 0 for water. */
    static final byte[][] ships = new byte[2][81];
    /** Per player, what was fired at each cell of the player's grid: 0, MISS or HIT. */
    static final byte[][] shots = new byte[2][81];
    /**
     * Five slots fit the largest fleet; only the first fleetCount are set and read.
     */
    static final int[][] shipLength = new int[2][5];
    static final int[][] shipHits = new int[2][5];
    static int fleetCount;

    static int phase;
    /** The player whose turn it is. */
    static int turn;
    /** The grid on screen. */
    static int shown;
    static int cursor;
    /** Salvo: the cells marked this turn and how many shots the turn has. */
    static final int[] marks = new int[5];
    static int markCount;
    static int allowed;
    static int winner;
    /**
     * Milliseconds since enter last ran, used by the timed phases.
     */
    private static int phaseTime;
    private static boolean started;
    private static boolean dirty;
    /**
     * The player whose map is currently parsed into BSC4Midlet, or -1 for none, so paint reloads
     * only when shown differs.
     */
    private static int loadedMap = -1;
    /** The maps under the two grids, mapIds[0] and [1]. */
    private static final byte[][] maps = new byte[2][];

    private SceneA() {
    }

    static boolean againstPhone() {
        return BSC4Midlet.opponent == 3;
    }

    static boolean salvo() {
        return BSC4Midlet.gameVariant == 5;
    }

    public static void load() {
        BSC4Midlet.loadGroup(0);
        BSC4Midlet.loadGroup(2);
        BSC4Midlet.loadGroup(6);
        // Only the raw bytes are kept here; paint parses the one for the grid on screen.
        maps[0] = GameScreen.getResource(BSC4Midlet.mapIds[0]);
        maps[1] = GameScreen.getResource(BSC4Midlet.mapIds[1]);
        BSC4Midlet.openBox();
        newGame(BSC4Midlet.gridSize);
        // started false makes the first update set the commands and call startTurn.
        phase = -1;
        started = false;
    }

    public static void unload() {
        BSC4Midlet.closeBox();
        BSC4Midlet.unloadMap();
        maps[0] = null;
        maps[1] = null;
        loadedMap = -1;
        BSC4Midlet.unloadGroup(0);
        BSC4Midlet.unloadGroup(2);
        BSC4Midlet.unloadGroup(6);
    }

    /** Places both fleets on empty grids of the given side; player 0 starts. */
    static void newGame(int side) {
        size = side;
        // side - 6 indexes FLEETS, so side must be 6 to 9; side 8 gives {4, 3, 3, 2, 2}, five
        // ships.
        int[] fleet = FLEETS[side - 6];
        fleetCount = fleet.length;
        for (int p = 0; p < 2; p++) {
            // All 81 cells are cleared, not just size * size, so nothing from a larger earlier
            // grid remains.
            for (int i = 0; i < 81; i++) {
                ships[p][i] = 0;
                shots[p][i] = 0;
            }
            for (int s = 0; s < fleetCount; s++) {
                shipHits[p][s] = 0;
                shipLength[p][s] = fleet[s];
                place(p, s, fleet[s]);
            }
        }
        turn = 0;
        winner = -1;
        cursor = 0;
        markCount = 0;
    }

    /** Puts ship s of player p across or down where it overlaps no other ship. */
    private static void place(int p, int s, int length) {
        while (true) {
            // Ranges keep the whole ship inside: across, col runs 0 to size - length, so size 6
            // and length 3 give col 0 to 3 and any row; down the ranges swap and cells step by
            // size.
            boolean down = BSC4Midlet.randomBetween(0, 1) == 1;
            int col = BSC4Midlet.randomBetween(0, down ? size - 1 : size - length);
            int row = BSC4Midlet.randomBetween(0, down ? size - length : size - 1);
            int step = down ? size : 1;
            int first = row * size + col;
            boolean free = true;
            for (int i = 0; i < length; i++) {
                // Every cell is checked; on any overlap the loop tries a new random spot and
                // orientation.
                free &= ships[p][first + i * step] == 0;
            }
            if (free) {
                for (int i = 0; i < length; i++) {
                    ships[p][first + i * step] = (byte) (s + 1);
                }
                return;
            }
        }
    }

    /** A shot at cell of player p's grid: MISS, HIT, SUNK, or REFUSED for a cell already fired at. */
    static int fire(int p, int cell) {
        // A cell already fired at gives REFUSED and changes nothing.
        if (shots[p][cell] != 0) {
            return REFUSED;
        }
        // ships holds index + 1, so water (0) becomes -1.
        int ship = ships[p][cell] - 1;
        if (ship < 0) {
            shots[p][cell] = MISS;
            return MISS;
        }
        shots[p][cell] = HIT;
        // The pre-increment makes SUNK come on exactly the hit that completes the ship: for length
        // 2 the first hit returns HIT, the second SUNK.
        return ++shipHits[p][ship] == shipLength[p][ship] ? SUNK : HIT;
    }

    static boolean isSunk(int p, int ship) {
        return shipHits[p][ship] == shipLength[p][ship];
    }

    /**
     * In salvo this count of the shooter's own ships sets the shots of its turn.
     */
    static int afloat(int p) {
        int count = 0;
        for (int s = 0; s < fleetCount; s++) {
            if (!isSunk(p, s)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The phone's next target on player p's grid, passing over the cells in taken: next to a hit
     * of a ship not yet sunk when there is one, else any cell not fired at.
     */
    static int phoneTarget(int p, boolean[] taken) {
        int[] candidates = new int[81];
        int count = 0;
        for (int cell = 0; cell < size * size; cell++) {
            // A HIT cell always holds a ship, so the index is valid; hits on sunk ships are passed
            // over.
            if (shots[p][cell] == HIT && !isSunk(p, ships[p][cell] - 1)) {
                int row = cell / size;
                int col = cell % size;
                // Up, down, left, right, with -1 off the grid: size 6, cell 5 (row 0, col 5) gives
                // {-1, 11, 4, -1}. A cell next to two hits is added twice, so it is drawn more
                // often.
                int[] next = {row > 0 ? cell - size : -1, row < size - 1 ? cell + size : -1, col > 0 ? cell - 1 : -1,
                        col < size - 1 ? cell + 1 : -1};
                for (int n : next) {
                    if (n >= 0 && shots[p][n] == 0 && !taken[n]) {
                        candidates[count++] = n;
                    }
                }
            }
        }
        // With no open neighbour of a live hit, any cell not fired at or taken is a candidate.
        if (count == 0) {
            for (int cell = 0; cell < size * size; cell++) {
                if (shots[p][cell] == 0 && !taken[cell]) {
                    candidates[count++] = cell;
                }
            }
        }
        // -1 only when every cell is fired at or taken.
        return count == 0 ? -1 : candidates[BSC4Midlet.randomBetween(0, count - 1)];
    }

    /** Fires the cells at the other player's grid, counts the stats and shows the outcome. */
    static void volley(int shooter, int[] cells, int count) {
        int target = 1 - shooter;
        // Starting at MISS, best ends as the strongest outcome of the volley.
        int best = MISS;
        int hits = 0;
        for (int i = 0; i < count; i++) {
            int result = fire(target, cells[i]);
            best = Math.max(best, result);
            if (result == MISS) {
                // Stat 2 counts each miss, stat 1 each hit or sink; stat 4 counts sinks only in
                // salvo.
                BSC4Midlet.incrementStat(shooter, 2, 1);
            } else {
                hits++;
                BSC4Midlet.incrementStat(shooter, 1, 1);
                if (result == SUNK && salvo()) {
                    BSC4Midlet.incrementStat(shooter, 4, 1);
                }
            }
        }
        // Salvo only: stat 5 counts volleys, stat 6 keeps the most hits in one volley.
        if (salvo()) {
            BSC4Midlet.incrementStat(shooter, 5, 1);
            BSC4Midlet.setStat(shooter, 6, Math.max(BSC4Midlet.getStat(shooter, 6), hits));
        }
        BSC4Midlet.playSound(SOUND_LAUNCH);
        BSC4Midlet.scheduleSound(best == SUNK ? SOUND_SUNK : best == HIT ? SOUND_HIT : SOUND_MISS, 1, 400);
        if (hits > 0) {
            BSC4Midlet.requestVibration(300);
        }
        // winner is set here, but OVER is entered only from NEXT, after the result has shown.
        if (afloat(target) == 0) {
            winner = shooter;
            BSC4Midlet.incrementStat(shooter, 0, 1);
        }
        // The RESULT screen shows the grid just fired at; clearing markCount drops the yellow
        // marks from paint.
        shown = target;
        markCount = 0;
        enter(RESULT, best == SUNK ? 139 : best == HIT ? 137 : 138);
    }

    /**
     * A text of -1 shows no box; dirty forces the next draw to repaint.
     */
    private static void enter(int next, int text) {
        phase = next;
        phaseTime = 0;
        dirty = true;
        if (text >= 0) {
            BSC4Midlet.clearBoxItems();
            BSC4Midlet.setupBox(BSC4Midlet.centerX, 170, 216, 56, 0, 0);
            BSC4Midlet.addBoxItem(0, text, 0);
            BSC4Midlet.showBox();
        }
    }

    /** The turn of player turn starts: the phone aims, or the player takes the phone, or aims. */
    private static void startTurn() {
        // Classic gets 1 shot; salvo gets one per ship the shooter still has afloat, so 5 ships
        // with 2 sunk give 3 shots, never more than the 5 slots of marks.
        allowed = salvo() ? afloat(turn) : 1;
        markCount = 0;
        // The grid on screen is always the opponent's.
        shown = 1 - turn;
        if (againstPhone() && turn == 1) {
            enter(PHONE, -1);
        } else if (!againstPhone()) {
            // With two players a box waits for select, and paint hides the grids during PASS, so
            // the next player takes the phone first.
            enter(PASS, 135 + turn);
        } else {
            enter(AIM, -1);
        }
    }

    private static boolean selectPressed() {
        return BSC4Midlet.isKeyPressed(1) || BSC4Midlet.isGameKey(5);
    }

    public static void update() {
        if (!started) {
            started = true;
            BSC4Midlet.returnMenu = 12;
            BSC4Midlet.clearStack();
            BSC4Midlet.addCommand(2);
            BSC4Midlet.addCommand(5);
            startTurn();
        }
        BSC4Midlet.restoreCommands();
        BSC4Midlet.updateBox();
        // Game key 2 leaves through returnMenu and pendingAction before any phase logic or timing
        // runs.
        if (BSC4Midlet.isGameKey(2)) {
            BSC4Midlet.returnMenu = 12;
            BSC4Midlet.pendingAction = 0;
            return;
        }
        phaseTime += GameMidlet.timeInterval;
        switch (phase) {
            case PASS:
                if (selectPressed()) {
                    BSC4Midlet.hideBox();
                    enter(AIM, -1);
                }
                break;
            case AIM:
                aim();
                break;
            case PHONE:
                // After 900 ms the phone picks allowed distinct targets on player 0's grid, taken
                // keeping each pick out of the later ones.
                if (phaseTime >= 900) {
                    boolean[] taken = new boolean[81];
                    for (int i = 0; i < allowed; i++) {
                        marks[i] = phoneTarget(0, taken);
                        taken[marks[i]] = true;
                    }
                    volley(1, marks, allowed);
                }
                break;
            case RESULT:
                // The outcome shows for 2200 ms or until select while the box is shown.
                if (phaseTime >= 2200 || BSC4Midlet.isBoxShown() && selectPressed()) {
                    BSC4Midlet.hideBox();
                    enter(NEXT, -1);
                }
                break;
            case NEXT:
                // NEXT waits for the hidden box to finish closing before opening the end box or
                // the next turn.
                if (BSC4Midlet.isBoxClosed()) {
                    if (winner >= 0) {
                        enter(OVER, winner == 0 ? 102 : againstPhone() ? 104 : 103);
                    } else {
                        turn = 1 - turn;
                        startTurn();
                    }
                }
                break;
            case OVER:
                // The end box stays 3000 ms or until select, then control goes to returnMenu 10
                // through pendingState 2.
                if (phaseTime >= 3000 || BSC4Midlet.isBoxShown() && selectPressed()) {
                    BSC4Midlet.returnMenu = 10;
                    BSC4Midlet.pendingState = 2;
                }
                break;
            default:
                break;
        }
    }

    /** The cursor moves in eight directions; select fires, or marks a target of the salvo. */
    private static void aim() {
        // Directions are scanned from the last; the first one repeating moves the cursor, and
        // clamp keeps it on the grid: size 6, col 5 moving right stays at col 5.
        for (int i = BSC4Midlet.directionCount() - 1; i >= 0; i--) {
            if (BSC4Midlet.isKeyRepeated(BSC4Midlet.directionKey(i))) {
                int col = BSC4Midlet.clamp(cursor % size + BSC4Midlet.directionDx(i), 0, size - 1);
                int row = BSC4Midlet.clamp(cursor / size + BSC4Midlet.directionDy(i), 0, size - 1);
                cursor = row * size + col;
                dirty = true;
                break;
            }
        }
        if (!selectPressed()) {
            return;
        }
        boolean marked = false;
        for (int i = 0; i < markCount; i++) {
            marked |= marks[i] == cursor;
        }
        // A cell already marked this turn or already fired at is refused with a sound; shown is
        // the target grid during AIM.
        if (marked || shots[shown][cursor] != 0) {
            BSC4Midlet.playSound(SOUND_REFUSED);
            return;
        }
        marks[markCount++] = cursor;
        dirty = true;
        // Salvo collects marks until allowed is reached; classic has allowed 1, so the first
        // select fires.
        if (markCount < allowed) {
            BSC4Midlet.playSound(SOUND_TARGET);
        } else {
            volley(turn, marks, markCount);
        }
    }

    /**
     * Box animation steps need a repaint, since draw repaints only when dirty.
     */
    public static void onBoxStep() {
        dirty = true;
    }

    public static void draw() {
        // The box is drawn every frame, the scene only when it changed or an overlay is drawn.
        if (dirty || BSC4Midlet.drawingOverlay) {
            dirty = false;
            paint();
        }
        BSC4Midlet.drawBox();
    }

    private static void paint() {
        Graphics g = GameScreen.graphics;
        BSC4Midlet.clearScreen(0xff1c2a50);
        // During RESULT and NEXT shown is the target, so the shooter is 1 - shown; otherwise it is
        // turn.
        int player = phase == RESULT || phase == NEXT ? 1 - shown : turn;
        int commander = player == 0 ? BSC4Midlet.firstCommander : BSC4Midlet.secondCommander;
        BSC4Midlet.drawSprite(PORTRAITS[player][commander], 48, 30);
        BSC4Midlet.selectFont(1);
        BSC4Midlet.drawTextId(againstPhone() && player == 1 ? 100 : 127 + player, 56, 22,
                Graphics.BASELINE | Graphics.LEFT);
        BSC4Midlet.drawTextId(NAMES[commander], 56, 38, Graphics.BASELINE | Graphics.LEFT);
        BSC4Midlet.selectFont(0);
        if (phase == AIM) {
            if (salvo()) {
                // In salvo the line shows the shots still to mark, allowed - markCount.
                BSC4Midlet.drawText(CharCodec.getText(140, null).concatInt(allowed - markCount), 56, 54,
                        Graphics.BASELINE | Graphics.LEFT);
            } else {
                BSC4Midlet.drawTextId(142, 56, 54, Graphics.BASELINE | Graphics.LEFT);
            }
        } else if (phase == PHONE) {
            BSC4Midlet.drawTextId(141, 56, 54, Graphics.BASELINE | Graphics.LEFT);
        }
        if (phase == PASS) {
            return;
        }
        int width = size * CELL;
        int x0 = (GameScreen.screenWidth - width) / 2;
        // Switching grids reparses that player's map; staying on one grid reuses the loaded map.
        if (loadedMap != shown) {
            BSC4Midlet.loadMap(new DataInputStream(new ByteArrayInputStream(maps[shown])));
            GameScreen.finishLoading();
            loadedMap = shown;
        }
        // The viewport clips the map to the grid square, then is restored for the rest of the
        // drawing.
        GameScreen.setViewport(x0, GRID_Y, width, width);
        BSC4Midlet.drawMap(0, 0, width, width);
        GameScreen.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Unsunk ships are drawn only on the human's own grid against the phone; with two players
        // they never show.
        boolean own = againstPhone() && shown == 0;
        for (int cell = 0; cell < size * size; cell++) {
            int x = x0 + cell % size * CELL;
            int y = GRID_Y + cell / size * CELL;
            int ship = ships[shown][cell] - 1;
            // Sunk ships show on either grid; hit and miss markers are drawn over them.
            if (ship >= 0 && isSunk(shown, ship)) {
                fill(g, 0x602020, x + 1, y + 1, CELL - 1);
            } else if (ship >= 0 && own) {
                fill(g, 0x9098a0, x + 2, y + 2, CELL - 3);
            }
            if (shots[shown][cell] == HIT) {
                fill(g, 0xe03020, x + 5, y + 5, CELL - 9);
            } else if (shots[shown][cell] == MISS) {
                fill(g, 0xffffff, x + 9, y + 9, CELL - 17);
            }
        }
        g.setColor(0x9fb4d8);
        // size + 1 lines each way frame size cells.
        for (int i = 0; i <= size; i++) {
            g.drawLine(x0 + i * CELL, GRID_Y, x0 + i * CELL, GRID_Y + width);
            g.drawLine(x0, GRID_Y + i * CELL, x0 + width, GRID_Y + i * CELL);
        }
        g.setColor(0xffd040);
        for (int i = 0; i < markCount; i++) {
            g.drawRect(x0 + marks[i] % size * CELL + 4, GRID_Y + marks[i] / size * CELL + 4, CELL - 8, CELL - 8);
        }
        // The cursor frame is two pixels thick, drawn only while aiming.
        if (phase == AIM) {
            int x = x0 + cursor % size * CELL;
            int y = GRID_Y + cursor / size * CELL;
            g.drawRect(x, y, CELL, CELL);
            g.drawRect(x + 1, y + 1, CELL - 2, CELL - 2);
        }
    }

    private static void fill(Graphics g, int color, int x, int y, int side) {
        g.setColor(color);
        g.fillRect(x, y, side, side);
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 1, the four-in-a-row game: a board of 7 columns and 6 rows, chips dropped in turn to the
 * lowest free cell; four of one player's chips in a row, a column or a diagonal win the round,
 * a full board is a draw. Player 1 is the phone when opponent is 3, playing at strength level.
 * With power chips (gameVariant 5) each player also holds anvils, bombs and walls.
 */
public final class GameState {

    static final int COLUMNS = 7;
    static final int ROWS = 6;
    /** Cell contents: empty, the two players' chips, a wall of no player. */
    static final int EMPTY = 0;
    static final int WALL = 3;
    /** Chip kinds: plain, then the three power chips. */
    static final int PLAIN = 0;
    static final int ANVIL = 1;
    static final int BOMB = 2;
    static final int WALL_CHIP = 3;

    /** Steps of current besides SETUP (13), the round being set up. */
    static final int SETUP = 13;
    private static final int OPENING = 0;
    private static final int AIM = 1;
    private static final int FALL = 2;
    private static final int PHONE = 3;
    private static final int OVER = 4;

    private static final int SOUND_DROPPED = 3;
    private static final int SOUND_POINTS = 4;
    private static final int SOUND_LANDING = 5;
    private static final int SOUND_BLOCKING = 9;
    private static final int SOUND_CRUSHING = 10;
    private static final int SOUND_EXPLODING = 11;
    private static final int SOUND_REFUSED = 1;

    /**
     * Pixels per cell: the board is 7 * 30 = 210 wide and 6 * 30 = 180 high, with its top-left at
     * (15, 118).
     */
    private static final int CELL = 30;
    private static final int BOARD_X = 15;
    private static final int BOARD_Y = 118;

    /** The phone's strength, 0 to 2. */
    public static int level;
    /** 0 while the round's opening box shows. */
    public static int phase;
    /** The game's step; 13 while a round is set up. */
    public static int current;

    /** Row 0 is the bottom: cell = row * COLUMNS + column. */
    static final int[] board = new int[COLUMNS * ROWS];
    /** Per player, the stock of anvils, bombs and walls. */
    static final int[][] stock = new int[2][4];
    /**
     * The player to move, 0 or 1. cursor is the aimed column and kind the chip chosen; winner is
     * -1 until a line is made.
     */
    static int turn;
    static int cursor;
    static int kind;
    static int winner;
    /** The four cells of the winning line, or null. */
    static int[] line;
    /**
     * The chip in the air: its column, its kind, and how many pixels it has fallen below BOARD_Y.
     */
    private static int fallColumn;
    private static int fallKind;
    private static int fallY;
    private static int stepTime;
    private static boolean started;

    private GameState() {
    }

    static boolean againstPhone() {
        return BSC4Midlet.opponent == 3;
    }

    public static void load() {
        BSC4Midlet.loadGroup(1);
        BSC4Midlet.loadGroup(7);
        BSC4Midlet.loadMap(new DataInputStream(new ByteArrayInputStream(GameScreen.getResource(BSC4Midlet.mapIds[2]))));
        GameScreen.finishLoading();
        BSC4Midlet.openBox();
        BSC4Midlet.queueAction(1);
    }

    public static void unload() {
        BSC4Midlet.closeBox();
        BSC4Midlet.unloadMap();
        BSC4Midlet.unloadGroup(1);
        BSC4Midlet.unloadGroup(7);
    }

    public static void startStandard() {
        newRound(0);
    }

    public static void startAlternate() {
        // Each player holds powerChipsOption + 1 of every power chip; the standard round holds
        // none.
        newRound(BSC4Midlet.powerChipsOption + 1);
    }

    /** An empty board, the power chips held, and who starts; the opening box waits for select. */
    static void newRound(int powerChips) {
        // SETUP keeps update from running while the board is reset.
        current = SETUP;
        for (int i = 0; i < board.length; i++) {
            board[i] = EMPTY;
        }
        for (int p = 0; p < 2; p++) {
            stock[p][PLAIN] = 0;
            for (int k = ANVIL; k <= WALL_CHIP; k++) {
                stock[p][k] = powerChips;
            }
        }
        // Either player may start; the opening message names the starter.
        turn = BSC4Midlet.randomBetween(0, 1);
        // Column 3, the middle of seven.
        cursor = COLUMNS / 2;
        kind = PLAIN;
        winner = -1;
        line = null;
        phase = 0;
        started = false;
        current = OPENING;
    }

    static boolean power() {
        return BSC4Midlet.gameVariant == 5;
    }

    /** The lowest free row of a column, or -1 when it is full. */
    static int freeRow(int column) {
        for (int row = 0; row < ROWS; row++) {
            if (board[row * COLUMNS + column] == EMPTY) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Drops a chip of the kind for the player: the row it lands on, or -1 when its column is full
     * (an anvil is never refused: it crushes the whole column and lies at the bottom).
     */
    static int drop(int column, int chipKind, int player) {
        if (chipKind == ANVIL) {
            for (int row = 0; row < ROWS; row++) {
                board[row * COLUMNS + column] = EMPTY;
            }
            // board[column] is row 0 of that column.
            board[column] = player + 1;
            return 0;
        }
        int row = freeRow(column);
        if (row < 0) {
            return -1;
        }
        // The bomb itself is never placed. It clears the 3x3 cells around its landing cell, cut at
        // the edges, so a bomb at column 0, row 0 clears 4 cells.
        if (chipKind == BOMB) {
            for (int r = row - 1; r <= row + 1; r++) {
                for (int c = column - 1; c <= column + 1; c++) {
                    if (r >= 0 && r < ROWS && c >= 0 && c < COLUMNS) {
                        board[r * COLUMNS + c] = EMPTY;
                    }
                }
            }
            // Chips left above the crater fall into it.
            settle();
        } else {
            // A wall belongs to neither player, so it blocks lines of both.
            board[row * COLUMNS + column] = chipKind == WALL_CHIP ? WALL : player + 1;
        }
        return row;
    }

    /** Chips above empty cells fall down. */
    private static void settle() {
        for (int c = 0; c < COLUMNS; c++) {
            // to is the next row to fill from the bottom; to <= r always holds.
            int to = 0;
            for (int r = 0; r < ROWS; r++) {
                int chip = board[r * COLUMNS + c];
                if (chip != EMPTY) {
                    // Clear before writing: when to == r, the chip is written back onto its own
                    // cell and survives.
                    board[r * COLUMNS + c] = EMPTY;
                    board[to++ * COLUMNS + c] = chip;
                }
            }
        }
    }

    /** Four of the player's chips in a row, a column or a diagonal, or null. */
    static int[] lineOf(int player) {
        int chip = player + 1;
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        // Each cell is tried as the start of a line going right, up, up-right and down-right; the
        // first four found is returned.
        for (int cell = 0; cell < board.length; cell++) {
            for (int[] d : directions) {
                int[] cells = new int[4];
                int c = cell % COLUMNS;
                int r = cell / COLUMNS;
                int n = 0;
                while (n < 4 && c >= 0 && c < COLUMNS && r >= 0 && r < ROWS && board[r * COLUMNS + c] == chip) {
                    cells[n++] = r * COLUMNS + c;
                    c += d[0];
                    r += d[1];
                }
                if (n == 4) {
                    return cells;
                }
            }
        }
        return null;
    }

    static boolean full() {
        for (int c = 0; c < COLUMNS; c++) {
            if (freeRow(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /** The column where a plain chip of the player wins now, or -1. */
    private static int winningColumn(int player) {
        for (int c = 0; c < COLUMNS; c++) {
            int row = freeRow(c);
            if (row >= 0) {
                // A trial chip, removed again before the result is used, so the board is left
                // unchanged.
                board[row * COLUMNS + c] = player + 1;
                boolean wins = lineOf(player) != null;
                board[row * COLUMNS + c] = EMPTY;
                if (wins) {
                    return c;
                }
            }
        }
        return -1;
    }

    /**
     * The phone's column at a strength: it always takes a win; from 1 it blocks the player's win;
     * at 2 it looks four moves ahead. Otherwise a random column that is not full.
     */
    static int phoneColumn(int strength, int player) {
        int column = winningColumn(player);
        if (column < 0 && strength >= 1) {
            column = winningColumn(1 - player);
        }
        if (column < 0 && strength >= 2) {
            // Starts below any value, so a column is chosen whenever one is free.
            int best = Integer.MIN_VALUE;
            for (int c = 0; c < COLUMNS; c++) {
                int row = freeRow(c);
                if (row >= 0) {
                    board[row * COLUMNS + c] = player + 1;
                    // Negamax: the opponent's best reply, negated, plus noise of 0 to 2 and a
                    // penalty of 1 per column from the middle. Column 0 loses 3, so equal moves
                    // lean to the centre and vary between games.
                    int value = -search(1 - player, 3) + BSC4Midlet.randomBetween(0, 2) - Math.abs(c - COLUMNS / 2);
                    board[row * COLUMNS + c] = EMPTY;
                    if (value > best) {
                        best = value;
                        column = c;
                    }
                }
            }
        }
        // Tries random columns until one has room. The phone is only asked while the board is not
        // full, which this loop needs in order to end.
        while (column < 0) {
            int c = BSC4Midlet.randomBetween(0, COLUMNS - 1);
            column = freeRow(c) >= 0 ? c : -1;
        }
        return column;
    }

    /** How good the board is for the player to move, looking depth moves ahead. */
    private static int search(int player, int depth) {
        // The previous mover made a line. This is a loss for player, worse the sooner it comes:
        // with 3 moves left it scores -1003, at the horizon -1000.
        if (lineOf(1 - player) != null) {
            return -1000 - depth;
        }
        if (depth == 0 || full()) {
            // At the horizon, or on a full board with no line, the open-line scores decide.
            return score(player) - score(1 - player);
        }
        // Lower than any reachable value, so at least one column's result is kept.
        int best = -100000;
        for (int c = 0; c < COLUMNS; c++) {
            int row = freeRow(c);
            if (row >= 0) {
                board[row * COLUMNS + c] = player + 1;
                best = Math.max(best, -search(1 - player, depth - 1));
                board[row * COLUMNS + c] = EMPTY;
            }
        }
        return best;
    }

    /** Open lines of four: each counts the square of the player's chips in it. */
    private static int score(int player) {
        int total = 0;
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int cell = 0; cell < board.length; cell++) {
            for (int[] d : directions) {
                int c = cell % COLUMNS;
                int r = cell / COLUMNS;
                int mine = 0;
                int n = 0;
                while (n < 4 && c >= 0 && c < COLUMNS && r >= 0 && r < ROWS) {
                    int chip = board[r * COLUMNS + c];
                    // The other player's chip or a wall closes the line; empty cells keep it open.
                    if (chip != EMPTY && chip != player + 1) {
                        break;
                    }
                    mine += chip == player + 1 ? 1 : 0;
                    n++;
                    c += d[0];
                    r += d[1];
                }
                if (n == 4) {
                    // Squaring rewards chips gathered together: one line holding 3 counts 9, three
                    // lines holding 1 each count 3.
                    total += mine * mine;
                }
            }
        }
        return total;
    }

    private static boolean selectPressed() {
        return BSC4Midlet.isKeyPressed(1) || BSC4Midlet.isGameKey(5);
    }

    private static void message(int text) {
        BSC4Midlet.clearBoxItems();
        BSC4Midlet.setupBox(BSC4Midlet.centerX, 70, 216, 64, 0, 0);
        BSC4Midlet.addBoxItem(0, text, 0);
        BSC4Midlet.showBox();
    }

    public static void update() {
        if (current == SETUP) {
            return;
        }
        // The first update after setup clears the command stack and shows the opening message: 146
        // to 148 in the standard round, 149 to 151 with power chips, offset by the starter (first
        // player, second player, phone).
        if (!started) {
            started = true;
            BSC4Midlet.returnMenu = 13;
            BSC4Midlet.clearStack();
            BSC4Midlet.addCommand(2);
            BSC4Midlet.addCommand(5);
            int starter = turn == 0 ? 0 : againstPhone() ? 2 : 1;
            message((power() ? 149 : 146) + starter);
        }
        BSC4Midlet.restoreCommands();
        BSC4Midlet.updateBox();
        // Game key 2 sets returnMenu and pendingAction and stops this update.
        if (BSC4Midlet.isGameKey(2)) {
            BSC4Midlet.returnMenu = 13;
            BSC4Midlet.pendingAction = 0;
            return;
        }
        stepTime += GameMidlet.timeInterval;
        switch (current) {
            case OPENING:
                if (BSC4Midlet.isBoxShown() && selectPressed()) {
                    BSC4Midlet.hideBox();
                    phase = 1;
                    startTurn();
                }
                break;
            case AIM:
                aim();
                break;
            case PHONE:
                // A 700 ms pause before the phone drops. The phone drops only plain chips.
                if (stepTime >= 700) {
                    release(phoneColumn(level, 1), PLAIN);
                }
                break;
            case FALL:
                // Half the frame interval plus one pixel per update, so the chip moves even when
                // the interval is 0.
                fallY += GameMidlet.timeInterval / 2 + 1;
                // An anvil always lands at row 0. Math.max keeps a full column's -1 from placing
                // the landing below the board.
                int row = fallKind == ANVIL ? 0 : Math.max(0, freeRow(fallColumn));
                // Landing depth in pixels: row 0 is 5 * 30 = 150 below BOARD_Y.
                if (fallY >= (ROWS - 1 - row) * CELL) {
                    land();
                }
                break;
            case OVER:
                // The result shows for 3 s or until select, then pendingState 2 leaves the game.
                if (stepTime >= 3000 || BSC4Midlet.isBoxShown() && selectPressed()) {
                    BSC4Midlet.returnMenu = 11;
                    BSC4Midlet.pendingState = 2;
                }
                break;
            default:
                break;
        }
    }

    private static void startTurn() {
        kind = PLAIN;
        stepTime = 0;
        // stepTime restarts here so that the phone's delay counts from the start of its turn.
        current = againstPhone() && turn == 1 ? PHONE : AIM;
    }

    /** Left and right move over the columns, up and down choose the chip, select drops it. */
    private static void aim() {
        if (BSC4Midlet.isKeyRepeated(5)) {
            cursor = Math.max(0, cursor - 1);
        } else if (BSC4Midlet.isKeyRepeated(6)) {
            cursor = Math.min(COLUMNS - 1, cursor + 1);
        } else if (power() && (BSC4Midlet.isKeyPressed(3) || BSC4Midlet.isKeyPressed(4))) {
            int step = BSC4Midlet.isKeyPressed(3) ? -1 : 1;
            // Kinds with none left are skipped. PLAIN ends the loop whatever the stock, so a
            // player out of power chips stays on PLAIN.
            do {
                kind = BSC4Midlet.wrap(kind, step, 0, WALL_CHIP);
            } while (kind != PLAIN && stock[turn][kind] == 0);
        }
        if (selectPressed()) {
            // An anvil may fall on a full column, since it crushes it; any other chip is refused
            // there.
            if (kind != ANVIL && freeRow(cursor) < 0) {
                BSC4Midlet.playSound(SOUND_REFUSED);
            } else {
                release(cursor, kind);
            }
        }
    }

    /** The chip starts falling from above the column. */
    private static void release(int column, int chipKind) {
        fallColumn = column;
        fallKind = chipKind;
        fallY = 0;
        current = FALL;
        BSC4Midlet.playSound(SOUND_DROPPED);
    }

    /** The chip lands: the board, the stats and sounds, then a win, a draw or the next turn. */
    private static void land() {
        // drop's row is not needed: only an anvil or a chip over a column with room is ever
        // released.
        drop(fallColumn, fallKind, turn);
        BSC4Midlet.incrementStat(turn, 8, 1);
        BSC4Midlet.playSound(SOUND_LANDING);
        if (fallKind != PLAIN) {
            // Power chips come out of the stock; stats 11 to 13 count anvils, bombs and walls
            // used.
            stock[turn][fallKind]--;
            BSC4Midlet.incrementStat(turn, 10 + fallKind, 1);
            BSC4Midlet.playSound(fallKind == ANVIL ? SOUND_CRUSHING : fallKind == BOMB ? SOUND_EXPLODING
                    : SOUND_BLOCKING);
        }
        // Both players are checked, because a bomb or an anvil can let the other player's chips
        // settle into a line. The mover's line wins when both appear.
        int[] mine = lineOf(turn);
        int[] theirs = lineOf(1 - turn);
        if (mine != null || theirs != null) {
            winner = mine != null ? turn : 1 - turn;
            line = mine != null ? mine : theirs;
            BSC4Midlet.incrementStat(winner, 7, 1);
            if (power()) {
                // Win points with power chips: 10 plus one per empty cell, so 42 cells with 15
                // filled give 37.
                int points = 10;
                for (int i = 0; i < board.length; i++) {
                    points += board[i] == EMPTY ? 1 : 0;
                }
                BSC4Midlet.setStat(winner, 10, BSC4Midlet.getStat(winner, 10) + points);
                BSC4Midlet.scheduleSound(SOUND_POINTS, 1, 500);
            }
            // Texts: 102 when the first player wins, 103 for the second player, 104 for the phone.
            end(winner == 0 ? 102 : againstPhone() ? 104 : 103);
        } else if (full()) {
            // Text 105 is the draw, reached only when no line was made.
            end(105);
        } else {
            turn = 1 - turn;
            startTurn();
        }
    }

    private static void end(int text) {
        phase = 2;
        stepTime = 0;
        current = OVER;
        message(text);
    }

    public static void draw() {
        Graphics g = GameScreen.graphics;
        BSC4Midlet.drawMap(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        BSC4Midlet.selectFont(1);
        for (int p = 0; p < 2; p++) {
            int x = p == 0 ? 8 : 232;
            int anchor = p == 0 ? Graphics.BASELINE | Graphics.LEFT : Graphics.BASELINE | Graphics.RIGHT;
            BSC4Midlet.drawTextId(againstPhone() && p == 1 ? 100 : 127 + p, x, 20, anchor);
            BSC4Midlet.drawSprite(141 + p, p == 0 ? 20 : 220, 50);
            for (int k = ANVIL; power() && k <= WALL_CHIP; k++) {
                int iconX = (p == 0 ? 36 : 134) + (k - 1) * 24;
                // Anvil and bomb icons use their negative contents, the same as falling chips.
                drawChip(g, k == WALL_CHIP ? WALL : -k, iconX - 9, 32);
                BSC4Midlet.drawText(new CompactText(String.valueOf(stock[p][k])), iconX + 6, 76,
                        Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        g.setColor(0x2040a0);
        g.fillRect(BOARD_X - 4, BOARD_Y - 4, COLUMNS * CELL + 8, ROWS * CELL + 8);
        for (int cell = 0; cell < board.length; cell++) {
            int x = BOARD_X + cell % COLUMNS * CELL;
            // Row 0 is drawn lowest on screen.
            int y = BOARD_Y + (ROWS - 1 - cell / COLUMNS) * CELL;
            drawChip(g, board[cell], x, y);
        }
        if (line != null) {
            g.setColor(0xffffff);
            for (int cell : line) {
                g.drawRect(BOARD_X + cell % COLUMNS * CELL + 1, BOARD_Y + (ROWS - 1 - cell / COLUMNS) * CELL + 1,
                        CELL - 3, CELL - 3);
            }
        }
        if (current == FALL) {
            drawKind(g, fallKind, BOARD_X + fallColumn * CELL, BOARD_Y + fallY);
        } else if (current == AIM) {
            drawKind(g, kind, BOARD_X + cursor * CELL, BOARD_Y - CELL - 4);
        }
        BSC4Midlet.drawBox();
    }

    private static void drawKind(Graphics g, int chipKind, int x, int y) {
        // A plain chip shows in the colour of the player to move.
        drawChip(g, chipKind == PLAIN ? turn + 1 : chipKind == WALL_CHIP ? WALL : -chipKind, x, y);
    }

    /** A cell's content at the cell's top-left corner: chips 1 and 2, a wall, or -ANVIL and -BOMB falling. */
    private static void drawChip(Graphics g, int content, int x, int y) {
        if (content == 1 || content == 2) {
            BSC4Midlet.drawSprite(140 + content, x + CELL / 2, y + CELL / 2 + 12);
            return;
        }
        g.setColor(content == EMPTY ? 0x101830 : content == WALL ? 0x8890a0 : content == -ANVIL ? 0x4a5a70 : 0x000000);
        if (content == EMPTY || content == -BOMB) {
            g.fillArc(x + 4, y + 4, CELL - 8, CELL - 8, 0, 360);
        } else {
            g.fillRect(x + 3, y + 3, CELL - 6, CELL - 6);
        }
    }
}

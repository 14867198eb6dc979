import app.collections.ObjectList;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen. Loads the data tables, the sprites and the party, opens the first map and
 * runs the frame loop: every 50 ms one update of the current scene, drawn into an off-screen
 * image that paint shows.
 */
public class Game extends Canvas implements Runnable {

    /** Scenes: the map, and the battle run by BattleScene. */
    static final int SCENE_MAP    = 6;
    static final int SCENE_BATTLE = 7;
    /** Tune of the battle; the map's is 9. */
    static final int BATTLE_TUNE  = 10;

    // Key bits, as BattleScene and Player2 combine them
    static final int KEY_UP      = 65;
    /**
     * Each mask joins a game-action bit from keyBit with a digit key's bit: 4098 is 2 for DOWN
     * plus 4096 for key 8, and UP's 65 is 1 plus 64 for key 2.
     */
    static final int KEY_DOWN    = 4098;
    /**
     * 260 is 4 for LEFT plus 256 for key 4; RIGHT's 1032 is 8 plus 1024 for key 6.
     */
    static final int KEY_LEFT    = 260;
    static final int KEY_RIGHT   = 1032;
    /**
     * The FIRE bit 262144 plus 512 for key 5, so either key confirms.
     */
    static final int KEY_CONFIRM = 262656;
    /**
     * keyBit maps key code -7 to this bit, and no digit key reaches it.
     */
    static final int KEY_CANCEL  = 131072;
    private static final int KEY_FIRE    = 262144;

    static boolean SND = true;
    static MusicPlayer musicPlayer = MusicPlayer.getInstance();
    /**
     * Replaceable: tests swap in a fixed source so that rolls repeat.
     */
    static Random random = new Random();

    /**
     * Set by the constructor; refreshView does nothing until then.
     */
    static Game instance;
    /**
     * Non-null while the frame loop should run; setting it to null ends run after the current
     * frame.
     */
    private static Thread loop;
    /**
     * The 240x320 back buffer, and also the lock that guards the key fields between the event
     * thread and the loop.
     */
    static final Image screen = Image.createImage(240, 320);

    /** Keys held now, keys pressed since the last frame, and those of the current frame. */
    private static int keysHeld;
    /**
     * Collects presses from keyPressed until step moves them into keys and clears them.
     */
    private static int keysHit;
    private static int keys;

    /** The data tables: [table][row][column], one row per id; table 7 is not used. */
    private static String[][][] tables = new String[9][][];
    /**
     * The ids that have a /tableN.txt file, so entry 7 of tables stays null.
     */
    private static final int[] TABLES = {0, 1, 2, 3, 4, 5, 6, 8};

    // ================================================================
    //  Map
    // ================================================================
    static int[][] map;
    static ObjectList actors = new ObjectList();
    static ObjectList dialogs = new ObjectList();
    static String mapName;
    private static int viewX;
    private static int viewY;

    // ================================================================
    //  Sprites
    // ================================================================
    /** The UI sprite file; its sequences serve the HUD, marker, menu, cursor and effects. */
    static SpriteInstance ui;
    static Sprite hud;
    static Sprite marker;
    static Sprite menuSprite;
    static Sprite cursorText;
    static Sprite effectSprite;
    static Sprite backdrop;
    static Sprite frame;
    static SpriteInstance[] spriteSlots = new SpriteInstance[12];

    // ================================================================
    //  Party, inventory and battle results
    // ================================================================
    static int playerCount;
    /**
     * One attribute array per member in [0, playerCount); its length is table 0's row count, so
     * the entries past the party stay null.
     */
    static int[][] playerStats;
    /** Inventory by kind: 0 equipment, 1 usable items, 2 materials. */
    static int[] itemRowCounts = new int[3];
    /**
     * Rows of a kind are packed in the order of first addition; row i of itemIds pairs with row i
     * of itemAmounts.
     */
    static int[][] itemIds = new int[3][100];
    static int[][] itemAmounts = new int[3][100];
    static int gold;
    static int escapeChance = 50;
    static int expMultiplier = 1;
    static int battleResult;
    static boolean dropsEnabled;
    static boolean dropsPending;

    // ================================================================
    //  Message window and text
    // ================================================================
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int lineHeight = font.getHeight();
    /** 0: each page waits for confirm. */
    static int messageMode;
    static String messageHeader;
    static String[] messageLines;
    private static int messagePage;
    private static boolean messageDone;
    private static final int MESSAGE_PAGE_LINES = 4;

    // ================================================================
    //  Menu and scenes
    // ================================================================
    static Menu menu = new Menu();
    /**
     * The order matters: Menu.update treats index 1 as fight and 2 as quit.
     */
    static String[] menuNames = {"继续", "战斗", "退出"};
    /** -1 when no menu mode is set; otherwise the soft-key labels are shown. */
    private static int menuMode = -1;
    static int scene;
    static BattleScene battle;
    /**
     * Set, with pendingMap, by startBattle to the map the battle left.
     */
    static boolean hasPendingMap;
    static String pendingMap;

    /**
     * Tables load first because the party and the starting items read them.
     */
    public Game() throws Exception {
        instance = this;
        setFullScreenMode(true);
        for (int i = 0; i < TABLES.length; i++) {
            // A missing table file throws IOException, and the construction fails.
            tables[TABLES[i]] = readTable("/table" + TABLES[i] + ".txt");
        }
        ui = loadSprite("/ui.anu");
        hud = new Sprite(ui);
        marker = new Sprite(ui);
        menuSprite = new Sprite(ui);
        cursorText = new Sprite(ui);
        // Slot 3 holds the UI sprite file that the four sprites above share.
        spriteSlots[3] = ui;
        // The party is every character of table 0 on the role side (slot 6 is 1).
        playerStats = new int[tables[0].length][];
        for (int id = 0; id < tables[0].length; id++) {
            if (dataAt(0, 6, id) == 1) {
                int[] attributes = attributesOf(id);
                playerStats[playerCount++] = attributes;
            }
        }
        // Column 3 of the item table is the amount the party starts with.
        for (int id = 0; id < tables[3].length; id++) {
            // An amount of 0, or -1 when column 3 is missing, adds the row and removes it at once,
            // so only items with a positive amount appear.
            addItem(1, id, dataAt(3, 3, id));
        }
        openMap("town", false);
        // Tune 9 is the map's tune, played from /9.mid.
        setScene(SCENE_MAP, 9);
    }

    protected void showNotify() {
        // Starts the loop only once; later shows keep the running thread.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (loop != null) {
            long start = System.currentTimeMillis();
            step();
            // Aims at one frame per 50 ms: a step of 30 ms sleeps 20 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                // A frame of 50 ms or more still sleeps 1 ms, so other threads get to run.
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the update of the current scene, drawn into the screen image. */
    static void step() {
        // Under the same lock as keyPressed, so a press lands in this frame or the next, and is
        // never lost or counted twice.
        synchronized (screen) {
            keys = keysHit;
            keysHit = 0;
        }
        Graphics g = screen.getGraphics();
        // Confirm closes a dialogue that was open before this frame, once the scene has had it.
        boolean talking = dialogs.getCount() > 0;
        if (scene == SCENE_BATTLE) {
            // In battle, the map, its actors and the menu are neither updated nor drawn.
            battle.render(g);
        } else if (scene == SCENE_MAP) {
            // An open menu takes the frame, and the actors stand still while it is shown.
            if (menu.labels != null) {
                menu.update();
            } else {
                for (int i = 0; i < actors.getCount(); i++) {
                    Player2 actor = (Player2) actors.get(i);
                    actor.update();
                    actor.nextFrame();
                }
                // Rechecked after the actors' updates: cancel opens the menu only on the map with
                // no dialogue open.
                if (wasKeyPressed(KEY_CANCEL) && scene == SCENE_MAP && dialogs.getCount() == 0) {
                    menu.open(menuNames, 0);
                }
            }
            // Choosing fight in the menu switches to the battle during this frame, and the map is
            // then not drawn.
            if (scene == SCENE_MAP) {
                drawMap(g);
            }
        }
        // Each press closes only the oldest dialogue; queued ones follow one press at a time.
        if (talking && wasKeyPressed(KEY_CONFIRM)) {
            dialogs.removeAt(0);
        }
        // Drawn after the scene so the labels stay on top, with 318 as their bottom edge.
        if (menuMode >= 0) {
            g.setColor(0xffffff);
            drawText(g, "确定", 2, 318, 0, 2);
            drawText(g, "返回", 238, 318, 2, 2);
        }
        // Asks the platform to call paint, which copies the finished image.
        refreshView();
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ================================================================
    //  Keys
    // ================================================================

    protected void keyPressed(int keyCode) {
        // Unmapped keys give 0 and change nothing.
        int bit = keyBit(keyCode);
        synchronized (screen) {
            // keysHit keeps a press until step reads it, even if the key is released before then.
            keysHit |= bit;
            keysHeld |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (screen) {
            // Only the held set changes; a press already in keysHit still counts for the next
            // frame.
            keysHeld &= ~bit;
        }
    }

    private int keyBit(int keyCode) {
        // Digits 0 to 9 take bits 16 to 8192: key 5 gives 16 << 5 = 512.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 << (keyCode - KEY_NUM0);
        }
        // Checked before the game actions, so this key code always means cancel.
        if (keyCode == -7) {
            return KEY_CANCEL;
        }
        // Game actions give bits 1, 2, 4 and 8 and the FIRE bit; the masks above join them with
        // the digits.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    /** True when a key of the mask was pressed since the last frame. */
    static boolean wasKeyPressed(int mask) {
        // Reads the frame's snapshot, so every check within one frame sees the same presses.
        return (keys & mask) != 0;
    }

    /** True while a key of the mask is held down. */
    static boolean isKeyPressed(int mask) {
        return (keysHeld & mask) != 0;
    }

    // ================================================================
    //  Random numbers
    // ================================================================

    /** A random int in 0..n-1. */
    static int randomInt(int n) {
        // n must be positive, as Random.nextInt requires; n of 1 always gives 0.
        return random.nextInt(n);
    }

    /** The rolled level-up gains, one randomInt(n) per attribute slot. */
    static int[] rollGains(int n) {
        // 32 gains, each in 0..n-1; n must be positive.
        int[] gains = new int[32];
        for (int i = 0; i < gains.length; i++) {
            gains[i] = randomInt(n);
        }
        return gains;
    }

    // ================================================================
    //  Resources and data tables
    // ================================================================

    /** The lines of a UTF-8 text resource. */
    static String[] readLines(String name) throws Exception {
        // Resource names are absolute, such as /table0.txt.
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            bytes.write(b);
        }
        in.close();
        // Decoded only once all bytes are read, so no multi-byte character is split.
        String text = new String(bytes.toByteArray(), "UTF-8");
        ObjectList lines = new ObjectList();
        int start = 0;
        // A final newline adds no empty last line: "a\r\nb\n" gives a and b.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Strips the CR of CRLF files; empty lines in the middle stay as empty strings.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.add(line);
            start = end + 1;
        }
        return toStrings(lines);
    }

    private static String[] toStrings(ObjectList list) {
        String[] a = new String[list.getCount()];
        for (int i = 0; i < a.length; i++) {
            a[i] = (String) list.get(i);
        }
        return a;
    }

    /** Splits a line at each comma. */
    static String[] fields(String line) {
        // Empty fields stay: "a,,b" gives a, an empty field and b; a line without commas gives one
        // field.
        ObjectList parts = new ObjectList();
        int start = 0;
        int comma;
        while ((comma = line.indexOf(',', start)) >= 0) {
            parts.add(line.substring(start, comma));
            start = comma + 1;
        }
        // The text after the last comma, which is empty for a trailing comma.
        parts.add(line.substring(start));
        return toStrings(parts);
    }

    /** A table file: one row per line, columns split at commas; lines starting with # are notes. */
    private static String[][] readTable(String name) throws Exception {
        String[] lines = readLines(name);
        ObjectList rows = new ObjectList();
        for (int i = 0; i < lines.length; i++) {
            // Blank lines and # lines are not counted, so the row index counts data lines only.
            if (lines[i].length() > 0 && !lines[i].startsWith("#")) {
                rows.add(fields(lines[i]));
            }
        }
        String[][] table = new String[rows.getCount()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = (String[]) rows.get(i);
        }
        return table;
    }

    private static String cell(int table, int col, int row) {
        String[][] t = tables[table];
        // Rows may differ in length, and a cell past a short row's end reads as missing.
        if (row < 0 || row >= t.length || col >= t[row].length) {
            return null;
        }
        return t[row][col];
    }

    /** A number of a data table; -1 for a row or column the table does not have. */
    static int dataAt(int table, int col, int row) {
        String s = cell(table, col, row);
        // The cell is trimmed first; text that is not an integer throws NumberFormatException.
        return s == null ? -1 : Integer.parseInt(s.trim());
    }

    /** A text of a data table; empty for a row or column the table does not have. */
    static String nameOf(int table, int col, int row) {
        String s = cell(table, col, row);
        return s == null ? "" : s;
    }

    static SpriteInstance loadSprite(String file) {
        try {
            // Any failure, a missing file included, becomes an IllegalStateException with the file
            // name.
            return new SpriteInstance(SpriteLoader.load(file, false, ImageLoader2.getInstance()), 0, 0);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + file);
        }
    }

    // ================================================================
    //  Party and inventory
    // ================================================================

    /**
     * The attribute array of a new battle actor of character id: a party member's own array, so
     * what the battle changes stays; for any other character a fresh array from table 0, whose
     * column n is attribute slot n.
     */
    static int[] attributesOf(int id) {
        // Party members are found by slot 38; the array returned is the member's own, not a copy.
        for (int i = 0; i < playerCount; i++) {
            if (playerStats[i][38] == id) {
                return playerStats[i];
            }
        }
        // Slot 0 stays 0, and columns past the row's end read as -1.
        int[] attributes = new int[51];
        for (int slot = 1; slot < attributes.length; slot++) {
            attributes[slot] = dataAt(0, slot, id);
        }
        return attributes;
    }

    /** Adds amount of item id of a kind to the inventory; a row that reaches 0 is removed. */
    static void addItem(int kind, int id, int amount) {
        int[] ids = itemIds[kind];
        int[] amounts = itemAmounts[kind];
        int i = 0;
        while (i < itemRowCounts[kind] && ids[i] != id) {
            i++;
        }
        // An unknown id gets a new row with 0 at the end.
        if (i == itemRowCounts[kind]) {
            ids[i] = id;
            amounts[i] = 0;
            itemRowCounts[kind]++;
        }
        amounts[i] += amount;
        // Removal keeps the rows packed and in order: with rows 5, 7, 9, emptying 7 moves 9 to
        // index 1.
        if (amounts[i] <= 0) {
            itemRowCounts[kind]--;
            // Moves the count - i rows after i down one place; the stale last slot lies past the
            // count.
            System.arraycopy(ids, i + 1, ids, i, itemRowCounts[kind] - i);
            System.arraycopy(amounts, i + 1, amounts, i, itemRowCounts[kind] - i);
        }
    }

    static void addGold(int n) {
        gold += n;
    }

    // ================================================================
    //  Scenes and music
    // ================================================================

    /** Switches the scene and plays /tune.mid, looping. */
    static void setScene(int s, int tune) {
        // Switches the scene before starting the tune; tune 10 plays /10.mid.
        changeMode(s);
        musicPlayer.play("/" + tune + ".mid", 0);
    }

    /** Switches the scene and keeps the tune; leaving the battle resets it. */
    static void changeMode(int mode) {
        // Only leaving the battle resets it; switching from battle to battle keeps its state.
        if (scene == SCENE_BATTLE && mode != SCENE_BATTLE) {
            battle.reset();
        }
        scene = mode;
    }

    /**
     * Starts the battle whose set-up is the fight.s function event: the current map waits as the
     * pending map, the set-up runs to its end and the turn order is built.
     */
    static void startBattle(String event, int n) {
        pendingMap = mapName;
        hasPendingMap = true;
        // Every battle gets a new scene, and the previous one is dropped.
        battle = new BattleScene();
        backdrop = new Sprite(loadSprite("/backdrop.anu"));
        effectSprite = new Sprite(ui);
        spriteSlots[9] = ui;
        // Cleared before the set-up script runs, so every battle's result starts from 0.
        battleResult = 0;
        BattleScene.scriptEngine.enter(event);
        BattleScene.scriptEngine.run();
        BattleScene.buildActionQueue();
        // The scene changes only once the set-up and the turn order are done.
        setScene(SCENE_BATTLE, BATTLE_TUNE);
    }

    // ================================================================
    //  The map
    // ================================================================

    /**
     * Opens the map file /name.map: rows of tiles ('X' wall, '~' water, ',' path, anything else
     * grass), then one line per actor starting with '@' (see the file). The flag refills the
     * party's HP and MP.
     */
    static void openMap(String name, boolean flag) {
        String[] lines;
        try {
            lines = readLines("/" + name + ".map");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read map " + name);
        }
        ObjectList rows = new ObjectList();
        ObjectList actorLines = new ObjectList();
        for (int i = 0; i < lines.length; i++) {
            // Actor lines may sit anywhere in the file; the '@' is cut off before splitting.
            if (lines[i].startsWith("@")) {
                actorLines.add(fields(lines[i].substring(1)));
            } else if (lines[i].length() > 0 && !lines[i].startsWith("#")) {
                rows.add(lines[i]);
            }
        }
        map = new int[rows.getCount()][];
        for (int r = 0; r < map.length; r++) {
            String row = (String) rows.get(r);
            // Rows keep their own lengths, but Player2.on and moveCamera take the width of row 0.
            map[r] = new int[row.length()];
            for (int c = 0; c < row.length(); c++) {
                char tile = row.charAt(c);
                // The low bits are the tile's colour; bits 30 and 31 block it.
                map[r][c] = tile == 'X' ? 0xc0808080 : tile == '~' ? 0xc03050c0 : tile == ',' ? 0xc8b070 : 0x40a040;
            }
        }
        Player2.on = new byte[map.length][map[0].length];
        // The old actors and any open dialogue go with the old map.
        actors.clear();
        dialogs.clear();
        Player2 player = null;
        for (int i = 0; i < actorLines.getCount(); i++) {
            // sprite, x, y, player, indicator, roam x, y, w, h, talk, event, path x, y, ...
            String[] f = (String[]) actorLines.get(i);
            // Fields 1 and 2 are the start position; a field that is not a number throws
            // NumberFormatException.
            Player2 actor = new Player2(loadSprite(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), 0);
            // Any value other than "1" makes a non-player.
            actor.isPlayer = f[3].equals("1");
            actor.roam = new int[]{Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8])};
            actor.talkText = f[9];
            actor.stand(0);
            // More than 11 fields means an event and a path: f[10] is the event, then x, y pairs
            // follow, and an unpaired last number is ignored.
            if (f.length > 11) {
                actor.event = f[10];
                actor.path = new ObjectList();
                for (int p = 11; p + 1 < f.length; p += 2) {
                    actor.path.add(new Point(Integer.parseInt(f[p]), Integer.parseInt(f[p + 1])));
                }
                // The walk starts from where the actor stands, taking the first point next.
                actor.attributes[3] = actor.attributes[0];
                actor.attributes[4] = actor.attributes[1];
                actor.attributes[6] = 1;
            }
            // A negative indicator field leaves none set.
            if (Integer.parseInt(f[4]) >= 0) {
                actor.setIndicator(Integer.parseInt(f[4]));
            }
            // With several player lines, the last one is used; a map without one throws
            // NullPointerException at moveCamera.
            if (actor.isPlayer) {
                player = actor;
            }
            actors.add(actor);
        }
        mapName = name;
        if (flag) {
            for (int i = 0; i < playerCount; i++) {
                playerStats[i][9] = playerStats[i][10];
                playerStats[i][12] = playerStats[i][13];
            }
        }
        moveCamera(player.getX(), player.getY());
    }

    /** Centres the view on a point, kept inside the map. */
    static void moveCamera(int x, int y) {
        // A 30-tile map is 480 px wide: x = 400 gives 240, its right edge, and x = 50 gives 0. A
        // map smaller than the screen stays at 0.
        viewX = Math.max(0, Math.min(x - 120, (map[0].length << 4) - 240));
        viewY = Math.max(0, Math.min(y - 160, (map.length << 4) - 320));
    }

    static void refreshView() {
        // Before the constructor has run there is no canvas to repaint.
        if (instance != null) {
            instance.repaint();
        }
    }

    /** Do the boxes [x, y, w, h] overlap? */
    static boolean overlaps(int[] a, int[] b) {
        // Strict: boxes that only touch, such as x 0 width 16 and x 16, do not overlap.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    private static void drawMap(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // Fills only the tiles inside the 240x320 view; the first row and column may start above
        // or left of the screen.
        for (int r = viewY >> 4; r < map.length && (r << 4) < viewY + 320; r++) {
            for (int c = viewX >> 4; c < map[r].length && (c << 4) < viewX + 240; c++) {
                // The mask drops the blocking bits and keeps the colour.
                g.setColor(map[r][c] & 0xffffff);
                g.fillRect((c << 4) - viewX, (r << 4) - viewY, 16, 16);
            }
        }
        for (int i = 0; i < actors.getCount(); i++) {
            ((Player2) actors.get(i)).drawRelative(g, viewX, viewY);
        }
        // Dialogue and menu are drawn last so they cover the map and actors.
        drawOverlay(g);
        menu.draw(g);
    }

    // ================================================================
    //  Dialogues
    // ================================================================

    /** The player spoke to an actor whose line is text. */
    static void talk(String text) {
        // No portrait and no speaker line.
        showDialogue(-1, null, text, false);
    }

    /** Opens a dialogue of speaker (null for none); face -1 shows no portrait. */
    static void showDialogue(int face, String speaker, String text, boolean flag) {
        // Stored as [speaker, text]; face and flag are not stored.
        dialogs.add(new String[]{speaker, text});
    }

    /** Draws the open dialogue at the bottom of the screen. */
    static void drawOverlay(Graphics g) {
        String[] d = (String[]) dialogs.get(0);
        if (d == null) {
            return;
        }
        // With a line height of 16, a speaker at 222 puts the text at 238, and (312 - 238) / 16 =
        // 4 lines fit; lines past that are not drawn.
        drawPanel(g, 4, 216, 232, 100);
        int y = 222;
        if (d[0] != null) {
            g.setColor(0xffff00);
            drawText(g, d[0], 10, y, 0, 0);
            y += lineHeight;
        }
        drawTextBox(g, 0, wrapText(d[1], 220), 10, y, (312 - y) / lineHeight, 0xffffff);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x000040);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // ================================================================
    //  Message window
    // ================================================================

    static void resetMessage() {
        // Mode 0 and page 0, so the next message waits for confirm on each page.
        messageMode = 0;
        messageHeader = null;
        messageLines = null;
        messagePage = 0;
        messageDone = false;
    }

    /** True once confirm was pressed on the last page. */
    static boolean isMessageDone() {
        return messageDone;
    }

    /** Draws the current page of the message; in mode 0 confirm turns the page. */
    static void drawMessage(Graphics g) {
        // Nothing is drawn once done; the caller reads isMessageDone to move on.
        if (messageDone || messageLines == null) {
            return;
        }
        drawPanel(g, 40, 90, 160, 40 + MESSAGE_PAGE_LINES * lineHeight);
        g.setColor(0xffff00);
        drawText(g, messageHeader, 120, 96, 1, 0);
        int first = messagePage * MESSAGE_PAGE_LINES;
        drawTextBox(g, first, messageLines, 45, 100 + lineHeight, MESSAGE_PAGE_LINES, 0xffffff);
        // The key is read while drawing, so pages turn only on frames where this is called.
        if (messageMode == 0 && wasKeyPressed(KEY_CONFIRM)) {
            // With 10 lines, the last page starts at 8; 8 + 4 is not below 10, so confirm there
            // finishes.
            if (first + MESSAGE_PAGE_LINES < messageLines.length) {
                messagePage++;
            } else {
                messageDone = true;
            }
        }
    }

    /** Breaks text at new lines and wherever a line would grow wider than width. */
    static String[] wrapText(String text, int width) {
        ObjectList lines = new ObjectList();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.add(line.toString());
                line = new StringBuffer();
            } else {
                // A character wider than width still gets a line of its own, so no line is empty
                // unless the text had a blank line.
                if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                    lines.add(line.toString());
                    line = new StringBuffer();
                }
                line.append(c);
            }
        }
        // A trailing new line adds no empty last line, and empty text gives no lines.
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return toStrings(lines);
    }

    // ================================================================
    //  Text and sprite drawing
    // ================================================================

    /** Text aligned in rect [x, y, w, h]; h and v: 0 start, 1 centre, 2 end. */
    static void drawText(Graphics g, String text, int h, int v, int[] rect) {
        // Integer maths: h of 1 puts x at the rect's x + w / 2, rounded down.
        drawText(g, text, rect[0] + rect[2] * h / 2, rect[1] + rect[3] * v / 2, h, v);
    }

    /** Text at a point, which is its start, centre or end as h and v say. */
    static void drawText(Graphics g, String text, int x, int y, int h, int v) {
        g.setFont(font);
        int anchor = h == 0 ? Graphics.LEFT : h == 1 ? Graphics.HCENTER : Graphics.RIGHT;
        // v shifts the top edge: with a font 20 high, v 2 at y 318 draws from 298.
        g.drawString(text, x, y - font.getHeight() * v / 2, anchor | Graphics.TOP);
    }

    /** A sequence of a sprite with its origin aligned in rect as h and v say. */
    static void drawSprite(Graphics g, Sprite sprite, int seq, int h, int v, int[] rect) {
        sprite.setAnimation(seq);
        sprite.drawAt(g, rect[0] + rect[2] * h / 2, rect[1] + rect[3] * v / 2);
    }

    /** Up to count lines from first, one below the other from x, y. */
    static void drawTextBox(Graphics g, int first, String[] lines, int x, int y, int count, int colour) {
        g.setColor(colour);
        // Stops at the array's end, so a short last page draws fewer lines.
        for (int i = 0; i < count && first + i < lines.length; i++) {
            drawText(g, lines[first + i], x, y + i * lineHeight, 0, 0);
        }
    }

    // ================================================================
    //  Menu
    // ================================================================

    static void setMenuMode(int mode) {
        menuMode = mode;
    }

    static void closeMenu() {
        // Clearing labels makes step update the actors again.
        menuMode = -1;
        menu.labels = null;
    }

    /** The map's list menu: continue, fight, quit. */
    static final class Menu {

        String[] labels;
        int cursor;

        /**
         * The soft-key labels show while the menu is open.
         */
        void open(String[] labels, int cursor) {
            this.labels = labels;
            this.cursor = cursor;
            setMenuMode(0);
        }

        void update() {
            if (wasKeyPressed(KEY_UP)) {
                // Wraps: up from row 0 of three goes to row 2.
                cursor = (cursor + labels.length - 1) % labels.length;
            }
            if (wasKeyPressed(KEY_DOWN)) {
                cursor = (cursor + 1) % labels.length;
            }
            // Cancel wins when both keys come in one frame.
            if (wasKeyPressed(KEY_CANCEL)) {
                closeMenu();
            } else if (wasKeyPressed(KEY_CONFIRM)) {
                // Taken before the menu closes, since the choice then starts a battle or quits.
                int choice = cursor;
                closeMenu();
                if (choice == 1) {
                    startBattle("battle", 1);
                } else if (choice == 2) {
                    // Ends the frame loop after this frame, then stops the music before quitting.
                    loop = null;
                    musicPlayer.stop();
                    GameMidlet.quit();
                }
            }
        }

        void draw(Graphics g) {
            if (labels == null) {
                return;
            }
            // Tall enough for all labels: 12 px plus one line each.
            drawPanel(g, 80, 100, 80, 12 + labels.length * lineHeight);
            for (int i = 0; i < labels.length; i++) {
                g.setColor(i == cursor ? 0xffff00 : 0xffffff);
                drawText(g, (i == cursor ? "> " : "") + labels[i], 120, 106 + i * lineHeight, 1, 0);
            }
        }
    }
}

/*
 * Runs a turn-based battle as a state machine that render advances once per frame: it ages sprites
 * and floating texts, draws the scene, performs the automatic step of the current state, then
 * calls updateInput for player choices. Sprites are placed into fixed enemy or party slots by
 * summon or addnpc, shuffled by buildActionQueue, and taken from the head of actionQueue in
 * SCENE_INIT. A chosen skill or item fills defenders and the cast fields, then enters a
 * fight-script function. That script calls back into resolve to move sprites, show numbers, apply
 * effects and, through getpower, change HP and MP and decide victory or defeat.
 */
import app.collections.ObjectList;
import app.script.runtime.FunctionResolver;
import app.script.runtime.ScriptEngine;
import app.script.runtime.ValueCache;
import app.value.Value;
import javax.microedition.lcdui.Graphics;

/**
 * Registered with its own ScriptEngine as the FunctionResolver, so every built-in name the fight
 * script calls reaches resolve. Fields marked static are shared by every instance and are
 * reinitialised only where the constructor, buildActionQueue or reset assign them.
 */
public final class BattleScene implements FunctionResolver {

    // ================================================================
    //  Input key masks
    // ================================================================
    private static final int KEY_UP      = 65;
    /**
     * Each mask is handed unchanged to Game.wasKeyPressed; the same masks drive the command pad,
     * list scrolling, target cycling, message boxes and dialogues.
     */
    private static final int KEY_DOWN    = 4098;
    private static final int KEY_LEFT    = 260;
    private static final int KEY_RIGHT   = 1032;
    private static final int KEY_CONFIRM = 262656;
    private static final int KEY_CANCEL  = 131072;

    // ================================================================
    //  Scene states
    // ================================================================
    /** Start of an actor's turn: pops the next actor from the action queue. */
    public static final int SCENE_INIT              = 0;
    /** Command menu of the acting role. */
    private static final int SCENE_MENU             = 1;
    /** Choosing the target(s) of a skill or item. */
    private static final int SCENE_SELECT_DEFENDER  = 2;
    /** Browsing the item list. */
    private static final int SCENE_SELECT_ITEM      = 3;
    /** Browsing the skill list. */
    private static final int SCENE_SELECT_SKILL     = 4;
    /** Message box; returns to the turn start when closed. */
    private static final int SCENE_NOTICE           = 5;
    /** An enemy chooses its action automatically. */
    private static final int SCENE_ENEMY_ATTACK     = 6;
    /** Gold / experience message after a victory. */
    private static final int SCENE_REWARD           = 7;
    /** Defeat message. */
    private static final int SCENE_GAME_OVER        = 8;
    /** Dialogue opened by the battle script. */
    private static final int SCENE_DIALOGUE         = 9;
    /** Victory: waits until all floating texts have finished. */
    private static final int SCENE_VICTORY          = 10;
    /** Loot message after the reward message. */
    private static final int SCENE_LOOT_RESULT      = 11;

    // ================================================================
    //  Attribute indices (sprite attribute arrays)
    // ================================================================
    private static final int ATTR_X          = 0;
    /**
     * ATTR_X and ATTR_Y hold the sprite's centre as summon computes it from the slot rectangle;
     * status icons are laid out around ATTR_X and 45 pixels above ATTR_Y.
     */
    private static final int ATTR_Y          = 1;
    /** Side of the sprite: negative = enemy, 1 = role, 4 = summon. */
    private static final int ATTR_TYPE      = 6;
    /** Experience points gained when this sprite is defeated. */
    private static final int ATTR_EXP       = 8;
    /**
     * Every alive check in this class reads this entry directly and treats HP of 0 or less as
     * dead; buffs added by getAttribute play no part in that check.
     */
    private static final int ATTR_HP        = 9;
    /**
     * loadSkill lets a cast go ahead when MP is at least the skill's MP cost, while HP must stay
     * strictly above the HP cost.
     */
    private static final int ATTR_MP        = 12;
    /** Battle slot the sprite occupies. */
    private static final int ATTR_SLOT      = 23;
    /** Gold dropped when this sprite is defeated. */
    private static final int ATTR_GOLD      = 24;
    /** Character id (name, drop and AI tables). */
    private static final int ATTR_CHARACTER = 38;
    /** First of the ten skill ids. */
    private static final int ATTR_SKILL_BASE  = 39;
    /** Number of skills a summon can use. */
    private static final int ATTR_SKILL_COUNT = 49;

    /** Sprite type: summon. */
    private static final int TYPE_SUMMON = 4;

    // ================================================================
    //  Status effects
    // ================================================================
    /** Loses HP at the start of each turn. */
    private static final int EFFECT_POISON    = 0;
    /** Skips the turn. */
    private static final int EFFECT_STUN      = 1;
    /** Attribute modifier. */
    private static final int EFFECT_BUFF      = 2;
    /** Skips the turn; removed when hit. */
    private static final int EFFECT_SLEEP     = 3;
    /** Gains HP at the start of each turn. */
    private static final int EFFECT_REGEN     = 4;
    /** Gains HP and MP after acting. */
    private static final int EFFECT_RESTORE   = 5;
    /** An enemy may target its own side. */
    private static final int EFFECT_CONFUSION = 6;

    // Columns of a sprite's effect rows
    private static final int EFFECT_STAT  = 1;
    /**
     * getAttribute adds the EFFECT_VALUE column to the attribute named by EFFECT_STAT for each row
     * whose EFFECT_KIND column is 2; poison, regen and restore read their per-turn amount from
     * EFFECT_VALUE.
     */
    private static final int EFFECT_VALUE = 2;
    private static final int EFFECT_KIND  = 4;

    // HUD rects
    private static final int ROLE_NAME_OFFSET = 13;
    /**
     * Role i uses HUD rect 13+i for its name and rects 16+4i to 19+4i for HP text, MP text, HP bar
     * and MP bar; role 1, for example, uses rect 14 and rects 20 to 23.
     */
    private static final int ROLE_HP_OFFSET   = 16;

    // ================================================================
    //  Script engine
    // ================================================================
    static ScriptEngine scriptEngine;

    /** Set when a sleep effect was applied during the current action. */
    private boolean skillUsed = false;

    /**
     * Read and written both by render, which performs the automatic step of a state, and by
     * updateInput, which handles that state's keys; resolve also switches it to dialogue, victory
     * or game over.
     */
    public static int state = 0;
    /** State to return to after a message or a target selection. */
    private static int returnState = 0;

    // ================================================================
    //  Sub-menu (skill / item list) state
    // ================================================================
    private static int gridCursorIndex = 0;
    /**
     * The first list row on screen; scrollMenu keeps gridScrollOffset <= gridCursorIndex <
     * gridScrollOffset + gridMaxItems so the cursor row stays inside the window.
     */
    private static int gridScrollOffset = 0;
    /**
     * setMenu sets this back to 4 on every call, so four rows are shown and scrolled for every
     * list.
     */
    private static int gridMaxItems = 4;
    /** Currently highlighted defender. */
    private static int defenderIndex = 0;
    /** Selected command: 0-4. */
    private int menuSelection = 0;

    // ================================================================
    //  Object lists
    // ================================================================
    private static ObjectList imageList;
    /** All battle sprites. */
    private static ObjectList sprites;
    /**
     * roles, enemies and summons each hold the subset of sprites on one side; sprites added
     * through addsprite belong to none of them, so they are never queued, targeted or counted by
     * countAlive.
     */
    private static ObjectList roles;
    static ObjectList enemies;
    private static ObjectList summons;
    /** Current action's defender list. */
    static ObjectList defenders = new ObjectList();

    /** Per-slot rectangle: [x, y, w, h]; 0-5 enemies, 6-11 party. */
    private static int[][] slotRects = new int[12][4];

    /**
     * Action queue: ordered list of sprite map names that will act,
     * built by {@link #buildActionQueue()}.
     */
    private static ObjectList actionQueue = new ObjectList();

    /** Script entry that runs the current action. */
    static String actionFunction;

    /** Role or enemy currently acting. */
    private static Player2 currentRole = null;

    // ================================================================
    //  Battle result tracking
    // ================================================================
    private static int goldGained = 0;
    /**
     * goldGained and expGained accumulate in killSprite for each defeated enemy and are paid out
     * once victory is found; the reward message shows expGained times Game.expMultiplier, the
     * amount each living role receives.
     */
    private static int expGained = 0;
    private static int lootCount = 0;

    /**
     * Parallel arrays filled by killSprite, one entry per successful drop roll; lootCount is the
     * number of used entries, and victory passes each entry to Game.addItem as kind, id and
     * amount.
     */
    private static int[]    lootIds     = new int[200];
    private static int[]    lootKinds   = new int[200];
    private static int[]    lootAmounts = new int[200];
    private static String[] lootNames   = new String[200];

    /** Is a message box open? */
    private static boolean showingMessage = false;
    /**
     * Scratch pointer shared by render, summon, resolve and the helpers. Nearly every script call
     * overwrites it, and getpower reads the value its own loop leaves behind to find the side of
     * the last target.
     */
    private Player2 currentSprite;

    /** Number of party slots. */
    public static int selectedActiveSlot = 3;
    /** Maximum number of summons. */
    private static int selectedActiveMax = 3;
    /** How many enemy slots appear in the battle scene. */
    public static int MAX_ENEMY_SLOTS = 6;

    /** Slot usage: [0] party row, [1] enemy row; -1 = free. */
    private static int[][] slotUsed = new int[2][MAX_ENEMY_SLOTS];
    /**
     * Built once by setMenu from HUD animation 39 at the HUD offsets in effect at that call, and
     * reused for every later list; drawMenu places visible row i in gridRowRects[i].
     */
    private static int[][] gridRowRects;
    /**
     * gridMenuLabels and gridMenuIds are parallel: the label at a cursor position names the skill
     * or item whose id sits at the same position. SCENE_INIT sets the labels to null, so the list
     * states rebuild both arrays before use.
     */
    private static String[] gridMenuLabels = null;
    private static int[] gridMenuIds = null;

    /**
     * Title and body of the in-scene message box opened by showMessage and drawn by render while
     * showingMessage is set.
     */
    private String messageTitle = null;
    private String messageBody = null;
    /** How many frames to idle. */
    private int sleepFrames = 0;

    // ================================================================
    //  Skill / item cast data
    // ================================================================
    private boolean targetAll = false;        // affect all targets?
    /**
     * Cast data written by loadSkill, loadItem or the summon branch of SCENE_INIT. Target
     * selection reads the three flags, the confirm step charges costHp and costMp for skills, and
     * scripts read the powers as POWHP and POWMP through getap or getdp.
     */
    private boolean targetEnemySide = false;  // target enemies (true) or party (false)?
    private boolean includeDead = false;      // can target dead sprites?
    private int costHp = 0;
    private int costMp = 0;
    private int powHp = 0;
    private int powMp = 0;
    /**
     * Kept from the item list so the confirm in target selection can remove one of that item from
     * inventory row 1.
     */
    private int selectedItem = -1;            // last selected item id

    // ================================================================
    //  Floating-text pool
    // ================================================================
    private static final int MAX_FLOATS = 10;
    /**
     * Per-frame vertical offsets of a float; floatDuration is their count, 9. A float starts at
     * frame 0, but render advances the frame before drawing and retires it at 9, so frames 1 to 8
     * are drawn. Text type 0 subtracts the offset from its box; the other types add it to their y.
     */
    private static int[] floatOffsets = {0, -5, 0, -3, 0, -1, 0, 0, 0};
    private static int floatDuration = floatOffsets.length;
    /**
     * Pool of MAX_FLOATS parallel slots; a slot is in use while floatActive is true, and
     * freeFloatSlot hands out the lowest unused one.
     */
    private static boolean[] floatActive = new boolean[MAX_FLOATS];
    private static int[] floatType = new int[MAX_FLOATS];
    private static int[] floatFrame = new int[MAX_FLOATS];
    private static int[] floatLength = new int[MAX_FLOATS];
    private static String[] floatText = new String[MAX_FLOATS];
    private static int[] floatX = new int[MAX_FLOATS];
    private static int[] floatY = new int[MAX_FLOATS];
    private static int[] floatColor = new int[MAX_FLOATS];

    // Attribute names and their indices in the attribute arrays
    private static String[] attrNames = {
        "HP", "MAXHP", "MP", "MAXMP",
        "ATTACK", "MOGONG",
        "DEFENSE", "MOFANG",
        "DUOBI", "SUDU",
        "MOBAO", "WUBAO",
        "HUIXIN", "MINGZHONG"
    };
    /**
     * Parallel to attrNames: the name at a position maps to the attribute-array index at the same
     * position, so ATTACK (position 4) reads index 14 and SUDU (position 9) reads index 32.
     */
    private static int[] attrIndices = {
        9, 10,
        12, 13,
        14, 15, 16, 17, 18, 32, 20, 19,
        31, 21
    };

    /**
     * Creates a fresh script engine with this scene as resolver, zeroes the reward totals,
     * allocates new sprite lists, caches the twelve slot rectangles and marks every slot free,
     * then loads the fight script. actionQueue, defenders and the float pool are static and are
     * not reallocated here.
     */
    public BattleScene() {
        (scriptEngine = new ScriptEngine()).setResolver(this);

        // Reset combat state
        goldGained = 0;
        expGained  = 0;
        lootCount  = 0;

        // Allocate the scene lists
        imageList = new ObjectList();
        sprites   = new ObjectList();
        roles     = new ObjectList();
        enemies   = new ObjectList();
        summons   = new ObjectList();

        // Load slot rects (first 6 = enemy, next 6 = party)
        Game.hud.setAnimation(22);
        // Both rows come from HUD animation 22 centred at (120, 160): rect i is enemy slot i and
        // rect i + 6 is party slot i, which is why summon adds MAX_ENEMY_SLOTS for party-side
        // sprites.
        for (int i = 0; i < 6; i++) {
            slotRects[i]     = Game.hud.offsetRect(i,     120, 160);
            slotRects[i + 6] = Game.hud.offsetRect(i + 6, 120, 160);
        }
        // Leaves the HUD on the list-box animation 39 with the same centre; render switches it
        // back to 22 before drawing the bottom bar.
        Game.hud.setAnimation(39);
        Game.hud.setOffsetX(120);
        Game.hud.setOffsetY(160);

        // Clear sprite-slot usage table
        for (int i = 0; i < slotUsed[0].length; i++) {
            // -1 marks a slot as free for defenderSlot. summon writes 1 and SCENE_INIT writes 0
            // for a dead party member, so neither value counts as free.
            slotUsed[0][i] = -1;
            slotUsed[1][i] = -1;
        }
        scriptEngine.loadScript("/fight.s");
    }

    /**
     * Build the action order: randomly interleaves enemies, summons and
     * roles until every one of them is queued.
     */
    public static void buildActionQueue() {
        // Each round draws 0 (enemy), 1 (summon) or 2 (role) and takes the next member of that
        // list. A draw on an exhausted list adds nothing and the loop draws again, so the loop
        // ends only when all three lists are queued. Order within each list is kept: with two
        // enemies, one role and no summons, draws 1, 0, 2, 1, 0 queue the first enemy, the role,
        // then the second enemy.
        int eIdx = 0, rIdx = 0, sIdx = 0, selector;
        actionQueue.clear();
        while (eIdx < enemies.getCount() || rIdx < roles.getCount() || sIdx < summons.getCount()) {
            selector = Game.randomInt(3);
            if (selector == 0) {
                // take next enemy
                if (eIdx < enemies.getCount()) {
                    actionQueue.add(((Player2) enemies.get(eIdx++)).mapName);
                }
            } else if (selector == 1) {
                // take next summon
                if (sIdx < summons.getCount()) {
                    actionQueue.add(((Player2) summons.get(sIdx++)).mapName);
                }
            } else {
                // take next role
                if (rIdx < roles.getCount()) {
                    actionQueue.add(((Player2) roles.get(rIdx++)).mapName);
                }
            }
        }
        // The float pool is static, so clearing it here starts the battle with no numbers left
        // over from an earlier one.
        for (int i = 0; i < floatActive.length; i++) {
            floatActive[i] = false;
        }
    }

    /**
     * Create a battle sprite in a slot of its side and store its centre
     * in {@code xy}, which becomes the sprite's attribute array.
     */
    public final void summon(int n, int When, String Name, String im, int[] xy) {
        // The sprite starts at the centre of slot rect 0, created with a last constructor argument
        // of 1 (addsprite passes 2). Its attribute array then becomes the caller's xy, so the
        // centre and slot written below go straight into that array. If the side is full, the
        // method returns after this point and the new sprite is in no list.
        currentSprite = new Player2((SpriteInstance) imageList
                .get(findImage("/" + im + ".anu")), slotRects[0][0] + slotRects[0][2] / 2,
                slotRects[0][1] + slotRects[0][3] / 2, 1);
        currentSprite.attributes = xy;
        // Side 4 (summon) allows at most selectedActiveMax summons. With no slot given, summons
        // follow the party: with 3 party slots, the first summon takes slot 3, which is slot rect
        // 9.
        if (When == 4) {
            if (summons.getCount() >= selectedActiveMax)
                return;
            if (n < 0) n = summons.getCount() + selectedActiveSlot;
            // Centre of the slot rectangle [x, y, w, h]: an x of 20 and a width of 40 give 40.
            xy[0] = slotRects[n + MAX_ENEMY_SLOTS][0] + slotRects[n + MAX_ENEMY_SLOTS][2] / 2;
            xy[1] = slotRects[n + MAX_ENEMY_SLOTS][1] + slotRects[n + MAX_ENEMY_SLOTS][3] / 2;
            slotUsed[0][n] = 1;
            currentSprite.setSlot(n);
            summons.add(currentSprite);
        } else if (When == 1) {
            if (roles.getCount() >= selectedActiveSlot)
                return;
            if (n < 0) n = roles.getCount();
            xy[0] = slotRects[n + MAX_ENEMY_SLOTS][0] + slotRects[n + MAX_ENEMY_SLOTS][2] / 2;
            xy[1] = slotRects[n + MAX_ENEMY_SLOTS][1] + slotRects[n + MAX_ENEMY_SLOTS][3] / 2;
            slotUsed[0][n] = 1;
            currentSprite.setSlot(n);
            roles.add(currentSprite);
        } else {
            if (enemies.getCount() >= MAX_ENEMY_SLOTS)
                return;
            if (n < 0) n = enemies.getCount();
            xy[0] = slotRects[n][0] + slotRects[n][2] / 2;
            xy[1] = slotRects[n][1] + slotRects[n][3] / 2;
            slotUsed[1][n] = 1;
            currentSprite.setSlot(n);
            enemies.add(currentSprite);
        }

        // Without a name the sprite gets the first unused ENEMY or ROLE name; summons get ROLE
        // names because their side is not negative.
        if (Name == null) Name = newSpriteName(When);
        currentSprite.mapName = Name;
        // The position array the caller passes in became the sprite's attribute array before
        // setSlot wrote the slot into it. Index 0 and 1 hold its centre, and the side is written
        // at ATTR_TYPE.
        currentSprite.attributes[ATTR_TYPE] = When;
        sprites.add(currentSprite);
    }

    /**
     * Handle up/down input for menu navigation.
     * Keeps scroll offset in sync with cursor position.
     */
    private static void scrollMenu() {
        // ===== UP =====
        if (Game.wasKeyPressed(KEY_UP)) {
            // Up with 6 labels and 4 rows from cursor 0: the cursor becomes -1 and the offset
            // drops to -1. The wrap then sets the offset to 6 - 4 = 2 and the cursor to 5, showing
            // rows 2 to 5.
            gridCursorIndex--;
            // scroll up if needed
            if (gridCursorIndex < gridScrollOffset) {
                gridScrollOffset--;
            }
            // wrap-around
            if (gridCursorIndex < 0) {
                // A list shorter than the window stays unscrolled.
                if (gridMaxItems > gridMenuLabels.length) {
                    gridScrollOffset = 0;
                } else {
                    gridScrollOffset = gridMenuLabels.length - gridMaxItems;
                }
                gridCursorIndex = gridMenuLabels.length - 1;
            }
        }
        // ===== DOWN =====
        if (Game.wasKeyPressed(KEY_DOWN)) {
            // Moving past the last label returns both the cursor and the window to the top.
            gridCursorIndex++;
            // wrap-around first (reset everything)
            if (gridCursorIndex >= gridMenuLabels.length) {
                gridScrollOffset = 0;
                gridCursorIndex = 0;
                return;
            }
            // scroll down if cursor goes past visible area
            if (gridCursorIndex >= gridScrollOffset + gridMaxItems) {
                // Cursor 3 moving to 4 with offset 0 and 4 rows: 4 >= 0 + 4, so the window moves
                // down one to show rows 1 to 4.
                gridScrollOffset++;
            }
        }
    }

    /** Draw the currently configured sub-menu (skill/item list). */
    private void drawMenu(Graphics g) {
        // Draws the list frame at the same centre the row rectangles were built with; setMenu must
        // have run first so that gridRowRects exists.
        Game.hud.setAnimation(39);
        Game.hud.setOffsetX(120);
        Game.hud.setOffsetY(160);
        Game.hud.draw(g);
        // The rows shown are the smaller of the window size and the labels left from the offset: 6
        // labels at offset 2 show 4 rows, and 3 labels at offset 0 show 3.
        int visibleItems = (gridMaxItems > gridMenuLabels.length - gridScrollOffset)
                ? gridMenuLabels.length - gridScrollOffset
                : gridMaxItems;
        for (int i = 0; i < visibleItems; i++) {
            g.setColor(0xffffff);
            // The cursor position is translated into window coordinates; that row gets the cursor
            // sprite and yellow text, the others white.
            if (i == gridCursorIndex - gridScrollOffset) {
                Game.drawSprite(g, Game.cursorText, 30, 1, 1, gridRowRects[i]);
                g.setColor(0xffff00);
            }
            Game.drawText(g, gridMenuLabels[gridScrollOffset + i], 1, 1, gridRowRects[i]);
        }
        // The scrollbar knob sits inside rect 4 at a height proportional to cursor + 1 over the
        // list length, so with 8 labels cursor 3 puts it halfway down. It is drawn only when the
        // list is longer than the window.
        int[] r = Game.hud.getRect(4);
        // scrollbar
        if (gridMenuLabels.length > gridMaxItems)
            Game.hud.drawFrame(g, 11, 0,
                    r[0] + r[2] / 2,
                    r[1] + (r[3] * (gridCursorIndex + 1)) / gridMenuLabels.length);
    }

    /** Configure the sub-menu for a list of labels and ids and ready it for input. */
    private static void setMenu(String[] labels, int[] ids, int maxItems) {
        // Initialise scroll/selection state
        gridCursorIndex = 0;
        gridScrollOffset = 0;
        gridMaxItems = 4;     // show 4 rows at a time
        gridMenuLabels = labels;
        gridMenuIds = ids;
        // Build per-row rectangles on first use
        if (gridRowRects == null) {
            // The rectangles depend on the HUD's offsetX and offsetY at the first call; later
            // calls reuse them even if those offsets have changed.
            gridRowRects = new int[4][];
            Game.hud.setAnimation(39);
            for (int i = 0; i < gridMaxItems; i++)
                gridRowRects[i] = Game.hud.offsetRect(i, Game.hud.offsetX, Game.hud.offsetY);
        }
        // The list is longer than the visible rows: also compute rect 6.
        if (gridMenuLabels.length > gridMaxItems) {
            Game.hud.setAnimation(39);
            Game.hud.offsetRect(6, Game.hud.offsetX, Game.hud.offsetY);
        }
    }

    /**
     * Roll the enemy AI table for a skill of the given character.
     * Entries either roll a chance, or roll only while the acting
     * sprite's HP is below a percentage of its maximum.
     *
     * @param m character id of the acting enemy
     * @return skill id of the first triggered entry, or 0
     */
    private static int rollDrop(int m) {
        // Scans the 147 rows of data table 8 in order; column 0 must equal the character id. HP is
        // read from currentRole, so this must run while the acting enemy is currentRole. A return
        // of 0 makes loadSkill load skill 0, the same skill the attack command uses.
        int itemId = 0;
        for (int i = 0; i < 147; i++) {
            int dropCondition = Game.dataAt(8, 1, i);  // 0 = chance, 1 = if HP < N%
            int dropHpPct     = Game.dataAt(8, 2, i);  // HP threshold percentage
            int dropChance    = Game.dataAt(8, 3, i);  // chance out of 100
            int dropId        = Game.dataAt(8, 4, i);  // skill id
            if (Game.dataAt(8, 0, i) != m) {
                continue;
            }
            boolean triggered = false;
            switch (dropCondition) {
                case 0:
                    triggered = dropChance > Game.randomInt(100);
                    break;
                case 1:
                    // Integer arithmetic: max HP 150 at 33 percent gives 4950 / 100 = 49, so only
                    // HP of 48 or less rolls.
                    if (currentRole.attributes[ATTR_HP] < currentRole.getMaxHealth() * dropHpPct / 100)
                        triggered = dropChance > Game.randomInt(100);
                    break;
                default:
                    break;
            }
            if (triggered) {
                return dropId;
            }
        }
        return itemId;
    }

    /**
     * Reset the entire battle scene to a clean state.
     * Unloads music, the script, sprites and resets global state.
     */
    final void reset() {
        // Called when the battle ends. Besides emptying the lists and releasing the battle
        // graphics, it returns state to SCENE_INIT and frees every slot for defenderSlot.
        Game.musicPlayer.stop();
        scriptEngine.removeFunction("/fight.s");
        // Free all sprite containers
        imageList.clear();
        sprites.clear();
        summons.clear();
        roles.clear();
        enemies.clear();
        defenders.clear();
        currentRole = null;
        // Release battle graphics
        Game.backdrop = null;
        Game.frame = null;
        Game.effectSprite = null;
        Game.spriteSlots[9] = null;
        Game.spriteSlots[10] = null;
        Game.spriteSlots[11] = null;
        state = 0;
        // Ensure all characters have at least 1 HP after battle
        for (int i = 0; i < Game.playerCount; i++) {
            if (Game.playerStats[i][9] <= 0) Game.playerStats[i][9] = 1;
        }
        // Clear slot-usage table for next battle
        for (int i = 0; i < slotUsed[0].length; i++) {
            slotUsed[0][i] = -1;
            slotUsed[1][i] = -1;
        }
        currentSprite = null;
    }

    /** Show a simple modal message box. */
    private void showMessage(String title, String body) {
        // returnState is shared with target selection. The boxes opened here come from the command
        // menu or the skill list, so confirming returns there; after an MP shortage, for example,
        // it returns to the skill list.
        returnState    = state;
        showingMessage = true;
        messageTitle   = title;
        messageBody    = body;
    }

    /** Open the game's message window; returns to the turn start when closed. */
    private static void showResult(String title, String result) {
        // Uses Game's message window, not the in-scene box. SCENE_NOTICE waits in updateInput for
        // Game.isMessageDone and then starts the next turn, so a failed escape costs the turn. A
        // caller may set another state right after, as getpower does for defeat.
        Game.resetMessage();
        state = SCENE_NOTICE;
        Game.messageMode = 0;
        Game.messageHeader = title;
        Game.messageLines = Game.wrapText(result, 150);
    }

    /** Process keyboard input for all battle states. */
    private void updateInput() {
        // If a message box is open, only respond to confirm
        if (showingMessage) {
            // While the box is open nothing else handles keys; confirm restores the saved state
            // with the list cursor back at the top.
            if (Game.wasKeyPressed(KEY_CONFIRM)) {
                showingMessage  = false;
                gridCursorIndex = 0;
                state           = returnState;
            }
            return;
        }

        // Don't process input while the script is still running,
        // unless a dialogue is open.
        if (state != SCENE_DIALOGUE && !scriptEngine.run())
            return;

        // Input is handled only on frames where scriptEngine.run() returns true; the dialogue
        // state skips that call so its confirm can resume the script that say suspended.
        switch (state) {

            case SCENE_INIT:
                return;

            case SCENE_MENU: {
                // The command pad: 0 is the centre, 1 up, 2 down, 3 right, 4 left. A direction
                // moves to its button, and the opposite direction from that button returns to 0;
                // pressing left from 1 gives 4.
                if (Game.wasKeyPressed(KEY_UP)) {
                    if (menuSelection == 2) menuSelection = 0;
                    else menuSelection = 1;
                }
                if (Game.wasKeyPressed(KEY_DOWN)) {
                    if (menuSelection == 1) menuSelection = 0;
                    else menuSelection = 2;
                }
                if (Game.wasKeyPressed(KEY_LEFT)) {
                    if (menuSelection == 3) menuSelection = 0;
                    else menuSelection = 4;
                }
                if (Game.wasKeyPressed(KEY_RIGHT)) {
                    if (menuSelection == 4) menuSelection = 0;
                    else menuSelection = 3;
                }
                if (Game.wasKeyPressed(KEY_CONFIRM)) {
                    // defenderIndex is reset before any command, so the attack scan and the
                    // party-side preselection in loadSkill both start from index 0.
                    defenderIndex = 0;
                    switch (menuSelection) {
                        case 0: {
                            // Attack: select the first living enemy
                            if (loadSkill(0)) {
                                // loadSkill(0) returns false when HP is not above the attack's HP
                                // cost, and the menu then stays open. Otherwise the scan needs at
                                // least one enemy with HP above 0.
                                returnState = state;
                                state       = SCENE_SELECT_DEFENDER;
                                int i = 0;
                                while (((Player2) enemies.get(i)).attributes[ATTR_HP] <= 0) i++;
                                defenderIndex = i;
                            }
                            break;
                        }
                        case 1: {
                            // Magic
                            int count = 0;
                            // Counts the ten skill slots holding an id of 0 or more, then copies
                            // them in slot order: slots holding 5, -1 and 7 give a two-entry list
                            // of skills 5 and 7.
                            for (int i = 0; i < 10; i++) {
                                if (currentRole.attributes[ATTR_SKILL_BASE + i] >= 0) count++;
                            }
                            gridMenuLabels = new String[count];
                            gridMenuIds    = new int[count];
                            int idx = 0;
                            for (int i = 0; i < 10; i++) {
                                if (currentRole.attributes[ATTR_SKILL_BASE + i] >= 0) {
                                    gridMenuLabels[idx] = Game.nameOf(2, 0, currentRole.attributes[ATTR_SKILL_BASE + i]);
                                    gridMenuIds[idx] = currentRole.attributes[ATTR_SKILL_BASE + i];
                                    idx++;
                                }
                            }

                            // An empty list never reaches SCENE_SELECT_SKILL, whose drawing and
                            // confirm index the arrays at the cursor.
                            if (gridMenuLabels.length > 0) {
                                setMenu(gridMenuLabels, gridMenuIds, 4);
                                state = SCENE_SELECT_SKILL;
                                Game.setMenuMode(0);
                            } else
                                showMessage("提示", "没有魔法！！");
                            break;
                        }
                        case 2: {
                            // Items
                            int itemCount = Game.itemRowCounts[1];
                            gridMenuLabels = new String[itemCount];
                            gridMenuIds    = new int[itemCount];
                            for (int i = 0; i < itemCount; i++) {
                                gridMenuLabels[i] = Game.nameOf(3, 0, Game.itemIds[1][i]) +
                                        " X " + Game.itemAmounts[1][i];
                                gridMenuIds[i] = Game.itemIds[1][i];
                            }
                            if (gridMenuLabels.length > 0) {
                                setMenu(gridMenuLabels, gridMenuIds, 4);
                                state = SCENE_SELECT_ITEM;
                                Game.setMenuMode(0);
                            } else
                                showMessage("提示", "没有道具！！");
                            break;
                        }
                        case 3: {
                            // Escape
                            if (Game.randomInt(100) < Game.escapeChance) {
                                Game.setScene(6, 9);
                                Game.menu.open(Game.menuNames, 1);
                                break;
                            }
                            if (Game.escapeChance == 0) {
                                showResult("提示", "无法逃跑！");
                            } else {
                                showResult("提示", "逃跑失败！");
                            }
                            break;
                        }
                        case 4: {
                            // Skip the turn; per-turn effects still apply
                            state = SCENE_INIT;
                            int poison = currentRole.findSlotEffect(EFFECT_POISON);
                            if (poison >= 0) {
                                int i = -currentRole.effects[poison][EFFECT_VALUE];
                                currentRole.applyHpDelta(i);
                                addDamageText(i, 0, 0x9400D3, currentRole.getX(), currentRole.getY());
                            }
                            int regen = currentRole.findSlotEffect(EFFECT_REGEN);
                            if (regen >= 0) {
                                int i = currentRole.effects[regen][EFFECT_VALUE];
                                currentRole.applyHpDelta(i);
                                addDamageText(i, 0, 0xDC143C, currentRole.getX(), currentRole.getY());
                            }
                            currentRole.updateEffects();
                            break;
                        }
                        default:
                            break;
                    }
                    // Any confirmed command leaves the list cursor at the top for the next list.
                    gridCursorIndex  = 0;
                    gridScrollOffset = 0;
                    return;
                }
                break;
            }

            case SCENE_SELECT_DEFENDER: {
                // Up/down cycles through living targets (or all if dead ones count)
                ObjectList def = targetEnemySide ? enemies : roles;
                if (!targetAll) {
                    if (Game.wasKeyPressed(KEY_UP)) {
                        // Wraps with modulo: with 3 targets, up from 0 gives (-1 + 3) % 3 = 2.
                        // Dead targets are skipped unless the cast allows them, which needs at
                        // least one living target on that side.
                        defenderIndex = (--defenderIndex + def.getCount()) % def.getCount();
                        while (!includeDead && ((Player2) def.get(defenderIndex)).attributes[ATTR_HP] <= 0)
                            defenderIndex = (--defenderIndex + def.getCount()) % def.getCount();
                    }
                    if (Game.wasKeyPressed(KEY_DOWN)) {
                        defenderIndex = (++defenderIndex + def.getCount()) % def.getCount();
                        while (!includeDead && ((Player2) def.get(defenderIndex)).attributes[ATTR_HP] <= 0)
                            defenderIndex = (++defenderIndex + def.getCount()) % def.getCount();
                    }
                }
                // Cancel returns to whichever state opened targeting: the command menu, the skill
                // list or the item list.
                if (Game.wasKeyPressed(KEY_CANCEL)) {
                    // Back out to the previous list
                    state            = returnState;
                    gridCursorIndex  = 0;
                    gridScrollOffset = 0;
                }
                if (Game.wasKeyPressed(KEY_CONFIRM)) {
                    // Build the defender list (single or all)
                    if (!targetAll) {
                        Player2 pc = (Player2) def.get(defenderIndex);
                        defenders.add(pc);
                    } else {
                        for (int i = 0; i < def.getCount(); i++) {
                            if (includeDead || ((Player2) def.get(i)).attributes[ATTR_HP] > 0)
                                defenders.add(def.get(i));
                        }
                    }
                    // Pay the skill cost or use up the item
                    if (returnState != SCENE_MENU) {
                        if (returnState == SCENE_SELECT_SKILL) {
                            currentRole.applyHpDelta(-costHp);
                            currentRole.applyMpDelta(-costMp);
                        } else if (returnState == SCENE_SELECT_ITEM) {
                            Game.addItem(1, selectedItem, -1);
                        }
                    }
                    // The script function named by the cast runs the action and reads defenders
                    // through getdefense. The state returns to SCENE_INIT, whose next turn begins
                    // on a frame where scriptEngine.run() returns true.
                    scriptEngine.enter(actionFunction);
                    state = SCENE_INIT;
                    return;
                }
                break;
            }

            case SCENE_SELECT_ITEM:
                scrollMenu();
                // The length check keeps the confirm from indexing past the ids. selectedItem is
                // kept for the confirm in target selection, and returnState records the item list
                // so cancel comes back to it.
                if (Game.wasKeyPressed(KEY_CONFIRM) && gridMenuIds.length > gridCursorIndex) {
                    loadItem(gridMenuIds[gridCursorIndex]);
                    selectedItem = gridMenuIds[gridCursorIndex];
                    returnState = state;
                    state       = SCENE_SELECT_DEFENDER;
                }
                if (Game.wasKeyPressed(KEY_CANCEL)) {
                    state            = SCENE_MENU;
                    gridCursorIndex  = 0;
                    gridScrollOffset = 0;
                    return;
                }
                break;

            case SCENE_SELECT_SKILL:
                scrollMenu();
                if (Game.wasKeyPressed(KEY_CONFIRM) && gridMenuIds.length > gridCursorIndex) {
                    // Skill 41 loads its data and hands over with Game.changeMode(3) instead of
                    // choosing targets; its cost is neither checked nor paid here.
                    if (gridMenuIds[gridCursorIndex] == 41) {
                        loadSkill(gridMenuIds[gridCursorIndex]);
                        Game.changeMode(3);
                    } else if (loadSkill(gridMenuIds[gridCursorIndex])) {
                        returnState = state;
                        state       = SCENE_SELECT_DEFENDER;
                    } else
                        showMessage("提示", "魔法不足！");
                }
                if (Game.wasKeyPressed(KEY_CANCEL)) {
                    state            = SCENE_MENU;
                    gridCursorIndex  = 0;
                    gridScrollOffset = 0;
                    return;
                }
                break;

            case SCENE_NOTICE:
                // Waits for the game's message window; closing it starts the next actor's turn.
                if (Game.isMessageDone()) {
                    state = SCENE_INIT;
                    return;
                }
                break;

            case SCENE_ENEMY_ATTACK:
                // Enemy AI acts automatically — no player input
                return;

            case SCENE_REWARD:
                if (Game.isMessageDone()) {
                    // Each loot entry ends in a newline, so the body lists one item per line under
                    // its header before Game wraps it to width 150.
                    if (lootCount > 0) {
                        // Show the loot list
                        Game.resetMessage();
                        state = SCENE_LOOT_RESULT;
                        Game.messageMode = 0;
                        Game.messageHeader = "战斗胜利";
                        String body = "获得战利品 ：\n";
                        for (int i = 0; i < lootCount; i++)
                            body += lootNames[i];
                        Game.messageLines = Game.wrapText(body, 150);
                        return;
                    }
                    // No loot — leave the battle
                    Game.setScene(6, 9);
                    Game.menu.open(Game.menuNames, 1);
                    return;
                }
                break;

            case SCENE_GAME_OVER:
                if (Game.isMessageDone()) {
                    Game.setScene(6, 9);
                    // A pending map is opened only once the music player has stopped; until then
                    // the check repeats on each frame while the message stays done.
                    if (Game.hasPendingMap && !Game.musicPlayer.isPlaying()) Game.openMap(Game.pendingMap, true);
                }
                break;

            case SCENE_DIALOGUE:
                // Confirm resumes the script that say suspended and returns to SCENE_INIT.
                if (Game.wasKeyPressed(KEY_CONFIRM)) {
                    resumeScript();
                    state = SCENE_INIT;
                    return;
                }
                break;

            case SCENE_LOOT_RESULT:
                if (Game.isMessageDone()) {
                    Game.setScene(6, 9);
                    Game.menu.open(Game.menuNames, 1);
                    return;
                }
                break;

            default:
                break;
        }
    }

    // ================================================================
    //  Skill / item loader
    // ================================================================

    /**
     * Load a skill's cast data into the scene's skill variables.
     *
     * @param index skill id
     * @return true if the caster has enough HP/MP to cast it
     */
    private boolean loadSkill(int index) {
        // Table 2 columns as used here: 2 names the script function, 4 is the target type, 5 the
        // dead-target flag, 7 and 8 the HP and MP costs, 9 and 10 the powers.
        Game.dataAt(2, 3, index);
        int targetType = Game.dataAt(2, 4, index);
        costHp = Game.dataAt(2, 7, index);
        costMp = Game.dataAt(2, 8, index);
        powHp  = Game.dataAt(2, 9, index);
        powMp  = Game.dataAt(2, 10, index);
        actionFunction = Game.nameOf(2, 2, index);
        includeDead = false;
        if (Game.dataAt(2, 5, index) == 1) includeDead = true;
        targetAll = false;
        // Target types, seen from the party: 0 one enemy, 1 all enemies, 2 one ally, 3 all allies.
        // For an enemy caster, render swaps the lists, so type 0 then hits one role.
        if (targetType == 1 || targetType == 3) targetAll = true;
        targetEnemySide = false;
        if (targetType == 0 || targetType == 1) targetEnemySide = true;
        boolean i = false;
        // HP must stay above the cost: HP 10 against an HP cost of 10 is refused, while MP 10
        // against an MP cost of 10 is enough.
        if (currentRole.attributes[ATTR_HP] > costHp && currentRole.attributes[ATTR_MP] >= costMp) {
            i = true;
        }
        // For ally-side casts the highlight starts on the first role the cast may target; with
        // includeDead unset, this needs a living role.
        if (!targetEnemySide) {
            defenderIndex = 0;
            while (!includeDead && ((Player2) roles.get(defenderIndex)).attributes[ATTR_HP] <= 0)
                defenderIndex = (++defenderIndex + roles.getCount()) % roles.getCount();
        }
        return i;
    }

    /**
     * Load an item's use data into the scene's skill variables.
     *
     * @param index item id
     * @return always true
     */
    private boolean loadItem(int index) {
        // Items use their own columns in table 3: 8 is the target type, 4 and 5 the powers, 7 the
        // dead-target flag, 2 the script function. Costs are not set here, and none is charged for
        // items.
        int targetType = Game.dataAt(3, 8, index);
        int i = Game.dataAt(3, 4, index);
        int k = Game.dataAt(3, 5, index);
        powHp = i;
        powMp = k;
        actionFunction = Game.nameOf(3, 2, index);

        includeDead = false;
        if (Game.dataAt(3, 7, index) == 1) includeDead = true;

        targetAll = false;
        if (targetType == 1 || targetType == 3) targetAll = true;
        targetEnemySide = false;
        // Item target types run the other way round from skills: 0 one ally, 1 all allies, 2 one
        // enemy, 3 all enemies.
        if (targetType == 2 || targetType == 3) targetEnemySide = true;
        if (!targetEnemySide) {
            defenderIndex = 0;
            while (!includeDead && ((Player2) roles.get(defenderIndex)).attributes[ATTR_HP] <= 0)
                defenderIndex = (++defenderIndex + roles.getCount()) % roles.getCount();
        }
        return true;
    }

    // ================================================================
    //  Rendering
    // ================================================================

    /** Update and draw the full battle scene for the current state. */
    public final void render(Graphics g) {
        // ---- Housekeeping ----
        if (!scriptEngine.isFinished()) scriptEngine.run();
        // Sprites advance their animation and movement before anything is drawn; floats age here
        // too, so a float retired this frame is not drawn.
        for (int i = 0; i < sprites.getCount(); i++) {
            currentSprite = (Player2) sprites.get(i);
            currentSprite.nextFrame();
            currentSprite.update();
        }
        for (int i = 0; i < 10; i++) {
            if (floatActive[i]) {
                floatFrame[i]++;
                if (floatFrame[i] >= floatLength[i]) floatActive[i] = false;
            }
        }

        // ---- Backdrop ----
        g.setColor(0x000000);
        // The whole 240 x 320 screen is cleared each frame; getwidth and getheight report the same
        // size to scripts.
        g.fillRect(0, 0, 240, 320);
        Game.backdrop.nextFrame();
        Game.backdrop.draw(g);

        // ---- Sprites ----
        for (int i = 0; i < sprites.getCount(); i++) {
            currentSprite = (Player2) sprites.get(i);
            currentSprite.drawRelative(g, 0, 0);
        }

        // ---- Status effect icons above battle actors ----
        for (int i = 0; i < sprites.getCount(); i++) {
            currentSprite = (Player2) sprites.get(i);
            if (currentSprite.type != 1)
                continue;
            // Icons are centred on ATTR_X at 14-pixel steps: three icons start 21 pixels left of
            // it, 45 pixels above ATTR_Y.
            int x = currentSprite.attributes[ATTR_X] - 14 * currentSprite.effectIcons.getCount() / 2;
            for (int j = 0; j < currentSprite.effectIcons.getCount(); j++) {
                Sprite icon = (Sprite) currentSprite.effectIcons.get(j);
                icon.nextFrame();
                icon.drawAt(g, x, currentSprite.attributes[ATTR_Y] - 45);
                x += 14;
            }
        }

        // ---- Floating texts ----
        for (int i = 0; i < 10; i++) {
            if (floatActive[i]) {
                if (floatType[i] == 0) {
                    g.setColor(floatColor[i]);
                    // Text type 0 is drawn in a box whose top and height both move with the
                    // frame's offset.
                    int[] a = {floatX[i] - 10, floatY[i] - 10 - floatOffsets[floatFrame[i]], 10, 10 - floatOffsets[floatFrame[i]]};
                    Game.drawText(g, floatText[i], 1, 2, a);
                }
                if (floatType[i] == 1) {
                    Game.drawText(g, floatText[i], floatX[i], floatY[i] + floatOffsets[floatFrame[i]], 1, 2);
                }
                if (floatType[i] == 2) {
                    Game.effectSprite.setAnimation(2);
                    Game.effectSprite.setOffsetX(floatX[i]);
                    Game.effectSprite.setOffsetY(floatY[i] + floatOffsets[floatFrame[i]]);
                    Game.effectSprite.draw(g);
                }
                if (floatType[i] == 3) {
                    Game.effectSprite.setAnimation(0);
                    Game.effectSprite.setOffsetX(floatX[i]);
                    Game.effectSprite.setOffsetY(floatY[i] + floatOffsets[floatFrame[i]]);
                    Game.effectSprite.draw(g);
                }
                if (floatType[i] == 4) {
                    Game.effectSprite.setAnimation(1);
                    Game.effectSprite.setOffsetX(floatX[i]);
                    Game.effectSprite.setOffsetY(floatY[i] + floatOffsets[floatFrame[i]]);
                    Game.effectSprite.draw(g);
                }
            }
        }

        // ---- HUD (bottom bar) ----
        Game.hud.setAnimation(22);
        Game.hud.setOffsetX(120);
        Game.hud.setOffsetY(160);
        Game.hud.draw(g);

        // ---- Role names + HP/MP bars ----
        for (int i = 0; i < roles.getCount(); i++) {
            currentSprite = (Player2) roles.get(i);
            int[] r = Game.hud.getRect(ROLE_NAME_OFFSET + i);
            g.setColor(0xFFFF00);
            // The acting role's name is drawn in red, the other roles' names in yellow.
            if (currentSprite == currentRole) g.setColor(0xFF0000);
            Game.drawText(g, Game.nameOf(0, 0, currentSprite.attributes[ATTR_CHARACTER]), 1, 1, r);
            int hp    = getAttribute(currentSprite, "HP");
            int maxHp = getAttribute(currentSprite, "MAXHP");
            int mp    = getAttribute(currentSprite, "MP");
            int maxMp = getAttribute(currentSprite, "MAXMP");
            int i2 = i << 2;
            // HP text
            r = Game.hud.getRect(ROLE_HP_OFFSET + i2);
            g.setColor(0xff0000);
            Game.drawText(g, hp + "", 1, 1, r);
            // HP bar
            r = Game.hud.getRect(ROLE_HP_OFFSET + i2 + 2);
            g.setColor(0xffff00);
            g.fillRect(r[0], r[1], r[2], r[3]);
            currentSprite = (Player2) roles.get(i);
            g.setColor(0xff0000);
            // The red fill is right-aligned inside a 1-pixel border: with an inner width of 50 and
            // 25 of 100 HP, it starts 1 + 37 pixels in and is 12 wide.
            g.fillRect(r[0] + 1 + (r[2] - 2) * (maxHp - hp) / maxHp, r[1] + 1, (r[2] - 2) * hp / maxHp, r[3] - 2);
            // MP text
            r = Game.hud.getRect(ROLE_HP_OFFSET + i2 + 1);
            g.setColor(0x0000ff);
            Game.drawText(g, mp + "", 1, 1, r);
            // MP bar
            r = Game.hud.getRect(ROLE_HP_OFFSET + i2 + 3);
            g.setColor(0x0000FF);
            g.fillRect(r[0], r[1], r[2], r[3]);
            g.setColor(0x000000);
            // The black fill grows from the left over the blue background in proportion to MP; 25
            // of 100 covers a quarter of the inner width.
            g.fillRect(r[0] + 1, r[1] + 1, (r[2] - 2) * mp / maxMp, r[3] - 2);
        }

        // ---- Overlay (message box, menu, targets, etc.) ----
        if (showingMessage) {
            Game.hud.setAnimation(31);
            Game.hud.setFrameIndex(2);
            Game.hud.setOffsetX(120);
            Game.hud.setOffsetY(160);
            Game.hud.draw(g);
            // Title
            g.setColor(0xFFFF00);
            int[] r = Game.hud.offsetRect(0, 120, 160);
            Game.drawText(g, messageTitle, 1, 1, r);
            // Body
            r = Game.hud.offsetRect(1, 120, 160);
            Game.drawText(g, messageBody, 1, 1, r);
            // Hint
            r = Game.hud.offsetRect(3, 120, 160);
            Game.drawSprite(g, Game.cursorText, 44, 1, 0, r);
        } else {
            switch (state) {

                case SCENE_INIT:
                    // A new turn begins only on a frame where scriptEngine.run() returns true. The
                    // per-action fields are reset, and then the head of the queue is taken off.
                    if (scriptEngine.run()) {
                        defenders.clear();
                        targetAll       = false;
                        targetEnemySide = true;
                        gridMenuLabels  = null;
                        menuSelection   = 0;
                        skillUsed       = false;
                        String s = (String) actionQueue.get(0);
                        int i = findSprite(s);
                        actionQueue.removeAt(0);
                        // A name that is no longer found, as after the script's remove call, is
                        // dropped from the queue. Every other path below puts the name back at the
                        // end except a dead enemy, so the queue turns round-robin after
                        // buildActionQueue's first shuffle.
                        if (i >= 0) {
                            currentSprite = (Player2) sprites.get(i);
                            currentRole = currentSprite;
                            // Summons act without input. A random one of their first
                            // ATTR_SKILL_COUNT skill slots picks a function name from table 4, the
                            // powers are fixed at 222 and 111, and a random living role is the
                            // target. The state stays SCENE_INIT, so a summon with no skills
                            // simply passes its turn.
                            if (currentSprite.attributes[ATTR_TYPE] == TYPE_SUMMON) {
                                // Summons pick a random skill and a random living role
                                actionQueue.add(s);
                                int[] attributes = currentRole.attributes;
                                if (attributes[ATTR_SKILL_COUNT] > 0) {
                                    actionFunction = Game.nameOf(4, 2, attributes[Game.randomInt(attributes[ATTR_SKILL_COUNT]) + ATTR_SKILL_BASE]);
                                    powHp = 222;
                                    powMp = 111;
                                    Player2 pc = (Player2) roles.get(Game.randomInt(roles.getCount()));
                                    while (pc.attributes[ATTR_HP] <= 0) {
                                        pc = (Player2) roles.get(Game.randomInt(roles.getCount()));
                                    }
                                    defenders.add(pc);
                                    scriptEngine.enter(actionFunction);
                                }
                                state = SCENE_INIT;
                            } else if (currentRole.attributes[ATTR_HP] > 0) {
                                actionQueue.add(s);
                                // Stun or sleep turns the action into a skipped turn. Otherwise
                                // enemies, whose side is negative, go to the AI state and roles go
                                // to the command menu.
                                if (currentRole.findSlotEffect(EFFECT_STUN) < 0 && currentRole.findSlotEffect(EFFECT_SLEEP) < 0) {
                                    if (currentSprite.attributes[ATTR_TYPE] < 0) {
                                        state = SCENE_ENEMY_ATTACK;
                                    } else {
                                        state = SCENE_MENU;
                                    }
                                    break;
                                }
                                // Unable to act: only the per-turn effects apply
                                int poison = currentRole.findSlotEffect(EFFECT_POISON);
                                if (poison >= 0) {
                                    int i2 = -currentRole.effects[poison][EFFECT_VALUE];
                                    currentRole.applyHpDelta(i2);
                                    addDamageText(i2, 0, 0x9400D3, currentRole.getX(), currentRole.getY());
                                }
                                int regen = currentRole.findSlotEffect(EFFECT_REGEN);
                                if (regen >= 0) {
                                    int i3 = currentRole.effects[regen][EFFECT_VALUE];
                                    currentRole.applyHpDelta(i3);
                                    addDamageText(i3, 0, 0xDC143C, currentRole.getX(), currentRole.getY());
                                }
                                currentRole.updateEffects();
                            } else {
                                // Dead enemies leave sprites, enemies and the queue, and free
                                // their slot for defenderSlot. A dead party member stays queued so
                                // it can act again if healed; its slot is set to 0, which
                                // defenderSlot does not count as free.
                                if (currentSprite.attributes[ATTR_TYPE] < 0) {
                                    // Dead enemies leave the battle
                                    slotUsed[1][currentSprite.attributes[ATTR_SLOT]] = -1;
                                    sprites.remove(currentSprite);
                                    enemies.remove(currentSprite);
                                } else {
                                    slotUsed[0][currentSprite.attributes[ATTR_SLOT]] = 0;
                                    actionQueue.add(s);
                                }
                            }
                        }
                    }
                    break;

                case SCENE_MENU: {
                    // Highlight the selected command button
                    int[] r = Game.hud.getRect(12);
                    // The command pad image is frame 23 plus the selection, drawn in HUD rect 12.
                    Game.drawSprite(g, Game.menuSprite, 23 + menuSelection, 1, 1, r);
                    break;
                }

                case SCENE_SELECT_DEFENDER: {
                    // Draw the marker on the selected target (or all if multi-target)
                    ObjectList def = targetEnemySide ? enemies : roles;
                    // The marker is drawn above each target at a height taken from the target's
                    // first rectangle. For enemy targets the HP gauge in HUD rect 28 is drawn as
                    // well; in the all-targets case it is redrawn for each enemy in the same
                    // place.
                    Game.marker.setAnimation(28);
                    Game.marker.nextFrame();
                    if (targetAll) {
                        for (int i = 0; i < def.getCount(); i++) {
                            currentSprite = (Player2) def.get(i);
                            int[] r = currentSprite.getRect(0);
                            if (includeDead || ((Player2) def.get(i)).attributes[ATTR_HP] > 0) {
                                Game.marker.drawAt(g, currentSprite.getX(), currentSprite.getY() - r[3]);
                                if (targetEnemySide) {
                                    int[] a = Game.hud.getRect(28);
                                    Game.menuSprite.setAnimation(54);
                                    Game.menuSprite.setOffsetX(a[0] + a[2] / 2);
                                    Game.menuSprite.setOffsetY(a[1] + a[3]);
                                    Game.menuSprite.draw(g);
                                    a = Game.menuSprite.getRect(0);
                                    g.setColor(0xffff00);
                                    g.fillRect(a[0], a[1], a[2], a[3]);
                                    g.setColor(0xff0000);
                                    // The gauge fill is current HP over getMaxHealth times the
                                    // inner width: 30 of 120 HP on a width of 42 fills 40 * 30 /
                                    // 120 = 10 pixels.
                                    g.fillRect(a[0] + 1, a[1] + 1,
                                            (a[2] - 2) * currentSprite.attributes[ATTR_HP] / currentSprite.getMaxHealth(), a[3] - 2);
                                }
                            }
                        }
                        break;
                    }
                    currentSprite = (Player2) def.get(defenderIndex);
                    int[] r = currentSprite.getRect(0);
                    Game.marker.drawAt(g, currentSprite.getX(), currentSprite.getY() - r[3]);
                    if (targetEnemySide) {
                        int[] a = Game.hud.getRect(28);
                        Game.menuSprite.setAnimation(54);
                        Game.menuSprite.setOffsetX(a[0] + a[2] / 2);
                        Game.menuSprite.setOffsetY(a[1] + a[3]);
                        Game.menuSprite.draw(g);
                        a = Game.menuSprite.getRect(0);
                        g.setColor(0xffff00);
                        g.fillRect(a[0], a[1], a[2], a[3]);
                        g.setColor(0xff0000);
                        g.fillRect(a[0] + 1, a[1] + 1,
                                (a[2] - 2) * currentSprite.attributes[ATTR_HP] / currentSprite.getMaxHealth(), a[3] - 2);
                    }
                    break;
                }

                case SCENE_SELECT_ITEM:
                    // The description comes from column 1 of the item table, wrapped to rect 5's
                    // width, with as many lines as fit in its height.
                    if (gridMenuLabels.length > 0) {
                        drawMenu(g);
                        Game.hud.setAnimation(39);
                        g.setColor(0xffffff);
                        Game.drawText(g, "道", 1, 2, Game.hud.getRect(6));
                        Game.drawText(g, "具", 1, 2, Game.hud.getRect(7));
                        int[] r = Game.hud.getRect(5);
                        g.setColor(0xffffff);
                        Game.drawTextBox(g, 0, Game.wrapText(Game.nameOf(3, 1, gridMenuIds[gridCursorIndex]), r[2]),
                                r[0], r[1], r[3] / Game.lineHeight, 0xffffff);
                        Game.hud.offsetRect(7, 120, 160);
                    }
                    break;

                case SCENE_SELECT_SKILL:
                    // Draw the skill list box with its description
                    if (gridMenuLabels.length > 0) {
                        // Same layout as the item list, with the skill's description taken from
                        // table 2.
                        drawMenu(g);
                        Game.hud.setAnimation(39);
                        g.setColor(0xffffff);
                        Game.drawText(g, "法", 1, 2, Game.hud.getRect(6));
                        Game.drawText(g, "术", 1, 2, Game.hud.getRect(7));
                        int[] r = Game.hud.getRect(5);
                        g.setColor(0xffffff);
                        Game.drawTextBox(g, 0, Game.wrapText(Game.nameOf(2, 1, gridMenuIds[gridCursorIndex]), r[2]),
                                r[0], r[1], r[3] / Game.lineHeight, 0xffffff);
                        Game.hud.offsetRect(7, 120, 160);
                    }
                    break;

                case SCENE_NOTICE:
                case SCENE_REWARD:
                case SCENE_GAME_OVER:
                case SCENE_LOOT_RESULT:
                    Game.drawMessage(g);
                    break;

                case SCENE_ENEMY_ATTACK: {
                    // Enemy AI: pick a skill and its target(s)
                    if (loadSkill(rollDrop(currentRole.attributes[ATTR_CHARACTER]))) {
                        ObjectList def = targetEnemySide ? roles : enemies;
                        // A confused enemy turns on its own side when randomInt(3) returns 0; for
                        // skills that already target their own side this changes nothing.
                        if (currentRole.findSlotEffect(EFFECT_CONFUSION) >= 0 && Game.randomInt(3) == 0) {
                            def = enemies;
                        }
                        if (!targetAll) {
                            // Random picks repeat until a living target is found, so the chosen
                            // side needs a living member; includeDead is not consulted for single
                            // targets here.
                            Player2 pc = (Player2) def.get(Game.randomInt(def.getCount()));
                            while (pc.attributes[ATTR_HP] <= 0)
                                pc = (Player2) def.get(Game.randomInt(def.getCount()));
                            defenders.add(pc);
                        } else {
                            for (int i = 0; i < def.getCount(); i++) {
                                if (includeDead || ((Player2) def.get(i)).attributes[ATTR_HP] > 0)
                                    defenders.add(def.get(i));
                            }
                        }
                        scriptEngine.enter(actionFunction);
                    }
                    // The state returns to SCENE_INIT at once; the next turn begins only on a
                    // frame where the script's run reports true.
                    state = SCENE_INIT;
                    break;
                }

                case SCENE_DIALOGUE:
                    Game.drawOverlay(g);
                    break;

                case SCENE_VICTORY:
                    // The reward message waits until every float has finished, including the
                    // effects added at victory.
                    if (allFloatsDone()) {
                        Game.resetMessage();
                        state = SCENE_REWARD;
                        Game.messageMode = 0;
                        Game.messageHeader = "战斗胜利";
                        String body = "获得金钱 ： " + goldGained + "\n";
                        // Experience is shown multiplied by Game.expMultiplier, the amount each
                        // living role received; gold is shown unchanged.
                        Game.messageLines = Game.wrapText(body + "获得经验 ： " + expGained * Game.expMultiplier + "\n", 150);
                    }
                    break;

                default:
                    break;
            }
        }
        // Input is handled after drawing, so a state set above, such as the command menu chosen in
        // SCENE_INIT, takes keys in the same frame.
        updateInput();
        // Counts down the frames set by sleep and moveto: a sleep of 3 resumes the script on the
        // third frame. A count of 0 leaves nothing to count down, so the script is not resumed
        // from here.
        if (sleepFrames > 0) {
            sleepFrames--;
            if (sleepFrames == 0)
                resumeScript();
        }
    }

    // ================================================================
    //  Sprite / image helpers
    // ================================================================

    /**
     * Find or load an image by filename.
     *
     * @param path filename (e.g. "/name.anu")
     * @return index in {@link #imageList}
     */
    public static int findImage(String path) {
        // Scans all cached images and keeps the last match. On a miss it loads the file, appends
        // it and returns the new index; a load exception is swallowed and the entry is still
        // appended with no sprite data.
        int i = -1;
        for (int j = 0; j < imageList.getCount(); j++)
            if (path.equals(((SpriteInstance) imageList.get(j)).getName()))
                i = j;
        if (i < 0) {
            i = imageList.getCount();
            SpriteData sif = null;
            try {
                sif = SpriteLoader.load(path, false, ImageLoader2.getInstance());
            } catch (Exception e) {
            }
            imageList.add(new SpriteInstance(sif, 0, 0));
        }
        return i;
    }

    /** Find a sprite by its map name; the last match wins. */
    private static int findSprite(String mapName) {
        // Map names are not forced to be unique; with duplicates, the later sprite is returned.
        int s = -1;
        for (int i = 0; i < sprites.getCount(); i++) {
            if (mapName.equals(((Player2) sprites.get(i)).mapName))
                s = i;
        }
        return s;
    }

    /** Resume the script if it is suspended. */
    private static void resumeScript() {
        // Counterpart to terminate in sleep, say and moveto: render's countdown and the dialogue
        // confirm call this to continue the script.
        if (scriptEngine.isFinished()) scriptEngine.resume();
    }

    // ================================================================
    //  Floating-text animation
    // ================================================================

    /** @return true when all floating text animations have finished. */
    private static boolean allFloatsDone() {
        boolean b = true;
        for (int i = 0; i < floatActive.length; i++) {
            if (floatActive[i]) {
                b = false;
                break;
            }
        }
        return b;
    }

    /** @return index of a free slot in the float pool, or -1. */
    private static int freeFloatSlot() {
        // When all MAX_FLOATS slots are busy, callers get -1 and their float is dropped.
        int slot = -1;
        for (int i = 0; i < MAX_FLOATS; i++) {
            if (!floatActive[i]) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    /**
     * Spawn a floating effect sprite at the given screen position.
     *
     * @param type float type (2-4 draw effect sprite animations)
     * @param x    screen X
     * @param y    screen Y
     */
    private static void addFloat(int type, int x, int y) {
        // Effect floats 2, 3 and 4 draw effectSprite animations 2, 0 and 1; miss uses 2, spincut
        // 3, and victory uses 4 when gainExperience returns true.
        int slot = freeFloatSlot();
        if (slot == -1) return;

        floatActive[slot] = true;
        floatType[slot]   = type;
        floatX[slot]      = x;
        floatY[slot]      = y;
        floatLength[slot] = floatDuration;
        floatFrame[slot]  = 0;
    }

    /**
     * Spawn a floating number; positive values get a "+" sign.
     *
     * @param d value to show
     * @param t 0 = small text box, otherwise large text
     * @param c text colour
     */
    private static void addDamageText(int d, int t, int c, int x, int y) {
        int slot = freeFloatSlot();
        if (slot == -1) return;

        floatActive[slot] = true;
        floatColor[slot] = c;
        // Any t other than 0 gives the large type-1 text that bigdamage uses.
        if (t == 0) floatType[slot] = 0;
        else floatType[slot] = 1;
        // Callers negate damage, so 12 damage shows "-12", a heal of 5 shows "+5", and 0 shows
        // "0".
        if (d <= 0) {
            floatText[slot] = "" + d;
        } else if (d > 0) {
            floatText[slot] = "+" + d;
        }
        floatLength[slot] = floatDuration;
        floatX[slot] = x;
        floatY[slot] = y;
        floatFrame[slot] = 0;
    }

    // ================================================================
    //  Dead sprite handling
    // ================================================================

    /**
     * If the sprite is dead, switch it to the death frame; a dead enemy
     * adds its gold, experience and rolled loot to the scene totals.
     */
    private static void killSprite(Player2 actor) {
        // The death frame and loop are set whenever HP is 0 or less at the call, and an enemy adds
        // its gold, experience and loot rolls on each such call.
        if (actor.attributes[ATTR_HP] <= 0) {
            actor.setFrame(4);
            actor.setLoop(1);
            // Add battle rewards
            if (actor.attributes[ATTR_TYPE] < 0) {
                goldGained += actor.attributes[ATTR_GOLD];
                expGained  += actor.attributes[ATTR_EXP];

                int dad = actor.attributes[ATTR_CHARACTER];
                StringBuffer s = new StringBuffer();
                // Rolls each of the 87 rows of data table 6 whose column 0 matches the character:
                // a row with chance 30 in column 4 succeeds when the draw is 30 or less. Column 1
                // picks the name table, column 2 the id and column 3 the amount; amounts above 1
                // get " X n" appended.
                for (int i = 0; i < 87; i++) {
                    if (Game.dataAt(6, 0, i) == dad && Game.dataAt(6, 4, i) >= Game.randomInt(100)) {
                        s = new StringBuffer("");
                        lootIds[lootCount]     = Game.dataAt(6, 2, i);
                        lootKinds[lootCount]   = Game.dataAt(6, 1, i);
                        lootAmounts[lootCount] = Game.dataAt(6, 3, i);
                        if (lootKinds[lootCount] == 2) s.append(Game.nameOf(5, 0, lootIds[lootCount]));
                        if (lootKinds[lootCount] == 1) s.append(Game.nameOf(3, 0, lootIds[lootCount]));
                        if (lootKinds[lootCount] == 0) s.append(Game.nameOf(1, 0, lootIds[lootCount]));
                        if (lootAmounts[lootCount] > 1) s.append(" X " + lootAmounts[lootCount]);
                        s.append("\n");
                        lootNames[lootCount] = s.toString();
                        lootCount++;
                    }
                }
            }
        }
    }

    // ================================================================
    //  Slot helpers
    // ================================================================

    /** @return lowest free slot in the party row (kind >= 0) or enemy row (kind < 0), or -1. */
    private static int defenderSlot(int kind) {
        int slot    = -1;
        // Row 1 of slotUsed is the enemy row and row 0 the party row; with enemy slots 0 and 1
        // taken, an enemy gets slot 2.
        int slotIdx = (kind < 0) ? 1 : 0;
        for (int i = 0; i < slotUsed[0].length; i++) {
            if (slotUsed[slotIdx][i] == -1) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    /** @return unused default name for a new sprite (e.g. "ENEMY0" or "ROLE0"). */
    private String newSpriteName(int type) {
        ObjectList s;
        String t;
        if (type < 0) {
            s = enemies;
            t = "ENEMY";
        } else {
            s = roles;
            t = "ROLE";
        }
        // Starts at the side's count and counts up past taken names: with ENEMY0 and ENEMY2
        // present, count 2 gives ENEMY2, which is taken, so ENEMY3 is returned.
        String n = t + s.getCount();
        int i = s.getCount();
        while (findSprite(n) >= 0)
            n = t + (++i);
        return n;
    }

    /** Count how many sprites of this side are still alive (HP > 0). */
    private static int countAlive(int kind) {
        int c = 0;
        ObjectList s;
        // Summons are never counted: side 4 maps to roles, so victory and defeat in getpower and
        // away depend on roles and enemies only.
        if (kind < 0) s = enemies;
        else s = roles;

        for (int i = 0; i < s.getCount(); i++)
            if (((Player2) s.get(i)).attributes[ATTR_HP] > 0) {
                c++;
            }
        return c;
    }

    /** Attribute value by name, including active attribute buffs. */
    private int getAttribute(Player2 actor, String type) {
        // POWHP and POWMP return the current cast's powers for any actor, so scripts can read them
        // without naming a sprite.
        if (type.equals("POWHP")) return powHp;
        if (type.equals("POWMP")) return powMp;
        int[] a = new int[51];
        // Buff rows add into a 51-entry scratch array indexed by attribute, so two +5 ATTACK buffs
        // on a base of 30 read 40; the sprite's own array is not changed.
        if (actor.findSlotEffect(EFFECT_BUFF) >= 0) {
            for (int i = 0; i < actor.effectCount; i++) {
                if (actor.effects[i][EFFECT_KIND] == 2) {
                    a[actor.effects[i][EFFECT_STAT]] += actor.effects[i][EFFECT_VALUE];
                }
            }
        }
        int i = attrIndex(type);
        // Names not found in attrNames read as 0.
        if (i >= 0) return actor.attributes[attrIndices[i]] + a[attrIndices[i]];
        return 0;
    }

    private static int attrIndex(String name) {
        int z = -1;
        for (int i = 0; i < attrNames.length; i++) {
            if (name.equals(attrNames[i])) {
                z = i;
                break;
            }
        }
        return z;
    }

    /**
     * Each built-in pops its arguments from ValueCache in the order its branch shows, and returns
     * null when it gives the script no value.
     */
    @Override
    public final Value resolve(ValueCache args, String name) {
        if (name.equals("getwidth")) {
            return Value.forInt(240);
        }
        if (name.equals("getheight")) {
            return Value.forInt(320);
        }
        if (name.equals("sleep")) {
            // Suspends the script for that many frames; render counts them down and then resumes
            // it.
            sleepFrames = ValueCache.pop().asInt();
            scriptEngine.terminate();
            return null;
        }
        if (name.equals("addsprite")) {
            // Pops the image name, the sprite name, x and y. Only a new name creates a sprite,
            // built with a last argument of 2 and added to sprites alone, so it is drawn but never
            // acts, is targeted or counts toward victory.
            String path    = ValueCache.pop().asString();
            String mapName = ValueCache.pop().asString();
            int x = ValueCache.pop().asInt();
            int y = ValueCache.pop().asInt();
            int s = findSprite(mapName);
            if (s < 0) {
                currentSprite = new Player2((SpriteInstance) imageList.get(findImage("/" + path + ".anu")),
                        x,
                        y,
                        2);
                currentSprite.mapName = mapName;
                sprites.add(currentSprite);
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("say")) {
            // Opens a dialogue with the two popped strings, suspends the script and switches to
            // SCENE_DIALOGUE, where confirm resumes it.
            String x = ValueCache.pop().asString();
            String p = ValueCache.pop().asString();

            Game.showDialogue(-1, x, p, false);
            scriptEngine.terminate();
            state = SCENE_DIALOGUE;
            return null;
        }
        if (name.equals("getattack")) {
            Game.closeMenu();
            // Returns the acting sprite's name, which scripts pass back to getdp, damage and the
            // other name-based calls.
            return Value.forString(currentRole.mapName);
        }
        if (name.equals("getdefense")) {
            Game.closeMenu();
            // Returns the names of the current targets in selection order, as one list value for
            // getpower, buf and the other calls that take several names.
            String[] a = new String[defenders.getCount()];
            for (int i = 0; i < a.length; i++) {
                a[i] = ((Player2) defenders.get(i)).mapName;
            }
            return Value.forStrings(a);
        }
        if (name.equals("getlive")) {
            // A side below 0 counts living enemies; any other side counts living roles.
            int side = ValueCache.pop().asInt();
            return Value.forInt(countAlive(side));
        }
        if (name.equals("getap")) {
            String type = ValueCache.pop().asString();
            // Reads the acting sprite's attribute including buffs, or the cast power for POWHP and
            // POWMP.
            return Value.forInt(getAttribute(currentRole, type));
        }
        if (name.equals("getdp")) {
            String name2 = ValueCache.pop().asString();
            String type  = ValueCache.pop().asString();
            // If the name is not found, the attribute is read from whatever sprite currentSprite
            // last pointed to.
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
            }
            return Value.forInt(getAttribute(currentSprite, type));
        }
        if (name.equals("addnpc")) {
            // Pops side, image name and character id, and queues the new sprite at the end of
            // actionQueue, so it acts after those already queued. Nothing is added when the side's
            // row has no free slot.
            int type    = ValueCache.pop().asInt();
            String path = ValueCache.pop().asString();
            int character = ValueCache.pop().asInt();
            String name1 = newSpriteName(type);
            int slot0 = defenderSlot(type);
            if (slot0 < 0) {
                return null;
            }
            // The slot chosen here is the lowest free one in the row. The character id only selects
            // the attribute array passed to summon.
            summon(slot0, type, name1, path, Game.attributesOf(character));
            actionQueue.add(name1);
            return null;
        }
        if (name.equals("buf")) {
            // Pops a list of names, an attribute name, a value, a duration and sverity, then adds
            // a kind-2 effect on the index mapped from the attribute name. That name must be one
            // in attrNames, since attrIndex returns -1 otherwise.
            Value s = ValueCache.pop();
            int slots = s.length();
            String ass   = ValueCache.pop().asString();
            int val      = ValueCache.pop().asInt();
            int duration = ValueCache.pop().asInt();
            int sverity  = ValueCache.pop().asInt();
            int slot = attrIndices[attrIndex(ass)];
            for (int i = 0; i < slots; i++) {
                s.setPosition(i);
                String name2 = s.asString();
                int s2 = findSprite(name2);
                if (s2 >= 0) {
                    currentSprite = (Player2) sprites.get(s2);
                    currentSprite.addEffect(2, duration, slot, val, sverity);
                }
            }
            return null;
        }
        if (name.equals("spbuf")) {
            Value s = ValueCache.pop();
            int dec = s.length();
            // When selects the effect: 0 poison, 1 regen, 2 sleep, 3 stun, 4 restore, 5 confusion.
            // A sprite that already carries that effect is skipped, so this call never stacks one
            // kind. Applying sleep sets skillUsed, so the action's own hits do not wake the target
            // at once.
            int When      = ValueCache.pop().asInt();
            int slot      = ValueCache.pop().asInt();
            int severity1 = ValueCache.pop().asInt();
            int duration  = ValueCache.pop().asInt();
            for (int i = 0; i < dec; i++) {
                s.setPosition(i);
                String name2 = s.asString();
                int s2 = findSprite(name2);
                if (s2 >= 0) {
                    currentSprite = (Player2) sprites.get(s2);
                    if (When == 0 && currentSprite.findSlotEffect(EFFECT_POISON) < 0) {
                        currentSprite.addEffect(EFFECT_POISON, severity1, 0, slot, duration);
                    }
                    if (When == 1 && currentSprite.findSlotEffect(EFFECT_REGEN) < 0) {
                        currentSprite.addEffect(EFFECT_REGEN, severity1, 0, slot, duration);
                    }
                    if (When == 2 && currentSprite.findSlotEffect(EFFECT_SLEEP) < 0) {
                        currentSprite.addEffect(EFFECT_SLEEP, severity1, 0, slot, duration);
                        skillUsed = true;
                    }
                    if (When == 3 && currentSprite.findSlotEffect(EFFECT_STUN) < 0) {
                        currentSprite.addEffect(EFFECT_STUN, severity1, 0, slot, duration);
                    }
                    if (When == 4 && currentSprite.findSlotEffect(EFFECT_RESTORE) < 0) {
                        currentSprite.addEffect(EFFECT_RESTORE, severity1, 0, slot, duration);
                    }
                    if (When == 5 && currentSprite.findSlotEffect(EFFECT_CONFUSION) < 0) {
                        currentSprite.addEffect(EFFECT_CONFUSION, severity1, 0, slot, duration);
                    }
                }
            }
            return null;
        }
        if (name.equals("delbuf")) {
            // Drops every effect of each named sprite by replacing its table with a fresh 10 by 5
            // array and clearing its icons.
            Value s = ValueCache.pop();
            int dec = s.length();
            for (int i = 0; i < dec; i++) {
                s.setPosition(i);
                String name2 = s.asString();
                int s2 = findSprite(name2);
                if (s2 >= 0) {
                    currentSprite = (Player2) sprites.get(s2);
                    currentSprite.effectCount = 0;
                    currentSprite.effects = new int[10][5];
                    currentSprite.effectIcons.clear();
                }
            }
            return null;
        }
        if (name.equals("damagemp")) {
            // damage, damagemp and bigdamage only show the negated number over the sprite; HP and
            // MP change in getpower.
            String name2 = ValueCache.pop().asString();
            int mpwer = ValueCache.pop().asInt();
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                addDamageText(-mpwer, 0, 0x00008B, currentSprite.getX(),
                        currentSprite.getY());
            }
            return null;
        }
        if (name.equals("damage")) {
            String name2 = ValueCache.pop().asString();
            int mpwer = ValueCache.pop().asInt();
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                addDamageText(-mpwer, 0, 0xDC143C, currentSprite.getX(),
                        currentSprite.getY());
            }
            return null;
        }
        if (name.equals("jiedu")) {
            // Cure poison
            Value s = ValueCache.pop();
            int dec = s.length();
            for (int i = 0; i < dec; i++) {
                s.setPosition(i);
                String name2 = s.asString();
                int s2 = findSprite(name2);
                if (s2 >= 0) {
                    currentSprite = (Player2) sprites.get(s2);
                    int m = currentSprite.findSlotEffect(EFFECT_POISON);
                    if (m >= 0) {
                        currentSprite.removeEffect(m);
                    }
                }
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("move")) {
            String name2 = ValueCache.pop().asString();
            int cx = ValueCache.pop().asInt();
            int cy = ValueCache.pop().asInt();
            int c  = ValueCache.pop().asInt();
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                // Splits the distance into c equal integer steps, truncating: 30 pixels over 4
                // steps gives a step of 7. c must not be 0.
                currentSprite.setStepX((cx - currentSprite.getX()) / c);
                currentSprite.setStepY((cy - currentSprite.getY()) / c);
                currentSprite.setStepCount(c);
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("moveto")) {
            String name2 = ValueCache.pop().asString();
            int cx = ValueCache.pop().asInt();
            int cy = ValueCache.pop().asInt();
            int c  = ValueCache.pop().asInt();
            int s = findSprite(name2);
            if (s >= 0) {
                // Unlike move, a count of 0 or less becomes 1, and the script is suspended for
                // that many frames so it continues after the movement.
                if (c <= 0) c = 1;
                currentSprite = (Player2) sprites.get(s);
                currentSprite.setStepX((cx - currentSprite.getX()) / c);
                currentSprite.setStepY((cy - currentSprite.getY()) / c);
                currentSprite.setStepCount(c);
                // Wait until the movement is done
                sleepFrames = c;
                scriptEngine.terminate();
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("setxy")) {
            String path = ValueCache.pop().asString();
            int x = ValueCache.pop().asInt();
            int y = ValueCache.pop().asInt();
            int s = findSprite(path);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                currentSprite.setOffsetX(x);
                currentSprite.setOffsetY(y);
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("setloop")) {
            String path = ValueCache.pop().asString();
            int r = ValueCache.pop().asInt();
            int s = findSprite(path);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                currentSprite.setLoop(r);
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("getnmx")) {
            String name2 = ValueCache.pop().asString();
            // An unknown name returns 0.
            int x = 0;
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                x = currentSprite.getX();
            }
            return Value.forInt(x);
        }
        if (name.equals("getnmy")) {
            String name2 = ValueCache.pop().asString();
            int y = 0;
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                y = currentSprite.getY();
            }
            return Value.forInt(y);
        }
        if (name.equals("getx")) {
            int a = ValueCache.pop().asInt();
            int y = 0;
            // 1 is the acting sprite, 3 the first target (defenders must not be empty), 2 and 4
            // the centre of enemy slot rect 1, and 5 the screen centre (120 here, 160 in gety);
            // any other value returns 0.
            if (a == 1) {
                y = 0;
                int s = findSprite(currentRole.mapName);
                if (s >= 0) {
                    currentSprite = (Player2) sprites.get(s);
                }
                if (s >= 0) y = currentSprite.getX();
            }
            if (a == 2) {
                int[] r = slotRects[1];
                y = r[0] + r[2] / 2;
            }
            if (a == 3) {
                y = 0;
                int s = findSprite(((Player2) defenders.get(0)).mapName);
                if (s >= 0) {
                    currentSprite = (Player2) sprites.get(s);
                }
                if (s >= 0) y = currentSprite.getX();
            }
            if (a == 4) {
                int[] r = slotRects[1];
                y = r[0] + r[2] / 2;
            }
            if (a == 5) {
                y = 120;
            }
            Game.closeMenu();
            return Value.forInt(y);
        }
        if (name.equals("gety")) {
            int a = ValueCache.pop().asInt();
            int y = 0;
            // Same cases as getx, on the y axis.
            if (a == 1) {
                y = 0;
                int s = findSprite(currentRole.mapName);
                if (s >= 0) {
                    currentSprite = (Player2) sprites.get(s);
                }
                if (s >= 0) y = currentSprite.getY();
            }
            if (a == 2) {
                int[] r = slotRects[1];
                y = r[1] + r[3] / 2;
            }
            if (a == 3) {
                y = 0;
                int s = findSprite(((Player2) defenders.get(0)).mapName);
                if (s >= 0) {
                    currentSprite = (Player2) sprites.get(s);
                }
                if (s >= 0) y = currentSprite.getY();
            }
            if (a == 4) {
                int[] r = slotRects[1];
                y = r[1] + r[3] / 2;
            }
            if (a == 5) {
                y = 160;
            }
            Game.closeMenu();
            return Value.forInt(y);
        }
        if (name.equals("setmagic")) {
            Value s = ValueCache.pop();
            int dec = s.length();
            int fr = ValueCache.pop().asInt();
            // Sets the same frame on every named sprite that is found.
            for (int i = 0; i < dec; i++) {
                s.setPosition(i);
                String name2 = s.asString();
                int s2 = findSprite(name2);
                if (s2 >= 0) {
                    currentSprite = (Player2) sprites.get(s2);
                    currentSprite.setFrame(fr);
                }
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("getframe")) {
            // Longest current sequence among the named sprites
            Value s = ValueCache.pop();
            int length = s.length();
            int a = 0;
            // Lets a script wait for the slowest animation: sequences of 6 and 9 frames give 9,
            // and no sprite found gives 0.
            for (int i = 0; i < length; i++) {
                s.setPosition(i);
                String Name = s.asString();
                int b = findSprite(Name);
                if (b >= 0) {
                    currentSprite = (Player2) sprites.get(b);
                    b = currentSprite.sprite.getSequenceLength(currentSprite.animId);
                    a = a > b ? a : b;
                }
            }
            Game.closeMenu();
            return Value.forInt(a);
        }
        if (name.equals("getpower")) {
            // Pops three parallel lists: names, HP amounts and MP amounts. Position i subtracts HP
            // i and MP i from sprite i, so negative amounts heal. A hit with positive HP wakes a
            // sleeping target unless this action applied sleep, and every target then goes through
            // killSprite.
            Value spriteName = ValueCache.pop();
            int c = spriteName.length();
            Value powHpSum = ValueCache.pop();
            Value powMpSum = ValueCache.pop();
            for (int i = 0; i < c; i++) {
                spriteName.setPosition(i);
                powHpSum.setPosition(i);
                powMpSum.setPosition(i);
                int hp = powHpSum.asInt();
                int mp = powMpSum.asInt();
                String name2 = spriteName.asString();
                int s = findSprite(name2);
                if (s >= 0) {
                    currentSprite = (Player2) sprites.get(s);
                    currentSprite.applyHpDelta(-hp);
                    currentSprite.applyMpDelta(-mp);
                    if (hp > 0) {
                        // A hit wakes the target unless it was put to sleep by this action
                        int f = currentSprite.findSlotEffect(EFFECT_SLEEP);
                        if (!skillUsed && f >= 0) currentSprite.removeEffect(f);
                    }
                    killSprite(currentSprite);
                }
            }
            // After the hits land, the acting sprite's own per-turn effects apply once: poison,
            // regen, then restore, which adds its value to both HP and MP, followed by
            // updateEffects. The actor can then die from its own poison.
            int k = currentRole.findSlotEffect(EFFECT_POISON);
            if (k >= 0) {
                int i = -currentRole.effects[k][EFFECT_VALUE];
                currentRole.applyHpDelta(i);
                addDamageText(i, 0, 0x9400D3, currentRole.getX(), currentRole.getY());
            }
            int k2 = currentRole.findSlotEffect(EFFECT_REGEN);
            if (k2 >= 0) {
                int i = currentRole.effects[k2][EFFECT_VALUE];
                currentRole.applyHpDelta(i);
                addDamageText(i, 0, 0xDC143C, currentRole.getX(), currentRole.getY());
            }
            int k3 = currentRole.findSlotEffect(EFFECT_RESTORE);
            if (k3 >= 0) {
                int i = currentRole.effects[k3][EFFECT_VALUE];
                currentRole.applyHpDelta(i);
                currentRole.applyMpDelta(i);
                addDamageText(i, 0, 0xDC143C, currentRole.getX(), currentRole.getY());
                addDamageText(i, 0, 0x00008B, currentRole.getX(), currentRole.getY());
            }
            currentRole.updateEffects();
            killSprite(currentRole);
            // Whenever one of the two sides is enemies, g counts living enemies and h living
            // roles: an enemy hitting a role triggers the swap, a role hitting an enemy does not.
            // Victory needs no enemy left and a role alive; defeat needs no role alive.
            int g = countAlive(currentSprite.attributes[ATTR_TYPE]);
            int h = countAlive(currentRole.attributes[ATTR_TYPE]);
            if (currentSprite.attributes[ATTR_TYPE] >= 0) {
                g = countAlive(currentRole.attributes[ATTR_TYPE]);
                h = countAlive(currentSprite.attributes[ATTR_TYPE]);
            }
            if (g <= 0 && h > 0) {
                // Victory: gold, experience and loot
                Game.addGold(goldGained);
                boolean b = false;
                for (int i = 0; i < roles.getCount(); i++) {
                    currentSprite = (Player2) roles.get(i);
                    if (currentSprite.attributes[ATTR_HP] > 0) {
                        if (currentSprite.gainExperience(expGained * Game.expMultiplier)) {
                            addFloat(4, currentSprite.getX(), currentSprite.getY());
                        }
                        b = currentSprite.attributes[7] > 10;
                    } else {
                        currentSprite.applyHpDelta(1);
                    }
                }
                // Each summon gains 1 experience, and all loot rolled during the battle goes into
                // the inventory before the victory state begins.
                for (int i = 0; i < summons.getCount(); i++) {
                    currentSprite = (Player2) summons.get(i);
                    currentSprite.gainExperience(1);
                }
                if (lootCount > 0)
                    for (int i = 0; i < lootCount; i++) {
                        Game.addItem(lootKinds[i], lootIds[i], lootAmounts[i]);
                    }
                state = SCENE_VICTORY;
                Game.battleResult = 1;
                if (Game.dropsEnabled && b) {
                    Game.dropsPending = true;
                }
            } else if (g >= 0 && h <= 0) {
                // The defeat message is shown through showResult, whose SCENE_NOTICE is replaced
                // at once by SCENE_GAME_OVER, so closing the message leaves the battle.
                showResult("提示", "战斗失败");
                state = SCENE_GAME_OVER;
                Game.battleResult = -1;
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("away")) {
            // Removes a named enemy from the battle and frees its slot without rewards; party
            // sprites stay. The sprite's side is then checked: no enemies left is a victory paid
            // out as in getpower, and no roles left is a defeat.
            String name2 = ValueCache.pop().asString();
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                if (currentSprite.attributes[ATTR_TYPE] < 0) {
                    slotUsed[1][currentSprite.attributes[ATTR_SLOT]] = -1;
                    sprites.remove(currentSprite);
                    enemies.remove(currentSprite);
                }
                int h = countAlive(currentSprite.attributes[ATTR_TYPE]);
                if (h <= 0) {
                    if (currentSprite.attributes[ATTR_TYPE] < 0) {
                        // Victory: gold, experience and loot
                        int k = 0;
                        Game.addGold(goldGained);
                        for (int i = 0; i < roles.getCount(); i++) {
                            currentSprite = (Player2) roles.get(i);
                            if (currentSprite.attributes[ATTR_HP] > 0) {
                                if (currentSprite.gainExperience(expGained * Game.expMultiplier)) {
                                    addFloat(4, currentSprite.getX(), currentSprite.getY());
                                }
                                k = currentSprite.attributes[7] > 10 ? 1 : 0;
                            } else {
                                currentSprite.applyHpDelta(1);
                            }
                        }
                        for (int i = 0; i < summons.getCount(); i++) {
                            currentSprite = (Player2) summons.get(i);
                            currentSprite.gainExperience(1);
                        }
                        if (lootCount > 0)
                            for (int i = 0; i < lootCount; i++) {
                                Game.addItem(lootKinds[i], lootIds[i], lootAmounts[i]);
                            }
                        state = SCENE_VICTORY;
                        Game.battleResult = 1;
                        if (Game.dropsEnabled && k != 0) {
                            Game.dropsPending = true;
                        }
                    } else {
                        showResult("提示", "战斗失败");
                        state = SCENE_GAME_OVER;
                        Game.battleResult = -1;
                    }
                }
            }
            return null;
        }
        if (name.equals("remove")) {
            // Removes the sprite from sprites only, leaving it in its side list; findSprite no
            // longer finds it, so SCENE_INIT drops its queue entry.
            String name2 = ValueCache.pop().asString();
            int s = findSprite(name2);
            if (s >= 0) {
                sprites.removeAt(s);
            }
            Game.closeMenu();
            return null;
        }
        if (name.equals("setaction")) {
            // Addresses the sprite by its position in sprites, not by name.
            int x = ValueCache.pop().asInt();
            int z = ValueCache.pop().asInt();
            currentSprite = (Player2) sprites.get(x);
            currentSprite.setAnimation(z);
            Game.closeMenu();
            return null;
        }
        if (name.equals("spincut")) {
            String name2 = ValueCache.pop().asString();
            int s = findSprite(name2);
            // spincut and miss show effect floats 3 and 2 at the sprite's position.
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                addFloat(3, currentSprite.getX(), currentSprite.getY());
            }
            return null;
        }
        if (name.equals("bigdamage")) {
            String name2 = ValueCache.pop().asString();
            int mpwer = ValueCache.pop().asInt();
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                addDamageText(-mpwer, 1, 0xDC143C, currentSprite.getX(),
                        currentSprite.getY());
            }
            return null;
        }
        if (name.equals("miss")) {
            String name2 = ValueCache.pop().asString();
            int s = findSprite(name2);
            if (s >= 0) {
                currentSprite = (Player2) sprites.get(s);
                addFloat(2, currentSprite.getX(), currentSprite.getY());
            }
            return null;
        }
        // Unknown names give the script no value.
        return null;
    }
}

import app.collections.ObjectList;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Random;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game headless in tests: lcdui gets a device outside the emulator, the MIDlet a bridge
 * that records its end, and the game is driven frame by frame with key presses.
 */
final class Headless {

    /**
     * The keypad digits are sent as character codes, so FIRE is '5', which is 53.
     */
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';
    static final int SOFT_RIGHT = -7;

    // BattleScene's states
    static final int INIT = 0;
    static final int MENU = 1;
    static final int SELECT_DEFENDER = 2;
    static final int SELECT_SKILL = 4;
    static final int NOTICE = 5;
    static final int REWARD = 7;
    static final int GAME_OVER = 8;
    static final int LOOT_RESULT = 11;

    /**
     * Set only by the bridge proxy when the MIDlet calls notifyDestroyed, and cleared by start.
     */
    static boolean destroyed;

    static void device() throws Exception {
        // The device is created once per JVM; later calls reuse it.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            // One display is kept per context, so every call returns the same object.
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return new J2SEInputMethod();
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return new J2SEFontManager();
            }

            // Resources come from the test classpath.
            public InputStream getResourceAsStream(String name) {
                return Headless.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, Headless.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // The proxy answers every MicroEmulator call with null and records only notifyDestroyed.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Headless.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                    }
                    return null;
                }));
    }

    /** Starts the game as the phone does, through GameMidlet, from a clean state. */
    static Game start() throws Exception {
        device();
        Game.playerCount = 0;
        Game.itemRowCounts = new int[3];
        Game.gold = 0;
        Game.scene = 0;
        Game.SND = false;
        // The fixed seed makes roaming, escapes and battle rolls repeat from run to run.
        Game.random = new Random(7);
        Game.escapeChance = 50;
        Game.closeMenu();
        BattleScene.state = 0;
        destroyed = false;
        // Cleared so that start returns the instance that the new GameMidlet sets, or null if it
        // sets none.
        Game.instance = null;
        new GameMidlet();
        return Game.instance;
    }

    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            Game.step();
        }
    }

    /** A key pressed for one frame. */
    static void press(int key) {
        // The key is down for exactly one frame, then released.
        Game.instance.keyPressed(key);
        Game.step();
        Game.instance.keyReleased(key);
    }

    /** A key held down for some frames. */
    static void hold(int key, int frames) {
        Game.instance.keyPressed(key);
        step(frames);
        Game.instance.keyReleased(key);
    }

    static Player2 actor(int i) {
        return (Player2) Game.actors.get(i);
    }

    /** Puts a map actor at a pixel position. */
    static void place(Player2 actor, int x, int y) {
        actor.attributes[0] = x;
        actor.attributes[1] = y;
        // Fields 10 and 11 hold the position in 1/256 pixel, so x 24 is stored as 6144; both pairs
        // are set together so they agree.
        actor.attributes[10] = x << 8;
        actor.attributes[11] = y << 8;
    }

    /** Starts the town's battle and steps until a side has to choose, at most 400 frames. */
    static void battle() {
        Game.startBattle("battle", 1);
        // The result of untilState is not checked here; callers that need MENU assert it
        // themselves.
        untilState(MENU, 400);
    }

    /** Steps until BattleScene is in state s; false when max frames were not enough. */
    static boolean untilState(int s, int max) {
        // Keeps stepping while the scene is not yet the battle, so it can be called right after
        // startBattle.
        for (int i = 0; i < max && (Game.scene != Game.SCENE_BATTLE || BattleScene.state != s); i++) {
            Game.step();
        }
        return Game.scene == Game.SCENE_BATTLE && BattleScene.state == s;
    }

    static Player2 enemy(int i) {
        return (Player2) BattleScene.enemies.get(i);
    }

    static Player2 role(int i) throws Exception {
        return (Player2) list("roles").get(i);
    }

    /** Steps until the action started now has run its script. */
    static void finishAction() {
        // Bounded at 300 frames, so an action that never leaves INIT returns without failing here.
        for (int i = 0; i < 300 && BattleScene.state == INIT; i++) {
            Game.step();
        }
    }

    /** A random source whose every roll is 0. */
    static Random zeroes() {
        // Only nextInt(int) is overridden; the other Random methods still roll normally.
        return new Random() {
            public int nextInt(int n) {
                return 0;
            }
        };
    }

    static ObjectList list(String name) throws Exception {
        return (ObjectList) field(BattleScene.class, name);
    }

    static Object field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) works only for static fields; an instance field would throw
        // NullPointerException.
        return f.get(null);
    }
}

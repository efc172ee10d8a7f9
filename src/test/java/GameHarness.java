import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import static net.bytebuddy.matcher.ElementMatchers.named;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The test harness every job's test uses: it starts the game behind the protection and steps
 * it frame by frame through the real canvas.
 *
 * <p>Start ({@link #boot()}), as PROJECT.md "The protection stays in force" says: in this JVM
 * only, Game2's tamper checks {@code hashMatch3/14/16} are redefined to answer false ("no
 * tampering"), {@code MainMIDlet.startCount = 1} (first launch done) and Game2's private
 * {@code bufferSeed = 1} (splash done); then MicroEmulator's Headless mode starts
 * {@code MainMIDlet} in this JVM ({@code --appclassloader system}, in-memory record store,
 * a {@code --resizableDevice} of the asked size), so {@code startApp} goes to
 * {@code showCanvas()} and makes the real {@link Game}. Nothing in src/main or stubs/ changes.
 *
 * <p>Determinism: the game runs its own loop thread ({@code Game.run} calls {@code tick}
 * every 60 ms: repaint, serviceRepaints, then the exit check). Right after start the harness
 * lets MicroEmulator's event queue drain, then ends that loop through the game's own stop
 * signal ({@code gameThread = null}), waits for the thread to finish, and parks the field on a
 * Thread that never runs, so {@code startGameThread} (called by every {@code showNotify}) never
 * starts a loop again. From then on a frame happens only when the test asks: {@link #frame()}
 * calls {@code Game.paint} once, on the test thread, with the Graphics of an offscreen MIDP
 * image the size of the canvas, so {@code paint} latches the keys once, then runs
 * {@code update}, {@code renderScene}, {@code updateScene}, and any exception it throws fails
 * the test. Keys go through the real canvas ({@code keyPressed}/{@code keyReleased}, raw codes)
 * between frames. The frames the game's own thread ran before the harness took over are start-up
 * frames of the loading/logo screens, which read no keys.
 *
 * <p>Time: the game reads real time ({@code Game2.nowMillis()}); only the logo splash (state 0)
 * waits on it (1.5 s per logo). {@link #waitForState} steps frames without pausing, except in
 * the states listed in {@link #TIMED_STATES}, where it sleeps the game's frame budget (60 ms)
 * after each frame, as the game's loop would.
 *
 * <p>What {@code Game.tick} does after its frame (the exit: stop the loop, {@code destroyApp},
 * {@code notifyDestroyed}) is not part of {@link #frame()}; {@link #tickFrame()} runs one frame
 * through the game's own {@code tick} for tests of that.
 *
 * <p>One JVM, many test classes: run the test class with {@code @RunWith(FreshGame.class)}.
 * Every test method then gets its own copy of the game, of MicroEmulator and of this harness (a
 * fresh class loader: the game's statics as the JVM gives them, a fresh in-memory record store),
 * like a phone started anew; {@code @FreshGame.Restart} starts a method on a phone that holds the
 * record stores the previous method left (quit and start again). In that loader the game's
 * classes are defined through MicroEmulator's own MIDlet class preprocessing, which sends
 * {@code Class.getResourceAsStream} to MicroEmulator's MIDlet resource loader: on Java 9+ the
 * game's {@code "".getClass().getResourceAsStream(...)} would otherwise find no resource. The
 * JVM's own copy of the game (used by StartTest) stays untouched; {@link #boot()} refuses to
 * start it unless {@code -Dharness.sharedGame=true} (then it starts once per JVM, and resources
 * read through {@code String.class} are not found on Java 9+).
 *
 * <p>Usual test:
 * <pre>
 * &#64;RunWith(FreshGame.class)
 * public class SomeJobTest {
 *     &#64;Test(timeout = 60000)
 *     public void job() {
 *         GameHarness h = GameHarness.bootToTitle();   // state 2, the sound question
 *         h.press(GameHarness.RIGHT_SOFT);             // sound off: the main menu
 *         h.press(GameHarness.FIRE);                   // New game
 *         h.waitForState(5, 200);
 *         h.screenshot("some-job");                    // target/screens/some-job.png
 *     }
 * }
 * </pre>
  */
public final class GameHarness {

    /** Raw key codes, as MicroEmulator passes them to the canvas. */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int LEFT = 52;
    public static final int RIGHT = 54;
    public static final int FIRE = 53;
    public static final int KEY_0 = 48;

    /** The game's frame budget (Game.run sleeps up to 60 ms a frame). */
    public static final int FRAME_MILLIS = 60;

    /** States whose screen waits on real time: the logo splash (Game2.drawSplash, 1.5 s a logo). */
    public static final int[] TIMED_STATES = {0};

    /** The Thread object the game's loop field is parked on; it is never started. */
    private static final Thread PARKED = new Thread("harness: game loop parked");

    private static GameHarness shared;
    private static boolean unlocked;

    /**
     * Record stores to start with (set by FreshGame for a test marked
     * {@code @FreshGame.Restart}: what the previous test's phone left); null for an empty phone.
     */
    static Map<String, byte[][]> carriedRecords;

    private final MainMIDlet midlet;
    private final Game canvas;
    private final int width;
    private final int height;
    private final Image offscreen;
    private Graphics lastGraphics;
    private int frameCount;

    private GameHarness(MainMIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
        this.width = width;
        this.height = height;
        this.offscreen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    // ------------------------------------------------------------------ start

    /** Starts the game behind the protection on a 240x320 screen, or returns the running one. */
    public static GameHarness boot() {
        return boot(240, 320);
    }

    /**
     * Starts the game behind the protection on a screen of the given size. Within one class
     * loader the game starts once; a later call with the same size returns the same harness.
     */
    public static synchronized GameHarness boot(int width, int height) {
        if (shared != null) {
            if (shared.width != width || shared.height != height) {
                throw new IllegalStateException("the game already runs on a " + shared.width + "x"
                        + shared.height + " screen in this class loader; run the test class with "
                        + "@RunWith(FreshGame.class) to get a fresh game per test");
            }
            return shared;
        }
        if (!(GameHarness.class.getClassLoader() instanceof FreshGame.PhoneLoader)
                && !Boolean.getBoolean("harness.sharedGame")) {
            // Starting the game changes this JVM's shared game classes (startCount, bufferSeed,
            // the redefined checks), which other tests (StartTest) expect untouched.
            throw new IllegalStateException("run the test class with @RunWith(FreshGame.class) "
                    + "(or set -Dharness.sharedGame=true to start the JVM's shared copy)");
        }
        unlock();
        String[] args = {"--appclassloader", "system",
                "--resizableDevice", String.valueOf(width), String.valueOf(height), "MainMIDlet"};
        if (carriedRecords == null) {
            Headless.main(args);
        } else {
            startWithRecords(args, carriedRecords);
        }
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (!(current instanceof MainMIDlet)) {
            throw new IllegalStateException("MicroEmulator did not start MainMIDlet (current MIDlet: "
                    + current + "); see its log above");
        }
        MainMIDlet midlet = (MainMIDlet) current;
        if (midlet.canvas == null) {
            throw new IllegalStateException("startApp made no Game (startCount " + MainMIDlet.startCount + ")");
        }
        drainEvents(midlet);
        parkGameLoop(midlet.canvas);
        // A paint the loop asked for may still be scheduled (MicroEmulator delays paints to its
        // frame rate, apart from the serial events): run it now, before the harness's frames.
        midlet.canvas.serviceRepaints();
        drainEvents(midlet);
        shared = new GameHarness(midlet, width, height);
        return shared;
    }

    /**
     * Headless.main's own steps (a Headless, its Common's parameters, then initMIDlet), with the
     * record stores a previous run left written into the new in-memory store in between, so the
     * MIDlet starts on a phone that already holds them.
     */
    private static void startWithRecords(String[] args, Map<String, byte[][]> stores) {
        try {
            Headless headless = new Headless();
            Field ef = Headless.class.getDeclaredField("emulator");
            ef.setAccessible(true);
            org.microemu.app.Common emulator = (org.microemu.app.Common) ef.get(headless);
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            params.addAll(Arrays.asList(args));
            emulator.initParams(params, new org.microemu.app.util.DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false),
                    org.microemu.device.j2se.J2SEDevice.class);
            writeRecordStores(stores);
            emulator.initMIDlet(true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start MicroEmulator with carried records", e);
        }
    }

    /** Whether a game runs in this class loader. */
    public static synchronized boolean isRunning() {
        return shared != null;
    }

    /** The state the protection leaves once it has accepted its resource. */
    @SuppressWarnings("deprecation")
    private static void unlock() {
        ClassLoader loader = Game2.class.getClassLoader();
        byte[] definedFrom = null;
        if (loader instanceof FreshGame.PhoneLoader) {
            // The game's classes were defined through MicroEmulator's MIDlet preprocessing: its
            // resource loader reads the MIDlet's resources from this class loader, and Game2 is
            // redefined from the bytes it was defined from.
            org.microemu.app.util.MIDletResourceLoader.classLoader = loader;
            definedFrom = ((FreshGame.PhoneLoader) loader).classBytes(Game2.class.getName());
        }
        if (!unlocked) {
            ByteBuddyAgent.install();
            ClassFileLocator locator = definedFrom == null
                    ? ClassFileLocator.ForClassLoader.of(loader)
                    : new ClassFileLocator.Compound(ClassFileLocator.Simple.of(Game2.class.getName(), definedFrom),
                            ClassFileLocator.ForClassLoader.of(loader));
            new ByteBuddy()
                    .redefine(Game2.class, locator)
                    .method(named("hashMatch3").or(named("hashMatch14")).or(named("hashMatch16")))
                    .intercept(FixedValue.value(false))
                    .make()
                    .load(Game2.class.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
            unlocked = true;
        }
        MainMIDlet.startCount = 1;
        setStatic(Game2.class, "bufferSeed", 1);
    }

    /** Waits until MicroEmulator's event thread has run everything queued so far. */
    private static void drainEvents(MIDlet midlet) {
        for (int round = 0; round < 2; round++) {
            final Object done = new Object();
            final boolean[] ran = {false};
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            synchronized (done) {
                long end = System.currentTimeMillis() + 10000;
                while (!ran[0]) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new IllegalStateException("MicroEmulator's event thread did not answer in 10 s");
                    }
                    try {
                        done.wait(left);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Ends the game's own loop through its stop signal and keeps it from starting again. */
    private static void parkGameLoop(Game canvas) {
        for (int attempt = 0; attempt < 10; attempt++) {
            Thread loop = canvas.gameThread;
            if (loop == PARKED) {
                return;
            }
            canvas.gameThread = null;
            // MainMIDlet.showCanvas starts the loop itself while setCurrent's showNotify may start
            // it on the event thread at the same time (both see gameThread null): every thread
            // running this canvas is joined, not only the one the field holds.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread != loop && getField(thread, "target") != canvas) {
                    continue;
                }
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (thread.isAlive()) {
                    throw new IllegalStateException("the game's loop thread did not stop in 10 s");
                }
            }
            // Nothing else starts a loop between the join and here: the event queue is drained
            // and the only starter is showNotify.
            if (canvas.gameThread == null) {
                canvas.gameThread = PARKED;
                return;
            }
        }
        throw new IllegalStateException("the game's loop kept restarting");
    }

    // ------------------------------------------------------------------ frames

    /** Runs one frame: one Game.paint on the offscreen image. Exceptions from the game fail the test. */
    public void frame() {
        if (Game.screenGraphics != lastGraphics && lastGraphics != null) {
            throw new IllegalStateException("a frame ran outside the harness (Game.screenGraphics changed "
                    + "between harness frames)");
        }
        if (canvas.gameThread != PARKED) {
            if (canvas.gameThread != null) {
                throw new IllegalStateException("the game started its own loop thread again: "
                        + canvas.gameThread);
            }
            // Only tick's exit ends the loop; after it there is no loop to run frames.
            throw new IllegalStateException("the game's loop has ended (Game.exitRequested="
                    + Game.exitRequested + "); no more frames");
        }
        Graphics g = offscreen.getGraphics();
        canvas.paint(g);
        lastGraphics = Game.screenGraphics;
        frameCount++;
    }

    /** Runs n frames. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /**
     * Runs one frame through the game's own loop body, {@code Game.tick}, on the test thread:
     * repaint and serviceRepaints (the paint runs on MicroEmulator's event thread, into the
     * emulator's screen, and the test thread waits for it), then tick's exit check. An exception
     * in this paint is only printed by MicroEmulator; check the effects.
     */
    public void tickFrame() {
        Thread loop = canvas.gameThread;
        canvas.tick();
        lastGraphics = Game.screenGraphics;
        frameCount++;
        if (canvas.gameThread == null && loop == PARKED && !Game.exitRequested) {
            canvas.gameThread = PARKED;
        }
    }

    /** How many frames the harness has run. */
    public int frameCount() {
        return frameCount;
    }

    /**
     * Steps frames until Game2.gameState equals the given state, at most maxFrames. Where the
     * game waits on real time (TIMED_STATES) each frame is followed by the game's frame budget.
     *
     * @return the number of frames stepped
     * @throws AssertionError if the state is not reached
     */
    public int waitForState(final int state, int maxFrames) {
        return waitUntil("gameState " + state, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return Game2.gameState == state;
            }
        }, maxFrames);
    }

    /**
     * Steps frames until the condition holds (checked before each frame), at most maxFrames; in
     * TIMED_STATES each frame is followed by the game's frame budget.
     *
     * @return the number of frames stepped
     * @throws AssertionError if the condition does not come true
     */
    public int waitUntil(String what, BooleanSupplier condition, int maxFrames) {
        int n = 0;
        while (!condition.getAsBoolean()) {
            if (n >= maxFrames) {
                throw new AssertionError(what + " not reached after " + n + " frames (gameState "
                        + Game2.gameState + ")");
            }
            frame();
            n++;
            if (isTimed(Game2.gameState)) {
                sleep(FRAME_MILLIS);
            }
        }
        return n;
    }

    /** Starts (if needed) and steps until the title (state 2); the usual start of a job's test. */
    public static GameHarness bootToTitle() {
        GameHarness h = boot();
        h.waitForState(2, 400);
        return h;
    }

    /** Boots to the title, answers the sound question with the given soft key, starts a new game. */
    public static GameHarness bootToMap(int soundAnswer) {
        GameHarness h = bootToTitle();
        h.press(soundAnswer);
        return h.newGame();
    }

    /** From the title's main menu: New game, then through the opening until the map takes keys. */
    public GameHarness newGame() {
        press(FIRE);
        waitForState(5, 400);
        toFreeMap();
        return this;
    }

    /** Fires through dialogue and message boxes until the map takes keys for 10 frames. */
    public void toFreeMap() {
        for (int calm = 0, n = 0; calm < 10; n++) {
            if (n >= 600) {
                throw new IllegalStateException("the map did not get free in 600 frames");
            }
            boolean busy = Game2.inDialog || Game2.messageBoxOpen;
            if (busy) {
                press(FIRE);
            } else {
                frame();
            }
            calm = busy || Game.isFrozen || Game2.captionPhase != 0 || !Game.inputEnabled
                    || Game.isTransitionActive() ? 0 : calm + 1;
        }
    }

    /** Asserts the message box shows this string and closes it with fire. */
    public void assertMessage(int id) {
        assertTrue("a message box", Game2.messageBoxOpen);
        assertEquals(Game.getNormalString(id), Game2.messageLines[0]);
        press(FIRE);
        assertFalse(Game2.messageBoxOpen);
    }

    /** Closes message boxes with fire until the map takes keys (no fade, no entry transition), at most 400 frames. */
    public void waitForMap() {
        waitUntil("the map free", () -> {
            if (Game2.messageBoxOpen) {
                press(FIRE);
            }
            return !Game2.messageBoxOpen && !Game.isFrozen && Game.inputEnabled && Game2.captionPhase == 0
                    && !Game.isTransitionActive();
        }, 400);
    }

    /** Once the map takes keys, holds a key until the condition holds (at most 200 frames), releases it and runs a frame. */
    public void holdUntil(int key, String what, BooleanSupplier condition) {
        waitForMap();
        keyDown(key);
        waitUntil(what, condition, 200);
        keyUp(key);
        frame();
    }

    /**
     * From the new game's free map, by keys: the elder's talk (Mei joins), level 6's door to level
     * 8 (where Game.random is seeded with the given seed), down to the bandit leader and his talk;
     * returns once story fight 46 has begun.
     */
    public GameHarness toLeaderFight(long seed) {
        hold(DOWN, 30);
        press(FIRE);
        toFreeMap();
        hold(UP, 19);
        holdUntil(RIGHT, "level 8", () -> Game2.levelId == 8 && Game2.gameState == 5);
        toFreeMap();
        setStatic(Game.class, "random", new Random(seed));
        hold(DOWN, 40);
        press(FIRE);
        waitUntil("the fight", () -> {
            if (Game2.inDialog && Game2.talkBoxPhase == 3) {
                press(FIRE);
            }
            return Game2.inBattle;
        }, 400);
        return this;
    }

    private static boolean isTimed(int state) {
        for (int i = 0; i < TIMED_STATES.length; i++) {
            if (TIMED_STATES[i] == state) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ keys

    /** Presses a key on the canvas (Game.keyPressed with the raw code); no frame runs. */
    public void keyDown(int code) {
        canvas.keyPressed(code);
    }

    /** Releases a key on the canvas (Game.keyReleased with the raw code); no frame runs. */
    public void keyUp(int code) {
        canvas.keyReleased(code);
    }

    /**
     * A short press: key down, one frame, key up, one frame. Game latches keys once a frame, so
     * the first frame sees the key pressed (Game.isKeyPressed) and held, the second sees neither:
     * the press registers exactly once.
     */
    public void press(int code) {
        keyDown(code);
        frame();
        keyUp(code);
        frame();
    }

    /** Holds a key for n frames (pressed in the first, held in all n), then releases it and runs one frame. */
    public void hold(int code, int n) {
        keyDown(code);
        frames(n);
        keyUp(code);
        frame();
    }

    // ------------------------------------------------------------------ looking

    /** The last frame drawn by {@link #frame()} as an image a person can look at. */
    public BufferedImage frameImage() {
        int w = offscreen.getWidth();
        int h = offscreen.getHeight();
        int[] argb = new int[w * h];
        offscreen.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        return out;
    }

    /** Writes the last frame to a PNG file (parent directories are made). */
    public File screenshot(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            ImageIO.write(frameImage(), "png", file);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        return file;
    }

    /** Writes the last frame to target/screens/&lt;name&gt;.png. */
    public File screenshot(String name) {
        return screenshot(new File("target/screens", name + ".png"));
    }

    /** The RGB colour (0xRRGGBB) of one pixel of the last frame. */
    public int pixel(int x, int y) {
        int[] one = new int[1];
        offscreen.getRGB(one, 0, 1, x, y, 1, 1);
        return one[0] & 0xFFFFFF;
    }

    public MainMIDlet midlet() {
        return midlet;
    }

    public Game canvas() {
        return canvas;
    }

    /** The bytes of a record of the game's record store FengSB_ML (null if empty or missing). */
    public static byte[] record(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("FengSB_ML", false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every record store of this phone: name to records by id (index 0 is id 1; a deleted id is
     * null, an empty record a zero-length array).
     */
    public static Map<String, byte[][]> recordStores() {
        Map<String, byte[][]> all = new LinkedHashMap<String, byte[][]>();
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return all;
        }
        for (String name : names) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                try {
                    int next = rs.getNextRecordID();
                    byte[][] records = new byte[Math.max(0, next - 1)][];
                    for (int id = 1; id < next; id++) {
                        try {
                            byte[] r = rs.getRecord(id);
                            records[id - 1] = r == null ? new byte[0] : r;
                        } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                            records[id - 1] = null;
                        }
                    }
                    all.put(name, records);
                } finally {
                    rs.closeRecordStore();
                }
            } catch (javax.microedition.rms.RecordStoreException e) {
                throw new IllegalStateException("cannot read record store " + name, e);
            }
        }
        return all;
    }

    private static void writeRecordStores(Map<String, byte[][]> stores) throws Exception {
        for (Map.Entry<String, byte[][]> e : stores.entrySet()) {
            RecordStore rs = RecordStore.openRecordStore(e.getKey(), true);
            try {
                byte[][] records = e.getValue();
                for (int i = 0; i < records.length; i++) {
                    byte[] r = records[i];
                    int id = rs.addRecord(r, 0, r == null ? 0 : r.length);
                    if (r == null) {
                        rs.deleteRecord(id);
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        }
    }

    // ------------------------------------------------------------------ reflection

    /** Reads a static field of a game class, private or not. */
    public static Object getStatic(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + owner.getName() + "." + name, e);
        }
    }

    /** Reads a field of a game object (e.g. of {@code canvas().renderer}, the Game2 instance), private or not. */
    public static Object getField(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + c.getName() + "." + name, e);
            }
        }
        throw new IllegalStateException("no field " + name + " in " + target.getClass().getName());
    }

    /** Reads a static int/short/byte field as an int. */
    public static int getInt(Class<?> owner, String name) {
        return ((Number) getStatic(owner, name)).intValue();
    }

    public static boolean getBoolean(Class<?> owner, String name) {
        return ((Boolean) getStatic(owner, name)).booleanValue();
    }

    /** Writes a static field of a game class (test set-up only). */
    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + owner.getName() + "." + name, e);
        }
    }

    /** Calls a static method of a game class, private or not (no overloads by arity). */
    public static Object callStatic(Class<?> owner, String name, Object... args) {
        try {
            for (Method m : owner.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (Exception e) {
            throw new IllegalStateException("cannot call " + owner.getName() + "." + name, e);
        }
        throw new IllegalStateException("no static " + owner.getName() + "." + name + " with "
                + args.length + " parameters");
    }

    // ------------------------------------------------------------------ end

    /**
     * Ends this game: the MIDlet is destroyed through MicroEmulator, and MicroEmulator's event
     * thread and timer of this class loader are stopped. Called by FreshGame after each test.
     */
    public static synchronized void shutdown() {
        GameHarness h = shared;
        shared = null;
        if (h == null) {
            return;
        }
        try {
            if (MIDletBridge.getCurrentMIDlet() == h.midlet) {
                h.midlet.notifyDestroyed();
            }
        } catch (Throwable ignored) {
            // ending anyway
        }
        stopDisplayThreads(h.midlet);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        if (launcher != null && launcher != h.midlet) {
            stopDisplayThreads(launcher);
        }
        stopInputMethod();
    }

    private static void stopInputMethod() {
        try {
            Object emulator = MIDletBridge.getMicroEmulator();
            Field cf = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
            cf.setAccessible(true);
            org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) cf.get(emulator);
            org.microemu.device.InputMethod im = context.getDeviceInputMethod();
            im.dispose();
            Field tf = org.microemu.device.j2se.J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
            tf.setAccessible(true);
            ((java.util.Timer) tf.get(im)).cancel();
        } catch (Throwable ignored) {
            // best effort
        }
    }

    private static void stopDisplayThreads(MIDlet m) {
        try {
            Display d = Display.getDisplay(m);
            Field ed = Display.class.getDeclaredField("eventDispatcher");
            ed.setAccessible(true);
            Object dispatcher = ed.get(d);
            if (dispatcher != null) {
                dispatcher.getClass().getMethod("cancel").invoke(dispatcher);
            }
            Field tf = Display.class.getDeclaredField("timer");
            tf.setAccessible(true);
            Object timer = tf.get(d);
            if (timer instanceof java.util.Timer) {
                ((java.util.Timer) timer).cancel();
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }
}

/*
 * Base class for the Robolectric tests. A static block records the non-final static fields of the
 * app's stateful classes and the ad counters once per JVM. Before each test those values are
 * written back, with collections refilled in place, and a new WallpaperServer starts on its fixed
 * port; it is stopped after the test. The helpers run the main looper while background threads
 * work, start the main screen once its first page is synced, and read a fragment's grid. They also
 * serve a changed config and find threads that a test left running.
 */
package beauty.anime.girls.comic.wallpapers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.WallpaperServer;

/**
 * Helper of the tests: each test starts with the app's static state as a new process has it, and
 * with a new stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Values are captured when the class loads. Collections are copied so that later changes to
     * the live lists leave the recorded contents intact.
     */
    private static final Map<Field, Object> DEFAULTS = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[]{Config.class, MyDatas.class, MyADs.class, ActivityBase.class, FragmentBase.class,
                FragmentNew.class, FragmentBest.class, FragmentRandom.class, MyDatabase.class, MySQLiteHelper.class,
                MySharedPreferences.class, com.facebook.ads.InterstitialAd.class,
                com.unity3d.services.monetization.UnityMonetization.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Final statics cannot be set back through reflection, so only non-final ones are
                // recorded.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        Object v = f.get(null);
                        DEFAULTS.put(f, v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    protected WallpaperServer server;

    @Before
    public void setUpApp() throws Exception {
        for (Map.Entry<Field, Object> e : DEFAULTS.entrySet()) {
            Object now = e.getKey().get(null);
            // Collections are cleared and refilled rather than replaced, so code holding the same
            // object, such as MyDatas.mServers, sees the reset.
            if (now instanceof Collection) {
                ((Collection<Object>) now).clear();
                ((Collection<Object>) now).addAll((Collection<?>) e.getValue());
            } else {
                e.getKey().set(null, e.getValue());
            }
        }
        // A fixed port keeps the app's request addresses the same in every test.
        server = WallpaperServer.start(WallpaperServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves the stand-in's config with these keys changed: key, value, key, value, ... */
    protected void config(Object... keyValues) throws Exception {
        // Read from a path relative to the working directory. Values keep their Java type, so
        // config("bn_order", 2) puts a JSON number.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/config_alpha.json")), "UTF-8"));
        // Keys sit at even indexes and values at odd ones. An odd count leaves the last key
        // without a value, and keyValues[i + 1] throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        server.setConfig(json.toString());
    }

    /** Runs the main looper, and lets the app's threads work, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 20 seconds. Each round runs posted main-looper work, checks the condition,
        // then sleeps 20 ms so background threads can progress. The final assert checks once more
        // and names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static void idleFor(long ms) {
        // Advances the looper's clock and runs the tasks that fall due, without waiting in real
        // time. idleFor(0) runs only what is due already.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Set<Thread> threads() {
        // A copy, so a later comparison is made against a fixed set rather than a live view.
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * The threads started since then that stay: an executor's that is not shut down, a looper of the app's not quit.
     * The app's executors run one thread each; a library's pool of more threads grows as it is used, and is left out.
     */
    static List<Thread> leftSince(Set<Thread> before) {
        Map<Thread, StackTraceElement[]> now = Thread.getAllStackTraces();
        // Counts threads per executor name across the before and now sets. A name with a single
        // thread marks one of the app's one-thread executors.
        Map<String, Integer> poolSizes = new HashMap<>();
        Set<Thread> all = new HashSet<>(before);
        all.addAll(now.keySet());
        for (Thread thread : all) poolSizes.merge(pool(thread), 1, Integer::sum);
        List<Thread> left = new ArrayList<>();
        now.forEach((thread, stack) -> {
            String frames = Arrays.toString(stack);
            // A new thread is reported when it is the only thread of its "pool-N", or when its
            // stack loops a Looper and passes through the app's package. Example: a lone
            // "pool-3-thread-1" counts, while "pool-5-thread-1" beside "pool-5-thread-2" is
            // skipped.
            if (!before.contains(thread) && (thread.getName().startsWith("pool-") && poolSizes.get(pool(thread)) == 1
                    || frames.contains("android.os.Looper.loop(") && frames.contains("beauty.anime.girls.comic.wallpapers."))) {
                left.add(thread);
            }
        });
        return left;
    }

    /** "pool-3" for the executor thread "pool-3-thread-2". */
    private static String pool(Thread thread) {
        // Cuts the name at "-thread-". A name without it comes back unchanged, so each
        // non-executor thread forms its own group.
        return thread.getName().replaceAll("-thread-.*", "");
    }

    /** The main screen, once the config has arrived and the New tab shows the synced wallpapers. */
    static ActivityTabMain startMain() throws InterruptedException {
        ActivityTabMain activity = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        // Waits until the config has arrived and the New tab's grid holds 8 entries with w0120
        // first.
        waitFor("the synced first page", () -> MyDatas.configResult != null
                && shown(activity.mFragmentNew).size() == 8 && shown(activity.mFragmentNew).get(0).equals("w0120"));
        return activity;
    }

    /** The file names of the page that the fragment's grid shows. */
    static List<String> shown(FragmentBase fragment) {
        List<String> names = new ArrayList<>();
        // Returns an empty list while the grid or its adapter is not built, so waitFor keeps
        // polling instead of failing.
        if (fragment.mThumbsGrid == null || fragment.mThumbsGrid.getAdapter() == null) return names;
        for (int i = 0; i < fragment.mThumbsGrid.getAdapter().getCount(); i++) {
            names.add(((MyWP) fragment.mThumbsGrid.getAdapter().getItem(i)).filename);
        }
        return names;
    }
}

package ir.aldalin.game;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Test helper: runs a listener on libGDX's headless backend with a GL that accepts everything. */
public final class HeadlessGameRunner {
    private static HeadlessApplication app;

    private HeadlessGameRunner() { }

    /** A GL20 whose status queries report success and whose other calls do nothing. */
    static GL20 acceptingGl() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, m, args) -> {
            String name = m.getName();
            if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv") || name.equals("glGetIntegerv")) && args[args.length - 1] instanceof IntBuffer) {
                IntBuffer out = (IntBuffer) args[args.length - 1];
                out.put(out.position(), name.equals("glGetIntegerv") ? 4096 : 1);
            }
            if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
            if (name.equals("glGenTexture") || name.equals("glGenBuffer") || name.equals("glCreateProgram") || name.equals("glCreateShader") || name.equals("glGenFramebuffer") || name.equals("glGenRenderbuffer")) return 1;
            Class<?> r = m.getReturnType();
            if (r == String.class) return "";
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            return null;
        });
    }

    /** Starts the listener on a headless app (only one per test run: the backend keeps static state). */
    public static synchronized void start(ApplicationListener listener) {
        // Each test starts as a new player, with its save file and preferences in the working directory
        // (target/test-run) rather than the player's home; the headless backend reads user.home once.
        File dir = new File("").getAbsoluteFile();
        System.setProperty("user.home", dir.getPath());
        deleteAll(new File(dir, ".prefs"));
        deleteAll(new File(dir, "aldalin_profile.json"));
        Gdx.gl = Gdx.gl20 = acceptingGl();
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 60;
        app = new HeadlessApplication(listener, config);
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    /** Runs a task on the render thread and waits for its result. */
    public static <T> T onRenderThread(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the condition, checked on the render thread, holds. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (onRenderThread(condition)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
    }
}

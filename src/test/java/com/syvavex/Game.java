package com.syvavex;

import com.syvavex.screen.RadioScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.main.Main;

import org.lwjgl.glfw.GLFWNativeX11;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: the mod as the host stand-in loads it (fabric.mod.json), driven like a user with
 * real X input (xdotool) under Xvfb, with the stand-in servers started in this JVM.
 */
public final class Game {
    /**
     * The sound card output lands in files starting with this name in this folder. pcm() sums all
     * of them.
     */
    public static final Path PCM = Path.of("stubs/run/pcm.raw").toAbsolutePath();
    public static StandInServer server;
    private static long xid;

    private Game() {}

    /** Starts the server (keys AIzaStandInKey1/2, quota 100) and the game in a new game dir. */
    public static Path start() throws Exception {
        return start(List.of("AIzaStandInKey1", "AIzaStandInKey2"), 100, null);
    }

    /** keys null: no stand-in server. config: the config.json written before the mod loads, or null. */
    public static Path start(List<String> keys, int quota, String config) throws Exception {
        // server is replaced only when keys is non-null. Otherwise it keeps whatever an earlier
        // start set.
        if (keys != null) server = new StandInServer(keys, quota);
        Path dir = Files.createTempDirectory("syvavex-game");
        if (config != null) {
            Files.createDirectories(dir.resolve("syvavex"));
            // The config is written before the game starts, so the mod reads it on its first load.
            // The media folder is created for tests that copy files into it.
            Files.writeString(dir.resolve("syvavex/config.json"), config);
            Files.createDirectories(dir.resolve("syvavex/media"));
        }
        // The game runs on a daemon thread so that this method can return while it keeps running,
        // and so the JVM can exit without waiting for it.
        Thread t = new Thread(() -> {
            try { Main.run(new String[]{"--gameDir", dir.toString()}); } catch (Exception e) { e.printStackTrace(); }
        }, "host-main");
        t.setDaemon(true);
        t.start();
        // Both the window handle and one drawn frame are needed before xid, clicks and text
        // lookups can work.
        await(() -> Main.window() != 0 && Main.lastFrame() != null, "the host window");
        xid = GLFWNativeX11.glfwGetX11Window(Main.window());
        // Focus is set so that xdotool key events reach the game window.
        xdo("windowfocus", String.valueOf(xid));
        Thread.sleep(200);
        return dir;
    }

    public static Minecraft mc() { return Minecraft.getInstance(); }

    /** Runs on the game's main thread (as mc.execute does) and waits for the result. */
    public static <T> T onMain(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        // Throwable is captured as well, so get rethrows any failure. get gives up after 10 s.
        mc().execute(() -> { try { f.complete(c.call()); } catch (Throwable e) { f.completeExceptionally(e); } });
        return f.get(10, TimeUnit.SECONDS);
    }

    /** n ticks of the END_CLIENT_TICK listeners on the main thread, as the host's loop fires them. */
    public static void ticks(int n) throws Exception {
        onMain(() -> {
            // The listeners are called directly in one main-thread task. For example, 1200 ticks
            // run back to back, not at game speed.
            for (int i = 0; i < n; i++) for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(mc());
            return null;
        });
    }

    public static void xdo(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // The exit code is not checked, and the call waits at most 10 s for xdotool.
        new ProcessBuilder(cmd).inheritIO().start().waitFor(10, TimeUnit.SECONDS);
    }

    /** A key held long enough for a tick to see it. */
    public static void tap(String key) throws Exception {
        xdo("keydown", key);
        // Held for 150 ms, which is three 50 ms game ticks, so a tick sees the key down.
        Thread.sleep(150);
        xdo("keyup", key);
        Thread.sleep(150);
    }

    /** A click at GUI coordinates (window pixels = GUI × scale). */
    public static void click(double gx, double gy) throws Exception {
        move(gx, gy);
        xdo("mousedown", "1");
        Thread.sleep(120);
        xdo("mouseup", "1");
        Thread.sleep(200);
    }

    public static void move(double gx, double gy) throws Exception {
        double s = mc().getWindow().getGuiScale();
        // Example: at GUI scale 2, GUI point (300, 72) becomes window pixel (600, 144). Values are
        // truncated to int.
        xdo("mousemove", "--window", String.valueOf(xid), String.valueOf((int) (gx * s)), String.valueOf((int) (gy * s)));
        Thread.sleep(80);
    }

    /** Clicks the middle of a label as the screen last drew it. */
    public static void clickText(String label) throws Exception {
        DrawnText t = text(label);
        // y() is the top of the text, so +4 aims about half a line lower.
        click(t.x() + t.width() / 2.0, t.y() + 4);
    }

    /** Empties the radio screen's search box (up to 12 characters). */
    public static void clearSearch() throws Exception {
        // Clicks GUI point (300, 72) as the search box, then sends 12 backspaces. A longer query
        // keeps its first characters.
        click(300, 72);
        for (int i = 0; i < 12; i++) xdo("key", "BackSpace");
    }

    public static void type(String s) throws Exception {
        xdo("type", "--delay", "30", s);
        Thread.sleep(150);
    }

    /** Waits until a text containing label is drawn. */
    public static DrawnText text(String label) throws Exception {
        DrawnText[] found = new DrawnText[1];
        // The one-slot array lets the lambda hand back the text it found.
        await(() -> (found[0] = find(label)) != null, "the text '" + label + "' on screen");
        return found[0];
    }

    public static DrawnText find(String label) {
        for (DrawnText t : Main.lastTexts()) if (t.text().contains(label)) return t;
        return null;
    }

    /** Clicks the ☆/★ of the list row whose title is drawn as label. */
    public static void clickStar(String label) throws Exception {
        DrawnText row = text(label);
        for (DrawnText t : Main.lastTexts())
            if ((t.text().equals("☆") || t.text().equals("★")) && t.y() == row.y() + 6) { click(t.x() + 3, t.y() + 4); return; }
        fail("no star beside " + label);
    }

    public static RadioScreen radio() throws Exception {
        await(() -> mc().gui.screen() instanceof RadioScreen, "the radio screen");
        return (RadioScreen) mc().gui.screen();
    }

    public static void await(BooleanSupplier cond, String what) throws Exception {
        // Gives up after 15 s.
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // the last frame, to see what the screen showed instead
        if (Main.lastFrame() != null) javax.imageio.ImageIO.write(Main.lastFrame(), "png", new java.io.File("target/timeout.png"));
        fail("timed out waiting for " + what);
    }

    /** Bytes that reached the sound card: ALSA starts a new pcm.raw.NNNN file at each opening. */
    public static long pcm() throws Exception {
        try (var files = Files.list(PCM.getParent())) {
            return files.filter(f -> f.getFileName().toString().startsWith("pcm.raw")).mapToLong(f -> f.toFile().length()).sum();
        }
    }

    /** Waits for half a second of PCM (44.1 kHz, 16 bit, stereo) to reach the sound card file. */
    public static void awaitSound() throws Exception {
        long before = pcm();
        // 88200 bytes is 44100 Hz × 2 bytes × 2 channels × 0.5 s.
        await(() -> { try { return pcm() > before + 88200; } catch (Exception e) { return false; } }, "sound");
    }
}

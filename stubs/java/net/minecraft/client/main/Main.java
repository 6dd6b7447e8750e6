// Stand-in for the Minecraft client with Fabric Loader (host program, not served by any reachable
// registry): opens a real GLFW window, loads the client entrypoint from fabric.mod.json and runs
// 20 ticks a second. Frames are painted with java.awt (see GuiGraphicsExtractor), not OpenGL.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import static org.lwjgl.glfw.GLFW.*;

public final class Main {
    private Main() {}

    private static volatile long window;
    private static volatile BufferedImage lastFrame;
    private static volatile List<GuiGraphicsExtractor.DrawnText> lastTexts = List.of();
    private static boolean inWorld = false;
    private static int heldButton = -1;
    private static double cursorX, cursorY;

    /** The GLFW window, 0 until it is open. */
    public static long window() { return window; }
    public static BufferedImage lastFrame() { return lastFrame; }
    public static List<GuiGraphicsExtractor.DrawnText> lastTexts() { return lastTexts; }

    public static void main(String[] args) throws Exception {
        run(args);
        System.exit(0);
    }

    /** Runs until the window is closed; args: --gameDir DIR (default run), --width, --height, --guiScale. */
    public static void run(String[] args) throws Exception {
        File gameDir = new File(arg(args, "--gameDir", "run")).getAbsoluteFile();
        int w = Integer.parseInt(arg(args, "--width", "1280")), h = Integer.parseInt(arg(args, "--height", "720"));
        double scale = Double.parseDouble(arg(args, "--guiScale", "2"));
        gameDir.mkdirs();

        if (!glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        long win = glfwCreateWindow(w, h, "Minecraft (SyvaVex host stand-in)", 0L, 0L);
        if (win == 0L) throw new IllegalStateException("GLFW could not open a window");
        glfwMakeContextCurrent(win);
        Minecraft mc = new Minecraft(gameDir, new Window(win, w, h, scale));
        installCallbacks(mc, win, scale);

        // Only the client entrypoints from the one fabric.mod.json on the classpath are built and
        // run, while Fabric Loader also runs main entrypoints for every loaded mod.
        try (InputStream in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client"))
                ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        mc.gui.setScreen(new TitleScreen());
        window = win;

        // Each pass of the loop runs one tick and paints one frame, paced to 50 ms, whereas the
        // game renders frames as fast as it can between its ticks.
        long next = System.nanoTime();
        while (!glfwWindowShouldClose(win)) {
            glfwPollEvents();
            mc.runTasks();
            Screen s = mc.gui.screen();
            if (s != null) s.tick();
            for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(mc);
            render(mc, scale);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L); else next = System.nanoTime();
        }
        for (ClientLifecycleEvents.ClientStopping l : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) l.onClientStopping(mc);
        window = 0L;
        glfwDestroyWindow(win);
        glfwTerminate();
    }

    private static String arg(String[] args, String name, String def) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return def;
    }

    private static void installCallbacks(Minecraft mc, long win, double scale) {
        glfwSetKeyCallback(win, (wd, key, scancode, action, mods) -> {
            // Key releases are dropped here, while the game passes them on to the screen's
            // keyReleased.
            if (action == GLFW_RELEASE) return;
            if (key == GLFW_KEY_F2 && action == GLFW_PRESS) { screenshot(mc); return; }
            Screen s = mc.gui.screen();
            if (s != null) s.keyPressed(new KeyEvent(key, scancode, mods));
        });
        glfwSetCharCallback(win, (wd, codepoint) -> {
            Screen s = mc.gui.screen();
            if (s != null) s.charTyped((char) codepoint);
        });
        glfwSetMouseButtonCallback(win, (wd, button, action, mods) -> {
            Screen s = mc.gui.screen();
            MouseButtonEvent ev = new MouseButtonEvent(cursorX / scale, cursorY / scale, new MouseButtonInfo(button, mods));
            if (action == GLFW_PRESS) {
                heldButton = button;
                if (s != null) s.mouseClicked(ev, false);
            } else {
                heldButton = -1;
                if (s != null) s.mouseReleased(ev);
            }
        });
        glfwSetCursorPosCallback(win, (wd, x, y) -> {
            double dx = (x - cursorX) / scale, dy = (y - cursorY) / scale;
            cursorX = x; cursorY = y;
            Screen s = mc.gui.screen();
            if (s != null && heldButton >= 0)
                s.mouseDragged(new MouseButtonEvent(x / scale, y / scale, new MouseButtonInfo(heldButton, 0)), dx, dy);
        });
        // Set before the mod's first tick, which wraps it
        glfwSetScrollCallback(win, (wd, dx, dy) -> {
            Screen s = mc.gui.screen();
            if (s != null) s.mouseScrolled(cursorX / scale, cursorY / scale, dx, dy);
        });
    }

    private static void render(Minecraft mc, double scale) {
        int gw = mc.getWindow().getGuiScaledWidth(), gh = mc.getWindow().getGuiScaledHeight();
        BufferedImage img = new BufferedImage(gw, gh, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(img);
        int mx = (int) (cursorX / scale), my = (int) (cursorY / scale);
        Screen s = mc.gui.screen();
        if (s == null) inWorld = true;
        if (inWorld) {
            // The world: sky and grass, then the HUD layers
            g.fill(0, 0, gw, gh, 0xFF7BA4FF);
            g.fill(0, gh * 2 / 3, gw, gh, 0xFF5B8C32);
            for (HudElementRegistry.HudElement e : HudElementRegistry.elements()) e.render(g, 0f);
        }
        if (s != null) {
            s.extractRenderState(g, mx, my, 0f);
            for (ScreenEvents.AfterExtract l : ScreenEvents.afterExtract(s).listeners()) l.afterExtract(s, g, mx, my, 0f);
        }
        lastTexts = List.copyOf(g.texts());
        lastFrame = img;
    }

    private static void screenshot(Minecraft mc) {
        try {
            File dir = new File(mc.gameDirectory, "screenshots");
            dir.mkdirs();
            File f = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date()) + ".png");
            // Unlike the game, which reads the framebuffer at the keypress, this saves the last
            // painted frame, so F2 pressed before any frame exists ends in the catch.
            ImageIO.write(lastFrame, "png", f);
            System.out.println("[host] Saved screenshot as " + f);
        } catch (Exception e) {
            System.out.println("[host] Screenshot failed: " + e.getMessage());
        }
    }
}

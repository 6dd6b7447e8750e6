/*
 * Connects a radio feature to the game client. On startup it loads the config and starts
 * background binary checks, then registers screen overlays, a HUD element, a shutdown stop and a
 * per-tick input poller. Most input is read by polling GLFW once per client tick and comparing
 * with the previous tick's "was" fields, instead of through screen input callbacks. A replacement
 * scroll callback adds wheel deltas to a static field that the tick drains into the radio screen.
 * Picture-in-picture dragging shares the pipDragging and pipDragStart fields between the in-world
 * and in-screen branches. The open button's position is written by renderOpenButton and read by
 * the tick's click test.
 */
package com.syvavex;

import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.RadioPlayer;
import com.syvavex.audio.YoutubeSearch;
import com.syvavex.screen.PipManager;
import com.syvavex.screen.RadioHUD;
import com.syvavex.screen.RadioScreen;

import java.lang.reflect.Field;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWScrollCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyvaVexClient implements ClientModInitializer {

    /**
     * One-element arrays because glfwGetCursorPos writes its results through double arrays; the
     * same pair is reused on every read in the tick.
     */
    private static final double[] CURSOR_X = {0};
    private static final double[] CURSOR_Y = {0};
    private static final Logger LOGGER = LoggerFactory.getLogger("SyvaVex");

    // ── Estado de input ────────────────────────────────────────────────────
    private boolean f10Was   = false;
    /**
     * Each key's pressed state from the previous tick, so an action fires only on the tick where
     * the key goes from released to pressed.
     */
    private boolean escWas   = false;
    private boolean upWas    = false;
    private boolean downWas  = false;
    private boolean entWas   = false;
    private boolean mb1Was   = false;
    private boolean dragging = false;
    /**
     * Last cursor position in GUI-scaled units, recorded on every tick while the radio screen is
     * open.
     */
    private double  lastMX   = 0, lastMY = 0;

    // ── PiP drag ──────────────────────────────────────────────────────────
    private boolean pipDragging = false;
    /** Cursor mode from before Alt over the PiP freed the cursor; 0 while it is not freed. */
    private int     pipCursorMode = 0;
    /**
     * Cursor position when the PiP drag began; kept as double because the in-screen branch stores
     * fractional GUI coordinates while the in-world branch stores whole ones.
     */
    private double  pipDragStartMX = 0, pipDragStartMY = 0;
    /**
     * PiP top-left corner when the drag began; each tick the new corner is this value plus the
     * cursor's movement since the drag started.
     */
    private int     pipDragStartX = 0, pipDragStartY = 0;

    // ── Scroll ────────────────────────────────────────────────────────────
    private static volatile double pendingScrollY = 0.0;
    /**
     * Also set after a failed attempt, so registration is tried only once.
     */
    private boolean scrollRegistered = false;
    /**
     * Callback returned by glfwSetScrollCallback; scrolls the radio feature does not claim are
     * passed on to it.
     */
    private GLFWScrollCallback originalScrollCb = null;

    // ── Botão "Abrir Rádio" no canto superior esquerdo ────────────────────
    private static final int BTN_W      = 50;
    private static final int BTN_H      = 14;
    private static final int BTN_MARGIN = 4;
    /**
     * Rewritten on every render and read by the tick's hit test; because that test uses inclusive
     * bounds, the clickable area is 51 by 15.
     */
    private int btnX = BTN_MARGIN;
    private int btnY = BTN_MARGIN;

    /**
     * Registration order matters only at the start: the language must be set before the first
     * Lang.t call builds the logged hint.
     */
    @Override
    public void onInitializeClient() {
        // Carrega config e define idioma ANTES de qualquer coisa
        try { RadioConfig.load();
            // Any failure, including a Throwable, is swallowed, so the client keeps its default
            // language.
            if (RadioConfig.language != null) Lang.setQuiet(RadioConfig.language);
        } catch (Throwable ignored) {}
        LOGGER.info(Lang.t("open_hint"));

        // Verifica/baixa ffmpeg e yt-dlp em background
        LOGGER.info("[SyvaVex] Verificando binários em config/syvavex/libs/ ...");
        // Both checks run in the background; their callbacks only log, so startup is not blocked
        // either way.
        FfmpegManager.ensureAsync(
            () -> LOGGER.info("[SyvaVex] ffmpeg OK"),
            () -> LOGGER.warn("[SyvaVex] ffmpeg não pôde ser baixado — rádio pode não funcionar")
        );
        YoutubeSearch.ensureAsync(
            () -> LOGGER.info("[SyvaVex] yt-dlp OK"),
            () -> LOGGER.warn("[SyvaVex] yt-dlp não pôde ser baixado — YouTube pode não funcionar")
        );

        // ── HUD e botão sobre as telas; dica de F10 no título ──────────────
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Every screen except RadioScreen gets the HUD and the open button drawn after its own
            // content.
            if (screen instanceof RadioScreen) return;
            ScreenEvents.afterExtract(screen).register((scr, drawCtx, mx, my, delta) -> {
                Minecraft mc = Minecraft.getInstance();
                int sw = mc.getWindow().getGuiScaledWidth();
                int sh = mc.getWindow().getGuiScaledHeight();
                RadioHUD.render(drawCtx, sw, sh);
                renderOpenButton(drawCtx, mc);
            });

            // Only the title screen also gets the F10 hint.
            if (!(screen instanceof TitleScreen)) return;

            ScreenEvents.afterExtract(screen).register((scr, drawCtx, mx, my, delta) -> {
                String line1 = "Press F10 to open";
                String line2 = "the radio menu";
                String line3 = Lang.t("f10_line1_en");
                String line4 = Lang.t("f10_line2_en");

                var font = client.font;
                int lh = font.lineHeight + 2;
                // Block of four lines plus a gap, centered vertically: with lineHeight 9, lh is 11
                // and totalH is 48, so for h = 240 startY is 96.
                int totalH = lh * 4 + 4;
                int startY = (h - totalH) / 2;
                int x = 8;

                drawCtx.text(font, line1, x, startY,      0xFFAAAAAA, true);
                drawCtx.text(font, line2, x, startY + lh, 0xFFAAAAAA, true);
                // Leaves a 3-pixel gap between the fixed English pair and the translated pair;
                // with startY 96 and lh 11, sepY is 121.
                int sepY = startY + lh * 2 + 3;
                drawCtx.text(font, line3, x, sepY,      0xFF00D9FF, true);
                drawCtx.text(font, line4, x, sepY + lh, 0xFF00D9FF, true);
            });
        });

        // ── Para música ao fechar ──────────────────────────────────────────
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> RadioPlayer.stop());

        // ── HUD ───────────────────────────────────────────────────────────
        HudElementRegistry.attachElementBefore(
            VanillaHudElements.CHAT,
            Identifier.fromNamespaceAndPath("syvavex", "hud"),
            (graphics, tickCounter) -> {
                // The in-world HUD layer, drawn before chat; it draws the same HUD and button as
                // the screen overlay.
                Minecraft mc = Minecraft.getInstance();
                // Não desenha se a tela do rádio estiver aberta (evita sobreposição)
                if (mc.gui.screen() instanceof RadioScreen) return;
                int sw = mc.getWindow().getGuiScaledWidth();
                int sh = mc.getWindow().getGuiScaledHeight();
                RadioHUD.render(graphics, sw, sh);
                renderOpenButton(graphics, mc);
            }
        );

        // ── Tick ───────────────────────────────────────────────────────────
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // These ticks run before the window checks, so they still advance when the handle
            // cannot be found.
            RadioHUD.tick();
            RadioScreen.tickRecents();
            if (client.getWindow() == null) return;
            // Prefers the current GLFW context; if none exists it reads the window's public
            // "handle" field by reflection, and if that fails the rest of this tick is skipped.
            long window = GLFW.glfwGetCurrentContext();
            if (window == 0) {
                try {
                    Field f = client.getWindow().getClass().getField("handle");
                    f.setAccessible(true); window = (long) f.get(client.getWindow());
                } catch (Exception ignored) { return; }
            }

            // Scroll callback
            if (!scrollRegistered) {
                try {
                    // Scroll routing by priority: with the radio screen open the delta is
                    // accumulated; with Alt held and a PiP active it resizes the PiP; otherwise it
                    // goes to the previous callback. The (int) cast truncates, so a fractional
                    // delta such as 0.5 resizes by 0.
                    originalScrollCb = GLFW.glfwSetScrollCallback(window, (w, dx, dy) -> {
                        boolean altDown = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_LEFT_ALT)  == GLFW.GLFW_PRESS
                                       || GLFW.glfwGetKey(w, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
                        if (client.gui.screen() instanceof RadioScreen) {
                            pendingScrollY += dy;
                        } else if (altDown && PipManager.isActive()) {
                            PipManager.resizePip((int) dy);
                        } else if (originalScrollCb != null) {
                            originalScrollCb.invoke(w, dx, dy);
                        }
                    });
                    scrollRegistered = true;
                    LOGGER.info("[SyvaVex] Scroll callback registered.");
                } catch (Exception e) {
                    LOGGER.warn("[SyvaVex] Scroll: {}", e.getMessage());
                    // Marked as registered even on failure so the attempt is not repeated every
                    // tick.
                    scrollRegistered = true;
                }
            }

            // F10
            boolean f10Now = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_F10) == GLFW.GLFW_PRESS;
            // Toggles the radio screen on the press edge only, so holding F10 toggles once.
            if (f10Now && !f10Was) {
                if (client.gui.screen() instanceof RadioScreen) {
                    client.gui.setScreen(null);
                } else {
                    client.gui.setScreen(new RadioScreen());
                }
            }
            f10Was = f10Now;

            // ── No mundo: Alt+drag do PiP + clique no botão "Abrir Rádio" ──
            if (client.gui.screen() == null) {
                GLFW.glfwGetCursorPos(window, CURSOR_X, CURSOR_Y);
                double scale  = client.getWindow().getGuiScale();
                // Window pixels to GUI units: at scale 2 a cursor at 301 becomes 150.
                int    gx     = (int)(CURSOR_X[0] / scale);
                int    gy     = (int)(CURSOR_Y[0] / scale);
                boolean altDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT)  == GLFW.GLFW_PRESS
                               || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
                boolean mb1Now = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

                // ── PiP drag-to-move no mundo (Alt+drag) ──────────────────
                if (PipManager.isActive()) {
                    int sw = client.getWindow().getGuiScaledWidth();
                    int sh = client.getWindow().getGuiScaledHeight();
                    // Default PiP position, passed into every PipManager position query below.
                    int defX = RadioHUD.defaultPipX(sw);
                    int defY = RadioHUD.defaultPipY();

                    // Mostra o cursor quando sobre o PiP com Alt pressionado
                    boolean overPip = PipManager.isOverPip(gx, gy, defX, defY);
                    if (altDown && overPip) {
                        // Switching to a normal cursor frees the captured mouse so the PiP can be
                        // grabbed. Releasing Alt (after any drag) gives the game its mode back.
                        if (pipCursorMode == 0) pipCursorMode = GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR);
                        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
                    } else if (!altDown && !pipDragging && pipCursorMode != 0) {
                        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, pipCursorMode);
                        pipCursorMode = 0;
                    }

                    // Inicia drag com Alt + clique esquerdo + cursor sobre o PiP
                    if (mb1Now && !mb1Was && altDown && overPip) {
                        pipDragging    = true;
                        pipDragStartMX = gx;
                        pipDragStartMY = gy;
                        pipDragStartX  = PipManager.getPipX(defX);
                        pipDragStartY  = PipManager.getPipY(defY);
                    }

                    if (mb1Now && pipDragging) {
                        // Example: the PiP starts at 100,20 and is grabbed at 150,30; with the
                        // cursor now at 170,25 the PiP moves to 120,15.
                        int newX = pipDragStartX + (gx - (int)pipDragStartMX);
                        int newY = pipDragStartY + (gy - (int)pipDragStartMY);
                        // Clamped so the PiP stays on screen; if the PiP is wider than the screen,
                        // min gives a negative value and max turns it into 0.
                        newX = Math.max(0, Math.min(sw - PipManager.getPipW(), newX));
                        newY = Math.max(0, Math.min(sh - PipManager.getPipH(), newY));
                        PipManager.movePip(newX, newY);
                    }
                    if (!mb1Now && pipDragging) pipDragging = false;
                }

                // Clique no botão "Abrir Rádio" (só se não estiver arrastando PiP)
                if (!pipDragging && mb1Now && !mb1Was) {
                    // Inclusive bounds on both edges of the button rectangle.
                    if (gx >= btnX && gx <= btnX + BTN_W && gy >= btnY && gy <= btnY + BTN_H) {
                        client.gui.setScreen(new RadioScreen());
                    }
                }

                // Saved here because the early return skips the later update of mb1Was.
                mb1Was = mb1Now;
                // Scroll is thrown away in the world so it cannot build up and be delivered later.
                pendingScrollY = 0;
                return;
            }

            // Mouse
            GLFW.glfwGetCursorPos(window, CURSOR_X, CURSOR_Y);
            // Screen branch: coordinates stay fractional for drag deltas and are truncated only
            // for the hit test.
            double scale = client.getWindow().getGuiScale();
            double gmx   = CURSOR_X[0] / scale;
            double gmy   = CURSOR_Y[0] / scale;
            boolean mb1Now = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            boolean altDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT)  == GLFW.GLFW_PRESS
                           || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;

            // PiP drag in-screen (Alt + clique na Tela da TV)
            if (PipManager.isActive()) {
                int sw = client.getWindow().getGuiScaledWidth();
                int sh = client.getWindow().getGuiScaledHeight();
                int defX = RadioHUD.defaultPipX(sw);
                int defY = RadioHUD.defaultPipY();

                int gx = (int) gmx;
                int gy = (int) gmy;

                // Inicia drag no frame do clique
                if (!pipDragging && mb1Now && !mb1Was && altDown) {
                    Screen cs = client.gui.screen();
                    int ppx, ppy, ppw, pph;
                    // The radio screen reports where it draws the PiP as {x, y, w, h}; other
                    // screens use the overlay's position and size from PipManager.
                    if (cs instanceof RadioScreen rs) {
                        int[] pr = rs.getPipScreenRect();
                        ppx = pr[0]; ppy = pr[1]; ppw = pr[2]; pph = pr[3];
                    } else {
                        ppx = PipManager.getPipX(defX);
                        ppy = PipManager.getPipY(defY);
                        ppw = PipManager.getPipW();
                        pph = PipManager.getPipH();
                    }
                    if (gx >= ppx && gx <= ppx + ppw && gy >= ppy && gy <= ppy + pph) {
                        pipDragging    = true;
                        pipDragStartMX = gmx;
                        pipDragStartMY = gmy;
                        pipDragStartX  = ppx;
                        pipDragStartY  = ppy;
                    }
                }

                if (pipDragging && mb1Now) {
                    int nx = pipDragStartX + (int)(gmx - pipDragStartMX);
                    int ny = pipDragStartY + (int)(gmy - pipDragStartMY);
                    // Clamped with PipManager's size even when the drag began on the radio
                    // screen's rectangle.
                    nx = Math.max(0, Math.min(sw - PipManager.getPipW(), nx));
                    ny = Math.max(0, Math.min(sh - PipManager.getPipH(), ny));
                    PipManager.movePip(nx, ny);
                }
                if (pipDragging && !mb1Now) pipDragging = false;
            }

            // Estado do botão no tick anterior, para detectar a soltura
            boolean mb1Prev = mb1Was;
            mb1Was = mb1Now;

            Screen cur = client.gui.screen();
            if (cur instanceof RadioScreen rs) {
                // Relê cursor e botão
                GLFW.glfwGetCursorPos(window, CURSOR_X, CURSOR_Y);
                scale = client.getWindow().getGuiScale();
                gmx   = CURSOR_X[0] / scale;
                gmy   = CURSOR_Y[0] / scale;
                mb1Now = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
                if (!mb1Now) {
                    if (mb1Prev) {
                        // The release is delivered once, on the tick where the button goes from
                        // pressed to released.
                        rs.handleRawMouseRelease();
                        dragging = false;
                    }
                }
                if (!mb1Now) dragging = false;
                lastMX = gmx; lastMY = gmy;

                // Scroll — consome o acumulado
                if (pendingScrollY != 0.0) {
                    // All deltas since the last tick go in one call: three +1 notches arrive as
                    // 3.0.
                    rs.handleRawScroll(gmx, gmy, pendingScrollY);
                    pendingScrollY = 0;
                }

                // ESC
                boolean escNow = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;
                // Keys are passed to the screen on the press edge; their "was" flags are only
                // updated while the radio screen is open.
                if (escNow && !escWas) rs.handleRawKey(GLFW.GLFW_KEY_ESCAPE);
                escWas = escNow;

                // ↑
                boolean upNow = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_UP) == GLFW.GLFW_PRESS;
                if (upNow && !upWas) rs.handleRawKey(GLFW.GLFW_KEY_UP);
                upWas = upNow;

                // ↓
                boolean downNow = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_DOWN) == GLFW.GLFW_PRESS;
                if (downNow && !downWas) rs.handleRawKey(GLFW.GLFW_KEY_DOWN);
                downWas = downNow;

                // Enter
                boolean entNow = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_ENTER) == GLFW.GLFW_PRESS;
                if (entNow && !entWas) rs.handleRawKey(GLFW.GLFW_KEY_ENTER);
                entWas = entNow;
            } else {
                // Consome scroll acumulado para não vazar ao abrir a tela
                pendingScrollY = 0;
            }
        });
    }

    /**
     * Draws the fixed top-left button and resets btnX and btnY, which the tick's click test reads.
     */
    private void renderOpenButton(GuiGraphicsExtractor g, Minecraft mc) {
        btnX = BTN_MARGIN;
        btnY = BTN_MARGIN;
        // Fundo
        g.fill(btnX, btnY, btnX + BTN_W, btnY + BTN_H, 0xAA0D0D1A);
        // Bordas
        int border = 0xFF00D9FF;
        // Four 1-pixel strips, top, bottom, left and right, form the border inside the filled
        // background.
        g.fill(btnX,              btnY,              btnX + BTN_W, btnY + 1,       border);
        g.fill(btnX,              btnY + BTN_H - 1,  btnX + BTN_W, btnY + BTN_H,   border);
        g.fill(btnX,              btnY,              btnX + 1,     btnY + BTN_H,   border);
        g.fill(btnX + BTN_W - 1, btnY,              btnX + BTN_W, btnY + BTN_H,   border);
        // Texto
        var font = mc.font;
        String label = "📻 F10";
        int tw = font.width(label);
        // Centers the label: with BTN_W 50 and a 30-pixel label, tx is 4 + 10 = 14; with
        // lineHeight 9, ty is 4 + 2 + 1 = 7.
        int tx = btnX + (BTN_W - tw) / 2;
        int ty = btnY + (BTN_H - font.lineHeight) / 2 + 1;
        g.text(font, label, tx, ty, 0xFF00D9FF, false);
    }
}

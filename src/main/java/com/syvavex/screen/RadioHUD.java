/*
 * Draws a "now playing" overlay that slides in at the top-right corner, plus a download banner at
 * the bottom-left. The overlay is driven by two volatile fields written from another thread.
 * tick() turns nowName and live into animation state (slide, pulse, wave bars), and render() only
 * reads that state. When PipManager reports active video, the panel grows to frame the video area
 * and may follow a dragged PiP position. defaultPipX and defaultPipY return the video corner that
 * matches the panel's default placement.
 */
package com.syvavex.screen;

import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.YoutubeSearch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

public class RadioHUD {

    // ── Estado compartilhado com a thread de áudio ────────────────────────────
    public static volatile String  nowName = "";
    /**
     * Volatile so writes from another thread reach tick and render. When true, tick drives the
     * pulse and random bars, and render shows a green dot instead of a yellow one.
     */
    public static volatile boolean live    = false;

    // ── Estado visual ─────────────────────────────────────────────────────────
    private static int   tick    = 0;
    /**
     * Eases 20% of the remaining distance per tick, so it approaches 0 or 1 without ever landing
     * exactly on either; render therefore treats values below 0.01 as hidden.
     */
    private static float slideF  = 0f;  // 0=off-screen, 1=visível
    private static float pulseF  = 0f;

    // Ondas: 5 barras com alturas independentes
    private static final float[] waveCur = {0.3f, 0.7f, 1.0f, 0.7f, 0.3f};
    // Tabela de seno (64 passos), valores em [0, 1]
    private static final int   SIN_STEPS = 64;
    /**
     * The length of 64 is a power of two, so "& (SIN_STEPS - 1)" wraps any index into the table.
     */
    private static final float[] SIN_TABLE = new float[SIN_STEPS];
    static { for (int i = 0; i < SIN_STEPS; i++) SIN_TABLE[i] = (float)(Math.sin(i * 2 * Math.PI / SIN_STEPS) * 0.5 + 0.5); }
    // LCG simples para a animação das barras
    private static int rngState = 0x12345678;
    /**
     * Keeps bits 1 to 15 of the state (">>>" binds tighter than "&"), giving 0..32767, which is
     * divided into [0, 1].
     */
    private static float nextRand() { rngState = rngState * 1664525 + 1013904223;
        return (rngState >>> 1 & 0x7FFF) / 32767f; }
    // Cache dos recortes dos cantos arredondados para o último raio usado
    private static int   sqrtCacheR   = -1;
    private static int[] sqrtCacheCut = null;
    /**
     * Returns, for each row of a corner, how many pixels to skip from the outer edge. For r=4:
     * rows 0 and 1 cut 1 (sqrt 7 and sqrt 12 round to 3), rows 2 and 3 cut 0. Only the last radius
     * is kept, so alternating R+1 and R rebuilds the table on each call.
     */
    private static int[] getRoundCuts(int r) {
        if (r == sqrtCacheR && sqrtCacheCut != null) return sqrtCacheCut;
        sqrtCacheR = r; sqrtCacheCut = new int[r];
        for (int dy = 0; dy < r; dy++) {
            sqrtCacheCut[dy] = r - (int) Math.round(Math.sqrt((double) r * r - (double)(r - 1 - dy) * (r - 1 - dy)));
        }
        return sqrtCacheCut;
    }

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int W_TEXT  = 110; // largura só texto (sem vídeo)
    /**
     * Also the offset of the video area below the panel top, shared by render and defaultPipY.
     */
    private static final int H_TEXT  = 22;
    private static final int PAD     = 4;
    private static final int MARGIN  = 6;
    private static final int R       = 4;

    // Paleta
    private static final int C_BG     = 0xD00D0D1A;
    private static final int C_BORDER = 0xFF252540;
    private static final int C_ACCENT = 0xFF7C6FFF;
    private static final int C_PINK   = 0xFFFF6B8A;
    private static final int C_GREEN  = 0xFF4ADE80;
    private static final int C_YELLOW = 0xFFFFD166;
    private static final int C_WHITE  = 0xFFFFFFFF;
    private static final int C_ALT    = 0xAA222244;

    // ── Controle de frame ─────────────────────────────────────────────────────
    public static void tick() {
        tick++;

        // Slide suave
        float targetF = nowName.isEmpty() ? 0f : 1f;
        slideF += (targetF - slideF) * 0.2f;

        // Pulso (batida) — avança a cada 5 ticks
        if (live) {
            // tick*0.2 moves one table step every 5 ticks; for example, tick 37 gives index 7. A
            // full pulse cycle is therefore 320 ticks.
            pulseF = SIN_TABLE[(int)(tick * 0.2) & (SIN_STEPS - 1)];
            // Every 4th tick each bar jumps to a new height in [0.15, 1.0].
            if (tick % 4 == 0) {
                for (int i = 0; i < waveCur.length; i++) {
                    waveCur[i]   = 0.15f + nextRand() * 0.85f;
                }
            }
        } else {
            // With nothing live, the pulse decays toward 0 and the bars settle toward 0.15.
            pulseF += (0f - pulseF) * 0.15f;
            for (int i = 0; i < waveCur.length; i++)
                waveCur[i] += (0.15f - waveCur[i]) * 0.2f;
        }
    }

    // ── Posição padrão do vídeo PiP: canto superior direito abaixo da HUD ────
    public static int defaultPipX(int sw) {
        int pw = PipManager.getPipW();
        int W  = pw + PAD*2;
        return sw - W - MARGIN;
    }
    /**
     * 6+22+4=32, which equals vy in render when the panel sits at its default top, wy=MARGIN.
     */
    public static int defaultPipY() { return MARGIN + H_TEXT + PAD; }

    // ── Render ────────────────────────────────────────────────────────────────
    public static void render(GuiGraphicsExtractor g, int sw, int sh) {
        // Drawn before the visibility check, so download progress shows even when nothing is
        // playing.
        renderDownloadBanner(g, sw, sh);
        if (slideF < 0.01f) return;

        boolean hasVideo   = PipManager.isActive();
        Font    font       = Minecraft.getInstance().font;
        int     pw         = PipManager.getPipW();
        int     ph         = PipManager.getPipH();
        final int W_VID = pw + PAD*2;
        final int H_VID = ph + PAD*2 + H_TEXT;
        int W  = hasVideo ? W_VID : W_TEXT;
        int H  = hasVideo ? H_VID : H_TEXT;
        int defX = sw - W - MARGIN;
        int defY = MARGIN;

        // Pushes the panel right by up to its own width plus 10. In text mode at slideF 0 that is
        // 120 px, fully off-screen.
        int offX = (int)((1f - slideF) * (W + MARGIN + 4));
        // Se o player arrastou o vídeo para outra posição, segue ela;
        // caso contrário deixa o overlay no canto superior direito padrão.
        int wx, wy;
        // Passing -1 as the fallback probes for a stored position; a non-negative result means the
        // panel follows it and gets no slide offset.
        if (hasVideo && PipManager.getPipX(-1) >= 0) {
            wx = PipManager.getPipX(defX);
            // A área de vídeo começa H_TEXT + PAD abaixo do topo da superfície.
            wy = PipManager.getPipY(defY) - H_TEXT - PAD;
        } else {
            wx = defX + offX;
            wy = defY;
        }

        // A panel one pixel larger with radius R+1, overdrawn by the background, leaves a
        // one-pixel rounded border.
        fillRounded(g, wx - 1, wy - 1, W + 2, H + 2, R + 1, C_BORDER);

        // Alpha reaches 208 (0xD0) at slideF 1; the low bits give the same RGB as C_BG.
        int bgA = (int)(slideF * 208);
        int bg  = (bgA << 24) | 0xD0D1A;
        fillRounded(g, wx, wy, W, H, R, bg);

        // Linha gradiente superior (roxo → rosa)
        for (int i = R; i < W - R; i++) {
            // Dividing by W rather than by the span between the corners means the ends stop short
            // of pure accent and pure pink.
            float t  = (float) i / W;
            int   c  = lerpColor(C_ACCENT, C_PINK, t);
            g.fill(wx + i, wy, wx + i + 1, wy + 1, c);
        }

        // Ícone speaker + ondas
        int cx = wx + PAD + 1;
        // In text mode the icon, about 10 px tall, is centred vertically; with video it stays in
        // the top text strip.
        int cy = wy + (hasVideo ? PAD + 2 : (H - 10) / 2);
        drawSpeaker(g, cx, cy);

        // Barras de onda
        int bx = cx + 13;
        int by = wy + (hasVideo ? H_TEXT/2 : H/2);
        for (int i = 0; i < waveCur.length; i++) {
            // Heights run from 1 to 8 px, centred on by; for example, 0.15 truncates to 1.
            int bh = Math.max(1, (int)(waveCur[i] * 8));
            int bc = lerpColor(C_ACCENT, C_PINK, (float) i / (waveCur.length - 1));
            // Bars are 2 px wide at a 3 px pitch, so the five span 14 px from bx.
            g.fill(bx + i * 3, by - bh / 2, bx + i * 3 + 2, by - bh / 2 + bh, bc);
        }

        int dotColor = live ? C_GREEN : C_YELLOW;
        int dotA = (int)(slideF * 200);
        // A 3×3 dot at the right edge, centred on the text strip; its alpha follows slideF and its
        // RGB comes from dotColor.
        g.fill(wx + W - PAD - 2, wy + (hasVideo ? H_TEXT : H)/2 - 2, wx+W-3, wy + (hasVideo ? H_TEXT : H)/2 + 1,
               (dotA << 24) | (dotColor & 0xFFFFFF));

        // Área de vídeo
        if (hasVideo) {
            int vx = wx + PAD;
            int vy = wy + H_TEXT + PAD;
            g.fill(vx, vy, vx + pw, vy + ph, 0xFF000000); // fundo preto
            PipManager.renderInHud(g, vx, vy, pw, ph);
            // The black fill drawn above stays visible behind this label until the first frame
            // arrives.
            if (!PipManager.hasFrame()) {
                // Texto "Loading..." enquanto espera o primeiro frame
                String tip = "Loading...";
                g.text(font, tip, vx + (pw - font.width(tip)) / 2,
                        vy + (ph - 8) / 2, C_YELLOW, false);
            }
        }

        if (!hasVideo) {
            // Texto só quando não há vídeo
            int tx = bx + 18;
            // In text mode tx = wx+36, so the title gets 110-36-4 = 70 px.
            int textW = W - (tx - wx) - PAD;
            String name = cropPx(font, nowName, textW);
            int textA = (int)(slideF * 255);
            g.text(font, name, tx, wy + (H - 8) / 2, (textA << 24) | 0xFFFFFF, false);
        }
    }

    // ── Banner de download — canto inferior esquerdo ──────────────────────────
    private static void renderDownloadBanner(GuiGraphicsExtractor g, int sw, int sh) {
        boolean ffmpegReady = FfmpegManager.isReady();
        boolean ytdlpReady  = YoutubeSearch.isReady();
        if (ffmpegReady && ytdlpReady) return;

        Font font    = Minecraft.getInstance().font;
        String line1 = ffmpegReady ? "§a✔ ffmpeg pronto" : "§e⬇ " + FfmpegManager.status;
        String line2 = ytdlpReady  ? "§a✔ yt-dlp pronto"  : "§e⬇ " + YoutubeSearch.dlStatus;

        // The bar shows ffmpeg progress until it is ready, then yt-dlp progress. A negative value
        // hides the bar and shrinks the panel from 38 to 30 px.
        int prog = !ffmpegReady ? FfmpegManager.progress : YoutubeSearch.progress;
        int panW = 160;
        int panH = prog >= 0 ? 38 : 30;
        int px   = 6;
        int py   = sh - panH - 6;

        fillRounded(g, px - 1, py - 1, panW + 2, panH + 2, R + 1, C_BORDER);
        fillRounded(g, px, py, panW, panH, R, 0xCC0D0D1A);

        g.text(font, "§b📻 SyvaVex §7— baixando...", px + 5, py + 4,  C_WHITE, false);
        g.text(font, line1,                            px + 5, py + 14, C_WHITE, false);
        g.text(font, line2,                            px + 5, py + 22, C_WHITE, false);

        if (prog >= 0) {
            int barX = px + 5;
            int barY = py + panH - 7;
            int barW = panW - 10;
            g.fill(barX, barY, barX + barW, barY + 3, 0xFF333355);
            // For example, barW=150 and prog=40 give a 60 px fill.
            int fill  = (int)(barW * (prog / 100f));
            if (fill > 0) {
                int barC = lerpColor(0xFF4A4AFF, 0xFF00FFCC, prog / 100f);
                g.fill(barX, barY, barX + fill, barY + 3, barC);
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private static void drawSpeaker(GuiGraphicsExtractor g, int x, int y) {
        // While live, the glow swings between 0.5 and 1 with pulseF; otherwise it stays dim at
        // 0.35.
        float glow = live ? (0.5f + pulseF * 0.5f) : 0.35f;
        int ic = lerpColor(0xFF4A4A8A, C_ACCENT, glow);
        int cc = lerpColor(0xFF3A3A70, C_PINK, glow * 0.6f);

        g.fill(x,   y+3, x+3, y+7, ic);
        g.fill(x+3, y+3, x+5, y+7, cc);
        g.fill(x+3, y+2, x+6, y+3, cc);
        g.fill(x+3, y+7, x+6, y+8, cc);

        // The two arcs fade in with the pulse: the inner one reaches alpha 180 and the outer one
        // 100.
        if (live && pulseF > 0.1f) {
            int wa  = (int)(pulseF * 180);
            int wc  = (wa << 24) | 0x7C6FFF;
            int wa2 = (int)(pulseF * 100);
            int wc2 = (wa2 << 24) | 0xFF6B8A;
            g.fill(x+7, y+3, x+8, y+7, wc);
            g.fill(x+8, y+2, x+9, y+8, wc2);
        }
    }

    private static void fillRounded(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        // Caps the radius at half the smaller side so opposite corners never overlap; for example,
        // h=3 gives r=1.
        r = Math.min(r, Math.min(w, h) / 2);
        // A full-height centre column and two side strips between the corners. Each corner row is
        // then filled from its cut to r.
        g.fill(x + r,     y,         x + w - r, y + h,     color);
        g.fill(x,         y + r,     x + r,     y + h - r, color);
        g.fill(x + w - r, y + r,     x + w,     y + h - r, color);
        int[] cuts = getRoundCuts(r);
        for (int dy = 0; dy < r; dy++) {
            int cut = cuts[dy];
            g.fill(x + cut,     y + dy,         x + r,     y + dy + 1, color);
            g.fill(x + w - r,   y + dy,         x + w-cut, y + dy + 1, color);
            g.fill(x + cut,     y + h-1-dy,     x + r,     y + h - dy, color);
            g.fill(x + w - r,   y + h-1-dy,     x + w-cut, y + h - dy, color);
        }
    }

    /**
     * Alpha is ignored and the result is always opaque, so callers that need translucency replace
     * the top byte.
     */
    private static int lerpColor(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int ar=(a>>16)&0xFF, ag=(a>>8)&0xFF, ab=a&0xFF;
        int br=(b>>16)&0xFF, bg=(b>>8)&0xFF, bb=b&0xFF;
        return 0xFF000000
                | ((int)(ar+(br-ar)*t) << 16)
                | ((int)(ag+(bg-ag)*t) << 8)
                |  (int)(ab+(bb-ab)*t);
    }

    /**
     * Drops one char at a time until the text plus ".." fits. At least one char is kept, so a very
     * small maxPx can still overflow.
     */
    private static String cropPx(Font font, String s, int maxPx) {
        if (font.width(s) <= maxPx) return s;
        while (s.length() > 1 && font.width(s + "..") > maxPx)
            s = s.substring(0, s.length() - 1);
        return s + "..";
    }
}

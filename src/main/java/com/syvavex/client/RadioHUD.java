/*
 * Draws the radio heads-up overlay each frame. A status banner appears while the ffmpeg or yt-dlp
 * tools are not ready. When PipManager is active it draws a picture-in-picture frame; otherwise it
 * draws a small now-playing card in the top-right corner. tick() advances the shared static
 * animation state (slide, icon pulse, wave bars) and render() only reads it, so tick must keep
 * running for the card to slide in and animate. nowName and live are written from outside, and an
 * empty nowName slides the card away.
 */
package com.syvavex.client;

import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.YoutubeSearch;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.opengl.GL11;

/**
 * Overlay fixo no canto superior direito da tela.
 * • embutido  quando só nowName está definido externamente
 * • PiP  enquanto o PipManager estiver ativo
 * Também mostra um banner enquanto ffmpeg/yt-dlp não estão prontos.
 */
public class RadioHUD {

    /** Atualizado externamente com o título do stream. */
    public static volatile String nowName = "";

    /** true enquanto o stream ESTÁ SENDO TOCADO; false = pausado/silêncio. */
    public static volatile boolean live = false;

    /**
     * Counts calls to tick(); it sets the pulse phase and, on every fourth tick, when the wave
     * bars get new heights.
     */
    private static int   tick = 0;

    // slide-in progress (0=escondido  1=visível)
    private static float slideF = 0f;

    // pulse do ícone e wave
    private static float   pulseF   = 0f;
    /**
     * Wave bar heights in the 0..1 range, scaled to at most 8 px in render; the starting values
     * give a symmetric shape before the first update.
     */
    private static final float[] waveCur = {0.3f, 0.7f, 1.0f, 0.7f, 0.3f};

    /**
     * Must stay a power of two, because the table index is wrapped with a mask of SIN_STEPS - 1
     * rather than a modulo.
     */
    private static final int   SIN_STEPS = 64;
    private static final float[] SIN_TABLE = new float[SIN_STEPS];
    static {
        // Stores sine shifted into 0..1, for example i = 16 gives sin(pi/2) * 0.5 + 0.5 = 1.0 and
        // i = 48 gives 0.0.
        for (int i = 0; i < SIN_STEPS; i++)
            SIN_TABLE[i] = (float)((Math.sin(i * 2 * Math.PI / SIN_STEPS) * 0.5 + 0.5));
    }
    /**
     * Fixed seed, so the wave bars follow the same pseudo-random sequence on every launch.
     */
    private static int lcgState = 0x12345678;
    /**
     * Linear congruential step relying on int wraparound; the unsigned shift and 15-bit mask,
     * divided by 0x7FFF, give a value from 0 to 1 inclusive.
     */
    private static float nextRand() {
        lcgState = lcgState * 1664525 + 1013904223;
        return ((lcgState >>> 1) & 0x7FFF) / (float) 0x7FFF;
    }

    // layout overlay embutido (modo sem PiP)
    private static final int W_TEXT = 120;
    private static final int H_TEXT = 22;
    /**
     * Also used for the default PiP position and the download banner's offset from the screen
     * edges.
     */
    private static final int MARGIN = 6;

    // cores
    private static final int C_BG     = 0xD00D0D1A;
    private static final int C_BORDER = 0xFF252540;
    private static final int C_ACCENT = 0xFF7C6FFF;
    private static final int C_PINK   = 0xFFFF6B8A;
    // cores para ON/OFF  verde=tocando, amarelo=pausado
    private static final int C_GREEN  = 0xFF4ADE80;   // verde  #4ADE80
    private static final int C_YELLOW = 0xFFFFD166;   // amarelo #FFD166

    private static final int C_WHITE  = 0xFFFFFFFF;

    /**
     * Eases slideF 20% of the remaining distance per call: from hidden it goes 0.2, 0.36, 0.488,
     * and so on toward 1.
     */
    public static void tick() {
        tick++;
        float target = nowName.isEmpty() ? 0f : 1f;
        slideF += (target - slideF) * 0.20f;
        if (live) {
            // (int)(tick * 0.20) moves one table step every 5 ticks, so a full pulse cycle takes
            // 64 * 5 = 320 ticks.
            pulseF = SIN_TABLE[(int)(tick * 0.20) & (SIN_STEPS - 1)];
            // New bar heights land in 0.15..1.0, so a bar is never fully flat while live.
            if (tick % 4 == 0) {
                for (int i = 0; i < waveCur.length; i++)
                    waveCur[i] = 0.15f + nextRand() * 0.85f;
            }
        } else {
            // When paused, the pulse decays 15% per tick toward 0 and the bars sink toward the
            // 0.15 floor instead of jumping there.
            pulseF += (0f - pulseF) * 0.15f;
            for (int i = 0; i < waveCur.length; i++)
                waveCur[i] += (0.15f - waveCur[i]) * 0.20f;
        }
    }

    // 
    //  PiP: posição padrão = canto inferior direito
    // 

    public static int defaultPipX(int sw) { return sw - PipManager.getPipW() - MARGIN; }
    /**
     * Bottom-right corner inset by MARGIN; PipManager gets this only as the fallback when it has
     * no stored position.
     */
    public static int defaultPipY(int sh) { return sh - PipManager.getPipH() - MARGIN; }

    //  render principal

    public static void render(int sw, int sh) {
        renderDownloadBanner(sw, sh);

        // Runs every frame, before the PiP position is read, so PipManager sees the current screen
        // size.
        PipManager.updateDefault(sw, sh);

        // PiP visual  só renderiza se o jogador NÃO está na RadioScreen
        // (a tela já desenha o PiP via renderInScreen; dobrar causaria dois)
        net.minecraft.client.Minecraft mcScreen = net.minecraft.client.Minecraft.func_71410_x();
        boolean inRadioScreen = mcScreen.field_71462_r instanceof RadioScreen;
        if (!inRadioScreen && PipManager.isActive()) {
            int pw  = PipManager.getPipW();
            int ph  = PipManager.getPipH();
            int defX = defaultPipX(sw);
            int defY = defaultPipY(sh);
            int px   = PipManager.getPipX(defX);
            int py   = PipManager.getPipY(defY);

            // The border is a rectangle 2 px larger on each side, drawn under the black backing.
            fillRect(px - 2, py - 2, pw + 4, ph + 4, C_BORDER);
            fillRect(px, py, pw, ph, 0xFF000000);
            PipManager.renderInScreen(px, py, pw, ph);
        }

        // PiP ativo  overlay embutido fica oculto
        if (PipManager.isActive()) return;

        // 
        //  Overlay embutido (sem PiP)
        // 
        if (slideF < 0.01f) return;

        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer fr = mc.field_71466_p;

        int W = W_TEXT, H = H_TEXT;
        // Slides the card past the right edge: at slideF 0 the offset is 120 + 6 + 4 = 130, so wx
        // = sw + 4 and the card is off-screen; at 1 it sits MARGIN from the edge.
        int offX = (int)((1f - slideF) * (W + MARGIN + 4));
        int wx   = sw - W - MARGIN + offX;
        int wy   = MARGIN;

        // At full slide this is 208 (0xD0), the card's translucent background alpha.
        int bgA = (int)(slideF * 208);
        fillRect(wx, wy, W, H, (bgA << 24) | 0x0D0D1A);
        // The border rectangle covers the background just drawn, so the next line fills the
        // background again and leaves only a 1 px frame.
        fillRect(wx - 1, wy - 1, W + 2, H + 2, C_BORDER);
        fillRect(wx, wy, W, H, (bgA << 24) | 0x0D0D1A);

        // One-pixel gradient strip along the top edge, one 1x1 quad per column.
        for (int i = 0; i < W; i++)
            fillRect(wx + i, wy, 1, 1, lerpColor(C_ACCENT, C_PINK, (float)i / W));

        int cx = wx + 5, cy = wy + (H - 10) / 2;
        drawSpeaker(cx, cy);

        int bx = cx + 13, by = wy + H / 2;
        for (int i = 0; i < waveCur.length; i++) {
            // Bars are at least 1 px tall, for example 0.15 gives 1 px and 1.0 gives 8 px; they
            // are 2 px wide on a 3 px pitch, centred on by.
            int bh = Math.max(1, (int)(waveCur[i] * 8));
            fillRect(bx + i * 3, by - bh / 2, 2, bh,
                lerpColor(C_ACCENT, C_PINK, (float)i / (waveCur.length - 1)));
        }

        int dotColor = live ? C_GREEN : C_YELLOW;
        int dotA = (int)(slideF * 200);
        // Masking the colour drops its opaque alpha, so the dot fades with the slide.
        fillRect(wx + W - 6, wy + H / 2 - 2, 3, 3, (dotA << 24) | (dotColor & 0xFFFFFF));

        int tx    = bx + 18;
        // tx - wx = 5 + 13 + 18 = 36, so the title gets 120 - 36 - 4 = 80 px.
        int textW = W - (tx - wx) - 4;
        String name = cropPx(fr, nowName, textW);
        int textAlpha = (int)(slideF * 255);

        // fillRect turns blending off when it finishes, so blending is turned on again here for
        // the fading title text.
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        int nameColor = (textAlpha << 24) | 0xFFFFFF;
        fr.func_78276_b(name, tx, wy + (H - 8) / 2, nameColor);
        GlStateManager.func_179084_k();
    }

    // 
    //  Banner de download (mostrado enquanto ffmpeg/yt-dlp são baixados)
    // 

    private static void renderDownloadBanner(int sw, int sh) {
        boolean ffmpegReady = FfmpegManager.isReady();
        boolean ytdlpReady  = YoutubeSearch.isReady();
        // The banner appears while either tool is still not ready.
        if (ffmpegReady && ytdlpReady) return;

        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer fr = mc.field_71466_p;

        // linhas de status
        String line1 = ffmpegReady ? "\u00a7a\u2714 ffmpeg pronto"
                                   : "\u00a7e\u2b07 " + FfmpegManager.status;
        String line2 = ytdlpReady  ? "\u00a7a\u2714 yt-dlp pronto"
                                   : "\u00a7e\u2b07 " + YoutubeSearch.dlStatus;

        // barra de progresso do primeiro download ativo (ffmpeg tem prioridade)
        int prog = (!ffmpegReady ? FfmpegManager.progress : YoutubeSearch.progress);

        int panW = 160, panH = prog >= 0 ? 38 : 30;
        int px = MARGIN;
        // Bottom-left corner, opposite the default PiP position.
        int py = sh - panH - MARGIN;

        // fundo
        fillRect(px - 1, py - 1, panW + 2, panH + 2, C_BORDER);
        fillRect(px, py, panW, panH, 0xCC0D0D1A);

        fr.func_78276_b("\u00a7b\ud83d\udcfb RadioMC \u00a77\u2014 baixando...", px + 5, py + 4, C_WHITE);
        fr.func_78276_b(line1, px + 5, py + 14, C_WHITE);
        fr.func_78276_b(line2, px + 5, py + 22, C_WHITE);

        // mini barra de progresso (só quando % conhecida)
        if (prog >= 0) {
            int barX = px + 5, barY = py + panH - 7;
            int barW = panW - 10;
            fillRect(barX, barY, barW, 3, 0xFF333355);
            // For example progress 50 on a 150 px bar fills 75 px.
            int fill = (int)(barW * (prog / 100.0f));
            if (fill > 0)
                fillRect(barX, barY, fill, 3,
                    lerpColor(0xFF4A4AFF, 0xFF00FFCC, prog / 100.0f));
        }
    }

    // 
    //  Speaker
    // 

    private static void drawSpeaker(int x, int y) {
        // While live, glow swings between 0.5 and 1.0 with the pulse; when paused it stays fixed
        // at 0.35.
        float glow = live ? 0.50f + pulseF * 0.50f : 0.35f;
        int ic = lerpColor(0xFF4A4A8A, C_ACCENT, glow);
        int cc = lerpColor(0xFF3A3A70, C_PINK,   glow * 0.6f);

        fillRect(x,     y + 3, 3, 4, ic);
        fillRect(x + 3, y + 3, 2, 4, cc);
        fillRect(x + 3, y + 2, 3, 1, cc);
        fillRect(x + 3, y + 7, 3, 1, cc);

        // The two sound arcs only show while live with a visible pulse; their alpha peaks at 180
        // and 100.
        if (live && pulseF > 0.1f) {
            int wa = (int)(pulseF * 180);
            int wc = (wa << 24) | 0x7C6FFF;
            int wa2 = (int)(pulseF * 100);
            int wc2 = (wa2 << 24) | 0xFF6B8A;
            fillRect(x + 7, y + 3, 1, 4, wc);
            fillRect(x + 8, y + 2, 1, 6, wc2);
        }
    }

    // 
    //  Primitivas GL
    //
    //   Retângulo sólido em immediate mode com GL_QUADS, textura desabilitada.
    // 

    private static void fillRect(int x, int y, int w, int h, int color) {
        float a = (color >> 24 & 0xFF) / 255f;
        float r = (color >> 16 & 0xFF) / 255f;
        float g = (color >>  8 & 0xFF) / 255f;
        float b = (color       & 0xFF) / 255f;

        // Texturing is turned off so the quad gets the flat colour; the finally block restores a
        // white colour, blending off and texturing on, so later textured draws such as font text
        // are not tinted.
        GlStateManager.func_179090_x();   // desabilita textura
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179131_c(r, g, b, a);

        try {
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2f(x,     y);
            GL11.glVertex2f(x,     y + h);
            GL11.glVertex2f(x + w, y + h);
            GL11.glVertex2f(x + w, y);
            GL11.glEnd();
        } finally {
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            GlStateManager.func_179084_k();
            GlStateManager.func_179098_w();   // reabilita textura
        }
    }

    // 
    //  Helpers
    // 

    private static int lerpColor(int a, int b, float t) {
        // Input alphas are ignored and the result is always opaque; for example, the accent to
        // pink red channel at t = 0.5 is 124 + (255 - 124) * 0.5 = 189.
        t = Math.max(0f, Math.min(1f, t));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab2 = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb  = b & 0xFF;
        return 0xFF000000
            | ((int)(ar + (br - ar) * t) << 16)
            | ((int)(ag + (bg - ag) * t) << 8)
            |  (int)(ab2 + (bb - ab2) * t);
    }

    /** Corta a string para caber em {@code maxPx} pixels, acrescentando "..". */
    private static String cropPx(FontRenderer fr, String s, int maxPx) {
        // Removes one character at a time until the text plus ".." fits, keeping at least one
        // character, so a very small maxPx can still return text wider than maxPx.
        if (fr.func_78256_a(s) <= maxPx) return s;
        while (s.length() > 1 && fr.func_78256_a(s + "..") > maxPx)
            s = s.substring(0, s.length() - 1);
        return s + "..";
    }
}

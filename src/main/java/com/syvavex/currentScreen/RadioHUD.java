/*
 * Draws a heads-up card for the current radio stream and, while ffmpeg or yt-dlp is not yet ready,
 * a download banner in the bottom-left corner. tick() advances the shared animation state:
 * slide-in progress, speaker pulse and equalizer bar heights. render() reads that state together
 * with the volatile nowName and live fields, which are written from outside this class. The card
 * has two layouts. With no video it is a compact row holding the name. With PipManager active, a
 * text row sits above the video area, and the video position can be stored by PipManager.
 */
package com.syvavex.currentScreen;

import com.syvavex.audio.FfmpegManager;
import com.syvavex.audio.YoutubeSearch;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public class RadioHUD {

    // ── Estado público ────────────────────────────────────────────────────────
    public static volatile String  nowName = "";
    public static volatile boolean live    = false;

    // ── Estado interno ────────────────────────────────────────────────────────
    private static int   tick   = 0;
    /**
     * Slide-in progress from 0 to 1; render draws nothing radio-related while it is below 0.01.
     */
    private static float slideF = 0f;
    private static float pulseF = 0f;
    /**
     * Five equalizer bar heights as fractions, scaled to at most 8 pixels when drawn.
     */
    private static final float[] waveCur = {0.30f, 0.70f, 1.00f, 0.70f, 0.30f};

    // ── Tabela de pré-cálculo de seno ────────────────────────────────────────
    private static final int SIN_STEPS = 64;
    /**
     * Holds sine remapped to the range 0..1 (index 0 gives 0.5, index 16 gives 1.0, index 48 gives
     * 0.0). The power-of-two size lets callers wrap an index with a mask of 63.
     */
    private static final float[] SIN_TABLE = new float[SIN_STEPS];
    static {
        for (int i = 0; i < SIN_STEPS; i++)
            SIN_TABLE[i] = (float)(Math.sin(i * 2 * Math.PI / SIN_STEPS) * 0.5 + 0.5);
    }

    // ── LCG para randomização determinística ─────────────────────────────────
    private static int lcgState = 0x12345678;
    private static float nextRand() {
        // The int arithmetic wraps modulo 2^32, so overflow is part of the generator.
        lcgState = (lcgState * 1664525 + 1013904223);
        // Drops the lowest bit, keeps 15 bits and divides by 32767, giving a value in 0..1.
        return (lcgState >>> 1 & 0x7FFF) / 32767f;
    }

    // ── Cache de bordas arredondadas (Pitágoras precomputado por raio) ───────
    private static int  sqrtCacheR   = -1;
    private static int[] sqrtCacheCut = null;

    /**
     * Returns, for each row of a corner of radius r, how many pixels that row is inset. For r=4
     * the rows give sqrt(7), sqrt(12), sqrt(15) and sqrt(16), which round to 3, 3, 4 and 4, so the
     * cuts are {1,1,0,0}. Only the last radius is kept, so alternating radii rebuild the array.
     */
    private static int[] getRoundCuts(int r) {
        if (r == sqrtCacheR && sqrtCacheCut != null) return sqrtCacheCut;
        sqrtCacheR   = r;
        sqrtCacheCut = new int[r];
        for (int dy = 0; dy < r; dy++)
            sqrtCacheCut[dy] = r - (int)Math.round(Math.sqrt((double)r * r - (double)(r - 1 - dy) * (r - 1 - dy)));
        return sqrtCacheCut;
    }

    // ── Tamanhos ─────────────────────────────────────────────────────────────
    // Quando nenhum vídeo: compacto — só nome da rádio
    // Quando vídeo ativo:  linha de texto em cima, player embaixo
    private static final int W_TEXT = 110;   // largura sem vídeo
    private static final int H_TEXT = 22;    // altura sem vídeo
    private static final int PAD    = 4;
    private static final int MARGIN = 6;
    private static final int R      = 4;

    // ── Paleta ────────────────────────────────────────────────────────────────
    private static final int C_BG      = 0xD0_0D0D1A;
    private static final int C_BORDER  = 0xFF_252540;
    private static final int C_ACCENT  = 0xFF_7C6FFF;
    private static final int C_PINK    = 0xFF_FF6B8A;
    private static final int C_GREEN   = 0xFF_4ADE80;
    private static final int C_YELLOW  = 0xFF_FFD166;
    private static final int C_WHITE   = 0xFF_FFFFFF;
    private static final int C_ALT     = 0xAA_222244;

    public static void tick() {
        tick++;
        float target = nowName.isEmpty() ? 0f : 1f;
        // Each tick closes 20% of the remaining gap, so from 0 the values run 0.2, 0.36, 0.488 and
        // so on.
        slideF += (target - slideF) * 0.20f;

        if (live) {
            // tick*0.2 is truncated, so the index advances once every 5 ticks and a full cycle
            // takes 320 ticks.
            pulseF = SIN_TABLE[(int)(tick * 0.2) & (SIN_STEPS - 1)];
            // New random heights in 0.15..1.0 every fourth tick only, so the bars change at a
            // readable rate.
            if (tick % 4 == 0)
                for (int i = 0; i < waveCur.length; i++)
                    waveCur[i] = 0.15f + nextRand() * 0.85f;
        } else {
            // When not live, the pulse decays 15% per tick toward 0 and the bars settle toward the
            // 0.15 floor.
            pulseF += (0f - pulseF) * 0.15f;
            for (int i = 0; i < waveCur.length; i++)
                waveCur[i] += (0.15f - waveCur[i]) * 0.20f;
        }
    }

    /**
     * Uses the same width formula as the video card in render, so the default video card sits
     * flush against the right margin.
     */
    public static int defaultPipX(int sw) { return sw - (PipManager.getPipW() + PAD * 2) - MARGIN; }
    public static int defaultPipY() { return 32; }

    public static void render(class_332 g, int sw, int sh) {
        // Barra de download sempre primeiro (aparece até os downloads terminarem)
        renderDownloadBanner(g, sw, sh);

        // Nada de rádio para mostrar
        if (slideF < 0.01f) return;

        boolean hasVideo = PipManager.isActive();
        class_327 font = class_310.method_1551().field_1772;

        // ── Dimensões do card total (imagem + texto) ──────────────────────────
        int pw      = PipManager.getPipW();
        int ph      = PipManager.getPipH();
        int W_VID   = pw + PAD * 2;          // largura card com vídeo
        int H_VID   = ph + PAD * 2 + H_TEXT; // altura: texto em cima, vídeo embaixo
        int W       = hasVideo ? W_VID : W_TEXT;
        int H       = hasVideo ? H_VID : H_TEXT;
        int defX    = sw - W - MARGIN;
        int defY    = MARGIN;
        // Pushes the card right while slideF is below 1. At slideF 0 the shift is W+MARGIN+4,
        // which is past the screen edge. With W=110 and slideF 0.5 it is 60 pixels.
        int offX    = (int)((1f - slideF) * (W + MARGIN + 4));

        // ── Posição: com vídeo posicionado, PipManager define X e Y ──────────
        int wx, wy;
        // A result of -1 from the probe call signals that no stored position exists. The
        // stored-position branch ignores offX, so that card does not slide.
        if (hasVideo && PipManager.getPipX(-1) >= 0) {
            // PipManager guarda a posição da imagem; o texto fica acima dela
            // textoY = imgY - H_TEXT - PAD
            wx = PipManager.getPipX(defX);
            // The stored Y belongs to the image, so the card top goes H_TEXT+PAD above it.
            wy = PipManager.getPipY(defY) - H_TEXT - PAD;
        } else {
            wx = defX + offX;
            wy = defY;
        }

        // Borda e fundo
        fillRounded(g, wx - 1, wy - 1, W + 2, H + 2, R + 1, C_BORDER);
        // At full slide the alpha is 208 (0xD0), which matches the alpha in C_BG.
        int bgA = (int)(slideF * 208f);
        fillRounded(g, wx, wy, W, H, R, (bgA << 24) | 0x0D0D1A);

        // Linha neon no topo
        for (int i = R; i < W - R; i++)
            g.method_25294(wx + i, wy, wx + i + 1, wy + 1,
                    lerpColor(C_ACCENT, C_PINK, (float)i / W));

        // ── Linha do texto (sempre no topo do card total) ─────────────────────
        int rowH = H_TEXT;
        int cx = wx + PAD + 1;
        // The compact layout centers the 10-pixel speaker: (22-10)/2 = 6.
        int cy = wy + (hasVideo ? PAD + 2 : (H - 10) / 2);

        drawSpeaker(g, cx, cy);

        // Leaves room for the 9-pixel-wide speaker before the bars.
        int bx = cx + 13;
        int by = wy + (hasVideo ? rowH / 2 : H / 2);
        for (int i = 0; i < waveCur.length; i++) {
            // Heights have a 1-pixel minimum; 0.15 gives 1 pixel and 1.0 gives 8. Each bar is
            // centered on by.
            int bh = Math.max(1, (int)(waveCur[i] * 8f));
            g.method_25294(bx + i * 3, by - bh / 2, bx + i * 3 + 2, by - bh / 2 + bh,
                    lerpColor(C_ACCENT, C_PINK, (float)i / (waveCur.length - 1)));
        }

        int dotColor = live ? C_GREEN : C_YELLOW;
        int dotA     = (int)(slideF * 200f);
        // A 3x3 status dot centered vertically on the text row, green when live and yellow
        // otherwise, with alpha capped at 200.
        g.method_25294(wx + W - PAD - 2, wy + (hasVideo ? rowH : H) / 2 - 2,
                wx + W - PAD + 1, wy + (hasVideo ? rowH : H) / 2 + 1,
                (dotA << 24) | (dotColor & 0xFFFFFF));

        if (hasVideo) {
            // ── Vídeo: logo abaixo da linha de texto ──────────────────────────
            int vx = wx + PAD;
            int vy = wy + rowH + PAD;

            // A black fill keeps the video area dark until PipManager draws a frame.
            g.method_25294(vx, vy, vx + pw, vy + ph, 0xFF000000);
            PipManager.renderInHud(g, vx, vy, pw, ph);
            // "Loading..." só aparece enquanto não há frame
            if (!PipManager.hasFrame()) {
                int loadingW = font.method_1727("Loading...");
                // Uses 8 as the text height to center the placeholder vertically.
                g.method_51433(font, "Loading...", vx + (pw - loadingW) / 2, vy + (ph - 8) / 2, C_YELLOW, false);
            }
        } else {
            // ── Sem vídeo: nome da rádio na linha ao lado do speaker ──────────
            int tx = bx + 18;
            // Largura disponível: até a margem direita com padding
            int textW = W - (tx - wx) - PAD;
            // In the compact card tx is wx+36, so the name gets 110-36-4 = 70 pixels.
            String name = cropPx(font, nowName, textW);
            int textAlpha = (int)(slideF * 255f);
            // The name fades in with slideF, reaching alpha 255 at full slide.
            g.method_51433(font, name, tx, wy + (H - 8) / 2, (textAlpha << 24) | 0xFFFFFF, false);
        }
    }

    // ── Barra de download (canto inferior-esquerdo, desaparece ao terminar) ─

    private static void renderDownloadBanner(class_332 g, int sw, int sh) {
        boolean ffmpegReady = FfmpegManager.isReady();
        boolean ytdlpReady  = YoutubeSearch.isReady();
        // The banner disappears only once both tools report ready.
        if (ffmpegReady && ytdlpReady) return;

        class_327 font = class_310.method_1551().field_1772;

        // Status de cada componente
        String line1 = ffmpegReady ? "§a✔ ffmpeg pronto"
                : "§e⬇ " + FfmpegManager.status;
        String line2 = ytdlpReady  ? "§a✔ yt-dlp pronto"
                : "§e⬇ " + YoutubeSearch.dlStatus;

        // Progresso: mostra o da ferramenta ainda pendente
        int prog = !ffmpegReady ? FfmpegManager.progress : YoutubeSearch.progress;

        int panW = 160;
        // A non-negative progress adds 8 pixels for the bar; a negative value hides it.
        int panH = (prog >= 0) ? 38 : 30;
        int px   = MARGIN;
        // Anchored to the bottom-left corner with MARGIN on each side.
        int py   = sh - panH - MARGIN;

        fillRounded(g, px - 1, py - 1, panW + 2, panH + 2, R + 1, C_BORDER);
        fillRounded(g, px, py, panW, panH, R, 0xCC_0D0D1A);

        g.method_51433(font, "§b📻 SyvaVex §7— baixando...", px + 5, py + 4, C_WHITE, false);
        g.method_51433(font, line1, px + 5, py + 14, C_WHITE, false);
        g.method_51433(font, line2, px + 5, py + 22, C_WHITE, false);

        if (prog >= 0) {
            int barX = px + 5, barY = py + panH - 7, barW = panW - 10;
            g.method_25294(barX, barY, barX + barW, barY + 3, 0xFF_333355);
            // The bar is 150 pixels wide, so 40% progress fills 60 of them.
            int fill = (int)(barW * (prog / 100f));
            // Zero-width fills are skipped.
            if (fill > 0) g.method_25294(barX, barY, barX + fill, barY + 3,
                    lerpColor(0xFF_4A4AFF, 0xFF_00FFCC, prog / 100f));
        }
    }

    // ── Alto-falante ──────────────────────────────────────────────────────────

    private static void drawSpeaker(class_332 g, int x, int y) {
        // While live, the glow follows the pulse between 0.5 and 1; otherwise it is a fixed dim
        // 0.35.
        float glow = live ? (0.5f + pulseF * 0.5f) : 0.35f;
        int ic = lerpColor(0xFF_4A4A8A, C_ACCENT, glow);
        int cc = lerpColor(0xFF_3A3A70, C_PINK,   glow * 0.6f);
        g.method_25294(x,     y + 3, x + 3, y + 7, ic);
        g.method_25294(x + 3, y + 3, x + 5, y + 7, cc);
        g.method_25294(x + 3, y + 2, x + 6, y + 3, cc);
        g.method_25294(x + 3, y + 7, x + 6, y + 8, cc);
        // The two sound-wave strokes appear only while live and the pulse is above 0.1, with alpha
        // scaled by the pulse.
        if (live && pulseF > 0.1f) {
            int wa = (int)(pulseF * 180f);
            g.method_25294(x + 7, y + 3, x + 8, y + 7, (wa << 24) | 0x7C6FFF);
            int wa2 = (int)(pulseF * 100f);
            g.method_25294(x + 8, y + 2, x + 9, y + 8, (wa2 << 24) | 0xFF6B8A);
        }
    }

    // ── Primitivos ────────────────────────────────────────────────────────────

    private static void fillRounded(class_332 g, int x, int y, int w, int h, int r, int color) {
        // Clamps the radius to half the shorter side so opposite corners never overlap; w=h=6 with
        // r=4 becomes r=3.
        r = Math.min(r, Math.min(w, h) / 2);
        // Three rectangles cover everything except the four corner squares, which the loop fills
        // row by row.
        g.method_25294(x + r, y,     x + w - r, y + h,     color);
        g.method_25294(x,     y + r, x + r,     y + h - r, color);
        g.method_25294(x + w - r, y + r, x + w, y + h - r, color);
        int[] cuts = getRoundCuts(r);
        for (int dy = 0; dy < r; dy++) {
            int cut = cuts[dy];
            // For each corner row, the pixels from the cut up to the radius are filled, mirrored
            // into all four corners.
            g.method_25294(x + cut,         y + dy,         x + r,     y + dy + 1,     color);
            g.method_25294(x + w - r,       y + dy,         x + w - cut, y + dy + 1,   color);
            g.method_25294(x + cut,         y + h - 1 - dy, x + r,     y + h - dy,    color);
            g.method_25294(x + w - r,       y + h - 1 - dy, x + w - cut, y + h - dy,  color);
        }
    }

    private static int lerpColor(int a, int b, float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        int ar=(a>>16)&0xFF, ag=(a>>8)&0xFF, ab=a&0xFF;
        int br=(b>>16)&0xFF, bg=(b>>8)&0xFF, bb=b&0xFF;
        // The alpha of a and b is ignored and the result is always opaque. Channels are truncated,
        // so halfway from 0x7C to 0xFF gives 189.
        return 0xFF000000
                | ((int)(ar+(br-ar)*t)<<16)
                | ((int)(ag+(bg-ag)*t)<<8)
                | (int)(ab+(bb-ab)*t);
    }

    private static String cropPx(class_327 font, String s, int maxPx) {
        // Strings that already fit are returned unchanged. Otherwise characters are dropped from
        // the end until the string plus ".." fits. The loop stops at one character, so a very
        // small maxPx can still overflow.
        if (font.method_1727(s) <= maxPx) return s;
        while (s.length() > 1 && font.method_1727(s + "..") > maxPx)
            s = s.substring(0, s.length() - 1);
        return s + "..";
    }
}

// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package com.mojang.blaze3d.platform;

/** Pixels in memory, ABGR as in the game. */
public class NativeImage implements AutoCloseable {
    /**
     * The format and calloc arguments are ignored: pixels sit in a zeroed Java array, where the
     * game allocates native memory by format.
     */
    public enum Format { RGBA }

    private final int width, height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean calloc) {
        this.width = width; this.height = height; this.pixels = new int[width * height];
    }

    public int getWidth()  { return width; }
    public int getHeight() { return height; }
    public int getPixelABGR(int x, int y) { return pixels[y * width + x]; }
    public void setPixelABGR(int x, int y, int abgr) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        pixels[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int py = y; py < y + h; py++) for (int px = x; px < x + w; px++) setPixelABGR(px, py, abgr);
    }

    @Override public void close() { pixels = null; }
}

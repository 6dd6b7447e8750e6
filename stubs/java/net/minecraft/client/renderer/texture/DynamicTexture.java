// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

/** The "GPU" copy is a BufferedImage, refreshed from the NativeImage by upload(). */
public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public void upload() {
        BufferedImage img = new BufferedImage(pixels.getWidth(), pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < pixels.getHeight(); y++)
            for (int x = 0; x < pixels.getWidth(); x++) {
                int c = pixels.getPixelABGR(x, y);
                img.setRGB(x, y, (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF));
            }
        uploaded = img;
    }

    public BufferedImage image() { return uploaded; }

    /**
     * The game's close also frees the NativeImage; this one leaves it open.
     */
    @Override public void close() { uploaded = null; }
}

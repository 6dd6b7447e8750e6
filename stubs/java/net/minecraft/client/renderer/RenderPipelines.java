// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.client.renderer;

/** Pipelines are names here: the stand-in draws with java.awt, not with a GPU. */
public final class RenderPipelines {
    private RenderPipelines() {}
    public static final String GUI_TEXTURED = "gui_textured";
}

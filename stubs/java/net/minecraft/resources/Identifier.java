// Stand-in for Minecraft (host program, not served by any reachable registry): only what SyvaVex calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /** As in the game, a path holds only a-z, 0-9 and / . _ - (anything else is refused). */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Unlike the game, the namespace is not checked here.
        if (!path.matches("[a-z0-9/._-]*")) throw new IllegalArgumentException("Invalid path in identifier: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }
    @Override public String toString() { return namespace + ":" + path; }
}

// Stand-in for Fabric Loader (host program, not served by any reachable registry): only what SyvaVex calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

/*
 * Fabric common entry point that hands all mod setup to JaltaLix.init.
 */
package net.norterio.jaltalix.fabric;

import net.norterio.jaltalix.JaltaLix;
import net.fabricmc.api.ModInitializer;

public class JaltaLixFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        JaltaLix.init();
    }
}

/*
 * Final subclass whose only constructor is private, passing parent and config directory upward.
 */
package jaltalix;

import net.minecraft.class_437;

@Deprecated
public final class ConfigScreen extends AbstractConfigScreen {
    private ConfigScreen(class_437 parent, String configDir) {
        super(parent, configDir);
    }
}

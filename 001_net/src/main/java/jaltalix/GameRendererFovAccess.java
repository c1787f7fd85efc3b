/*
 * Casts the renderer to the GameRendererFovInvoker mixin interface and forwards camera, tickDelta
 * and changingFov to its invoker, returning that value.
 */
package jaltalix;

import net.norterio.jaltalix.mixin.GameRendererFovInvoker;
import net.minecraft.class_4184;
import net.minecraft.class_757;

public final class GameRendererFovAccess {
    private GameRendererFovAccess() {
    }

    public static float getFov(class_757 gameRenderer, class_4184 camera, float tickDelta, boolean changingFov) {
        return ((GameRendererFovInvoker) gameRenderer).jaltalix$invokeGetFov(camera, tickDelta, changingFov);
    }
}

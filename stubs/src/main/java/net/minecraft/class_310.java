package net.minecraft;

import java.util.Optional;
import java.util.concurrent.Executor;

/**
 * Stand-in for Minecraft's class_310 (MinecraftClient): holds the player, world, options, window and current screen
 * that the host sets; setScreen opens a screen (fills its client, font and size, then runs its init) or closes it.
 */
public class class_310 implements Executor {
    private static class_310 instance;
    private final class_1041 window = new class_1041();
    private final class_1060 textures = new class_1060();
    private final class_4599 buffers = new class_4599();
    private final class_10442 itemModels = new class_10442();
    public class_239 field_1765;
    public final class_312 field_1729 = new class_312();
    public class_315 field_1690 = new class_315();
    public class_327 field_1772 = new class_327();
    public class_437 field_1755;
    public class_636 field_1761;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_757 field_1773 = new class_757();
    /** Host side: the entity render dispatcher (with the player renderer) the host made. */
    public class_898 entityRenderDispatcher;

    public static class_310 method_1551() { return instance == null ? instance = new class_310() : instance; }
    public class_1041 method_22683() { return window; }
    public class_1060 method_1531() { return textures; }
    public class_1297 method_1560() { return field_1724; }
    public class_276 method_1522() { return null; }
    /** The resource manager: the mods' assets on the class path ({@code assets/NAMESPACE/PATH}). */
    public class_3300 method_1478() { return id -> Optional.ofNullable(class_310.class.getResource("/assets/" + id.toString().replace(':', '/'))).map(class_3298::new); }
    public class_4599 method_22940() { return buffers; }
    public class_10442 method_65386() { return itemModels; }
    public class_898 method_1561() { return entityRenderDispatcher; }
    public class_9779 method_61966() { return paused -> 1.0f; }
    public void execute(Runnable task) { task.run(); }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) return;
        screen.field_22787 = this;
        screen.field_22793 = field_1772;
        screen.field_22789 = window.method_4486();
        screen.field_22790 = window.method_4502();
        screen.method_41843();
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_1657 (PlayerEntity): no game logic; sendMessage goes nowhere unless a host overrides it. */
public abstract class class_1657 extends class_1309 {
    private final class_1656 abilities = new class_1656();

    public class_1656 method_31549() { return abilities; }
    /**
     * Always 1 and baseTime is ignored; Minecraft's value rises from 0 to 1 after an attack.
     */
    public float method_7261(float baseTime) { return 1; }
    public void method_7353(class_2561 message, boolean overlay) {}
}

package net.minecraft;

/** Stand-in for Minecraft's class_2338 (BlockPos): integer block coordinates. */
public class class_2338 {
    private final int x, y, z;

    private class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static class_2338 method_49638(class_2374 pos) {
        // Only a class_243 works here; any other class_2374 throws ClassCastException, unlike
        // Minecraft's.
        class_243 v = (class_243) pos;
        return new class_2338((int) Math.floor(v.field_1352), (int) Math.floor(v.field_1351), (int) Math.floor(v.field_1350));
    }

    public class_2338 method_10074() { return new class_2338(x, y - 1, z); }
}

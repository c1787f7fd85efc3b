package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import java.util.List;

/** Stand-in for Minecraft's class_11661 (OrderedRenderCommandQueueImpl): only what the mod uses. */
public class class_11661 implements class_11659 {
    public class_11785 method_73529(int a) { return null; }
    public class_11785 method_73531(int a) { return null; }
    /**
     * This gives a new empty map on each call, where the game returns its stored batches.
     */
    public Int2ObjectAVLTreeMap<class_11788> method_73532() { return new Int2ObjectAVLTreeMap<>(); }
    public void method_73480(class_4587 a, class_811 b, int c, int d, int e, int[] f, List<class_777> g, class_1921 h, class_10444.class_10445 i) {}
}

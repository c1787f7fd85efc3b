/*
 * Subclass of class_11661 that sends each item-quad submission straight to class_918.method_62476
 * with the class_4597 given at construction, instead of handling it itself, and answers
 * method_73529 with the superclass's method_73531 for the same layer.
 */
package jaltalix;

import java.util.List;

import net.minecraft.class_10444;
import net.minecraft.class_11661;
import net.minecraft.class_11785;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_918;

final class ImmediateItemQueue extends class_11661 {

    private class_4597 bufferSource;

    ImmediateItemQueue(class_4597 bufferSource) {
        this.bufferSource = bufferSource;
    }

    @Override
    public final void method_73480(class_4587 posStack, class_811 ctx, int packedLight, int packedOverlay, int outline,
                             int[] quadColors, List<class_777> quads, class_1921 renderType, class_10444.class_10445 glint) {
        // Arguments go out in a different order than they arrive: ctx comes before posStack, and
        // the stored bufferSource is inserted third.
        class_918.method_62476(ctx, posStack, bufferSource, packedLight, packedOverlay, quadColors, quads, renderType, glint);
    }

    @Override
    public final class_11785 method_73529(int layer) {
        return super.method_73531(layer);
    }
}

package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for Minecraft's class_4587 (MatrixStack): a stack of position matrices. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f())); }

    public class_4665 method_23760() { return stack.peek(); }
    public void method_22903() { stack.push(new class_4665(new Matrix4f(stack.peek().matrix))); }
    public void method_22909() { stack.pop(); }
    /**
     * Only a position matrix is rotated, while Minecraft's entry also keeps and rotates a normal
     * matrix.
     */
    public void method_22907(Quaternionf rotation) { stack.peek().matrix.rotate(rotation); }
    public void method_46416(float x, float y, float z) { stack.peek().matrix.translate(x, y, z); }

    public static final class class_4665 {
        private final Matrix4f matrix;

        class_4665(Matrix4f matrix) { this.matrix = matrix; }

        public Matrix4f method_23761() { return matrix; }
    }
}

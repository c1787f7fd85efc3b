/*
 * Base for render passes that draw a mesh of type T: subclasses implement render and may override
 * onReset, while the static helpers upload JOML matrices to GL uniforms, build a model-view matrix
 * from pose, yaw, scale and an optional transform, and pick the front-face winding from a normal
 * matrix.
 */
package jaltalix;

import java.nio.FloatBuffer;

import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Base class for a render pass over a mesh, with helpers for
 * uploading matrices and choosing the front face.
 */
public abstract class ShaderPass<T extends ShadowRenderState> {
   private static final long NANOS_PER_SECOND = 1_000_000_000L;

   protected final T mesh;
   private static long lastTimeNanos = 0L;

   protected ShaderPass(T mesh) {
      this.mesh = mesh;
   }

   /** Renders this pass and returns whether it drew. */
   public abstract boolean render(class_4587 poseStack, Quaternionf cameraOrientation, int packedLight, float partialTick);

   /** Hook for subclasses; does nothing by default. */
   public void onReset() {
   }

   /**
    * The floats come from a MemoryStack frame that is released when the try block exits. JOML
    * writes column-major order, which matches transpose=false. The uniform is set on whichever
    * program is currently bound.
    */
   protected static void uploadMatrix4(int location, Matrix4f matrix) {
      try (MemoryStack stack = MemoryStack.stackPush()) {
         FloatBuffer buf = stack.mallocFloat(16);
         matrix.get(buf);
         GL20.glUniformMatrix4fv(location, false, buf);
      }
   }

   protected static void uploadMatrix3(int location, Matrix3f matrix) {
      try (MemoryStack stack = MemoryStack.stackPush()) {
         FloatBuffer buf = stack.mallocFloat(9);
         matrix.get(buf);
         GL20.glUniformMatrix3fv(location, false, buf);
      }
   }

   private static void init() {
   }

   /**
    * Yaw becomes a rotation of 360 - yaw degrees about Y, so yaw 90 turns by 270 degrees, and yaw
    * 0 skips the rotation. Rotation, then uniform scale, then the optional transform are
    * post-multiplied, so vertices get the transform applied first.
    */
   protected static Matrix4f computeModelMatrix(Matrix4f pose, float yaw, float scale, Matrix4f transform) {
      Matrix4f modelView = new Matrix4f(pose);
      if (yaw != 0.0F) {
         Quaternionf rot = new Quaternionf().rotationY((float)Math.toRadians((double)(360.0F - yaw)));
         modelView.rotate(rot);
      }

      modelView.scale(scale, scale, scale);
      if (transform != null) {
         modelView.mul(transform);
      }

      return modelView;
   }

   /**
    * A negative determinant means the matrix mirrors geometry, which reverses triangle winding;
    * for example scale (-1,1,1) gives -1, so clockwise becomes the front face.
    */
   protected static int getFrontFaceMode(Matrix3f normalMat) {
      float det = normalMat.determinant();
      return det < 0.0F ? GL11.GL_CW : GL11.GL_CCW;
   }

   protected static void applyFrontFace(Matrix3f normalMat) {
      GL11.glFrontFace(getFrontFaceMode(normalMat));
   }
}

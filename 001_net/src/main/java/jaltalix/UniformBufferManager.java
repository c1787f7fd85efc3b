package jaltalix;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.norterio.jaltalix.mixin.GlBufferAccessor;
import net.minecraft.class_10859;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

/**
 * Manages Iris UBOs (iris_DynamicTransforms + iris_Projection) for Lite shaders.
 *
 * <p>Builds its own ModelView/Proj matrix data and uploads it to
 * its own UBOs, which are then bound to the Iris block binding points.
 */
public final class UniformBufferManager
{
	private static final long NANOS_PER_SECOND = 1_000_000_000L;

	// ==================== Static State ====================

	private static long lastTickNanos = 0;

	/**
	 * -1 means no program has been set up. initProgram skips all queries while the same program id
	 * comes back.
	 */
	private static int currentProgram = -1;
	private static int spareBinding = 0;
	private static int spareOffset = 0;
	private static int spareSize = 0;


	// iris_DynamicTransforms UBO location
	private static int dynamicTransformsBinding = -1;
	/**
	 * Block sizes in bytes from GL_UNIFORM_BLOCK_DATA_SIZE. They size our buffers and the copy
	 * taken from the Iris buffer.
	 */
	private static int dynamicTransformsSize = 0;
	/**
	 * Byte offsets within the block from GL_UNIFORM_OFFSET. The value is -1 when the program lacks
	 * the member, and that member is then not written.
	 */
	private static int modelViewMatOffset = -1;
	private static int colorModulatorOffset = -1;
	private static int textureMatOffset = -1;
	private static int modelOffsetOffset = -1;

	// iris_Projection UBO location
	private static int projectionBinding = -1;
	private static int projectionSize = 0;
	private static int projMatOffset = -1;


	// ==================== Our Own UBOs ====================
	// We own these UBOs and manage their data directly.
	// Each draw call, uploadMatrices overwrites the data and re-binds them.
	private static int dynamicTransformsBuffer = 0;  // Our iris_DynamicTransforms UBO
	private static int projectionBuffer = 0;          // Our iris_Projection UBO
	private static int lastProjectionBufferId = 0;    // Track which Iris projection buffer we last replaced

	// ==================== Public Accessors ====================

	public static int getDynamicTransformsBinding() { return dynamicTransformsBinding; }
	public static int getModelViewMatOffset() { return modelViewMatOffset; }
	public static int getColorModulatorOffset() { return colorModulatorOffset; }
	public static int getProjectionBinding() { return projectionBinding; }
	/** Last Iris projection buffer ID that we replaced (0 if no replacement happened). */
	public static int getLastProjectionBufferId() { return lastProjectionBufferId; }
	/** Returns the UBO buffer ID last written by uploadMatrices. */
	private int getCurrentUniformBuffer() {
		return currentUniformBuffer;
	}

	public int currentUniformBuffer; // Our active UBO (set by uploadMatrices)

	// ==================== Program Context ====================

	/**
	 * Returns the location of the first of the given uniform names that the program has, or -1.
	 */
	public static int findUniformLocation(int program, String... names) {
		for (String name : names) {
			// glGetUniformLocation returns -1 for names the program lacks or does not use, so
			// names are tried in the given order.
			int loc = GL20.glGetUniformLocation(program, name);
			if (loc >= 0) return loc;
		}
		return -1;
	}

	private static int getUniformOffset(int program, String uniformName) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			int numUniforms = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
			IntBuffer lengthBuffer = stack.mallocInt(1);
			IntBuffer sizeBuffer = stack.mallocInt(1);
			for (int i = 0; i < numUniforms; i++) {
				// Linear search over the active uniforms. Names are read up to 256 characters, so
				// a longer name comes back cut and will not match.
				String name = GL20.glGetActiveUniform(program, i, 256, lengthBuffer, sizeBuffer);
				if (uniformName.equals(name)) {
					IntBuffer indices = stack.ints(i);
					IntBuffer offBuf = stack.mallocInt(1);
					// The result is the byte offset within the block, or -1 for a uniform outside
					// any block.
					GL31.glGetActiveUniformsiv(program, indices, GL31.GL_UNIFORM_OFFSET, offBuf);
					return offBuf.get(0);
				}
			}
		}
		return -1;
	}

	private static int getBufferHandle(class_10859 buffer) {
		// A missing buffer gives handle 0, which bindProjectionBuffer treats as unusable.
		if (buffer == null) return 0;
		return ((GlBufferAccessor) buffer).jaltalix$getHandle();
	}

	private static boolean bindProjectionBuffer() {
		if (projectionBinding < 0) return false;
		GpuBufferSlice slice = RenderSystem.getProjectionMatrixBuffer();
		if (slice == null) return false;
		GpuBuffer glBuf = slice.buffer();
		// Only a class_10859 exposes a GL handle through the accessor. Any other GpuBuffer leaves
		// the binding untouched and returns false.
		if (!(glBuf instanceof class_10859)) return false;
		int handle = getBufferHandle((class_10859) glBuf);
		if (handle <= 0) return false;
		// Binds only the slice's range, so the shader reads the matrix at the slice's offset
		// rather than at the buffer start.
		GL30.glBindBufferRange(GL31.GL_UNIFORM_BUFFER, projectionBinding, handle, slice.offset(), slice.length());
		return true;
	}

	/**
	 * Discovers UBO bindings and sizes for the given program.
	 * Does nothing if the program is the one set up last.
	 */
	public static void initProgram(int glProgram)
	{
		// Returns early for the same program; resetState forces the queries to run again.
		if (glProgram == currentProgram) return;
		currentProgram = glProgram;

		boolean debug = DebugFlags.isEnabled("prog_" + glProgram);

		// Probe uniform names; the results are not kept.
		findUniformLocation(glProgram, "iris_NormalMat", "NormalMat", "normalMatrix");
		findUniformLocation(glProgram, "tex", "Sampler0", "gtexture", "texture");
		findUniformLocation(glProgram, new String[]{"iris_LightmapTextureMatrix"});

		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer ib = stack.mallocInt(1);

			// iris_DynamicTransforms — bind index from glGetActiveUniformBlockiv
			int dtBlockIndex = GL31.glGetUniformBlockIndex(glProgram, "iris_DynamicTransforms");
			// -1 is GL_INVALID_INDEX read as a signed int, meaning the program has no such block.
			if (dtBlockIndex != -1) {
				// The binding point is read from the program, not assigned, so our buffer lands
				// where the shader expects its block.
				GL31.glGetActiveUniformBlockiv(glProgram, dtBlockIndex, GL31.GL_UNIFORM_BLOCK_BINDING, ib);
				dynamicTransformsBinding = ib.get(0);
				GL31.glGetActiveUniformBlockiv(glProgram, dtBlockIndex, GL31.GL_UNIFORM_BLOCK_DATA_SIZE, ib);
				dynamicTransformsSize = ib.get(0);

				// Members are looked up by their name qualified with the block name.
				modelViewMatOffset = getUniformOffset(glProgram, "iris_DynamicTransforms.ModelViewMat");
				colorModulatorOffset = getUniformOffset(glProgram, "iris_DynamicTransforms.ColorModulator");
				textureMatOffset = getUniformOffset(glProgram, "iris_DynamicTransforms.TextureMat");
				modelOffsetOffset = getUniformOffset(glProgram, "iris_DynamicTransforms.ModelOffset");

				// Allocate/reuse our own UBO buffer
				if (dynamicTransformsBuffer == 0) dynamicTransformsBuffer = GL15.glGenBuffers();
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, dynamicTransformsBuffer);
				GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, dynamicTransformsSize, GL15.GL_DYNAMIC_DRAW);
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);

				if (debug)
					System.out.printf("[JaltaLix] Lite prog=%d UBO DynTransforms: " +
						"bind=%d size=%d MV=%d Color=%d TexMat=%d Off=%d%n",
						glProgram, dynamicTransformsBinding, dynamicTransformsSize,
						modelViewMatOffset, colorModulatorOffset, textureMatOffset, modelOffsetOffset);
			} else {
				if (debug)
					System.err.println("[JaltaLix] Lite prog=" + glProgram + ": iris_DynamicTransforms block not found!");
			}

			// iris_Projection — same pattern as dynamic transforms
			int projIndex = GL31.glGetUniformBlockIndex(glProgram, "iris_Projection");
			if (projIndex != -1) {
				GL31.glGetActiveUniformBlockiv(glProgram, projIndex, GL31.GL_UNIFORM_BLOCK_BINDING, ib);
				projectionBinding = ib.get(0);
				GL31.glGetActiveUniformBlockiv(glProgram, projIndex, GL31.GL_UNIFORM_BLOCK_DATA_SIZE, ib);
				projectionSize = ib.get(0);

				projMatOffset = getUniformOffset(glProgram, "iris_ProjMat");

				// Allocate/reuse our own UBO buffer
				if (projectionBuffer == 0) projectionBuffer = GL15.glGenBuffers();
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, projectionBuffer);
				GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, projectionSize, GL15.GL_DYNAMIC_DRAW);
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);

				if (debug)
					System.out.printf("[JaltaLix] Lite prog=%d UBO Projection: bind=%d size=%d ProjMat=%d%n",
						glProgram, projectionBinding, projectionSize, projMatOffset);
			} else {
				// This program doesn't use iris_Projection
				projectionBinding = -1;
				// Clearing these makes uploadMatrices skip its own projection upload and makes
				// bindProjectionBuffer return false.
				projectionSize = 0;
				projMatOffset = -1;
				if (debug)
					System.err.println("[JaltaLix] Lite prog=" + glProgram + ": iris_Projection block not found!");
			}
		} catch (Exception e) {
			// A failure is only logged. Fields set before it keep their new values, and since
			// currentProgram is already set, this program is not queried again.
			System.err.println("[JaltaLix] Lite: UBO setup failed: " + e);
		}
	}

	// ==================== Per-Draw Upload ====================

	/**
	 * Uploads the given matrices to our UBOs and binds them to the Iris blocks.
	 * The bound Iris data is copied as a base; ModelViewMat, TextureMat,
	 * ColorModulator and ModelOffset are then overwritten.
	 *
	 * @param mvMat ModelViewMat
	 * @param projMat Projection matrix (used only when useProjMat is true)
	 * @param useProjMat When true, uploads projMat to our iris_Projection buffer;
	 *                   otherwise binds the RenderSystem projection buffer.
	 */
	public final void uploadMatrices(Matrix4f mvMat,
	                                  Matrix4f projMat, boolean useProjMat)
	{
		// The stack buffers live until the end of the try block. The calloc of a block size must
		// fit the MemoryStack, which is 64 KiB by default.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			FloatBuffer fb = stack.mallocFloat(16);
			IntBuffer bindingQuery = stack.mallocInt(1);
			lastProjectionBufferId = 0; // Reset for this draw call

			// Look up Iris UBO at our binding point for DynamicTransforms
			GL30.glGetIntegeri_v(GL31.GL_UNIFORM_BUFFER_BINDING, dynamicTransformsBinding, bindingQuery);
			int irisBufId = bindingQuery.get(0);
			GL30.glGetIntegeri_v(GL31.GL_UNIFORM_BUFFER_START, dynamicTransformsBinding, bindingQuery);
			int irisBufStart = bindingQuery.get(0);

			// Copying keeps the block's other members as Iris set them. Skipping the copy when the
			// bound buffer is already ours avoids copying a buffer onto itself.
			if (irisBufId > 0 && irisBufId != dynamicTransformsBuffer) {
				// Copy Iris's data as a base, then overwrite offsets
				GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, irisBufId);
				GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, dynamicTransformsBuffer);
				// Copies dynamicTransformsSize bytes from the bound range's start, so the Iris
				// range must be at least that long.
				GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, irisBufStart, 0, dynamicTransformsSize);
			} else {
				// No valid Iris UBO — clear our buffer
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, dynamicTransformsBuffer);
				// Zero-fills the whole block, so members not written below read as 0.
				GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0, stack.calloc(dynamicTransformsSize));
			}

			// Save the UBO buffer we're about to write to
			currentUniformBuffer = dynamicTransformsBuffer;

			// Re-bound here because the copy path bound our buffer only as the copy target.
			GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, dynamicTransformsBuffer);

			// ModelViewMat
			if (modelViewMatOffset >= 0) {
				fb.clear();
				// JOML writes 16 floats in column-major order, which is GLSL's default matrix
				// layout.
				mvMat.get(fb);
				GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, modelViewMatOffset, fb);
			}
			// TextureMat (identity)
			if (textureMatOffset >= 0) {
				fb.clear();
				new Matrix4f().get(fb);
				GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, textureMatOffset, fb);
			}
			// ColorModulator (white)
			if (colorModulatorOffset >= 0) {
				FloatBuffer cb = stack.floats(1.0f, 1.0f, 1.0f, 1.0f);
				GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, colorModulatorOffset, cb);
			}
			// ModelOffset (zero)
			if (modelOffsetOffset >= 0) {
				FloatBuffer mo = stack.floats(0f, 0f, 0f);
				GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, modelOffsetOffset, mo);
			}

			// Bind OUR buffer to the shader's block
			GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, dynamicTransformsBinding, dynamicTransformsBuffer);

			// iris_Projection — only upload when useProjMat is set
			if (useProjMat && projectionBinding >= 0 && projMatOffset >= 0 && projectionBuffer > 0) {
				// Look up Iris's projection UBO for this binding → copy as base
				GL30.glGetIntegeri_v(GL31.GL_UNIFORM_BUFFER_BINDING, projectionBinding, bindingQuery);
				int irisProjId = bindingQuery.get(0);
				GL30.glGetIntegeri_v(GL31.GL_UNIFORM_BUFFER_START, projectionBinding, bindingQuery);
				int irisProjStart = bindingQuery.get(0);
				if (irisProjId > 0 && irisProjId != projectionBuffer) {
					lastProjectionBufferId = irisProjId; // Track the one we replaced
					GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, irisProjId);
					GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, projectionBuffer);
					GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, irisProjStart, 0, projectionSize);
				} else {
					GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, projectionBuffer);
					GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0, stack.calloc(projectionSize));
				}

				// Re-bound because the copy path left projectionBuffer only on the copy-write
				// target.
				GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, projectionBuffer);
				// Write the given projection matrix
				fb.clear();
				projMat.get(fb);
				GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, projMatOffset, fb);

				// Bind OUR projection buffer to the shader's binding
				GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, projectionBinding, projectionBuffer);
			} else if (!useProjMat) {
				// Bind the RenderSystem projection buffer slice to the shader's binding
				bindProjectionBuffer();
			}

		}
	}

	private static void noOp() {}

	/** Our projection buffer ID (for manual binding in callbacks). */
	public static int getProjectionBuffer() { return projectionBuffer; }

	/** Projection UBO block size. */
	public static int getProjectionSize() { return projectionSize; }

	/** ProjMat offset within iris_Projection block. */
	public static int getProjMatOffset() { return projMatOffset; }

	// ==================== Lifecycle ====================

	/** Forgets the current program so the next initProgram queries again. */
	public static void resetState() {
		// Buffers and offsets are kept; only the next initProgram is forced to query again.
		currentProgram = -1;
		lastProjectionBufferId = 0;
	}

	/** Deletes our GPU buffers and resets state. */
	public static void deleteBuffers() {
		// Zeroed ids make the next initProgram generate new buffers. This must run with the GL
		// context current.
		if (dynamicTransformsBuffer != 0) { GL15.glDeleteBuffers(dynamicTransformsBuffer); dynamicTransformsBuffer = 0; }
		if (projectionBuffer != 0) { GL15.glDeleteBuffers(projectionBuffer); projectionBuffer = 0; }
		resetState();
	}
}

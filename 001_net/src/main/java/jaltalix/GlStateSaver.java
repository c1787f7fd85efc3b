/*
 * Snapshots a fixed set of OpenGL bindings and switches with glGet queries in capture and writes
 * the same set back in restore, so code that draws with its own framebuffer, program, buffers and
 * blend or depth settings can hand the context back as it found it. Call capture before changing
 * state and restore afterwards, on the thread that owns the current GL context. checkpoint stands
 * apart from the snapshot: it polls the GL error flag and logs through DebugLog.
 */
package jaltalix;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Saves the GL state that custom rendering changes (framebuffers, program, vertex array,
 * buffer, texture, blend, depth, cull, colour mask) and puts it back afterwards.
 */
public final class GlStateSaver {
    /**
     * These five are public so code running between capture and restore can read or change them;
     * whatever they hold then is what restore binds and sets.
     */
    public int prevFbo;
    public int readFramebuffer;
    public boolean savedCullEnabled;
    public int savedCullFace;
    public int savedFrontFace;
    private int program;
    private int vertexArray;
    private int arrayBuffer;
    private int activeTexture;
    private int texture;
    private boolean blend;
    private int blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha;
    private boolean depthTest;
    private boolean depthMask;
    private int depthFunc;
    private final boolean[] colorMask = new boolean[4];

    /**
     * Private so an instance only comes from capture, which fills every field before returning it.
     */
    private GlStateSaver() {
    }

    public static GlStateSaver capture() {
        GlStateSaver state = new GlStateSaver();
        state.prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        state.readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        state.savedCullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        state.savedCullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        state.savedFrontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        state.program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        state.vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        state.arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        state.activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Queried after the active unit, so this is the 2D texture bound on that unit only.
        state.texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        state.blend = GL11.glIsEnabled(GL11.GL_BLEND);
        state.blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        state.blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        state.blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        state.blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        state.depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        state.depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        state.depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        // The colour mask comes back as four bytes in a stack buffer that is freed when the try
        // block ends; any nonzero byte counts as true.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) {
                state.colorMask[i] = mask.get(i) != 0;
            }
        }
        return state;
    }

    public void restore() {
        // Draw and read framebuffers are bound separately because they can differ.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        setEnabled(GL11.GL_CULL_FACE, savedCullEnabled);
        GL11.glCullFace(savedCullFace);
        GL11.glFrontFace(savedFrontFace);
        GL20.glUseProgram(program);
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        // The active unit is set before the texture is bound, so the saved texture goes back onto
        // the unit it was read from.
        GL13.glActiveTexture(activeTexture);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        setEnabled(GL11.GL_BLEND, blend);
        GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
        setEnabled(GL11.GL_DEPTH_TEST, depthTest);
        GL11.glDepthMask(depthMask);
        GL11.glDepthFunc(depthFunc);
        GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
    }

    /** Reports (once per label) a GL error raised before this point. */
    public static void checkpoint(final String label) {
        // glGetError returns one pending error and clears it, so a call reports only that error;
        // the DebugLog key built from the label keeps each label to a single message.
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            DebugLog.logOnce("gl_checkpoint_" + label, () -> "[JaltaLix] GL error 0x" + Integer.toHexString(error) + " at " + label);
        }
    }

    private static void setEnabled(final int cap, final boolean enabled) {
        if (enabled) {
            GL11.glEnable(cap);
        } else {
            GL11.glDisable(cap);
        }
    }
}

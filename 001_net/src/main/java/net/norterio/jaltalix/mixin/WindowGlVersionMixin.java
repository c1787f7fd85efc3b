/*
 * Rewrites the OpenGL context version hints that the class_1041 constructor sends to GLFW,
 * requesting 4.6 instead. If window creation then fails, it retries with the version the
 * constructor asked for. The hint redirect stores that version in static fields, and the
 * create-window redirect reads them. Setting the jaltalix.requestHighGlContext property to false
 * passes every hint through unchanged.
 */
package net.norterio.jaltalix.mixin;

import com.mojang.logging.LogUtils;

import net.minecraft.class_1041;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = class_1041.class, priority = 900)
public abstract class WindowGlVersionMixin {
    @Unique
    private static final int CSM_PREFERRED_GL_MAJOR = 4;

    @Unique
    private static final int CSM_PREFERRED_GL_MINOR = 6;

    @Unique
    private static final Logger CSM_LOGGER = LogUtils.getLogger();

    /**
     * Read once at class load, and parseBoolean turns any value other than a case-insensitive
     * "true" into false.
     */
    @Unique
    private static final boolean CSM_HIGH_GL_REQUEST_ENABLED =
            Boolean.parseBoolean(System.getProperty("jaltalix.requestHighGlContext", "true"));

    @Unique
    private static boolean csm$loggedRequest = false;

    // the version Minecraft itself asks for, requested again when the preferred one cannot be had
    @Unique
    private static int csm$gameGlMajor, csm$gameGlMinor;

    /**
     * require = 0 lets the mixin apply without error when the constructor contains no matching
     * call.
     */
    @Redirect(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwWindowHint(II)V"
            ),
            require = 0
    )
    private void csm$overrideWindowHints(int hint, int value) {
        if (!CSM_HIGH_GL_REQUEST_ENABLED) {
            GLFW.glfwWindowHint(hint, value);
            return;
        }
        // Only the two version hints are changed: a request for 3.2 is stored as 3 and 2, while
        // GLFW receives 4 and 6.
        if (hint == GLFW.GLFW_CONTEXT_VERSION_MAJOR) {
            csm$gameGlMajor = value;
            csm$logRequest();
            GLFW.glfwWindowHint(hint, CSM_PREFERRED_GL_MAJOR);
            return;
        }
        if (hint == GLFW.GLFW_CONTEXT_VERSION_MINOR) {
            csm$gameGlMinor = value;
            csm$logRequest();
            GLFW.glfwWindowHint(hint, CSM_PREFERRED_GL_MINOR);
            return;
        }
        GLFW.glfwWindowHint(hint, value);
    }

    @Redirect(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J"
            ),
            require = 0
    )
    private long csm$createWindowWithFallback(int width, int height, CharSequence title, long monitor, long share) {
        long window = GLFW.glfwCreateWindow(width, height, title, monitor, share);
        // A zero handle means creation failed, and a zero stored major means no version hint was
        // redirected, so there is nothing to fall back to.
        if (window == 0L && csm$gameGlMajor != 0) {
            CSM_LOGGER.warn("[JaltaLix] OpenGL {}.{} is not available; asking for Minecraft's OpenGL {}.{}.",
                    CSM_PREFERRED_GL_MAJOR, CSM_PREFERRED_GL_MINOR, csm$gameGlMajor, csm$gameGlMinor);
            // GLFW keeps hints between calls, so both must be reset before retrying; if the retry
            // fails too, zero is returned.
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, csm$gameGlMajor);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, csm$gameGlMinor);
            window = GLFW.glfwCreateWindow(width, height, title, monitor, share);
        }
        return window;
    }

    @Unique
    private static void csm$logRequest() {
        // Stops the major and minor hints from logging the same message twice.
        if (csm$loggedRequest) return;
        CSM_LOGGER.info(
                "[JaltaLix] Overriding Minecraft window request to OpenGL {}.{}.",
                CSM_PREFERRED_GL_MAJOR,
                CSM_PREFERRED_GL_MINOR
        );
        csm$loggedRequest = true;
    }
}

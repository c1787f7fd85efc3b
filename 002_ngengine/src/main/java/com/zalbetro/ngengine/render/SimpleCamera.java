/*
 * Keeps a camera that either orbits a target point or flies freely, and builds view and projection
 * matrices from it. Both modes share yaw and pitch: in orbit mode they place the eye on a sphere
 * of radius distance around target, and in free mode they aim the view from freePos. Mouse drags
 * steer yaw and pitch, scroll changes distance or move speed, and update moves freePos from
 * keyboard state. The returned matrices and eye array are reused fields, overwritten by the next
 * call.
 */
package com.zalbetro.ngengine.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public class SimpleCamera {
    private float distance = 4.0f;
    private float yaw = 0.0f;
    /**
     * In radians, kept within ±1.5 by onMouseMove so the view never reaches straight up or down.
     */
    private float pitch = (float) Math.toRadians(15);
    private final Vector3f target = new Vector3f(0, 0.8f, 0);
    private boolean freeMode = false;
    private final Vector3f freePos = new Vector3f(0, 1.0f, 4.0f);
    private float freeMoveSpeed = 3.0f;
    private boolean dragging = false;
    private double lastMouseX, lastMouseY;
    private static final float MOUSE_SENSITIVITY = 0.003f;
    private static final float SCROLL_SENSITIVITY = 0.3f;
    private final Matrix4f viewMat = new Matrix4f();
    private final Matrix4f projMat = new Matrix4f();
    private final Vector3f eyeTmp = new Vector3f();
    private final Vector3f lookTmp = new Vector3f();
    private final float[] eye = new float[3];

    public boolean isFreeMode() { return freeMode; }
    public float getFreeMoveSpeed() { return freeMoveSpeed; }

    public void toggleFreeMode() {
        freeMode = !freeMode;
        // Keep the same viewpoint when switching between orbit and free mode
        if (freeMode) {
            float sp = (float) Math.sin(pitch), cp = (float) Math.cos(pitch);
            float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw);
            // Example: yaw 0, pitch 0, distance 4 and target (0, 0.8, 0) put the eye at (0, 0.8,
            // 4).
            freePos.set(target.x + distance * cp * sy, target.y + distance * sp, target.z + distance * cp * cy);
        } else {
            float sp = (float) Math.sin(pitch), cp = (float) Math.cos(pitch);
            float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw);
            // Puts target distance units ahead of freePos, so returning to orbit mode shows the
            // same view from the same point.
            target.set(freePos.x - distance * cp * sy, freePos.y - distance * sp, freePos.z - distance * cp * cy);
        }
    }

    public void update(float dt, long window) {
        if (!freeMode) return;
        float moveX = 0, moveY = 0, moveZ = 0;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS) moveZ -= 1;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS) moveZ += 1;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_A) == GLFW.GLFW_PRESS) moveX -= 1;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_D) == GLFW.GLFW_PRESS) moveX += 1;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_PRESS) moveY += 1;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_C) == GLFW.GLFW_PRESS) moveY -= 1;
        float len = (float) Math.sqrt(moveX * moveX + moveY * moveY + moveZ * moveZ);
        // With no keys held, or with opposite keys cancelling out, the length is zero, so this
        // return also avoids dividing by zero.
        if (len < 0.01f) return;
        // Normalising keeps diagonals from being faster: W plus D gives about 0.707 on each axis.
        moveX /= len; moveY /= len; moveZ /= len;
        float speed = freeMoveSpeed;
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS) speed *= 3.0f;
        // Holding both modifiers gives 0.9 times the base speed.
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS) speed *= 0.3f;
        // Forward and right vectors in the horizontal plane, derived from yaw only
        float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw);
        // Forward points away from the orbit offset, so yaw 0 moves along -z. Pitch is ignored,
        // which keeps W and S level.
        float fwdX = -sy, fwdZ = -cy, rightX = cy, rightZ = -sy;
        float dx = (rightX * moveX + fwdX * moveZ) * speed * dt;
        float dy = moveY * speed * dt;
        float dz = (rightZ * moveX + fwdZ * moveZ) * speed * dt;
        freePos.add(dx, dy, dz);
    }

    public void onMouseButton(int button, int action) {
        // Any right-button action other than press ends the drag.
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) dragging = action == GLFW.GLFW_PRESS;
    }

    public void onMouseMove(double x, double y) {
        if (dragging) {
            double dx = x - lastMouseX, dy = y - lastMouseY;
            yaw   += (float) dx * MOUSE_SENSITIVITY;
            pitch += (float) dy * MOUSE_SENSITIVITY;
            pitch = Math.max(-1.5f, Math.min(1.5f, pitch));
        }
        // Tracked even when not dragging, so a new drag starts from the current cursor position
        // without a jump.
        lastMouseX = x; lastMouseY = y;
    }

    public void onScroll(double yoffset) {
        if (freeMode) {
            // Each notch scales the speed rather than adding to it: 3.0 becomes 3.6 on scroll up.
            freeMoveSpeed *= (yoffset > 0) ? 1.2f : (1.0f / 1.2f);
            freeMoveSpeed = Math.max(0.1f, Math.min(50f, freeMoveSpeed));
        } else {
            // Scrolling up moves closer: one notch takes 4.0 to 3.7.
            distance -= (float) yoffset * SCROLL_SENSITIVITY;
            distance = Math.max(0.3f, Math.min(50f, distance));
        }
    }

    public Matrix4f getViewMatrix(float aspect) {
        float sp = (float) Math.sin(pitch), cp = (float) Math.cos(pitch);
        float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw);
        if (freeMode) {
            eyeTmp.set(freePos);
            // The look point is one unit from freePos, opposite the orbit offset, so free mode
            // looks where the orbit eye looked.
            lookTmp.set(freePos.x - cp * sy, freePos.y - sp, freePos.z - cp * cy);
            viewMat.identity().lookAt(eyeTmp, lookTmp, new Vector3f(0, 1, 0));
        } else {
            eyeTmp.set(target.x + distance * cp * sy, target.y + distance * sp, target.z + distance * cp * cy);
            viewMat.identity().lookAt(eyeTmp, target, new Vector3f(0, 1, 0));
        }
        return viewMat;
    }

    public Matrix4f getProjectionMatrix(float aspect) {
        projMat.identity().perspective((float) Math.toRadians(45), aspect, 0.01f, 200.0f);
        return projMat;
    }

    public float[] getEyePosition() {
        if (freeMode) {
            eye[0] = freePos.x; eye[1] = freePos.y; eye[2] = freePos.z;
        } else {
            float sp = (float) Math.sin(pitch), cp = (float) Math.cos(pitch);
            float sy = (float) Math.sin(yaw), cy = (float) Math.cos(yaw);
            eye[0] = target.x + distance * cp * sy;
            eye[1] = target.y + distance * sp;
            eye[2] = target.z + distance * cp * cy;
        }
        return eye;
    }

    public void setTarget(float x, float y, float z) { target.set(x, y, z); }
}

package net.norterio.jaltalix.client.runtime;

import java.util.Objects;

import net.minecraft.class_10055;
import net.minecraft.class_4587;

/**
 * 头像渲染调整钩子。
 *
 * <p>可通过 {@link #setAdjuster(Adjuster)} 注入对 pose stack 的调整；未注入时退化到 no-op。</p>
 */
public final class CsmAvatarRenderAdjuster {

    private static final Adjuster DEFAULT_ADJUSTER = (poseStack, state, partialTick) -> {
    };

    private static volatile Adjuster adjuster = DEFAULT_ADJUSTER;

    private CsmAvatarRenderAdjuster() {
    }

    public static void setAdjuster(Adjuster adjuster) {
        CsmAvatarRenderAdjuster.adjuster = Objects.requireNonNull(adjuster);
    }

    public static void apply(class_4587 poseStack, class_10055 state, float partialTick) {
        adjuster.apply(poseStack, state, partialTick);
    }

    public static void reset() {
        adjuster = DEFAULT_ADJUSTER;
    }

    @FunctionalInterface
    public interface Adjuster {
        /**
         * @param poseStack   MC 渲染 pose stack，可调整 scale/translate/rotation 等
         * @param state       当前帧玩家渲染状态
         * @param partialTick 当前 partial tick
         */
        void apply(class_4587 poseStack, class_10055 state, float partialTick);
    }
}

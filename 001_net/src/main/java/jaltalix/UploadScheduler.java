package jaltalix;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongConsumer;

/**
 * Spreads a model's GPU upload over frames: the buffers first, then its textures a few per frame, then its
 * materials. Until the model is ready the loading placeholder is drawn. The {@link DirtyFlags} keep the steps:
 * transformChanged = buffers made, positionsChanged = ready, colorsChanged = failed.
 */
final class UploadScheduler {
    private static final int TEXTURES_PER_FRAME = 4;

    private UploadScheduler() {
    }

    static Result run(DirtyFlags flags, BooleanSupplier initGpuBuffers, IntConsumer uploadBatch, IntSupplier pendingUploads,
                      Runnable buildMaterials, Runnable syncRenderOutput, BooleanSupplier placeholder,
                      LongConsumer initLog, Consumer<BatchInfo> batchLog, LongConsumer finalizeLog,
                      Consumer<Exception> failure) {
        if (flags.positionsChanged) {
            return Result.READY;
        }
        if (flags.colorsChanged) {
            return Result.FAILED;
        }
        try {
            long start = System.nanoTime();
            if (!flags.transformChanged) {
                if (!initGpuBuffers.getAsBoolean()) {
                    flags.colorsChanged = true;
                    return Result.FAILED;
                }
                flags.transformChanged = true;
                initLog.accept((System.nanoTime() - start) / 1_000_000L);
            } else if (pendingUploads.getAsInt() > 0) {
                int before = pendingUploads.getAsInt();
                uploadBatch.accept(TEXTURES_PER_FRAME);
                int remaining = pendingUploads.getAsInt();
                int count = before - remaining;
                batchLog.accept(new BatchInfo(count, (System.nanoTime() - start) / 1_000_000L, remaining, count * 100 / before));
            } else {
                buildMaterials.run();
                flags.positionsChanged = true;
                finalizeLog.accept((System.nanoTime() - start) / 1_000_000L);
                return Result.READY;
            }
            syncRenderOutput.run();
            return new Result(false, placeholder.getAsBoolean());
        } catch (Exception e) {
            flags.colorsChanged = true;
            failure.accept(e);
            return Result.FAILED;
        }
    }

    /** ok: the model is ready to draw this frame; otherwise result is what the render call returns. */
    static final class Result {
        static final Result READY = new Result(true, false);
        static final Result FAILED = new Result(false, false);

        final boolean ok;
        final boolean result;

        Result(boolean ok, boolean result) {
            this.ok = ok;
            this.result = result;
        }
    }

    /** One frame's texture batch: how many were uploaded, in how long, how many are left, the percent of the waiting ones done. */
    static final class BatchInfo {
        final int count;
        final long elapsedMs;
        final int remaining;
        final int progress;

        BatchInfo(int count, long elapsedMs, int remaining, int progress) {
            this.count = count;
            this.elapsedMs = elapsedMs;
            this.remaining = remaining;
            this.progress = progress;
        }
    }
}

/*
 * Shows a scrollable settings screen that edits a working copy of the renderer's ModelConfig and
 * writes it back only when Save is pressed. On setup, values are copied once from the live
 * settings into this screen's fields. Every widget is then rebuilt from those fields and added as
 * a row of EntryList. Toggle and cycle buttons change the fields and relabel themselves, while
 * text fields are read back by syncFieldsToState. Save copies everything into the settings and can
 * hot-load the current model. Load re-reads the config from disk into the fields and widgets.
 * Rendering recomputes the render-mode and world-pipeline warnings each frame from runtime GL,
 * shaderpack and pipeline state, and draws hover tooltips.
 */
package jaltalix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.class_1074;
import net.minecraft.class_11908;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_6379;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * JaltaLix 设置 GUI。
 * <p>
 * 支持UI:
 * 两列布局 + 可滚动条目列表 + 背景切换。
 */
public final class SettingsScreen extends class_437 {

    /**
     * Screen that method_25419 switches back to, so closing this one never passes through Save.
     */
    private final MainScreen parent;
    /**
     * Replaced on every setup run; stays null until the first run, which isPathFieldFocused checks
     * before asking it for the focused row.
     */
    private EntryList entryList;

    /**
     * Path fields are recreated on every setup; their text reaches the path strings only through
     * syncFieldsToState, which Save and the BGM button call first.
     */
    private class_342 modelRepoField;
    private class_342 mmdb3Field;
    private class_342 motionField;
    private class_342 equipmentField;
    private class_342 bgmField;
    private class_342 pbrMaterialsField;
    /**
     * Numeric fields hold raw text capped at 16 characters; it is parsed only in saveSettings,
     * where unparsable text keeps the previous value.
     */
    private class_342 scaleField;
    private class_342 cameraDistField, cameraAngleField, battleResetTicksField;
    /**
     * Buttons are kept as fields so resetSettings can relabel each one after reloading values,
     * without rebuilding the list.
     */
    private class_4185 physicsButton, firstPersonButton, renderModeButton, worldPipelineButton, pipelineFlowButton, rainButton, stateTransformButton, shadowButton, autoBattleButton, autoSwitchButton, clearVmdCacheButton, selectBgmButton;
    /**
     * Working copies of the toggle values; clicks change only these, and they reach ModelConfig
     * only in saveSettings.
     */
    private boolean physicsEnabled;
    private boolean firstPersonEnabled;
    /**
     * Raw strings as read from the config; every label and cycle step passes them through the
     * matching ModelConfig normalizer first, so an unrecognized value is shown and advanced as
     * that normalizer's result.
     */
    private String renderModeValue;
    private String worldPipelineMode;
    private String pipelineFlowProfile;
    private boolean rainEnabled;
    private String stateTransformMode;
    private String shadowMode;
    private boolean autoBattleEnabled;
    /**
     * After normalizeAutoSwitch, 0 is labelled off, 2 is labelled mode2, and any other result is
     * labelled mode1.
     */
    private int autoSwitchMode;
    /**
     * Set by loadFromSettings and syncFieldsToState. Once true, a later setup run builds widgets
     * from the kept fields instead of overwriting unsaved edits with the live config.
     */
    private boolean initialized;

    // 路径模板
    private String modelRepoPath, mmdb3Path, motionPath, equipmentPath, bgmPath, pbrMaterialsPath;

    // 仓库类型
    RepoDetector.RepoFormat repoType = RepoDetector.RepoFormat.UNKNOWN;

    // 数值
    private String scaleText, cameraDistText, cameraAngleText, battleResetTicksText;

    /**
     * The title is the translated "csm.settings.title" key; fields stay unset until the first
     * setup run loads them.
     */
    public SettingsScreen(MainScreen parent) {
        super(class_2561.method_43471("csm.settings.title"));
        this.parent = parent;
    }

    /**
     * Builds "<label>: <on|off>", with both the label and the on/off word taken from translation
     * keys.
     */
    private static class_2561 onOffText(String key, boolean enabled) {
        return class_2561.method_43471(key)
                .method_27693(": ")
                .method_10852(class_2561.method_43471(enabled ? "csm.on" : "csm.off"));
    }

    /**
     * Uses literal English text. Only the exact string "root" shows Root; null or anything else
     * shows Entity, and the click handler then moves it to "root".
     */
    private class_2561 stateTransformText() {
        return class_2561.method_43470("State Transform: " + ("root".equals(stateTransformMode) ? "Root" : "Entity"));
    }

    /**
     * Recomputed on every click; for example, a stored 5 normalizes to whatever
     * normalizeAutoSwitch returns and is labelled mode1 unless that result is 0 or 2.
     */
    private class_2561 autoSwitchText() {
        String key = switch (ModelConfig.normalizeAutoSwitch(autoSwitchMode)) {
            case 0 -> "csm.settings.auto_switch_mode.off";
            case 2 -> "csm.settings.auto_switch_mode.mode2";
            default -> "csm.settings.auto_switch_mode.mode1";
        };
        return class_2561.method_43471(key);
    }

    private class_2561 worldPipelineText() {
        return class_2561.method_43471("csm.settings.world_pipeline")
                .method_27693(": ")
                .method_10852(class_2561.method_43471(worldPipelineKey()));
    }

    private class_2561 pipelineFlowText() {
        return class_2561.method_43471("csm.settings.pipeline_flow")
                .method_27693(": ")
                .method_10852(class_2561.method_43471(pipelineFlowKey()));
    }

    private class_2561 renderModeText() {
        return class_2561.method_43471("csm.settings.render_mode")
                .method_27693(": ")
                .method_10852(class_2561.method_43471(renderModeKey()));
    }

    /**
     * Keeps the normal label when there are no warning lines; otherwise restyles it with a warning
     * format so a startup failure stands out without hovering. Each call re-runs the runtime
     * checks in renderModeWarningLines.
     */
    private class_2561 renderModeWarningText() {
        class_2561 text = renderModeText();
        if (renderModeWarningLines().isEmpty()) {
            return text;
        }
        return text.method_27661().method_27692(class_124.field_1061);
    }

    /**
     * Same pattern as renderModeWarningText, driven by asyncGpuWarningLines, which returns lines
     * only when async-gpu is selected and not actually active.
     */
    private class_2561 worldPipelineWarningText() {
        class_2561 text = worldPipelineText();
        if (asyncGpuWarningLines().isEmpty()) {
            return text;
        }
        return text.method_27661().method_27692(class_124.field_1061);
    }

    /**
     * Maps the normalized mode to a label key; any normalized value other than "npr" or "pbr" is
     * shown as lite.
     */
    private String renderModeKey() {
        return switch (ModelConfig.normalizeRenderMode(renderModeValue)) {
            case "npr" -> "csm.settings.render_mode.npr";
            case "pbr" -> "csm.settings.render_mode.pbr";
            default -> "csm.settings.render_mode.lite";
        };
    }

    /**
     * Advances the cycle lite -> npr -> pbr -> lite; any normalized value other than lite or npr
     * restarts at lite.
     */
    private static String nextRenderMode(String value) {
        return switch (ModelConfig.normalizeRenderMode(value)) {
            case "lite" -> "npr";
            case "npr" -> "pbr";
            default -> "lite";
        };
    }

    /**
     * Only "async-cpu" and "async-gpu" get their own keys; every other normalized value is
     * labelled sync.
     */
    private String worldPipelineKey() {
        return switch (ModelConfig.normalizeWorldPipeline(worldPipelineMode)) {
            case "async-cpu" -> "csm.settings.world_pipeline.async_cpu";
            case "async-gpu" -> "csm.settings.world_pipeline.async_gpu";
            default -> "csm.settings.world_pipeline.sync";
        };
    }

    /**
     * Advances the cycle sync -> async-cpu -> async-gpu -> sync, so three clicks return to the
     * starting mode.
     */
    private static String nextWorldPipelineMode(String value) {
        return switch (ModelConfig.normalizeWorldPipeline(value)) {
            case "sync" -> "async-cpu";
            case "async-cpu" -> "async-gpu";
            default -> "sync";
        };
    }

    /**
     * Only a normalized "base" gets the base label; every other value is shown as full.
     */
    private String pipelineFlowKey() {
        return "base".equals(ModelConfig.normalizePipelineFlow(pipelineFlowProfile))
            ? "csm.settings.pipeline_flow.base"
            : "csm.settings.pipeline_flow.full";
    }

    /**
     * full -> base and anything else -> full, so a stored "base" becomes "full" and back on
     * alternate clicks.
     */
    private static String nextPipelineFlow(String value) {
        return "full".equals(ModelConfig.normalizePipelineFlow(value)) ? "base" : "full";
    }

    /**
     * Rendered as "<rain label>: on/off" from the rainEnabled working copy.
     */
    private class_2561 rainText() {
        return onOffText("csm.settings.rain", rainEnabled);
    }

    /**
     * Label suffix follows the normalized shadow mode: off, simplified, or native for every other
     * value.
     */
    private class_2561 shadowText() {
        class_5250 text = class_2561.method_43471("csm.settings.shadow").method_27693(": ");
        String key = switch (ModelConfig.normalizeShadowMode(shadowMode)) {
            case "off" -> "csm.settings.shadow.off";
            case "simplified" -> "csm.settings.shadow.simplified";
            default -> "csm.settings.shadow.native";
        };
        return text.method_10852(class_2561.method_43471(key));
    }

    private String shadowKey() {
        return switch (ModelConfig.normalizeShadowMode(shadowMode)) {
            case "off" -> "csm.settings.shadow.off";
            case "simplified" -> "csm.settings.shadow.simplified";
            default -> "csm.settings.shadow.native";
        };
    }

    /**
     * Cycles off -> simplified -> native -> off; any normalized value other than off or simplified
     * steps to off.
     */
    private static String nextShadowMode(String value) {
        return switch (ModelConfig.normalizeShadowMode(value)) {
            case "off" -> "simplified";
            case "simplified" -> "native";
            default -> "off";
        };
    }

    private String autoSwitchKey() {
        return switch (ModelConfig.normalizeAutoSwitch(autoSwitchMode)) {
            case 0 -> "csm.settings.auto_switch_mode.off";
            case 2 -> "csm.settings.auto_switch_mode.mode2";
            default -> "csm.settings.auto_switch_mode.mode1";
        };
    }

    /**
     * Cycles 0 -> 1 -> 2 -> 0 on the normalized value, so any value that normalizes outside 0 and
     * 1 wraps to 0.
     */
    private static int nextAutoSwitchMode(int value) {
        return switch (ModelConfig.normalizeAutoSwitch(value)) {
            case 0 -> 1;
            case 1 -> 2;
            default -> 0;
        };
    }

    /**
     * Builds the whole widget tree from the working fields. It loads those fields from the live
     * config only on the first run, then appends rows in display order and adds the fixed bottom
     * buttons.
     */
    @Override
    protected void method_25426() {
        // applyDefaults runs on the live settings object before it is read, so blank or missing
        // config values are filled in before they are copied into the working fields.
        ModelConfig settingsModel = ModelRenderer2.instance.getSettings();
        settingsModel.applyDefaults();

        if (!initialized) loadFromSettings(settingsModel);

        // The panel is 360 wide but leaves 20 on each side of narrow windows. Width 854 gives
        // panelW 360, px 247, fieldX 327 and fieldW 280. Width 300 gives panelW 260, px 20, fieldX
        // 100 and fieldW 180.
        int panelW = Math.min(360, this.field_22789 - 40);
        int px = (this.field_22789 - panelW) / 2;
        int fieldX = px + 80;
        int fieldW = panelW - 80;
        // The list height is the space between a 24-pixel title strip and the bottom 32 pixels
        // kept for the fixed buttons; for example, height 480 gives 456 - 24 = 424.
        int top = 24, bottom = this.field_22790 - 32;

        // ── 创建可滚动列表 ───────────────────────────────────────
        entryList = new EntryList(this.field_22787, this.field_22789, bottom - top);

        // ── 路径设置组 ───────────────────────────────────────────
        entryList.addEntry(new HeaderEntry("csm.settings.group.paths", px));

        // Path fields allow up to 512 characters. The field is filled before bindPathField
        // attaches the callback, so this initial text does not trigger repo detection.
        modelRepoField = createTextField(fieldX, fieldW, modelRepoPath, 512);
        // Only the repo field reacts to edits: repo detection runs for any text that needs no
        // backslash rewrite, so the RepoTypeEntry row follows typing.
        bindPathField(modelRepoField, () -> updateRepoType(modelRepoField.method_1882()));
        entryList.addEntry(new LabelEntry("csm.settings.label.repo", modelRepoField, px, fieldX));
        // The row holds this screen and reads repoType at each draw, so updateRepoType changes
        // show without rebuilding the list.
        entryList.addEntry(new RepoTypeEntry(this, fieldX));

        mmdb3Field = createTextField(fieldX, fieldW, mmdb3Path, 512);
        bindPathField(mmdb3Field, null);
        entryList.addEntry(new LabelEntry("csm.settings.label.mmdb3", mmdb3Field, px, fieldX));

        motionField = createTextField(fieldX, fieldW, motionPath, 512);
        bindPathField(motionField, null);
        entryList.addEntry(new LabelEntry("csm.settings.label.motion", motionField, px, fieldX));

        equipmentField = createTextField(fieldX, fieldW, equipmentPath, 512);
        bindPathField(equipmentField, null);
        entryList.addEntry(new LabelEntry("csm.settings.label.equip", equipmentField, px, fieldX));

        bgmField = createTextField(fieldX, fieldW, bgmPath, 512);
        bindPathField(bgmField, null);
        entryList.addEntry(new LabelEntry("csm.settings.label.bgm", bgmField, px, fieldX));

        pbrMaterialsField = createTextField(fieldX, fieldW, pbrMaterialsPath, 512);
        bindPathField(pbrMaterialsField, null);
        entryList.addEntry(new LabelEntry("csm.settings.label.pbr_materials", pbrMaterialsField, px, fieldX));

        // Syncs typed text first so the chosen BGM folder and other edits survive the screen
        // switch. A blank BGM path falls back to mods/JaltaLix/bgms under the game directory, and
        // this screen is passed along as the screen to return to.
        selectBgmButton = class_4185.method_46430(class_2561.method_43471("csm.settings.select_playback_bgm"), b -> {
            syncFieldsToState();
            this.field_22787.method_1507(new BenchmarkScreen(this, true, ModelConfig.resolvePathSetting(ModelRenderer2.instance.getGameDir(), bgmPath == null || bgmPath.isBlank() ? "mods/JaltaLix/bgms" : bgmPath, "mods/JaltaLix/bgms")));
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(selectBgmButton, px));

        // ── 渲染设置组 ───────────────────────────────────────────
        entryList.addEntry(new HeaderEntry("csm.settings.group.render", px));

        // Numeric text fields allow 16 characters and get no change callback; their text is read
        // only when syncing.
        scaleField = createTextField(fieldX, fieldW, scaleText, 16);
        entryList.addEntry(new LabelEntry("csm.settings.label.scale", scaleField, px, fieldX));

        cameraDistField = createTextField(fieldX, fieldW, cameraDistText, 16);
        entryList.addEntry(new LabelEntry("csm.settings.label.third_person_camera_distance", cameraDistField, px, fieldX));

        cameraAngleField = createTextField(fieldX, fieldW, cameraAngleText, 16);
        entryList.addEntry(new LabelEntry("csm.settings.label.third_person_camera_rotation", cameraAngleField, px, fieldX));

        // A click advances the mode and relabels immediately. The render pass also relabels every
        // frame, because the warning state can change while the screen is open.
        renderModeButton = class_4185.method_46430(renderModeWarningText(), b -> {
            renderModeValue = nextRenderMode(renderModeValue);
            b.method_25355(renderModeWarningText());
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(renderModeButton, px));

        // ── 画质设置组 ───────────────────────────────────────────
        entryList.addEntry(new HeaderEntry("csm.settings.group.quality", px));

        // Rain toggles only the working flag; saveSettings writes it and also clears rainQuality.
        rainButton = class_4185.method_46430(rainText(), b -> {
            rainEnabled = !rainEnabled;
            b.method_25355(rainText());
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(rainButton, px));

        // A click advances the shadow cycle and relabels from shadowText.
        shadowButton = class_4185.method_46430(shadowText(), b -> {
            shadowMode = nextShadowMode(shadowMode);
            b.method_25355(shadowText());
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(shadowButton, px));

        // ── 控制设置组 ───────────────────────────────────────────
        entryList.addEntry(new HeaderEntry("csm.settings.group.control", px));

        // Both buttons are panelW / 2 - 2 wide; with panelW 360 each is 178, and ButtonRowEntry
        // places the right one at px + 182, leaving a 4-pixel gap.
        physicsButton = class_4185.method_46430(onOffText("csm.settings.physics", physicsEnabled), b -> {
            physicsEnabled = !physicsEnabled;
            b.method_25355(onOffText("csm.settings.physics", physicsEnabled));
        }).method_46434(0, 0, panelW / 2 - 2, 20).method_46431();
        firstPersonButton = class_4185.method_46430(onOffText("csm.settings.first_person", firstPersonEnabled), b -> {
            firstPersonEnabled = !firstPersonEnabled;
            b.method_25355(onOffText("csm.settings.first_person", firstPersonEnabled));
        }).method_46434(0, 0, panelW / 2 - 2, 20).method_46431();
        entryList.addEntry(new ButtonRowEntry(physicsButton, firstPersonButton, px, panelW));

        // The same per-frame relabel as renderModeButton applies, because asyncGpuWarningLines
        // depends on runtime pipeline state.
        worldPipelineButton = class_4185.method_46430(worldPipelineWarningText(), b -> {
            worldPipelineMode = nextWorldPipelineMode(worldPipelineMode);
            b.method_25355(worldPipelineWarningText());
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(worldPipelineButton, px));

        // Flow only alternates between base and full, through nextPipelineFlow.
        pipelineFlowButton = class_4185.method_46430(pipelineFlowText(), b -> {
            pipelineFlowProfile = nextPipelineFlow(pipelineFlowProfile);
            b.method_25355(pipelineFlowText());
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(pipelineFlowButton, px));

        // Any mode other than "root" flips to "root", and "root" flips to "entity".
        stateTransformButton = class_4185.method_46430(stateTransformText(), b -> {
            stateTransformMode = "root".equals(stateTransformMode) ? "entity" : "root";
            b.method_25355(stateTransformText());
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(stateTransformButton, px));

        // ── 动画设置组 ───────────────────────────────────────────
        entryList.addEntry(new HeaderEntry("csm.settings.group.animation", px));

        // The auto-battle toggle relabels with the same on/off helper as the physics button.
        autoBattleButton = class_4185.method_46430(onOffText("csm.settings.auto_battle", autoBattleEnabled), b -> {
            autoBattleEnabled = !autoBattleEnabled;
            b.method_25355(onOffText("csm.settings.auto_battle", autoBattleEnabled));
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(autoBattleButton, px));

        // A click advances 0 -> 1 -> 2 -> 0 and relabels.
        autoSwitchButton = class_4185.method_46430(autoSwitchText(), b -> {
            autoSwitchMode = nextAutoSwitchMode(autoSwitchMode);
            b.method_25355(autoSwitchText());
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(autoSwitchButton, px));

        // Unlike the other controls, this acts at once on the renderer instead of waiting for
        // Save.
        clearVmdCacheButton = class_4185.method_46430(class_2561.method_43471("csm.settings.clear_vmd_cache"), b -> {
            ModelRenderer2.instance.clearVmdCache();
        }).method_46434(0, 0, panelW, 20).method_46431();
        entryList.addEntry(new ButtonEntry(clearVmdCacheButton, px));

        // Parsed as a float in saveSettings even though the label speaks of ticks, so "40" and
        // "40.5" are both accepted.
        battleResetTicksField = createTextField(fieldX, fieldW, battleResetTicksText, 16);
        entryList.addEntry(new LabelEntry("csm.settings.label.battle_reset_ticks", battleResetTicksField, px, fieldX));

        // ── 添加到界面 ───────────────────────────────────────────
        this.method_37063(entryList);

        // ── 底部按钮（固定，不随滚动） ────────────────────────────
        int btnY = this.field_22790 - 26, btnW = 60, sX = (this.field_22789 - (btnW * 3 + 12)) / 2;
        // Three 60-wide buttons with two 6-pixel gaps take 192 pixels, centered: width 854 gives
        // sX = (854 - 192) / 2 = 331, with Load at 397 and Done at 463.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.settings.save"), b -> saveSettings(b)).method_46434(sX, btnY, btnW, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.settings.load"), b -> resetSettings(b)).method_46434(sX + btnW + 6, btnY, btnW, 20).method_46431());
        // Done only closes through method_25419; working edits not saved are dropped.
        this.method_37063(class_4185.method_46430(class_5244.field_24339, b -> method_25419()).method_46434(sX + (btnW + 6) * 2, btnY, btnW, 20).method_46431());

        // Needed because the repo field's initial text was set before its callback existed, so
        // nothing else computes repoType for it on this run.
        updateRepoType(modelRepoField.method_1882());
    }

    /** 创建一个文本输入框 */
    private class_342 createTextField(int x, int width, String value, int maxLength) {
        // Height is 18 and y starts at 0; LabelEntry moves the field to its row on every draw, so
        // only x and width matter here.
        class_342 f = new class_342(this.field_22793, x, 0, width, 18, class_2561.method_43473());
        f.method_1880(maxLength);
        f.method_1852(value);
        return f;
    }

    /**
     * Null becomes "", and every backslash becomes a forward slash; for example, "mods\JaltaLix\x"
     * becomes "mods/JaltaLix/x". The length never changes.
     */
    private static String normalizePath(String value) {
        return value == null ? "" : value.replace('\\', '/');
    }

    /**
     * If the new text contained backslashes, the callback writes the normalized text back and
     * restores the cursor, which stays valid because replacement keeps the length. It returns
     * before onNormalized, so the extra hook runs only for text already free of backslashes; a
     * null hook is allowed.
     */
    private static void bindPathField(class_342 field, Runnable onNormalized) {
        field.method_1863(value -> {
            String normalized = normalizePath(value);
            if (!normalized.equals(value)) {
                int cursor = field.method_1881();
                field.method_1852(normalized);
                field.method_1875(cursor);
                return;
            }
            if (onNormalized != null) {
                onNormalized.run();
            }
        });
    }

    /**
     * True when the focused row is any LabelEntry whose field has focus, so numeric fields count
     * as well as path fields; this keeps a typed key from switching the background.
     */
    private boolean isPathFieldFocused() {
        if (entryList == null)
            return false;
        EntryList.Entry focused = entryList.method_25336();
        return focused instanceof LabelEntry lf && lf.textField.method_25370();
    }

    /**
     * Replaces the default background with BackgroundRenderer's current image; the false argument
     * is passed through unchanged.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        BackgroundRenderer.drawBackground(context, this.field_22789, this.field_22790, false);
    }

    /**
     * Consumes the key only when it switches the background; every other key, and this key while a
     * text field has focus, goes to the default handling.
     */
    @Override
    public boolean method_25404(class_11908 click) {
        // U 键切换背景（文本框聚焦时除外）
        if (click.comp_4795() == 85 && !isPathFieldFocused()) {
            BackgroundRenderer.cycleBackground();
            return true;
        }
        return super.method_25404(click);
    }

    /**
     * The labels are refreshed before the widgets draw so the warning style matches this frame.
     * The title is drawn after the widgets, and tooltips are drawn last so they sit on top of
     * everything.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (renderModeButton != null) {
            renderModeButton.method_25355(renderModeWarningText());
        }
        if (worldPipelineButton != null) {
            worldPipelineButton.method_25355(worldPipelineWarningText());
        }

        super.method_25394(context, mouseX, mouseY, delta);

        // Title centered horizontally, 8 pixels from the top, inside the strip left above the
        // list.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, -1);

        // When the mode reports a startup failure, the hover shows the failure lines; otherwise it
        // shows a two-line description, with the mode name in one format and its explanation
        // below.
        if (renderModeButton != null && renderModeButton.method_25405(mouseX, mouseY)) {
            List<class_2561> warningLines = renderModeWarningLines();
            if (!warningLines.isEmpty()) {
                drawTooltip(context, warningLines, mouseX, mouseY);
            } else {
                String descriptionKey = switch (ModelConfig.normalizeRenderMode(renderModeValue)) {
                    case "npr" -> "csm.tooltip.render_mode.npr";
                    case "pbr" -> "csm.tooltip.render_mode.pbr";
                    default -> "csm.tooltip.render_mode.lite";
                };
                List<class_2561> tooltipLines = List.of(
                        class_2561.method_43471(renderModeKey()).method_27692(class_124.field_1054),
                        class_2561.method_43471(descriptionKey)
                );
                drawWarningTooltip(context, tooltipLines, mouseX, mouseY);
            }
        }
        // Same choice for the world pipeline: async-gpu fallback details if any, else the
        // description of the selected mode.
        if (worldPipelineButton != null && worldPipelineButton.method_25405(mouseX, mouseY)) {
            List<class_2561> warningLines = asyncGpuWarningLines();
            if (!warningLines.isEmpty()) {
                drawTooltip(context, warningLines, mouseX, mouseY);
            } else {
                String descriptionKey = switch (ModelConfig.normalizeWorldPipeline(worldPipelineMode)) {
                    case "async-cpu" -> "csm.tooltip.world_pipeline.async_cpu";
                    case "async-gpu" -> "csm.tooltip.world_pipeline.async_gpu";
                    default -> "csm.tooltip.world_pipeline.sync";
                };
                List<class_2561> tooltipLines = List.of(
                        class_2561.method_43471(worldPipelineKey()).method_27692(class_124.field_1054),
                        class_2561.method_43471(descriptionKey)
                );
                drawWarningTooltip(context, tooltipLines, mouseX, mouseY);
            }
        }
        // Pipeline flow has no warning case and always shows its description on hover.
        if (pipelineFlowButton != null && pipelineFlowButton.method_25405(mouseX, mouseY)) {
            String descriptionKey = "base".equals(ModelConfig.normalizePipelineFlow(pipelineFlowProfile))
                    ? "csm.tooltip.pipeline_flow.base"
                    : "csm.tooltip.pipeline_flow.full";
            List<class_2561> tooltipLines = List.of(
                    class_2561.method_43471(pipelineFlowKey()).method_27692(class_124.field_1054),
                    class_2561.method_43471(descriptionKey)
            );
            drawWarningTooltip(context, tooltipLines, mouseX, mouseY);
        }
    }

    /**
     * Switches straight to the parent; nothing is written, so unsaved working values are lost with
     * this screen.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    /**
     * Empty text gives UNKNOWN without touching disk. Otherwise the text resolves against the game
     * directory, with mods/JaltaLix/pmxModels as the fallback, and RepoDetector inspects the
     * result.
     */
    private void updateRepoType(String text) {
        String normalized = normalizePath(text);
        if (normalized.isEmpty()) {
            repoType = RepoDetector.RepoFormat.UNKNOWN;
            return;
        }
        Path repoPath = ModelConfig.resolvePathSetting(
                ModelRenderer2.instance.getGameDir(), normalized, "mods/JaltaLix/pmxModels");
        repoType = RepoDetector.detect(repoPath);
    }

    /**
     * Copies every setting into the working fields, normalizing paths and turning numbers into
     * text with String.valueOf (for example 1.0f becomes "1.0"), then marks the screen
     * initialized.
     */
    private void loadFromSettings(ModelConfig settings) {
        physicsEnabled = settings.physicsEnabled;
        firstPersonEnabled = settings.firstPerson;
        renderModeValue = settings.renderMode;
        worldPipelineMode = settings.worldPipelineMode;
        pipelineFlowProfile = settings.pipelineFlowProfile;
        rainEnabled = settings.isRainEnabled();
        stateTransformMode = settings.stateTransformMode;
        shadowMode = settings.shadowMode;
        autoBattleEnabled = settings.autoBattle;
        autoSwitchMode = settings.autoSwitchMode;
        modelRepoPath = normalizePath(settings.modelRepoPath);
        mmdb3Path = normalizePath(settings.mmdb3Path);
        motionPath = normalizePath(settings.motionPath);
        equipmentPath = normalizePath(settings.equipmentPath);
        bgmPath = normalizePath(settings.bgmPath);
        pbrMaterialsPath = normalizePath(settings.pbrMaterialsPath);
        scaleText = String.valueOf(settings.scale);
        cameraDistText = String.valueOf(settings.thirdPersonCameraDistance);
        cameraAngleText = String.valueOf(settings.thirdPersonCameraRotation);
        battleResetTicksText = String.valueOf(settings.battleResetTicks);
        initialized = true;
    }

    /**
     * Each field is checked for null because none exist before the first setup run. Setting
     * initialized keeps the next setup from reloading over these values.
     */
    private void syncFieldsToState() {
        if (modelRepoField != null) {
            modelRepoPath = normalizePath(modelRepoField.method_1882());
        }
        if (motionField != null) {
            motionPath = normalizePath(motionField.method_1882());
        }
        if (mmdb3Field != null) {
            mmdb3Path = normalizePath(mmdb3Field.method_1882());
        }
        if (equipmentField != null) {
            equipmentPath = normalizePath(equipmentField.method_1882());
        }
        if (bgmField != null) {
            bgmPath = normalizePath(bgmField.method_1882());
        }
        if (pbrMaterialsField != null) {
            pbrMaterialsPath = normalizePath(pbrMaterialsField.method_1882());
        }
        if (scaleField != null) {
            scaleText = scaleField.method_1882();
        }
        if (cameraDistField != null) {
            cameraDistText = cameraDistField.method_1882();
        }
        if (cameraAngleField != null) {
            cameraAngleText = cameraAngleField.method_1882();
        }
        if (battleResetTicksField != null) {
            battleResetTicksText = battleResetTicksField.method_1882();
        }
        initialized = true;
    }

    private void openBgmPlayer() {
        syncFieldsToState();
        this.field_22787.method_1507(new BenchmarkScreen(
                this, true,
                ModelConfig.resolvePathSetting(
                        ModelRenderer2.instance.getGameDir(),
                        bgmPath == null || bgmPath.isBlank() ? "mods/JaltaLix/bgms" : bgmPath,
                        "mods/JaltaLix/bgms")));
    }

    private Path resolveBgmDirectory() {
        return ModelConfig.resolvePathSetting(
            ModelRenderer2.instance.getGameDir(),
            bgmPath == null || bgmPath.isBlank() ? "mods/JaltaLix/bgms" : bgmPath,
            "mods/JaltaLix/bgms");
    }

    /**
     * Order matters: fields are synced first, the old PBR path is captured before it is
     * overwritten, everything is written, and only then is the renderer given the settings and the
     * current model hot-loaded.
     */
    private void saveSettings(class_4185 b) {
        syncFieldsToState();
        ModelConfig settings = ModelRenderer2.instance.getSettings();
        // Both sides are normalized, so a path that differs only by backslashes does not count as
        // changed.
        String previousPbrPath = normalizePath(settings.pbrMaterialsPath);
        settings.modelRepoPath = modelRepoPath;
        settings.mmdb3Path = mmdb3Path;
        settings.motionPath = motionPath;
        settings.equipmentPath = equipmentPath;
        settings.bgmPath = bgmPath;
        settings.pbrMaterialsPath = pbrMaterialsPath;
        // Unparsable text keeps the current value; "1.5" sets 1.5, while "1,5" or "" leaves the
        // old scale.
        settings.scale = parseFloatOr(scaleText, settings.scale);
        settings.thirdPersonCameraDistance = parseFloatOr(cameraDistText, settings.thirdPersonCameraDistance);
        settings.thirdPersonCameraRotation = parseFloatOr(cameraAngleText, settings.thirdPersonCameraRotation);
        settings.physicsEnabled = physicsEnabled;
        settings.firstPerson = firstPersonEnabled;
        settings.renderMode = renderModeValue;
        settings.worldPipelineMode = worldPipelineMode;
        settings.pipelineFlowProfile = pipelineFlowProfile;
        settings.rainEnabled = rainEnabled;
        // Cleared on each save, so only rainEnabled carries the rain choice from this screen.
        settings.rainQuality = null;
        settings.stateTransformMode = stateTransformMode;
        settings.shadowMode = shadowMode;
        settings.autoBattle = autoBattleEnabled;
        settings.autoSwitchMode = autoSwitchMode;
        settings.battleResetTicks = parseFloatOr(battleResetTicksText, settings.battleResetTicks);
        ModelRenderer2.instance.setSettings(settings);
        // The hot-load happens only when the PBR path changed and a current model path is resolved
        // and not blank.
        if (!previousPbrPath.equals(normalizePath(settings.pbrMaterialsPath))) {
            String currentModel = CsmClientConfigCoordinator.getResolvedCurrentModelPath();
            if (currentModel != null && !currentModel.isBlank()) {
                CsmClientConfigCoordinator.hotLoadModel(currentModel);
            }
        }
    }

    /**
     * Reloads from the config store on disk, not from the live settings, and pushes every value
     * back into its widget. Nothing reaches the renderer until Save; repo detection is re-run for
     * the reloaded repo path.
     */
    private void resetSettings(class_4185 b) {
        loadFromSettings(ConfigStore.loadOrCreate(ModelRenderer2.instance.getConfigDir()));
        modelRepoField.method_1852(modelRepoPath);
        mmdb3Field.method_1852(mmdb3Path);
        motionField.method_1852(motionPath);
        equipmentField.method_1852(equipmentPath);
        bgmField.method_1852(bgmPath);
        pbrMaterialsField.method_1852(pbrMaterialsPath);
        scaleField.method_1852(scaleText);
        cameraDistField.method_1852(cameraDistText);
        cameraAngleField.method_1852(cameraAngleText);
        physicsButton.method_25355(onOffText("csm.settings.physics", physicsEnabled));
        firstPersonButton.method_25355(onOffText("csm.settings.first_person", firstPersonEnabled));
        renderModeButton.method_25355(renderModeWarningText());
        worldPipelineButton.method_25355(worldPipelineWarningText());
        pipelineFlowButton.method_25355(pipelineFlowText());
        rainButton.method_25355(rainText());
        stateTransformButton.method_25355(stateTransformText());
        shadowButton.method_25355(shadowText());
        autoBattleButton.method_25355(onOffText("csm.settings.auto_battle", autoBattleEnabled));
        autoSwitchButton.method_25355(autoSwitchText());
        battleResetTicksField.method_1852(battleResetTicksText);
        updateRepoType(modelRepoField.method_1882());
    }

    /**
     * Returns d when s is not a valid float; for example, "abc" returns d and "2" returns 2.0f.
     */
    private static float parseFloatOr(String s, float d) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /**
     * Sizes a box to the widest line plus 4 pixels of padding on each side and places it 12 pixels
     * below and right of the cursor, kept at least 4 pixels inside the screen. For example, 3
     * lines of height 9 and width 100 give a 108x35 box; with the cursor at (800,450) on an
     * 854x480 screen, it lands at (742,441).
     */
    private void drawTooltip(class_332 context, List<class_2561> lines, int mouseX, int mouseY) {
        if (lines.isEmpty())
            return;
        // Line height never drops below 9, even if the font reports less.
        int lineHeight = Math.max(9, this.field_22793.field_2000);
        int width = 0;
        for (class_2561 line : lines) {
            width = Math.max(width, this.field_22793.method_27525(line));
        }

        int boxW = width + 8;
        int boxH = lines.size() * lineHeight + 8;
        int tx = Math.min(mouseX + 12, this.field_22789 - boxW - 4);
        int ty = Math.min(mouseY + 12, this.field_22790 - boxH - 4);
        tx = Math.max(4, tx);
        ty = Math.max(4, ty);

        // A 1-pixel-larger rectangle is filled first, then the inner fill over it, which leaves a
        // 1-pixel border.
        context.method_25294(tx - 1, ty - 1, tx + boxW + 1, ty + boxH + 1, 0xF0B00000);
        context.method_25294(tx, ty, tx + boxW, ty + boxH, 0xE0101010);

        int y = ty + 4;
        for (int i = 0; i < lines.size(); i++) {
            class_2561 line = lines.get(i);
            // The first line is colored as the heading and the rest share the body color; the
            // heading text also carries its own style from the warning builders.
            int color = i == 0 ? 0xFFFF5555 : 0xFFFFFFFF;
            context.method_27535(this.field_22793, line, tx + 4, y, color);
            y += lineHeight;
        }
    }

        /**
         * Same geometry and clamping as drawTooltip with different border, fill and text colors;
         * render uses it for the plain description tooltips.
         */
        private void drawWarningTooltip(class_332 context, List<class_2561> lines, int mouseX, int mouseY) {
                if (lines.isEmpty())
                        return;
                int lineHeight = Math.max(9, this.field_22793.field_2000);
                int width = 0;
                for (class_2561 line : lines) {
                        width = Math.max(width, this.field_22793.method_27525(line));
                }

                int boxW = width + 8;
                int boxH = lines.size() * lineHeight + 8;
                int tx = Math.min(mouseX + 12, this.field_22789 - boxW - 4);
                int ty = Math.min(mouseY + 12, this.field_22790 - boxH - 4);
                tx = Math.max(4, tx);
                ty = Math.max(4, ty);

                context.method_25294(tx - 1, ty - 1, tx + boxW + 1, ty + boxH + 1, 0xF0505050);
                context.method_25294(tx, ty, tx + boxW, ty + boxH, 0xE0181818);

                int y = ty + 4;
                for (int i = 0; i < lines.size(); i++) {
                        class_2561 line = lines.get(i);
                        // As in drawTooltip, only index 0 gets the heading color.
                        int color = i == 0 ? 0xFFFFFF00 : 0xFFCCCCCC;
                        context.method_27535(this.field_22793, line, tx + 4, y, color);
                        y += lineHeight;
                }
        }

    private List<class_2561> renderModeTooltipLines() {
        String descriptionKey = switch (ModelConfig.normalizeRenderMode(renderModeValue)) {
            case "npr" -> "csm.tooltip.render_mode.npr";
            case "pbr" -> "csm.tooltip.render_mode.pbr";
            default -> "csm.tooltip.render_mode.lite";
        };
        return List.of(
                class_2561.method_43471(renderModeKey()).method_27692(class_124.field_1054),
                class_2561.method_43471(descriptionKey)
        );
    }

    private List<class_2561> worldPipelineTooltipLines() {
        String descriptionKey = switch (ModelConfig.normalizeWorldPipeline(worldPipelineMode)) {
            case "async-cpu" -> "csm.tooltip.world_pipeline.async_cpu";
            case "async-gpu" -> "csm.tooltip.world_pipeline.async_gpu";
            default -> "csm.tooltip.world_pipeline.sync";
        };
        return List.of(
                class_2561.method_43471(worldPipelineKey()).method_27692(class_124.field_1054),
                class_2561.method_43471(descriptionKey)
        );
    }

    private List<class_2561> pipelineFlowTooltipLines() {
        String descriptionKey = "base".equals(ModelConfig.normalizePipelineFlow(pipelineFlowProfile))
            ? "csm.tooltip.pipeline_flow.base"
            : "csm.tooltip.pipeline_flow.full";
        return List.of(
                class_2561.method_43471(pipelineFlowKey()).method_27692(class_124.field_1054),
                class_2561.method_43471(descriptionKey)
        );
    }

    /**
     * Lite never warns, and a runtime mode of VANILLA or IRIS_MRT means the selected path works.
     * Otherwise it returns a red title, a reason, GL version, vendor and renderer, and whether
     * Iris and a shaderpack are present; it runs every frame through the label refresh.
     */
    private List<class_2561> renderModeWarningLines() {
        if ("lite".equals(ModelConfig.normalizeRenderMode(renderModeValue))) {
            return List.of();
        }

        ShaderApi.RenderMode runtimeMode = ShaderApiHolder.getShaderApi().getRenderMode(true);
        boolean irisDetected = IrisCompat.isIrisAvailable();
        boolean shaderpackActive = IrisCompat.isShaderPackInUse();

        if (runtimeMode == ShaderApi.RenderMode.VANILLA || runtimeMode == ShaderApi.RenderMode.IRIS_MRT) {
            return List.of();
        }

        // The first non-blank tag in this order wins; the fixed English messages below are used
        // only when none of these tags holds a reason.
        String startupReason = ModTagRegistry.getFirstNonBlank(
                "render-mode", "shader-injection", "iris-shader-capture", "iris-setup-state", "iris-api", "iris-fbo", "iris-gl-access");
        if (startupReason == null || startupReason.isBlank()) {
            // Checked in order: no runtime mode, passthrough mode, Iris absent, shaderpack
            // inactive, then a generic message.
            if (runtimeMode == null) {
                startupReason = "Selected render path is unavailable on the current pass.";
            } else if (runtimeMode == ShaderApi.RenderMode.IRIS_PASSTHRU) {
                startupReason = "Shaderpack is active, but JaltaLix remained on Lite passthrough instead of the selected render mode.";
            } else if (!irisDetected) {
                startupReason = "Iris is not detected, but the vanilla pipeline should still support this render mode.";
            } else if (!shaderpackActive) {
                startupReason = "No active shaderpack, but the vanilla pipeline should still support this render mode.";
            } else {
                startupReason = "Selected render mode could not determine a usable render path.";
            }
        }
        if (startupReason == null || startupReason.isBlank()) {
            return List.of();
        }

        // The title reuses the translated mode name, for example "<pbr label> startup failed".
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(class_1074.method_4662(renderModeKey()) + " startup failed")
            .method_27692(class_124.field_1061));
        lines.add(class_2561.method_43470(startupReason));
        lines.add(class_2561.method_43470("GL_VERSION: " + glString(GL11C.GL_VERSION) + " | OpenGL43=" + isOpenGL43Supported()));
        lines.add(class_2561.method_43470("GL_VENDOR: " + glString(GL11C.GL_VENDOR)));
        lines.add(class_2561.method_43470("GL_RENDERER: " + glString(GL11C.GL_RENDERER)));
        lines.add(class_2561.method_43470("Iris: " + (irisDetected ? "detected" : "not detected")));
        lines.add(class_2561.method_43470("Shaderpack: " + (shaderpackActive ? "active" : "inactive")));
        return List.copyOf(lines);
    }

    /**
     * Warns only when async-gpu is selected. Later checks override earlier ones: registry tags
     * first, then the system property or missing GL 4.3, then the pipeline's own fallback reason.
     * If the pipeline reports no reason and runs async-gpu or async-gpu-pending, the reason is
     * cleared and no lines are returned.
     */
    private List<class_2561> asyncGpuWarningLines() {
        if (!"async-gpu".equals(ModelConfig.normalizeWorldPipeline(worldPipelineMode))) {
            return List.of();
        }

        GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
        String contextInfo = ModTagRegistry.get("window-gl-context");
        String fallbackReason = ModTagRegistry.getFirstNonBlank(
                "async-gpu", "async-worker");
        // Boolean.parseBoolean accepts only "true" in any letter case, so a value such as "yes"
        // counts as disabled here; an absent property defaults to enabled.
        if (!Boolean.parseBoolean(System.getProperty("jaltalix.asyncGpu", "true"))) {
            fallbackReason = "GPU mode disabled by -Dcustomsteve.asyncGpu=false";
        } else if (!isOpenGL43Supported()) {
            // The window context description, when present, replaces the generic GL 4.3 message.
            fallbackReason = contextInfo.isBlank()
                    ? "GL 4.3 compute is unavailable on the current render context."
                    : contextInfo;
        }
        if (pipeline != null) {
            String reason = pipeline.getPipelineFallbackReason();
            if (reason != null && !reason.isBlank()) {
                fallbackReason = reason;
            } else {
                String executionMode = pipeline.getPipelineExecutionMode();
                // A pipeline that is not on async-gpu produces its own message only when no
                // earlier reason was found.
                if (!"async-gpu".equals(executionMode) && !"async-gpu-pending".equals(executionMode)) {
                    if (fallbackReason.isBlank()) {
                        fallbackReason = "Runtime is not on async-gpu. Current execution mode: " + executionMode;
                    }
                } else {
                    fallbackReason = "";
                }
            }
        }

        if (fallbackReason == null || fallbackReason.isBlank()) {
            return List.of();
        }

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("Async GPU unavailable").method_27692(class_124.field_1061));
        lines.add(class_2561.method_43470(fallbackReason));
        // With a pipeline, the requested and actual modes are shown; without one, the runtime side
        // reads "unavailable".
        if (pipeline != null) {
            lines.add(class_2561.method_43470("Requested: " + pipeline.getRequestedPipelineMode()
                + " | Runtime: " + pipeline.getPipelineExecutionMode()));
        } else {
            lines.add(class_2561.method_43470("Requested: async-gpu | Runtime: unavailable"));
        }
        if (!contextInfo.isBlank()) {
            lines.add(class_2561.method_43470("Context: " + contextInfo));
        }
        lines.add(class_2561.method_43470("GL_VERSION: " + glString(GL11C.GL_VERSION) + " | OpenGL43=" + isOpenGL43Supported()));
        lines.add(class_2561.method_43470("GL_VENDOR: " + glString(GL11C.GL_VENDOR)));
        lines.add(class_2561.method_43470("GL_RENDERER: " + glString(GL11C.GL_RENDERER)));
        return List.copyOf(lines);
    }

    /**
     * Reports false when LWJGL has no capabilities object or throws IllegalStateException, as it
     * does when no GL context is current on the calling thread.
     */
    private static boolean isOpenGL43Supported() {
        try {
            GLCapabilities caps = GL.getCapabilities();
            return caps != null && caps.OpenGL43;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Returns "unavailable" instead of null, or when the query throws IllegalStateException, so
     * the diagnostic lines never contain "null".
     */
    private static String glString(int name) {
        try {
            String value = GL11C.glGetString(name);
            return value != null ? value : "unavailable";
        } catch (IllegalStateException ignored) {
            return "unavailable";
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  内部类：可滚动条目列表
    // ════════════════════════════════════════════════════════════════════

    /** 可滚动的条目列表 */
    static final class EntryList extends class_4265<EntryList.Entry> {
        /**
         * The list is as wide as the screen and as tall as the height given by setup; width and
         * height come from the caller and the two 24 values are passed to the superclass
         * unchanged.
         */
        public EntryList(class_310 client, int width, int height) {
            super(client, width, height, 24, 24);
            this.field_22744 = false;
        }

        /**
         * Public wrapper so the screen can append rows through the inherited method_25321; rows
         * appear in the order they are added.
         */
        public void addEntry(Entry entry) {
            this.method_25321(entry);
        }

        @Override
        public int method_25322() {
            return this.field_22758;
        }

        @Override
        public void method_25313(class_350.class_351 e) {
            // 不记录选中条目
        }

        /**
         * Returns the same focused element that isPathFieldFocused reads through method_25336.
         */
        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * By default a row has no child widgets and nothing to narrate, so header and repo-type
         * rows take no clicks or focus; rows holding widgets override both lists.
         */
        abstract static class Entry extends class_4265.class_4266<Entry> {
            @Override
            public List<? extends class_364> method_25396() {
                return Collections.emptyList();
            }

            public List<? extends class_6379> method_37025() {
                return Collections.emptyList();
            }
        }
    }

    // ── 标题条目 ──────────────────────────────────────────────────
    static final class HeaderEntry extends EntryList.Entry {
        private final String title;
        private final int x;

        /**
         * The title is a translation key and is translated at draw time, then drawn between dash
         * markers 4 pixels below the row top.
         */
        HeaderEntry(String title, int x) {
            this.title = title;
            this.x = x;
        }

        @Override
        public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta) {
            class_310 mc = class_310.method_1551();
            context.method_25303(mc.field_1772,
                    "── " + class_1074.method_4662(title) + " ──", x, this.method_73382() + 4, 0xFFFFAA00);
        }
    }

    // ── 标签 + 文本框行 ──────────────────────────────────────────
    static final class LabelEntry extends EntryList.Entry {
        private final String label;
        /**
         * Package-visible so isPathFieldFocused can check the field's focus from the screen.
         */
        final class_342 textField;
        private final int labelX, fieldX;

        LabelEntry(String label, class_342 textField, int labelX, int fieldX) {
            this.label = label;
            this.textField = textField;
            this.labelX = labelX;
            this.fieldX = fieldX;
        }

        @Override
        public List<? extends class_364> method_25396() {
            return List.of(textField);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return List.of(textField);
        }

        /**
         * The field is moved to the row's current y on every draw because scrolling shifts rows.
         * The label sits 5 pixels and the field 1 pixel below the row top.
         */
        @Override
        public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta) {
            class_310 mc = class_310.method_1551();
            int y = this.method_73382();
            context.method_25303(mc.field_1772, class_1074.method_4662(label), labelX, y + 5, 0xFFAAAAAA);
            textField.method_48229(fieldX, y + 1);
            textField.method_25394(context, mouseX, mouseY, delta);
        }
    }

    // ── 仓库类型标签行 ───────────────────────────────────────────
    static final class RepoTypeEntry extends EntryList.Entry {
        /**
         * Holds the screen itself so each draw reads its current repoType instead of a value
         * captured when the row was built.
         */
        private final SettingsScreen owner;
        private final int x;

        RepoTypeEntry(SettingsScreen owner, int x) {
            this.owner = owner;
            this.x = x;
        }

        @Override
        public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta) {
            class_310 mc = class_310.method_1551();
            int y = this.method_73382();
            // UNKNOWN gets one color and every detected format another; the text is the translated
            // prefix followed by the translated key of the format.
            int color = owner.repoType == RepoDetector.RepoFormat.UNKNOWN ? 0xFFFF6666 : 0xFF66FF66;
            context.method_25303(mc.field_1772,
                    class_1074.method_4662("csm.settings.repo_type") + class_1074.method_4662(owner.repoType.key), x,
                    y + 4, color);
        }
    }

    // ── 双按钮行 ─────────────────────────────────────────────────
    static final class ButtonRowEntry extends EntryList.Entry {
        private final class_4185 leftButton;
        private final class_4185 rightButton;
        private final int x, width;

        /**
         * Width is the full panel width; the right button starts at x + width / 2 + 2, matching
         * the panelW / 2 - 2 button widths set during setup.
         */
        ButtonRowEntry(class_4185 left, class_4185 right, int x, int width) {
            this.leftButton = left;
            this.rightButton = right;
            this.x = x;
            this.width = width;
        }

        @Override
        public List<? extends class_364> method_25396() {
            return List.of(leftButton, rightButton);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return List.of(leftButton, rightButton);
        }

        /**
         * Both buttons are moved to the row's current y before drawing, so clicks land where they
         * are drawn after scrolling.
         */
        @Override
        public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta) {
            int y = this.method_73382();
            leftButton.method_48229(x, y);
            rightButton.method_48229(x + width / 2 + 2, y);
            leftButton.method_25394(context, mouseX, mouseY, delta);
            rightButton.method_25394(context, mouseX, mouseY, delta);
        }
    }

    // ── 单按钮行 ─────────────────────────────────────────────────
    static final class ButtonEntry extends EntryList.Entry {
        private final class_4185 button;
        private final int x;

        /**
         * Wraps one full-width button, exposed as the row's only child and narration target.
         */
        ButtonEntry(class_4185 button, int x) {
            this.button = button;
            this.x = x;
        }

        @Override
        public List<? extends class_364> method_25396() {
            return List.of(button);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return List.of(button);
        }

        @Override
        public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta) {
            // Repositions the button to the row's scrolled y on every draw, then draws it.
            button.method_48229(x, this.method_73382());
            button.method_25394(context, mouseX, mouseY, delta);
        }
    }
}

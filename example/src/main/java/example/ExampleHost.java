package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleResourceReloadListener;
import net.minecraft.class_10185;
import net.minecraft.class_1007;
import net.minecraft.class_5498;
import net.minecraft.class_742;
import net.minecraft.class_898;
import net.minecraft.class_1074;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_1320;
import net.minecraft.class_6880;
import net.minecraft.class_304;
import net.minecraft.class_312;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_744;
import net.minecraft.class_746;
import net.minecraft.class_2561;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import jaltalix.RadialMenuState;
import net.minecraft.class_10055;
import net.minecraft.class_11910;
import net.minecraft.class_12075;
import net.minecraft.class_490;
import net.minecraft.class_5134;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_1921;
import net.minecraft.class_777;
import net.minecraft.class_811;
import net.minecraft.class_4265;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.norterio.jaltalix.mixin.GameRendererFovInvoker;
import net.norterio.jaltalix.mixin.GameRendererMixin;
import net.norterio.jaltalix.mixin.GuiCrosshairMixin;
import net.norterio.jaltalix.mixin.GuiRenderHookMixin;
import net.norterio.jaltalix.mixin.InventoryRedProbeMixin;
import net.norterio.jaltalix.mixin.ItemInHandRendererMixin;
import net.norterio.jaltalix.mixin.MouseHandlerMixin;
import net.norterio.jaltalix.mixin.PlayerRendererMixin;
import net.norterio.jaltalix.mixin.WindowGlVersionMixin;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

/**
 * Example host: Minecraft with the Fabric loader cannot be had here, so this plays their part and no more. It starts
 * the mod's entry points from fabric.mod.json as Fabric does, drives the stand-in client (player, world, window)
 * tick by tick, calls the hooks where the mixins hand control to the mod each frame, takes what a player does from
 * its arguments or standard input and prints what the player would see.
 */
public final class ExampleHost {
    private static final int FRAMES_PER_TICK = 3;
    /** The game's default frame rate limit. */
    private static final int MAX_FPS = 120;
    private long lastFrameNanos;

    private final class_310 client = class_310.method_1551();
    private final HostPlayer player = new HostPlayer();
    private final HostGameRenderer gameRenderer = new HostGameRenderer();
    /** The render queue the game hands the renderers; the mod's draws go through OpenGL, nothing is queued here. */
    private static final class_11659 QUEUE = new class_11659() {
        @Override public class_11785 method_73529(int order) { return this; }
        @Override public void method_73480(class_4587 matrices, class_811 mode, int light, int overlay, int outline,
                int[] tints, List<class_777> quads, class_1921 layer, class_10444.class_10445 glint) {}
    };
    /** The mixins whose handlers the host calls (bound to the client where they shadow it). */
    private final GuiRenderHookMixin guiRenderHook = new GuiRenderHookMixin();
    private final GuiCrosshairMixin gui = Mixins.shadow(new GuiCrosshairMixin() {}, "field_2035", client);
    private final MouseHandlerMixin mouseHandler = Mixins.shadow(new MouseHandlerMixin(), "field_1779", client);
    private final InventoryRedProbeMixin inventoryScreen = new InventoryRedProbeMixin();
    private long window;
    private String lastScreen = "";
    private String lastHud = "";
    private String lastDraw = "";
    private String lastInventory = "";
    private String lastCamera = "";

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        boolean dev = false, show = false;
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--game-dir" -> gameDir = Path.of(args[++i]);
                case "--dev" -> dev = true;
                case "--show-window" -> show = true;
                default -> commands.addAll(List.of(String.join(" ", List.of(args).subList(i, args.length)).split("\\s*;\\s*")));
            }
            if (!commands.isEmpty()) break;
        }
        if (commands.isEmpty()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            in.lines().forEach(commands::add);
        }
        System.exit(new ExampleHost().run(gameDir, dev, show, commands) ? 0 : 1);
    }

    /** Starts the mod, performs the commands and stops the client; false when the mod could not be started. */
    public boolean run(Path gameDir, boolean dev, boolean show, List<String> commands) throws Exception {
        Files.createDirectories(gameDir);
        System.setProperty("fabric.gameDir", gameDir.toAbsolutePath().toString());
        System.setProperty("fabric.development", String.valueOf(dev));
        JsonObject mod = JsonParser.parseString(resource("/fabric.mod.json")).getAsJsonObject();
        JsonParser.parseString(resource("/assets/" + mod.get("id").getAsString() + "/lang/en_us.json")).getAsJsonObject()
                .entrySet().forEach(e -> class_1074.TRANSLATIONS.put(e.getKey(), e.getValue().getAsString()));
        client.field_1724 = player;
        client.field_1687 = new class_638();
        client.field_1773 = gameRenderer;
        client.field_1761 = new class_636();
        client.entityRenderDispatcher = new HostEntityRenderDispatcher();
        openWindow(show);
        try {
            if (!start(mod, "main") || !start(mod, "client")) return false;
            reload();
            for (String command : commands) {
                if (command.isBlank()) continue;
                boolean go = perform(command.trim());
                show();
                if (!go) break;
            }
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
            return true;
        } finally {
            if (window != 0) {
                GLFW.glfwDestroyWindow(window);
                GLFW.glfwTerminate();
            }
        }
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = ExampleHost.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("not on the class path: " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The game's own GL context, hidden unless asked for; without a display the mod runs with none. */
    private void openWindow(boolean show) {
        if (!GLFW.glfwInit()) {
            System.out.println("[Host] no display: running without an OpenGL context");
            return;
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, show ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        window = createGameWindow(client.method_22683().method_4486(), client.method_22683().method_4502());
        if (window == 0) {
            System.out.println("[Host] no OpenGL window could be opened");
            GLFW.glfwTerminate();
            return;
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        System.out.println("[Host] window opened: OpenGL " + GL11.glGetString(GL11.GL_VERSION));
    }

    /** The game's window: its hints (OpenGL 3.3 core), then the window, each call through WindowGlVersionMixin's redirect, as the loader applies it. */
    private static long createGameWindow(int width, int height) {
        try {
            Method hint = WindowGlVersionMixin.class.getDeclaredMethod("csm$overrideWindowHints", int.class, int.class);
            Method create = WindowGlVersionMixin.class.getDeclaredMethod("csm$createWindowWithFallback",
                    int.class, int.class, CharSequence.class, long.class, long.class);
            hint.setAccessible(true);
            create.setAccessible(true);
            Object mixin = new WindowGlVersionMixin() {};
            int[][] hints = {{GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3}, {GLFW.GLFW_CONTEXT_VERSION_MINOR, 3},
                    {GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE}, {GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE}};
            for (int[] h : hints) {
                hint.invoke(mixin, h[0], h[1]);
            }
            return (long) create.invoke(mixin, width, height, "Minecraft (example host)", 0L, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the entry points of one kind as Fabric does: by class name, in the order fabric.mod.json lists them. */
    private boolean start(JsonObject mod, String kind) throws ReflectiveOperationException {
        for (JsonElement element : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
            String name = element.getAsString();
            Object entry = Class.forName(name).getDeclaredConstructor().newInstance();
            if (entry instanceof ModInitializer initializer) initializer.onInitialize();
            else ((ClientModInitializer) entry).onInitializeClient();
            System.out.println("[Host] started " + kind + " entry point " + name);
        }
        return true;
    }

    /** A resource reload, as the game runs at start and on F3+T: every registered listener loads, then applies. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void reload() {
        for (SimpleResourceReloadListener listener : ResourceManagerHelper.LISTENERS) {
            CompletableFuture<?> done = listener.load(client.method_1478(), client)
                    .thenCompose(data -> listener.apply(data, client.method_1478(), client));
            done.join();
        }
        System.out.println("[Host] resource reload done (" + ResourceManagerHelper.LISTENERS.size() + " listeners)");
    }

    private boolean perform(String command) {
        String[] words = command.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        System.out.println("> " + command);
        switch (words[0]) {
            case "key" -> {
                int code = keyCode(rest);
                if (client.field_1755 != null) client.field_1755.method_25404(new class_11908(code)); // an open screen takes the key
                else {
                    if (code == GLFW.GLFW_KEY_F5) togglePerspective(); // the game's own F5 binding
                    if (code == GLFW.GLFW_KEY_E) client.method_1507(new class_490(player)); // and its inventory key
                    class_304.onKeyPressed(code);
                }
                tick();
            }
            case "hold" -> class_3675.HELD.add(keyCode(rest));
            case "release" -> class_3675.HELD.remove(keyCode(rest));
            case "move" -> player.move(rest);
            case "turn" -> player.yaw += Float.parseFloat(rest);
            case "item" -> player.holdItem(rest);
            case "jump" -> { player.jump(); tick(); }
            case "wait" -> { for (int i = Integer.parseInt(rest); i > 0; i--) tick(); }
            case "sleep" -> sleep(Double.parseDouble(rest));
            case "mouse" -> { mouse(rest); tick(); }
            case "click" -> { click(rest); tick(); }
            case "type" -> { type(rest); tick(); }
            case "close" -> { client.method_1507(null); tick(); }
            case "reload" -> reload();
            case "quit" -> { return false; }
            default -> System.out.println("[Host] unknown command; use key, hold, release, move, turn, item, jump, wait, sleep, mouse, click, type, close, reload, quit");
        }
        return true;
    }

    /** Lets real time pass with the game running at 20 ticks a second (the mod times VMDs and music by the clock). */
    private void sleep(double seconds) {
        long start = System.nanoTime();
        for (int n = 1; n <= Math.round(seconds * 20); n++) {
            tick();
            long late = start + n * 50_000_000L - System.nanoTime();
            if (late > 0) LockSupport.parkNanos(late);
        }
    }

    /**
     * "mouse X Y" moves the cursor (window pixels); "mouse click" presses the left button there: the game's mouse
     * handler runs MouseHandlerMixin's HEAD hook, then (unless it cancels) the open screen gets the click.
     */
    private void mouse(String args) {
        class_312 mouse = client.field_1729;
        String[] xy = args.trim().split("\\s+");
        if (!xy[0].equals("click")) {
            mouse.x = Double.parseDouble(xy[0]);
            mouse.y = Double.parseDouble(xy[1]);
        } else {
            CallbackInfo callback = new CallbackInfo("method_1601", true);
            Mixins.hook(mouseHandler, "jaltalix$consumeMouseButtonsForEquipmentRing", window, new class_11910(), GLFW.GLFW_PRESS, callback);
            if (!callback.isCancelled() && client.field_1755 != null) client.field_1755.method_25402(new class_11909(mouse.x, mouse.y, 0), false);
        }
    }

    /** F5: the next perspective (first person, third person). */
    private void togglePerspective() {
        class_5498[] all = class_5498.values();
        class_5498 next = all[(client.field_1690.method_31044().ordinal() + 1) % all.length];
        client.field_1690.method_31043(next);
        System.out.println("[View] " + (next.method_31034() ? "first person" : "third person"));
    }

    /** A GLFW key by its name: K, F6, LEFT_SHIFT, ESCAPE ... */
    private static int keyCode(String name) {
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.trim().toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no such key: " + name);
        }
    }

    private void click(String label) {
        for (class_364 widget : widgets()) {
            if (widget instanceof class_339 w && w.field_22764 && w.message() != null && w.message().getString().trim().equals(label.trim())) {
                class_11909 at = new class_11909(w.method_46426() + 1, w.method_46427() + 1, 0);
                if (client.field_1755.method_25396().contains(w)) client.field_1755.method_25402(at, false);
                else w.method_25402(at, false);
                return;
            }
        }
        System.out.println("[Host] no button \"" + label + "\" on this screen");
    }

    /** Types into the screen's first text field, or into field #N with "#N text". */
    private void type(String text) {
        int index = 1;
        if (text.startsWith("#")) {
            String[] parts = text.split("\\s+", 2);
            index = Integer.parseInt(parts[0].substring(1));
            text = parts.length > 1 ? parts[1] : "";
        }
        for (class_364 widget : widgets()) {
            if (widget instanceof class_342 field && --index == 0) {
                field.method_1852(text);
                return;
            }
        }
        System.out.println("[Host] no such text field on this screen");
    }

    /** The open screen's widgets, with those on the rows of its lists (a list passes a click on to its row's widget). */
    private List<class_364> widgets() {
        List<class_364> all = new ArrayList<>();
        if (client.field_1755 == null) return all;
        for (class_364 widget : client.field_1755.method_25396()) {
            all.add(widget);
            if (widget instanceof class_350<?> list) {
                for (Object row : list.entries()) {
                    if (row instanceof class_4265.class_4266<?> entry) all.addAll(entry.method_25396());
                }
            }
        }
        return all;
    }

    private void tick() {
        player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        for (int i = 0; i < FRAMES_PER_TICK; i++) frame();
    }

    /**
     * One frame: where the mixins hand control to the mod. GuiRenderHookMixin around the frame, CameraMixin at the
     * camera's setup, PlayerRendererMixin for the player (or ItemInHandRendererMixin for the hands in first person),
     * GuiCrosshairMixin at the end of the HUD; then the open screen (the inventory's player through
     * InventoryRedProbeMixin).
     */
    private void frame() {
        if (window != 0) {
            GL11.glClearColor(0.5f, 0.7f, 1f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        }
        long wait = lastFrameNanos + 1_000_000_000L / MAX_FPS - System.nanoTime();
        if (wait > 0) LockSupport.parkNanos(wait);
        lastFrameNanos = System.nanoTime();
        CallbackInfo render = new CallbackInfo("method_3192", false);
        Mixins.hook(guiRenderHook, "csm$beginRenderFrame", render);
        gameRenderer.camera.setup(client, 1f);
        if (client.field_1690.method_31044().method_31034()) renderHands(); // first person: the hand pass, not the player
        else renderPlayer();
        class_332 hud = new class_332();
        Mixins.hook(gui, "csm$renderPlaybackCountdownHud", hud, client.method_61966(), new CallbackInfo("method_1753", false));
        if (client.field_1755 != null) {
            class_332 context = new class_332();
            client.field_1755.method_25394(context, -1, -1, 0f);
            if (client.field_1755 instanceof class_490) renderInventoryPlayer(context);
        } else {
            lastInventory = "";
        }
        Mixins.hook(guiRenderHook, "csm$afterGuiRender", render);
        if (window != 0) {
            GLFW.glfwSwapBuffers(window);
            GLFW.glfwPollEvents();
        }
        lastHud = String.join("\n  | ", hud.strings);
    }

    /**
     * The player's render: the dispatcher's player renderer fills its render state, then submits it with
     * PlayerRendererMixin's HEAD hook; cancelled, the mod drew the player (its model, or the placeholder while the
     * model loads). Prints when what is drawn changes.
     */
    private void renderPlayer() {
        class_4587 poseStack = new class_4587();
        poseStack.method_46416(0f, -1f, -1.5f); // the camera: 1.5 blocks in front of the player, 1 up, looking at it
        class_12075 camera = new class_12075();
        camera.field_63081 = new Quaternionf();
        class_1007 renderer = client.entityRenderDispatcher.method_74405(player);
        class_10055 state = renderer.method_62608();
        renderer.method_62604(player, state, 1f);
        CallbackInfo callback = new CallbackInfo("method_4054", true);
        Mixins.hook(renderer, "jaltalix$onSubmit", state, poseStack, QUEUE, camera, callback);
        printDrawn(!callback.isCancelled() ? "the vanilla player"
                : CsmWorldRendererAccess.current() != null ? "the model in place of the player" : "the placeholder box (model loading)");
    }

    /** The first-person hand pass (the held item renderer's method_22976) with ItemInHandRendererMixin's HEAD hook. */
    private void renderHands() {
        CallbackInfo callback = new CallbackInfo("method_22976", true);
        Mixins.hook(new ItemInHandRendererMixin(), "csm$renderLegacyFirstPersonModel", 1f, new class_4587(), QUEUE, player, 0xF000F0, callback);
        printDrawn(callback.isCancelled() ? "the model's body seen from its eyes (first person)" : "the vanilla hands (first person)");
    }

    /**
     * The inventory screen's background draws the player in its preview box (here 50 x 70 in the middle of the
     * window, the player 35 high), through InventoryRedProbeMixin's redirect of that draw; prints what it shows.
     */
    private void renderInventoryPlayer(class_332 context) {
        int left = 854 / 2 - 25, top = 480 / 2 - 35;
        Mixins.hook(inventoryScreen, "csm$replaceInventoryPreview", context, left, top, left + 50, top + 70, 35, 0f,
                (float) client.field_1729.x, (float) client.field_1729.y, player);
        String shows = !context.textures.isEmpty() ? "the model (" + context.textures.getLast() + ")"
                : !context.fills.isEmpty() ? "a red tint (the model is loading)" : "the vanilla player";
        if (!shows.equals(lastInventory)) System.out.println("[Inventory] the player preview shows " + shows);
        lastInventory = shows;
    }

    private void printDrawn(String drawn) {
        if (!drawn.equals(lastDraw)) {
            System.out.println("[Render] " + drawn);
            lastDraw = drawn;
        }
    }

    /** Prints what the player sees after a command: the HUD text, and the open screen when it changed. */
    private void show() {
        if (!lastHud.isEmpty()) System.out.println("[HUD] " + lastHud);
        if (RadialMenuState.isOpen()) System.out.printf("[Mouse] released, its buttons go to the wheel; cursor at %.0f %.0f%n", client.field_1729.x, client.field_1729.y);
        if (GameplayCameraHooks.isGameplayPlaybackCameraActive()) System.out.printf(java.util.Locale.ROOT, "[Camera] VMD camera: %s, FOV %.1f%n",
                gameRenderer.camera.describe(), gameRenderer.jaltalix$invokeGetFov(gameRenderer.camera, 1f, true));
        else if (gameRenderer.camera.movedByMod()) {
            String camera = String.format(java.util.Locale.ROOT, "[Camera] %s, %.2f blocks from the player's eyes", gameRenderer.camera.describe(), gameRenderer.camera.distanceFromEyes());
            if (!camera.equals(lastCamera)) System.out.println(camera);
            lastCamera = camera;
        }
        class_437 screen = client.field_1755;
        StringBuilder out = new StringBuilder();
        if (screen != null) {
            class_332 context = new class_332();
            screen.method_25394(context, -1, -1, 0f);
            out.append("[Screen] ").append(screen.field_22785 != null ? screen.field_22785.getString() : screen.getClass().getSimpleName());
            List<String> labels = new ArrayList<>();
            for (class_364 widget : widgets()) {
                if (widget instanceof class_342 field) out.append("\n  [field] ").append(field.method_1882());
                else if (widget instanceof class_339 w && w.field_22764 && w.message() != null) labels.add(w.message().getString());
            }
            labels.forEach(label -> out.append("\n  [button] ").append(label.trim()));
            context.strings.stream().filter(text -> !text.isBlank() && !labels.remove(text)).forEach(text -> out.append("\n  | ").append(text));
        }
        String shown = out.toString();
        if (!shown.equals(lastScreen)) {
            System.out.println(shown.isEmpty() ? "[Screen] closed" : shown);
            lastScreen = shown;
        }
    }

    /** The game renderer as the mod's mixins make it: with the field-of-view invoker (Minecraft's default 70 degrees) and the camera. */
    static final class HostGameRenderer extends class_757 implements GameRendererFovInvoker {
        final HostCamera camera = HostCamera.create();
        private final GameRendererMixin mixin = Mixins.shadow(new GameRendererMixin() {}, "field_4015", class_310.method_1551());

        @Override public class_4184 method_19418() { return camera; }

        /** getFov with GameRendererMixin's HEAD hook: the value it returns, else the default. */
        @Override
        public float jaltalix$invokeGetFov(class_4184 camera, float tickDelta, boolean changingFov) {
            CallbackInfoReturnable<Float> callback = new CallbackInfoReturnable<>("method_3196", true);
            Mixins.hook(mixin, "csm$overrideGameplayPlaybackFov", camera, tickDelta, changingFov, callback);
            return callback.isCancelled() ? callback.getReturnValue() : 70f;
        }

        /** The game's perspective projection for the window (854 x 480). */
        @Override
        public Matrix4f method_22973(float fov) {
            return new Matrix4f().perspective((float) Math.toRadians(fov), 854f / 480f, 0.05f, 256f);
        }
    }

    /** The entity render dispatcher, with its player renderer (PlayerRendererMixin applied). */
    static final class HostEntityRenderDispatcher extends class_898 {
        private final class_1007 players = Mixins.apply(PlayerRendererMixin.class, HostPlayerRenderer.class);

        @Override public class_1007 method_74405(class_742 player) { return players; }
    }

    /** The player renderer: fills the render state from the player (entity id, position, body yaw; full light). */
    public static class HostPlayerRenderer extends class_1007 {
        @Override public class_10055 method_62608() { return new class_10055(); }
        @Override public class_243 method_23206(class_10055 state) { return class_243.field_1353; }
        @Override
        public void method_62604(class_742 player, class_10055 state, float tickDelta) {
            state.field_53528 = player.method_5628();
            state.field_53325 = player.method_23317();
            state.field_53326 = player.method_23318();
            state.field_53327 = player.method_23321();
            state.field_53446 = player.method_36454();
            state.field_61820 = 0xF000F0;
        }
    }

    /** The player: stands on flat ground and moves by the host's commands; messages are printed. */
    static final class HostPlayer extends class_746 {
        private double x, y, z, velocityY;
        private float forward, sideways;
        private float yaw;
        private boolean jumping;
        private class_1799 mainHand = new class_1799();

        HostPlayer() {
            field_3913 = new class_744() {
                @Override
                public class_241 method_3128() {
                    class_241 movement = new class_241();
                    movement.field_1342 = sideways;
                    movement.field_1343 = forward;
                    return movement;
                }
            };
        }

        void move(String direction) {
            Map<String, float[]> inputs = Map.of("forward", new float[]{1, 0}, "back", new float[]{-1, 0},
                    "left", new float[]{0, 1}, "right", new float[]{0, -1}, "stop", new float[]{0, 0});
            float[] input = inputs.get(direction.toLowerCase());
            if (input == null) throw new IllegalArgumentException("move forward, back, left, right or stop");
            forward = input[0];
            sideways = input[1];
        }

        /** Takes an item (by id, e.g. minecraft:iron_sword) in the main hand; "none" empties it. */
        void holdItem(String id) {
            class_1792 item = new class_1792();
            item.hostId = id.contains(":") ? class_2960.method_60655(id.split(":")[0], id.split(":")[1]) : class_2960.method_60656(id);
            mainHand = id.isBlank() || id.equals("none") ? new class_1799() : new class_1799(item);
        }

        void jump() {
            if (method_24828()) {
                velocityY = 0.42;
                jumping = true;
            }
        }

        /** One game tick of plain walking and jumping on flat ground at y = 0. */
        void tick() {
            field_6014 = x;
            field_6036 = y;
            field_5969 = z;
            double rad = Math.toRadians(yaw);
            double speed = 0.2 * (method_5624() ? 1.3 : 1);
            x += (sideways * Math.cos(rad) - forward * Math.sin(rad)) * speed;
            z += (forward * Math.cos(rad) + sideways * Math.sin(rad)) * speed;
            y = Math.max(0, y + velocityY);
            velocityY = y > 0 ? velocityY - 0.08 : 0;
            field_3913.field_54155 = new class_10185(jumping, class_3675.HELD.contains(GLFW.GLFW_KEY_LEFT_SHIFT));
            jumping = false;
        }

        @Override public double method_23317() { return x; }
        @Override public double method_23318() { return y; }
        @Override public double method_23321() { return z; }
        @Override public float method_36454() { return yaw; }
        @Override public boolean method_24828() { return y <= 0; }
        @Override public class_1799 method_6047() { return mainHand; }
        /** Sprinting: forward with the sprint key (left control) held. */
        @Override public boolean method_5624() { return forward > 0 && class_3675.HELD.contains(GLFW.GLFW_KEY_LEFT_CONTROL); }
        /** Velocity of the last tick, in blocks a tick. */
        @Override public class_243 method_18798() { return new class_243(x - field_6014, y - field_6036, z - field_5969); }
        /** The attributes the mod reads, at the game's base values: movement speed 0.1, camera distance 4.0. */
        @Override
        public double method_45325(class_6880<class_1320> attribute) {
            if (attribute == class_5134.field_23719) return 0.1;
            if (attribute == class_5134.field_59674) return 4.0;
            throw new IllegalArgumentException("an attribute the host does not know");
        }

        @Override
        public void method_7353(class_2561 message, boolean overlay) {
            System.out.println((overlay ? "[Action bar] " : "[Chat] ") + message.getString());
        }
    }
}

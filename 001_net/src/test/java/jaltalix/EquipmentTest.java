package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EquipmentTest {
    @TempDir
    Path dir;

    private static Transform at(float x, float y, float z) {
        Transform t = new Transform();
        t.m00 = x;
        t.m01 = y;
        t.m02 = z;
        return t;
    }

    @Test
    void equipmentConfigRoundTrip() throws IOException {
        Path pmx = dir.resolve("repo/Sword.pmx");
        LinkedHashMap<String, EquipmentModel> configs = new LinkedHashMap<>();
        configs.put("blade", new EquipmentModel("blade", "Blade", List.of(
                new EquipmentModel.Binding("剣", "右手首", at(1, 2, 3), true, true)), BindingOptions.DEFAULT));
        EquipmentModel.saveConfigs(dir.resolve("equipments"), pmx, configs);

        Map<String, EquipmentModel> loaded = EquipmentModel.loadConfigs(dir.resolve("equipments"), pmx);
        EquipmentModel blade = loaded.get("blade");
        assertEquals("Blade", blade.name);
        assertTrue(blade.valid && blade.hasBindings());
        EquipmentModel.Binding binding = blade.findBinding("剣");
        assertEquals("右手首", binding.bone);
        assertEquals(List.of(1f, 2f, 3f, 0f, 0f, 0f, 1f, 1f, 1f), boxed(binding.transform.toArray()));
        assertTrue(binding.hidden && binding.keyed);
        assertTrue(EquipmentModel.loadConfigs(dir.resolve("equipments"), dir.resolve("repo/Other.pmx")).isEmpty());
    }

    @Test
    void slotsResolveFromItemId() {
        Path configDir = dir.resolve("equipments");
        EquipSlotResolver writer = new EquipSlotResolver("minecraft:bow");
        EquipmentModel model = new EquipmentModel("bow", "bow", List.of(
                new EquipmentModel.Binding("弓", "左手首", new Transform(), false)), BindingOptions.DEFAULT);
        writer.putEntries("right_item", List.of(new EquipSlotResolver.ExportEntry("Bow", model)));
        writer.putEntries("背中", List.of(new EquipSlotResolver.ExportEntry("Quiver", model)));
        writer.write(configDir);

        EquipSlotResolver resolver = EquipSlotResolver.forItem(configDir, "minecraft:bow");
        String group = resolver.getGroup();
        List<EquipSlotResolver.SlotGroup> main = resolver.resolveTargets(group, "main", false);
        assertEquals(List.of("right_item"), main.stream().map(s -> s.key).toList());
        assertEquals("Bow", main.get(0).entries.get(0).name);
        assertEquals("左手首", main.get(0).entries.get(0).model.getBindings().get(0).bone);
        assertEquals(List.of("right_item", "back"),
                resolver.resolveTargets(group, "main", true).stream().map(s -> s.key).toList());
        assertTrue(resolver.resolveTargets(group, "off", false).isEmpty());
        assertTrue(EquipSlotResolver.forItem(configDir, "minecraft:stick")
                .resolveTargets("minecraft:stick", "main", true).isEmpty());
    }

    @Test
    void descriptorBindsToBone() throws IOException {
        Path pmx = tinyPmx(dir.resolve("body.pmx"));
        List<Attachments.Attachment> bones = Attachments.readBones(pmx);
        assertEquals(List.of("センター", "頭"), bones.stream().map(b -> b.boneName).toList());
        assertEquals(0, bones.get(1).parentIndex);
        assertEquals(15f, bones.get(1).bindY);

        long engine = DataFlowBridge.dfEngineCreate();
        long model = DataFlowBridge.dfPmxLoadFile(engine, pmx.toString());
        long boneBuffer = DataFlowBridge.dfBoneBufferCreate(model);
        AttachmentDescriptor hat = new AttachmentDescriptor("hat", "hat.pmx", "hat.pmx", "頭", at(0, 16, 1));
        AttachmentDescriptor lost = new AttachmentDescriptor("lost", "x.pmx", "x.pmx", "尻尾", at(0, 0, 0));

        List<AttachedItem> items = new BoneAttachmentBuilder().buildAttachments(model, boneBuffer, pmx.toString(), List.of(hat, lost));
        assertEquals(1, items.size());
        AttachedItem item = items.get(0);
        assertEquals("hat", item.key);
        assertEquals(0f, item.posX, 1e-5f);
        assertEquals(16f, item.posY, 1e-5f);
        assertEquals(1f, item.posZ, 1e-5f);
        DataFlowBridge.dfEngineDestroy(engine);
    }

    private static List<Float> boxed(float[] values) {
        Float[] out = new Float[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i];
        }
        return Arrays.asList(out);
    }

    // PMX 2.0, UTF-16, all indices 1 byte except vertex indices (2): bones センター (0,10,0) and 頭 (0,15,0), one triangle
    private static Path tinyPmx(Path file) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {'P', 'M', 'X', ' '}).putFloat(2.0f).put(new byte[] {8, 0, 0, 2, 1, 1, 1, 1, 1});
        for (int i = 0; i < 4; i++) {
            text(b, "tiny");
        }
        b.putInt(3);
        for (int v = 0; v < 3; v++) {
            b.putFloat(v).putFloat(10 + v).putFloat(0).putFloat(0).putFloat(0).putFloat(-1).putFloat(0).putFloat(0);
            b.put((byte) 0).put((byte) (v == 0 ? 0 : 1)).putFloat(1);
        }
        b.putInt(3).putShort((short) 0).putShort((short) 1).putShort((short) 2);
        b.putInt(0);
        b.putInt(1);
        text(b, "mat");
        text(b, "");
        for (int i = 0; i < 11; i++) {
            b.putFloat(1);
        }
        b.put((byte) 0);
        for (int i = 0; i < 5; i++) {
            b.putFloat(1);
        }
        b.put(new byte[] {-1, -1, 0, 1, 0});
        text(b, "");
        b.putInt(3);
        b.putInt(2);
        String[] names = {"センター", "頭"};
        for (int i = 0; i < 2; i++) {
            text(b, names[i]);
            text(b, "");
            b.putFloat(0).putFloat(i == 0 ? 10 : 15).putFloat(0).put((byte) (i - 1)).putInt(0).putShort((short) 0x001A);
            b.putFloat(0).putFloat(1).putFloat(0);
        }
        b.putInt(0).putInt(0).putInt(0).putInt(0);
        Files.write(file, Arrays.copyOf(b.array(), b.position()));
        return file;
    }

    private static void text(ByteBuffer b, String s) {
        byte[] d = s.getBytes(StandardCharsets.UTF_16LE);
        b.putInt(d.length).put(d);
    }
}

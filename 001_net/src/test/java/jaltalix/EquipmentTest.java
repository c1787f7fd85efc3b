/*
 * Covers equipment data from saved configs to per-frame positions. Configs are saved and reloaded
 * keyed by the model file they belong to, and EquipSlotResolver writes slot entries for an item id
 * and resolves them back into slot groups. Attachments reads and rewrites bone data inside a PMX
 * file. BoneAttachmentBuilder and EquipmentBoneCache turn attachment descriptors into positions
 * using a native engine from DataFlowBridge, which each native test creates and destroys itself.
 * TestAssets.pmx supplies the sample model, whose bones the tests index by position.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.TestAssets;

import java.io.IOException;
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

    /**
     * Puts x, y, z into m00, m01, m02; toArray returns these as its first three values, and the
     * hat offset (0, 16, 1) built here comes back as the item position.
     */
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
        // Configs are tied to the pmx path: loading the same folder for Other.pmx below finds
        // nothing.
        EquipmentModel.saveConfigs(dir.resolve("equipments"), pmx, configs);

        Map<String, EquipmentModel> loaded = EquipmentModel.loadConfigs(dir.resolve("equipments"), pmx);
        EquipmentModel blade = loaded.get("blade");
        assertEquals("Blade", blade.name);
        assertTrue(blade.valid && blade.hasBindings());
        EquipmentModel.Binding binding = blade.findBinding("剣");
        assertEquals("右手首", binding.bone);
        // Nine values: the three set by at, then three zeros and three ones, which must come from
        // the Transform's untouched fields.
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
        // Two slots are written; the 背中 slot resolves under the key "back", and only when the
        // third argument of resolveTargets is true.
        writer.putEntries("right_item", List.of(new EquipSlotResolver.ExportEntry("Bow", model)));
        writer.putEntries("背中", List.of(new EquipSlotResolver.ExportEntry("Quiver", model)));
        writer.write(configDir);

        EquipSlotResolver resolver = EquipSlotResolver.forItem(configDir, "minecraft:bow");
        String group = resolver.getGroup();
        // With the flag false, "main" yields only right_item. "off" yields nothing because no
        // entry was written for it.
        List<EquipSlotResolver.SlotGroup> main = resolver.resolveTargets(group, "main", false);
        assertEquals(List.of("right_item"), main.stream().map(s -> s.key).toList());
        assertEquals("Bow", main.get(0).entries.get(0).name);
        assertEquals("左手首", main.get(0).entries.get(0).model.getBindings().get(0).bone);
        assertEquals(List.of("right_item", "back"),
                resolver.resolveTargets(group, "main", true).stream().map(s -> s.key).toList());
        assertTrue(resolver.resolveTargets(group, "off", false).isEmpty());
        // An item with no written entries resolves to an empty list even with the flag set.
        assertTrue(EquipSlotResolver.forItem(configDir, "minecraft:stick")
                .resolveTargets("minecraft:stick", "main", true).isEmpty());
    }

    @Test
    void descriptorBindsToBone() throws IOException {
        Path pmx = TestAssets.pmx(dir.resolve("body.pmx"));
        List<Attachments.Attachment> bones = Attachments.readBones(pmx);
        assertEquals(List.of("センター", "上半身", "頭", "左足ＩＫ"), bones.stream().map(b -> b.boneName).toList());
        // Bone 2 (頭) has parent index 1 and bind Y 15; writeBoneOffsets later adds to this, so Y
        // becomes 15 + 2 = 17.
        assertEquals(1, bones.get(2).parentIndex);
        assertEquals(15f, bones.get(2).bindY);

        long engine = DataFlowBridge.dfEngineCreate();
        long model = DataFlowBridge.dfPmxLoadFile(engine, pmx.toString());
        long boneBuffer = DataFlowBridge.dfBoneBufferCreate(model);
        AttachmentDescriptor hat = new AttachmentDescriptor("hat", "hat.pmx", "hat.pmx", "頭", at(0, 16, 1));
        AttachmentDescriptor lost = new AttachmentDescriptor("lost", "x.pmx", "x.pmx", "尻尾", at(0, 0, 0));

        // The descriptor for 尻尾, a bone the sample model lacks, is dropped without an error, so
        // only the hat comes back.
        List<AttachedItem> items = new BoneAttachmentBuilder().buildAttachments(model, boneBuffer, pmx.toString(), List.of(hat, lost));
        assertEquals(1, items.size());
        AttachedItem item = items.get(0);
        assertEquals("hat", item.key);
        assertEquals(0f, item.posX, 1e-5f);
        assertEquals(16f, item.posY, 1e-5f);
        assertEquals(1f, item.posZ, 1e-5f);
        DataFlowBridge.dfEngineDestroy(engine);
    }

    @Test
    void attachmentPointFollowsBoneEachFrame() throws IOException {
        Path pmx = TestAssets.pmx(dir.resolve("body.pmx"));
        long engine = DataFlowBridge.dfEngineCreate();
        long model = DataFlowBridge.dfPmxLoadFile(engine, pmx.toString());
        long bones = DataFlowBridge.dfBoneBufferCreate(model);
        DataFlowBridge.dfBonesComputeWorld(bones, model);
        List<AttachmentDescriptor> hat = List.of(new AttachmentDescriptor("hat", "hat.pmx", "hat.pmx", "頭", at(0, 16, 1)));
        EquipmentBoneCache cache = new EquipmentBoneCache();

        // A second update with the same first argument (1L) leaves compute returning the first Y
        // even though bone 0 moved by 2. Only update with 2L picks up the move, and the head point
        // then rises by the full 2 units.
        cache.update(1L, model, bones, 0L, pmx.toString());
        float[] first = cache.compute(hat).get("hat");
        DataFlowBridge.dfBoneBufferSetLocalPosition(bones, 0, 0, 2, 0);
        DataFlowBridge.dfBonesComputeWorld(bones, model);
        cache.update(1L, model, bones, 0L, pmx.toString());
        assertEquals(first[1], cache.compute(hat).get("hat")[1], 1e-5f);
        cache.update(2L, model, bones, 0L, pmx.toString());
        assertEquals(first[1] + 2, cache.compute(hat).get("hat")[1], 1e-5f);
        DataFlowBridge.dfEngineDestroy(engine);
    }

    @Test
    void editorWritesBonesIntoPmxCopy() throws IOException {
        Path pmx = TestAssets.pmx(dir.resolve("body.pmx"));
        Path copy = dir.resolve("out/body.pmx");
        // Offsets are added to the bone's existing bind position while its parent index stays 1.
        Attachments.writeBoneOffsets(pmx, copy, Map.of(2, new float[] {1, 2, 3}));
        Attachments.Attachment head = Attachments.readBones(copy).get(2);
        assertEquals(List.of(1f, 17f, 3f, 1f), List.of(head.bindX, head.bindY, head.bindZ, (float) head.parentIndex));

        List<Attachments.Attachment> edited = List.of(new Attachments.Attachment("頭", 2, -1, 0, 20, 0));
        // The two flags select what is written. With (true, false), the new Y of 20 is applied and
        // the parent stays 1. With (false, true), the parent -1 is written and the Y of 20 is
        // kept. The second write reads from and writes to the same copy.
        Attachments.writeAttachments(pmx, copy, Attachments.buildAttachments(edited, true, false));
        head = Attachments.readBones(copy).get(2);
        assertEquals(List.of(20f, 1f), List.of(head.bindY, (float) head.parentIndex));
        Attachments.writeAttachments(copy, copy, Attachments.buildAttachments(edited, false, true));
        head = Attachments.readBones(copy).get(2);
        assertEquals(List.of(20f, -1f), List.of(head.bindY, (float) head.parentIndex));
    }

    /**
     * Boxes each float so the array can be compared against a List<Float> with assertEquals.
     */
    private static List<Float> boxed(float[] values) {
        Float[] out = new Float[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i];
        }
        return Arrays.asList(out);
    }
}

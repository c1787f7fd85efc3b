/*
 * Builds attachment descriptors for equipment models: one set for every .pmx file found in the
 * equipment repository, then one set for the item in each equipment slot.
 * collectEquipmentDescriptors resolves two folders: a config folder that supplies model and slot
 * settings, and a repository folder that is scanned for .pmx files. It merges all results into one
 * map keyed by descriptor key, so a later descriptor replaces an earlier one with the same key.
 * The repository index is cached and guarded by a shared lock until resetCaches clears it. Log
 * lines are deduplicated by category and key.
 */
package jaltalix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Builds equipment attachment descriptors from the .pmx files of the equipment
 * repository and from the item equipped in each slot.
 *
 * <p>Static models (without bindings) give one descriptor per binding entry;
 * models with bindings are merged into one skeletal descriptor per file.
 */
public final class EquipmentLoader {

    /**
     * Guards repoRoot and repoIndex; both are read and written only inside blocks synchronized on
     * this object, in scanRepo and resetCaches.
     */
    private static final Object lock = new Object();
    /**
     * Maps "category:key" to the last message printed under it; access is synchronized on the map
     * itself.
     */
    private static final Map<String, String> loggedMessages = new HashMap<>();
    /**
     * Absolute, normalized root of the last scan; null before the first scan and after
     * resetCaches.
     */
    private static Path repoRoot;
    /**
     * Normalized .pmx file stem mapped to the absolute path string; always an immutable map.
     */
    private static Map<String, String> repoIndex = Map.of();

    private EquipmentLoader() {
    }



    /**
     * Derives the model name from the file path through resolveModelKey, which gives "" for a
     * null, blank or unparsable path, then builds the static descriptor.
     */
    private static AttachmentDescriptor resolveStaticAttachment(String key, String equipModelPath, EquipmentModel model) {
        return buildStaticAttachment(
                key,
                equipModelPath,
                model,
                resolveModelKey(equipModelPath)
        );
    }





    // descriptor for a model without bindings, attached to the model's parent bone
    private static AttachmentDescriptor buildStaticAttachment(String key, String equipModelPath, EquipmentModel model, String equipModelName) {
        // A null model is replaced by the default model, so projected is never null below.
        EquipmentModel projected = model != null ? model : EquipmentModel.defaultModel();
        // An invalid model still yields a descriptor, but with empty key and model paths; only its
        // parent bone is kept.
        if (!projected.valid) {
            return new AttachmentDescriptor("", "", "", projected.parent, new Transform());
        }

        Transform transform = new Transform();
        // The projector gets a copy of the transform whose m00..m02 fields are zeroed;
        // describeTransform labels those fields as the world position.
        Transform parentTransform = new Transform(transform.toArray());
        parentTransform.m00 = 0f;
        parentTransform.m01 = 0f;
        parentTransform.m02 = 0f;
        ModelProjector.Projection projection = ModelProjector.project(equipModelPath, equipModelName, parentTransform);
        // The descriptor keeps the unmodified transform, not the zeroed copy passed to the
        // projector.
        AttachmentDescriptor descriptor = new AttachmentDescriptor(key, projection.equipModel, projection.resourceModel, projected.parent, transform);
        logOnce("attachmentDescriptor", key, "mode=static"
                + " key=" + key
                + " equipModelPath=" + equipModelPath
                + " remappedModel=" + projection.equipModel
                + " projection=" + describeModel(projected)
                + " descriptor=" + describeDescriptor(descriptor));
        return descriptor;
    }


    // one descriptor carrying the bindings of all given models
    public static AttachmentDescriptor buildSkeletalAttachment(String key, String equipModelPath, List<EquipmentModel> models) {
        // No models at all falls back to a static descriptor built from the default model.
        if (models == null || models.isEmpty()) {
            return resolveStaticAttachment(key, equipModelPath, EquipmentModel.defaultModel());
        }

        // Only non-null, valid models take part; if none remain, the result is an empty descriptor
        // with a blank parent.
        List<EquipmentModel> resolved = models.stream().filter(candidate -> candidate != null && candidate.valid).toList();
        if (resolved.isEmpty()) {
            return new AttachmentDescriptor("", "", "", "", new Transform());
        }

        List<AttachmentDescriptor.DescriptorBinding> bindings = new ArrayList<>(models.size());
        // Keyed binding names, deduplicated case- and whitespace-insensitively; the first spelling
        // wins, e.g. "Sword " then "sword" leaves one entry valued "Sword ".
        LinkedHashMap<String, String> keyedModels = new LinkedHashMap<>();
        for (EquipmentModel current : resolved) {
            // Models without bindings add nothing to the skeletal descriptor.
            if (current == null || !current.hasBindings()) {
                continue;
            }
            for (EquipmentModel.Binding binding : current.getBindings()) {
                // Bindings with a blank key are dropped; all other bindings go into the
                // descriptor, but only keyed ones are offered to the asset selector.
                if (binding == null || binding.key == null || binding.key.isBlank()) {
                    continue;
                }
                if (binding.keyed) {
                    keyedModels.putIfAbsent(binding.key.trim().toLowerCase(Locale.ROOT), binding.key);
                }
                bindings.add(new AttachmentDescriptor.DescriptorBinding(
                        binding.key,
                        binding.bone,
                        binding.transform
                ));
            }
        }

        if (bindings.isEmpty()) {
            // If no binding survived, the first model of the original list is used as a static
            // model; a null there becomes the default model, and an invalid one yields an empty
            // descriptor.
            return resolveStaticAttachment(key, equipModelPath, models.get(0));
        }

        // The selector sees the keyed names in the order they were first met.
        String resourceModelPath = EquipAssetSelector.chooseAssetPath(equipModelPath, keyedModels.values());
        // Skeletal descriptors have no parent bone and a default transform; placement comes from
        // each binding's bone and transform.
        AttachmentDescriptor descriptor = new AttachmentDescriptor(key, resourceModelPath, equipModelPath, "", new Transform(), bindings);
        logOnce("attachmentDescriptor", key, "mode=skeletal"
                + " key=" + key
                + " equipModelPath=" + equipModelPath
                + " projections=" + describeModels(resolved)
                + " descriptor=" + describeDescriptor(descriptor));
        return descriptor;
    }

    public static List<AttachmentDescriptor> collectEquipmentDescriptors(
            String modelPath,
            String mainEquip,
            String offEquip,
            String headEquip,
            String chestEquip,
            String legsEquip,
            String feetEquip,
            boolean enableOffHand,
            boolean offHandPreferred,
            boolean layeredRendering,
            int rowIndex) {
        // equipmentDir feeds model and slot configuration, while outputPath is the repository
        // scanned for .pmx files.
        Path equipmentDir = resolveEquipmentFolder(modelPath);
        Path outputPath = currentEquipmentFolder();
        // Without a renderer instance or an existing repository folder, nothing is built.
        if (outputPath == null || !Files.isDirectory(outputPath)) {
            return List.of();
        }

        // Insertion order is repository descriptors first, then main, off, head, chest, legs and
        // feet. A repeated key replaces the value but keeps its first position.
        Map<String, AttachmentDescriptor> result = new LinkedHashMap<>();

        putValidDescriptors(result, loadItemDescriptors(equipmentDir, outputPath));
        // Only the two hand slots get a computed flag from isSlotEnabled; the armor slots always
        // pass false.
        putValidDescriptors(result, resolveSlotDescriptors("main", mainEquip, equipmentDir, outputPath,
                isSlotEnabled("main", enableOffHand, offHandPreferred, layeredRendering, rowIndex)));
        putValidDescriptors(result, resolveSlotDescriptors("off", offEquip, equipmentDir, outputPath,
                isSlotEnabled("off", enableOffHand, offHandPreferred, layeredRendering, rowIndex)));
        putValidDescriptors(result, resolveSlotDescriptors("head", headEquip, equipmentDir, outputPath, false));
        putValidDescriptors(result, resolveSlotDescriptors("chest", chestEquip, equipmentDir, outputPath, false));
        putValidDescriptors(result, resolveSlotDescriptors("legs", legsEquip, equipmentDir, outputPath, false));
        putValidDescriptors(result, resolveSlotDescriptors("feet", feetEquip, equipmentDir, outputPath, false));
        return result.isEmpty() ? List.of() : List.copyOf(result.values());
    }

    // "equipments" beside the model file, else under the game folder
    public static Path resolveEquipmentFolder(String modelPath) {
        // Uses the folder next to the model file; e.g. "/models/alex/alex.pmx" gives
        // "/models/alex/equipments". A bare file name has no parent, and an invalid path throws;
        // both fall through.
        if (modelPath != null && !modelPath.isBlank()) {
            try {
                Path modelFile = Path.of(modelPath);
                Path parent = modelFile.getParent();
                if (parent != null) {
                    return parent.resolve("equipments");
                }
            } catch (Exception ignored) {
            }
        }

        // Without a model path, the game directory is used if a renderer exists; otherwise a
        // relative "equipments" path.
        ModelRenderer2 renderer = ModelRenderer2.instance;
        if (renderer != null) {
            return renderer.getGameDir().resolve("equipments");
        }
        return Path.of("equipments");
    }


    /**
     * Null when no renderer instance exists; otherwise the folder comes from the renderer's
     * settings.
     */
    public static Path currentEquipmentFolder() {
        ModelRenderer2 renderer = ModelRenderer2.instance;
        if (renderer == null) {
            return null;
        }
        ModelConfig cfg = renderer.getSettings();
        return ModelConfig.resolveEquipmentDir(renderer.getGameDir(), cfg);
    }



    /**
     * Text form of the repository folder; empty when there is none.
     */
    public static String equipmentFolderText() {
        Path equipmentDir = currentEquipmentFolder();
        return equipmentDir != null ? equipmentDir.toString() : "";
    }



    /**
     * Clearing the root forces the next scanRepo to walk the file system again; the projector
     * cache is cleared outside the lock.
     */
    public static void resetCaches() {
        synchronized (lock) {
            repoRoot = null;
            repoIndex = Map.of();
        }
        ModelProjector.clearCache();
    }


    /**
     * Null and unusable descriptors are skipped; a usable one overwrites any earlier entry with
     * the same key.
     */
    private static void putValidDescriptors(Map<String, AttachmentDescriptor> result, List<AttachmentDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
            return;
        }
        for (AttachmentDescriptor descriptor : descriptors) {
            if (descriptor != null && descriptor.isUsable()) {
                result.put(descriptor.key, descriptor);
            }
        }
    }





    // descriptors for every model file found in the repository
    private static List<AttachmentDescriptor> loadItemDescriptors(Path equipmentDir, Path outputPath) {
        // Goes through the cached index; its values are absolute file paths. Sorting
        // case-insensitively makes descriptor order independent of HashMap iteration order.
        List<String> candidates = new ArrayList<>(scanRepo(outputPath).values());
        if (candidates.isEmpty()) {
            return List.of();
        }
        candidates.sort(String.CASE_INSENSITIVE_ORDER);

        List<AttachmentDescriptor> descriptors = new ArrayList<>();
        for (String modelPath : candidates) {
            if (modelPath == null || modelPath.isBlank()) {
                continue;
            }

            Path path;
            // A path string that cannot be parsed is skipped rather than aborting the whole scan.
            try {
                path = Path.of(modelPath);
            } catch (Exception ignored) {
                continue;
            }

            Map<String, EquipmentModel> loaded = EquipmentModel.loadConfigs(equipmentDir, path);
            // A file with no loaded configuration produces no descriptor.
            if (loaded.isEmpty()) {
                continue;
            }

            // A blank normalized file key becomes "unknown".
            String fileName =  nameOrUnknown(EquipmentModel.keyOf(path));
            // Counts only entries with blank names, e.g. entries "", "a", "" give names binding_0,
            // a and binding_1, before normalizeName is applied.
            int index = 0;
            List<EquipmentModel> skeletalModels = new ArrayList<>();
            for (Map.Entry<String, EquipmentModel> entry : loaded.entrySet()) {
                EquipmentModel model = entry.getValue();
                if (model == null) {
                    continue;
                }
                if (model.hasBindings()) {
                    skeletalModels.add(model);
                } else {
                    descriptors.add(resolveStaticAttachment(
                            "equip:" + fileName + ":" + nameOrUnknown(entry.getKey() == null || entry.getKey().isBlank()
                                    ? "binding_" + index++
                                    : entry.getKey()),
                            modelPath,
                            model
                    ));
                }
            }
            if (!skeletalModels.isEmpty()) {
                descriptors.add(buildSkeletalAttachment(
                        "equip:" + fileName,
                        modelPath,
                        skeletalModels
                ));
            }
        }
        return descriptors.isEmpty() ? List.of() : List.copyOf(descriptors);
    }




    // descriptors for the item equipped in one slot
    private static List<AttachmentDescriptor> resolveSlotDescriptors(String hand, String itemId, Path equipmentDir, Path outputPath, boolean allowShielded) {
        // Blank input and "minecraft:air" mean an empty slot.
        String runtimeItemId = trimOrEmpty(itemId);
        if (runtimeItemId.isBlank() || "minecraft:air".equals(runtimeItemId)) {
            return List.of();
        }


        // The resolver's group becomes the prefix for finding this slot's target groups.
        EquipSlotResolver resolver = EquipSlotResolver.forItem(equipmentDir, runtimeItemId);
        String prefix = resolver.getGroup();
        List<EquipSlotResolver.SlotGroup> targets = resolver.resolveTargets(prefix, hand, allowShielded);
        logOnce("resolveItemDescriptors", hand + ":" + runtimeItemId,
                "slot=" + hand
                        + " item=" + runtimeItemId
                        + " group=" + prefix
                        + " onBack=" + allowShielded
                        + " configRoot=" + equipmentDir
                        + " repoRoot=" + outputPath
                        + " targets=" + describeTargets(targets));
        // an elytra without chest targets falls back to the back slot
        if (targets.isEmpty() && "chest".equals(hand) && "minecraft:elytra".equals(runtimeItemId)) {
            // If no back slot exists either, targets stays empty and the slot yields nothing.
            EquipSlotResolver.SlotGroup fallback = resolver.findSlot(prefix, EquipTarget.BACK.key);
            if (fallback != null) {
                targets = List.of(fallback);
            }
        }

        if (targets.isEmpty()) {
            return List.of();
        }
        List<AttachmentDescriptor> result = new ArrayList<>(targets.size());
        for (EquipSlotResolver.SlotGroup target : targets) {
            // Entries are grouped by exact name in first-seen order; each group is one variant,
            // and entries with blank names are dropped.
            Map<String, List<EquipSlotResolver.ExportEntry>> grouped = new LinkedHashMap<>();
            for (EquipSlotResolver.ExportEntry entry : target.entries) {
                if (entry == null || entry.name == null || entry.name.isBlank()) {
                    continue;
                }
                grouped.computeIfAbsent(entry.name, ignored -> new ArrayList<>()).add(entry);
            }

            // The index advances for skipped groups too, so it always equals the group's position;
            // e.g. if group A has no model file, group B still gets index 1.
            int variantIndex = 0;
            for (Map.Entry<String, List<EquipSlotResolver.ExportEntry>> variant : grouped.entrySet()) {
                List<EquipSlotResolver.ExportEntry> entries = variant.getValue();
                if (entries == null || entries.isEmpty()) {
                    variantIndex++;
                    continue;
                }

                EquipSlotResolver.ExportEntry first = entries.get(0);
                // Looks up the variant's name in the repository index; a name with no matching
                // .pmx file is logged and skipped.
                String mapped = findRepoModelPath(outputPath, first.name);
                if (mapped.isBlank()) {
                    logOnce("resolveItemDescriptorsMissingModel", hand + ":" + runtimeItemId + ":" + first.name,
                            "slot=" + hand
                                    + " item=" + runtimeItemId
                                    + " equipModelName=" + first.name
                                    + " repoRoot=" + outputPath
                                    + " entry=" + describeModel(first.model));
                    variantIndex++;
                    continue;
                }
                // Only entries whose model has bindings feed the skeletal descriptor.
                List<EquipmentModel> models = new ArrayList<>(entries.size());
                for (EquipSlotResolver.ExportEntry entry : entries) {
                    if (entry != null && entry.model != null && entry.model.hasBindings()) {
                        models.add(entry.model);
                    }
                }

                // Holds slot, item id, normalized target key and variant index, e.g.
                // "main:minecraft:bow:<target>:0"; the item id's own colon stays inside the key.
                String key = hand + ":" + runtimeItemId + ":" + EquipmentModel.normalizeName(target.key) + ":" + variantIndex;
                if (!models.isEmpty()) {
                    result.add(buildSkeletalAttachment(key, mapped, models));
                } else {
                    // With no binding model, the first entry's model is attached statically, and
                    // the projector gets the normalized item id as the model name.
                    result.add(buildStaticAttachment(
                            key,
                            mapped,
                            first.model,
                            EquipmentModel.normalizeName(trimOrEmpty(runtimeItemId))
                    ));
                }
                variantIndex++;
            }
        }
        logOnce("resolveItemDescriptorsResult", hand + ":" + runtimeItemId,
                "slot=" + hand
                        + " item=" + runtimeItemId
                        + " descriptorCount=" + result.size()
                        + " descriptors=" + describeDescriptors(result));
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }







    // prints a message only when it differs from the last one logged under the same category and key
    private static void logOnce(String category, String key, String message) {
        // A null message is treated as "".
        String marker = category + ":" + key;
        String value = message != null ? message : "";
        synchronized (loggedMessages) {
            // put returns the previous message; an identical one suppresses printing, while a
            // changed one is stored and printed, outside the lock.
            if (value.equals(loggedMessages.put(marker, value))) {
                return;
            }
        }
        System.out.println("[JaltaLix] " + category + " " + value);
    }






    /**
     * Treats the m0x, m1x and m2x rows as position, rotation and scale for display only.
     */
    private static String describeTransform(Transform transform) {
        if (transform == null) {
            return "null";
        }
        return "pmxWorldPos[" + transform.m00 + "," + transform.m01 + "," + transform.m02 + "] "
                + "localRot[" + transform.m10 + "," + transform.m11 + "," + transform.m12 + "] "
                + "localScale[" + transform.m20 + "," + transform.m21 + "," + transform.m22 + "]";
    }

    /**
     * Lists at most two bindings, with "; ..." appended when more exist.
     */
    private static String describeModel(EquipmentModel model) {
        if (model == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("key=").append(EquipmentModel.keyOf(model))
                .append(" parent=").append(model.parent)
                .append(" bindings=").append(model.getBindings().size());
        if (!model.getBindings().isEmpty()) {
            builder.append(" [");
            int bindingLimit = Math.min(2, model.getBindings().size());
            for (int i = 0; i < bindingLimit; i++) {
                EquipmentModel.Binding binding = model.getBindings().get(i);
                if (i > 0) {
                    builder.append("; ");
                }
                builder.append(binding.key).append("->").append(binding.bone)
                        .append(" ").append(describeTransform(binding.transform));
            }
            if (model.getBindings().size() > bindingLimit) {
                builder.append("; ...");
            }
            builder.append("]");
        }
        return builder.toString();
    }

    /**
     * Shows at most three models, with "; ..." when more exist.
     */
    private static String describeModels(List<EquipmentModel> models) {
        if (models == null || models.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        int modelLimit = Math.min(3, models.size());
        for (int i = 0; i < modelLimit; i++) {
            if (i > 0) {
                builder.append("; ");
            }
            builder.append(describeModel(models.get(i)));
        }
        if (models.size() > modelLimit) {
            builder.append("; ...");
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Shows up to three targets with up to two entries each; each list is cut with "..." when
     * longer.
     */
    private static String describeTargets(List<EquipSlotResolver.SlotGroup> targets) {
        if (targets == null || targets.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        int targetLimit = Math.min(3, targets.size());
        for (int i = 0; i < targetLimit; i++) {
            EquipSlotResolver.SlotGroup target = targets.get(i);
            if (i > 0) {
                builder.append("; ");
            }
            builder.append(target.key).append('=');
            int entryLimit = Math.min(2, target.entries.size());
            for (int j = 0; j < entryLimit; j++) {
                if (j > 0) {
                    builder.append(", ");
                }
                EquipSlotResolver.ExportEntry entry = target.entries.get(j);
                builder.append(entry.name).append(" -> ").append(describeModel(entry.model));
            }
            if (target.entries.size() > entryLimit) {
                builder.append(", ...");
            }
        }
        if (targets.size() > targetLimit) {
            builder.append("; ...");
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Lists at most three bindings after the binding count.
     */
    private static String describeDescriptor(AttachmentDescriptor descriptor) {
        if (descriptor == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("key=").append(descriptor.key)
                .append(" equipModel=").append(descriptor.equipModel)
                .append(" resourceModel=").append(descriptor.resourceModel)
                .append(" parent=").append(descriptor.parent)
                .append(" transform=").append(describeTransform(descriptor.transform))
                .append(" bindings=").append(descriptor.bindings.size());
        if (!descriptor.bindings.isEmpty()) {
            builder.append(" [");
            int bindingLimit = Math.min(3, descriptor.bindings.size());
            for (int i = 0; i < bindingLimit; i++) {
                AttachmentDescriptor.DescriptorBinding binding = descriptor.bindings.get(i);
                if (i > 0) {
                    builder.append("; ");
                }
                builder.append(binding.key).append("->").append(binding.bone)
                        .append(" ").append(describeTransform(binding.transform));
            }
            if (descriptor.bindings.size() > bindingLimit) {
                builder.append("; ...");
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Expects a non-null list; its only caller passes the slot result list.
     */
    private static String describeDescriptors(List<AttachmentDescriptor> descriptors) {
        if (descriptors.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        int descriptorLimit = Math.min(3, descriptors.size());
        for (int i = 0; i < descriptorLimit; i++) {
            if (i > 0) {
                builder.append("; ");
            }
            builder.append(describeDescriptor(descriptors.get(i)));
        }
        if (descriptors.size() > descriptorLimit) {
            builder.append("; ...");
        }
        builder.append(']');
        return builder.toString();
    }






    // only main and off hand; with layered rendering row 0 enables both, row 1 only off, row 2 only main
    private static boolean isSlotEnabled(String hand, boolean enableOffHand, boolean offHandPreferred, boolean layeredRendering, int rowIndex) {
        // Any other slot is never enabled here. Layered rows other than 0, 1 and 2 enable both
        // hands, e.g. row 3: main gives 3 != 1 and off gives 3 != 2.
        if (!"main".equals(hand) && !"off".equals(hand)) {
            return false;
        }
        if (layeredRendering) {
            if (rowIndex == 0) {
                return true;
            }
            if ("main".equals(hand)) {
                return rowIndex != 1;
            }
            return rowIndex != 2;
        }
        // With the off hand disabled, off is always off, and main is off too when
        // offHandPreferred; e.g. false/true disables both.
        if (!enableOffHand && (offHandPreferred || "off".equals(hand))) {
            return false;
        }
        return true;
    }

    private static String findRepoModelPath(Path equipmentDir, String runtime) {
        // Missing input yields "", which callers treat as "no model file".
        if (equipmentDir == null || runtime == null || runtime.isBlank()) {
            return "";
        }
        // Matches by trimmed, lowercased stem, so " Sword " finds a file named "Sword.PMX".
        return scanRepo(equipmentDir).getOrDefault(normalizeKey(runtime), "");
    }


    // indexes .pmx files (up to 5 levels deep) by normalized file stem, cached per root
    private static Map<String, String> scanRepo(Path equipmentDir) {
        // The absolute, normalized root is the cache key.
        Path root = equipmentDir.toAbsolutePath().normalize();

        synchronized (lock) {
            // The cached index is reused only for the same root and only when it is non-empty, so
            // a repository with no .pmx files is walked again on every call.
            if (root.equals(repoRoot) && !repoIndex.isEmpty()) {
                return repoIndex;
            }

            Map<String, String> index = new HashMap<>();
            // A depth of 5 reaches files up to five directory levels below the root.
            try (Stream<Path> stream = Files.walk(root, 5)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pmx"))
                        .forEach(path -> {
                            String fileName = path.getFileName().toString();
                            // Strips the four characters of the extension, which matched
                            // case-insensitively.
                            String stem = fileName.substring(0, fileName.length() - 4);
                            // When several files share a stem, the first one walked wins; walk
                            // order depends on the file system.
                            index.putIfAbsent(normalizeKey(stem), path.toAbsolutePath().normalize().toString());
                        });
            } catch (IOException | UncheckedIOException e) {
                System.err.println("[JaltaLix] Failed to scan equipment repo: " + e.getMessage());
            }

            repoRoot = root;
            // Cached even when empty; an empty index is still rescanned next time because of the
            // check above.
            repoIndex = index.isEmpty() ? Map.of() : Map.copyOf(index);
            return repoIndex;
        }
    }




    /**
     * Null becomes ""; otherwise the value is trimmed and lowercased with the root locale.
     */
    private static String normalizeKey(String value) {
        if (value != null) {
            return value.trim().toLowerCase(Locale.ROOT);
        }
        return "";
    }

    private static String trimOrEmpty(String value) {
        if (value != null) {
            return value.trim();
        }
        return "";
    }

    private static String getDescriptorKey(AttachmentDescriptor descriptor) {
        return descriptor.key;
    }



    /**
     * Falls back to "unknown" when normalizeName returns null or blank.
     */
    private static String nameOrUnknown(String value) {
        String normalized = EquipmentModel.normalizeName(value);
        if (normalized != null && !normalized.isBlank()) {
            return normalized;
        }
        return "unknown";
    }

    private static String normalizeNameKey(String value) {
        return EquipmentModel.normalizeName(trimOrEmpty(value));
    }

    /**
     * Returns "" for a null or blank path, and for any exception from path parsing or keyOf.
     */
    public static String resolveModelKey(String modelPath) {
        if (modelPath == null || modelPath.isBlank()) {
            return "";
        }
        try {
            return EquipmentModel.keyOf(Path.of(modelPath));
        } catch (Exception ignored) {
            return "";
        }
    }
}

/*
 * Names four attachment targets, each with a canonical key, a dotted translation key and free-form
 * aliases, and maps user or model text onto them. Text is trimmed and lower-cased with Locale.ROOT
 * before every comparison. fromKey tries each constant's key, then its aliases, then the shared
 * head aliases, and resolve falls back through a model's name to a default. listTargetsFor builds
 * the choices offered for a stack, and the private helpers find a ModelTabs.Tab whose name equals
 * an alias.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_9334;

public enum EquipTarget {
    RIGHT_ITEM("right_item", "csm.equip.target.right_item",
            "rightitem", "right_item", "ritem", "item_r", "右item", "右アイテム", "右持ち物"),
    LEFT_ITEM("left_item", "csm.equip.target.left_item",
            "leftitem", "left_item", "litem", "item_l", "左item", "左アイテム", "左持ち物"),
    BACK("back", "csm.equip.target.back", "back", "背中", "バック"),
    /**
     * Has no aliases of its own; head-like text reaches it only through HEAD_ALIASES in fromKey.
     */
    EQUIPMENT("equipment", "csm.equip.target.equipment");

    private static final String[] HEAD_ALIASES = {"head", "頭", "neck", "首"};
    /**
     * The three targets offered for every stack, in this order.
     */
    private static final List<EquipTarget> ITEM_TARGETS = List.of(RIGHT_ITEM, LEFT_ITEM, BACK);

    public final String key;
    final String translationKey;
    private final String[] aliases;

    EquipTarget(String key, String translationKey, String... aliases) {
        this.key = key;
        this.translationKey = translationKey;
        this.aliases = aliases;
    }

    private String getKey() {
        return key;
    }

    private String getTranslationKey() {
        return translationKey;
    }

    /**
     * Returns an unmodifiable list: just the three ITEM_TARGETS for a null stack or one whose
     * method_7960() is true, with EQUIPMENT appended when the comp_3174() slot is one of five
     * class_1304 constants.
     */
    public static List<EquipTarget> listTargetsFor(class_1799 stack) {
        java.util.List<EquipTarget> out = new ArrayList<>(ITEM_TARGETS);
        boolean isEquipment = false;
        if (stack != null && !stack.method_7960()) {
            class_10192 equippable = stack.method_58694(class_9334.field_54196);
            if (equippable != null) {
                class_1304 slot = equippable.comp_3174();
                // Same slot test as isWearableEquipment, so a change to the slot set must be made
                // in both.
                isEquipment = slot == class_1304.field_6169 || slot == class_1304.field_6174
                        || slot == class_1304.field_6172 || slot == class_1304.field_6166
                        || slot == class_1304.field_48824;
            }
        }
        if (isEquipment) {
            out.add(EQUIPMENT);
        }
        return java.util.List.copyOf(out);
    }

    private static boolean isWearableEquipment(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable == null) return false;
        class_1304 slot = equippable.comp_3174();
        return slot == class_1304.field_6169 || slot == class_1304.field_6174
                || slot == class_1304.field_6172 || slot == class_1304.field_6166
                || slot == class_1304.field_48824;
    }

    private static EquipTarget defaultTarget() {
        return RIGHT_ITEM;
    }

    public static String normalizeKey(String key) {
        EquipTarget target = fromKey(key);
        // Examples: " RItem " gives "right_item", an unknown " foo " gives "foo", and null gives
        // an empty string.
        return target != null ? target.key : key == null ? "" : key.trim();
    }

    /**
     * Checks constants in declaration order, each by key before aliases; "neck" matches no
     * constant and falls to HEAD_ALIASES, giving EQUIPMENT, while null, blank or unknown text
     * gives null.
     */
    public static EquipTarget fromKey(String key) {
        String normalized = normalizeText(key);
        if (normalized.isBlank()) {
            return null;
        }
        for (EquipTarget value : values()) {
            if (normalized.equals(normalizeText(value.key))) {
                return value;
            }
            if (matchesAlias(normalized, value.aliases)) {
                return value;
            }
        }
        if (matchesAlias(normalized, HEAD_ALIASES)) {
            return EQUIPMENT;
        }
        return null;
    }

    /**
     * Tries the key, then the model's name; failing both, a model with a non-blank name gives
     * EQUIPMENT and anything else gives BACK. Example: key "x" with a model named "Sword" gives
     * EQUIPMENT, and with no model it gives BACK.
     */
    public static EquipTarget resolve(String key, EquipmentModel model) {
        EquipTarget target = fromKey(key);
        if (target != null) {
            return target;
        }
        String resolvedName = model != null ? model.name : "";
        target = fromKey(resolvedName);
        if (target != null) {
            return target;
        }
        return model != null && resolvedName != null && !resolvedName.isBlank() ? EQUIPMENT : BACK;
    }

    /**
     * Searches tabs by this constant's aliases; for EQUIPMENT the bone path picks the set, elytra
     * using BACK's aliases and carved pumpkin using HEAD_ALIASES, and any other path returns the
     * default model without searching.
     */
    private EquipmentModel matchSlotByName(List<ModelTabs.Tab> slots, String bonePath) {
        return switch (this) {
            case RIGHT_ITEM -> matchByAliases(slots, RIGHT_ITEM.aliases);
            case LEFT_ITEM -> matchByAliases(slots, LEFT_ITEM.aliases);
            case BACK -> matchByAliases(slots, BACK.aliases);
            case EQUIPMENT -> {
                String normalized = bonePath == null ? "" : bonePath.trim();
                if ("minecraft:elytra".equals(normalized)) {
                    yield matchByAliases(slots, BACK.aliases);
                }
                if ("minecraft:carved_pumpkin".equals(normalized)) {
                    yield matchByAliases(slots, HEAD_ALIASES);
                }
                yield EquipmentModel.defaultModel();
            }
        };
    }

    private static EquipmentModel matchEquipmentSlot(List<ModelTabs.Tab> slots, String bonePath) {
        String normalized = bonePath == null ? "" : bonePath.trim();
        if ("minecraft:elytra".equals(normalized)) {
            return matchByAliases(slots, BACK.aliases);
        }
        if ("minecraft:carved_pumpkin".equals(normalized)) {
            return matchByAliases(slots, HEAD_ALIASES);
        }
        return EquipmentModel.defaultModel();
    }

    /**
     * Wraps the found tab's name in a new EquipmentModel, or returns the default model when
     * nothing matches.
     */
    private static EquipmentModel matchByAliases(List<ModelTabs.Tab> slots, String[] aliases) {
        ModelTabs.Tab cursor = findEntryByAlias(slots, aliases);
        if (cursor == null) {
            return EquipmentModel.defaultModel();
        }
        return new EquipmentModel(cursor.name);
    }

    /**
     * Returns null for null or empty inputs, skipping null tabs and blank aliases.
     */
    private static ModelTabs.Tab findEntryByAlias(List<ModelTabs.Tab> slots, String[] aliases) {
        if (slots == null || slots.isEmpty() || aliases == null || aliases.length == 0) {
            return null;
        }
        // Alias order outranks tab order: with aliases rightitem, right_item and tabs named
        // right_item, RightItem, the second tab wins because rightitem is tried first.
        for (String alias : aliases) {
            String normalized = normalizeText(alias);
            if (normalized.isBlank()) {
                continue;
            }
            for (ModelTabs.Tab cursor : slots) {
                if (cursor != null && normalized.equals(normalizeText(cursor.name))) {
                    return cursor;
                }
            }
        }
        return null;
    }

    private static boolean matchesAlias(String normalized, String[] aliases) {
        if (normalized == null || normalized.isBlank() || aliases == null) {
            return false;
        }
        for (String alias : aliases) {
            if (normalized.equals(normalizeText(alias))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes the empty string, so callers compare without null checks.
     */
    private static String normalizeText(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}

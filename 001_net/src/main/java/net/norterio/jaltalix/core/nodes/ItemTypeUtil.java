/*
 * Converts item type condition values for the four hand item type parameters between integer IDs
 * and canonical names. Text input is normalized and looked up in an alias table, and if that fails
 * it is parsed as an integer. normalizeConditionValue turns values into integer IDs.
 * encodeConditionValue turns known IDs into canonical names, and describeConditionValue renders
 * that encoded form as text. Lists are handled element by element, and elements that do not
 * resolve are kept unchanged.
 */
package net.norterio.jaltalix.core.nodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Canonical semantic item type IDs and helpers for item type condition values.
 */
public final class ItemTypeUtil {
    public static final int HAND_NONE = 0;
    public static final int HAND_MAIN = 1;
    public static final int HAND_OFF = 2;

    /**
     * These IDs are exactly the keys of ITEM_TYPE_NAMES, so isKnownItemType accepts only 0 through
     * 7.
     */
    public static final int ITEM_EMPTY = 0;
    public static final int ITEM_REGULAR = 1;
    public static final int ITEM_3D_TOOL = 2;
    public static final int ITEM_SHIELD = 3;
    public static final int ITEM_BOW = 4;
    public static final int ITEM_FOOD = 5;
    public static final int ITEM_SPEAR = 6;
    public static final int ITEM_CROSSBOW = 7;

    public static final int USE_NONE = 0;
    public static final int USE_BLOCK = 1;
    public static final int USE_BOW = 2;
    public static final int USE_EAT = 3;
    public static final int USE_DRINK = 4;
    public static final int USE_SPEAR = 5;

    /**
     * There is one canonical name per ID, and these are the names that encodeConditionValue emits.
     */
    private static final Map<Integer, String> ITEM_TYPE_NAMES = Map.of(
            ITEM_EMPTY, "empty",
            ITEM_REGULAR, "regular",
            ITEM_3D_TOOL, "3d_tool",
            ITEM_SHIELD, "shield",
            ITEM_BOW, "bow",
            ITEM_FOOD, "food",
            ITEM_SPEAR, "spear",
            ITEM_CROSSBOW, "crossbow"
    );

    /**
     * Keys are stored already normalized, so a lookup with normalize(input) matches regardless of
     * case, spaces, hyphens or a dotted prefix.
     */
    private static final Map<String, Integer> ITEM_TYPE_ALIASES = buildItemTypeAliases();

    private ItemTypeUtil() {
    }

    private static Map<String, Integer> buildItemTypeAliases() {
        LinkedHashMap<String, Integer> aliases = new LinkedHashMap<>();
        alias(aliases, ITEM_EMPTY, "empty", "item_empty", "none", "air");
        alias(aliases, ITEM_REGULAR, "regular", "item_regular", "generic", "default", "item");
        // Tool, weapon, sword and trident spellings all collapse to the 3D tool ID.
        alias(aliases, ITEM_3D_TOOL, "3d_tool", "item_3d_tool", "full3d", "full_3d", "tool", "toolitem", "weapon",
                "weaponitem", "sword", "sworditem", "trident", "tridentitem");
        alias(aliases, ITEM_SHIELD, "shield", "item_shield", "shield_item", "shielditem");
        alias(aliases, ITEM_BOW, "bow", "item_bow", "bow_item", "bowitem");
        // "eat" and "drink" resolve to the food item type, not to a use constant.
        alias(aliases, ITEM_FOOD, "food", "item_food", "food_item", "fooditem", "consumable", "eat", "drink");
        alias(aliases, ITEM_SPEAR, "spear", "item_spear", "spear_item", "spearitem", "lance", "pike", "polearm");
        alias(aliases, ITEM_CROSSBOW, "crossbow", "item_crossbow", "crossbow_item", "crossbowitem");
        return aliases;
    }

    /**
     * Map.put overwrites, so if two calls register the same normalized alias, the later call wins.
     */
    private static void alias(Map<String, Integer> aliases, int itemType, String... names) {
        for (String name : names) {
            aliases.put(normalize(name), itemType);
        }
    }

    /**
     * Null becomes an empty string, which matches no alias and fails integer parsing.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        int dot = result.lastIndexOf('.');
        // Only the text after the last dot is kept, so "Items.Bow" becomes "bow". A trailing dot
        // keeps the whole string, so "bow." stays unmatched.
        if (dot >= 0 && dot < result.length() - 1) {
            result = result.substring(dot + 1);
        }
        // Locale.ROOT keeps lowercasing independent of the default locale. For example, "Shield
        // Item" becomes "shield_item".
        return result
                .toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_')
                .replace("$", "_");
    }

    public static boolean isKnownItemType(int value) {
        return ITEM_TYPE_NAMES.containsKey(value);
    }

    /**
     * The match is exact and case-sensitive, and every other path leaves values untouched.
     */
    public static boolean isItemTypeParam(String parameterPath) {
        return "mc.mainHandItemType".equals(parameterPath)
                || "mc.offHandItemType".equals(parameterPath)
                || "mc.rightHandItemType".equals(parameterPath)
                || "mc.leftHandItemType".equals(parameterPath);
    }

    public static String itemTypeName(int value) {
        // Unknown IDs fall back to their decimal text, so 42 gives "42".
        return ITEM_TYPE_NAMES.getOrDefault(value, Integer.toString(value));
    }

    public static Integer resolveItemType(Object value) {
        // Numbers are truncated by intValue without a range check, so 2.9 gives 2 and 99 gives 99.
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String text && !text.isBlank()) {
            String normalized = normalize(text);
            Integer alias = ITEM_TYPE_ALIASES.get(normalized);
            if (alias != null) {
                return alias;
            }
            try {
                // Parsing runs on the normalized text, so " 7 " gives 7. A hyphen has already
                // become an underscore, so "-3" becomes "_3", fails to parse and yields null.
                return Integer.parseInt(normalized);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    public static Object normalizeConditionValue(String parameterPath, Object value) {
        if (!isItemTypeParam(parameterPath) || value == null) {
            return value;
        }

        // A new list is returned rather than the input being modified. For example, ["bow", "xyz"]
        // gives [4, "xyz"].
        if (value instanceof List<?> list) {
            List<Object> normalized = new ArrayList<>(list.size());
            for (Object item : list) {
                Integer resolved = resolveItemType(item);
                normalized.add(resolved != null ? resolved : item);
            }
            return normalized;
        }

        Integer resolved = resolveItemType(value);
        return resolved != null ? resolved : value;
    }

    public static Object encodeConditionValue(String parameterPath, Object value) {
        if (!isItemTypeParam(parameterPath) || value == null) {
            return value;
        }

        if (value instanceof List<?> list) {
            List<Object> encoded = new ArrayList<>(list.size());
            for (Object item : list) {
                Integer resolved = resolveItemType(item);
                // Only resolvable known IDs are replaced. "sword" resolves to 2 and is written as
                // "3d_tool", while 42 stays 42.
                encoded.add(resolved != null && isKnownItemType(resolved) ? itemTypeName(resolved) : item);
            }
            return encoded;
        }

        Integer resolved = resolveItemType(value);
        return resolved != null && isKnownItemType(resolved) ? itemTypeName(resolved) : value;
    }

    public static String describeConditionValue(String parameterPath, Object value) {
        Object encoded = encodeConditionValue(parameterPath, value);
        // A list is joined as "[a, b]" with null elements printed as "null". For example, offhand
        // ["pike", null] gives "[spear, null]".
        if (encoded instanceof List<?> list) {
            List<String> parts = new ArrayList<>(list.size());
            for (Object item : list) {
                parts.add(item != null ? item.toString() : "null");
            }
            return "[" + String.join(", ", parts) + "]";
        }
        return encoded != null ? encoded.toString() : "null";
    }
}

package net.minecraft;

/** Stand-in for Minecraft's class_1304 (EquipmentSlot): only what the mod uses. */
public enum class_1304 {
    field_48824, field_6166, field_6169, field_6172, field_6174;
}

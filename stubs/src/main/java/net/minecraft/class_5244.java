package net.minecraft;

/** Stand-in for Minecraft's class_5244 (ScreenTexts): only what the mod uses. */
public final class class_5244 {
    public static final class_2561 field_24339 = class_2561.method_43470("Back");

    private class_5244() {}
}

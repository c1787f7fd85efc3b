package net.minecraft;

/** Stand-in for Minecraft's class_744 (Input): the player's current input. */
public class class_744 {
    public class_10185 field_54155 = new class_10185(false, false);

    public class_241 method_3128() { return new class_241(); }
}

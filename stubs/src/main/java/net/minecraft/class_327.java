package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's class_327 (TextRenderer): every character is 6 pixels wide, lines are 9 high. */
public class class_327 {
    public int field_2000 = 9;

    public int method_1727(String text) { return text.length() * 6; }
    public int method_27525(class_5348 text) { return method_1727(text.getString()); }
    public String method_27523(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / 6))); }
    /** Wraps the text at the width (6 pixels a character) and at its line breaks; each line reads back as its string. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        int perLine = Math.max(1, width / 6);
        for (String line : text.getString().split("\n", -1)) {
            for (int i = 0; i == 0 || i < line.length(); i += perLine) {
                String part = line.substring(i, Math.min(line.length(), i + perLine));
                lines.add(new class_5481() { @Override public String toString() { return part; } });
            }
        }
        return lines;
    }
}

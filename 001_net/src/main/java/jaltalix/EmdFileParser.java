package jaltalix;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses EMD text files to extract material paths from the [Effect] section.
 *
 * <p>Per-slot overrides use {@code Obj[N] = path} while {@code Obj = path} is
 * only a fallback default.</p>
 */
public final class EmdFileParser {
   private static final Pattern INDEXED_OBJ_PATTERN = Pattern.compile("^\\s*Obj\\[(\\d+)]\\s*=\\s*(.+)$");
   private static final Pattern OBJ_PATTERN = Pattern.compile("^\\s*Obj\\s*=\\s*(.+)$");

   /**
    * Extracts all material paths from an EMD file. Indexed {@code Obj[N]}
    * entries are exact slot overrides; a plain {@code Obj=} value is a
    * fallback used only for slots without an indexed override.
    *
    * @return array of material path strings, one per slot (null if slot has no material),
    *         or null if the file is missing or cannot be read
    */
   public static String[] readMaterialPaths(String emdPath, String materialsRoot, int slotCount) {
      Path path = Paths.get(emdPath);
      if (!Files.exists(path)) return null;

      String[] result = new String[slotCount];
      boolean inEffect = false;
      String defaultMaterialPath = null;
      Map<Integer, String> indexedMaterialPaths = new HashMap<>();

      try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
         String line;
         while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("//") || trimmed.startsWith("#")) {
               continue;
            }

            if (trimmed.startsWith("[")) {
               inEffect = trimmed.equalsIgnoreCase("[Effect]");
               continue;
            }

            if (!inEffect) continue;

            Matcher idx = INDEXED_OBJ_PATTERN.matcher(trimmed);
            if (idx.matches()) {
               int slot = Integer.parseInt(idx.group(1));
               indexedMaterialPaths.put(slot, idx.group(2).trim());
               continue;
            }

            Matcher defaultEntry = OBJ_PATTERN.matcher(trimmed);
            if (defaultEntry.matches()) {
               defaultMaterialPath = defaultEntry.group(1).trim();
            }
         }
      } catch (IOException e) {
         System.err.println("[JaltaLix] EmdFileParser: failed to read " + emdPath + ": " + e);
         return null;
      }

      for (int slot = 0; slot < slotCount; slot++) {
         String rawPath = indexedMaterialPaths.getOrDefault(slot, defaultMaterialPath);
         result[slot] = rawPath == null ? null : resolveMaterialPath(rawPath, materialsRoot, path.getParent());
      }
      return result;
   }

   /**
    * Resolves a raw material path from the EMD file to a full filesystem path.
    */
   private static String resolveMaterialPath(String raw, String materialsRoot, Path emdParent) {
      if (raw.contains("$(Path)") || raw.contains("$(path)")) {
         // Relative to materials root
         String cleaned = raw.replace("$(Path)", "").replace("$(path)", "").replace('\\', '/');
         if (cleaned.startsWith("/")) cleaned = cleaned.substring(1);
         // Strip "materials/" prefix if present
         if (cleaned.length() > 10 && cleaned.substring(0, 10).toLowerCase().startsWith("materials/")) {
            cleaned = cleaned.substring(10);
         }
         return Paths.get(materialsRoot).resolve(cleaned).normalize().toString();
      }

      // Relative to EMD file directory
      return emdParent.resolve(raw.replace('\\', '/')).normalize().toString();
   }

   private EmdFileParser() {
   }
}

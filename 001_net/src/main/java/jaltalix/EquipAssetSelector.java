package jaltalix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Chooses the asset of a skeletal equipment model: the variant {@code <name>_<key>.pmx} beside the model
 * for the first keyed binding that has one, else the model itself.
 */
public final class EquipAssetSelector {

    private EquipAssetSelector() {
    }

    public static String chooseAssetPath(String modelPath, Collection<String> keys) {
        if (modelPath == null || modelPath.isBlank() || keys == null || keys.isEmpty()) {
            return modelPath;
        }
        try {
            Path path = Path.of(modelPath);
            String base = EquipmentModel.baseName(path);
            for (String key : keys) {
                Path variant = path.resolveSibling(base + "_" + key + ".pmx");
                if (key != null && !key.isBlank() && Files.isRegularFile(variant)) {
                    return variant.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return modelPath;
    }
}

/*
 * Finds a native JNI bridge library that exports every symbol the Java side needs, and records its
 * absolute path in the mmd.jni.path system property. The search runs in a fixed order. An
 * explicitly configured path is kept if its exports check out. Otherwise a copy bundled as a
 * classpath resource is extracted into a hash-named file under the game's mods directory. Failing
 * that, build output directories laid out as root/config/library are probed, standard configs
 * first and other configs only when opted in. Each candidate passes through inspectBridge, which
 * reads the export table of a Windows PE file or, elsewhere, only checks the file's magic number.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.jni.nativebridge.NativePlatform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

final class NativeBridgeLoader {
    /**
     * Platform-specific file name of the bridge library, used for the bundled resource and for
     * every probed config directory. It is declared before bundledResourcePath because static
     * fields initialize in textual order and that path concatenates it.
     */
    private static final String bridgeLibraryName = NativePlatform.mapLibraryName("df_java_bridge");
    private static final String bundledResourcePath = "/jaltalix-natives/" + NativePlatform.classifier() + "/" + bridgeLibraryName;
    /**
     * Current and older spelling of the folder under mods; bridge files found in the legacy folder
     * are moved into the primary one before extraction.
     */
    private static final String primaryModsDirName = "JaltaLix";
    private static final String legacyModsDirName = "Jaltalix";
    /**
     * File name prefix of extracted copies; migration and stale cleanup only touch files with this
     * prefix and the platform library extension.
     */
    private static final String bridgeFilePrefix = "df_java_bridge-";
    /**
     * Holds the explicit bridge path on input and receives the resolved path once loadBridge
     * selects one.
     */
    private static final String pathProperty = "mmd.jni.path";
    /**
     * Preferred build config name; the value auto, in any letter case, is treated as unset so the
     * name is derived from the explicit path instead.
     */
    private static final String configProperty = "mmd.native.config";
    private static final String binRootProperty = "mmd.native.binRoot";
    private static final String binDirProperty = "jaltalix.native.binDir";
    /**
     * Either property opts into non-standard configs; the first one wins when both are set, see
     * allowAlternateEnabled.
     */
    private static final String allowAlternateProperty = "mmd.native.allowAlternate";
    private static final String legacyAllowAlternateProperty = "jaltalix.native.allowAlternate";
    private static final String defaultConfig = "Release";
    /**
     * Order here is the fallback order tried after the preferred config.
     */
    private static final List<String> standardConfigs = List.of("Release", "RelWithDebInfo", "Debug");
    /**
     * Maps each required JNI symbol to its Java method name; it is built last, after the other
     * constants, by reflection over the native methods of the bridge class.
     */
    private static final Map<String, String> requiredExports = buildRequiredExports();

    private NativeBridgeLoader() {
    }

    /**
     * Resolves the bridge, stores its path in the path property and prints how it was chosen; a
     * valid explicit path leaves everything untouched. Throws IllegalStateException when a
     * non-standard build is found but not allowed, or when nothing compatible is found while an
     * explicit path or a search directory was configured. With neither configured it returns
     * quietly without setting anything.
     */
    static void loadBridge(Path gameDir) {
        Path explicitPath = parsePathProperty(System.getProperty(pathProperty));
        BridgeInspection explicitInspection = explicitPath != null ? inspectBridge(explicitPath) : null;
        if (explicitInspection != null && explicitInspection.valid) {
            return;
        }

        // The bundled copy takes priority over the build directory search, so bin roots are only
        // probed when there is no resource or the extracted copy fails inspection or cannot be
        // written.
        ResolvedBridge bundled = extractBundledBridge(gameDir, explicitPath, explicitInspection);
        ResolvedBridge resolved = null;
        if (bundled != null) {
            resolved = bundled;
        } else {
            LinkedHashSet<Path> searchDirs = new LinkedHashSet<>();
            // A path shaped like root/bin/Debug/library makes root/bin the first search directory;
            // the LinkedHashSet keeps insertion order and drops a repeat of the same normalized
            // path.
            Path explicitBinRoot = findBinRootOf(explicitPath);
            addIfPresent(searchDirs, explicitBinRoot);
            addIfPresent(searchDirs, parsePathProperty(System.getProperty(binRootProperty)));
            addIfPresent(searchDirs, parsePathProperty(System.getProperty(binDirProperty)));

            // Traced: property Debug gives Debug; property auto or unset with explicit path
            // .../bin/RelWithDebInfo/library gives RelWithDebInfo; neither gives Release. The
            // derived name comes from the explicit path's parent even when that path is not under
            // a bin directory.
            String preferredConfig = trimToNull(System.getProperty(configProperty));
            if ("auto".equalsIgnoreCase(preferredConfig)) {
                preferredConfig = null;
            }
            if (!isNonBlank(preferredConfig)) {
                preferredConfig = configNameOf(explicitPath);
            }
            if (!isNonBlank(preferredConfig)) {
                preferredConfig = defaultConfig;
            }

            // The preferred config goes first, then each standard one not already present ignoring
            // case; for preferred debug the list is debug, Release, RelWithDebInfo.
            List<String> preferredConfigs = new ArrayList<>();
            addConfigIfNew(preferredConfigs, preferredConfig);
            for (String config : standardConfigs) {
                addConfigIfNew(preferredConfigs, config);
            }

            BridgeCandidate bestMatch = findStandardCandidate(searchDirs, preferredConfigs);
            if (bestMatch != null) {
                resolved = new ResolvedBridge(bestMatch.path, describeResolution(explicitPath, explicitInspection, bestMatch));
            } else {
                // Only reached when no preferred or standard config in any search directory holds
                // a valid bridge.
                BridgeCandidate alternateMatch = findAlternateCandidate(searchDirs, preferredConfigs);
                if (alternateMatch != null) {
                    if (allowAlternateEnabled()) {
                        resolved = new ResolvedBridge(alternateMatch.path, describeResolution(explicitPath, explicitInspection, alternateMatch));
                    } else {
                        throw new IllegalStateException(describeNonStandardRejection(explicitPath, explicitInspection, preferredConfig, alternateMatch));
                    }
                } else if (explicitInspection != null || !searchDirs.isEmpty()) {
                    throw new IllegalStateException(describeNoMatch(explicitPath, explicitInspection, preferredConfig, searchDirs));
                }
            }
        }

        ResolvedBridge selected = resolved;
        if (selected == null) {
            return;
        }

        String selectedValue = selected.path.toString();
        // Writing only when the value differs avoids a redundant set; afterwards the property
        // names the selected file, whatever it held before.
        if (!selectedValue.equals(System.getProperty(pathProperty))) {
            System.setProperty(pathProperty, selectedValue);
        }
        if (isNonBlank(selected.description)) {
            System.out.println("[JaltaLix] " + selected.description);
        }
    }

    /**
     * Same resolution as loadBridge, returning the chosen bridge instead of publishing it. Null
     * means the explicit path is already valid, or there was neither a bundled copy nor anything
     * configured to search.
     */
    private static ResolvedBridge findBridge(Path gameDir) {
        Path explicitPath = parsePathProperty(System.getProperty(pathProperty));
        BridgeInspection explicitInspection = explicitPath != null ? inspectBridge(explicitPath) : null;
        if (explicitInspection != null && explicitInspection.valid) {
            return null;
        }

        ResolvedBridge bundled = extractBundledBridge(gameDir, explicitPath, explicitInspection);
        if (bundled != null) {
            return bundled;
        }

        LinkedHashSet<Path> searchDirs = new LinkedHashSet<>();
        Path explicitBinRoot = findBinRootOf(explicitPath);
        addIfPresent(searchDirs, explicitBinRoot);
        addIfPresent(searchDirs, parsePathProperty(System.getProperty(binRootProperty)));
        addIfPresent(searchDirs, parsePathProperty(System.getProperty(binDirProperty)));

        String preferredConfig = trimToNull(System.getProperty(configProperty));
        if ("auto".equalsIgnoreCase(preferredConfig)) {
            preferredConfig = null;
        }
        if (!isNonBlank(preferredConfig)) {
            preferredConfig = configNameOf(explicitPath);
        }
        if (!isNonBlank(preferredConfig)) {
            preferredConfig = defaultConfig;
        }

        List<String> preferredConfigs = new ArrayList<>();
        addConfigIfNew(preferredConfigs, preferredConfig);
        for (String config : standardConfigs) {
            addConfigIfNew(preferredConfigs, config);
        }

        BridgeCandidate bestMatch = findStandardCandidate(searchDirs, preferredConfigs);
        if (bestMatch != null) {
            return new ResolvedBridge(bestMatch.path, describeResolution(explicitPath, explicitInspection, bestMatch));
        }

        BridgeCandidate alternateMatch = findAlternateCandidate(searchDirs, preferredConfigs);
        if (alternateMatch != null) {
            if (allowAlternateEnabled()) {
                return new ResolvedBridge(alternateMatch.path, describeResolution(explicitPath, explicitInspection, alternateMatch));
            }
            throw new IllegalStateException(describeNonStandardRejection(explicitPath, explicitInspection, preferredConfig, alternateMatch));
        }

        if (explicitInspection != null || !searchDirs.isEmpty()) {
            throw new IllegalStateException(describeNoMatch(explicitPath, explicitInspection, preferredConfig, searchDirs));
        }
        return null;
    }

    /**
     * Extracts the classpath copy into the primary mods folder under a name carrying the first 16
     * hex digits of its SHA-256, then inspects it. Returns null, so the caller falls back to the
     * directory search, when there is no game directory, no or empty resource, an incompatible
     * copy or an I/O error.
     */
    private static ResolvedBridge extractBundledBridge(Path gameDir, Path explicitPath, BridgeInspection explicitInspection) {
        if (gameDir == null) {
            return null;
        }
        byte[] bytes = readBundledBytes();
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            // A 32-byte digest gives 64 hex characters, of which 16 are kept, so the target reads
            // df_java_bridge- plus 16 hex digits plus the platform extension, and identical bytes
            // map to the same file name.
            String hashPrefix = sha256Hex(bytes).substring(0, 16);
            Path modsDir = gameDir.resolve("mods").toAbsolutePath().normalize();
            Path primaryDir = modsDir.resolve(primaryModsDirName);
            Path legacyDir = modsDir.resolve(legacyModsDirName);
            // Path equality ignores case on Windows, where both spellings name one directory, so
            // migration is skipped there.
            if (Files.isDirectory(legacyDir) && !legacyDir.equals(primaryDir)) {
                Files.createDirectories(primaryDir);
                migrateBridges(legacyDir, primaryDir);
            }
            Files.createDirectories(primaryDir);
            Path target = primaryDir.resolve(bridgeFilePrefix + hashPrefix + NativePlatform.libExtension());
            // An existing file with the hash name is reused as is; only a missing file is written.
            if (!Files.isRegularFile(target)) {
                Files.write(target, bytes);
            }
            // Runs after the write, so the current copy is kept while prefixed copies with other
            // hashes are removed.
            deleteStaleBridges(primaryDir, target);
            BridgeInspection inspection = inspectBridge(target);
            if (!inspection.valid) {
                System.err.println("[JaltaLix] Bundled JNI bridge is incompatible: " + target + " - "
                        + inspection.reason);
                return null;
            }
            StringBuilder description = new StringBuilder();
            // The explicit failure reason is prefixed only when an explicit path was set and
            // failed inspection.
            if (explicitPath != null && explicitInspection != null && !explicitInspection.valid) {
                description.append("Explicit JNI bridge '").append(explicitPath).append("' is ")
                        .append(explicitInspection.reason).append("; ");
            }
            description.append("Extracted bundled JNI bridge to ").append(target);
            return new ResolvedBridge(target, description.toString());
        } catch (IOException ex) {
            System.err.println("[JaltaLix] Failed to extract bundled JNI bridge: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null when no resource exists for this platform classifier. A read error is not
     * tolerated: the IllegalStateException passes through extractBundledBridge, which catches only
     * IOException, up to the caller.
     */
    private static byte[] readBundledBytes() {
        try (InputStream in = NativeBridgeLoader.class.getResourceAsStream(bundledResourcePath)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to read bundled JNI bridge resource " + bundledResourcePath, ex);
        }
    }

    /**
     * Same migration, write and cleanup steps as extractBundledBridge but without inspection;
     * returns the hash-named target path.
     */
    private static Path writeBundledBridge(Path gameDir, byte[] bytes) throws IOException {
        String hashPrefix = sha256Hex(bytes).substring(0, 16);
        Path modsDir = gameDir.resolve("mods").toAbsolutePath().normalize();
        Path primaryDir = modsDir.resolve(primaryModsDirName);
        Path legacyDir = modsDir.resolve(legacyModsDirName);
        if (Files.isDirectory(legacyDir) && !legacyDir.equals(primaryDir)) {
            Files.createDirectories(primaryDir);
            migrateBridges(legacyDir, primaryDir);
        }
        Files.createDirectories(primaryDir);
        Path target = primaryDir.resolve(bridgeFilePrefix + hashPrefix + NativePlatform.libExtension());
        if (!Files.isRegularFile(target)) {
            Files.write(target, bytes);
        }
        deleteStaleBridges(primaryDir, target);
        return target;
    }

    /**
     * Performs only the legacy migration and returns the primary directory, which is not created
     * when no legacy directory exists.
     */
    private static Path prepareModsDir(Path gameDir) throws IOException {
        Path modsDir = gameDir.resolve("mods").toAbsolutePath().normalize();
        Path primaryDir = modsDir.resolve(primaryModsDirName);
        Path legacyDir = modsDir.resolve(legacyModsDirName);
        if (Files.isDirectory(legacyDir) && !legacyDir.equals(primaryDir)) {
            Files.createDirectories(primaryDir);
            migrateBridges(legacyDir, primaryDir);
        }
        return primaryDir;
    }

    /**
     * Moves each prefixed library file out of the legacy folder, skipping names that already exist
     * in the target so an existing copy there is never overwritten; files that fail to move stay
     * where they are.
     */
    private static void migrateBridges(Path sourceDir, Path targetDir) {
        try (Stream<Path> stream = Files.list(sourceDir)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().startsWith(bridgeFilePrefix))
                    .filter(path -> path.getFileName().toString().endsWith(NativePlatform.libExtension()))
                    .forEach(source -> {
                        Path target = targetDir.resolve(source.getFileName().toString());
                        if (Files.exists(target)) {
                            return;
                        }
                        try {
                            Files.move(source, target);
                        } catch (IOException ignored) {
                            // Leave the file in place if it cannot be moved.
                        }
                    });
        } catch (IOException ignored) {
            // Migration is best-effort.
        }
    }

    /**
     * Deletes every prefixed library file in dir except keep. The equality test matches because
     * the listed paths and keep are both resolved against the same directory.
     */
    private static void deleteStaleBridges(Path dir, Path keep) {
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().startsWith(bridgeFilePrefix))
                    .filter(path -> path.getFileName().toString().endsWith(NativePlatform.libExtension()))
                    .filter(path -> !path.equals(keep))
                    .forEach(stale -> {
                        try {
                            Files.deleteIfExists(stale);
                        } catch (IOException ignored) {
                            // Files that cannot be deleted are left behind.
                        }
                    });
        } catch (IOException ignored) {
            // Best-effort cleanup.
        }
    }

    /**
     * Lower-case hex of the SHA-256 digest, two characters per byte, high nibble first, so byte
     * 0x3a becomes 3a.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length << 1);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >>> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    /**
     * Config order outranks directory order: with dirs A, B and configs Debug, Release the probes
     * are A/Debug, B/Debug, A/Release, B/Release, and the first valid one wins. A missing file
     * simply fails inspection and is skipped.
     */
    private static BridgeCandidate findStandardCandidate(Set<Path> searchDirs, List<String> preferredConfigs) {
        for (String config : preferredConfigs) {
            for (Path searchDir : searchDirs) {
                Path candidate = searchDir.resolve(config).resolve(bridgeLibraryName).toAbsolutePath().normalize();
                BridgeInspection inspection = inspectBridge(candidate);
                if (inspection.valid) {
                    return new BridgeCandidate(candidate, config, false);
                }
            }
        }
        return null;
    }

    /**
     * Scans every subdirectory of each search root whose name is not in preferredConfigs, ignoring
     * case, and keeps the valid bridge with the latest modification time. On a tie the first one
     * found stays, since only a strictly newer time replaces it. Roots that are not directories or
     * cannot be listed are skipped.
     */
    private static BridgeCandidate findAlternateCandidate(Set<Path> searchDirs, List<String> preferredConfigs) {
        BridgeCandidate best = null;
        for (Path searchDir : searchDirs) {
            if (!Files.isDirectory(searchDir)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(searchDir)) {
                List<Path> configDirs = stream
                        .filter(Files::isDirectory)
                        .sorted(Comparator.comparing((Path p) -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                        .toList();
                for (Path configDir : configDirs) {
                    String config = configDir.getFileName().toString();
                    if (containsIgnoreCase(preferredConfigs, config)) {
                        continue;
                    }
                    Path candidate = configDir.resolve(bridgeLibraryName).toAbsolutePath().normalize();
                    BridgeInspection inspection = inspectBridge(candidate);
                    if (!inspection.valid) {
                        continue;
                    }
                    BridgeCandidate inspected = new BridgeCandidate(candidate, config, true);
                    if (best == null || inspected.lastModified.compareTo(best.lastModified) > 0) {
                        best = inspected;
                    }
                }
            } catch (IOException ignored) {
                // Ignore unreadable config directories and continue scanning other roots.
            }
        }
        return best;
    }

    /**
     * Valid only when the file exists and its export set contains every key of requiredExports;
     * the reason lists missing exports by Java method name. I/O errors become an invalid result
     * rather than an exception.
     */
    private static BridgeInspection inspectBridge(Path bridgePath) {
        if (bridgePath == null) {
            return BridgeInspection.invalid("path not set");
        }
        if (!Files.isRegularFile(bridgePath)) {
            return BridgeInspection.invalid("file not found");
        }

        try {
            Set<String> exports = readExports(bridgePath);
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, String> entry : requiredExports.entrySet()) {
                if (!exports.contains(entry.getKey())) {
                    missing.add(entry.getValue());
                }
            }
            if (missing.isEmpty()) {
                return BridgeInspection.ok();
            }
            return BridgeInspection.invalid("missing required JNI exports " + missing);
        } catch (IOException ex) {
            return BridgeInspection.invalid("failed to inspect exports: " + ex.getMessage());
        }
    }

    private static Set<String> readExports(Path bridgePath) throws IOException {
        if (NativePlatform.isWindows()) {
            return readPeExports(bridgePath);
        }
        return readPosixExports(bridgePath);
    }

    private static Set<String> readPosixExports(Path bridgePath) throws IOException {
        // Export tables are not parsed here: a shared object recognized for the current
        // platform is assumed to provide every required export; anything else yields none.
        byte[] header = new byte[4];
        try (InputStream in = Files.newInputStream(bridgePath)) {
            // Fewer than four bytes from the single read yields no exports, so such a file is
            // reported as missing all required exports.
            if (in.read(header) < header.length) {
                return java.util.Collections.emptySet();
            }
        }
        boolean recognized;
        // Linux accepts the four-byte ELF signature; any other non-Windows platform is checked
        // against the Mach-O magic values.
        if (NativePlatform.isLinux()) {
            recognized = header[0] == 0x7F && header[1] == 'E' && header[2] == 'L' && header[3] == 'F';
        } else {
            // Mach-O magic values: MH_MAGIC/MH_MAGIC_64, FAT and their byte-swapped forms.
            int magic = ((header[0] & 0xFF) << 24)
                    | ((header[1] & 0xFF) << 16)
                    | ((header[2] & 0xFF) << 8)
                    | (header[3] & 0xFF);
            recognized = magic == 0xFEEDFACE
                    || magic == 0xFEEDFACF
                    || magic == 0xCAFEBABE
                    || magic == 0xBEBAFECA
                    || magic == 0xCEFAEDFE
                    || magic == 0xCFFAEDFE;
        }
        if (!recognized) {
            return java.util.Collections.emptySet();
        }
        // Returning exactly the required symbols makes inspectBridge accept the file.
        return new LinkedHashSet<>(requiredExports.keySet());
    }

    /**
     * Parses the PE export directory of a DLL read fully into memory and returns its exported
     * names. Offsets are checked with inBounds before the structures they locate are read, and a
     * malformed or absent structure yields an empty set, which inspectBridge reports as missing
     * exports.
     */
    private static Set<String> readPeExports(Path dllPath) throws IOException {
        byte[] fileBytes = Files.readAllBytes(dllPath);
        ByteBuffer buf = ByteBuffer.wrap(fileBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The DOS header must span at least 0x40 bytes and carry the DOS signature; its field at
        // 0x3C gives the offset of the PE header.
        if (!inBounds(fileBytes.length, 0, 0x40) || Short.toUnsignedInt(buf.getShort(0)) != 0x5A4D) {
            return java.util.Collections.emptySet();
        }

        int peOffset = buf.getInt(0x3C);
        // The four-byte PE signature is followed by the 20-byte file header, so the section count
        // sits at +6 and the optional header size at +20 from the signature.
        if (!inBounds(fileBytes.length, peOffset, 24) || buf.getInt(peOffset) != 0x00004550) {
            return java.util.Collections.emptySet();
        }

        int numberOfSections = Short.toUnsignedInt(buf.getShort(peOffset + 6));
        int sizeOfOptionalHeader = Short.toUnsignedInt(buf.getShort(peOffset + 20));
        int optionalHeaderOffset = peOffset + 24;
        if (!inBounds(fileBytes.length, optionalHeaderOffset, sizeOfOptionalHeader)) {
            return java.util.Collections.emptySet();
        }

        int magic = Short.toUnsignedInt(buf.getShort(optionalHeaderOffset));
        int dataDirectoryOffset;
        // PE32 and PE32+ optional headers place the data directory array at offsets 96 and 112;
        // any other magic gives -1, which inBounds rejects. The first directory entry is the
        // export table, read as RVA then size.
        switch (magic) {
            case 0x10B -> dataDirectoryOffset = optionalHeaderOffset + 96;
            case 0x20B -> dataDirectoryOffset = optionalHeaderOffset + 112;
            default -> dataDirectoryOffset = -1;
        }
        if (!inBounds(fileBytes.length, dataDirectoryOffset, 8)) {
            return java.util.Collections.emptySet();
        }

        int exportRva = buf.getInt(dataDirectoryOffset);
        int exportSize = buf.getInt(dataDirectoryOffset + 4);
        // A zero RVA or size means the DLL exports nothing.
        if (exportRva == 0 || exportSize == 0) {
            return java.util.Collections.emptySet();
        }

        List<PeSection> sections = new ArrayList<>(numberOfSections);
        int sectionHeaderOffset = optionalHeaderOffset + sizeOfOptionalHeader;
        // Each 40-byte section header supplies virtual size at +8, RVA at +12, raw size at +16 and
        // raw file pointer at +20; the larger of the two sizes is used as the span for address
        // translation.
        for (int i = 0; i < numberOfSections; i++) {
            int section = sectionHeaderOffset + (i * 40);
            if (!inBounds(fileBytes.length, section, 40)) {
                return java.util.Collections.emptySet();
            }
            int virtualSize = buf.getInt(section + 8);
            int virtualAddress = buf.getInt(section + 12);
            int rawSize = buf.getInt(section + 16);
            int rawPointer = buf.getInt(section + 20);
            sections.add(new PeSection(virtualAddress, Math.max(virtualSize, rawSize), rawPointer));
        }

        int exportDirectoryOffset = rvaToFileOffset(exportRva, sections, fileBytes.length);
        if (!inBounds(fileBytes.length, exportDirectoryOffset, 40)) {
            return java.util.Collections.emptySet();
        }

        // In the export directory the name count is at +24 and the RVA of the name pointer table
        // at +32; that table holds numberOfNames four-byte RVAs, hence the length numberOfNames <<
        // 2.
        int numberOfNames = buf.getInt(exportDirectoryOffset + 24);
        int namePointerRva = buf.getInt(exportDirectoryOffset + 32);
        int namePointerOffset = rvaToFileOffset(namePointerRva, sections, fileBytes.length);
        if (!inBounds(fileBytes.length, namePointerOffset, numberOfNames << 2)) {
            return java.util.Collections.emptySet();
        }

        LinkedHashSet<String> exportNames = new LinkedHashSet<>();
        for (int i = 0; i < numberOfNames; i++) {
            int nameRva = buf.getInt(namePointerOffset + (i << 2));
            int nameOffset = rvaToFileOffset(nameRva, sections, fileBytes.length);
            // A name whose RVA does not map into the file is skipped instead of failing the whole
            // table.
            if (!inBounds(fileBytes.length, nameOffset, 1)) {
                continue;
            }
            exportNames.add(readCString(fileBytes, nameOffset));
        }
        return exportNames;
    }

    /**
     * Translates an RVA through the first section whose range contains it. For a section at RVA
     * 0x1000 with size 0x200 and raw pointer 0x400, RVA 0x1010 maps to file offset 0x410. Returns
     * -1 when no section covers it or the result lies outside the file, and callers reject that
     * through inBounds.
     */
    private static int rvaToFileOffset(int rva, List<PeSection> sections, int fileLength) {
        for (PeSection section : sections) {
            int sectionEnd = section.rva + section.size;
            if (rva < section.rva || rva >= sectionEnd) {
                continue;
            }
            int fileOffset = section.fileOffset + (rva - section.rva);
            if (!inBounds(fileLength, fileOffset, 1)) {
                return -1;
            }
            return fileOffset;
        }
        return -1;
    }

    /**
     * Reads ASCII bytes up to the first zero or the end of the data, so an unterminated name at
     * the end of the file is still returned.
     */
    private static String readCString(byte[] data, int offset) {
        int end = offset;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /**
     * Collects native methods of the bridge class whose names start with dfPhysicsSnapshot or
     * equal one of the two bone buffer methods, so only these must be exported for a bridge to
     * pass. Sorting by name gives a stable map order, since getDeclaredMethods returns methods in
     * no particular order. Overloads share one short-form symbol and so collapse into one entry.
     */
    private static Map<String, String> buildRequiredExports() {
        List<java.lang.reflect.Method> methods = new ArrayList<>();
        for (java.lang.reflect.Method method : DataFlowBridge.class.getDeclaredMethods()) {
            if (!java.lang.reflect.Modifier.isNative(method.getModifiers())) {
                continue;
            }
            String name = method.getName();
            if (name.startsWith("dfPhysicsSnapshot")
                    || name.equals("dfBoneBufferSetLocalScale")
                    || name.equals("dfBoneBufferCopyLocalScales")) {
                methods.add(method);
            }
        }
        methods.sort(Comparator.comparing(java.lang.reflect.Method::getName));
        LinkedHashMap<String, String> exports = new LinkedHashMap<>();
        for (java.lang.reflect.Method method : methods) {
            String className = method.getDeclaringClass().getName();
            String javaMethodName = method.getName();
            exports.put(exportSymbolName(className, javaMethodName), method.getName());
        }
        return java.util.Collections.unmodifiableMap(exports);
    }

    /**
     * Builds the short-form JNI symbol; for example class a.b.Bridge and method dfX give
     * Java_a_b_Bridge_dfX.
     */
    private static String exportSymbolName(String className, String methodName) {
        return "Java_" + mangleJniName(className) + "_" + mangleJniName(methodName);
    }

    /**
     * Applies JNI name escaping: dots and slashes become _, and _ ; [ become _1 _2 _3. Other
     * non-alphanumeric characters become _0 plus four lower-case hex digits, so a_b becomes a_1b
     * and $ becomes _00024.
     */
    private static String mangleJniName(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '.', '/' -> sb.append('_');
                case '_' -> sb.append("_1");
                case ';' -> sb.append("_2");
                case '[' -> sb.append("_3");
                default -> {
                    if (Character.isLetterOrDigit(ch)) {
                        sb.append(ch);
                    } else {
                        sb.append(String.format("_0%04x", (int) ch));
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Produces, for example, Using compatible non-standard JNI bridge from 'Profile': followed by
     * the path, prefixed by the explicit failure reason when there was one.
     */
    private static String describeResolution(Path explicitPath, BridgeInspection explicitInspection, BridgeCandidate candidate) {
        StringBuilder description = new StringBuilder();
        if (explicitPath != null && explicitInspection != null && !explicitInspection.valid) {
            description.append("Explicit JNI bridge '").append(explicitPath).append("' is ")
                    .append(explicitInspection.reason).append("; ");
        }
        description.append("Using compatible ");
        if (candidate.nonStandard) {
            description.append("non-standard ");
        }
        description.append("JNI bridge from '").append(candidate.config).append("': ").append(candidate.path);
        return description.toString();
    }

    /**
     * Explains why a found non-standard build was refused; the explicit reason appears whenever an
     * explicit path was set, since a valid one would have ended the search earlier.
     */
    private static String describeNonStandardRejection(Path explicitPath, BridgeInspection explicitInspection, String preferredConfig, BridgeCandidate candidate) {
        StringBuilder description = new StringBuilder();
        if (explicitPath != null && explicitInspection != null) {
            description.append("Explicit JNI bridge '").append(explicitPath).append("' is ")
                    .append(explicitInspection.reason).append(". ");
        } else {
            description.append("No compatible standard JNI bridge was found for preferred config '")
                    .append(preferredConfig).append("'. ");
        }
        description.append("Found compatible non-standard build '").append(candidate.config).append("' at ")
                .append(candidate.path)
                .append(", but automatic fallback to non-standard configs is disabled.")
                .append(" Rebuild a standard config, opt in with -Dmmd.native.allowAlternate=true, or point -Dmmd.jni.path to that DLL explicitly.");
        return description.toString();
    }

    /**
     * Lists every searched directory in insertion order, comma-separated, before the rebuild hint.
     */
    private static String describeNoMatch(Path explicitPath, BridgeInspection explicitInspection, String preferredConfig,
            Set<Path> searchDirs) {
        StringBuilder description = new StringBuilder();
        if (explicitPath != null && explicitInspection != null) {
            description.append("Explicit JNI bridge '").append(explicitPath).append("' is ")
                    .append(explicitInspection.reason).append(". ");
        } else {
            description.append("No compatible JNI bridge was found for preferred config '")
                    .append(preferredConfig).append("'. ");
        }
        if (!searchDirs.isEmpty()) {
            description.append("Searched ");
            boolean first = true;
            for (Path searchDir : searchDirs) {
                if (!first) {
                    description.append(", ");
                }
                description.append(searchDir);
                first = false;
            }
            description.append(". ");
        }
        description.append("Rebuild one of the standard configs (").append(String.join(", ", standardConfigs))
                .append(") or point -Dmmd.jni.path to a compatible bridge.");
        return description.toString();
    }

    /**
     * Returns the bridge's grandparent only when that directory is named bin in any case:
     * .../bin/Debug/library gives .../bin, while .../out/Debug/library gives null.
     */
    private static Path findBinRootOf(Path bridgePath) {
        if (bridgePath == null || bridgePath.getFileName() == null) {
            return null;
        }
        Path configDir = bridgePath.getParent();
        if (configDir == null) {
            return null;
        }
        Path binDir = configDir.getParent();
        if (binDir == null || binDir.getFileName() == null) {
            return null;
        }
        String binName = binDir.getFileName().toString();
        if (!"bin".equalsIgnoreCase(binName)) {
            return null;
        }
        return binDir.toAbsolutePath().normalize();
    }

    /**
     * Names the bridge's parent directory, which is taken as the build config; a path with no
     * parent gives null.
     */
    private static String configNameOf(Path bridgePath) {
        Path configDir = bridgePath != null ? bridgePath.getParent() : null;
        if (configDir == null || configDir.getFileName() == null) {
            return null;
        }
        return configDir.getFileName().toString();
    }

    /**
     * Relative values resolve against the working directory; blank or null values give null.
     */
    private static Path parsePathProperty(String value) {
        if (!isNonBlank(value)) {
            return null;
        }
        return Paths.get(value).toAbsolutePath().normalize();
    }

    private static boolean isNonBlank(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * The new property is read first, and the legacy one only when the new one is unset or blank.
     * Boolean.parseBoolean accepts true in any case and treats everything else, including null, as
     * false.
     */
    private static boolean allowAlternateEnabled() {
        String value = trimToNull(System.getProperty(allowAlternateProperty));
        if (value == null) {
            value = trimToNull(System.getProperty(legacyAllowAlternateProperty));
        }
        return Boolean.parseBoolean(value);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static void addIfPresent(Set<Path> paths, Path path) {
        if (path != null) {
            paths.add(path);
        }
    }

    /**
     * Ignores blank names and names already present in any letter case, so the list keeps the
     * first spelling seen.
     */
    private static void addConfigIfNew(List<String> configs, String config) {
        if (!isNonBlank(config) || containsIgnoreCase(configs, config)) {
            return;
        }
        configs.add(config);
    }

    private static boolean containsIgnoreCase(List<String> values, String target) {
        for (String value : values) {
            if (value.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks offset + length <= totalSize without computing the sum, so large values cannot
     * overflow int; for totalSize 100, offset 96 and length 8 it returns false because 96 > 92.
     */
    private static boolean inBounds(int totalSize, int offset, int length) {
        return offset >= 0
                && length >= 0
                && offset <= totalSize - length;
    }

    /**
     * Falls back to the epoch when the time cannot be read, so such a candidate ranks as oldest in
     * findAlternateCandidate.
     */
    static FileTime lastModifiedOrEpoch(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException ex) {
            return FileTime.fromMillis(0L);
        }
    }

    /**
     * Chosen bridge path plus the human-readable line that loadBridge prints.
     */
    static final class ResolvedBridge {
        final Path path;
        final String description;

        ResolvedBridge(Path path, String description) {
            this.path = path;
            this.description = description;
        }
    }

    /**
     * Probe result; lastModified is read once at construction and is used to rank non-standard
     * candidates.
     */
    static final class BridgeCandidate {
        final Path path;
        final String config;
        final boolean nonStandard;
        final FileTime lastModified;

        BridgeCandidate(Path path, String config, boolean nonStandard) {
            this.path = path;
            this.config = config;
            this.nonStandard = nonStandard;
            this.lastModified = lastModifiedOrEpoch(path);
        }
    }

    /**
     * Result of inspectBridge; reason is null when valid and otherwise is embedded in the describe
     * messages.
     */
    static final class BridgeInspection {
        final boolean valid;
        final String reason;

        BridgeInspection(boolean valid, String reason) {
            this.valid = valid;
            this.reason = reason;
        }

        private static BridgeInspection ok() {
            return new BridgeInspection(true, null);
        }

        static BridgeInspection invalid(String reason) {
            return new BridgeInspection(false, reason);
        }
    }

    /**
     * Section range used for RVA translation: rva is the section's virtual address, size the
     * larger of its virtual and raw sizes, and fileOffset its raw data pointer.
     */
    static final class PeSection {
        final int rva;
        final int size;
        final int fileOffset;

        PeSection(int rva, int size, int fileOffset) {
            this.rva = rva;
            this.size = size;
            this.fileOffset = fileOffset;
        }
    }
}

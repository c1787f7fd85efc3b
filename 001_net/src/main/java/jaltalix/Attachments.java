package jaltalix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the bones of a PMX file on the CPU and writes PMX copies of equipment models.
 */
public final class Attachments {

    private Attachments() {
    }

    /** Bones of a PMX file in file order: name, index, parent index and rest (bind) position. */
    public static List<Attachment> readBones(Path pmxPath) throws IOException {
        return new Pmx(Files.readAllBytes(pmxPath)).bones;
    }

    /**
     * Writes a copy of a PMX in which the triangles drawn only by the given bones are dropped
     * (made degenerate, so the material face counts stay as they are).
     */
    public static void writeHiddenBonePmx(Path source, Path target, Set<String> hiddenBones) throws IOException {
        Pmx pmx = new Pmx(Files.readAllBytes(source));
        boolean[] hidden = new boolean[pmx.bones.size()];
        for (Attachment bone : pmx.bones) {
            for (String name : hiddenBones) {
                if (name != null && name.trim().toLowerCase(Locale.ROOT).equals(bone.boneName.trim().toLowerCase(Locale.ROOT))) {
                    hidden[bone.boneIndex] = true;
                }
            }
        }
        ByteBuffer b = ByteBuffer.wrap(pmx.data).order(ByteOrder.LITTLE_ENDIAN);
        int size = pmx.vertexIndexSize;
        for (int f = 0; f + 2 < pmx.faceIndexCount; f += 3) {
            int at = pmx.faceOffset + f * size;
            int v0 = pmx.vertexIndex(b, at);
            int v1 = pmx.vertexIndex(b, at + size);
            int v2 = pmx.vertexIndex(b, at + 2 * size);
            if (isHidden(pmx, hidden, v0) && isHidden(pmx, hidden, v1) && isHidden(pmx, hidden, v2)) {
                pmx.putVertexIndex(b, at + size, v0);
                pmx.putVertexIndex(b, at + 2 * size, v0);
            }
        }
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(target, pmx.data);
    }

    private static boolean isHidden(Pmx pmx, boolean[] hidden, int vertex) {
        if (vertex < 0 || vertex >= pmx.vertexBones.length) {
            return false;
        }
        int bone = pmx.vertexBones[vertex];
        return bone >= 0 && bone < hidden.length && hidden[bone];
    }

    /** One bone of a PMX file. */
    public static final class Attachment {
        public final String boneName;
        public final int boneIndex;
        public final int parentIndex;
        public final float bindX;
        public final float bindY;
        public final float bindZ;

        Attachment(String boneName, int boneIndex, int parentIndex, float bindX, float bindY, float bindZ) {
            this.boneName = boneName;
            this.boneIndex = boneIndex;
            this.parentIndex = parentIndex;
            this.bindX = bindX;
            this.bindY = bindY;
            this.bindZ = bindZ;
        }
    }

    /** Pose constraint kept by the pose store (no members are read yet). */
    public static final class Constraint {
    }

    /** Entry written by the equipment editor (no members are read yet). */
    public static final class Entry {
    }

    // PMX 2.x layout as far as the bones; keeps where the face indices are and each vertex's strongest bone
    private static final class Pmx {
        final byte[] data;
        final List<Attachment> bones = new ArrayList<>();
        int[] vertexBones = new int[0];
        int vertexIndexSize;
        int faceOffset;
        int faceIndexCount;
        private final ByteBuffer b;
        private boolean utf8;
        private int boneIndexSize;

        Pmx(byte[] data) throws IOException {
            this.data = data;
            this.b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            try {
                parse();
            } catch (RuntimeException e) {
                throw new IOException("bad PMX: " + e, e);
            }
        }

        private void parse() throws IOException {
            if (data.length < 9 || data[0] != 'P' || data[1] != 'M' || data[2] != 'X' || data[3] != ' ') {
                throw new IOException("not a PMX file");
            }
            b.position(8);
            byte[] globals = new byte[b.get()];
            b.get(globals);
            utf8 = globals[0] == 1;
            int extraUv = globals[1];
            vertexIndexSize = globals[2];
            int textureIndexSize = globals[3];
            int materialIndexSize = globals[4];
            boneIndexSize = globals[5];
            for (int i = 0; i < 4; i++) {
                text();
            }

            int vertexCount = b.getInt();
            vertexBones = new int[vertexCount];
            for (int v = 0; v < vertexCount; v++) {
                skip(32 + 16 * extraUv);
                int type = b.get();
                switch (type) {
                    case 0 -> vertexBones[v] = index(boneIndexSize);
                    case 1, 3 -> {
                        int b0 = index(boneIndexSize);
                        int b1 = index(boneIndexSize);
                        float w0 = b.getFloat();
                        vertexBones[v] = w0 >= 0.5f ? b0 : b1;
                        if (type == 3) {
                            skip(36);
                        }
                    }
                    case 2, 4 -> {
                        int[] ids = new int[4];
                        for (int i = 0; i < 4; i++) {
                            ids[i] = index(boneIndexSize);
                        }
                        int strongest = 0;
                        float best = -1.0f;
                        for (int i = 0; i < 4; i++) {
                            float w = b.getFloat();
                            if (w > best) {
                                best = w;
                                strongest = i;
                            }
                        }
                        vertexBones[v] = ids[strongest];
                    }
                    default -> throw new IOException("unknown weight type " + type);
                }
                skip(4);
            }

            faceIndexCount = b.getInt();
            faceOffset = b.position();
            skip(faceIndexCount * vertexIndexSize);

            int textureCount = b.getInt();
            for (int i = 0; i < textureCount; i++) {
                text();
            }

            int materialCount = b.getInt();
            for (int i = 0; i < materialCount; i++) {
                text();
                text();
                skip(16 + 12 + 4 + 12 + 1 + 16 + 4);
                skip(2 * textureIndexSize + 1);
                int sharedToon = b.get();
                skip(sharedToon == 0 ? textureIndexSize : 1);
                text();
                skip(4);
            }

            int boneCount = b.getInt();
            for (int i = 0; i < boneCount; i++) {
                String name = text();
                text();
                float x = b.getFloat();
                float y = b.getFloat();
                float z = b.getFloat();
                int parent = index(boneIndexSize);
                skip(4);
                int flags = b.getShort() & 0xFFFF;
                skip((flags & 0x0001) != 0 ? boneIndexSize : 12);
                if ((flags & 0x0300) != 0) {
                    skip(boneIndexSize + 4);
                }
                if ((flags & 0x0400) != 0) {
                    skip(12);
                }
                if ((flags & 0x0800) != 0) {
                    skip(24);
                }
                if ((flags & 0x2000) != 0) {
                    skip(4);
                }
                if ((flags & 0x0020) != 0) {
                    skip(boneIndexSize + 8);
                    int links = b.getInt();
                    for (int l = 0; l < links; l++) {
                        skip(boneIndexSize);
                        if (b.get() != 0) {
                            skip(24);
                        }
                    }
                }
                bones.add(new Attachment(name, i, parent, x, y, z));
            }
        }

        private String text() {
            int length = b.getInt();
            String s = new String(data, b.position(), length, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
            skip(length);
            return s;
        }

        private void skip(int count) {
            b.position(b.position() + count);
        }

        private int index(int size) {
            return switch (size) {
                case 1 -> b.get();
                case 2 -> b.getShort();
                default -> b.getInt();
            };
        }

        int vertexIndex(ByteBuffer buffer, int at) {
            return switch (vertexIndexSize) {
                case 1 -> buffer.get(at) & 0xFF;
                case 2 -> buffer.getShort(at) & 0xFFFF;
                default -> buffer.getInt(at);
            };
        }

        void putVertexIndex(ByteBuffer buffer, int at, int value) {
            switch (vertexIndexSize) {
                case 1 -> buffer.put(at, (byte) value);
                case 2 -> buffer.putShort(at, (short) value);
                default -> buffer.putInt(at, value);
            }
        }
    }
}

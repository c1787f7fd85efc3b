package example;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * What the Mixin loader does for the host, in the small: calls a mixin's own handler where the game's code would,
 * binds a mixin's @Shadow fields to the game's objects, and (where a handler is the target itself, e.g. casts
 * "this" to it) applies a mixin class to its target.
 */
final class Mixins {
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";

    private Mixins() {}

    /** Calls the handler (by name; private, as the mixin declares it) on the mixin's instance with the injection's arguments. */
    static void hook(Object mixin, String handler, Object... args) {
        for (Class<?> type = mixin.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(handler)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(mixin, args);
                    return;
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no handler " + handler + " in " + mixin.getClass().getName());
    }

    /** Binds a @Shadow field of the mixin's instance to the game's object, as the loader binds it to the target's field. */
    static <T> T shadow(T mixin, String field, Object value) {
        for (Class<?> type = mixin.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field shadow = type.getDeclaredField(field);
                shadow.setAccessible(true);
                shadow.set(mixin, value);
                return mixin;
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + field + " in " + mixin.getClass().getName());
    }

    /**
     * The mixin applied to the host's class that plays its target: the mixin's members on a subclass of it, its
     * @Shadow members left out so that they are the target's (same names, protected or public there). Returns a
     * new instance.
     */
    static <T> T apply(Class<?> mixin, Class<T> target) {
        String name = mixin.getName().replace('.', '/') + ".class";
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(name)) {
            new ClassReader(in).accept(node, 0);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
        String superName = node.superName;
        node.superName = Type.getInternalName(target);
        node.signature = null;
        node.access &= ~Opcodes.ACC_ABSTRACT;
        node.fields.removeIf(field -> shadow(field.visibleAnnotations));
        node.methods.removeIf(method -> shadow(method.visibleAnnotations));
        for (MethodNode method : node.methods) {
            if (!method.name.equals("<init>")) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                        && call.owner.equals(superName) && call.name.equals("<init>")) call.owner = node.superName;
            }
        }
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        byte[] bytes = writer.toByteArray();
        var loader = new ClassLoader(target.getClassLoader()) { // its own class first, the rest from the game's
            Class<?> define() { return defineClass(mixin.getName(), bytes, 0, bytes.length); }
        };
        try {
            return target.cast(loader.define().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean shadow(List<AnnotationNode> annotations) {
        return annotations != null && annotations.stream().anyMatch(a -> a.desc.equals(SHADOW));
    }
}

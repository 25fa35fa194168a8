// Stand-in for Fabric Loader (launch), written for DalneTro: defines the game's and the mod's classes through Mixin.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the game's, Fabric's and the mod's classes from the parent's class files, transformed by
 * Mixin once set; other classes go to the parent.
 */
final class TransformingClassLoader extends ClassLoader {
    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.fabric.",
            "net.fabricmc.api.", "net.fabricmc.loader.api.", "com.dalnetro.");
    private static final String MIXIN_PACKAGE = "com.dalnetro.client.mixin.";
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent) {
        super("dalnetro-transforming", parent);
    }

    static byte[] originalBytes(ClassLoader source, String name) throws ClassNotFoundException {
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (OWN.stream().noneMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        if (name.startsWith(MIXIN_PACKAGE)) {
            throw new ClassNotFoundException("Mixin classes are not loaded directly: " + name);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] original = originalBytes(getParent(), name);
                byte[] bytes = transformer == null ? original : transformer.transformClassBytes(name, name, original);
                // A different array back means mixins applied; their MixinMerged method
                // annotations are logged.
                if (bytes != original) {
                    reportMixins(name, bytes);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private static void reportMixins(String target, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        // ASM lists annotation values as name, value pairs, so the entry after "mixin" holds it.
        node.methods.stream()
                .flatMap(method -> annotations(method).stream())
                .filter(annotation -> annotation.desc.equals(MERGED))
                .map(annotation -> String.valueOf(annotation.values.get(annotation.values.indexOf("mixin") + 1)))
                .distinct()
                .forEach(mixin -> StandInLaunch.log("Applied mixin " + mixin + " to " + target));
    }

    private static List<AnnotationNode> annotations(MethodNode method) {
        List<AnnotationNode> all = new ArrayList<>();
        if (method.visibleAnnotations != null) {
            all.addAll(method.visibleAnnotations);
        }
        if (method.invisibleAnnotations != null) {
            all.addAll(method.invisibleAnnotations);
        }
        return all;
    }
}

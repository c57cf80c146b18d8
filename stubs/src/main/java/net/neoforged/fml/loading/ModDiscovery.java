// Stand-in for the host's mod discovery (Minecraft/NeoForge's FML), not the real class: only what the start needs.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Finds the mods on the class path as FML does: each class-path root holding
 * {@code META-INF/neoforge.mods.toml} is a mod file; its classes are scanned (with ASM, without
 * loading them) for {@code @Mod} and {@code @EventBusSubscriber}.
 */
public final class ModDiscovery {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** One mod of a mod file: its descriptor entries and the classes the scan found. */
    public record ModFile(String modId, String displayName, String version, Path root,
            String modClass, List<String> subscribers) {
    }

    private ModDiscovery() {
    }

    /** Every mod described by a neoforge.mods.toml on the class path. */
    public static List<ModFile> discover(ClassLoader loader) {
        List<ModFile> mods = new ArrayList<>();
        try {
            Enumeration<URL> descriptors = loader.getResources(MODS_TOML);
            while (descriptors.hasMoreElements()) {
                URL url = descriptors.nextElement();
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Path root = rootOf(url, MODS_TOML);
                List<String> classes = listFiles(root, "").stream().filter(n -> n.endsWith(".class")).toList();
                for (String[] entry : modsIn(toml)) {
                    mods.add(scan(entry[0], entry[1], entry[2], root, classes));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    /** The [[mods]] entries of a descriptor: modId, displayName, version each. */
    static List<String[]> modsIn(String toml) {
        List<String[]> out = new ArrayList<>();
        // FML reads the descriptor with a TOML parser; here it is split on "[[mods]]" and read
        // with regular expressions, so only quoted, single-line string values of modId,
        // displayName and version are seen, each only before the first line that opens another
        // table.
        String[] sections = toml.split("\\[\\[mods]]", -1);
        for (int i = 1; i < sections.length; i++) {
            String section = sections[i];
            String modId = value(section, "modId");
            if (modId == null) continue;
            String name = value(section, "displayName");
            String version = value(section, "version");
            out.add(new String[] {modId, name == null ? modId : name, version == null ? "0" : version});
        }
        return out;
    }

    private static String value(String section, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(section.split("\\n\\s*\\[")[0]);
        return m.find() ? m.group(1) : null;
    }

    private static ModFile scan(String modId, String displayName, String version, Path root, List<String> classFiles)
            throws IOException {
        String modClass = null;
        List<String> subscribers = new ArrayList<>();
        for (String file : classFiles) {
            Annotations found = annotations(read(root, file));
            String name = file.substring(0, file.length() - ".class".length()).replace('/', '.');
            if (modId.equals(found.modValue)) {
                modClass = name;
            }
            if (found.subscriber && modId.equals(found.subscriberModId)) {
                subscribers.add(name);
            }
        }
        subscribers.sort(null);
        return new ModFile(modId, displayName, version, root, modClass, List.copyOf(subscribers));
    }

    private static final class Annotations {
        String modValue;
        boolean subscriber;
        String subscriberModId = "";
    }

    private static Annotations annotations(byte[] classFile) {
        Annotations found = new Annotations();
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                boolean mod = MOD_DESC.equals(descriptor);
                boolean subscriber = SUBSCRIBER_DESC.equals(descriptor);
                if (!mod && !subscriber) return null;
                if (subscriber) found.subscriber = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if (mod && "value".equals(name)) found.modValue = (String) value;
                        if (subscriber && "modid".equals(name)) found.subscriberModId = (String) value;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found;
    }

    // ---- class-path roots (a directory or a jar) ----

    /** The class-path root (directory or jar file) from which a resource's URL was served. */
    static Path rootOf(URL url, String resourceName) {
        try {
            if ("jar".equals(url.getProtocol())) {
                return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            Path path = Path.of(url.toURI());
            for (int i = resourceName.split("/").length; i > 0; i--) path = path.getParent();
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(url.toString(), e);
        }
    }

    /** The files under {@code prefix} (like "data/") in a root, as "/"-separated names from the root. */
    static List<String> listFiles(Path root, String prefix) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            Path start = root.resolve(prefix);
            if (!Files.isDirectory(start)) return names;
            try (Stream<Path> walk = Files.walk(start)) {
                walk.filter(Files::isRegularFile)
                        .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        } else if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) names.add(entry.getName());
                }
            }
        }
        names.sort(null);
        return names;
    }

    private static byte[] read(Path root, String name) throws IOException {
        if (Files.isDirectory(root)) return Files.readAllBytes(root.resolve(name));
        try (JarFile jar = new JarFile(root.toFile()); InputStream in = jar.getInputStream(jar.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    /**
     * The names ("data/ns/dimension/x.json") of every class-path file under {@code data/} that
     * matches {@code pattern}, from every root the loader serves "data" or a mod descriptor from.
     */
    public static List<String> dataFiles(ClassLoader loader, Pattern pattern) {
        Set<Path> roots = new LinkedHashSet<>();
        Set<String> out = new LinkedHashSet<>();
        try {
            for (Enumeration<URL> e = loader.getResources("data"); e.hasMoreElements(); ) roots.add(rootOf(e.nextElement(), "data"));
            for (Enumeration<URL> e = loader.getResources(MODS_TOML); e.hasMoreElements(); ) roots.add(rootOf(e.nextElement(), MODS_TOML));
            for (Path root : roots) {
                for (String name : listFiles(root, "data/")) {
                    if (pattern.matcher(name).matches()) out.add(name);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(out);
    }
}

/*
 * The Android part of the Maven build, run at generate-sources with the JDK alone:
 * - unpacks each AAR that copy-dependencies put in target/aar (classes.jar into target/classes,
 *   test AARs into target/test-classes, res/ and the manifest beside them);
 * - merges the libraries' manifests into the app's (target/AndroidManifest.xml);
 * - runs Debian's aapt once over the app's res and the libraries' res, writing R for the app
 *   package, the resource package target/resources.ap_ that Robolectric reads, and one small R
 *   class per library package with the app's values.
 * Usage: java build/AndroidResources.java <target dir> <app package> <framework-res.apk>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
    /**
     * The namespace key() reads android:name from.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Expects three arguments: target dir, app package, framework-res path. The steps run in a
     * fixed order. Unpacking gathers the library res folders, symbol files and manifests. The
     * merged manifest must exist before aapt reads it through -M. The app's R.txt from aapt then
     * supplies every value for the library R classes.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String pkg = args[1];
        String frameworkRes = args[2];
        List<Path> libRes = new ArrayList<>();
        // Insertion order follows the sorted AAR names, so when two libraries declare one package,
        // the first by file name writes its R.
        Map<String, Path> libSymbols = new LinkedHashMap<>();
        List<Path> libManifests = new ArrayList<>();
        // Test AARs are unpacked only for their classes. The check after unpacking keeps their
        // res, symbols and manifests out of aapt.
        for (String scope : new String[]{"main", "test"}) {
            Path dir = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            try (Stream<Path> s = Files.list(dir)) {
                // Sorting keeps the -S order and the winner of duplicate packages stable from
                // build to build.
                for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                    // For example "foo.aar" unpacks to aar-unpacked/foo.
                    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                    Path out = target.resolve("aar-unpacked").resolve(name);
                    unpackAar(aar, out, classes);
                    if (!scope.equals("main")) continue;
                    if (Files.isDirectory(out.resolve("res"))) libRes.add(out.resolve("res"));
                    // An empty R.txt declares no resources, so that library gets no R class.
                    if (Files.isRegularFile(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0)
                        libSymbols.put(name, out);
                    if (Files.isRegularFile(out.resolve("AndroidManifest.xml"))) libManifests.add(out.resolve("AndroidManifest.xml"));
                }
            }
        }

        Path manifest = target.resolve("AndroidManifest.xml");
        // The app manifest path is relative to the working directory, so the build must run from
        // the project root.
        mergeManifests(Paths.get("src/main/AndroidManifest.xml"), libManifests, manifest, pkg);

        Path gen = target.resolve("generated-sources/r");
        // Clears R classes from an earlier run, such as one for a library no longer present,
        // before aapt writes them again.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbolsDir = target.resolve("r-txt");
        Files.createDirectories(symbolsDir);
        // With -m, aapt writes R.java into package folders under -J. --auto-add-overlay lets the
        // later -S folders add resources the app's res lacks. -I resolves android: references
        // against the framework. --output-text-symbols writes the R.txt read below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-F", target.resolve("resources.ap_").toString(),
                "-J", gen.toString(), "--custom-package", pkg, "--output-text-symbols", symbolsDir.toString()));
        // The app's res goes in before the libraries' res.
        if (Files.isDirectory(Paths.get("src/main/res"))) { cmd.add("-S"); cmd.add("src/main/res"); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's messages in the build output, and a nonzero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new HashMap<>();
        // Each line is "<type> <class> <name> <value>", for example "int string app_name
        // 0x7f0b0001", which is keyed "string app_name". With the limit of 4, an int[] value such
        // as "{ 0x1, 0x2 }" stays whole despite its spaces.
        for (String line : Files.readAllLines(symbolsDir.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
        }
        // framework-res is Android 10, which has no android:lStar: core reads it by this field.
        String lStar = values.get("styleable ColorStateListItem_lStar");
        // The package becomes a folder path, e.g. "a.b" gives a/b/R.java.
        fixLStar(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), lStar);
        // Seeding with the app package stops a library that shares it from overwriting the app's
        // R.
        Set<String> done = new HashSet<>(Set.of(pkg));
        for (Path lib : libSymbols.values()) {
            String libPkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            if (libPkg == null || !done.add(libPkg)) continue;
            writeLibraryR(lib.resolve("R.txt"), libPkg, values, gen, lStar);
        }
    }

    /**
     * Skips the work only when both markers exist: one in the unpacked folder and one in the
     * classes folder. If classes was emptied while aar-unpacked remained, the AAR is unpacked
     * again. The markers are written last, so an unpack that stopped partway leaves none and is
     * redone.
     */
    static void unpackAar(Path aar, Path out, Path classes) throws IOException {
        Path stamp = out.resolve(".unpacked");
        if (Files.exists(stamp) && Files.exists(classes.resolve(".aar-" + out.getFileName()))) return;
        // Clears whatever an earlier, partial unpack left.
        deleteTree(out);
        Files.createDirectories(out);
        Files.createDirectories(classes);
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ are merged into the one classes folder.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The entry is copied out first because unzipJar closes its stream, which
                    // would otherwise close this archive.
                    unzipJar(new ByteArrayInputStream(zin.readAllBytes()), classes);
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    // Skipped entries are passed over by the next getNextEntry.
                    if (n.startsWith("res/") && tooNew(n)) continue;
                    byte[] data = zin.readAllBytes();
                    // Only XML is rewritten; other res files, such as images, are copied byte for
                    // byte.
                    if (n.startsWith("res/") && n.endsWith(".xml")) data = forAapt(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Path dest = out.resolve(n);
                    Files.createDirectories(dest.getParent());
                    Files.write(dest, data);
                }
            }
        }
        Files.createFile(stamp);
        Files.write(classes.resolve(".aar-" + out.getFileName()), new byte[0]);
    }

    /** Resource folders for API levels past the Android 10 framework-res that aapt compiles against. */
    static boolean tooNew(String entry) {
        // Matches a version qualifier anywhere in the folder name. For example,
        // res/values-night-v31/ gives 31 and is dropped, res/values-v21/ is kept, and res/values/
        // has no match and is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)(-[^/]*)?/").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    /** Rewrites the syntax that only aapt2 reads. */
    static String forAapt(String xml) {
        // <id name="x"/> becomes <item type="id" name="x"/>. Macro elements are removed with their
        // bodies, across lines. The lStar declaration and every use of the attribute are removed.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("(?s)<macro\\b.*?</macro>", "");
        xml = xml.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
        xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        return xml;
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                // Jar manifests and signature files are left out of the merged classes folder.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF") || n.endsWith(".RSA")) continue;
                // No entry path with ".." is written, so every file lands inside classes.
                if (n.contains("..")) continue;
                Path dest = classes.resolve(n);
                Files.createDirectories(dest.getParent());
                // A class name already present is overwritten by the jar unpacked later.
                Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * The app manifest must have an <application> element. Keys already in the app are never added
     * again, and the first library to bring a key wins. From the libraries, only <application>
     * children and uses-permission are taken; other top-level elements are dropped.
     */
    static void mergeManifests(Path app, List<Path> libs, Path out, String pkg) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(app.toFile());
        Element root = doc.getDocumentElement();
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) seen.add(key((Element) n));
        for (Node n = application.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) seen.add(key((Element) n));
        for (Path lib : libs) {
            Document ld = f.newDocumentBuilder().parse(lib.toFile());
            for (Node n = ld.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                if (e.getTagName().equals("application")) {
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                        if (c instanceof Element && seen.add(key((Element) c)))
                            application.appendChild(doc.importNode(c, true));
                } else if (e.getTagName().equals("uses-permission") && seen.add(key(e))) {
                    // Inserted before <application>, so permissions stay ahead of it.
                    root.insertBefore(doc.importNode(e, true), application);
                }
            }
        }
        stripTools(root);
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(w));
        // Placeholders are filled after serialising, e.g. "${applicationId}.provider" becomes
        // "<pkg>.provider".
        String text = w.toString().replace("${applicationId}", pkg).replace("${packageName}", pkg);
        Files.writeString(out, text);
    }

    /**
     * For example, an activity with android:name="x" gives "activity:x". An element without
     * android:name gives "activity:", so only the first such element of each tag is kept.
     */
    static String key(Element e) {
        return e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name");
    }

    /** aapt knows no tools: attributes; the merge they steer is done above. */
    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing an attribute shifts the indices of the ones after it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())) e.removeAttributeNode((Attr) a);
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) stripTools((Element) c);
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Reads the raw text and takes the first package="..." found.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Adds ColorStateListItem_android_lStar right after the first ColorStateListItem_lStar field
     * of the app's R.java, final or not. It does nothing without a value or a file.
     */
    static void fixLStar(Path r, String lStar) throws IOException {
        if (lStar == null || !Files.exists(r)) return;
        String text = Files.readString(r);
        text = text.replaceFirst("(public static (final )?int ColorStateListItem_lStar\\s*=\\s*\\w+;)",
                "$1\n        public static final int ColorStateListItem_android_lStar = " + lStar + ";");
        Files.writeString(r, text);
    }

    /**
     * Each library symbol takes its value from the app's R.txt, so its IDs match resources.ap_;
     * symbols missing there are left out. The TreeMap sorts the inner classes by name, and every
     * field is final. An int[] value "{ 0x1 }" is written as "new int[]{ 0x1 }".
     */
    static void writeLibraryR(Path symbols, String libPkg, Map<String, String> values, Path gen, String lStar) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(symbols)) {
            String[] f = line.split(" ", 4);
            if (f.length < 3) continue;
            String value = values.get(f[1] + " " + f[2]);
            if (value == null) continue;
            StringBuilder b = types.computeIfAbsent(f[1], k -> new StringBuilder());
            b.append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(f[0].equals("int[]") ? "new int[]" + value : value).append(";\n");
            if (f[2].equals("ColorStateListItem_lStar") && lStar != null)
                b.append("    public static final int ColorStateListItem_android_lStar = ").append(lStar).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + libPkg + ";\n\npublic final class R {\n");
        for (var e : types.entrySet())
            src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        src.append("}\n");
        Path dest = gen.resolve(libPkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(dest.getParent());
        Files.writeString(dest, src.toString());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes each file before the folder that holds it.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}

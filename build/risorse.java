/*
 * Prepares Android library archives and resources so a Maven build can compile and test the app.
 * main unpacks every AAR in the test set: jars go through scompatta into classes or test-classes,
 * res files go through correggi into one directory per AAR, and R.txt lines are collected under
 * the AAR's manifest package. It then runs aapt once over a cleaned app manifest and all resource
 * directories. It loads aapt's R.txt as a table from type and name to final id, and classeR writes
 * one R.java per library package from that table. Every write goes through scrivi, which creates
 * parent directories first.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Passo del build Maven (generate-sources), lanciato come `java build/risorse.java BASE TARGET FRAMEWORK_RES`.
 * Le AAR sono gia' in TARGET/aar/main (compile+runtime) e TARGET/aar/test (tutte), copiate da maven-dependency-plugin.
 *  1. classes.jar e libs/*.jar di ogni AAR -> TARGET/classes (AAR di prova -> TARGET/test-classes); classi doppie = errore.
 *  2. res/ delle AAR -> TARGET/aapt/res/NOME, con le correzioni per aapt v1 (<id .../> e android:lStar).
 *  3. aapt v1 (-I FRAMEWORK_RES): R.java dell'app in TARGET/generated-sources/r, TARGET/aapt/resources.ap_, R.txt.
 *  4. le classi R delle librerie (androidx.core.R, ...) dai loro R.txt, con gli id della tabella finale.
 *  5. TARGET/test-classes/com/android/tools/test_config.properties per Robolectric.
 */
public class risorse {
    /**
     * Set once at the start of main from the second argument.
     */
    static Path target;

    /**
     * Expects three arguments in order: the project directory, the build target directory and the
     * framework resource package that aapt links against.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        target = Path.of(args[1]);
        String framework = args[2];
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
        Path lavoro = target.resolve("aapt"), gen = target.resolve("generated-sources/r");
        // The aapt work area and the generated sources are emptied first, so resources or R
        // classes from an earlier run never mix with this one.
        cancella(lavoro);
        cancella(gen);
        Files.createDirectories(gen);
        Files.createDirectories(lavoro.resolve("assets"));
        // App assets are copied before the AAR assets, which are later written into the same
        // directory, so an AAR asset with the same relative path replaces the app's copy.
        if (Files.isDirectory(base.resolve("src/main/assets"))) copia(base.resolve("src/main/assets"), lavoro.resolve("assets"));

        // 1-2. le AAR
        Set<String> main = nomi(target.resolve("aar/main"));
        // Maps each class entry to the AAR that first supplied it; it is shared across all jars so
        // clashes between AARs are found.
        Map<String, String> proprietario = new HashMap<>();
        List<String> doppie = new ArrayList<>();
        List<Path> resLibrerie = new ArrayList<>();
        // A TreeMap gives R classes a fixed package order; the LinkedHashSet per package merges
        // two AARs with the same package without repeating lines.
        Map<String, Set<String>> rtxt = new TreeMap<>();
        for (String aar : nomi(target.resolve("aar/test"))) {
            // The test set holds every AAR; one whose file name is also in the main set goes to
            // classes, and all others go only to test-classes.
            Path dest = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            String nome = aar.replaceAll("\\.aar$", "");
            try (ZipFile z = new ZipFile(target.resolve("aar/test").resolve(aar).toFile())) {
                // Every AAR needs an AndroidManifest.xml with a package attribute; without one,
                // getEntry gives null and the read fails, or pacchetto throws.
                String pkg = pacchetto(new String(z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes()));
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Only classes.jar and jars under libs/ are unpacked. Other entries are routed
                    // by prefix: res/ loses its four characters, so res/values/values.xml lands at
                    // aapt/res/NAME/values/values.xml. Anything else is ignored.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                        scompatta(z.getInputStream(e), dest, nome, proprietario, doppie);
                    else if (n.startsWith("res/"))
                        scrivi(lavoro.resolve("res").resolve(nome).resolve(n.substring(4)), correggi(n, z.getInputStream(e).readAllBytes()));
                    else if (n.startsWith("assets/"))
                        scrivi(lavoro.resolve(n), z.getInputStream(e).readAllBytes());
                    else if (n.equals("R.txt"))
                        rtxt.computeIfAbsent(pkg, k -> new LinkedHashSet<>()).addAll(new String(z.getInputStream(e).readAllBytes()).lines().toList());
                }
            }
            // Only AARs that carried res files get a -S directory, in the sorted name order that
            // nomi gives.
            if (Files.isDirectory(lavoro.resolve("res").resolve(nome))) resLibrerie.add(lavoro.resolve("res").resolve(nome));
        }
        // Clashes are reported only after every AAR is unpacked, so the list is complete; at most
        // 30 are printed before exiting with status 1.
        if (!doppie.isEmpty()) {
            System.err.println("Classi doppie tra AAR:\n  " + String.join("\n  ", doppie.subList(0, Math.min(30, doppie.size()))));
            System.exit(1);
        }

        // 3. aapt v1 sul manifesto (ripulito dagli attributi che il framework API 29 non conosce)
        String testoManifesto = Files.readString(manifest);
        // The package is read from the untouched manifest; it is dropped from rtxt below and
        // written into the test configuration.
        String pkgApp = pacchetto(testoManifesto);
        // Only aapt sees the cleaned copy; the configuration written in step 5 still points at the
        // original manifest.
        Files.writeString(lavoro.resolve("AndroidManifest.xml"), ripulisci(testoManifesto, framework));
        // -m puts R.java into package directories under gen, and --output-text-symbols writes the
        // R.txt that step 4 reads back from the work area.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--no-crunch", "--auto-add-overlay", "-m",
                "-M", lavoro.resolve("AndroidManifest.xml").toString(), "-I", framework, "-J", gen.toString(),
                "-F", lavoro.resolve("resources.ap_").toString(), "--output-text-symbols", lavoro.toString(),
                "-A", lavoro.resolve("assets").toString()));
        // The app's own res directory is passed before any library directory.
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        for (Path r : resLibrerie) cmd.addAll(List.of("-S", r.toString()));
        // stderr is merged into stdout and read to the end before waitFor, so aapt cannot stall on
        // a full pipe; the text is shown only on failure.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String uscita = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            System.err.println(uscita + "\naapt non riuscito");
            System.exit(1);
        }

        // 4. classi R delle librerie
        Map<String, String> finale = new HashMap<>();
        for (String l : Files.readAllLines(lavoro.resolve("R.txt"))) {
            // A line such as "int attr foo 0x7f010000" becomes key "attr foo" with value
            // "0x7f010000". The limit of 4 keeps a brace list like "{ 0x1, 0x2 }" whole in c[3],
            // and shorter lines are skipped.
            String[] c = l.split(" ", 4);
            if (c.length == 4) finale.put(c[1] + " " + c[2], c[3]);
        }
        // Removing the app's package keeps classeR from overwriting the R.java aapt just wrote
        // when an AAR shares that package.
        rtxt.remove(pkgApp);
        for (var e : rtxt.entrySet()) classeR(e.getKey(), e.getValue(), finale, gen);

        // 5. configurazione per Robolectric
        Path conf = target.resolve("test-classes/com/android/tools/test_config.properties");
        // Absolute paths make the properties independent of the test runner's working directory;
        // the final empty element ends the file with a newline.
        scrivi(conf, String.join("\n",
                "android_merged_manifest=" + manifest.toAbsolutePath(),
                "android_resource_apk=" + lavoro.resolve("resources.ap_").toAbsolutePath(),
                "android_merged_assets=" + lavoro.resolve("assets").toAbsolutePath(),
                "android_custom_package=" + pkgApp, "").getBytes());
    }

    /** Una classe R di libreria: ogni simbolo prende l'id finale (0 se la tabella non lo ha). */
    static void classeR(String pkg, Set<String> righe, Map<String, String> finale, Path gen) throws IOException {
        // Body of each nested class by resource type; the TreeMap orders the nested classes
        // alphabetically.
        Map<String, StringBuilder> tipi = new TreeMap<>();
        // Styleable arrays by name, holding the library's own ids, used below only to read
        // android_ entries by their old index.
        Map<String, List<Long>> array = new TreeMap<>();
        // Styleable index entries, such as Foo_bar, mapped to their position in the library's
        // array.
        Map<String, Integer> indici = new HashMap<>();
        for (String l : righe) {
            String[] c = l.split(" ", 4);
            if (c.length < 4) continue;
            if (c[0].equals("int[]")) {
                // "{ 0x0101, 0x7f01 }" becomes two longs; Long.decode reads the 0x prefix, and "{
                // }" gives an empty list.
                array.put(c[2], Arrays.stream(c[3].replaceAll("[{} ]", "").split(",")).filter(s -> !s.isEmpty())
                        .map(s -> Long.decode(s)).collect(Collectors.toList()));
            } else if (c[1].equals("styleable")) {
                indici.put(c[2], Integer.parseInt(c[3]));
            } else {
                // For example "int drawable icon" with final id 0x7f080001 becomes "public static
                // final int icon = 0x7f080001;"; a symbol missing from aapt's table gets 0.
                tipi.computeIfAbsent(c[1], k -> new StringBuilder()).append("    public static final int ").append(c[2])
                        .append(" = ").append(finale.getOrDefault(c[1] + " " + c[2], "0")).append(";\n");
            }
        }
        // styleable: gli attributi android_* tengono l'id del framework (lStar compreso), gli altri l'id finale; poi in ordine
        StringBuilder st = new StringBuilder();
        // Each array is rebuilt from its index entries because ids change to final ones and the
        // entries are re-sorted, which moves their indices.
        for (var a : array.entrySet()) {
            String nome = a.getKey();
            List<long[]> figli = new ArrayList<>(); // {id, ordine}
            List<String> nomiFigli = new ArrayList<>();
            for (var i : indici.entrySet()) {
                String f = i.getKey();
                // An entry belongs here only if no longer array name also prefixes it: with arrays
                // Foo and Foo_Bar, Foo_Bar_baz is skipped for Foo and taken for Foo_Bar.
                if (!f.startsWith(nome + "_") || array.keySet().stream().anyMatch(b -> b.length() > nome.length() && f.startsWith(b + "_"))) continue;
                String attr = f.substring(nome.length() + 1);
                // Names starting with android_ keep the id found at their old index in the library
                // array; Foo_bar looks up "attr bar" in the final table, and becomes 0 if absent.
                long id = attr.startsWith("android_") ? a.getValue().get(i.getValue())
                        : Long.decode(finale.getOrDefault("attr " + attr, "0"));
                // The second slot keeps the position in nomiFigli, so the name can be found after
                // sorting.
                figli.add(new long[]{id, nomiFigli.size()});
                nomiFigli.add(f);
            }
            // Ascending by id: 0x7f010005 and 0x01010034 become index 0 for 0x01010034 and index 1
            // for 0x7f010005; an id of 0 sorts first.
            figli.sort((x, y) -> Long.compare(x[0], y[0]));
            st.append("    public static final int[] ").append(nome).append(" = { ")
                    .append(figli.stream().map(x -> String.format("0x%08x", x[0])).collect(Collectors.joining(", "))).append(" };\n");
            // Index constants are positions after sorting, so each index points at its own id in
            // the emitted array.
            for (int k = 0; k < figli.size(); k++)
                st.append("    public static final int ").append(nomiFigli.get((int) figli.get(k)[1])).append(" = ").append(k).append(";\n");
        }
        // A styleable class is written only when the library has styleable arrays; index lines
        // without an array produce nothing.
        if (st.length() > 0) tipi.put("styleable", st);
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (var t : tipi.entrySet())
            java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        // The file goes under the package path in gen, the same tree that aapt uses for the app's
        // R.java.
        scrivi(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), java.append("}\n").toString().getBytes());
    }

    /** aapt v1 non conosce <id name=".."/> nei valori ne' android:lStar (API 31). */
    static byte[] correggi(String nome, byte[] dati) {
        // Images and other non-XML files pass through byte for byte.
        if (!nome.endsWith(".xml")) return dati;
        String s = new String(dati);
        // Files with neither marker return the original bytes; new String and getBytes use the
        // platform default charset.
        if (!s.contains("<id") && !s.contains("lStar")) return dati;
        // <id name="x"/> or <id name="x"></id> becomes <item type="id" name="x"/>. lStar attr
        // declarations and lStar attributes on any element are removed together with the
        // whitespace before them.
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("\\s*<attr\\s+name=\"android:lStar\"\\s*/>", "")
             .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        return s.getBytes();
    }

    /** Toglie dal manifesto per aapt gli attributi android: che framework-res (API 29) non ha. */
    static String ripulisci(String m, String framework) throws Exception {
        // Framework attribute names are taken from aapt's resource dump, matching the spec lines
        // for android:attr entries; the output is read to the end before waitFor.
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework).start();
        Set<String> noti = new HashSet<>();
        Matcher r = Pattern.compile("spec resource 0x0101\\w+ android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes()));
        while (r.find()) noti.add(r.group(1));
        p.waitFor();
        Set<String> tipiServizio = Set.of("dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection");
        // Each android:name="value" pair is matched with its leading whitespace. Unknown names are
        // replaced by an empty string, so no gap is left; known ones are kept exactly.
        Matcher a = Pattern.compile("\\s+android:(\\w+)=\"([^\"]*)\"").matcher(m);
        StringBuilder out = new StringBuilder();
        while (a.find()) {
            String v = a.group(0);
            if (!noti.contains(a.group(1))) v = "";
            else if (a.group(1).equals("foregroundServiceType")) {
                // Only listed service types survive: "dataSync|specialUse" becomes "dataSync", and
                // a value with none of them drops the attribute.
                String tipi = Arrays.stream(a.group(2).split("\\|")).filter(tipiServizio::contains).collect(Collectors.joining("|"));
                v = tipi.isEmpty() ? "" : " android:foregroundServiceType=\"" + tipi + "\"";
            }
            // quoteReplacement keeps a $ or a backslash in a value literal.
            a.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        return a.appendTail(out).toString();
    }

    /**
     * Reads one jar from the AAR's entry stream and writes each entry under dest.
     */
    static void scompatta(InputStream jar, Path dest, String aar, Map<String, String> proprietario, List<String> doppie) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests and module descriptors are skipped, so jars do not overwrite each
            // other's manifest and dest gets no module-info.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            // On a ZipInputStream this reads only the current entry.
            byte[] b = z.readAllBytes();
            // Only class files outside META-INF are checked. A class repeated inside the same AAR
            // is not reported, and the later copy overwrites the file.
            if (n.endsWith(".class") && !n.startsWith("META-INF/")) {
                String prima = proprietario.putIfAbsent(n, aar);
                if (prima != null && !prima.equals(aar)) doppie.add(n + " (" + prima + ", " + aar + ")");
            }
            Path f = dest.resolve(n);
            // Service registration files from several jars are appended to each other so every
            // listed provider stays; any other existing file is overwritten.
            if (n.startsWith("META-INF/services/") && Files.exists(f)) {
                Files.write(f, b, StandardOpenOption.APPEND);
            } else scrivi(f, b);
        }
    }

    static String pacchetto(String manifesto) {
        // Takes the first package="..." in the text, with spaces allowed around the equals sign.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifesto);
        if (!m.find()) throw new IllegalStateException("manifesto senza package=\"...\"");
        return m.group(1);
    }

    static Set<String> nomi(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Returns only file names ending in .aar, sorted; this fixes the order of AAR
            // processing and of the -S directories.
            return s.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void scrivi(Path f, byte[] b) throws IOException {
        Files.createDirectories(f.getParent());
        Files.write(f, b);
    }

    /**
     * Copies every regular file under da to the same relative path under a, overwriting; scrivi
     * creates the directories.
     */
    static void copia(Path da, Path a) throws IOException {
        try (Stream<Path> s = Files.walk(da)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) scrivi(a.resolve(da.relativize(f).toString()), Files.readAllBytes(f));
        }
    }

    static void cancella(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order puts children before their parent, so each directory is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}

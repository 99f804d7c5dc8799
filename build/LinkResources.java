/*
 * Unpacks every AAR found under the main and test AAR folders and merges its class jars into the
 * matching class output. It then runs aapt once over the app's resources plus the main AARs' res
 * folders, which produces the resource package and the R sources. Main AARs contribute resources
 * as well as classes; test AARs contribute classes only. Last, it writes the paths of the app
 * manifest, the resource package and the assets folder to the properties file that Robolectric
 * reads from the test classpath.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step run by Maven (java build/LinkResources.java BASEDIR TARGET): unpacks the AARs that
 * maven-dependency-plugin copied to TARGET/aars/{main,test}, links the app's and the AARs'
 * resources with aapt v1 into TARGET/resources.ap_ and the R sources, and writes Robolectric's
 * test_config.properties.
 */
public class LinkResources {
    /**
     * Framework resources are passed to aapt with -I, so the app can refer to android: resources
     * without packaging them.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        Path aars = target.resolve("aars"), unpacked = target.resolve("aar-unpacked");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        // Names of the main-scope AARs. A test AAR of the same name is skipped, so it is unpacked
        // once and its classes go only to the main output.
        Set<String> mainAars = new TreeSet<>(list(aars.resolve("main")));
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (String scope : new String[] {"main", "test"}) {
            for (String aar : list(aars.resolve(scope))) {
                if (scope.equals("test") && mainAars.contains(aar)) continue;
                // Each AAR is unpacked into its own folder named after the file without .aar; for
                // example, foo-1.0.aar goes into aar-unpacked/foo-1.0.
                Path dir = unpacked.resolve(aar.replace(".aar", ""));
                unzip(aars.resolve(scope).resolve(aar), dir);
                Path into = scope.equals("main") ? classes : testClasses;
                // Classes from the AAR's jar and from any jars under libs are extracted straight
                // into the class output. Because list sorts names and unzip replaces existing
                // files, a class found in two AARs ends up coming from the one processed later.
                if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), into);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) for (String jar : list(libs)) unzip(libs.resolve(jar), into);
                // Test-scope AARs contribute classes only; their resources are not linked.
                if (!scope.equals("main")) continue;
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) { fixIds(res); resDirs.add(res.toString()); }
                Path rtxt = dir.resolve("R.txt");
                // An AAR with a non-empty R.txt declares resources, so its manifest package goes
                // to --extra-packages and aapt writes an R class under that package as well.
                if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Path assets = base.resolve("src/main/assets");
        Files.createDirectories(gen);
        // -m makes package folders under the -J output, and --auto-add-overlay lets the AAR
        // folders add resources that the app's res lacks. The -S folders are given with the app's
        // first, then the main AARs in name order.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // Packages are joined with colons, for example a.b:c.d.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(Arrays.asList("-J", gen.toString(), "-F", apk.toString()));
        // inheritIO shows aapt's output in the build log. A non-zero exit stops the build before
        // the properties file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList("android_merged_manifest=" + manifest,
                "android_resource_apk=" + apk, "android_merged_assets=" + assets));
    }

    /**
     * Returns the file names in dir, sorted. It returns an empty list when dir is missing or is
     * not a directory, so callers can loop without checking first.
     */
    static List<String> list(Path dir) throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path f : ds) out.add(f.getFileName().toString());
        }
        Collections.sort(out);
        return out;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path would land outside into, such as ../x, are
                // skipped, and so are directory entries. Parent folders are created as each file
                // is written.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 does not take the {@code <id name="x"/>} shorthand of newer AARs. */
    static void fixIds(Path res) throws IOException {
        // Only folders such as values or values-v21 are scanned. A file is rewritten only when the
        // pattern changed something; for example, <id name="a" /> becomes <item type="id"
        // name="a"/>.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res, "values*")) {
            for (Path values : ds) for (String f : list(values)) {
                Path file = values.resolve(f);
                String text = new String(Files.readAllBytes(file), "UTF-8");
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.write(file, fixed.getBytes("UTF-8"));
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        String text = new String(Files.readAllBytes(manifest), "UTF-8");
        // Takes the first package attribute in the raw text. The value starts 9 characters after
        // the match, which is the length of package=" including the quote, and it ends at the next
        // quote.
        int at = text.indexOf("package=\"") + 9;
        return text.substring(at, text.indexOf('"', at));
    }
}

/*
 * Build step (run by pom.xml with `java build/PrepareAndroid.java`): Maven puts no AAR on a class path,
 * so this unpacks each AAR (and the apklib), puts its classes into the class output folder and makes R
 * and the resources apk with aapt from the app's res/ and every library's res/.
 *
 * args: aarFiles aarDir classesDir testAarFiles testClassesDir manifest resDir genDir resApk frameworkRes appExtraPackages
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Library res folders become extra -S options after the app's own, and each library manifest's
     * package joins the extra packages, so aapt writes an R class into every one of those packages
     * with the same ids.
     */
    public static void main(String[] a) throws Exception {
        List<String> res = new ArrayList<>();
        List<String> packages = new ArrayList<>(Arrays.asList(a[10].split(":")));
        for (File lib : unpackAll(new File(a[0]), new File(a[1]), new File(a[2]))) {
            if (new File(lib, "res").isDirectory()) {
                res.add("-S");
                res.add(new File(lib, "res").getPath());
            }
            File manifest = new File(lib, "AndroidManifest.xml");
            if (manifest.isFile()) {
                // Takes the first package attribute in the manifest text; a manifest without one
                // adds nothing.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest.toPath()), "UTF-8"));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        // Test AARs only feed the test class folder: their res and packages never reach aapt.
        unpackAll(new File(a[3]), new File(a[3] + "-unpacked"), new File(a[4]));
        new File(a[7]).mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", a[5], "-I", a[9], "-J", a[7], "-F", a[8], "-S", a[6]));
        cmd.addAll(res);
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero aapt exit fails the build, naming the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
    }

    /** Unpacks each archive under {@code files} into {@code into/<name>} and its classes.jar and libs/*.jar into {@code classes}. */
    static List<File> unpackAll(File files, File into, File classes) throws IOException {
        List<File> libs = new ArrayList<>();
        File[] archives = files.listFiles();
        // A missing or unreadable folder gives no libraries rather than an error.
        if (archives == null) return libs;
        // listFiles order is unspecified. Sorting fixes the -S order and decides which archive's
        // class wins when two unpack the same path.
        Arrays.sort(archives);
        for (File archive : archives) {
            // Drops only the last extension, so lib-1.0.aar unpacks into lib-1.0.
            String name = archive.getName().replaceFirst("\\.[^.]+$", "");
            File lib = new File(into, name);
            unzip(archive, lib);
            libs.add(lib);
            List<File> jars = new ArrayList<>(Collections.singletonList(new File(lib, "classes.jar")));
            // the apklib ships an old support-v4 jar: the support library's own AARs stand in for it
            File[] more = new File(lib, "libs").listFiles((d, n) -> n.endsWith(".jar") && !n.startsWith("android-support"));
            if (more != null) jars.addAll(Arrays.asList(more));
            // isFile skips archives that carry no classes.jar.
            for (File jar : jars) if (jar.isFile()) unzip(jar, classes);
        }
        return libs;
    }

    static void unzip(File zip, File dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dest.toPath().resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dest, such as one starting with ../, is
                // skipped.
                if (!out.startsWith(dest.toPath())) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parents are made here because archives need not list directory entries before
                // their files.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

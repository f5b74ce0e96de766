// build/AndroidRes.java - run by Maven (exec-maven-plugin, phase generate-sources) as
//   ${java.home}/bin/java build/AndroidRes.java ${project.basedir}
// after maven-dependency-plugin:copy-dependencies has copied the AARs of scope compile+runtime into
// target/aar/main and every AAR into target/aar/all (test-only AARs = all minus main).
// A single-file Java program (JDK 11+ source launcher): needs only the JDK and Debian's aapt.
// Env overrides: AAPT (default aapt), ANDROID_FRAMEWORK_RES (default /usr/share/android-framework-res/framework-res.apk),
// AAPT_MAX_RES_VERSION (default 29), AAPT_R_MODE (stubs|full, default stubs).
//
//  1. unzips every AAR into target/aar/x/<scope>/<name>/ and copies the entries of its classes.jar
//     (and libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs): that is how
//     AAR classes reach javac's and surefire's class path. (Change versions -> mvn clean.)
//  2. rewrites the AARs' resources where Debian's aapt 10 (aapt1) rejects what AGP/aapt2 wrote:
//       <id name="x"/>                                  -> <item type="id" name="x"/>
//       <attr name="android:x" format="..."/> in a declare-styleable -> <attr name="android:x"/>
//       the same attr twice in one declare-styleable    -> once
//       <attr name="android:x"/> where API 29's framework-res.apk has no public attr x (android:lStar, API 31)
//                                                       -> <attr name="android_x"/> plus a top-level
//          <attr name="android_x" format="..."/> in target/aar/compat-res: aapt still generates
//          R.styleable.<Styleable>_android_x, the field the library code reads (it never gets a value)
//       "@id/x" outside values/ (forward reference)     -> "@+id/x"
//       <macro name="m">v</macro> + "@macro/m"          -> v inlined, definition dropped
//       <dimen name="x">30%</dimen>                     -> <item name="x" type="dimen" format="fraction">30%</item>
//     and aapt gets --max-res-version 29: res dirs qualified -v30 and up (which use API 30+ framework
//     resources such as @android:color/system_accent1_*) are left out.
//  3. runs aapt over src/main/res + target/aar/compat-res + all AAR res dirs (app first = highest priority,
//     libraries as overlays, --auto-add-overlay) and src/main/assets, against framework-res.apk (API 29):
//     target/resources.ap_ (resources.arsc + binary XML + assets: what Robolectric loads) and
//     target/generated-sources/aapt/<app package>/R.java, plus an R class for every AAR package
//     (stubs: inner classes extending the app's R inner classes; full: aapt --extra-packages).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidRes {
  static Path base, target;

  public static void main(String[] args) throws Exception {
    base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
    target = base.resolve("target");
    String aapt = env("AAPT", "aapt");
    Path framework = Paths.get(env("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk"));
    int maxResVersion = Integer.parseInt(env("AAPT_MAX_RES_VERSION", "29"));
    if (!Files.isRegularFile(framework))
      die(framework + " missing: apt-get install -y aapt android-framework-res");

    Set<String> frameworkAttrs = publicFrameworkAttrs(aapt, framework);
    Map<String, String> compatAttrs = new TreeMap<>(); // android_x -> format
    List<Path> libDirs = new ArrayList<>();
    for (String scope : List.of("main", "test")) {
      Path classesOut = target.resolve(scope.equals("main") ? "classes" : "test-classes");
      // target/aar/main: AARs of scope compile+runtime; target/aar/all: every AAR (test scope = all minus main)
      List<Path> aars = listAars(target.resolve(scope.equals("main") ? "aar/main" : "aar/all"));
      if (scope.equals("test")) {
        Set<String> main = listAars(target.resolve("aar/main")).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        aars.removeIf(p -> main.contains(p.getFileName().toString()));
      }
      for (Path aar : aars) {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar/x").resolve(scope).resolve(name);
        Path done = dir.resolve(".done");
        Path compatFile = dir.resolve(".compat-attrs");
        if (!Files.exists(done) || Files.getLastModifiedTime(aar).compareTo(Files.getLastModifiedTime(done)) > 0) {
          deleteTree(dir);
          unzip(aar, dir, null);
          Map<String, String> found = new TreeMap<>();
          sanitizeRes(dir.resolve("res"), frameworkAttrs, found);
          Files.write(compatFile, found.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.toList()));
          Files.createFile(done);
        }
        for (String l : Files.readAllLines(compatFile)) {
          int i = l.indexOf('=');
          if (i > 0) compatAttrs.merge(l.substring(0, i), l.substring(i + 1), (x, y) -> x);
        }
        Path stamp = classesOut.resolve(".aar/" + name);
        if (!Files.exists(stamp)) {
          if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), classesOut, "META-INF/");
          Path libs = dir.resolve("libs");
          if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            for (Path j : s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList()))
              unzip(j, classesOut, "META-INF/");
          }
          Files.createDirectories(stamp.getParent());
          Files.createFile(stamp);
        }
        libDirs.add(dir);
      }
    }

    // generated compat res: top-level definitions for renamed android:x attrs
    Path compatRes = target.resolve("aar/compat-res");
    deleteTree(compatRes);
    if (!compatAttrs.isEmpty()) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      compatAttrs.forEach((n, f) -> sb.append("  <attr name=\"").append(n).append("\" format=\"").append(f).append("\"/>\n"));
      sb.append("</resources>\n");
      Files.createDirectories(compatRes.resolve("values"));
      Files.write(compatRes.resolve("values/compat_attrs.xml"), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    // the R class's package (the code's namespace) may differ from the manifest's application id
    String appPkg = args.length > 1 ? args[1] : manifestPackage(manifest);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "--max-res-version", String.valueOf(maxResVersion),
        "-M", manifest.toString(), "-I", framework.toString()));
    if (!appPkg.equals(manifestPackage(manifest))) cmd.addAll(List.of("--custom-package", appPkg));
    // -S order = priority: app first, then libraries (all later dirs are overlays)
    if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
    if (!compatAttrs.isEmpty()) cmd.addAll(List.of("-S", compatRes.toString()));
    TreeSet<String> pkgs = new TreeSet<>();
    for (Path d : libDirs) {
      Path res = d.resolve("res");
      boolean hasRes = false;
      if (Files.isDirectory(res)) try (Stream<Path> s = Files.list(res)) { hasRes = s.findAny().isPresent(); }
      if (hasRes) cmd.addAll(List.of("-S", res.toString()));
      Path rtxt = d.resolve("R.txt");
      boolean needsR = hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0);
      if (needsR && Files.exists(d.resolve("AndroidManifest.xml"))) {
        String p = manifestPackage(d.resolve("AndroidManifest.xml"));
        if (p != null && !p.equals(appPkg)) pkgs.add(p);
      }
    }
    if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
    pkgs.add("rs.lib"); // the framework's own R (rs/lib/DeviceMetrics.java reads R.bool.isTablet unimported)
    Path gen = target.resolve("generated-sources/aapt");
    deleteTree(gen);
    Files.createDirectories(gen);
    cmd.addAll(List.of("-J", gen.toString()));
    // R classes for the libraries' packages:
    //  stubs (default): aapt writes only the app's R.java; each library package gets a tiny R whose inner
    //    classes extend the app's (JVM field resolution walks up to the superclass, so the libraries'
    //    getstatic androidx/core/R$attr.x finds com/example/proto/R$attr.x). Much less for javac to compile.
    //  full (AAPT_R_MODE=full): aapt --extra-packages writes a complete R.java per library package.
    boolean stubs = !env("AAPT_R_MODE", "stubs").equals("full");
    if (!stubs && !pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
    cmd.addAll(List.of("-F", target.resolve("resources.ap_").toString()));
    Files.write(target.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; )
        if (!l.startsWith("max res ")) System.out.println(l); // "max res 29, skipping values-v31"
    }
    int rc = p.waitFor();
    if (rc != 0) die("aapt failed (" + rc + "); command in target/aapt-command.txt");
    if (stubs) writeRStubs(gen, appPkg, pkgs);
    System.out.println("[AndroidRes] " + libDirs.size() + " AARs, R.java for " + appPkg + " + " + pkgs.size()
        + " library packages, compat attrs " + compatAttrs.keySet() + " -> target/resources.ap_");
  }

  static void writeRStubs(Path gen, String appPkg, Set<String> pkgs) throws IOException {
    Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
    String r = new String(Files.readAllBytes(appR), StandardCharsets.UTF_8);
    List<String> inner = new ArrayList<>();
    Matcher m = Pattern.compile("public static final class (\\w+) \\{").matcher(r);
    while (m.find()) inner.add(m.group(1));
    Files.write(appR, r.replace("public static final class ", "public static class ").getBytes(StandardCharsets.UTF_8));
    for (String p : pkgs) {
      StringBuilder sb = new StringBuilder("/* generated by build/AndroidRes.java: resources live in " + appPkg + ".R */\n");
      sb.append("package ").append(p).append(";\n\npublic final class R {\n  private R() {}\n");
      for (String c : inner)
        sb.append("  public static final class ").append(c).append(" extends ").append(appPkg).append(".R.").append(c)
          .append(" { private ").append(c).append("() {} }\n");
      sb.append("}\n");
      Path f = gen.resolve(p.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  // ---- resource sanitizing ----
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  static String expandMacros(String s, Map<String, String> macros) {
    if (macros.isEmpty() || !s.contains("@macro/")) return s;
    return replaceAll(MACRO_REF, s, m -> macros.getOrDefault(m.group(1), m.group(0)));
  }

  static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([0-9.]+%p?)\\s*</dimen>");
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  static final Pattern ATTR_START = Pattern.compile("<attr\\b([^>]*?)(/?)>");
  static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
  static final Pattern FORMAT = Pattern.compile("\\s*\\bformat=\"([^\"]*)\"");

  static void sanitizeRes(Path res, Set<String> frameworkAttrs, Map<String, String> compatAttrs) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
          .collect(Collectors.toList());
    }
    // <macro name="m">value</macro> (aapt2 only): inline every "@macro/m" and drop the definitions
    Map<String, String> macros = new HashMap<>();
    for (Path f : files) {
      Matcher m = MACRO.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    for (int round = 0; round < 10; round++) { // macros may refer to macros
      boolean changed = false;
      for (Map.Entry<String, String> e : macros.entrySet()) {
        String v = expandMacros(e.getValue(), macros);
        if (!v.equals(e.getValue())) { e.setValue(v); changed = true; }
      }
      if (!changed) break;
    }
    // aapt1 can't resolve a forward reference "@id/x" to an id first declared later with "@+id/x" in
    // the same file (aapt2 can): in XML files outside values*, write every "@id/" as "@+id/"
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) {
      xmls = s.filter(p -> !p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
          .collect(Collectors.toList());
    }
    for (Path f : xmls) {
      String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
      String o = expandMacros(s.replace("\"@id/", "\"@+id/"), macros);
      if (!o.equals(s)) Files.write(f, o.getBytes(StandardCharsets.UTF_8));
    }
    for (Path f : files) {
      String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
      String o = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
      o = expandMacros(MACRO.matcher(o).replaceAll(""), macros);
      // <dimen name="x">30%</dimen> (aapt2 only) -> <item name="x" type="dimen" format="fraction">30%</item>
      o = DIMEN_FRACTION.matcher(o).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      o = replaceAll(STYLEABLE, o, m -> m.group(1) + fixStyleableBody(m.group(2), frameworkAttrs, compatAttrs) + m.group(3));
      if (!o.equals(s)) Files.write(f, o.getBytes(StandardCharsets.UTF_8));
    }
  }

  static String fixStyleableBody(String body, Set<String> frameworkAttrs, Map<String, String> compatAttrs) {
    Set<String> seen = new HashSet<>();
    StringBuilder out = new StringBuilder();
    Matcher m = ATTR_START.matcher(body);
    int pos = 0;
    while (m.find()) {
      if (m.start() < pos) continue;
      Matcher n = NAME.matcher(m.group(1));
      if (!n.find()) continue;
      String name = n.group(1);
      // extent of this attr element: self-closing, or up to its </attr>
      int end = m.end();
      if (m.group(2).isEmpty()) {
        int close = body.indexOf("</attr>", m.end());
        end = close < 0 ? m.end() : close + "</attr>".length();
      }
      out.append(body, pos, m.start());
      pos = end;
      if (!seen.add(name)) continue; // duplicate in the same styleable: drop
      if (name.startsWith("android:")) {
        String a = name.substring("android:".length());
        if (frameworkAttrs.isEmpty() || frameworkAttrs.contains(a)) {
          out.append("<attr name=\"").append(name).append("\"/>"); // no format on framework attrs
        } else {
          Matcher fm = FORMAT.matcher(m.group(1));
          String fmt = fm.find() ? fm.group(1) : KNOWN_FORMATS.getOrDefault(a, "reference|string|integer|boolean|color|float|dimension|fraction");
          compatAttrs.merge("android_" + a, fmt, (x, y) -> x);
          out.append("<attr name=\"android_").append(a).append("\"/>");
        }
      } else {
        out.append(body, m.start(), end);
      }
    }
    out.append(body.substring(pos));
    return out.toString();
  }

  static final Map<String, String> KNOWN_FORMATS = Map.of("lStar", "float");

  static Set<String> publicFrameworkAttrs(String aapt, Path framework) throws Exception {
    Path cache = target.resolve("aar/framework-attrs.txt");
    if (Files.exists(cache) && Files.getLastModifiedTime(cache).compareTo(Files.getLastModifiedTime(framework)) > 0)
      return new HashSet<>(Files.readAllLines(cache));
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    Set<String> attrs = new TreeSet<>();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+): flags=0x4");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) { Matcher m = spec.matcher(l); if (m.find()) attrs.add(m.group(1)); }
    }
    if (p.waitFor() != 0 || attrs.isEmpty()) die("aapt dump resources " + framework + " failed");
    Files.createDirectories(cache.getParent());
    Files.write(cache, attrs);
    return attrs;
  }

  // ---- helpers ----
  static List<Path> listAars(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return new ArrayList<>();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
  }

  interface Fn { String apply(Matcher m); }
  static String replaceAll(Pattern p, String s, Fn f) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    while (m.find()) { sb.append(s, last, m.start()).append(f.apply(m)); last = m.end(); }
    return sb.append(s.substring(last)).toString();
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage=\"([^\"]+)\"", Pattern.DOTALL)
        .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    return m.find() ? m.group(1) : null;
  }

  static void unzip(Path zip, Path dest, String skipPrefix) throws IOException {
    Files.createDirectories(dest);
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        if (skipPrefix != null && n.startsWith(skipPrefix)) continue;
        Path out = dest.resolve(n).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + n);
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }

  static String env(String k, String d) { String v = System.getenv(k); return v == null || v.isEmpty() ? d : v; }
  static void die(String msg) { System.err.println("[AndroidRes] ERROR: " + msg); System.exit(1); }
}

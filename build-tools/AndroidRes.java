import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run as a single-file Java program (java AndroidRes.java key=value ...).
 * 1. converts Robolectric's android-all resources.arsc (API 35) into a framework APK Debian's aapt v1 can read
 * 2. unpacks AARs: classes.jar + libs/*.jar -> classes dir; res -> rewritten copy aapt v1 accepts
 * 3. runs aapt v1: resource APK + R.java for the app package and every library package
 * 4. writes com/android/tools/test_config.properties for Robolectric
 */
public class AndroidRes {
    static Map<String, String> a = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        Path out = Paths.get(a.get("out")).toAbsolutePath();
        Files.createDirectories(out);
        Path fw = out.resolve("android-framework.apk");
        Path androidAll = Paths.get(a.get("androidAll"));
        if (!Files.exists(fw) || Files.getLastModifiedTime(fw).compareTo(Files.getLastModifiedTime(androidAll)) < 0)
            convertFramework(androidAll, fw);

        Path classes = Paths.get(a.get("classes"));
        Path aarDir = Paths.get(a.get("aars"));
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        Path ex = out.resolve("aar"); deleteTree(ex);
        List<String> order = Arrays.asList(a.getOrDefault("priority", "").split(","));
        List<Lib> libs = new ArrayList<>();
        for (Path aar : aars) libs.add(unpack(aar, ex.resolve(aar.getFileName().toString().replaceAll("\\.aar$", "")), classes));
        if (a.containsKey("testAars") && Files.isDirectory(Paths.get(a.get("testAars")))) {   // e.g. androidx.test:monitor: classes only
            try (Stream<Path> s = Files.list(Paths.get(a.get("testAars")))) {
                for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()))
                    unpack(aar, out.resolve("aar-test").resolve(aar.getFileName().toString().replaceAll("\\.aar$", "")), Paths.get(a.get("testClasses")));
            }
        }
        libs.sort(Comparator.comparingInt((Lib l) -> { int i = order.indexOf(l.pkg); return i < 0 ? order.size() : i; }).thenComparing(l -> l.pkg));

        // resources: rewrite for aapt v1
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
        for (Lib l : libs) for (Path f : valuesXml(l.dir.resolve("res"))) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Path prepRoot = out.resolve("res"); deleteTree(prepRoot);
        List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", a.get("manifest"), "-I", fw.toString(),
                "--min-sdk-version", a.get("minSdk"), "--target-sdk-version", a.get("targetSdk")));
        cmd.addAll(List.of("-S", a.get("res")));
        for (Lib l : libs) {
            Path res = l.dir.resolve("res");
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path dst = prepRoot.resolve(l.dir.getFileName());
                rewriteRes(res, dst, macros);
                cmd.addAll(List.of("-S", dst.toString()));
            }
        }
        Path gen = Paths.get(a.get("gen")).toAbsolutePath(); deleteTree(gen); Files.createDirectories(gen);
        Path rTmp = out.resolve("r-aapt"); deleteTree(rTmp); Files.createDirectories(rTmp);
        Path apk = out.resolve("resources.ap_");
        // only the app package's R from aapt: --extra-packages would write the very same class once per package, slowly
        cmd.addAll(List.of("-J", rTmp.toString(), "-F", apk.toString()));
        if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) cmd.addAll(List.of("-A", a.get("assets")));
        Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new RuntimeException("aapt failed, command in " + out.resolve("aapt-command.txt"));

        String appPkg = manifestPackage(Files.readString(Paths.get(a.get("manifest"))));
        Path appR = rTmp.resolve(appPkg.replace('.', '/')).resolve("R.java");
        String skip = a.getOrDefault("skipR", "");
        if (!skip.isEmpty() && a.containsKey("verifyR")) {   // committed R must agree with what aapt assigned
            Map<String, String> want = rFields(Paths.get(a.get("verifyR"))), got = rFields(appR);
            List<String> bad = new ArrayList<>();
            for (Map.Entry<String, String> e : want.entrySet())
                if (!e.getValue().equals(got.get(e.getKey()))) bad.add(e.getKey() + " committed " + e.getValue() + " aapt " + got.get(e.getKey()));
            if (!bad.isEmpty()) throw new RuntimeException("committed R.java disagrees with aapt (fix res/values/public.xml):\n  " + String.join("\n  ", bad));
            System.out.println("AndroidRes: committed R.java matches aapt ids (" + want.size() + " fields)");
        }
        // R.java per package: app (unless committed) + every library with an R.txt; javadoc stripped
        // libraryR=full: all resources (what aapt v1 --extra-packages writes); libraryR=rtxt: only the library's own R.txt symbols
        boolean rtxt = "rtxt".equals(a.getOrDefault("libraryR", "full"));
        List<String> lines = Files.readAllLines(appR);
        if (!appPkg.equals(skip)) writeR(lines, appPkg, null, gen);
        Set<String> done = new HashSet<>(Set.of(appPkg));
        for (Lib l : libs) if (l.rTxt.size() > 0 && done.add(l.pkg)) writeR(lines, l.pkg, rtxt ? l.rTxt : null, gen);

        // Robolectric test config
        Path tc = Paths.get(a.get("testConfig"));
        Files.createDirectories(tc.getParent());
        Properties props = new Properties();
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_merged_manifest", Paths.get(a.get("manifest")).toAbsolutePath().toString());
        if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) props.setProperty("android_merged_assets", Paths.get(a.get("assets")).toAbsolutePath().toString());
        if (a.containsKey("customPackage")) props.setProperty("android_custom_package", a.get("customPackage"));
        try (Writer w = Files.newBufferedWriter(tc)) { props.store(w, "generated by AndroidRes.java"); }
    }

    static class Lib { Path dir; String pkg; Set<String> rTxt = new HashSet<>(); }

    static Lib unpack(Path aar, Path dir, Path classes) throws IOException {
        Lib l = new Lib(); l.dir = dir;
        List<byte[]> jars = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) { jars.add(z.readAllBytes()); continue; }
                if (!(n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) continue;
                Path t = dir.resolve(n).normalize(); if (!t.startsWith(dir)) throw new IOException("bad entry " + n);
                Files.createDirectories(t.getParent()); Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (byte[] jar : jars) try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                Path t = classes.resolve(n).normalize(); if (!t.startsWith(classes.normalize())) throw new IOException("bad entry " + n);
                Files.createDirectories(t.getParent()); Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        l.pkg = manifestPackage(Files.readString(dir.resolve("AndroidManifest.xml")));
        Path r = dir.resolve("R.txt");
        if (Files.exists(r)) for (String line : Files.readAllLines(r)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 3) l.rTxt.add(f[1] + "." + f[2]);
        }
        return l;
    }

    static void rewriteRes(Path src, Path dst, Map<String, String> macros) throws IOException {
        Pattern macroDef = Pattern.compile("\\s*<macro\\s+name=\"[^\"]+\"\\s*>.*?</macro>", Pattern.DOTALL);
        Pattern idTag = Pattern.compile("<id(\\s+name=\"[^\"]+\"\\s*)/>");
        Pattern fracDimen = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");
        Pattern androidAttr = Pattern.compile("<attr\\s[^>]*name=\"android:[^\"]+\"[^>]*>");
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path t = dst.resolve(src.relativize(f).toString());
                Files.createDirectories(t.getParent());
                String folder = src.relativize(f).getName(0).toString();
                if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
                String x = Files.readString(f);
                if (folder.startsWith("values")) {
                    x = macroDef.matcher(x).replaceAll("");                          // <macro> unknown to aapt v1 (inlined below)
                    x = idTag.matcher(x).replaceAll("<item type=\"id\"$1/>");         // <id name=".."/> short form
                    x = fracDimen.matcher(x).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>"); // <dimen>30%</dimen>
                    x = androidAttr.matcher(x).replaceAll(mr -> Matcher.quoteReplacement(
                            mr.group().replaceAll("\\s+format=\"[^\"]*\"", "")));    // format= on android: attrs in styleables
                } else {
                    x = x.replace("\"@id/", "\"@+id/");                              // forward @id refs in layouts
                }
                for (int i = 0; i < 10 && x.contains("@macro/"); i++)
                    x = macroRef.matcher(x).replaceAll(mr -> Matcher.quoteReplacement(macros.get(mr.group(1))));
                Files.writeString(t, x);
            }
        }
    }

    /** copy of aapt's R.java for another package; keep == null keeps every field, else only "class.field" in keep */
    static void writeR(List<String> in, String pkg, Set<String> keep, Path gen) throws IOException {
        List<String> outL = new ArrayList<>();
        Pattern cls = Pattern.compile("\\s*public static final class (\\w+) \\{");
        Pattern fld = Pattern.compile("\\s*public static final int(?:\\[\\])? (\\w+)\\s*=.*");
        String cur = null; boolean skipping = false, comment = false;
        for (String line : in) {
            String tr = line.trim();
            if (comment) { if (tr.contains("*/")) comment = false; continue; }          // drop javadoc
            if (tr.startsWith("/*")) { if (!tr.contains("*/")) comment = true; continue; }
            if (skipping) { if (tr.endsWith("};")) skipping = false; continue; }
            if (tr.startsWith("package ")) { outL.add("package " + pkg + ";"); continue; }
            Matcher c = cls.matcher(line);
            if (c.matches()) { cur = c.group(1); outL.add(line); continue; }
            Matcher f = fld.matcher(line);
            if (f.matches() && cur != null && keep != null && !keep.contains(cur + "." + f.group(1))) {
                if (tr.endsWith("{")) skipping = true;                                   // multi-line int[] initializer
                continue;
            }
            outL.add(line);
        }
        Path dst = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(dst.getParent());
        Files.write(dst, outL);
    }

    static String manifestPackage(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest); m.find(); return m.group(1);
    }

    /** "class.field" -> int value (decimal) for the plain int fields of an R.java */
    static Map<String, String> rFields(Path rJava) throws IOException {
        Map<String, String> m = new TreeMap<>();
        Pattern cls = Pattern.compile("\\s*public static final class (\\w+)\\s*\\{");
        Pattern fld = Pattern.compile("\\s*public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;.*");
        String cur = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line); if (c.matches()) { cur = c.group(1); continue; }
            Matcher f = fld.matcher(line);
            if (f.matches()) m.put(cur + "." + f.group(1), String.valueOf(Long.decode(f.group(2))));
        }
        return m;
    }

    static List<Path> valuesXml(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml") && res.relativize(p).getName(0).toString().startsWith("values")).collect(Collectors.toList());
        }
    }

    static boolean hasFiles(Path d) throws IOException { try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); } }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }

    // ---- framework resources.arsc conversion (API 35 -> format readable by aapt v1 / Android 10 libandroidfw) ----
    static void convertFramework(Path androidAll, Path dst) throws IOException {
        byte[] arsc, manifest;
        try (ZipFile z = new ZipFile(androidAll.toFile())) {
            arsc = z.getInputStream(z.getEntry("resources.arsc")).readAllBytes();
            manifest = z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        ByteBuffer d = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        if (d.getShort(0) != 2) throw new IOException("not a resource table");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int size = d.getInt(4), off = d.getShort(2) & 0xffff;
        boolean pkgDone = false;
        while (off < size) {
            int t = d.getShort(off) & 0xffff, ch = d.getShort(off + 2) & 0xffff, cs = d.getInt(off + 4);
            if (t == 0x0001) body.write(arsc, off, cs);                      // global string pool
            else if (t == 0x0200 && !pkgDone) {                               // first 'android' package only
                pkgDone = true;
                ByteArrayOutputStream pkg = new ByteArrayOutputStream();
                pkg.write(arsc, off, ch);
                Map<Integer, Integer> specCount = new HashMap<>();
                for (int o = off + ch; o < off + cs; ) {
                    int t2 = d.getShort(o) & 0xffff, h2 = d.getShort(o + 2) & 0xffff, s2 = d.getInt(o + 4);
                    if (t2 == 0x0206) { /* staged alias chunk (API 31+): drop */ }
                    else if (t2 == 0x0202) { specCount.put(arsc[o + 8] & 0xff, d.getInt(o + 12)); pkg.write(arsc, o, s2); }
                    else if (t2 == 0x0201) pkg.write(denseType(d, arsc, o, h2, specCount.get(arsc[o + 8] & 0xff)));
                    else pkg.write(arsc, o, s2);
                    o += s2;
                }
                byte[] pb = pkg.toByteArray();
                ByteBuffer.wrap(pb).order(ByteOrder.LITTLE_ENDIAN).putInt(4, pb.length);
                body.write(pb);
            } // further id-0x01 packages hold staged/flagged resources: drop
            off += cs;
        }
        byte[] b = body.toByteArray();
        ByteBuffer table = ByteBuffer.allocate(12 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        table.putShort((short) 2).putShort((short) 12).putInt(12 + b.length).putInt(1).put(b);
        Files.createDirectories(dst.getParent());
        try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(dst))) {
            ZipEntry m = new ZipEntry("AndroidManifest.xml"); zo.putNextEntry(m); zo.write(manifest); zo.closeEntry();
            byte[] tb = table.array(); CRC32 crc = new CRC32(); crc.update(tb);
            ZipEntry r = new ZipEntry("resources.arsc"); r.setMethod(ZipEntry.STORED); r.setSize(tb.length); r.setCrc(crc.getValue());
            zo.putNextEntry(r); zo.write(tb); zo.closeEntry();
        }
    }

    /** ResTable_type -> dense, 32-bit offsets, no compact entries (FLAG_SPARSE/FLAG_OFFSET16/FLAG_COMPACT are API 26+/34+) */
    static byte[] denseType(ByteBuffer d, byte[] arsc, int o, int h2, int total) throws IOException {
        int flags = arsc[o + 9] & 0xff, n = d.getInt(o + 12), start = o + d.getInt(o + 16);
        TreeMap<Integer, Integer> ents = new TreeMap<>();
        for (int i = 0; i < n; i++) {
            if ((flags & 1) != 0) ents.put(d.getShort(o + h2 + 4 * i) & 0xffff, (d.getShort(o + h2 + 4 * i + 2) & 0xffff) * 4);
            else if ((flags & 2) != 0) { int v = d.getShort(o + h2 + 2 * i) & 0xffff; if (v != 0xffff) ents.put(i, v * 4); }
            else { int v = d.getInt(o + h2 + 4 * i); if (v != -1) ents.put(i, v); }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Map<Integer, Integer> remap = new HashMap<>();
        for (int old : ents.values()) {
            if (remap.containsKey(old)) continue;
            int p = start + old, esize = d.getShort(p) & 0xffff, eflags = d.getShort(p + 2) & 0xffff;
            remap.put(old, data.size());
            if ((eflags & 0x0008) != 0) { // compact: key(u16) flags(u16, type in high byte) data(u32)
                ByteBuffer e = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                e.putShort((short) 8).putShort((short) (eflags & 0xf7 & 0xff)).putInt(esize)
                 .putShort((short) 8).put((byte) 0).put((byte) (eflags >>> 8)).putInt(d.getInt(p + 4));
                data.write(e.array());
            } else if ((eflags & 0x0001) != 0) data.write(arsc, p, esize + 12 * d.getInt(p + 12));
            else data.write(arsc, p, esize + 8);
        }
        int nstart = h2 + 4 * total;
        ByteBuffer out = ByteBuffer.allocate(nstart + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(arsc, o, h2);
        out.putInt(4, nstart + data.size()); out.put(9, (byte) 0); out.putInt(12, total); out.putInt(16, nstart);
        out.position(h2);
        for (int i = 0; i < total; i++) { Integer v = ents.get(i); out.putInt(v == null ? -1 : remap.get(v)); }
        out.put(data.toByteArray());
        return out.array();
    }
}

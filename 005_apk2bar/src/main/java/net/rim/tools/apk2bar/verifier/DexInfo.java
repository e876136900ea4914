package net.rim.tools.apk2bar.verifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rim.tools.apk2bar.utils.CmdUtil;

/**
 * What an apk's classes.dex holds and uses, read from the disassembly of the Android SDK's platform-tools/dexdump.
 */
public class DexInfo {
    static final Pattern CLASS = Pattern.compile("Class descriptor\\s*: 'L(.+);'");
    static final Pattern TYPE_REF = Pattern.compile("L([\\w/$]+)/[\\w$]+;");
    static final Pattern MEMBER_REF = Pattern.compile("L([\\w/$]+);\\.([\\w$<>-]+):");
    static final Pattern INTENT = Pattern.compile("const-string(?:/jumbo)? v\\d+, \"(android\\.intent\\.(action|category)\\.[^\"]*)\"");

    int _classes;
    public Set<String> _packages = new TreeSet<String>();
    public List<FieldMethodItem> _methods = new ArrayList<FieldMethodItem>();
    public List<String> _nativeUsageClss = new ArrayList<String>();
    public Set<String> _intentActions = new TreeSet<String>();
    public Set<String> _intentCategs = new TreeSet<String>();

    public DexInfo(File apk, File androidSdkDir) throws IOException {
        File dex = new File(CmdUtil.extractEntry(apk, "classes.dex"));
        List<String> dump;
        try {
            dump = CmdUtil.readCmdOutput(new String[] {CmdUtil.getAndroUtilityPath(androidSdkDir, "dexdump"), "-d", dex.getPath()});
        } catch (InterruptedException e) {
            throw new IOException(e.toString());
        } finally {
            dex.delete();
        }

        boolean opened = false;
        String cls = null;
        for (String line : dump) {
            opened |= line.startsWith("Opened ");
            Matcher m = CLASS.matcher(line);
            if (m.find()) {
                cls = m.group(1).replace('/', '.');
                _classes++;
            }
            if (line.trim().startsWith("access") && line.contains("NATIVE") && !_nativeUsageClss.contains(cls)) {
                _nativeUsageClss.add(cls);
            }
            for (m = TYPE_REF.matcher(line); m.find();) {
                _packages.add(m.group(1).replace('/', '.'));
            }
            for (m = MEMBER_REF.matcher(line); m.find();) {
                _methods.add(new FieldMethodItem(m.group(1).replace('/', '.'), m.group(2)));
            }
            if ((m = INTENT.matcher(line)).find()) {
                (m.group(2).equals("action")? _intentActions: _intentCategs).add(m.group(1));
            }
        }
        if (!opened) {
            throw new IOException("dexdump could not read classes.dex of " + apk.getName());
        }
    }

    public String getInfo() {
        return _classes + " class(es); " + _packages.size() + " package(s) used; " + _methods.size() +
                " field/method reference(s); " + _nativeUsageClss.size() + " class(es) with native methods; " +
                (_intentActions.size() + _intentCategs.size()) + " intent constant(s)";
    }

    public static class FieldMethodItem {
        public String _class;
        public String _field_method;

        FieldMethodItem(String cls, String fieldMethod) {
            _class = cls;
            _field_method = fieldMethod;
        }
    }
}

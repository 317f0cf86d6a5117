/*
 * Tests write small jars with the jar helper. They then check URLUtil's expanded working copy, its
 * refresh after the archive changes and its extraction of a nested entry, JarUtils' refusal of an
 * entry that escapes its target, and the resolution of a manifest Class-Path. openFiles counts
 * descriptors under /proc/self/fd before and after a call to show that no archive stays open.
 */
package solberel.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * URLUtil's expanded and nested copies of archives, and JarUtils' expansion and manifest class
 * path.
 */
public class JarUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The entries alternate: each even index is an entry name and the next odd index is that
     * entry's text. A null classPath writes no Class-Path attribute.
     */
    private static void jar(File f, String classPath, String... entries) throws IOException {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes());
        }
        out.close();
    }

    /** The archives read are closed again. */
    private static int openFiles() {
        // Counts this process's open file descriptors. This relies on a /proc/self/fd directory
        // being present.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void expandedCopyFollowsArchiveChanges() throws Exception {
        File app = new File(tmp.newFolder("apps"), "app.war");
        String work = tmp.newFolder("work").getPath();
        jar(app, null, "WEB-INF/web.xml", "<web-app/>", "old.txt", "old");
        // Expands app.war into work; getUnexpandedFile then maps the expanded directory back to
        // the archive.
        File dir = URLUtil.makeExpandedLocalCopy(app.toURL(), work);
        assertEquals("<web-app/>", Files.readString(new File(dir, "WEB-INF/web.xml").toPath()));
        assertEquals(app, URLUtil.getUnexpandedFile(dir));

        jar(app, null, "WEB-INF/web.xml", "<web-app>changed</web-app>");
        // Pushes the modification time 5 s ahead so that the rewritten archive counts as newer,
        // even where file timestamps are coarse.
        app.setLastModified(app.lastModified() + 5000);
        // The same directory comes back with the new content, and old.txt, which is missing from
        // the new archive, is gone.
        assertEquals(dir, URLUtil.makeExpandedLocalCopy(app.toURL(), work));
        assertEquals("<web-app>changed</web-app>", Files.readString(new File(dir, "WEB-INF/web.xml").toPath()));
        assertFalse(new File(dir, "old.txt").exists());

        int files = openFiles();
        URL nested = URLUtil.getNestedFile(app.toURL(), "WEB-INF/web.xml", work);
        assertTrue(openFiles() <= files);
        // Skipped where the file separator is a backslash, because the nested URL's path is read
        // back as a plain file name.
        if (File.separatorChar != '\\') {
            assertEquals("<web-app>changed</web-app>", Files.readString(new File(nested.getFile()).toPath()));
        }
    }

    @Test
    public void expandRefusesEntriesOutsideTarget() throws Exception {
        File evil = tmp.newFile("evil.jar");
        // If this entry were expanded, "../escaped.txt" would land in tmp's root beside out; the
        // test expects an IOException and no such file.
        jar(evil, null, "../escaped.txt", "x");
        try {
            JarUtils.expandJar(evil, new File(tmp.getRoot(), "out"));
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void classpathURLsComeFromManifest() throws Exception {
        File lib = tmp.newFolder("lib");
        File a = new File(lib, "a.jar");
        jar(a, null);
        File main = new File(tmp.getRoot(), "main.jar");
        // The Class-Path "lib/a.jar" is resolved against the folder that holds main.jar.
        jar(main, "lib/a.jar");
        int files = openFiles();
        URL[] urls = JarUtils.getClasspathURLs(main.toURL(), null);
        assertTrue(openFiles() <= files);
        assertEquals(1, urls.length);
        assertEquals(a.getCanonicalFile(), new File(urls[0].getFile()).getCanonicalFile());
        // An unreachable http URL on port 1 gives an empty array rather than an exception.
        assertEquals(0, JarUtils.getClasspathURLs(new URL("http://localhost:1/x.jar"), null).length);
    }
}

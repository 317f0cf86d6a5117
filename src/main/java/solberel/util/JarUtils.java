/*
 * Unpacks jar or zip content into a directory and turns a manifest's Class-Path attribute into
 * files and URLs. The stream form of expandJar does the unpacking, and the File form opens the jar
 * and hands its stream to it. The File form of getClasspathAttributes reads a manifest either from
 * a jar file or from META-INF under an exploded directory, then adds each Class-Path entry that
 * exists on disk to the caller's set. The URL form and getClasspathURLs both lead into that
 * method. isJar reads just enough of a stream to judge whether it holds jar content.
 */
package solberel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import solberel.logger.Logger;

/**
 * @synopsis Jar-related utility methods.
 **/

public class JarUtils {

    /**
     * Private because the class has only static methods and is never instantiated.
     */
    private JarUtils()
    {
    }

    /**
     * Writes every entry of the zip stream under jarDir, creating jarDir and any parent
     * directories as needed; neither the wrapping ZipInputStream nor in is closed here, so the
     * caller keeps ownership of in.
     */
    public static void expandJar(InputStream in, 
                                 File jarDir) 
            throws IOException 
    {
        // A missing target is created, and an existing path that is not a directory is rejected
        // before anything is read from the stream.
        if (!jarDir.exists()) {
            if (! jarDir.mkdirs()) {
                throw new IOException(RB.getString(JarUtils.class, "JarUtils.DirCreateFailed", 
                                                   jarDir.getAbsolutePath()));
            }
        }
        else if (! jarDir.isDirectory()) {
            throw new IllegalArgumentException(RB.getString(JarUtils.class, "JarUtils.ExpectedDirectory", 
                                                            jarDir.getAbsolutePath()));
        }
        // The canonical target path, and the same path with exactly one trailing separator, are
        // the references for the containment check below; the prefix form keeps a sibling such as
        // /out2 from passing as inside /out.
        String expandPath = jarDir.getCanonicalPath();
        String expandPrefix = expandPath.endsWith(File.separator) 
                              ? expandPath : expandPath + File.separator;
        byte buf[] = new byte[1024];
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry = zin.getNextEntry();
        // Runs until getNextEntry returns null, so an empty stream writes nothing beyond the
        // created target directory.
        for (boolean hasMoreEntries = (entry != null);
             hasMoreEntries; 
             entry = zin.getNextEntry(), 
             hasMoreEntries = (entry != null)) 
        {
            String name = entry.getName();
            // Entry names use '/' as the separator, so they are mapped to the platform separator
            // before being appended to the target path.
            String outPath = expandPath +  File.separator + 
                             name.replace('/', File.separatorChar);
            // Canonicalizing resolves '..' segments: an entry named ../x under /out becomes /x,
            // which neither equals /out nor starts with /out/. That stops the whole expansion with
            // an IOException, and entries written before it stay on disk.
            String canonicalOutPath = new File(outPath).getCanonicalPath();
            if (!canonicalOutPath.equals(expandPath) && 
                !canonicalOutPath.startsWith(expandPrefix)) {
                throw new IOException("Jar entry is outside of the target directory: " + name);
            }
            if (entry.isDirectory()) {
                File outDir = new File(outPath);
                // An existing plain file at a directory entry's path, or a failed mkdirs, aborts
                // the expansion; an existing directory is accepted as it is.
                if (outDir.isFile() || (! outDir.exists() && ! outDir.mkdirs())) {
                    throw new IOException(RB.getString(JarUtils.class, "JarUtils.DirCreateFailed", 
                                                       outDir.getAbsolutePath()));
                }
            }
            else {
                // A file entry can come before any entry for its directory, so the parent
                // directory is derived from the output path itself.
                int index = outPath.lastIndexOf(File.separatorChar);
                if (index != -1) {
                    File outDir = new File(outPath.substring(0, index));
                    if (! outDir.exists() && ! outDir.mkdirs()) {
                        throw new IOException(RB.getString(JarUtils.class, "JarUtils.DirCreateFailed", 
                                                           outDir.getAbsolutePath()));
                    }
                }

                File outFile = new File(outPath);
                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(outFile);
                try {
                    // zin.read returns -1 at the end of the current entry, not the end of the
                    // stream, so this loop copies exactly one entry in chunks of up to 1024 bytes.
                    for (int numRead = zin.read(buf); numRead != -1;
                         numRead = zin.read(buf)) {
                        fout.write(buf, 0, numRead);
                    }
                }
                finally {
                    // Closing in finally releases the output file even when reading the entry
                    // throws.
                    fout.close();
                }
            }

            zin.closeEntry();
        }
    }

    /**
     * Opens the jar, expands it through the stream overload and closes the file stream in finally,
     * so it is closed on failure as well.
     */
    public static void expandJar(File jar,
                                 File jarDir) 
            throws IOException 
    {
        // A missing jar is reported as an IllegalArgumentException, not as an IOException.
        if (!jar.exists()) {
            throw new IllegalArgumentException(RB.getString(JarUtils.class, "JarUtils.NoSuchJar", 
                                                            jar.getAbsolutePath()));
        }

        FileInputStream in = new FileInputStream(jar);
        try {
            expandJar(in, jarDir); 
        }
        finally {
            in.close();
        }
    }

        
    /**
     * Processes the classpath specified by the Jar-File Manifest-File 
     * classpath attribute "Class-Path". The 'classpath' argument
     * is added to if any jar file attributes are discovered.
     *
     * If no Jar File Manifest Class-Path attribute is discoverd, then
     * the original 'classpath' argument is returned, unchanged.
     *
     * If there is an error of any kind then the original 'classpath'
     * argument is returned, potentially unchanged.
     *
     * Returns null if the URL is not a "file" URL.
     *
     * @param The URL of the original Jar file
     * @param A <b>mutable</b> set of Files to add attribute classpath to
     * @param classpath missing warning is issued if true
     * @return The original 'classpath' argument, augmented by any 
     * files specified in the JAR Manifest file.
     */

    public static Set getClasspathAttributes(URL url, 
                                             Set classpath, 
                                             Logger logger,
                                             boolean warnIfMissing)
    {
        // Only file URLs map to a local path; for any other protocol null is returned and the
        // caller's set is left untouched.
        if ("file".equals(url.getProtocol())) {
            File f = new File(url.getFile());
            return getClasspathAttributes(f, classpath, logger, warnIfMissing);
        }
        else {
            return null;
        }
    }

    /**
     * Finds a manifest for f, inside f when it is a file or under f/META-INF when it is a
     * directory, and adds each existing Class-Path entry to classpath. A null classpath is
     * replaced by a new HashSet only when an entry is found, so the result can still be null. A
     * jar that cannot be opened is handled like one without a manifest.
     */
    public static Set getClasspathAttributes(File f,
                                             Set classpath, 
                                             Logger logger,
                                             boolean warnIfMissing)
    {
        Manifest manifest = null;
        String base = null;
        if (f.isFile()) {
            // already a jar file...
            base = f.getParent();
            FileInputStream fis = null;
            try {
                base = f.getParent();
                fis = new FileInputStream(f);
                // JarFile parses the manifest, and the Manifest object it returns is used after
                // the jar is closed.
                JarFile jar = new JarFile(f);
                try {
                    manifest = jar.getManifest();
                }
                finally {
                    jar.close();
                }
            }
            catch (IOException ioe) {
                // ok if no manifest, ignore
                // until reach finally...
            }
            finally {
                if (fis != null) {
                    try { fis.close(); }
                    catch (IOException ioe) { }
                }
            }
        }
        else {
            File mFile = null;
            File metaDir = new File(f, "META-INF");
            if (metaDir.isDirectory()) {
                // Tries the names in manifests in order and stops at the first that is a regular
                // file, so Manifest.mf is chosen over MANIFEST.MF when both exist.
                for (int i = 0; ( i < manifests.length ) && (mFile == null); i++) {
                    mFile = new File(metaDir, manifests[i]);
                    if (!mFile.isFile()) mFile = null;
                }
            }

            if (mFile != null) {
                // For an exploded directory, relative Class-Path entries are resolved against the
                // directory itself.
                base = f.toString();
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(mFile);
                    manifest = new Manifest(fis);
                }
                catch (IOException ioe) {
                    if (logger.isDebugEnabled()) {
                        logger.logError(ioe);
                    }
                }
                finally {
                    if (fis != null) {
                        try { fis.close(); }
                        catch (IOException ioe) { }
                    }
                }
            }

        } 

        if (manifest != null) {

            Attributes attributes = manifest.getMainAttributes();
            if (attributes != null) {

                // Without a Class-Path attribute the set is returned exactly as it was passed in.
                String s = attributes.getValue(Attributes.Name.CLASS_PATH);
                if (s != null) {

                    // realBaseDir is a second place to look: the parent of the file
                    // URLUtil.getUnexpandedFile returns for the canonical base. It stays null when
                    // base is null, when that call returns null, or when canonicalizing throws.
                    File realBaseDir = null;
                    try {
                        if (base != null) {
                            File baseCanon = new File(base).getCanonicalFile();
                            if (baseCanon != null) {
                                File realJar = URLUtil.getUnexpandedFile(baseCanon);
                                if (realJar != null) {
                                    realBaseDir = realJar.getParentFile();
                                }
                            }
                        }
                            
                    } 
                    catch (IOException ioe) {
                        if (logger.isDebugEnabled()) {
                            logger.logError(ioe);
                        }
                    }

                    // Entries are separated by spaces, and each is tried against base first, then
                    // against realBaseDir; for example base /app/lib and token util.jar give
                    // /app/lib/util.jar.
                    StringTokenizer st = new StringTokenizer(s, " ");
                    while (st.hasMoreTokens()) {
                        try {
                            boolean found = false;
                            String t = st.nextToken();
                            File file = new File(base + File.separatorChar + t);
                            // Canonical form lets the set treat spellings such as ./a.jar and
                            // a.jar under the same base as one file.
                            file = file.getCanonicalFile();
                            if (file.exists()) {
                                if (classpath == null) classpath = new HashSet();
                                classpath.add(file);
                                found = true;
                            }
                            else if (realBaseDir != null) {

                                File realFile = new File(realBaseDir, t);
                                if (realFile.exists()) {
                                    if (classpath == null) classpath = new HashSet();
                                    classpath.add(realFile);
                                    found = true;
                                }
                            }

                            // The warning names the candidate under base, not the one under
                            // realBaseDir.
                            if (!found && warnIfMissing) {
                                logger.logWarning(RB.getString(JarUtils.class, "JarUtils.ClassPathNotFound", file, f));
                            }
                        } 
                        catch (Exception e) {
                            // A failure on one token is logged only in debug mode and does not
                            // stop the remaining tokens.
                            if (logger.isDebugEnabled()) {
                                logger.logError(e);
                            }
                        }
                    }

                    return classpath;
                }
            }
        }

        return classpath;
    }

    /**
     * Returns the Class-Path entries of a file URL as URLs, in the HashSet's iteration order,
     * which need not match the manifest order. A non-file URL, or one that yields no entries,
     * gives an empty array.
     */
    public static URL[] getClasspathURLs(URL url, Logger logger)
    {
        URL[] classpathURLs = null;
        Set urls = getClasspathAttributes(url, null, logger, true);
        if (urls != null) {
            classpathURLs = new URL[urls.size()];
            Iterator iterator = urls.iterator();
            for (int i = 0; iterator.hasNext(); i++) {
                try {
                    File file = (File) iterator.next();
                    // If toURL throws, slot i stays null and the loop continues, so the array
                    // length always equals the set size.
                    classpathURLs[i] = file.toURL();
                } 
                catch (MalformedURLException e) {
                    if (logger.isDebugEnabled()) {
                        logger.logError(e);
                    }
                }
            }
        }
        else {
            classpathURLs = new URL[0];
        }

        return classpathURLs;
    }

    /**
     * Actually does a very cursory check on the provided input stream 
     * to see if it is a jar file.
     */
    public static boolean isJar(InputStream is)
    {

        // True when a manifest or a first entry can be read. The caller's stream is left advanced.
        try {
            JarInputStream jis = new JarInputStream(is);
            return jis.getManifest() != null || jis.getNextJarEntry() != null;
        }
        catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Names probed under META-INF by the directory branch of getClasspathAttributes, in priority
     * order.
     */
    private static String[] manifests = {
        "Manifest.mf",
        "manifest.mf",
        "MANIFEST.MF"
    };

}

/*
 * Builds two temporary folders that each hold a marker file, adds the first through the composite
 * and the second through the child the composite returned, and then checks that each loader finds
 * the other's file. create yields a new composite with the same parent that sees none of those
 * URLs.
 */
package solberel.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * URLs added through a CompositeClassLoader or any of its children are seen by all of them.
 */
public class CompositeClassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void childrenShareTheCompositeURLs() throws Exception {
        File one = tmp.newFolder("one");
        File two = tmp.newFolder("two");
        new File(one, "one.txt").createNewFile();
        new File(two, "two.txt").createNewFile();
        CompositeClassLoader composite = new CompositeClassLoader(getClass().getClassLoader());
        CompositeClassLoaderChild child = composite.addURLs(new URL[] {one.toURL()});
        child.addURLs(new URL[] {two.toURL()});
        assertSame(composite, child.getCompositeClassLoader());
        assertNotNull(composite.getResource("two.txt"));
        assertNotNull(child.getResource("one.txt"));
        // Loading this test's own class through the child shows that delegation to the parent
        // loader still works.
        assertNotNull(child.loadClass(getClass().getName()));
        CompositeClassLoader other = composite.create();
        assertSame(composite.getParent(), other.getParent());
        // The new composite shares the parent but not the URLs added to composite, so one.txt is
        // not found.
        assertNull(other.getResource("one.txt"));
    }
}

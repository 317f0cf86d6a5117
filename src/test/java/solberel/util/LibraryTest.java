package solberel.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

/**
 * The library classes of solberel.util, each through its own calls.
 */
public class LibraryTest {

    @Test
    public void lruCachePurgesLeastRecentlyUsedInBatches() {
        final List purged = new ArrayList();
        // As the test expects, adding a fourth key to a cache created with (3, 2) that already
        // holds three keys purges two least recently used entries at once, reporting each through
        // this hook.
        LRUCache cache = new LRUCache(3, 2) {
            protected void handleLRUElementPurged(Object key, Object value) {
                purged.add(key + "=" + value);
            }
        };
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        // Reading a makes it the most recently used, so the order of use becomes b, c, a.
        assertEquals("1", cache.get("a"));
        // Replacing c returns its old value but, as the purge list shows, does not refresh c: the
        // order stays b, c, a, so d evicts b and c=30.
        assertEquals("3", cache.put("c", "30"));
        cache.put("d", "4");
        assertEquals(List.of("b=2", "c=30"), purged);
        assertEquals(2, cache.size());
        assertNull(cache.get("b"));
        // The enumeration order is not fixed, so keys and values are sorted before they are
        // compared.
        List keys = Collections.list(cache.keys());
        Collections.sort(keys);
        assertEquals(List.of("a", "d"), keys);
        List values = Collections.list(cache.elements());
        Collections.sort(values);
        assertEquals(List.of("1", "4"), values);
        assertEquals("4", cache.remove("d"));
        assertEquals(List.of("a"), Collections.list(cache.keys()));
    }

    @Test
    public void cacheFetchesOnceUntilCleared() {
        final int[] fetches = new int[1];
        Cache cache = new Cache() {
            // Counts calls, so the test can show that get fetches only on a miss.
            protected Object fetch(Object key) {
                fetches[0]++;
                return "v" + key;
            }
        };
        assertEquals("vk", cache.get("k"));
        assertEquals("vk", cache.get("k"));
        assertEquals(1, fetches[0]);
        cache.clear();
        cache.get("k");
        assertEquals(2, fetches[0]);
    }

    @Test
    public void poolCreatesWhenEmpty() {
        Pool pool = new Pool() {
            // Called by pop only when nothing has been pushed, so the pushed "old" comes out first
            // and then a created "new".
            protected Object create() {
                return "new";
            }
        };
        pool.push("old");
        assertEquals("old", pool.pop());
        assertEquals("new", pool.pop());
    }

    @Test
    public void containersKeepSeveralValuesPerKey() throws Exception {
        NoCaseContainer headers = new NoCaseContainer();
        headers.add("Content-Type", "a");
        headers.add("content-type", "b");
        headers.add("CONTENT-TYPE", "c");
        // Names match regardless of case, and get returns the first value added.
        assertEquals("a", headers.get("Content-type"));
        assertArrayEquals(new String[] {"a", "b", "c"}, headers.getAll("CONTENT-type"));
        final List written = new ArrayList();
        headers.writeTo((name, value) -> written.add(name + ": " + value));
        // writeTo emits all three values under the spelling of the first add, "Content-Type".
        assertEquals(List.of("Content-Type: a", "Content-Type: b", "Content-Type: c"), written);

        MultiKeyContainer params = new MultiKeyContainer();
        // Traced: x gets 1 and 2; y decodes + and %20 to spaces and %41 to A, giving "a b cA";
        // "=z" has an empty name and is not stored; "flag" without = gets ""; %C3%A9 decodes as
        // UTF-8 to é.
        params.addQueryString("x=1&x=2&y=a%20b+c%41&=z&flag&e=%C3%A9", "UTF-8");
        assertArrayEquals(new String[] {"1", "2"}, params.getAll("x"));
        assertEquals("a b cA", params.get("y"));
        assertEquals("", params.get("flag"));
        assertEquals("\u00e9", params.get("e"));
        assertNull(params.get(""));
        // enough keys to make the table grow; every key is still found afterwards
        for (int i = 0; i < 100; i++) {
            params.add("k" + i, "v" + i);
            headers.add("H" + i, "v" + i);
        }
        for (int i = 0; i < 100; i++) {
            assertEquals("v" + i, params.get("k" + i));
            // The headers added as "H" + i are looked up in lower case, which shows that case is
            // ignored after the table grows.
            assertEquals("v" + i, headers.get("h" + i));
        }
    }

    @Test
    public void orderedHashMapKeepsInsertionOrder() {
        OrderedHashMap map = new OrderedHashMap();
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        // Putting a again moves it to the end: a, b, c becomes b, c, a, removing b leaves c, a,
        // and d then follows, giving c, a, d. get(0) reads by position and returns "3".
        map.put("a", "10");
        map.remove("b");
        map.put("d", null);
        map.put("d", "4");
        assertEquals(List.of("c", "a", "d"), toList(map.keys()));
        assertEquals(List.of("3", "10", "4"), toList(map.iterator()));
        assertEquals("3", map.get(0));
    }

    @Test
    public void objectArrayEnumerationEndsWithException() {
        ObjectArrayEnumeration e = new ObjectArrayEnumeration(new Object[] {"a"});
        assertEquals("a", e.nextElement());
        assertFalse(e.hasMoreElements());
        try {
            e.nextElement();
            fail();
        } catch (NoSuchElementException expected) {
        }
        // A null array is treated as empty.
        assertFalse(new ObjectArrayEnumeration(null).hasMoreElements());
    }

    @Test
    public void readWriteLockExcludesWritersFromReaders() throws Exception {
        final ReadWriteLock lock = new ReadWriteLock();
        final List events = Collections.synchronizedList(new ArrayList());
        // The test thread holds two read locks, and each releaseLock frees one of them.
        lock.getReadLock();
        lock.getReadLock();
        Thread writer = new Thread(() -> {
            lock.getWriteLock();
            events.add("write");
            lock.releaseLock();
        });
        writer.start();
        // Waits until the writer is blocked, so "read" is logged while the writer cannot yet
        // write.
        waitForState(writer, Thread.State.WAITING);
        events.add("read");
        lock.releaseLock();
        lock.releaseLock();
        writer.join(5000);
        assertEquals(List.of("read", "write"), events);
    }

    @Test
    public void stringURIUtilEncodesByMode() {
        // The default mode encodes space, % and # but keeps / and ;. RESERVED encodes / and ; but
        // keeps <, DISALLOWED encodes < but keeps /, and ALL encodes all three characters.
        assertEquals("a%20b%25%23/;", StringURIUtil.URIEncode("a b%#/;"));
        assertEquals("%2F%3B<", StringURIUtil.URIEncode("/;<", StringURIUtil.RESERVED));
        assertEquals("/%3C", StringURIUtil.URIEncode("/<", StringURIUtil.DISALLOWED));
        assertEquals("%2F%3C%20", StringURIUtil.URIEncode("/< ", StringURIUtil.ALL));
    }

    @Test
    public void classConstantPoolListsReferencedClasses() throws Exception {
        DataInputStream in = new DataInputStream(Pool.class.getResourceAsStream("Pool.class"));
        in.skipBytes(8); // magic and version
        ClassConstantPool pool = new ClassConstantPool();
        // read starts at the constant pool count that follows the eight skipped bytes; getEntries
        // lists class names in their slash-separated internal form.
        pool.read(in);
        in.close();
        List names = List.of(pool.getEntries());
        assertTrue(names.toString(), names.contains("solberel/util/Pool"));
        assertTrue(names.contains("java/util/Stack"));

        // a class with lambdas has method handles and invokedynamic entries
        in = new DataInputStream(LibraryTest.class.getResourceAsStream("LibraryTest.class"));
        in.skipBytes(8);
        pool = new ClassConstantPool();
        pool.read(in);
        in.close();
        assertTrue(List.of(pool.getEntries()).contains("solberel/util/LibraryTest"));
    }

    @Test
    public void locale2CharsetFallsBackToLanguage() {
        // Lookups ignore case, as zh-tw and zh-TW show. de-at resolves to a single charset,
        // through its language as the test name says, and an unknown language and region give
        // null.
        assertArrayEquals(new String[] {"iso-8859-1"}, Locale2Charset.lookup("de-at"));
        assertArrayEquals(new String[] {"big5"}, Locale2Charset.lookup("zh-tw"));
        assertArrayEquals(new String[] {"big5"}, Locale2Charset.lookup("zh-TW"));
        assertEquals(3, Locale2Charset.lookup("ja").length);
        assertNull(Locale2Charset.lookup("xx-yy"));
    }

    @Test
    public void methodUtilsSignatureRoundTrip() throws Exception {
        Class[] classes = {int.class, String[].class, String.class, long[][].class, boolean.class};
        String sig = MethodUtils.getSignatureFromClasses(classes);
        // Primitives become single letters (I, J, Z), arrays take a [ per dimension, and class
        // names take the L...; form with dots, not slashes.
        assertEquals("I[Ljava.lang.String;Ljava.lang.String;[[JZ", sig);
        assertArrayEquals(classes, MethodUtils.getClassesFromSignature(sig));
        // A null signature gives an empty array rather than null.
        assertEquals(0, MethodUtils.getClassesFromSignature(null).length);
    }

    @Test
    public void breadCrumbsDetectReentry() {
        BreadCrumbs crumbs = new BreadCrumbs();
        assertTrue(crumbs.atBeginning());
        assertTrue(crumbs.enter("x"));
        // Entering a name that is already present returns false. atBeginning stays true while only
        // x is entered, turns false once y is entered on top, and turns true again after y is
        // left.
        assertFalse(crumbs.enter("x"));
        assertTrue(crumbs.atBeginning());
        crumbs.enter("y");
        assertFalse(crumbs.atBeginning());
        crumbs.leave("y");
        assertTrue(crumbs.atBeginning());
    }

    @Test
    public void contextUtilCreatesMissingSubcontexts() throws Exception {
        final Map bound = new HashMap();
        final List seenLocal = new ArrayList();
        Context root = context("", bound, seenLocal);
        // Binding "a/b/c" in an empty context creates the subcontexts a and a/b on the way, which
        // is why a/b is asserted to be a Context.
        ContextUtil.bind(root, "a/b/c", "v1");
        assertEquals("v1", bound.get("a/b/c"));
        assertTrue(bound.get("a/b") instanceof Context);
        ContextUtil.rebind(root, "a/b/c", "v2");
        assertEquals("v2", bound.get("a/b/c"));
        ContextUtil.unbind(root, "a/b/c");
        assertFalse(bound.containsKey("a/b/c"));
        // Every proxy call saw jrun.naming.local set to "true", and the property is no longer
        // "true" afterwards, so ContextUtil sets it only for the duration of its calls.
        assertEquals(Collections.singleton("true"), new java.util.HashSet(seenLocal));
        assertEquals("false", System.getProperty("jrun.naming.local", "false"));
    }

    /** A flat in-memory context: every full name maps to its object, subcontexts included. */
    private static Context context(final String prefix, final Map bound, final List seenLocal) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
            (proxy, m, args) -> {
                // Records the property on each call made on the context.
                seenLocal.add(System.getProperty("jrun.naming.local"));
                // Each subcontext carries its parent's path as a prefix, so the name "c" inside
                // a/b is stored under "a/b/c".
                String name = args != null && args[0] != null ? prefix + args[0] : null;
                switch (m.getName()) {
                    case "getNameParser":
                        return (NameParser) n -> new CompositeName(n);
                    case "lookup":
                        if (!bound.containsKey(name)) throw new NameNotFoundException(name);
                        return bound.get(name);
                    case "createSubcontext":
                        Context sub = context(name + "/", bound, seenLocal);
                        bound.put(name, sub);
                        return sub;
                    // Falls through to rebind once the duplicate check passes, so bind and rebind
                    // share the put.
                    case "bind":
                        if (bound.containsKey(name)) throw new javax.naming.NameAlreadyBoundException(name);
                    case "rebind":
                        bound.put(name, args[1]);
                        return null;
                    case "unbind":
                        bound.remove(name);
                        return null;
                }
                // Any other Context method fails loudly, so an unexpected call breaks the test.
                throw new UnsupportedOperationException(m.getName());
            });
    }

    @Test
    public void nullClassLoaderStopsDelegation() throws Exception {
        // With this parent not even java.lang.String is found, which shows that delegation stops
        // there.
        ClassLoader loader = new URLClassLoader(new URL[0], NullClassLoader.getNullClassLoader());
        try {
            loader.loadClass("java.lang.String");
            fail();
        } catch (ClassNotFoundException expected) {
        }
        assertNull(loader.getResource("java/lang/String.class"));
        assertFalse(loader.getResources("solberel/util/Pool.class").hasMoreElements());
    }

    @Test
    public void isJarReadsAnEntry() throws Exception {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(jar);
        out.putNextEntry(new ZipEntry("a.txt"));
        out.close();
        assertTrue(JarUtils.isJar(new ByteArrayInputStream(jar.toByteArray())));
        assertFalse(JarUtils.isJar(new ByteArrayInputStream("plain text".getBytes())));
        // A jar with one entry is recognised, while plain text and an empty stream are not.
        assertFalse(JarUtils.isJar(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void utilsBuildFullURLs() {
        Map values = new HashMap();
        values.put("getRequestURI", "/app/page.jsp");
        values.put("getScheme", "http");
        values.put("getServerName", "localhost");
        values.put("getServerPort", Integer.valueOf(8100));
        values.put("getServletPath", "/page.jsp");
        HttpServletRequest req = request(values);
        // The relative path is resolved against the request URI's directory, "/app/", whereas "/x"
        // starts at the server root, outside /app.
        assertEquals("http://localhost:8100/app/images/i.gif", Utils.calculateFullURL("images/i.gif", req));
        assertEquals("http://localhost:8100/x", Utils.calculateFullURL("/x", req));
        assertEquals("http://other:1/y", Utils.calculateFullURL("http://other:1/y", req));
        // The proxy returns this value for every header name. Once it is present, the host and
        // port come from it, giving localhost:9000 instead of port 80.
        values.put("getHeader", "localhost:9000");
        values.put("getServerPort", Integer.valueOf(80));
        assertEquals("http://localhost:9000/x", Utils.calculateFullURL("/x", req));
        assertEquals("/page.jsp", Utils.getServletPath(req));
        // The proxy returns this value for every attribute name. Once it is non-null,
        // getServletPath prefers it over getServletPath.
        values.put("getAttribute", "/included.jsp");
        assertEquals("/included.jsp", Utils.getServletPath(req));
        Runtime.Version v = Runtime.version();
        // The encoding is feature × 100000 + interim × 100 + update, so 17.0.2 gives 1700002.
        assertEquals(v.feature() * 100000 + v.interim() * 100 + v.update(), Utils.getVMVersion());
    }

    private static HttpServletRequest request(final Map values) {
        return (HttpServletRequest) Proxy.newProxyInstance(LibraryTest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, m, args) -> values.get(m.getName()));
    }

    /** Calls Trace.trace from a class of its own, so the caller frame is known. */
    public static class TraceCaller implements Runnable {
        public void run() {
            Trace.trace("hello");
        }
    }

    @Test
    public void traceShowsCallerAndStackLines() throws Exception {
        // Trace reads its flags once, so it is loaded afresh with the flags set.
        System.setProperty("trace.caller", "");
        System.setProperty("trace.stackLines", "2");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            URL[] urls = {Trace.class.getProtectionDomain().getCodeSource().getLocation(),
                          TraceCaller.class.getProtectionDomain().getCodeSource().getLocation()};
            // The null parent leaves only the bootstrap loader above, so Trace and TraceCaller are
            // defined anew from their code locations, and Trace reads the properties that are set
            // now.
            ClassLoader loader = new URLClassLoader(urls, null);
            Runnable caller = (Runnable) loader.loadClass(TraceCaller.class.getName()).getDeclaredConstructor().newInstance();
            // Redirected only after loading, so that only the trace output is captured.
            System.setErr(new PrintStream(out, true));
            caller.run();
        } finally {
            System.setErr(err);
            System.clearProperty("trace.caller");
            System.clearProperty("trace.stackLines");
        }
        // Three lines are expected: the caller line ending in the message, then the two stack
        // lines requested by trace.stackLines, the first of which is Trace.trace itself.
        String[] lines = out.toString().split("\\R");
        assertTrue(lines[0], lines[0].contains("solberel.util.LibraryTest$TraceCaller.run("));
        assertTrue(lines[0], lines[0].endsWith(" hello"));
        assertTrue(lines[1], lines[1].contains("solberel.util.Trace.trace("));
        assertTrue(lines[2], lines[2].contains("TraceCaller.run("));
        assertEquals(3, lines.length);
    }

    /** Its message template is in LibraryTest.Failure.properties beside this class. */
    public static class Failure extends ReflectionMessageException {
        /**
         * Public, so that the exception can read these fields when it fills in its template.
         */
        public String file = "a.txt";
        public Exception reason = new Exception("disk full");
    }

    @Test
    public void reflectionMessageExceptionFillsTemplateFromFields() {
        assertEquals("Cannot write a.txt: disk full", new Failure().getMessage());
        Failure f = new Failure();
        // An exception without a message fills the template with "null".
        f.reason = new Exception();
        assertEquals("Cannot write a.txt: null", f.getMessage());
    }

    @Test
    public void saxReflectionHandlerCallsMethodsNamedAfterTags() throws Exception {
        final List calls = new ArrayList();
        HandlerBase recorder = new Recorder(calls);
        String xml = "<servers><server-name id='x'>t</server-name></servers>";
        SAXParserFactory.newInstance().newSAXParser()
            .parse(new InputSource(new StringReader(xml)), new SAXReflectionHandler(recorder));
        // The hyphen in server-name maps to an underscore in server_nameStart and server_nameEnd,
        // while servers, which has no such methods, reaches startElement and endElement.
        assertEquals(List.of("start servers", "server_nameStart x", "text t", "server_nameEnd", "end servers"), calls);
    }

    /** Public, so reflection finds its tag methods. */
    public static class Recorder extends HandlerBase {
        private final List calls;
        public Recorder(List calls) {
            this.calls = calls;
        }
        public void server_nameStart(AttributeList atts) {
            calls.add("server_nameStart " + atts.getValue("id"));
        }
        public void server_nameEnd() {
            calls.add("server_nameEnd");
        }
        public void startElement(String name, AttributeList atts) {
            calls.add("start " + name);
        }
        public void endElement(String name) {
            calls.add("end " + name);
        }
        public void characters(char[] ch, int start, int length) {
            calls.add("text " + new String(ch, start, length));
        }
    }

    /**
     * Drains the iterator into a list, in iteration order, so it can be compared with List.of.
     */
    private static List toList(Iterator it) {
        List list = new ArrayList();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * Polls for at most 500 × 10 ms = 5 s and then asserts the state; used to know that a thread
     * is blocked.
     */
    static void waitForState(Thread t, Thread.State state) throws InterruptedException {
        for (int i = 0; i < 500 && t.getState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, t.getState());
    }
}

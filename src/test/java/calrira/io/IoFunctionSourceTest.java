/*
 * Exercises file, URL, standard-input, stream, base64 and browser functions by running program
 * text through an Interpreter. Input files come from the file helper inside a JUnit temporary
 * directory, so their absolute paths are spliced into the program strings. Global state that a
 * test replaces, namely System.in and the Browser handler, is restored in a finally block so later
 * tests see the originals. A local HttpServer on a free port serves the URL case, and it is
 * stopped in a finally block as well.
 */
package calrira.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import calrira.expr.EvaluationException;
import calrira.parser.Interpreter;

/** Files, URLs and streams, through the interpreter as the program registers them. */
class IoFunctionSourceTest {
    final Interpreter in = new Interpreter();
    @TempDir
    Path dir;

    /**
     * Creates parent directories first so that nested names such as "sub/c.txt" can be written,
     * then returns the path as a string to embed in program text.
     */
    String file(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return p.toString();
    }

    @Test
    void readingFilesAndUrls() throws Exception {
        String a = file("a.txt", "alpha\nbeta\n");
        assertEquals("[alpha, beta]", in.run("array[lines[\"" + a + "\"]]"));
        // The same file is read through its file: URI, so readLines accepts URLs as well as paths.
        assertEquals("[alpha, beta]", in.run("readLines[\"" + new File(a).toURI() + "\"]"));
        assertEquals("alpha\nbeta\n", in.run("read[\"" + a + "\", \"UTF-8\"]"));
        assertEquals("alpha\nbeta\n", in.run("read[readBytes[\"" + a + "\"]]"));
        // Port 0 lets the system choose a free port, and the port actually bound is read back from
        // getAddress when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = "one\ntwo\n".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            assertEquals("[one, two]", in.run("array[lines[\"http://127.0.0.1:" + server.getAddress().getPort() + "/t.txt\"]]"));
        } finally {
            server.stop(0);
        }
        java.io.InputStream stdin = System.in;
        System.setIn(new java.io.ByteArrayInputStream("a\nb\nc\n".getBytes(StandardCharsets.UTF_8)));
        try {
            // "-" names standard input: the loop reads "a" and breaks, readStdin then returns the
            // next line "b", and read gets the rest, "c\n"; once input is used up, read returns
            // the empty string.
            assertEquals("b", in.run("for x = lines[\"-\"]\n  break\nreadStdin[]"));
            assertEquals("c\n", in.run("read[\"-\"]"));
            assertEquals("", in.run("read[\"-\"]"));
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    void writingFiles() throws Exception {
        String out = dir.resolve("out.txt").toString();
        in.run("w = new Writer[\"" + out + "\"]\nw.print[\"a \"]\nw.println[3 m]\nw.close[]");
        assertEquals("a 3 m (length)\n", Files.readString(Path.of(out)));
        // The append flag keeps the earlier 15 bytes of "a 3 m (length)\n" in ASCII, so the UTF-16
        // text is decoded from offset 15 onward, and decoding as UTF_16 reads any byte-order mark
        // written there.
        in.run("w = new Writer[\"" + out + "\", \"UTF-16\", true]\nw.println[\"é\"]\nw.close[]");
        byte[] bytes = Files.readAllBytes(Path.of(out));
        assertEquals("é\n", new String(bytes, 15, bytes.length - 15, StandardCharsets.UTF_16));
    }

    @Test
    void listingFilesAndTakingUrlsApart() throws Exception {
        file("b.txt", "");
        file("sub/c.txt", "");
        String d = dir.toString();
        // The listing covers only the top level: sub appears as an entry, but its c.txt does not.
        assertEquals("[File[" + d + "/b.txt], File[" + d + "/sub]]", in.run("array[files[\"" + d + "\"]]"));
        // The recursive listing has three entries, b.txt, sub and sub/c.txt, counted by splitting
        // on commas.
        assertEquals(3, in.run("array[filesRecursive[\"" + d + "\"]]").split(",").length);
        String url = dir.toFile().toURI().toURL().toString();
        // A directory's URL ends in a slash, as File.toURI gives.
        assertEquals("[" + url + "b.txt, " + url + "sub/]", in.run("array[fileURLs[\"" + d + "\"]]"));
        assertTrue(in.run("array[fileURLsRecursive[\"" + d + "\"]]").contains("sub/c.txt"));
        assertEquals(new File(d, "b.txt").toURI().toString(), in.run("filenameToURL[\"" + d + "/b.txt\"]"));
        // The second argument resolves against the first, so c.html replaces the last path segment
        // b.html.
        assertEquals("http://h.example/a/c.html", in.run("url[\"http://h.example/a/b.html\", \"c.html\"]"));
        // The port and the query are dropped: the file is the last segment and the path runs from
        // the first slash up to "?".
        assertEquals("[name.txt, h.example, /d/name.txt, http]", in.run("u = \"http://h.example:8080/d/name.txt?q=1\"\n"
                + "[urlFile[u], urlHost[u], urlPath[u], urlProtocol[u]]"));
    }

    @Test
    void gzipThenGunzipAndCopyStream() throws Exception {
        String a = file("a.txt", "some text\n"), gz = dir.resolve("a.gz").toString();
        in.run("w = new Writer[gzip[\"" + gz + "\"]]\nw.println[\"packed\"]\nw.close[]");
        assertEquals("packed\n", in.run("read[gunzip[\"" + gz + "\"]]"));
        // copyStream writes the bytes of a.txt through a new gzip stream, replacing the earlier
        // contents of a.gz.
        in.run("copyStream[readBytes[\"" + a + "\"], gzip[\"" + gz + "\"]]");
        assertEquals("some text\n", in.run("read[gunzip[\"" + gz + "\"]]"));
    }

    @Test
    void base64() throws Exception {
        assertEquals("aGVsbG8=", in.run("base64Encode[\"hello\"]"));
        assertEquals("hello", in.run("base64Decode[\"aGVsbG8=\"]"));
        assertEquals("aGVsbG8=", in.run("base64Encode[base64DecodeToBytes[\"aGVsbG8=\"], undef]"));
        // The third argument is the line length, so the 8-character encoding breaks after 4
        // characters.
        assertEquals("aGVs\nbG8=", in.run("base64Encode[\"hello\", \"UTF-8\", 4]"));
    }

    @Test
    void browseReachesTheBrowser() throws Exception {
        StringBuilder opened = new StringBuilder();
        // The handler receives the URL instead of a browser opening it; resetting to null in
        // finally keeps it from leaking into other tests.
        Browser.setHandler((url, env, bypass) -> opened.append(url));
        try {
            in.run("browse[\"http://h.example/\"]");
        } finally {
            Browser.setHandler(null);
        }
        assertEquals("http://h.example/", opened.toString());
    }

    @Test
    void theSandboxRefusesFilesAndAMissingFileIsReported() throws Exception {
        String a = file("a.txt", "secret"), out = dir.resolve("x.txt").toString();
        // Inside eval, reading a file gives undef rather than an exception, and the writer case
        // creates no file, as the next check confirms.
        assertEquals("undef", in.run("eval[\"read[\\\"" + a + "\\\"]\"]"));
        assertEquals("undef", in.run("eval[\"new Writer[\\\"" + out + "\\\"]\"]"));
        assertFalse(new File(out).exists());
        // A missing file raises an error with "could not open", and the following run shows the
        // interpreter still works afterward.
        EvaluationException e = assertThrows(EvaluationException.class, () -> in.run("array[lines[\"" + dir.resolve("none") + "\"]]"));
        assertTrue(e.getMessage().contains("could not open"), e.getMessage());
        assertEquals("2", in.run("1 + 1"));
    }
}

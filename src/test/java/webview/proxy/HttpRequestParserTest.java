/*
 * Checks the Kotlin HttpRequestParser singleton, reached through INSTANCE, against requests held
 * in an in-memory buffered stream. Repeated parseRequest calls on one stream read back-to-back
 * requests, and null comes once the stream is used up. The callback passed to parseRequest
 * receives the header list, and the first test records its size and the stream's available byte
 * count at that moment. The fails helper pins the exact exception class and message for each
 * malformed or truncated input.
 */
package webview.proxy;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;

public class HttpRequestParserTest {
    private static BufferedInputStream in(String s) {
        return new BufferedInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static ProxyRequest parse(BufferedInputStream input) throws Exception {
        // The callback is a Kotlin function type, so a Java lambda must return Unit.INSTANCE.
        return HttpRequestParser.INSTANCE.parseRequest(input, h -> Unit.INSTANCE);
    }

    private static String body(String chunked) throws Exception {
        // Content-Length 2 is ignored here because body("5…hello…6… world…0") yields all 11 bytes.
        // So a Transfer-Encoding value of "Chunked", in any case, wins over Content-Length.
        ProxyRequest r = parse(in("POST / HTTP/1.1\r\nTransfer-Encoding: Chunked\r\nContent-Length: 2\r\n\r\n" + chunked));
        return new String(r.getBody(), StandardCharsets.UTF_8);
    }

    /**
     * fail throws AssertionError, an Error, which the catch of Exception does not swallow, so a
     * request that parses still fails the test. getClass is compared exactly, so a subclass does
     * not count, and a null message skips the message check.
     */
    private static void fails(Class<?> type, String message, String request) {
        try {
            parse(in(request));
            fail(request);
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            if (message != null) assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void parsesRequestsOneAtATime() throws Exception {
        // The target splits at the first space: "/a b HTTP/1.1" gives target "/a" and version "b
        // HTTP/1.1". The second request uses bare \n line ends, and its non-numeric Content-Length
        // "nope" gives an empty body.
        BufferedInputStream input = in("\r\nPOST /a b HTTP/1.1\r\nHost: localhost:8080\r\nx-requested-with: com.zenreno.xqx\r\n"
                + "X-Requested-With: other\r\nContent-Length: 5\r\n\r\nhello"
                + "GET / HTTP/1.0\nContent-Length: nope\n\n");
        List<Integer> seen = new ArrayList<>();
        ProxyRequest r = HttpRequestParser.INSTANCE.parseRequest(input, h -> {
            seen.add(h.size());
            try {
                seen.add(input.available());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return Unit.INSTANCE;
        });
        // Four headers are counted, including both X-Requested-With lines.
        assertEquals(4, (int) seen.get(0));
        assertTrue(seen.get(1) > 5);
        assertEquals("POST", r.getMethod());
        assertEquals("/a", r.getTarget());
        assertEquals("b HTTP/1.1", r.getVersion());
        // Header names are looked up ignoring case, and with a duplicate name the first value is
        // returned.
        assertEquals("localhost:8080", r.getHeader("HOST"));
        assertEquals("com.zenreno.xqx", r.getHeader("X-Requested-With"));
        assertNull(r.getHeader("Cookie"));
        assertEquals("hello", new String(r.getBody(), StandardCharsets.UTF_8));
        // getHeaders is cast per element. Index 1 is the lower-case x-requested-with header.
        HttpHeader first = (HttpHeader) r.getHeaders().get(1);
        // Both the header name and the package value are matched ignoring case.
        assertTrue(HttpRequestParser.INSTANCE.isRequestedWithPackage(first, "COM.zenreno.XQX"));
        assertFalse(HttpRequestParser.INSTANCE.isRequestedWithPackage((HttpHeader) r.getHeaders().get(2), "com.zenreno.xqx"));
        // A matching value under another header name does not count.
        assertFalse(HttpRequestParser.INSTANCE.isRequestedWithPackage(new HttpHeader("Referer", "com.zenreno.xqx"), "com.zenreno.xqx"));
        ProxyRequest g = parse(input);
        assertEquals("HTTP/1.0", g.getVersion());
        assertEquals(0, g.getBody().length);
        assertNull(parse(input));
    }

    @Test
    public void chunkedBodies() throws Exception {
        // The ";name=val" extension is ignored, the spaces around " 6 " are trimmed, and the
        // trailer after the zero chunk is consumed: 5 + 6 = 11 bytes.
        assertEquals("hello world", body("5;name=val\r\nhello\r\n 6 \r\n world\r\n0\r\nX-Trailer: 1\r\n\r\n"));
        assertEquals("", body("0\n\n"));
        // A non-hex size surfaces as NumberFormatException itself, not a wrapped
        // IllegalArgumentException.
        fails(NumberFormatException.class, null, "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n");
        fails(IllegalArgumentException.class, "Malformed chunk size", "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n-1\r\n");
        // Size 3 takes "abc", and the "d" that follows where CRLF is required is rejected.
        fails(IllegalArgumentException.class, "Malformed chunk terminator", "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabcd\r\n0\r\n\r\n");
        // The data ends before the final zero-size chunk.
        fails(EOFException.class, "Unexpected EOF in chunk size", "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n");
        fails(EOFException.class, "Unexpected EOF in chunk trailers", "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n0\r\nA: b\r\n");
    }

    @Test
    public void malformedAndTruncatedRequests() {
        StringBuilder longLine = new StringBuilder("GET /");
        while (longLine.length() <= 65536) longLine.append('a');
        fails(IllegalArgumentException.class, "HTTP header line is too large", longLine + " HTTP/1.1\r\n\r\n");
        fails(IllegalArgumentException.class, "Malformed HTTP request line", "GET /\r\n\r\n");
        fails(IllegalArgumentException.class, "Malformed HTTP header", "GET / HTTP/1.1\r\n: x\r\n\r\n");
        fails(EOFException.class, "Unexpected EOF in HTTP headers", "GET / HTTP/1.1\r\nHost: a\r\n");
        // Only 12000 of the declared 20000 body bytes arrive.
        fails(EOFException.class, "Unexpected EOF in HTTP body", "POST / HTTP/1.1\r\nContent-Length: 20000\r\n\r\n" + new String(new char[12000]).replace('\0', 'x'));
    }
}

/*
 * Reads one HTTP/1.x request from a byte stream: the request line, header lines up to a blank
 * line, then a body framed by chunked encoding, by Content-Length, or empty. parseRequest drives
 * that order and calls the callback after the headers but before any body bytes. Every helper
 * reads from the same stream, so bytes are consumed strictly in arrival order. Malformed input
 * raises IllegalArgumentException and a premature end raises EOFException.
 */
package webview.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class HttpRequestParser {
    public static final HttpRequestParser INSTANCE = new HttpRequestParser();

    private HttpRequestParser() {
    }

    /**
     * Returns the value of the first header whose name matches ignoring case, or null when none
     * does; later duplicates are never reached.
     */
    private final String findHeader(List<HttpHeader> headers, String name) {
        Iterator iterator = headers.iterator();

        Object value;
        do {
            if (!iterator.hasNext()) {
                value = null;
                break;
            }

            Object element = iterator.next();
            HttpHeader header = (HttpHeader) element;
            value = header;
            if (StringsKt.equals(header.getName(), name, true)) {
                break;
            }
        } while (true);

        HttpHeader header = (HttpHeader) value;
        return header != null ? header.getValue() : null;
    }

    /**
     * Joins chunk payloads until the zero-size chunk; a size line "1a;ext=1" parses as 26, so 26
     * bytes are read, and they must be followed by an empty line.
     */
    private final byte[] readChunkedBody(InputStream input) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        do {
            String line;
            readChunk:
            {
                String chunkSizeLine = this.readLine(input);
                if (chunkSizeLine == null) {
                    throw new EOFException("Unexpected EOF in chunk size");
                }

                // The size is hex; chunk extensions after ';' are ignored.
                long chunkSize = Long.parseLong(StringsKt.trim(StringsKt.substringBefore(chunkSizeLine, ';', chunkSizeLine)).toString(), 16);
                // Long.parseLong accepts a leading minus sign, so a line such as "-5" gets this
                // far and is rejected here.
                if (chunkSize < 0L) {
                    throw new IllegalArgumentException("Malformed chunk size");
                }
                if (chunkSize == 0L) {
                    // Trailer lines after the last chunk are read and dropped, up to the empty
                    // line that ends the message.
                    do {
                        line = this.readLine(input);
                        if (line == null) {
                            throw new EOFException("Unexpected EOF in chunk trailers");
                        }
                    } while (line.length() != 0);

                    return buffer.toByteArray();
                }

                buffer.write(this.readBody(input, chunkSize));
                // Each chunk's data must be followed by an empty line; any other text, or the end
                // of the stream, is rejected.
                line = this.readLine(input);
                if (line != null && line.length() == 0) {
                    break readChunk;
                }

                throw new IllegalArgumentException("Malformed chunk terminator");
            }
        } while (true);
    }

    /**
     * Reads exactly bytesLong bytes, looping because read may return fewer than asked; for
     * example, 20000 bytes uses an 8192-byte block and takes at least three reads.
     */
    private final byte[] readBody(InputStream input, long bytesLong) throws IOException {
        // The result is a Java array, indexed by int, so it cannot hold more than
        // Integer.MAX_VALUE bytes.
        if (bytesLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP body is too large");
        } else {
            int remaining = (int) bytesLong;
            // Grow the buffer as data arrives instead of sizing it from the declared length.
            int blockSize = Math.min(remaining, 8192);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(blockSize);
            byte[] block = new byte[blockSize];

            int bytesRead;
            for (int offset = 0; remaining > offset; offset += bytesRead) {
                bytesRead = input.read(block, 0, Math.min(block.length, remaining - offset));
                if (bytesRead < 0) {
                    throw new EOFException("Unexpected EOF in HTTP body");
                }
                buffer.write(block, 0, bytesRead);
            }

            return buffer.toByteArray();
        }
    }

    /**
     * Reads bytes up to '\n' and decodes them as UTF-8; at the end of the stream it returns the
     * partial line, or null if nothing was read.
     */
    private final String readLine(InputStream input) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // The size check runs before each read, so a line of 65536 bytes plus '\n' passes, but a
        // 65537th byte ends the loop and throws.
        while (buffer.size() <= 65536) {
            int nextByte = input.read();
            if (nextByte < 0) {
                return buffer.size() == 0 ? null : buffer.toString(StandardCharsets.UTF_8.name());
            }

            if (nextByte == '\n') {
                byte[] bytes = buffer.toByteArray();

                // Drop a trailing '\r' so CRLF and LF line endings both work.
                int length = bytes.length != 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;

                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }

            buffer.write(nextByte);
        }

        throw new IllegalArgumentException("HTTP header line is too large");
    }

    /**
     * Returns null when the stream ends before a request line; otherwise parses one request and
     * leaves the stream positioned just after its body.
     */
    public final ProxyRequest parseRequest(BufferedInputStream input, Function1<? super List<HttpHeader>, Unit> onHeadersRead) throws IOException {
        String requestLine = readLine(input);

        List<HttpHeader> headers;
        if (requestLine == null) {
            return null;
        }
        else if (StringsKt.isBlank(requestLine)) {
            // Skip blank lines before the request line.
            return this.parseRequest(input, onHeadersRead);
        } else {
            // A limit of three keeps any further spaces in the last part, so "GET /a b HTTP/1.1"
            // gives version "b HTTP/1.1", while "GET /" has two parts and is rejected.
            List parts = StringsKt.split(requestLine, new char[]{' '}, false, 3);
            if (parts.size() != 3) {
                throw new IllegalArgumentException("Malformed HTTP request line");
            } else {
                headers = new ArrayList<>();

                while (true) {
                    String headerLine = readLine(input);
                    if (headerLine == null) {
                        break;
                    }

                    if (headerLine.length() == 0) {
                        // The callback receives the live header list before the body is read, so
                        // it sees the headers even if reading the body later fails.
                        onHeadersRead.invoke(headers);
                        String transferEncoding = findHeader(headers, "Transfer-Encoding");
                        String contentLengthHeader = findHeader(headers, "Content-Length");
                        // A non-numeric Content-Length becomes null and falls through to an empty
                        // body, as does zero or a negative value.
                        Long contentLength = contentLengthHeader != null ? StringsKt.toLongOrNull(contentLengthHeader) : null;
                        byte[] body;
                        // Chunked framing takes priority over Content-Length, and any
                        // Transfer-Encoding that contains "chunked", in any case, selects it.
                        if (transferEncoding != null && StringsKt.contains(transferEncoding, "chunked", true)) {
                            body = readChunkedBody(input);
                        } else if (contentLength != null && contentLength > 0L) {
                            body = readBody(input, contentLength);
                        } else {
                            body = new byte[0];
                        }

                        String method = (String) parts.get(0);
                        String target = (String) parts.get(1);
                        String version = (String) parts.get(2);
                        return new ProxyRequest(method, target, version, headers, body);
                    }

                    // A line with no colon, or one starting with a colon, has no name and is
                    // rejected; "Host: a:b" splits at the first colon into "Host" and "a:b".
                    int separator = StringsKt.indexOf(headerLine, ':', 0, false);
                    if (separator <= 0) {
                        throw new IllegalArgumentException("Malformed HTTP header");
                    }

                    String rawName = headerLine.substring(0, separator);
                    String headerName = StringsKt.trim(rawName).toString();
                    String rawValue = headerLine.substring(separator + 1);
                    String headerValue = StringsKt.trim(rawValue).toString();
                    headers.add(new HttpHeader(headerName, headerValue));
                }

                throw new EOFException("Unexpected EOF in HTTP headers");
            }
        }
    }

    // True when the header is X-Requested-With and names the given package.
    public final boolean isRequestedWithPackage(HttpHeader header, String packageName) {
        // Both the name and the package are compared ignoring case.
        return StringsKt.equals(header.getName(), "X-Requested-With", true) && StringsKt.equals(header.getValue(), packageName, true);
    }
}

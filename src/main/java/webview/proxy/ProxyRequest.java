/*
 * Holds one parsed HTTP request: the method, target, version, header list in arrival order and
 * body bytes. getHeader searches that list ignoring case, while equality, hashing and text use
 * every field.
 */
package webview.proxy;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class ProxyRequest {
    private final String method;
    private final String target;
    private final String version;
    /**
     * Raw list of HttpHeader as the parser built it; the constructor stores it and getHeaders
     * returns that same object.
     */
    private final List headers;
    private final byte[] body;

    public ProxyRequest(String method, String target, String version, List headers, byte[] body) {
        this.method = method;
        this.target = target;
        this.version = version;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Returns the first matching header's value ignoring case, so "content-type" finds
     * "Content-Type"; it returns null if the header is absent, and later duplicates are skipped.
     */
    public final String getHeader(String name) {
        Iterator iterator = this.headers.iterator();

        Object value;
        do {
            if (!iterator.hasNext()) {
                value = null;
                break;
            }

            Object element = iterator.next();
            HttpHeader it = (HttpHeader) element;
            value = it;
            if (StringsKt.equals(it.getName(), name, true)) {
                break;
            }
        } while (true);

        HttpHeader it = (HttpHeader) value;
        return it != null ? it.getValue() : null;
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final List getHeaders() {
        return this.headers;
    }

    public final String getMethod() {
        return this.method;
    }

    public final String getTarget() {
        return this.target;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProxyRequest)) {
            return false;
        } else {
            ProxyRequest otherRequest = (ProxyRequest) other;
            // Fields are compared in declaration order, and the method returns false at the first
            // one that differs.
            if (!Objects.equals(this.method, otherRequest.method)) {
                return false;
            } else if (!Objects.equals(this.target, otherRequest.target)) {
                return false;
            } else if (!Objects.equals(this.version, otherRequest.version)) {
                return false;
            } else if (!Objects.equals(this.headers, otherRequest.headers)) {
                return false;
            } else {
                return Objects.equals(this.body, otherRequest.body);
            }
        }
    }

    public final String getVersion() {
        return this.version;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 31 in declaration order; the body adds
        // Arrays.hashCode, which depends on its contents.
        int result = this.method.hashCode() * 31 + this.target.hashCode();
        result = result * 31 + this.version.hashCode();
        result = result * 31 + this.headers.hashCode();
        return result * 31 + Arrays.hashCode(this.body);
    }

    @Override
    public String toString() {
        // The body prints as a list of signed byte values, so the bytes of "GE" appear as [71,
        // 69].
        return "ProxyRequest(method=" + this.method + ", target=" + this.target + ", version=" + this.version + ", headers=" + this.headers + ", body=" + Arrays.toString(this.body) + ")";
    }
}

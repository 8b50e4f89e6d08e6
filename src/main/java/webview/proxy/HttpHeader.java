/*
 * Holds one header name and value exactly as parsed; equality and hash are case-sensitive on both,
 * while the lookups in the parser and in ProxyRequest ignore case on the name.
 */
package webview.proxy;

import java.util.Objects;

public final class HttpHeader {
    private final String name;

    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof HttpHeader)) {
            return false;
        } else {
            HttpHeader otherHeader = (HttpHeader) other;
            if (!Objects.equals(this.name, otherHeader.name)) {
                return false;
            } else {
                return Objects.equals(this.value, otherHeader.value);
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with multiplier 31, so name "A" with value "b" gives 65 * 31 +
        // 98 = 2113.
        int result = this.name.hashCode();
        return result * 31 + this.value.hashCode();
    }

    @Override
    public String toString() {
        return "HttpHeader(name=" + this.name + ", value=" + this.value + ")";
    }
}

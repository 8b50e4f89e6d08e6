/*
 * Builds WebView proxy settings that send traffic to a proxy on the loopback address with cleaned
 * bypass rules, and compares lease ids.
 */
package webview.proxy;

import androidx.webkit.ProxyConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

public abstract class ProxyConfigs {

    // Routes traffic through the local proxy on the given port, except for the bypass rules.
    public static final ProxyConfig buildProxyConfig(int port, List<String> bypassRules) {
        ProxyConfig.Builder configBuilder = new ProxyConfig.Builder().addProxyRule("127.0.0.1:" + port);

        // Rules are trimmed, blanks are dropped and duplicates removed in first-seen order, so ["
        // a ", "a", " "] adds only "a".
        List<String> trimmedRules = new ArrayList<>(bypassRules.size());
        for (String rule : bypassRules) {
            trimmedRules.add(StringsKt.trim(rule).toString());
        }

        Collection<String> nonEmptyRules = new ArrayList<>();
        Iterator<String> iterator = trimmedRules.iterator();

        while (iterator.hasNext()) {
            String rule = iterator.next();
            if (rule.length() > 0) {
                nonEmptyRules.add(rule);
            }
        }

        for (String rule : kotlin.collections.CollectionsKt.distinct(nonEmptyRules)) {
            configBuilder.addBypassRule(rule);
        }

        return configBuilder.build();
    }

    /**
     * Objects.equals makes two null ids match, and a null id never matches a non-null one.
     */
    public static final boolean matchesLeaseId(String requestedLeaseId, String leaseId) {
        return Objects.equals(requestedLeaseId, leaseId);
    }
}

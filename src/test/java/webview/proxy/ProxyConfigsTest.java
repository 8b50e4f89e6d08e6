package webview.proxy;

import static org.junit.Assert.*;

import androidx.webkit.ProxyConfig;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyConfigsTest {
    @Test
    public void loopbackProxyWithTrimmedDistinctBypassRules() {
        // Five bypass entries reduce to two. " localhost " is trimmed, both blank entries drop,
        // and the later "localhost" is dropped as a duplicate, leaving first-seen order.
        ProxyConfig config = ProxyConfigs.buildProxyConfig(8123, Arrays.asList(" localhost ", "", " ", "localhost", "*.example.com"));
        assertEquals(1, config.getProxyRules().size());
        assertEquals("127.0.0.1:8123", config.getProxyRules().get(0).getUrl());
        assertEquals(Arrays.asList("localhost", "*.example.com"), config.getBypassRules());
        assertTrue(ProxyConfigs.matchesLeaseId("lease-1", "lease-1"));
        assertTrue(ProxyConfigs.matchesLeaseId(null, null));
        assertFalse(ProxyConfigs.matchesLeaseId("Lease-1", "lease-1"));
        assertFalse(ProxyConfigs.matchesLeaseId("lease-1", null));
    }
}

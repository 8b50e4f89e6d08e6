/*
 * Calls ResultLauncher's default-argument helper directly, where a bit mask picks which arguments
 * get their defaults.
 */
package app.activityresult;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ResultLauncherTest {
    @Test
    public void defaultsFillOnlyTheCallback() {
        List<String> delivered = new ArrayList<>();
        ResultCallback own = (input, output) -> delivered.add(input + "=" + output);
        ResultLauncher launcher = (contract, callback, continuation) -> {
            callback.onResult("in", "out");
            return callback;
        };
        // Mask 1|4 leaves bit 2, the callback, unset, so the passed callback is used and returned
        // as is.
        assertSame(own, ResultLauncher.DefaultImpls.registerForActivityResultWithDefaults(launcher, null, own, null, 1 | 4, null));
        // Mask 2 replaces the callback with a default one, which the launcher calls too but which
        // writes nothing to delivered.
        Object fallback = ResultLauncher.DefaultImpls.registerForActivityResultWithDefaults(launcher, null, own, null, 2, null);
        assertNotSame(own, fallback);
        // Only the first call reached own, so delivered holds one entry.
        assertEquals(List.of("in=out"), delivered);
        try {
            // A non-null last argument is refused with an exception naming the function.
            ResultLauncher.DefaultImpls.registerForActivityResultWithDefaults(launcher, null, own, null, 0, new Object());
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().endsWith("function: registerForActivityResult"));
        }
    }
}

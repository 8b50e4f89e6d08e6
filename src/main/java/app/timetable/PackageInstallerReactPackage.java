/*
 * Registers native modules with React Native. createNativeModules hands back one
 * PackageInstallerModule built on the given context, and createViewManagers supplies no view
 * managers at all.
 */
package app.timetable;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zenreno.xqx.PackageInstallerModule;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PackageInstallerReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // A null context fails here with a NullPointerException naming reactContext, before any
        // module is built.
        Objects.requireNonNull(reactContext, "reactContext");
        return Collections.singletonList(new PackageInstallerModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        Objects.requireNonNull(reactContext, "reactContext");
        return Collections.emptyList();
    }
}

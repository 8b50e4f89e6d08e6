package expo.modules;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import expo.modules.kotlin.ModulesProvider;
import expo.modules.kotlin.modules.Module;

/**
 * The Expo modules this app registers. Expo's autolinking generates this class into an app; here it
 * is written by hand. Where two classes declare the same module name, the fuller one is listed.
 */
public class ExpoModulesPackageList implements ModulesProvider {
  private static final List<Class<? extends Module>> MODULES = Collections.unmodifiableList(Arrays.asList(
      expo.widgets.ExpoWidgetsModule.class,
      brinonor.module.BrinoNorModule.class,
      garvetro.GarveTroModule.class,
      expo.modules.oppopush.OppoPushModule.class,
      app.island.SuperIslandModule.class,
      douyin.DorroRoModule.class,
      qq.QqModule.class,
      alipay.AlipaySdkModule.class));

  @Override
  public List<Class<? extends Module>> getModulesList() {
    return MODULES;
  }
}

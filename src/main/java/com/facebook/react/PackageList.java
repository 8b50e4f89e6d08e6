package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import expo.modules.ExpoModulesPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's autolinked React packages. React Native's Gradle plugin generates this class into an
 * app; here it is written by hand: React Native's core package and Expo's modules package.
 */
public class PackageList {
  public PackageList(Application application) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new ExpoModulesPackage()));
  }
}

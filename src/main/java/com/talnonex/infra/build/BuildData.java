/*
 * Holds build constants fixed in the source plus a production flag computed once when the class
 * loads.
 */
package com.talnonex.infra.build;

import java.net.URL;

public final class BuildData {

  public static final boolean IS_PRODUCTION = isRunningFromJar();
  public static final String VERSION = "6.2.7";
  public static final String BUILD = "20261124053717";
  public static final String COMMIT = "e0203a90309280d360a1a8f7f8de60bd2a6e3256";

  private BuildData() {
  }

  private static boolean isRunningFromJar() {
    URL resource = BuildData.class.getResource("BuildData.class");
    // The class looks up its own class file; a jar protocol means it runs from a packaged jar,
    // while a file protocol, as with loose classes on disk, gives false.
    return resource != null && "jar".equals(resource.getProtocol());
  }
}

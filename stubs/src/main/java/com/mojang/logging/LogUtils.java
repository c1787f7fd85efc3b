// Stand-in for Minecraft's LogUtils: only what the mod uses.
package com.mojang.logging;

import org.slf4j.Logger;

public class LogUtils {
  public static Logger getLogger() { return null; }
}

/*
 * Reads the garrato.properties class-path resource once, when the class initializes and builds the
 * singleton, then answers lookups from JVM system properties first and from that file second.
 */
package garrato.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings, read from JVM system properties and else from a
 * <code>garrato.properties</code> file on the class path.
 */
public final class GarraToPropertiesLoader {
  private static final GarraToPropertiesLoader INSTANCE = new GarraToPropertiesLoader();
  private final Properties file = new Properties();

  private GarraToPropertiesLoader() {
    try (InputStream in = GarraToPropertiesLoader.class.getClassLoader()
        .getResourceAsStream("garrato.properties")) {
      if (in != null) {
        file.load(in);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read garrato.properties", e);
    }
  }

  public static GarraToPropertiesLoader getInstance() {
    return INSTANCE;
  }

  public String getProperty(String name) {
    // A system property wins over the file; with neither set the result is null, and a missing
    // file just means there are no fallback values.
    return System.getProperty(name, file.getProperty(name));
  }
}

/*
 * Immutable pair of strings, set once by the constructor and read through public final fields.
 */
package app.ui;

/** A newer release named by version.json: its version name and download url. */
public final class VersionInfo {
   public final String version;
   public final String url;

   public VersionInfo(String version, String url) {
      this.version = version;
      this.url = url;
   }
}

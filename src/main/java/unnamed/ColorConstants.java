/*
 * Shared text styles built from RGB colours: three use (0, 0, 255) and blackColor uses (0, 0, 0).
 */
package unnamed;

public interface ColorConstants {

  TextStyle primaryColor =
      new TextStyle(new RgbColor(0, 0, 255));

  TextStyle secondaryColor =
      new TextStyle(new RgbColor(0, 0, 255));

  TextStyle blackColor =
      new TextStyle(new RgbColor(0, 0, 0));

  TextStyle accentColor =
      new TextStyle(new RgbColor(0, 0, 255));
}

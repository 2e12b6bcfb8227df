package unnamed;

public interface ColorConstants {

  /**
   * Primary, secondary and accent all use the same component values.
   */
  ButtonList primaryColor =
      new ButtonList(new RgbColor(0, 0, 255));

  ButtonList secondaryColor =
      new ButtonList(new RgbColor(0, 0, 255));

  ButtonList blackColor =
      new ButtonList(new RgbColor(0, 0, 0));

  ButtonList accentColor =
      new ButtonList(new RgbColor(0, 0, 255));
}

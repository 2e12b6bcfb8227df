/*
 * Holds three mutable integer components that the setters replace one at a time. The constructor
 * and setters store values as given, without range checks.
 */
package unnamed;

/**
 * An RGB colour, each component 0 to 255. The no-argument colour is black.
 */
public class RgbColor {
    private int red;
    private int green;
    private int blue;

    public RgbColor() {
        this(0, 0, 0);
    }

    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public final int getRed() {
        return red;
    }

    public final void setRed(int value) {
        red = value;
    }

    public final int getGreen() {
        return green;
    }

    public final void setGreen(int value) {
        green = value;
    }

    public final int getBlue() {
        return blue;
    }

    public final void setBlue(int value) {
        blue = value;
    }
}

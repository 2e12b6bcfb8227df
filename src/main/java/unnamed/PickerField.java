package unnamed;

/**
 * Date and time picker item; its value (GMT milliseconds) is read as input 10.
 */
public final class PickerField implements ConfigSource {
}

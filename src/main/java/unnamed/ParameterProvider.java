package unnamed;

/** Marks X9.62 curve parameters. */
public interface ParameterProvider {
}

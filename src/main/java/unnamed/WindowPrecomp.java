package unnamed;

/** Marks a point's multiplier set-up on a Koblitz curve (tau-adic window method). */
final class WindowPrecomp {
}

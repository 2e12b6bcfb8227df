package unnamed;

/** Marks a point's multiplier set-up (plain window method). */
final class SimplePrecomp {
}

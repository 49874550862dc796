/**
 * Holds three package-visible ints, with no behaviour of its own.
 */
public final class c {
   int first;
   int second;
   int third;
}

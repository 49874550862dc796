/**
 * Holds one array of shorts, with package access and no behaviour.
 */
public final class b {
   short[] shorts;
}

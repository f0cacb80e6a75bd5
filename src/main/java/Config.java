/**
 * Holds three mutable static settings that any class can read or change.
 */
final class Config
{
    public static int limit = 240;
    public static boolean enabled = true;
    public static int level = 1;
}

/**
 * Returns the constant version number 2 from a static method.
 */
public final class Version
{
    public static int getVersion()
    {
        return 2;
    }
}

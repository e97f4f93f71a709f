package droidfu;

/**
 * Holds constants shared across the library, such as the XML namespace.
 */
public interface DroidFu {

    /**
     * The DroidFu XML Schema's default namespace in use.
     */
    public static final String XMLNS = "http://github.com/droidfu/schema";
}

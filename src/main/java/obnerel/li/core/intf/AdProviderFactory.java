package obnerel.li.core.intf;

/**
 * A registry of provider interfaces.
 */
public interface AdProviderFactory {
    /**
     * The one process-wide instance registered for the interface, or null if it is not
     * registered.
     */
    Object getService(Class<?> type);
}

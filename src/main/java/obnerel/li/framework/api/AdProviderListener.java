package obnerel.li.framework.api;

/**
 * Marker of every object that a registry creates and holds.
 */
public interface AdProviderListener {
}

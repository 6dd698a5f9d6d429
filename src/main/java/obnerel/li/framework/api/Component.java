package obnerel.li.framework.api;

/**
 * Marker of a manager that a registry creates once and shares.
 */
public interface Component extends AdProviderListener {
}

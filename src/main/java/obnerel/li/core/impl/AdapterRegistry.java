/*
 * Hands out one lazily built object per registered interface. getService looks the requested
 * interface up in providers and, on the first request, builds the entry's first class through its
 * no-arg constructor and stores it in the entry's first slot; every later request returns that
 * same object. Subclasses fill providers, and synchronization makes two concurrent first requests
 * share one instance.
 */
package obnerel.li.core.impl;

import java.util.Map;

import obnerel.li.core.intf.AdProviderFactory;
import obnerel.li.framework.api.AdProviderListener;

/**
 * Base of the registries: each interface maps to an entry whose first class gives its one
 * instance, made on first use with the no-arg constructor.
 */
public class AdapterRegistry implements AdProviderFactory {
    protected Map<Class<?>, ProviderEntry> providers;

    @Override
    public synchronized Object getService(Class<?> type) {
        // Lookup is by exact Class key, so asking for a superinterface or the implementation class
        // gives null.
        ProviderEntry entry = this.providers == null ? null : this.providers.get(type);
        if (entry == null) {
            return null;
        }
        if (entry.instances[0] == null) {
            try {
                // A class that is not an AdProviderListener fails this cast with
                // ClassCastException, which this catch does not take.
                entry.instances[0] = (AdProviderListener) entry.classes[0].getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + entry.classes[0].getName(), e);
            }
        }
        return entry.instances[0];
    }

    /**
     * The implementation classes of one interface, with one instance slot per class.
     */
    protected static class ProviderEntry {
        final Class<?>[] classes;
        final AdProviderListener[] instances;

        public ProviderEntry(Class<?>[] classes, AdProviderListener[] instances) {
            this.classes = classes;
            this.instances = instances;
        }
    }
}

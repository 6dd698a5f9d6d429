/*
 * Listener registration, kept by BaseObservable with nulls and duplicates ignored.
 */
package obnerel.li.framework.api;

/**
 * Something that reports to the listeners added to it.
 */
public interface Observable<T> {
    void addListener(T listener);

    void removeListener(T listener);
}

package app.util;

/**
 * Selects what goes on a kitchen/bar print: receipt items, or addition locations given as Strings.
 */
public interface ItemPredicate {
    boolean test(Object item);
}

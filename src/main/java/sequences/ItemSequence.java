/*
 * Declares a source of a raw, untyped Iterator over its items.
 */
package sequences;

import java.util.Iterator;

public interface ItemSequence {
    Iterator iterator();
}

/*
 * Declares an empty abstract class; subclasses inherit only its type.
 */
package text.search;

public abstract class TextSearchBase {
}

/*
 * Declares an empty abstract class; subclasses get no state or behavior from it.
 */
package components;

public abstract class BaseComponent {
}

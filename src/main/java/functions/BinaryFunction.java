/*
 * Declares a two-argument function over untyped objects with an untyped result.
 */
package functions;

public interface BinaryFunction {
    Object invoke(Object first, Object second);
}

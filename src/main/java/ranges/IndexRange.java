/*
 * Names an IndexProgression built from first, an inclusive end and a step.
 */
package ranges;

public final class IndexRange extends IndexProgression {
    public IndexRange(int first, int endInclusive, int step) {
        super(first, endInclusive, step);
    }
}

package ranges;

import java.util.Iterator;

/**
 * The integers from first stepping by step up to last. last is the final value actually reached,
 * which for a step other than 1 may stop short of the bound given.
 */
public class IndexProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IndexProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = start;
        this.step = step;
        if (step > 0) {
            this.last = start >= endInclusive ? endInclusive : endInclusive - Math.floorMod(endInclusive - start, step);
        } else {
            this.last = start <= endInclusive ? endInclusive : endInclusive + Math.floorMod(start - endInclusive, -step);
        }
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexProgressionIterator(first, last, step);
    }
}

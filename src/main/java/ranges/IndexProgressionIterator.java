/*
 * Steps from first by step and stops after returning last, so last must be reachable from first in
 * whole steps, as IndexProgression computes it.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexProgressionIterator implements Iterator<Integer> {
    private final int step;
    private final int finalElement;
    public boolean hasMore;
    private int next;

    public IndexProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // For an empty progression hasMore starts false and next is set to last, so the first
        // nextIndex call throws.
        this.hasMore = step > 0 ? first <= last : first >= last;
        this.next = hasMore ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextIndex();
    }

    public int nextIndex() {
        int value = next;
        // Hitting last ends the walk: with first 0, last 4, step 2 it returns 0, 2, 4 and clearing
        // hasMore on 4 ends it.
        if (value == finalElement) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            next += step;
        }
        return value;
    }
}

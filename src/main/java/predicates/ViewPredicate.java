/*
 * Declares a yes-or-no test applied to an Android View.
 */
package predicates;

import android.view.View;

public interface ViewPredicate {
    boolean test(View view);
}

/*
 * Grid layout manager that, on attach, recomputes its column count so that each column's width
 * comes close to a target width from ScreenUtils. If the RecyclerView has not been measured yet,
 * it registers a one-shot global layout listener that repeats the computation once a width exists.
 * The spanCount field mirrors every value passed to setSpanCount and seeds each recomputation.
 */
package digi.music.chithra.offline.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so this manager does not keep a detached RecyclerView alive; cleared on detach, after
     * which computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it fires only once, using the pre-Jelly Bean name of the removal
         * method on older platforms.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries defaultSpanCount up to defaultSpanCount + 8 columns and keeps the count whose column
     * width is closest to the target, stopping early once the difference grows. Example: default
     * 2, target width 1000 so target column 500, view width 1200. Then 2 gives 600 (diff 100), 3
     * gives 400 (diff 100, neither better nor worse) and 4 gives 300 (diff 200, worse), so 2 is
     * returned. It expects a positive defaultSpanCount, since it divides by it.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int spanCount = defaultSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {

            // Width 0 means no layout pass yet. The default is returned now and the listener
            // recomputes later.
            if (recyclerView.getWidth() == 0) {
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recyclerView));
            }
            else {
                Context context = recyclerView.getContext();

                if (ScreenUtils.useAdaptiveColumns(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    int targetColumnWidth = ScreenUtils.getTargetWidth(context) /
                            defaultSpanCount;
                    int bestSpanCount = defaultSpanCount;
                    final int MAX_SPAN_TRIES = 9;
                    int previousDiff = Integer.MAX_VALUE;
                    int bestDiff = Integer.MAX_VALUE;

                    for (int spansTried = 0; spansTried < MAX_SPAN_TRIES; spansTried++) {
                        int currentSpanCount = defaultSpanCount + spansTried;
                        int currentColumnWidth =
                                recyclerViewWidth / currentSpanCount;
                        int currentDiff =
                                Math.abs(currentColumnWidth - targetColumnWidth);

                        if (currentDiff < bestDiff) {
                            bestDiff = currentDiff;
                            bestSpanCount = currentSpanCount;
                        }
                        else if (currentDiff > previousDiff) {
                            return bestSpanCount;
                        }

                        previousDiff = currentDiff;
                    }

                    spanCount = bestSpanCount;
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes from the current count, which the setSpanCount override keeps in the field.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}

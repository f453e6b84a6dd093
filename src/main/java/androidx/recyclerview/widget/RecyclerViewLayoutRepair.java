package androidx.recyclerview.widget;

public final class RecyclerViewLayoutRepair {
    private RecyclerViewLayoutRepair() {
    }

    public static void afterAbortedLayout(RecyclerView recyclerView) {
        // Unwind at most eight layout/scroll passes that an aborted layout left open.
        int layoutPassCount = 8;
        while (recyclerView.isComputingLayout()) {
            // Compares the count before decrementing, so exactly eight passes run: values 8 down
            // to 1 proceed and 0 breaks.
            int passesLeft = layoutPassCount;
            layoutPassCount--;
            if (passesLeft <= 0) {
                break;
            }
            recyclerView.onExitLayoutOrScroll();
            recyclerView.stopInterceptRequestLayout(false);
        }
        // This runs even when the cap ended the loop while layout is still computing.
        recyclerView.mState.mLayoutStep = 1;
    }
}

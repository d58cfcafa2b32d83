package android.support.v7.widget;

/**
 * Bridge to RecyclerView's package-private exceptionLabel(), for callers outside this package.
 */
public class RecyclerViewExceptionLabel {

    public static String of(RecyclerView recyclerView) {
        return recyclerView.exceptionLabel();
    }
}

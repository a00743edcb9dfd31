/*
 * Stand-in for the data binding library's ObservableInt, which no registry here serves.
 * It holds only the member the app calls: get(), the int value.
 */
package android.databinding;

public class ObservableInt {
    private int value;

    public int get() {
        // Always 0 here, since nothing sets it; the library's class also has set.
        return value;
    }
}

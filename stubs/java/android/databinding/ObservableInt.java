/*
 * Stand-in for the data binding library's ObservableInt, which no registry here serves.
 * It holds only the member the app reads: the int value, as field a.
 */
package android.databinding;

public class ObservableInt {
    public int a;
}

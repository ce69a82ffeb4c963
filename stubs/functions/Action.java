// Stand-in for Kotlin's Function0 as AndroidX's back callback uses it.
package functions;

public interface Action {
    void invoke();
}

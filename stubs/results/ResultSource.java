// Stand-in for a library result holder completed after an intent is handled.
package results;

public interface ResultSource {
    void setResult(Object result);
}

// Stand-in for Firebase components' Qualified<Executor> key.
package injection;

public class ExecutorQualifier {
}

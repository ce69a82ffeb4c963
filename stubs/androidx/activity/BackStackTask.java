// Stand-in for an AndroidX activity/fragment task run after a back-stack transition.
package androidx.activity;

public class BackStackTask implements Runnable {
    public BackStackTask(int kind, Object target) {
    }

    @Override
    public void run() {
    }
}

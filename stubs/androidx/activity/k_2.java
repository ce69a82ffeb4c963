// Stand-in for an AndroidX activity/fragment task run after a back-stack transition.
package androidx.activity;

public class k_2 implements Runnable {
    public k_2(int kind, Object target) {
    }

    @Override
    public void run() {
    }
}

package app.talvirix.mvp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app as a new process, with the backend stand-in, and stops the stand-in after. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
  protected AppHost host;

  @Before
  public void launch() throws Exception {
    host = new AppHost().launch();
  }

  @After
  public void stopHost() {
    host.stop();
  }
}

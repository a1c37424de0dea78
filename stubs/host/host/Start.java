/*
 * The start command's launcher, written for this project: runs the app under Robolectric, the
 * stand-in for its Android host (see HostSession), against the web stand-ins of WebStandIns.
 * Options: --prefer-location CITY turns "use my location" off and asks for CITY's weather.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {

  private Start() {}

  public static void main(String[] args) {
    for (int i = 0; i + 1 < args.length; i += 2) {
      System.setProperty("start." + args[i].replaceFirst("^--", ""), args[i + 1]);
    }
    Result result = new JUnitCore().run(HostSession.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}

package net.fenmeno.watch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * THE START (stand-in for a device and the page): launches MainActivity under Robolectric with
 * the Twitch stand-in, then reads standard input. A JSON line is a page call
 * ({"plugin":"Watch","method":"...","options":{...}}); a line beginning with ! is something the
 * device or the user does (see Host.input). Arguments: [ACTION [data] [extra=value ...]].
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.setProperty("start.args", String.join("\u0001", args));
    // Robolectric prints each broadcast's matching receivers ("Intent = ..."): not the device's output.
    java.io.PrintStream err = System.err;
    System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
      private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
      @Override public synchronized void write(int b) {
        line.write(b);
        if (b != '\n') return;
        if (!line.toString().startsWith("Intent = ")) err.print(line);
        line.reset();
      }
    }, true));
    Result r = new JUnitCore().run(Start.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String a = System.getProperty("start.args", "");
    // The device's own handler, before the app's: an uncaught exception ends the app, and the session goes on.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      System.out.println("crash " + t.getName() + " " + e);
      Host.crashed = true;
    });
    Host h = Host.launch(Host.intent(a.isEmpty() ? Arrays.asList() : Arrays.asList(a.split("\u0001"))), System.out::println);
    System.out.println("ready");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      try { h.input(line); } catch (Exception e) { System.out.println("error " + e); }
    }
    h.close();
  }
}

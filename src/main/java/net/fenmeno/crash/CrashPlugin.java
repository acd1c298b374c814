package net.fenmeno.crash;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Crash reports: an uncaught exception is written to a file before the previous handler runs,
 * and the page takes the report once on its next start.
 */
@CapacitorPlugin(name = "Crash")
public class CrashPlugin extends Plugin {
  static final String FILE = "crash.txt";

  @Override
  public void load() {
    File f = new File(getContext().getFilesDir(), FILE);
    Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      StringWriter sw = new StringWriter();
      sw.append(new Date().toString()).append('\n').append("thread ").append(t.getName()).append('\n');
      e.printStackTrace(new PrintWriter(sw));
      try (FileOutputStream o = new FileOutputStream(f)) { o.write(sw.toString().getBytes(StandardCharsets.UTF_8)); }
      catch (Exception ignored) {}
      if (prev != null) prev.uncaughtException(t, e);
    });
  }

  /** The recorded crash, once; report is null when there is none. */
  @PluginMethod
  public void take(PluginCall call) {
    File f = new File(getContext().getFilesDir(), FILE);
    String report = null;
    if (f.isFile()) {
      try (FileInputStream in = new FileInputStream(f)) { report = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
      catch (Exception ignored) {}
      f.delete();
    }
    JSObject o = new JSObject();
    o.put("report", report);
    call.resolve(o);
  }
}

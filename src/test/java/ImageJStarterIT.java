import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the built starter beside the real ij.jar, as users do, and reads the command of the ImageJ it starts. */
class ImageJStarterIT {

  @TempDir Path tmp;
  String out, err;
  Path workDir;

  /** An ImageJ folder whose path has a space and a plus, with the built jar and ij.jar but no lib/. */
  Path folder() throws Exception {
    Path dir = Files.createDirectories(tmp.resolve("Image J+"));
    for (String jar : new String[] {"ImageJStarter.jar", "ij.jar"}) {
      Files.copy(Path.of("target", jar), dir.resolve(jar));
    }
    return dir;
  }

  /** Starts the starter from another folder, waits for ImageJ, ends it and returns its command line. */
  List<String> start(Path dir) throws Exception {
    Path outFile = tmp.resolve("out.txt"), errFile = tmp.resolve("err.txt");
    ProcessBuilder builder = new ProcessBuilder("java", "-jar", dir.resolve("ImageJStarter.jar").toString())
        .directory(tmp.toFile()).redirectOutput(outFile.toFile()).redirectError(errFile.toFile());
    // without a display ImageJ throws HeadlessException at once, and stays alive
    builder.environment().remove("DISPLAY");
    Process starter = builder.start();
    try {
      long end = System.currentTimeMillis() + 60000;
      while (!(err = Files.readString(errFile)).contains("HeadlessException")) {
        assertTrue(starter.isAlive() && System.currentTimeMillis() < end, "no ImageJ: " + err);
        Thread.sleep(100);
      }
      ProcessHandle imageJ = starter.children().findFirst().orElseThrow();
      workDir = Files.readSymbolicLink(Path.of("/proc", imageJ.pid() + "", "cwd"));
      List<String> command = new ArrayList<>(List.of(Path.of(imageJ.info().command().get()).getFileName().toString()));
      command.addAll(Arrays.asList(imageJ.info().arguments().get()));
      // once ImageJ ends, the starter relays the rest of its output and ends too
      imageJ.destroy();
      assertTrue(starter.waitFor(60, TimeUnit.SECONDS), "the starter outlived ImageJ");
      out = Files.readString(outFile);
      err = Files.readString(errFile);
      return command;
    } finally {
      starter.descendants().forEach(ProcessHandle::destroyForcibly);
      starter.destroyForcibly().waitFor();
    }
  }

  @Test
  void startsImageJFromTheJarsFolderAndRelaysItsOutput() throws Exception {
    Path dir = folder();
    // --show-version has ImageJ's java print its version on stdout
    Files.writeString(dir.resolve("starter.properties"), "memory=--show-version\n");
    assertEquals(List.of("java", "--show-version", "-cp", dir + "/ij.jar:" + dir + "/plugins:", "ij.ImageJ"), start(dir));
    assertEquals(dir, workDir);
    assertTrue(out.contains("BASEDIR:" + dir + "/"), out);
    assertTrue(out.contains("Runtime Environment"), out);
    assertTrue(err.contains("java.awt.HeadlessException"), err);
  }

  @Test
  void addsEveryJarUnderLibInPathOrder() throws Exception {
    Path dir = folder();
    for (String file : new String[] {"z.jar", "deep/deeper/c.jar", "notes.txt", "deep/B.JAR", "a.jar"}) {
      Files.createDirectories(dir.resolve("lib/" + file).getParent());
      Files.createFile(dir.resolve("lib/" + file));
    }
    Files.createSymbolicLink(dir.resolve("lib/deep/broken.jar"), Path.of("nowhere"));
    List<String> jars = List.of("a.jar", "deep/B.JAR", "deep/deeper/c.jar", "z.jar").stream().map(jar -> dir + "/lib/" + jar).toList();
    assertEquals(dir + "/ij.jar:" + dir + "/plugins:" + String.join(":", jars) + ":", start(dir).get(3));
    assertEquals(jars.stream().map(jar -> "add: " + jar).toList(),
        out.lines().filter(line -> line.startsWith("add: ")).toList());
  }

  @Test
  void takesTheHeapLimitFromStarterPropertiesOr512m() throws Exception {
    Path dir = folder();
    Files.writeString(dir.resolve("starter.properties"), "memory=-Xmx300m\n");
    assertEquals("-Xmx300m", start(dir).get(1));
    assertFalse(err.contains("FileNotFoundException"), err);
    Files.delete(dir.resolve("starter.properties"));
    assertEquals("-Xmx512m", start(dir).get(1));
    assertTrue(err.contains("FileNotFoundException"), err);
  }
}

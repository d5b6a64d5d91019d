package com.quariria.spark

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Starts jobs the way a user does: ./run.sh with the main class and its arguments, in a
 * working directory of the test's own, each in a JVM of its own.
 */
object JobRunner {
  val root: File = new File(".").getAbsoluteFile

  def tempDir(): File = Files.createTempDirectory("job").toFile

  def write(dir: File, name: String, text: String): File = {
    val f = new File(dir, name)
    f.getParentFile.mkdirs()
    Files.write(f.toPath, text.getBytes(StandardCharsets.UTF_8))
    f
  }

  def read(f: File): String = new String(Files.readAllBytes(f.toPath), StandardCharsets.UTF_8)

  /** All part files of a Spark output folder, as lines. */
  def parts(dir: File): Seq[String] =
    dir.listFiles().filter(_.getName.startsWith("part-")).sortBy(_.getName).flatMap(f => read(f).split("\n")).filter(_.nonEmpty)

  /** Starts run.sh in dir; stdout goes to dir/stdout.log, stderr to dir/stderr.log. */
  def start(dir: File, args: String*): Process =
    new ProcessBuilder((new File(root, "run.sh").getPath +: args): _*).directory(dir)
      .redirectOutput(new File(dir, "stdout.log")).redirectError(new File(dir, "stderr.log")).start()

  /** Runs run.sh in dir to its end, at most timeoutSeconds; returns the exit code and stdout. */
  def run(dir: File, timeoutSeconds: Int, args: String*): (Int, String) = {
    val p = start(dir, args: _*)
    if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
      p.destroyForcibly()
      throw new AssertionError(s"${args.mkString(" ")} did not end within $timeoutSeconds s")
    }
    (p.exitValue(), read(new File(dir, "stdout.log")))
  }
}

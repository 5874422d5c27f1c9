package com.skt.metis

import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import scala.collection.JavaConverters._
import scala.io.Source

import org.junit.Assert.assertTrue

/**
 * Starts a program's main in a JVM of its own, with the tests' classpath and --add-opens flags:
 * such a main builds and stops its own SparkContext, which the shared session can't stand beside.
 */
object ForkedJvm {

  /** Returns the exit code and the output lines. */
  def run(mainClass: String, args: String*): (Int, Seq[String]) = {
    val javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
    val opens = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.filter(_.startsWith("--add-opens"))
    val log = File.createTempFile("forked", ".log")
    val cmd = Seq(javaBin) ++ opens ++ Seq("-cp", cp, mainClass) ++ args
    val p = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).redirectOutput(log).start()
    assertTrue("timed out", p.waitFor(180, TimeUnit.SECONDS))
    val output = Source.fromFile(log).getLines().toList
    log.delete()
    (p.exitValue, output)
  }
}

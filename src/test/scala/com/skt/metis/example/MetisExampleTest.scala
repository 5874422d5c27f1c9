package com.skt.metis.example

import org.junit.Assert._
import org.junit.Test

import com.skt.metis.ForkedJvm

class MetisExampleTest {

  @Test def exampleShowsCorrelationAndClusters(): Unit = {
    // The example stops its session, so it runs in a JVM of its own.
    val (exit, output) = ForkedJvm.run(MetisExample.getClass.getName.stripSuffix("$"))
    val text = output.mkString("\n")
    assertEquals(text, 0, exit)
    assertTrue(text, text.contains("[correlation, 0.999"))
    assertTrue(text, text.contains("[a1, a2, a3]") && text.contains("[b1, b2, b3]"))
  }
}

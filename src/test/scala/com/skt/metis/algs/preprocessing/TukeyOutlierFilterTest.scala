package com.skt.metis.algs.preprocessing

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.Test

class TukeyOutlierFilterTest {

  private def seqs(lengths: Int*): Array[Array[Double]] = lengths.map(n => Array.fill(n)(1.0)).toArray

  @Test def findsTheSequenceOfOutlyingLength(): Unit = {
    // sorted lengths 2 10 10 10 10 11 11 12: Q1 = 10, Q3 = 11, so the fence at scale 1.5 is [8.5, 12.5]
    assertEquals(Seq(3), TukeyOutlierFilter.getOutliersIndex(seqs(10, 11, 10, 2, 12, 10, 11, 10), 1.5).asScala.map(_.toInt))
    // long side too: Q1 = 10, Q3 = 12, fence [7, 15]
    assertEquals(Seq(7), TukeyOutlierFilter.getOutliersIndex(seqs(10, 10, 11, 10, 12, 11, 10, 30), 1.5).asScala.map(_.toInt))
  }

  @Test def boundsAreKeptAndFewerThanThreeGiveNone(): Unit = {
    // scale 0: the fence is [Q1, Q3] = [10, 11]; lengths on it stay, 9 and 12 are out
    assertEquals(Seq(0, 7), TukeyOutlierFilter.getOutliersIndex(seqs(9, 10, 10, 10, 11, 11, 11, 12), 0).asScala.map(_.toInt))
    assertTrue(TukeyOutlierFilter.getOutliersIndex(seqs(1, 100), 1.5).isEmpty)
  }
}

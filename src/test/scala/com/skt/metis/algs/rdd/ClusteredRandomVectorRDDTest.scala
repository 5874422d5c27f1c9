/*
 * Builds a ClusteredRandomVectorRDD of 601 two-dimensional points in 6 clusters over 3 partitions
 * and checks the count, vector sizes and partitions. It then rounds each coordinate to the nearest
 * multiple of 50 to recover the six grid centres.
 */
package com.skt.metis.algs.rdd

import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession

class ClusteredRandomVectorRDDTest {

  @Test def pointsGatherAroundNumClustersCentres(): Unit = {
    val rdd = new ClusteredRandomVectorRDD(SparkTestSession.spark.sparkContext, 601, 2, 6, 3)
    val points = rdd.collect()
    assertEquals(3, rdd.partitions.length)
    assertEquals(601, points.length)
    assertTrue(points.forall(_.size == 2))
    // Centres sit 50 apart on a 2 x 3 grid (6 = 2 * 3) with unit noise around them.
    val centres = points.map(p => p.toArray.map(v => math.round(v / 50.0))).map(_.toSeq).distinct
    assertEquals(6, centres.length)
    assertEquals(Set(1L, 2L), centres.map(_(0)).toSet)
    assertEquals(Set(1L, 2L, 3L), centres.map(_(1)).toSet)
  }
}

package com.skt.metis.algs.clustering

import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.regression.LabeledPoint
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark

class DBSCANTest {
  private val sc = spark.sparkContext

  // three blobs of 30 points (spread 0.3) around (0,0), (10,0), (0,10), plus three far points
  private val centers = Seq((0.0, 0.0), (10.0, 0.0), (0.0, 10.0))
  private val blobs: Seq[Vector] = {
    val rnd = new scala.util.Random(7)
    for ((cx, cy) <- centers; _ <- 0 until 30)
      yield Vectors.dense(cx + 0.3 * rnd.nextGaussian(), cy + 0.3 * rnd.nextGaussian())
  }
  private val far: Seq[Vector] = Seq(Vectors.dense(25, 25), Vectors.dense(-20, 15), Vectors.dense(20, -20))

  @Test def trainFindsThreeBlobsAndNoise(): Unit = {
    val model = new DBSCAN(1.0, 4).train(sc.parallelize(blobs ++ far, 2))
    assertEquals(3, model.totalClusters)
    val labels = model.clusteredPoints.collect().map { case (c, v) => (v.toArray.toSeq, c) }.toMap
    assertEquals(blobs.size + far.size, labels.size)
    far.foreach(v => assertEquals(-1, labels(v.toArray.toSeq)))
    // each blob is one cluster, and the three blobs get three distinct ids
    val ids = blobs.grouped(30).map(_.map(v => labels(v.toArray.toSeq)).toSet).toSeq
    ids.foreach(s => assertTrue(s.size == 1 && s.head >= 0))
    assertEquals(3, ids.flatten.toSet.size)
  }

  @Test def trainKeepsTheExtremePointsAtALargeEpsilon(): Unit = {
    // the blobs 20 times larger, with epsilon 20: every point, the column extremes too, comes back once
    val scaled = blobs.map(v => Vectors.dense(v.toArray.map(_ * 20)))
    val model = new DBSCAN(20.0, 4).train(sc.parallelize(scaled, 2))
    assertEquals(3, model.totalClusters)
    assertEquals(scaled.size.toLong, model.clusteredPoints.count())
  }

  @Test def estimatedEpsilonHasTheBlobScale(): Unit = {
    val eps = DBSCANUtils.estimateProperEpsilon(sc.parallelize(blobs ++ far, 2), 4, 1.0)
    // the 4th nearest within a blob: sampled copies bring it down to about 0.01, far under the blob spacing
    assertTrue(s"eps = $eps", eps > 0 && eps < 0.5)
    // groups of four points 10 apart: whatever the sample, the 12th nearest lies in another group
    val groups = for (g <- 0 until 25; k <- 0 until 4) yield Vectors.dense(10.0 * g + 0.01 * k)
    (0 until 6).foreach { _ =>
      val groupEps = DBSCANUtils.estimateProperEpsilon(sc.parallelize(groups, 2), 12, 0.4)
      assertTrue(s"eps = $groupEps", groupEps >= 9)
    }
    // a sample of fewer than minPts + 1 points measures by its farthest distances
    val fewEps = DBSCANUtils.estimateProperEpsilon(sc.parallelize(groups, 2), 200, 1.0)
    assertTrue(s"eps = $fewEps", fewEps > 119 && fewEps < 241)
  }

  @Test def localTrainClustersAlone(): Unit = {
    val pts = Seq((0.0, 0.0), (0.5, 0.0), (0.0, 0.5), (5.0, 5.0), (5.5, 5.0), (5.0, 5.5), (20.0, 20.0))
      .zipWithIndex.map { case ((x, y), i) => new LabeledPoint(i, Vectors.dense(x, y)) }
    val model = new LocalDBSCAN(1.0, 3).train(pts)
    assertEquals(2, model.totalClusters)
    val byId = model.clusteredPoints.map(p => (p.label, p.clusterId)).toMap
    assertEquals(Set(0), Set(0L, 1L, 2L).map(byId))
    assertEquals(Set(1), Set(3L, 4L, 5L).map(byId))
    assertEquals(-1, byId(6L))
    assertTrue(model.clusteredPoints.filter(_.clusterId >= 0).forall(_.pointType == DBSCAN.PointType.Core))

    // point 0 is met first as noise, then reached from core point 1: it comes back once, as a border
    val later = Seq((0.0, 0.0), (0.9, 0.0), (1.4, 0.0), (0.9, 0.5), (1.4, 0.5))
      .zipWithIndex.map { case ((x, y), i) => new LabeledPoint(i, Vectors.dense(x, y)) }
    val joined = new LocalDBSCAN(1.0, 3).train(later).clusteredPoints
    assertEquals(5, joined.size)
    assertEquals(Seq((0, DBSCAN.PointType.Border)), joined.filter(_.label == 0L).map(p => (p.clusterId, p.pointType)))
  }
}

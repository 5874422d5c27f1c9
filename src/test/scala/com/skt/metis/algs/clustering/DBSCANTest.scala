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

  @Test def estimatedEpsilonHasTheBlobScale(): Unit = {
    val eps = DBSCANUtils.estimateProperEpsilon(sc.parallelize(blobs ++ far, 2), 4, 1.0)
    assertTrue(s"eps = $eps", eps > 0.05 && eps < 2.0)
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
  }
}

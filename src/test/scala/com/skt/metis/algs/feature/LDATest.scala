package com.skt.metis.algs.feature

import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.linalg.distributed.{IndexedRow, IndexedRowMatrix}
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark

class LDATest {

  // three classes (labels 7, 3, 9) in 3-D whose means differ along dims 0 and 1 only;
  // dim 2 is wide noise. X holds the features as rows and the points as columns.
  @Test def computeSeparatesThreeClasses(): Unit = {
    val sc = spark.sparkContext
    val rnd = new scala.util.Random(3)
    val means = Map(7 -> Array(0.0, 0.0), 3 -> Array(4.0, 0.0), 9 -> Array(0.0, 4.0))
    val labels = Array.tabulate(45)(i => Seq(7, 3, 9)(i % 3))
    val points = labels.map { l =>
      Array(means(l)(0) + 0.5 * rnd.nextGaussian(), means(l)(1) + 0.5 * rnd.nextGaussian(), 10 * rnd.nextGaussian())
    }
    val X = new IndexedRowMatrix(sc.parallelize(
      (0 until 3).map(f => IndexedRow(f, Vectors.dense(points.map(_(f)))))))

    val result = LinearDiscriminantAnalysis.compute(sc, X, labels, 2)
    assertEquals(2, result.k0)
    val W = result.W.rows.collect().sortBy(_.index).map(_.vector.toArray)
    assertEquals(3, W.length)
    val projected = points.map(p => Array.tabulate(2)(j => (0 until 3).map(f => p(f) * W(f)(j)).sum))
    // nearest projected class mean gives back every label
    val centers = labels.distinct.map { l =>
      val ps = projected.zip(labels).filter(_._2 == l).map(_._1)
      l -> Array.tabulate(2)(j => ps.map(_(j)).sum / ps.length)
    }
    projected.zip(labels).foreach { case (p, l) =>
      val nearest = centers.minBy { case (_, c) => (0 until 2).map(j => math.pow(p(j) - c(j), 2)).sum }._1
      assertEquals(l, nearest)
    }
  }
}

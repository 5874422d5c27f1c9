package com.skt.metis.algs.feature

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV, norm}
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark

class IncrementalPCATest {

  // plane spanned by a and b through the origin of R^5; normals n1, n2, n3 complete the basis
  private val a = BDV(1.0, 1.0, 0.0, 0.0, 0.0) / math.sqrt(2)
  private val b = BDV(0.0, 0.0, 1.0, 0.0, 0.0)
  private val normals = Seq(BDV(1.0, -1.0, 0.0, 0.0, 0.0) / math.sqrt(2),
    BDV(0.0, 0.0, 0.0, 1.0, 0.0), BDV(0.0, 0.0, 0.0, 0.0, 1.0))

  // observations are the columns: 5 x m
  private def batch(m: Int, seed: Int): BDM[Double] = {
    val rnd = new scala.util.Random(seed)
    val cols = (0 until m).map { _ =>
      a * (3.0 + 4.0 * rnd.nextGaussian()) + b * (2.0 * rnd.nextGaussian()) +
        BDV.fill(5)(0.01 * rnd.nextGaussian())
    }
    BDM.horzcat(cols.map(_.toDenseMatrix.t): _*)
  }

  @Test def twoBatchesFindThePlane(): Unit = {
    val ipca = new IncrementalPCA(spark.sparkContext, 2)
    ipca.update(batch(20, 1))
    val pcs = ipca.update(batch(15, 2))
    assertEquals(35.0, ipca.n, 0.0)
    val rows = pcs.rows.collect().sortBy(_.index).map(_.vector.toArray)
    assertEquals(5, rows.length)
    for (j <- 0 until 2) {
      val pc = BDV(rows.map(_(j)))
      assertEquals(1.0, norm(pc), 1e-6)
      normals.foreach(nv => assertEquals(0.0, pc dot nv, 0.02))
    }
    // the wider spread lies along a, so the first component is a (up to sign)
    assertEquals(1.0, math.abs(BDV(rows.map(_(0))) dot a), 0.01)
  }
}

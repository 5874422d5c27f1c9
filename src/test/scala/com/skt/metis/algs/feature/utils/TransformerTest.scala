package com.skt.metis.algs.feature.utils

import org.apache.spark.mllib.linalg.Vectors
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark

class TransformerTest {

  @Test def binnedCountsCutsBelow(): Unit = {
    val v = Vectors.dense(1, 5, 2, 3, 12, 6, 8, 9, 2.5, 7, 10)
    // cuts 2.5, 6, 9; a value equal to a cut stays in the lower bin
    assertArrayEquals(Array(0, 1, 0, 1, 3, 1, 2, 2, 0, 2, 3), new Discretizer("binned", 3).transform(v))
    // the default instance bins at level 0: no cuts, one bin
    assertArrayEquals(Array.fill(11)(0), new Discretizer().transform(v))
  }

  @Test def categorizedAndGoodOrBad(): Unit = {
    val v = Vectors.dense(3, 1, 3, 2, 1)
    assertArrayEquals(Array(0, 1, 0, 2, 1), new Discretizer("cateogized", 0).transform(v))
    assertArrayEquals(Array(1, 0, 1, 0, 0), new Discretizer("goodorbad", 2.0).transform(v))
    // the RDD form transforms each vector alone
    val out = new Discretizer("goodorbad", 2.0).transform(spark.sparkContext.parallelize(Seq(v))).collect()
    assertArrayEquals(Array(1, 0, 1, 0, 0), out.head)
  }

  @Test def flatScalerDividesByLargestAbsolute(): Unit = {
    assertArrayEquals(Array(-1.0, 0.5), new Scaler("flat").transform(Vectors.dense(-4, 2)).toArray, 1e-12)
    assertArrayEquals(Array(0.25, -0.5, 1.0), new Scaler().transform(Vectors.dense(1, -2, 4)).toArray, 1e-12)
  }
}

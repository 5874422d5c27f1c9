package com.skt.metis.util

import breeze.linalg.{DenseMatrix => BDM, SparseVector => BSV, Vector => BV}
import org.apache.spark.mllib.linalg.{DenseMatrix, DenseVector, Matrix, SparseVector, Vector, Vectors}

/**
 * Conversions between MLlib and Breeze vectors and matrices (Spark's own are private to Spark).
 */
object BreezeUtils {

  def asBreeze(v: Vector): BV[Double] = v match {
    case dv: DenseVector => new breeze.linalg.DenseVector[Double](dv.values)
    case sv: SparseVector => new BSV[Double](sv.indices, sv.values, sv.size)
  }

  def fromBreeze(bv: BV[Double]): Vector = bv match {
    case sv: BSV[Double] => Vectors.sparse(sv.length, sv.activeIterator.toSeq)
    case _ => Vectors.dense(bv.toArray)
  }

  /** Breeze and MLlib both store matrices column by column. */
  def fromBreeze(bm: BDM[Double]): Matrix = new DenseMatrix(bm.rows, bm.cols, bm.toArray)
}

/*
 * Dense linear algebra over Spark IndexedRowMatrix values: SVD-based inversion, transpose,
 * multiplication, horizontal concatenation, row sums and means, scaling, linear combination,
 * column selection, trace, Frobenius norm, and a tall-skinny QR wrapper. Most operations turn a
 * matrix into (row index, vector) pairs with unpackIndexedRowMatrixToTupleRDD, then join,
 * cartesian or group those pairs and rebuild IndexedRows, so row indices carry through. The cached
 * flag only decides whether the result RDD is cached, while multiply caches its result regardless.
 * inverse builds on transpose, scaleColumns and multiply.
 */
package com.skt.metis.util

import org.apache.spark.mllib.linalg._
import org.apache.spark.mllib.linalg.distributed.{IndexedRow, IndexedRowMatrix, RowMatrix}
import org.apache.spark.rdd.RDD
import breeze.linalg.{min, sum}
import breeze.numerics.sqrt

import com.skt.metis.util.BreezeUtils._
import com.skt.metis.util.MatrixUtils._

object LinAlgUtils {

  /**
   * Builds V * diag(1/s) * U^T from the SVD of A, e.g. s = [4, 2] gives invS = [0.25, 0.5].
   * computeSVD may return fewer than n singular values when some are numerically zero; without
   * pseudo that fails the check, and with pseudo the narrower U and V give the pseudo-inverse over
   * the kept values.
   */
  def inverse(A : IndexedRowMatrix, pseudo : Boolean
    = false) : IndexedRowMatrix = {

    require(A.numCols() == A.numRows(), "A should be a square matrix")
    require(A.numCols() > 0, "Input matrix should have at least one column")

    val n = A.numCols().toInt
    // U is needed because its transpose is the right-hand factor of the product.
    val svd = A.computeSVD(n, computeU = true)

    // check singularity
    require(svd.s.size == n || pseudo, "Matrix should be invertible. For a" +
      " singular matrix, the pseudo-inverse can be computed with pseudo=true")

    val U = svd.U
    val V = svd.V
    val invS = svd.s.toArray.map(math.pow(_, -1))

    // V is a local matrix, so it is distributed with A's SparkContext; scaling column j by invS(j)
    // forms V * diag(1/s) before multiplying by U^T.
    multiply(scaleColumns(matrixToIndexedRowMatrix(V, A.rows.sparkContext),
      invS), transpose(U))
  }

  /**
   * Rows are paired by index through an inner join, so an index present in only one matrix is
   * dropped; e.g. row [1, 2] of A and row [3] of B become [1, 2, 3].
   */
  def horzconcat(A : IndexedRowMatrix, B : IndexedRowMatrix, cached :
  Boolean = false) : IndexedRowMatrix = {

    require(A.numRows() == B.numRows(), "# of rows of A and B should be the" +
      " same")

    val values_A = unpackIndexedRowMatrixToTupleRDD(A)
    val values_B = unpackIndexedRowMatrixToTupleRDD(B)
    val rows = values_A.join(values_B).mapPartitions({ iter =>
      iter.map {
        case (idx, (v_A, v_B)) =>
          new IndexedRow(idx, Vectors.dense(v_A.toArray ++ v_B.toArray))
      }
    }, preservesPartitioning = true)

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  /**
   * Each element is keyed by its column index, then grouped so each group becomes one result row.
   * E.g. rows 0 = [1, 2] and 1 = [3, 4] emit (0,(0,1)), (1,(0,2)), (0,(1,3)), (1,(1,4)), giving
   * rows [1, 3] and [2, 4].
   */
  def transpose(A : IndexedRowMatrix, cached : Boolean = false)
  : IndexedRowMatrix = {

    require(A.numCols() > 0, "Input matrix should have at least one column")
    // Row indices become array positions in the result, so the row count must fit in an Int.
    require(A.numRows() < Int.MaxValue, "Number of rows should be less than" +
      " " + Int.MaxValue + ".")

    val numResultCols = A.numRows().toInt

    val unpacked = A.rows.mapPartitions({ iter =>
      iter.flatMap{ row =>
        row.vector.toArray.zipWithIndex.map{ case (elem, colIdx) =>
          (colIdx, (row.index, elem))
        }
      }
    })

    val rows = unpacked.groupByKey().mapPartitions({ iter =>
      iter.map { case (rowIdx, valueIter) =>
        // Each result row has length numRows; positions with no contributing row stay 0.0, and a
        // row index at or above numRows would fall outside this array.
        val result = new Array[Double](numResultCols)
        valueIter.foreach{ case (col, value) =>
          result(col.toInt) = value
        }
        new IndexedRow(rowIdx, Vectors.dense(result))
      }
    }, preservesPartitioning = true)

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  /**
   * Transposes B so each of its columns is a row, pairs every row of A with every column of B via
   * cartesian, and each dot product becomes entry (rowIdx, colIdx). The pair count is rows(A)
   * times cols(B).
   */
  def multiply(A : IndexedRowMatrix, B : IndexedRowMatrix) : IndexedRowMatrix
  = {

    require(A.numCols() == B.numRows(), "(# of columns of A) == (# of rows of" +
      " B)")
    require(A.numCols() > 0 && B.numCols() > 0, "Input matrices should have at" +
      " least one column")

    val numResultCols = B.numCols().toInt

    val values_A = unpackIndexedRowMatrixToTupleRDD(A)
    val values_B = unpackIndexedRowMatrixToTupleRDD(transpose(B))

    val elems = values_A.cartesian(values_B).mapPartitions({ iter =>
      iter.map { case ((rowIdx, v_A), (colIdx, v_B)) =>
        val brzA = asBreeze(v_A)
        val brzB = asBreeze(v_B)
        (rowIdx, (colIdx, brzA.dot(brzB)))
      }
    }, preservesPartitioning = true)

      // Entries are regrouped by row index into dense rows; caching keeps later actions from
      // rerunning the cartesian product.
      val rows = elems.groupByKey().mapPartitions({ iter =>
        iter.map { case (rowIdx, valueIter) =>
          val result = new Array[Double](numResultCols)
          valueIter.foreach{ case (col, value) =>
            result(col.toInt) = value
          }
          new IndexedRow(rowIdx, Vectors.dense(result))
        }
      }).cache()

    new IndexedRowMatrix(rows)
  }

  /**
   * Each row collapses to a one-element vector holding its sum times w, e.g. [1, 2, 3] with w =
   * 0.5 gives [3.0].
   */
  def scaledSumRows(A : IndexedRowMatrix, w : Double, cached : Boolean =
  false) : IndexedRowMatrix = {

    require(A.numCols() > 0, "Input matrix should have at least one column")

    val rows = A.rows.mapPartitions({ iter =>
      iter.map { row =>
        val brzVector = asBreeze(row.vector)
        val brzResult = sum(brzVector) * w
        new IndexedRow(row.index, Vectors.dense(brzResult))
      }
    }, preservesPartitioning = true)

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  def sumEachRow(A : IndexedRowMatrix, cached : Boolean = false) : IndexedRowMatrix = {
    scaledSumRows(A, 1.0, cached)
  }

  def meanEachRow(A : IndexedRowMatrix, cached : Boolean = false) : IndexedRowMatrix = {
    // The mean is the sum scaled by 1 / numCols, a Double since numCols is a Long.
    scaledSumRows(A, 1.0 / A.numCols(), cached)
  }

  /**
   * Subtracts c's single entry for row i from every element of row i of A, matched by row index,
   * e.g. [5, 7] with [2] gives [3, 5].
   */
  def subtractForCols(A : IndexedRowMatrix, c : IndexedRowMatrix, cached :
  Boolean = false) : IndexedRowMatrix = {

    require(c.numCols() == 1,  "(# of columns of A) == 1")
    require(c.numRows() == A.numRows(), "(# of rows of A) == (# of rows of c)")
    require(A.numCols() > 0, "Input matrix should have at least one column")

    val values_A = unpackIndexedRowMatrixToTupleRDD(A)
    val values_c = unpackIndexedRowMatrixToTupleRDD(c)

    val rows = values_A.join(values_c).mapPartitions({ iter =>
      iter.map { case (idx, (vector, value)) =>
        val brzVector = asBreeze(vector)
        new IndexedRow(idx, fromBreeze(brzVector - value(0)))
      }
    }, preservesPartitioning = true)

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  def scale(A : IndexedRowMatrix, w : Double, cached : Boolean = false) : IndexedRowMatrix = {

    val rows = A.rows.mapPartitions({ iter =>
      iter.map { row =>
        val brzVector = asBreeze(row.vector)
        // Only stored entries are multiplied, which suffices because implicit zeros stay zero.
        val brzResult = brzVector.mapActiveValues { elem =>
          elem * w
        }
        new IndexedRow(row.index, fromBreeze(brzResult))
      }
    })

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  def scaleColumns(A : IndexedRowMatrix, w : Array[Double], cached : Boolean =
  false) : IndexedRowMatrix = {

    require(A.numCols() == w.length, "(# of columns of A) == (size of w)")

    val rows = A.rows.mapPartitions({ iter =>
      iter.map { row =>
        // The result starts at zero, so positions not visited by foreachPair keep the zero that
        // their product would give; the output is always dense.
        val result = new Array[Double](row.vector.size)
        val brzVector = asBreeze(row.vector)
        brzVector.foreachPair { (i, v) =>
          result(i) = v * w(i)
        }
        new IndexedRow(row.index, Vectors.dense(result))
      }
    })

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  /**
   * Computes a*A + b*B row by row after joining on index; subtract and add are the cases b = -1
   * and b = 1.
   */
  def combineLinearly(A : IndexedRowMatrix, B : IndexedRowMatrix, a :
  Double, b : Double, cached : Boolean = false) : IndexedRowMatrix = {

    require((A.numRows() == B.numRows()) && (A.numCols() == B.numCols()),
      "A and B should have the same size")

    val values_A = unpackIndexedRowMatrixToTupleRDD(A)
    val values_B = unpackIndexedRowMatrixToTupleRDD(B)

    val rows = values_A.join(values_B).mapPartitions({ iter =>
      iter.map { case (rowIdx, (v_A, v_B)) =>
        val brzA = asBreeze(v_A)
        val brzB = asBreeze(v_B)
        new IndexedRow(rowIdx, fromBreeze((brzA :* a) + (brzB :* b)))
      }
    }, preservesPartitioning = true)

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  def subtract(A : IndexedRowMatrix, B : IndexedRowMatrix) : IndexedRowMatrix = {
    require((A.numRows() == B.numRows()) && (A.numCols() == B.numCols()),
      "A and B should have the same size")
    combineLinearly(A, B, 1.0, -1.0)
  }

  def add(A : IndexedRowMatrix, B : IndexedRowMatrix) : IndexedRowMatrix = {
    require((A.numRows() == B.numRows()) && (A.numCols() == B.numCols()),
      "A and B should have the same size")
    combineLinearly(A, B, 1.0, 1.0)
  }

  /**
   * Copies the listed columns in the order given, and repeats allowed, e.g. c = [2, 0] on [10, 20,
   * 30] gives [30, 10].
   */
  def extractCols(A : IndexedRowMatrix, c : Array[Int], cached : Boolean =
  false) : IndexedRowMatrix = {

    require((A.numCols() > 0) && (c.length > 0), "Input matrix should have at" +
      " least one column and input array should have at least one element")
    require(c.min >= 0 && c.max < A.numCols(), "every element of c should be" +
      " between 0 and (# of columns of A)")

    val rows = A.rows.mapPartitions({ iter =>
      iter.map { row =>
        val values = row.vector.toArray
        new IndexedRow(row.index, Vectors.dense(c.map(values(_))))
      }
    }, preservesPartitioning = true)

    if (cached) {
      new IndexedRowMatrix(rows.cache())
    } else {
      new IndexedRowMatrix(rows)
    }
  }

  def extractCols(A : IndexedRowMatrix, i : Int) : IndexedRowMatrix = {
    extractCols(A, Array[Int](i))
  }

  /**
   * Keeps rows whose index lies within the column range and adds each row's element at its own
   * index, so a non-square matrix sums its leading diagonal, absent rows add nothing, and an empty
   * matrix gives 0.0.
   */
  def trace(A : IndexedRowMatrix) : Double = {

    val numCols = A.numCols()

    A.rows.filter{ row =>
      row.index < numCols
    }.map { row =>
      row.vector(row.index.toInt)
    }.treeAggregate(0.0)(
      seqOp = (c, v) => c + v,
      combOp = (c1, c2) => c1 + c2)
  }

  /**
   * Adds each row's dot product with itself and takes the square root, e.g. a single row [3, 4]
   * gives 25 and then 5.
   */
  def frobeniusNorm(A : IndexedRowMatrix) : Double = {

    val frobeniusSquared = A.rows.mapPartitions({ iter =>
      iter.map { row =>
        val brzVector = asBreeze(row.vector)
        brzVector.dot(brzVector)
      }
    }, preservesPartitioning = true).treeAggregate(0.0)(
      seqOp = (c, v) => c + v,
      combOp = (c1, c2) => c1 + c2)

    sqrt(frobeniusSquared)
  }

  // coalesces the rows into at most defaultParallelism partitions before
  // computing the tall-skinny QR decomposition
  def tallSkinnyQRDecomposition(A : RowMatrix, computeQ :
  Boolean = true) : QRDecomposition[RowMatrix, Matrix] = {

    // Capping by the row count keeps a matrix with fewer rows than the default parallelism from
    // having more partitions than rows.
    val numPartitions = min(A.numRows().toInt, A.rows.sparkContext.defaultParallelism)

    new RowMatrix(A.rows.coalesce(numPartitions, shuffle = false).cache())
      .tallSkinnyQR(computeQ)
  }

  // pairs each row index with its row vector
  def unpackIndexedRowMatrixToTupleRDD(mat : IndexedRowMatrix) : RDD[(Long, Vector)] =
    // Keeping partitioning lets joins on these pairs reuse any existing layout of the rows.
    mat.rows.mapPartitions({ iter =>
      iter.map { row =>
        (row.index, row.vector)
      }
    }, preservesPartitioning = true)
}

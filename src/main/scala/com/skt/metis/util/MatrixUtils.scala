/*
 * Converts between local MLlib matrices, Breeze matrices, distributed RowMatrix and
 * IndexedRowMatrix, and plain arrays. Local matrices store values column-major, so conversions
 * either transpose or group the flat array by numRows to get columns. Distributed results come
 * from parallelizing rows.
 */
package com.skt.metis.util

import org.apache.spark.mllib.linalg.{Matrices, Matrix, Vectors, DenseVector}
import org.apache.spark.mllib.linalg.distributed.{RowMatrix, IndexedRow, IndexedRowMatrix}
import org.apache.spark.mllib.linalg.{DenseMatrix => SDM}
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession

object MatrixUtils {

  /** Transforms an dense array to a RowMatrix */
  def arrayToRowMatrix(data: Array[Double], numRows: Int, numCols: Int, spark: SparkSession): RowMatrix = {
    // data is read row-major: for [1,2,3,4,5,6] with 2 rows and 3 columns, the 3-by-2 column-major
    // matrix transposes to rows [1,2,3] and [4,5,6].
    val mat = Matrices.dense(numCols, numRows, data).transpose
    val rddVector = RDDUtils.matrixToRDD(mat, spark)
    new RowMatrix(rddVector)
  }

  def matrixToRowMatrix(mat: Matrix, spark: SparkSession): RowMatrix = {
    val rddVector = RDDUtils.matrixToRDD(mat, spark)
    new RowMatrix(rddVector)
  }

  def matrixToIndexedRowMatrix(mat: Matrix, spark: SparkContext): IndexedRowMatrix = {
    // Convert to IndexedRowMatrix to get indices
    val columns = mat.toArray.grouped(mat.numRows)
    // Grouping by numRows yields columns; transposing gives rows, and each row's position becomes
    // its index.
    val rows = columns.toSeq.transpose
    val vectors = rows.zipWithIndex.map(row => new IndexedRow(row._2, new DenseVector(row._1.toArray)))
    new IndexedRowMatrix(spark.parallelize(vectors))
  }

  /** Transforms a Breeze DenseMatrix to a RowMatrix */
  def breezeMatrixToRowMatrix(spark: SparkSession, BM: breeze.linalg.DenseMatrix[Double]): RowMatrix = {
    val rows = (0 until BM.rows) map (i => Vectors.dense((BM(i, ::).t).toArray))
    new RowMatrix(spark.sparkContext.parallelize(rows))
  }

  def rowMatToDenseMatrix(mat: RowMatrix): SDM = {
    // Collected rows concatenate row-major, so they fill a numCols-by-numRows column-major matrix
    // whose transpose has the original shape.
    new SDM(mat.numCols.toInt, mat.numRows.toInt, mat.rows.flatMap { v => v.toArray }.collect).transpose
  }

  def matToToDenseMatrix(mat: Matrix): SDM = {
    new SDM(mat.numRows, mat.numCols, mat.toArray)
  }

  def denseMatToArrayBuffer(matrix: SDM): scala.collection.mutable.Buffer[Array[Double]] = {
    // Each chunk is one column.
    val matrixItr = matrix.toArray.grouped(matrix.numRows)
    matrixItr.toBuffer
  }

  def matToArrayBuffer(matrix: Matrix): scala.collection.mutable.Buffer[Array[Double]] = {
    val matrixItr = matrix.toArray.grouped(matrix.numRows)
    matrixItr.toBuffer
  }
  def transpose(arr: Array[Array[Double]]): Array[Array[Double]] = {
  val matrix = new Array[Array[Double]](arr.head.length)
  for (i <- arr.head.indices)
    matrix(i) = arr.map{
      x => x(i)}
  matrix
}

}

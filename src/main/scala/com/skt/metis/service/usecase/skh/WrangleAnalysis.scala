package com.skt.metis.service.usecase.skh

import breeze.linalg.{DenseMatrix => BDM}
import breeze.stats.corrcoeff
import com.skt.metis.algs.preprocessing.FilterPivotMatrix._
import com.skt.metis.util.MatrixUtils
import org.apache.spark.SparkContext
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, Row}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

object WrangleAnalysis {

  /**
   * Find groups of highly correlated features by using correlation coefficient.
   *
   * @param dataset The training data is a set of rows of the pivot matrix.
   * @param print If true, will print the result of the computation.
   *
   * @return Groups of indices of highly correlated features, sorted by their first index.
   */
  def computeCorrelationIdx(
      dataset: RDD[LabeledPoint],
      print: Boolean = false): Array[Array[Int]] = {

    val nInstances = dataset.count().toInt
    val nFeatures = dataset.first().features.size

    // The transposed array holds one column per feature, so flattening it gives the column-major
    // order that the BDM constructor expects: nInstances rows by nFeatures columns.
    val dataArray = MatrixUtils.transpose(dataset.map(x => x.features.toArray).collect())
    val bmat = new BDM(nInstances, nFeatures, dataArray.flatten)

    // The diagonal is 1, so each feature's above-0.96 row normally contains its own index. Rows
    // sharing the same first index form one group, and only the first of those rows is kept.
    val coeff = corrcoeff(bmat)

    if (print) {
      println(coeff.data.grouped(nFeatures).toArray.deep.mkString("\n"))
    }

    (0 until nFeatures)
      .map(i => coeff(i, ::).t.toArray.zipWithIndex.filter(v => v._1 > 0.96).map(x => x._2)).toArray
      .groupBy(_ (0)).map(x => x._2.head).toArray.sortBy(_ (0))
  }

  /**
   *
   * @param dataset The training data is a set of rows of the pivot matrix.
   * @param print If true, will print the result of the computation.
   * @return Array of indices that should be filtered out.
   */
  def computeCorrelation(
      dataset: RDD[LabeledPoint],
      print: Boolean = false): Array[Int] = {

    val nInstances = dataset.count().toInt
    val nFeatures  = dataset.first().features.size

    val dataArray = MatrixUtils.transpose(dataset.map(x => x.features.toArray).collect())
    val bmat = new BDM(nInstances, nFeatures, dataArray.flatten)

    // Only groups of more than one row contribute, and the first index of each kept row is never
    // returned.
    val coeff = corrcoeff(bmat)

    if (print) {
      println(coeff.data.grouped(nFeatures).toArray.deep.mkString("\n"))
    }

    (0 until nFeatures)
      .map(i => coeff(i, ::).t.toArray.zipWithIndex.filter(v => v._1 > 0.96).map(x => x._2)).toArray
      .groupBy(_ (0)).filter(x => x._2.length > 1)
      .map(x => x._2.head.slice(1, x._2.length)).toArray.flatten.distinct
  }

  /**
   * Remove multicollinearity by using correlation coefficient.
   *
   * @param dataset The training data is a set of rows of the pivot matrix.
   *
   * @return Array of indices that should be filtered out.
   */
  def computeCorrelation(
      dataset: RDD[LabeledPoint],
      spark: SparkContext): Array[Int] = {

    val corrcoef = Statistics.corr(dataset.map(_.features))

    // The diagonal is left out by position, so a feature is returned when at least one other
    // feature correlates with it above 0.96, 1 included. Both members of such a pair are returned.
    MatrixUtils.matrixToIndexedRowMatrix(corrcoef, spark).rows
      .map(r => (r.index.toInt, r.vector.toArray.zipWithIndex.map { case (v, j) => if (v > 0.96 && j != r.index) 1 else 0 }.sum))
      .filter(x => x._2 >= 1).map(_._1).collect()
  }

  /**
   * Filter the sparse columns and rows, replace NaN values and remove constant columns.
   *
   * @param dataset The training data is a set of rows of the pivot matrix.
   * @param parameters The names of parameters.
   * @param threshold The threshold for identifying small numbers.
   *
   * @return The filtered dataset and parameter names.
   */
  def filterFSDataset(
      dataset: RDD[LabeledPoint],
      parameters: Array[String],
      threshold: Double = 1.0e-9): (RDD[LabeledPoint], Array[String]) = {

    val numOfSamples = dataset.count().toInt
    // first() below throws on an empty RDD, so this check also guards it.
    require(numOfSamples > 1, "The number of rows should be more than 1.")

    val numOfFeatures = dataset.first().features.size
    val numOfParametersNames = parameters.length
    require(numOfFeatures > 0 && numOfParametersNames > 0, "The number of features and names should be not empty.")

    val filterIdx1 = ArrayBuffer[Int]()
    val filterIdx2 = ArrayBuffer[Int]()
    val filterIdx3 = ArrayBuffer[Int]()
    val filterIdx4 = ArrayBuffer[Int]()
    val filterData =
      // The stages run in this order and each buffer records indices for its own stage. Thresholds
      // are truncated: for 100 samples and 40 features they are 50, 10 and 25.
      dataset
        .removeCols((numOfSamples * 0.5).toInt, filterIdx1)
        .removeRows((numOfFeatures * 0.25).toInt, filterIdx2)
        .removeCols((numOfSamples * 0.25).toInt, filterIdx3)
        .replaceNaNWithAverage
        .removeConstantCols(filterIdx4, threshold)

    require(filterData.count() > 1, "All rows were filtered out.")
    require(filterData.map(_.features).first().size > 0, "All features were filtered out.")

    val paramBuf = ArrayBuffer[String]()
    paramBuf ++= parameters
    // Each removal shifts later names left by one, so index i becomes i - j after j earlier
    // removals; for example, indices 2 and 5 remove positions 2 then 4. This assumes each buffer
    // is ascending and relative to the names left by the previous stage. filterIdx2 holds rows, so
    // it never touches names.
    filterIdx1.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }
    // filterIdx3 is relative to the columns left after filterIdx1, so it must be applied after it.
    filterIdx3.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }
    filterIdx4.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }

    (filterData, paramBuf.toArray)
  }

  /**
   * Filter the sparse columns and rows, replace NaN values and remove constant columns.
   *
   * @param dataset The training data is a set of rows of the pivot matrix.
   * @param parameters The names of parameters.
   * @param threshold The threshold for identifying small numbers.
   *
   * @return The filtered dataset and parameter names.
   */
  def filterFSKeyDataset(
      dataset: RDD[(String, LabeledPoint)],
      parameters: Array[String],
      threshold: Double = 1.0e-9): (RDD[(String, LabeledPoint)], Array[String]) = {

    val numOfSamples = dataset.count().toInt
    require(numOfSamples > 1, "The number of rows should be more than 1.")

    val numOfFeatures = dataset.first()._2.features.size
    val numOfParametersNames = parameters.length
    require(numOfFeatures > 0 && numOfParametersNames > 0, "The number of features and names should be not empty.")

    val filterIdx1 = ArrayBuffer[Int]()
    val filterIdx2 = ArrayBuffer[Int]()
    val filterIdx3 = ArrayBuffer[Int]()
    val filterIdx4 = ArrayBuffer[Int]()

    val filterData =
      dataset
        .removeCols((numOfSamples * 0.5).toInt, filterIdx1)
        .removeRows((numOfFeatures * 0.25).toInt, filterIdx2)
        .removeCols((numOfSamples * 0.25).toInt, filterIdx3)
        .replaceNaNWithAverage
        .removeConstantCols(filterIdx4, threshold)

    require(filterData.count() > 1, "All rows were filtered out.")
    require(filterData.map(_._2.features).first().size > 0, "All features were filtered out.")

    val paramBuf = ArrayBuffer[String]()
    paramBuf ++= parameters
    filterIdx1.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }
    filterIdx3.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }
    filterIdx4.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }

    (filterData.cache(), paramBuf.toArray)
  }

  /**
   * Filter the sparse columns and rows, replace NaN values and remove constant columns.
   *
   * @param dataset The training data is a set of rows of the pivot matrix.
   * @param parameters The names of parameters.
   *
   * @return The filtered dataset and parameter names.
   */
  def filterHTDataset(
      dataset: RDD[(String, Vector)],
      parameters: Array[String],
      percentageOfRows: Double,
      percentageOfCols: Double,
      isTraining: Boolean = true): (RDD[(String, Vector)], Array[String]) = {

    val numOfSamples = dataset.count().toInt
    // Scoring accepts a single row, while training needs at least two.
    if (isTraining)
      require(numOfSamples > 1, "The number of rows should be more than 1.")
    else
      require(numOfSamples > 0, "The number of rows should be more than zero.")

    val numOfFeatures = dataset.first()._2.size
    val numOfParametersNames = parameters.length
    require(numOfFeatures > 0 && numOfParametersNames > 0, "The number of features and names should be not empty.")

    val filterIdx1 = ArrayBuffer[Int]()
    val filterIdx2 = ArrayBuffer[Int]()
    val filterIdx3 = ArrayBuffer[Int]()
    val filterData =
      dataset
        .removeCols((numOfSamples * percentageOfRows).toInt, filterIdx1)
        .removeRows((numOfFeatures * percentageOfCols).toInt, filterIdx2)
        .replaceNaNWithAverage
        .removeConstantCols(filterIdx3)

    if (isTraining)
      require(filterData.count() > 1, "All rows were filtered out.")
    else
      require(filterData.count() > 0, "All rows were filtered out.")

    require(filterData.map(_._2).first().size > 0, "All features were filtered out.")

    val paramBuf = ArrayBuffer[String]()
    paramBuf ++= parameters
    filterIdx1.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }
    filterIdx3.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }

    (filterData, paramBuf.toArray)
  }

  /**
   * Filter the sparse columns and rows, replace NaN values and remove constant columns.
   *
   * @param dataset The training data is a set of rows of the pivot matrix.
   * @param parameters The names of parameters.
   *
   * @return The filtered dataset and parameter names.
   */
  def filterDGGDataset(
      dataset: RDD[(String, Vector, Int)],
      parameters: Array[String]): (RDD[(String, Vector, Int)], Array[String]) = {

    val numOfSamples = dataset.count().toInt
    require(numOfSamples > 1, "The number of rows should be more than 1.")

    val numOfFeatures = dataset.first()._2.size
    val numOfParametersNames = parameters.length
    require(numOfFeatures > 0 && numOfParametersNames > 0, "The number of features and names should be not empty.")

    val filterIdx1 = ArrayBuffer[Int]()
    val filterIdx2 = ArrayBuffer[Int]()
    val filterIdx3 = ArrayBuffer[Int]()
    val filterIdx4 = ArrayBuffer[Int]()

    val filterData =
      dataset
        .removeCols((numOfSamples * 0.5).toInt, filterIdx1)
        .removeRows((numOfFeatures * 0.25).toInt, filterIdx2)
        .removeCols((numOfSamples * 0.25).toInt, filterIdx3)
        .replaceNaNWithAverage
        .removeConstantCols(filterIdx4)

    require(filterData.count() > 1, "All rows were filtered out.")
    // At least two features must remain here, not just one.
    require(filterData.map(_._2).first().size > 1, "The number of features should be more than 1.")

    val paramBuf = ArrayBuffer[String]()
    paramBuf ++= parameters
    filterIdx1.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }
    filterIdx3.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }
    filterIdx4.zipWithIndex.foreach { case (i, j) => paramBuf.remove(i - j) }

    (filterData, paramBuf.toArray)
  }

  def mungeDGGDataset(dataset: Dataset[Row], groups: Array[Array[String]]): RDD[(String, Vector, Int, String)] = {

    // The getters below are positional, so this column order must match them. "values" must hold
    // doubles, and "index" and "step" must be strings.
    dataset.select("key", "index", "values", "step")
      .rdd.map { row =>

      val key = row.getString(0)
      val features = row.getAs[scala.collection.mutable.WrappedArray[Double]](2)
      val groupIdx = getGroupId(row.getString(1), groups)
      val step = row.getString(3)

      (key, Vectors.dense(features.toArray), groupIdx, step)

    }.cache()

  }

  private def getGroupId(
      name: String,
      groups: Array[Array[String]]): Int = {

    // Returns the position of the first group that contains name. head throws when no group
    // contains it.
    groups.zipWithIndex
      .filter(x => x._1 contains name)
      .head._2
  }

  def convert2DArray(values: Array[java.util.List[String]]): Array[Array[String]] = {
    // The outer order and each list's order are kept.
    val list = for (i <- values.indices) yield values(i).asScala.toArray
    list.toArray
  }
}

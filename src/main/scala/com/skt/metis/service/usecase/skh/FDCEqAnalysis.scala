/*
 * Turns keyed, group-labelled feature vectors into PCA charts that compare the groups. runDGG
 * filters the data, standardises every column and fits a PCA model. makeResponseData then builds
 * four charts: a score plot of per-group points with a 95% ellipse from computeBoundaryMatrix, a
 * loading plot, a parameter comparison bar chart and a scree plot. It also adds info items for the
 * spread of group means (DMax) and two t-test p-values. The component whose group means spread
 * furthest becomes the x axis, and that choice sets the orientation of every later chart. Any
 * exception, including a failed require, becomes an error response carrying the step name.
 */
package com.skt.metis.service.usecase.skh

import scala.collection.mutable.{ArrayBuffer, WrappedArray}
import scala.math._

import breeze.linalg.{DenseMatrix => BDM, linspace, sum}
import org.apache.commons.math3.distribution.FDistribution
import org.apache.commons.math3.stat.inference.TTest
import org.apache.spark.SparkContext
import org.apache.spark.mllib.feature
import org.apache.spark.rdd.RDD
import org.apache.spark.mllib.linalg._
import org.apache.spark.mllib.stat.{MultivariateStatisticalSummary, Statistics}
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.sql.DataFrame

import com.skt.metis.algs.feature.{PCA, PCAModel}
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.{Chart, ChartItem, InfoItem, MatrixItem }
import com.skt.metis.util.MatrixUtils

object FDCEqAnalysis {
  /**
    * Filters the dataset, runs PCA on the scaled rows and builds the charts and info items.
    * On failure the response carries the step and the error message.
    */
  def runDGG(dataset: RDD[(String, Vector, Int)], groups: Array[Array[String]], parameters: Array[String],
             step: String, isReceived: Boolean = false)
    : ResponseEntity = {
    // Failures from filtering, scaling, PCA and chart building land in the catch below, including
    // the IllegalArgumentException thrown by the require checks in the score plot.
    try {
      val (filterData, filterParameters) = WrangleAnalysis.filterDGGDataset(dataset, parameters)
      val scaledDataMat = scaleDataset(filterData.map(x => x._2))
      val model = PCA.fitModel(scaledDataMat, true)
      //RawData, Parameters, DMax, Groups, pValue, Score, Loading, Latent, Compare
      makeResponseData(model, groups, filterData, filterParameters, step, isReceived)
    } catch {
      case e : Exception =>
        val errorMsg = new ArrayBuffer[InfoItem]()
        errorMsg += (new InfoItem("step", Array(step)))
        errorMsg += (new InfoItem("error", Array(e.getMessage)))
        // The error response has null charts and reports only the step and the message.
        new ResponseEntity(step, null, errorMsg.toArray)
    }
  }

  /**
   * The select fixes the row positions: 0 is the key, 1 the group name and 2 the values. Each
   * group name must appear in groups, or getGroupId throws. The result is cached, so the caller
   * must unpersist it.
   */
  private def mungeDataset(dataSet : DataFrame, groups : Array[Array[String]])
  : RDD[(String, Vector, Int)] = {
    dataSet.select("key", "index", "values").rdd.map{
      row => {
        val key = row.getString(0)
        val values = row.getAs[WrappedArray[Double]](2)
        val groupIdx = getGroupId(row.getString(1), groups)
        (key, Vectors.dense(values.toArray[Double]), groupIdx)
      }
    }.cache()
  }

  private def scaleDataset(rows : RDD[Vector]) : RowMatrix = {
    // With both flags true, each column is centred to mean zero and divided by its standard
    // deviation, so parameters with large units do not dominate the components.
    val scaler = new feature.StandardScaler(true, true).fit(rows)
    val scaledRows = scaler.transform(rows)
    new RowMatrix(scaledRows)
  }

  private def makeResponseData(model : PCAModel,
                               groups : Array[Array[String]],
                               filterData: RDD[(String, Vector, Int)],
                               filterParameters : Array[String],
                               step : String, isReceived : Boolean) : ResponseEntity = {

    // The x/y component indexes and axis labels chosen here also drive the loading and comparison
    // charts, so all plots share one orientation.
    val (scorePlot, xAxis, yAxis, distances, pValueOfX, pValueOfY, axis)
    = makeScorePlot(model.scoreMatrix, model.eigenVector, groups, filterData)

    val (loadingPlot, paraCompareChart) = makeLoadingPlot(model.eigenMatrix, xAxis, yAxis, filterParameters, axis)
    val latentPlot = makeLatentPlot(model.eigenVector)

    val infoItems = new ArrayBuffer[InfoItem]()
    // Raw data reaches the driver only on request. Values and keys come from two separate collect
    // calls over the same RDD.
    if ( isReceived ) {
      infoItems += new InfoItem("dataSet", new MatrixItem("raw",
        filterData.map(_._2.toArray).collect(), filterData.map(_._1).collect(), filterParameters))
    }
    infoItems += (new InfoItem("groups", groups.length))
    infoItems += (new InfoItem("parameters", filterParameters.length))
    infoItems += (new InfoItem("DMax", distances))
    infoItems += (new InfoItem("pValue", Array(pValueOfX, pValueOfY)))
    infoItems += (new InfoItem("step", Array(step)))

    new ResponseEntity(step, Array(scorePlot, loadingPlot, latentPlot, paraCompareChart), infoItems.toArray)
  }

  private def computeBoundaryMatrix(numRows : Int, latentOfXAxis : Double, latentOfYAxis : Double)
  : DenseMatrix = {
    // The denominator degrees of freedom, numRows-2, must be positive, so fewer than three rows
    // make commons-math throw.
    val fDist = new FDistribution(2, numRows-2)
    // k is the 95% Hotelling T-squared limit for two components, 2(n-1)/(n-2) times the F
    // quantile. For example, n = 12 multiplies the quantile by 22/10 = 2.2.
    val k = fDist.inverseCumulativeProbability(0.95) * 2 * (numRows-1) / (numRows-2)

    val xyLatent = new ArrayBuffer[Double]()
    xyLatent += latentOfXAxis
    xyLatent += latentOfYAxis

    // Semi-axes are sqrt(k * eigenvalue) for the two chosen components. For example, eigenvalue 4
    // with k = 9 gives a semi-axis of 6.
    val ab = DenseMatrix.diag(new DenseVector(xyLatent.toArray.map(x => sqrt(k*x))))
    // linspace includes both 0 and 2π, so the first and last points coincide and the drawn line
    // closes.
    val thArray = linspace(0, 2*math.Pi, 200).toArray
    val aggArray = thArray.map(math.cos(_)) ++ thArray.map(math.sin(_))
    // Column-major fill puts cos in column 0 and sin in column 1. The diagonal product then gives
    // x = a·cos and y = b·sin as a 200 x 2 matrix.
    val csMat = Matrices.dense(200, 2, aggArray)
    csMat.multiply(ab)
  }

  private def makeScorePlot(scoreMat : RowMatrix, latent : Vector, groups : Array[Array[String]], filterData : RDD[(String, Vector, Int)])
  :(Chart, Int, Int, Array[Double], Double, Double, Array[String]) = {
    // zip needs equal partitioning and per-partition counts, so score row i is paired with
    // filterData record i.
    val zipMat = filterData.zip(scoreMat.rows).map{
      case (x, y) =>
        (x._1, y.toArray, x._3)
    }.cache()

    // per group: ((groupId, 2 x n matrix of the group's score rows), keys)
    val groupScores = zipMat.groupBy(_._3).map{
      v => (v._1, v._2.map(_._2).toArray, v._2.map(_._1))
    }.map{
      // Each score array becomes one column of a 2-row matrix. Row 0 then holds the first
      // component and row 1 the second, in the same order as the keys, provided every score row
      // has two entries.
      v => ((v._1, new BDM[Double](2, v._2.length, v._2.flatten)), v._3.toArray)
    }.collect()

    // The min and max positions found below are indexes into this array of group ids, which is in
    // collect order.
    val existGrp = groupScores.map(x => x._1._1)

    val meanGroupCol = existGrp.map { i =>
      val group = groupScores.filter(x => x._1._1 == i)
      val group0 = group.map(v => v._1._2(0, ::).t.toArray).head
      val group1 = group.map(v => v._1._2(1, ::).t.toArray).head
      Array(sum(group0)/group0.length, sum(group1)/group1.length)
    }

    // This is a 2 x g matrix of group means, where column j belongs to existGrp(j).
    val meanGroup = new BDM[Double](2, meanGroupCol.length, meanGroupCol.flatten)
    // Sorting (mean, position) pairs yields the lowest and highest group mean on each component
    // along with its position.
    val col0 = meanGroup(0, ::).t.toArray.zipWithIndex.sortBy(_._1)
    val (min0, nidx0) = col0.head
    val (max0, midx0) = col0.last
    val col1 = meanGroup(1, ::).t.toArray.zipWithIndex.sortBy(_._1)
    val (min1, nidx1) = col1.head
    val (max1, midx1) = col1.last

    // The spread of group means on each component is reported as DMax.
    val distances = Array(math.abs(max0-min0), math.abs(max1-min1))

    val (xAxis, yAxis, maxGroupX, minGroupX, maxGroupY, minGroupY, axises) =
      // The wider spread becomes the x axis, and a tie picks PC1. Example: PC1 means (1.0, -0.5,
      // 2.0) spread 2.5 and PC2 means (0.3, 0.1, -0.2) spread 0.5, so x is PC1 with extreme groups
      // at positions 2 and 1.
      if (distances(0) >= distances(1)) {
        (0, 1, midx0, nidx0, midx1, nidx1, Array("PC1", "PC2"))
      } else {
        (1, 0, midx1, nidx1, midx0, nidx0, Array("PC2", "PC1"))
      }

    // On each chosen axis, the groups with the highest and lowest mean supply the two samples that
    // are compared.
    val maxGroupOfXScoreGroup = groupScores.filter(x => x._1._1 == existGrp(maxGroupX)).map(v => v._1._2(xAxis, ::).t.toArray).head
    val minGroupOfXScoreGroup = groupScores.filter(x => x._1._1 == existGrp(minGroupX)).map(v => v._1._2(xAxis, ::).t.toArray).head
    val maxGroupOfYScoreGroup = groupScores.filter(x => x._1._1 == existGrp(maxGroupY)).map(v => v._1._2(yAxis, ::).t.toArray).head
    val minGroupOfYScoreGroup = groupScores.filter(x => x._1._1 == existGrp(minGroupY)).map(v => v._1._2(yAxis, ::).t.toArray).head

    require(maxGroupOfXScoreGroup.length >= 2 && minGroupOfXScoreGroup.length >= 2 &&
      maxGroupOfYScoreGroup.length >= 2 && minGroupOfYScoreGroup.length >= 2,
      "The observed array lengths must both be at least 2.")

    val ttest = new TTest()
    // This is a two-sample, two-tailed t-test that does not assume equal variances. With a single
    // group, both samples come from that group.
    val pValueOfX = ttest.tTest(maxGroupOfXScoreGroup, minGroupOfXScoreGroup)
    val pValueOfY = ttest.tTest(maxGroupOfYScoreGroup, minGroupOfYScoreGroup)

    val scoreCharts = new ArrayBuffer[ChartItem]()
    // Each group gets one dot series, named by its group id and labelled with the observation
    // keys.
    existGrp.map { i =>
      val group = groupScores.filter(x => x._1._1 == i)
      val scores = (group.map(v => v._1._2(xAxis, ::).t).head, group.map(v => v._1._2(yAxis, ::).t).head)
      val scoreChart = new ChartItem(i.toString, "dot", scores._1.toArray, scores._2.toArray, null,
        group.map(_._2).head)
      scoreCharts += scoreChart
    }

    val boundaryMat = computeBoundaryMatrix(scoreMat.numRows().toInt, latent(xAxis), latent(yAxis))
    // Reading the transposed boundary column-major interleaves the (x, y) pairs. In this 2 x 200
    // matrix, row 0 holds the x coordinates and row 1 the y coordinates.
    val bbMat = new BDM[Double](boundaryMat.numCols, boundaryMat.numRows, boundaryMat.transpose.toArray)
    val boundaryChart = new ChartItem("boundary", "line", bbMat(0, ::).t.toArray, bbMat(1, ::).t.toArray)
    scoreCharts += boundaryChart

    zipMat.unpersist()

    (new Chart("Score Plot", "scatter", scoreCharts.toArray, axises),
      xAxis, yAxis, distances, pValueOfX, pValueOfY, axises)
  }

  /**
   * Produces the same outputs as makeScorePlot, but keeps the full score vectors. Group means come
   * from Spark column statistics, and each group's points are fetched by separate filter jobs.
   */
  private def makeScorePlotRDD(sc : SparkContext, scoreMat : RowMatrix, latent : Vector, groups : Array[Array[String]], filterData : RDD[(String, Vector, Int)])
    :(Chart, Int, Int, Array[Double], Double, Double, Array[String]) = {
    val zipMat = filterData.zip(scoreMat.rows).map{
      case (x, y) =>
        (x._1, y, x._3)
    }.cache()

    val existGrp = zipMat.map(_._3).distinct().collect()

    val meanColGroup = new ArrayBuffer[Vector]()
    for ( i <- existGrp ) {
      val summary: MultivariateStatisticalSummary = Statistics.colStats(zipMat.filter(_._3 == i).map(_._2))
      meanColGroup += summary.mean
    }
    // The column max and min taken over the group mean vectors give the spread per component.
    val summary: MultivariateStatisticalSummary = Statistics.colStats(sc.parallelize(meanColGroup))

    // Only the first two components are compared, so each score vector needs at least two entries.
    val distances = subRowsArray(summary.max.toArray, summary.min.toArray, 2)

    val (xAxis, yAxis, axises) =
      if (distances(0) >= distances(1)) {
        (0, 1, Array("PC1", "PC2"))
      } else {
        (1, 0, Array("PC2", "PC1"))
      }

    val (pValueOfX, pValueOfY) = computePValue(zipMat, meanColGroup, xAxis, yAxis, existGrp)

    val scoreCharts = new ArrayBuffer[ChartItem]()
    existGrp.map { i =>
        // Three collect calls run this filter three times over the cached zipMat.
        val scores = zipMat.filter(_._3 == i).map(v => (v._2(xAxis), v._2(yAxis), v._1))
        val scoreChart = new ChartItem(i.toString, "dot", scores.map(_._1).collect(), scores.map(_._2).collect(), null,
          scores.map(_._3).collect())
        scoreCharts += scoreChart
    }

    val boundaryMat = computeBoundaryMatrix(scoreMat.numRows().toInt, latent(xAxis), latent(yAxis))
    val bbMat = new BDM[Double](boundaryMat.numCols, boundaryMat.numRows, boundaryMat.transpose.toArray)
    val boundaryChart = new ChartItem("boundary", "line", bbMat(0, ::).t.toArray, bbMat(1, ::).t.toArray)
    scoreCharts += boundaryChart

    zipMat.unpersist()

    (new Chart("Score Plot", "scatter", scoreCharts.toArray, axises),
      xAxis, yAxis, distances, pValueOfX, pValueOfY, axises)
  }


  /**
   * bmat is filled with pcMat's values in row-major order. For a square pcMat, bmat is therefore
   * its transpose, and row xAxis is column xAxis of pcMat. The bar chart reuses the same two
   * loading vectors, named by the axis labels and paired with the parameter names by position.
   */
  private def makeLoadingPlot( pcMat : Matrix, xAxis : Int, yAxis :Int, filterParameters : Array[String], axis : Array[String])
  : (Chart, Chart) = {
    val bmat = new BDM[Double](pcMat.numRows, pcMat.numCols, pcMat.transpose.toArray)
    val pcX = bmat(xAxis, ::).t.toArray
    val pcY = bmat(yAxis, ::).t.toArray

    (new Chart("Loading Plot", "scatter", Array(new ChartItem("pc", "dot", pcX, pcY, null, filterParameters)), axis),
      new Chart("Para Compare Chart", "Stacked Bar Chart", Array(
        new ChartItem(axis(0), "bar", pcX, filterParameters),
        new ChartItem(axis(1), "bar", pcY, filterParameters)), axis))
  }

  /**
   * The scree x values are 1..n and the y values are the eigenvalues in order. For example, (3.2,
   * 1.1, 0.4) plots at 1, 2 and 3.
   */
  private def makeLatentPlot(latent : Vector) : Chart = {
    new Chart("Latent Plot", "scree", Array(
      new ChartItem("latent", "line", (1 to latent.toArray.length).map(_.toDouble).toArray, latent.toArray)
    ), Array("Component Number", "Eigenvalue"))
  }

  private def getGroupId(name : String, groups : Array[Array[String]]) : Int = {
    // Returns the index of the first group containing name. head throws NoSuchElementException
    // when no group matches.
    groups.zipWithIndex.filter(_._1.contains(name)).head._2
  }

  /**
   * Takes the absolute differences of the first sizeHint entries, and both arrays must hold that
   * many. Example: a = (2, 1) and b = (-1, 0.5) give (3, 0.5).
   */
  private def subRowsArray(a : Array[Double], b : Array[Double], sizeHint : Int) : Array[Double] = {
    val l = new Array[Double](sizeHint)
    var i = 0
    while (i < sizeHint) {
      l(i) = math.abs(a(i) - b(i))
      i += 1
    }
    l
  }

  private def computePValue( dataSet : RDD[(String, Vector, Int)], meanOfFeatures : ArrayBuffer[Vector], xAxis : Int, yAxis : Int, existGroupIdx : Array[Int])
  : (Double, Double) =  {
    val ttest = new TTest()
    // Row c then holds component c's mean for each group, in existGroupIdx order.
    val transMeanOfFeatures = MatrixUtils.transpose(meanOfFeatures.map(_.toArray).toArray)

    val xGroup = transMeanOfFeatures(xAxis)
    val yGroup = transMeanOfFeatures(yAxis)

    // Cached because it is filtered and collected twice.
    val xScoreGroup = dataSet.map(row => (row._3, row._2(xAxis))).cache()

    // indexOf returns the first group holding the max mean, and its position maps back to a group
    // id through existGroupIdx.
    val maxGroupOfXScoreGroup
    = xScoreGroup.filter(row => row._1==existGroupIdx(xGroup.indexOf(xGroup.max))).map(_._2).collect()
    val minGroupOfXScoreGroup
    = xScoreGroup.filter(row => row._1==existGroupIdx(xGroup.indexOf(xGroup.min))).map(_._2).collect()

    require(maxGroupOfXScoreGroup.length >= 2 && minGroupOfXScoreGroup.length >= 2,
      "The observed array lengths must both be at least 2.")

    val pValueOfX = ttest.tTest(maxGroupOfXScoreGroup, minGroupOfXScoreGroup)

    val yScoreGroup = dataSet.map(row => (row._3, row._2(yAxis))).cache()

    val maxGroupOfYScoreGroup
    = yScoreGroup.filter(row => row._1==existGroupIdx(yGroup.indexOf(yGroup.max))).map(_._2).collect()
    val minGroupOfYScoreGroup
    = yScoreGroup.filter(row => row._1==existGroupIdx(yGroup.indexOf(yGroup.min))).map(_._2).collect()

    require(maxGroupOfYScoreGroup.length >= 2 && minGroupOfYScoreGroup.length >= 2,
      "The observed array lengths must both be at least 2.")

    val pValueOfY = ttest.tTest(maxGroupOfYScoreGroup, minGroupOfYScoreGroup)

    // Both cached RDDs are released only after all four samples have been collected.
    xScoreGroup.unpersist()
    yScoreGroup.unpersist()

    (pValueOfX, pValueOfY)
  }
}

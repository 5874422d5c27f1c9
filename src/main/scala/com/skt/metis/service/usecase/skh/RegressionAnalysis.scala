/*
 * Ranks and evaluates regression features on Spark RDDs of LabeledPoint, using either the
 * LeastAngleRegression trainer or MLlib's LassoWithSGD, and packages the results as Chart and
 * InfoItem responses. Features are ranked by pairing each coefficient with its column index,
 * sorting by absolute value in descending order and, in the feature-selection builders, keeping
 * the top numSelection. buildLASSOFSModel scales the data once, ranks the features and then passes
 * the reduced data to runLASSO with isScaled set to true, so the data is not scaled a second time.
 * buildLASSOModel instead tries a series of step sizes and keeps the fit with the lowest training
 * MSE that is not NaN.
 */
package com.skt.metis.service.usecase.skh

import scala.collection.mutable.ArrayBuffer
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.mllib.evaluation.RegressionMetrics
import org.apache.spark.mllib.optimization.LeastSquaresGradient
import org.apache.spark.mllib.regression.{LassoModel, LassoWithSGD, LabeledPoint}
import org.apache.spark.rdd.RDD

import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.{ChartItem, Chart, InfoItem}
import com.skt.metis.util.Converters._
import com.skt.metis.util.{RDDUtils}
import com.skt.metis.algs.feature.model.FSModel
import com.skt.metis.exceptions._
import com.skt.metis.algs.regression.vo.LASSOVO
import com.skt.metis.algs.regression.{LeastAngleRegression}

object RegressionAnalysis {

  def buildLARSFSModel(dataset: RDD[LabeledPoint], numSelection: Int): FSModel = {

    val lars = LeastAngleRegression.train(dataset, numSelection, "lars")

    val (sortedWeights, sortedIndices) =
      // Ranks by the last entry of getBeta; for example, coefficients (0.2, -0.9, 0.5) with
      // numSelection 2 give indices (1, 2) and weights (-0.9, 0.5).
      lars.getBeta.last.zipWithIndex.sortWith{(a, b) => math.abs(a._1) > math.abs(b._1)}.slice(0, numSelection).unzip

    val model = new FSModel("LASSO (LARS)", sortedIndices.toArray, sortedWeights.toArray)
    model.predictLARS(lars, dataset)

    model
  }

  def evaluateLARS(dataset: RDD[LabeledPoint]): ((RDD[(Double, Double)], RegressionMetrics)) = {
    // The step count is the feature width of the first point, so dataset.first throws if the RDD
    // is empty.
    val lars = LeastAngleRegression.train(dataset, dataset.first.features.size, "lars")

    val predictionAndLabels = dataset.map(x => (lars.predict(x.features), x.label))
    (predictionAndLabels, new RegressionMetrics(predictionAndLabels))
  }

  def buildLASSOFSModel(dataset: RDD[LabeledPoint], parameters: Array[String], numSelection: Int): ResponseEntity = {
    // Caching pays off because the SGD fit, the feature extraction and runLASSO all read this
    // scaled RDD.
    val scaledDataset = RDDUtils.scalingAllWithMeanAndStd(dataset)
        .cache()

    // generate lasso model
    val algorithm = new LassoWithSGD()
    algorithm.setIntercept(true)

    val gradient = new LeastSquaresGradient()
    algorithm.optimizer.setGradient(gradient)

    // set parameter
    algorithm.optimizer.setRegParam(0.0)
    // These are the same fixed settings that runLASSO uses, so the ranking fit and the refit on
    // the selected features are trained alike.
    algorithm.optimizer.setMiniBatchFraction(1.0)
    algorithm.optimizer.setNumIterations(100)
    algorithm.optimizer.setStepSize(1.0)

    // build regression model
    val lasso = algorithm.run(scaledDataset)

    val (sortedWeights, sortedIndices) =
      // Same ranking rule as for LARS: the weights are sorted by absolute value in descending
      // order and cut to numSelection.
      lasso.weights.toArray.zipWithIndex.sortWith{(a, b) => math.abs(a._1) > math.abs(b._1)}.slice(0, numSelection).unzip

    // generate feature schema
    val model = new FSModel("LASSO", sortedIndices.toArray, sortedWeights.toArray)
    val featDataset = model.getFeatureDataset(scaledDataset)
    val featureNames = model.getFeatureNames(parameters)

    // isScaled is true because featDataset comes from data that is already standardized.
    val (predictionAndObservations, metrics) = runLASSO(featDataset, true)

    val lassoItem = new ChartItem("Feature importance", "bar", null, model.validFeatureScore, null, featureNames)
    val lassoChart = new Chart("LASSO", "histogram", Array(lassoItem))

    // predictionAndObservations is already a collected Array, so these maps run locally on the
    // driver.
    val yyItem = new ChartItem("Prediction vs Observations", "dot", predictionAndObservations.map(_._1), predictionAndObservations.map(_._2))
    val yyChart = new Chart("LASSO(Y-Y^)", "scatter", Array(yyItem), Array("prediction", "observations"))

    // return response
    new ResponseEntity(Array(lassoChart, yyChart),
      Array(
        InfoItem("R2", metrics.r2),
        InfoItem("RMSE", metrics.rootMeanSquaredError),
        InfoItem("numWafers", dataset.count()),
        InfoItem("numParameters", model.numValidFeatures)
      ))
  }

  /**
   * Returns the collected (prediction, label) pairs together with metrics built on the same
   * uncached RDD, so the predictions are computed once for collect and again for the metrics.
   */
  def runLASSO(dataset: RDD[LabeledPoint], isScaled: Boolean = false):
    ((Array[(Double, Double)], RegressionMetrics)) = {

    val scaledDataset = isScaled match {
      case true => dataset
      case false => RDDUtils.scalingAllWithMeanAndStd(dataset)
    }

    // generate lasso model
    val algorithm = new LassoWithSGD()
    algorithm.setIntercept(true)

    val gradient = new LeastSquaresGradient()
    algorithm.optimizer.setGradient(gradient)

    // set parameter
    algorithm.optimizer.setRegParam(0.0)
    algorithm.optimizer.setMiniBatchFraction(1.0)
    algorithm.optimizer.setNumIterations(100)
    algorithm.optimizer.setStepSize(1.0)

    val lasso = algorithm.run(scaledDataset)

    val predictionAndObservations = scaledDataset.map {
      point =>
        (lasso.predict(point.features), point.label)
    }

    (predictionAndObservations.collect(), new RegressionMetrics(predictionAndObservations))
  }

  /**
    * Fits LASSO for a list of step sizes and keeps the model with the lowest MSE.
    */
  def buildLASSOModel(dataSet: DataFrame, regParam: Double = 0.0): ResponseEntity = {

    // The index and values columns become LabeledPoints; this RDD is cached because each of the
    // eleven step sizes trains on data normalized from it.
    val rawData = DFtoRDD(dataSet, "index", "values").cache()

    val rawDataNorm = RDDUtils.scalingWithMeanAndStd(rawData)

    val numIterations = 100
    val numBatchFraction = 1.0 // miniBatchFraction (1.0 = using whole per each iteration)
    // The step sizes rise tenfold from 1e-10 to 1.0, and each one gets its own 100-iteration
    // full-batch fit.
    val stepList = Array(0.0000000001, 0.000000001, 0.00000001, 0.0000001, 0.000001, 0.00001, 0.0001, 0.001, 0.01, 0.1, 1.0)

    // generate lasso model
    val algorithm = new LassoWithSGD()
    algorithm.setIntercept(true)

    val gradient = new LeastSquaresGradient()
    algorithm.optimizer.setGradient(gradient)

    // set parameter
    algorithm.optimizer.setRegParam(regParam)
    algorithm.optimizer.setMiniBatchFraction(numBatchFraction)

    var lassoRegressionVOs = new ArrayBuffer[LASSOVO]()

    for (i <- stepList) {
      // The one algorithm instance is reused, so the step size is overwritten before each run.
      algorithm.optimizer.setNumIterations(numIterations).setStepSize(i)

      val model = algorithm.run(rawDataNorm)
      val valuesAndPreds = rawDataNorm.map { point =>
        val prediction = model.predict(point.features)
        (point.label, prediction)
      }

      // This is training MSE; for example, labels (1, 3) with predictions (2, 2) give ((1-2)^2 +
      // (3-2)^2) / 2 = 1.0, and a NaN result is handled below.
      val MSE = valuesAndPreds.map { case (v, p) => math.pow((v - p), 2) }.mean()
      lassoRegressionVOs += new LASSOVO(model, MSE, i)
    }

    // Throws only when every step size gave a NaN MSE; NaN is left out of the choice below.
    if (lassoRegressionVOs.map(_.MSE).filterNot(_.isNaN).length == 0) {
      throw new UnsupportedRegressionException("Selected model is Non-linear regression")
    }

    // Sorted by ascending MSE, so sorted(0) is the best fit that is not NaN; because sortWith is
    // stable, equal MSEs keep their step-size order.
    val sorted = lassoRegressionVOs.filterNot(_.MSE.isNaN).sortWith(_.MSE < _.MSE)
    println("[INFO] " + sorted(0).stepSize + ":" + sorted(0).MSE)

    println("[INFO] Iterations = " + numIterations + " regParam = " + regParam)
    println("[INFO] Weights = ")
    val modelCoef = sorted(0).model.weights.toArray
    println(modelCoef.mkString(", "))
    println("[INFO] Intercept = " + sorted(0).model.intercept)
    println("[INFO] training Mean Squared Error = " + sorted(0).MSE)

    // Only the winning model's weights reach the chart; the MSE is passed along as well.
    new ResponseEntity(makeRegressionChart(rawDataNorm, sorted(0).model, sorted(0).MSE))
  }

  /**
   * Ranks every weight, with no numSelection cut, and labels each bar with its original column
   * index; for example, weights (0.1, -0.4) plot as (-0.4, 0.1) with labels ("1", "0").
   */
  private def makeRegressionChart(rawData: RDD[LabeledPoint], model: LassoModel,
                                  valueOfMSE: Double): Array[Chart] = {
    // make variable importance chart
    val weightsKV = model.weights.toArray.zipWithIndex
    val (sortedWeights, sortedIndices) = weightsKV.sortWith{(a, b) => math.abs(a._1) > math.abs(b._1)}.unzip
    val weights = new ChartItem("Feature importance", "bar", null, sortedWeights.toArray)
    val chart = new Chart("LASSO regression", "histogram", Array(weights), sortedIndices.map(_.toString).toArray)

    Array(chart)
  }

  /**
    * Returns a placeholder residual chart as a DataFrame.
    */
  def computeResidual(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame = {
    val vDummyArray = Array(0.0, 0.0, 0.0, 0.0)
    val tDummyItem = new ChartItem("Dummy", "bar", null, vDummyArray)

    val chart = new Chart("Residual", "histogram", Array(tDummyItem))

    // createDataFrame infers the schema from the Chart type, giving a single-row DataFrame.
    spark.createDataFrame(Seq(chart))
  }

  /**
   * Steps from the smallest label to the largest by (max - min) / interval; for example, labels
   * spanning 0 to 10 with interval 5 give 0, 2, 4, 6, 8, 10. If all labels are equal the step is
   * zero and the range throws, and min on an empty RDD also throws.
   */
  private def calculateRangeOfX(rawData: RDD[LabeledPoint], interval: Int): Array[Double] = {
    val valueOfX = rawData.map(_.label)

    val minOfX = valueOfX.min()
    val maxOfX = valueOfX.max()
    (minOfX to maxOfX by ((maxOfX - minOfX) / interval)).toArray
  }
}

/*
 * Trains and applies a standardized linear SVM, and wraps DTW reference-pattern routines.
 * buildSVMModel fits a feature scaler and an SVM, then packs weights, intercept, feature mean and
 * std into a single response row. evaluateSVM expects that row back as paramSet, because it
 * rebuilds the scaler and the model by item position. The two DTW methods only delegate to
 * KMedoidDTW and wrap its result in one InfoItem.
 */
package com.skt.metis.service.usecase.skh

import com.skt.metis.algs.classification.KMedoidDTW
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.InfoItem
import com.skt.metis.util.Converters
import org.apache.spark.mllib.classification.{SVMModel, SVMWithSGD}
import org.apache.spark.mllib.evaluation.BinaryClassificationMetrics
import org.apache.spark.mllib.feature.StandardScaler
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

object ClassificationAnalysis{

  /**
   * Column order matches the rows built in evaluateSVM, which put the known label first and the
   * prediction second.
   */
  val resultScheme = new StructType(Array(
    StructField("true", DoubleType, nullable = true),
    StructField("predict", DoubleType, nullable = true)))

  def buildSVMModel(spark: SparkSession, dataSet: DataFrame): DataFrame = {
    val rdd = Converters.DFtoRDD(dataSet, "key", "values")
    // With withMean and withStd set, each feature becomes zero-mean and unit-variance. The fitted
    // mean and std are returned so that evaluation can apply the identical transform.
    val scalerModel = new StandardScaler(withMean = true, withStd = true)
      .fit(rdd.map(x => x.features))

    val scaledPoints = rdd.map(x => LabeledPoint(x.label, scalerModel.transform(x.features)))
    val algorithm = new SVMWithSGD()
    // Only the iteration count is set here, so step size, regularization and mini-batch fraction
    // keep the SVMWithSGD defaults.
    algorithm.optimizer.setNumIterations(100)

    val model = algorithm.run(scaledPoints)
    // The item order is a contract: evaluateSVM reads weights at position 0, intercept at 1, mean
    // at 2 and std at 3.
    val array = Array(new ResponseEntity(Array(
      InfoItem("weights", model.weights.size, model.weights.toArray),
      InfoItem("intercept", model.intercept),
      InfoItem("mean", scalerModel.mean.toArray.size, scalerModel.mean.toArray),
      InfoItem("std", scalerModel.std.toArray.size, scalerModel.std.toArray)
    )))
    spark.createDataFrame(array)
  }

  def evaluateSVM(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame): DataFrame = {
    // Only the first row of paramSet is read. Array items come from info.values and the scalar
    // intercept from info.value, both indexed by the order buildSVMModel wrote.
    val params = paramSet.select("info.values").collect()(0).getAs[Seq[Any]](0).toList
    val paramValue = paramSet.select("info.value").collect()(0).getAs[Seq[Any]](0).toList
    val weights = Vectors.dense(params(0).asInstanceOf[scala.collection.mutable.WrappedArray[Double]].toArray)
    val intercept = paramValue(1).asInstanceOf[Double]

    val mean = Vectors.dense(params(2).asInstanceOf[scala.collection.mutable.WrappedArray[Double]].toArray)
    val std = Vectors.dense(params(3).asInstanceOf[scala.collection.mutable.WrappedArray[Double]].toArray)

    val rdd = Converters.DFtoRDD(dataSet, "key", "values")
    // The constructor takes std before mean. Setting both flags to true reproduces the centering
    // and scaling used in training.
    val scalerModel = new org.apache.spark.mllib.feature.StandardScalerModel(std, mean, true, true)

    val scaledPoints = rdd.map(x => LabeledPoint(x.label, scalerModel.transform(x.features)))
    val model = new SVMModel(weights, intercept)

    // SVMModel.predict applies its threshold (0.0 by default), so each pair holds a 0/1 prediction
    // rather than a raw margin, and the metrics below are built from those values.
    val scoreAndLabels = scaledPoints.map { x =>
      (model.predict(x.features), x.label)
    }

    // Get evaluation metrics.
    val metrics = new BinaryClassificationMetrics(scoreAndLabels)

    val numSamples = rdd.count.toInt
    println(s"num of testData = $numSamples")

    // The RDD sum is a Double, so the division below is floating point: 90 correct out of 100
    // samples prints 0.9, and an empty set prints NaN.
    val numCorrects = scoreAndLabels.map{v => if(v._1 == v._2) 1 else 0}.sum
    println(s"num of total correct = $numCorrects")

    println("Accuracy = " + numCorrects/numSamples)
    println("Area under PR = " + metrics.areaUnderPR())
    println("Area under ROC = " + metrics.areaUnderROC())

    spark.createDataFrame(scoreAndLabels.map{v => Row(v._2, v._1)}, resultScheme)
  }

  /**
    * Compute reference pattern that has the lowest average DTW distance to other patterns.
    */
  def buildKMedoidDTWModel(spark: SparkSession, dataSet: DataFrame, percentageOfWindowSize: Double): ResponseEntity = {
    // The window-size percentage is passed through unchanged, and the medoid key, index and points
    // are copied into one info item.
    val model = KMedoidDTW.computeReferencePattern(dataSet, percentageOfWindowSize)

    val infoItem = new InfoItem(model.getKey, model.getMedoidIndex, model.getPoints)
    new ResponseEntity(Array(infoItem))
  }

  /**
    * Compute DTW distance against reference pattern
    */
  def measureDTWDistance(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame, percentageOfWindowSize: Double): ResponseEntity = {
    // The distance result's key and value are wrapped as one info item.
    val model = KMedoidDTW.computeDTWDistance(dataSet, paramSet, percentageOfWindowSize)

    val infoItem = new InfoItem(model.getKey, model.getDistance)
    new ResponseEntity(Array(infoItem))
  }
}

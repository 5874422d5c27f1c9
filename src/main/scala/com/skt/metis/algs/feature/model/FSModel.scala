package com.skt.metis.algs.feature.model

import breeze.linalg.{DenseVector => BDV}

import org.apache.spark.mllib.evaluation.{RegressionMetrics, MulticlassMetrics}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.apache.spark.mllib.tree.configuration.Algo
import org.apache.spark.mllib.tree.model.RandomForestModel
import org.apache.spark.rdd.RDD

import com.skt.metis.algs.regression.LARSModel

class FSModel(val algo: String, // feature selection method (algorithm)
              val featureOrdering: Array[Int], // ordered feature (or column) number array
              val featureScore: Array[Double], // feature scores
              var RMSE: Double = Double.NaN, // Root-mean-square error (QoF for regression methods)
              var algoType: Algo.Algo = null,     // regression or classification
              var R2: Double = Double.NaN,   // R-squared (QoF for regression methods)
              var PRECISION: Double = Double.NaN, // QoF for classification methods
              var RECALL: Double = Double.NaN,    // QoF for classification methods
              var FMEASURE: Double = Double.NaN,  // QoF for classification methods
              var ACCURACY: Double = Double.NaN,  // simple model accuracy
              var predictionAndObservations: RDD[(Double, Double)] = null // (prediction, observation) pairs
              ) extends Serializable {

  def featureOrderings: Array[String] = toStringArray(featureOrdering)

  // number of valid data entry (i.e., not NaN) in "featureScore"
  def numValidFeatures: Int = computeNotNaN(featureScore)

  /**
    * Returns valid feature ordering
    *
    * @return ordered feature (or column) number array
    */
  def validFeatureOrdering: Array[Int] = featureOrdering.slice(0, computeNotNaN(featureScore))

  /**
    * Returns valid feature score array
    * @return valid feature score array
    */
  def validFeatureScore: Array[Double] = featureScore.slice(0, computeNotNaN(featureScore))

  def setRegEvaluation(rmse: Double,
                       r2:   Double,
                       predictionAndLabels: RDD[(Double, Double)]): Unit = {

    // Tells callers which QoF fields were filled; the classification fields keep whatever values
    // they already held.
    algoType = Algo.Regression
    this.RMSE = rmse
    this.R2 = r2
    this.predictionAndObservations = predictionAndLabels

  }

  def setClsEvaluation(precision: Double,
                       recall: Double,
                       fMeasure: Double,
                       accuracy: Double,
                       predictionAndLabels: RDD[(Double, Double)]): Unit = {

    algoType = Algo.Classification
    this.PRECISION = precision
    this.RECALL    = recall
    this.FMEASURE  = fMeasure
    this.ACCURACY  = accuracy
    this.predictionAndObservations = predictionAndLabels

  }

  private def toStringArray(arr: Array[Int]): Array[String] = {
    BDV(arr).mapValues(_.toString).toArray
  }

  private def computeNotNaN(score: Array[Double]): Int = score.count(x => !x.isNaN)

  // helper functions

  /**
    * Pick valid feature only dataset.
    * @param dataset complete (i.e., full features) dataset
    * @return dataset with selected features only
    */
  def getFeatureDataset(dataset: RDD[LabeledPoint]): RDD[LabeledPoint] = {
    dataset.map { lp =>
      // Keeps the selected columns in their original ascending index order, not in ranking order,
      // so column k here need not match entry k of getFeatureNames.
      new LabeledPoint(lp.label, Vectors.dense(lp.features.toArray.zipWithIndex.filter(idx =>
        validFeatureOrdering.contains(idx._2)).map(x => x._1)))
    }
  }

  /**
    * Pick valid feature name (or description) only array.
    * @param parameters complete (i.e., full features) feature name (or description) array
    * @return selected feature name (or description) array
    */
  def getFeatureNames(parameters: Array[String]): Array[String] = {
    // The result follows ranking order, and an index beyond the array throws.
    validFeatureOrdering.map(parameters)
  }

  /**
    * Pick the entries of the valid features only.
    *
    * @param parameters array of array per feature (e.g., feature names and their descriptions)
    * @return entries of the selected features
    */
  def getFeatureNames(parameters: Array[Array[String]]): Array[Array[String]] = {
    validFeatureOrdering.map(parameters)
  }

  /**
    * Pick the entries of the valid features only, each keyed by its first element.
    *
    * @param parameters array of array per feature (e.g., feature names and their descriptions)
    * @return (first element, entry) pairs of the selected features
    */
  def getFeatureNamesHeadBy(parameters: Array[Array[String]]): Array[(String, Array[String])] = {
    // An empty entry makes head throw.
    validFeatureOrdering.map(x => (parameters(x).head, parameters(x)))
  }

  /**
    * Prediction
    */
  def predictLARS(model: LARSModel,
                  dataset: RDD[LabeledPoint]): Unit = {

    val predictionAndLabels = dataset.map { point =>
      val prediction = model.predict(point.features)
      (prediction, point.label)
    }

    val metrics = new RegressionMetrics(predictionAndLabels)
    setRegEvaluation(metrics.rootMeanSquaredError, metrics.r2, predictionAndLabels)

  }

  def predictRF(model:   RandomForestModel,
                dataset: RDD[LabeledPoint],
                algo:    Algo.Algo): Unit = {

    val predictionAndLabels = dataset.map { x =>
      (model.predict(x.features), x.label)
    }

    // Any algo other than Regression is evaluated as classification.
    if (algo == Algo.Regression) {
      val metrics = new RegressionMetrics(predictionAndLabels)
      setRegEvaluation(metrics.rootMeanSquaredError, metrics.r2, predictionAndLabels)
    }
    else {
      // A prediction counts only on exact equality with its label. Accuracy is matches / total,
      // and an empty dataset makes reduce throw.
      val cnt = predictionAndLabels.map { x =>
        if (x._1 == x._2) (1.0, 1.0) else (0.0, 1.0)
      }.reduce((x, y) => (x._1 + y._1, x._2 + y._2))

      // multiclass classification: only accuracy is computed
      if (getNumClasses(dataset) > 2)
        setClsEvaluation(
          Double.NaN,
          Double.NaN,
          Double.NaN,
          cnt._1 / cnt._2,
          predictionAndLabels
        )
      // binary classification
      else {
        val metrics = new MulticlassMetrics(predictionAndLabels)
        setClsEvaluation(
          metrics.precision,
          metrics.recall,
          metrics.fMeasure,
          cnt._1 / cnt._2,
          predictionAndLabels
        )
      }
    }
  }

  def evaluate(dataset: RDD[LabeledPoint],
               predictionAndObservations: RDD[(Double, Double)]): (Double, Double) = {
    val numData = dataset.count()
    // numData is zero for empty data, and reduce then throws. Labels 1, 2, 3 give mean 2 and SStot
    // 2, so SSerr 0.5 gives R2 0.75 and RMSE sqrt(0.5/3) ≈ 0.41. Constant labels make SStot zero.
    // This assumes both RDDs describe the same rows.
    val meanLabel = dataset.map(p => p.label).reduce(_ + _) / numData
    val SStot = dataset.map(p => math.pow(p.label - meanLabel, 2)).reduce(_ + _)
    val SSerr = predictionAndObservations.map{ case (p, o) => math.pow(o - p, 2) }.reduce(_ + _)

    // return (R2, RMSE)
    (1 - SSerr/SStot, math.sqrt(SSerr/numData))
  }

  // number of classes, assuming integer labels spanning min..max
  private def getNumClasses(data: RDD[LabeledPoint]): Int = {
    val labels = data.map(_.label.toInt).collect()
    // Counts every integer from min to max, so labels {0, 1, 3} give 4 classes. Labels are
    // truncated by toInt and all collected to the driver, and empty data makes max throw.
    labels.max - labels.min + 1
  }
}

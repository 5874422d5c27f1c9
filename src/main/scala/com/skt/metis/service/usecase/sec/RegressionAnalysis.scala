/*
 * Fits and evaluates Spark MLlib linear regression on rows of a string "key" label and a double
 * array "values", where a mode string decides how x is expanded: all features as given, a
 * polynomial of degree 1 to 3 in the first value, the log of x, or the log of the label.
 * buildLRModel reads the rows through readDataSet, trains with SGD once per step size, keeps the
 * lowest non-NaN MSE and passes that model to makeRegressionChart. makeRegressionChart samples the
 * fitted curve over the x range from calculateRangeOfX and returns a one-row DataFrame.
 * evaluateLRModel rebuilds a model from stored weights and intercept and returns each label with
 * its prediction, followed by the MSE.
 */
package com.skt.metis.service.usecase.sec

import com.skt.metis.algs.regression.vo.LRVO
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.entity.chart.{Chart, ChartItem, InfoItem}
import com.skt.metis.exceptions.UnsupportedRegressionException
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.collection.mutable.ArrayBuffer

object RegressionAnalysis {

    /**
      * @return RDD[(LabeledPoint, LabeledPoint)]
      *         - First LabeledPoint data is a feature information for regression.
      *         - Second LabeledPoint data is a original feature information for chart.
      *         - First data and second data has a same 'label'.
      */
    private def readDataSet(dataSet: DataFrame, mode: String): RDD[(LabeledPoint, LabeledPoint)] = {

        val rawData = dataSet.select("key", "values").rdd.map {
            row =>
                var label = row.getString(0).toDouble
                // Every mode except "0" reads feature(0), so those modes need at least one value
                // per row.
                val feature = row.getAs[scala.collection.mutable.WrappedArray[Double]](1).toArray
                val featureArray = ArrayBuffer[Double]()
                // Only log mode fills this buffer. In every other mode the second LabeledPoint has
                // an empty vector, so its x must be read from the first one.
                val orgFeatureArray = ArrayBuffer[Double]()
                mode match {
                    case "0" => {
                        // y = w1*x1 + w2*x2 + w3*x3 + ...
                        featureArray ++= feature
                    }
                    case "1" => {
                        // y = w1*x
                        featureArray += feature(0)
                    }
                    case "2" => {
                        // y = w1*x + w2*x^2
                        featureArray += feature(0)
                        // For x = 3 the quadratic vector is [3, 9], and the cubic case below gives
                        // [3, 9, 27].
                        featureArray += math.pow(feature(0), 2)
                    }
                    case "3" => {
                        // y = w1*x + w2*x^2 + w3*x^3
                        featureArray += feature(0)
                        featureArray += math.pow(feature(0), 2)
                        featureArray += math.pow(feature(0), 3)
                    }
                    case "log" => {
                        // y = w1*log(x)
                        featureArray += Math.log(feature(0))
                        orgFeatureArray += feature(0)
                    }
                    // The label itself is replaced by its log, so both LabeledPoints carry log(y)
                    // and the model predicts log(y). A zero label becomes -Infinity and a negative
                    // one NaN, and both are removed by the exp filter.
                    case "exp" => {
                        // log(y) = w1*x
                        label = Math.log(label)
                        featureArray += feature(0)
                    }
                    case _ => throw new UnsupportedRegressionException("Invalid regression model")
                }
                (LabeledPoint(label, Vectors.dense(featureArray.toArray)),
                    LabeledPoint(label, Vectors.dense(orgFeatureArray.toArray)))
        }.cache()

        // Filtering
        mode match {
            case "log" => {
                println("[INFO] Negative number is filtered")
                // A negative x gives a NaN log and a zero x an infinite one, so that row is removed
                // here.
                rawData.filter(x => !x._1.features(0).isNaN && !x._1.features(0).isInfinity)
            }
            case "exp" => {
                println("[INFO] Negative number is filtered")
                rawData.filter(x => !x._1.label.isNaN && !x._1.label.isInfinity)
            }
            case _ => {
                println("[INFO] No filtered data")
                rawData
            }
        }
    }

    def buildLRModel(spark: SparkSession, dataSet: DataFrame, mode: String, interval: String): DataFrame = {

        val rawData = readDataSet(dataSet, mode)

        // Each of the eleven step sizes below, from 1e-10 up to 1 in powers of ten, gets a full
        // run of this many iterations.
        val numIterations = 100
        val stepList = Array(0.0000000001, 0.000000001, 0.00000001, 0.0000001, 0.000001, 0.00001, 0.0001,
            0.001, 0.01, 0.1, 1)
        val algorithm = new LinearRegressionWithSGD()
        // The intercept is fitted separately, so the weights hold only feature coefficients.
        // evaluateLRModel relies on this when it infers the mode from the weight count.
        algorithm.setIntercept(true)

        val linearRegressionVOs = ArrayBuffer[LRVO]()
        for (i <- stepList) {
            // The same algorithm object is reused across iterations, so the optimizer settings
            // must be reset before each run.
            algorithm.optimizer.setNumIterations(numIterations).setStepSize(i)
            val model = algorithm.run(rawData.map(_._1))
            val valuesAndPreds = rawData.map {
                point =>
                    val prediction = model.predict(point._1.features)
                    (point._1.label, prediction)
            }
            // MSE is measured on the training rows themselves. For example, labels 2 and 4 with
            // predictions 1 and 5 give (1 + 1) / 2 = 1.
            val MSE = valuesAndPreds.map { case (v, p) => math.pow((v - p), 2) }.mean()
            linearRegressionVOs += new LRVO(model, MSE, i)
        }
        // Throws only when every step size produced a NaN MSE. Otherwise the lowest MSE wins
        // below, NaN left out.
        if (linearRegressionVOs.map(_.MSE).filterNot(_.equals(Double.NaN)).length == 0) {
            throw new UnsupportedRegressionException("Selected model is Non-linear regression")
        }
        // The sort is ascending, so sorted(0) holds the lowest MSE. Because sortWith is stable, an
        // exact tie keeps the smaller step size.
        val sorted = linearRegressionVOs.filterNot(_.MSE.isNaN).sortWith(_.MSE < _.MSE)
        println("[INFO] " + sorted(0).stepSize + ":" + sorted(0).MSE)
        // A non-numeric interval makes toInt throw.
        makeRegressionChart(spark, rawData, sorted(0).model, mode, interval.toInt, sorted(0).MSE)
    }

    def evaluateLRModel(spark: SparkSession, dataSet: DataFrame, paramSet: DataFrame, mode: Option[String] = None): DataFrame = {

        // The weights are taken from the first row keyed "weights" and must be a double array in
        // column "values". A different type fails the pattern with a MatchError, and no matching
        // row makes first() throw.
        val weights = paramSet.filter("key = 'weights'").select("values").rdd.map {
            case Row(values: scala.collection.mutable.WrappedArray[Double]) => Vectors.dense(values.toArray)
        }.cache()

        // The intercept is read from the "value" column, not "values", and must hold a Double.
        val intercept = paramSet.filter("key = 'intercept'").select("value").rdd.map {
            case Row(d: Double) => d
        }

        val model = new LinearRegressionModel(weights.first(), intercept.first())

        // Without the training mode, the mode comes from the weight count. Because the intercept is
        // held separately, 1, 2 or 3 weights select the polynomial of that degree, and any other
        // count reaches the default case and throws.
        val rawData = readDataSet(dataSet, mode.getOrElse(weights.first().size.toString))

        val valuesAndPreds = rawData.map {
            point =>
                val prediction = model.predict(point._1.features)
                (point._1.label, prediction)
        }

        var predicts = ArrayBuffer[InfoItem]()
        // Each row becomes one InfoItem, with the label's text as its name and the prediction as
        // its value, in the order collect returns them.
        for (i <- 0 until valuesAndPreds.count().toInt) {
            var valuesAndPredsItem = new InfoItem(
                valuesAndPreds.collect.apply(i)._1.toString,
                valuesAndPreds.collect.apply(i)._2
            )
            predicts += valuesAndPredsItem
        }
        val MSE = InfoItem("MSE", valuesAndPreds.map { case (v, p) => math.pow((v - p), 2) }.mean())
        // The += returns the same buffer, so answer is predicts with the MSE item appended last.
        var answer = predicts += MSE

        // The chart slot is null here because evaluation returns only numbers.
        spark.createDataFrame(Seq(
            new ResponseEntity(null, answer.toArray)
        ))
    }

    private def makeRegressionChart(spark: SparkSession,
                                    rawData: RDD[(LabeledPoint, LabeledPoint)],
                                    optimizedModel: LinearRegressionModel,
                                    mode: String,
                                    interval: Int,
                                    valueOfMSE: Double): DataFrame = {
        val regressionChart = mode match {
            // With several features there is no single x axis to plot, so the chart is null and
            // only weights, intercept and MSE are returned.
            case "0" => {
                println("[INFO] Only supporting weights of features and intercept")
                null
            }
            case "1" => {
                // y = w1*x
                val rangeOfX = calculateRangeOfX(rawData.map(_._1), interval)
                val fitData = rangeOfX.map {
                    x => (x, optimizedModel.predict(Vectors.dense(Array(x))))
                }
                new Chart(
                    "Linear Regression Plot (Single equation)",
                    "line",
                    Array(
                        new ChartItem("point", "dot", fitData.map(_._1), fitData.map(_._2))
                    )
                )
            }
            case "2" => {
                // y = w1*x + w2*x^2
                val rangeOfX = calculateRangeOfX(rawData.map(_._1), interval)
                val fitData = rangeOfX.map {
                    // Each sampled x must be expanded exactly as readDataSet expanded it, or
                    // predict would get a vector of the wrong length.
                    x => (x, optimizedModel.predict(Vectors.dense(Array(x, math.pow(x, 2)))))
                }
                new Chart(
                    "Linear Regression Plot (Quadratic equation)",
                    "spline",
                    Array(
                        new ChartItem("point", "dot", fitData.map(_._1), fitData.map(_._2))
                    )
                )
            }
            case "3" => {
                // y = w1*x + w2*x^2 + w3*x^3
                val rangeOfX = calculateRangeOfX(rawData.map(_._1), interval)
                val fitData = rangeOfX.map {
                    x => (x, optimizedModel.predict(Vectors.dense(Array(x, math.pow(x, 2), math.pow(x, 3)))))
                }
                new Chart(
                    "Linear Regression Plot (Cubic equation)",
                    "spline",
                    Array(
                        new ChartItem("point", "dot", fitData.map(_._1), fitData.map(_._2))
                    )
                )
            }
            case "log" => {
                // y = w1*log(x)
                val rangeOfX = calculateRangeOfX(rawData.map(_._2), interval)
                val fitData = rangeOfX.map {
                    x => (x, optimizedModel.predict(Vectors.dense(Array(Math.log(x)))))
                }.filterNot(_._2.isInfinity).filterNot(_._2.isNaN)
                new Chart(
                    "Linear Regression Plot (Logarithmic equation)",
                    "spline",
                    Array(
                        new ChartItem("point", "dot", fitData.map(_._1), fitData.map(_._2))
                    )
                )
            }
            case "exp" => {
                // log(y) = w1 * x
                // Make dataset for drawing exponential curve
                val rangeOfX = calculateRangeOfX(rawData.map(_._1), interval)
                val fitData = rangeOfX.map {
                    x => (x, optimizedModel.predict(Vectors.dense(Array(x))))
                }.filterNot(_._2.isInfinity).filterNot(_._2.isNaN)
                new Chart(
                    "Linear Regression Plot (Exponential equation)",
                    "spline",
                    Array(
                        new ChartItem("point", "dot", fitData.map(_._1), fitData.map(_._2)),
                        new ChartItem("original", "dot",
                            rawData.map(_._1).map(_.features(0)).collect(), rawData.map(_._1).map(_.label).collect())
                    )
                )
            }
            case _ => throw new UnsupportedRegressionException("Invalid chart model")
        }

        // Information of regression
        val weights = InfoItem("weights", optimizedModel.weights.size, optimizedModel.weights.toArray)
        val intercept = InfoItem("intercept", optimizedModel.intercept)
        val MSE = InfoItem("MSE", valueOfMSE)

        spark.createDataFrame(Seq(
            new ResponseEntity(Array(regressionChart), Array(weights, intercept, MSE))
        ))
    }

    /**
     * The range is split into interval equal steps. For example, min 0, max 10 and interval 5 give
     * a step of 2 and the points 0, 2, 4, 6, 8, 10.
     */
    private def calculateRangeOfX(rawData: RDD[LabeledPoint], interval: Int): Array[Double] = {
        // Calculate range of x
        val valueOfX = rawData.map(_.features(0))
        val minOfX = valueOfX.min()
        val maxOfX = valueOfX.max()
        // Equal x values give the single point, since a zero step cannot build a range.
        if (maxOfX == minOfX) Array(minOfX) else (minOfX to maxOfX by ((maxOfX - minOfX) / interval)).toArray
    }
}

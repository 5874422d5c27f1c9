/*
 * Checks the tree-based SKH methods. Decision tree, random forest and boosted tree classifiers and
 * regressors each run a train-then-evaluate round trip. The random forest and boosted tree feature
 * selectors are checked as well. Every dataset has 40 KVModel rows keyed w0 to w39, with the label
 * in the index field and three features, of which only the middle one decides the label. The
 * shared random generator gives each call to rows fresh noise.
 */
package com.skt.metis.service

import java.util

import org.apache.spark.sql.{DataFrame, Row}
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class TreeServiceTest {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  private val service = new MetisForSKHServiceImpl()
  private val rnd = new scala.util.Random(11)
  // 40 rows; feature 1 (x) decides the label, features 0 and 2 are noise
  private val xs = (0 until 40).map(i => i / 4.0)

  private def rows(label: Double => String): DataFrame = {
    val list = new util.ArrayList[KVModel]()
    xs.zipWithIndex.foreach { case (x, i) =>
      list.add(new KVModel(s"w$i", label(x), util.Arrays.asList(Double.box(rnd.nextDouble()), Double.box(x), Double.box(rnd.nextDouble()))))
    }
    spark.createDataFrame(list, classOf[KVModel])
  }

  /**
   * Rows with x >= 5 get label 1: 20 rows in each class.
   */
  private def classes = rows(x => if (x >= 5) "1" else "0")
  // fractional labels make a regression
  private def slope = rows(x => (2 * x + 0.5).toString)

  /**
   * Each result row must be exactly two Doubles, or the match throws.
   */
  private def truePredict(df: DataFrame) = df.collect().map { case Row(t: Double, p: Double) => (t, p) }

  @Test def classifiersPredictTheWinningClass(): Unit = {
    val data = classes
    Seq[(DataFrame => DataFrame, (DataFrame, DataFrame) => DataFrame)](
      (service.trainDTClassifier(spark, _), service.evaluateDTClassifier(spark, _, _)),
      (service.trainRFClassifier(spark, _), service.evaluateRFClassifier(spark, _, _)),
      (service.trainGBTClassifier(spark, _), service.evaluateGBTClassifier(spark, _, _))
    ).foreach { case (train, evaluate) =>
      val model = train(data)
      // the DT's own root splits on feature 1 between 4.75 and 5
      if (model.columns.length == 5) {
        val root = model.filter("id = 1").head()
        assertEquals(1, root.getAs[Int]("feature"))
        // The midpoint of 4.75 and 5 is 4.875, and a tolerance of 0.13 also accepts either end.
        assertEquals(4.875, root.getAs[Double]("threshold"), 0.13)
      }
      val result = truePredict(evaluate(data, model))
      assertEquals(40, result.length)
      // Every training row must be predicted exactly.
      result.foreach { case (t, p) => assertEquals(t, p, 0.0) }
    }
  }

  @Test def classesMayStartAtOneAndBeMoreThanTwo(): Unit = {
    // There are three classes, 1, 2 and 3, cut at x = 3.3 and x = 6.6.
    val data = rows(x => if (x < 3.3) "1" else if (x < 6.6) "2" else "3")
    truePredict(service.evaluateDTClassifier(spark, data, service.trainDTClassifier(spark, data)))
      .foreach { case (t, p) => assertEquals(t, p, 0.0) }
    assertEquals("x", service.trainRFSelector(spark, data, fsParams(2)).as[ResponseEntity].head().chart(0).chartItem(0).text(0))
    // boosting, binary only, ranks three classes as a regression
    assertEquals("1", service.trainGBTSelector(spark, data).as[ResponseEntity].head().chart(0).axis(0))
  }

  @Test def regressorsFollowTheSlope(): Unit = {
    val data = slope
    // The third value is the largest mean absolute error allowed for each model.
    Seq[(DataFrame => DataFrame, (DataFrame, DataFrame) => DataFrame, Double)](
      (service.trainDTRegressor(spark, _), service.evaluateDTRegressor(spark, _, _), 0.35),
      (service.trainRFRegressor(spark, _), service.evaluateRFRegressor(spark, _, _), 2.0),
      (service.trainGBTRegressor(spark, _), service.evaluateGBTRegressor(spark, _, _), 0.2)
    ).foreach { case (train, evaluate, tolerance) =>
      val result = truePredict(evaluate(data, train(data)))
      assertEquals(40, result.length)
      // labels spread over 0.5 .. 20: a mean error near 5 would be no fit at all
      assertEquals(0.0, result.map { case (t, p) => math.abs(t - p) }.sum / 40, tolerance)
    }
  }

  @Test def gbtSelectorRanksTheDecidingFeatureFirst(): Unit = {
    val chart = service.trainGBTSelector(spark, classes).as[ResponseEntity].head().chart(0)
    assertEquals("Gradient Boosted Trees", chart.name)
    assertEquals("1", chart.axis(0))
    val scores = chart.chartItem(0).y
    assertTrue(scores(0) > 0.5)
    // The scores must sum to 1, and the deciding feature must take more than half.
    assertEquals(1.0, scores.sum, 1e-9)
  }

  private def fsParams(numSelection: Int) = {
    val p = new util.HashMap[String, Object]()
    p.put("colNames", util.Arrays.asList("noise1", "x", "noise2"))
    p.put("numSelection", Int.box(numSelection))
    // With isDataset set to true, the result also carries a matrix whose rows are checked below.
    p.put("isDataset", Boolean.box(true))
    p
  }

  @Test def rfSelectorNamesTheDecidingParameter(): Unit = {
    val result = service.trainRFSelector(spark, classes, fsParams(2)).as[ResponseEntity].head()
    assertEquals("Random Forest", result.chart(0).name)
    assertEquals("x", result.chart(0).chartItem(0).text(0))
    val info = result.info.map(i => i.key -> i.value).toMap
    assertEquals(40.0, info("numWafers"), 0.0)
    // A single cut at x = 5 separates the classes, so accuracy must be exactly 1.
    assertEquals(1.0, info("Accuracy"), 0.0)
    // the data set comes back with the instance names in order
    assertEquals((0 until 40).map(i => s"w$i"), result.matrix(0).rows.toSeq)
  }
}

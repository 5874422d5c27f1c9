/*
 * Checks the regression entry points of two services. On the SKH service, LASSO and the LARS
 * selector run on data where one feature drives the label. On the SEC service, linear regression
 * runs in each of its modes, and evaluation runs against a given weight and intercept model. Rows
 * are built as KVModel records in a single-partition DataFrame. Results are read as ResponseEntity
 * and checked through chart axes, weights and info entries.
 */
package com.skt.metis.service

import java.util

import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.exceptions.UnsupportedRegressionException
import com.skt.metis.service.usecase.{MetisForSECServiceImpl, MetisForSKHServiceImpl}
import com.skt.metis.util.KVModel

class RegressionServiceTest {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  private val skh = new MetisForSKHServiceImpl()
  private val sec = new MetisForSECServiceImpl()

  /**
   * Boxes the doubles into the Java list that KVModel takes.
   */
  private def list(xs: Double*) = util.Arrays.asList(xs.map(Double.box): _*)

  private def df(rows: Seq[KVModel]) = spark.createDataFrame(util.Arrays.asList(rows: _*), classOf[KVModel]).coalesce(1)

  // label in "index", three features: only feature 1 matters (y = 4 * x1 + 0.2 * x0 + 1)
  private def lassoRows(nan: Boolean = false): DataFrame = {
    val rnd = new scala.util.Random(5)
    df((0 until 30).map { i =>
      // b spans 0 to 3, so feature 1 moves the label by up to 12, while feature 0 adds at most
      // 0.2; with nan set, every third feature is NaN.
      val (a, b, c) = (rnd.nextDouble(), rnd.nextDouble() * 3, if (nan) Double.NaN else rnd.nextDouble())
      // The label is stored as a string in the index field, with noise of 0.01.
      new KVModel(s"w$i", (4 * b + 0.2 * a + 1 + 0.01 * rnd.nextGaussian()).toString, list(a, b, c))
    })
  }

  @Test def lassoWeighsTheFeatureThatMatters(): Unit = {
    val chart = skh.trainLASSO(spark, lassoRows(), Array()).as[ResponseEntity].head().chart(0)
    assertEquals("LASSO regression", chart.name)
    // The axis must list feature indices in the order 1, 0, 2, matching the true weights 4, 0.2
    // and 0.
    assertEquals(Seq("1", "0", "2"), chart.axis.toSeq)
    val w = chart.chartItem(0).y
    // w(0) is the weight of feature 1 and w(2) that of feature 2, following the axis order.
    assertTrue(w(0) > 2.0 && math.abs(w(2)) < 0.3)
  }

  @Test(expected = classOf[UnsupportedRegressionException])
  def lassoRefusesAFitWithNoNumber(): Unit = {
    // With every third feature NaN the fit must fail with UnsupportedRegressionException.
    skh.trainLASSO(spark, lassoRows(nan = true), Array())
  }

  @Test def larsSelectorNamesTheParameterThatMatters(): Unit = {
    val params = new util.HashMap[String, Object]()
    params.put("colNames", util.Arrays.asList("a", "b", "c"))
    params.put("numSelection", Int.box(2))
    params.put("isDataset", Boolean.box(false))
    val result = skh.trainLARSSelector(spark, lassoRows(), params).as[ResponseEntity].head()
    assertEquals("LASSO (LARS)", result.chart(0).name)
    // colNames maps feature 1 to "b" and feature 0 to "a", so the two selected names come out in
    // that order.
    assertEquals(Seq("b", "a"), result.chart(0).chartItem(0).text.toSeq)
    val info = result.info.map(i => i.key -> i.value).toMap
    assertEquals(30.0, info("numWafers"), 0.0)
    assertTrue(info("r2") > 0.99)
  }

  // key is the label; values hold x (and a second feature for mode 0)
  private def secRows(xs: Seq[Double], y: Double => Double, second: Double => Double = _ => 0.0): DataFrame =
    // The label goes in the key; the second feature is 0 unless given.
    df(xs.map(x => new KVModel(y(x).toString, list(x, second(x)))))

  /**
   * x runs from 0.0625 to 1.25 in steps of 1/16.
   */
  private val xs = (1 to 20).map(_ / 16.0)

  @Test def lrFitsEveryMode(): Unit = {
    Seq[(String, Double => Double)](
      ("1", x => 2 * x + 1),
      ("2", x => 1 + x + 0.5 * x * x),
      ("3", x => 1 + x + 0.2 * x * x * x),
      ("log", x => 2 * math.log(x) + 1),
      ("exp", x => math.exp(0.5 * x + 0.2))
    ).foreach { case (mode, f) =>
      // a zero x has no logarithm, so the log fit leaves that row out
      val result = sec.trainLR(spark, secRows(if (mode == "log") 0.0 +: xs else xs, f), Array[Object](mode, "4")).as[ResponseEntity].head()
      val curve = result.chart(0).chartItem(0)
      // Five evenly spaced x from 0.0625 to 1.25 are expected: (1.25 - 0.0625) / 4 = 0.296875; in
      // log mode this holds even with x = 0 added, because that row is dropped.
      assertArrayEquals(mode, (0 to 4).map(0.0625 + _ * 0.296875).toArray, curve.x, 1e-12)
      // the exponential curve is drawn in log(y)
      val truth: Double => Double = if (mode == "exp") x => math.log(f(x)) else f
      // Each curve point may miss the true function by at most 0.3.
      curve.x.zip(curve.y).foreach { case (x, y) => assertEquals(mode, truth(x), y, 0.3) }
      val info = result.info.map(i => i.key -> i).toMap
      assertTrue(mode, info("MSE").value < 0.01)
    }
    // mode 0: several features, weights only
    val result = sec.trainLR(spark, secRows(xs, x => 2 * x + 3 * (2 - x) * (2 - x), x => (2 - x) * (2 - x)), Array[Object]("0", "4")).as[ResponseEntity].head()
    val info = result.info.map(i => i.key -> i).toMap
    assertEquals(2.0, info("weights").value, 0.0)
    assertTrue(info("MSE").value < 0.05)
  }

  @Test def lrRefusesAnUnknownMode(): Unit = {
    try {
      sec.trainLR(spark, secRows(xs, x => x), Array[Object]("4", "4"))
      fail("mode 4 accepted")
    } catch {
      case e: Exception =>
        // The exception may arrive wrapped, so the cause chain is followed until null, looking for
        // an UnsupportedRegressionException anywhere in it.
        assertTrue(Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[UnsupportedRegressionException]))
    }
  }

  @Test def evaluateLRPredictsWithTheGivenModel(): Unit = {
    // The model is given as a "weights" row holding a list and an "intercept" row holding one
    // value.
    val paramSet = df(Seq(new KVModel("weights", list(2.0, 0.5)), new KVModel("intercept", Double.box(1.0))))
    val data = secRows(Seq(1.0, 2.0, 3.0), x => 2 * x + 0.5 * x * x + 1 + 0.5)
    val info = sec.evaluateLR(spark, data, paramSet, Array()).as[ResponseEntity].head().info
    assertEquals(Seq("4.0", "7.5", "12.0", "MSE"), info.map(_.key).toSeq)
    // Each prediction is 2x + 0.5x^2 + 1, which gives 3.5, 7.0 and 11.5; every label is 0.5
    // higher, so the MSE is 0.5^2 = 0.25.
    assertArrayEquals(Array(3.5, 7.0, 11.5, 0.25), info.map(_.value), 1e-9)

    // given the training mode, a logarithmic model is evaluated on log(x)
    val logSet = df(Seq(new KVModel("weights", list(2.0)), new KVModel("intercept", Double.box(1.0))))
    // At x = e and e^2 the logarithms are 1 and 2, so predictions 3 and 5 equal the labels exactly
    // and the MSE is 0.
    val logData = secRows(Seq(math.E, math.E * math.E), x => 2 * math.log(x) + 1)
    val logInfo = sec.evaluateLR(spark, logData, logSet, Array[Object]("log", "4")).as[ResponseEntity].head().info
    assertArrayEquals(Array(3.0, 5.0, 0.0), logInfo.map(_.value), 1e-9)
  }
}

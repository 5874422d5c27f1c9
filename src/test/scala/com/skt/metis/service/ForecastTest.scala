/*
 * Tests the forecasting services: Holt-Winters and ARIMA on 72 hourly points of a trend plus a
 * daily sine, ARIMA on twenty monthly points, Autoregression.fitModel on a simulated series, and
 * Holt-Winters refusing DAY granularity. Inputs are KVModel rows keyed by the DateTime's string
 * form with one value each. The parameters give the horizon and the granularity as strings.
 * Forecast x values are epoch milliseconds counted from the last input time.
 */
package com.skt.metis.service

import java.util

import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.sql.DataFrame
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession
import com.skt.metis.algs.forecast.Autoregression
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.exceptions.UnsupportedARIMAException
import com.skt.metis.service.usecase.MetisForSECServiceImpl
import com.skt.metis.util.KVModel

class ForecastTest {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  private val n = 72
  private val start = new DateTime(2020, 1, 1, 0, 0, DateTimeZone.UTC)
  /**
   * This is the time of the last of the n hourly rows, from which each forecast step is counted.
   */
  private def lastMillis = start.plusHours(n - 1).getMillis

  // daily cycle plus trend
  private def truth(t: Int): Double = 100 + 0.5 * t + 10 * math.sin(2 * math.Pi * t / 24)

  private def hourly(): DataFrame = {
    val rnd = new scala.util.Random(7)
    val rows = new util.ArrayList[KVModel]()
    (0 until n).foreach { t =>
      rows.add(new KVModel(start.plusHours(t).toString, util.Arrays.asList(Double.box(truth(t) + 0.5 * rnd.nextGaussian()))))
    }
    spark.createDataFrame(rows, classOf[KVModel])
  }

  private def params(granularity: String) = Array[Object]("5", granularity)

  @Test def holtWintersContinuesLevelAndCycle(): Unit = {
    val result = new MetisForSECServiceImpl().trainHoltWinters(spark, hourly(), params("HOUR")).as[ResponseEntity].head()
    assertEquals(1, result.chart.length)
    val item = result.chart(0).chartItem(0)
    // 3600000 ms is one hour, so the x values fall 1 to 5 hours after the last row.
    assertArrayEquals((1 to 5).map(h => (lastMillis + h * 3600000L).toDouble).toArray, item.x, 0.0)
    (0 until 5).foreach(h => assertEquals(truth(n + h), item.y(h), 3.0))
  }

  @Test def arimaForecastsPastTheLastTime(): Unit = {
    val result = new MetisForSECServiceImpl().trainARIMA(spark, hourly(), params("HOUR")).as[ResponseEntity].head()
    val items = result.chart(0).chartItem
    assertEquals(Seq("observations", "upper", "lower"), items.map(_.name).toSeq)
    items.foreach(i => assertArrayEquals((1 to 5).map(h => (lastMillis + h * 3600000L).toDouble).toArray, i.x, 0.0))
    // the hour-of-day means keep the cycle; they hold the trend only as of the middle day, so the
    // level lags the truth by about a day's trend (12)
    assertEquals(truth(n + 4) - truth(n), items(0).y(4) - items(0).y(0), 2.5)
    (0 until 5).foreach { h =>
      // The wide tolerance of 15 absorbs the roughly one day of trend by which the level lags.
      assertEquals(truth(n + h), items(0).y(h), 15.0)
      // The upper band must stay on or above the forecast, and the lower band on or below it.
      assertTrue(items(1).y(h) >= items(0).y(h) && items(2).y(h) <= items(0).y(h))
    }
    val info = result.info.map(i => i.key -> i).toMap
    assertTrue(info("coefficients").values.nonEmpty)
    assertTrue(info("MSE").value >= 0 && info("MSE").value < 1.0)
  }

  @Test def arimaForecastsMonthsTheDataNeverHad(): Unit = {
    // the 1st and 15th of January to October: November and December take the mean of every month
    val rnd = new scala.util.Random(5)
    val rows = new util.ArrayList[KVModel]()
    // Twenty rows: days 0 and 14 of each month from January to October, with the level rising by 1
    // per month.
    for (m <- 0 until 10; d <- Seq(0, 14))
      rows.add(new KVModel(start.plusMonths(m).plusDays(d).toString, util.Arrays.asList(Double.box(100 + m + 0.5 * rnd.nextGaussian()))))
    val df = spark.createDataFrame(rows, classOf[KVModel])
    val items = new MetisForSECServiceImpl().trainARIMA(spark, df, Array[Object]("3", "MONTH")).as[ResponseEntity].head().chart(0).chartItem
    val last = start.plusMonths(9).plusDays(14)
    // The steps are whole months after October 15, so they fall in November, December and January.
    assertArrayEquals((1 to 3).map(m => last.plusMonths(m).getMillis.toDouble).toArray, items(0).x, 0.0)
    // the month means run from 100 to 109, and January's is 100
    assertArrayEquals(Array(104.5, 104.5, 100.0), items(0).y, 2.0)
  }

  @Test def autoregressionFindsTheLagCoefficient(): Unit = {
    val rnd = new scala.util.Random(3)
    // scanLeft from 0 over 499 steps yields 500 values of x(t) = 0.6 x(t-1) plus unit noise, an
    // AR(1) series with coefficient 0.6.
    val x = (1 until 500).scanLeft(0.0)((prev, _) => 0.6 * prev + rnd.nextGaussian()).toArray
    val model = Autoregression.fitModel(Vectors.dense(x), 1)
    assertEquals(0.6, model.coefficients(0), 0.08)
  }

  /**
   * Holt-Winters with DAY granularity must throw UnsupportedARIMAException; the expected attribute
   * fails the test otherwise.
   */
  @Test(expected = classOf[UnsupportedARIMAException])
  def holtWintersRefusesDayGranularity(): Unit = {
    new MetisForSECServiceImpl().trainHoltWinters(spark, hourly(), params("DAY"))
  }
}

package com.skt.metis.service

import scala.collection.JavaConverters._

import org.apache.commons.math3.distribution.ChiSquaredDistribution
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class HotellingServiceTest {
  import spark.implicits._

  private val service = new MetisForSKHServiceImpl()
  private val colNames = Seq("a", "b", "c", "d")

  // columns a, b and c follow one hidden factor, d is noise of its own
  private def wafers(n: Int, seed: Int): Seq[(String, Array[Double])] = {
    val rnd = new scala.util.Random(seed)
    (0 until n).map { i =>
      val t = rnd.nextGaussian()
      (s"w$i", Array(t + 0.1 * rnd.nextGaussian(), 2 * t + 0.1 * rnd.nextGaussian(), -t + 0.1 * rnd.nextGaussian(), rnd.nextGaussian()))
    }
  }

  private def toDF(rows: Seq[(String, Array[Double])]): DataFrame =
    spark.createDataFrame(rows.map { case (k, v) => new KVModel(k, v.toSeq.map(Double.box).asJava) }.asJava, classOf[KVModel])

  private def params(probability: Double, isSimultaneous: Boolean = false): java.util.HashMap[String, Object] = {
    val p = new java.util.HashMap[String, Object]()
    p.put("limitFilters", Seq(0.5, 0.5).map(Double.box).asJava)
    p.put("colNames", colNames.asJava)
    p.put("probability", Double.box(probability))
    p.put("isSimultaneous", Boolean.box(isSimultaneous))
    p
  }

  private val train = wafers(30, 1)

  @Test def trainHT2GivesLimitsAndModel(): Unit = {
    val info = service.trainHT2(spark, toDF(train), params(0.99)).as[ResponseEntity].collect().head.info
    assertEquals(Seq("t2", "spe", "ci", "mean", "variance", "p", "pRowsNum", "pColsNum", "pb", "pbRowsNum", "pbColsNum",
      "invLamda", "invLamdaRowsNum", "invLamdaColsNum"), info.map(_.key).toSeq)
    val col0 = train.map(_._2(0))
    assertEquals(col0.sum / col0.size, info(3).values(0), 1e-12)
    // a, b and c share one component and d is another: 2 of the 4 are kept
    assertEquals(2.0, info(7).value, 0.0)
    assertEquals(new ChiSquaredDistribution(2).inverseCumulativeProbability(0.99), info(0).value, 1e-9)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def trainHT2RefusesAProbabilityAboveOne(): Unit =
    service.trainHT2(spark, toDF(train), params(1.5))

  @Test def trainHT2OnWafersBothWaysThenEvaluateOnWafersAndParameters(): Unit = {
    val sep = service.trainHT2OnWafers(spark, toDF(train), params(0.99)).as[ResponseEntity].collect().head
    assertEquals(Seq("Contribution factor (T2)", "Contribution factor (SPE)", "Contribution factor (CI)"), sep.chart.map(_.name).toSeq)
    assertEquals(17, sep.info.length)
    assertEquals(Seq("phi", "phiRowsNum", "phiColsNum"), sep.info.drop(14).map(_.key).toSeq)
    assertEquals(train.map(_._1), sep.matrix.head.rows.toSeq)
    // over the training rows T2 sums to (n - 1) * kept components and SPE to (n - 1) * the left-over
    // eigenvalues, the standardized columns having a total variance of 4
    val t2 = sep.chart(0).chartItem(0).y
    val kept = sep.info(11).values.filter(_ > 0).map(1 / _)
    assertEquals(29.0 * kept.length, t2.sum, 1e-6)
    assertEquals(29.0 * (4 - kept.sum), sep.chart(1).chartItem(0).y.sum, 1e-6)

    val simDF = service.trainHT2OnWafers(spark, toDF(train), params(0.99, isSimultaneous = true))
    val sim = simDF.as[ResponseEntity].collect().head
    assertEquals(Seq("Contribution analysis (T2)", "Contribution analysis (SPE)", "Contribution analysis (CI)"),
      sim.chart.drop(3).map(_.name).toSeq)
    assertArrayEquals(t2, sim.chart(0).chartItem(0).y, 1e-9)

    // the trained model scores the training wafers as before, and a wafer far out along the shared
    // factor above the T2 limit
    val ev = service.evaluateHT2OnWafers(spark, toDF(train :+ ("far" -> Array(5.0, 10.0, -5.0, 0.0))), simDF, params(0.99))
      .as[ResponseEntity].collect().head
    val evT2 = ev.chart(0).chartItem(0).y
    assertArrayEquals(t2, evT2.init, 1e-9)
    assertTrue(evT2.last > sim.info(0).value)

    // contributions over the trained wafers: d alone makes a component, so it leads T2, and the
    // T2 contributions sum to (n - 1) * kept components
    val evp = service.evaluateHT2OnParameters(spark, toDF(train), simDF, params(0.99)).as[ResponseEntity].collect().head
    assertEquals(3, evp.chart.length)
    assertEquals("d", evp.chart(0).axis.head)
    assertEquals(29.0 * kept.length, evp.chart(0).chartItem(0).y.sum, 1e-6)
    assertEquals("d", evp.chart(1).axis.last)
    assertEquals(train.map(_._1), evp.info.head.text.toSeq)
  }
}

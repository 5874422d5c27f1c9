/*
 * Checks the SKH statistical methods. An SVM is trained and then evaluated on two Gaussian clouds;
 * a one-way ANOVA treats the entries of each row as classes; a correlation is measured between the
 * first two series. Rows are KVModel records with a label or name key and a list of values.
 * Results are checked through ResponseEntity info keys and values, or through the columns of the
 * evaluation rows.
 */
package com.skt.metis.service

import scala.collection.JavaConverters._

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class StatServiceTest {
  import spark.implicits._

  private val service = new MetisForSKHServiceImpl()

  private def toDF(rows: Seq[(String, Seq[Double])]): DataFrame =
    spark.createDataFrame(rows.map { case (k, v) => new KVModel(k, v.map(Double.box).asJava) }.asJava, classOf[KVModel])

  @Test def trainSVMThenEvaluateSVMSeparatesTwoClouds(): Unit = {
    val rnd = new scala.util.Random(3)
    // Each cloud centres on (c, c) with a spread of 0.3; at -2 and 2 the two clouds are far apart.
    def cloud(label: String, c: Double, n: Int) = (0 until n).map(_ => label -> Seq(c + 0.3 * rnd.nextGaussian(), c + 0.3 * rnd.nextGaussian()))
    val train = cloud("0", -2, 10) ++ cloud("1", 2, 10)
    val model = service.trainSVM(spark, toDF(train))
    val info = model.as[ResponseEntity].collect().head.info
    assertEquals(Seq("weights", "intercept", "mean", "std"), info.map(_.key).toSeq)
    // The stored mean of feature 0 must equal the plain average of the 20 training rows' first
    // values.
    assertEquals(train.map(_._2.head).sum / 20, info(2).values(0), 1e-9)

    val test = toDF(Seq("0" -> Seq(-1.5, -2.5), "1" -> Seq(2.5, 1.5), "0" -> Seq(-3.0, -1.0), "1" -> Seq(1.0, 3.0)))
    // The DataFrame that trainSVM returns is passed back in as the model.
    val result = service.evaluateSVM(spark, test, model).collect()
    assertEquals(4, result.length)
    // The first two columns of every row must match exactly.
    result.foreach(r => assertEquals(r.getDouble(0), r.getDouble(1), 0.0))

    // two long clouds side by side along the diagonal: the narrow way between them takes a full descent
    val along = new scala.util.Random(1)
    // Points lie along the diagonal through t, with class 1 shifted 2 in x only and a spread of
    // 0.1; labels alternate with i % 2.
    val diagonal = (0 until 40).map { i =>
      val t = 2 * along.nextGaussian()
      (i % 2).toString -> Seq(t + 2 * (i % 2) + 0.1 * along.nextGaussian(), t + 0.1 * along.nextGaussian())
    }
    service.evaluateSVM(spark, toDF(diagonal), service.trainSVM(spark, toDF(diagonal))).collect()
      .foreach(r => assertEquals(r.getDouble(0), r.getDouble(1), 0.0))
  }

  @Test def trainANOVAComparesTheClassMeans(): Unit = {
    // class i is the i-th entry of each row: means 2, 5 and 8 with a spread of 1 give F = 27/1
    val separated = toDF(Seq("r0" -> Seq(1.0, 4.0, 7.0), "r1" -> Seq(2.0, 5.0, 8.0), "r2" -> Seq(3.0, 6.0, 9.0)))
    val info = service.trainANOVA(spark, separated, Array("3", "0.05")).as[ResponseEntity].collect().head.info
    assertEquals(Seq("fStatistics", "pVal", "anovaResult"), info.map(_.key).toSeq)
    assertEquals(27.0, info(0).value, 1e-9)
    assertTrue(info(1).value < 0.01)
    // anovaResult is 1.0 here, where pVal is below 0.01, and 0.0 below, where F is 0.
    assertEquals(1.0, info(2).value, 0.0)

    // the same values in both classes: nothing to reject
    val same = toDF(Seq("r0" -> Seq(1.0, 3.0), "r1" -> Seq(2.0, 2.0), "r2" -> Seq(3.0, 1.0)))
    val none = service.trainANOVA(spark, same, Array("2", "0.05")).as[ResponseEntity].collect().head.info
    assertEquals(0.0, none(0).value, 1e-12)
    assertEquals(0.0, none(2).value, 0.0)
  }

  @Test def trainCorrelationMeasuresTheFirstTwoSeries(): Unit = {
    val x = Seq(1.0, 2.0, 3.0, 4.0, 5.0, 6.0)
    val y = Seq(10.0, 8.5, 7.0, 4.0, 3.5, 1.0)
    // Series z repeats x; only x and y are expected to be measured.
    val res = service.trainCorrelation(spark, toDF(Seq("x" -> x, "y" -> y, "z" -> x))).as[ResponseEntity].collect().head
    val info = res.info
    val r = new PearsonsCorrelation().correlation(x.toArray, y.toArray)
    assertTrue(r < -0.9)
    assertEquals(Seq("correlation", "p-value", "testStatistics", "degreeOfFreedom"), info.map(_.key).toSeq)
    assertEquals(r, info(0).value, 1e-9)
    // The degrees of freedom are n - 2 = 6 - 2 = 4.
    assertEquals(4.0, info(3).value, 0.0)
    // t = r * sqrt(n - 2) / sqrt(1 - r^2), and sqrt(4) = 2.
    assertEquals(r * 2 / math.sqrt(1 - r * r), info(2).value, 1e-9)
    // the test is one-sided towards a positive correlation
    assertTrue(info(1).value > 0.99)
    // The chart's first item must carry the second series as its y values.
    assertArrayEquals(y.toArray, res.chart.head.chartItem.head.y, 0.0)
  }

  @Test(expected = classOf[ArrayIndexOutOfBoundsException])
  def trainCorrelationRefusesASingleSeries(): Unit =
    // Given a single series, the call fails with an index error instead of returning a result.
    service.trainCorrelation(spark, toDF(Seq("x" -> Seq(1.0, 2.0, 3.0)))).collect()
}

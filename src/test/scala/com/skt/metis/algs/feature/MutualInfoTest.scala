/*
 * Checks mutual-information feature selection in two ways: directly, through fitModel of MIQFS,
 * MRMRFS and JMIFS on a LabeledPoint RDD, and through the service calls trainMutualInfoFS and
 * trainFS on a KVModel DataFrame. Every case starts from the same 40 seeded rows whose label
 * follows column 2, so column 2, named "p2", must come first. callService turns those rows and a
 * parameter map into the service's input and collects the ResponseEntity results.
 */
package com.skt.metis.algs.feature

import java.util.{ArrayList => JArrayList, HashMap => JHashMap}

import scala.collection.JavaConverters._
import scala.util.Random

import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class MutualInfoTest {

  // 40 rows of 4 uniform columns; the label is column 2 plus a little noise
  private def rows(label: Double => Double): Seq[(Double, Array[Double])] = {
    // Each call builds a fresh generator with seed 7, so every call yields the same features and
    // only the label function differs between tests.
    val rnd = new Random(7)
    Seq.fill(40) {
      val x = Array.fill(4)(rnd.nextDouble())
      (label(x(2) + 0.02 * rnd.nextGaussian()), x)
    }
  }

  /**
   * The call argument picks the service method, so one helper serves both trainMutualInfoFS and
   * trainFS. Groups default to none, which gives an empty label group list.
   */
  private def callService(labels: Double => Double, mode: String, groups: Seq[String] = Nil)
                         (call: (MetisForSKHServiceImpl, org.apache.spark.sql.DataFrame, JHashMap[String, Object]) => org.apache.spark.sql.DataFrame)
  : Array[ResponseEntity] = {
    import spark.implicits._
    // Each row becomes a KVModel keyed w0 to w39, with the label as a string and the four features
    // as a Java list.
    val beans = rows(labels).zipWithIndex.map { case ((y, x), i) =>
      new KVModel(s"w$i", y.toString, x.map(Double.box).toList.asJava) }
    val df = spark.createDataFrame(beans.asJava, classOf[KVModel])
    val params = new JHashMap[String, Object]()
    // The names follow column order, which is why column 2 is reported as p2.
    params.put("colNames", Seq("p0", "p1", "p2", "p3").asJava)
    params.put("numSelection", Int.box(2))
    params.put("isDataset", Boolean.box(false))
    params.put("MI.mode", mode)
    params.put("MI.labelBin", "4")
    params.put("MI.featBin", "4")
    params.put("MI.labelGroupBin", new JArrayList[Object](groups.asJava))
    call(new MetisForSKHServiceImpl(), df, params).as[ResponseEntity].collect()
  }

  private def info(e: ResponseEntity): Map[String, Double] = e.info.map(i => i.key -> i.value).toMap

  @Test def selectorsRankInformativeColumnFirst(): Unit = {
    val points = spark.sparkContext.parallelize(rows(identity).map { case (y, x) => LabeledPoint(y, Vectors.dense(x)) }, 2)
    // 3 label bins, 4 feature bins; the second pick must be another column
    for (model <- Seq(MIQFS.fitModel(points, 2, 3, 4), MRMRFS.fitModel(points, 2, 3, 4), JMIFS.fitModel(points, 2, 3, 4))) {
      // The algo name labels each assertion, so a failure shows which selector broke.
      assertEquals(model.algo, 2, model.featureOrdering.head)
      assertEquals(model.algo, 2, model.featureOrdering.distinct.length)
    }
  }

  @Test def trainMutualInfoFSSelectsAndEvaluates(): Unit = {
    val res = callService(identity, "MRMR")(_.trainMutualInfoFS(spark, _, _))
    assertEquals(1, res.length)
    val charts = res.head.chart
    assertEquals("Mutual Information (MRMR)", charts(0).name)
    assertEquals("p2", charts(0).chartItem.head.text.head)
    assertEquals("Mutual Information (MRMR)(Y-Y^)", charts(1).name)
    assertEquals(40, charts(1).chartItem.head.x.length)
    val i = info(res.head)
    assertEquals(40.0, i("numWafers"), 0.0)
    assertEquals(2.0, i("numParameters"), 0.0)
    assertTrue(i("r2") > 0.8)
    assertTrue(i("RMSE") < 0.15)
  }

  @Test def trainFSRunsMIRFAndLARSOnFractionalLabels(): Unit = {
    // label groups below 0.5 and from 0.5 up: MI still finds column 2
    val res = callService(identity, "JMI", Seq("0.5"))(_.trainFS(spark, _, _))
    assertArrayEquals(Array[Object]("Mutual Information (JMI)", "Random Forest", "LASSO (LARS)"),
      res.map(_.chart(0).name).toArray[Object])
    assertEquals("p2", res(0).chart(0).chartItem.head.text.head)
    assertTrue(info(res(0))("r2") > 0.8)
  }

  @Test def trainFSRunsOnlyRFOnWholeLabels(): Unit = {
    val res = callService(y => if (y > 0.5) 1.0 else 0.0, "MRMR")(_.trainFS(spark, _, _))
    assertEquals(1, res.length)
    assertEquals("Random Forest", res.head.chart(0).name)
    assertTrue(info(res.head).contains("Accuracy"))
  }

  /**
   * Only an IllegalArgumentException whose message names the mode passes. If no exception is
   * thrown, fail is reached; any other exception type escapes and fails the test.
   */
  @Test def unknownModeIsRefusedByName(): Unit = {
    try {
      callService(identity, "XYZ")(_.trainMutualInfoFS(spark, _, _))
      fail("expected an exception")
    } catch {
      case e: IllegalArgumentException => assertTrue(e.getMessage.contains("XYZ"))
    }
  }
}

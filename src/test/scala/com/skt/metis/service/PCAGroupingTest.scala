/*
 * Checks that trainPCA fits one principal component analysis per step and reports it as score,
 * loading, latent and comparison charts. Rows come from three groups whose means move apart along
 * the first two of four columns. Each set of rows is wrapped as KVModel records tagged with a step
 * column and passed with a parameter map of group, column and step names. The results are read
 * back as ResponseEntity rows. One test checks the chart layout, eigenvalues, group membership and
 * step order; the other checks that a one-row step yields an error row.
 */
package com.skt.metis.service

import scala.collection.JavaConverters._

import breeze.linalg.{eigSym, DenseMatrix => BDM}
import breeze.stats.{mean, stddev}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.lit
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark
import com.skt.metis.entity.ResponseEntity
import com.skt.metis.service.usecase.MetisForSKHServiceImpl
import com.skt.metis.util.KVModel

class PCAGroupingTest {
  import spark.implicits._

  /**
   * Index order matters: group g's mean is shifted by 4g in column 0 and -3g in column 1, and a
   * score item named "1" maps back to groupNames(1).
   */
  private val groupNames = Seq("A", "B", "C")

  // perGroup rows per group over 4 columns; the group means differ along columns 0 and 1
  private def rows(step: String, perGroup: Int, seed: Int): Seq[(String, String, Array[Double])] = {
    // A fixed seed gives the same noise on every run, and different seeds give different rows for
    // different steps.
    val rnd = new scala.util.Random(seed)
    // Keys such as "s1-B3" start with the step and a hyphen, which the two-step check relies on; a
    // row of group B centres on (4, -3, 0, 0) plus unit Gaussian noise.
    for (g <- groupNames.indices; i <- 0 until perGroup) yield
      (s"$step-${groupNames(g)}$i", groupNames(g),
        Array(4.0 * g, -3.0 * g, 0.0, 0.0).map(_ + rnd.nextGaussian()))
  }

  private def toDF(step: String, data: Seq[(String, String, Array[Double])]): DataFrame =
    spark.createDataFrame(data.map { case (k, idx, v) =>
      // lit(step) adds the step column that trainPCA splits rows by; the group name goes in the
      // second KVModel argument.
      new KVModel(k, idx, v.toSeq.map(Double.box).asJava) }.asJava, classOf[KVModel]).withColumn("step", lit(step))

  private def train(df: DataFrame, stepIds: String*): Array[ResponseEntity] = {
    val params = new java.util.HashMap[String, Object]()
    // Each group is given as a list holding its single name.
    params.put("grpNames", groupNames.map(g => Seq(g).asJava).asJava)
    params.put("colNames", Seq("p1", "p2", "p3", "p4").asJava)
    params.put("stepIds", stepIds.asJava)
    params.put("isDataset", Boolean.box(false))
    // Converting to ResponseEntity relies on the spark.implicits import at the top of the class.
    new MetisForSKHServiceImpl().trainPCA(spark, df, params).as[ResponseEntity].collect()
  }

  @Test def trainPCAGroupsOneStepAndTwoStepsInOrder(): Unit = {
    val s1 = rows("s1", 10, 1)
    val res = train(toDF("s1", s1), "s1")
    assertEquals(1, res.length)
    val r = res.head
    assertEquals("s1", r.step)
    assertEquals(Seq("Score Plot", "Loading Plot", "Latent Plot", "Para Compare Chart"), r.chart.map(_.name).toSeq)
    assertEquals(Seq("groups", "parameters", "DMax", "pValue", "step"), r.info.map(_.key).toSeq)
    // The first two info entries expect 3 groups and 4 columns.
    assertEquals(3.0, r.info(0).value, 0.0)
    assertEquals(4.0, r.info(1).value, 0.0)

    // eigenvalues are those of the correlation matrix of the columns, largest first
    val x = BDM(s1.map(_._3): _*)
    // Each column is standardized in place through its view, using breeze's sample deviation, so
    // x.t * x / (n - 1) below is the correlation matrix.
    for (j <- 0 until x.cols) { val c = x(::, j); val (m, s) = (mean(c), stddev(c)); c := c.map(v => (v - m) / s) }
    // eigSym returns eigenvalues in ascending order, so reversing them puts the largest first.
    val expected = eigSym(x.t * x / (x.rows - 1.0)).eigenvalues.toArray.reverse
    // chart(2) is the Latent Plot, following the chart order asserted above.
    assertArrayEquals(expected, r.chart(2).chartItem.head.y, 1e-9)

    // each group's dots carry exactly its keys; the group means lie far apart on PC1
    val score = r.chart(0)
    // The first three score items are the groups, and the fourth is a boundary item.
    assertEquals(Set("0", "1", "2"), score.chartItem.take(3).map(_.name).toSet)
    assertEquals("boundary", score.chartItem(3).name)
    for (i <- score.chartItem.take(3))
      assertEquals(s1.filter(_._2 == groupNames(i.name.toInt)).map(_._1).toSet, i.text.toSet)
    assertArrayEquals(Array[Object]("PC1", "PC2"), score.axis.toArray[Object])
    // These are each group's mean PC1 score; DMax must equal the gap between the largest and the
    // smallest of them.
    val means = score.chartItem.take(3).map(i => i.x.sum / i.x.length)
    assertEquals(means.max - means.min, r.info(2).values(0), 1e-9)
    // The group means are about five noise units apart, so the p-value is tiny.
    assertTrue(r.info(3).values(0) < 1e-6)
    // PC1 loads on the two columns whose means differ
    val loading = r.chart(1).chartItem.head
    // Loadings are sorted by absolute value, largest first, and the two largest must belong to p1
    // and p2.
    assertEquals(Set("p1", "p2"), loading.text.zip(loading.x).sortBy(v => -math.abs(v._2)).take(2).map(_._1).toSet)

    // two steps come back in stepIds' order, each fitted on its own rows
    val two = train(toDF("s1", s1).union(toDF("s2", rows("s2", 10, 2))), "s2", "s1")
    assertEquals(Seq("s2", "s1"), two.map(_.step).toSeq)
    for (t <- two) {
      assertNull(t.info.find(_.key == "error").orNull)
      val keys = t.chart(0).chartItem.take(3).flatMap(_.text)
      // There are 3 groups of 10 rows, and all keys must belong to this step alone.
      assertEquals(30, keys.length)
      assertTrue(keys.forall(_.startsWith(t.step + "-")))
    }

    // the same rows in two steps are grouped in both
    val same = train(toDF("s1", s1).union(toDF("s2", s1)), "s1", "s2")
    same.foreach(t => assertEquals(30, t.chart(0).chartItem.take(3).flatMap(_.text).length))
  }

  @Test def trainPCAGivesErrorRowForTooSmallStep(): Unit = {
    // a single row has no spread to fit
    val r = train(toDF("tiny", rows("tiny", 1, 3).take(1)), "tiny").head
    assertEquals("tiny", r.step)
    assertNull(r.chart)
    assertEquals(Seq("step", "error"), r.info.map(_.key).toSeq)
    // The message is the one produced by a failed Scala require, and it is returned as text
    // instead of being thrown.
    assertEquals("requirement failed: The number of rows should be more than 1.", r.info(1).text.head)
  }
}

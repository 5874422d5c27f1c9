/*
 * Tests LeastAngleRegression.train in lars and lasso mode. The companion object holds a fixed set
 * of 40 centred rows with y = 3 x1 - 2 x2 plus noise, and helpers that build RDDs and compute
 * fitted values by hand for comparison with predict. The lars model on that data is built once,
 * lazily. getVars lists variables in the order they enter, numbered from 1, with a negative entry
 * when lasso drops one.
 */
package com.skt.metis.algs.regression

import java.io.ByteArrayOutputStream

import scala.util.Random

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV}

import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.regression.LabeledPoint
import org.junit.Assert._
import org.junit.Test

import com.skt.metis.SparkTestSession.spark

class LARSTest {
  import LARSTest._

  @Test def larsAndLassoEndNearTheTrueCoefficients(): Unit = {
    Seq("lars" -> lars, "lasso" -> LeastAngleRegression.train(data, 100, "lasso")).foreach { case (alg, model) =>
      val last = model.getBeta.last
      assertEquals(alg, 3.0, last(0), 0.01)
      assertEquals(alg, -2.0, last(1), 0.01)
      assertEquals(alg, 0.0, last(2), 0.01)
      assertEquals(alg, 0.0, last(3), 0.01)
      // The intercept equals the label mean exactly because every feature column has mean zero.
      assertEquals(alg, labels.sum / labels.length, model.getIntercept.last, 1e-12)
      // x1 has the strongest correlation with y and enters first
      assertEquals(alg, 1, model.getVars.head)
    }
  }

  @Test def lassoDropsAVariableWhoseCoefficientReachesZero(): Unit = {
    // 5 mixed, strongly correlated features and random coefficients
    val r = new Random(3)
    val z = Array.fill(30, 5)(r.nextGaussian())
    val a = Array.fill(5, 5)(r.nextGaussian())
    // Mixing five independent columns through the random matrix a makes the features correlated;
    // they are centred next.
    val raw = z.map(v => Array.tabulate(5)(j => (0 until 5).map(k => v(k) * a(k)(j)).sum))
    val xs = raw.map(x => x.indices.map(j => x(j) - raw.map(_(j)).sum / raw.length).toArray)
    val b = Array.fill(5)(r.nextGaussian())
    val ys = xs.map(x => x.zip(b).map { case (v, c) => v * c }.sum + 0.01 * r.nextGaussian())
    val points = spark.sparkContext.parallelize(xs.zip(ys).map { case (x, y) => LabeledPoint(y, Vectors.dense(x)) }, 2)

    val lasso = LeastAngleRegression.train(points, 100, "lasso")
    // x4 enters negative, its coefficient reaches 0 once x3 is in, so it leaves and enters again later
    assertArrayEquals(Array(4, 3, -4, 2, 1, 4, 5), lasso.getVars)
    assertTrue(lasso.getBeta(1)(3) < 0)
    assertEquals(0.0, lasso.getBeta(3)(3), 0.0)
    assertTrue(lasso.getBeta(3)(2) > 0)
    // Plain lars never drops a variable, so each of the five appears exactly once.
    assertArrayEquals(Array(1, 2, 3, 4, 5), LeastAngleRegression.train(points, 100, "lars").getVars.sorted)
    // the path ends at least squares
    val y = new BDV(ys) - ys.sum / ys.length
    // y is centred because the fit's intercept takes the mean. Building the matrix from the
    // transposed rows fills it column by column, which matches Breeze's column-major layout, and
    // the backslash operator then gives the least-squares solution of the 30 x 5 system.
    val ols = new BDM(30, 5, xs.transpose.flatten) \ y
    assertArrayEquals(ols.toArray, lasso.getBeta.last, 1e-9)
  }

  @Test def predictUsesTheChosenModelOnThePath(): Unit = {
    val (beta, inter) = (lars.getBeta, lars.getIntercept)
    // vars grow one at a time, so step k has k variables
    assertArrayEquals(Array(1.0, 2, 3, 4), lars.getVars.map(_.toDouble).sorted, 0.0)

    val last = fitted(beta.last, inter.last)
    assertArrayEquals(last, lars.predict(features), 1e-9)
    assertArrayEquals(labels, lars.predict(features), 0.05)
    assertEquals(last(5), lars.predict(Vectors.dense(rows(5))), 1e-9)

    // one feature: the step-1 model, only x1 nonzero
    assertEquals(1, beta(1).count(_ != 0))
    assertArrayEquals(fitted(beta(1), inter(1)), lars.predict(features, 1), 1e-9)
    // Asking for 10, beyond the four steps of the path, must give the same values as the final
    // model.
    assertArrayEquals(last, lars.predict(features, 10), 1e-9)

    // half way between the sums of steps 1 and 2: the average of those two models
    val s = lars.getSumCoefs
    val half = fitted(beta(1), inter(1)).zip(fitted(beta(2), inter(2))).map { case (a, b) => (a + b) / 2 }
    assertArrayEquals(half, lars.predict(features, (s(1) + s(2)) / 2), 1e-9)
    assertArrayEquals(last, lars.predict(features, s.last + 1), 1e-9)
  }

  @Test def printResultPrintsThePathTable(): Unit = {
    val out = new ByteArrayOutputStream()
    // Console.withOut captures the table that printResult writes to standard output.
    Console.withOut(out)(lars.printResult())
    val lines = out.toString.split("\n")
    assertEquals("    Step:       0       1       2       3       4", lines(0))
    // Step 0 adds no variable, so its column is eight blanks ahead of the 8-wide entries.
    assertEquals("Variable:        " + lars.getVars.map("%8d".format(_)).mkString, lines(1))
    assertEquals("    Type:        " + "       +" * 4, lines(2))
    assertEquals(" NumVars:       0       1       2       3       4", lines(3))
    assertEquals("SumCoefs:" + lars.getSumCoefs.map("%8.2f".format(_)).mkString, lines(4))
    assertEquals("   Error:" + lars.getErrors.map("%8.2f".format(_)).mkString, lines(5))
  }
}

/**
 * The fixed seeds 7 and 11 keep the data the same on every run, so the expected entry orders hold.
 */
object LARSTest {
  // 40 rows of 4 centred features, y = 3 x1 - 2 x2 + noise of sd 0.01
  val rows: Array[Array[Double]] = {
    val r = new Random(7)
    val raw = Array.fill(40, 4)(r.nextGaussian())
    val means = (0 until 4).map(j => raw.map(_(j)).sum / raw.length)
    raw.map(x => x.indices.map(j => x(j) - means(j)).toArray)
  }
  val labels: Array[Double] = {
    val r = new Random(11)
    rows.map(x => 3 * x(0) - 2 * x(1) + 0.01 * r.nextGaussian())
  }
  /**
   * data and features are defs, so each use builds a new RDD from the same arrays.
   */
  def data = spark.sparkContext.parallelize(rows.zip(labels).map { case (x, y) => LabeledPoint(y, Vectors.dense(x)) }, 2)
  def features = spark.sparkContext.parallelize(rows.map(x => Vectors.dense(x)), 2)
  def fitted(b: Array[Double], intercept: Double): Array[Double] = rows.map(x => x.zip(b).map { case (v, c) => v * c }.sum + intercept)

  lazy val lars: LARSModel = LeastAngleRegression.train(data, 100, "lars")
}

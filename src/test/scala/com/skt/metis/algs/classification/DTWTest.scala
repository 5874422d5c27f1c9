package com.skt.metis.algs.classification

import java.io.File
import java.nio.file.Files

import scala.collection.JavaConverters._
import scala.io.Source

import org.junit.Assert._
import org.junit.Test

import com.skt.metis.ForkedJvm
import com.skt.metis.algs.feature.wavelet.Wavelet

class DTWTest {

  private val sqrt2 = math.sqrt(2)

  @Test def measureIsPathCostOverPathLength(): Unit = {
    val s = Array.tabulate(40)(i => math.sin(i / 4.0))
    assertEquals(0.0, DTW.measure(s, s.clone, 0.1), 0.0)
    // best path (0,0) (1,0) (2,1) costs 0 + 1 + 0 over 3 cells
    assertEquals(1.0 / 3, DTW.measure(Array(0.0, 1, 2), Array(0.0, 2), 0.1), 1e-12)
    val shifted = Array.tabulate(40)(i => math.sin((i + 3) / 4.0))
    val unrelated = Array.tabulate(40)(i => 0.8 * math.cos(i / 1.3) + 0.5)
    assertTrue(DTW.measure(s, shifted, 0.1) < DTW.measure(s, unrelated, 0.1))
    assertTrue(DTW.measure(s, shifted, 0.1, Wavelet.HAAR, 1) < DTW.measure(s, unrelated, 0.1, Wavelet.HAAR, 1))
    assertEquals(DTW.measure(s, shifted, 0.1), DTW.measure(s, shifted, 0.1, null, 1), 0.0)
  }

  @Test def windowShareLimitsTheWarp(): Unit = {
    // a bump at 20 and the same bump at 50, in series of 100: 30 apart
    val a = Array.tabulate(100)(i => if (i >= 20 && i < 25) 1.0 else 0.0)
    val b = Array.tabulate(100)(i => if (i >= 50 && i < 55) 1.0 else 0.0)
    assertEquals(0.0, DTW.measure(a, b, 0.5), 0.0)
    // a band of 20 cannot reach the other bump
    assertTrue(DTW.measure(a, b, 0.2) > 0)
  }

  @Test def waveletComparesApproximations(): Unit = {
    val a = Array.tabulate(8)(i => if (i % 2 == 0) 1.0 else 3.0)
    val b = Array.tabulate(8)(i => if (i % 2 == 0) 3.0 else 1.0)
    // raw: the first and last cells cost 2 each, on a path of 9 cells
    assertEquals(4.0 / 9, DTW.measure(a, b, 0.1), 1e-12)
    // HAAR level 1 keeps only the pair sums / sqrt(2): both series become 2*sqrt(2) throughout
    assertEquals(0.0, DTW.measure(a, b, 0.1, Wavelet.HAAR, 1), 1e-12)
    assertEquals(sqrt2, DTW.measure(Array.fill(8)(1.0), Array.fill(8)(2.0), 0.1, Wavelet.HAAR, 1), 1e-12)
  }

  @Test def singleKMedoidPicksSmallestTotal(): Unit = {
    // constant series: every distance is the level difference; totals 33, 17, 15, 13, 14
    val seqs = Array(10.0, 0, 4, 2, 1).map(v => Array.fill(8)(v))
    assertEquals(3, SingleKMedoidDTW.getReferencePattenIndex(seqs, 0.1))
    assertEquals(3, SingleKMedoidDTW.getReferencePattenIndex(seqs, 0.1, Wavelet.HAAR, 1))
    assertEquals(2, SingleKMedoidDTW.getMedoidIndex(Array.fill(8)(3.8), seqs, 0.1))
  }

  /** Runs the program in its own JVM: main builds and stops its own SparkContext. */
  private def runProgram(method: String, input: File): Seq[String] = {
    // main is started as the README starts it; main2 has no JVM entry point, so a runner calls it
    val mainClass = if (method == "main") classOf[KMedoidDTW].getName else "com.skt.metis.algs.classification.DTWMain2Runner"
    def outputs = Option(new File("/tmp/spark").listFiles()).toSeq.flatten.filter(_.getName.startsWith(input.getName + "_"))
    val before = outputs.toSet
    val (exit, log) = ForkedJvm.run(mainClass, input.getPath, "0.1", "HAAR", "1")
    assertEquals(method + " failed:\n" + log.takeRight(30).mkString("\n"), 0, exit)
    val dirs = outputs.filterNot(before)
    assertEquals(1, dirs.length)
    val lines = dirs.head.listFiles().filter(_.getName.startsWith("part-")).sortBy(_.getName)
      .flatMap(f => Source.fromFile(f).getLines()).toSeq
    dirs.head.listFiles().foreach(_.delete())
    dirs.head.delete()
    lines
  }

  @Test def programWritesSortedTotalsAndDistances(): Unit = {
    val input = File.createTempFile("dtwseries", ".csv")
    input.deleteOnExit()
    Files.write(input.toPath, Seq(10, 0, 4, 2, 1).map(v => Seq.fill(8)(v.toString).mkString(",")).asJava)
    // HAAR level 1 scales each constant series by sqrt(2), so totals are 13, 14, 15, 17, 33 times sqrt(2)
    val pairs = runProgram("main", input).map { l =>
      val Array(t, i) = l.stripPrefix("(").stripSuffix(")").split(",")
      (t.toDouble, i.toLong)
    }
    assertEquals(Seq(3L, 4L, 2L, 1L, 0L), pairs.map(_._2))
    Seq(13, 14, 15, 17, 33).zip(pairs).foreach { case (e, (t, _)) => assertEquals(e * sqrt2, t, 1e-9) }

    val distances = runProgram("main2", input).map(_.toDouble)
    Seq(0, 10, 6, 8, 9).zip(distances).foreach { case (e, d) => assertEquals(e * sqrt2, d, 1e-9) }
    assertEquals(5, distances.size)
  }
}

/** Entry point of the forked JVM for main2. */
object DTWMain2Runner {
  def main(args: Array[String]): Unit = KMedoidDTW.main2(args)
}

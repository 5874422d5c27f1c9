/*
 * Checks that IDWT rebuilds the signal that DWT decomposed, for three wavelets, every padding, an
 * even and an odd length, and levels 1 to 3. Also checks that one Haar level splits the values
 * into pairwise sums and differences.
 */
package com.skt.metis.algs.feature.wavelet

import scala.util.Random

import org.junit.Assert._
import org.junit.Test

class WaveletTest {

  @Test def inverseTransformGivesTheSignalBack(): Unit = {
    val random = new Random(7)
    for (wavelet <- Seq(Wavelet.HAAR, Wavelet.D4, Wavelet.D8);
         padding <- SignalPadding.values();
         length <- Seq(16, 23);
         level <- 1 to 3) {
      val signal = Array.fill(length)(random.nextGaussian())
      val decomposition = new DWT(wavelet, padding, signal).getDecomposition(level)
      assertEquals(level, decomposition.getLevel)
      assertArrayEquals(s"$wavelet $padding $length $level", signal,
        new IDWT(decomposition).getReconstruction, 1e-9)
    }
  }

  @Test def haarSplitsIntoAveragesAndDifferences(): Unit = {
    val decomposition = new DWT(Wavelet.HAAR, SignalPadding.PERIODIZATION, Array(1.0, 3.0, 5.0, 9.0))
      .getDecomposition(1)
    // Ratios cancel the filters' common scale and sign: the pairs (1, 3) and (5, 9) sum to 4 and
    // 14 and differ by 2 and 4.
    val approximation = decomposition.getApproximation
    val details = decomposition.getDetails(1)
    // Pairwise sums and differences, up to the filters' common scale.
    assertEquals(approximation(1) / approximation(0), 14.0 / 4.0, 1e-9)
    assertEquals(details(1) / details(0), 4.0 / 2.0, 1e-9)
  }
}

package com.skt.metis.util

object PrimeUtils {

  /** The prime factors of n in ascending order, with repeats: 12 gives 2, 2, 3. */
  def primeFactorization(n: Int): List[Int] = {
    def factors(m: Int, p: Int): List[Int] =
      if (m < 2) Nil
      else if (p * p > m) List(m)
      else if (m % p == 0) p :: factors(m / p, p)
      else factors(m, p + 1)
    factors(n, 2)
  }
}

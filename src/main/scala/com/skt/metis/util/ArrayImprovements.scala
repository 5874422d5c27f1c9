/*
 * Gives arrays of Double, Int, (Double, Double) and (Double, Int) element-wise +, - and / through
 * implicit classes, which apply once ArrayImprovements._ is imported. Each operator pairs elements
 * by index with zipped and builds a new result array.
 */
package com.skt.metis.util

object ArrayImprovements {
  implicit class dArrayImprovements(val arr: Array[Double]){
    /**
     * zipped stops at the shorter array, so extra elements are dropped: Array(1.0, 2.0, 3.0) +
     * Array(1.0) gives Array(2.0).
     */
    def + (operand: Array[Double]): Array[Double] = (arr, operand).zipped.map(_ + _)
    def - (operand: Array[Double]): Array[Double] = (arr, operand).zipped.map(_ - _)
    /**
     * Dividing by 0.0 yields Infinity or NaN rather than throwing.
     */
    def / (operand: Array[Double]): Array[Double] = (arr, operand).zipped.map(_ / _)
  }

  implicit class iArrayImprovements(val arr: Array[Int]){
    def + (operand: Array[Int]): Array[Int] = (arr, operand).zipped.map(_ + _)
    def - (operand: Array[Int]): Array[Int] = (arr, operand).zipped.map(_ - _)
    /**
     * Integer division truncates toward zero (7 / 2 is 3) and throws ArithmeticException on a zero
     * divisor.
     */
    def / (operand: Array[Int]): Array[Int] = (arr, operand).zipped.map(_ / _)
  }

  implicit class dTupleArrayImprovements(val arr: Array[(Double, Double)]){
    /**
     * Each component is combined on its own: (1.0, 2.0) + (3.0, 4.0) gives (4.0, 6.0).
     */
    def + (operand: Array[(Double, Double)]): Array[(Double, Double)] = (arr, operand).zipped.map((x, y) => (x._1 + y._1, x._2 + y._2))
    def - (operand: Array[(Double, Double)]): Array[(Double, Double)] = (arr, operand).zipped.map((x, y) => (x._1 - y._1, x._2 - y._2))
    def / (operand: Array[(Double, Double)]): Array[(Double, Double)] = (arr, operand).zipped.map((x, y) => (x._1 / y._1, x._2 / y._2))
  }

  implicit class TupleArrayImprovements2(val arr: Array[Tuple2[Double, Int]]){
    def + (operand: Array[Tuple2[Double, Int]]): Array[Tuple2[Double, Int]] = (arr, operand).zipped.map((x, y) => (x._1 + y._1, x._2 + y._2))
    def - (operand: Array[Tuple2[Double, Int]]): Array[Tuple2[Double, Int]] = (arr, operand).zipped.map((x, y) => (x._1 - y._1, x._2 - y._2))
    /**
     * The Int component uses integer division, so (5.0, 5) / (2.0, 2) gives (2.5, 2), and a zero
     * Int divisor throws.
     */
    def / (operand: Array[Tuple2[Double, Int]]): Array[Tuple2[Double, Int]] = (arr, operand).zipped.map((x, y) => (x._1 / y._1, x._2 / y._2))
  }
}

package com.skt.metis

import org.apache.spark.sql.SparkSession

/**
 * The one SparkSession all tests share: local[2], UI off.
 */
object SparkTestSession {
  lazy val spark: SparkSession = SparkSession.builder()
    .master("local[2]")
    .appName("metis-test")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "2")
    .getOrCreate()
}

package com.skt.metis.algs.fpm

import scala.reflect.ClassTag

import org.apache.spark.mllib.fpm.{FPGrowth => SparkFPGrowth}
import org.apache.spark.mllib.fpm.FPGrowth.FreqItemset
import org.apache.spark.rdd.RDD

/**
  * Frequent itemset mining with Spark's FP-growth, followed by association rules that carry
  * support, confidence and lift.
  */
class FPGrowth {

  private val fpg = new SparkFPGrowth()

  /** Minimal share of transactions an itemset must appear in to be frequent */
  def setMinSupport(minSupport: Double): this.type = {
    fpg.setMinSupport(minSupport)
    this
  }

  /** Number of partitions used to distribute the mining */
  def setNumPartitions(numPartitions: Int): this.type = {
    fpg.setNumPartitions(numPartitions)
    this
  }

  /**
    * Mine the frequent itemsets
    *
    * @param data transactions, one array of items each
    * @return model with the frequent itemsets and the number of transactions
    */
  def run[Item: ClassTag](data: RDD[Array[Item]]): FPGrowthModel[Item] = {
    new FPGrowthModel(fpg.run(data).freqItemsets, data.count())
  }
}

/**
  * @param freqItemsets frequent itemsets with their counts
  * @param numTransactions number of transactions mined
  */
class FPGrowthModel[Item: ClassTag](val freqItemsets: RDD[FreqItemset[Item]],
                                    val numTransactions: Long) {

  /**
    * Rules with one consequent item whose confidence is at least minConfidence, from the counts of
    * the frequent itemsets: support = count(itemset) / number of transactions, confidence =
    * count(itemset) / count(antecedent), lift = confidence / support of the consequent.
    */
  def generateAssociationRules(minConfidence: Double): RDD[Rule[Item]] = {
    val n = numTransactions.toDouble
    // A local tag keeps the task closures from capturing the model.
    val itemTag = implicitly[ClassTag[Item]]
    // Every item of a frequent itemset is itself frequent, so its count is here.
    val itemCounts = freqItemsets.filter(_.items.length == 1).map(x => (x.items.head, x.freq)).collectAsMap()
    // Itemsets are keyed by their set of items, so the order of the items does not matter.
    // Each antecedent is a subset of a frequent itemset and therefore frequent as well.
    val counts = freqItemsets.map(x => (x.items.toSet, x.freq))
    val candidates = freqItemsets.filter(_.items.length > 1).flatMap { itemset =>
      itemset.items.map { consequent =>
        val antecedent = itemset.items.filter(_ != consequent)
        (antecedent.toSet, (antecedent, consequent, itemset.freq))
      }
    }

    candidates.join(counts).map { case (_, ((antecedent, consequent, freqUnion), freqAntecedent)) =>
      val confidence = freqUnion.toDouble / freqAntecedent
      new Rule(antecedent, Array[Item](consequent)(itemTag), freqUnion / n, confidence, confidence / (itemCounts(consequent) / n))
    }.filter(_.confidence >= minConfidence)
  }
}

/**
  * An association rule antecedent => consequent.
  */
class Rule[Item](val antecedent: Array[Item],
                 val consequent: Array[Item],
                 val support: Double,
                 val confidence: Double,
                 val lift: Double) extends Serializable

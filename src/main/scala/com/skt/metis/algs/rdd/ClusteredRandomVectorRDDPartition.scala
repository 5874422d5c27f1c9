/*
 * Partition holding its index and how many vectors it yields.
 */
package com.skt.metis.algs.rdd

import org.apache.spark.{Partition}

class ClusteredRandomVectorRDDPartition(override val index: Int,
                                        val size: Int) extends Partition {
}

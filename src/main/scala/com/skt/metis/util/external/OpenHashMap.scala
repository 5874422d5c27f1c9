package com.skt.metis.util.external

import scala.collection.mutable

/**
 * A hash map that merges a new value into the stored one (Spark's OpenHashMap is private to Spark).
 */
class OpenHashMap[K, V] extends Iterable[(K, V)] with Serializable {

  private val map = new mutable.HashMap[K, V]()

  /** Stores defaultValue for a new key, or mergeValue of the stored value; returns what is stored. */
  def changeValue(k: K, defaultValue: => V, mergeValue: V => V): V = {
    val newValue = map.get(k).map(mergeValue).getOrElse(defaultValue)
    map.update(k, newValue)
    newValue
  }

  override def iterator: Iterator[(K, V)] = map.iterator
}

/*
 * Defines an exception case class that carries only a message string, which it hands to Exception.
 */
package com.skt.metis.exceptions

case class UnsupportedRegressionException(message: String) extends Exception(message)

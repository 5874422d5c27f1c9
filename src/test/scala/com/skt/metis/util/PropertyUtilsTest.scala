/*
 * Checks that PropertyUtils returns "metis" for metis.name and null for an absent key.
 */
package com.skt.metis.util

import org.junit.Assert._
import org.junit.Test

class PropertyUtilsTest {

  @Test def readsSettingsFromMetisProperties(): Unit = {
    assertEquals("metis", PropertyUtils.getInstance().getProperty("metis.name"))
    assertNull(PropertyUtils.getInstance().getProperty("no.such.key"))
  }
}

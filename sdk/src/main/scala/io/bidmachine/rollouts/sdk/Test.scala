/*
 * Standalone App that prints one URL-encoded sample string.
 */
package io.bidmachine.rollouts.sdk

import _root_.java.net.URLEncoder

object Test extends App {

  // Space becomes "+", colon and slashes become percent escapes, hyphen stays:
  // "hey+s2s%3A%2F%2F-".
  println(URLEncoder.encode("hey s2s://-", "UTF-8"))

}

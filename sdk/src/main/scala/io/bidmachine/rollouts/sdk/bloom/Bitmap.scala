/*
 * Creates a RoaringBitmap, lets the caller fill it, then run-compresses it.
 */
package io.bidmachine.rollouts.sdk.bloom

import org.roaringbitmap.RoaringBitmap

object Bitmap {
  def fill[A](f: RoaringBitmap => A): RoaringBitmap = {
    val rbm = new RoaringBitmap()
    f(rbm)
    rbm.runOptimize()
    rbm
  }
}

package com.ibm.greenhat.metric.client.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This quota panics once when a permit is about to be acquired and remaining quota is less than or equal to half of the maximum allowed.
 */
public class PanicingQuota extends QuotaImpl
{
  /**
   * Marks the panic as already fired; a positive grant overwrites it and re-arms the panic.
   */
  private static final int DISABLE_PANIC = -1;

  private final AtomicInteger max = new AtomicInteger();

  @Override
  public void adjust( int quotaGranted )
  {
    // available() is read before super.adjust, so max becomes the grant plus what was left. For
    // example, 10 left and a grant of 30 gives max 40, with panic at 20 or fewer.
    if( quotaGranted > 0 ) {
      int oset;
      do {
        oset = max.get();
      } while( !max.compareAndSet( oset, quotaGranted + available() ) );
    }
    super.adjust( quotaGranted );
  }

  /**
   * Override this to notify end-user of quota issue.
   */
  protected void panic()
  {
  }

  @Override
  protected void preAcquire()
  {
    final int oset = max.get();
    if( oset != DISABLE_PANIC ) {
      // Panic point is 50% of the max.
      if( 2 * available() <= oset ) {
        // Only the thread that wins this swap calls panic, once per arming.
        if( max.compareAndSet( oset, DISABLE_PANIC ) ) {
          panic();
        }
      }
    }
  }
}

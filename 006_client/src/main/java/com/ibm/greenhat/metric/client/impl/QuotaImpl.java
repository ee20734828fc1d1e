/*
 * Counts permits on a non-blocking semaphore and records why a caller would have to wait.
 * Acquiring runs the preAcquire hook and then tries for a permit. If none is free, it checks for
 * denial, may switch to offline mode and add the offline offset as extra permits, tells the wait
 * handler, and then blocks. A later grant passed to adjust takes back any offline offset. Denial
 * wakes the queued threads so that each one throws.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.Permit;
import com.ibm.greenhat.metric.client.WaitHandler;
import com.ibm.greenhat.metric.client.util.Factory;
import com.ibm.greenhat.quota.NonBlockingSemaphore;

import java.util.concurrent.atomic.AtomicReference;

class QuotaImpl implements Quota
{
  /**
   * Pairs a wait reason with the extra permits granted for it. Only the OFFLINE instances are
   * built with a non-zero offset, and compareAndSet compares these instances by reference.
   */
  private static class ReasonOffset {
    static final ReasonOffset WAITING_FOR_LEASE = new ReasonOffset( WaitHandler.Reason.LEASE_NEEDED );
    static final ReasonOffset QUOTA_EXHAUSTED = new ReasonOffset( WaitHandler.Reason.QUOTA_EXHAUSTED );

    final WaitHandler.Reason reason;
    final int offset;
    ReasonOffset( WaitHandler.Reason reason ){
      this(reason,0);
    }
    ReasonOffset( WaitHandler.Reason reason, int offset )
    {
      this.reason = reason;
      this.offset = offset;
    }
  }

  private volatile Factory<ConfigurationException> deny;
  /**
   * The number of extra permits granted when the quota switches to offline; setExhausted and reset
   * set it back to 0.
   */
  private volatile int quotaOffsetIfOffline = 0;
  private final NonBlockingSemaphore permits = new NonBlockingSemaphore();
  private final AtomicReference<ReasonOffset> reasonForWaiting = new AtomicReference<ReasonOffset>( ReasonOffset.WAITING_FOR_LEASE );

  public final void acquire() throws InterruptedException, ConfigurationException
  {
    acquire( null, null );
  }

  final void acquire( Permit permit, WaitHandler waitHandler ) throws ConfigurationException, InterruptedException
  {

    preAcquire();

    if( !permits.tryAcquire() )
    {
      // A denied quota throws here rather than blocking the caller.
      assertPermitsMayBeAcquired();
      final ReasonOffset oset = reasonForWaiting.get();
      ReasonOffset roset;
      // The compare-and-set lets just one thread make the switch, so the offset is added once. For
      // example, with an offset of 5 and no permits left, five permits are released and the permit
      // is retried.
      if( ( WaitHandler.Reason.OFFLINE != oset.reason ) && isOffline() &&
          reasonForWaiting.compareAndSet( oset, roset = new ReasonOffset( WaitHandler.Reason.OFFLINE, quotaOffsetIfOffline ) ) ) {
        adjustPermits( roset.offset );
        if( permits.tryAcquire() ) {
          return;
        }
      } else {
        roset = oset;
      }
      if( waitHandler != null ) {
        waitHandler.onWait(permit, roset.reason);
      }
      permits.acquire();
      // Checked again after waking, because deny releases the waiting threads so they can reach
      // this throw.
      assertPermitsMayBeAcquired();
    }
  }

  public void adjust(int quotaGranted )
  {
    final ReasonOffset roset = reasonForWaiting.getAndSet(ReasonOffset.WAITING_FOR_LEASE);
    // Reverse the offset we supplied to compensate if needed.
    if( WaitHandler.Reason.OFFLINE == roset.reason ) {
      // The offline permits were already handed out, so only the difference is added. A grant of
      // 20 with an offset of 5 releases 15; a grant of 3 reduces the permits by 2.
      adjustPermits(quotaGranted-roset.offset);
    }
    else {
      adjustPermits(quotaGranted);
    }
  }

  private void adjustPermits( int delta )
  {
    if( delta < 0 ) {
      permits.reducePermits( -delta );
    }
    else if( delta > 0 ) {
      permits.release( delta );
    }
  }

  private void assertPermitsMayBeAcquired() throws ConfigurationException
  {
    // Right now, the only way the deny reference may be non-null is because a configuration exception was set.
    Factory<ConfigurationException> fact;
    if( ( fact = deny ) != null ) {
      throw fact.newInstance();
    }
  }

  final int available()
  {
    int available = permits.availablePermits();
    final ReasonOffset roset = reasonForWaiting.get();
    if( WaitHandler.Reason.OFFLINE == roset.reason ) {
      // The offline extras are excluded, and the result is clamped at 0.
      available -= roset.offset;
    }
    return Math.max( 0, available );
  }

  public void deny( Factory<ConfigurationException> reason )
  {
    deny = reason;
    // Releases as many permits as there are waiters, and repeats while any thread is still queued.
    while( permits.hasQueuedThreads() ) {
      permits.release( permits.getQueueLength() );
    }
  }

  /**
   * Override this to return true when offline.
   */
  protected boolean isOffline()
  {
    return false;
  }

  public Quota newQuota(final Permit permit, final WaitHandler waitHandler)
  {
    // Without a handler this quota serves directly, and the permit is dropped.
    if(waitHandler == null) {
      return this;
    }

    return new Quota() {
      @Override
      public void acquire() throws InterruptedException, ConfigurationException
      {
        QuotaImpl.this.acquire(permit, waitHandler);
      }

      @Override
      public void release()
      {
        QuotaImpl.this.release();
      }
    };
  }

  protected void preAcquire()
  {
  }

  public void release()
  {
    permits.release();
  }

  public final void setOfflineQuota( int quotaIfOffline )
  {
    quotaOffsetIfOffline = quotaIfOffline;
    final ReasonOffset oset = reasonForWaiting.get();
    if( (WaitHandler.Reason.OFFLINE == oset.reason) &&
        reasonForWaiting.compareAndSet(oset, new ReasonOffset( WaitHandler.Reason.OFFLINE, quotaIfOffline )) ) {
      // Applies only the change in offset: going from 5 to 8 releases 3.
      adjustPermits(quotaIfOffline-oset.offset);
    }
  }

  public void setExhausted()
  {
    quotaOffsetIfOffline = 0;
    reasonForWaiting.set(ReasonOffset.QUOTA_EXHAUSTED);
    // Drains every currently available permit.
    adjustPermits(-permits.availablePermits());
  }

  public void reset()
  {
    quotaOffsetIfOffline = 0;
    reasonForWaiting.set(ReasonOffset.WAITING_FOR_LEASE);
    adjustPermits(-permits.availablePermits());
    // Unlike setExhausted, reset also clears the denial.
    deny = null;
  }
}

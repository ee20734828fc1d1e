package com.ibm.greenhat.metric.client;

import com.ibm.greenhat.quota.PriceModel;

import java.util.Collection;

/**
 * A non connected session, that throws an exception if the {@link PriceModel} requires a quota.
 */
class NonConnectedSession implements Session
{
  public void launched(Collection<Tracker> trackers) throws IllegalStateException, IllegalArgumentException
  {
  }

  public Tracker.Builder newTrackerBuilder(final PriceModel priceModel, String transportType, Metric correlationIdMetric, Metric quotaSpendMetric, ResourceRef...deniedRefs )
  {
    @SuppressWarnings( "serial" )
    final Tracker.Builder b = new Tracker.Builder( priceModel, transportType, correlationIdMetric, quotaSpendMetric, deniedRefs )
    {
      @Override
      public Tracker build() throws IllegalStateException
      {
        // A capped price model needs quota, which this session cannot supply, so building fails
        // rather than handing out trackers that never limit usage.
        if( getPriceModel().isMetered() ) {
          throw new IllegalStateException( "The RTVS_METRIC_MODE cannot be OFF when usage requires a quota" );
        }
        return new Tracker( this )
        {
          @Override
          public Permit newPermit()
          {
            // Every permit is the shared NONE, so no quota is ever acquired.
            return Permit.NONE;
          }
        };
      }
    };
    return b;
  }

  public void terminated(Collection<Tracker> trackers) throws IllegalStateException, IllegalArgumentException
  {
  }
}

/*
 * Records each alias key with its name in an outgoing launch message: the name is pooled in the
 * client message, and the launch gets an Alias entry carrying the key and the pooled reference.
 */
package com.ibm.greenhat.metric.client.impl;

import com.google.protobuf.GeneratedMessage;
import com.ibm.greenhat.metric.client.util.ProtobufHelper;
import com.ibm.greenhat.metric.comms.Bits;

class AliasIndex extends Index<String,GeneratedMessage.Builder<?>[]>
{
  @Override
  protected void add( int key, String alias, GeneratedMessage.Builder<?>[] msgBuilderPair )
  {
    // The pair must hold the client message builder first and the launch builder second, or these
    // casts fail.
    final Bits.ClientMessage.Builder msg = (Bits.ClientMessage.Builder)msgBuilderPair[0];
    final Bits.Launch.Builder launch = (Bits.Launch.Builder)msgBuilderPair[1];
    launch.addAlias( Bits.Alias.newBuilder().setId( key ).setNameString( ProtobufHelper.addToStringPool( msg, alias ) ) );
  }
}

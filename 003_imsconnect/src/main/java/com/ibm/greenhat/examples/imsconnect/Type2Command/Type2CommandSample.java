/*
 * Sends two IMS Type-2 commands through IMS Connect over one connection and prints what comes
 * back. main reads optional host, port, datastore and client ID arguments and builds a Connection
 * from a ConnectionFactory. It then runs two nearly identical blocks that each create a
 * TmInteraction, set its datastore, timeouts, TYPE2CMD description, ACK/NAK provider and cp037
 * codepage, encode one command string as a single input segment, execute it and report the result.
 * If the IMS Connect codes are non-zero, RACF or OTMA details are printed; otherwise the XML
 * tagged strings, the properties of each response element and the XML control codes are printed.
 * The Connection is connected once, in the first block, shared by both blocks, and disconnected in
 * the finally that follows the second.
 */
package com.ibm.greenhat.examples.imsconnect.Type2Command;

import com.ibm.ims.connect.ApiLoggingConfiguration;
import com.ibm.ims.connect.ApiProperties;
import com.ibm.ims.connect.Connection;
import com.ibm.ims.connect.ConnectionFactory;
import com.ibm.ims.connect.ImsConnectApiException;
import com.ibm.ims.connect.InputMessage;
import com.ibm.ims.connect.OutputMessage;
import com.ibm.ims.connect.TmInteraction;
import com.ibm.ims.connect.Type2CmdResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This sample program shows how to send Type-2 IMS commands to IMS Connect.
 */
public class Type2CommandSample
{
	/**
	 * @param args command line arguments: hostname port number IMS datastore name client ID
	 */
	public static void main(String[] args) throws IOException, ImsConnectApiException, InterruptedException
	{
		boolean runningOnZ = false;
		InputMessage inMsg = null;
		OutputMessage outMsg = null;
		// Two-dimensional input: each row is one input message segment, and both interactions fill
		// exactly one row with the encoded command text.
		byte inData2DByteArray[][] = null;
		// Declared outside both try blocks so the catch blocks, the second interaction and the
		// final disconnect can all reach the same connection.
		Connection myConn = null;
		// Stays null until createInteraction succeeds, and the first catch relies on that to tell
		// an early setup failure from a failed interaction; the second block overwrites it with a
		// fresh interaction.
		TmInteraction myTmInteraction = null;
		Properties[] propertiesArray = null;

		// Defaults apply when arguments are missing. Arguments are positional (host, port,
		// datastore, client ID), so setting the datastore also requires passing host and port, and
		// any arguments past the fourth are ignored.
		String	hostname	= "localhost";
		int	port		= 9999;
		String	dsn			= "IMS1";
		String	clientID		= "CLIENT03";

		if ( args.length > 0 ) {
			hostname = args[0] ;
		}
		if ( args.length > 1 ) {
			// Runs before any try block, so a non-numeric port throws NumberFormatException
			// straight out of main.
			port = Integer.parseInt(args[1]) ;
		}
		if ( args.length > 2 ) {
			dsn = args[2] ;
		}
		if ( args.length > 3 ) {
			clientID = args[3] ;
		}

		if ( System.getProperty("os.name").equals("OS/390") || System.getProperty("os.name").equals("z/OS") ) {
			runningOnZ = true;
		}

		// Left null here and filled from the interaction at 139, so both interactions encode their
		// command with the codepage the interaction actually holds.
		String myImsConnectCodepage = null;

		try {
			ApiLoggingConfiguration apiLoggingConfig = new ApiLoggingConfiguration() ;
			// Trace output goes to a file relative to the process working directory, at the
			// internal trace level.
			apiLoggingConfig.configureApiLogging ("./Type2CommandTestTrace.log",ApiProperties.TRACE_LEVEL_INTERNAL);

			//	-------------------------------------------------------------------------------------
			//	Create a connection factory.
			//	-------------------------------------------------------------------------------------
			ConnectionFactory myCF = new ConnectionFactory();

			// All factory settings must be made before getConnection so that the connection it
			// returns carries them; SSL is switched off, so a plain socket is used.
			myCF.setHostName(hostname);
			myCF.setPortNumber(port);
			myCF.setClientId(clientID);
			myCF.setUseSslConnection( false );

			//	-------------------------------------------------------------------------------------
			//	Get a connection from the connection factory.
			//	-------------------------------------------------------------------------------------
			myConn = myCF.getConnection();

			// The banner and settings lines below only print text; nothing in them configures the
			// connection or the interaction, which is done by the setter calls after
			// createInteraction.
			System.out.println ( "\n\n*****************************************************************************" ) ;
			System.out.println ( "///////////////         1 s t   i n t e r a c t i o n         ///////////////" ) ;
			System.out.println ( "*****************************************************************************\n\n" ) ;

			System.out.println ( "**********************************************************************************" ) ;

			System.out.println ( "SOCKET_TYPE_PERSISTENT"
			                   );

			System.out.println ( "COMMIT_MODE_0"
			                   );

			System.out.println ( "SYNC_LEVEL_CONFIRM - default value"
			                   );

			System.out.println ( "RESPONSE_DOES_INCLUDE_LLLL - default value"
			                   );

			System.out.println ( "INPUT_MESSAGE_DATA_SEGMENTS_DO_NOT_INCLUDE_LLZZ - changed from previous interaction"
			                   );

			System.out.println ( "Type-2 command - data is \"CMD(QUERY TRAN NAME(IVTNO) SHOW(ALL))\""
			                   );

			System.out.println ( "INTERACTION_TYPE_DESC_TYPE2_COMMAND - not default value"
			                   );

            System.out.println ( "API_INTERNAL_ACK - default value"
                               );

            System.out.println ( "useCM0AckNoWait - true"
                               );

            System.out.println ( "inData2DByteArray"
                               );

			System.out.println ( "**********************************************************************************\n" ) ;

			// The interaction is created from the connection before connect is called; from this
			// point on, any exception is handled by the first catch instead of being rethrown.
			myTmInteraction = myConn.createInteraction();
			//	-------------------------------------------------------------------------------------
			//	Connect to IMS Connect.
			//	-------------------------------------------------------------------------------------
			myConn.connect();

			myTmInteraction.setImsDatastoreName (dsn);

			myTmInteraction.setInputMessageDataSegmentsIncludeLlzzAndTrancode( false );

			// Two separate limits are set: the timeout passed to IMS Connect and the overall
			// interaction timeout. The second interaction repeats the same values.
			myTmInteraction.setImsConnectTimeout( 2000 );

			myTmInteraction.setInteractionTimeout( 120000 );

			myTmInteraction.setInteractionTypeDescription( "TYPE2CMD" );

			// Provider value 0 here; the second interaction uses 1 instead, and that is the only
			// setter that differs between the two blocks.
			myTmInteraction.setAckNakProvider( (byte) 0 ) ;

			myTmInteraction.setInputMessageDataSegmentsIncludeLlzzAndTrancode( false );

			myTmInteraction.setImsConnectCodepage( "cp037" );
			// Reading the codepage back means that a change made only at 138 is enough to keep the
			// interaction's codepage and the bytes produced at 144 in step.
			myImsConnectCodepage = myTmInteraction.getImsConnectCodepage();

			inMsg = myTmInteraction.getInputMessage();

			inData2DByteArray = new byte[1][];
			// cp037 is an EBCDIC code page, so the command text is sent as EBCDIC bytes. If the
			// JVM lacks that charset, getBytes throws UnsupportedEncodingException and the catch
			// reports it.
			inData2DByteArray[0] = new String( "CMD(QUERY TRAN NAME(IVTNO) SHOW(ALL))" ).getBytes( myImsConnectCodepage ) ;

			inMsg.setInputMessageData( inData2DByteArray );

			// Sends the input message and waits for the reply; any exception skips the reporting
			// below and goes to the catch, which still reads whatever output message the
			// interaction holds.
			myTmInteraction.execute();

			outMsg = myTmInteraction.getOutputMessage();

			// The Type-2 response is parsed only when both IMS Connect codes are zero; a single
			// non-zero code, for example return 0 with reason 4, routes to the error report.
			if ( outMsg.getImsConnectReturnCode() != 0 || outMsg.getImsConnectReasonCode() != 0 ) {

				int iconRtCd = outMsg.getImsConnectReturnCode();
				System.out.println ( "\nIMS Connect return code from response = [" + iconRtCd + "]" ) ;
				int iconRsCd = outMsg.getImsConnectReasonCode();
				//--------------------------------------------------------------------------------------------
				// Handle RACF return code and reason code if present
				//--------------------------------------------------------------------------------------------
				if ( iconRtCd == 8 &&
				     iconRsCd == 64 ) {
					System.out.println ( "IMS Connect reason code from response = [" + iconRsCd + "]" ) ;
					System.out.println ( "         racfReturnCode from response = [" + outMsg.getRacfReturnCode() + "]" ) ;
				}
				//--------------------------------------------------------------------------------------------------------------
				// Report RETURN_CODE_16 (OTMA) error information that is available in the OutputMessage object
				//--------------------------------------------------------------------------------------------------------------
				else if ( outMsg.getImsConnectReturnCode() == 16 ) {
					System.out.println ( "          otmaSenseCode from response = [" + outMsg.getOtmaSenseCode() + "]" ) ;
					System.out.println ( "         otmaReasonCode from response = [" + outMsg.getOtmaReasonCode() + "]" ) ;
				}
				else {
					System.out.println ( "IMS Connect reason code from response = [" + iconRsCd + "]" ) ;
				}

				System.out.println ( "\n*****************************************************************************" ) ;
				System.out.println ( "///  1st interaction in Type2CommandTest failed to complete successfully  ///" ) ;
				System.out.println ( "*****************************************************************************\n\n" ) ;

			}
			else {

				//--------------------------------------------------------------------------------------------------------------
				// If the request was successfully executed, IMS Connect will place the Type-2 Command results in the output
				// message
				//--------------------------------------------------------------------------------------------------------------

				Type2CmdResponse myT2CmdRsp = outMsg.getType2CommandResponse();

				// A null array and an empty array are reported with different messages, so the two
				// cases can be told apart in the output.
				String[] xmlTaggedRspStringArray = myT2CmdRsp.getXmlTaggedRspStringArray() ;

				if ( xmlTaggedRspStringArray != null ) {
					int xmlTaggedRspStringArrayLength = xmlTaggedRspStringArray.length ;
					if ( xmlTaggedRspStringArrayLength == 0 ) {
						System.out.println ( "xmlTaggedRspStringArray was empty\n" ) ;
					}
					else {
						for ( int i = 0; i < xmlTaggedRspStringArrayLength; i++ ) {
							System.out.println ( "\nxmlTaggedRspStringArray[" + i + "] contained: [" + xmlTaggedRspStringArray[i] + "]" ) ;
						}
					}
				}
				else {
					System.out.println ( "xmlTaggedRspStringArray was null\n" ) ;
				}

				// One Properties object per response element; elements are numbered from 1 in the
				// printout, and a null or zero-length array is treated as no elements.
				propertiesArray = myT2CmdRsp.getRspElementPropertiesObject();
				if ( propertiesArray == null || propertiesArray.length == 0 ) {
					System.out.println ( "\nType-2 command output from IMS Connect contained no response element..." ) ;
				}
				else {
					for ( int i = 0; i < propertiesArray.length; i++ ) {

						// Keys are printed in the order of the returned set, which is not sorted,
						// so the order of lines can vary between runs.
						final Set<String> propertyNames = propertiesArray[i].stringPropertyNames();

						String key = null;
						String value = null;
						System.out.println ( "\nProperties returned in Type-2 command response number " + ( i + 1 ) + " were: " ) ;
						System.out.println ( " key         value" ) ;
						System.out.println ( "-------------------------------" ) ;

						for (final Iterator<String> itr = propertyNames.iterator(); itr.hasNext();) {
							key = itr.next();
							value = propertiesArray[i].getProperty(key);

							//---------------------------------------------------------------------------------------
							// Pad the key so that the closing brackets line up for keys of up to 8 characters
							//---------------------------------------------------------------------------------------
							System.out.println ( " [" + key + ( key.length() > 1
									   ? key.length() > 2
									   ? key.length() > 3
									   ? key.length() > 4
									   ? key.length() > 5
									   ? key.length() > 6
									   ? key.length() > 7 ? "]  [" : " ]  ["
									   : "  ]  ["
									   : "   ]  ["
									   : "    ]  ["
									   : "     ]  ["
									   : "      ]  ["
									   : "       ]  [" ) + value + "]" ) ;
						}
					}
				}

				// In this branch both values are always 0, because it is entered only when the IMS
				// Connect return and reason codes are both zero.
				System.out.println ( "\nIMS Connect return code from response = [" + outMsg.getImsConnectReturnCode() + "]" ) ;
				System.out.println ( "IMS Connect reason code from response = [" + outMsg.getImsConnectReasonCode() + "]" ) ;

				System.out.println ( "\nType 2 command return code from XML response = [" + myT2CmdRsp.getCtl().getRc() + "]" ) ;
				System.out.println ( "Type 2 command reason code from XML response = [" + myT2CmdRsp.getCtl().getRsn() + "]" ) ;
				// Success here is judged by the XML control codes as eight-character strings, and
				// both must equal "00000000"; a zero IMS Connect code alone is not enough to print
				// the completed banner.
				if ( myT2CmdRsp.getCtl().getRc().equals("00000000") && myT2CmdRsp.getCtl().getRsn().equals("00000000") ) {
					System.out.println ( "\n*****************************************************************************" ) ;
					System.out.println ( "///      1st interaction in Type2CommandTest completed successfully       ///" ) ;
					System.out.println ( "*****************************************************************************\n\n" ) ;
				}
				else {
					// The reason message and text from the XML control block are printed only when
					// the command itself reported a non-zero code.
					System.out.println ( "Type 2 command rsnmsg from XML response      = [" + myT2CmdRsp.getCtl().getRsnmsg() + "]" ) ;
					System.out.println ( "Type 2 command rsntxt from XML response      = [" + myT2CmdRsp.getCtl().getRsntxt() + "]" ) ;
					System.out.println ( "\n*****************************************************************************" ) ;
					System.out.println ( "///  1st interaction in Type2CommandTest failed to complete successfully  ///" ) ;
					System.out.println ( "*****************************************************************************\n\n" ) ;
				}

			} // else same interaction returned with an imsConnectReturnCode AND imsConnectReasonCode of 0

		}
		catch ( Exception exc )
		{
			System.out.println ( "\nException caught during execute:" ) ;
			System.out.println ( "\n" + exc.getMessage() ) ;

			// A failure before the interaction was created leaves nothing to report on or to run
			// the second interaction with, so main ends with the original error.
			if ( myTmInteraction == null ) {
				// Java's precise rethrow lets this compile, since the try block can throw only the
				// checked types main declares. No finally covers this path, so main ends here
				// without reaching the second interaction or the disconnect.
				throw exc;
			}

			// The output message is read even after an exception, so the codes printed are
			// whatever the interaction holds at that point, which may be zero.
			outMsg = myTmInteraction.getOutputMessage();

			// An exception whose output still carries zero codes is labelled successful here, yet
			// the failure banner below is printed either way.
			System.out.println ( outMsg.getImsConnectReturnCode() == 0 && outMsg.getImsConnectReasonCode() == 0
			                     ? "\n1st interaction was successful"
			                     : "\n1st interaction failed (returned a non-zero return code and/or reason code)"
			                   ) ;

			System.out.println ( "\nimsConnectReturnCode = [" + outMsg.getImsConnectReturnCode()   + "]" ) ;
			System.out.println ( "imsConnectReasonCode = [" + outMsg.getImsConnectReasonCode()   + "]" ) ;
			System.out.println ( "       otmaSenseCode = [" + outMsg.getOtmaSenseCode() + "]" ) ;
			System.out.println ( "      racfReturnCode = [" + outMsg.getRacfReturnCode() + "] (" + outMsg.getRacfReturnCodeString() + ")" ) ;
			System.out.println ( "\n*****************************************************************************" ) ;
			System.out.println ( "///  1st interaction in Type2CommandTest failed to complete successfully  ///" ) ;
			System.out.println ( "*****************************************************************************\n\n" ) ;

		}

		// Pauses 100 ms before the second interaction; it runs whether the first interaction
		// succeeded or its failure was caught and reported.
		Thread.sleep ( 100 ) ;

		try {

			System.out.println ( "\n\n*****************************************************************************" ) ;
			System.out.println ( "/////////////////       2 n d  i n t e r a c t i o n       /////////////////" ) ;
			System.out.println ( "*****************************************************************************\n\n" ) ;

			System.out.println ( "*****************************************************************************" ) ;

			System.out.println ( "SOCKET_TYPE_TRANSACTION"
			                   );

			System.out.println ( "COMMIT_MODE_0"
			                   );

			System.out.println ( "SYNC_LEVEL_CONFIRM - default value"
			                   );

			System.out.println ( "RESPONSE_DOES_INCLUDE_LLLL - default value"
			                   );

			System.out.println ( "INPUT_MESSAGE_DATA_SEGMENTS_DO_INCLUDE_LLZZ - default value"
			                   );

			System.out.println ( "Type-2 command - data is \"CMD(QUERY IMSCON TYPE(DATASTORE) SHOW(ALL))\""
			                   );

			System.out.println ( "INTERACTION_TYPE_DESC_TYPE2_COMMAND - not default value"
			                   );

			System.out.println ( "CLIENT_ACK_NAK"
			                   );

			System.out.println ( "useCM0AckNoWait - default value (true)"
			                   );

			System.out.println ( "inData2DByteArray"
			                   );

			System.out.println ( "*****************************************************************************\n" ) ;

			// A new interaction on the same connection; connect is not called again, so this block
			// depends on the connection opened in the first block.
			myTmInteraction = myConn.createInteraction();

			myTmInteraction.setImsDatastoreName (dsn);

			myTmInteraction.setInputMessageDataSegmentsIncludeLlzzAndTrancode( false );

			myTmInteraction.setImsConnectTimeout( 2000 );

			myTmInteraction.setInteractionTimeout( 120000 );

			myTmInteraction.setInteractionTypeDescription( "TYPE2CMD" );

            // Provider value 1, in place of the 0 used in the first interaction; every other
            // setting in this block matches the first one.
            myTmInteraction.setAckNakProvider( (byte) 1 ) ;

			myTmInteraction.setInputMessageDataSegmentsIncludeLlzzAndTrancode( false );

			myTmInteraction.setImsConnectCodepage( "cp037" );
			myImsConnectCodepage = myTmInteraction.getImsConnectCodepage();

			inMsg = myTmInteraction.getInputMessage();

			// The row allocated here with zero length is replaced on the next line by the encoded
			// command bytes, so the segment length is that of the command text.
			inData2DByteArray = new byte[1][0];
			inData2DByteArray[0] = new String( "CMD(QUERY IMSCON TYPE(DATASTORE) SHOW(ALL))" ).getBytes( myImsConnectCodepage ) ;

			inMsg.setInputMessageData( inData2DByteArray );

			myTmInteraction.execute();

			outMsg = myTmInteraction.getOutputMessage();

			// Same classification as the first interaction: any non-zero IMS Connect code skips
			// Type-2 parsing and prints the RACF, OTMA or plain reason details.
			if ( outMsg.getImsConnectReturnCode() != 0 || outMsg.getImsConnectReasonCode() != 0 ) {

				int iconRtCd = outMsg.getImsConnectReturnCode();
				System.out.println ( "\nIMS Connect return code from response = [" + iconRtCd + "]" ) ;
				int iconRsCd = outMsg.getImsConnectReasonCode();
				//--------------------------------------------------------------------------------------------
				// Handle RACF return code and reason code if present
				//--------------------------------------------------------------------------------------------
				if ( iconRtCd == 8 &&
				     iconRsCd == 64 ) {
					System.out.println ( "IMS Connect reason code from response = [" + iconRsCd + "]" ) ;
					System.out.println ( "         racfReturnCode from response = [" + outMsg.getRacfReturnCode() + "]" ) ;
				}
				//--------------------------------------------------------------------------------------------------------------
				// Report RETURN_CODE_16 (OTMA) error information that is available in the OutputMessage object
				//--------------------------------------------------------------------------------------------------------------
				else if ( outMsg.getImsConnectReturnCode() == 16 ) {
					System.out.println ( "          otmaSenseCode from response = [" + outMsg.getOtmaSenseCode() + "]" ) ;
					System.out.println ( "         otmaReasonCode from response = [" + outMsg.getOtmaReasonCode() + "]" ) ;
				}
				else {
					System.out.println ( "IMS Connect reason code from response = [" + iconRsCd + "]" ) ;
				}

				System.out.println ( "\n*****************************************************************************" ) ;
				System.out.println ( "///  2 n d interaction in Type2CommandTest failed to complete successfully  ///" ) ;
				System.out.println ( "*****************************************************************************\n\n" ) ;
			}
			else {

				//--------------------------------------------------------------------------------------------------------------
				// If the request was successfully executed, IMS Connect will place the Type-2 Command results in the output
				// message
				//--------------------------------------------------------------------------------------------------------------

				Type2CmdResponse myT2CmdRsp = outMsg.getType2CommandResponse();

				String[] xmlTaggedRspStringArray = myT2CmdRsp.getXmlTaggedRspStringArray() ;

				if ( xmlTaggedRspStringArray != null ) {
					int xmlTaggedRspStringArrayLength = xmlTaggedRspStringArray.length ;
					if ( xmlTaggedRspStringArrayLength == 0 ) {
						System.out.println ( "xmlTaggedRspStringArray was empty\n" ) ;
					}
					else {
						for ( int i = 0; i < xmlTaggedRspStringArrayLength; i++ ) {
							System.out.println ( "\nxmlTaggedRspStringArray[" + i + "] contained: [" + xmlTaggedRspStringArray[i] + "]" ) ;
						}
					}
				}
				else {
					System.out.println ( "xmlTaggedRspStringArray was null\n" ) ;
				}

				// Same handling as the first interaction: a null or empty array prints a single
				// line, and otherwise each element's keys and values are listed.
				propertiesArray = myT2CmdRsp.getRspElementPropertiesObject();
				if ( propertiesArray == null || propertiesArray.length == 0 ) {
					System.out.println ( "\nType-2 command output from IMS Connect contained no response element..." ) ;
				}
				else {

					for ( int i = 0; i < propertiesArray.length; i++ ) {

						final Set<String> propertyNames = propertiesArray[i].stringPropertyNames();

						String key = null;
						String value = null;
						System.out.println ( "\nProperties returned in Type-2 command response number " + ( i + 1 ) + " were: " ) ;
						System.out.println ( " key         value" ) ;
					    System.out.println ( "-------------------------------" ) ;

						for (final Iterator<String> itr = propertyNames.iterator(); itr.hasNext();) {
							key = itr.next();

							value = propertiesArray[i].getProperty(key);

							//---------------------------------------------------------------------------------------
							// Pad the key so that the closing brackets line up for keys of up to 8 characters
							//---------------------------------------------------------------------------------------
							System.out.println ( " [" + key + ( key.length() > 1
									   ? key.length() > 2
									   ? key.length() > 3
									   ? key.length() > 4
									   ? key.length() > 5
									   ? key.length() > 6
									   ? key.length() > 7 ? "]  [" : " ]  ["
									   : "  ]  ["
									   : "   ]  ["
									   : "    ]  ["
									   : "     ]  ["
									   : "      ]  ["
									   : "       ]  [" ) + value + "]" ) ;

						} // for (Iterator itr = propertyNames.iterator(); itr.hasNext();)

					} // for ( int i = 0; i < propertiesArray.length; i++ )

				} // else if Type-2 command output from IMS Connect contained 1 or more response elements

				System.out.println ( "\nIMS Connect return code from response = [" + outMsg.getImsConnectReturnCode() + "]" ) ;
				System.out.println ( "IMS Connect reason code from response = [" + outMsg.getImsConnectReasonCode() + "]" ) ;

				System.out.println ( "\nType 2 command return code from XML response = [" + myT2CmdRsp.getCtl().getRc() + "]" ) ;
				System.out.println ( "Type 2 command reason code from XML response = [" + myT2CmdRsp.getCtl().getRsn() + "]" ) ;
				// Same string comparison of the XML control codes as in the first interaction;
				// anything other than eight zeros in both fields prints the reason message and
				// text.
				if ( myT2CmdRsp.getCtl().getRc().equals("00000000") && myT2CmdRsp.getCtl().getRsn().equals("00000000") ) {
					System.out.println ( "\n*****************************************************************************" ) ;
					System.out.println ( "///      2 n d interaction in Type2CommandTest completed successfully       ///" ) ;
					System.out.println ( "*****************************************************************************\n\n" ) ;
				}
				else {
					System.out.println ( "Type 2 command rsnmsg from XML response      = [" + myT2CmdRsp.getCtl().getRsnmsg() + "]" ) ;
					System.out.println ( "Type 2 command rsntxt from XML response      = [" + myT2CmdRsp.getCtl().getRsntxt() + "]" ) ;
					System.out.println ( "\n*****************************************************************************" ) ;
					System.out.println ( "///  2 n d interaction in Type2CommandTest failed to complete successfully  ///" ) ;
					System.out.println ( "*****************************************************************************\n\n" ) ;
				}

			} // else same interaction returned with an imsConnectReturnCode AND imsConnectReasonCode of 0

		}
		catch ( Exception exc )
		{
			System.out.println ( "\nException caught during execute:" ) ;
			System.out.println ( "\n" + exc.getMessage() ) ;

			// Reaching this block means the first interaction created a TmInteraction, so
			// myTmInteraction is non-null here.
			outMsg = myTmInteraction.getOutputMessage();

			System.out.println ( outMsg.getImsConnectReturnCode() == 0 && outMsg.getImsConnectReasonCode() == 0
			                     ? "\n2nd interaction was successful"
			                     : "\n2nd interaction failed (returned a non-zero return code and/or reason code)"
			                   ) ;
			System.out.println ( "\nimsConnectReturnCode = [" + outMsg.getImsConnectReturnCode()   + "]" ) ;
			System.out.println ( "imsConnectReasonCode = [" + outMsg.getImsConnectReasonCode()   + "]" ) ;
			System.out.println ( "       otmaSenseCode = [" + outMsg.getOtmaSenseCode() + "]" ) ;
			System.out.println ( "      racfReturnCode = [" + outMsg.getRacfReturnCode() + "] (" + outMsg.getRacfReturnCodeString() + ")" ) ;
			System.out.println ( "\n*****************************************************************************" ) ;
			System.out.println ( "///  2 n d interaction in Type2CommandTest failed to complete successfully  ///" ) ;
			System.out.println ( "*****************************************************************************\n\n" ) ;
			// Returning from inside the catch still runs the finally below, so the connection is
			// disconnected on this path too.
			return;

		}
		finally
		{
			// Runs after the second interaction on every path: success, the return above, or an
			// exception thrown from the catch. myConn is non-null here because the first catch
			// rethrows whenever no interaction, and so possibly no connection, was created.
			myConn.disconnect();
		}

	}	// main method end

} // end of class Type2CommandSample

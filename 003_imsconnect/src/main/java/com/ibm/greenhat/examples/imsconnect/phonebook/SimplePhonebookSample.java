package com.ibm.greenhat.examples.imsconnect.phonebook;

import com.ibm.ims.connect.ApiLoggingConfiguration;
import com.ibm.ims.connect.ApiProperties;
import com.ibm.ims.connect.Connection;
import com.ibm.ims.connect.ConnectionFactory;
import com.ibm.ims.connect.ImsConnectApiException;
import com.ibm.ims.connect.InputMessage;
import com.ibm.ims.connect.OutputMessage;
import com.ibm.ims.connect.TmInteraction;

import java.io.IOException;
import java.util.logging.Logger;

public class SimplePhonebookSample {
	public static void main(String[] args) throws IOException, ImsConnectApiException
	{
		boolean runningOnZ = false;

		boolean byteArrayDoesNotIncludeLlll = false;
		boolean byteArrayDoesNotIncludeLlzz = false;
		Connection myConn = null;
		TmInteraction myTmInteraction = null;
		String hostname = "localhost";
		int port = 9999;

		String dsn = "IMS1";
		String clientID = "CLIENT03";

		if(args.length > 0) hostname = args[0];
		if(args.length > 1) port = Integer.parseInt(args[1]);
		if(args.length > 2) dsn = args[2];
		if(args.length > 3) clientID = args[3];

    	// "OS/390" covers pre-z/OS 390. "z/OS" covers z/OS and later releases.
    	if((System.getProperty("os.name").equals("OS/390")) || (System.getProperty("os.name").equals("z/OS")))
    	{
    		runningOnZ = true;
    	}

        // Configure API logging using the ApiLoggingConfiguration class
    	ApiLoggingConfiguration apiLoggingConfig = new ApiLoggingConfiguration();
    	Logger logger = apiLoggingConfig.configureApiLogging("./SimplePhonebookSampleTrace.log", ApiProperties.TRACE_LEVEL_INTERNAL);
		byte[] outData1DByteArray;
		byte[][] inData2DByteArray;
		byte[][] outData2DByteArray;

		try
		{
			ConnectionFactory myCF = new ConnectionFactory();
			myCF.setHostName(hostname);
			myCF.setPortNumber(port);

			// Connect to IMS Connect
			myConn = myCF.getConnection();

			////////////////////////////////////////////////////////////////////////
			// Request the execution and a reply via IMS Connect
			////////////////////////////////////////////////////////////////////////

			// NOTE: This interaction is using IMS Connect defaults for the following properties:
			//         - socketType = SOCKET_TYPE_PERSISTENT
			//         - commitMode = COMMIT_MODE_0
			//         - syncLevel = SYNC_LEVEL_CONFIRM
			//         - responseIncludesLlll = RESPONSE_DOES_INCLUDE_LLLL

			//         - interactionTypeDescription = INTERACTION_TYPE_DESC_SENDRECV
			//         - API property apiAckProcessingType = API_INTERNAL_ACK

			//         - TmInteraction.inData[] array of byte
			//         - TmInteraction.outData[] array of byte
			System.out.println("\n\n*********************************************************************");
			System.out.println("/////////////////   1 s t   i n t e r a c t i o n   /////////////////");
			System.out.println("*********************************************************************\n");
			System.out.println("ClientId - " + clientID);
			System.out.println("SOCKET_TYPE_PERSISTENT - default value");
			System.out.println("COMMIT_MODE_0 - default value");
			System.out.println("SYNC_LEVEL_CONFIRM - default value");
			System.out.println("RESPONSE_DOES_INCLUDE_LLLL - default value");
			// Note that the byteArrayDoesNotIncludeLlll variable was set to false above

			System.out.println("INPUT_MESSAGE_DATA_SEGMENTS_DO_NOT_INCLUDE_LLZZ");
			// Note that the byteArrayDoesNotIncludeLlzz variable was set to false above

			System.out.println("Request: \"Command: \"DISPLAY LAST1\"");
			System.out.println("INTERACTION_TYPE_DESC_SENDRECV - default value");
			System.out.println("API_INTERNAL_ACK - default value");
			System.out.println("inData1DByteArray");
			System.out.println("outData1DByteArray");
			System.out.println("*********************************************************************\n");

			myConn.setClientId(clientID);

			// Create the TmInteraction and configure characteristics of the IMS Connect interaction
			myTmInteraction = myConn.createInteraction();

			myTmInteraction.setImsDatastoreName(dsn);

			// ImsConnectTimeout: overrides the IMS Connect default value.
			//   The units for this value are milliseconds.
			myTmInteraction.setImsConnectTimeout(5000);

			// InteractionTimeout: overrides the IMS Connect default value.
			//   The units for this value are milliseconds.
			myTmInteraction.setInteractionTimeout(10000);

			// Set the trancode, padded with spaces
			myTmInteraction.setTrancode("IVTNO     ");

			myTmInteraction.setInteractionTypeDescription("SENDRECV");
			myTmInteraction.setImsConnectCodepage("cp037");
			String myImsConnectCodepage = myTmInteraction.getImsConnectCodepage();

			// Create Interaction Objects
			InputMessage inMsg = myTmInteraction.getInputMessage();
			PhonebookRecord myPhonebookRecord = new PhonebookRecord(myImsConnectCodepage);

			// The following code is simulating a client application getting data from a screen and
			//    putting it in the phonebook record.
			myPhonebookRecord.setLastName("LAST1     ");
			myPhonebookRecord.setLastName("LAST1");

			byte[]inData1DByteArray = myPhonebookRecord.createInputData1DByteArrayForPhonebookCommand("DISPLAY", myTmInteraction);

			inMsg.setInputMessageData(inData1DByteArray);

			System.out.println("\n1st interaction pbEntry contents before execute were:");
			System.out.println(myPhonebookRecord.toString().replace('\u0000', ' '));

			// Issue interaction with IMS Connect
			myTmInteraction.execute();

			OutputMessage outMsg = myTmInteraction.getOutputMessage();

			myPhonebookRecord.resetPhonebookRecord();
			outData1DByteArray = outMsg.getDataAsByteArray();
			myPhonebookRecord.updatePhonebookRecord(outData1DByteArray, byteArrayDoesNotIncludeLlll, byteArrayDoesNotIncludeLlzz, myImsConnectCodepage);

			System.out.println("\n1st interaction pbEntry contents after execute were:");
			System.out.println(myPhonebookRecord.toString().replace('\u0000', ' '));

			// Get the data as a String
			String outData = outMsg.getDataAsString();

			System.out.println("\noutData as String: \n" + outData);
			System.out.println("\nackNakNeeded = [" + outMsg.isAckNakNeeded() + "]");
			System.out.println("asyncOutputAvailable = [" + outMsg.isAsyncOutputAvailable() +"]");
			System.out.println("inConversation = [" + outMsg.isInConversation() +"]");

			System.out.println((((outMsg.getImsConnectReturnCode() == 0) && (outMsg.getImsConnectReasonCode() == 0)) ? "\nInteraction was successful" : "\nInteraction failed (returned a non-zero return code and/or reason code)"));
			System.out.println("\nimsConnectReturnCode = [" + outMsg.getImsConnectReturnCode() + "]");
			System.out.println("imsConnectReasonCode = [" + outMsg.getImsConnectReasonCode() + "]");
			System.out.println("otmaSenseCode = [" + outMsg.getOtmaSenseCode() + "]");

			System.out.println("\n\n*********************************************************************");
			System.out.println("/////////////////   2 n d   i n t e r a c t i o n   /////////////////");
			System.out.println("*********************************************************************\n");
			System.out.println("ClientId - " + clientID);
			System.out.println("SOCKET_TYPE_TRANSACTION");
			System.out.println("COMMIT_MODE_1");
			System.out.println("SYNC_LEVEL_CONFIRM - default value");
			System.out.println("RESPONSE_DOES_INCLUDE_LLLL - default value");

			System.out.println("INPUT_MESSAGE_DATA_SEGMENTS_DO_INCLUDE_LLZZ - default value, but changed from previous interaction");
			// Note that the byteArrayDoesNotIncludeLlzz variable was set to false above

			System.out.println("APOL request: \"Command: \"DISPLAY LAST2\"");
			System.out.println("INTERACTION_TYPE_DESC_SENDRECV - default value");
			System.out.println("API_INTERNAL_ACK - default value");
			System.out.println("inData2DByteArray");
			System.out.println("outData2DByteArray");
			System.out.println("*********************************************************************\n");

			myTmInteraction.setImsConnectCodepage("cp1252");

			myImsConnectCodepage = myTmInteraction.getImsConnectCodepage();
			myPhonebookRecord.setImsConnectCodepage(myImsConnectCodepage);


			// This CommitMode value (commit mode 1) overrides the IMS Connect default value.
			myTmInteraction.setCommitMode((byte) 32);

			myPhonebookRecord.resetPhonebookRecord();

			// The following code is simulating a client application getting data from a
			// screen and putting it in the phonebook record.

			myPhonebookRecord.setLastName("LAST2     ");

			inData2DByteArray = myPhonebookRecord.createInputData2DByteArrayForPhonebookCommand("DISPLAY", myTmInteraction);

			inMsg.setInputMessageData(inData2DByteArray);

			System.out.println("\n2nd interaction pbEntry contents before execute were:");
			System.out.println(myPhonebookRecord.toString().replace('\u0000', ' '));

			// Issue interaction with IMS Connect
			myTmInteraction.execute();

			outMsg = myTmInteraction.getOutputMessage();

			myPhonebookRecord.resetPhonebookRecord();
			outData2DByteArray = outMsg.getDataAsArrayOfByteArrays();
			myPhonebookRecord.updatePhonebookRecord(outData2DByteArray, byteArrayDoesNotIncludeLlll, byteArrayDoesNotIncludeLlzz, myImsConnectCodepage);

			System.out.println("\n2nd interaction pbEntry contents after execute were:");
			System.out.println(myPhonebookRecord.toString().replace('\u0000', ' '));

			// Get the data as a String
			outData = outMsg.getDataAsString();
			System.out.println("\noutData as String: \n\n   " + outData.replace('\u0000', ' '));
			System.out.println("\nackNakNeeded = [" + myTmInteraction.isAckNakNeeded() + "]");
			System.out.println("asyncOutputAvailable = [" + myTmInteraction.isAsyncOutputAvailable() +"]");
			System.out.println("inConversation = [" + myTmInteraction.isInConversation() +"]");

			System.out.println((((myTmInteraction.getImsConnectReturnCode() == 0) && (myTmInteraction.getImsConnectReasonCode() == 0)) ? "\nInteraction was successful" : "\nInteraction failed (returned a non-zero return code and/or reason code)"));
			System.out.println("\nimsConnectReturnCode = [" + myTmInteraction.getImsConnectReturnCode() + "]");
			System.out.println("imsConnectReasonCode = [" + myTmInteraction.getImsConnectReasonCode() + "]");
			System.out.println("otmaSenseCode = [" + myTmInteraction.getOtmaSenseCode() + "]");

			System.out.println("\n**********************************************************************************");
			System.out.println("////////////////  SimplePhonebookSample completed successfully   /////////////////");
			System.out.println("**********************************************************************************\n\n");
		}
		catch (Exception exc)
		{
			// Display stack trace.
			exc.printStackTrace();

			// Logging an exception like this can cause a LOT of data to be printed
			//     so only log exceptions when an Exception is thrown and an Exception
			//     should ONLY be thrown if there was some sort of error condition
			if(logger.getLevel().intValue() <= ApiProperties.TRACE_LEVEL_EXCEPTION.intValue())
			{
				logger.severe("Exception caught in client application");
				logger.severe("Exception was: [" + exc.toString() + "]");
				StackTraceElement[] stackTrace = exc.getStackTrace();
				int i;
				StringBuffer stackTraceStringBuffer = new StringBuffer("");
				for(i=0; i<stackTrace.length; i++)
				{
					stackTraceStringBuffer.append(stackTrace[i] + "\n");
				}
				logger.severe("Exception stack trace was: [\n" + new String(stackTraceStringBuffer)+ "]");
			}

			System.out.println("\n**********************************************************************************");
			System.out.println("////////////  SimplePhonebookSample failed to complete successfully   ////////////");
			System.out.println("**********************************************************************************\n\n");
		}
		finally
		{
			// The connection is closed on every path out of the flow.
			if (myConn != null)
			{
				myConn.disconnect();
			}
		}
	}//end - public static void main
}//end  - public class SimplePhonebookSample

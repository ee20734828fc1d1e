/*
 * Runs a command-line client that connects to IMS Connect, retrieves a synchronous callout request
 * with a resume tpipe interaction, acknowledges it when the reply asks for it, and then sends the
 * callout response with a send-only interaction. One TmInteraction object carries every execute:
 * its settings are made once, and later only the interaction type changes, plus the trancode and
 * input data for the response. After each execute the client prints the reply flags, return code,
 * reason code and OTMA sense code. Any exception in the flow is printed and logged, and the
 * connection is disconnected at the end.
 */
package com.ibm.greenhat.examples.imsconnect.Synccallout;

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

// Description: SynccalloutSample snippet
//  This snippet demonstrates how to 
//     1) retrieve a synchronous callout request with a ResumeTpipe interaction
//     2) send the callout response with a sendonly interaction
//  using the IMS Connect API for Java
//
public class SynccalloutSample
{
    /**
     * Exceptions raised inside the try are caught and reported, not rethrown, so only the logging
     * setup before the try and the disconnect in finally can raise out of main.
     */
    public static void main(String[] args) throws IOException, ImsConnectApiException
    {
        // This code is to determine if we're running in z/OS, or not. We need to know so we can configure
        //  logging and determine where to put the trace file
        boolean runningOnZ = false;
        System.out.println("java.lang.System.getProperty(\"os.name\") = [" +
                System.getProperty("os.name") + "]");
        // Only these two exact os.name values count as z/OS; any other name, such as a Windows or
        // Linux one, takes the absolute Windows-style log path below.
        if (System.getProperty("os.name").equals("OS/390") ||
                System.getProperty("os.name").equals("z/OS"))
        {
            runningOnZ = true;
        }

        ApiLoggingConfiguration apiLoggingConfig = new ApiLoggingConfiguration();
        // Both branches assign this before the try, so the catch block can read its level.
        Logger logger = null;
        if (!runningOnZ)
        {
            // Both branches request TRACE_LEVEL_INTERNAL and differ only in the trace file
            // location: an absolute path off z/OS, and a path relative to the working directory on
            // z/OS.
            logger = apiLoggingConfig.configureApiLogging("C:\\Program " +
                "Files\\IBM\\IMS Enterprise Suite V2.2\\Connect API for Java" +
                "\\ComplexPhonebookSampleTrace.log\\ComplexPhonebookSampleTrace.log",
                ApiProperties.TRACE_LEVEL_INTERNAL);
        }
        else
        {
            logger = apiLoggingConfig.configureApiLogging("logs/ComplexPhonebookSampleTrace.log",
                ApiProperties.TRACE_LEVEL_INTERNAL);
        }

        // Declared outside the try so finally can reach it; it stays null if the failure comes
        // before getConnection returns, and then no disconnect is attempted.
        Connection myConn = null;
        try
        {
            //
            // Beginning of User-designed application flow
            //
            ConnectionFactory myCF = new ConnectionFactory();
            myCF.setHostName("MYHOSTNAME");
            myCF.setPortNumber(9999);
            myConn = myCF.getConnection();
            // Connect is called once here, and all three executes below run through an interaction
            // created from this connection.
            myConn.connect();
            // These lines only print labels for the intended settings; the values themselves are
            // set on the interaction below.
            System.out.println("\n\n*********************************************************************");
            System.out.println("/////////////////   1 s t   i n t e r a c t i o n   /////////////////");
            System.out.println("*********************************************************************\n");
            System.out.println("*********************************************************************");
            System.out.println("SOCKET_TYPE_PERSISTENT - default value");
            System.out.println("COMMIT_MODE_0 - default value");
            System.out.println("SYNC_LEVEL_CONFIRM - default value");
            System.out.println("INPUT_MESSAGE_DATA_SEGMENTS_DO_NOT_INCLUDE_LLZZ");
            System.out.println("INTERACTION_TYPE_DESC_RESUMETPIPE");
            System.out.println("RETRIEVE_SYNC_MESSAGE_ONLY");
            System.out.println("CLIENT_ACK_NAK");
            System.out.println("inData2DByteArray");
            System.out.println("outData1DByteArray");
            System.out.println("*********************************************************************\n");
            // This single interaction is reused for the resume tpipe, the optional ACK and the
            // send-only response, so the settings made next stay in place for all of them.
            TmInteraction myTMInteraction = myConn.createInteraction();
myTMInteraction.setImsDatastoreName("MYDATASTORENAME");
myTMInteraction.setImsConnectUserMessageExitIdentifier("*SAMPLE*");
// With false, the response text given to the input message later is passed as plain data, without
// LLZZ or trancode supplied by the caller.
myTMInteraction.setInputMessageDataSegmentsIncludeLlzzAndTrancode(false);
myTMInteraction.setInteractionTypeDescription("RESUMETPIPE");
// Synchronous callout processing, sync messages only, client provides ACK/NAK
myTMInteraction.setResumeTpipeProcessing(16);
myTMInteraction.setResumeTpipeRetrievalType((byte) -128);
myTMInteraction.setAckNakProvider((byte) 1);
myTMInteraction.setResumeTpipeAlternateClientId("TPIPENAME");
// The output message and status getters below are read after this execute and before any other, so
// they describe the resume tpipe reply.
myTMInteraction.execute();

// Print the contents of the retrieved request
OutputMessage outMsg = myTMInteraction.getOutputMessage();
String outDataString = outMsg.getDataAsString();
System.out.println("\n1st interaction request contents after execute were:");
System.out.println(outDataString);

// Checking the ResumeTPipe interaction response properties
System.out.println("\nresumeTpipe response properties:");
System.out.println("\nackNakNeeded = [" + myTMInteraction.isAckNakNeeded() + "]");
System.out.println("asyncOutputAvailable = [" + myTMInteraction.isAsyncOutputAvailable() + "]");
System.out.println("inConversation = [" + myTMInteraction.isInConversation() + "]");
// Success requires both codes to be zero; for example, return code 4 with reason 0 prints the
// failure text. This check only prints and never stops the flow.
System.out.println((myTMInteraction.getImsConnectReturnCode() == 0 &&
    myTMInteraction.getImsConnectReasonCode() == 0) ?
	"\nresumeTpipe interaction was successful" :
	"\nInteraction failed (returned a non-zero return code and/or reason code)" );

System.out.println("\nimsConnectReturnCode = [" + myTMInteraction.getImsConnectReturnCode() + "]");
System.out.println("imsConnectReasonCode = [" + myTMInteraction.getImsConnectReasonCode() + "]");
System.out.println("otmaSenseCode = [" + myTMInteraction.getOtmaSenseCode() + "]");

// The ACK is sent only when the resume tpipe reply says one is needed; otherwise the flow goes
// straight to the response.
if (myTMInteraction.isAckNakNeeded())
{
    // Only the interaction type changes, so the datastore, exit identifier and tpipe settings from
    // the first execute still apply to this one.
    myTMInteraction.setInteractionTypeDescription("ACK");
    myTMInteraction.execute();
    
    // Checking the ACK interaction response properties
    System.out.println("\nACK response properties:");
    System.out.println("\nackNakNeeded = [" + myTMInteraction.isAckNakNeeded() + "]");
    System.out.println("asyncOutputAvailable = [" + myTMInteraction.isAsyncOutputAvailable() + "]");
    System.out.println("inConversation = [" + myTMInteraction.isInConversation() + "]");
    // Here success is return code 40 with reason 0, which the failure text treats as the expected
    // timeout code; a return code of 0 would print the failure message.
    System.out.println((myTMInteraction.getImsConnectReturnCode() == 40  &&
        myTMInteraction.getImsConnectReasonCode() == 0) ?
	"\nACK interaction was successful" :
	"\nInteraction failed (returned a non-timeout return code and/or non-zero reason code)" );
    
    System.out.println("\nimsConnectReturnCode = [" + myTMInteraction.getImsConnectReturnCode() + "]");
    System.out.println("imsConnectReasonCode = [" + myTMInteraction.getImsConnectReasonCode() + "]");
    System.out.println("otmaSenseCode = [" + myTMInteraction.getOtmaSenseCode() + "]");
}    
 
// This banner prints whenever no exception was thrown, even if a code check above printed a
// failure.
System.out.println("\n**********************************************************************************");
System.out.println("///////////////   1 s t   i n t e r a c t i o n  completed successfully   /////////////////");
System.out.println("**********************************************************************************\n\n");
            
System.out.println("\nRetrieving Request Interaction completed successfully.\n");

System.out.println("\n\n*********************************************************************");
System.out.println("/////////////////   2 n d   i n t e r a c t i o n   /////////////////");
System.out.println("*********************************************************************\n");
System.out.println("*********************************************************************");
System.out.println("SOCKET_TYPE_PERSISTENT - default value");
System.out.println("COMMIT_MODE_0 - default value");
System.out.println("SYNC_LEVEL_CONFIRM - default value");
System.out.println("INPUT_MESSAGE_DATA_SEGMENTS_DO_NOT_INCLUDE_LLZZ");
System.out.println("INTERACTION_TYPE_DESC_SENDONLY_CALLOUT_RESPONSE");
System.out.println("RETRIEVE_SYNC_MESSAGE_ONLY");
System.out.println("CLIENT_ACK_NAK");
System.out.println("inData2DByteArray");
System.out.println("outData1DByteArray");
System.out.println("*********************************************************************\n");
// The same interaction now becomes a send-only callout response, so the next execute sends data
// instead of retrieving it.
myTMInteraction.setInteractionTypeDescription("SENDONLYCALLOUTRESPONSE");
myTMInteraction.setTrancode("");

// The input message is taken from the interaction itself, so the data set on it here is what the
// following execute sends.
InputMessage inMsg = myTMInteraction.getInputMessage();
String inputData = new String("RESPONSE TO SYNCH CALLOUT REQUEST");
inMsg.setInputMessageData(inputData);

myTMInteraction.execute();

System.out.println("\r\n Sent  INTERACTION_TYPE_DESC_SENDONLY_CALLOUT");

// Checking the SendOnlyCallout interaction response properties
System.out.println("\nSendOnlyCallout response properties:");
System.out.println("\nackNakNeeded = [" + myTMInteraction.isAckNakNeeded() + "]");
System.out.println("asyncOutputAvailable = [" + myTMInteraction.isAsyncOutputAvailable() + "]");
System.out.println("inConversation = [" + myTMInteraction.isInConversation() + "]");
// As with the resume tpipe, only return code 0 together with reason code 0 is reported as success.
System.out.println((myTMInteraction.getImsConnectReturnCode() == 0  &&
    myTMInteraction.getImsConnectReasonCode() == 0) ?
"\nSendOnlyCallout interaction was successful" :
"\nInteraction failed (returned a non-zero return code and/or reason code)" );

System.out.println("\nimsConnectReturnCode = [" + myTMInteraction.getImsConnectReturnCode() + "]");
System.out.println("imsConnectReasonCode = [" + myTMInteraction.getImsConnectReasonCode() + "]");
System.out.println("otmaSenseCode = [" + myTMInteraction.getOtmaSenseCode() + "]");

System.out.println("\n**********************************************************************************");
System.out.println("///////////////   SynccalloutSample  completed successfully   /////////////////");
System.out.println("**********************************************************************************\n\n");

            //
            // End of User-designed application flow
            //
            System.out.println("\nApplication completed successfully.\n");
        }
        catch (Exception exc)
        {
            // The stack trace always goes to standard error, whatever the logger level.
            exc.printStackTrace();
            // The detailed log records are written only when the logger's level value is at or
            // below the exception trace level, meaning it is set at least that verbose; in
            // java.util.logging, finer levels have smaller values.
            if (logger.getLevel().intValue() <= ApiProperties.TRACE_LEVEL_EXCEPTION.intValue())
            {
                logger.severe("Exception caught in client application");
                logger.severe("Exception was: [" + exc.toString() + "]");
                StackTraceElement[] stackTrace = exc.getStackTrace();
                StringBuffer stackTraceStringBuffer = new StringBuffer("");
                // Each stack frame is put on its own line so the whole trace goes into a single
                // severe record.
                for (int i=0; i<stackTrace.length; i++)
                {
                    stackTraceStringBuffer.append(stackTrace[i] + "\n");
                }
                logger.severe("Exception stack trace was: [\n" + new String(stackTraceStringBuffer) + "]");
            }
            
            // This failure banner is reached only through the catch, so it marks an exception and
            // not a bad return code.
            System.out.println("\n**********************************************************************************");
            System.out.println("///////////  SynccalloutSample failed to complete successfully   ////////////");
            System.out.println("**********************************************************************************\n\n");
        }
        finally
        {
            // The connection is closed on every path out of the flow.
            if (myConn != null)
            {
                // Disconnect runs after both the success banner and a caught exception.
                myConn.disconnect();
            }
        }
    }
}

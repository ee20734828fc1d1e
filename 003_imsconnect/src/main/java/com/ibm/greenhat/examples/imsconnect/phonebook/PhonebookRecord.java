package com.ibm.greenhat.examples.imsconnect.phonebook;

import com.ibm.greenhat.examples.imsconnect.Interaction;
import com.ibm.ims.connect.ImsConnectApiException;
import com.ibm.ims.connect.OutputMessage;
import com.ibm.ims.connect.TmInteraction;
import com.ibm.ims.connect.impl.TmInteractionImpl;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class PhonebookRecord implements Interaction {

    private short ll = 0;
    private short zz = 0;
    private String message;
    private String command;
    private String lastName;
    private String firstName;
    private String extension;
    private String zipcode;
    private String segmentNumber;
    private String imsConnectCodepage;

    private String cmdStr;

    private boolean tranOutContainsLlll;
    private byte [][] transactionOutput;

    // ------------------------------------------------------------------

    protected PhonebookRecord(String anImsConnectCodepage) {
        imsConnectCodepage = anImsConnectCodepage;
    }

    // ------------------------------------------------------------------

    public void resetPhonebookRecord() {
        ll = -1;
        zz = -1;
        command = "";
        message = "";
        lastName = "";
        firstName = "";
        extension = "";
        zipcode = "";
        segmentNumber = "";
    }

    // ------------------------------------------------------------------

    public void updatePhonebookRecord(OutputMessage anOutputMessage,
                                      String anImsConnectCodepage) {
        try {
            byte [] outputAsByteArray = anOutputMessage.getDataAsByteArray();
            String outputAsString = anOutputMessage.getDataAsString();
            
            updateFields(outputAsByteArray, outputAsString, false, false);

        } catch(Exception e) {
            // Must catch all exceptions that may be thrown.
        }
    }
    // ------------------------------------------------------------------
    
    public void updatePhonebookRecord(byte[] anInputByteArray, boolean aResponseIncludesLlll, 
    								  boolean aSegmentIncludesLlzz, String anImsConnectCodepage) {
        try {
            String inputString = new String(anInputByteArray, anImsConnectCodepage);
            
            updateFields(anInputByteArray, inputString, aResponseIncludesLlll, aSegmentIncludesLlzz);
        }
        catch(Exception e) {
                    // Must catch exceptions that may be thrown.
        }
    }
    // ------------------------------------------------------------------
    
    public void updatePhonebookRecord(byte[][] a2DInputByteArray, boolean aResponseIncludesLlll, 
                    				  boolean aSegmentIncludesLlzz, String anImsConnectCodepage) {
        try {
            String inputString = new String(a2DInputByteArray[0], anImsConnectCodepage);
            
            updateFields(a2DInputByteArray[0], inputString, aResponseIncludesLlll, aSegmentIncludesLlzz);
        }
        catch(Exception e) {
                // Must catch exceptions that may be thrown.
        }
    }
    
    // ------------------------------------------------------------------
    
    public void updatePhonebookRecordInput(byte[] anInputByteArray, boolean aResponseIncludesLlll, 
    		  boolean aSegmentIncludesLlzz, String anImsConnectCodepage) {
    	try {
    		String inputString = new String(anInputByteArray, anImsConnectCodepage);
    	
    		updateInputFields(anInputByteArray, inputString, aResponseIncludesLlll, aSegmentIncludesLlzz);
     	}
     	catch(Exception e) {
     		// Must catch exceptions that may be thrown.
     	}
    }
    // ------------------------------------------------------------------
    
    public void updatePhonebookRecordInput(byte[][] a2DInputByteArray, boolean aResponseIncludesLlll, 
    									   boolean aSegmentIncludesLlzz, String anImsConnectCodepage) {
    	try {
    		String inputString = new String(a2DInputByteArray[0], anImsConnectCodepage);
    	
    		updateInputFields(a2DInputByteArray[0], inputString, aResponseIncludesLlll, aSegmentIncludesLlzz);
     	}
     	catch(Exception e) {
     		// Must catch exceptions that may be thrown.
     	}
    }
    // ------------------------------------------------------------------
    
    public void updateFields(byte[] anInputByteArray, String anInputString, 
            				 boolean aResponseIncludesLlll, boolean aSegmentIncludesLlzz) {
    	short _1st_shortNibble;
    	short _2nd_shortNibble;
    
    	if (aSegmentIncludesLlzz) {
    		_1st_shortNibble = (short)anInputByteArray[0];
    		_1st_shortNibble <<= 8;
    		_2nd_shortNibble = (short)(anInputByteArray[1] & 0xFF);
    		setLl((short)(_2nd_shortNibble | _1st_shortNibble));
    	
    		_1st_shortNibble = (short)anInputByteArray[2];
    		_1st_shortNibble <<= 8;
    		_2nd_shortNibble = (short)(anInputByteArray[3] & 0xFF);
    		setZz((short)(_2nd_shortNibble | _1st_shortNibble));
    	}
    
    	int dataOffset = (aResponseIncludesLlll ? 4 : 0) + (aSegmentIncludesLlzz ? 4 : 0);
    	
    
    	setMessage(anInputString.substring(dataOffset, dataOffset+40));
    	setCommand(anInputString.substring(dataOffset+40, dataOffset+48));
    	setLastName(anInputString.substring(dataOffset + 48, dataOffset + 58));
    	setFirstName(anInputString.substring(dataOffset + 58, dataOffset + 68));
    	setExtension(anInputString.substring(dataOffset + 68, dataOffset + 78));
    	setZipcode(anInputString.substring(dataOffset + 78, dataOffset + 85));
    	setSegmentNumber(anInputString.substring(dataOffset + 85, dataOffset + 89));
    }
    
    // ------------------------------------------------------------------
    
    public void updateInputFields(byte[] anInputByteArray, String anInputString, 
			boolean aResponseIncludesLlll, boolean aSegmentIncludesLlzz) {

    	short _1st_shortNibble;
    	short _2nd_shortNibble;
    
    	if (aSegmentIncludesLlzz) {
    		_1st_shortNibble = (short)anInputByteArray[0];
    		_1st_shortNibble <<= 8;
    		_2nd_shortNibble = (short)(anInputByteArray[1] & 0xFF);
    		setLl((short)(_2nd_shortNibble | _1st_shortNibble));
    	
    		_1st_shortNibble = (short)anInputByteArray[2];
    		_1st_shortNibble <<= 8;
    		_2nd_shortNibble = (short)(anInputByteArray[3] & 0xFF);
    		setZz((short)(_2nd_shortNibble | _1st_shortNibble));
    	}
    
    	int dataOffset = (aResponseIncludesLlll ? 4 : 0) + (aSegmentIncludesLlzz ? 4 : 0);
    	
    	setMessage(anInputString.substring(dataOffset, dataOffset+36));
    	setCommand(anInputString.substring(dataOffset + 10, dataOffset+18));
    	setLastName(anInputString.substring(dataOffset+18, dataOffset+28));
    }
    
    // ------------------------------------------------------------------

    public String toString() {
        if (message != null && message.length() > 0) {
            return new String("\n" +
                              "         Message: " + getMessage() + "\n" +
                              "         Command: " + getCommand() + "\n" +
                              "       Last Name: " + getLastName() + "\n" +
                              "      First Name: " + getFirstName() + "\n" +
                              "       Extension: " + getExtension() + "\n" +
                              "        Mailstop: " + getZipcode() + "\n" +
                              "  Segment Number: " + getSegmentNumber());
        } else {
            return new String("\n" +
                              "         Message: " + "\n" +
                              "         Command: " + getCommand() + "\n" +
                              "       Last Name: " + getLastName() + "\n" +
                              "      First Name: " + getFirstName() + "\n" +
                              "       Extension: " + getExtension() + "\n" +
                              "        Mailstop: " + getZipcode() + "\n" +
                              "  Segment Number: " + getSegmentNumber());
        }
    }
    
    // ------------------------------------------------------------------
    
    public String inputToString() {
		if (message != null && message.length() > 0) {
			return new String("\n" + "   Input Message: "
					+ getMessage().replace('\u0000', ' ') + "\n"
					+ "         Command: " + getCommand() + "\n"
					+ "       Last Name: " + getLastName());
		} else {
			return new String("\n" + "   Input Message: " + "\n"
					+ "         Command: " + getCommand() + "\n"
					+ "       Last Name: " + getLastName());
		}
    }

    // ------------------------------------------------------------------

    public byte[] createInputData1DByteArrayForPhonebookCommand(String aCommand, TmInteraction aTmInteraction) 
            throws ImsConnectApiException, UnsupportedEncodingException {
        byte[] returnByteArray = new byte[0];
        byte[] tmpReturnByteArray;
        byte[] trancodeByteArray = new byte[0];
        byte l0Byte;
        byte l1Byte;

        int arrayLen;
        int l0;
        int l1;
        
        boolean inConv = ((TmInteractionImpl)aTmInteraction).isInConversation();
    
        setCommand(aCommand);
        // In a conversation the trancode is replaced by blanks
        cmdStr = (inConv ? "    " : "") + getCommand();
        
        if (!inConv) {
            trancodeByteArray = aTmInteraction.getTrancode().getBytes(getImsConnectCodepage());
        }
        
        tmpReturnByteArray = new String(cmdStr + getLastName() + getFirstName() + getExtension() + getZipcode()).getBytes(getImsConnectCodepage());

        arrayLen = (short)tmpReturnByteArray.length;

        if (aTmInteraction.isInputMessageDataSegmentsIncludeLlzzAndTrancode() == true) {
            
            arrayLen += 4;
            
            if (!inConv) {
                arrayLen += trancodeByteArray.length;
            }
            l0 = (int)(arrayLen & 0xff00);
            l0 >>= 8;
            l0Byte = (byte)l0;
            
            l1 = (int)(arrayLen & 0x00ff);
            l1Byte = (byte)l1;
            
            returnByteArray = new byte[arrayLen];
            
            returnByteArray[0] = l0Byte;
            returnByteArray[1] = l1Byte;
            returnByteArray[2] = 0;
            returnByteArray[3] = 0;

            if (inConv) {
                System.arraycopy(tmpReturnByteArray, 0, returnByteArray, 4, arrayLen - 4);
            }
            else {
                System.arraycopy(trancodeByteArray, 0, returnByteArray, 4, trancodeByteArray.length);
                System.arraycopy(tmpReturnByteArray, 0, returnByteArray, (4 + trancodeByteArray.length), arrayLen-4-trancodeByteArray.length);
            }

            return returnByteArray;
        }
        else {
            return tmpReturnByteArray;
        } 
    }
    
    // ------------------------------------------------------------------
    
    public byte[][] createInputData2DByteArrayForPhonebookCommand(String aCommand, TmInteraction aTMInteraction) 
    		throws ImsConnectApiException, UnsupportedEncodingException {
    	byte[][] return2DbyteArray = {{},{}};
    	byte[] tmpReturn2DbyteArray;
    	byte[] trancodeByteArray = new byte[0];
    	byte l0Byte;
    	byte l1Byte;
    	int arrayLen;
    	int l0;
	    int l1;
    
    	boolean inConv = ((TmInteractionImpl)aTMInteraction).isInConversation();
    	
    	setCommand(aCommand);
    	cmdStr = (inConv ? "    " : "") + getCommand();
        
        if (!inConv) {
            trancodeByteArray = aTMInteraction.getTrancode().getBytes(getImsConnectCodepage());
        }
        
        tmpReturn2DbyteArray = new String(cmdStr + getLastName() + getFirstName() + getExtension() + getZipcode()).getBytes(getImsConnectCodepage());
    	
        arrayLen = (short)tmpReturn2DbyteArray.length;
        
        if (aTMInteraction.isInputMessageDataSegmentsIncludeLlzzAndTrancode() == true) {
            
            arrayLen += 4;
            
            if (!inConv) {
                arrayLen += trancodeByteArray.length;
            }
            
    		l0 = (int)(arrayLen & 0xff00);
    		l0 >>= 8;
    		l0Byte = (byte)l0;
    		
    		l1 = (int)(arrayLen & 0x00ff);
    		l1Byte = (byte)l1;
    		
    		return2DbyteArray[0] = new byte[arrayLen];
    		
    		return2DbyteArray[0][0] = l0Byte;
    		return2DbyteArray[0][1] = l1Byte;
    		return2DbyteArray[0][2] = 0;
    		return2DbyteArray[0][3] = 0;

            if (inConv) {
                System.arraycopy(tmpReturn2DbyteArray, 0, return2DbyteArray[0], 4, arrayLen - 4);
            }
            else {
                System.arraycopy(trancodeByteArray, 0, return2DbyteArray[0], 4, trancodeByteArray.length);
                System.arraycopy(tmpReturn2DbyteArray, 0, return2DbyteArray[0], (4 + trancodeByteArray.length), arrayLen-4-trancodeByteArray.length);
            }
    	}
    	else {
    		return2DbyteArray[0] = new byte[arrayLen];
    		System.arraycopy(tmpReturn2DbyteArray, 0, return2DbyteArray[0], 0, arrayLen);
    	}
    	
    	return return2DbyteArray;
    }

    // ------------------------------------------------------------------
    
    public String createInputDataStringForPhonebookCommand(String aCommand, TmInteraction aTMInteraction)
            throws ImsConnectApiException, UnsupportedEncodingException
    {
        byte[] returnByteArray = createInputData1DByteArrayForPhonebookCommand(aCommand, aTMInteraction);
        return new String(returnByteArray, imsConnectCodepage);
    }

    // ------------------------------------------------------------------

    public String[] createInputDataStringArrayForPhonebookCommand(String aCommand, TmInteraction aTMInteraction) 
    		throws ImsConnectApiException, UnsupportedEncodingException {
    	byte[][] returnByteArray = createInputData2DByteArrayForPhonebookCommand(aCommand, aTMInteraction);
    	
    	int numberOfStringsInArray = returnByteArray.length;
    	String[] returnStringArray = new String[numberOfStringsInArray];
        
        for (int i=0; i<numberOfStringsInArray; i++) {
            returnStringArray[i] = new String(returnByteArray[i], imsConnectCodepage);
        }
    	
    	return returnStringArray;
    }
    
    // ------------------------------------------------------------------

    public void setTransactionOutput(byte[] anOutputByteArray, boolean anOutputIncludesLlll) throws UnsupportedEncodingException {
        short segLen;
        int i = 0;
        int byteArrayLen = 0;
        int bytesProcessed = 0;
        int numberOfSegments = 0;
        int startOfFirstSegment = 0;
        Vector segmentLengths = new Vector();

        tranOutContainsLlll = anOutputIncludesLlll;

        if (anOutputByteArray != null) {
            byteArrayLen = anOutputByteArray.length;
        }
        
        if (tranOutContainsLlll) {
            bytesProcessed = 4;
        }
    
        for (i=0; bytesProcessed < byteArrayLen; i++) {
            short _1stByteNibble;
            short _2ndByteNibble;
            _1stByteNibble = (short)anOutputByteArray[bytesProcessed];
            _2ndByteNibble = (short)anOutputByteArray[bytesProcessed+1];
            _1stByteNibble <<= 8;
            _2ndByteNibble &= 0xFF;
            _1stByteNibble |= _2ndByteNibble;
            segmentLengths.addElement(new Short(_1stByteNibble));
            bytesProcessed += _1stByteNibble;
            numberOfSegments++;
        }
    
        transactionOutput = new byte[numberOfSegments][];
    
        // The first segment keeps the leading LLLL bytes
        for (bytesProcessed = startOfFirstSegment, i=0; bytesProcessed < byteArrayLen; i++) {
            segLen = ((Short)segmentLengths.get(i)).shortValue();
        
            if (anOutputIncludesLlll && i==0) {
                segLen += 4;
            }
        
        	transactionOutput[i] = new byte[segLen];
        	System.arraycopy(anOutputByteArray, bytesProcessed, transactionOutput[i], 0, segLen);
        	bytesProcessed += segLen;
        }
    }

    // ------------------------------------------------------------------

    public void setTransactionOutput(byte [][] anOutputByteArray, boolean anOutputIncludesLlll) {
        short segLen;
        int i = 0;
        
        int numberOfSegments = anOutputByteArray.length;

        tranOutContainsLlll = anOutputIncludesLlll;
        
        transactionOutput = new byte[numberOfSegments][];
        
        for (i=0; i<numberOfSegments; i++) {
            segLen = (short)anOutputByteArray[i].length;
            transactionOutput[i] = new byte[segLen];
            System.arraycopy(anOutputByteArray[i], 0, transactionOutput[i], 0, segLen);
        }
    }
    
    // ------------------------------------------------------------------
    
    public String getFormattedTransactionOutput(boolean aIncludeLlll, boolean aIncludeLlzz)
    	throws UnsupportedEncodingException
    {
        int i;
        int numberOfSegments;
        int outputLen;
        int tranOutLen;
        String returnStr = "";

        i = 0;
        outputLen = 0;
        
        numberOfSegments = transactionOutput.length;
        
        while (i<numberOfSegments) {
            outputLen += transactionOutput[i++].length;
        }
        
        if (outputLen > 8) {
            i = 0;
            
            if (aIncludeLlll && tranOutContainsLlll && aIncludeLlzz && (outputLen > 12)) {
            	tranOutLen = transactionOutput[0].length;
            	if (tranOutLen > 8) {
            		returnStr = "LLLLLLZZ" + new String(transactionOutput[0], 8, (tranOutLen - 8), imsConnectCodepage) + "\n";
            		
            		for (i=1; i<numberOfSegments; i++) {
            			returnStr = returnStr + "LLZZ" + new String(transactionOutput[i], 4, (transactionOutput[i].length-4), imsConnectCodepage) + "\n";
            		}
            	}
            }
            else if (!aIncludeLlll && tranOutContainsLlll && aIncludeLlzz && (outputLen > 12)) {
            	tranOutLen = transactionOutput[0].length;
            	if (tranOutLen > 8) {
            		returnStr = "LLZZ" + new String(transactionOutput[0], 8, (tranOutLen - 8), imsConnectCodepage) + "\n";
            		
            		for (i=1; i<numberOfSegments; i++) {
            			returnStr = returnStr + "LLZZ" + new String(transactionOutput[i], 4, (transactionOutput[i].length-4), imsConnectCodepage) + "\n";
            		}
            	}
            }
            else if (!tranOutContainsLlll && aIncludeLlzz && (outputLen > 12)) {
            	tranOutLen = transactionOutput[0].length;
            	if (tranOutLen > 4) {
                	for (i=0; i<numberOfSegments; i++) {
                		returnStr = returnStr + "LLZZ" + new String(transactionOutput[i], 4, (transactionOutput[i].length-4), imsConnectCodepage) + "\n";
                	}
            	}
            }
            else if (aIncludeLlll && tranOutContainsLlll && !aIncludeLlzz && (outputLen > 12)) {
            	tranOutLen = transactionOutput[0].length;
            	if (tranOutLen > 4) {
            		returnStr = "LLLL" + new String(transactionOutput[0], 8, (tranOutLen - 8), imsConnectCodepage) + "\n";
            		
            		for (i=1; i<numberOfSegments; i++) {
            			returnStr = returnStr + new String(transactionOutput[i], 4, (transactionOutput[i].length-4), imsConnectCodepage) + "\n"; 
            		}
            	}
            }
            else if (!aIncludeLlll && tranOutContainsLlll && !aIncludeLlzz && (outputLen > 12)) {
            	tranOutLen = transactionOutput[0].length;
            	if (tranOutLen > 8) {
            		returnStr = new String(transactionOutput[0], 8, (tranOutLen - 8), imsConnectCodepage) + "\n";
            		
            		for (i=1; i<numberOfSegments; i++) {
            			returnStr = returnStr + new String(transactionOutput[i], 4, (transactionOutput[i].length-4), imsConnectCodepage) + "\n";
            		}
            	}
            }
            else if (!tranOutContainsLlll && !aIncludeLlzz && (outputLen > 12)) {
            	tranOutLen = transactionOutput[0].length;
            	if (tranOutLen > 4) {
            		for (i=0; i<numberOfSegments; i++) {
            			returnStr = returnStr + new String(transactionOutput[i], 4, (transactionOutput[i].length-4), imsConnectCodepage) + "\n";
            		}
            	}
            }

            return returnStr;
        }
        else {
        	return null;
        }
    }

    // ------------------------------------------------------------------

    public int getLl() {
        return ll;
    }

    // ------------------------------------------------------------------

    public int getZz() {
        return zz;
    }

    // ------------------------------------------------------------------

    public String getMessage() {
        return message;
    }
    
    // ------------------------------------------------------------------

    public String getCommand() {
        String returnString;

        returnString = stringPad(command, ' ', 8);

        return returnString;
    }

    // ------------------------------------------------------------------

    public String getLastName() {
        String returnString;

        returnString = stringPad(lastName, ' ', 10);

        return returnString;
    }

    // ------------------------------------------------------------------

    public String getFirstName() {
        String returnString;

        returnString = stringPad(firstName, ' ', 10);

        return returnString;
    }

    // ------------------------------------------------------------------

    public String getExtension() {
        String returnString;

        returnString = stringPad(extension, ' ', 10);

        return returnString;
    }

    // ------------------------------------------------------------------

    public String getZipcode() {
        String returnString;

        returnString = stringPad(zipcode, ' ', 7);

        return returnString;
    }

    // ------------------------------------------------------------------

    public String getSegmentNumber() {
        return segmentNumber;
    }

    // ------------------------------------------------------------------

    public String getImsConnectCodepage() {
        return imsConnectCodepage;
    }

    // ------------------------------------------------------------------

    public void setLl(short anLl) {
        ll = anLl;
    }

    // ------------------------------------------------------------------

    public void setZz(short anZz) {
        zz = anZz;
    }

    // ------------------------------------------------------------------

    public void setMessage(String aMessage) {
        message = aMessage;
    }

    // ------------------------------------------------------------------

    public void setCommand(String aCommand) {
        command = stringPad(aCommand, ' ', 8);
    }
    
    // ------------------------------------------------------------------

    public void setLastName(String aLastName) {
        lastName = stringPad(aLastName, ' ', 10);
    }

    // ------------------------------------------------------------------

    public void setFirstName(String aFirstName) {
        firstName = stringPad(aFirstName, ' ', 10);
    }

    // ------------------------------------------------------------------

    public void setExtension(String anExtension) {
        extension = stringPad(anExtension, ' ', 10);
    }

    // ------------------------------------------------------------------

    public void setZipcode(String aZip) {
        zipcode = stringPad(aZip, ' ', 7);
    }

    // ------------------------------------------------------------------

    public void setSegmentNumber(String aSegNum) {
        segmentNumber = stringPad(aSegNum, ' ', 4);
    }

    // ------------------------------------------------------------------

    public void setImsConnectCodepage(String anImsConnectCodepage) {
        imsConnectCodepage = anImsConnectCodepage;
    }

    // ------------------------------------------------------------------

    public String stringPad(String str, char ch, int l) {
        StringBuffer sb = null;
        int len = 0;

        if (str == null) {
            sb = new StringBuffer();
        } else {
            sb = new StringBuffer(str);
            len = str.length();
        }

        for (int i = 1; i <= (l - len); ++i) {
            sb.append(ch);
        }

        return new String(sb);
    }
}

/*
 * Checks how PhonebookRecord builds the input for a phonebook command and how it formats a
 * response. Input is encoded in cp037: 4 LLZZ bytes, then the trancode, then the fields, unless
 * the interaction adds LLZZ and the trancode itself. In a conversation, 4 blanks take the
 * trancode's place. Formatted output can show prefixes as the letters LL, ZZ and LLLL.
 */
package com.ibm.greenhat.examples.imsconnect.phonebook;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.ims.connect.ConnectionFactory;
import com.ibm.ims.connect.TmInteraction;
import com.ibm.ims.connect.impl.TmInteractionImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PhonebookRecordTest {
    /**
     * The command DISPLAY padded to 8, the last name padded to 10, then 27 blanks: 45 bytes of
     * fields.
     */
    private static final String FIELDS = "DISPLAY LAST1     " + " ".repeat(27);

    private static TmInteraction interaction() {
        // An interaction from a default connection expects input that includes LLZZ and the
        // trancode; the second test turns that off.
        TmInteraction interaction = new ConnectionFactory().getConnection().createInteraction();
        interaction.setTrancode("IVTNO     ");
        return interaction;
    }

    private static PhonebookRecord record() {
        PhonebookRecord record = new PhonebookRecord("cp037");
        record.setLastName("LAST1");
        return record;
    }

    private static String text(byte[] bytes, int offset) throws Exception {
        return new String(bytes, offset, bytes.length - offset, "cp037");
    }

    @Test
    void inputStartsWithLlzzAndTrancodeWhenTheInteractionExpectsThem() throws Exception {
        byte[] input = record().createInputData1DByteArrayForPhonebookCommand("DISPLAY", interaction());
        // 59 = 4 LLZZ bytes + 10 trancode bytes + 45 field bytes; LL holds the whole length, and
        // ZZ is zero.
        assertEquals(59, input.length);
        assertArrayEquals(new byte[] {0, 59, 0, 0}, new byte[] {input[0], input[1], input[2], input[3]});
        assertEquals("IVTNO     " + FIELDS, text(input, 4));
        byte[][] segments = record().createInputData2DByteArrayForPhonebookCommand("DISPLAY", interaction());
        // The two-dimensional form gives the same bytes as its first segment.
        assertArrayEquals(input, segments[0]);
    }

    @Test
    void inputIsTheFieldsAloneWhenTheInteractionAddsLlzzAndTrancode() throws Exception {
        TmInteraction interaction = interaction();
        interaction.setInputMessageDataSegmentsIncludeLlzzAndTrancode(false);
        assertEquals(FIELDS, text(record().createInputData1DByteArrayForPhonebookCommand("DISPLAY", interaction), 0));
        assertEquals(FIELDS, text(record().createInputData2DByteArrayForPhonebookCommand("DISPLAY", interaction)[0], 0));
    }

    @Test
    void inputInAConversationHasBlanksInPlaceOfTheTrancode() throws Exception {
        // An interaction built from null and overridden to report being in a conversation.
        TmInteraction inConversation = new TmInteractionImpl(null) {
            @Override
            public boolean isInConversation() {
                return true;
            }
        };
        byte[] input = record().createInputData1DByteArrayForPhonebookCommand("DISPLAY", inConversation);
        // 53 = 59 minus the 10-byte trancode, plus 4 blanks.
        assertEquals(53, input[1]);
        assertEquals("    " + FIELDS, text(input, 4));
    }

    /**
     * Builds one segment as LL, ZZ and the text; the high LL byte is written as zero, so the text
     * must be under 252 bytes.
     */
    private static byte[] segment(String data) {
        byte[] text = data.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        segment.write(0);
        segment.write(text.length + 4);
        segment.write(0);
        segment.write(0);
        segment.writeBytes(text);
        return segment.toByteArray();
    }

    @Test
    void formattedOutputShowsThePrefixesAskedForThatTheOutputHolds() throws Exception {
        PhonebookRecord record = new PhonebookRecord("cp1252");
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // The response begins with four bytes that formatting can show as LLLL, followed by two
        // LLZZ segments.
        response.writeBytes(new byte[] {0, 0, 0, 42});
        response.writeBytes(segment("FIRST SEGMENT"));
        response.writeBytes(segment("SECOND"));
        record.setTransactionOutput(response.toByteArray(), true);
        // The first flag adds LLLL before the first segment, and the second adds LLZZ before each
        // segment.
        assertEquals("LLLLLLZZFIRST SEGMENT\nLLZZSECOND\n", record.getFormattedTransactionOutput(true, true));
        assertEquals("LLZZFIRST SEGMENT\nLLZZSECOND\n", record.getFormattedTransactionOutput(false, true));
        assertEquals("LLLLFIRST SEGMENT\nSECOND\n", record.getFormattedTransactionOutput(true, false));
        assertEquals("FIRST SEGMENT\nSECOND\n", record.getFormattedTransactionOutput(false, false));

        record.setTransactionOutput(new byte[][] {segment("FIRST SEGMENT"), segment("SECOND")}, false);
        // Segments given as a two-dimensional array carry no LLLL, so the first flag has no effect
        // here.
        assertEquals("LLZZFIRST SEGMENT\nLLZZSECOND\n", record.getFormattedTransactionOutput(true, true));
        assertEquals("FIRST SEGMENT\nSECOND\n", record.getFormattedTransactionOutput(false, false));

        record.setTransactionOutput(new byte[][] {segment("TINY")}, false);
        // A response of one short segment formats to null.
        assertNull(record.getFormattedTransactionOutput(false, false));
    }
}

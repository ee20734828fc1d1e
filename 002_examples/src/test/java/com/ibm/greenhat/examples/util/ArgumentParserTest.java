/*
 * Pins ArgumentParser's rules: each short and long name may be added once, a required option must
 * appear, and unknown words fail. Options may also come in any order, and the last value given
 * wins.
 */
package com.ibm.greenhat.examples.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ArgumentParserTest {
    /**
     * The fourth constructor value marks raw as taking no value, and the fifth marks url as
     * required, as the tests below bear out.
     */
    private final Argument url = new Argument("u", "serverUrl", "URL", false, true);
    private final Argument token = new Argument("st", "securityToken", "token", false, false);
    private final Argument raw = new Argument("r", "raw", "raw output", true, false);

    private ArgumentParser parser() {
        ArgumentParser parser = new ArgumentParser("test");
        parser.addArgument(url);
        parser.addArgument(token);
        parser.addArgument(raw);
        return parser;
    }

    @Test
    void anIdentifierCanBeAddedOnce() {
        ArgumentParser parser = parser();
        // A clash on either name is reported with the existing argument's other name and its
        // description.
        assertEquals("Argument clash, u already used as serverUrl (URL)",
                assertThrows(RuntimeException.class, () -> parser.addArgument(new Argument("u", "user", "", false, false))).getMessage());
        assertEquals("Argument clash, raw already used as r (raw output)",
                assertThrows(RuntimeException.class, () -> parser.addArgument(new Argument("w", "raw", "", true, false))).getMessage());
    }

    @Test
    void unknownArgumentsAndMissingValuesFail() {
        assertEquals("Missing argument --serverUrl/-u", assertThrows(Exception.class, () -> parser().parse(new String[] {"-r", "-st", "T"})).getMessage());
        assertEquals("Unknown argument -x", assertThrows(Exception.class, () -> parser().parse(new String[] {"-u", "U", "-x"})).getMessage());
        assertEquals("Unknown argument U", assertThrows(Exception.class, () -> parser().parse(new String[] {"U"})).getMessage());
        // A trailing option that needs a value reads past the end of the array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> parser().parse(new String[] {"-st", "T", "-u"}));
    }

    @Test
    void optionsComeInAnyOrderAndTheLastValueWins() throws Exception {
        parser().parse(new String[] {"--securityToken", "T1", "-u", "U1", "-st", "T2", "--serverUrl", "U2"});
        assertEquals("U2", url.getValue());
        assertEquals("T2", token.getValue());
        assertNull(raw.getValue());
        parser().parse(new String[] {"-r", "-u", "U"});
        // A flag that is given is stored as an empty string, while an absent one stays null.
        assertEquals("", raw.getValue());
    }
}

/*
 * Checks that the CardReaderError codes are pairwise distinct and that none of them is 0.
 */
package reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CardReaderErrorTest {

    @Test
    public void eachErrorHasItsOwnNonZeroCode() {
        Set<Integer> codes = new HashSet<>();
        for (CardReaderError error : CardReaderError.values()) {
            codes.add(error.getErrorCode());
        }
        // A set drops duplicates, so equal sizes mean no two errors share a code.
        assertEquals(CardReaderError.values().length, codes.size());
        // 0 is an indicator's code when no error happened
        assertFalse(codes.contains(0));
    }
}

/*
 * Checks how PPCompException.set turns a status code into an outcome. Success codes return. Each
 * code inside the MAPPED ranges throws its own subclass carrying that code. Any other code throws
 * the base class. toString shows the class name, the code and a description. The helper thrown
 * runs set and hands back the exception it raised, failing the test when set returns instead.
 */
package br.com.alvonia.ppcomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotifyException;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PPCompExceptionTest {

    /** The mapped codes as inclusive ranges. */
    private static final int[][] MAPPED = {{1, 3}, {9, 22}, {31, 35}, {40, 45}, {50, 52}, {60, 62}, {64, 85},
            {100, 102}, {1000, 1000}, {8001, 8001}};

    @Test
    public void successCodesReturn() throws PPCompException {
        // These are the codes set treats as success; none of them may throw.
        for (int code : new int[]{0, 4, 5, 6, 7, 8}) {
            PPCompException.set(code);
        }
    }

    @Test
    public void eachMappedCodeThrowsItsOwnSubclass() {
        Set<Class<?>> classes = new HashSet<>();
        int count = 0;
        for (int[] range : MAPPED) {
            for (int code = range[0]; code <= range[1]; code++, count++) {
                PPCompException e = thrown(code);
                assertEquals(code, e.getErrorCode());
                assertNotEquals("code " + code, PPCompException.class, e.getClass());
                classes.add(e.getClass());
            }
        }
        // count rises once per code, so equal sizes prove that no two codes share a subclass; the
        // ranges hold 3+14+5+6+3+3+22+3+1+1 = 61 codes.
        assertEquals(count, classes.size());
        assertEquals(PPCompNotifyException.class, thrown(2).getClass());
    }

    @Test
    public void unmappedCodeThrowsBaseWithItsCode() {
        // Each code sits just outside a mapped range: 23 after 22, 36 after 35, 63 between 62 and
        // 64, 99 before 100, 103 after 102. The last one is negative.
        for (int code : new int[]{23, 36, 63, 99, 103, -1}) {
            PPCompException e = thrown(code);
            assertEquals(PPCompException.class, e.getClass());
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void toStringShowsClassCodeAndDescription() {
        // An unmapped code has no description, so nothing follows the colon and space.
        assertEquals("PPCompException(99): ", thrown(99).toString());
        assertEquals("PPCompCancelException(13): ", new PPCompCancelException().toString());
        assertEquals("PPCompNotifyException(2): INSIRA O CARTAO",
                new PPCompNotifyException("INSIRA O CARTAO").toString());
    }

    private static PPCompException thrown(int code) {
        try {
            PPCompException.set(code);
        } catch (PPCompException e) {
            return e;
        }
        // Reached only when set returned without throwing; the return after fail is there only so
        // the method compiles.
        fail("set(" + code + ") returned");
        return null;
    }
}

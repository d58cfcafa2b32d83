/*
 * Tests StringHelper's string and map helpers by their results: the concatenation variants,
 * applyCharAt passing one character to a function, appendExceptionLabel adding a RecyclerView's
 * label, and the map helpers storing a new empty list under a key. The Robolectric runner supplies
 * the application context that the RecyclerView needs.
 */
package a.a.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {

    @Test
    public void helpersBuildWhatTheirCommentsSay() {
        assertEquals("id7x", StringHelper.concatWithNumberAndSuffix("id", 7, "x"));
        assertEquals("id7x", StringHelper.buildWithNumberAndSuffix("id", 7, "x").toString());
        assertEquals("id7", StringHelper.concatWithNumber("id", 7));
        assertEquals("abc", StringHelper.concatThree("a", "b", "c"));
        assertEquals("ab", StringHelper.concatStrings("a", "b"));
        assertEquals("ab", StringHelper.newBuilderWith("a").append("b").toString());
        // A null middle part is written as "null", so "<" plus null plus ">" gives "<null>".
        assertEquals("<null>", StringHelper.concatWithFragment("<", null, ">"));
        assertEquals("oldab", StringHelper.appendTwo(new StringBuilder("old"), "a", "b"));
        // Index 1 of "abc" is 'b', which the identity function passes back unchanged.
        assertEquals('b', StringHelper.applyCharAt("abc", 1, c -> c));

        final List<Object> invoked = new ArrayList<>();
        try {
            // Index 3 is one past the end of "abc", and the empty invoked list shows that the
            // exception comes before the function runs.
            StringHelper.applyCharAt("abc", 3, c -> invoked.add(c));
            fail();
        } catch (IndexOutOfBoundsException expected) {
            assertTrue(invoked.isEmpty());
        }

        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        String labelled = StringHelper.appendExceptionLabel(recyclerView, new StringBuilder("Broken:"));
        // The label follows the builder's text after a space and begins with the RecyclerView's
        // toString.
        assertTrue(labelled.startsWith("Broken: " + recyclerView));
        // A RecyclerView without an adapter shows adapter:null in the label.
        assertTrue(labelled.contains("adapter:null"));
    }

    @Test
    public void mapHelpersStoreAFreshEmptyList() {
        Map<Object, Object> map = new HashMap<>();
        List<Object> old = StringHelper.putNewListInMap(map, "k");
        old.add("x");
        // Putting under an existing key stores a different list rather than reusing the old one,
        // so the "x" added before is absent from the new list.
        ArrayList fresh = StringHelper.putNewListInMap(map, "k");
        assertNotSame(old, fresh);
        assertSame(fresh, map.get("k"));
        assertTrue(fresh.isEmpty());

        LinkedHashMap<Object, Object> linked = new LinkedHashMap<>();
        assertSame(StringHelper.putNewListInLinkedMap(linked, "k"), linked.get("k"));
    }
}

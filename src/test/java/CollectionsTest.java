/*
 * Pins the boundary behaviour of ObjectList and SymbolTable that callers count on: out-of-range
 * access, shifting removal and duplicate keys.
 */
import static org.junit.Assert.*;

import app.collections.ObjectList;
import app.script.runtime.SymbolTable;
import org.junit.Test;

/** The edge cases of the list and the symbol table that their callers rely on. */
public class CollectionsTest {

    @Test
    public void anIndexOutsideTheListGivesNullAndChangesNothing() {
        ObjectList list = new ObjectList();
        assertNull("an empty dialogue list has no first dialogue", list.get(0));
        list.add("a");
        list.add("b");
        list.add("c");
        assertNull(list.get(3));
        assertNull(list.get(-1));
        // Setting at index 3, one past the end, returns null and does not append; removeAt(5) is
        // ignored too, so the count stays 3.
        assertNull(list.set("x", 3));
        list.removeAt(5);
        assertEquals(3, list.getCount());
        // Removal shifts later items down, so [a, b, c] becomes [a, c].
        list.remove("b");
        assertEquals("c", list.get(1));
        assertNull("the freed slot is cleared", list.get(2));
        list.removeAt(0);
        assertEquals("a path is taken from its head", "c", list.get(0));
    }

    @Test
    public void aDuplicateKeyKeepsTheFirstValue() {
        SymbolTable table = new SymbolTable();
        assertTrue(table.put(7, "first"));
        // A second put on key 7 returns false and keeps the first value; removing the absent key 8
        // changes nothing.
        assertFalse(table.put(7, "second"));
        assertEquals("first", table.get(7));
        table.remove(8);
        table.remove(7);
        assertNull(table.get(7));
        assertEquals(0, table.size());
    }
}

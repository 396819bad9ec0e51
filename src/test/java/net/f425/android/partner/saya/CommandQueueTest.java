/*
 * Checks CommandQueue's contract: delete on an empty queue is harmless, getType and getContent
 * read the head in first-in order while getLastType reads the tail, and after clear the size is
 * zero and both head getters return null.
 */
package net.f425.android.partner.saya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandQueueTest {

    @Test
    public void firstInFirstOutWithLastTypeAndSafeDeleteWhenEmpty() {
        CommandQueue queue = new CommandQueue();
        queue.delete();
        assertTrue(queue.isEmpty());
        assertNull(queue.getLastType());

        queue.add("", "id");
        queue.add("こんにちは", "speak");
        queue.add("", "level");
        assertEquals("id", queue.getType());
        assertEquals("level", queue.getLastType());
        queue.delete();
        assertEquals("speak", queue.getType());
        assertEquals("こんにちは", queue.getContent());

        queue.clear();
        assertEquals(0, queue.size());
        assertNull(queue.getType());
        assertNull(queue.getContent());
    }
}

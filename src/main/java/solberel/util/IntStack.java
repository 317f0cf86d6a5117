/*
 * Keeps ints in an array, with size marking the top; push doubles the array when it is full.
 */
package solberel.util;

import java.util.EmptyStackException;

/**
 * A stack of primitive ints.
 */
public class IntStack {

    private int[] items = new int[8];
    private int size;

    public void push(int i) {
        if (size == items.length) {
            // Eight slots become 16 on the ninth push, then 32 on the seventeenth.
            int[] n = new int[size * 2];
            System.arraycopy(items, 0, n, 0, size);
            items = n;
        }
        items[size++] = i;
    }

    public int pop() {
        if (size == 0) {
            throw new EmptyStackException();
        }
        return items[--size];
    }

    public void clear() {
        size = 0;
    }
}

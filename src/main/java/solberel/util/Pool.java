/*
 * Stack of reusable objects: pop hands back a pushed object, or a new one from create when the
 * stack is empty.
 */
package solberel.util;

import java.util.EmptyStackException;
import java.util.Stack;

public abstract class Pool extends Stack  {
    public synchronized Object pop() {
        Object o;
        try {
            o = super.pop();
        }
        catch(EmptyStackException ese) {
            o = create();
        }

        return(o);
    }
    
    protected abstract Object create();
}

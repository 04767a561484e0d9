// Stands in for the platform's distributed lock: one lock per name in this process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String name;
    private boolean locked;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Never waits: false while another holder has the name. */
    public boolean tryLock() {
        locked = HELD.add(name);
        return locked;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(name);
            locked = false;
        }
    }
}

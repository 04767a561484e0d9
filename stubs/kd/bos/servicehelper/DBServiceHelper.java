// Stands in for the platform's id service: ids from the store's sequence, as text.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {

    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }
}

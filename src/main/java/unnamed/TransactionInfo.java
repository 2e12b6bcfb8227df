/*
 * Keeps the transaction key and field list as given. The list is stored by reference, so later
 * changes the caller makes to it show through getFields.
 */
package unnamed;

import java.util.List;

/**
 * A pending transaction from the server: its key and its fields (TransactionField).
 */
public final class TransactionInfo {
    private final String key;
    private final List fields;

    public TransactionInfo(String key, List fields) {
        this.key = key;
        this.fields = fields;
    }

    public String getKey() {
        return key;
    }

    public List getFields() {
        return fields;
    }
}

// Stand-in for Cloud Storage's ListResult (com.google.firebase.storage): what listAll found.
package com.google.firebase.storage;

import java.util.List;

public class ListResult {

    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = items;
    }

    /** The objects directly under the listed folder. */
    public List<StorageReference> getItems() {
        return items;
    }
}

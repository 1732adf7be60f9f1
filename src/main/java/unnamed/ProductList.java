/*
 * Loads every product record into a Vector at construction and then keeps the store and the Vector
 * in step. Adds, replacements, removals and level resets write to the store and update the
 * in-memory entry. Lookups go by index, product id or operator name, and sorting uses a private
 * quicksort on each entry's sort order.
 */
package unnamed;

import java.util.Vector;

/**
 * In-memory copy of the "products" record store, kept sorted by ascending sort order after loading
 * and after every addOrReplace.
 */
public final class ProductList
{
    private final RecordCodecBase productStore;
    private final Vector products;

    public ProductList() {
        productStore = new AccountRecordCodec(this, "products");
        products = new Vector();
        RecordCursor cursor = productStore.openCursor();

        try {
            while(cursor.hasMore()) {
                products.addElement(cursor.nextRecord());
            }

            // For an empty store high is -1, so sortRange does no work.
            sortRange(products, 0, products.size() - 1);
        } finally {
            cursor.close();
            productStore.close();
        }

    }

    public final void removeByProductId(short productId) {
        for(int index = 0; index < products.size(); ++index) {
            if (getProduct(index).getProductId() == productId) {
                remove(getProduct(index));
            }
        }

    }

    /**
     * Entries not in the list are ignored; otherwise the record is deleted from the store before
     * it leaves memory.
     */
    public final void remove(Settings product) {
        if (products.contains(product)) {
            productStore.delete(product);
            products.removeElement(product);
        }

    }

    public final Settings getProduct(int index) {
        return (Settings)products.elementAt(index);
    }

    public final int getCount() {
        return products.size();
    }

    // In-place quicksort of the range [low, high] by sort order; the last element is the pivot.
    private static void sortRange(Vector items, int low, int high) {
        // Each pass partitions around the last element, recurses into the left part and loops on
        // the right part. Example with sort orders [3,1,2]: the pivot 2 first makes 3 swap with 1,
        // giving [1,3,2], then lands at index 1 as [1,2,3], and both sides hold one element.
        while(high > low) {
            int pivotIndex = high;
            int start = low;
            Vector list = items;
            int left = start - 1;
            int right = pivotIndex;

            while(true) {
                ++left;
                // Because isLess is strict, the left scan stops at the pivot itself at the latest.
                if (!isLess((Settings)list.elementAt(left), (Settings)list.elementAt(pivotIndex))) {
                    Settings pivot;
                    do {
                        pivot = (Settings)list.elementAt(pivotIndex);
                        --right;
                    } while(isLess(pivot, (Settings)list.elementAt(right)) && right != start);

                    if (left >= right) {
                        swap(list, left, pivotIndex);
                        int split = left;
                        sortRange(items, low, split - 1);
                        low = split + 1;
                        break;
                    }

                    swap(list, left, right);
                }
            }
        }

    }

    /**
     * Strict comparison, so entries with equal sort orders are never treated as out of order.
     */
    private static boolean isLess(Settings first, Settings second) {
        if (first.getSortOrder() < second.getSortOrder()) {
            return true;
        }

        return false;
    }

    private static void swap(Vector items, int first, int second) {
        Settings temp = (Settings)items.elementAt(first);
        items.setElementAt(items.elementAt(second), first);
        items.setElementAt(temp, second);
    }

    /**
     * The store is always emptied; the in-memory list is emptied only when clearMemory is true.
     */
    public final void clear(boolean clearMemory) {
        productStore.deleteAll();
        if (clearMemory) {
            products.removeAllElements();
        }

    }

    /**
     * An entry with the same product id is replaced and keeps the old entry's level. Otherwise the
     * product is appended.
     */
    public final void addOrReplace(Settings product) {
        try {
            for(int index = 0; index < products.size(); ++index) {
                if (getProduct(index).getProductId() == product.getProductId()) {
                    // Copying the level, which Ranked documents as the record id, carries the old
                    // entry's record id into the save.
                    product.setLevel(getProduct(index).getLevel());
                    productStore.save(product);
                    products.setElementAt(product, index);
                    return;
                }
            }

            productStore.save(product);
            products.addElement(product);
        } finally {
            // Runs in finally so the list is re-sorted even when save throws.
            sortRange(products, 0, products.size() - 1);
        }

    }

    /**
     * Returns the first entry whose operator name equals name, or null when none does.
     */
    public final Settings findByName(String name) {
        for(int index = 0; index < products.size(); ++index) {
            if (getProduct(index).getOperatorName().equals(name)) {
                return getProduct(index);
            }
        }

        return null;
    }

    public final void resetAll() {
        for(int index = 0; index < products.size(); ++index) {
            getProduct(index).setLevel(0);
            productStore.save(getProduct(index));
        }

    }
}

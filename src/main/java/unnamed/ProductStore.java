package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * In-memory copy of the "images" record store: the product icons, looked up by name.
 */
public final class ProductStore {
    private final RecordCodecBase imageStore;
    private final Vector images = new Vector();

    /**
     * Loads every stored icon. The cursor and the store are closed even if reading fails.
     */
    public ProductStore() {
        imageStore = new BlobRecordCodec(this, "images");
        RecordCursor cursor = imageStore.openCursor();
        try {
            while (cursor.hasMore()) {
                images.addElement(cursor.nextRecord());
            }
        } finally {
            cursor.close();
            imageStore.close();
        }
    }

    /**
     * The store is always emptied; with false the icons stay in memory for resetAll.
     */
    public final void clear(boolean clearMemory) {
        imageStore.deleteAll();
        if (clearMemory) {
            images.removeAllElements();
        }
    }

    /**
     * An icon with the same name is replaced and keeps its level.
     */
    public final void add(ImageResource image) {
        int index = indexOf(image.getName());
        if (index >= 0) {
            image.setLevel(((ImageResource) images.elementAt(index)).getLevel());
            imageStore.save(image);
            images.setElementAt(image, index);
        } else {
            imageStore.save(image);
            images.addElement(image);
        }
    }

    public final Image loadImage(String name) {
        int index = indexOf(name);
        return index < 0 ? null : ((ImageResource) images.elementAt(index)).getImage();
    }

    /**
     * Sets every level to 0 and saves each icon back to the store.
     */
    public final void resetAll() {
        for (int i = 0; i < images.size(); i++) {
            ImageResource image = (ImageResource) images.elementAt(i);
            image.setLevel(0);
            imageStore.save(image);
        }
    }

    private int indexOf(String name) {
        for (int i = 0; i < images.size(); i++) {
            if (((ImageResource) images.elementAt(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}

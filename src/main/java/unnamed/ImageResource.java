package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds a named image as raw bytes plus the Image decoded from them. It decodes when the bytes are
 * set, and again in getImage while no Image exists.
 */
public final class ImageResource extends Ranked {
    private String name;
    private byte[] imageData;
    
    private javax.microedition.lcdui.Image image;
    
    public ImageResource() {
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setName(final String name) {
        this.name = name;
    }
    
    public final byte[] getImageData() {
        return this.imageData;
    }
    
    public final void setImageData(final byte[] imageData) {
        this.imageData = imageData;
        this.decodeImage();
    }
    
    /**
     * Any failure, including null data or bytes the platform cannot decode, leaves image null
     * instead of throwing; empty data also gives null.
     */
    private void decodeImage() {
        try {
            if (imageData.length > 0) {
                this.image = Image.createImage(
                    this.imageData, 0, this.imageData.length
                );
            } else {
                this.image = null;
            }
        } catch (Throwable e) {
            this.image = null;
        }
    }
    
    public final javax.microedition.lcdui.Image getImage() {
        // Undecodable data is decoded again on every call and keeps returning null.
        if (this.image == null) {
            this.decodeImage();
        }
        return this.image;
    }
    
}

/*
 * Keeps the docimageproc type name usable while adding no behaviour to the SDK's Corners; both
 * constructors only forward to the parent's.
 */
package com.alvizo.docimageproc;

import androidx.annotation.NonNull;

/**
 * <h1>Углы документа.</h1>
 * Wraps {@link com.alvizo.imagesdk.Corners}, as {@link Metaimage} wraps MetaImage.
 */
@Deprecated
public class Corners extends com.alvizo.imagesdk.Corners {
    @Deprecated
    public Corners() {
        super();
    }

    /**
     * @param corners исходные углы; the points are copied.
     */
    @Deprecated
    public Corners(@NonNull com.alvizo.imagesdk.Corners corners) {
        super(corners);
    }
}

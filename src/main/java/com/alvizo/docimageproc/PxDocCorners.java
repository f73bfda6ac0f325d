/*
 * A mutable holder for the detection inputs and the four found points, with public fields and no
 * logic of its own.
 */
package com.alvizo.docimageproc;

import android.graphics.Point;

/**
 * <h1>Углы документа и параметры их поиска.</h1>
 * The thresholds go to the detector; DocImageProc.detectDocumentCorners writes the rest.
 */
@Deprecated
public class PxDocCorners {
    public int lowT;
    public int hiT;
    public boolean isSmartCropMode;
    public Point ptUL;
    public Point ptUR;
    public Point ptBL;
    public Point ptBR;
}

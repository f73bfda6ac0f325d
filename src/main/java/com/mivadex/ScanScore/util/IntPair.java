/*
 * Pair of two boxed integers, built from primitive int arguments.
 */
package com.mivadex.ScanScore.util;

import androidx.core.util.Pair;

public class IntPair extends Pair<Integer, Integer> {
    public IntPair(int x, int y){
        super(x,y);
    }
}

/*
 * Loads a two-level array resource into an int table with four columns: the outer typed array
 * lists ids of inner arrays, and each inner array gives three ints and one resource id. With a
 * positive mode it drops rows, using one pass to count and a second to copy. Returns null for a
 * non-positive resourceId or on any exception.
 */
package eu.valriza.tools.wifiauto.tools;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceArrays {
    public static int[][] loadResourceTable(Context context, int resourceId, int mode) {
        int [][] paramPairs=null;

        if(resourceId<=0)
            return paramPairs;
        
        try {
            Resources resources=context.getResources();
            TypedArray levels = resources.obtainTypedArray(resourceId);
            int qtyOfLevels=levels.length();

            // Missing entries read as 0, because every getter is given the default 0.
            int[][] localParams = new int[qtyOfLevels][4];

            for (int i = 0; i < qtyOfLevels; i++) {
                int levelResourceId=levels.getResourceId(i, 0);
                TypedArray valuesAndImage = resources.obtainTypedArray(levelResourceId);
                localParams[i][0] = valuesAndImage.getInt(0, 0);
                localParams[i][1] = valuesAndImage.getInt(1, 0);
                localParams[i][2] = valuesAndImage.getInt(2, 0);
                localParams[i][3] = valuesAndImage.getResourceId(3, 0);

                valuesAndImage.recycle();
            }

            levels.recycle();

            // With mode > 0 only rows whose second value is positive are kept
            int qtyOfFilteredRows = 0;
            for (int i = 0; i < localParams.length; i++) {
                boolean fltRow = false;
                if (mode <= 0 || localParams[i][1] > 0) {
                    fltRow = true;
                }

                if (fltRow)
                    qtyOfFilteredRows++;
            }

            // Example: second values 5, 0, -1, 3 with mode 1 keep two rows, the first and the
            // last, in their original order.
            paramPairs = new int[qtyOfFilteredRows][4];
            int outRows=0;

            for (int i = 0; i < localParams.length; i++) {
                boolean rowValid = true;
                if (mode > 0 && localParams[i][1] <= 0)
                    rowValid = false;

                if (rowValid) {
                    paramPairs[outRows][0] = localParams[i][0];
                    paramPairs[outRows][1] = localParams[i][1];
                    paramPairs[outRows][2] = localParams[i][2];
                    paramPairs[outRows][3] = localParams[i][3];
                    outRows++;
                }
            }
        }
        catch(Exception e) {
        }

        return paramPairs;
    }
}

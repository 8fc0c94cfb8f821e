/*
 * Reads name=code lines from an asset file into two static tables shared by the whole process:
 * LANGUAGE_NAMES holds the names in sorted order, and LANGUAGE_CODES maps each name to its code.
 * The file is read only while the name list is empty, and the names are sorted again on every
 * call.
 */
package com.solrovia.vine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Languages {

    public static final List<String> LANGUAGE_NAMES = new ArrayList<>();
    public static final Map<String , String> LANGUAGE_CODES = new HashMap<>();

    public static void load(Context ctx , String fileName){
        // A failed or empty read leaves the list empty, so the next call reads the file again.
        if(LANGUAGE_NAMES.isEmpty()){
            LANGUAGE_NAMES.clear();
            LANGUAGE_CODES.clear();
            BufferedReader br = null;

            try{
                br = new BufferedReader(new InputStreamReader(ctx.getAssets().open(fileName)));

                String temp;
                while((temp =br.readLine())!=null){
                    // A line without "=", such as a blank one, is skipped. A duplicate key is
                    // listed twice, and the map keeps its last value.
                    String[] split=  temp.split("=");
                    if (split.length < 2) {
                        continue;
                    }
                    // "English=en" adds the name English with code en. "a=b=c" splits into three
                    // parts, and only b is kept as the code.
                    LANGUAGE_NAMES.add(split[0]);
                    LANGUAGE_CODES.put(split[0],split[1]);

                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Runs even when nothing was loaded. The map is not affected.
        Collections.sort(LANGUAGE_NAMES);

    }
}

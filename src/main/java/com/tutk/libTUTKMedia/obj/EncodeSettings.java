/*
 * Pairs a brand with its model list, seeded by the constructor with one model, which may be null.
 */
package com.tutk.libTUTKMedia.obj;

import java.util.ArrayList;

public class EncodeSettings {
    public String mBrand;
    public ArrayList<String> modeList = new ArrayList<>();

    public EncodeSettings(String mBrand, String model) {
        this.mBrand = mBrand;
        if (!this.modeList.contains(model)){
            this.modeList.add(model);
        }
    }
}
